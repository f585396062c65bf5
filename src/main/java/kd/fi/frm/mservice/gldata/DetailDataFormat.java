/*
 * Collects reconciliation detail rows that a task has cached and turns them into an export DataSet
 * with readable names. AppCacheHelper entries under a task key hold ids of Algo cached datasets,
 * and getDiffList reads them through initCacheRowList or a single batch cache. getExportDataSet
 * drives the flow. It gets the rows and field names, maps assist positions to entity keys with
 * initAssistIndexMap, fills name maps with initBaseData, then builds one export row per detail
 * row, using getBizAssist for the assist text. Voucher names are looked up in chunks once the id
 * count passes a batch size, through AlgoX or a union of plain queries.
 */
package kd.fi.frm.mservice.gldata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.cache.frm.ReconModelCacheHelper;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.DetailDataTypeEnum;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.relation.DaptrackerService;
import kd.fi.frm.common.util.FaBillParamUtils;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.mservice.bizdata.ext.custom.AbstractCustomParamService;
import kd.fi.frm.mservice.bizdata.ext.custom.CustomParamUtil;
import kd.fi.frm.mservice.rpt.RptBizAppConfigServiceHelper;

/**
 * Stateless helper: every member is static and returns its results either directly or by filling
 * lists and maps the caller passes in.
 */
public class DetailDataFormat {

	/**
	 * 获取所有组织名称
	 *
	 * @param paramModel 入参
	 * @return 结果
	 */
	public static Map<Long, String> getAllOrgName(ReconciliationParamModel paramModel) {
		// Ids from getBizOrgIds and getOrgIds are merged into one set so a single "in" query on
		// bos_org covers both.
		Set<Long> idSet = paramModel.getBizOrgIds();
		idSet.addAll(paramModel.getOrgIds());
		Map<Long, String> orgNameMap = new HashMap<>();
		QFilter idFilter = new QFilter("id", "in", idSet);
		// The timestamp suffix gives each query its own name, and try-with-resources closes the
		// DataSet. A row with number "01" and name "HQ" maps to "01 HQ".
		try (DataSet ds = QueryServiceHelper.queryDataSet(DetailDataFormat.class.getSimpleName() + System.currentTimeMillis(),
				"bos_org", "id,number,name", new QFilter[] { idFilter }, null)) {
			for (Row row : ds) {
				orgNameMap.put(row.getLong("id"), String.format("%s %s", row.getString("number"), row.getString("name")));
			}
		}
		return orgNameMap;
	}

	/**
	 * The cache key is taskId joined with the type value, and each map value is an Algo cache id.
	 * All rows of all those datasets are joined in the map's iteration order, and the list is
	 * empty when the key has no entries.
	 */
	public static List<Row> getRowByType(String taskId, DetailDataTypeEnum detailDataType) {
		List<Row> cacheList = new ArrayList<>(1000);
		Map<String, String> cacheIdMap = AppCacheHelper.getAll(taskId + detailDataType.getValue());
		if (cacheIdMap == null || cacheIdMap.size() == 0) {
			return cacheList;
		}
		for (String cacheId : cacheIdMap.values()) {
			CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
			List<Row> tmpRows = cacheDataSet.getList(0, cacheDataSet.getRowCount());
			if (tmpRows != null && tmpRows.size() > 0) {
				cacheList.addAll(tmpRows);
			}
		}
		return cacheList;
	}

