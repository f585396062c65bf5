package kd.fi.frm.mservice;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import host.HostRunner;

public class FrmRelationServiceImplTest {

    @BeforeClass
    public static void loadFixtures() throws Exception {
        for (String fixture : new String[]{"stubs/demo-fixture.json", "stubs/detail-fixture.json"}) {
            HostRunner.load(new String(Files.readAllBytes(Paths.get(fixture)), StandardCharsets.UTF_8));
        }
    }

    /** The relation rows of a FrmRelationService call, as the runner prints them (header dropped). */
    private static String relation(String billType, String billIds, String vchIds) throws Exception {
        String map = "{\"org\":1L,\"period\":202403L,\"billType\":\"" + billType + "\",\"billIds\":Set[" + billIds
                + "],\"vchIds\":Set[" + vchIds + "]}";
        return HostRunner.format(HostRunner.run("call", Arrays.asList("FrmRelationService", "getRelation", map)))
                .replaceFirst("^.*\n", "");
    }

    @Test
    public void billsGetTheVouchersTheTrackerRecorded() throws Exception {
        // 9003 has no voucher; 9001 made two
        assertEquals("ar_busbill\t201\t9001\nar_busbill\t202\t9002\nar_busbill\t204\t9001",
                relation("ar_busbill", "9001L,9002L,9003L", ""));
        // given vouchers narrow the pairs to them
        assertEquals("ar_busbill\t204\t9001", relation("ar_busbill", "9001L,9002L", "204L"));
    }

    @Test
    public void journalsTakeTheVouchersOfTheirSourceBills() throws Exception {
        // 7001's source bill 8001 made voucher 301; 7002's source bill 8002 came from 8100, which made 302
        assertEquals("cas_bankjournal\t301\t7001\ncas_bankjournal\t302\t7002",
                relation("cas_bankjournal", "7001L,7002L", ""));
        // where the org's journals make their own vouchers, the tracker holds the journal itself
        HostRunner.load("{\"entities\":{\"bos_sysparameter\":[{\"id\":950,\"org\":1,\"key\":\"journalgenvoucher\",\"value\":\"true\"}]}}");
        assertEquals("cas_bankjournal\t303\t7001", relation("cas_bankjournal", "7001L,7002L", ""));
    }
}
