/*
 * Builds a streaming Excel workbook of reconciliation detail rows and publishes it as a temporary
 * file URL. prepare loads lookup maps for accounts, orgs, bill types, assist indexes and voucher
 * types, reads the per-sheet row limit, and creates the workbook with one shared cell style whose
 * number format follows the currency's amount precision. Each handleRow call writes one row over
 * the fixed column list, opening a new sheet with a two-row header when the current sheet is full;
 * getValue turns raw fields into display text through the maps. finishWithResult writes the
 * workbook to the temp file cache, stores the URL in the task cache and disposes the workbook, so
 * prepare must come first and finishWithResult last.
 */
package kd.fi.frm.mservice.detailstore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.cache.gl.CacheHelper;
import kd.fi.frm.common.enums.AmountDataTypeEnum;
import kd.fi.frm.common.enums.DetailDcEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.util.FaBillParamUtils;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.ThrowableHelper;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * <h3>对数明细导出excel</h3>
 *
 */
public class ExportExcelCollector extends AbstractDataRowCollector {

    /**
     * Column order of every sheet; each entry is both the key passed to getValue and the property
     * whose display name setTableHead looks up. The header groups assume billorg sits at index 1
     * and spans to bizdc (index 6), and acctnum sits at index 7 and spans to glamount (index 10).
     */
    private final static String[] EXPORT_FIELD_LIST = new String[]{"groupIdx", "billorg", "billentity", "billno", "billassist", "billamount",
            "bizdc", "acctnum", "vchno", "dc", "glamount", "bizamt", "glamt", "diff"};

    /**
     * prepare replaces this with the frm_export_sheet_rowsize parameter, keeping 100000 as the
     * fallback; the sheet switch in handleRow adds 2 for the header rows.
     */
    private int PER_SHEET_DATAROWS = 100000; // 每个sheet写入的数据行数，需要考虑两个标题行
    /**
     * Running group number for the first column; getValue bumps it on each row whose pid is 0, so
     * the rows that follow share that number, and it carries across sheets.
     */
    private int groupIdx = 0;
    private int sheetCnt = 1;
    private SXSSFWorkbook wb;
    private SXSSFSheet currentSheet;
    /**
     * Next row index in currentSheet: setTableHead advances it by two, each data row by one, and
     * it resets to 0 when a new sheet starts.
     */
    private int currentSheetRow = 0;
    /**
     * Single style used for header and data cells alike, so text cells also carry the amount
     * number format.
     */
    private CellStyle style;
    private DataEntityPropertyCollection propertyCol;
    private ReconciliationParamModel paramModel;
    private final int exportType;
    /**
     * Account id as text mapped to "number,name", filled by getAcctNameMap.
     */
    private Map<String, String> acctNameMap = new HashMap<>(8);
    private Map<String, String> entityNameMap = new HashMap<>(8);
    /**
     * Voucher type id mapped to its name, used to prefix voucher numbers.
     */
    private Map<Long, String> vchTypeName = new HashMap<>();
    private Map<Long, DynamicObject> billOrgMap;
    /**
     * Inverse of the detail model's assist-to-index map: index mapped to assist key.
     */
    private Map<Integer, String> bizIndexAssistMap = new HashMap<>(8);

    public ExportExcelCollector(ReconciliationParamModel paramModel, int exportType) {
        this.paramModel = paramModel;
        this.exportType = exportType;
    }

    @Override
    public boolean collectEqualRow() {
        // Only export type 2 returns true; any other type returns false.
        return 2 == exportType;
    }

