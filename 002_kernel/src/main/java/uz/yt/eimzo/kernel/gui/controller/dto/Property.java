package uz.yt.eimzo.kernel.gui.controller.dto;

/**
 * One row of a properties table: a label and its value.
 */
public class Property {
    private final String name;
    private final String value;

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
