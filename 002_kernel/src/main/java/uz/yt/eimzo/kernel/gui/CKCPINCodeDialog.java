/*
 * Builds the key container PIN dialog on Form, one row per call. The rows are the type toggles,
 * the device combo with its refresh button, a properties table that takes the spare height, the
 * PIN field, the remember checkbox and an error line. The OK and Cancel buttons come last. The
 * public fields are left for the controller to wire up and read.
 */
package uz.yt.eimzo.kernel.gui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;

/**
 * Key container PIN prompt: device types to list (toggles), the device, its properties and the
 * PIN; driven by CKCPINCodeDialogController.
 */
public class CKCPINCodeDialog extends FormDialog {
    /**
     * The combo holds Object items, so each one is shown by its toString.
     */
    public final JComboBox<Object> cbCKC = new JComboBox<Object>();
    public final JButton btnRefresh = new JButton("Обновить");
    public final JToggleButton tbIDCard = new JToggleButton("ID-карта");
    public final JToggleButton tbBAIKToken = new JToggleButton("BAIK-токен");
    public final JTable tProperties = new JTable();
    public final JPasswordField pfPINCode = new JPasswordField(12);
    public final JCheckBox cbRemember = new JCheckBox("Запомнить PIN-код");
    /**
     * The label keeps at least 520 pixels of width and one line of height while empty, so an error
     * set after the dialog is shown has room.
     */
    public final JLabel lbErrorMessage = Form.label(520);
    public final JButton btnOK = new JButton("OK");
    public final JButton btnCancel = new JButton("Отмена");

    public CKCPINCodeDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle("PIN-код");
        // The zero vertical gap keeps the toggle row only as tall as the toggles.
        JPanel types = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        types.add(tbIDCard);
        types.add(tbBAIKToken);
        JScrollPane properties = new JScrollPane(tProperties);
        // The scroll pane's preferred size, not the table, sets the area's starting size.
        // setFillsViewportHeight lets the table cover the whole viewport even with few rows.
        properties.setPreferredSize(new Dimension(640, 240));
        tProperties.setFillsViewportHeight(true);

        Form form = new Form();
        form.add("Искать:", types);
        form.add("Устройство:", cbCKC, btnRefresh);
        // Weight 1 makes this the only row that grows vertically when the dialog is resized; every
        // other row here has weighty 0.
        form.addWide(properties, 1);
        form.add("PIN-код:", pfPINCode);
        form.addWide(cbRemember, 0);
        form.addWide(lbErrorMessage, 0);
        form.addButtons(btnOK, btnCancel);
        setForm(form);
    }
}