    @Override
    public void prepare(BizReconPlanDetailModel detailModel, Set<String> billTypes) {
        super.prepare(detailModel, billTypes);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("frm_rec_detail");
        EntityType entryType = entityType.getAllEntities().get("entryentity");
        // setTableHead reads header names from these entry properties, so this must be set before
        // the first sheet is created.
        propertyCol = entryType.getProperties();
        PER_SHEET_DATAROWS = FaBillParamUtils.getIntegerValue(0L, "frm_export_sheet_rowsize", PER_SHEET_DATAROWS);
        getAcctNameMap(paramModel);
        Set<Long> bizOrgIds = paramModel.getBizOrgIds();
        DynamicObject[] billOrgs = BusinessDataServiceHelper.load("bos_org", "id,number,name", new QFilter[]{new QFilter("id", "in", bizOrgIds)});
        // Holds only the orgs in the parameter's business-org set; a row whose org is outside it
        // shows the raw id in getValue.
        billOrgMap = Arrays.stream(billOrgs).collect(Collectors.toMap(org -> org.getLong("id"), org -> org));
        for (String billType : billTypes) {
            String billTypeName = MetadataServiceHelper.getDataEntityType(billType).getDisplayName().getLocaleValue();
            entityNameMap.put(billType, billTypeName);
        }
        Map<String, Integer> bizAssistIndexMap = detailModel.getBizAssistIndexMap();
        // If two assists share an index, the one iterated last overwrites the other.
        bizAssistIndexMap.forEach((assist, idx) -> bizIndexAssistMap.put(idx, assist));

        // 凭证类型 获取全部加快查询
        DynamicObjectCollection voucherTypes = QueryServiceHelper.query("gl_vouchertype", "id,name", new QFilter[0]);
        // Every voucher type is loaded once here so voucher-number lookups during row writing stay
        // in memory.
        for (DynamicObject voucherType : voucherTypes) {
            vchTypeName.put(voucherType.getLong("id"), voucherType.getString("name"));
        }

        wb = new SXSSFWorkbook(1000); // 内存中保留 1000 行，超过的行被持久化到硬盘。
        wb.setCompressTempFiles(true);
        DataFormat dataFormat = wb.createDataFormat(); // 创建一个数据格式
        style = getHeadColumnStyle(wb);
        style.setAlignment(HorizontalAlignment.CENTER);

        Long currencyId = paramModel.getCurrency();
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
        // Falls back to 2 decimals when the currency is not found. For example, precision 2 builds
        // "#,##0.00", and precision 0 leaves the loop empty and gives "#,##0.".
        int amt = 2;
        if (currency != null) {
            amt = currency.getInt("amtprecision");
        }
        StringBuilder formatBuilder = new StringBuilder("#,##0.");
        for (int i = 0; i < amt; i++) {
            formatBuilder.append(0);
        }
        style.setDataFormat(dataFormat.getFormat(formatBuilder.toString()));
    }

    @Override
    public void calcEqualsAmount(DetailDcEnum dcEnum, BigDecimal amount) {
        //导出时不需要此处理
    }

    @Override
    protected void handleRow(Row groupRow, BigDecimal leftSum, BigDecimal rightSum) {
        // The first sheet is created lazily; its header takes rows 0 and 1, so data starts at row
        // 2.
        if (currentSheet == null) {
            currentSheet = wb.createSheet();
            setTableHead(currentSheet);
        } else if (currentSheetRow >= PER_SHEET_DATAROWS + 2) {
            currentSheet = wb.createSheet();
            currentSheetRow = 0;
            setTableHead(currentSheet);
            sheetCnt++;
        }

        SXSSFRow createRow = currentSheet.createRow(currentSheetRow++);
        SXSSFCell cell = createRow.createCell(0);
        cell.setCellStyle(style); // 样式
        // Only String and BigDecimal values get text. Any other type, such as Long or Date, stays
        // "" and is written as an empty text cell.
        for (int i = 0, len = EXPORT_FIELD_LIST.length; i < len; i++) {
            String number = EXPORT_FIELD_LIST[i];
            String value = "";
            Object rawValue = getValue(groupRow, number);
            if (rawValue == null) {
                value = "";
            } else {
                if (rawValue instanceof String) {
                    value = rawValue.toString();
                } else if (rawValue instanceof BigDecimal) {
                    value = rawValue.toString();
                    // Zero amounts are cleared to "". For example, "1234.50" stays and is written
                    // as 1234.5, while "0.00" becomes "".
                    if (StringUtils.isBlank(value)
                            || value.equals("0E-10")
                            || Double.parseDouble(value) == 0) {
                        value = "";
                    }
                }
            }
            cell = createRow.createCell(i);
            if (rawValue instanceof BigDecimal) {
                // Only the BigDecimal.ZERO instance itself becomes an empty text cell; any other
                // zero reaches the numeric branch with an empty string and is written as 0.
                if (BigDecimal.ZERO == rawValue) {
                    cell.setCellValue("");
                } else {
                    double amount = StringUtils.isEmpty(value) ? 0 : Double.parseDouble(value);
                    cell.setCellValue(amount);
                }
            } else {
                cell.setCellValue(value);
            }
            cell.setCellStyle(style); // 样式
        }
    }

