/*
 * Builds the reader choice dialog on Form. The reader combo and refresh button share a row, with
 * an error line across the width, then OK and Cancel.
 */
package uz.yt.eimzo.kernel.gui;

import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Choice of the ID-card reader; driven by ChooseReaderController.
 */
public class ChooseIDCardReaderDialog extends FormDialog {
    public final JComboBox<String> cbReader = new JComboBox<String>();
    public final JButton btnRefresh = new JButton("Обновить");
    /**
     * The label keeps 420 pixels while empty, so an error message put in later has room.
     */
    public final JLabel lbErrorMessage = Form.label(420);
    public final JButton btnOK = new JButton("OK");
    public final JButton btnCancel = new JButton("Отмена");

    public ChooseIDCardReaderDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle("Считыватель ID-карты");
        Form form = new Form();
        form.add("Считыватель:", cbReader, btnRefresh);
        form.addWide(lbErrorMessage, 0);
        form.addButtons(btnOK, btnCancel);
        setForm(form);
    }
}
