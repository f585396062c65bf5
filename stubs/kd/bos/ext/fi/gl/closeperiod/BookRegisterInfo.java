/* Stand-in for the host finance extension's book registration: the entity holding a business app's books and its org and book type fields. */
package kd.bos.ext.fi.gl.closeperiod;

import java.io.Serializable;

public class BookRegisterInfo implements Serializable {
    private final String bookEntity;
    private final String orgField;
    private final String bookTypeField;

    public BookRegisterInfo(String bookEntity, String orgField, String bookTypeField) {
        this.bookEntity = bookEntity;
        this.orgField = orgField;
        this.bookTypeField = bookTypeField;
    }

    public String getBookEntity() {
        return bookEntity;
    }

    public String getOrgField() {
        return orgField;
    }

    public String getBookTypeField() {
        return bookTypeField;
    }
}
