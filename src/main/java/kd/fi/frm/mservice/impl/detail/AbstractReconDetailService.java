/*
 * Base for detail reconciliation services that match bills against vouchers. prepare runs in a
 * fixed order. getDataRule loads the plan, data rule, plan detail and custom params, then keeps
 * the rule params whose dimensions cover the business assist keys, grouped by entity.
 * getAllLeafAccts turns the configured or derived accounts into detail account ids. After that,
 * app numbers are cached, assist maps merged and the task record updated. The protected fields
 * carry this state to subclasses. genLeftDataSet and genRightDataSet attach a group index to bill
 * and voucher rows.
 */
package kd.fi.frm.mservice.impl.detail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.util.FaBillParamUtils;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.mservice.AssistMappingUtil;
import kd.fi.frm.mservice.bizdata.ext.custom.AbstractCustomParamService;
import kd.fi.frm.mservice.bizdata.ext.custom.CustomParamUtil;
import kd.fi.frm.mservice.impl.AbstractReconciliationService;
import kd.fi.frm.mservice.impl.ReconServiceHelper;

/**
 * 单据核对明细抽象父类 （注意:服务内的方法的执行顺序尽量不要改动）
 *
 */
public abstract class AbstractReconDetailService extends AbstractReconciliationService {
	private final static Log logger = LogFactory.getLog(AbstractReconDetailService.class);
	/**
	 * Static, so every instance shares these two fixed pools of four threads each.
	 */
	public final static ThreadPool BIZ_ASSIST_ID_THREAD_POOL = ThreadPools.newFixedThreadPool("frm-selectassistidfrombizobj", 4);
	public final static ThreadPool BIZ_ASSIST_INFO_THREAD_POOL = ThreadPools.newFixedThreadPool("frm-selectassistinfo", 4);

	protected RelationDataParam3 param;

	protected BizReconPlanDetailModel detailModel;

	protected AbstractCustomParamService customParamService;

	/**
	 * Rebuilt in getDataRule from ruleParams, keyed by each param's entity key.
	 */
	protected Map<String, List<BizDataParam>> billTypeGroup = new HashMap<>();

	protected final List<BizDataParam> ruleParams = new ArrayList<>();

	/**
	 * Filled by getAllLeafAccts with detail-level account ids.
	 */
	protected Set<Long> acctIdSet = new HashSet<>();

	protected Map<String, String> appMap = new HashMap<>();
	
	@Override
	protected boolean prepare() throws Exception {
		// getDataRule must run first: it sets planModel and detailModel, which getAllLeafAccts
		// reads when no account ids are given.
		getDataRule();
		getAllLeafAccts(acctIdSet);
		// Requires at least one app id. Only the first id is checked against appMap; on a miss,
		// numbers for all app ids are queried at once.
		String appId = paramModel.getAppIds().toArray(new String[0])[0];
		if (appMap.get(appId) == null){
			QFilter idFilter = new QFilter("id", "in", paramModel.getAppIds());
			DynamicObjectCollection apps = QueryServiceHelper.query("bos_devportal_bizapp", "id,number", new QFilter[]{idFilter}, null);
			for (DynamicObject app : apps) {
				appMap.put(app.getString("id"),app.getString("number"));
			}
		}
		//合并需要对账期末值的辅助项值到辅助项集合中，用于生成核对结果
		Map<String, Set<Long>> assistMap = param.getAssistMap();
		// Merges only when both the GL assist map and the business assist map are non-empty; the
		// business map's entries go into assistMap.
		if (!CollectionUtils.isEmpty(assistMap)) {
			Map<String, Set<Long>> bizAssistMap = param.getBizAssistMap();
			if (bizAssistMap != null && bizAssistMap.size() > 0) {
				ReconciliationUtil.mergeAssistMap(bizAssistMap, assistMap, 0L);
			}
		}
		ReconciliationUtil.initSysParam(paramModel, null);

		// On export, the result cache key "DETAIL_NOT_ALL:<taskId>" is reset to FALSE before the
		// run.
		if (param.isExport()) {		//导出前，缓存标识置为false
			String taskId = String.valueOf(paramModel.getTaskInfo().getId());
			AppCacheHelper.putResultCache("DETAIL_NOT_ALL:" + taskId, Boolean.FALSE);
		}
		TaskInfo taskInfo = paramModel.getTaskInfo();
		// Stores the plan id and the data rule id on the task, using 0 when there is no data rule.
		TaskDao.updateTaskReconPlan(taskInfo.getId(), planModel.getId(), dataRule == null ? 0 : dataRule.getLong("id"), taskInfo.getGlAppCfgId());
		enablePlatformThreadPool = FaBillParamUtils.getBooleanValue(0L, "frm_enable_platform_threadpool");
		return true;
	}

