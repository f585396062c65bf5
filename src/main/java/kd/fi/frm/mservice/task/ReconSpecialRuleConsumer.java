/*
 * Consumes a map-shaped queue message for one data rule of a reconciliation plan entry. Messages
 * for missing or no-longer-running tasks are acknowledged and dropped. Unreadable or incomplete
 * parameters set the task to ERROR. Otherwise the consumer marks the plan entry started and,
 * unless only ledger data is wanted, fetches business data and records the rule entry as finished
 * with its cache id and row count. It then runs ReconBizDataRuleEntryTask synchronously on the
 * same thread. The message is acknowledged on the drop, validation-failure and parse-exception
 * exits, and in a finally block once processing starts.
 */
package kd.fi.frm.mservice.task;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.bizdata.BizDataService;
import kd.fi.frm.mservice.bizdata.ext.custom.AbstractCustomParamService;
import kd.fi.frm.mservice.bizdata.ext.custom.CustomParamUtil;

/**
 * 对账任务MQ消费者
 *
 */
public class ReconSpecialRuleConsumer implements MessageConsumer {
	private final static Log logger = LogFactory.getLog(ReconSpecialRuleConsumer.class);

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker ack) {
		logger.info("recon task receive message {}", message);
		TaskInfo taskInfo = null;
		BizDataSourceConfig bizConfig = null;
		BizReconPlanDetailModel planDetailModel = null;
		ReconciliationParamModel reconParamModel = null;
		BizDataParam bizParam = null;
		boolean onlyGlData = false;
		Long dataRuleId;
		ReconAmountTypeEnum reconAmountTypeEnum;
		try {
			Map<String, Object> param = (Map<String, Object>) message;
			//数据规则ID
			dataRuleId = (Long) param.get("dataRuleId");
			//对账金额类型
			reconAmountTypeEnum = (ReconAmountTypeEnum) param.get("reconAmountType");
			// 任务id
			Object taskId = param.get("taskId");
			// The id is parsed from its string form, so a Long or a String value is accepted. A
			// missing id throws and is handled by the catch below.
			taskInfo = TaskDao.getTaskInfo(Long.parseLong(String.valueOf(taskId)));
			if (taskInfo == null) {
				logger.warn("recon task[{}] not exists!", taskId);
				ack.ack(messageId);
				return;
			}
			TaskStatusEnum taskStatus = taskInfo.getTaskStatus();
			// Finished, errored or stopped tasks are not processed again. The message is only
			// acknowledged.
			if (TaskStatusEnum.FINISHED == taskStatus || TaskStatusEnum.ERROR == taskStatus || TaskStatusEnum.STOPPED == taskStatus) {
				logger.warn("recon task[{}] not running!", taskId);
				ack.ack(messageId);
				return;
			}
			reconParamModel = SerializationUtils.fromJsonString(param.get("reconParam").toString(), ReconciliationParamModel.class);
			//对账方案分录
			String planDetailModelStr = (String) param.get("planDetailModel");
			planDetailModel = SerializationUtils.fromJsonString(planDetailModelStr, BizReconPlanDetailModel.class);

			// A missing "onlyGlData" entry throws NullPointerException, which the catch turns into
			// task ERROR.
			onlyGlData = Boolean.parseBoolean(param.get("onlyGlData").toString());
			if (!onlyGlData) {
				bizParam = SerializationUtils.fromJsonString(param.get("bizParam").toString(), BizDataParam.class);
				bizConfig = SerializationUtils.fromJsonString(param.get("bizConfig").toString(), BizDataSourceConfig.class);
				//带出来的业务组织
				Set<Long> bizOrgIds =(Set<Long>) param.get("bizOrgIds");
				// These org ids reach the reconciliation through taskInfo, which is attached to
				// the param model before processing.
				taskInfo.setBizOrgIds(bizOrgIds);
			}

			// bizConfig is only required when business data will be fetched. The second message
			// slot also carries the raw message for diagnosis.
			if (reconParamModel == null || planDetailModel == null || (!onlyGlData && bizConfig == null)) {
				ack.ack(messageId);
				String errorMsg = ResManager.loadKDString("参数传递异常，请重新发起对账", "ReconSpecialRuleConsumer_0", "fi-frm-mservice");
				AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), null, null,
						TaskStatusEnum.ERROR, null, new String[]{errorMsg, errorMsg + message});
				return;
			}
		} catch (Exception e) {
			logger.error("数据消费异常", e);
			// taskInfo is still null when the failure happens before the task lookup. In that case
			// the message is only acknowledged and no status is written.
			if (taskInfo != null) {
				String errorMsg = ResManager.loadKDString("参数传递异常，请重新发起对账", "ReconSpecialRuleConsumer_0", "fi-frm-mservice");
				AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), null, null,
						TaskStatusEnum.ERROR, null, new String[]{errorMsg, errorMsg});
			}
			ack.ack(messageId);
			return;
		}
		try{
			// 处理方案分录的辅助核算维度
			Long orgId = taskInfo.getOrgId();
			ReconciliationUtil.planDetailAssist(planDetailModel, orgId);

			// 查询数据规则
			DynamicObject dataRule = ReconciliationUtil.getDataRule(dataRuleId, reconAmountTypeEnum);

			//设置处理扩展插件自定义传参
			CustomParamUtil.setCustomParam(reconParamModel, dataRule);
			// 业务取数自定义入参转换
			AbstractCustomParamService customParamService = CustomParamUtil.paramConversion(reconParamModel, planDetailModel, orgId);

			List<Map<String, Set<Long>>> bizAssistIdSetMapList = ReconciliationParmUtil.getBizAssistSetFromBizFilter(planDetailModel);
			Map<String, Object> param = (Map<String, Object>) message;
			// The plan entry is marked started before any data is fetched, so a later failure
			// leaves it started rather than untouched.
			TaskDao.startExecutePlanEntry(taskInfo.getId(), planDetailModel.getId());
			reconParamModel.setTaskInfo(taskInfo);
			//总账数据需要用到对账维度
			int reconTab = (int) param.get("reconTab");

			// 业务数据获取
			int bizDataCount =0;
			// Defaults to an empty string so that the rule-entry finish record never receives a
			// null cache id, even with onlyGlData or a fetch without a result cache.
			String bizDataSetId = "";
			if (!onlyGlData) {
				bizParam.setSourceConfig(bizConfig);
				bizParam.setAcctOrgID(orgId);
				bizParam.setAssistIndexMap(planDetailModel.getBizAssistIndexMap());
				bizParam.setAssistType(planDetailModel.getAssistType());
				bizParam.setBizAssistIdSetMapList(bizAssistIdSetMapList);
				ReconciliationUtil.initSysParam(reconParamModel, bizParam.getAppNumber());
				BizDataService bizDataService = new BizDataService(bizParam, reconParamModel);
				bizDataService.setCustomParamService(customParamService);
				bizDataService.execute();
				// The cache id and row count are stored with the rule entry.
				// ReconBizDataRuleEntryTask later reads the recorded cache ids for this task
				// entry.
				bizDataSetId = bizDataService.getDataResult().getResultCacheId();
				bizDataCount = bizDataService.getDataResult().getDataSize();
				if (bizDataSetId == null) {

					bizDataSetId = "";
				}

				// 更新分录状态完成
				TaskDao.finishExecuteRuleEntry(taskInfo.getId(), bizConfig.getRuleEntryId(), planDetailModel.getTaskEntryId(),bizDataCount, bizDataSetId);
				// 检查任务状态并更新缓存
				AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskInfo.getId().toString(), null, null, null, 1, null);

				logger.info("规则分录ruleEntry{}执行完成", bizConfig.getRuleEntryId());
			}
			// Runs in the consumer thread. Its false return on failure is ignored because the task
			// already records the ERROR status itself.
			ReconBizDataRuleEntryTask task = new ReconBizDataRuleEntryTask(reconParamModel, planDetailModel,reconTab);
			task.call();
		}catch (Exception e){
			logger.error("任务执行异常", e);
			if (!onlyGlData){
				// With onlyGlData, bizConfig is null, so the rule-entry failure is recorded only
				// on the business-data path, using bizConfig's ids.
				TaskDao.failExecuteRuleEntry(taskInfo.getId(), bizConfig.getRuleEntryId(), bizConfig.getTaskEntryId());
			}
			String errorTag = ThrowableHelper.toString(e);
			//更新任务和缓存的状态
				AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), null, null,
						TaskStatusEnum.ERROR, null, new String[]{errorTag, errorTag});
		} finally {
			// Acknowledges the message whether processing succeeded or failed, so failures are
			// reported through task status rather than redelivery.
			ack.ack(messageId);
		}

	}

}
