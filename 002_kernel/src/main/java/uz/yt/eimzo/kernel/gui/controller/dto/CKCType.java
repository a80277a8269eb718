/*
 * Enumerates the key container kinds the plugins report, each with a string id.
 */
package uz.yt.eimzo.kernel.gui.controller.dto;

public enum CKCType {
    EIMZO("idcard");

    private final String id;

    CKCType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