	/**
	 * Throws KDBizException with the noExecPlan name when no plan matches the book type, org, app,
	 * period and plan detail id.
	 */
	protected void getDataRule() {
		// 根据组织、账簿、期间查找执行方案
		planModel = ReconciliationUtil.getPlanModel(param.getAcctBookTypeID(), param.getAcctOrgID(), param.getAppId(), param.getPeriodid(), paramModel.getPlanDetailId());
		if (planModel == null) {
			throw new KDBizException(ReconcilationResultEnum.noExecPlan.getName());
		}
		dataRule = ReconciliationUtil.getDataRule(planModel.getRuleId(), planModel.getReconAmountType());
		CustomParamUtil.setCustomParam(paramModel, dataRule);
		detailModel = ReconciliationUtil.getDetailModel(planModel, param.getId());
		ReconciliationUtil.planDetailAssist(detailModel, param.getAcctOrgID());
		customParamService = CustomParamUtil.paramConversion(paramModel, detailModel, param);
		param.setAssistValueRange(detailModel.getAssistValueRange());
		List<BizDataParam> params = ReconciliationParmUtil.getDataRuleParam(detailModel, dataRule, detailModel.getAmountTypeList(), paramModel, param.getAcctOrgID(), planModel.getReconAmountType());
		// Stays true for the Acct assist type; for any other type, getAssistQueryMap decides it.
		boolean needQuery = true;	
		String bizAssistTable = paramModel.getBizAssistTable();
		List<Map<String, Set<Long>>> bizAssistIdSetMapList = new ArrayList<>(8);

		//业务核算维度值查询
		AssistTypeEnum assistType = detailModel.getAssistType();
		// For Acct, business assist ids come from bizAssistTable when it is set and yields a
		// non-empty map. Otherwise they come from mapping the business filter assists.
		if (AssistTypeEnum.Acct == assistType) {
			Map<String, Set<Long>> bizAssistMap = new HashMap<>(8);
			if (!StringUtils.isEmpty(bizAssistTable)) {
				bizAssistMap = ReconciliationUtil.getBizAssistMap(bizAssistTable);
			}
			if (!CollectionUtils.isEmpty(bizAssistMap)) {
				bizAssistIdSetMapList.add(bizAssistMap);
			} else {
				//只适用于对发起方/被发起方都有过滤条件配置且完全一致 并在业务侧建立映射时 使用
				bizAssistIdSetMapList = AssistMappingUtil.acctBizFilterToBizAssistMap(detailModel.getBizFilterAssistMapList());
			}
		} else {	
			Map<String, Set<Long>> assistQueryMap = new HashMap<>(8);
			// The first param's existing business assist list is the input; an empty list is used
			// when there are no params.
			List<Map<String, Set<Long>>> tmpBizAssistMapList = params.size() == 0 ? new ArrayList<>(0) : params.get(0).getBizAssistIdSetMapList();
			needQuery = AssistMappingUtil.getAssistQueryMap(paramModel.getTaskInfo().getOrgId(), detailModel.getAssistDataMapping(), bizAssistTable, paramModel.getAssist(), tmpBizAssistMapList, assistQueryMap);
			bizAssistIdSetMapList.add(assistQueryMap);
		}
		// Every param gets the same needQuery flag and the same list instance. A param is kept
		// only if its source config's dimension keys include every business assist key. Example:
		// keys {a,b} against dimensions {a,b,c} keep the param, while dimensions {a} drop it.
		for (BizDataParam bizParam : params) {
			bizParam.setNeedQueryBiz(needQuery);
			bizParam.setBizAssistIdSetMapList(bizAssistIdSetMapList);
			boolean contains = false;
			BizDataSourceConfig config = bizParam.getSourceConfig();
			if (config.getDimPropMap().keySet().containsAll(param.getBizAssistMap().keySet())) {
				contains = true;
			}
			if (contains) {
				bizParam.setSourceConfig(config);
				ruleParams.add(bizParam);
			}
		}
		billTypeGroup = ruleParams.stream().collect(Collectors.groupingBy(BizDataParam::getEntityKey));
		// When any rule param remains, the cached task progress is reset to step 0, 0 percent and
		// 100 total steps, then written back Base64-serialized. The cache entry for this batch and
		// task must exist.
		if (ruleParams.size() > 0) {
			TaskInfo taskInfo = paramModel.getTaskInfo();
			String taskId = String.valueOf(taskInfo.getId());
			String batchNo = taskInfo.getBatchNo();
			String taskCache = AppCacheHelper.getTaskCache(batchNo, taskId);
			TaskInfo taskCacheInfo = (TaskInfo) SerializationUtils.deSerializeFromBase64(taskCache);
			taskCacheInfo.setExedStep(0);
			taskCacheInfo.setPercent(0);
			taskCacheInfo.setTotalStep(100);
			AppCacheHelper.putTaskCache(taskInfo.getBatchNo(), taskInfo.getId().toString(), SerializationUtils.serializeToBase64(taskCacheInfo));
		}
		
	}
	