    @Override
    public Object finishWithResult(RelationDataParam3 detailParam) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            // 准备缓存
            String prefixName = ResManager.loadKDString("对账差异明细表", "ReconciliationAssistDetailExportUtil_0", "fi-frm-formplugin");
            // Name pattern is prefix-timestamp-user.xlsx, with the timestamp in this pattern's
            // format.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
            String currDateTime = dateFormat.format(new Date());
            String userName = RequestContext.get().getUserName();
            String fileName = prefixName + "-" + currDateTime + "-" + userName + ".xlsx";
            outStream = new ByteArrayOutputStream();
            // The whole workbook is buffered in memory, then copied into an input stream for the
            // cache upload.
            wb.write(outStream);
            outStream.flush();
            // 保存缓存
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // The cached file lives for 3600 seconds, one hour.
            String fileUrl = CacheHelper.getTempFileCache().saveAsUrl(fileName, inStream, 60 * 60);
            // The URL is keyed by task id plus ".detail.export" under the task's batch number;
            // callers read it from there, because this method returns null.
            AppCacheHelper.putTaskCache(paramModel.getTaskInfo().getBatchNo(), paramModel.getTaskInfo().getId() + ".detail.export", fileUrl);
        } catch (IOException ex) {
            // The IOException is rethrown as a business exception carrying the throwable's text.
            throw new KDBizException(ThrowableHelper.toString(ex));
        } finally {
            try {
                // Close failures are swallowed so they cannot replace the result or an earlier
                // exception. dispose deletes the workbook's compressed temp files.
                IOUtils.closeAll(outStream, inStream, wb);
                wb.dispose();
            } catch (Exception e) {
            }
        }
        return null;
    }

    private Object getValue(Row row, String number) {
        // Side effect: each call for groupIdx may advance the counter, so it must run exactly once
        // per row, in row order. For example, pids 0, 5, 5, 0 yield 1, 1, 1, 2.
        if ("groupIdx".equals(number)) {
            Long pid = row.getLong("pid");
            if (pid == 0) {
                groupIdx++;
            }
            return String.valueOf(groupIdx);
        } else if ("bizdc".equals(number) || "dc".equals(number)) {
            // bizdc reads its own field, while dc reads vchdc; both are turned into a name through
            // AmountDataTypeEnum.
            Integer bizDc = row.getInteger("dc".equals(number) ? "vchdc" : number);
            if (bizDc != null) {
                return AmountDataTypeEnum.getName(bizDc);
            } else {
                return "";
            }
        } else if ("acctnum".equals(number)) {
            String acctId = row.getString("account");
            String acctName = "";
            // Accounts not loaded in getAcctNameMap show as blank.
            if (acctNameMap.containsKey(acctId)) {
                acctName = acctNameMap.get(acctId);
            }
            return acctName;
        } else if ("billentity".equals(number)) {
            // 获取单据名称
            String entityKey = row.getString("billentity");
            // Bill types missing from entityNameMap show their raw entity key.
            String entityName = entityKey;
            if (entityNameMap.containsKey(entityKey)) {
                entityName = entityNameMap.get(entityKey);
            }
            return entityName;
        } else if ("billorg".equalsIgnoreCase(number)) {
            // 获取单据组织
            Long orgId = row.getLong(number);
            if (orgId == null || orgId == 0) {
                return "";
            }
            // Orgs missing from billOrgMap return the raw id as text.
            DynamicObject org = billOrgMap.get(orgId);
            if (org == null) {
                return String.valueOf(orgId);
            }
            String orgNum = org.getString("number");
            String orgName = org.getString("name");
            // Shown as "number name".
            return orgNum + " " + orgName;
        } else if ("billassist".equals(number)) {
            Map<String, Map<String, String>> baseDataName = paramModel.getBaseDataName();
            Map<String, String> baseDataTypeName = paramModel.getBaseDataTypeName();

            Long billId = row.getLong("billid");
            // Rows without a bill id get no assist text at all.
            if (billId == null || billId == 0) {
                return "";
            }

            StringBuilder tmpVal = new StringBuilder();
            // Produces one "type:name;" segment per assist, in HashMap iteration order. An assist
            // id of 0 or none gives ":;".
            for (Map.Entry<Integer, String> assistEntry : bizIndexAssistMap.entrySet()) {
                Integer idx = assistEntry.getKey(); // 1
                String assistKey = assistEntry.getValue(); // material

                Long assistId = row.getLong("assist" + idx + "_app"); // assist1_app
                String assistShowName = "";
                String typeName = "";
                if (assistId == null || assistId == 0) {
                    assistShowName = "";
                    typeName = "";
                } else {
                    Map<String, String> assistIdMap = baseDataName.get(assistKey);
                    assistShowName = assistIdMap.get(String.valueOf(assistId));
                    typeName = baseDataTypeName.get(assistKey);
                }

                tmpVal.append(typeName).append(":").append(assistShowName).append(";");
            }
            return tmpVal.toString();
        } else if ("vchno".equals(number)) {
            String rptvchno = row.getString("rptvchno");
            if (StringUtils.isEmpty(rptvchno)) {
                return "";
            }
            // A voucher number that already contains a space is returned as is; otherwise it is
            // prefixed with the voucher type name looked up by rptvchid.
            if (rptvchno.contains(" ")) {
                return rptvchno;
            }
            Long vouchertype = row.getLong("rptvchid");
            String typeName = vchTypeName.get(vouchertype);

            return typeName + " " + rptvchno;
        }

        // All other fields are returned raw; handleRow renders only String and BigDecimal values.
        return row.get(number);
    }

    /**
     * 获取科目名称缓存
     *
     * @param paramModel
     */
    private void getAcctNameMap(ReconciliationParamModel paramModel) {
        Set<Long> acctIds = paramModel.getAccountIds();
        // With no account ids, acctNameMap stays empty and every account cell is blank.
        if (acctIds.size() > 0) {
            // 科目
            Set<Long> acctMasterSet = new HashSet<Long>(12);
            // Only the first element of the org id array is used to resolve the detail accounts;
            // the master ids collected into acctMasterSet drive the next lookup.
            ReconciliationUtil.getDetailAccountId(paramModel.getOrgIds().toArray(new Long[0])[0],
                    paramModel.getAccountTable(), paramModel.getPeriodId(), acctIds, new HashSet<Long>(12),
                    acctMasterSet);
            Set<Long> accountIdSet = ReconciliationUtil.getAccountIdByMasterId(acctMasterSet);

            QFilter accountIdFilter = new QFilter("id", "in", accountIdSet);
            DataSet accountDataSet = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(),
                    "bd_accountview", "id,number,name", new QFilter[]{accountIdFilter}, "");
            while (accountDataSet.hasNext()) {
                Row row = accountDataSet.next();
                // Keyed by the id as text, matching the row.getString("account") lookup in
                // getValue.
                acctNameMap.put(row.getString("id"), row.getString("number") + "," + row.getString("name"));
            }
            accountDataSet.close();
        }
    }

    private void setTableHead(SXSSFSheet sheet) {
        // The merges below use fixed rows 0 and 1, so this must run while currentSheetRow is 0.
        SXSSFRow row = sheet.createRow(currentSheetRow++);
        SXSSFRow row1 = sheet.createRow(currentSheetRow++);
        int[] cellRange = null;
        for (int i = 0, len = EXPORT_FIELD_LIST.length; i < len; i++) {
            String number = EXPORT_FIELD_LIST[i];
            DynamicProperty property = (DynamicProperty) propertyCol.get(number);
            SXSSFCell cell = row.createCell(i);

            switch (number) {
                case "groupIdx":
                    cell.setCellValue(new XSSFRichTextString(ResManager.loadKDString("批次号",
                            "ReconciliationAssistDetailExportUtil_3", "fi-frm-formplugin")));
                    // The batch-number header spans both header rows of its column.
                    CellRangeAddress cellRange0 = new CellRangeAddress(0, 1, i, i);
                    sheet.addMergedRegion(cellRange0);
                    break;
                case "billorg":
                    cell.setCellValue(new XSSFRichTextString(ResManager.loadKDString("业务单据",
                            "ReconciliationAssistDetailExportUtil_1", "fi-frm-formplugin")));
                    // Row 0 gets a group label spanning columns i to i+5, and each member column's
                    // property name goes in row 1 below it.
                    cellRange = new int[]{i, i + 5};
                    cellRange0 = new CellRangeAddress(0, 0, cellRange[0], cellRange[1]);
                    sheet.addMergedRegion(cellRange0);
                    break;
                case "acctnum":
                    cell.setCellValue(new XSSFRichTextString(ResManager.loadKDString("凭证",
                            "ReconciliationAssistDetailExportUtil_2", "fi-frm-formplugin")));
                    cellRange = new int[]{i, i + 3};
                    CellRangeAddress cellRange1 = new CellRangeAddress(0, 0,
                            cellRange[0], cellRange[1]);
                    sheet.addMergedRegion(cellRange1);
                    break;
            }

            if (property != null) {
                LocaleString name = property.getDisplayName();
                // Columns past the last group's end (indexes 11 to 13) put their name in row 0,
                // merged down over row 1. A column whose property is missing gets no name.
                if (cellRange != null && i > cellRange[1]) {
                    cell.setCellValue(name.getLocaleValue());
                    CellRangeAddress cellRange3 = new CellRangeAddress(0, 1, i, i);
                    sheet.addMergedRegion(cellRange3);
                } else {
                    SXSSFCell cell1 = row1.createCell(i);
                    cell1.setCellValue(name.getLocaleValue());
                }
            }
            // Only row 0 cells get the style; the row 1 cells are left unstyled.
            cell.setCellStyle(style); // 样式
        }
    }

    private CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
        CellStyle headColumnStyle = wb.createCellStyle();
        if (headColumnStyle == null) {
            // 在给单元格设置样式之前，必须先调用工作簿的createCellStyle方法创建一个样式。
            headColumnStyle = wb.createCellStyle();
            // 样式边框色 BorderStyle.THIN 表示绘制框线所用的线条类型-细线
            headColumnStyle.setBorderBottom(BorderStyle.THIN);
            headColumnStyle.setBorderTop(BorderStyle.THIN);
            headColumnStyle.setBorderLeft(BorderStyle.THIN);
            headColumnStyle.setBorderRight(BorderStyle.THIN);
            headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            // 设置在垂直方向上对齐电子表格单元格中文本的方法
            headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            // 设置对齐电子表格单元格中文本的方法
            headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
            // hidden 决定是否隐藏单元格
            headColumnStyle.setHidden(false);
        }
        return headColumnStyle;
    }
}
