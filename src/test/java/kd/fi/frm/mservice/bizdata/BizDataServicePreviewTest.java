/*
 * Drives the bill preview through HostRunner's "preview" entry with a bill entity, an amount
 * expression and a JSON param built from PARAM. The preview comes back as columns, each named by
 * its property path joined with "·" and carrying a display name, plus rows of values. preview()
 * prints the result and masks dates, because their text depends on the JVM's zone. One test loads
 * extra metadata so that two fields share a display name, and another checks that an unknown
 * property throws.
 */
package kd.fi.frm.mservice.bizdata;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import host.HostRunner;
import kd.bos.exception.KDException;

public class BizDataServicePreviewTest {

    /**
     * The first %s becomes the bill property mapped to dimension "1.bd_customer". The second %s is
     * appended inside the outer object, so callers pass a string starting with a comma to add
     * top-level keys such as filter or top.
     */
    private static final String PARAM = "{\"param\":{\"appNumber\":\"ar\",\"periodid\":202403,\"bizOrgField\":\"org\","
            + "\"sourceConfig\":{\"type\":\"Debit\",\"bizDateField\":\"bizdate\",\"dimPropMap\":{\"1.bd_customer\":\"%s\"}}},"
            + "\"model\":{\"bizOrgIds\":[1]}%s}";

    @BeforeClass
    public static void loadFixtures() throws Exception {
        // The demo fixture is loaded first and the preview fixture on top of it, so the preview
        // data can add to or override demo rows.
        for (String f : new String[]{"stubs/demo-fixture.json", "stubs/preview-fixture.json"}) {
            HostRunner.load(new String(Files.readAllBytes(Paths.get(f)), StandardCharsets.UTF_8));
        }
    }

    /** The printed preview, with dates (Date.toString, in the JVM's zone) as "D". */
    static String preview(String amount, String dimProp, String more) throws Exception {
        // The regex matches a quoted value shaped like Date.toString, e.g. "Tue Mar 05 ...", and
        // replaces the quotes as well, so dates appear as a bare D.
        return HostRunner.format(HostRunner.run("preview", Arrays.asList("ar_busbill", amount, String.format(PARAM, dimProp, more))))
                .replaceAll("\"\\w{3} \\w{3} \\d\\d [^\"]*\"", "D");
    }

    @Test
    public void previewListsColumnsAndRowsOfTheBills() throws Exception {
        // The expression "amount - tax" brings both entry fields in as columns, entryentity·amount
        // and entryentity·tax.
        String all = preview("amount - tax", "customer", "");
        // the rule's filter fields, the amount's entry fields and the dimension's base data, with display names
        assertTrue(all, all.startsWith("{\"columns\":[{\"name\":\"id\",\"displayName\":\"id\"},{\"name\":\"billno\",\"displayName\":\"单据编号\"},"
                + "{\"name\":\"org·id\",\"displayName\":\"业务组织.id\"}"));
        assertTrue(all, all.contains("{\"name\":\"bizdate\",\"displayName\":\"业务日期\"},{\"name\":\"billstatus\",\"displayName\":\"单据状态\"},"
                + "{\"name\":\"entryentity·amount\",\"displayName\":\"明细.金额\"},{\"name\":\"entryentity·tax\",\"displayName\":\"明细.税额\"},"
                + "{\"name\":\"customer·id\",\"displayName\":\"客户.id\"},{\"name\":\"customer·number\",\"displayName\":\"客户.编码\"},"
                + "{\"name\":\"customer·name\",\"displayName\":\"客户.名称\"}]"));
        // March bills of org 1, one row per entry row
        assertTrue(all, all.endsWith("\"rows\":[[1,1,\"9001\",\"AR-001\",\"1\",\"root-old\",\"旧根组织\",D,\"C\",\"100.0\",\"13.0\",\"501\",\"C001\",\"客户甲\"],"
                + "[2,2,\"9001\",\"AR-001\",\"1\",\"root-old\",\"旧根组织\",D,\"C\",\"200.0\",\"26.0\",\"501\",\"C001\",\"客户甲\"],"
                + "[3,3,\"9002\",\"AR-002\",\"1\",\"root-old\",\"旧根组织\",D,\"C\",\"50.5\",\"6.57\",\"502\",\"C002\",\"客户乙\"]]}"));

        // the form's filter replaces the rule's; top limits the rows
        String c001 = preview("amount", "customer.group", ",\"filter\":\"customer.number = 'C001'\",\"top\":2");
        // A dimension path of customer.group produces a three-part column name; its last display
        // part stays as the raw "number".
        assertTrue(c001, c001.contains("{\"name\":\"customer·group·number\",\"displayName\":\"客户.客户分类.number\"}"));
        assertTrue(c001, c001.endsWith("\"rows\":[[1,1,\"9000\",\"AR-000\",\"1\",\"root-old\",\"旧根组织\",D,\"C\",\"350.5\",\"62\",\"G11\",\"华东\"],"
                + "[2,2,\"9001\",\"AR-001\",\"1\",\"root-old\",\"旧根组织\",D,\"C\",\"100.0\",\"62\",\"G11\",\"华东\"]]}"));
    }

