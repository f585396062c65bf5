/*
 * Runs one reconciliation tab of a plan detail. It fetches business-system amounts, fetches
 * general-ledger amounts through the subclass's getGlAmount, and aligns the business rows with the
 * ledger's assist dimensions. It then hands both data sets to ReconServiceHelper.joinDataSet, and
 * a false result turns reconCode from Pass to fail. Subclasses supply only the tab index and the
 * ledger query, while execute fixes the order of steps and checks the task before each expensive
 * stage, so a finished task stops early. bizAssistDataMapping rewrites business assist columns
 * into eight ledger-ordered id and display-text columns, translating through a configured value
 * mapping where a dimension has one.
 */
package kd.fi.frm.mservice.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.mservice.AssistMappingUtil;
import kd.fi.frm.mservice.algo.DistinctConcatAggFunction;
import kd.fi.frm.mservice.bizdata.ext.custom.AbstractCustomParamService;
import kd.fi.frm.mservice.bizdata.ext.custom.CustomParamUtil;
import kd.fi.frm.mservice.model.AssistMappingModel;

public abstract class AbstractReconTabService {
    /**
     * 日志
     */
    protected Log logger = LogFactory.getLog(this.getClass());
    /**
     * 入参对象
     */
    protected ReconciliationParamModel paramModel;
    /**
     * 对账方案明细对象
     */
    protected BizReconPlanDetailModel planDetailModel;

    /**
     * Plan header. Subclasses read org, account table, app and amount type from it in getGlAmount,
     * while execute uses its own planModel argument instead.
     */
    protected BizReconPlanModel planModel;
    /**
     * 连接处理结果 默认成功
     */
    protected ReconcilationResultEnum reconCode = ReconcilationResultEnum.Pass;

    /**
     * Only stores the three models; nothing is queried until execute runs.
     */
    public AbstractReconTabService(ReconciliationParamModel paramModel, BizReconPlanModel planModel, BizReconPlanDetailModel planDetailModel) {
        this.paramModel = paramModel;
        this.planDetailModel = planDetailModel;
        this.planModel = planModel;
    }

    /**
     * 连接处理结果
     */
    public ReconcilationResultEnum getReconCode() {
        // Stays Pass until execute finishes a join that reports a mismatch; an execute that
        // returns early because the task is over leaves it unchanged.
        return reconCode;
    }

    /**
     * 获取所属的 单据体 序号
     */
    protected abstract int getReconTabIndex();

    /**
     * 获取总账金额数据
     */
    public abstract DataSet getGlAmount();

