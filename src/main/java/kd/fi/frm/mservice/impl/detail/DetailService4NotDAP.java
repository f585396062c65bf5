/*
 * Runs the CAS relation pass for the bill parameters that the caller grouped by source entity. The
 * relation type is worked out once from the business org ids. Each entry then runs
 * innerExecute4Relation with the same RelationParam, its source entity switched, and the returned
 * voucher ids are merged into allRelateVchIds. Progress advances by each entry's parameter count.
 * Nothing runs when the base is unprepared or the map is empty.
 */
package kd.fi.frm.mservice.impl.detail;

import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.relation.CASService;
import kd.fi.frm.common.relation.RelationParam;
import kd.fi.frm.common.relation.RelationTypeEnum;
import kd.fi.frm.common.task.TaskInfo;

class DetailService4NotDAP extends AbstractDetailService {

    private Map<String, List<BizDataParam>> casBizDataParam;

    DetailService4NotDAP(RelationDataParam3 param, ReconciliationParamModel paramModel, Map<String, List<BizDataParam>> casBizDataParam) {
        super(param, paramModel);
        this.casBizDataParam = casBizDataParam;
    }

    @Override
    public void execute() {
        super.execute();
        if (!prepared) {
            return;
        }
        TaskInfo taskInfo = paramModel.getTaskInfo();

        if (casBizDataParam.size() > 0) {
            paramModel.log("===== CAS =====");
            RelationParam relationParam = initRelationParam();
            // CASService gets its own RelationParam from initRelationParam, and the relation type
            // it returns is copied onto relationParam.
            CASService casService = new CASService(frmLogger, initRelationParam());
            RelationTypeEnum relationType = casService.getRelationType(relationParam.getBizOrgIds());
            relationParam.setRelationType(relationType);

            frmLogger.begin("===== step1 =====");
            // Cleared so the set holds only the ids related in this pass, which
            // ReconciliationDetailService reads to drop matched vouchers.
            allRelateVchIds.clear();
            for (Map.Entry<String, List<BizDataParam>> casEntry : casBizDataParam.entrySet()) {
                List<BizDataParam> bizDataParams = casEntry.getValue();
                String entity = casEntry.getKey();
                relationParam.setSourceEntity(entity);

                ConcurrentHashSet<Long> tmpRelateVchIds = innerExecute4Relation(bizDataParams, relationParam);
                if (!CollectionUtils.isEmpty(tmpRelateVchIds)) {
                    allRelateVchIds.addAll(tmpRelateVchIds);
                }
                calcProgress(bizDataParams.size(), taskInfo);
            }
            frmLogger.end("===== step1 =====");
        }
    }

}
