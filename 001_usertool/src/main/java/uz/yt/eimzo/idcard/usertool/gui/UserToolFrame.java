/*
 * Builds the tool's single window: a reader combo box with a refresh button across the top, and
 * below it a tabbed pane whose five panels are built one by one in the constructor. Every
 * interactive component is a public final field created during field initialization, so the panel
 * builders can place it and outside code can attach listeners to it or drive it. Most panels go
 * through the nested Form helper, which stacks label-and-component rows and full-width rows in a
 * GridBag grid. The files panel uses BorderLayout so its table can take the spare space.
 */
package uz.yt.eimzo.idcard.usertool.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Main window of the ID-card user tool. Holds the components only; Application wires the listeners,
 * fills the tables and enables the tabs.
 * Tabs of tpPanels: 0 properties, 1 PIN change, 2 signing, 3 files, 4 key exchange.
 * Tabs of tpSignFrom: 0 typed text, 1 file (any index but 0 saves the PKCS#7 to a file).
 */
public class UserToolFrame extends JFrame {

    /**
     * These fields are built before the constructor body runs, so pinPanel, signPanel and the
     * other builders can add them; tests reach the same instances through the frame.
     */
    public final JComboBox<String> cbReader = new JComboBox<String>();
    public final JButton bUpdate = new JButton("Обновить");
    public final JTabbedPane tpPanels = new JTabbedPane();
    public final JTable tProperties = new JTable();

    // PIN change
    public final JPasswordField pfPIN = new JPasswordField(10);
    public final JPasswordField pfNewPIN = new JPasswordField(10);
    public final JPasswordField pfNewPIN2 = new JPasswordField(10);
    public final JButton bChangePIN = new JButton("Изменить PIN-код");

    // Signing
    public final JTabbedPane tpSignFrom = new JTabbedPane();
    public final JTextArea taText1 = new JTextArea(6, 40);
    public final JTextField tfFilePath1 = new JTextField(40);
    public final JButton bChooseFile1 = new JButton("Выбрать файл...");
    public final JTextField tfHash = new JTextField(52);
    /**
     * Attached starts selected; signPanel puts both buttons in bgPkcs7, so exactly one signature
     * type stays selected.
     */
    public final JRadioButton rbPkcs7Attached = new JRadioButton("Присоединённая (с документом)", true);
    public final JRadioButton rbPkcs7Detached = new JRadioButton("Отсоединённая");
    public final ButtonGroup bgPkcs7 = new ButtonGroup();
    public final JPasswordField pfPINSign = new JPasswordField(10);
    public final JButton bCreatePkcs7 = new JButton("Подписать");
    public final JTextArea taPkcs7Base64 = new JTextArea(6, 40);

    // Files
    public final JTable tFiles = new JTable();
    public final JButton bFilesList = new JButton("Список файлов");
    public final JButton bReadFile = new JButton("Прочитать...");
    public final JButton bWriteFile = new JButton("Записать...");
    public final JButton bDeleteFile = new JButton("Удалить");
    public final ButtonGroup bgReadWrite = new ButtonGroup();
    public final JPasswordField pfPINFile = new JPasswordField(10);
    /** The selected file's description; a wrapping text area that looks like a label. */
    public final JTextArea lFullDesc = new JTextArea(3, 40);
    public final JLabel lFreeSpaceLeft = new JLabel(" ");

    // Key exchange
    public final JButton bChooseCert1 = new JButton("Выбрать сертификат...");
    public final JTextField tfFilePath2 = new JTextField(40);
    public final JPasswordField pfPINKeyExchange = new JPasswordField(10);
    public final JRadioButton rbSHA1 = new JRadioButton("SHA-1");
    /**
     * SHA-256 is the preselected key hash; bgSHA, filled in keyExchangePanel, keeps SHA-1 and
     * SHA-256 exclusive.
     */
    public final JRadioButton rbSHA256 = new JRadioButton("SHA-256", true);
    public final ButtonGroup bgSHA = new ButtonGroup();
    public final JTextField tfDHKey = new JTextField(52);

    /**
     * Order matters: the components are configured first, then the tabs are built from them, and
     * pack runs last so it measures the finished layout.
     */
    public UserToolFrame() {
        super("ID-карта");
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        JPanel top = new JPanel(new BorderLayout(5, 5));
        top.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        top.add(new JLabel("Считыватель:"), BorderLayout.WEST);
        top.add(cbReader, BorderLayout.CENTER);
        top.add(bUpdate, BorderLayout.EAST);

        tProperties.setFillsViewportHeight(true);
        tFiles.setFillsViewportHeight(true);
        // These four fields only display values the code fills in (file paths, the digest, the
        // derived key), so the user cannot type into them.
        for (JTextField f : new JTextField[]{tfFilePath1, tfHash, tfFilePath2, tfDHKey}) {
            f.setEditable(false);
        }
        taPkcs7Base64.setEditable(false);
        taPkcs7Base64.setLineWrap(true);
        taText1.setLineWrap(true);
        taText1.setWrapStyleWord(true);
        // Together with the opaque, font and border settings below, this makes the text area pass
        // for a label: the panel background shows through, it uses the label font, and it has no
        // field border, but it still wraps long descriptions by word.
        lFullDesc.setEditable(false);
        lFullDesc.setOpaque(false);
        lFullDesc.setLineWrap(true);
        lFullDesc.setWrapStyleWord(true);
        lFullDesc.setFont(UIManager.getFont("Label.font"));
        lFullDesc.setBorder(BorderFactory.createEmptyBorder());
        bCreatePkcs7.setEnabled(false); // enabled once a digest is computed

        // Tab order fixes the indexes that setSelectedIndex relies on (the tests select 1 to 4),
        // so inserting or reordering tabs shifts every caller.
        tpPanels.addTab("Свойства", icon("card.png"), new JScrollPane(tProperties));
        tpPanels.addTab("Смена PIN-кода", icon("pin.png"), pinPanel());
        tpPanels.addTab("Подпись", icon("certificate.png"), signPanel());
        tpPanels.addTab("Файлы", icon("flash-disk.png"), filesPanel());
        tpPanels.addTab("Обмен ключами", icon("locked_data.png"), keyExchangePanel());

        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(tpPanels, BorderLayout.CENTER);
        // The preferred size is set before pack, so pack gives the frame 820 by 560 instead of the
        // size computed from its content.
        setPreferredSize(new Dimension(820, 560));
        pack();
    }

    private static ImageIcon icon(String name) {
        // getResource resolves the name relative to this class's package, so each icon must sit
        // beside UserToolFrame on the classpath.
        return new ImageIcon(UserToolFrame.class.getResource(name));
    }

    private JPanel pinPanel() {
        Form f = new Form();
        f.row("Текущий PIN-код:", pfPIN);
        f.row("Новый PIN-код:", pfNewPIN);
        f.row("Повторите новый PIN-код:", pfNewPIN2);
        // An empty label keeps the button in column 1, lined up under the PIN fields.
        f.row("", bChangePIN);
        return f.done();
    }

    private JPanel signPanel() {
        tpSignFrom.addTab("Текст", new JScrollPane(taText1));
        JPanel file = new JPanel(new FlowLayout(FlowLayout.LEFT));
        file.add(tfFilePath1);
        file.add(bChooseFile1);
        tpSignFrom.addTab("Файл", file);
        bgPkcs7.add(rbPkcs7Attached);
        bgPkcs7.add(rbPkcs7Detached);

        Form f = new Form();
        // The source tabs take 0.4 of the spare height and the Base64 result takes 0.6; because
        // both weights are positive, grows is set and done adds no filler row.
        f.wide(tpSignFrom, 0.4);
        f.row("Хеш:", tfHash);
        f.row("Тип подписи:", flow(rbPkcs7Attached, rbPkcs7Detached));
        f.row("PIN-код:", flow(pfPINSign, bCreatePkcs7));
        // A null component gives a row with only its label, which heads the full-width text area
        // on the next row.
        f.row("PKCS#7 (Base64):", null);
        f.wide(new JScrollPane(taPkcs7Base64), 0.6);
        return f.done();
    }

    private JPanel filesPanel() {
        bgReadWrite.add(bReadFile);
        bgReadWrite.add(bWriteFile);
        bgReadWrite.add(bDeleteFile);

        JPanel south = new JPanel(new BorderLayout(5, 5));
        south.add(lFullDesc, BorderLayout.CENTER);
        // The PIN field and the three file actions share one row under the description, so one PIN
        // serves read, write and delete.
        south.add(flow(new JLabel("PIN-код:"), pfPINFile, bReadFile, bWriteFile, bDeleteFile), BorderLayout.SOUTH);
        JPanel p = new JPanel(new BorderLayout(5, 5));
        p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        p.add(flow(bFilesList, new JLabel("  Свободно:"), lFreeSpaceLeft), BorderLayout.NORTH);
        p.add(new JScrollPane(tFiles), BorderLayout.CENTER);
        p.add(south, BorderLayout.SOUTH);
        return p;
    }

    private JPanel keyExchangePanel() {
        bgSHA.add(rbSHA1);
        bgSHA.add(rbSHA256);

        Form f = new Form();
        f.row("PIN-код:", pfPINKeyExchange);
        f.row("Хеш ключа:", flow(rbSHA1, rbSHA256));
        f.row("Сертификат:", flow(tfFilePath2, bChooseCert1));
        f.row("Ключ ECDH:", tfDHKey);
        return f.done();
    }

    /**
     * The vertical gap is 0 so a flow panel is no taller than its components and a Form row
     * holding it stays as tight as a single-component row.
     */
    private static JPanel flow(Component... cs) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        for (Component c : cs) {
            p.add(c);
        }
        return p;
    }

    /** Two-column GridBag form: label and component rows, and full-width rows. */
    private static class Form {

        /**
         * y is the next free grid row and rises by one on each row, wide or filler call; grows
         * records whether any wide row has taken vertical weight.
         */
        final JPanel panel = new JPanel(new GridBagLayout());
        int y = 0;
        boolean grows = false;

        Form() {
            panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        }

        /**
         * The label goes in the next column of the new row, which is column 0, anchored west. The
         * same constraints object is then reused for column 1 with weightx 1 and no fill, so the
         * component keeps its preferred size, stays west-aligned and takes up spare width.
         */
        void row(String label, Component c) {
            GridBagConstraints g = new GridBagConstraints();
            g.gridy = y++;
            g.insets = new Insets(3, 3, 3, 3);
            g.anchor = GridBagConstraints.WEST;
            panel.add(new JLabel(label), g);
            if (c != null) {
                g.gridx = 1;
                g.weightx = 1;
                g.fill = GridBagConstraints.NONE;
                panel.add(c, g);
            }
        }

        /**
         * gridwidth 2 spans both columns, and fill BOTH stretches the component over its whole
         * cell in both directions.
         */
        void wide(Component c, double weighty) {
            GridBagConstraints g = new GridBagConstraints();
            g.gridy = y++;
            g.gridwidth = 2;
            g.weightx = 1;
            g.weighty = weighty;
            g.insets = new Insets(3, 3, 3, 3);
            g.fill = GridBagConstraints.BOTH;
            panel.add(c, g);
            // With |= a later wide row of weight 0 cannot clear a flag set by an earlier growing
            // row.
            grows |= weighty > 0;
        }

        JPanel done() {
            // With every weighty at 0, GridBagLayout centres the rows vertically; an empty label
            // with weighty 1 in a last row takes all the spare height instead.
            if (!grows) { // push the rows to the top
                GridBagConstraints g = new GridBagConstraints();
                g.gridy = y++;
                g.weighty = 1;
                panel.add(new JLabel(), g);
            }
            return panel;
        }
    }
}