    @Test
    public void twoFieldsWithTheSameDisplayNameKeepTheirOwnColumns() throws Exception {
        // ar_pvbill is given two basedata fields, customer and payer, that both refer to
        // bd_customer and both show as 客户.
        HostRunner.load("{\"metadata\":[{\"name\":\"ar_pvbill\",\"billNo\":\"billno\",\"fields\":{\"billno\":\"string\",\"billstatus\":\"string\","
                + "\"org\":{\"type\":\"basedata\",\"ref\":\"bos_org\"},\"bizdate\":\"date\",\"amount\":\"decimal\","
                + "\"customer\":{\"type\":\"basedata\",\"ref\":\"bd_customer\",\"displayName\":\"客户\"},"
                + "\"payer\":{\"type\":\"basedata\",\"ref\":\"bd_customer\",\"displayName\":\"客户\"}}}],\"entities\":{\"ar_pvbill\":[{\"id\":1,"
                + "\"billno\":\"P1\",\"billstatus\":\"C\",\"org\":1,\"bizdate\":\"2024-03-05\",\"amount\":10,\"customer\":501,\"payer\":502}]}}");
        // This dimProp closes the first map value and adds the entry "2.bd_customer":"payer", so
        // the map holds two dimensions.
        String all = HostRunner.format(HostRunner.run("preview", Arrays.asList("ar_pvbill", "amount", String.format(PARAM,
                "customer\",\"2.bd_customer\":\"payer", ""))));
        // both customer fields show as 客户, each over its own values
        assertTrue(all, all.contains("{\"name\":\"payer·id\",\"displayName\":\"客户.id\"},{\"name\":\"payer·number\",\"displayName\":\"客户.编码\"},"
                + "{\"name\":\"payer·name\",\"displayName\":\"客户.名称\"},{\"name\":\"customer·id\",\"displayName\":\"客户.id\"}"));
        // The row ends with payer's values (502) before customer's (501), in the same order as
        // their columns.
        assertTrue(all, all.endsWith("\"502\",\"C002\",\"客户乙\",\"501\",\"C001\",\"客户甲\"]]}"));
    }

    @Test
    public void aPropertyTheBillDoesNotHaveFails() throws Exception {
        try {
            preview("amount", "customer2", "");
            // fail() throws an AssertionError, which the catch below does not catch, so a preview
            // that returns fails the test.
            fail();
        } catch (KDException e) {
            assertTrue(e.getMessage(), e.getErrorCode().getMessage().contains(
                    "Property not found. billEntityType: ar_busbill, propertyName: customer2"));
        }
    }
}
