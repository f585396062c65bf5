/*
 * Loads a reconciliation plan and its entries into BizReconPlanModel and BizReconPlanDetailModel,
 * caching the plan model by id. It also reads the data-fetch rule, trimmed to the data types the
 * plan's amount type needs. Further helpers number each detail's business dimensions, resolve
 * accounts down to the leaf accounts valid at a period end, and turn dimension flex ids into keys
 * built by AssistDataType.makeAssistKey. The remaining helpers work on maps from dimension key to
 * id sets: parsing a serialized table, intersecting with business filters, merging, expanding to
 * sub-levels, translating master ids and reading names. buildDetail fills the assist lists and
 * mappings that planDetailAssist later reads.
 */
package kd.fi.frm.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.asstdimaptype.AsstDimMapLoader;
import kd.fi.bd.vo.AccountMapTypeFieldMapEntry;
import kd.fi.frm.common.cache.frm.ReconModelCacheHelper;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.SysParam;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model.mulassist.MulassistConfigModel;

/**
 * 对账方案、取数规则、科目与核算维度的读取
 */
public class ReconciliationUtil {

    private static final Log logger = LogFactory.getLog(ReconciliationUtil.class);
    /**
     * Every key that is not base data resolves to this entity in getAssistEntity.
     */
    private static final String ASSIST_DATA_ENTITY = "bos_assistantdata_detail";

