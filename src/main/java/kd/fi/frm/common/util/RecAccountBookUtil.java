/*
 * Finds the enabled accounting books in gl_accountbook that a reconciliation should use. It can
 * start from a registered business book, from link tables that map business books or business orgs
 * to accounting books, or from an org alone. Single-book lookups reduce the matching rows to one
 * code through toResult. Org lookups gather every matching book type into a caller-supplied set
 * through collectBookTypes. Link tables are read with plain SQL on the fi route by queryLinkedIds,
 * in either direction: business id to book id, or book id back to business ids, which
 * getAccountBookResultFromFRM uses to get the business ids to reconcile.
 */
package kd.fi.frm.common.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParam;

/**
 * 对账核算账簿查找：业务账簿、业务组织对应的总账核算账簿（gl_accountbook）及账簿类型
 */
public class RecAccountBookUtil {

    private static final Log logger = LogFactory.getLog(RecAccountBookUtil.class);

    private static final String ACCT_BOOK = "gl_accountbook";

    /** 新账簿模式：业务应用向总账登记业务账簿，业务账簿的组织和账簿类型即核算账簿的 */
    public static boolean isNewAccountBook() {
        // Each call reads the parameter through FaBillParamUtils; nothing is cached in this class.
        return FaBillParamUtils.getBooleanValue(0L, "frm_new_accountbook");
    }

    /**
     * App configs are keyed by app number. getAccountBookResultFromFRM falls back to the org
     * config map when an app has no entry here.
     */
    public static Map<String, AppBookConfig> getAppConfig() {
        return DapCache.getAppConfig();
    }

    public static Map<String, AppBookConfig> getOrgConfig() {
        return DapCache.getOrgConfig();
    }

    /**
     * 新账簿模式下按登记的业务账簿找核算账簿；未登记或未传业务账簿时返回 null
     */
    public static RecAccountBookResult checkNewAcctBooksTypeId(ReconciliationParam param, String appId) {
        // Both a registration for the app and a business book id are needed. Without either, null
        // is returned instead of a result code, so "not applicable" stays distinct from noBook.
        BookRegisterInfo info = BookRegisterService.queryByBizApp(param.getAppNumber());
        if (info == null || param.getBizBookId() == null) {
            return null;
        }
        logger.info("check new account book: app " + appId + ", biz book " + param.getBizBookId());
        // The registration supplies the business book entity and its org and book-type field
        // names. They are aliased to org and booktype so the reads below do not depend on each
        // app's field names.
        DynamicObject bizBook = QueryServiceHelper.queryOne(info.getBookEntity(),
                info.getOrgField() + " org," + info.getBookTypeField() + " booktype",
                new QFilter[]{new QFilter("id", "=", param.getBizBookId())});
        // A business book id that matches no row yields noBook through the empty collection, the
        // same as finding no accounting book.
        if (bizBook == null) {
            return toResult(new DynamicObjectCollection());
        }
        // An accounting book must match the business book's org and type and be enabled. toResult
        // gives Pass only for exactly one match; for example, two enabled books of that org and
        // type give notonly.
        return toResult(QueryServiceHelper.query(ACCT_BOOK, "org,bookstype", new QFilter[]{
                new QFilter("org", "=", bizBook.getLong("org")),
                new QFilter("bookstype", "=", bizBook.getLong("booktype")),
                new QFilter("enable", "=", Boolean.TRUE)}));
    }

    /**
     * 老配置：对应表中业务账簿（或业务组织）对应的启用核算账簿，须唯一；未传业务id时返回 null
     */
    public static RecAccountBookResult getAcctBookFromBiz(String tableName, Long bizId) {
        // Returns null, not noBook, when no table or id is given.
        if (tableName == null || bizId == null) {
            return null;
        }
        // The business id is mapped through column fid to linked accounting book ids. These are
        // then narrowed to enabled books and must come down to exactly one.
        Set<Long> bookIds = queryLinkedIds(tableName, "fid", "facctbookid", Collections.singleton(bizId));
        return toResult(QueryServiceHelper.query(ACCT_BOOK, "org,bookstype", new QFilter[]{
                new QFilter("id", "in", bookIds), new QFilter("enable", "=", Boolean.TRUE)}));
    }

    /**
     * 收集组织的核算账簿类型。不带对应表时返回 Pass，类型个数由调用方判断；
     * 带对应表时只取表中业务组织对应的账簿，表中没有时返回 noBook
     */
    public static RecAccountBookResult getAcctBook4Org(String tableName, Long bizOrgId, QFilter orgFilter,
                                                       QFilter enableFilter, Set<Long> acctBookTypeIds) {
        RecAccountBookResult result = new RecAccountBookResult();
        // Without a link table, every enabled book the org filter matches counts. Pass is set even
        // when no book is found, so the caller has to check the size of acctBookTypeIds.
        if (tableName == null) {
            result.setCode(ReconcilationResultEnum.Pass);
            collectBookTypes(result, new QFilter[]{orgFilter, enableFilter}, acctBookTypeIds);
            return result;
        }
        // With a link table, only books linked to bizOrgId count, and noBook is returned before
        // any book query when none are linked.
        Set<Long> bookIds = queryLinkedIds(tableName, "fid", "facctbookid", Collections.singleton(bizOrgId));
        if (bookIds.isEmpty()) {
            result.setCode(ReconcilationResultEnum.noBook);
            return result;
        }
        // On this path the code is left unset when linked books exist; only noBook is signalled.
        // The link ids narrow the caller's org and enable filters.
        collectBookTypes(result, new QFilter[]{orgFilter, enableFilter, new QFilter("id", "in", bookIds)}, acctBookTypeIds);
        return result;
    }

