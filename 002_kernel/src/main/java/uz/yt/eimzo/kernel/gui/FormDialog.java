package uz.yt.eimzo.kernel.gui;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * A dialog laid out by a {@link Form}, sized again to the texts its controller has put in
 * before it is shown.
 */
class FormDialog extends JDialog {

    FormDialog(Frame parent, boolean modal) {
        super(parent, modal);
    }

    void setForm(Form form) {
        setContentPane(form.getPanel());
        pack();
        setLocationRelativeTo(null);
    }

    @Override
    public void setVisible(boolean b) {
        if (b && !isVisible()) {
            pack();
            setLocationRelativeTo(null);
        }
        super.setVisible(b);
    }
}
