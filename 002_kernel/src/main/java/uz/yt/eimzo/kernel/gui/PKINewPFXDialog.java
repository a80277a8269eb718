/*
 * Builds the new-PFX dialog on Form: a disk combo, a label for the file path, two password fields
 * and a show-password checkbox, then OK and Cancel.
 */
package uz.yt.eimzo.kernel.gui;

import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 * Place and password of a new PFX key; driven by PKINewPFXController.
 */
public class PKINewPFXDialog extends FormDialog {
    public final JComboBox<String> cbSelectPath = new JComboBox<String>();
    /**
     * The path is a JLabel, so the user sees it but cannot edit it. The 360-pixel minimum keeps
     * its room while it is empty.
     */
    public final JLabel lbPath = Form.label(360);
    public final JPasswordField fPassword = new JPasswordField(24);
    public final JPasswordField fPassword1 = new JPasswordField(24);
    public final JCheckBox cbShowPassword = new JCheckBox("Показать пароль");
    public final JButton btnOk = new JButton("OK");
    public final JButton btnCancel = new JButton("Отмена");

    public PKINewPFXDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle("Новый ключ PFX");
        Form form = new Form();
        form.add("Диск:", cbSelectPath);
        form.add("Файл:", lbPath);
        form.add("Пароль:", fPassword);
        form.add("Пароль еще раз:", fPassword1);
        // A null label leaves the first column empty, so the checkbox lines up under the password
        // fields.
        form.add(null, cbShowPassword);
        form.addButtons(btnOk, btnCancel);
        setForm(form);
    }
}