    /**
     * Order matters: assist accounting items and custom parameters are prepared before the
     * data-rule parameters are built, and business data is fetched before it is mapped. The
     * planModel argument, not the field, feeds getDataRuleParam and joinDataSet. Exceptions from
     * the helpers are not caught here.
     */
    public void execute(BizReconPlanModel planModel, Long orgId, String appId, DynamicObject dataRule, TaskInfo taskInfo, Boolean enablePlatformThreadPool) {

        // 判断任务有没有结束，结束的话直接返回
        if (TaskDao.isTaskOver(taskInfo)) {
            // Returning here leaves reconCode at its current value, Pass by default.
            return;
        }

        // 处理核算辅助项
        ReconciliationUtil.planDetailAssist(planDetailModel, orgId);

        // 构造自定义参数
        AbstractCustomParamService customParamService = CustomParamUtil.paramConversion(paramModel, planDetailModel, orgId);

        // Business-query parameters come from the data rule, the detail's amount types and the
        // plan's recon amount type.
        List<BizDataParam> params = ReconciliationParmUtil.getDataRuleParam(planDetailModel, dataRule, planDetailModel.getAmountTypeList(), paramModel, orgId, planModel.getReconAmountType());
        long bizStart = System.currentTimeMillis();
        // 1、获取业务数据
        DataSet bizDataSet = ReconServiceHelper.getBizData(paramModel, params, orgId, appId, taskInfo, planDetailModel, customParamService, enablePlatformThreadPool);
        // The start variable is reused to hold the elapsed milliseconds for the log line.
        bizStart = System.currentTimeMillis() - bizStart;
        logger.info("taikId:{},planDetailId:{},获取业务数据耗时：{}", taskInfo.getId(), planDetailModel.getId(), bizStart);

        // 判断任务有没有结束，结束的话直接返回
        if (TaskDao.isTaskOver(taskInfo)) {
            return;
        }

        // 2、获取总账数据
        long glStart = System.currentTimeMillis();
        // Subclass hook: the account tab and the assist tab query different ledger services.
        DataSet glDataSet = getGlAmount();
        glStart = System.currentTimeMillis() - glStart;
        logger.info("taikId:{},planDetailId:{},获取总账数据耗时：{}", taskInfo.getId(), planDetailModel.getId(), glStart);

        // 判断任务有没有结束，结束的话直接返回
        if (TaskDao.isTaskOver(taskInfo)) {
            return;
        }

        // The account tab has no assist dimensions to align, so it only gets eight empty display
        // columns, matching the app_show_assist fields the mapping path produces; every other tab
        // goes through bizAssistDataMapping.
        if (getReconTabIndex() != AssistTypeEnum.Acct.getValue())
            bizDataSet = bizAssistDataMapping(bizDataSet);
        else
            bizDataSet = bizDataSet.addNullField(new String[]{"app_show_assist1", "app_show_assist2",
                    "app_show_assist3", "app_show_assist4", "app_show_assist5", "app_show_assist6",
                    "app_show_assist7", "app_show_assist8"});

        // Writes both inputs to the plan's logger before they are joined.
        paramModel.getFrmLogger().logDataSet("before joinDataSet bizdata", bizDataSet);
        paramModel.getFrmLogger().logDataSet("before joinDataSet gldata", glDataSet);
        // 3、合并业务系统和总账系统数据
        long mergeStart = System.currentTimeMillis();
        // A false result means the two sides did not agree, which marks this tab as failed.
        boolean reconEqual = ReconServiceHelper.joinDataSet(paramModel, planModel, planDetailModel, bizDataSet, glDataSet, getReconTabIndex());
        mergeStart = System.currentTimeMillis() - mergeStart;
        logger.info("taikId:{},planDetailId:{},合并业务与总账数据耗时：{}", taskInfo.getId(), planDetailModel.getId(), mergeStart);
        if (!reconEqual) {
            reconCode = ReconcilationResultEnum.fail;
        }
    }

