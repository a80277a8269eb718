/*
 * Desktop Swing tool that talks to an ID card through a PC/SC smart-card reader. It lists readers,
 * shows card properties, changes the user PIN, reads, writes and deletes card files, derives an
 * ECDH key from a chosen certificate and builds PKCS#7 signatures over text or a file. GUI events
 * reach the actionPerformed, itemStateChanged and valueChanged handlers, which check input and
 * then call one card operation. Each card operation wraps its work in a Callback passed to
 * runCardCommand, which opens the selected reader, reads ATR and CPLC, gets the applet, runs the
 * callback and then deselects and disconnects in finally blocks. The static provider must be set
 * by main before any digest or certificate work, and createPkcs7 signs the hash and document
 * fields that a finished digest worker stored.
 */
package uz.yt.eimzo.idcard.usertool;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;
import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;

import jnasmartcardio.Smartcardio;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.eimzo.idcard.usertool.dto.FileInfo;
import uz.yt.eimzo.idcard.usertool.gui.UserToolFrame;
import uz.yt.eimzo.kernel.gui.controller.PropertiesTableModel;
import uz.yt.eimzo.kernel.gui.controller.dto.Property;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.EImzoAppletFactory;
import uz.yt.idcard.applet.dto.AppletStateInfo;
import uz.yt.idcard.applet.dto.CardIDInfo;
import uz.yt.idcard.applet.dto.FileSystemInfo;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.MemoryInfo;
import uz.yt.idcard.applet.dto.SecretKeyType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.dto.UserPINInfo;
import uz.yt.idcard.applet.exception.DataParseException;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.exception.InvalidUserPINException;
import uz.yt.pkix.jcajce.provider.YTProvider;

/**
 * Controller for the window: it listens to the buttons, the reader combo box, the text area and
 * the files table, and its run method shows the frame.
 */
public class Application implements Runnable, ActionListener, ItemListener, DocumentListener, ListSelectionListener {

    private final static Logger LOG = Logger.getLogger(Application.class.getName());
    /**
     * Every handler reads and writes the public components of this one frame directly.
     */
    private final UserToolFrame frame = new UserToolFrame();
    /**
     * Holds reader names; its selected item is the reader name passed to every card operation, and
     * null means no reader is chosen.
     */
    private final DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
    private final Icon usbDevice = new ImageIcon(UserToolFrame.class.getResource("usb-device.png"));
    private final Image appIcon = new ImageIcon(UserToolFrame.class.getResource("icon.png")).getImage();
    private final Icon fileItem = new ImageIcon(UserToolFrame.class.getResource("file.png"));
    public static final int MAX_FILE_SIZE = 16256; // 16256 = 16 Килобайт - 128 байт. Файл не может содержать более 16256 байт данных 

    /**
     * storeFile requires free persistent memory to be at least the file length plus this amount.
     */
    public static final int RESERVED_SIZE = 12288; // резервируем 12 Килобайт для юзера                             

    /**
     * Starting folder for the file choosers; most approved dialogs move it to that dialog's
     * folder, so the next one opens where the user last was.
     */
    private File currentDirectory = new File(".");
    /**
     * Set once in main to the registered Bouncy Castle provider; the digest worker, certificate
     * conversion and the PKI helper all use it, so main must run before any of them.
     */
    private static Provider provider;
    /**
     * Right-aligned renderer for the files table's second column; init sets its alignment.
     */
    private final DefaultTableCellRenderer rightCellRenderer = new DefaultTableCellRenderer();
    private final FileIconRenderer fileIconRenderer;
    private final PropertyIconRenderer propertyIconRenderer;
    /**
     * Digest of the last text or file handled by the digest worker; null until a worker finishes,
     * and createPkcs7 signs whatever value it holds when called.
     */
    private byte[] hash;
    /**
     * Full bytes of that same text or file, kept so createPkcs7 can embed them when an attached
     * signature is chosen.
     */
    private byte[] document;

    /**
     * Renders the file-name column: the cell text picks an icon from a map keyed by FileType
     * names, and any name not in the map gets the generic file icon. One label instance serves
     * every cell, so each call resets its text, icon and colours.
     */
    class FileIconRenderer extends DefaultTableCellRenderer {

        Map<String, Icon> icons;

        public FileIconRenderer(Map<String, Icon> icons) {
            this.icons = icons;
        }

        JLabel lbl = new JLabel();

        /**
         * Copies the table's selection colours or its normal colours onto the label so a selected
         * row looks highlighted; opacity switches with it because a non-opaque label does not
         * paint its background.
         */
        public void fillColor(JTable t, JLabel l, boolean isSelect) {
            if (isSelect) {
                lbl.setOpaque(true);
                l.setBackground(t.getSelectionBackground());
                l.setForeground(t.getSelectionForeground());
            } else {
                lbl.setOpaque(false);
                l.setBackground(t.getBackground());
                l.setForeground(t.getForeground());
            }
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {
            // The value is cast to String, so this renderer suits only columns whose model returns
            // strings.
            lbl.setText((String) value);
            Icon icon = icons.get(value);
            if (icon != null) {
                lbl.setIcon(icon);
            } else {
                lbl.setIcon(fileItem);
            }
            fillColor(table, lbl, isSelected);
            return lbl;
        }
    }

    /**
     * Same rendering logic as FileIconRenderer, but its map is keyed by the property labels that
     * getInfo adds. A label must match a key exactly, leading spaces included, to get its own
     * icon.
     */
    class PropertyIconRenderer extends DefaultTableCellRenderer {

        Map<String, Icon> icons;

        public PropertyIconRenderer(Map<String, Icon> icons) {
            this.icons = icons;
        }

        JLabel lbl = new JLabel();

        public void fillColor(JTable t, JLabel l, boolean isSelect) {
            if (isSelect) {
                lbl.setOpaque(true);
                l.setBackground(t.getSelectionBackground());
                l.setForeground(t.getSelectionForeground());
            } else {
                lbl.setOpaque(false);
                l.setBackground(t.getBackground());
                l.setForeground(t.getForeground());
            }
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {
            lbl.setText((String) value);
            Icon icon = icons.get(value);
            if (icon != null) {
                lbl.setIcon(icon);
            } else {
                lbl.setIcon(fileItem);
            }
            fillColor(table, lbl, isSelected);
            return lbl;
        }
    }

    /**
     * Builds both icon maps once. The file map uses FileType.name() strings because the files
     * table shows those names, and the property map uses the literal labels that getInfo passes to
     * addProperty.
     */
    public Application() {
        Map<String, Icon> icons = new HashMap<String, Icon>();
        icons.put(FileType.USER_CERTIFICATE.name(), new ImageIcon(UserToolFrame.class.getResource("certificate.png")));
        icons.put(FileType.CA_CERTIFICATE.name(), new ImageIcon(UserToolFrame.class.getResource("certificate.png")));
        icons.put(FileType.ROOT_CERTIFICATE.name(), new ImageIcon(UserToolFrame.class.getResource("certificate.png")));
        icons.put(FileType.TRUSTED_CERTIFICATE_1.name(), new ImageIcon(UserToolFrame.class.getResource("trusted_certificate.png")));
        icons.put(FileType.TRUSTED_CERTIFICATE_2.name(), new ImageIcon(UserToolFrame.class.getResource("trusted_certificate.png")));
        icons.put(FileType.TRUSTED_CERTIFICATE_3.name(), new ImageIcon(UserToolFrame.class.getResource("trusted_certificate.png")));
        icons.put(FileType.USER_DATA_1.name(), new ImageIcon(UserToolFrame.class.getResource("user_data.png")));
        icons.put(FileType.USER_DATA_2.name(), new ImageIcon(UserToolFrame.class.getResource("user_data.png")));
        icons.put(FileType.USER_DATA_3.name(), new ImageIcon(UserToolFrame.class.getResource("user_data.png")));
        icons.put(FileType.USER_DATA_4.name(), new ImageIcon(UserToolFrame.class.getResource("user_data.png")));
        icons.put(FileType.USER_SECRET_1.name(), new ImageIcon(UserToolFrame.class.getResource("locked_data.png")));
        icons.put(FileType.USER_SECRET_2.name(), new ImageIcon(UserToolFrame.class.getResource("locked_data.png")));
        icons.put(FileType.USER_SECRET_3.name(), new ImageIcon(UserToolFrame.class.getResource("locked_data.png")));
        fileIconRenderer = new FileIconRenderer(icons);

        // Keys with two leading spaces match the indented rows that getInfo adds under the X.500
        // name. Changing a label in one place but not the other makes that row fall back to the
        // generic file icon.
        Map<String, Icon> icons2 = new HashMap<String, Icon>();
        icons2.put("Версия", new ImageIcon(UserToolFrame.class.getResource("version.png")));
        icons2.put("Сер.№ устройства", new ImageIcon(UserToolFrame.class.getResource("cpu.png")));
        icons2.put("ATR", new ImageIcon(UserToolFrame.class.getResource("cpu.png")));
        icons2.put("CPLC", new ImageIcon(UserToolFrame.class.getResource("cpu.png")));
        icons2.put("Состояние ID-карты", new ImageIcon(UserToolFrame.class.getResource("uid.png")));
        icons2.put("№ Сертификата", new ImageIcon(UserToolFrame.class.getResource("certificate.png")));
        icons2.put("Срок действия", new ImageIcon(UserToolFrame.class.getResource("expires.png")));
        icons2.put("X.500 имя", new ImageIcon(UserToolFrame.class.getResource("x500.png")));
        icons2.put("  Ф.И.О.", new ImageIcon(UserToolFrame.class.getResource("user.png")));
        icons2.put("  ПИН ФЛ", new ImageIcon(UserToolFrame.class.getResource("passport.png")));
        icons2.put("  Физ.ИНН", new ImageIcon(UserToolFrame.class.getResource("card.png")));
        icons2.put("  Юр.ИНН", new ImageIcon(UserToolFrame.class.getResource("card.png")));
        icons2.put("  Организация", new ImageIcon(UserToolFrame.class.getResource("organization.png")));
        icons2.put("ПИН-код", new ImageIcon(UserToolFrame.class.getResource("pin.png")));
        icons2.put("Своб.пост. память", new ImageIcon(UserToolFrame.class.getResource("flash-disk.png")));
        icons2.put("Своб.врем. память", new ImageIcon(UserToolFrame.class.getResource("ram.png")));
        propertyIconRenderer = new PropertyIconRenderer(icons2);

    }

