/*
 * Prepares a preview of bill rows. It gathers every field referenced by the filters, the amount
 * expression and the dimension properties into an ordered column list, supplies the query filters
 * and select string, and turns queried rows into numbered value lists. setOriginalFilters and
 * setDimPropMap must be called before getSelectString, which reads both. getColumns and
 * handleDataSet rely on the columns that getSelectString has built. The remaining fields are held
 * for callers; nothing else in this class reads them.
 */
package kd.fi.frm.mservice.bizdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.SingleTaskContext;
import kd.fi.frm.common.builder.getvaluehandle.AmountGetHandle;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;

public class BizDataServicePreviewHandler {

    /**
     * Read by getSelectString and by getQueryFilter when no diff filter is set.
     */
    private QFilter[] originalFilters;
    private BillEntityType billEntityType;
    /**
     * Shared column registry. analyzePropertyName fills it, and getSelectString, handleDataSet and
     * getColumns all read the same field order from it.
     */
    private _ColumnManager columnManager;
    private String amountExpr;
    /**
     * When set, it replaces the original filters in getQueryFilter.
     */
    private QFilter diffFilter;
    /**
     * Accumulates rows across every handleDataSet call and is never cleared here.
     */
    private List<List<Object>> dataLst = new ArrayList<>();
    private int queryTop = 1000;
    /**
     * Flattened from setDimPropMap. getSelectString iterates it, so it is null until that setter
     * runs.
     */
    private Set<String> dimPropNames;
    private boolean needFilterByAssistGroup;
    private DataSet assistGroupDataSet;
    /**
     * Each appendExecFilter call adds one filter array as a separate group.
     */
    private List<QFilter[]> allExecFilters = new ArrayList<>(1);

    /**
     * Resolves a possibly dotted path one segment at a time, building a property-name prefix and a
     * display-name prefix, then registers the last segment as columns. For example,
     * "entry.material.number" walks into the entry's item type, then into the material's complex
     * type, and adds "number" with the prefix "entry.material.".
     */
    private void analyzePropertyName(_ColumnManager columnManager, BillEntityType billEntityType, String propertyName) {
        StringJoiner propNamejoiner = new StringJoiner(".");
        StringJoiner displayNamejoiner = new StringJoiner(".");

        // 如果有前缀
        // 1. 分割前缀
        if (propertyName.contains(".")) {
            String[] split = propertyName.split("\\.");

            Object currentType = billEntityType;
            for (int i = 0; i < split.length - 1; i++) {
                String _propName = split[i];

                // The type becomes null after an ItemClassProp segment. The walk stops there, and
                // the return below adds no column for the path.
                if (currentType == null)
                    break;

                // If the segment is found in an entry rather than on the type itself, getProperty
                // first adds that entry's path to both joiners.
                DynamicProperty _property = getProperty((EntityType) currentType, _propName, propNamejoiner, displayNamejoiner);
                if (_property == null) {
                    final String errMsg = String.format("Property not found. billEntityType: %s, propertyName: %s, index: %s, _propName: %s", billEntityType.getName(), propertyName, i, _propName);
                    throw new KDBizException(errMsg);
                }

                propNamejoiner.add(_propName);
                displayNamejoiner.add(_property.getDisplayName().getLocaleValue());

                // Chooses the type that the next segment is looked up in. Any other property kind
                // leaves the type unchanged.
                if (_property instanceof EntryProp) {
                    currentType = (EntryType) ((EntryProp) _property).getDynamicCollectionItemPropertyType();
                } else if (_property instanceof ItemClassProp) {
                    currentType = null;
                } else if (_property instanceof BasedataProp) {
                    currentType = (BillEntityType) ((BasedataProp) _property).getComplexType();
                }
            }

            if (currentType == null)
                return;

            String propNamePrefix = propNamejoiner.toString() + ".";
            String displayNamePrefix = displayNamejoiner.toString() + ".";
            propertyName = split[split.length - 1];

            // If the last segment is missing on the walked type, it is retried against the
            // metadata cache copy of the type with the same name.
            DynamicProperty property = ((EntityType) currentType).getProperty(propertyName);
            if (property == null) {
                EntityType _entityType = EntityMetadataCache.getDataEntityType(((EntityType) currentType).getName());
                property = _entityType.getProperty(propertyName);
            }

            columnManager.addProp(propNamePrefix, displayNamePrefix, property);
        } else {

            // A bare name may resolve inside an entry. In that case the joiners now hold the entry
            // path, and the prefix becomes something like "entryentity.".
            DynamicProperty property = getProperty(billEntityType, propertyName, propNamejoiner, displayNamejoiner);
            if (property == null) {
                final String errMsg = String.format("Property not found. billEntityType: %s, propertyName: %s", billEntityType.getName(), propertyName);
                throw new KDBizException(errMsg);
            }

            String propNamePrefix = "";
            String displayNamePrefix = "";
            // An empty joiner yields "", so without this check the prefix would become a lone ".".
            if (propNamejoiner.length() > 0) {
                propNamePrefix = propNamejoiner.toString() + ".";
                displayNamePrefix = displayNamejoiner.toString() + ".";
            }

            columnManager.addProp(propNamePrefix, displayNamePrefix, property);
        }

    }