	// 根据任务id和类型获取单据、凭证的询汇总后的缓存列表
	public static List<Row> initCacheRowList(List<String> fieldNameList, String taskId, boolean allRows) {
		// rowMeta ends up holding the meta of the last cached dataset read, so the field names
		// come only from that dataset.
		RowMeta rowMeta = null;
		List<String> suffixList = new ArrayList<>(3);
		// EQUAL rows are read only when allRows is set. The other three types are always read, in
		// the order HAND_BILL, HAND_VCH, NOT_EQUAL.
		if (allRows) {
			suffixList.add(DetailDataTypeEnum.EQUAL.getValue());
		}
		suffixList.add(DetailDataTypeEnum.HAND_BILL.getValue());
		suffixList.add(DetailDataTypeEnum.HAND_VCH.getValue());
		suffixList.add(DetailDataTypeEnum.NOT_EQUAL.getValue());
		List<Row> rowList = new ArrayList<>(1000);
		for (String suffix : suffixList) {
			Map<String, String> cacheIdMap = AppCacheHelper.getAll(taskId + suffix);
			if (cacheIdMap == null || cacheIdMap.size() == 0) {
				continue;
			}
			for (String cacheId : cacheIdMap.values()) {
				CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
				rowMeta = cacheDataSet.getRowMeta();
				List<Row> tmpRows = cacheDataSet.getList(0, cacheDataSet.getRowCount());
				if (tmpRows != null && tmpRows.size() > 0) {
					rowList.addAll(tmpRows);
				}
			}
		}
		if (rowMeta != null) {
			// Field names are appended to the caller's list, so getExportDataSet later knows which
			// assistN_app columns exist. The list is left untouched when no dataset was found.
			fieldNameList.addAll(Arrays.asList(rowMeta.getFieldNames()));
		}
		int detailLimit = RelationDataParam3.getDetailLimit();
		// 非全部显示时只保留前detailLimit条数据
		if (!allRows && rowList.size() > detailLimit) {
			// This is a view of the first detailLimit rows. For example, a limit of 500 with 1200
			// cached rows keeps rows 0 to 499. When all rows are requested, no limit applies.
			rowList = rowList.subList(0, detailLimit);
		}
		return rowList;
	}

	// 解析出辅助字段的顺序
	public static Map<Integer, String> initAssistIndexMap(Long recPlanId, ReconciliationParamModel paramModel) {
		DynamicObject planDynamicObject = QueryServiceHelper.queryOne("frm_reconciliation_scheme", "reconciliactionconfig",
				new QFilter[] { new QFilter("id", "=", recPlanId) });
		// setCustomParam writes the data rule's custom settings into paramModel before
		// getCustomService, which reads that same paramModel.
		DynamicObject dataRule = ReconciliationUtil.getDataRule(planDynamicObject.getLong("reconciliactionconfig"), null);
		CustomParamUtil.setCustomParam(paramModel, dataRule);
		AbstractCustomParamService customService = CustomParamUtil.getCustomService(paramModel);

		Long planDetailId = paramModel.getPlanDetailId();
		Map<Integer, String> indexAssistMap = new HashMap<>(16);
		// The plan model comes from the cache, keyed by the scheme id as a string. A plan without
		// details gives an empty map.
		BizReconPlanModel planModel = ReconModelCacheHelper.getPlanModel(String.valueOf(recPlanId));
		if (planModel.getDetail() == null) {
			return indexAssistMap;
		}

		BizReconPlanDetailModel detailModel = null;
		for (BizReconPlanDetailModel planDetailModel : planModel.getDetail()) {
			// 找到当前的detail
			if (planDetailModel.getId().equals(planDetailId)) {
				detailModel = planDetailModel;
				break;
			}
		}

		// 如果取不到detail则直接返回
		if (detailModel == null) {
			return indexAssistMap;
		}

		// 取出辅助核算index和业务对象的关系
		ReconciliationUtil.planDetailAssist(detailModel, paramModel.getOrgIds().toArray(new Long[0])[0]);
		Map<String, Integer> originAssistIndexMap = detailModel.getBizAssistIndexMap();
		// The custom service turns each business assist key and index pair into entries of
		// indexAssistMap, keyed by position 1 to 8.
		originAssistIndexMap.forEach((k, v) -> customService.fillIndexAssistMap(k, v, indexAssistMap));
		return indexAssistMap;
	}