    /**
     * 兼容老配置：组织的业务账簿对应的核算账簿，收集其类型并取任一账簿的类型；没有对应账簿时返回 noBook
     */
    public static RecAccountBookResult getAcctBookByBizBook(String appNumber, Long orgId, QFilter orgFilter,
                                                            QFilter enableFilter, Set<Long> acctBookTypeIds) {
        RecAccountBookResult result = new RecAccountBookResult();
        // The app config supplies the business book entity, its org field and the link table.
        AppBookConfig config = getAppConfig().get(appNumber);
        Set<Long> bizBookIds = new HashSet<>(8);
        // Every business book of the org is collected and mapped through the link table in one
        // query. One linked accounting book among them is enough to avoid noBook.
        for (DynamicObject bizBook : QueryServiceHelper.query(config.bookEntity, "id",
                new QFilter[]{new QFilter(config.bookEntityOrgField, "=", orgId)})) {
            bizBookIds.add(bizBook.getLong("id"));
        }
        Set<Long> bookIds = queryLinkedIds(config.acctBookEnryTableName, "fid", "facctbookid", bizBookIds);
        if (bookIds.isEmpty()) {
            result.setCode(ReconcilationResultEnum.noBook);
            return result;
        }
        collectBookTypes(result, new QFilter[]{orgFilter, enableFilter, new QFilter("id", "in", bookIds)}, acctBookTypeIds);
        return result;
    }

    /**
     * 组织该类型核算账簿下对账的业务id：有账簿配置时为对应表中关联该账簿的业务账簿（或业务组织），
     * 否则为归属该组织的业务组织（含自身）。找不到时返回 noBook，bizIds 仍给出
     */
    public static RecAccountBookResult getAccountBookResultFromFRM(String appNumber, Long orgId, Long bookTypeId, boolean isApi) {
        RecAccountBookResult result = new RecAccountBookResult();
        // App configs take precedence. The org config map is tried only when the app number has
        // none, and both may miss, leaving config null.
        AppBookConfig config = getAppConfig().get(appNumber);
        if (config == null) {
            config = getOrgConfig().get(appNumber);
        }
        Set<Long> bookIds = new HashSet<>(4);
        // Ids of the org's enabled books of the given type; this set may be empty.
        for (DynamicObject book : QueryServiceHelper.query(ACCT_BOOK, "id", new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("bookstype", "=", bookTypeId), new QFilter("enable", "=", Boolean.TRUE)})) {
            bookIds.add(book.getLong("id"));
        }
        // With a link table, the lookup runs backwards from facctbookid to fid and yields the
        // business books or business orgs to reconcile. An empty bookIds gives an empty result and
        // therefore noBook.
        if (config != null && config.acctBookEnryTableName != null) {
            result.setBizIds(queryLinkedIds(config.acctBookEnryTableName, "facctbookid", "fid", bookIds));
            if (result.getBizIds().isEmpty()) {
                result.setCode(ReconcilationResultEnum.noBook);
            }
        } else {
            // Without a link table, the business ids are the orgs DapUtil returns for orgId,
            // itself included.
            result.setBizIds(DapUtil.getBizOrgIncludeSelf(orgId));
            // 接口对账已按业务组织找过账簿，组织本身可无账簿
            if (!isApi && bookIds.isEmpty()) {
                result.setCode(ReconcilationResultEnum.noBook);
            }
        }
        // The code is set only for noBook; on success it stays null, and bizIds is filled in
        // either branch.
        return result;
    }

    // 唯一账簿为 Pass（带类型和组织），没有为 noBook，多个为 notonly
    private static RecAccountBookResult toResult(DynamicObjectCollection books) {
        // One row gives Pass with that row's bookstype and org. Zero rows give noBook. Two or more
        // give notonly, with type and org left null.
        RecAccountBookResult result = new RecAccountBookResult();
        if (books.isEmpty()) {
            result.setCode(ReconcilationResultEnum.noBook);
        } else if (books.size() > 1) {
            result.setCode(ReconcilationResultEnum.notonly);
        } else {
            result.setCode(ReconcilationResultEnum.Pass);
            result.setAcctBookTypeId(books.get(0).getLong("bookstype"));
            result.setAcctOrgId(books.get(0).getLong("org"));
        }
        return result;
    }

    private static void collectBookTypes(RecAccountBookResult result, QFilter[] filters, Set<Long> acctBookTypeIds) {
        for (DynamicObject book : QueryServiceHelper.query(ACCT_BOOK, "bookstype", filters)) {
            acctBookTypeIds.add(book.getLong("bookstype"));
            // The result keeps only the first row's type, so with several types the single value
            // depends on query row order. All types still reach acctBookTypeIds, which belongs to
            // the caller and may already hold entries.
            if (result.getAcctBookTypeId() == null) {
                result.setAcctBookTypeId(book.getLong("bookstype"));
            }
        }
    }

    private static Set<Long> queryLinkedIds(String tableName, String keyColumn, String valueColumn, Set<Long> keys) {
        Set<Long> ids = new HashSet<>(8);
        // An empty key set returns an empty set without touching the database, so no empty
        // in-clause is built.
        if (keys.isEmpty()) {
            return ids;
        }
        // Table and column names are pasted into the SQL text, while the keys are added through
        // appendIn. Callers swap fid and facctbookid between key and value to map forwards or
        // backwards.
        SqlBuilder sql = new SqlBuilder().append("select " + valueColumn + " from " + tableName + " where");
        sql.appendIn(keyColumn, keys.toArray());
        // The dataset is closed by try-with-resources after reading. Duplicate values collapse in
        // the set.
        try (DataSet rows = DB.queryDataSet("RecAccountBookUtil", DBRoute.of("fi"), sql)) {
            for (Row row : rows) {
                ids.add(row.getLong(valueColumn));
            }
        }
        return ids;
    }
}
