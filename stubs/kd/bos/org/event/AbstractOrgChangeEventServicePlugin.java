/* Stand-in for the host platform's org-change event plug-in base: the event service hands each event to the plug-in. */
package kd.bos.org.event;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.org.model.OrgChangeCheckReport;

public abstract class AbstractOrgChangeEventServicePlugin {

    public Object handleEvent(KDBizEvent evt) {
        return handleEventAndReturnCheckReport(evt);
    }

    protected abstract OrgChangeCheckReport handleEventAndReturnCheckReport(KDBizEvent evt);
}
