/*
 * Collects business-bill amounts for one reconciliation rule entry and turns them into rows of an
 * in-memory result dataset. The constructor loads the entity metadata and the period and creates
 * the row builder. Then execute or preview calls compile, which compiles the field handles, bill
 * filters and select string, and generateBuildResultTasks, which builds the filter lists. Each
 * list goes to handleBillData, which runs either an AlgoX job or a plain query. Every returned row
 * passes through buildEachConfig into dataResult. compile must run before any query, because the
 * alias map in selectedSourceEntity and the handles stored on the source config are read by every
 * later step.
 */
package kd.fi.frm.mservice.bizdata;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.bdsync.BDSyncThreadContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.frm.algox.BigFilter;
import kd.fi.frm.algox.DataInputFactory;
import kd.fi.frm.algox.DataRangeHolder;
import kd.fi.frm.algox.SumGroupReduceFunction;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.SingleTaskContext;
import kd.fi.frm.common.builder.getvaluehandle.AmountGetHandle;
import kd.fi.frm.common.builder.getvaluehandle.SourceFieldGetHandle;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;
import kd.fi.frm.common.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.DetailDcEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.SelectedSourceEntity;
import kd.fi.frm.common.model.SysParam;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataResult;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.ItemClassPropModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.util.AppBookConfig;
import kd.fi.frm.common.util.BuildHelper;
import kd.fi.frm.common.util.DapCache;
import kd.fi.frm.common.util.DateUtil;
import kd.fi.frm.common.util.FaBillParamUtils;
import kd.fi.frm.common.util.FrmFilterUtil;
import kd.fi.frm.common.util.FrmQueryServiceHelper;
import kd.fi.frm.common.util.RecAccountBookUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.common.util.TraceOQLUtil;
import kd.fi.frm.mservice.bizdata.ext.custom.AbstractCustomParamService;

/**
 * Each instance serves one BizDataParam and one ReconciliationParamModel. State built by compile,
 * such as the select string, alias map and split flags, stays on the instance, and the query and
 * row-building steps read it back.
 */
public class BizDataService {

    private final static Log logger = LogFactory.getLog(BizDataService.class);
    private final BizDataParam param;        // 接收参数
    /**
     * Loaded in initParam from the param's entity key; it supplies the primary key name, the
     * billstatus check and the property lookups used when filter field names are rewritten.
     */
    protected MainEntityType mainEntityType; // 业务表对象
    protected SourceFieldGetHandle<Long> bizOrgGetHandle;   // 获取业务组织handle
    /**
     * Lazily captures the text between the quotes of each DATE('...') literal in a rule formula,
     * so the first group is the raw date text and nothing after the closing quote.
     */
    private final static String EXPR_DATE_REGEX
                             = "DATE\\('(.+?)'\\)";
    /**
     * Compiled once for the class; handleExprContainsDate matches with it, while dealConFormular
     * splits and replaces with the same regex text.
     */
    private final static Pattern EXPR_DATE_PATTERN
                             = Pattern.compile(EXPR_DATE_REGEX);

    /**
     * Loaded in initParam from the period cache by the param's period id; begindate, enddate,
     * periodyear, periodnumber and id are read by the filter builders, so every method that
     * touches it needs initParam to have found the period.
     */
    private DynamicObject period = null;
    /**
     * Read from the system property prop.fi.ai.recon.algox; it is only one of three conditions
     * that handleBillData checks before running the AlgoX path.
     */
    private boolean enable_algox = false; // 是否使用算子,默认关闭,指定应用才使用
    /**
     * Parsed from the comma-separated property prop.fi.ai.recon.algox.apps, default ar,ap,cal; the
     * param's app number must equal one entry exactly for the property-driven AlgoX path to apply.
     */
    private List<String> enable_algox_apps;
    /**
     * Set only by preview; load then takes its select string, filters and row limit from the
     * handler, and queryBizData hands the dataset to the handler instead of building result rows.
     */
    private boolean previewMode = false;
    private BizDataServicePreviewHandler previewHandler;
    private ReconciliationParamModel paramModel;
    /**
     * Filled by compile and BuildSelectString with the selected fields, the select string and the
     * map from field name to column alias (f0, f1, ...) that every row reader uses.
     */
    private SelectedSourceEntity selectedSourceEntity = new SelectedSourceEntity();
    /**
     * Keyed by rule entry id and written by dealConFormular; handleBillData reads it to decide
     * whether the filters are cut into date ranges, and a missing key counts as no split.
     */
    private Map<Long,Boolean> needSplitMap = new HashMap<>(16);
    private Map<Long,Boolean> needSplitPeriodMap = new HashMap<>(16);  // 按取数规则分录记录是否需按期间拆分
    private final BizDataResult dataResult;
    private SysParam sysParam;
    /**
     * execute overrides this by config type: 10 for period start or init, 11 for debit, 12 for
     * credit, 13 for close. These are the positions of the four amount columns in the 14-slot
     * summary row built in buildEachConfig.
     */
    private int amountIndex = 10;           // 业务数默认是在第10位
    /**
     * Formula token for the period start; dealConFormular binds it to the period begin date only
     * when the rule entry needs no date split.
     */
    private static final String CON_START_DATE = "con_startdate";
    /**
     * Filled only for the Detail data type in compile. Its aliases are added to the group-by keys
     * in queryBizData, so rows of different bills are not merged when amounts are summed.
     */
    private Map<String, IVariableMode> detailSelectFields = new HashMap<>(4); // 取数规则选取的取数字段，对应查询服务的选取字段
    /**
     * 按辅助核算项关联过滤业务数据的数据集
     */
    private DataSet assistGroupDataSet;

    public void registerFilterByAssistGroup(DataSet assistGroupDataSet) {
        this.assistGroupDataSet = assistGroupDataSet;
    }

    /**
     * Set by compile when the built formula contains the text bigdata[; the normal query path then
     * converts every filter array through BigFilter.getNormalQFilter before querying.
     */
    private boolean isBigData = Boolean.FALSE;

    /**
     * Read in compile from the bill parameter frm_function_enable with org id 0 and passed to
     * CommonFilterAnalyseUtil.dealLeafFormular.
     */
    boolean functionEnable;

    /**
     * Read in compile from frm_pktable_minsize with org id 0, falling back to 2000 when the
     * parameter has no value; passed on to dealLeafFormular.
     */
    int pkTableMinSize;

    /**
     * Only affects the Detail data type: when true, generateBuildResultTasks caches the built
     * dataset and stores its cache id in the result; summary types are cached regardless.
     */
    private boolean resultCache;
    /**
     * 自定义参数处理服务
     */
    private AbstractCustomParamService customParamService;

    public void setCustomParamService(AbstractCustomParamService customParamService) {
        this.customParamService = customParamService;
    }

    /**
     * initParam runs inside the constructor, so the metadata, period and row builder exist before
     * any setter such as setResultCache or setCustomParamService is called.
     */
    public BizDataService(BizDataParam param, ReconciliationParamModel paramModel) {
        this.dataResult = new BizDataResult();
        this.param = param;
        this.paramModel = paramModel;
        initParam();
    }

    public void setResultCache(boolean resultCache) {
        this.resultCache = resultCache;
    }