    /**
     * 组织、应用、账簿类型下启用的对账方案；指定方案分录时取包含该分录的方案，没有时返回 null
     */
    public static BizReconPlanModel getPlanModel(Long bookTypeId, Long orgId, String appId, Long periodId, Long planDetailId) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("app", "=", appId));
        filters.add(new QFilter("booktype", "=", bookTypeId));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        if (planDetailId != null) {
            filters.add(new QFilter("entryentity.id", "=", planDetailId));
        }
        // The whole plan is loaded, entries included, because buildDetail reads the account,
        // currency, amount type and assist entries.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("frm_reconciliation_scheme", filters.toArray(new QFilter[0]));
        if (plan == null) {
            return null;
        }
        BizReconPlanModel model = new BizReconPlanModel();
        model.setId(plan.getLong("id"));
        model.setOrgId(orgId);
        model.setAppId(appId);
        model.setAccoutTableId(plan.getLong("accounttable"));
        // The data rule id is read with getLong, so a missing rule arrives as 0, which getDataRule
        // treats as no rule.
        model.setRuleId(plan.getLong("reconciliactionconfig"));
        model.setReconAmountType(ReconAmountTypeEnum.getEnum(plan.getString("reconamounttype")));
        ReconAmountTypeEnum balanceBasis = ReconAmountTypeEnum.getEnum(plan.getString("balancebasis"));
        // 未设对平依据时按对账金额类型
        model.setBalanceBasis(balanceBasis == null ? model.getReconAmountType() : balanceBasis);
        model.setCloseParam(plan.getBoolean("closeparam"));
        // The balance basis and close flag must already be set, because buildDetail copies both
        // into every detail.
        for (DynamicObject entry : plan.getDynamicObjectCollection("entryentity")) {
            model.getDetail().add(buildDetail(model, entry));
        }
        // Cached under the id as text each time a plan is loaded here.
        ReconModelCacheHelper.putPlanModel(String.valueOf(model.getId()), model);
        return model;
    }

    /**
     * Copies one plan entry into a detail model, taking plan-level values from the already filled
     * plan model.
     */
    private static BizReconPlanDetailModel buildDetail(BizReconPlanModel plan, DynamicObject entry) {
        BizReconPlanDetailModel detail = new BizReconPlanDetailModel();
        detail.setId(entry.getLong("id"));
        detail.setAssistType(AssistTypeEnum.getEnum(entry.getInt("assisttype")));
        // Multi-select rows carry the chosen id in fbasedataid. hasAccount is false when no
        // account is chosen.
        detail.setAccountIds(getIds(entry.getDynamicObjectCollection("account")));
        detail.setHasAccount(!detail.getAccountIds().isEmpty());
        detail.setCurrencyIds(getIds(entry.getDynamicObjectCollection("currency")));
        detail.setAmountTypeList(new ArrayList<>(getIds(entry.getDynamicObjectCollection("amounttype"))));
        detail.setBalanceBasis(plan.getBalanceBasis());
        detail.setBalanceDc(BalanceDcEnum.getEnum(entry.getString("balancedc")));
        detail.setCloseParam(plan.isCloseParam());
        detail.setIgnoreEmpty(entry.getBoolean("ignoreempty"));
        String bizFilter = entry.getString("bizfilter");
        // bizfilter is the JSON text of a list of string maps. Empty text leaves the detail's
        // filter list untouched.
        if (StringUtils.isNotEmpty(bizFilter)) {
            detail.setBizFilterAssistMapList(JSON.parseObject(bizFilter, new TypeReference<List<Map<String, String>>>() {
            }));
        }
        // 总账核算维度，按分录顺序编号
        DynamicObjectCollection assists = entry.getDynamicObjectCollection("assistentry");
        // Flex ids are gathered first so that getFlexMap resolves them all in one query. The same
        // set is passed for both of its parameters.
        Set<String> flexIds = new HashSet<>(assists.size());
        for (DynamicObject assist : assists) {
            flexIds.add(assist.getString("asstacttype"));
        }
        Map<String, String> flexMap = getFlexMap(flexIds, flexIds);
        for (DynamicObject assist : assists) {
            String flexId = assist.getString("asstacttype");
            String assistKey = flexMap.get(flexId);
            // The index is the list size before adding, so the first assist gets 0 and the second
            // 1. A repeated key keeps the later index in the map but appears twice in the list.
            detail.getGlAssistIndexMap().put(assistKey, detail.getAssistAcctTypeList().size());
            detail.getAssistAcctTypeList().add(assistKey);
            detail.getAssistFlexIdList().add(flexId);
            MulassistConfigModel cond = new MulassistConfigModel();
            cond.setAssistId(flexId);
            detail.getAsstTypeCondList().add(cond);
            // Zero means no mapping, so only real mapping ids are stored. planDetailAssist treats
            // keys present here as mapped.
            if (assist.getLong("asstdimmaptype") != 0L) {
                detail.getAssistDataMapping().put(assistKey, assist.getLong("asstdimmaptype"));
            }
            // assistrange holds comma-separated value ids; for example, "11, 12" gives {11, 12}.
            // Parts are trimmed, but a non-numeric part throws NumberFormatException. The range is
            // keyed by flex id, not by dimension key.
            String range = assist.getString("assistrange");
            if (StringUtils.isNotEmpty(range)) {
                Set<Long> values = new HashSet<>(8);
                for (String value : range.split(",")) {
                    values.add(Long.valueOf(value.trim()));
                }
                detail.getAssistValueRange().put(flexId, values);
            }
        }
        return detail;
    }

    private static Set<Long> getIds(DynamicObjectCollection mulBasedata) {
        // Duplicates collapse in the set.
        Set<Long> ids = new HashSet<>(mulBasedata.size());
        for (DynamicObject row : mulBasedata) {
            ids.add(row.getLong("fbasedataid"));
        }
        return ids;
    }

    /**
     * 取数规则（含分录）；按对账金额类型只保留需要的取值类型，初始化分录总是保留。规则不存在时返回 null
     */
    public static DynamicObject getDataRule(Long ruleId, ReconAmountTypeEnum reconAmountType) {
        // Both null and 0 mean no rule.
        if (ruleId == null || ruleId == 0L) {
            return null;
        }
        DynamicObject dataRule = BusinessDataServiceHelper.loadSingle("frm_datarule", new QFilter[]{new QFilter("id", "=", ruleId)});
        // removeIf alters the loaded rule's entry collection in place. With a null amount type
        // nothing is removed.
        if (dataRule != null && reconAmountType != null) {
            dataRule.getDynamicObjectCollection("entryentity")
                    .removeIf(row -> !needDataType(BizDataTypeEnum.getEnum(row.getInt("datatype")), reconAmountType));
        }
        return dataRule;
    }

    private static boolean needDataType(BizDataTypeEnum type, ReconAmountTypeEnum reconAmountType) {
        // For example, with CREDIT a Debit row is dropped while Credit and Init rows are kept. Any
        // amount type not listed keeps every row.
        switch (reconAmountType) {
            case DEBIT:
                return type == BizDataTypeEnum.Debit || type == BizDataTypeEnum.Init;
            case CREDIT:
                return type == BizDataTypeEnum.Credit || type == BizDataTypeEnum.Init;
            case DEBIT_CREDIT:
                return type == BizDataTypeEnum.Debit || type == BizDataTypeEnum.Credit || type == BizDataTypeEnum.Init;
            default:
                return true;
        }
    }

    /**
     * 系统参数：业务取数的最早日期（frm_split_mindate，yyyy-MM-dd）和按日期拆分的步长（frm_split_step，月）
     */
    public static void initSysParam(ReconciliationParamModel paramModel, String appNumber) {
        SysParam sysParam = new SysParam();
        String minDate = FaBillParamUtils.getStringValue(0L, "frm_split_mindate", false);
        // A missing or empty date leaves minDate unset. A value not in yyyy-MM-dd form, such as
        // one using slashes, is rethrown as KDBizException carrying the error result code.
        if (StringUtils.isNotEmpty(minDate)) {
            try {
                sysParam.setMinDate(new SimpleDateFormat("yyyy-MM-dd").parse(minDate.trim()));
            } catch (ParseException e) {
                throw new KDBizException(e, new ErrorCode(ReconcilationResultEnum.error.getIndexString(),
                        String.format(ResManager.loadKDString("参数frm_split_mindate的日期格式不正确：%s", "ReconciliationUtil_0",
                                "fi-frm-common", new Object[0]), minDate)));
            }
        }
        // A missing step becomes 0.
        sysParam.setSplitStep(FaBillParamUtils.getIntegerValue(0L, "frm_split_step", 0));
        paramModel.setSysParam(sysParam);
        logger.info("应用{}的系统参数：最早日期{}，拆分步长{}", appNumber, minDate, sysParam.getSplitStep());
    }

    /** 当前线程的分析日志：已缓存时取缓存的，否则缓存传入的 */
    public static FrmLogger initFrmLoggerCache(FrmLogger frmLogger) {
        // After the first call in a thread, the argument is ignored, so callers should log through
        // the returned logger.
        return ThreadCache.get("frm.frmLogger", () -> frmLogger);
    }

    /**
     * 业务核算维度序号（1 起）：先编已映射总账维度的业务维度（映射数据按这些序号排列，须从 1 起），
     * 再编未映射的总账维度（取同名业务维度）
     */
    public static void planDetailAssist(BizReconPlanDetailModel detail, Long orgId) {
        // The LinkedHashMap keeps numbering order, and each new key gets size+1, so indexes run 1,
        // 2, 3 without gaps.
        Map<String, Integer> bizIndexMap = new LinkedHashMap<>(8);
        for (String assistKey : detail.getAssistAcctTypeList()) {
            Long mappingId = detail.getAssistDataMapping().get(assistKey);
            // Only assists with a mapping id take part in this first pass.
            if (mappingId == null || mappingId == 0L) {
                continue;
            }
            // The mapping is found by master id, limited by the org's base data filter, and its
            // field entries are then loaded by the resolved id.
            DynamicObject mapping = BusinessDataServiceHelper.loadSingle("ai_asstdimmaptype", "id", new QFilter[]{
                    BaseDataServiceHelper.getBaseDataFilter("ai_asstdimmaptype", orgId), new QFilter("masterid", "=", mappingId)});
            if (mapping == null) {
                logger.warn("核算维度映射[{}]不存在", mappingId);
                continue;
            }
            for (AccountMapTypeFieldMapEntry field : AsstDimMapLoader.loadAsstdimmaptype(mapping.getLong("id")).fieldMapEntrys) {
                // The mapping field's data type is raised by one before the key is built; for
                // example, a stored 0 becomes "1", paired with the entity id.
                String bizKey = AssistDataType.makeAssistKey((Integer.parseInt(field.getDataType()) + 1) + "", field.getEntityid());
                // When two mappings share a business key, putIfAbsent keeps the first index.
                bizIndexMap.putIfAbsent(bizKey, bizIndexMap.size() + 1);
            }
        }
        for (String assistKey : detail.getAssistAcctTypeList()) {
            // Unmapped keys are numbered after all mapped ones; for example, two mapped business
            // keys and one unmapped key give 1, 2, 3. A key whose mapping row was not found is
            // numbered in neither pass.
            if (!detail.getAssistDataMapping().containsKey(assistKey)) {
                bizIndexMap.putIfAbsent(assistKey, bizIndexMap.size() + 1);
            }
        }
        detail.setBizAssistIndexMap(bizIndexMap);
    }

    /** 余额方向的符号：借 1，贷 -1 */
    public static BigDecimal getBalanceDc(BalanceDcEnum balanceDc) {
        // new BigDecimal parses the enum's value text, so getValue must return numeric text.
        return new BigDecimal(balanceDc.getValue());
    }

    /** 科目方向（1 借，-1 贷）对应的余额方向 */
    public static BalanceDcEnum getBalanceDc(int accountDc) {
        // The int becomes text, for example -1 becomes "-1", and is matched by getEnum.
        return BalanceDcEnum.getEnum(String.valueOf(accountDc));
    }

    public static BizReconPlanDetailModel getDetailModel(BizReconPlanModel planModel, Long detailId) {
        for (BizReconPlanDetailModel detail : planModel.getDetail()) {
            // Details built by buildDetail get their id from getLong, so equals is called on a
            // non-null id. A null detailId simply matches nothing.
            if (detail.getId().equals(detailId)) {
                return detail;
            }
        }
        return null;
    }

    public static void getDetailAccountId(Long orgId, Long accountTableId, Long periodId, Set<Long> accountIds,
                                          Set<Long> acctIdSet, Set<Long> acctMasterSet) {
        // Same as initAccountInfo without collecting directions.
        initAccountInfo(orgId, accountTableId, periodId, accountIds, acctIdSet, acctMasterSet, null);
    }

    /**
     * 科目及其全部下级中期末有效的末级科目：id、主数据id，以及主数据id -> 余额方向
     */
    public static void initAccountInfo(Long orgId, Long accountTableId, Long periodId, Set<Long> accountIds,
                                       Set<Long> acctIdSet, Set<Long> acctMasterSet, Map<Long, Integer> dcMap) {
        // Null or empty accountIds leave the output sets unchanged.
        if (accountIds == null || accountIds.isEmpty()) {
            return;
        }
        Set<Long> masterIds = new HashSet<>(accountIds.size());
        // The selected account ids are turned into master ids. The descent below works only on
        // master ids, matched through each account's parent master id.
        for (DynamicObject acct : QueryServiceHelper.query("bd_accountview", "masterid",
                new QFilter[]{new QFilter("id", "in", accountIds)})) {
            masterIds.add(acct.getLong("masterid"));
        }
        // The period must exist. Its end date picks the account rows valid then: start on or
        // before it and end strictly after it.
        Date endDate = QueryServiceHelper.queryOne("bd_period", "enddate",
                new QFilter[]{new QFilter("id", "=", periodId)}).getDate("enddate");
        QFilter filter = new QFilter("accounttable", "=", accountTableId)
                .and(new QFilter("startdate", "<=", endDate)).and(new QFilter("enddate", ">", endDate));
        // The accounts of the chart visible to the org are read once and reused for every level.
        DynamicObjectCollection accts = BaseDataServiceHelper.queryBaseData("bd_accountview", orgId, filter,
                "id,masterid,parent.masterid pmasterid,isleaf,dc");
        // 逐级带出下级科目
        Set<Long> level = masterIds;
        // Each pass adds children whose parent is in the previous level. masterIds.add returns
        // false for ids already seen, so repeats cannot loop. For example, with A → B → C, level
        // {A} gives {B}, then {C}, then empty.
        while (!level.isEmpty()) {
            Set<Long> next = new HashSet<>(16);
            for (DynamicObject acct : accts) {
                if (level.contains(acct.getLong("pmasterid")) && masterIds.add(acct.getLong("masterid"))) {
                    next.add(acct.getLong("masterid"));
                }
            }
            level = next;
        }
        // Only leaf accounts are output; selected non-leaf accounts contribute only through their
        // descendants. When dcMap is given, it maps each leaf's master id to its dc value.
        for (DynamicObject acct : accts) {
            if (acct.getBoolean("isleaf") && masterIds.contains(acct.getLong("masterid"))) {
                acctIdSet.add(acct.getLong("id"));
                acctMasterSet.add(acct.getLong("masterid"));
                if (dcMap != null) {
                    dcMap.put(acct.getLong("masterid"), acct.getInt("dc"));
                }
            }
        }
    }

    /** 核算维度 flex id -> 维度 key（基础资料 "1.实体"，辅助资料 "2.辅助资料分组id"） */
    public static Map<String, String> getFlexMap(Set<String> flexIds, Set<String> asstTypeflexIds) {
        // Both sets are merged as Long ids, so every id must be numeric. The sets may overlap.
        Set<Long> ids = new HashSet<>(flexIds.size() + asstTypeflexIds.size());
        for (String id : flexIds) {
            ids.add(Long.valueOf(id));
        }
        for (String id : asstTypeflexIds) {
            ids.add(Long.valueOf(id));
        }
        Map<String, String> flexMap = new HashMap<>(ids.size());
        for (DynamicObject flex : QueryServiceHelper.query("bos_flex_property", "id,valuetype,valuesource,assistanttype",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            String valueType = flex.getString("valuetype");
            // Base data properties use the referenced entity as source; other properties use the
            // assistant data group from assistanttype.
            String source = AssistDataType.isBaseDataType(valueType) ? flex.getString("valuesource") : flex.getString("assistanttype");
            // Ids not found in bos_flex_property are absent from the map.
            flexMap.put(flex.getString("id"), AssistDataType.makeAssistKey(valueType, source));
        }
        return flexMap;
    }

    /** 业务辅助核算表（首行维度 key，其余行各维度主数据id）-> 维度 key -> 主数据id */
    public static Map<String, Set<Long>> getBizAssistMap(String bizAssistTable) {
        // Row 0 holds the keys, and each later row holds one value per key by column. For example,
        // [["a","b"],[1,2],[3,4]] gives a → {1,3} and b → {2,4}. A table with only the head row
        // gives empty sets.
        List<List<Object>> table = SerializationUtils.fromJsonString(bizAssistTable, List.class);
        Map<String, Set<Long>> assistMap = new HashMap<>(8);
        List<Object> head = table.get(0);
        for (int i = 0; i < head.size(); i++) {
            Set<Long> ids = assistMap.computeIfAbsent(head.get(i).toString(), k -> new HashSet<>(16));
            for (int r = 1; r < table.size(); r++) {
                ids.add(Long.valueOf(table.get(r).get(i).toString()));
            }
        }
        return assistMap;
    }

    /**
     * 维度值与业务过滤的维度值合并到 queryMap：同一维度取交集，交集为空时返回 false（查不到数据）
     */
    public static boolean mergeAssist(Map<String, Set<Long>> assistIdMap, Map<String, Set<Long>> bizFilterMap,
                                      Map<String, Set<Long>> queryMap) {
        // Each value set is copied, so retainAll below never alters assistIdMap's sets.
        for (Map.Entry<String, Set<Long>> entry : assistIdMap.entrySet()) {
            queryMap.put(entry.getKey(), new HashSet<>(entry.getValue()));
        }
        for (Map.Entry<String, Set<Long>> entry : bizFilterMap.entrySet()) {
            Set<Long> ids = queryMap.get(entry.getKey());
            // A filter key without dimension values is added as a copy, while a shared key is
            // intersected. For example, {1,2,3} with filter {2,4} leaves {2}. {1} with {2} returns
            // false at once and leaves queryMap partly filled.
            if (ids == null) {
                queryMap.put(entry.getKey(), new HashSet<>(entry.getValue()));
            } else {
                ids.retainAll(entry.getValue());
                if (ids.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** 把 source 的维度值并入 target，跳过 ignoreId（空值 0） */
    public static void mergeAssistMap(Map<String, Set<Long>> source, Map<String, Set<Long>> target, long ignoreId) {
        for (Map.Entry<String, Set<Long>> entry : source.entrySet()) {
            Set<Long> ids = target.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16));
            for (Long id : entry.getValue()) {
                // The comparison unboxes id, so it is by value; for example, ignoreId 0 drops
                // every 0. Null ids are dropped too, and target gets a set for each source key
                // even when all its values are dropped.
                if (id != null && id != ignoreId) {
                    ids.add(id);
                }
            }
        }
    }

    private static String getAssistEntity(String assistKey) {
        // Keys have the form type.source. Base data keys use the entity after the dot, and all
        // others use the assistant data entity.
        String[] keySplit = assistKey.split("\\.");
        return AssistDataType.isBaseDataType(keySplit[0]) ? keySplit[1] : ASSIST_DATA_ENTITY;
    }

    /** 维度值及其全部下级（按 parent 逐级查找；实体没有 parent 时只有自身） */
    public static Set<Long> queryAssistAllSubDatas(String assistKey, Set<Long> ids) {
        String entity = getAssistEntity(assistKey);
        Set<Long> all = new HashSet<>(ids);
        // The check reads the entity's metadata. Without a parent property, only a copy of the
        // given ids is returned.
        if (EntityMetadataCache.getDataEntityType(entity).getProperty("parent") == null) {
            return all;
        }
        Set<Long> level = ids;
        // Each level queries the children of the previous level. all.add passes only ids not yet
        // reached, so the loop ends once a level adds nothing.
        while (!level.isEmpty()) {
            Set<Long> next = new HashSet<>(16);
            for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("parent", "in", level)})) {
                if (all.add(row.getLong("id"))) {
                    next.add(row.getLong("id"));
                }
            }
            level = next;
        }
        return all;
    }

    /** 维度 key -> 维度名称（基础资料取实体名称，辅助资料取分组名称） */
    public static Map<String, String> queryAssistEntityName(Set<String> assistKeys) {
        Map<String, String> names = new HashMap<>(assistKeys.size());
        // Assistant data keys need a numeric group id after the dot. A missing group gives an
        // empty name.
        for (String assistKey : assistKeys) {
            String[] keySplit = assistKey.split("\\.");
            if (AssistDataType.isBaseDataType(keySplit[0])) {
                names.put(assistKey, EntityMetadataCache.getDataEntityType(keySplit[1]).getDisplayName().getLocaleValue());
            } else {
                DynamicObject group = QueryServiceHelper.queryOne("bos_assistantdatagroup", "name",
                        new QFilter[]{new QFilter("id", "=", Long.valueOf(keySplit[1]))});
                names.put(assistKey, group == null ? "" : group.getString("name"));
            }
        }
        return names;
    }

    /** 科目主数据id -> 科目id */
    public static Set<Long> getAccountIdByMasterId(Set<Long> masterIds) {
        Set<Long> ids = new HashSet<>(masterIds.size());
        // Every account row sharing one of the master ids is returned; no date or org filter
        // applies.
        for (DynamicObject acct : QueryServiceHelper.query("bd_accountview", "id",
                new QFilter[]{new QFilter("masterid", "in", masterIds)})) {
            ids.add(acct.getLong("id"));
        }
        return ids;
    }

    /** 维度主数据id -> 维度值id */
    public static Set<Long> getAllByMasterId(String assistKey, Set<Long> masterIds) {
        Set<Long> ids = new HashSet<>(masterIds.size());
        // Every row with one of the master ids is returned, whatever its other fields.
        for (DynamicObject row : QueryServiceHelper.query(getAssistEntity(assistKey), "id",
                new QFilter[]{new QFilter("masterid", "in", masterIds)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Each key is resolved with its own query.
     */
    public static Map<String, Set<Long>> getIdByMasterId(Map<String, Set<Long>> masterIdMap) {
        Map<String, Set<Long>> idMap = new HashMap<>(masterIdMap.size());
        for (Map.Entry<String, Set<Long>> entry : masterIdMap.entrySet()) {
            idMap.put(entry.getKey(), getAllByMasterId(entry.getKey(), entry.getValue()));
        }
        return idMap;
    }

    /** 维度 key -> 维度值id（文本）-> 名称 */
    public static Map<String, Map<String, String>> getBaseDataName(Map<String, Set<Long>> assistIdMap) {
        Map<String, Map<String, String>> names = new HashMap<>(assistIdMap.size());
        for (Map.Entry<String, Set<Long>> entry : assistIdMap.entrySet()) {
            Map<String, String> idNames = new HashMap<>(entry.getValue().size());
            // An empty id set skips the query but still gets an empty name map, so every input key
            // appears in the result.
            if (!entry.getValue().isEmpty()) {
                for (DynamicObject row : QueryServiceHelper.query(getAssistEntity(entry.getKey()), "id,name",
                        new QFilter[]{new QFilter("id", "in", entry.getValue())})) {
                    // Ids become text keys in the name map.
                    idNames.put(row.getString("id"), row.getString("name"));
                }
            }
            names.put(entry.getKey(), idNames);
        }
        return names;
    }
}
