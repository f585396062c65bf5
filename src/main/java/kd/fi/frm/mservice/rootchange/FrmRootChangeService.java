/*
 * Handles a root-organization reset event and returns a check report for it. The JSON event
 * variables supply an optional subscription id, a required change-record id and a list of
 * synchronized views. For each view, the reconciliation-scheme records created by the old root get
 * their management rights moved to the new root. The remote "upgradeSql" service of fi/frm is then
 * called with the same old and new root ids. The report status is "P" when every view succeeds or
 * there are none, and "W" when any step inside the loop throws.
 */
package kd.fi.frm.mservice.rootchange;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bd.service.AssignService;
import kd.bos.bd.service.ChangeManageRightService;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.org.event.AbstractOrgChangeEventServicePlugin;
import kd.bos.org.model.OrgChangeCheckReport;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对账组织基础资料根组织权限转让监听
 */
public class FrmRootChangeService extends AbstractOrgChangeEventServicePlugin {

	/**
	 * Entity numbers to transfer; rightChange takes the app id from the part before the first
	 * underscore, so "ai_reconciliation_scheme" gives "ai".
	 */
	private static final String[] basedatas = {"ai_reconciliation_scheme"};

	@Override
	protected OrgChangeCheckReport handleEventAndReturnCheckReport(KDBizEvent evt) {

		OrgChangeCheckReport orgChangeCheckReport = new OrgChangeCheckReport();

		// 解析事件参数
		String variableStr = evt.getVariables();
		JSONObject variables = SerializationUtils.fromJsonString(variableStr, JSONObject.class);

		Object subscriptionId = variables.get("subscription_id");
		if (Objects.nonNull(subscriptionId)) {
			// The subscription id is optional and is parsed from its string form only when
			// present.
			orgChangeCheckReport.setEventId(Long.valueOf(subscriptionId.toString()));
		}
		// 根节点转让事件
		JSONObject operationParams = variables.getJSONObject("base_orgchange_resetroot");
		// 获取事件记录id
		String changeRecordId = operationParams.getString("changerecordid");
		// This sits outside the try block, so a missing or non-numeric changerecordid propagates
		// to the caller instead of producing a "W" report.
		orgChangeCheckReport.setChangeRecordId(Long.valueOf(changeRecordId));
		JSONArray viewArray = operationParams.getJSONArray("synviews");
		// With no views to process there is nothing to transfer, so the check passes at once.
		if (CollectionUtils.isEmpty(viewArray)) {
			orgChangeCheckReport.setCheckResult(
					ResManager.loadKDString("通过", "AssistantUpdateWithOrgChangePlugin_3", "bos-mservice-bd",
							new Object[0]));
			orgChangeCheckReport.setCheckStatus("P");
			return orgChangeCheckReport;
		}
		try {
			for (Object obj : viewArray) {
				// Each view must be a JSON map; any other element throws, and the catch below
				// marks the whole check "W". Views handled earlier in the loop are not rolled back
				// here.
				if (obj instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> viewObj = (Map<String, Object>) obj;
					long oldRootId = Long.parseLong(viewObj.get("oldrootid").toString());
					long curRootId = Long.parseLong(viewObj.get("newrootid").toString());

					// Rights move first; upgradeSql runs for a view only if rightChange returned
					// without throwing.
					rightChange(oldRootId, curRootId);
					DispatchServiceHelper.invokeBizService("fi", "frm", "FrmRootChangeUpgradeService", "upgradeSql",
							new Object[]{
									oldRootId,
									curRootId});
				} else {
					throw new Exception();
				}
			}
			orgChangeCheckReport.setCheckStatus("P");
			orgChangeCheckReport.setCheckResult(ResManager.loadKDString("对账管理基础资料根组织管理权转让成功。",
					"FrmRootChangeService_0", "fi-frm-mservice", new Object[0]));
		} catch (Exception e) {
			// Every failure is reduced to a "W" status and a localized message; the exception
			// itself is not rethrown or logged.
			orgChangeCheckReport.setCheckStatus("W");
			orgChangeCheckReport.setCheckResult(ResManager.loadKDString("对账管理基础资料根组织管理权转让失败。",
					"FrmRootChangeService_1", "fi-frm-mservice", new Object[0]));

		}

		return orgChangeCheckReport;
	}

	private void rightChange(long oldRootId, long newRootId) throws Exception {
		// 权限转让
		ChangeManageRightService service = new ChangeManageRightService();
		// Selects records created by the old root whose ctrlstrategy is "1" or "6".
		QFilter qFilter = new QFilter("createorg", "=", oldRootId);
		List<String> ctrlstrategy = new ArrayList<>(2);
		ctrlstrategy.add("1");
		ctrlstrategy.add("6");
		qFilter.and("ctrlstrategy", "in", ctrlstrategy);
		for (String entityId : basedatas) {
			String appId = entityId.split("_")[0];
			DynamicObjectCollection datas = QueryServiceHelper.query(entityId, "id,ctrlstrategy", qFilter.toArray());
			if (datas != null && !datas.isEmpty()) {
				Set<Long> dataIds = new HashSet<>(datas.size());
				Set<Long> ctr1DataIds = new HashSet<>(datas.size());

				// Every matching id goes into dataIds; ids with ctrlstrategy "1" are also
				// collected separately for assignment below.
				datas.forEach(v -> {
					dataIds.add(v.getLong("id"));
					if ("1".equals(v.getString("ctrlstrategy"))) {
						ctr1DataIds.add(v.getLong("id"));
					}
				});

				service.changeManageRight(entityId, oldRootId, appId, dataIds, newRootId, false);
				if (!ctr1DataIds.isEmpty()) {
					Set<Long> oldOrgIds = new HashSet<>(1);
					oldOrgIds.add(oldRootId);
					// Only ctrlstrategy "1" records are also passed to AssignService with the new
					// root, together with a one-element set holding the old root.
					new AssignService(entityId).assign(newRootId, appId, ctr1DataIds, oldOrgIds, false);
				}
			}
		}
	}
}
