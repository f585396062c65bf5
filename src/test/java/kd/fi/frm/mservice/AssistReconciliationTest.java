package kd.fi.frm.mservice;

import static kd.fi.frm.mservice.ReconciliationServiceImplTest.change;
import static kd.fi.frm.mservice.ReconciliationServiceImplTest.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.HostRunner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** Plan entries with assist dimensions (plan 41: 412 account + customer, 413 customer, 414 customer + project mapped from the department) and the cal rule over material categories (plan 42). */
public class AssistReconciliationTest {

    private static final String AR = "{\"appNumber\":\"ar\",\"orgId\":1,\"periodId\":202403}";

    @BeforeClass
    public static void loadFixtures() throws Exception {
        for (String fixture : new String[]{"stubs/demo-fixture.json", "stubs/assist-fixture.json"}) {
            HostRunner.load(new String(Files.readAllBytes(Paths.get(fixture)), StandardCharsets.UTF_8));
        }
    }

    /**
     * The result code of plan 41 run with that entry alone: once one entry of a status-only run finds a
     * difference the task is over, and entries still running stop without comparing.
     */
    private static String codeOfEntry(long entryId) throws Exception {
        DynamicObject plan = Store.get().find("frm_reconciliation_scheme", 41L);
        DynamicObject alone = Store.get().find("frm_reconciliation_scheme", 41L);
        alone.getDynamicObjectCollection("entryentity").removeIf(entry -> entry.getLong("id") != entryId);
        Store.get().save(alone);
        try {
            return code(AR);
        } finally {
            Store.get().save(plan);
        }
    }

    @Test
    public void assistTabsCompareBillsAndBalancesPerDimensionValue() throws Exception {
        assertEquals("returned", code(AR));
        // customer 502's balance booked on customer 501: the account total still agrees
        Object old = change("gl_assgrp", 2, "value", "{\"11\":501,\"12\":7101}");
        try {
            assertEquals("returned", codeOfEntry(411));
            assertEquals("2 对账不通过", codeOfEntry(412));
            assertEquals("2 对账不通过", codeOfEntry(413));
        } finally {
            change("gl_assgrp", 2, "value", old);
        }
    }

    @Test
    public void mappedRowsAddUpPerMappedValueAndAnUnmappedCombinationStaysApart() throws Exception {
        // both of customer 501's departments map to project 7101: their amounts meet the ledger's one row
        Object oldCustomer = change("ar_busbill", 9002, "customer", 501L);
        Object oldGroup = change("gl_assgrp", 2, "value", "{\"11\":501,\"12\":7101}");
        try {
            assertEquals("returned", code(AR));
        } finally {
            change("ar_busbill", 9002, "customer", oldCustomer);
            change("gl_assgrp", 2, "value", oldGroup);
        }
        DynamicObject mapping = Store.get().find("ai_asstdimmaptype", 81L);
        DynamicObjectCollection rows = mapping.getDynamicObjectCollection("entryentity");
        DynamicObject dept5 = rows.remove(1);
        Store.get().save(mapping);
        try {
            assertEquals("2 对账不通过", codeOfEntry(414));
        } finally {
            rows.add(dept5);
            Store.get().save(mapping);
        }
    }

    @Test
    public void materialCategoryRuleReconcilesTheCategorysMaterials() throws Exception {
        String cal = "{\"appNumber\":\"cal\",\"orgId\":1,\"periodId\":202403}";
        // material 603 (category 92) has a bill but no balance: the filter on category 91 leaves it out
        assertEquals("returned", code(cal));
        Object old = change("bd_material", 603, "group", 91L);
        try {
            assertEquals("2 对账不通过", code(cal));
        } finally {
            change("bd_material", 603, "group", old);
        }
    }

    /** Runs the app with the business-dimension filter of plan entry (plan, 0) keyed by a dimension without type prefix. */
    private static String codeWithUnprefixedFilter(String param, long planId, String dimension, long id) throws Exception {
        DynamicObject plan = Store.get().find("frm_reconciliation_scheme", planId);
        DynamicObject entry = plan.getDynamicObjectCollection("entryentity").get(0);
        Object old = entry.get("bizfilter");
        String idFilter = new QFilter("id", "in", Collections.singleton(id)).toSerializedString();
        entry.set("bizfilter", JSON.toJSONString(Collections.singletonList(Collections.singletonMap(dimension, idFilter))));
        Store.get().save(plan);
        try {
            return code(param);
        } finally {
            entry.set("bizfilter", old);
            Store.get().save(plan);
        }
    }

    @Test
    public void filterKeyWithoutTypePrefixIsTakenAsBasedata() throws Exception {
        // category 91 alone, as with "1.bd_materialcategory"; over MQ the consumer converts the filter the same way
        assertEquals("returned", codeWithUnprefixedFilter("{\"appNumber\":\"cal\",\"orgId\":1,\"periodId\":202403,\"enableRuleMq\":true}", 42L, "bd_materialcategory", 91L));
        // customer 501's bills alone no longer meet the account's balance
        assertEquals("2 对账不通过", codeWithUnprefixedFilter(AR, 41L, "bd_customer", 501L));
    }

    @Test
    public void eachMappingOfThePermissionReadsItsOwnFields() throws Exception {
        // a second mapping, region 7201 from customer 501, whose field has the same key as mapping 81's
        HostRunner.load("{\"entities\":{\"bd_customer\":[{\"id\":5,\"number\":\"C005\",\"name\":\"客户丙\",\"masterid\":5}],"
                + "\"ai_asstdimmaptype\":[{\"id\":82,\"number\":\"M-02\",\"name\":\"客户对应区域\",\"masterid\":82,\"createorg\":1,"
                + "\"asstactype\":12,\"fieldmapentry\":[{\"fieldkey\":\"f1\",\"entityid\":\"bd_customer\",\"datatype\":\"0\"}],"
                + "\"entryentity\":[{\"asstdataid\":7201,\"mapdata\":\"{\\\"f1\\\":\\\"501\\\"}\"}]}]}}");
        Map<String, Long> mapping = new HashMap<>();
        mapping.put("2.71", 81L);
        mapping.put("2.72", 82L);
        Map<String, Set<Long>> query = new HashMap<>();
        assertTrue(AssistMappingUtil.getAssistQueryMap(1L, mapping, null, "{\"2.71\":[7101],\"2.72\":[7201]}",
                Collections.emptyList(), query));
        assertEquals("{1.bd_customer=[501], 1.bos_adminorg=[4, 5]}", new TreeMap<>(query).toString());
    }
}
