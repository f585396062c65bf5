/*
 * Reads gl_balance rows together with their assist-dimension group, sums them per currency,
 * dimension values, dimension group and account, and turns each sum into a dimension-level row
 * appended to cacheRows. execute returns an empty data set at once when the dimension filters
 * already rule out any data. Otherwise it runs an equal-period pass and, for DEBIT_CREDIT_CLOSE or
 * initial runs, a less-period pass with the same selector. getAmounts decodes each group's JSON
 * dimension values and drops groups outside the configured value ranges or, when configured,
 * groups with no values. It places the values into slots 1 to 8 by the assist index map and fixes
 * the sign of begin and end amounts.
 */
package kd.fi.frm.mservice.gldata;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.GLAccountConfig2;
import kd.fi.frm.common.model2.GLDataParam2;
import kd.fi.frm.common.util.FrmQueryServiceHelper;
import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * 通过过滤条件查询总账科目核算维度数据
 */
public class GLDataService2 extends AbstractGLDataService {

	/**
	 * Typed view of the inherited param, giving access to the account configuration, the assist
	 * index map and the currency settings.
	 */
	private GLDataParam2 glDataParam = null;

	public GLDataService2(GLDataParam2 param, ReconciliationParamModel paramModel) {
		super(param, paramModel);

		this.glDataParam = (GLDataParam2) this.param;
		// getAmounts sizes each value array from these field names and writes up to index 14, so
		// this meta needs at least 15 fields.
		rowMeta = FRMDataSetModel.getGLRowMeta();
	}

	/**
	 * 执行查询，汇总数据后返回
	 */
	@Override
	public DataSet execute() {

		// 根据核算维度拼接条件后，为空，视为此核算维度没有任何数据
		if(!this.glDataParam.isNeedQueryGl()) {
			logger.info("核算维度过滤条件查不到数据，不查总账直接返回。");
			return this.buildEmptyGlDataSet();
		}

		// Index 0 feeds the equal-period pass and index 1 the less-period pass.
		List<QFilter>[] queryFilter = getQueryFilter();

		// One selector serves both passes; it aliases every amount to the *local names and
		// includes assgrp and assvals for grouping.
		String balanceSelector = getSelectField();

		// 等额年初
		String fields = "fid,fperiodid,fendperiodid,faccounttableid,forgid,fbooktypeid,faccountid,fassgrpid,fcurrencyid,fbeginlocal,fdebitlocal,fcreditlocal,fendlocal";
		if(!this.glDataParam.isLocalCurrency()){
			fields = "fid,fperiodid,fendperiodid,faccounttableid,forgid,fbooktypeid,faccountid,fassgrpid,fcurrencyid,fbeginfor,fdebitfor,fcreditfor,fendfor";
		}

		QFilter[] filters = queryFilter[0].toArray(new QFilter[0]);
		StringBuilder sbLog = new StringBuilder("ReconService4AccountAssist.GLDataService2.getGlAmount.round- equalPeriod: select ");
		sbLog.append(fields).append(" from t_gl_balance where ").append(Arrays.toString(filters));
		logger.info(sbLog.toString());
		try (DataSet ds = FrmQueryServiceHelper.queryDataSet(frmLogger, this.getClass().getName(), "gl_balance", balanceSelector, filters, null)) {

			// Grouping on assvals as well as assgrp keeps each distinct combination of dimension
			// values as its own sum.
			try ( DataSet sumData = ds.groupBy(new String[]{"currency", "assvals", "assgrp", "account"}).sum("beginlocal").sum("debitlocal").sum("creditlocal").sum("endlocal").finish() ) {

				frmLogger.logDataSet("sumData:", sumData);
				// Dimension rows are produced only when the account configuration has flex fields;
				// with none, getAmounts adds nothing.
				getAmounts(this.glDataParam.getAccountConfig(), sumData, !CollectionUtils.isEmpty(this.glDataParam.getAccountConfig().getFlexfields()), Boolean.TRUE);
			}
		}

		// 少额年初，期初
		ReconAmountTypeEnum reconAmountType = this.glDataParam.getReconAmountType();
		// Runs after the equal pass, so its rows follow the equal-period rows in cacheRows.
		if (ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE == reconAmountType || this.paramModel.isInit()) {
			filters = queryFilter[1].toArray(new QFilter[0]);
			sbLog = new StringBuilder("ReconService4AccountAssist.GLDataService2.getGlAmount.round- lessPeriod: select ");
			sbLog.append(fields).append(" from t_gl_balance where ").append(Arrays.toString(filters));
			logger.info(sbLog.toString());

			try( DataSet ds = FrmQueryServiceHelper.queryDataSet(frmLogger, this.getClass().getName(), "gl_balance", balanceSelector, filters, null) ){

				// 做汇总
				try( DataSet sumData = ds.groupBy(new String[]{"currency", "assvals", "assgrp", "account"}).sum("beginlocal").sum("debitlocal").sum("creditlocal").sum("endlocal").finish() ){

					frmLogger.logDataSet("sumData:", sumData);
					getAmounts(this.glDataParam.getAccountConfig(), sumData,
							!CollectionUtils.isEmpty(this.glDataParam.getAccountConfig().getFlexfields()), Boolean.FALSE);
				}
			}
		}

		// 最后处理直接返回 cacheRows
		return getDataSet(cacheRows, paramModel.getDataType());
	}

