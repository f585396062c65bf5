/* Stand-in for the host platform's LocaleString: the text of a multi-language value (one language here). */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && String.valueOf(value).equals(String.valueOf(((LocaleString) o).value));
    }

    @Override
    public int hashCode() {
        return String.valueOf(value).hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
