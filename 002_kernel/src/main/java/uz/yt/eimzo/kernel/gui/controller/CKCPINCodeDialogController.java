/*
 * Shows a dialog in which the user picks a connected ID-card reader, sees the certificate details
 * read from that card, and enters a PIN. getPINCode builds and shows the dialog, and
 * getPINCodeInfo returns the outcome. Clicking Refresh fills the reader list, and each selection
 * of a reader calls showIDCardInfo, which reads the card through IDCardPlugin.runCardCommand and
 * fills the properties table. OK and Enter both go through okPressed, which checks the PIN and
 * copies it with the device into pinCodeInfo. Cancel and a timeout runner share one AtomicBoolean,
 * and the remember-PIN checkbox is kept in user Preferences, where it decides whether a saved PIN
 * is filled in or removed for the card's certificate.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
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
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.smartcardio.CardException;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.WindowConstants;

import org.bouncycastle.util.encoders.Hex;

import uz.yt.eimzo.kernel.gui.CKCPINCodeDialog;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCItem;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCPINCodeInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCType;
import uz.yt.eimzo.kernel.gui.controller.dto.Property;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.utils.X500NameUtil;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.CardIDInfo;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.exception.DataParseException;
import uz.yt.idcard.applet.exception.ISO7816Exception;

/**
 * - Получение списка подключенных токенов и/или смарт-карт
 * - Отображение выбранного токена и/или смарт-карты
 * - Чтение ID-карты X500 имени сертификата
 */
public class CKCPINCodeDialogController {
    private static final Logger LOG = Logger.getLogger(CKCPINCodeDialogController.class.getName());

    private final Image appIcon = new ImageIcon(CKCPINCodeDialogController.class.getResource("icon.png")).getImage();
    private final Icon eimzoCKC = new ImageIcon(CKCPINCodeDialogController.class.getResource("eimzo.png"));
    private final Icon baikCKC = new ImageIcon(CKCPINCodeDialogController.class.getResource("baik.png"));

    /**
     * Per-user preferences node for this package; it holds only the remember.pin flag used by
     * saveRememberPIN and isRememberPINChecked.
     */
    private static final Preferences prefs;
    private static final PropertyIconRenderer propertyIconRenderer;

    static {
        prefs = Preferences.userNodeForPackage(CKCPINCodeDialogController.class);
        // Keys match the labels that showIDCardInfo passes to addProperty character for character,
        // including the two leading spaces; the first column's renderer is built from this map, so
        // rename a label on both sides together.
        Map<String, Icon> icons = new HashMap<String, Icon>();
        icons.put("№ Сертификата", new ImageIcon(CKCPINCodeDialogController.class.getResource("certificate.png")));
        icons.put("Срок действия", new ImageIcon(CKCPINCodeDialogController.class.getResource("expires.png")));
        icons.put("X.500 имя", new ImageIcon(CKCPINCodeDialogController.class.getResource("x500.png")));
        icons.put("  Ф.И.О.", new ImageIcon(CKCPINCodeDialogController.class.getResource("user.png")));
        icons.put("  ПИН ФЛ", new ImageIcon(CKCPINCodeDialogController.class.getResource("passport.png")));
        icons.put("  Физ.ИНН", new ImageIcon(CKCPINCodeDialogController.class.getResource("card.png")));
        icons.put("  Юр.ИНН", new ImageIcon(CKCPINCodeDialogController.class.getResource("card.png")));
        icons.put("  Организация", new ImageIcon(CKCPINCodeDialogController.class.getResource("organization.png")));
        icons.put("Сер.№ устройства", new ImageIcon(CKCPINCodeDialogController.class.getResource("cpu.png")));
        icons.put("ATR", new ImageIcon(CKCPINCodeDialogController.class.getResource("cpu.png")));
        icons.put("CPLC", new ImageIcon(CKCPINCodeDialogController.class.getResource("cpu.png")));
        icons.put("Состояние ID-карты", new ImageIcon(CKCPINCodeDialogController.class.getResource("uid.png")));
        propertyIconRenderer = new PropertyIconRenderer(icons);
    }

