package uz.yt.eimzo.kernel.plugin.idcard;

import java.awt.Window;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.JOptionPane;

import uz.yt.eimzo.kernel.gui.CKCPINCodeDialog;
import uz.yt.eimzo.kernel.gui.IDCardPINCodeDialog;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCItem;
import uz.yt.eimzo.kernel.keyfiles.Dialogs;

/**
 * Answers the ID-card and CKC PIN dialogs as a user would (tests run under xvfb-run): picks the
 * reader of the personalized card, types the next queued PIN into pfPINCode and presses btnOK, or
 * btnCancel when no PIN is left. Message panes are read and closed with OK. {@link #shown} keeps
 * what was seen: "pin-dialog" / "ckc-dialog" (with the certificate number the dialog showed) and
 * each pane's message.
 */
public final class CardDialogs extends Dialogs {

    private CardDialogs(String... pins) {
        super("card-dialog-answerer", false, pins);
    }

    /** Starts answering PIN dialogs with these PINs, in order (skips the test without a display). */
    public static CardDialogs answer(String... pins) {
        needsDisplay();
        return new CardDialogs(pins);
    }

    @Override
    protected void answerWindow(Window w) {
        handled.add(w);
        if (w instanceof IDCardPINCodeDialog) {
            IDCardPINCodeDialog d = (IDCardPINCodeDialog) w;
            d.cbReader.setSelectedItem(CardKit.READER);
            shown.add("pin-dialog " + d.lbCertSN.getText());
            String pin = answers.poll();
            d.pfPINCode.setText(pin);
            (pin == null ? d.btnCancel : d.btnOK).doClick();
        } else if (w instanceof CKCPINCodeDialog) {
            CKCPINCodeDialog d = (CKCPINCodeDialog) w;
            ComboBoxModel<Object> m = d.cbCKC.getModel();
            for (int i = 0; i < m.getSize(); i++) {
                if (m.getElementAt(i) instanceof CKCItem && CardKit.READER.equals(((CKCItem) m.getElementAt(i)).getName())) {
                    d.cbCKC.setSelectedIndex(i);
                }
            }
            boolean read = d.tProperties.getModel().getRowCount() > 0;
            shown.add("ckc-dialog " + (read ? d.tProperties.getModel().getValueAt(0, 1) : ""));
            String pin = answers.poll();
            d.pfPINCode.setText(pin);
            (pin == null ? d.btnCancel : d.btnOK).doClick();
        } else {
            List<JOptionPane> panes = find(w, JOptionPane.class);
            if (!panes.isEmpty()) {
                shown.add(String.valueOf(panes.get(0).getMessage()));
                panes.get(0).setValue(JOptionPane.OK_OPTION);
            }
        }
    }
}