    /**
     * Returns one data set whose assist1_app..assist8_app hold ids in ledger dimension order and
     * whose app_show_assist columns hold display text. For each ledger dimension, an unmapped one
     * copies the business column with the same key. A mapped one joins several business columns
     * and looks the joined text up in the mapping data, writing -1 when nothing matches. The rows
     * are then split on -1, the second part is grouped and summed, and the two parts are unioned.
     */
    public DataSet bizAssistDataMapping(DataSet bizDataSet)
    {
        // 获取显示辅助项（排除核算项）
        List<String> assistShowFields = new ArrayList<>(Arrays.asList(new String[]{"app_show_assist1",
                "app_show_assist2", "app_show_assist3", "app_show_assist4", "app_show_assist5",
                "app_show_assist6", "app_show_assist7", "app_show_assist8"}));

        // 新增核算项映射字段
        bizDataSet = bizDataSet.addNullField(new String[]{"app_map_assist1", "app_map_assist2",
                "app_map_assist3", "app_map_assist4", "app_map_assist5", "app_map_assist6",
                "app_map_assist7", "app_map_assist8"});

        // 获取辅助项 -> 辅助项映射 Map
        Map<String, Long> assistDataMapping = planDetailModel.getAssistDataMapping();
        // 业务系统 辅助项 -> 索引
        Map<String, Integer> bizAssistIndexMap = planDetailModel.getBizAssistIndexMap();

        // 总账 核算维度 -> 索引
        Map<String, Integer> glAssistIndexMap = planDetailModel.getGlAssistIndexMap();

        // 含映射字段下标
        List<Integer> mappingGroupConcatFields = new ArrayList<>();
        // Example: a ledger dimension at index 2 becomes seq 3, so it fills app_map_assist3 and
        // app_show_assist3 wherever its business column sits.
        for (Map.Entry<String, Integer> glAssistEntry : glAssistIndexMap.entrySet()) {
            // 核算维度KEY
            String asstDimKey = glAssistEntry.getKey();
            // 核算维度序号 = 索引 + 1
            int asstDimSeq = 1 + glAssistEntry.getValue();
            // 如果该核算维度有选择映射 那么取映射数据
            Long mappingId = assistDataMapping.get(glAssistEntry.getKey());
            // 如果核算维度没有映射则取业务系统相同维度
            if (mappingId == null || mappingId == 0) {
                // 如果有相同的核算维度 获取业务系统索引
                int bizAssistSeq = bizAssistIndexMap.get(asstDimKey);
                // 清除显示字段
                assistShowFields.remove("app_show_assist" + asstDimSeq);
                // 将业务账套数据单据体中的辅助项填入核算维度
                bizDataSet = bizDataSet.addField("assist" + bizAssistSeq + "_app", "app_show_assist" + asstDimSeq);
                // 业务账套数据单据体中的辅助项填入核算维度
                bizDataSet = bizDataSet.updateField("app_map_assist" + asstDimSeq,
                        "assist" + bizAssistSeq + "_app");
            } else {
                // Loads the mapping for this id under the task's organization; it names the
                // business assist keys that feed it and the value tuples with their target ids.
                AssistMappingModel assistMappingInfo =
                        AssistMappingUtil.getAssistMappingInfo(mappingId, paramModel.getTaskInfo().getOrgId(), planDetailModel.getBizAssistIndexMap());
                if (assistMappingInfo == null) {
                    logger.warn("核算维度映射[{}]不存在，请检查对账方案配置", mappingId);
                    // Skipping leaves app_map_assist for this seq null, which later becomes 0, and
                    // its display column is filled with nulls at the end because it stays in
                    // assistShowFields.
                    continue;
                }
                // 获取映射字段
                List<Tuple<String, Integer>> sortedMappingFields = assistMappingInfo.getBizAssistIndexMap().stream()
                        // 根据业务辅助项浏览器顺序排序
                        .sorted(Comparator.comparing(tp -> bizAssistIndexMap.get(tp.item1)))
                        .collect(Collectors.toList());

                // 根据辅助浏览器顺序填入业务单据数据
                List<String> asstDimMappingBizDims = new ArrayList<>(bizAssistIndexMap.size());
                // Example: mapped keys at business indexes 5 and 2 sort to 2, 5, giving
                // [assist2_app, assist5_app]. Rows are joined in this same order below, so a
                // mapping tuple matches only if it lists its values in that order.
                for (Tuple<String, Integer> mappingField : sortedMappingFields) {
                    int seq = bizAssistIndexMap.get(mappingField.item1);
                    // 存入要转换的单据体
                    asstDimMappingBizDims.add("assist" + seq + "_app");
                }
                // Captured before map so that the mapped rows keep exactly these columns and the
                // query list can be derived from them.
                RowMeta rowMeta = bizDataSet.getRowMeta();
                // 所有字段
                List<String> queryFields = Arrays.stream(rowMeta.getFields()).map(Field::getName)
                        // 排除掉参与映射的业务辅助项字段
                        .filter(key -> {
                            return !asstDimMappingBizDims.contains(key);
                        }).collect(Collectors.toList());

                // The join separator yields an expression like concat(assist2_app,",",assist5_app)
                // app_show_assist3, so the display text is the source values separated by commas.
                queryFields.add(String.format("concat(%s) app_show_assist" + asstDimSeq,
                        String.join(",\",\",", asstDimMappingBizDims)));

                assistShowFields.remove("app_show_assist" + asstDimSeq);
                // Remembered so the grouping below concatenates this display column instead of
                // grouping by it.
                mappingGroupConcatFields.add(asstDimSeq);
                // Per row: joins the source values with commas, compares the text with each
                // mapping tuple joined the same way, and writes the first matching id, or -1, into
                // this seq's app_map_assist; all other columns pass through unchanged.
                bizDataSet = bizDataSet.map(new MapFunction() {
                    private static final long serialVersionUID = 5931480419734199762L;

                    @Override
                    public Object[] map(Row row) {
                        // 加工新字段
                        StringBuilder appendValBuilder = new StringBuilder();
                        for (Tuple<String, Integer> mappingField : sortedMappingFields) {
                            int seq = bizAssistIndexMap.get(mappingField.item1);
                            // StringBuilder appends a null value as the text null, so such a row
                            // matches only a tuple containing that text.
                            String assistVal = row.getString("assist" + seq + "_app");
                            appendValBuilder.append(assistVal).append(",");
                        }
                        // Drops the trailing comma, so values A and B give A,B.
                        String appendVal = appendValBuilder.substring(0, appendValBuilder.length() - 1);
                        // -1 marks a row whose values have no mapping; the split below keys on it.
                        long asstVal = -1;
                        // 循环映射数据
                        List<Tuple<String[], Long>> mappingData = assistMappingInfo.getMappingData();
                        for (Tuple<String[], Long> dataEntry : mappingData) {
                            String[] datas = dataEntry.item1;
                            String mapAppendVal = String.join(",", datas);
                            if (mapAppendVal.equals(appendVal)) {
                                // 取到映射字段
                                asstVal = dataEntry.item2;
                                // The first match wins if several tuples join to the same text.
                                break;
                            }
                        }

                        // Builds the values in rowMeta order so they agree with getResultRowMeta.
                        Object[] rowVal = new Object[rowMeta.getFields().length];
                        int index = 0;
                        for (Field field : rowMeta.getFields()) {
                            // 当前映射字段赋映射值，其余字段保持原值
                            if (field.getName().equals("app_map_assist" + asstDimSeq))
                            {
                                rowVal[index++] = asstVal;
                                continue;
                            }
                            rowVal[index++] = row.get(field.getName());

                        }
                        return rowVal;
                    }

                    @Override
                    public RowMeta getResultRowMeta() {
                        return rowMeta;
                    }
                });
                // Drops the source business columns and adds the concatenated display column.
                bizDataSet = bizDataSet.select(queryFields.toArray(new String[0]));
            }
        }

        // 未映射字段补空
        bizDataSet = bizDataSet.addNullField(assistShowFields.toArray(new String[0]));
        // 映射字段空值补0
        bizDataSet = bizDataSet.updateFields(new String[]{"app_map_assist1", "app_map_assist2",
                        "app_map_assist3", "app_map_assist4", "app_map_assist5", "app_map_assist6",
                        "app_map_assist7", "app_map_assist8"},
                new String[]{"case when app_map_assist1 is null then 0L else app_map_assist1 end",
                        "case when app_map_assist2 is null then 0L else app_map_assist2 end",
                        "case when app_map_assist3 is null then 0L else app_map_assist3 end",
                        "case when app_map_assist4 is null then 0L else app_map_assist4 end",
                        "case when app_map_assist5 is null then 0L else app_map_assist5 end",
                        "case when app_map_assist6 is null then 0L else app_map_assist6 end",
                        "case when app_map_assist7 is null then 0L else app_map_assist7 end",
                        "case when app_map_assist8 is null then 0L else app_map_assist8 end"});

        // 拆分需要拼接的数据
        DataSet[] splitMappingDataSet =
                bizDataSet.splitByFilter(new String[]{"app_map_assist1 = -1 or app_map_assist2 = -1 or " +
                        "app_map_assist3 = -1 or app_map_assist4 = -1 or app_map_assist5 = -1 or " +
                        "app_map_assist6 = -1 or app_map_assist7 = -1 or app_map_assist8 = -1"}, true);
        // Null ids were turned into 0 just above, so the filter picks out only rows where some
        // mapping found no value (-1). The first part is kept row by row, and the second part is
        // grouped below.
        DataSet originBizDataSet = splitMappingDataSet[0];
        DataSet needMappingBizDataSet = splitMappingDataSet[1];
        // Rows collapse only when currency, all eight ids and every display column not built from
        // a mapping agree.
        List<String> groupByFields =
                new ArrayList<>(
                        Arrays.asList(new String[]{
                                "currency", "app_map_assist1", "app_map_assist2",
                                "app_map_assist3", "app_map_assist4", "app_map_assist5",
                                "app_map_assist6", "app_map_assist7", "app_map_assist8"}));

        // Adds the display columns of copied dimensions and of dimensions that never got a value,
        // so only mapping-built texts are merged.
        for (int i = 1; i <= 8; i++) {
            if (!mappingGroupConcatFields.contains(i)) {
                String key = "app_show_assist" + i;
                groupByFields.add(key);
            }
        }
        GroupbyDataSet groupbyDataSet = needMappingBizDataSet.groupBy(groupByFields.toArray(new String[0]));

        for (Integer seq : mappingGroupConcatFields)
        {
            // Example: two rows with id 101 in app_map_assist3 and texts A,X and B,Y become one
            // row whose text joins both with a semicolon, such as A,X;B,Y.
            groupbyDataSet = groupbyDataSet.groupConcat("app_show_assist" + seq, "app_show_assist" + seq, ";");
        }
        // rules is aggregated with DistinctConcatAggFunction and the four amount columns are
        // summed; only grouped, concatenated and aggregated columns remain.
        needMappingBizDataSet = groupbyDataSet
                .agg(new DistinctConcatAggFunction("distinctGroupConcat", DataType.StringType), "rules", "rules")
                .sum("openingbalance_app")
                .sum("debitamount_app").sum("creditamount_app").
                sum("closingbalance_app").finish();
        // Renames the ids to assist1_app..assist8_app; both parts list the same columns in the
        // same order so that the union lines up.
        needMappingBizDataSet = needMappingBizDataSet.select(new String[]{
                "currency", "rules",
                "app_map_assist1 assist1_app", "app_map_assist2 assist2_app",
                "app_map_assist3 assist3_app", "app_map_assist4 assist4_app",
                "app_map_assist5 assist5_app", "app_map_assist6 assist6_app",
                "app_map_assist7 assist7_app", "app_map_assist8 assist8_app",
                "app_show_assist1", "app_show_assist2", "app_show_assist3",
                "app_show_assist4", "app_show_assist5", "app_show_assist6",
                "app_show_assist7", "app_show_assist8",
                "openingbalance_app", "debitamount_app", "creditamount_app",
                "closingbalance_app"});
        originBizDataSet = originBizDataSet.select(new String[]{
                "currency", "rules",
                "app_map_assist1 assist1_app", "app_map_assist2 assist2_app",
                "app_map_assist3 assist3_app", "app_map_assist4 assist4_app",
                "app_map_assist5 assist5_app", "app_map_assist6 assist6_app",
                "app_map_assist7 assist7_app", "app_map_assist8 assist8_app",
                "app_show_assist1", "app_show_assist2", "app_show_assist3",
                "app_show_assist4", "app_show_assist5", "app_show_assist6",
                "app_show_assist7", "app_show_assist8",
                "openingbalance_app", "debitamount_app", "creditamount_app",
                "closingbalance_app"});
        // Yields one data set in the common column layout that execute passes to joinDataSet.
        bizDataSet = originBizDataSet.union(needMappingBizDataSet);
        return bizDataSet;
    }

}