    /**
     * Looks in the given type first. A non-bill type returns that result even when it is null. A
     * bill type is retried from the metadata cache, and then each of its entries is searched; the
     * first entry that has the name wins and its path is added to the joiners. Returns null when
     * nothing matches.
     */
    private DynamicProperty getProperty(EntityType entityType, String propertyName, StringJoiner propNamejoiner, StringJoiner displayNamejoiner) {
        if (entityType == null)
            return null;
        DynamicProperty _property = entityType.getProperty(propertyName);
        if (_property != null || !(entityType instanceof BillEntityType)) {
            return _property;
        }

        // 未找到属性 从元数据缓存重新获取单据类型
        if (_property == null) {
            entityType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityType.getName());
            _property = entityType.getProperty(propertyName);
        }

        // 未找到
        if (_property == null) {
            // 找所有分录
            List<EntityType> entryTypeLst = ((BillEntityType) entityType).getAllEntities().values().stream().filter(v -> (v instanceof EntryType)).collect(Collectors.toList());
            for (EntityType entryType : entryTypeLst) {
                if (entryType.getProperty(propertyName) != null) {
                    // 找到分录属性了
                    _property = entryType.getProperty(propertyName);

                    // 多级分录
                    if (entryType instanceof SubEntryType) {
                        // Only one parent level is added, so a sub-entry is addressed as
                        // "parent.sub".
                        IDataEntityType parent = entryType.getParent();
                        propNamejoiner.add(parent.getName());
                        displayNamejoiner.add(parent.getDisplayName().getLocaleValue());
                    }

                    propNamejoiner.add(entryType.getName());
                    displayNamejoiner.add(entryType.getDisplayName().getLocaleValue());

                    break;
                }
            }
        }

