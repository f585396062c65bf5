/* Stand-in for the host platform's BasedataEntityType: a base-data type, naming its number and name properties. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class BasedataEntityType extends BillEntityType {
    private final String numberProperty;
    private final String nameProperty;

    public BasedataEntityType(String name, LocaleString displayName, String pkName, String billNo,
                              String numberProperty, String nameProperty) {
        super(name, displayName, pkName, billNo);
        this.numberProperty = numberProperty;
        this.nameProperty = nameProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }
}
