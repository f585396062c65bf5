/*
 * Runs reconciliation for the "ar" app through the host runner and checks the consumer of
 * fi.frm.recon_special_rule messages. One test goes through ReconciliationService.execute, where
 * rule entries are sent as MQ messages and handled on the runner's broker thread. It then changes
 * a bill amount so that the rerun fails. The other two tests build messages by hand through
 * consume and check that a broken message is still acknowledged while its task ends in status "3".
 * All tests share the fixture and the store, so the tasks they insert use distinct ids.
 */
package kd.fi.frm.mservice.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.HostRunner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;

public class ReconSpecialRuleConsumerTest {
    /**
     * This is the JSON of the single argument to execute; the test expects the returned model to
     * carry "enableMq":true.
     */
    private static final String PARAM = "{\"appNumber\":\"ar\",\"orgId\":1,\"periodId\":202403,\"enableRuleMq\":true}";

    @BeforeClass
    public static void loadFixture() throws Exception {
        HostRunner.load(new String(Files.readAllBytes(Paths.get("stubs/demo-fixture.json")), StandardCharsets.UTF_8));
    }

    private static JSONObject lastTask() {
        // show prints one JSON row per line, so the last line is taken as the newest task.
        String[] tasks = HostRunner.show("entity:frm_task").split("\n");
        return JSONObject.parseObject(tasks[tasks.length - 1]);
    }

    /** Inserts running task ID, publishes the message to the consumer, checks it is acked and returns the task. */
    private static JSONObject consume(long id, Map<String, Object> message) throws Exception {
        // The consumer needs an existing task row with status "1" that it can update.
        Store.get().insert("frm_task", JSONObject.parseObject(
                "{\"id\":" + id + ",\"batchno\":\"B" + id + "\",\"org\":1,\"taskstatus\":\"1\",\"period\":202403}"));
        message.put("taskId", id);
        MQFactory.createSimplePublisher("fi", "fi.frm.recon_special_rule").publish(message);
        // The "mq" command delivers messages until none is left, and "[true]" means exactly one
        // delivery, which was acknowledged.
        Object acked = HostRunner.run("mq", Collections.emptyList());
        assertEquals("[true]", String.valueOf(((Map<?, ?>) acked).values()));
        // The regex keeps only the printed line whose JSON begins with this id.
        return JSONObject.parseObject(HostRunner.show("entity:frm_task").replaceAll("(?s).*(\\{\"id\":" + id + ",[^\n]*).*", "$1"));
    }

    @Test
    public void ruleEntriesAreReconciledByTheConsumer() throws Exception {
        Object model = HostRunner.run("call", Arrays.asList("ReconciliationService", "execute", PARAM));
        assertTrue(String.valueOf(model).contains("\"enableMq\":true"));
        JSONObject task = lastTask();
        assertEquals("Pass", task.getString("reconresult"));
        assertEquals("2", task.getString("taskstatus"));
        // Both rule entries were fetched by a consumer and left their cached result.
        String details = HostRunner.show("table:t_frm_task_detail");
        // This counts detail rows of rule entries 311 and 312 that are FINISHED and carry a
        // 36-character key; splitting with limit -1 yields one more piece than there are matches.
        assertEquals(2, details.split("\t(311|312)\tFINISHED\t[0-9a-f-]{36}\t2\t", -1).length - 1);

        // Setting the first entry of bill 9002 to 50 makes the two sides disagree.
        DynamicObject bill = Store.get().find("ar_busbill", 9002L);
        bill.getDynamicObjectCollection("entryentity").get(0).set("amount", new java.math.BigDecimal("50"));
        Store.get().save(bill);
        // The rerun may throw or return, but either way the newest task must read "fail".
        try {
            HostRunner.run("call", Arrays.asList("ReconciliationService", "execute", PARAM));
        } catch (KDBizException e) {
            assertEquals("2", e.getErrorCode().getCode());
        }
        assertEquals("fail", lastTask().getString("reconresult"));
    }

    @Test
    public void aMessageWithAMissingKeyIsAckedAndFailsTheTask() throws Exception {
        // Compared with the next test, this message has no onlyGlData, bizParam, bizConfig or
        // reconTab, which must yield the fixed error below.
        Map<String, Object> message = new HashMap<>();
        message.put("dataRuleId", 31L);
        message.put("reconAmountType", ReconAmountTypeEnum.DEBIT_CREDIT);
        message.put("reconParam", "{}");
        message.put("planDetailModel", "{\"id\":411}");
        JSONObject task = consume(77, message);
        assertEquals("3", task.getString("taskstatus"));
        assertEquals("参数传递异常，请重新发起对账", task.getString("error"));
    }

    @Test
    public void aFailingCategoryConversionIsAckedAndFailsTheTask() throws Exception {
        // a rule over material categories in a host that has no material category service
        Store.get().insert("frm_datarule", JSONObject.parseObject(
                "{\"id\":33,\"assistentry\":[{\"sourcenumber\":\"bd_materialcategory\"}]}"));
        Map<String, Object> message = new HashMap<>();
        message.put("dataRuleId", 33L);
        message.put("reconAmountType", ReconAmountTypeEnum.DEBIT_CREDIT);
        message.put("reconParam", "{}");
        // The serialised QFilter (id in 91) is quoted by toJSONString so it embeds as a JSON
        // string.
        message.put("planDetailModel", "{\"id\":411,\"bizFilterAssistMapList\":[{\"1.bd_materialcategory\":"
                + JSONObject.toJSONString(new QFilter("id", "in", Collections.singleton(91L)).toSerializedString()) + "}]}");
        message.put("onlyGlData", false);
        message.put("bizParam", "{}");
        message.put("bizConfig", "{\"ruleEntryId\":311}");
        message.put("reconTab", 1);
        JSONObject task = consume(78, message);
        assertEquals("3", task.getString("taskstatus"));
    }
}
