/* Stand-in for the host platform's business event: its number and its variables as a JSON string. */
package kd.bos.bec.model;

import java.io.Serializable;

public class KDBizEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String eventNumber;
    private final String variables;

    public KDBizEvent(String eventNumber, String variables) {
        this.eventNumber = eventNumber;
        this.variables = variables;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public String getVariables() {
        return variables;
    }
}
