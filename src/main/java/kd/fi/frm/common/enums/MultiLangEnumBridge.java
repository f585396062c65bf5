/*
 * Holds a default text, a resource id and a resource project, and resolves the localized text only
 * when loadKDString is called, so the result follows the language current at that moment.
 */
package kd.fi.frm.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言文本桥接：保存文本、资源id和资源项目，取值时再按当前语言加载
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private String description;
    private String resourceID;
    private String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * Passes all three stored values to ResManager.loadKDString on every call; nothing is cached.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
