/*
 * Builds the key password dialog on Form. A bold title and a text line run across the width,
 * followed by the password field, the remember checkbox, and OK and Cancel.
 */
package uz.yt.eimzo.kernel.gui;

import java.awt.Font;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 * Key password prompt; driven by PasswordFrameController.
 */
public class PasswordDialog extends FormDialog {
    /**
     * Both lines are empty here; their 300-pixel minimum keeps room for text put in later.
     */
    public final JLabel lTitle = Form.label(300);
    public final JLabel lText = Form.label(300);
    public final JPasswordField fPassword = new JPasswordField(24);
    public final JCheckBox cbRemember = new JCheckBox("Запомнить пароль на 6 часов");
    public final JButton btnOk = new JButton("OK");
    public final JButton btnCancel = new JButton("Отмена");

    public PasswordDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle("Пароль");
        // deriveFont keeps the label's current family and size and only adds bold.
        lTitle.setFont(lTitle.getFont().deriveFont(Font.BOLD));
        Form form = new Form();
        form.addWide(lTitle, 0);
        form.addWide(lText, 0);
        form.add("Пароль:", fPassword);
        form.addWide(cbRemember, 0);
        form.addButtons(btnOk, btnCancel);
        setForm(form);
    }
}
