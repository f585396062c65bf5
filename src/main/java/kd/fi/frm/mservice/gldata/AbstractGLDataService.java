/*
 * Builds the general-ledger side of a reconciliation: query filters for the ledger tables, and
 * grouped result sets of the ledger rows. Subclasses implement execute, set rowMeta, and collect
 * rows in the shape rowMeta describes. getQueryFilter turns the parameter's account configuration
 * into two filter lists, one for the current period and one for the earlier periods. getDataSet
 * and buildEmptyGlDataSet group by the same keys, so a caller gets the same columns whether or not
 * rows were found. The string constants are select lists and column lists that keep the amount
 * column names the same across local and "for" fields, and across debit-only and credit-only
 * variants.
 */
package kd.fi.frm.mservice.gldata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.model.BaseGlDataParam;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.gldata.GLAccountConfig;
import kd.fi.frm.common.model.gldata.GLDataParam;
import kd.fi.frm.common.model2.GLAccountConfig2;
import kd.fi.frm.common.model2.GLDataParam2;
import kd.fi.frm.common.util.ReconciliationUtil;

public abstract class AbstractGLDataService {
    /**
     * Created per instance with getClass(), so log entries carry the concrete subclass name rather
     * than this abstract class.
     */
    protected Log logger = LogFactory.getLog(this.getClass());
    //定义内部异常日志类
    protected FrmLogger frmLogger;
    // 入参封装
    protected BaseGlDataParam param;
    // 存储对账配置
    protected ReconciliationParamModel paramModel;
    //缓存值
    protected List<Object[]> cacheRows = new ArrayList<>(2000);

    /**
     * paramModel must be non-null, since its logger is read here once and kept in frmLogger for
     * the life of the service.
     */
    public AbstractGLDataService(BaseGlDataParam param, ReconciliationParamModel paramModel) {
        this.param = param;
        this.paramModel = paramModel;
        this.frmLogger = paramModel.getFrmLogger();
    }

    /**
     * 封装好对账明细数据，从不同的数据源
     */
    public abstract DataSet execute();

    /**
     * 获取过滤条件
     */
    protected List<QFilter>[] getQueryFilter() {
        // Both lists share the five common conditions and differ only in their period condition,
        // so the second list is filled from a copy of the first.
        List<QFilter> filterList2;
        // Java cannot create a generic array, so a raw ArrayList array of length 2 is used: index
        // 0 holds the current-period filters, index 1 the prior-period filters.
        List<QFilter>[] resultFilter = new ArrayList[2];
        List<QFilter> filterList = new ArrayList<QFilter>(10);
        Set<Long> acctIdSet = new HashSet<Long>(16);//存储科目
        Set<Long> acctMasterSet = new HashSet<Long>(16);//存储科目主数据id
        //查询科目+科目子表过滤条件
        Set<Long> accountIds = null;
        // The parameter's concrete class follows its type: Acct must be a GLDataParam and every
        // other type a GLDataParam2, or the cast throws ClassCastException. Copying the ids into a
        // HashSet drops duplicates.
        if (AssistTypeEnum.Acct == param.getType()) {
            GLAccountConfig accountConfig = ((GLDataParam)param).getAccountConfig();
            accountIds = new HashSet<Long>(accountConfig.getAccountIds().size());
            accountIds.addAll(accountConfig.getAccountIds());
        } else {
            GLAccountConfig2 accountConfig = ((GLDataParam2)param).getAccountConfig();
            accountIds = new HashSet<Long>(accountConfig.getAccountIds().size());
            accountIds.addAll(accountConfig.getAccountIds());
        }

        // acctIdSet, acctMasterSet and dcMap are passed to initAccountInfo along with the org,
        // account table, period and configured ids. Of these, only acctMasterSet is read again in
        // this method, as the account condition below.
        ReconciliationUtil.initAccountInfo(param.getAcctOrgID(),param.getAccountTableID(), param.getPeriodid(),accountIds,acctIdSet,acctMasterSet,dcMap);
        //查询条件
        filterList.add(new QFilter("account", "in", acctMasterSet));//科目
        filterList.add(new QFilter("org", "=", param.getAcctOrgID()));//会计主体
        filterList.add(new QFilter("booktype", "=", param.getAcctBookTypeID()));//核算账簿
        filterList.add(new QFilter("accounttable", "=", param.getAccountTableID()));//科目表
        // endperiod greater than the requested period keeps only rows whose end period comes after
        // it.
        filterList.add(new QFilter("endperiod", ">", param.getPeriodid()));//会计期间

        // The copy is taken before the period condition is added, so each list gets exactly one
        // period rule. For period 5, list 0 ends with period = 5 and list 1 with period < 5; both
        // also keep endperiod > 5.
        filterList2 = new ArrayList<>(filterList);
        //查询底稿表需要自定义查询条件
        filterList.add(new QFilter("period", "=", param.getPeriodid()));//会计期间
        //累计部分的查询条件，取本期之前的会计期间
        filterList2.add(new QFilter("period", "<", param.getPeriodid()));//会计期间
        resultFilter[0] = filterList;
        resultFilter[1] = filterList2;
        return resultFilter;
    }