    /**
     * Result of the last getPINCode call; reset to not-OK at its start and filled in by okPressed
     * in this class.
     */
    final CKCPINCodeInfo pinCodeInfo = new CKCPINCodeInfo();

    /**
     * Earlier choice given by the caller, possibly null; Refresh uses its type and device ID to
     * preselect the matching reader.
     */
    final CKCPINCodeInfo init;

    public CKCPINCodeDialogController(CKCPINCodeInfo init) {
        this.init = init;
    }

    private void setErrorMessage(final CKCPINCodeDialog dialog, String className, String message) {
        // An empty class name drops the prefix, so setErrorMessage(dialog, "", "x") shows just x.
        dialog.lbErrorMessage.setText((className.isEmpty() ? "" : className + ": ") + message);
        dialog.lbErrorMessage.setForeground(Color.RED);
    }

    private void clearErrorMessage(final CKCPINCodeDialog dialog) {
        dialog.lbErrorMessage.setText("");
    }

    private void clearCertInfoFields(final CKCPINCodeDialog dialog) {
        fillPropertiesTable(dialog, new LinkedList<Property>());
    }

    public void getPINCode() {
        // Cleared first so a dialog left without an accepted OK does not report an earlier
        // success.
        pinCodeInfo.setOk(false);

        final CKCPINCodeDialog dialog = new CKCPINCodeDialog(null, true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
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

        CustomActionListener cancelActionListener = new CancelActionListener(dialog, pinCodeInfo);

        // The timeout runner and the cancel listener share this running flag, which okPressed and
        // the lines after setVisible also clear.
        final CloseByTimeout closeByTimeout = new CloseByTimeout(dialog, cancelActionListener);
        final AtomicBoolean running = closeByTimeout.getRunning();

        cancelActionListener.setRunning(running);

        dialog.pfPINCode.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    okPressed(dialog, running);
                }
            }
        });

        // Both toggles start hidden and unselected; the loop below makes only tbIDCard visible,
        // taking its selection from IDCardPlugin.isAllowedToList, and nothing here shows
        // tbBAIKToken.
        dialog.tbIDCard.setVisible(false);
        dialog.tbIDCard.setSelected(false);
        dialog.tbBAIKToken.setVisible(false);
        dialog.tbBAIKToken.setSelected(false);

        for (final CKCType t : CKCType.values()) {
            switch (t) {
                case EIMZO:
                    dialog.tbIDCard.setVisible(true);
                    dialog.tbIDCard.setSelected(IDCardPlugin.isAllowedToList());
                    break;
            }
        }

        dialog.btnRefresh.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clearErrorMessage(dialog);
                try {
                    // With the ID-card toggle off the model stays empty and no terminals are
                    // listed.
                    DefaultComboBoxModel cbm = new DefaultComboBoxModel();
                    if (dialog.tbIDCard.isSelected()) {
                        List<String> ctList = IDCardPlugin.listCardTerminals();
                        for (String ct : ctList) {
                            cbm.addElement(new CKCItem(ct, CKCType.EIMZO));
                        }
                    }
                    // Reached only if listing succeeded; an exception from listCardTerminals skips
                    // this and the model update and shows the error instead.
                    IDCardPlugin.allowList(dialog.tbIDCard.isSelected());

                    dialog.cbCKC.setModel(cbm);

                    // Selecting -1 before the real index makes the combo fire a SELECTED event
                    // even when that index was already chosen, so the item listener reads the card
                    // again after every refresh.
                    if (dialog.cbCKC.getModel().getSize() == 1) {
                        dialog.cbCKC.setSelectedIndex(-1);
                        dialog.cbCKC.setSelectedIndex(0);
                    } else {
                        // Several readers, or none: look for the one whose type and name equal
                        // init's type and device ID; for example, three readers with init matching
                        // the second give selectedIndex 1.
                        int selectedIndex = -1;
                        if (init != null) {
                            for (int i = 0; i < cbm.getSize(); i++) {
                                Object value = cbm.getElementAt(i);
                                if (value instanceof CKCItem) {
                                    CKCItem item = (CKCItem) value;
                                    if (item.getType().equals(init.getType()) && item.getName().equals(init.getDeviceID())) {
                                        selectedIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                        // With no match a null entry is put first and selected, so no card is read
                        // until the user picks one; an empty list ends up holding just this null
                        // entry.
                        if (selectedIndex < 0) {
                            cbm.insertElementAt(null, 0);
                            dialog.cbCKC.setSelectedIndex(-1);
                            dialog.cbCKC.setSelectedIndex(0);
                        } else {
                            dialog.cbCKC.setSelectedIndex(-1);
                            dialog.cbCKC.setSelectedIndex(selectedIndex);
                        }
                    }
                } catch (Throwable t) {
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
        dialog.cbCKC.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                // Index -1 is the closed combo's display area, drawn by the default renderer; the
                // popup rows get the reader name and an icon.
                if (index == -1) {
                    return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                }
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof CKCItem) {
                    CKCItem item = (CKCItem) value;
                    setText(item.getName());
                    switch (item.getType()) {
                        case EIMZO:
                            setIcon(eimzoCKC);
                            break;
                    }
                } else {
                    // Here a row that is not a CKCItem is the null entry, which shows no text and
                    // no icon.
                    setText((String) value);
                    setIcon(null);
                }
                return this;
            }
        });
        dialog.cbCKC.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                // Only SELECTED events act, so the DESELECTED event that comes with each change is
                // ignored.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    clearErrorMessage(dialog);
                    clearCertInfoFields(dialog);
                    // Table and error are cleared first, so choosing the null entry leaves both
                    // empty.
                    Object value = dialog.cbCKC.getSelectedItem();
                    if (value == null) {
                        return;
                    }
                    if (!(value instanceof CKCItem)) {
                        return;
                    }
                    CKCItem item = (CKCItem) value;
                    String ckcName = item.getName();
                    if (ckcName != null) {
                        try {
                            switch (item.getType()) {
                                case EIMZO:
                                    // Card and ISO 7816 errors from the read land in the catch
                                    // below and are shown with their class name.
                                    showIDCardInfo(ckcName, dialog);
                                    break;
                            }
                            dialog.pfPINCode.requestFocus();
                        } catch (Throwable t) {
                            setErrorMessage(dialog, t.getClass().getName(), t.getMessage());
                        }
                    }
                }
            }
        });

        // Fills the list only after the renderer, the item listener and the remember box are set,
        // so an automatic selection already triggers the card read.
        dialog.cbRemember.setSelected(isRememberPINChecked());
        // doClick runs the Refresh handler at once, before the dialog is shown.
        dialog.btnRefresh.doClick();

        // Keeps at most 8 characters after each key release; for example, pasting 1234567890
        // leaves 12345678, and trim then drops spaces at either end.
        dialog.pfPINCode.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (String.valueOf(dialog.pfPINCode.getPassword()).length() > 8) {
                    dialog.pfPINCode.setText(String.valueOf(dialog.pfPINCode.getPassword()).substring(0, 8).trim());
                }
            }
        });
        // The checkbox state is stored on every click, not only when OK is pressed.
        dialog.cbRemember.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveRememberPIN(dialog.cbRemember.isSelected());
            }
        });
        dialog.setIconImage(appIcon);

        // The timeout runner gets its own thread, started just before the dialog is shown.
        Thread t = new Thread(closeByTimeout);
        t.start();

        dialog.setVisible(true);

        // Runs once setVisible returns, whether the dialog was left by OK, cancel, timeout or the
        // close button; the flag is cleared and the window disposed in every case.
        running.set(false);
        dialog.dispose();
    }

    private void addProperty(List<Property> p, String name, String value) {
        p.add(new Property(name, value));
    }

    /**
     * Builds a new table model on each call; setting a model on a JTable can recreate its columns,
     * so column 0's widths and icon renderer are applied again every time. An empty list, as
     * passed by clearCertInfoFields, gives an empty table.
     */
    private void fillPropertiesTable(CKCPINCodeDialog dialog, List<Property> p) {
        dialog.tProperties.setModel(PropertiesTableModel.build(p));
        dialog.tProperties.getColumnModel().getColumn(0).setMaxWidth(230);
        dialog.tProperties.getColumnModel().getColumn(0).setMinWidth(150);
        dialog.tProperties.getColumnModel().getColumn(0).setPreferredWidth(230);
        dialog.tProperties.getColumnModel().getColumn(0).setWidth(230);
        dialog.tProperties.getColumnModel().getColumn(0).setCellRenderer(propertyIconRenderer);
    }

    /**
     * Returns with no message for an empty PIN or the null entry, and with a message when
     * IDCardPlugin.validPINCode refuses the PIN with limit 8; in each case the dialog stays open
     * for another try.
     */
    private void okPressed(CKCPINCodeDialog dialog, AtomicBoolean running) {
        char[] pincode = dialog.pfPINCode.getPassword();

        if (pincode == null || pincode.length == 0) {
            return;
        }

        CKCItem item = (CKCItem) dialog.cbCKC.getSelectedItem();
        // the empty placeholder entry may still be selected
        if (item == null) {
            return;
        }
        switch (item.getType()) {
            case EIMZO:
                if (!IDCardPlugin.validPINCode(pincode, 8)) {
                    setErrorMessage(dialog, "",
                            "PIN-код ID-карты должен состоять из цифр длиной от 1 до 8 (включительно)");
                    return;
                }
                break;
        }

        // Only an accepted entry stops the countdown; a refused one leaves it running.
        running.set(false);
        pinCodeInfo.setOk(true);
        pinCodeInfo.setPincode(pincode);
        pinCodeInfo.setDeviceID(item.getName());
        pinCodeInfo.setType(item.getType());
        pinCodeInfo.setRemember(dialog.cbRemember.isSelected());

        // Only hides the dialog; getPINCode disposes it after setVisible returns.
        dialog.setVisible(false);
    }

    public CKCPINCodeInfo getPINCodeInfo() {
        return pinCodeInfo;
    }

    /**
     * The callback gets the card's ATR, CPLC and an applet handle from
     * IDCardPlugin.runCardCommand; it returns false after reporting an error and true after
     * filling the table.
     */
    void showIDCardInfo(String deviceID, final CKCPINCodeDialog dialog)
            throws CardException, ISO7816Exception {
        IDCardPlugin.runCardCommand(deviceID, new IDCardPlugin.Callback() {
            @Override
            public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                try {
                    // A card not in PERSONALIZED state stops here with an error, and the table
                    // stays empty.
                    if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                        setErrorMessage(dialog, "Состояние ID-карты", "НЕПЕРСОНАЛИЗИРОВАН");
                        return false;
                    }

                    // Zero tries left only sets a message; the certificate data is still read and
                    // shown.
                    if (applet.getUserPINInfo().getTriesRemaining() == 0) {
                        setErrorMessage(dialog, "", "PIN-код заблокирован.");
                    }

                    List<Property> p = new LinkedList<Property>();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    applet.readFile(FileType.SERIAL_NUMBER, baos);

                    // The serial is hex-encoded with Bouncy Castle to key the saved PIN, apart
                    // from the display form made below with the applet's Hex helper.
                    String certSN = Hex.toHexString(baos.toByteArray());

                    // With remember on, a saved PIN for this certificate is filled in; with it
                    // off, any saved PIN for the certificate is removed.
                    if (dialog.cbRemember.isSelected()) {
                        String pinCode = IDCardPlugin.getSavedPINCode(certSN);
                        if (pinCode != null) {
                            dialog.pfPINCode.setText(pinCode);
                        }
                    } else {
                        IDCardPlugin.removePINCode(certSN);
                    }

                    addProperty(p, "№ Сертификата", uz.yt.idcard.applet.util.Hex.fromBytes(baos.toByteArray()));
                    // The buffer is reset before each readFile so every read starts empty; without
                    // this the file contents would pile up in one buffer.
                    baos.reset();
                    applet.readFile(FileType.VALIDITY, baos);

                    // Shown as the first and second dates joined by " - ".
                    Date[] dates = IDCardPlugin.parseValidity(baos.toByteArray());

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    addProperty(p, "Срок действия", sdf.format(dates[0])
                            + " - " + sdf.format(dates[1]));
                    baos.reset();
                    applet.readFile(FileType.X500_NAME, baos);
                    // new String without a charset decodes with the platform default charset.
                    addProperty(p, "X.500 имя", new String(baos.toByteArray()));
                    String[] splitted = X500NameUtil.split(new String(baos.toByteArray()));
                    // The CN row is always added, even when the attribute is absent; the rows
                    // below appear only when their attribute is present.
                    addProperty(p, "  Ф.И.О.", X500NameUtil.get(splitted, "CN"));
                    if (X500NameUtil.get(splitted, "1.2.860.3.16.1.2") != null) {
                        addProperty(p, "  ПИН ФЛ", X500NameUtil.get(splitted, "1.2.860.3.16.1.2"));
                    }
                    if (X500NameUtil.get(splitted, "1.2.860.3.16.1.1") != null) {
                        addProperty(p, "  Юр.ИНН", X500NameUtil.get(splitted, "1.2.860.3.16.1.1"));
                    }
                    if (X500NameUtil.get(splitted, "UID") != null) {
                        addProperty(p, "  Физ.ИНН", X500NameUtil.get(splitted, "UID"));
                    }
                    if (X500NameUtil.get(splitted, "O") != null) {
                        addProperty(p, "  Организация", X500NameUtil.get(splitted, "O"));
                    }
                    baos.reset();
                    CardIDInfo ci = applet.getCardIDInfo();
                    // Hardware UID, ATR and CPLC rows are each added only when their value is
                    // non-null.
                    if (ci.getHardwareUID() != null) {
                        addProperty(p, "Сер.№ устройства", uz.yt.idcard.applet.util.Hex.fromBytes(ci.getHardwareUID()));
                    }
                    if (atr != null) {
                        addProperty(p, "ATR", uz.yt.idcard.applet.util.Hex.fromBytes(atr));
                    }
                    if (cplc != null) {
                        addProperty(p, "CPLC", uz.yt.idcard.applet.util.Hex.fromBytes(cplc));
                    }
                    fillPropertiesTable(dialog, p);
                    return true;
                } catch (DataParseException | ParseException | IOException t) {
                    setErrorMessage(dialog, "Ошибка чтения данных", t.getMessage());
                    return false;
                }
            }
        });
    }

    public static void saveRememberPIN(boolean checked) {
        try {
            prefs.put("remember.pin", Boolean.toString(checked));
            // Any failure while writing or flushing is only logged, so the checkbox keeps working
            // when the setting cannot be stored.
            prefs.flush();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage(), t);
        }
    }

    public static boolean isRememberPINChecked() {
        try {
            // A missing key, or a failure while reading it, counts as true, so remember is on by
            // default.
            String val = prefs.get("remember.pin", Boolean.TRUE.toString());
            return Boolean.parseBoolean(val);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage(), t);
        }
        return true;
    }
}