	// 初始化辅助核算的基础资料数据
	public static void initBaseData(List<Row> rowList, List<String> fieldNameList, Map<Integer, String> indexAssistMap, Map<String,
			Map<String, String>> baseDataName, Map<String, String> vchMap, Map<Object, DynamicObject> acctMaps, boolean isVchIdStr) {
		// 存储要查询基础信息的内容
		Set<Long> acctIds = new HashSet<>(6);
		// Maps each assist entity key to the ids whose names must be queried. A key is created for
		// every mapped position, even when no row has a value for it.
		Map<String, Set<Long>> needQueryBaseData = new HashMap<>(10);
		List<String> vchIds = new ArrayList<>(rowList.size());

		// 1.遍历行数据可以拿到单据数据和凭证数据
		for (Row row : rowList) {
			Long billId = row.getLong("billid");
			// A billid of 0 marks a row with no bill side, so no assist ids are gathered from it.
			if (0L != billId) {
				for (int i = 1; i <= 8; i++) {
					if (indexAssistMap.get(i) != null) {
						Set<Long> assistIdSet = needQueryBaseData.computeIfAbsent(indexAssistMap.get(i), k -> new HashSet<>(20));
						String assistField = "assist" + i + "_app";
						// Only columns that exist in the cached row meta are read. Ids of null or
						// 0 are skipped.
						if (fieldNameList.contains(assistField)) {
							Long assistId = row.getLong(assistField);
							if (null != assistId && assistId != 0) {
								assistIdSet.add(assistId);
							}
						}
					}
				}
			}
			String vchId = row.getString("vchid");
			// vchid is a string and may be empty or "0" when the row has no voucher. The account
			// id is kept only for the first row of each voucher id.
			if (StringUtils.isNotEmpty(vchId) && !"0".equals(vchId) && !vchIds.contains(vchId)) {
				vchIds.add(vchId);
				acctIds.add(row.getLong("account"));
			}
		}

		// 2.查询所有辅助核算的内容：应用数据的id -> 名称
		baseDataName.putAll(ReconciliationUtil.getBaseDataName(needQueryBaseData));

		// 凭证id为数字时才查询凭证名称
		if (!isVchIdStr) {
			// 3.查询凭证的名称：凭证id -> 名称
			List<Long> vchIdList = vchIds.stream().map(Long::parseLong).collect(Collectors.toList());
			// The AlgoX path is opt-in through a system property. The batch size comes from the
			// frm_bigdata_batch_size parameter, or 100000 when that is unset.
			boolean enableAlgox = Boolean.parseBoolean(System.getProperty("prop.fi.ai.recon.algox", "false"));
			Integer bigdataBatchSize = FaBillParamUtils.getIntegerValue(0L, "frm_bigdata_batch_size");
			int batchSize = bigdataBatchSize == null ? 100000 : bigdataBatchSize;
			DataSet dataSet = null;
			// For example, with a batch size of 100000, 250000 voucher ids run as chunks of
			// 100000, 100000 and 50000. Up to the batch size, one query is run, and none when the
			// list is empty.
			if (vchIds.size() > batchSize) {
				if (enableAlgox) {
					dataSet = queryVoucherByAlgox(vchIdList, batchSize);
				} else {
					dataSet = queryVoucherBySplit(vchIdList, batchSize);
				}
			} else {
				if (vchIdList.size() > 0) {
					dataSet = QueryServiceHelper.queryDataSet("gl_voucher_detail_data_format", "gl_voucher",
							"id, vouchertype.name type, billno", new QFilter[] { new QFilter("id", "in", vchIdList) },
							null);
				}
			}
			// Each voucher id as a string maps to "type billno". The DataSet is closed after it is
			// read.
			if (dataSet != null) {
				for (Row row : dataSet) {
					vchMap.put(row.getString("id"), row.getString("type") + " " + row.getString("billno"));
				}
				dataSet.close();
			}
		}

		// 4.查询会计科目的数据
		if (acctMaps != null) {
			// Accounts are loaded only when the caller passes a map. getExportDataSet passes null
			// and skips this.
			acctMaps.putAll(BusinessDataServiceHelper.loadFromCache("bd_accountview",
					new QFilter("id", "in", acctIds).toArray()));
		}
	}