    /**
     * Both dataset builders below use this as their column layout. It must be set before they run,
     * and every appended row must match it in length and order.
     */
    protected RowMeta rowMeta = null;

    /**
     * 获取明细结果集
     */
    public DataSet getDataSet(List<Object[]> rowList, DataTypeEnum dataType) {
        // Stays null for types other than Assist, Asstact and Acct, because those rows are
        // returned without grouping.
        GroupbyDataSet groupbyDataSet = null;
        DataSet sumDataSet = null;
        // 定义算法，并设置rowmeta值
        Algo algo = Algo.create("GLDataService");
        // A new Algo context is created on each call, and rows are appended in list order. An
        // empty list gives a dataset with the layout but no rows.
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        // 放入底稿表数据
        for (Object[] row : rowList) {
            builder.append(row);
        }
        // 对数据进行分组
        if (AssistTypeEnum.Assist == param.getType() || AssistTypeEnum.Asstact == param.getType()) {
            groupbyDataSet = builder.build().groupBy(new String[] {"currency_gl","assist1_gl","assist2_gl","assist3_gl","assist4_gl","assist5_gl","assist6_gl","assist7_gl","assist8_gl"})
                    .groupConcat("glassgrps").groupConcat("account").sum("openingbalance_gl").sum("debitamount_gl")
                    .sum("creditamount_gl").sum("closingbalance_gl");
            sumDataSet = groupbyDataSet.finish();
        }else if(AssistTypeEnum.Acct == param.getType()){
            // Acct rows are grouped by currency alone. Two rows in the same currency with
            // openingbalance_gl 100 and 50 become one row with 150.
            groupbyDataSet = builder.build().groupBy(new String[] {"currency_gl"}).sum("openingbalance_gl").sum("debitamount_gl")
                    .sum("creditamount_gl").sum("closingbalance_gl");
            sumDataSet = groupbyDataSet.finish();
        }else{
            // Any other type returns the appended rows as they are, one output row per input row.
            sumDataSet = builder.build();
        }

        return sumDataSet;
    }

    /**
     * 获取明细为空时的结果集
     */
    protected DataSet buildEmptyGlDataSet() {
        // 定义算法，并设置rowmeta值
        DataSetBuilder builder = Algo.create("AbstractGLDataService.buildEmptyGlDataSet").createDataSetBuilder(rowMeta);
        // A builder with no rows appended, so the grouping below produces the grouped columns with
        // no data. This matches what getDataSet returns for the same type.
        DataSet sumDataSet = builder.build();
        // The branches must stay in step with getDataSet's grouping. Otherwise an empty result and
        // a filled result would have different columns for the same type.
        if (AssistTypeEnum.Assist == param.getType() || AssistTypeEnum.Asstact == param.getType()) {
            sumDataSet = sumDataSet.groupBy(new String[] {"currency_gl","assist1_gl","assist2_gl","assist3_gl","assist4_gl","assist5_gl","assist6_gl","assist7_gl","assist8_gl"})
                    .groupConcat("glassgrps").groupConcat("account").sum("openingbalance_gl").sum("debitamount_gl")
                    .sum("creditamount_gl").sum("closingbalance_gl").finish();
        } else if (AssistTypeEnum.Acct == param.getType()) {
            sumDataSet = sumDataSet.groupBy(new String[]{"currency_gl"}).sum("openingbalance_gl").sum("debitamount_gl")
                    .sum("creditamount_gl").sum("closingbalance_gl").finish();
        }
        // Types other than Assist, Asstact and Acct get the plain empty dataset in the rowMeta
        // layout.
        return sumDataSet;
    }

