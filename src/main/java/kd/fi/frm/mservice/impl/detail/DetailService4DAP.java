/*
 * Runs one detail pass. If the base execute leaves the service unprepared, it stops. Otherwise it
 * calls getCasBizDataParam on group and then innerExecute on group with the task info, between
 * step1 log markers.
 */
package kd.fi.frm.mservice.impl.detail;

import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.RelationDataParam3;

class DetailService4DAP extends AbstractDetailService {

    DetailService4DAP(RelationDataParam3 param, ReconciliationParamModel paramModel) {
        super(param, paramModel);
    }

    @Override
    public void execute() {
        super.execute();
        if (!prepared) {
            return;
        }

        frmLogger.begin("===== step1 =====");
        getCasBizDataParam(group);
        innerExecute(group, paramModel.getTaskInfo());
        frmLogger.end("===== step1 =====");
    }

}
