/*
 * Runs the reconciliation service through HostRunner's "call" entry on a fixture that is loaded
 * once and shared by every test in the class. Tests edit single store rows with change() and put
 * the old value back in a finally block, so a failing assertion does not leave other tests with
 * edited data. code() turns a thrown KDBizException into a "code message" string, so an outcome
 * can be compared as plain text. lastTaskResult() reads the reconresult of the last frm_task row
 * shown, so it must be called right after the run it checks.
 */
package kd.fi.frm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import host.HostRunner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class ReconciliationServiceImplTest {

    @BeforeClass
    public static void loadFixture() throws Exception {
        // The fixture is read as UTF-8 because it holds Chinese display texts and messages.
        HostRunner.load(new String(Files.readAllBytes(Paths.get("stubs/demo-fixture.json")), StandardCharsets.UTF_8));
    }

    static Object reconcile(String param) throws Exception {
        // The param is passed as one JSON string to the service's execute method, and whatever
        // execute returns comes back unchanged.
        return HostRunner.run("call", Arrays.asList("ReconciliationService", "execute", param));
    }

    /** The result code of a reconciliation that throws, or "returned" when it returns. */
    static String code(String param) throws Exception {
        try {
            reconcile(param);
            return "returned";
        } catch (KDBizException e) {
            // For example, error code 2 with its message gives "2 对账不通过", which is the form the
            // assertions compare against.
            return e.getErrorCode().getCode() + " " + e.getErrorCode().getMessage();
        }
    }

    /** Sets one field of an entity row in the store, returning its old value. */
    static Object change(String entity, long id, String field, Object value) {
        DynamicObject row = Store.get().find(entity, id);
        // The old value is returned so the caller can restore it in a finally block.
        Object old = row.get(field);
        row.set(field, value);
        // Saving through the store is what makes the edited value visible to the service on its
        // next run.
        Store.get().save(row);
        return old;
    }

    private static String lastTaskResult() {
        String[] tasks = HostRunner.show("entity:frm_task").split("\n");
        // If the last line has no reconresult field, replaceAll finds no match and returns the
        // whole line, so the assertion fails and prints that row.
        return tasks[tasks.length - 1].replaceAll(".*\"reconresult\":\"(\\w+)\".*", "$1");
    }

    @Test
    public void periodCloseComparesBillsWithLedgerBalances() throws Exception {
        String model = (String) reconcile("{\"appNumber\":\"ar\",\"orgId\":1,\"periodId\":202403}");
        assertTrue(model, model.contains("\"periodId\":202403"));
        // The first run uses the untouched fixture, so the bills agree with the ledger and the
        // task passes.
        assertEquals("Pass", lastTaskResult());
        assertTrue(HostRunner.show("table:t_frm_task_entry").contains("\t411\tFINISHED\tPass"));

        // Raising balance 1's debitlocal to 350 makes the ledger differ from the bills, so the
        // same call throws code 2 and entry 411 is marked fail.
        Object old = change("gl_balance", 1, "debitlocal", new java.math.BigDecimal("350"));
        try {
            assertEquals("2 对账不通过", code("{\"appNumber\":\"ar\",\"orgId\":1,\"periodId\":202403}"));
            assertTrue(HostRunner.show("table:t_frm_task_entry").contains("\t411\tFINISHED\tfail"));
        } finally {
            change("gl_balance", 1, "debitlocal", old);
        }
    }

    @Test
    public void codesOfTheStepsBeforeReconciling() throws Exception {
        // The unknown app number "zz" is rejected with code 8 before the org or the book is looked
        // at.
        assertEquals("8 应用不存在，不支持对账", code("{\"appNumber\":\"zz\",\"orgId\":1,\"periodId\":202403}"));
        // Org 2 has no account book: without oriResult the task just finishes with noBook.
        assertNull(reconcile("{\"appNumber\":\"ar\",\"orgId\":2,\"periodId\":202403}"));
        assertEquals("noBook", lastTaskResult());
        // With oriResult set, the same missing-book case throws code 3 instead of ending quietly.
        assertEquals("3 未找到核算账簿", code("{\"appNumber\":\"ar\",\"orgId\":2,\"periodId\":202403,\"oriResult\":true}"));

        change("frm_reconciliation_scheme", 41, "enable", false);
        try {
            // With scheme 41 disabled, the call still returns without oriResult, but with
            // oriResult it throws code 8.
            assertEquals("returned", code("{\"appNumber\":\"ar\",\"orgId\":1,\"periodId\":202403}"));
            assertEquals("Pass", lastTaskResult());
            assertEquals("8 未找到可执行的对账方案", code("{\"appNumber\":\"ar\",\"orgId\":1,\"periodId\":202403,\"oriResult\":true}"));
        } finally {
            change("frm_reconciliation_scheme", 41, "enable", true);
        }

        DynamicObject rule = Store.get().find("frm_datarule", 31L);
        // Emptying amount_tag on rule 31's first entry breaks its amount formula; the message
        // starts with the rule's name, so only its ending is compared.
        rule.getDynamicObjectCollection("entryentity").get(0).set("amount_tag", "");
        Store.get().save(rule);
        try {
            assertTrue(code("{\"appNumber\":\"ar\",\"orgId\":1,\"periodId\":202403}").endsWith("的取数规则的金额取值公式不正确，请重新填写"));
        } finally {
            // The restore writes the literal "amount" instead of a saved old value, so this relies
            // on the fixture holding "amount" there.
            rule.getDynamicObjectCollection("entryentity").get(0).set("amount_tag", "amount");
            Store.get().save(rule);
        }
    }

    @Test
    public void initComparesOpeningBalances() throws Exception {
        // Init mode sends init instead of a periodId and compares opening balances; the untouched
        // fixture agrees.
        assertEquals("returned", code("{\"appNumber\":\"ar\",\"orgId\":1,\"init\":true,\"oriResult\":true}"));
        // Setting balance 2's beginlocal to 300 breaks the opening-balance match, so the call
        // throws code 2.
        Object old = change("gl_balance", 2, "beginlocal", new java.math.BigDecimal("300"));
        try {
            assertEquals("2 对账不通过", code("{\"appNumber\":\"ar\",\"orgId\":1,\"init\":true}"));
        } finally {
            change("gl_balance", 2, "beginlocal", old);
        }
        // Clearing isendinit on book 801 makes init mode throw code 8 before any comparison is
        // made.
        change("gl_accountbook", 801, "isendinit", false);
        try {
            assertEquals("8 核算账簿未完成初始化", code("{\"appNumber\":\"ar\",\"orgId\":1,\"init\":true}"));
        } finally {
            change("gl_accountbook", 801, "isendinit", true);
        }
    }

    @Test
    public void algoxFetchGivesTheSameOutcome() throws Exception {
        // The property switches how the data is fetched; it is cleared in finally so that later
        // tests use the default fetch path.
        System.setProperty("prop.fi.ai.recon.algox", "true");
        try {
            assertEquals("returned", code("{\"appNumber\":\"ar\",\"orgId\":1,\"periodId\":202403}"));
            // Setting creditlocal to 40 must fail here just as the debitlocal change does on the
            // default path.
            Object old = change("gl_balance", 1, "creditlocal", new java.math.BigDecimal("40"));
            try {
                assertEquals("2 对账不通过", code("{\"appNumber\":\"ar\",\"orgId\":1,\"periodId\":202403}"));
            } finally {
                change("gl_balance", 1, "creditlocal", old);
            }
        } finally {
            System.clearProperty("prop.fi.ai.recon.algox");
        }
    }
}