    /**
     * Loads the main entity type and the period, reads the AlgoX switches from system properties,
     * takes sysParam from the model when it has one, and creates the result's DataSetBuilder with
     * the row meta for the model's data type.
     */
    private void initParam() {
        mainEntityType = MetadataServiceHelper.getDataEntityType(param.getEntityKey());
        period = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                "begindate,enddate,periodyear,periodnumber",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(param.getPeriodid()))});
        String apps = System.getProperty("prop.fi.ai.recon.algox.apps", "ar,ap,cal");
        enable_algox_apps = Arrays.asList(apps.split(","));
        enable_algox = Boolean.parseBoolean(System.getProperty("prop.fi.ai.recon.algox", "false"));
        // sysParam stays null when the model carries none; preview initialises it through
        // ReconciliationUtil, while execute uses whatever the model held at construction.
        if (paramModel.getSysParam() != null) {
            sysParam = paramModel.getSysParam();
        }
        // The Object arrays appended in buildEachConfig must follow the column order and count of
        // this row meta for the chosen data type.
        RowMeta rowMeta = FRMDataSetModel.getBizRowMeta(paramModel.getDataType());
        DataSetBuilder dataSetBuilder = Algo.create("fi.frm.bizdata").createDataSetBuilder(rowMeta);
        dataResult.setDataSetBuilder(dataSetBuilder);
    }

    /**
     * Runs compile first, because the queries need its select string, handles and bill filters. It
     * then builds the optional id filter, picks the amount column and starts all queries.
     */
    public void execute() {
        compile();
        QFilter idFilter = null;
        // When both sets are present, the ignore set's not-in filter replaces the include filter,
        // because the second assignment wins.
        if (param.getBillIdSet() != null && !param.getBillIdSet().isEmpty()) {
            idFilter = new QFilter("id", "in", param.getBillIdSet());
        }
        if (param.getIgnoreBillIdSet() != null && !param.getIgnoreBillIdSet().isEmpty()) {
            idFilter = new QFilter("id", "not in", param.getIgnoreBillIdSet());
        }
        // Any type outside these four keeps the current amountIndex, which is 10 on a fresh
        // instance.
        if (BizDataTypeEnum.PeriodStart == param.getSourceConfig().getType() ||
                BizDataTypeEnum.Init == param.getSourceConfig().getType()) {
            amountIndex = 10;
        } else if (BizDataTypeEnum.Debit == param.getSourceConfig().getType()) {
            amountIndex = 11;
        } else if (BizDataTypeEnum.Credit == param.getSourceConfig().getType()) {
            amountIndex = 12;
        } else if (BizDataTypeEnum.Close == param.getSourceConfig().getType()) {
            amountIndex = 13;
        }

        generateBuildResultTasks(idFilter);
    }

    /**
     * Sets preview mode before compile, so compile logs the bill filter and uses task id 0 and
     * batch "0" instead of reading task info. sysParam is initialised for the app number, and no
     * id filter is passed on.
     */
    public void preview(BizDataServicePreviewHandler previewHandler) throws ParseException {
        this.previewMode = true;
        this.previewHandler = previewHandler;

        ReconciliationUtil.initSysParam(paramModel, param.getAppNumber());
        this.sysParam = paramModel.getSysParam();
        compile();
        generateBuildResultTasks(null);
    }

    /**
     * For each filter list it builds one QFilter array, traces the OQL and checks that the task is
     * still running. It then cuts the array into date ranges when the rule entry needs splitting
     * and sends the result to the AlgoX path or the normal path.
     */
    private void handleBillData(BizDataSourceConfig cfg, List<List<QFilter>> allFilterList) {
        for (List<QFilter> filterList : allFilterList) {
            // Empty lists are skipped, so a list with no conditions never becomes an unfiltered
            // query.
            if (CollectionUtils.isEmpty(filterList)) {
                continue;
            }
            List<QFilter[]> allFilters = new ArrayList<>(16);
            final QFilter[] filters = new QFilter[filterList.size()];
            filterList.toArray(filters);
            allFilters.add(filters);

            TraceOQLUtil.traceSql(this.param.getEntityKey(), cfg, "id", filters, null, -1, this.previewMode);

            TaskInfo taskInfo = this.paramModel.getTaskInfo();
            // Returning here abandons all remaining filter lists, not just the current one.
            if (TaskDao.isTaskOver(taskInfo)) {
                return;
            }

            Long ruleEntryId = cfg.getRuleEntryId();
            // The map value is checked for null before unboxing, so a rule entry that
            // dealConFormular never saw is treated as not needing a split.
            boolean needSplit = ruleEntryId != null && (this.needSplitMap.get(ruleEntryId) != null) && this.needSplitMap.get(ruleEntryId);
            // Returns one filter array per date range; with no split it returns the input arrays
            // as they are, and splitAlgox then stays false for a single array.
            List<QFilter[]> splitFilters = FrmFilterUtil.getSplitFiltersByDate(allFilters, needSplit,
                    this.period.getDate("begindate"), this.sysParam.getMinDate(), this.sysParam.getSplitStep());

            // AlgoX is chosen when the date split produced several arrays, when the model's button
            // flag is on, or when the property switch is on, the data is not Detail and the app is
            // listed. For example, a split into three ranges goes to AlgoX even with both switches
            // off. Preview always takes the normal path.
            boolean splitAlgox = splitFilters.size() > 1;
            boolean buttonAlgox = paramModel.isEnableAlgox();
            boolean oriAlgox = this.enable_algox && DataTypeEnum.Detail != this.param.getDataType() && this.enable_algox_apps.contains(this.param.getAppNumber());
            boolean enableAlgox = splitAlgox || buttonAlgox || oriAlgox;
            if (!this.previewMode && enableAlgox) {
                load4AlgoxPatch(cfg, this.selectedSourceEntity, splitFilters);
            } else {
                handleBillData4Normal(cfg, splitFilters);
            }
        }
    }

    /**
     * Queries each filter array in turn, with every query appending to the same dataResult; in
     * big-data mode each array is first rewritten by BigFilter.getNormalQFilter into a new list.
     */
    private void handleBillData4Normal(BizDataSourceConfig cfg, List<QFilter[]> splitFilters) {
        List<QFilter[]> bigFilterList = new ArrayList<>(splitFilters.size());
        if(isBigData){
            for (QFilter[] splitFilter : splitFilters) {
                bigFilterList.add(BigFilter.getNormalQFilter(splitFilter));
            }
        }else{
            bigFilterList=splitFilters;
        }
        for(QFilter[] splitFilter:bigFilterList){
            load(cfg, selectedSourceEntity, splitFilter);
        }
    }

    /**
     * Outside preview it uses the compiled select string and no row limit (top -1). In preview it
     * groups the config's dimension props by assist key for the handler, then takes select string,
     * filters and limit back from the handler.
     */
    private void load(BizDataSourceConfig cfg, SelectedSourceEntity sourceEntity, QFilter[] filters) {
        int round = 0;
        String selectString = sourceEntity.getSelectString();
        int top = -1;
        if (previewMode) {
            this.previewHandler.setOriginalFilters(filters);
            Map<String, Set<String>> dimPropMap = new HashMap<>();
            BizDataSourceConfig sourceConfig = this.param.getSourceConfig();
            Map<String, String> sourceDimPropMap = sourceConfig.getDimPropMap();
            for (Map.Entry<String, String> entry : sourceDimPropMap.entrySet()) {
                Set<String> dimProps = dimPropMap.get(entry.getKey());
                if (dimProps == null) {
                    dimProps = new HashSet<>(10);
                    dimPropMap.put(entry.getKey(), dimProps);
                }
                dimProps.add(entry.getValue());
            }
            this.previewHandler.setDimPropMap(dimPropMap);
            selectString = this.previewHandler.getSelectString();
            filters = this.previewHandler.getQueryFilter();
            top = this.previewHandler.getQueryTop();
        }

        String msg = String.format(ResManager.loadKDString("开始查询round-，取数规则分录ID：%s", "BizDataService_3",
                "fi-ai-mservice"), cfg.getRuleEntryId());
        StringBuilder sbInfo = new StringBuilder(msg);
        // The logged OQL shows the compiled select string of sourceEntity together with the
        // filters currently in use.
        if (previewMode) {
            sbInfo.append(", oql=select ")
                    .append(sourceEntity.getSelectString())
                    .append(" from ").append(this.param.getEntityKey())
                    .append(" where ").append(Arrays.toString(filters));
        }
        logger.info(sbInfo.toString());
        // 设置本次查询的分库参数
        FrmFilterUtil.createAndSetShardingHintContext(param.getEntityKey(), paramModel.getBizOrgIds(), period.getDate("begindate"), period.getDate("enddate"));
        // The "recon" sync context wraps only the query and is closed by try-with-resources
        // whether the query returns or throws.
        try (BDSyncThreadContext ignored = BDSyncThreadContext.create("recon")) {
            queryBizData(selectString, filters, top, cfg, sourceEntity, round);
        }
    }

    /**
     * Queries the rows and optionally joins them with the assist group dataset. Outside preview it
     * may group and sum them, then feeds each row to buildEachConfig and closes both datasets.
     * Preview returns early, leaving the dataset to the handler.
     */
    private void queryBizData(String selectString, QFilter[] filters, int top, BizDataSourceConfig cfg, SelectedSourceEntity sourceEntity, int round) {
        FrmLogger frmLogger = this.paramModel.getFrmLogger();

        DataSet dsBizData = FrmQueryServiceHelper.queryDataSet(frmLogger, this.getClass().getName(),
                this.param.getEntityKey(), selectString, filters, null, top, this.paramModel.isPreviewMode());

        if (assistGroupDataSet != null) {
            // The left side's field names are captured first, so the joined result selects only
            // the original business columns and drops the assist group's columns.
            String[] selectFields = Arrays.stream(dsBizData.getRowMeta().getFields()).map(Field::getName).toArray(String[]::new);
            JoinDataSet joinDataSet = dsBizData.join(assistGroupDataSet);
            // Only the first assist id map supplies the join keys; every key in it adds one
            // equality condition to the join.
            Map<String, Set<Long>> bizAssistMap = param.getBizAssistIdSetMapList().get(0);
            for (String dimKey : bizAssistMap.keySet()) {
                // Builds the right-side column from the dimension key by replacing dots with
                // underscores, for example key 1.bd_material gives f1_bd_material and the join
                // column f1_bd_material_id.
                String fieldkey = "f" + dimKey.replace(".", "_");
                // Preview queries select raw property paths, so the left key is the dimension prop
                // plus .id; compiled queries use the alias that BuildSelectString gave that prop.
                String leftJoinField = previewMode ? cfg.getDimPropMap().get(dimKey) + ".id" : sourceEntity.getFldAlias().get(cfg.getDimPropMap().get(dimKey));
                String rightJoinField = fieldkey + "_id";
                joinDataSet = joinDataSet.on(leftJoinField, rightJoinField);
            }

            dsBizData = joinDataSet.select(selectFields, new String[]{}).finish();
        }

        int bizDataCount;
        if (previewMode) {
            this.previewHandler.appendExecFilter(filters);
            this.previewHandler.handleDataSet(dsBizData);
            return;
        }

        DataSet sumBizData;
        // Function-call amount expressions are evaluated row by row on ungrouped data.
        if (cfg.getAmountGetHandle().getValueMode().isFunCall()) {
            sumBizData = dsBizData;
        } else if (cfg.getAmountGetHandle().getVars().size() == 1) {
            Collection<String> groupBySet = cfg.getDimPropMap().values();
            Set<String> aliasSet = new HashSet<>(groupBySet.size());
            for (String groupField : groupBySet) {
                aliasSet.add(sourceEntity.getFldAlias().get(groupField));
            }
            if (StringUtils.isNotEmpty(this.param.getCurrencyField())){
                aliasSet.add(sourceEntity.getFldAlias().get(this.param.getCurrencyField()));
            }
            // Adding the primary key, bill number and org aliases keeps detail rows of different
            // bills in separate groups.
            if (DataTypeEnum.Detail == this.paramModel.getDataType() && detailSelectFields.size() > 0) {
                final Map<String, String> fldAlias = selectedSourceEntity.getFldAlias();
                for (String fieldName : detailSelectFields.keySet()) {
                    if (fldAlias.get(fieldName) != null) {
                        aliasSet.add(fldAlias.get(fieldName));
                    }
                }
            }
            GroupbyDataSet groupByBizData = dsBizData.groupBy(aliasSet.toArray(new String[0]));
            List<IVariableMode> amountFields = cfg.getAmountGetHandle().getVars();
            // Aliases are collected in a set so an alias that appears twice is summed only once.
            Set<String> sumFields = new HashSet<>(amountFields.size());
            for (IVariableMode variableMode : amountFields) {
                sumFields.add(sourceEntity.getFldAlias().get(variableMode.getVar()));
            }
            for (String sumField : sumFields) {
                groupByBizData.sum(sumField);
            }
            sumBizData = groupByBizData.finish();
        } else {
            sumBizData = dsBizData;
        }

        Row row = null;
        bizDataCount = 0;

        // The finally block closes the summed and the raw dataset even when buildEachConfig throws
        // for a row.
        try {
            while (sumBizData.hasNext()) {
                row = sumBizData.next();
                buildEachConfig(sourceEntity, cfg, row);
                bizDataCount++;
            }
        } finally {
            sumBizData.close();
            dsBizData.close();
        }

        logger.info("taskId：{}，取数规则ID：{},数据量 : {}", paramModel.getTaskInfo().getId(), cfg.getRuleEntryId(), bizDataCount);
    }

    /**
     * 通过算子查询并按维度汇总业务数据
     */
    private void load4AlgoxPatch(BizDataSourceConfig cfg, SelectedSourceEntity sourceEntity, List<QFilter []> splitFilters) {
        // round stays 0 and is used only in the log messages of this method.
        int round = 0;
        // 创建算子会话并执行算子
        JobSession session = AlgoX.createSession(BizDataService.class.getName(), "bizDataService");
        // The commit timeout is at least 180 seconds: a property value of 60 becomes 180, while
        // 600 stays 600.
        Integer timeoutTime = Math.max(180, Integer.parseInt( System.getProperty("prop.fi.ai.thread.timeoutsecs",
                Integer.toString(180))));

        // Bundles the param, config, source entity and split filters so the input factory can
        // build one query input over all date ranges.
        DataRangeHolder holder = new DataRangeHolder(this.param, cfg, sourceEntity, splitFilters);

        // Group keys are the aliases of the dimension props plus the currency field alias when a
        // currency field is configured.
        Collection<String> groupBySet = holder.getCfg().getDimPropMap().values();
        Set<String> aliasSet = new HashSet<>(groupBySet.size());
        for (String groupField : groupBySet) {
            aliasSet.add(sourceEntity.getFldAlias().get(groupField));
        }
        if (kd.bos.util.StringUtils.isNotEmpty(this.param.getCurrencyField())){
            aliasSet.add(sourceEntity.getFldAlias().get(this.param.getCurrencyField()));
        }

        DataInputFactory factory = new DataInputFactory(holder);
        DataSetX inputSet = (DataSetX) session.fromInput(factory.createQueryBizDataInput());
        // When big-data inputs exist, the group keys gain ori_ai_bigfield and the main input is
        // joined with the big-data input on that column.
        Input[] bigInputs = factory.createQueryBigDataInput();
        if (bigInputs.length > 0) {
            aliasSet.add("ori_ai_bigfield");
            DataSetX materialX = (DataSetX) session.fromInput(factory.createQueryBigDataInput());
            String[] fields = inputSet.getRowMeta().getFieldNames();
            List<String> newFields = new ArrayList<>(fields.length);
            // The column named by the big prop is left out of the selected fields, so the joined
            // rows carry the join column ori_ai_bigfield in its place.
            String groupField = factory.getBigFilter().getBigProp().toString();
            for (String field : fields) {
                if (!field.equals(groupField)) {
                    newFields.add(field);
                }
            }
            inputSet = inputSet.join(materialX).on("ori_ai_bigfield", "ori_ai_bigfield").select(newFields.toArray(new String[]{}), new String[]{});
        }

        List<IVariableMode> amountFields = cfg.getAmountGetHandle().getVars();
        Set<String> sumFields = new HashSet<>(amountFields.size());
        for (IVariableMode variableMode : amountFields) {
            sumFields.add(sourceEntity.getFldAlias().get(variableMode.getVar()));
        }

        // Unlike the normal path, rows are grouped and summed here for every kind of amount
        // expression, with SumGroupReduceFunction summing the amount aliases over the input row
        // meta.
        DataSetX bizDataSetX = inputSet.groupBy(aliasSet.toArray(new String[0]))
                                       .reduceGroup(new SumGroupReduceFunction(inputSet.getRowMeta(), sumFields));

        logger.info("结束查询round-" + round + "/" + 1 );

        // The output must be registered before commit so the job writes to it and the result can
        // be read back by its id afterwards.
        DataSetOutput resultSet = new DataSetOutput(bizDataSetX.getRowMeta());
        bizDataSetX.output(resultSet);
        try {
            // commit blocks until the job ends or the timeout passes; a timeout is rethrown
            // unchanged to the caller.
            session.commit(timeoutTime, TimeUnit.SECONDS);
        } catch (RunningTimeoutException e) {
            throw e;
        }

        // 读取算子运行后的结果集
        DataSet outDataSet = session.readDataSet(resultSet.getId());
        // Adds an id column filled with 0 to the aggregated rows.
        outDataSet = outDataSet.addNullField("id").updateField("id", "0");
        int index = 0;

        Row row = null;
        while (outDataSet.hasNext()) {
            index++;
            row = outDataSet.next();
            buildEachConfig(sourceEntity, cfg, row);
        }
        logger.info("had round-" + round + ",algox当前已处理行数=" + index);
    }

    /**
     * Skips all work when the param says no business query is needed. Otherwise it builds the
     * shared conditions (account or org, bill status, currency, record exclusions), one assist
     * filter per assist id map, and the period-split and pk-table filters from the bill filters.
     * It combines them into filter lists, runs them, aggregates or caches the result and updates
     * the task entry. Any throwable marks the entry failed and is rethrown as KDException.
     */
    private void generateBuildResultTasks(QFilter idFilter) {
        if (!this.param.isNeedQueryBiz()) {
            logger.info("业务过滤查不到数据，不查业务数据直接返回。");
            return;
        }

        // 取公共过滤条件
        QFilter acctFilter = getAcctFilter();

        // The status filter exists only when the entity has a billstatus property; the value C is
        // used as the lower bound of the comparison.
        String fldKey = "billstatus";
        IDataEntityProperty prop = mainEntityType.getProperty(fldKey);
        QFilter statusF = null;
        if (prop != null) {
            statusF = new QFilter(fldKey, ">=", "C");
        }

        // When the filter props contain both the material and the material category key, the
        // material id set is skipped below, so only the category restricts the bills.
        boolean hasMaterial=false;
        boolean hasMaterialCategory=false;
        Map<String,Set<String>> filterPropsMap=new HashMap(8);
        BizDataSourceConfig cfg = this.param.getSourceConfig();
        Map<String, String> filterProp=cfg.getFilterPropMap();

        // Wraps each filter prop value in a set under its assist key, so later lookups by assist
        // key return the props to filter on.
        for(Map.Entry<String,String> e: filterProp.entrySet()){
            String assistKey=e.getKey();
            if("1.bd_material".equals(assistKey)){
                hasMaterial=true;
            }else if("1.bd_materialcategory".equals(assistKey)){
                hasMaterialCategory=true;
            }

            Set<String> props=filterPropsMap.get(assistKey);
            if(props==null){
                props= new HashSet<>(10);
                filterPropsMap.put(assistKey,props);
            }
            props.add(e.getValue());
        }

        List<Map<String, Set<Long>>> assistIdSetMapList = this.param.getBizAssistIdSetMapList();
        // Detail queries with a non-account assist type and no assist id maps return here, before
        // the task entry is started and without any query.
        if (DataTypeEnum.Detail == paramModel.getDataType()
                && AssistTypeEnum.Acct != paramModel.getAssistTypeEnum()
                && CollectionUtils.isEmpty(assistIdSetMapList)) {
            return;
        }
        /* 如果辅助核算字段中有带直接下级才需要同时查询下级子类的字段 */
        boolean reserveItemClassPropFilter = false;
        if (param.getItemClassPropMap().size() > 0) {
            reserveItemClassPropFilter = true;
        }
        List<QFilter> assFilterList=new ArrayList<>(8);
        // Each assist id map yields at most one filter, which ANDs an in-condition for every entry
        // that has a non-empty id set and a filter prop; a map yielding no condition adds nothing,
        // and each filter later becomes its own query.
        for(Map<String, Set<Long>> assistIdSetMap:assistIdSetMapList) {
            QFilter assFilter=null;
            for (Map.Entry<String, Set<Long>> assEntry : assistIdSetMap.entrySet()) {
                String assistKey=assEntry.getKey();
                if(hasMaterial&&hasMaterialCategory&&"1.bd_material".equals(assistKey)){
                    continue;
                }
                Set<Long> idSet = assEntry.getValue();
                if (idSet == null || idSet.isEmpty()) {
                    continue;
                }

                Set<String> assFilterProps = filterPropsMap.get(assistKey);
                if (assFilterProps == null) {
                    continue;
                }
                for (String assFilterProp : assFilterProps) {
                    QFilter asf=null;
                    // For assist keys with item class props, the sub entity is loaded from cache
                    // where its sub filter prop is in the id set, and the filter then uses the
                    // filter prop with those loaded ids. For example, ids {5} that match sub
                    // records {11, 12} give filterProp in {11, 12}.
                    if (reserveItemClassPropFilter && param.getItemClassPropMap().containsKey(assistKey)) {
                        ItemClassPropModel itemClassPropModel = param.getItemClassPropMap().get(assistKey);
                        Map<Object, DynamicObject> subEntityBaseDatas = BusinessDataServiceHelper.loadFromCache(
                                itemClassPropModel.getEntityTypeId(),
                                "id",
                                new QFilter[]{new QFilter(itemClassPropModel.getSubFilterProp(), "in", idSet)});
                        Set<Long> reserveIdSet = subEntityBaseDatas.values().stream().map(obj -> obj.getLong("id")).collect(
                                Collectors.toSet());
                        asf = new QFilter(itemClassPropModel.getFilterProp(), "in", reserveIdSet);
                    } else {
                        asf = new QFilter(assFilterProp, "in", idSet);
                    }

                    if (assFilter == null) {
                        assFilter=asf;
                    }else {
                        assFilter = assFilter.and(asf);
                    }
                }
            }
            if(assFilter!=null){
                assFilterList.add(assFilter);
            }
        }

        // Detail data or local currency use the model's single currency, skipped when it is 0;
        // otherwise the param's currency ids are used when there are any; without a currency field
        // no currency filter is built.
        QFilter curFilter = null;
        if (StringUtils.isNotEmpty(this.param.getCurrencyField())) {
            if (DataTypeEnum.Detail == paramModel.getDataType() || paramModel.isLocalCurrency()) {
                if (paramModel.getCurrency() != 0L) {
                    curFilter = new QFilter(this.param.getCurrencyField(), "=", paramModel.getCurrency());
                }
            } else if (this.param.getCurrencyIds().size() > 0) {
                curFilter = new QFilter(this.param.getCurrencyField(), "in", this.param.getCurrencyIds());
            }
        }

        ReconcilationResultEnum code = null;
        Long taskEntryId = cfg.getTaskEntryId();
        TaskInfo taskInfo = this.paramModel.getTaskInfo();
        List<List<QFilter>> allFilterList = new ArrayList<>(8);
        try {
            // The rule entry is marked started only when task info exists, which is not the case
            // in preview.
            if (taskInfo != null) {
                TaskDao.startExecuteRuleEntry(this.paramModel.getTaskInfo().getId(), cfg.getRuleEntryId(), taskEntryId);
            }
            List<QFilter> billFilters = cfg.getBillFilters();
            List<QFilter> pkTableFilters = new ArrayList<>(billFilters.size());
            List<QFilter> splitBillFilters = new ArrayList<>(billFilters.size());
            // Bill filters whose text contains tmpBaseDataId_ are split first; the remaining part
            // feeds the period split, and the marked part is combined with the assist filters into
            // a pk-table filter.
            if(billFilters.size() > 0) {
                Boolean needSplitPeriod = this.needSplitPeriodMap.get(cfg.getRuleEntryId());
                for (QFilter currentBillFilter : billFilters) {
                    Tuple<QFilter, QFilter> specialFilter = null;
                    if (currentBillFilter.toString().contains("tmpBaseDataId_")) {
                        specialFilter = this.splitBillFilter(currentBillFilter);
                        currentBillFilter = specialFilter.item1;
                    }
                    Set<QFilter> splitPeriodFilters = FrmFilterUtil.getSplitPeriodFilter(needSplitPeriod, currentBillFilter, sysParam,period.getInt("periodyear"), period.getInt("periodnumber"));
                    if (splitPeriodFilters.size() > 0) {
                        splitBillFilters.addAll(splitPeriodFilters);
                    }
                    QFilter pkTableFilter = FrmFilterUtil.getPkTableFilter(specialFilter, assFilterList, mainEntityType);
                    if (pkTableFilter != null) {
                        pkTableFilters.add(pkTableFilter);
                    }
                }
            }
            // The shared conditions come first in every list, followed by the optional id filter.
            List<QFilter> filterList = fillFilterList(cfg,curFilter,acctFilter,statusF,pkTableFilters);
            if(idFilter!=null){
                filterList.add(idFilter);
            }
            // Without period splits, one list is built per assist filter; for example, two assist
            // filters give two lists and two queries.
            if (splitBillFilters.size() == 0) {
                for (QFilter assFilter : assFilterList) {
                    List<QFilter> tmpList = new ArrayList<>(filterList.size() + 1);
                    tmpList.addAll(filterList);
                    tmpList.add(assFilter);
                    allFilterList.add(tmpList);
                }
            } else {
                // With period splits, every split filter is paired with every assist filter, so
                // three splits and two assist filters give six lists; without assist filters there
                // is one list per split.
                for (QFilter currentBillFilter : splitBillFilters) {
                    List<QFilter> tmpFilterList = new ArrayList<>(filterList.size() + 1);
                    tmpFilterList.addAll(filterList);
                    if (currentBillFilter != null) {
                        tmpFilterList.add(currentBillFilter);
                    }
                    if (assFilterList.size() == 0) {
                        allFilterList.add(tmpFilterList);
                        continue;
                    }
                    for (QFilter assFilter : assFilterList) {
                        List<QFilter> tmpList = new ArrayList<>(tmpFilterList.size() + 1);
                        tmpList.addAll(tmpFilterList);
                        tmpList.add(assFilter);
                        allFilterList.add(tmpList);
                    }
                }
            }

            // If nothing was combined, the shared conditions alone form a single list.
            if (allFilterList.size() == 0) {
                allFilterList.add(filterList);
            }
            handleBillData(cfg, allFilterList);

            // Summary types are grouped by rule, currency and the eight assist columns with the
            // four amounts summed, and the grouped dataset is cached with the default hint; its
            // cache id goes into the result.
            if (DataTypeEnum.OnlyStatus == param.getDataType() || DataTypeEnum.NotDetail == param.getDataType()) {
                // 按规则、币别、辅助核算项分组
                DataSet bizDataSet = dataResult.getDataSetBuilder().build();
                bizDataSet = bizDataSet.groupBy(new String[]{"rule", "currency", "assist1_app", "assist2_app", "assist3_app", "assist4_app", "assist5_app", "assist6_app", "assist7_app", "assist8_app"})
                        .sum("openingbalance_app")
                        .sum("debitamount_app")
                        .sum("creditamount_app")
                        .sum("closingbalance_app")
                        .finish();

                CachedDataSet cache = bizDataSet.cache(CacheHint.getDefault());
                String cacheId = cache.getCacheId();
                dataResult.setResultCacheId(cacheId);
            } else if (DataTypeEnum.Detail == param.getDataType()) {
                if (this.resultCache) {
                    DataSet bizDataSet = dataResult.getDataSetBuilder().build();
                    CachedDataSet cache = bizDataSet.cache(CacheHint.getDefault());
                    String cacheId = cache.getCacheId();
                    dataResult.setResultCacheId(cacheId);
                }
            }
            // When MQ is disabled the entry is finished with the result's data size. Non-detail
            // types also update the app cache status, passing a null result code and a count of 1.
            if (!this.paramModel.isEnableMq() && taskInfo != null) {
                TaskDao.finishExecuteRuleEntry(taskInfo.getId(), cfg.getRuleEntryId(),
                        taskEntryId, dataResult.getDataSize(), " ");
                if (DataTypeEnum.Detail != this.param.getDataType()) {
                    AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskInfo.getId().toString(), code, null, null, 1, null);
                }
            }
        } catch (Throwable e) {
            // The catch covers the task start, all queries and the aggregation; the entry is
            // marked failed before the KDException is thrown.
            logger.error("业务取数执行异常", e);
            // 任务失败
            String msg = ResManager.loadKDString("对账获取业务数据ID报错：", "BizDataService_8",
                    "fi-ai-mservice");
            String errorMsg = msg + ThrowableHelper.toString(e);
            if (taskInfo != null) {
                TaskDao.failExecuteRuleEntry(taskInfo.getId(), cfg.getRuleEntryId(),
                        taskEntryId);
            }
            throw new KDException(errorMsg);
        }
    }

    /**
     * Assembles the shared conditions in this order: currency, record-id exclusion, account or
     * org, period and status, analyse bill id, then pk-table filters. A null filter is never
     * added.
     */
    private List<QFilter> fillFilterList(BizDataSourceConfig cfg,QFilter currencyFilter, QFilter acctFilter, QFilter statusFilter,List<QFilter> pkTableFilters){
        QFilter periodFilter = getPeriodFilter(cfg);

        List<QFilter> filterList=new ArrayList<>(10);
        if (currencyFilter != null) {
            filterList.add(currencyFilter);
        }
        if (param.getRecordIds() != null && !param.getRecordIds().isEmpty()) {
            filterList.add(new QFilter("id", "not in", param.getRecordIds()));
        }
        if (acctFilter != null) {
            filterList.add(acctFilter);
        }
        // For fa_card_fin, close-type rules drop the period filter but keep the status filter;
        // other types keep the period filter and skip the status filter for init data, as for
        // every other entity.
        if ("fa_card_fin".equalsIgnoreCase(param.getEntityKey())) {
            // 资产卡片期末取数不按期间过滤
            if (BizDataTypeEnum.Close == cfg.getType()) {
                if (statusFilter != null) {
                    filterList.add(statusFilter);
                }
            } else {
                if (periodFilter != null) {
                    filterList.add(periodFilter);
                }
                if (!param.isInit() && statusFilter != null) {
                    filterList.add(statusFilter);
                }
            }
        } else {
            if (periodFilter != null) {
                filterList.add(periodFilter);
            }
            // 按单据状态过滤
            if (!param.isInit() && statusFilter != null) {
                filterList.add(statusFilter);
            }
        }

        /* 如果是差异分析,且为明细数据类型,需加入单据id条件 */
        if(paramModel.isAnalyzeMode() && DataTypeEnum.Detail == paramModel.getDataType() && paramModel.getAnalyzeBillId()>0) {
            filterList.add(new QFilter("id","=",paramModel.getAnalyzeBillId()));
        }

        if (pkTableFilters.size() > 0) {
            filterList.addAll(pkTableFilters);
        }

        return filterList;
    }

    /**
     * Parses every DATE('...') literal in order of appearance: text containing a colon is read as
     * yyyy-MM-dd HH:mm:ss, otherwise as yyyy-MM-dd. Text that fails to parse raises a KDException
     * that quotes it.
     */
    private List<Date> handleExprContainsDate(String expr) {
        Matcher m = EXPR_DATE_PATTERN.matcher(expr);
        List<Date> dateLst = new ArrayList<>(8);
        while (m.find()) {
            try {
                String dateStr = m.group(1);
                DateFormat dFormat;
                if (dateStr.contains(":")) {
                    dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                } else {
                    dFormat =new SimpleDateFormat("yyyy-MM-dd");
                }
                dateLst.add(dFormat.parse(dateStr));
            } catch (ParseException e) {
                throw new KDException(ThrowableHelper.toString(e, "dateStr: %s", m.group(1)));
            }
        }
        return dateLst;
    }

    /**
     * Substitutes the period tokens, records whether the rule entry needs a date split, and turns
     * date tokens and DATE literals into positional ? parameters in matching order before building
     * the QFilter.
     */
    private QFilter dealConFormular(String expr, Long ruleEntryId,BizDataTypeEnum bizDataTypeEnum) {
        QFilter filter = null;
        // con_period_year and con_period_number are replaced before con_period because con_period
        // is a prefix of both; replacing it first would leave broken _year and _number remnants.
        if (expr.indexOf("con_period_year") > -1) {
            expr = expr.replaceAll("con_period_year", period.getString("periodyear"));
        }
        if (expr.indexOf("con_period_number") > -1) {
            expr = expr.replaceAll("con_period_number", period.getString("periodnumber"));
        }
        if (expr.indexOf("con_period") > -1) {
            expr = expr.replaceAll("con_period", period.getString("id"));
        }

        Map<String, Date> dateMap = new HashMap<>();
        // 需拆分时con_startdate不替换为期间开始日期
        boolean needSplit = FrmFilterUtil.needSplit(bizDataTypeEnum, ruleEntryId, expr, sysParam, period.getDate("begindate"));
        // Each call overwrites the flag for this rule entry, so when compile passes several
        // expressions the flag of the last one is kept for handleBillData.
        this.needSplitMap.put(ruleEntryId, needSplit);
        if (!needSplit) {
            dateMap.put(CON_START_DATE, period.getDate("begindate"));
        }
        // The preperiod end date is the period begin date minus one day; these two keys are bound
        // in every case, unlike the start date.
        dateMap.put("con_enddata", period.getDate("enddate"));
        dateMap.put("con_preperiod_enddate", DateUtil.addDay(period.getDate("begindate"), -1));
        // Returns one date per token occurrence in left-to-right order, which matches the order of
        // the ? marks inserted next.
        List<Date> dateValues = buildDateParams(expr, dateMap);

        // Tokens are replaced literally with ?; no key is contained in another, so the order of
        // map iteration does not change the result.
        if (!dateValues.isEmpty()) {
            for (String key : dateMap.keySet()) {
                expr = expr.replace(key, "?");
            }
        }

        List<Date> dateLst = handleExprContainsDate(expr);
        //按DATE(...)拆分表达式，统计每段中?的个数以确定DATE参数所在位置
        if (!dateLst.isEmpty()) {
            // Splitting by the DATE regex gives the text before each literal, and counting the ?
            // marks in each piece tells where its date goes. For example, "f1 >= ? and f2 <=
            // DATE('d')" gives the piece "f1 >= ? and f2 <= " with one mark, so the date is
            // inserted at position 1 and the index moves to 2.
            final String[] split = expr.split(EXPR_DATE_REGEX);
            //当前处理到第几个'?'
            int index = 0;
            for (int i = 0; i < dateLst.size(); i++) {
                int count = split[i].split("\\?").length - 1;
                dateValues.add(index + count, dateLst.get(i));
                index = index + count + 1;

            }
            // All DATE literals become ? only after their positions were worked out from the
            // unreplaced text.
            expr = expr.replaceAll(EXPR_DATE_REGEX, "?");
        }

        // Without any date parameter the expression is parsed on its own, with no argument array.
        if (dateValues.isEmpty()) {
            filter = QFilter.of(expr);
        } else {
            filter = QFilter.of(expr, dateValues.toArray());
        }
        return filter;
    }

    /**
     * 根据包含tmpBaseDataId参数的过滤条件，把相同条件的过滤拆分出来
     * @param billFilter 传入的块间过滤条件
     * @return item1 为单据块间条件过滤, item2 为包含tmpBaseDataId_的条件过滤
     */
    private Tuple<QFilter,QFilter> splitBillFilter(QFilter billFilter) {
        Object value = billFilter.getValue();
        // The nests are read before clearNests empties them on the original filter, so they can be
        // re-attached one by one below.
        List<QFilter.QFilterNest> nests = billFilter.getNests(false);
        QFilter first = QFilter.of("1 = 1"), second = null;
        if(value.toString().contains("tmpBaseDataId_") && value instanceof List) {
            second = billFilter;
            for (QFilter.QFilterNest nest : nests) {
                if("AND".equals(nest.getOp())){
                    first.and(nest.getFilter());
                }else{
                    first.or(nest.getFilter());
                }
            }
        } else {
            billFilter.clearNests();
            first = billFilter;
            for (QFilter.QFilterNest nest : nests) {
                QFilter nestFilter = nest.getFilter();
                String nestFilterStr = nestFilter.toString();
                if (nestFilterStr.contains("tmpBaseDataId_")) {
                    Tuple<QFilter, QFilter> tuple = splitBillFilter(nestFilter);
                    second = tuple.item2;
                    first.and(tuple.item1);
                } else if ("AND".equals(nest.getOp())) {
                    first.and(nestFilter);
                } else {
                    first.or(nestFilter);
                }
            }
        }
        return new Tuple<>(first, second);
    }

    /**
     * Repeatedly finds the leftmost date token in the remaining text, records its date and
     * continues after it. For "x >= con_startdate and y <= con_enddata", the first pass adds the
     * begin date and the second the end date, and the loop stops when no token is left; a token
     * used twice adds its date twice.
     */
    private List<Date> buildDateParams(String exp, Map<String, Date> dateMap) {
        List<Date> result = new ArrayList<>(8);
        String firstOccurKey;
        int firstOccurIndex;
        int nextBeginIndex;
        String key;
        int index;
        while (!exp.isEmpty()) {
            firstOccurKey = null;
            firstOccurIndex = exp.length() - 1;
            for (Iterator<String> itor = dateMap.keySet().iterator(); itor.hasNext(); ) {
                key = itor.next();
                index = exp.indexOf(key);
                if (index >= 0 && index < firstOccurIndex) {
                    firstOccurIndex = index;
                    firstOccurKey = key;
                }
            }
            if (firstOccurKey == null) {
                break;
            }
            result.add(dateMap.get(firstOccurKey));
            nextBeginIndex = firstOccurIndex + firstOccurKey.length();
            if (nextBeginIndex >= exp.length()) {
                break;
            }
            exp = exp.substring(nextBeginIndex);
        }
        return result;
    }

    /**
     * A configured period field takes precedence and is compared with the param's period id;
     * otherwise the business date field must fall within the period's begin and end dates
     * inclusive; with neither, null is returned.
     */
    private QFilter getPeriodFilter(BizDataSourceConfig cfg) {
        //期间字段，或业务日期介于期间起止日期之间
        QFilter periodFilter = null;
        if (StringUtils.isNotBlank(cfg.getPeriodField())) {
            periodFilter = new QFilter(cfg.getPeriodField(), "=", this.param.getPeriodid());
        } else if (StringUtils.isNotBlank(cfg.getBizDateField())) {
            periodFilter = new QFilter(cfg.getBizDateField(), ">=", this.period.getDate("begindate"))
                    .and(new QFilter(cfg.getBizDateField(), "<=", this.period.getDate("enddate")));
        }
        return periodFilter;
    }

    /**
     * For apps with an account book config and given org ids, it filters by the bill's book field
     * when the entity has one. Otherwise it ORs one (org, book type) pair per book loaded from
     * cache. In all other cases it falls back to the business org field in bizOrgIds.
     */
    private QFilter getAcctFilter() {
        QFilter acctFilter = null;

        Set<Long> bizOrgIds = paramModel.getBizOrgIds();
        if (RecAccountBookUtil.getAppConfig().containsKey(this.param.getAppNumber())) {
            /* 公共过滤条件：有账簿字段时按账簿字段过滤，否则按业务组织与账簿类型字段过滤 */
            AppBookConfig abCfg = DapCache.getAppConfig().get(this.param.getAppNumber());
            if (bizOrgIds != null && bizOrgIds.size() > 0) {
                String billBookField = DapCache.getBillBookField(param.getEntityKey());
                if (StringUtils.isBlank(billBookField)) {
                    String billBookTypeField = DapCache.getBillBookTypeField(param.getEntityKey());
                    if (!StringUtils.isBlank(billBookTypeField)) {
                        // Book rows are loaded by id in bizOrgIds; with two books the result is
                        // (org = o1 and type = t1) or (org = o2 and type = t2).
                        Map<Object, DynamicObject> bizBooks = BusinessDataServiceHelper.loadFromCache(
                                abCfg.bookEntity,
                                abCfg.bookEntityOrgField + "," + abCfg.bookEntityTypeField,
                                new QFilter[]{new QFilter("id", "in", bizOrgIds)});

                        for (DynamicObject bizBook : bizBooks.values()) {
                            QFilter oneBook = new QFilter(param.getBizOrgField(), "=", bizBook.getLong(abCfg.bookEntityOrgField + ".id"))
                                    .and(new QFilter(billBookTypeField, "=", bizBook.getLong(abCfg.bookEntityTypeField + ".id")));

                            if (acctFilter == null) {
                                acctFilter = oneBook;
                            } else {
                                acctFilter = acctFilter.or(oneBook);
                            }
                        }
                    }
                } else {
                    acctFilter = new QFilter(billBookField, "in", bizOrgIds);
                }
            }
        }

        if(acctFilter == null){
            acctFilter = new QFilter(this.param.getBizOrgField(), "in", bizOrgIds);
        }

        return acctFilter;
    }

    /**
     * Turns one queried row into result rows: it resolves currency and amount, drops rows with a
     * zero amount, fills the assist values through the custom service and records the ids to look
     * up. It then appends a summary row for OnlyStatus or NotDetail, or a detail row for Detail
     * debit and credit configs. Any failure is rethrown with the entity name, bill id and config
     * JSON.
     */
    private void buildEachConfig(SelectedSourceEntity selectedSourceEntity, BizDataSourceConfig cfg, Row row) {
        Map<String, String> fldAlias = selectedSourceEntity.getFldAlias();
        try {
            Long currencyId;

            // Local-currency reconciliation uses the model's currency for every row instead of the
            // row's currency column.
            if (paramModel.isLocalCurrency()) {
                currencyId = paramModel.getCurrency();
            } else {
                currencyId = row.getLong(fldAlias.get(this.param.getCurrencyField()));
            }

            BigDecimal amount = BigDecimal.ZERO;
            try {
                Object amountObj = cfg.getAmountGetHandle().GetVchFldValue(row, fldAlias);
                if (amountObj != null) {
                    // Going through String.valueOf lets any numeric type returned by the handle
                    // become a BigDecimal with the same decimal text.
                    amount = new BigDecimal(String.valueOf(amountObj));
                }
            } catch (Exception e) {
                logger.error("Get bizAmount failed !");
                throw new KDBizException(e,
                        new ErrorCode(String.valueOf(ReconcilationResultEnum.error.getIndex()), e.getMessage()));
            }

            // Rows whose amount is zero contribute nothing to any column and produce no result
            // row.
            if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }

            Map<String, Integer> assistIndexMap = this.param.getAssistIndexMap();
            // Assist positions in the index map are 1-based, as the minus one below shows; slots
            // the custom service never fills stay null.
            Long[] bizAssistVal = new Long[assistIndexMap.size()];
            boolean needIgnore = false;
            Long id = 0L;
            for (Map.Entry<String, SourceFieldGetHandle<Object>> entry : cfg.getDimPropGetHandle().entrySet()) {
                Object idObj = entry.getValue().GetVchFldValue(row, fldAlias);
                // A null dimension value drops the whole row when ignoreEmpty is set; otherwise it
                // is passed on as id 0.
                if (idObj == null) {
                    if (this.param.isIgnoreEmpty()) {
                        needIgnore = true;
                        break;
                    }
                    id = 0L;
                } else {
                    id = (Long) idObj;
                }
                customParamService.fillBizAssistVal(bizAssistVal, this.param.getAssistIndexMap(), entry.getKey(), id);
            }
            if (needIgnore) {
                return;
            }
            // For every assist key, the value at its 1-based slot is added to the set of basedata
            // ids the result must resolve later.
            for (Map.Entry<String, Integer> entry : assistIndexMap.entrySet()) {
                Set<Long> idSet = this.dataResult.getNeedQueryBasedata().computeIfAbsent(entry.getKey(), coll -> new HashSet<>());
                idSet.add(bizAssistVal[entry.getValue() - 1]);
            }

            String ruleId = String.valueOf(getRuleId());
            if (DataTypeEnum.OnlyStatus == param.getDataType() || DataTypeEnum.NotDetail == param.getDataType()) {
                // Slot 0 is the rule id as text, 1 the currency, 2 to 9 the eight assist columns
                // and 10 to 13 the opening, debit, credit and closing amounts; a credit config
                // puts the amount in slot 12 and leaves the others zero.
                Object[] values = new Object[]{ruleId, currencyId, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};

                // With the account assist type the assist columns keep their 0 values.
                if (AssistTypeEnum.Acct != this.param.getAssistType()) {
                    for (int i = 0; i < bizAssistVal.length; i++) {
                        values[2 + i] = bizAssistVal[i];
                    }
                }

                values[amountIndex] = amount;
                this.dataResult.appendRow(values);
            }

            if (DataTypeEnum.Detail == param.getDataType()) {
                // In Detail mode only debit and credit configs produce rows; period-start, init
                // and close configs append nothing here.
                if (cfg.getType() == BizDataTypeEnum.Credit || cfg.getType() == BizDataTypeEnum.Debit) {
                    // The bill id is read through the primary key alias; a row without it is
                    // skipped before the bit set or the result is touched.
                    Long billId = (Long) getPropValue(fldAlias, row, mainEntityType.getPrimaryKey().getName());
                    if (billId == null) {
                        return;
                    }

                    this.dataResult.getBillIdBitSet().set(billId);

                    String billNo = (String) getPropValue(fldAlias, row, "billno");
                    Long billOrg = (Long) getPropValue(fldAlias, row, this.param.getBizOrgField());
                    BizDataTypeEnum type = cfg.getType();
                    int bizDc = 0;
                    if (BizDataTypeEnum.Debit == type) {
                        bizDc = DetailDcEnum.DEBIT.getValue();
                    } else if (BizDataTypeEnum.Credit == type) {
                        bizDc = DetailDcEnum.CREDIT.getValue();
                    }
                    // Detail rows have 16 slots: rule, currency, eight assist columns, entity key,
                    // bill id, bill number, debit or credit direction, amount and business org.
                    Object[] values = new Object[]{ruleId,
                            currencyId,
                            0L,
                            0L,
                            0L,
                            0L,
                            0L,
                            0L,
                            0L,
                            0L,
                            this.param.getEntityKey(),
                            billId,
                            billNo,
                            bizDc,
                            amount,
                            billOrg
                    };
                    for (int i = 0; i < bizAssistVal.length; i++) {
                        values[2 + i] = bizAssistVal[i];
                    }

                    this.dataResult.appendRow(values);
                }
            }
        } catch (Exception e) {
            // This catch also receives the KDBizException raised for a failed amount, and wraps it
            // again with the bill context.
            logger.error("load data error", e);
            String msg = "entityName: %s\nid: %s\ncfg:%s\n";
            Object errorBillId = getPropValue(fldAlias, row, mainEntityType.getPrimaryKey().getName());
            msg = String.format(msg, mainEntityType.getName(), errorBillId, SerializationUtils.toJsonString(cfg));
            throw new KDBizException(e,
                    new ErrorCode(String.valueOf(ReconcilationResultEnum.error.getIndex()), msg));
        }
    }

    /**
     * For Detail data it first registers the primary key, bill number, business org and custom
     * special fields. It then reads the function and pk-table parameters and turns the rule's bill
     * filter into QFilters. Next it compiles the dimension, currency and amount handles and
     * derives the source entity from the amount variables, failing when none is found. Finally it
     * records the entity keys and builds the select string and aliases.
     */
    private void compile() {
        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setSrcEntityType(mainEntityType);
        BizDataSourceConfig cfg = this.param.getSourceConfig();
        Map<String, IVariableMode> sourceFields = new HashMap<>(16);
        sourceFields.clear();
        // 明细取数时，需取主表id、单据编号、业务组织字段及自定义的特殊字段
        if (DataTypeEnum.Detail == this.param.getDataType()) {
            IVariableMode pkVar = new SourceBillFieldMode(mainEntityType.getPrimaryKey().getName(), new String[]{mainEntityType.getPrimaryKey().getName()}, mainEntityType.getPrimaryKey());
            BuildHelper.AddVarToFldList(detailSelectFields, pkVar);

            DynamicProperty billNoProperty = mainEntityType.getProperty("billno");
            if (billNoProperty != null) {
                IVariableMode billNoVar = new SourceBillFieldMode("billno", new String[]{"billno"}, billNoProperty);
                BuildHelper.AddVarToFldList(detailSelectFields, billNoVar);
            }
            bizOrgGetHandle = new SourceFieldGetHandle<>(taskContext, this.param.getBizOrgField(), null);
            bizOrgGetHandle.Compile();
            BuildHelper.AddVarsToFldList(detailSelectFields, bizOrgGetHandle.getVars());
            // The custom service may add fields to both maps, so its fields are selected like the
            // built-in ones.
            customParamService.addSpecialFieldToFldList(paramModel.getCustomParam(), cfg, taskContext, sourceFields, detailSelectFields);
        }
        functionEnable = FaBillParamUtils.getBooleanValue(
                0L, "frm_function_enable");
        Integer minSize = FaBillParamUtils.getIntegerValue(
                0L, "frm_pktable_minsize");
        this.pkTableMinSize = minSize == null ? 2000 : minSize.intValue();

        String expression = null;
        if (cfg.getBillFilter() != null) {
            if (previewMode) {
                logger.info("getBizId_condition:{}", SerializationUtils.toJsonString(cfg.getBillFilter()));
            }
            FilterCondition filters = cfg.getBillFilter().getFilterCondition();
            if (filters != null) {
                List<SimpleFilterRow> rows = filters.getFilterRow();
                if (rows != null) {
                    String fieldName = null;
                    IDataEntityProperty prop = null;
                    // Only the first segment of a dotted field name is resolved on the entity;
                    // when found it is rewritten and the remaining segments are appended again.
                    // For example, a.b.c becomes the rewritten a followed by .b.c, while unknown
                    // props keep their name.
                    for (SimpleFilterRow each : rows) {
                        if (each == null) {
                            continue;
                        }
                        fieldName = each.getFieldName();
                        String[] names = fieldName.split("\\.");
                        fieldName = names[0];
                        prop = this.mainEntityType.findProperty(fieldName);
                        if (prop != null) {
                            fieldName = CommonFilterAnalyseUtil.getFieldName(prop.getParent(), this.mainEntityType.getName(), fieldName);
                            StringBuilder fieldNameBuilder = new StringBuilder(fieldName);
                            for (int i = 1; i < names.length; i++) {
                                fieldNameBuilder.append('.');
                                fieldNameBuilder.append(names[i]);
                            }
                            each.setFieldName(fieldNameBuilder.toString());
                        }
                    }
                }
            }

            expression = cfg.getBillFilter().buildFullFormula(this.mainEntityType);
            // The bigdata[ marker switches the normal query path to BigFilter conversion.
            if(expression != null && expression.contains("bigdata[")){
               isBigData=Boolean.TRUE;
            }
            // Base64 deserialisation is tried first; any throwable sends the expression through
            // formula parsing instead.
            try {
                // 表达式无法反序列化为QFilter时，按公式解析
                cfg.getBillFilters().add(SerializationUtils.deSerializeFromBase64(expression));
            } catch (Throwable e) {
                if (StringUtils.isNotBlank(expression)) {
                    // A balanceperiod( call marks the rule entry for period splitting and is
                    // rewritten with the period year and number before leaf parsing.
                    if(expression.contains("balanceperiod(")) {
                        needSplitPeriodMap.put(cfg.getRuleEntryId(), Boolean.TRUE);
                        expression = CommonFilterAnalyseUtil.dealSplitPeriodFilter(expression, this.period.getInt("periodyear"), this.period.getInt("periodnumber"));
                    }
                    // Preview passes task id 0 and batch "0", so no task info is read in that
                    // mode.
                    long taskId = previewMode ? 0 : this.paramModel.getTaskInfo().getId();
                    String batchNo = previewMode ? "0" : this.paramModel.getTaskInfo().getBatchNo();
                    List<String> expressions = CommonFilterAnalyseUtil.dealLeafFormular(cfg, expression, this.param,
                            this.previewMode, String.valueOf(taskId), batchNo, pkTableMinSize, functionEnable,paramModel);
                    if (expressions != null && expressions.size() > 0) {
                        // Each leaf expression becomes one bill filter through dealConFormular,
                        // which also updates the split flag for this rule entry.
                        for (String currentExpression : expressions) {
                            cfg.getBillFilters().add(dealConFormular(currentExpression, cfg.getRuleEntryId(), cfg.getType()));
                        }
                    }
                }
            }
        }

        Map<String, String> dimPropMap = cfg.getDimPropMap();
        // Each dimension gets a compiled handle stored on the config under its key, and its
        // variables are added to the selected fields.
        for (Map.Entry<String, String> entry : dimPropMap.entrySet()) {
            SourceFieldGetHandle<Object> dimGetHandle = new SourceFieldGetHandle(taskContext, entry.getValue(), null);
            dimGetHandle.Compile();
            BuildHelper.AddVarsToFldList(sourceFields, dimGetHandle.getVars());
            cfg.getDimPropGetHandle().put(entry.getKey(), dimGetHandle);
        }

        // The currency handle is compiled only so its variables are selected; the value is later
        // read straight from the currency field's alias.
        if (StringUtils.isNotEmpty(this.param.getCurrencyField())) {
            SourceFieldGetHandle<Object> dimGetHandle = new SourceFieldGetHandle (taskContext, this.param.getCurrencyField(), null);
            dimGetHandle.Compile();
            BuildHelper.AddVarsToFldList(sourceFields, dimGetHandle.getVars());
        }

        // The amount handle is stored on the config, where both query paths and buildEachConfig
        // read it.
        AmountGetHandle amountHandle = new AmountGetHandle(taskContext, cfg.getAmountExp());
        cfg.setAmountGetHandle(amountHandle);
        amountHandle.Compile();
        BuildHelper.AddVarsToFldList(sourceFields, amountHandle.getVars());

        Map<String, IVariableMode> amountFlds = new HashMap<>(amountHandle.getVars().size(), 1);
        BuildHelper.AddVarsToFldList(amountFlds, amountHandle.getVars());
        EntityType sourceEntityType = null;
        // Only SourceBillFieldMode variables contribute an entity type, and
        // BuildHelper.ComparerEntity merges them into the single entity that the amount is read
        // from.
        for (Map.Entry<String, IVariableMode> varItem : amountFlds.entrySet()) {
            IVariableMode var = varItem.getValue();
            EntityType varEntityType = null;

            if (var instanceof SourceBillFieldMode) {
                varEntityType = (EntityType) ((SourceBillFieldMode) var).getSourceField().getParent();
            }

            sourceEntityType = BuildHelper.ComparerEntity(sourceEntityType, varEntityType);
        }
        // An amount formula with no source field leaves no entity to query, so a business
        // exception is raised naming the entity, the amount type and the rule entry id.
        if (sourceEntityType == null) {
            String bizObj = EntityMetadataCache.getDataEntityType(this.param.getEntityKey()).getDisplayName().getLocaleValue();
            String dataType = cfg.getType().getName();

            String error = String.format(ResManager.loadKDString("业务对象为[%1$s]，取值类型为[%2$s]，分录id为[%3$s]的取数规则的金额取值公式不正确，请重新填写", "AbstractReconciliationService_1",
                    "fi-frm-mservice"), bizObj, dataType, cfg.getRuleEntryId());
            throw new KDBizException(new ErrorCode(String.valueOf(ReconcilationResultEnum.error.getIndex()), error));
        }
        cfg.setSelectedSourceEntity(sourceEntityType);

        // Selected entity keys always include the main entity, then the parent of a sub entry,
        // then the source entity itself.
        cfg.getSelectedEntityKeys().add(mainEntityType.getName());
        if (sourceEntityType instanceof SubEntryType) {
            cfg.getSelectedEntityKeys().add(sourceEntityType.getParent().getName());
        }
        if (sourceEntityType != null) {
            BuildHelper.AddRange(cfg.getSelectedEntityKeys(), sourceEntityType.getName());
        }

        // Detail fields are added before source fields, so a key present in both ends up holding
        // the source field's mode.
        this.selectedSourceEntity.setEntityType(cfg.getSelectedSourceEntity());
        AddVarsToFldList(this.selectedSourceEntity.getSelectedFields(), detailSelectFields);
        AddVarsToFldList(this.selectedSourceEntity.getSelectedFields(), sourceFields);

        BuildSelectString(this.selectedSourceEntity);
    }

    /**
     * Only SourceBillFieldMode variables are kept, since only those map to a selectable property
     * path.
     */
    private void AddVarsToFldList(Map<String, SourceBillFieldMode> selectedFields, Map<String, IVariableMode> vars) {
        for (Map.Entry<String, IVariableMode> varItem : vars.entrySet()) {
            if (varItem.getValue() instanceof SourceBillFieldMode) {
                selectedFields.put(varItem.getKey(), (SourceBillFieldMode) varItem.getValue());
            }
        }
    }

    /**
     * Gives every selected field an alias f plus a running index. For Detail, the primary key is
     * added first under its own name, yet it still advances the index, so with an empty alias map
     * the entry key becomes f1 and the first other field f2; summary queries start at f0.
     */
    private void BuildSelectString(SelectedSourceEntity selectedSourceEntity) {

        List<String> selectFldStrings = new ArrayList<>(selectedSourceEntity.getSelectedFields().size());
        int fldIndex = 0;
        // 明细取数需要主表ID和分录ID
        if (DataTypeEnum.Detail == this.paramModel.getDataType()) {
            String pkPropName = this.mainEntityType.getPrimaryKey().getName();

            if (!selectedSourceEntity.getFldAlias().containsKey(pkPropName)) {
                selectedSourceEntity.getFldAlias().put(pkPropName, pkPropName);
                selectFldStrings.add(pkPropName);
                fldIndex++;
            }

            String entryPKPropName = selectedSourceEntity.getEntryPKPropName();
            if (!selectedSourceEntity.getFldAlias().containsKey(entryPKPropName)) {
                String alias = "f" + fldIndex;
                selectedSourceEntity.getFldAlias().put(entryPKPropName, alias);
                if (selectedSourceEntity.getEntityType() instanceof SubEntryType) {
                    // A sub-entry entity's entry key is qualified with its parent entity name.
                    selectFldStrings.add(selectedSourceEntity.getEntityType().getParent().getName() + "." + entryPKPropName + " " + alias);
                } else {
                    selectFldStrings.add(entryPKPropName + " " + alias);
                }
                fldIndex++;
            }
        }


        for (Map.Entry<String, SourceBillFieldMode> fldItem : selectedSourceEntity.getSelectedFields().entrySet()) {
            SourceBillFieldMode fldMode = fldItem.getValue();
            String var = fldMode.getVar();
            // A field whose variable already has an alias is skipped, so each property is selected
            // once, including keys added by the detail step above.
            if (selectedSourceEntity.getFldAlias().containsKey(var)) {
                continue;
            }

            String fldAlias = "f" + fldIndex;
            String selectFldString = fldMode.getFullPropName() + " " + fldAlias;
            selectFldStrings.add(selectFldString);
            selectedSourceEntity.getFldAlias().put(var, fldAlias);
            fldIndex++;
        }
        // The comma-joined list is the select clause that load passes to the query service.
        String selectString = StringUtils.join(selectFldStrings.toArray(new Object[selectFldStrings.size()]), ",");
        selectedSourceEntity.setSelectString(selectString);
    }

    /**
     * Returns null when the property was never selected and so has no alias in the map.
     */
    private Object getPropValue(Map<String, String> fldProperties, Row row, String propName) {
        String prop = fldProperties.get(propName);
        if (prop != null) {
            return row.get(prop);
        }
        return null;
    }

    public boolean hasResult() {
        return dataResult.getDataSize() > 0;
    }

    public BizDataResult getDataResult() {
        return dataResult;
    }

    /**
     * Builds a new dataset from the builder on each call; summary types get the same grouping and
     * sums as in generateBuildResultTasks, and Detail rows are returned ungrouped.
     */
    public DataSet getBizDataSet() {
        DataSet firstSumDataSet = dataResult.getDataSetBuilder().build();
        if (DataTypeEnum.OnlyStatus == this.param.getDataType() || DataTypeEnum.NotDetail == this.param.getDataType()) {
            firstSumDataSet = firstSumDataSet.groupBy(new String[]{"rule", "currency", "assist1_app", "assist2_app", "assist3_app", "assist4_app", "assist5_app", "assist6_app", "assist7_app", "assist8_app"})
                    .sum("openingbalance_app")
                    .sum("debitamount_app")
                    .sum("creditamount_app")
                    .sum("closingbalance_app")
                    .finish();
        }
        return firstSumDataSet;
    }

    public String getCacheDataSetId() {
        CacheHint cacheHint = new CacheHint();
        // The page size comes from bos.billlist.pagesize, default 100000, and the cache entry is
        // kept for 7200 seconds.
        cacheHint.setPageSize(ConfigurationUtil.getInteger("bos.billlist.pagesize", 100000));
        // 存储有效时长为 2 小时
        int timeout = 60 * 60 * 2;
        cacheHint.setTimeout(timeout, TimeUnit.SECONDS);
        DataSet bizDataSet = getBizDataSet();

        return bizDataSet.cache(cacheHint).getCacheId();
    }

    /**
     * buildEachConfig writes this id as text into the first column of every result row.
     */
    public Long getRuleId(){
       return param.getSourceConfig().getRuleEntryId();
    }

    public Long getAmountTypeId(){
        return param.getSourceConfig().getAmountTypeID();
    }

    public BizDataParam getParam() {
        return param;
    }
}
