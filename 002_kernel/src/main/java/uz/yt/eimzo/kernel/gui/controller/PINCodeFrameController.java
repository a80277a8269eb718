/*
 * Shows a PIN dialog for an ID card, fills a reader list, and reads the chosen card's serial
 * number, validity, name and PINFL into labels. getPINCode builds the dialog, wires the listeners
 * and starts a CloseByTimeout countdown. It then shows the dialog and leaves the outcome in
 * pinCodeInfo, which getPINCodeInfo returns. The Enter key, the OK button and the countdown thread
 * all share one running flag, so an accepted PIN or a closed dialog stops the countdown.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.smartcardio.CardException;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;

import uz.yt.eimzo.kernel.gui.IDCardPINCodeDialog;
import uz.yt.eimzo.kernel.gui.controller.dto.PINCodeInfo;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.utils.X500NameUtil;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.exception.DataParseException;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.util.Hex;

public class PINCodeFrameController {

	/**
	 * Holds the result across calls. Only ok is reset at the start of each getPINCode, so the
	 * pincode and device ID from an earlier success stay until they are overwritten.
	 */
	final PINCodeInfo pinCodeInfo = new PINCodeInfo();

	/**
	 * An empty className drops the "name: " prefix, so the label shows only the message.
	 */
	private void setErrorMessage(final IDCardPINCodeDialog dialog, String className, String message){
		dialog.lbErrorMessage.setText((className.isEmpty() ? "" : className + ": ") + message);
		dialog.lbErrorMessage.setForeground(Color.red);
	}

	private void clearErrorMessage(final IDCardPINCodeDialog dialog) {
		dialog.lbErrorMessage.setText("");
	}

	private void clearCertInfoFields(final IDCardPINCodeDialog dialog) {
		dialog.lbCertSN.setText("");
		dialog.lbValidity.setText("");
		dialog.lbFIO.setText("");
		dialog.lbPINFL.setText("");
	}

	public void getPINCode() {
		pinCodeInfo.setOk(false);

		final IDCardPINCodeDialog dialog = new IDCardPINCodeDialog(null, true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		dialog.setAlwaysOnTop(true);
		dialog.setAutoRequestFocus(true);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				dialog.pfPINCode.requestFocus();
			}
		});

		clearErrorMessage(dialog);
		clearCertInfoFields(dialog);

		// The cancel listener is built before the countdown so that the countdown can call it on
		// expiry. The countdown's flag is passed back to it so that cancelling also ends the loop.
		CustomActionListener cancelActionListener = new CancelActionListener(dialog, pinCodeInfo);
		CloseByTimeout closeByTimeout = new CloseByTimeout(dialog, cancelActionListener);
		AtomicBoolean running = closeByTimeout.getRunning();
		cancelActionListener.setRunning(running);

		dialog.pfPINCode.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					okPressed(dialog, running);
				}
			}
		});
		dialog.btnRefresh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clearErrorMessage(dialog);
				try {
					List<String> ctList = IDCardPlugin.listCardTerminals();
					DefaultComboBoxModel<String> cbm = new DefaultComboBoxModel<String>();
					for(String ct: ctList){
						cbm.addElement(ct);
					}
					dialog.cbReader.setModel(cbm);
					// Moving the selection to -1 and then to 0 makes sure a SELECTED event fires
					// even if index 0 was already selected, so the card is read again. With one
					// reader that reader is read at once. With more than one, a null first entry
					// is inserted, nothing is read, and the user has to pick a reader.
					if (dialog.cbReader.getModel().getSize() == 1) {
						dialog.cbReader.setSelectedIndex(-1);
						dialog.cbReader.setSelectedIndex(0);
					} else {
						cbm.insertElementAt(null, 0);
						dialog.cbReader.setSelectedIndex(-1);
						dialog.cbReader.setSelectedIndex(0);
					}
				} catch (Throwable t) {
					// Any failure while listing terminals, including an Error, is shown in the
					// error label instead of leaving the dialog.
					setErrorMessage(dialog, t.getClass().getName(), t.getMessage());
				}
			}

		});
		dialog.btnCancel.addActionListener(cancelActionListener);
		dialog.btnOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				okPressed(dialog, running);
			}

		});

		dialog.setLocationRelativeTo(null);
		dialog.cbReader.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED){
					clearErrorMessage(dialog);
					clearCertInfoFields(dialog);

					String readerName = (String) dialog.cbReader.getSelectedItem();
					if (readerName != null) {
						try {
							// Reads the card through the plugin callback. A card that is not
							// personalized stops the read with an error. A failure while reading
							// data is shown in the label, and the callback returns false in both
							// cases.
							IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
								@Override
								public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
									try {
										if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
											setErrorMessage(dialog, "Состояние ID-карты", "НЕПЕРСОНАЛИЗИРОВАН");
											return false;
										}
										// A blocked PIN only produces a warning. The certificate
										// fields are still read and shown after it.
										if (applet.getUserPINInfo().getTriesRemaining() == 0) {
											setErrorMessage(dialog, "", "PIN-код заблокирован.");
										}
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										applet.readFile(FileType.SERIAL_NUMBER, baos);
										dialog.lbCertSN.setText(Hex.fromBytes(baos.toByteArray()));
										baos.reset();
										applet.readFile(FileType.VALIDITY, baos);
										// The first element is shown as the start of validity and
										// the second as the end, both in yyyy-MM-dd HH:mm:ss.
										Date dates[] = IDCardPlugin.parseValidity(baos.toByteArray());
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										dialog.lbValidity.setText(sdf.format(dates[0]) + " - " + sdf.format(dates[1]));
										baos.reset();
										applet.readFile(FileType.X500_NAME, baos);
										// The X.500 name is decoded with the platform default
										// charset before the CN and the PINFL attribute are looked
										// up.
										String keyval[] = X500NameUtil.split(new String(baos.toByteArray()));
										dialog.lbFIO.setText(X500NameUtil.get(keyval, "CN"));
										dialog.lbPINFL.setText(X500NameUtil.get(keyval, "1.2.860.3.16.1.2"));
										baos.reset();
										return true;
									} catch (DataParseException | ParseException | IOException t) {
										setErrorMessage(dialog, "Ошибка чтения данных", t.getMessage());
									}
									return false;
								}
							});
						} catch (Throwable t) {
							setErrorMessage(dialog,  t.getClass().getName(), t.getMessage());
						}
					}
				}
			}
		});
		// Runs only after the item listener is attached, so that filling the reader list can
		// trigger the first card read.
		dialog.btnRefresh.doClick();

		dialog.pfPINCode.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				// Trims the field back to its first 8 characters after each key release, so a
				// ninth digit typed or pasted is removed.
				if (String.valueOf(dialog.pfPINCode.getPassword()).length() > 8) {
					dialog.pfPINCode.setText(String.valueOf(dialog.pfPINCode.getPassword()).substring(0, 8).trim());
				}
			}
		});

		// The countdown starts before the dialog is shown. Once setVisible returns, the flag is
		// cleared so the countdown thread ends at its next check, and the dialog is disposed.
		Thread t = new Thread(closeByTimeout);
		t.start();

		dialog.setVisible(true);
		running.set(false);
		dialog.dispose();
	}

	/**
	 * An empty field is ignored silently. A PIN that fails validPINCode with limit 8 gets a
	 * message and the dialog stays open. Only a valid PIN records ok, the PIN chars and the
	 * selected reader, then hides the dialog.
	 */
	private void okPressed(IDCardPINCodeDialog dialog, AtomicBoolean running) {
		char[] pincode = dialog.pfPINCode.getPassword();
		if(pincode == null || pincode.length == 0) {
			return;
		}
		if(!IDCardPlugin.validPINCode(pincode, 8)){
			setErrorMessage(dialog, "", "PIN-код ID-карты должен состоять из цифр длинной от 1 до 8 (включительно)");
			return;
		}

		// Only an accepted entry stops the countdown; a refused one leaves it running.
		running.set(false);
		pinCodeInfo.setOk(true);
		pinCodeInfo.setPincode(pincode);
		pinCodeInfo.setDeviceID((String)dialog.cbReader.getSelectedItem());
		dialog.setVisible(false);
	}

	public PINCodeInfo getPINCodeInfo() {
		return pinCodeInfo;
	}
}