    /**
     * Builds one OrmInput per chunk of at most billSize ids and runs them all in a single AlgoX
     * session. It then reads the combined result back by the output's id once the job has
     * committed.
     */
    private static DataSet queryVoucherByAlgox(List<Long> vchIdList, int billSize) {
        String algoKey = DetailDataFormat.class.getName();
        String entityName = "gl_voucher";
        String selectFields = "id, vouchertype.name type, billno";
        List<Input> inputList = new ArrayList<>();
		List<Long> tmpBillIdList;
		// Full chunks are cut while at least billSize ids remain. An exact multiple, such as
		// 200000 ids with size 100000, therefore leaves no trailing input.
		while (vchIdList.size() >= billSize) {
			tmpBillIdList = new ArrayList<>(billSize);
			tmpBillIdList.addAll(vchIdList.subList(0, billSize));
			OrmInput input = new OrmInput(algoKey, entityName, selectFields, new QFilter[] { new QFilter("id", "in", tmpBillIdList)});
			inputList.add(input);
			vchIdList = removeAll(vchIdList, tmpBillIdList);
		}
		if (vchIdList.size() > 0) {
			OrmInput input = new OrmInput(algoKey, entityName, selectFields, new QFilter[] { new QFilter("id", "in", vchIdList)});
			inputList.add(input);
		}
		JobSession session = AlgoX.createSession(DaptrackerService.class.getName(), "voucher");
		DataSetX dataSetx = session.fromInput(inputList.toArray(new Input[0]));
		DataSetOutput resultSet = new DataSetOutput(dataSetx.getRowMeta());
		dataSetx.output(resultSet);
        // The wait is never less than 180 seconds, even when the property asks for less.
        int timeoutTime = Math.max(180, Integer.parseInt(System.getProperty("prop.fi.ai.thread.timeoutsecs",
                Integer.toString(180))));
		session.commit(timeoutTime, TimeUnit.SECONDS);
		return session.readDataSet(resultSet.getId());
	}

	/**
	 * Runs one plain query per chunk, using the same chunking as the AlgoX path, and chains the
	 * results with union. The result is null only when the id list is empty.
	 */
	private static DataSet queryVoucherBySplit(List<Long> vchIdList, int billSize) {
		DataSet result = null;
		List<Long> tmpBillIdList;
		while (vchIdList.size() >= billSize) {
			tmpBillIdList = new ArrayList<>(billSize);
			tmpBillIdList.addAll(vchIdList.subList(0, billSize));
			QFilter qFilter = new QFilter("id", "in", tmpBillIdList);
			DataSet dataSet = QueryServiceHelper.queryDataSet("gl_voucher_detail_data_format", "gl_voucher",
            "id, vouchertype.name type, billno", new QFilter[] { qFilter }, null);
			if (result == null) {
				result = dataSet;
			} else {
				result = result.union(dataSet);
			}
			vchIdList = removeAll(vchIdList, tmpBillIdList);
		}
		if (vchIdList.size() > 0) {
			QFilter qFilter = new QFilter("id", "in", vchIdList);
			DataSet dataSet = QueryServiceHelper.queryDataSet("gl_voucher_detail_data_format", "gl_voucher",
					"id, vouchertype.name type, billno", new QFilter[] { qFilter }, null);
			if (result == null) {
				result = dataSet;
			} else {
				result = result.union(dataSet);
			}
		}
		return result;
	}

	/**
	 * Returns a new list holding every element of data not contained in beDelete, and leaves data
	 * unchanged. Duplicates are removed by value, so [1,2,3,2] minus [2] gives [1,3].
	 */
	public static List<Long> removeAll(List<Long> data, List<Long> beDelete) {
		LinkedList<Long> linkedList = new LinkedList<>(data);
		HashSet<Long> hashSet = new HashSet<>(beDelete);
		linkedList.removeIf(hashSet::contains);
		return linkedList;
	}

