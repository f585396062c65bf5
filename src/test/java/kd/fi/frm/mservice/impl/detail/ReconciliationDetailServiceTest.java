package kd.fi.frm.mservice.impl.detail;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import host.HostRunner;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.DetailDataTypeEnum;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;

public class ReconciliationDetailServiceTest {
    private static final String MODEL = "{\"taskInfo\":{\"id\":950,\"batchNo\":\"D950\",\"orgId\":1,\"appId\":\"AR01\"},"
            + "\"appIds\":[\"AR01\"],\"orgIds\":[1],\"bizOrgIds\":[1],\"planDetailId\":411,\"currency\":1,\"localCurrency\":true,"
            + "\"detailTypeEnum\":\"STATUS\",\"assistTypeEnum\":\"Acct\"}";
    private static final String ENTRY = "{\"id\":411,\"appId\":\"AR01\",\"acctOrgID\":1,\"acctBookTypeID\":1,"
            + "\"accountTableId\":1,\"periodid\":202403,\"currency\":1,\"accountIds\":[1001],\"export\":true";

    @BeforeClass
    public static void loadFixtures() throws Exception {
        for (String fixture : new String[]{"stubs/demo-fixture.json", "stubs/detail-fixture.json", "stubs/dapdetail-fixture.json"}) {
            HostRunner.load(new String(Files.readAllBytes(Paths.get(fixture)), StandardCharsets.UTF_8));
        }
    }

    /** What the form does: a fresh running task, the detail run, then the export data of its rows. */
    private static List<String> export(String flags) throws Exception {
        for (DetailDataTypeEnum type : DetailDataTypeEnum.values()) {
            AppCacheHelper.removeAll("950" + type.getValue());
        }
        TaskInfo task = TaskDao.getTaskInfo(950);
        task.setTaskStatus(TaskStatusEnum.DOING);
        AppCacheHelper.putTaskCache("D950", "950", SerializationUtils.serializeToBase64(task));
        HostRunner.run("form", Arrays.asList(ReconciliationDetailService.class.getName(),
                "[" + MODEL + "," + ENTRY + flags + "}]", "execute"));
        DataSet rows = (DataSet) HostRunner.run("form", Arrays.asList("kd.fi.frm.mservice.gldata.DetailDataFormat",
                "static", "getExportDataSet", "false", "950", "D950", "41", MODEL, "true"));
        List<String> texts = new ArrayList<>();
        // nothing cached gives no data set
        for (Row r : rows == null ? Collections.<Row>emptyList() : rows) {
            texts.add(r.getString("billno") + "|" + r.getString("vchno") + "|" + r.getBigDecimal("diff").stripTrailingZeros().toPlainString());
        }
        Collections.sort(texts);
        return texts;
    }

    @Test
    public void billsAndJournalsPairByTrackerAndCasAndTheRepairSetsAsideAgreeingGroups() throws Exception {
        // billno|vchno|diff; AR-00x by the tracker, CJ-1 (45 against 0011) and CJ-2 (by its source bill's upstream
        // bill) through CAS, each journal once; 0003 has no bill; CJ-3 + CJ-4 (source bill 8203) and 0013 + 0014
        // (its upstream bill, debit against the credit rule) stay apart, 50 each
        List<String> apart = Arrays.asList("CJ-3|null|20", "CJ-4|null|30", "null|记 0013|-25", "null|记 0014|-25");
        List<String> rows = Arrays.asList("AR-001|记 0001|0", "AR-001|记 0004|0", "AR-002|null|6.57", "AR-002|记 0002|0.5",
                "AR-003|null|10.4", "AR-003|null|80", "AR-004|null|0", "AR-004|null|5.2", "AR-005|null|0", "AR-005|null|3.25",
                "CJ-1|记 0011|0", "CJ-2|记 0012|2", "null|记 0003|-20", "null|记 0008|5");
        List<String> all = new ArrayList<>(rows);
        all.addAll(apart);
        Collections.sort(all);
        assertEquals(all, export(""));
        // relating the hand rows: the group's credit journals and debit vouchers do not agree, so the repair leaves it
        assertEquals(all, export(",\"relation\":true"));
        assertEquals(TaskStatusEnum.FINISHED, TaskDao.getTaskInfo(950).getTaskStatus());
    }

    @Test
    public void theRepairSetsAsideAManyToManyGroupOfOneDirection() throws Exception {
        // the journals relate by vouchers of their own (none), so 0013 and 0014, made credit, stay hand rows too
        String variant = "{\"entities\":{\"bos_sysparameter\":[{\"id\":9901,\"key\":\"journalgenvoucher\",\"org\":1,"
                + "\"value\":\"%s\"}],\"gl_voucher\":[%s,%s]}}";
        String vch = "{\"id\":2%s,\"billno\":\"00%1$s\",\"billstatus\":\"C\",\"org\":1,\"booktype\":1,\"period\":202403,"
                + "\"vouchertype\":1,\"sourcebilltype\":\"ar_finarbill\",\"entries\":[{\"eorg\":1,\"eperiod\":202403,"
                + "\"account\":1003,\"currency\":1,\"entrydc\":\"%s\",\"debitlocal\":%s,\"creditlocal\":%s,\"debitori\":%3$s,"
                + "\"creditori\":%4$s}]}";
        HostRunner.load(String.format(variant, true, String.format(vch, 13, -1, 0, 25), String.format(vch, 14, -1, 0, 25)));
        try {
            List<String> apart = export("");
            apart.removeAll(export(",\"relation\":true"));
            assertEquals(Arrays.asList("CJ-3|null|20", "CJ-4|null|30", "null|记 0013|-25", "null|记 0014|-25"), apart);
        } finally {
            HostRunner.load(String.format(variant, false, String.format(vch, 13, 1, 25, 0), String.format(vch, 14, 1, 25, 0)));
        }
    }

    @Test
    public void aBudgetOvershotByAGroupShowsNoHandVouchers() throws Exception {
        // a group of two bills shown with two rows left takes three, so the task's row budget stands at -1
        AppCacheHelper.updateDetailRestCount("950", 1000, -1);
        try {
            // a view, not an export (the later key wins): nothing more is shown
            assertEquals(Collections.emptyList(), export(",\"export\":false"));
        } finally {
            AppCache.get("frm").remove("detailrest.950");
        }
    }
}
