/*
 * Asks the user for a password and a target directory for a new PFX file and returns them in a
 * PFXInfo. The dialog is built and shown inside a Callable handed to Application.activateApp. The
 * OK handler checks the password in a fixed order and shows a warning, then returns at the first
 * failed check, so info.ok becomes true only after every check passes.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import uz.yt.eimzo.kernel.Application;
import uz.yt.eimzo.kernel.gui.PKINewPFXDialog;
import uz.yt.eimzo.kernel.gui.controller.dto.PFXInfo;

public class PKINewPFXController {

	/**
	 * disks fills the path list in the set's iteration order, and filePath is appended to the
	 * chosen entry only for the label shown in the dialog.
	 */
	public PFXInfo getPFXInfo(Set<String> disks, final String filePath) {
		return Application.activateApp(new Callable<PFXInfo>() {
			@Override
			public PFXInfo call() throws Exception {
				final PFXInfo info = new PFXInfo();

				final PKINewPFXDialog dialog = new PKINewPFXDialog(null, true);
				dialog.setAlwaysOnTop(true);
				dialog.setAutoRequestFocus(true);
				dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				final DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>(disks
						.toArray(new String[] {}));

				dialog.cbSelectPath.setModel(model);
				dialog.cbSelectPath.setEditable(false);
				dialog.cbSelectPath.addItemListener(new ItemListener() {

					@Override
					public void itemStateChanged(ItemEvent e) {
						// Joins the directory and filePath with exactly one separator. On Windows
						// "D:\" plus "a.pfx" gives "D:\a.pfx". On Unix "/media/usb" gives
						// "/media/usb/a.pfx". With nothing selected the label reads "?" followed
						// by the separator and "a.pfx".
						Object itm = model.getSelectedItem();
						String dir = itm != null ? itm.toString() : "?";
						String fullPath = dir.endsWith(File.separator) ? (dir + filePath) : (dir + File.separator
								+ filePath);
						dialog.lbPath.setText(fullPath);
					}
				});

				// Setting -1 and then 0 fires the item listener, so the path label is filled
				// before the dialog opens. An empty list leaves the label as built.
				if (model.getSize() > 0) {
					dialog.cbSelectPath.setSelectedIndex(-1);
					dialog.cbSelectPath.setSelectedIndex(0);
				} else {
					dialog.cbSelectPath.setSelectedIndex(-1);
				}

				dialog.cbShowPassword.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						if (dialog.cbShowPassword.isSelected()) {
							// An echo char of 0 makes both password fields show plain text, and
							// unchecking restores the bullet.
							dialog.fPassword.setEchoChar((char) 0);
							dialog.fPassword1.setEchoChar((char) 0);

						} else {
							dialog.fPassword.setEchoChar('\u2022');
							dialog.fPassword1.setEchoChar('\u2022');
						}

					}
				});

				dialog.btnOk.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						String pass1 = new String(dialog.fPassword.getPassword());
						String pass2 = new String(dialog.fPassword1.getPassword());

						// The regex allows only ASCII letters and digits, and it rejects an empty
						// password.
						if(!pass1.matches("^[0-9A-Za-z]+$")){
							JOptionPane.showMessageDialog(dialog, "Пароль должен состоять из цифр и заглавных и строчных латинских букв",
								    "Внимание", JOptionPane.WARNING_MESSAGE);

							return;
						}
						// Example: "Abcdefgh12" passes the length check with 10 characters, then
						// fails hasAZaz09 because it has only one capital letter.
						if(pass1.length() < 10){
							JOptionPane.showMessageDialog(dialog, "Пароль должен состоять не менее чем из 10 символов",
								    "Внимание", JOptionPane.WARNING_MESSAGE);

							return;
						}
						if(!hasAZaz09(pass1)){
							JOptionPane.showMessageDialog(dialog, "В пароле обязательно должно содержаться не менее 2 строчных букв (a–z), 2 прописных букв (A–Z), а также цифры от 0 до 9.",
								    "Внимание", JOptionPane.WARNING_MESSAGE);

							return;
						}

						if (!pass1.equals(pass2)) {
							JOptionPane.showMessageDialog(dialog, "Пароли не совпадают",
								    "Внимание", JOptionPane.WARNING_MESSAGE);

							return;
						}

						Object itm = model.getSelectedItem();
						if (itm == null) {
							JOptionPane.showMessageDialog(dialog, "Выберите путь",
								    "Внимание", JOptionPane.WARNING_MESSAGE);

							return;
						}
						info.setPassword(pass1);
						// Stores the selected directory, not the joined path shown in lbPath.
						info.setPath(itm.toString());
						info.setOk(true);
						dialog.setVisible(false);
					}
				});
				dialog.btnCancel.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// Closing the window skips this handler, but ok is already false because a
						// new PFXInfo is created on each call.
						info.setOk(false);
						dialog.setVisible(false);
					}

				});
				dialog.setLocationRelativeTo(null);
				dialog.setVisible(true);

				return info;
			}
		});
	}

    /**
     * Counts only ASCII letters and digits. Example: "ABcdefgh12" has 6 lowercase letters, 2
     * capitals and 2 digits, so it passes. "abcdefgh12" has no capitals, so it fails.
     */
    public boolean hasAZaz09(String pass){
        int lower = 0,
        		upper = 0,
        		digits = 0;

        for(int i =0;i< pass.length();i++){
            char c = pass.charAt(i);
            if(c >= 'a' && c <='z')       lower++;
            else if(c >= 'A' && c <='Z')  upper++;
            else if(c >= '0' && c <='9')  digits++;
        }

        return lower >= 2 && upper >= 2 && digits >= 1;
    }
}
