/*
 * Loads the shared demo fixture once, runs the scheduled task registered as frm_taskentry_clean
 * through the host runner, and checks which rows of the task entry and detail tables remain.
 */
package kd.fi.frm.mservice.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import host.HostRunner;

public class FrmTaskEntryCleanTaskTest {

    @BeforeClass
    public static void loadFixture() throws Exception {
        HostRunner.load(new String(Files.readAllBytes(Paths.get("stubs/demo-fixture.json")), StandardCharsets.UTF_8));
    }

    @Test
    public void cleanRemovesRowsBegunBeforeTheCutOff() throws Exception {
        // A month that is not a number makes the task throw, and the table still holds all three
        // rows afterwards.
        assertThrows(NumberFormatException.class,
                () -> HostRunner.run("schedule", Arrays.asList("frm_taskentry_clean", "{\"month\":\"three\"}")));
        assertEquals(3, rows("t_frm_task_entry"));

        HostRunner.run("schedule", Arrays.asList("frm_taskentry_clean", "{\"month\":3}"));
        // The replaceAll keeps only the first column of each printed line, so this compares the
        // header and the ids that remain.
        assertEquals("fentryid\n3", HostRunner.show("table:t_frm_task_entry").replaceAll("\t.*", ""));
        // Details are cut by their own begin time: 22 began two months ago and stays.
        assertEquals("fdetailid\n22\n23", HostRunner.show("table:t_frm_task_detail").replaceAll("\t.*", ""));
    }

    private static int rows(String table) {
        // The first printed line is the header, so an empty table counts as 0.
        return HostRunner.show("table:" + table).split("\n").length - 1;
    }
}
