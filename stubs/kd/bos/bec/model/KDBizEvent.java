/* Stand-in for the host platform's business event: its variables as a JSON string. */
package kd.bos.bec.model;

import java.io.Serializable;

public class KDBizEvent implements Serializable {
    private final String variables;

    public KDBizEvent(String variables) {
        this.variables = variables;
    }

    public String getVariables() {
        return variables;
    }
}