    //科目表 entityName
    protected static final String ENTITY_ACCOUNTVIEW = "bd_accountview";
    // GL原始数据
    protected static final String ENTITY_GLBALANCE = "gl_balance";
    // 辅助账GL原始数据
    protected static final String ENTITY_GLASSIST = "gl_assist";
    // 辅助账GL原始数据
    protected static final String ENTITY_GLASSISTBD = "gl_assist_bd";
    //凭证
    public static final String ENTITY_GLVOUCHER = "gl_voucher";
    // 币别EntityId
    protected static final String ENTITY_BDCURRENCY = "bd_currency";
    // 科目简单Selector
    protected static final String SIMP_ACCT_SELECTOR = "id,masterid,longnumber";

    //科目主数据存储借贷方向
    protected Map<Long,Integer> dcMap = new HashMap<>(16);//-1:贷方；1：借方

    /**
     * Select lists for assist-group balances. Each amount is aliased to a fixed name so every
     * variant yields the same columns. The DEBIT and CREDIT variants put the literal 0 in every
     * amount column except the one they keep. The DEBIT_CREDIT variant keeps both movements but
     * zeroes the opening and closing balances.
     */
    protected static final String BALANCESELECTOR = "account,assgrp.id assgrp, assgrp.value assvals,beginlocal,currency,debitlocal,creditlocal,endlocal";
    protected static final String BALANCESELECTOR_DEBIT = "account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,currency,debitlocal,0 creditlocal,0 endlocal";
    protected static final String BALANCESELECTOR_CREDIT = "account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,currency,0 debitlocal,creditlocal,0 endlocal";
    protected static final String BALANCESELECTOR_DEBIT_CREDIT = "account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,currency,debitlocal,creditlocal,0 endlocal";

    /**
     * Account-level versions of the lists above, with no assgrp columns. They select beginlocal
     * first rather than account, so the column order differs from the assist lists.
     */
    protected static final String BALANCESELECTOR_ACCT = "beginlocal,currency,account,debitlocal,creditlocal,endlocal";
    protected static final String BALANCESELECTOR_ACCT_DEBIT = "0 beginlocal,currency,account,debitlocal,0 creditlocal,0 endlocal";
    protected static final String BALANCESELECTOR_ACCT_CREDIT = "0 beginlocal,currency,account,0 debitlocal,creditlocal,0 endlocal";
    protected static final String BALANCESELECTOR_ACCT_DEBIT_CREDIT = "0 beginlocal,currency,account,debitlocal,creditlocal,0 endlocal";

    // 余额表fields
    protected static final String BALANCEFIELDS =
            "fid,fperiodid,fendperiodid,faccounttableid,forgid,fbooktypeid,faccountid,"
                    + "fassgrpid,fcurrencyid,fbeginlocal,fdebitlocal,fcreditlocal,fendlocal";

    /**
     * Reads the begin, debit, credit and end "for" fields but aliases them to the local names.
     * Code that reads these results can then handle both kinds of balance through one set of
     * column names.
     */
    protected static final String CURRENCYBALANCESELECTOR = "account,assgrp.id assgrp, assgrp.value assvals,beginfor beginlocal,currency,debitfor debitlocal,creditfor creditlocal,endfor endlocal";
    protected static final String CURRENCYBALANCESELECTOR_DEBIT = "account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,currency,debitfor debitlocal,0 creditlocal,0 endlocal";
    protected static final String CURRENCYBALANCESELECTOR_CREDIT = "account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,currency,0 debitlocal,creditfor creditlocal,0 endlocal";
    protected static final String CURRENCYBALANCESELECTOR_DEBIT_CREDIT = "account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,currency,debitfor debitlocal,creditfor creditlocal,0 endlocal";

    /**
     * Account-level "for" variants. Unlike the local account lists, these start with account.
     */
    protected static final String CURRENCYBALANCESELECTOR_ACCT = "account,beginfor beginlocal,currency,debitfor debitlocal,creditfor creditlocal,endfor endlocal";
    protected static final String CURRENCYBALANCESELECTOR_ACCT_DEBIT = "account,0 beginlocal,currency,debitfor debitlocal,0 creditlocal,0 endlocal";
    protected static final String CURRENCYBALANCESELECTOR_ACCT_CREDIT = "account,0 beginlocal,currency,0 debitlocal,creditfor creditlocal,0 endlocal";
    protected static final String CURRENCYBALANCESELECTOR_ACCT_DEBIT_CREDIT = "account,0 beginlocal,currency,debitfor debitlocal,creditfor creditlocal,0 endlocal";

