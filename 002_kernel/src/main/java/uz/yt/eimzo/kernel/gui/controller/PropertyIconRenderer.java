package uz.yt.eimzo.kernel.gui.controller;

import java.awt.Component;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the property-name column with the icon registered for the label (exact match, leading
 * spaces included); labels without an icon show none.
 */
public class PropertyIconRenderer extends DefaultTableCellRenderer {
    private final Map<String, Icon> icons;

    public PropertyIconRenderer(Map<String, Icon> icons) {
        this.icons = icons;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setIcon(value == null ? null : icons.get(value.toString()));
        return this;
    }
}
