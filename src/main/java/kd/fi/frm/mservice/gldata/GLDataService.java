/*
 * Reads general-ledger balance rows from gl_balance, sums them per currency and account, and turns
 * each sum into a five-value amount row {currency, begin, debit, credit, end} appended to the
 * inherited cacheRows. execute builds the filter lists and picks the select list once. It then
 * runs an equal-period pass and, for DEBIT_CREDIT_CLOSE or initial-balance runs, a second
 * less-period pass, and hands cacheRows to getDataSet. Both passes share balanceSelector and the
 * column aliases it sets, so getAmounts reads beginlocal, debitlocal, creditlocal and endlocal
 * whether local or original currency was selected. The signs of begin and end amounts follow the
 * account's direction from dcMap and the requested balance direction.
 */
package kd.fi.frm.mservice.gldata;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.gldata.GLDataParam;
import kd.fi.frm.common.util.FrmQueryServiceHelper;
import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * 通过过滤条件查询总账科目数据
 */
public class GLDataService extends AbstractGLDataService {

    /**
     * Typed view of the inherited param, set in the constructor so the currency and amount-type
     * accessors need no cast at each use.
     */
    private GLDataParam glDataParam = null;

    public GLDataService(GLDataParam param, ReconciliationParamModel paramModel){
        super(param, paramModel);
        this.glDataParam = (GLDataParam)this.param;
        rowMeta = FRMDataSetModel.getGLAcctRowMeta();
    }

    /**
     * 查询总账科目的数据
     */
    @Override
    public DataSet execute() {
        // Index 0 holds the filters for the equal-period pass and index 1 those for the
        // less-period pass; the same currency filter is appended to both so the two passes cover
        // the same currencies.
        List<QFilter>[] queryFilter = getQueryFilter();

        // 特殊币别时添加币别过滤条件
        QFilter currencyFilter = null;
        if(glDataParam.isSpecialCurrency()){
            currencyFilter = new QFilter("currency", "in", glDataParam.getCurrencyIds());
        }
        queryFilter[0].add(currencyFilter);
        queryFilter[1].add(currencyFilter);

        // Computed once and reused by both passes, so both sum the same aliased columns.
        String balanceSelector = getSelectField();

        // 等额年初数
        QFilter[] equalPeriodFilters = queryFilter[0].toArray(new QFilter[0]);
        // Runs first, so its rows come before any less-period rows in cacheRows.
        getGLAmount(balanceSelector, equalPeriodFilters, Boolean.TRUE);

        // 少额年初数
        ReconAmountTypeEnum reconAmountType = this.glDataParam.getReconAmountType();
        // The second pass runs only for closing-style amounts or initial balances; for DEBIT,
        // CREDIT or DEBIT_CREDIT outside init only the equal-period rows are produced.
        if (ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE == reconAmountType || paramModel.isInit()){
            QFilter[] lessPeriodFilters = queryFilter[1].toArray(new QFilter[0]);
            getGLAmount(balanceSelector, lessPeriodFilters, Boolean.FALSE);
        }

        // 最后处理直接返回 cacheRows
        return getDataSet(cacheRows, paramModel.getDataType());
    }


    /**
     * Queries gl_balance with the given filters, logs the statement, sums per currency and
     * account, and passes the sums to getAmounts, which appends to cacheRows. Both data sets are
     * closed by try-with-resources once getAmounts has consumed them.
     */
    private void getGLAmount(String balanceSelector, QFilter[] filters, boolean periodEqual){

        StringBuilder sbLog = new StringBuilder("ReconService4Account.GLDataService.getGlAmount.round-: select ");
        sbLog.append(balanceSelector).append(" from t_gl_balance where ").append(Arrays.toString(filters));
        logger.info(sbLog.toString());
        try( DataSet ds = FrmQueryServiceHelper.queryDataSet(frmLogger, this.getClass().getName(), "gl_balance", balanceSelector, filters, null) ) {

            // 做汇总,按币别和科目做汇总
            if (param.isInit()) {
                // Init runs need one figure: the equal pass sums the opening balance, the less
                // pass sums the closing balance of its range, and either is renamed beginlocal so
                // getAmounts reads it from the same column.
                String sumAmountField = periodEqual ? "beginlocal" : "endlocal";
                try( DataSet sumData = ds.groupBy(new String[]{"currency", "account"}).sum(sumAmountField).finish()
                        .select( "currency,account,"+sumAmountField+" beginlocal") ){

                    frmLogger.logDataSet("sumData:", sumData);
                    getAmounts(sumData, periodEqual);
                }
            } else {
                // Non-init runs sum all four columns; columns the selector set to the literal 0
                // sum to zero.
                try( DataSet sumData = ds.groupBy(new String[]{"currency", "account"}).sum("beginlocal").sum("debitlocal").sum("creditlocal").sum("endlocal").finish() ) {

                    frmLogger.logDataSet("sumData:", sumData);
                    getAmounts(sumData, periodEqual);
                }
            }
        }
    }