    //获取参与对账的科目id真实的id
	protected void getAllLeafAccts(Set<Long>acctIdSet ){
		// Accounts come from the explicit param ids; else from the assist config when the system
		// parameter is on; else from the assist type keys of param's assist map, or the detail
		// model's list when that map is empty. getDetailAccountId then adds the detail-level ids
		// to acctIdSet.
		Set<Long> accountIds = new HashSet<>(10);
		Set<Long>acctMasterSet=new HashSet<>(10);
		if(param.getAccountIds()!=null && !param.getAccountIds().isEmpty()) {
			accountIds.addAll(param.getAccountIds());
		}else {
			boolean getAcctByAssistIdEnable = FaBillParamUtils.getBooleanValue(0L,
					"frm_acct_assistid_enable");
			if (getAcctByAssistIdEnable) {
				// 从辅助项配置中获取科目
				accountIds = ReconServiceHelper.getAcctIdsByAssistConfig(detailModel.getAsstTypeCondList(), planModel.getAccoutTableId(), planModel.getOrgId(), paramModel.getPeriodId());
			} else {
				// 从设置的核算维度中获取科目
				List<String> assistTypeList = new ArrayList<>(10);
				if (param.getAssistMap() != null && param.getAssistMap().size() > 0) {
					assistTypeList.addAll(param.getAssistMap().keySet());
				} else {
					assistTypeList.addAll(detailModel.getAssistAcctTypeList());
				}
				accountIds = ReconServiceHelper.getAcctIds(assistTypeList, param.getAccountTableId(), param.getAcctOrgID(), param.getPeriodid());
			}
		}
		//获取参与对账的科目id真实的id
		ReconciliationUtil.getDetailAccountId(param.getAcctOrgID(), param.getAccountTableId(), param.getPeriodid(), accountIds, acctIdSet, acctMasterSet);
		
		
	}
	
	//获取业务辅助项的最下级id
	protected Map<String, Set<Long>> getBizAssistLeaf(Map<String, Set<Long>> bizAssistMasterIdMap) {
		// Changes the caller's sets in place: 0 is removed and leaf ids are added. Example: {0, 5}
		// becomes {5} plus the leaves of 5. Entities left empty are omitted from the result.
		Map<String, Set<Long>> newBizAssistMap = new HashMap<>(bizAssistMasterIdMap.size());
		for (Map.Entry<String, Set<Long>> entry : bizAssistMasterIdMap.entrySet()){
			String entity = entry.getKey();
			Set<Long> ids = entry.getValue();
			ids.remove(0L);
			if (ids.size() == 0) {
				continue;
			}
			Set<Long> leafIds = ReconciliationUtil.getAllByMasterId(entry.getKey(), entry.getValue());
			ids.addAll(leafIds);
			newBizAssistMap.put(entity, ids);
		}
		return newBizAssistMap;
	}


	protected void buildParam() {
		// Copies the detail request into paramModel as Detail, non-initial data. The org is added
		// to the existing org id collection rather than replacing it.
		paramModel.setAccountIds(param.getAccountIds());
		paramModel.setDataType(DataTypeEnum.Detail);
		paramModel.setInit(false);
		paramModel.setPeriodId(param.getPeriodid());
		paramModel.setBookTypeId(param.getAcctBookTypeID());
		paramModel.getOrgIds().add(param.getAcctOrgID());
		paramModel.setCurrency(param.getCurrency());
		paramModel.setAccountTable(param.getAccountTableId());
	}

	/**
	 * 关联单据数据与分组结果，补充分组序号
	 * 
	 * @param billDataSet
	 * @param billGroupDataSet
	 * @return
	 */

	protected DataSet genLeftDataSet(DataSet billDataSet, DataSet billGroupDataSet) {
		// A null bill set yields null. With no groups, a null groupIdx column is added. Otherwise
		// the left join on bill entity and bill id keeps unmatched bills with a null groupIdx.
		if (billDataSet == null) {
			return null;
		}
		if (billGroupDataSet == null) {
			return billDataSet.addNullField("groupIdx");
		}
		return billDataSet.leftJoin(billGroupDataSet).on("billentity", "entity").on("billid", "billid")
				.select(billDataSet.getRowMeta().getFieldNames(), new String[] { "groupIdx" }).finish();
	}

	protected DataSet genRightDataSet(DataSet vchDataSet, DataSet vchGroupDataSet) {
		if (vchDataSet == null) {
			return null;
		}
		if (vchGroupDataSet == null) {
			return vchDataSet.addNullField("groupIdx");
		}
		// Voucher rows match groups by voucher "id" against the group's "vchid"; unmatched rows
		// keep a null groupIdx.
		return vchDataSet.leftJoin(vchGroupDataSet).on("id", "vchid")
				.select(vchDataSet.getRowMeta().getFieldNames(), new String[] { "groupIdx" }).finish();
	}

}