	/**
	 * 拼接业务辅助核算项信息
	 * 
	 * @param indexAssitMap 业务辅助核算项信息
	 * @param baseDataName 业务基础数据名称信息
	 * @param item 单据子分录行数据
	 * @return 辅助项名称
	 */
	public static String getBizAssist(Map<Integer, String> indexAssitMap, Map<String, Map<String, String>> baseDataName, Row item) {
		// Builds one "prefix:name;" segment for each mapped position 1 to 8.
		StringBuilder appAssistName = new StringBuilder();
		for (int j = 1; j <= 8; j++) {
			String entityKey = indexAssitMap.get(j);
			if (StringUtils.isEmpty(entityKey)) {
				continue;
			}
			// Entity keys have the form "type.target". For base data types the prefix is the
			// target entity's display name. Otherwise the target is parsed as a
			// bos_assistantdatagroup id, and the loaded group is cached per thread under that id.
			String[] entitySplit = entityKey.split("\\.");
			String assistPrefix = "";
			if (AssistDataType.isBaseDataType(entitySplit[0])) {
				MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entitySplit[1]);
				assistPrefix = dataEntityType.getDisplayName().getLocaleValue();
			} else {
				DynamicObject assistGroup = (DynamicObject) ThreadCache.get(entitySplit[1],
						() -> BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(entitySplit[1]), "bos_assistantdatagroup",
								"name"));
				if (assistGroup != null) {
					assistPrefix = assistGroup.getString("name");
				}
			}
			Map<String, String> assistId2NameMap = baseDataName.get(entityKey);
			Long appAssistVal = item.getLong("assist" + j + "_app");
			appAssistName.append(assistPrefix).append(":");
			// A value of null or 0 leaves the segment as "prefix:" with no name.
			if (appAssistVal != null && appAssistVal != 0) {
				appAssistName.append(assistId2NameMap.get(String.valueOf(appAssistVal)));
			}
			appAssistName.append(";");
		}
		if (appAssistName.lastIndexOf(";") > -1) {
			// Every segment ends with ";", so this drops only the final one. Positions A=x and B=0
			// give "A:x;B:".
			appAssistName.deleteCharAt(appAssistName.length() - 1);
		}
		return appAssistName.toString();
	}

	/**
	 * 获取导出数据
	 * 
	 * @param enableMore 是否从详情批次缓存中取数
	 * @param taskId 任务id
	 * @param batchNo 详情数据批次号
	 * @param recPlanId 对账方案id
	 * @param paramModel 入参model
	 * @param showAll 是否显示所有数据
	 * @return 导出数据集
	 */
	public static DataSet getExportDataSet(boolean enableMore, String taskId, String batchNo, Long recPlanId, ReconciliationParamModel paramModel, boolean showAll) {
		List<String> fieldNameList = new ArrayList<>(16);
		// When there are no rows, no DataSet is built and the caller gets null.
		List<Row> diffList = getDiffList(enableMore, fieldNameList, batchNo, taskId, showAll);
		if (CollectionUtils.isEmpty(diffList)) {
			return null;
		}
		DynamicObject bizAppConfig = RptBizAppConfigServiceHelper.getBizAppRefGlConfig(paramModel.getAppIds().toArray(new String[0])[0]);
		// A vchidtype of "2" means voucher ids are strings. The voucher name query is then
		// skipped, and the label is read from rptvchno instead.
		boolean isVchIdStr = bizAppConfig != null && "2".equals(bizAppConfig.getString("vchidtype"));

		Map<Integer, String> indexAssistMap = initAssistIndexMap(recPlanId, paramModel);
		Map<String, Map<String, String>> baseDataName = new HashMap<>(5);
		Map<String, String> vchMap = new HashMap<>(1000);
		initBaseData(diffList, fieldNameList, indexAssistMap, baseDataName, vchMap, null, isVchIdStr);

		Algo algo = Algo.create("DetailDataFormat");
		DataSetBuilder builder = algo.createDataSetBuilder(FRMDataSetModel.getDetailExportRowMeta());
		for (int i = 0; i < diffList.size(); i++) {
			// Each export row is a fixed array laid out like FRMDataSetModel.EXPORT_FIELD. Slots 0
			// to 12 are filled below by index, and the unused ones stay null.
			Object[] objects = new Object[FRMDataSetModel.EXPORT_FIELD.length];
			Arrays.fill(objects, null);
			Row item = diffList.get(i);
			Long billId = item.getLong("billid");
			boolean hasBill = billId != 0;
			String vchId = item.getString("vchid");
			boolean hasVch = StringUtils.isNotEmpty(vchId) && !"0".equals(vchId);
			String billEntity = item.getString("billentity");
			if (StringUtils.isNotEmpty(billEntity)) {
				// 插入组织
				objects[0] = item.getString("billorg");
				// 插入业务对象
				objects[1] = MetadataServiceHelper.getDataEntityType(billEntity).getDisplayName().getLocaleValue();
			}
			if (hasBill) {
				// 插入单号
				objects[2] = item.getString("billno");
				// 插入辅助核算项
				objects[3] = getBizAssist(indexAssistMap, baseDataName, item);
				// 插入业务金额
				objects[4] = item.getBigDecimal("billamount");
				// 插入借贷方向
				objects[5] = item.getString("bizdc");
			}
			if (hasVch) {
				// 插入会计科目
				objects[6] = item.getLong("account");
				// 插入凭证号
				if (isVchIdStr) {
					objects[7] = item.getString("rptvchno");
				} else {
					objects[7] = vchMap.get(vchId);
				}
				// 插入借贷方向
				objects[8] = item.getInteger("vchdc");
			}
			// 插入业务金额
			objects[9] = item.getBigDecimal("bizamt");
			// 插入总账金额
			objects[10] = item.getBigDecimal("glamt");
			// 插入差异
			objects[11] = item.getBigDecimal("diff");
			// 插入匹配id
			objects[12] = item.getLong("pid");
			Integer nodeSize = item.getInteger("nodesize");
			// A row whose match spans more than one node keeps only its own side's amount. A row
			// with both a bill and a voucher and a nodesize of 2 gets zero in both slots 4 and 10.
			if (hasBill && nodeSize != null && nodeSize > 1) {
				// 有单据且匹配节点数大于1时，清空总账金额
				objects[10] = BigDecimal.ZERO;
			}
			if (hasVch && nodeSize != null && nodeSize > 1) {
				// 有凭证且匹配节点数大于1时，清空单据金额
				objects[4] = BigDecimal.ZERO;
			}
			builder.append(objects);
		}
		return builder.build();
	}

	public static List<Row> getDiffList (boolean dapMulEnable, List<String> fieldNameList, String batchNo, String taskId, boolean showAll) {
		// dapMulEnable reads the one dataset cached under batchNo + ".detail.row" for the task,
		// and field names are added only when it has rows. Otherwise showAll is passed on as
		// allRows to initCacheRowList.
		List<Row> diffList = new ArrayList<>(1);
		// 从详情批次缓存中取数
		if (dapMulEnable) {
			String cacheId = AppCacheHelper.getTaskCache(batchNo + ".detail.row", taskId);
			CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
			if (cacheDataSet.getRowCount() > 0) {
				diffList = cacheDataSet.getList(0, cacheDataSet.getRowCount());
				fieldNameList.addAll(Arrays.asList(cacheDataSet.getRowMeta().getFieldNames()));
			}
		} else {
			// 初始化缓存列表
			diffList = initCacheRowList(fieldNameList, taskId, showAll);
		}
		return diffList;
	}

}
