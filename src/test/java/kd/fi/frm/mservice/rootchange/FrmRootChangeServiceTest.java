/*
 * Sends the base_orgchange_resetroot event for change record 7 and subscription 5 through
 * HostRunner's "event" entry, changing only the synviews list. It then checks the status of the
 * returned OrgChangeCheckReport and the ai_reconciliation_scheme and bd_assigndata rows that the
 * transfer leaves.
 */
package kd.fi.frm.mservice.rootchange;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import host.HostRunner;
import kd.bos.org.model.OrgChangeCheckReport;

public class FrmRootChangeServiceTest {

    @BeforeClass
    public static void loadFixture() throws Exception {
        HostRunner.load(new String(Files.readAllBytes(Paths.get("stubs/demo-fixture.json")), StandardCharsets.UTF_8));
    }

    private static OrgChangeCheckReport transfer(String views) throws Exception {
        // The views text is put into the JSON as it is, so callers pass a JSON array literal.
        return (OrgChangeCheckReport) HostRunner.run("event", Arrays.asList("base_orgchange_resetroot",
                "{\"subscription_id\":5,\"base_orgchange_resetroot\":{\"changerecordid\":\"7\",\"synviews\":" + views + "}}"));
    }

    @Test
    public void transferMovesRightsOfStrategyOneAndSix() throws Exception {
        // No views pass at once; a view that is not a map warns and moves nothing.
        assertEquals("P", transfer("[]").getCheckStatus());
        // A view given as the number 5 instead of a map returns W and leaves bd_assigndata empty.
        assertEquals("W", transfer("[5]").getCheckStatus());
        assertEquals("", HostRunner.show("entity:bd_assigndata"));

        OrgChangeCheckReport report = transfer("[{\"oldrootid\":1,\"newrootid\":2},{\"oldrootid\":3,\"newrootid\":2}]");
        assertEquals("P", report.getCheckStatus());
        assertEquals(Long.valueOf(7), report.getChangeRecordId());
        assertEquals(Long.valueOf(5), report.getEventId());
        String schemes = HostRunner.show("entity:ai_reconciliation_scheme");
        // The regex turns each scheme row into "id createorg useorg"; views map old roots 1 and 3
        // to root 2, and scheme 103 stays at 1.
        assertEquals("101 2 2|102 2 2|103 1 1|104 2 2", schemes.replaceAll(
                "\\{\"id\":(\\d+),[^}]*\"createorg\":(\\d+),\"useorg\":(\\d+)[^}]*}", "$1 $2 $3").replace('\n', '|'));
        // Only strategy 1 is assigned back to the old root.
        String assigned = HostRunner.show("entity:bd_assigndata");
        // Each assignment row is reduced to "dataid orgid": scheme 101 goes to org 1 and scheme
        // 104 to org 3.
        assertEquals("101 1|104 3", assigned.replaceAll("\\{[^}]*\"dataid\":(\\d+),\"orgid\":(\\d+)[^}]*}", "$1 $2")
                .replace('\n', '|'));
    }
}
