package uz.yt.eimzo.kernel.gui.controller.dto;

/**
 * One entry of the key container list: the device name and its type.
 */
public class CKCItem {
    private final String name;
    private final CKCType type;

    public CKCItem(String name, CKCType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public CKCType getType() {
        return type;
    }

    /**
     * The closed combo box shows the item with the default renderer, that is by toString.
     */
    @Override
    public String toString() {
        return name;
    }
}
