/* Stand-in for the host finance extension's book registration service: the registrations are store rows of gl_bookregister (bizapp number, bookentity, orgfield, booktypefield). */
package kd.bos.ext.fi.gl.closeperiod;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BookRegisterService {

    /** The books the business app with that number registered, or null. */
    public static BookRegisterInfo queryByBizApp(String bizApp) {
        DynamicObject row = QueryServiceHelper.queryOne("gl_bookregister", "bookentity,orgfield,booktypefield",
                new QFilter[]{new QFilter("bizapp", "=", bizApp)});
        return row == null ? null
                : new BookRegisterInfo(row.getString("bookentity"), row.getString("orgfield"), row.getString("booktypefield"));
    }
}
