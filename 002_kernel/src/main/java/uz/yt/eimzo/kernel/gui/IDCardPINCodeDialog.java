/*
 * Builds the ID-card PIN dialog on Form. A reader row with refresh comes first, then four labels
 * for the card's certificate data, the PIN field, an error line and the buttons.
 */
package uz.yt.eimzo.kernel.gui;

import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 * ID-card PIN prompt with the reader choice and the card's certificate data; driven by
 * PINCodeFrameController.
 */
public class IDCardPINCodeDialog extends FormDialog {
    public final JComboBox<String> cbReader = new JComboBox<String>();
    public final JButton btnRefresh = new JButton("Обновить");
    /**
     * The four data labels share a 320-pixel minimum, so the value column keeps its width whether
     * or not they hold text yet.
     */
    public final JLabel lbCertSN = Form.label(320);
    public final JLabel lbValidity = Form.label(320);
    public final JLabel lbFIO = Form.label(320);
    public final JLabel lbPINFL = Form.label(320);
    /**
     * Twelve columns set the preferred width. With no extra component the field still stretches
     * across two grid columns.
     */
    public final JPasswordField pfPINCode = new JPasswordField(12);
    /**
     * At 480 pixels and spanning all three columns, the error line keeps room for a message set
     * after the dialog is shown.
     */
    public final JLabel lbErrorMessage = Form.label(480);
    public final JButton btnOK = new JButton("OK");
    public final JButton btnCancel = new JButton("Отмена");

    public IDCardPINCodeDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle("PIN-код ID-карты");
        Form form = new Form();
        form.add("Считыватель:", cbReader, btnRefresh);
        form.add("№ Сертификата:", lbCertSN);
        form.add("Срок действия:", lbValidity);
        form.add("Ф.И.О.:", lbFIO);
        form.add("ПИН ФЛ:", lbPINFL);
        form.add("PIN-код:", pfPINCode);
        form.addWide(lbErrorMessage, 0);
        form.addButtons(btnOK, btnCancel);
        setForm(form);
    }
}