    // 余额表fields
    protected static final String CURRENCYBALANCEFIELDS =
            "fid,fperiodid,fendperiodid,faccounttableid,forgid,fbooktypeid,faccountid,"
                    + "fassgrpid,fcurrencyid,fbeginfor,fdebitfor,fcreditfor,fendfor";

    //gl_voucher
    public static final String voucherSelector = "id,billno,vouchertype,sourcetype,entries.debitlocal debit,entries.creditlocal credit,entries.account account, billstatus, sourcebilltype srcentity";
    /**
     * The _dc voucher lists return only id, debit, credit, account and srcentity, and always read
     * both debit and credit, whichever debit or credit variant they sit beside.
     */
    public static final String voucherSelector_dc = "id,entries.debitlocal debit,entries.creditlocal credit,entries.account account,sourcebilltype srcentity";
    //gl_voucher
    public static final String VOUCHER_SELECTOR_DEBIT = "id,billno,vouchertype,sourcetype,entries.debitlocal debit,0 credit,entries.account account, billstatus, sourcebilltype srcentity";
    public static final String VOUCHER_SELECTOR_DEBIT_DC = "id,entries.debitlocal debit,entries.creditlocal credit,entries.account account,sourcebilltype srcentity";
    //gl_voucher
    public static final String VOUCHER_SELECTOR_CREDIT = "id,billno,vouchertype,sourcetype,0 debit,entries.creditlocal credit,entries.account account, billstatus, sourcebilltype srcentity";
    public static final String VOUCHER_SELECTOR_CREDIT_DC = "id,entries.debitlocal debit,entries.creditlocal credit,entries.account account,sourcebilltype srcentity";
    //凭证表 fields
    protected static final String voucherFields =
            "a.fid,a.fnumber,a.fbillstatus,a.forgid,a.fperiodid,a.fbookid,a.ftypeid,b.fcurrencyid,b.faccountid, " +
                    "b.flocaldebit,b.flocalcredit";

    //gl_voucher
    public static final String currencyVoucherSelector = "id,billno,vouchertype,sourcetype,entries.debitori debit,entries.creditori credit,entries.account account, billstatus, sourcebilltype srcentity";
    /**
     * Same column shape as voucherSelector_dc, but debit and credit read debitori and creditori
     * instead of the local amounts.
     */
    public static final String currencyVoucherSelector_dc = "id,entries.debitori debit,entries.creditori credit,entries.account account,sourcebilltype srcentity";
    //gl_voucher
    public static final String CURRENCY_VOUCHER_SELECTOR_DEBIT = "id,billno,vouchertype,sourcetype,entries.debitori debit,0 credit,entries.account account, billstatus, sourcebilltype srcentity";
    public static final String CURRENCY_VOUCHER_SELECTOR_DEBIT_DC = "id,entries.debitori debit,entries.creditori credit,entries.account account,sourcebilltype srcentity";
    //gl_voucher
    public static final String CURRENCY_VOUCHER_SELECTOR_CREDIT = "id,billno,vouchertype,sourcetype,0 debit,entries.creditori credit,entries.account account, billstatus, sourcebilltype srcentity";
    public static final String CURRENCY_VOUCHER_SELECTOR_CREDIT_DC = "id,entries.debitori debit,entries.creditori credit,entries.account account,sourcebilltype srcentity";
    //凭证表 fields
    protected static final String currencyVoucherFields =
            "a.fid,a.fnumber,a.fbillstatus,a.forgid,a.fperiodid,a.fbookid,a.ftypeid,b.fcurrencyid,b.faccountid, " +
                    "b.foriginaldebit,b.foriginalcredit";

    //记录GL数据查询语句
    protected static final String logGLDataWhereString = " from t_gl_voucher a " +
            "left join t_gl_voucherentry b  on a.fid = b.fid " +
            "where a.fperiodid in(?) and a.forgid in (?) and a.fbooktypeid in (?) and a.fsourcetype=? and a.fsourcebilltype=? and b.faccountid in (?) and b.fcurrencyid=? params =";
    //批处理大小
    protected int BATCH_SIZE = 0;

    /**
     * String forms of the direction codes kept in dcMap: 1 for debit and -1 for credit.
     */
    protected static final String DC_DEBIT = "1";
    protected static final String DC_CREDIT = "-1";
}
