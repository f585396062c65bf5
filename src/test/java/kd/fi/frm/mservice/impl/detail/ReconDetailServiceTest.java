/*
 * Runs ReconDetailService as a form over task 950 and plan entry 411, then reads what it left
 * behind. The rows come from an Algo cache data set, the summary from the last entry of a JSON
 * list in the frm app cache, and the export from an xlsx whose path is cached for the task.
 * detail() stores task 950 in the cache again as DOING before each run. rows(), summery() and
 * sheet() therefore see only the latest run.
 */
package kd.fi.frm.mservice.impl.detail;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.util.DefaultTempFileCreationStrategy;
import org.apache.poi.util.TempFile;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.HostRunner;
import kd.bos.algo.Algo;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.model.ReconDiffSummeryModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;

public class ReconDetailServiceTest {
    /**
     * The taskInfo id and batchNo (950, D950) are the same keys that detail() and the readers use
     * for the cache.
     */
    private static final String MODEL = "{\"taskInfo\":{\"id\":950,\"batchNo\":\"D950\",\"orgId\":1,\"appId\":\"AR01\"},"
            + "\"appIds\":[\"AR01\"],\"bizOrgIds\":[1],\"localCurrency\":true,\"detailTypeEnum\":\"STATUS\","
            + "\"assistTypeEnum\":\"Acct\"}";
    // plan entry 411 (account 1122 of org 1) in period 202403
    private static final String ENTRY = "{\"id\":411,\"appId\":\"AR01\",\"acctOrgID\":1,\"acctBookTypeID\":1,"
            + "\"accountTableId\":1,\"periodid\":202403,\"currency\":1,\"accountIds\":[1001]";
    // billno|vchid|diff of each row, "+" marking the rows of a group; 9001 agrees with 201 and 204 and gives
    // no row, 205 reversed by 206 and the unaudited 207 are left out
    private static final List<String> ROWS = Arrays.asList("AR-003||80", "AR-002|202|0.5", "|208|5", "+AR-004||0",
            "+AR-005||0", "AR-003||10.4", "AR-002||6.57", "AR-004||5.2", "AR-005||3.25", "|203|-20");

    @BeforeClass
    public static void loadFixtures() throws Exception {
        for (String fixture : new String[]{"stubs/demo-fixture.json", "stubs/detail-fixture.json"}) {
            HostRunner.load(new String(Files.readAllBytes(Paths.get(fixture)), StandardCharsets.UTF_8));
        }
    }

    /** What the detail form does: puts its task in the cache as running, then runs the service. */
    private static void detail(String flags) throws Exception {
        // The task is reloaded and set to DOING on every run, so each run starts from a running
        // task whatever the previous run left.
        TaskInfo task = TaskDao.getTaskInfo(950);
        task.setTaskStatus(TaskStatusEnum.DOING);
        AppCacheHelper.putTaskCache("D950", "950", SerializationUtils.serializeToBase64(task));
        // The form gets the service class, a JSON array holding the model and the entry, and the
        // method name to call.
        HostRunner.run("form", Arrays.asList("kd.fi.frm.mservice.impl.detail.ReconDetailService",
                "[" + MODEL + "," + ENTRY + flags + "}]", "execute"));
    }

