/*
 * For each listed entity, loads the records created by the new root organisation but still used by
 * the old root. It then moves their use organisation to the new root and saves them.
 */
package kd.fi.frm.mservice.rootchange;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 对账基础资料根组织转让升级：管理权已转给新根组织、仍以旧根组织为使用组织的数据改由新根组织使用
 */
public class FrmRootChangeUpgradeService {

	/**
	 * Entity keys to migrate; each one must have createorg and useorg fields for the filter below
	 * to work.
	 */
	private static final String[] basedatas = {"ai_reconciliation_scheme"};

	public void upgradeSql(Long oldRootId, Long newRootId) {
		for (String entityId : basedatas) {
			QFilter filter = new QFilter("createorg", "=", newRootId);
			filter.and(new QFilter("useorg", "=", oldRootId));
			DynamicObject[] datas = BusinessDataServiceHelper.load(entityId, "id,useorg", filter.toArray());
			for (DynamicObject data : datas) {
				data.set("useorg_id", newRootId);
			}
			// Save is called only when at least one record matched.
			if (datas.length > 0) {
				SaveServiceHelper.save(datas);
			}
		}
	}
}