    /**
     * 计算科目金额
     */
    private void getAmounts(DataSet ds, boolean periodEqual) {

        // Each input row appends at most one five-element amount row to cacheRows in the order
        // currency, begin, debit, credit, end.
        Long currencyId = null;
        Long localCurrency = this.glDataParam.getCurrencyIds().toArray(new Long[0])[0];  // 本位币 只有一个
        BalanceDcEnum balanceDc = this.param.getBalanceDc();
        for (Row row : ds) {
            // For local-currency runs every row reports the single configured currency instead of
            // the row's own currency column.
            currencyId = this.glDataParam.isLocalCurrency() ? localCurrency : row.getLong("currency");
            BigDecimal beginLoc = row.getBigDecimal("beginlocal");
            BigDecimal debitLoc = null;
            BigDecimal creditLoc = null;
            BigDecimal endLoc = BigDecimal.ZERO;
            // Init sums expose only currency, account and beginlocal, so endlocal is read only
            // outside init; in init runs endLoc stays zero.
            if( !this.param.isInit() ) {
                endLoc = row.getBigDecimal("endlocal");
            }

            // 余额方向
            if (balanceDc != BalanceDcEnum.EMPTY) {
                // 根据会计科目借贷方向，调整金额的正负号
                int accountDc = this.dcMap.get(row.getLong("account"));
                // Only begin and end are sign-adjusted; debit and credit keep their stored sign.
                // Example: accountDc -1 turns begin 100 into -100, and if the requested direction
                // differs from getBalanceDc(-1), the second flip brings it back to 100.
                if( accountDc == -1 ) {
                    BigDecimal accountDcBigDecimal = new BigDecimal(accountDc);
                    beginLoc = beginLoc.multiply(accountDcBigDecimal);
                    endLoc = endLoc.multiply(accountDcBigDecimal);
                }
                // 科目余额方向 与 用户指定余额方向不一致，就取负数
                if (balanceDc != ReconciliationUtil.getBalanceDc(accountDc)) {
                    BigDecimal balanceDcBigDecimal = new BigDecimal(-1);
                    beginLoc = beginLoc.multiply(balanceDcBigDecimal);
                    endLoc = endLoc.multiply(balanceDcBigDecimal);
                }
            }

            // 期初数据：添加到缓存中
            if (this.param.isInit()){
                // 期初,本位币期初数不为0,才记录缓存数据
                if ( beginLoc != null && BigDecimal.ZERO.compareTo(beginLoc) != 0) {
                    // Init rows carry only the opening figure; a zero or null sum is dropped, so
                    // accounts with no opening balance produce no row.
                    Object[] amountValues = new Object[]{currencyId, beginLoc, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
                    cacheRows.add(amountValues);
                }
                // Skips the debit and credit handling below, which applies only outside init.
                continue;
            }

            // 等额年初
            if ( periodEqual ) {
                debitLoc = row.getBigDecimal("debitlocal");
                creditLoc = row.getBigDecimal("creditlocal");
                cacheRows.add(new Object[]{currencyId, beginLoc, debitLoc, creditLoc, endLoc});
            } else {
                // Debit and credit stay zero and the closing sum fills both balance slots;
                // example: a closing sum of 500 gives {currency, 500, 0, 0, 500}.
                Object[] amountValues= new Object[]{currencyId, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
                // 少额年初是最后一个月的期末数
                amountValues[1] = endLoc;
                amountValues[4] = endLoc;
                cacheRows.add(amountValues);
            }
        }
    }

    /**
     * 获取sql取值字段，不同的核算模式使用/不使用不同的字段
     */
    private String getSelectField(){
        // Every branch aliases the chosen columns to the *local names so the grouping and
        // getAmounts read one set of column names; amounts that are not reconciled are selected as
        // the literal 0. An amount type outside the four cases leaves the result null.
        String balanceSelector = null;
        if ( this.param.isInit() ) {
            // 取本位币的值
            if (this.glDataParam.isLocalCurrency()) {
                // Init selects only the opening and closing balances; getGLAmount sums one of them
                // per pass.
                balanceSelector = "beginlocal,endlocal,currency,account";
            } else {
                // 取原币的值
                balanceSelector = "beginfor beginlocal,endfor endlocal,currency,account";
            }
        } else {

            // 取本位币的值
            if( this.glDataParam.isLocalCurrency() ) {
                switch ( this.param.getReconAmountType() ) {
                    // 只取本期借方
                    case DEBIT:
                        balanceSelector = "0 beginlocal,currency,account,debitlocal,0 creditlocal,0 endlocal";
                        break;
                    // 只取本期贷方
                    case CREDIT:
                        balanceSelector = "0 beginlocal,currency,account,0 debitlocal,creditlocal,0 endlocal";
                        break;
                    // 取本期借方和贷方
                    case DEBIT_CREDIT:
                        balanceSelector = "0 beginlocal,currency,account,debitlocal,creditlocal,0 endlocal";
                        break;
                    // 期初，本期借方，本期贷方，期末
                    case DEBIT_CREDIT_CLOSE:
                        balanceSelector = "beginlocal,currency,account,debitlocal,creditlocal,endlocal";
                        break;
                    default:
                        break;
                }
            } else {
                // 取原币的值
                switch ( this.param.getReconAmountType() ) {
                    // 只取本期借方
                    case DEBIT:
                        // The original-currency variants read the *for columns under the same
                        // *local aliases.
                        balanceSelector = "account,0 beginlocal,currency,debitfor debitlocal,0 creditlocal,0 endlocal";
                        break;
                    // 只取本期贷方
                    case CREDIT:
                        balanceSelector = "account,0 beginlocal,currency,0 debitlocal,creditfor creditlocal,0 endlocal";
                        break;
                    // 取本期借方和贷方
                    case DEBIT_CREDIT:
                        balanceSelector = "account,0 beginlocal,currency,debitfor debitlocal,creditfor creditlocal,0 endlocal";
                        break;
                    // 期初，本期借方，本期贷方，期末
                    case DEBIT_CREDIT_CLOSE:
                        balanceSelector = "account,beginfor beginlocal,currency,debitfor debitlocal,creditfor creditlocal,endfor endlocal";
                        break;
                    default:
                        break;
                }
            }
        }
        return balanceSelector;
    }
}