    private static List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        // The cached data set is rebuilt with a fresh Algo context and copied into a list, so it
        // can be walked more than once.
        Algo.getCacheDataSet(AppCacheHelper.getTaskCache("D950.detail.row", "950"))
                .toDataSet(Algo.create("test"), false).forEach(rows::add);
        return rows;
    }

    private static List<String> texts(List<Row> rows) {
        return rows.stream().map(ReconDetailServiceTest::text).collect(Collectors.toList());
    }

    private static String text(Row r) {
        // pid 0 marks a group head or a single row; any other row belongs to a group and is
        // prefixed with "+".
        return (r.getLong("pid") == 0 ? "" : "+") + r.getString("billno") + "|" + r.getString("vchid") + "|"
                + amt(r.getBigDecimal("diff"));
    }

    private static String amt(BigDecimal amount) {
        // Stripping trailing zeros makes equal amounts print the same, e.g. 80.00 gives "80" and
        // 0.50 gives "0.5"; toPlainString keeps 1E+2 as "100".
        return amount.stripTrailingZeros().toPlainString();
    }

    private static ReconDiffSummeryModel summery() {
        List<?> list = AppCache.get("frm").get("950.detail.summery", List.class);
        // Each summary is stored as a JSON string, and the last one in the list is the newest.
        return JSON.parseObject((String) list.get(list.size() - 1), ReconDiffSummeryModel.class);
    }

    /** billno|vchno|diff of the data rows of the exported sheet. */
    private static List<String> sheet() throws Exception {
        DataFormatter f = new DataFormatter();
        List<String> rows = new ArrayList<>();
        String url = AppCacheHelper.getTaskCache("D950", "950.detail.export");
        try (Workbook wb = WorkbookFactory.create(new File(url))) {
            Sheet sheet = wb.getSheetAt(0);
            // The loop starts at index 2, skipping the sheet's first two rows; columns 3, 8 and 13
            // hold billno, vchno and diff.
            for (int i = 2; i <= sheet.getLastRowNum(); i++) {
                org.apache.poi.ss.usermodel.Row r = sheet.getRow(i);
                // DataFormatter returns the cell as it is displayed, so amounts keep two decimals,
                // e.g. "80.00".
                rows.add(f.formatCellValue(r.getCell(3)) + "|" + f.formatCellValue(r.getCell(8)) + "|"
                        + f.formatCellValue(r.getCell(13)));
            }
        }
        return rows;
    }

    @Test
    public void rowsPairEachBillWithItsVouchersAndSumsAgree() throws Exception {
        detail("");
        List<Row> rows = rows();
        assertEquals(ROWS, texts(rows));
        // the summary adds up the group heads and single rows, by the bill's direction or else the voucher's
        BigDecimal[] biz = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        BigDecimal[] gl = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        for (Row r : rows) {
            if (r.getLong("pid") == 0) {
                // A bizdc of -1 means the row has no bill direction, so the voucher's direction is
                // used instead.
                int dc = r.getInteger("bizdc") == -1 ? r.getInteger("vchdc") : r.getInteger("bizdc");
                biz[dc] = biz[dc].add(r.getBigDecimal("bizamt"));
                gl[dc] = gl[dc].add(r.getBigDecimal("glamt"));
            }
        }
        ReconDiffSummeryModel sum = summery();
        // The agreeing amounts 300 and 39 come from the fixture, because agreeing pairs produce no
        // rows to sum here.
        assertEquals(Arrays.asList(amt(biz[1]), amt(gl[1]), "300", amt(biz[2]), amt(gl[2]), "39"),
                Arrays.asList(amt(sum.getDebitBizDiffAmt()), amt(sum.getDebitGlDiffAmt()), amt(sum.getDebitEqualAmt()),
                        amt(sum.getCreditBizDiffAmt()), amt(sum.getCreditGlDiffAmt()), amt(sum.getCreditEqualAmt())));
    }

    @Test
    public void aDapPluginOfTheAppRelatesTheSameWay() throws Exception {
        // the app's DAP relation plugin is this service's FrmRelationService
        String plugin = "{\"entities\":{\"frm_rpt_app\":[{\"id\":960,\"appid\":\"AR01\",\"originsys\":100000,"
                + "\"enable\":%s,\"isgl\":false,\"pluginentry\":[{\"applytype\":\"3\",\"servicettype\":\"1\","
                + "\"servicename\":\"FrmRelationService\",\"methodname\":\"getRelation\",\"rettype\":\"3\"}]}]}}";
        // Enabling the app's plugin row must give the same rows; loading it again with false in
        // finally undoes the change for later tests.
        HostRunner.load(String.format(plugin, true));
        try {
            detail("");
            assertEquals(ROWS, texts(rows()));
        } finally {
            HostRunner.load(String.format(plugin, false));
        }
    }

    @Test
    public void aGroupMissingOnOneSideLosesNoRowOfTheNextGroup() throws Exception {
        // AR-002 with tax only: its group (voucher 202) has no debit bill, the next group AR-004 + AR-005 has two
        String bill = "{\"entities\":{\"ar_busbill\":[{\"id\":9002,\"billno\":\"AR-002\",\"billstatus\":\"C\","
                + "\"org\":1,\"bizdate\":\"2024-03-18\",\"customer\":502,\"currency\":1,"
                + "\"entryentity\":[{\"amount\":%s,\"tax\":6.57}]}]}}";
        // Loading bill 9002 with amount 0 leaves only its tax, so the group with voucher 202 has
        // no debit bill. The next group must still keep both of its rows, and the debit biz
        // difference drops to 145.
        HostRunner.load(String.format(bill, 0));
        try {
            detail("");
            assertEquals(Arrays.asList("AR-003||80", "|208|5", "+AR-004||0", "+AR-005||0"), texts(rows()).subList(0, 4));
            assertEquals("145", amt(summery().getDebitBizDiffAmt()));
        } finally {
            // 50.5 is the amount the preview fixture shows for AR-002, so loading it puts the bill
            // back.
            HostRunner.load(String.format(bill, 50.5));
        }
    }

    @Test
    public void showAllSumsPastTheRowLimit() throws Exception {
        // With a limit of 2, only two rows are cached and the summary gives 130.5; with showAll
        // the summary gives 195.5.
        System.setProperty("prop.fi.ai.recon.detaillimit", "2");
        try {
            detail("");
            assertEquals(2, rows().size());
            assertEquals("130.5", amt(summery().getDebitBizDiffAmt()));
            detail(",\"showAll\":true");
            assertEquals("195.5", amt(summery().getDebitBizDiffAmt()));
        } finally {
            System.clearProperty("prop.fi.ai.recon.detaillimit");
        }
    }

    @Test
    public void exportSavesTheRowsAsAnXlsx() throws Exception {
        detail(",\"export\":true");
        // The export shows voucher numbers instead of ids and two decimals; the group rows AR-004
        // and AR-005 have an empty diff cell.
        assertEquals(Arrays.asList("AR-003||80.00", "AR-002|记 0002|0.50", "|记 0008|5.00", "AR-004||", "AR-005||",
                "AR-003||10.40", "AR-002||6.57", "AR-004||5.20", "AR-005||3.25", "|记 0003|-20.00"), sheet());
        // with all rows shown the agreeing pairs are exported too
        detail(",\"export\":true,\"showAll\":true");
        List<String> all = sheet();
        // With showAll the export grows to 12 rows, including AR-001's agreeing pairs at index 1
        // and index 7.
        assertEquals(Arrays.asList(12, "AR-001|记 0001|0.00", "AR-001|记 0004|0.00"),
                Arrays.asList(all.size(), all.get(1), all.get(7)));
    }

    @Test
    public void exportLeavesNoTempFilesOfTheWorkbook() throws Exception {
        File dir = Files.createTempDirectory("export-poi").toFile();
        // POI's temp files are sent to a fresh directory so that any workbook temp file the export
        // leaves behind can be counted.
        TempFile.setTempFileCreationStrategy(new DefaultTempFileCreationStrategy(dir));
        try {
            detail(",\"export\":true");
            assertEquals(0, Files.walk(dir.toPath()).filter(Files::isRegularFile).count());
        } finally {
            // The default strategy is restored; dir.delete() removes the directory only if it is
            // empty.
            TempFile.setTempFileCreationStrategy(new DefaultTempFileCreationStrategy());
            dir.delete();
        }
    }
}
