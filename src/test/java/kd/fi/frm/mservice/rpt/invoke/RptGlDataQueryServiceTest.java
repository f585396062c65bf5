package kd.fi.frm.mservice.rpt.invoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import host.HostRunner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.frm.mservice.rpt.RptApplyType;

public class RptGlDataQueryServiceTest {

    @BeforeClass
    public static void loadFixtures() throws Exception {
        for (String fixture : new String[]{"stubs/demo-fixture.json", "stubs/rpt-fixture.json"}) {
            HostRunner.load(new String(Files.readAllBytes(Paths.get(fixture)), StandardCharsets.UTF_8));
        }
    }

    /**
     * Reconciles ar for org 1 in 202403 and gives the plan entries that failed, e.g. "412". The first failing entry ends
     * the task, so an entry still running then stops without a result: only failures are certain.
     */
    private static String failedEntries() throws Exception {
        try {
            HostRunner.run("call", Arrays.asList("ReconciliationService", "execute", "{\"appNumber\":\"ar\",\"orgId\":1,\"periodId\":202403}"));
        } catch (KDBizException e) {
            assertEquals("2", e.getErrorCode().getCode());
        }
        String[] rows = HostRunner.show("table:t_frm_task_entry").split("\n");
        return Arrays.stream(rows, rows.length - 3, rows.length).map(r -> r.split("\t")).filter(c -> "fail".equals(c[4]))
                .map(c -> c[2]).sorted().collect(Collectors.joining(", "));
    }

    private static void set(String entity, long id, String field, Object value) {
        DynamicObject row = Store.get().find(entity, id);
        row.set(field, value);
        Store.get().save(row);
    }

    /** Sets plugindisable of the GL report config's plugin row for an apply type. */
    private static void disablePlugin(String applyType, boolean disable) {
        DynamicObject cfg = Store.get().find("frm_rpt_app", 51L);
        cfg.getDynamicObjectCollection("pluginentry").stream().filter(r -> applyType.equals(r.getString("applytype")))
                .forEach(r -> r.set("plugindisable", disable));
        Store.get().save(cfg);
    }

    @Test
    public void accountAndAssistEntriesReconcileAgainstTheReportService() throws Exception {
        assertEquals("", failedEntries());
        // customer 502's balance booked on customer 501: account totals still agree, the assist summaries do not
        set("gl_balance", 3, "assgrp", 601L);
        try {
            assertTrue(failedEntries().matches("412|413|412, 413"));
        } finally {
            set("gl_balance", 3, "assgrp", 602L);
        }
    }

    @Test
    public void withoutAnEnabledReferencedConfigTheLedgerIsReadDirectly() throws Exception {
        disablePlugin(RptApplyType.GL_ACCTSUMMARY.getVal(), true);
        try {
            // a config with no enabled plugin row for the apply type gives no ledger figures: no fallback
            assertEquals("411", failedEntries());
            set("frm_rpt_app", 52, "refglapp", 100000L);
            assertEquals("", failedEntries());
            set("frm_rpt_app", 52, "refglapp", 51L);
            set("frm_rpt_app", 51, "enable", false);
            assertEquals("", failedEntries());
        } finally {
            set("frm_rpt_app", 52, "refglapp", 51L);
            set("frm_rpt_app", 51, "enable", true);
            disablePlugin(RptApplyType.GL_ACCTSUMMARY.getVal(), false);
        }
    }
}