    /**
     * Wires the frame to this controller; main calls it once after construction and before the
     * frame is shown.
     */
    private void init() {
        frame.setIconImage(appIcon);
        frame.cbReader.setModel(comboBoxModel);
        frame.cbReader.addItemListener(this);

        frame.cbReader.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Index -1 is the closed combo box's own display cell, which keeps the default
                // look; only entries in the open list get the device icon.
                if (index == -1) {
                    return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                }

                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                setText((String) value);
                setIcon(usbDevice);

                return this;
            }
        });

        frame.bUpdate.addActionListener(this);
        frame.bChangePIN.addActionListener(this);
        frame.bChooseFile1.addActionListener(this);
        frame.bCreatePkcs7.addActionListener(this);
        frame.bReadFile.addActionListener(this);
        frame.bWriteFile.addActionListener(this);
        frame.bDeleteFile.addActionListener(this);
        frame.bFilesList.addActionListener(this);
        
        frame.bChooseCert1.addActionListener(this);

        // Tabs stay on the first page and disabled until getInfo reads a personalized card and
        // re-enables them.
        frame.tpPanels.setSelectedIndex(0);
        frame.tpPanels.setEnabled(false);

        // Every edit of the text area recomputes its digest through the document listener methods
        // below.
        frame.taText1.getDocument().addDocumentListener(this);

        // Installs empty tables with their column widths and renderers, so the window is laid out
        // before any card is read.
        clearPropertiesTable();

        // Replaces each tab header with a label that carries the same title and icon, with the
        // text placed after the icon.
        for (int i = 0; i < frame.tpPanels.getTabCount(); i++) {
            JLabel label = new JLabel(frame.tpPanels.getTitleAt(i));
            label.setHorizontalTextPosition(SwingConstants.TRAILING);
            label.setIcon(frame.tpPanels.getIconAt(i));
            frame.tpPanels.setTabComponentAt(i, label);
        }

        rightCellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

