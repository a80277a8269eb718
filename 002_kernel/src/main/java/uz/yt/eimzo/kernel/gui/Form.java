package uz.yt.eimzo.kernel.gui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lays the dialogs out as rows of "label | field | extra" in a GridBagLayout.
 */
final class Form {
    private final JPanel panel = new JPanel(new GridBagLayout());
    private int row;

    Form() {
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    JPanel getPanel() {
        return panel;
    }

    void add(String label, JComponent field) {
        add(label, field, null);
    }

    void add(String label, JComponent field, JComponent extra) {
        if (label != null) {
            panel.add(new JLabel(label), constraints(0, 1, 0, GridBagConstraints.NONE));
        }
        panel.add(field, constraints(1, extra == null ? 2 : 1, 1, GridBagConstraints.HORIZONTAL));
        if (extra != null) {
            panel.add(extra, constraints(2, 1, 0, GridBagConstraints.NONE));
        }
        row++;
    }

    /** A component over the whole width. */
    void addWide(JComponent c, double weighty) {
        GridBagConstraints gbc = constraints(0, 3, 1, weighty > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL);
        gbc.weighty = weighty;
        panel.add(c, gbc);
        row++;
    }

    /** The OK and Cancel buttons, right-aligned. */
    void addButtons(JButton... buttons) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        for (JButton b : buttons) {
            p.add(b);
        }
        addWide(p, 0);
    }

    private GridBagConstraints constraints(int x, int width, double weightx, int fill) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = row;
        gbc.gridwidth = width;
        gbc.weightx = weightx;
        gbc.fill = fill;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(3, 3, 3, 3);
        return gbc;
    }

    /**
     * A label that keeps at least one line's height and the given width while its text is empty,
     * so that text set after the dialog is shown still has room.
     */
    static JLabel label(final int minWidth) {
        return new JLabel() {
            @Override
            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                int h = getFontMetrics(getFont()).getHeight();
                return new Dimension(Math.max(d.width, minWidth), Math.max(d.height, h));
            }
        };
    }
}
