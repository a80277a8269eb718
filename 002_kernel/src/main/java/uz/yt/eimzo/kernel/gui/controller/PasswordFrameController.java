/*
 * Shows a modal-style password prompt with an optional "remember" checkbox and leaves the outcome
 * in passwordInfo. getPassword wires a cancel listener and a CloseByTimeout countdown that share
 * one running flag, so cancel, expiry, Enter and OK all end the same countdown. It then shows the
 * dialog, clears the flag once setVisible returns and disposes the dialog.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;

import uz.yt.eimzo.kernel.gui.PasswordDialog;
import uz.yt.eimzo.kernel.gui.controller.dto.PasswordInfo;

public class PasswordFrameController {

	/**
	 * Read only when getPassword builds the dialog, so it must be set before that call to take
	 * effect.
	 */
	private boolean checkBoxVisible;
	final PasswordInfo passwordInfo = new PasswordInfo();

	public PasswordFrameController() {
	}

	public void getPassword(String title, String text) {
		// Only ok is reset here, so the password from an earlier successful call stays in
		// passwordInfo until it is replaced.
		passwordInfo.setOk(false);

		final PasswordDialog passwordDialog = new PasswordDialog(null, true);
		passwordDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		passwordDialog.setAlwaysOnTop(true);
		passwordDialog.setAutoRequestFocus(true);

		passwordDialog.cbRemember.setVisible(checkBoxVisible);
		passwordDialog.cbRemember.setSelected(false);

		passwordDialog.lTitle.setText(title);
		passwordDialog.lText.setText(text);

		// Serves both the Cancel button and the countdown's expiry, and the expiry passes a null
		// event. running is set on the next lines, before the dialog can be shown, so the field is
		// never null when a click arrives.
		CustomActionListener cancelActionListener = new CustomActionListener() {

			AtomicBoolean running;

			@Override
			public void actionPerformed(ActionEvent e) {
				running.set(false);
				passwordInfo.setOk(false);
				passwordDialog.setVisible(false);
			}

			@Override
			public void setRunning(AtomicBoolean running) {
				this.running = running;
			}
		};
		CloseByTimeout closeByTimeout = new CloseByTimeout(passwordDialog, cancelActionListener);
		AtomicBoolean running = closeByTimeout.getRunning();
		cancelActionListener.setRunning(running);

		passwordDialog.fPassword.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					okPressed(passwordDialog, running);
				}
			}
		});
		passwordDialog.btnCancel.addActionListener(cancelActionListener);
		passwordDialog.btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				okPressed(passwordDialog, running);
			}

		});

		passwordDialog.setLocationRelativeTo(null);

		Thread t = new Thread(closeByTimeout);
		t.start();

		passwordDialog.setVisible(true);
		running.set(false);
		passwordDialog.dispose();
	}

	/**
	 * An empty password is ignored and leaves the dialog and the countdown as they are. Any
	 * non-empty input is accepted, and the remember checkbox state is stored with it.
	 */
	private void okPressed(PasswordDialog passwordDialog, AtomicBoolean running) {
		char[] password = passwordDialog.fPassword.getPassword();
		if (password == null || password.length == 0) {
			return;
		}

		// Only an accepted entry stops the countdown; a refused one leaves it running.
		running.set(false);
		passwordInfo.setOk(true);
		passwordInfo.setPassword(password);
		passwordInfo.setSaveTemporary(passwordDialog.cbRemember.isSelected());
		passwordDialog.setVisible(false);
	}

	public PasswordInfo getPasswordInfo() {
		return passwordInfo;
	}

	public boolean isCheckBoxVisible() {
		return checkBoxVisible;
	}

	public void setCheckBoxVisible(boolean checkBoxVisible) {
		this.checkBoxVisible = checkBoxVisible;
	}

}