        return _property;
    }

    /**
     * The name set and the display name list are parallel and paired by position in getColumns. A
     * display name is added only with a new field name, so two fields may share a display name.
     */
    private class _ColumnManager {
        /**
         * Insertion order is the order of the select string, the columns and each row's values.
         * Duplicate paths are ignored.
         */
        LinkedHashSet<String> fieldNameSet = new LinkedHashSet<>();
        /**
         * The list index must stay equal to the position in fieldNameSet. Every add here happens
         * only when the set add succeeded.
         */
        List<LocaleString> fieldDisplayNames = new ArrayList<>();

        public _ColumnManager(BillEntityType billEntityType) {
            // The primary key is always the first column, and its raw name serves as its display
            // text.
            fieldNameSet.add(billEntityType.getPrimaryKey().getName());
            fieldDisplayNames.add(new LocaleString(billEntityType.getPrimaryKey().getName()));

            String billNoPropName = billEntityType.getBillNo();
            // With no bill-number property configured, a property named "billno" is used if the
            // type has one.
            if (StringUtils.isEmpty(billNoPropName)) {
                // 未配置单据编号属性时 尝试billno字段
                DynamicProperty noProp = billEntityType.getProperty("billno");
                if (noProp != null) {
                    billNoPropName = noProp.getName();
                }
            }

            // The add fails when the bill-number name equals the primary key name, so no second
            // display name is added and the lists stay aligned.
            if (StringUtils.isNotEmpty(billNoPropName) && fieldNameSet.add(billNoPropName)) {
                fieldDisplayNames.add(billEntityType.getProperty(billNoPropName).getDisplayName());
            }
        }

        public List<Column> getColumns() {
            List<Column> lst = new ArrayList<>(fieldNameSet.size());

            int i = 0;
            for (String fieldName : fieldNameSet) {
                // The counter i pairs each field name with the display name added alongside it.
                lst.add(new Column(convertColumnKey(fieldName), fieldDisplayNames.get(i)));
                i++;
            }
            return lst;
        }

        public String getSelectFields() {
            return String.join(",", fieldNameSet);
        }

        /**
         * A basedata property becomes three columns. For prefix "entry." and property "material"
         * with number property "number" and name property "name", it adds "entry.material.id",
         * "entry.material.number" and "entry.material.name".
         */
        public void addProp(String propNamePrefix, String displayNamePrefix, DynamicProperty property) {
            // 基础资料 添加三列 id 编码 名称
            if (property instanceof BasedataProp) {
                // Assumes the property's complex type is a BasedataEntityType; any other type
                // fails this cast.
                BasedataEntityType bdType = (BasedataEntityType) ((BasedataProp) property).getComplexType();
                DynamicProperty bdNumberProp = bdType.getProperty(bdType.getNumberProperty());
                DynamicProperty bdNameProp = bdType.getProperty(bdType.getNameProperty());
                if (fieldNameSet.add(propNamePrefix + property.getName() + ".id"))
                    fieldDisplayNames.add(new LocaleString(displayNamePrefix + property.getDisplayName() + ".id"));

                if (fieldNameSet.add(propNamePrefix + property.getName() + "." + bdNumberProp.getName()))
                    fieldDisplayNames.add(new LocaleString(displayNamePrefix + property.getDisplayName() + "." + bdNumberProp.getDisplayName()));

                if (fieldNameSet.add(propNamePrefix + property.getName() + "." + bdNameProp.getName()))
                    fieldDisplayNames.add(new LocaleString(displayNamePrefix + property.getDisplayName() + "." + bdNameProp.getDisplayName()));
            }
            // 其他类型属性
            else {
                if (fieldNameSet.add(propNamePrefix + property.getName()))
                    fieldDisplayNames.add(new LocaleString(displayNamePrefix + property.getDisplayName()));
            }
        }
    }

    /**
     * Example: "entry.material.id" becomes "entry·material·id".
     */
    private String convertColumnKey(String columnKey) {
        // 用中点号替换点号
        return columnKey.replace(".", "·");
    }

    /**
     * name holds the converted key with middle dots, and displayName holds the dotted display
     * text.
     */
    public static class Column {
        public final String name;
        public final LocaleString displayName;


        private Column(String name, LocaleString displayName) {
            this.name = name;
            this.displayName = displayName;
        }
    }

    /**
     * Null becomes "", so missing values show as empty cells.
     */
    private String obj2Str(Object o) {
        return o != null ? o.toString() : "";
    }

    /**
     * The entity must be a bill type because of the cast. The column manager starts with the
     * primary key and the bill number before any other field.
     */
    public BizDataServicePreviewHandler(String entityName, String amountExpr) {
        billEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityName);
        this.columnManager = new _ColumnManager(billEntityType);

        this.amountExpr = amountExpr;
    }

    public void setOriginalFilters(QFilter[] filters) {
        this.originalFilters = filters;
    }

    // 显示和模拟计算依赖的字段
    public String getSelectString() {
        // 查询过滤器包含的字段
        List<QFilter> filterLst = new ArrayList<>(originalFilters.length + 5);
        // Each filter and all of its nested filters from getNests(true) are flattened, so a
        // property used anywhere in the filter tree becomes a column.
        for (QFilter qFilter : originalFilters) {
            filterLst.add(qFilter);
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                filterLst.add(nest.getFilter());
            }
        }

        for (QFilter qFilter : filterLst) {
            analyzePropertyName(columnManager, billEntityType, qFilter.getProperty());

            // For expression values, every variable in the formula string is also resolved as a
            // property path.
            if (qFilter.isExpressValue()) {
                String[] extractVariables = FormulaEngine.extractVariables((String) qFilter.getValue());
                for (String var : extractVariables) {
                    analyzePropertyName(columnManager, billEntityType, var);
                }
            }
        }

        // 金额字段
        // 金额表达式
        ISingleTaskContext taskContext = new SingleTaskContext();
        // The amount expression is compiled against the bill type so that its variables can be
        // read and added as columns.
        taskContext.setSrcEntityType(billEntityType);
        AmountGetHandle amountHandle = new AmountGetHandle(taskContext, amountExpr);
        amountHandle.Compile();
        List<IVariableMode> vars = amountHandle.getVars();
        for (IVariableMode var : vars) {
            analyzePropertyName(columnManager, billEntityType, var.getVar());
        }

        // 关联字段
        for (String dimPropName : dimPropNames) {
            // Dimension properties are added last, after filter and amount fields.
            analyzePropertyName(columnManager, billEntityType, dimPropName);
        }

        // Comma-joined in insertion order, matching the column order of getColumns.
        return columnManager.getSelectFields();
    }

    /**
     * Without a diff filter this returns a new array holding the original filters. Otherwise it
     * returns only the diff filter's array form.
     */
    public QFilter[] getQueryFilter() {
        if (diffFilter == null) {
            List<QFilter> filterLst = new ArrayList<>();
            filterLst.addAll(Arrays.asList(originalFilters));

            return filterLst.toArray(new QFilter[0]);
        }

        return diffFilter.toArray();
    }

    public void handleDataSet(DataSet dataSet) {
        // 序号
        int rowIndex = 1 + dataLst.size();
        // Numbering continues from rows already held. After 3 rows, a dataset of 2 is numbered 4
        // and 5.
        for (Row row : dataSet) {
            // Two copies of the row number come first, then one value per field, read by its raw
            // dotted name rather than by the converted column key.
            List<Object> rowData = new ArrayList<>();

            // 第一列序号
            rowData.add(rowIndex);

            // 第二列同为序号
            rowData.add(rowIndex);

            // 拼装后面的列
            rowData.addAll(columnManager.fieldNameSet.stream().map(v -> obj2Str(row.get(v))).collect(Collectors.toList()));

            dataLst.add(rowData);
            rowIndex++;
        }
    }

    /**
     * Returns the live list, so changes made by callers affect later handleDataSet numbering.
     */
    public List<List<Object>> getDataLst() {
        return dataLst;
    }

    public List<Column> getColumns() {
        return columnManager.getColumns();
    }

    public QFilter[] getOriginalFilter() {
        return originalFilters;
    }

    public void setQueryTop(int queryTop) {
        this.queryTop = queryTop;
    }

    public int getQueryTop() {
        return queryTop;
    }

    public void setDiffFilter(QFilter diffFilter) {
        this.diffFilter = diffFilter;
    }

    public void setDimPropMap(Map<String, Set<String>> dimPropMap) {
        // Map keys are dropped, and names repeated across entries collapse into one.
        dimPropNames = dimPropMap.values().stream().flatMap(v -> v.stream()).collect(Collectors.toSet());
    }

    public boolean isNeedFilterByAssistGroup() {
        return needFilterByAssistGroup;
    }

    public void setNeedFilterByAssistGroup(boolean needFilterByAssistGroup) {
        this.needFilterByAssistGroup = needFilterByAssistGroup;
    }

    public DataSet getAssistGroupDataSet() {
        return assistGroupDataSet;
    }

    public void setAssistGroupDataSet(DataSet assistGroupDataSet) {
        this.assistGroupDataSet = assistGroupDataSet;
    }

    public void appendExecFilter(QFilter[] filters) {
        allExecFilters.add(filters);
    }

    public List<QFilter[]> getAllExecFilters() {
        return allExecFilters;
    }

}
