/*
 * Starts the loopback WebSocket server. It makes sure a Bouncy Castle provider is registered,
 * configures YTProvider with it, and loads the plugins into the shared PLUGIN_MANAGER, with this
 * object as their notifier and the server as their context provider. It then waits for the port to
 * bind, and only after that adds the tray menu. Plugin notifications arrive through send, which
 * logs each one and also shows a tray balloon once a tray icon exists. The menu's exit item ends
 * the JVM.
 */
package uz.yt.eimzo.websocket.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.Security;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import uz.yt.eimzo.kernel.gui.controller.Notifier;
import uz.yt.eimzo.kernel.gui.controller.dto.NotifyType;
import uz.yt.eimzo.websocket.server.menu.ActionItem;
import uz.yt.eimzo.websocket.server.menu.ext.CKCCheckPINCodeItem;
import uz.yt.eimzo.websocket.server.menu.ext.SearchPFXInFolder;
import uz.yt.pkix.jcajce.provider.YTProvider;

/**
 * Starts the WebSocket server with every kernel plugin, and its tray icon where there is a tray.
 * The port comes from the system property {@code server.port} (default {@value #DEFAULT_PORT}).
 */
public class Application implements Notifier {

    private static final Logger LOG = Logger.getLogger(Application.class.getName());
    public static final int DEFAULT_PORT = 64646;
    public static final PluginManager PLUGIN_MANAGER = new PluginManager();

    private TrayIcon trayIcon;

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("server.port", DEFAULT_PORT));
    }

    /** Serves every plugin on the loopback port (0: a free one), returning once it listens. */
    static Server start(int port) throws Exception {
        // Reuses a Bouncy Castle provider that is already registered instead of adding a second
        // one, so repeated starts in one JVM share one instance.
        BouncyCastleProvider bcp = (BouncyCastleProvider) Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (bcp == null) {
            bcp = new BouncyCastleProvider();
            Security.addProvider(bcp);
        }
        YTProvider.configure(bcp);
        Application app = new Application();
        // Bound to the loopback address only. Port 0 lets the system pick a free port, which
        // callers read back through getPort.
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), PLUGIN_MANAGER);
        // Plugins are loaded before the server starts, so no message can reach an empty plugin
        // list. PLUGIN_MANAGER is static, so a later start replaces the plugins for every server
        // sharing it.
        PLUGIN_MANAGER.load(bcp, app, server);
        // Blocks until onStart or a bind error; a bind failure is thrown here, before any tray
        // icon is shown.
        server.startAndWait();
        app.showTray(new CKCCheckPINCodeItem(), new SearchPFXInFolder("Папка с PFX-файлами", null),
                new ActionItem("Выход", new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        System.exit(0);
                    }
                }));
        return server;
    }

    /**
     * Without a tray, or when adding the icon fails, trayIcon stays null and send only logs.
     */
    private void showTray(ActionItem... items) {
        if (!SystemTray.isSupported()) {
            LOG.info("no system tray: serving without it");
            return;
        }
        PopupMenu menu = new PopupMenu();
        for (ActionItem item : items) {
            MenuItem menuItem = new MenuItem(item.getName());
            menuItem.addActionListener(item.getActionListener());
            menu.add(menuItem);
        }
        // The icon is drawn at run time as a filled 16x16 circle; autosize lets the tray scale it.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1E88E5));
        g.fillOval(1, 1, 14, 14);
        g.dispose();
        trayIcon = new TrayIcon(image, "WebSocket server", menu);
        trayIcon.setImageAutoSize(true);
        try {
            SystemTray.getSystemTray().add(trayIcon);
        } catch (Exception e) {
            LOG.log(Level.WARNING, e.getMessage(), e);
            trayIcon = null;
        }
    }

    /**
     * A null type is shown as INFO. In the log, ERROR becomes SEVERE, WARNING stays WARNING and
     * every other type becomes INFO.
     */
    @Override
    public void send(String title, String text, NotifyType type) {
        // NotifyType and TrayIcon.MessageType have the same four names (INFO, WARNING, ERROR, NONE)
        TrayIcon.MessageType mt = type == null ? TrayIcon.MessageType.INFO : TrayIcon.MessageType.valueOf(type.name());
        LOG.log(mt == TrayIcon.MessageType.ERROR ? Level.SEVERE : mt == TrayIcon.MessageType.WARNING ? Level.WARNING : Level.INFO,
                "{0}: {1}", new Object[]{title, text});
        // Before showTray has run, or when there is no tray, the message reaches only the log.
        if (trayIcon != null) {
            trayIcon.displayMessage(title, text, mt);
        }
    }
}