	/**
	 * 处理总账科目的核算维度值、币别和金额，写入缓存
	 */
	private void getAmounts(GLAccountConfig2 cfg, DataSet rawDs, boolean assist, boolean periodEqual) {

		// Without flex fields the whole body is skipped and no row is cached. For each kept row,
		// values holds the currency at 0, dimension values at 1 to 8, begin, debit, credit and end
		// at 9 to 12, assgrp at 13 and account at 14.
		if ( assist ) {
			boolean isAssist = false;
			// Only the Assist type later pads dimensions missing from the JSON with "0".
			if ( this.glDataParam.getType() == AssistTypeEnum.Assist ) {
				isAssist = true;
			}

			// 核算维度范围，根据核算维度范围判断数据是否需要保存到缓存中。
			Map<String, Set<Long>> assistValueRange = cfg.getAssistValueRange();

			String[] bizAssistVal = this.glDataParam.getAssistIndexMap().keySet().toArray(new String[0]);
			Long currencyId = null;
			BalanceDcEnum balanceDc = this.param.getBalanceDc();
			for (Row row : rawDs) {
				Object[] values = new Object[this.rowMeta.getFieldNames().length];

				// currencyId,val1...val8,beginLoc,debitLoc,creditLoc,endLoc,assgrp,account
				// 1.币别
				if (this.glDataParam.isLocalCurrency()) {
					// Local-currency runs report the single configured currency rather than each
					// row's currency.
					currencyId = this.glDataParam.getCurrencyId();
				} else {
					currencyId = row.getLong("currency");
				}
				values[0] = currencyId;

				// 2.核算维度值
				String assvals = row.getString("assvals");
				Map<String, Object> resultMap = new HashMap<>(5);
				if (StringUtils.isNotEmpty(assvals)) {

					// assvals is JSON keyed by flex id; resultMap is keyed by the names flexMap
					// gives each flex id.
					Map<String, Object> dimDataMap = (Map<String, Object>) SerializationUtils.fromJsonString(assvals, Map.class);
					Map<String, String> flexMap = ReconciliationUtil.getFlexMap(dimDataMap.keySet(), cfg.getAsstTypeflexIds());
					boolean allEmpty = true;
					boolean unMatch = false;
					// A flex id absent from the JSON counts as "0" and is still tested against its
					// range: a range of {5, 7} rejects the row, while a range containing 0 accepts
					// it. Values are parsed as longs, so a non-numeric value throws
					// NumberFormatException.
					for (String flexId : this.glDataParam.getAccountConfig().getAsstTypeflexIds()) {
						Object value = dimDataMap.get(flexId);
						if (value == null) {
							value = "0";
						} else {
							allEmpty = false;
						}

						// 是否存在范围过滤，并且跟配置的范围不匹配
						Set<Long> flexValueRange = assistValueRange.get(flexId);
						if (flexValueRange != null && !flexValueRange.contains(Long.parseLong(value.toString()))) {
							unMatch = true;
							// One mismatch is enough to drop the row, so later flex ids are not
							// examined.
							break;
						}
						resultMap.put(flexMap.get(flexId), value);
					}

					// 维度值范围不匹配，或者【所有核算维度均为空值且用户设置忽略】则过滤此记录
					if (unMatch || (allEmpty && this.glDataParam.getAccountConfig().isIgnoreEmpty())) {
						continue;
					}

					// 3.核算维度id
					Long assgrpId = row.getLong("assgrp");
					values[13] = assgrpId;

					// 如果是辅助核算，值为空，值为"0"
					if (isAssist) {
						// Fills keys for flex ids that did not reach resultMap, mapping them
						// through flexMap the same way as the loop above.
						for (String flex : cfg.getAsstTypeflexIds()) {
							if (!resultMap.containsKey(flexMap.get(flex))) {
								resultMap.put(flexMap.get(flex), "0");
							}
						}
					}
				} else {

					// 核算维度值为空时：设置了值范围或者忽略空值，则过滤此记录
					if (cfg.hasAssistValueRange() || this.glDataParam.getAccountConfig().isIgnoreEmpty()) {
						continue;
					}

					// 3.核算维度id
					Long assgrpId = row.getLong("assgrp");
					values[13] = assgrpId;

					// With no dimension values at all, every key of the assist index map is set to
					// "0" directly, without going through flexMap.
					for (String flex : this.glDataParam.getAssistIndexMap().keySet()) {
						resultMap.put(flex, "0");
					}
				}

				// 4.1-8存储核算维度，默认0
				for (int i = 1; i <= 8; i++) {
					// These defaults cover slots not named in the assist index map.
					values[i] = 0L;
				}

				for (Map.Entry<String, Integer> entry : this.glDataParam.getAssistIndexMap().entrySet()) {
					// Map value n goes to slot n + 1, e.g. index 0 to values[1] and index 7 to
					// values[8]; a key with no entry in resultMap overwrites the default with
					// null.
					values[entry.getValue() + 1] = resultMap.get(entry.getKey());
				}

				// 5.金额：期初、借方、贷方、期末
				BigDecimal beginLoc = null;
				BigDecimal debitLoc = null;
				BigDecimal creditLoc = null;
				BigDecimal endLoc = null;
				if ( periodEqual ) {
					beginLoc = row.getBigDecimal("beginlocal");
					debitLoc = row.getBigDecimal("debitlocal");
					creditLoc = row.getBigDecimal("creditlocal");
					endLoc = row.getBigDecimal("endlocal");
				} else {
					// Less-period rows use the range's closing balance as both begin and end, with
					// zero movement; example: endlocal 300 gives begin 300, debit 0, credit 0, end
					// 300.
					beginLoc = row.getBigDecimal("endlocal");
					debitLoc = BigDecimal.ZERO;
					creditLoc = BigDecimal.ZERO;
					endLoc = row.getBigDecimal("endlocal");
				}

				// 6.余额方向
				if (balanceDc != BalanceDcEnum.EMPTY) {
					// 根据会计科目借贷方向，调整金额的正负号
					int accountDc = this.dcMap.get(row.getLong("account"));
					// As in the account-level service, only begin and end are flipped; accountDc
					// -1 turns 80 into -80, and a requested direction that differs from
					// getBalanceDc(accountDc) negates the amount again.
					if (accountDc == -1) {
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

				// Null amounts are stored as zero, so slots 9 to 12 always hold a BigDecimal.
				values[9] = beginLoc == null ? BigDecimal.ZERO: beginLoc;
				values[10] = debitLoc == null ? BigDecimal.ZERO: debitLoc;
				values[11] = creditLoc == null ? BigDecimal.ZERO: creditLoc;
				values[12] = endLoc == null ? BigDecimal.ZERO: endLoc;

				// 增加科目
				values[14] = row.getString("account");

				cacheRows.add(values);
			}
		}
	}

	/**
	 * 获取sql取值字段，不同的核算模式使用/不使用不同的字段
	 */
	private String getSelectField() {

		// Mirrors the account-level selector but always adds assgrp.id and assgrp.value as assgrp
		// and assvals; in init, both the local and original variants read all four amounts. An
		// unlisted amount type leaves the result null.
		String balanceSelector = null;
		if (this.param.isInit()) {
			// 取本位币的值
			if (this.glDataParam.isLocalCurrency()) {
				balanceSelector = "account,assgrp.id assgrp, assgrp.value assvals,beginlocal,currency,debitlocal,creditlocal,endlocal";
			} else {
				// 取原币的值
				balanceSelector = "account,assgrp.id assgrp, assgrp.value assvals,beginfor beginlocal,currency,debitfor debitlocal,creditfor creditlocal,endfor endlocal";
			}
		} else {

			// 取本位币的值
			if (this.glDataParam.isLocalCurrency()) {
				switch (this.param.getReconAmountType()) {
					// 只取本期借方
					case DEBIT:
						balanceSelector = "account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,currency,debitlocal,0 creditlocal,0 endlocal";
						break;
					// 只取本期贷方
					case CREDIT:
						balanceSelector = "account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,currency,0 debitlocal,creditlocal,0 endlocal";
						break;
					// 取本期借方和贷方
					case DEBIT_CREDIT:
						balanceSelector = "account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,currency,debitlocal,creditlocal,0 endlocal";
						break;
					// 取期初，本期借方，本期贷方，期末
					case DEBIT_CREDIT_CLOSE:
						balanceSelector = "account,assgrp.id assgrp, assgrp.value assvals,beginlocal,currency,debitlocal,creditlocal,endlocal";
						break;
					default:
						break;
				}
			} else {
				// 取原币的值
				switch (this.param.getReconAmountType()) {
					// 只取本期借方
					case DEBIT:
						// The original-currency variants read the *for columns under the *local
						// aliases.
						balanceSelector = "account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,currency,debitfor debitlocal,0 creditlocal,0 endlocal";
						break;
					// 只取本期贷方
					case CREDIT:
						balanceSelector = "account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,currency,0 debitlocal,creditfor creditlocal,0 endlocal";
						break;
					// 取本期借方和贷方
					case DEBIT_CREDIT:
						balanceSelector = "account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,currency,debitfor debitlocal,creditfor creditlocal,0 endlocal";
						break;
					// 期初，本期借方，本期贷方，期末
					case DEBIT_CREDIT_CLOSE:
						balanceSelector = "account,assgrp.id assgrp, assgrp.value assvals,beginfor beginlocal,currency,debitfor debitlocal,creditfor creditlocal,endfor endlocal";
						break;
					default:
						break;
				}
			}
		}
		return balanceSelector;
	}

}