        // Row selections in the files table decide which file buttons are enabled.
        frame.tFiles.getSelectionModel().addListSelectionListener(this);
        frame.tFiles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    }

    /**
     * Enables the read, write and delete buttons and the file PIN field from the selected row's
     * permission flags, and shows the row's full description.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skips the intermediate events Swing fires while a selection is still changing, so the
        // buttons update once for each final selection.
        if (e.getValueIsAdjusting()) {
            return;
        }
        // A value of -1 means no row is selected, for example after the table model is replaced;
        // the buttons then keep their current state.
        if (frame.tFiles.getSelectedRow() != -1) {
            FilesTableModel filesTableModel = ((FilesTableModel) frame.tFiles.getModel());
            FileInfo fi = filesTableModel.files.get(frame.tFiles.getSelectedRow());
            // Read is allowed when the file is readable by all or read/writable by the user;
            // write, delete and the PIN field need the second flag.
            frame.bReadFile.setEnabled(fi.isAllCanRead() || fi.isUserCanReadWrite());
            frame.bWriteFile.setEnabled(fi.isUserCanReadWrite());
            frame.bDeleteFile.setEnabled(fi.isUserCanReadWrite());
            frame.pfPINFile.setEnabled(fi.isUserCanReadWrite());
            frame.lFullDesc.setText(fi.getFullDescription());
        }

    }

    /**
     * Each document callback hashes the whole current text, not just the changed part. getBytes
     * uses the platform default charset, so the same text can give a different digest on a machine
     * with another default charset.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        if (e.getDocument() == frame.taText1.getDocument()) {
            showDigest(frame.taText1.getText().getBytes());
        }
    }

    /**
     * Deletions also rehash all the remaining text; an emptied area hashes zero bytes.
     */
    @Override
    public void removeUpdate(DocumentEvent e) {
        if (e.getDocument() == frame.taText1.getDocument()) {
            showDigest(frame.taText1.getText().getBytes());
        }
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        if (e.getDocument() == frame.taText1.getDocument()) {
            showDigest(frame.taText1.getText().getBytes());
        }

    }

    /**
     * Hashes a stream on a background SwingWorker while keeping a copy of every byte, then stores
     * both in the hash and document fields. The choose and sign buttons are disabled until then,
     * so no signature starts on a half-computed hash; they are re-enabled only on success.
     */
    private void showStreamDigest(InputStream is) {
        frame.bChooseFile1.setEnabled(false);
        frame.bCreatePkcs7.setEnabled(false);

        // The grouping separator is forced to a space; the decimal separator still follows the
        // default locale.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        symbols.setGroupingSeparator(' ');

        final DecimalFormat formatter = new DecimalFormat("### ###.00", symbols);

        SwingWorker<byte[][], Integer> worker = new SwingWorker<byte[][], Integer>() {
            @Override
            protected byte[][] doInBackground() throws Exception {
                // The digest is looked up by this name in the provider set by main; if the
                // provider lacks it, getInstance throws and done() shows the error.
                MessageDigest digest = MessageDigest.getInstance("OZDST-1106-2009-2-A", provider);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                // Reads in 8192-byte chunks; each chunk updates the digest and is appended to the
                // in-memory copy, so the whole input is held in memory.
                byte[] buffer = new byte[8192];
                int len = 0;
                int totalLen = 0;
                while ((len = bis.read(buffer)) != -1) {
                    digest.update(buffer, 0, len);
                    baos.write(buffer, 0, len);
                    totalLen += len;
                    // Publishes the running total, not the chunk size; Swing may merge several
                    // totals into one process call.
                    publish(totalLen);
                }
                // Closes the stream handed in by the caller once it has been read to the end.
                is.close();
                // Index 0 holds the digest and index 1 the raw bytes; done() unpacks them in that
                // order.
                return new byte[][]{digest.digest(), baos.toByteArray()};
            }

            @Override
            protected void process(List<Integer> chunks) {
                // The thresholds pick the unit: above 1048576 bytes megabytes, above 1024
                // kilobytes, otherwise bytes. For example, a total of 3145728 shows 3.00 MB, 2048
                // shows 2.00 kB and 700 shows 700.00 bytes, with the locale's decimal mark.
                for (int processedBytes : chunks) {
                    if (processedBytes > 1048576) {
                        frame.tfHash.setText(String.format("вычислено %s MБайт", formatter.format(processedBytes / (1024.0 * 1024.0))));
                    } else {
                        if (processedBytes > 1024) {
                            frame.tfHash.setText(String.format("вычислено %s кБайт", formatter.format(processedBytes / 1024.0)));
                        } else {
                            frame.tfHash.setText(String.format("вычислено %s Байт", formatter.format(processedBytes)));
                        }
                    }
                }
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any failure from doInBackground wrapped in an
                    // ExecutionException, which the catch below shows in a dialog; the buttons
                    // then stay disabled until the next successful digest.
                    byte[][] result = get();
                    hash = result[0];
                    document = result[1];
                    frame.tfHash.setText(Hex.toHexString(hash));
                    frame.bChooseFile1.setEnabled(true);
                    frame.bCreatePkcs7.setEnabled(true);
                } catch (Throwable t) {
                    JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                    LOG.log(Level.WARNING, t.getMessage(), t);
                }
            }
        };
        worker.execute();

    }

    /**
     * Wraps an in-memory message so that text and files go through the same worker path.
     */
    private void showDigest(byte[] message) {
        ByteArrayInputStream is = new ByteArrayInputStream(message);
        showStreamDigest(is);
    }

    /**
     * Dispatcher for every button. Each branch compares the event source, checks input on the
     * Event Dispatch Thread and then calls a card operation with the reader currently selected in
     * the combo box.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == frame.bUpdate) {
            // The item listener is removed while the list is rebuilt, so emptying and refilling
            // the model fires no selection events that would start card reads.
            frame.cbReader.removeItemListener(this);
            comboBoxModel.removeAllElements();
            // clearPropertiesTable also empties the files table and the PIN fields.
            clearPropertiesTable();

            try {
                List<String> readers = null;
                try {

                    // listCardTerminals returns an empty list instead of throwing when the
                    // platform reports no readers.
                    readers = listCardTerminals();

                } catch (CardException ex) {
                    JOptionPane.showMessageDialog(frame, "Не удалось получить список считывателей\nСистемная ошибка: " + ex.getMessage() + "\n(Пере)подключите устройство.",
                            "Внимание", JOptionPane.WARNING_MESSAGE);
                    LOG.log(Level.WARNING, ex.getMessage(), ex);
                    return;
                }
                
                frame.cbReader.removeItemListener(this);
                for (String readerName : readers) {
                    comboBoxModel.addElement(readerName);
                }

                frame.cbReader.addItemListener(this);
                // With exactly one reader, the model already selected it when it was added, so
                // setting index 0 alone would fire no event. Clearing to -1 first makes the second
                // call fire SELECTED and read the card at once. With zero or several readers
                // nothing is selected and the user must choose.
                if (comboBoxModel.getSize() == 1) {
                    frame.cbReader.setSelectedIndex(-1);
                    frame.cbReader.setSelectedIndex(0);
                } else {
                    frame.cbReader.setSelectedItem(null);
                }

            } catch (Throwable t) {
                JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                LOG.log(Level.WARNING, t.getMessage(), t);
            }
        }

        if (e.getSource() == frame.bChangePIN) {
            // The current and new PINs must each be 1 to 8 digits, and the new one must be typed
            // identically twice, before the card is contacted.
            if (!validPINCode(frame.pfPIN.getPassword(), 8)) {
                JOptionPane.showMessageDialog(frame, "PIN-код должен состоять из цифр длинной от 1 до 8 (включительно)", "Внимание", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (!validPINCode(frame.pfNewPIN.getPassword(), 8)) {
                JOptionPane.showMessageDialog(frame, "Новый PIN-код должен состоять из цифр длинной от 1 до 8 (включительно)", "Внимание", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Arrays.equals compares the two password fields' char arrays directly.
            if (!Arrays.equals(frame.pfNewPIN.getPassword(), frame.pfNewPIN2.getPassword())) {
                JOptionPane.showMessageDialog(frame, "Новые PIN-коды несоответствуют", "Внимание", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // changePIN does nothing for a null reader name.
            changePIN((String) comboBoxModel.getSelectedItem());
        }

        if (e.getSource() == frame.bChooseFile1) {
            // Clears the digest text before the chooser opens; if the dialog is cancelled the text
            // field stays empty while the stored hash keeps its previous value.
            frame.tfHash.setText("");
            JFileChooser chooser = new JFileChooser(currentDirectory);
            chooser.setDialogTitle("Выберите файл для подписи");
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setMultiSelectionEnabled(false);
            if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                frame.tfFilePath1.setText(chooser.getSelectedFile().getAbsolutePath());
                currentDirectory = chooser.getCurrentDirectory();
                try {
                    // The stream goes to the digest worker, which reads and closes it in the
                    // background; only an error opening the file is caught here.
                    final InputStream is = new FileInputStream(chooser.getSelectedFile());
                    showStreamDigest(is);
                } catch (Throwable t) {
                    JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                    LOG.log(Level.WARNING, t.getMessage(), t);
                }
            }
        }

        if (e.getSource() == frame.bCreatePkcs7) {
            if (!validPINCode(frame.pfPINSign.getPassword(), 8)) {
                JOptionPane.showMessageDialog(frame, "PIN-код должен состоять из цифр длинной от 1 до 8 (включительно)", "Внимание", JOptionPane.WARNING_MESSAGE);
                return;
            }
            createPkcs7((String) comboBoxModel.getSelectedItem());
        }

        if (e.getSource() == frame.bFilesList) {
            getFilesList((String) comboBoxModel.getSelectedItem());
        }
        
        if (e.getSource() == frame.bReadFile) {
            if (frame.tFiles.getSelectedRow() != -1) {
                FilesTableModel filesTableModel = ((FilesTableModel) frame.tFiles.getModel());
                FileInfo fi = filesTableModel.files.get(frame.tFiles.getSelectedRow());

                // A PIN is needed only for files the user can read and write but others cannot
                // read, that is the secret files; certificate and open-data files are read without
                // checking a PIN.
                boolean pinRequired = !fi.isAllCanRead() && fi.isUserCanReadWrite();

                if (pinRequired && !validPINCode(frame.pfPINFile.getPassword(), 8)) {
                    JOptionPane.showMessageDialog(frame, "PIN-код должен состоять из цифр длинной от 1 до 8 (включительно)", "Внимание", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                saveReadFile((String) comboBoxModel.getSelectedItem(), fi, pinRequired);
            }
        }

        if (e.getSource() == frame.bWriteFile) {
            if (frame.tFiles.getSelectedRow() != -1) {
                FilesTableModel filesTableModel = ((FilesTableModel) frame.tFiles.getModel());
                final FileInfo fi = filesTableModel.files.get(frame.tFiles.getSelectedRow());
                // Returns without a message for files the user cannot write; valueChanged normally
                // keeps the button disabled for them.
                if (!fi.isUserCanReadWrite()) {
                    return;
                }
                if (!validPINCode(frame.pfPINFile.getPassword(), 8)) {
                    JOptionPane.showMessageDialog(frame, "PIN-код должен состоять из цифр длинной от 1 до 8 (включительно)", "Внимание", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                storeFile((String) comboBoxModel.getSelectedItem(), fi);
            }
        }

        if (e.getSource() == frame.bDeleteFile) {
            if (frame.tFiles.getSelectedRow() != -1) {
                FilesTableModel filesTableModel = ((FilesTableModel) frame.tFiles.getModel());
                final FileInfo fi = filesTableModel.files.get(frame.tFiles.getSelectedRow());
                if (!fi.isUserCanReadWrite()) {
                    return;
                }

                if (!validPINCode(frame.pfPINFile.getPassword(), 8)) {
                    JOptionPane.showMessageDialog(frame, "PIN-код должен состоять из цифр длинной от 1 до 8 (включительно)", "Внимание", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                deleteFile((String) comboBoxModel.getSelectedItem(), fi);
            }
        }

        // The PIN format is checked before the certificate chooser opens, so a malformed PIN never
        // opens it.
        if (e.getSource() == frame.bChooseCert1) {
            if (!validPINCode(frame.pfPINKeyExchange.getPassword(), 8)) {
                JOptionPane.showMessageDialog(frame, "PIN-код Пользователя должен состоять из цифр длинной от 1 до 8 (включительно)", "Внимание", JOptionPane.WARNING_MESSAGE);
                return;
            }
            JFileChooser chooser = new JFileChooser(currentDirectory);
            chooser.setDialogTitle("Выберите файл сертификата X.509");
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setMultiSelectionEnabled(false);
            // The filter only narrows what the chooser lists; makeECDHKey parses the file as an
            // encoded certificate whatever its extension.
            chooser.setFileFilter(new FileNameExtensionFilter("Файл сертификата X.509 (DER) (*.crt, *.cer)", "crt", "cer"));
            if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                frame.tfFilePath2.setText(chooser.getSelectedFile().getAbsolutePath());
                currentDirectory = chooser.getCurrentDirectory();
                makeECDHKey((String) comboBoxModel.getSelectedItem(), chooser.getSelectedFile());
            }
        }
    }

    /**
     * Registers the JNA-based PC/SC provider under the name JNA2PCSC on first use and lists its
     * terminals; listCardTerminals uses it instead of the default factory when fixWin8IssueEnabled
     * is set.
     */
    private static void listCardTerminalsJnaSmartcardio(List<String> readers) throws NoSuchAlgorithmException, NoSuchProviderException, CardException {
        if (Security.getProvider("JNA2PCSC") == null) {
            Security.addProvider(new Smartcardio());
        }
        TerminalFactory tf = TerminalFactory.getInstance("PC/SC", null, "JNA2PCSC");
        CardTerminals cts = tf.terminals();
        List<CardTerminal> ctList = cts.list();
        for (CardTerminal ct : ctList) {
            readers.add(ct.getName());
        }
    }

    /**
     * Lists terminals through the JDK's default TerminalFactory.
     */
    private static void listCardTerminalsDefault(List<String> readers) throws CardException {
        TerminalFactory tf = TerminalFactory.getDefault();
        CardTerminals cts = tf.terminals();
        List<CardTerminal> ctList = cts.list();
        for (CardTerminal ct : ctList) {
            readers.add(ct.getName());
        }
    }

    /**
     * Picks the provider by fixWin8IssueEnabled and returns reader names in the order the provider
     * reports them.
     */
    public static List<String> listCardTerminals() throws CardException {
        List<String> readers = new LinkedList<String>();
        try {
            if (fixWin8IssueEnabled) {
                readers.clear();
                listCardTerminalsJnaSmartcardio(readers);
            } else {
                readers.clear();
                listCardTerminalsDefault(readers);
            }
            return readers;
        } catch (Throwable t) {
            // A failure whose message is exactly "list() failed" is treated as no readers, and the
            // list is returned as filled so far, which is empty when list() itself threw. Every
            // other failure is rethrown as CardException.
            if ("list() failed".equals(t.getMessage())) {
                return readers;
            }

            throw new CardException(t.getMessage(), t);
        }
    }
    
    /**
     * Accepts only the characters '0' to '9' and a length from 1 to size. With size 8, "1234"
     * passes, "" fails on length, "12a4" fails on the letter and "123456789" fails on length.
     */
    private boolean validPINCode(char[] password, int size) {
        for (char c : password) {
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return password.length <= size && password.length > 0;
    }

    /**
     * Connects with protocol T=1 to the terminal whose name equals readerName exactly. It sets
     * found so the caller can tell a missing reader from a callback that returned false, and
     * returns the callback's result. If no terminal matches, nothing is connected and false is
     * returned.
     */
    private boolean runCardCommandJnaSmartcardio(String readerName, Callback callback, AtomicBoolean found) throws NoSuchAlgorithmException, CardException, ISO7816Exception, NoSuchProviderException {
        final boolean[] flag = new boolean[]{false};
        if (Security.getProvider("JNA2PCSC") == null) {
            Security.addProvider(new Smartcardio());
        }

        TerminalFactory tf = TerminalFactory.getInstance("PC/SC", null, "JNA2PCSC");
        CardTerminals cts = tf.terminals();
        List<CardTerminal> ctList = cts.list();
        for (CardTerminal ct : ctList) {
            if (ct.getName().equals(readerName)) {
                found.set(true);
                Card card = ct.connect("T=1");
                try {
                    LOG.log(Level.FINE, "Card ATR {0}", Hex.encode(card.getATR().getBytes()));
                    CardChannel channel = card.getBasicChannel();
                    // CPLC is read before the applet is fetched because readCPLC sends its own
                    // SELECT, which would otherwise leave a different application selected.
                    byte[] cplc = readCPLC(channel);

                    EImzoAppletFactory appletFactory = new EImzoAppletFactory();
                    EImzoApplet applet = appletFactory.get(channel);

                    try {
                        // The callback gets the ATR together with the CPLC, which may be null.
                        flag[0] = callback.run(card.getATR().getBytes(), cplc, applet);
                    } finally {
                        // Deselect runs even when the callback throws. The card is then
                        // disconnected with reset (true), so each command starts from a reset card
                        // and must validate its PIN again.
                        appletFactory.deselect(channel);
                    }
                } finally {
                    card.disconnect(true);
                }
                return flag[0];
            }
        }
        return flag[0];
    }

    /**
     * Same connect, CPLC, applet, callback, deselect and disconnect sequence as the JNA variant,
     * using the JDK default PC/SC factory.
     */
    private boolean runCardCommandDefault(String readerName, Callback callback, AtomicBoolean found) throws CardException, ISO7816Exception {
        final boolean[] flag = new boolean[]{false};
        TerminalFactory tf = TerminalFactory.getDefault();
        CardTerminals cts = tf.terminals();
        List<CardTerminal> ctList = cts.list();
        for (CardTerminal ct : ctList) {
            if (ct.getName().equals(readerName)) {
                found.set(true);
                Card card = ct.connect("T=1");
                try {
                    LOG.log(Level.FINE, "Card ATR {0}", Hex.encode(card.getATR().getBytes()));
                    CardChannel channel = card.getBasicChannel();
                    byte[] cplc = readCPLC(channel);

                    EImzoAppletFactory appletFactory = new EImzoAppletFactory();
                    EImzoApplet applet = appletFactory.get(channel);
                    try {
                        flag[0] = callback.run(card.getATR().getBytes(), cplc, applet);
                    } finally {
                        appletFactory.deselect(channel);
                    }
                } finally {
                    card.disconnect(true);
                }
                return flag[0];
            }
        }
        return flag[0];
    }

    /**
     * Entry point for every card operation. A null reader name, or a name no longer present, shows
     * a warning, clears the tables, disables the tabs and returns false; otherwise it returns the
     * callback's result.
     */
    public boolean runCardCommand(String readerName, Callback callback) throws CardException, ISO7816Exception {
        final boolean[] flag = new boolean[]{false};
        if (readerName == null) {
            JOptionPane.showMessageDialog(frame, "Считыватель не найден. Обновите список.", "Внимание", JOptionPane.WARNING_MESSAGE);
            clearPropertiesTable();
            frame.tpPanels.setEnabled(false);
            return flag[0];
        }

        final AtomicBoolean found = new AtomicBoolean(false);

        if (fixWin8IssueEnabled) {
            try {
                // In the JNA path every exception, including ISO7816Exception from the callback,
                // is wrapped in CardException; the default path lets both declared exception types
                // through unchanged.
                flag[0] = runCardCommandJnaSmartcardio(readerName, callback, found);
                if (!found.get()) {
                    JOptionPane.showMessageDialog(frame, "Считыватель не найден. Обновите список.", "Внимание", JOptionPane.WARNING_MESSAGE);
                    clearPropertiesTable();
                    frame.tpPanels.setEnabled(false);
                }
            } catch (Throwable t) {
                throw new CardException(t.getMessage(), t);
            }
            return flag[0];
        } else {
            flag[0] = runCardCommandDefault(readerName, callback, found);
            if (!found.get()) {
                JOptionPane.showMessageDialog(frame, "Считыватель не найден. Обновите список.", "Внимание", JOptionPane.WARNING_MESSAGE);
                clearPropertiesTable();
                frame.tpPanels.setEnabled(false);
            }
            return flag[0];
        }
    }

    /**
     * Selects by name with an empty AID, then sends GET DATA for tag 9F7F, first with class byte
     * 0x80 and, if the status word is not 9000, again with class 0x00 and no data field. Returns
     * null when both attempts fail.
     */
    private static byte[] readCPLC(CardChannel channel) throws CardException {
        // The SELECT response is not checked; only the GET DATA status words decide the result.
        CommandAPDU command = new CommandAPDU(0, 0xA4, 0x04, 0x00, new byte[0]);
        channel.transmit(command);
        command = new CommandAPDU(0x80, 0xCA, 0x9F, 0x7F, new byte[0]);
        ResponseAPDU response = channel.transmit(command);
        // Both sides are cast to short, so the comparison is on the 16-bit status word, for
        // example 0x9000.
        if ((short) response.getSW() != (short) 0x9000) {
            command = new CommandAPDU(0, 0xCA, 0x9F, 0x7F);
            response = channel.transmit(command);
            if ((short) response.getSW() != (short) 0x9000) {
                return null;
            }
        }
        byte[] cplc = response.getData();
        // When the card echoes the TLV header, the two tag bytes and one length byte are dropped:
        // data 9F 7F 2A followed by 42 bytes returns just those 42 bytes. Otherwise the data is
        // returned unchanged.
        if (cplc[0] == (byte) 0x9F && cplc[1] == (byte) 0x7F) {
            return Arrays.copyOfRange(cplc, 3, cplc.length);
        }
        return cplc;
    }
    public final static String VALIDITY_DATE_FORMAT = "yyyyMMddHHmmss";

    /**
     * Reads two dates packed as decimal digits in hex nibbles. The data becomes a hex string, and
     * each run of 14 hex digits (7 bytes) is parsed with VALIDITY_DATE_FORMAT in the default time
     * zone. A byte 0x12 therefore becomes the text "12", which means December in the month
     * position. Data shorter than 14 bytes makes substring throw.
     */
    public static Date[] parseValidity(byte[] data) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(VALIDITY_DATE_FORMAT);
        String s = Hex.toHexString(data);
        return new Date[]{
            sdf.parse(s.substring(0, 14)),
            sdf.parse(s.substring(14, 28))
        };
    }

    public static boolean useJnaSmartcardio = false;
    /**
     * Set once by initFixWin8Issue at start-up; when true, both listing and connecting go through
     * the JNA2PCSC provider instead of the JDK default factory.
     */
    public static boolean fixWin8IssueEnabled = false;

    /**
     * Enables that flag on Windows when os.version has exactly two numeric parts and is 6.2 or
     * higher. "6.1" leaves it false, "6.2" and "6.3" set it, and "10.0" sets it through major > 6.
     * A version of any other shape, or with non-numeric parts, leaves it false.
     */
    public static void initFixWin8Issue() {
        String os = System.getProperty("os.name");
        String version = System.getProperty("os.version");
        LOG.log(Level.INFO, "OS: {0}", os);
        LOG.log(Level.INFO, "OS version: {0}", version);

        // Any os.name that contains "win" once lower-cased counts as Windows.
        if (os.toLowerCase().indexOf("win") >= 0) {

            String[] versionParts = version.split("\\.");
            if (versionParts.length == 2) {
                try {
                    int major = Integer.parseInt(versionParts[0]);
                    int minor = Integer.parseInt(versionParts[1]);
                    if (major > 6) {
                        fixWin8IssueEnabled = true;
                    }
                    if (major == 6 && minor >= 2) {
                        fixWin8IssueEnabled = true;

                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        LOG.log(Level.INFO, "fix win8 smartcard list issue enabled: {0}", fixWin8IssueEnabled);
    }

    /**
     * Registers Bouncy Castle, configured by YTProvider, when no provider of that name exists yet;
     * otherwise it reuses the registered one without calling configure. The provider must be set
     * before the UI starts because digests and certificate conversion depend on it.
     */
    public static void main(String[] args) {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            BouncyCastleProvider bcp = new BouncyCastleProvider();
            YTProvider.configure(bcp);
            Security.addProvider(bcp);
            provider = bcp;
        } else {
            provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        }
        initFixWin8Issue();
        try {
            // Switches to Nimbus when it is installed; a failure is only logged and the default
            // look and feel stays.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage(), t);
        }
        // The controller is built and initialised here, then run() on a new thread makes the frame
        // visible.
        Application app = new Application();
        app.init();
        (new Thread(app)).start();
    }

    /**
     * Unit of work run inside an open card session. cplc may be null when the card answered
     * neither GET DATA, and the returned boolean becomes runCardCommand's result.
     */
    public static interface Callback {

        boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception;
    }

    /**
     * Reads the card's version and identifiers and, for a personalized card, its certificate data,
     * PIN status and free memory into the properties table. Only the personalized path enables the
     * tabs; an unpersonalized card shows the partial list and the tabs stay disabled.
     */
    private void getInfo(String readerName) {
        if (readerName != null) {
            try {
                runCardCommand(readerName, new Callback() {
                    @Override
                    public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                        try {
                            List<Property> p = new LinkedList<Property>();
                            AppletStateInfo asi = applet.getAppletStateInfo();
                            short version = asi.getVersion();
                            // The version short packs the major number in its high byte and the
                            // minor number in its low byte: 0x0105 gives major 1 and minor 5,
                            // shown as v1.05 through %02d.
                            short major = (short) (version >> 8);
                            short minor = (short) (version & 0xff);

                            addProperty(p, "Версия", String.format("v%d.%02d", major, minor));

                            CardIDInfo ci = applet.getCardIDInfo();
                            if (ci.getHardwareUID() != null) {
                                addProperty(p, "Сер.№ устройства", Hex.toHexString(ci.getHardwareUID()));
                            }

                            if (atr != null) {
                                addProperty(p, "ATR", Hex.toHexString(atr));
                            }

                            if (cplc != null) {
                                addProperty(p, "CPLC", Hex.toHexString(cplc));
                            }

                            // Any state other than PERSONALIZED stops here, before any file is
                            // read.
                            if (asi.getState() != State.PERSONALIZED) {
                                addProperty(p, "Состояние ID-карты", "НЕПЕРСОНАЛИЗИРОВАН");
                                fillPropertiesTable(p);
                                return false;
                            }

                            // One buffer is reused for the file reads below; each reset keeps the
                            // next value from being appended to the previous one.
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            applet.readFile(FileType.SERIAL_NUMBER, baos);
                            addProperty(p, "№ Сертификата", Hex.toHexString(baos.toByteArray()));
                            baos.reset();

                            applet.readFile(FileType.VALIDITY, baos);
                            // The two dates decoded from VALIDITY are shown as a range, first then
                            // second, in local time.
                            Date[] dates = parseValidity(baos.toByteArray());
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            addProperty(p, "Срок действия", sdf.format(dates[0]) + " - " + sdf.format(dates[1]));
                            baos.reset();
                            applet.readFile(FileType.X500_NAME, baos);
                            // The X.500 name bytes are decoded with the platform default charset,
                            // both for display and for splitting into attributes.
                            addProperty(p, "X.500 имя", new String(baos.toByteArray()));
                            String[] splitted = uz.yt.eimzo.kernel.utils.X500NameUtil.split(new String(baos.toByteArray()));
                            // The CN row is always added, even when get returns null; the other
                            // four rows are added only when their attribute is present.
                            addProperty(p, "  Ф.И.О.", uz.yt.eimzo.kernel.utils.X500NameUtil.get(splitted, "CN"));
                            if (uz.yt.eimzo.kernel.utils.X500NameUtil.get(splitted, "1.2.860.3.16.1.2") != null) {
                                addProperty(p, "  ПИН ФЛ", uz.yt.eimzo.kernel.utils.X500NameUtil.get(splitted, "1.2.860.3.16.1.2"));
                            }
                            if (uz.yt.eimzo.kernel.utils.X500NameUtil.get(splitted, "1.2.860.3.16.1.1") != null) {
                                addProperty(p, "  Юр.ИНН", uz.yt.eimzo.kernel.utils.X500NameUtil.get(splitted, "1.2.860.3.16.1.1"));
                            }
                            if (uz.yt.eimzo.kernel.utils.X500NameUtil.get(splitted, "UID") != null) {
                                addProperty(p, "  Физ.ИНН", uz.yt.eimzo.kernel.utils.X500NameUtil.get(splitted, "UID"));
                            }
                            if (uz.yt.eimzo.kernel.utils.X500NameUtil.get(splitted, "O") != null) {
                                addProperty(p, "  Организация", uz.yt.eimzo.kernel.utils.X500NameUtil.get(splitted, "O"));
                            }
                            baos.reset();
                            UserPINInfo pinInfo = applet.getUserPINInfo();
                            // Zero remaining tries is shown as blocked; otherwise the count is
                            // shown.
                            addProperty(p, "ПИН-код", pinInfo.getTriesRemaining() == 0 ? "ЗАБЛОКИРОВАН" : " есть " + pinInfo.getTriesRemaining() + " попыток ввода");
                            MemoryInfo mi = applet.getMemoryInfo();
                            addProperty(p, "Своб.пост. память", mi.getPersistentSize() + " байт");
                            addProperty(p, "Своб.врем. память", mi.getTransientResetSize() + " байт");
                            fillPropertiesTable(p);
                            frame.tpPanels.setEnabled(true);                           
                            return true;
                        } catch (DataParseException | ParseException | IOException t) {                            
                            JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                            LOG.log(Level.WARNING, t.getMessage(), t);
                            return false;
                        }                        
                    }
                });
            } catch (Throwable t) {
                JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                LOG.log(Level.WARNING, t.getMessage(), t);
            }
        }
    }

    /**
     * Builds the fixed list of thirteen files in display order, fills each size from the card's
     * file-system info and shows the list together with the free persistent memory.
     */
    private void getFilesList(String readerName) {
        if (readerName != null) {
            try {
                runCardCommand(readerName, new Callback() {
                    @Override
                    public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                        LinkedList<FileInfo> list = new LinkedList<FileInfo>();
                        // LinkedHashMap keeps insertion order, which becomes the table's row
                        // order: three certificates, three trusted certificates, four open-data
                        // files and three secret files. The last two constructor flags differ by
                        // group: true/false for the first three, true/true for trusted and open
                        // data, and false/true for secret files.
                        Map<FileType, FileInfo> files = new LinkedHashMap<FileType, FileInfo>();

                        files.put(FileType.USER_CERTIFICATE, new FileInfo("USER_CERTIFICATE", "Сертификат пользователя", 0, "В файле хранится Сертификат пользователя выданный ЦРК. Файл доступен только для чтения.", true, false));
                        files.put(FileType.CA_CERTIFICATE, new FileInfo("CA_CERTIFICATE", "Сертификат ЦРК", 0, "В файле хранится Сертификат ЦРК. Файл доступен только для чтения.", true, false));
                        files.put(FileType.ROOT_CERTIFICATE, new FileInfo("ROOT_CERTIFICATE", "Корневой сертификат", 0, "В файле хранится Корневой сертификат ЦРК. Файл доступен только для чтения.", true, false));

                        files.put(FileType.TRUSTED_CERTIFICATE_1, new FileInfo("TRUSTED_CERTIFICATE_1", "Доверенный сертификат пользователя №1", 0, "Пользователь в файле может хранить Доверенный сертификат. Файл доступен всем для чтения. Для записи токлько после ввода PIN-кода пользователя.", true, true));
                        files.put(FileType.TRUSTED_CERTIFICATE_2, new FileInfo("TRUSTED_CERTIFICATE_2", "Доверенный сертификат пользователя №2", 0, "Пользователь в файле может хранить Доверенный сертификат. Файл доступен всем для чтения. Для записи токлько после ввода PIN-кода пользователя.", true, true));
                        files.put(FileType.TRUSTED_CERTIFICATE_3, new FileInfo("TRUSTED_CERTIFICATE_3", "Доверенный сертификат пользователя №3", 0, "Пользователь в файле может хранить Доверенный сертификат. Файл доступен всем для чтения. Для записи токлько после ввода PIN-кода пользователя.", true, true));

                        // Открытые данные пользователя
                        files.put(FileType.USER_DATA_1, new FileInfo("USER_DATA_1", "Открытые данные пользователя №1", 0, "Пользователь в файле может хранить Открытые данные. Файл доступен всем для чтения. Для записи токлько после ввода PIN-кода пользователя.", true, true));
                        files.put(FileType.USER_DATA_2, new FileInfo("USER_DATA_2", "Открытые данные пользователя №2", 0, "Пользователь в файле может хранить Открытые данные. Файл доступен всем для чтения. Для записи токлько после ввода PIN-кода пользователя.", true, true));
                        files.put(FileType.USER_DATA_3, new FileInfo("USER_DATA_3", "Открытые данные пользователя №3", 0, "Пользователь в файле может хранить Открытые данные. Файл доступен всем для чтения. Для записи токлько после ввода PIN-кода пользователя.", true, true));
                        files.put(FileType.USER_DATA_4, new FileInfo("USER_DATA_4", "Открытые данные пользователя №4", 0, "Пользователь в файле может хранить Открытые данные. Файл доступен всем для чтения. Для записи токлько после ввода PIN-кода пользователя.", true, true));

//Секретные данные пользователя
                        files.put(FileType.USER_SECRET_1, new FileInfo("USER_SECRET_1", "Секретные данные пользователя №1", 0, "Пользователь в файле может хранить Секретные данные. Файл доступен только пользователю для чтения и записи и токлько после ввода PIN-кода пользователя.", false, true));
                        files.put(FileType.USER_SECRET_2, new FileInfo("USER_SECRET_2", "Секретные данные пользователя №2", 0, "Пользователь в файле может хранить Секретные данные. Файл доступен только пользователю для чтения и записи и токлько после ввода PIN-кода пользователя.", false, true));
                        files.put(FileType.USER_SECRET_3, new FileInfo("USER_SECRET_3", "Секретные данные пользователя №3", 0, "Пользователь в файле может хранить Секретные данные. Файл доступен только пользователю для чтения и записи и токлько после ввода PIN-кода пользователя.", false, true));

                        try {
                            FileSystemInfo fsi = applet.getFileSystemInfo();
                            // Each listed type is compared with every FileInfo the card reports; a
                            // type the card does not report keeps size 0, and if a type is
                            // reported twice the last entry wins.
                            for (FileType ft : files.keySet()) {
                                int size = 0;
                                for (uz.yt.idcard.applet.dto.FileInfo fi : fsi.getAllFileInfos()) {
                                    if (fi.getFileType().equals(ft)) {
                                        size = fi.getSize();
                                    }
                                }
                                files.get(ft).setSize(size);
                                list.add(files.get(ft));
                            }
                            MemoryInfo memoryInfo = applet.getMemoryInfo();
                            // Free persistent memory is shown beside the table so the user can
                            // judge writes against the reserve that storeFile enforces.
                            frame.lFreeSpaceLeft.setText(memoryInfo.getPersistentSize() + " байт");
                            fillFilesTable(list);
                            return true;
                        } catch (DataParseException t) {
                            JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                            LOG.log(Level.WARNING, t.getMessage(), t);
                            return false;
                        }
                    }
                });
            } catch (Throwable t) {
                JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                LOG.log(Level.WARNING, t.getMessage(), t);
            }
        }
    }

    /**
     * Validates the PIN only when pinRequired, finds the FileType whose name equals the row's
     * name, reads that file fully and offers to save it. The save dialog opens while the card
     * session is still open, so the card stays connected until the user closes it.
     */
    private void saveReadFile(String readerName, final FileInfo fileInfo, boolean pinRequired) {
        if (readerName != null) {
            try {
                runCardCommand(readerName, new Callback() {
                    @Override
                    public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                        try {
                            if (pinRequired) applet.validatePIN(new String(frame.pfPINFile.getPassword()));
                            for (FileType ft : FileType.values()) {
                                if (ft.name().equals(fileInfo.getName())) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    applet.readFile(ft, baos);
                                    JFileChooser chooser = new JFileChooser(currentDirectory);
                                    chooser.setDialogTitle("Сохранить файл из устройства");
                                    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                                    chooser.setMultiSelectionEnabled(false);
                                    // The extension is crt for any name containing CERTIFICATE and
                                    // txt otherwise: TRUSTED_CERTIFICATE_2 is proposed as
                                    // TRUSTED_CERTIFICATE_2.crt and USER_DATA_1 as
                                    // USER_DATA_1.txt. The content is written unchanged either
                                    // way.
                                    String ext = "txt";
                                    if (fileInfo.getName().contains("CERTIFICATE")) {
                                        ext = "crt";
                                    }
                                    File f = new File(currentDirectory, fileInfo.getName() + "." + ext);
                                    chooser.setSelectedFile(f);
                                    chooser.setFileFilter(new FileNameExtensionFilter("Файлы (*." + ext + ")", ext));
                                    if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
                                        currentDirectory = chooser.getCurrentDirectory();
                                        try (FileOutputStream fos = new FileOutputStream(chooser.getSelectedFile())) {
                                            fos.write(baos.toByteArray());
                                            fos.flush();
                                        }
                                    }
                                    // Only one type can match a name, so the loop stops after it
                                    // whether or not the user saved.
                                    break;
                                }
                            }
                            // A cancelled dialog still counts as success.
                            return true;
                        } catch (Throwable t) {
                            JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                            LOG.log(Level.WARNING, t.getMessage(), t);
                            return false;
                        }
                    }
                });
            } catch (Throwable t) {
                JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                LOG.log(Level.WARNING, t.getMessage(), t);
            }
        }
    }

    /**
     * Validates the PIN, reads free persistent memory and lets the user pick a local file. If the
     * file passes both size checks, its bytes are written into the selected card file and the size
     * and free-memory display are refreshed.
     */
    private void storeFile(String readerName, final FileInfo fileInfo) {
        if (readerName != null) {
            try {
                runCardCommand(readerName, new Callback() {
                    @Override
                    public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                        try {
                            applet.validatePIN(new String(frame.pfPINFile.getPassword()));
                            // Free memory is read once, before the dialog, and used for the
                            // reserve check.
                            MemoryInfo memoryInfo = applet.getMemoryInfo();
                            for (FileType ft : FileType.values()) {
                                if (ft.name().equals(fileInfo.getName())) {
                                    JFileChooser chooser = new JFileChooser(currentDirectory);
                                    chooser.setDialogTitle("Сохранить файл в устройство");
                                    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                                    chooser.setMultiSelectionEnabled(false);
                                    if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                                        currentDirectory = chooser.getCurrentDirectory();
                                        File f = chooser.getSelectedFile();
                                        // The file may be at most 16256 bytes, and its length plus
                                        // 12288 must not exceed free memory. With 20000 bytes
                                        // free, an 8000-byte file fails (20288 > 20000) while a
                                        // 7000-byte file passes (19288).
                                        if (f.length() > MAX_FILE_SIZE) {
                                            JOptionPane.showMessageDialog(frame, "Размер выбранного файла превышает размер " + MAX_FILE_SIZE + " байт (максимальный размер файла)", "Внимание", JOptionPane.WARNING_MESSAGE);
                                            return false;
                                        }
                                        if (f.length() + RESERVED_SIZE > memoryInfo.getPersistentSize()) {
                                            JOptionPane.showMessageDialog(frame, "Размер выбранного файла превышает объем доступной памяти с учетом резерва (" + RESERVED_SIZE + " байт)", "Внимание", JOptionPane.WARNING_MESSAGE);
                                            return false;
                                        }
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        // The whole file is read into memory, and applet.writeFile
                                        // receives the complete array in one call.
                                        try (FileInputStream fis = new FileInputStream(f)) {
                                            BufferedInputStream bis = new BufferedInputStream(fis);
                                            byte[] buffer = new byte[8192];
                                            int len = 0;
                                            while ((len = bis.read(buffer)) != -1) {
                                                baos.write(buffer, 0, len);
                                            }
                                        }
                                        byte[] raw = baos.toByteArray();
                                        applet.writeFile(ft, raw);
                                        // The cast to short stays in range because the length was
                                        // capped at 16256 above.
                                        fileInfo.setSize((short) f.length());
                                        ((FilesTableModel) frame.tFiles.getModel()).update();
                                        // Free memory is read again after the write so the label
                                        // shows the card's new state.
                                        memoryInfo = applet.getMemoryInfo();
                                        frame.lFreeSpaceLeft.setText(memoryInfo.getPersistentSize() + " байт");
                                    }
                                    break;
                                }
                            }
                            return true;
                        }  catch (InvalidUserPINException iupe) {
                            JOptionPane.showMessageDialog(frame, "PIN-код неверный\n"
                                    + "Устройство заблокируется после " + iupe.getTriesRemaining() + " ввода неправильных PIN-кодов", "Внимание", JOptionPane.WARNING_MESSAGE);
                            return false;
                        } catch (Throwable t) {
                            JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                            LOG.log(Level.WARNING, t.getMessage(), t);
                            return false;
                        }
                    }
                });
            } catch (Throwable t) {
                JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                LOG.log(Level.WARNING, t.getMessage(), t);
            }
        }
    }
    
    
    /**
     * Validates the PIN first and only then asks for confirmation, so the PIN check reaches the
     * card even when the user then declines.
     */
    private void deleteFile(String readerName, final FileInfo fileInfo) {
        if (readerName != null) {
            try {
                runCardCommand(readerName, new Callback() {
                    @Override
                    public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                        try {
                            applet.validatePIN(new String(frame.pfPINFile.getPassword()));                            
                            for (FileType ft : FileType.values()) {
                                if (ft.name().equals(fileInfo.getName())) {
                                    if (JOptionPane.showConfirmDialog(frame, "Удалить файл " + ft.name() + " ?", "Внимание",
                                            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                                        applet.deleteFile(ft);                                        
                                        // On deletion the row's size is set to 0 and free memory
                                        // is read again, matching how getFilesList shows files the
                                        // card does not report.
                                        fileInfo.setSize(0);
                                        ((FilesTableModel) frame.tFiles.getModel()).update();
                                        MemoryInfo memoryInfo = applet.getMemoryInfo();
                                        frame.lFreeSpaceLeft.setText(memoryInfo.getPersistentSize() + " байт");
                                    }
                                    break;
                                }
                            }
                            return true;
                        } catch (InvalidUserPINException iupe) {
                            JOptionPane.showMessageDialog(frame, "PIN-код неверный\n"
                                    + "Устройство заблокируется после " + iupe.getTriesRemaining() + " ввода неправильных PIN-кодов", "Внимание", JOptionPane.WARNING_MESSAGE);
                            return false;
                        } catch (Throwable t) {
                            JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                            LOG.log(Level.WARNING, t.getMessage(), t);
                            return false;
                        }
                    }
                });
            } catch (Throwable t) {
                JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                LOG.log(Level.WARNING, t.getMessage(), t);
            }
        }
    }

    

    /**
     * Sends the current and the new PIN to the applet in one call; actionPerformed already checked
     * their format and the confirmation match. Failures other than a wrong PIN are shown and
     * logged.
     */
    private void changePIN(String readerName) {
        if (readerName != null) {
            try {
                runCardCommand(readerName, new Callback() {
                    @Override
                    public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                        try {
                            applet.changePIN(new String(frame.pfPIN.getPassword()), new String(frame.pfNewPIN.getPassword()));
                            JOptionPane.showMessageDialog(frame, "Новый PIN-код установлен", "Успешно", JOptionPane.INFORMATION_MESSAGE);
                            return true;
                        } catch (InvalidUserPINException iupe) {
                            JOptionPane.showMessageDialog(frame, "PIN-код неверный\n"
                                    + "Устройство заблокируется после " + iupe.getTriesRemaining() + " ввода неправильных PIN-кодов", "Внимание", JOptionPane.WARNING_MESSAGE);
                            return false;
                        } catch (Throwable t) {
                            JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                            LOG.log(Level.WARNING, t.getMessage(), t);
                            return false;
                        }
                    }
                });
            } catch (Throwable t) {
                JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                LOG.log(Level.WARNING, t.getMessage(), t);
            }
        }
    }

    /**
     * Validates the key-exchange PIN, loads and parses the chosen certificate, converts its public
     * key into the coordinate form the applet takes, and asks the card for a shared key, shown in
     * hex. Only public keys of the two YT elliptic-curve classes are accepted; any other key gets
     * a warning and false.
     */
    private void makeECDHKey(String readerName, final File certificateFile) {
        if (readerName != null) {
            try {
                runCardCommand(readerName, new Callback() {
                    @Override
                    public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                        try {

                            applet.validatePIN(new String(frame.pfPINKeyExchange.getPassword()));

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            try (FileInputStream fis = new FileInputStream(certificateFile)) {
                                BufferedInputStream bis = new BufferedInputStream(fis);
                                byte[] buffer = new byte[8192];
                                int len = 0;
                                while ((len = bis.read(buffer)) != -1) {
                                    baos.write(buffer, 0, len);
                                }
                            }

                            byte[] raw = baos.toByteArray();
                            // Bouncy Castle's holder parses the bytes, then conversion with the
                            // same provider yields a JCA certificate whose key class can be tested
                            // below.
                            org.bouncycastle.cert.X509CertificateHolder userCert = new org.bouncycastle.cert.X509CertificateHolder(raw);
                            java.security.cert.X509Certificate cert = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().setProvider(provider).getCertificate(userCert);
                            PublicKey publicKey = cert.getPublicKey();
                            byte[] XY;
                            if (publicKey instanceof uz.yt.pkix.jcajce.provider.asymmetric.ozmst.alg2.YTECOzMSTPublicKey || publicKey instanceof uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPublicKey) {
                                uz.yt.idcard.pki.PKI pki = new uz.yt.idcard.pki.PKI(applet, provider);
                                XY = pki.makeXYFromPublicKey(publicKey);
                            } else {
                                JOptionPane.showMessageDialog(frame, "Несоответствующий сертификат", "Внимание", JOptionPane.WARNING_MESSAGE);
                                return false;
                            }
                            // The radio button picks between the two ECDH secret types; when SHA-1
                            // is not selected, the SHA-256 variant is used.
                            byte[] ecdhkey = applet.keyExchange(XY, frame.rbSHA1.isSelected() ? SecretKeyType.ECDH_X_SHA1 : SecretKeyType.ECDH_X_SHA256);
                            frame.tfDHKey.setText(Hex.toHexString(ecdhkey));
                            return true;
                        } catch (InvalidUserPINException iupe) {
                            JOptionPane.showMessageDialog(frame, "PIN-код неверный\n"
                                    + "Устройство заблокируется после " + iupe.getTriesRemaining() + " ввода неправильных PIN-кодов", "Внимание", JOptionPane.WARNING_MESSAGE);
                            return false;
                        } catch (Throwable t) {
                            JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                            LOG.log(Level.WARNING, t.getMessage(), t);
                            return false;
                        }
                    }
                });
            } catch (Throwable t) {
                JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                LOG.log(Level.WARNING, t.getMessage(), t);
            }
        }
    }

    /**
     * Schedules the update on the Event Dispatch Thread with invokeLater, so it runs after the
     * current event has finished. A null pkcs7 updates only the hash field and leaves the Base64
     * area as it was; createPkcs7 passes null when it saves the signature to a file.
     */
    private void showPkcs7(final byte[] hash, final byte[] pkcs7) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    frame.tfHash.setText(Hex.toHexString(hash));
                    if (pkcs7 != null) {
                        frame.taPkcs7Base64.setText(Base64.toBase64String(pkcs7));
                    }
                } catch (Throwable t) {
                    LOG.log(Level.WARNING, t.getMessage(), t);
                    frame.tfHash.setText("ошибка: " + t.getMessage());
                }
            }
        });
    }

    /**
     * Sets the enabled state of a panel, then recurses into each nested JPanel or JTabbedPane
     * before setting each direct child. The JTabbedPane overload below does the same, so the
     * recursion can pass through either container type.
     */
    private void setPanelEnabled(JPanel panel, Boolean isEnabled) {
        panel.setEnabled(isEnabled);
        Component[] components = panel.getComponents();
        for (Component component : components) {
            if (component instanceof JPanel) {
                setPanelEnabled((JPanel) component, isEnabled);
            }
            if (component instanceof javax.swing.JTabbedPane) {
                setPanelEnabled((javax.swing.JTabbedPane) component, isEnabled);
            }
            component.setEnabled(isEnabled);
        }
    }

    private void setPanelEnabled(JTabbedPane panel, Boolean isEnabled) {
        panel.setEnabled(isEnabled);
        Component[] components = panel.getComponents();
        for (Component component : components) {
            if (component instanceof JPanel) {
                setPanelEnabled((JPanel) component, isEnabled);
            }
            if (component instanceof javax.swing.JTabbedPane) {
                setPanelEnabled((javax.swing.JTabbedPane) component, isEnabled);
            }
            component.setEnabled(isEnabled);
        }
    }

    /**
     * Signs the last computed hash. It validates the signing PIN, reads the user, CA and root
     * certificates from the card, and builds signed attributes for the current time and that hash.
     * It hashes those attributes with the user key's default digest, has the card sign that value,
     * and assembles a PKCS#7 with the chain and, when attached is selected, the document bytes. It
     * relies on hash and document having been set by a finished digest worker.
     */
    private void createPkcs7(String readerName) {
        if (readerName != null) {
            try {
                runCardCommand(readerName, new Callback() {
                    @Override
                    public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                        try {
                            applet.validatePIN(new String(frame.pfPINSign.getPassword()));
                            uz.yt.idcard.pki.PKI pki = new uz.yt.idcard.pki.PKI(applet, provider);

                            // Certificates are read through the PKI helper after the PIN is
                            // validated; missing or malformed data makes the holder constructors
                            // throw, and the generic catch reports it.
                            byte[] userCertRaw = pki.readFile(FileType.USER_CERTIFICATE);
                            byte[] caCertRaw = pki.readFile(FileType.CA_CERTIFICATE);
                            byte[] rootCertRaw = pki.readFile(FileType.ROOT_CERTIFICATE);

                            org.bouncycastle.cert.X509CertificateHolder userCert = new org.bouncycastle.cert.X509CertificateHolder(userCertRaw);
                            org.bouncycastle.cert.X509CertificateHolder caCert = new org.bouncycastle.cert.X509CertificateHolder(caCertRaw);
                            org.bouncycastle.cert.X509CertificateHolder rootCert = new org.bouncycastle.cert.X509CertificateHolder(rootCertRaw);

                            // Chain order is user, CA, root; chain[0] supplies the key algorithm
                            // that selects the digest.
                            X509Certificate[] chain = {
                                new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().setProvider(provider).getCertificate(userCert),
                                new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().setProvider(provider).getCertificate(caCert),
                                new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().setProvider(provider).getCertificate(rootCert)};

                            Date now = new Date();
                            // The signing time is taken once and placed in the signed attributes,
                            // so the signature covers it.
                            byte[] signedAttributes = uz.yt.idcard.pki.PKI.buildSignedAttributes(now, hash);
                            String digestAlgName = uz.yt.pkix.DefaultAlgParams.getDefaultDigestAlg(chain[0].getPublicKey().getAlgorithm());
                            MessageDigest digest = MessageDigest.getInstance(digestAlgName, provider);
                            digest.reset();
                            digest.update(signedAttributes);
                            byte[] saHash = digest.digest();
                            // The attribute digest is reversed in place before signHash, so the
                            // card gets its bytes last-to-first: a digest starting 0A 0B and
                            // ending 1E 1F is sent starting 1F 1E and ending 0B 0A.
                            uz.yt.idcard.applet.util.Reverse.bytes(saHash);
                            byte[] signature = applet.signHash(saHash);
                            // The original hash, not the attribute digest, goes into the structure
                            // together with the signature and the signed attributes.
                            byte[] pkcs7 = pki.createPkcs7(hash, signature, signedAttributes, chain, document, frame.rbPkcs7Attached.isSelected());
                            // When the first source tab is selected, the signature is shown as
                            // Base64; any other tab saves it to a file and shows only the hash.
                            if (frame.tpSignFrom.getSelectedIndex() != 0) {
                                showPkcs7(hash, null);
                                File curDir = currentDirectory;
                                // Save loop: a successful write or a cancelled dialog ends it. A
                                // failed write asks whether to retry: No ends the loop and Yes
                                // reopens the dialog in the last folder. The loop keeps its own
                                // folder, so currentDirectory does not change here.
                                for (;;) {
                                    JFileChooser chooser = new JFileChooser(curDir);
                                    chooser.setDialogTitle("Сохранить файл подписи");
                                    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                                    chooser.setMultiSelectionEnabled(false);
                                    File f = new File(frame.tfFilePath1.getText());
                                    // The proposed name is the signed file's name plus .p7, so
                                    // report.pdf becomes report.pdf.p7.
                                    chooser.setSelectedFile(new File(curDir, f.getName() + ".p7"));
                                    chooser.setFileFilter(new FileNameExtensionFilter("Файлы pkcs#7 (*.p7)", "p7"));
                                    if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
                                        curDir = chooser.getCurrentDirectory();
                                        try {
                                            try (FileOutputStream fos = new FileOutputStream(chooser.getSelectedFile())) {
                                                fos.write(pkcs7);
                                                fos.flush();
                                            }
                                            break;
                                        } catch (Throwable t) {
                                            LOG.log(Level.WARNING, t.getMessage(), t);
                                            if (JOptionPane.showConfirmDialog(frame, "Ошибка сохранение файла " + t.getMessage() + ".\n" + "Повторить сохранение ?", "Ошибка",
                                                    JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                                                break;
                                            } else {
                                                continue;
                                            }
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            } else {
                                showPkcs7(hash, pkcs7);
                            }

                            return true;
                        } catch (InvalidUserPINException iupe) {
                            JOptionPane.showMessageDialog(frame, "PIN-код неверный\n"
                                    + "Устройство заблокируется после " + iupe.getTriesRemaining() + " ввода неправильных PIN-кодов", "Внимание", JOptionPane.WARNING_MESSAGE);
                            return false;
                        } catch (Throwable t) {
                            JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                            LOG.log(Level.WARNING, t.getMessage(), t);
                            return false;
                        }
                    }
                });

            } catch (Throwable t) {
                JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                LOG.log(Level.WARNING, t.getMessage(), t);
            }
        }
    }

    /**
     * SELECTED reads the card in the newly chosen reader; DESELECTED returns the tabs to the first
     * page and disables them. When the user switches readers, Swing fires DESELECTED before
     * SELECTED, so the tabs come back only if getInfo succeeds for the new reader.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            String readerName = (String) frame.cbReader.getSelectedItem();
            if (readerName != null) {
                getInfo(readerName);
            }
        } else {
            frame.tpPanels.setSelectedIndex(0);
            frame.tpPanels.setEnabled(false);
        }
    }

    private void addProperty(List<Property> p, String name, String value) {
        p.add(new Property(name, value));
    }

    /**
     * Resets the card view: it empties both tables, disables the file buttons and clears every PIN
     * field and the derived key, so nothing from one card remains after switching or losing a
     * reader.
     */
    private void clearPropertiesTable() {
        fillPropertiesTable(new LinkedList<Property>());
        clearFilesTable();
        frame.pfNewPIN.setText("");
        frame.pfNewPIN2.setText("");
        frame.pfPIN.setText(""); 
        frame.pfPINSign.setText("");
        frame.pfPINFile.setText("");
        frame.pfPINKeyExchange.setText("");
        frame.tfDHKey.setText("");        
    }

    /**
     * A new model is set each time and JTable then rebuilds its columns, so the widths and the
     * icon renderer must be applied again after every call.
     */
    private void fillPropertiesTable(List<Property> p) {
        frame.tProperties.setModel(PropertiesTableModel.build(p));
        frame.tProperties.getColumnModel().getColumn(0).setMaxWidth(230);
        frame.tProperties.getColumnModel().getColumn(0).setMinWidth(150);
        frame.tProperties.getColumnModel().getColumn(0).setPreferredWidth(230);
        frame.tProperties.getColumnModel().getColumn(0).setWidth(230);
        frame.tProperties.getColumnModel().getColumn(0).setCellRenderer(propertyIconRenderer);
    }

    /**
     * Buttons in the read/write group stay disabled until valueChanged enables them for a selected
     * row.
     */
    private void clearFilesTable() {
        fillFilesTable(new LinkedList<FileInfo>());
        Enumeration<AbstractButton> en = frame.bgReadWrite.getElements();
        while (en.hasMoreElements()) {
            en.nextElement().setEnabled(false);
        }
    }

    /**
     * Same rebuilding rule as the properties table: column 0 gets a fixed width of 200 with icons,
     * and column 1 a fixed width of 100, right-aligned.
     */
    private void fillFilesTable(List<FileInfo> files) {
        frame.tFiles.setModel(FilesTableModel.build(files));
        frame.tFiles.getColumnModel().getColumn(0).setMaxWidth(200);
        frame.tFiles.getColumnModel().getColumn(0).setMinWidth(200);
        frame.tFiles.getColumnModel().getColumn(0).setPreferredWidth(200);
        frame.tFiles.getColumnModel().getColumn(0).setWidth(200);
        frame.tFiles.getColumnModel().getColumn(1).setMaxWidth(100);
        frame.tFiles.getColumnModel().getColumn(1).setMinWidth(100);
        frame.tFiles.getColumnModel().getColumn(1).setPreferredWidth(100);
        frame.tFiles.getColumnModel().getColumn(1).setWidth(100);
        frame.tFiles.getColumnModel().getColumn(0).setCellRenderer(fileIconRenderer);
        frame.tFiles.getColumnModel().getColumn(1).setCellRenderer(rightCellRenderer);
    }

    /**
     * Runs on the thread started by main; it centres the frame on screen and shows it.
     */
    @Override
    public void run() {
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

    }
}
