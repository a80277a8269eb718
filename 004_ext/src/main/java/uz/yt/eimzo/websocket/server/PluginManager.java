package uz.yt.eimzo.websocket.server;

import java.security.Provider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

import uz.yt.eimzo.kernel.ContextProvider;
import uz.yt.eimzo.kernel.gui.controller.Notifier;
import uz.yt.eimzo.kernel.spi.plugin.Plugin;
import uz.yt.eimzo.kernel.spi.plugin.exception.FunctionException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;

/**
 * Finds the kernel's plugins through the {@link Plugin} SPI and hands each call to them in turn.
 */
public class PluginManager {

    private volatile List<Plugin> plugins = Collections.emptyList();

    /** Creates every plugin afresh (a later start replaces the earlier plugins). */
    void load(Provider provider, Notifier notifier, ContextProvider contextProvider) {
        SessionManager sessionManager = new SessionManager();
        List<Plugin> list = new ArrayList<>();
        for (Plugin plugin : ServiceLoader.load(Plugin.class)) {
            plugin.setProvider(provider);
            plugin.setNotifier(notifier);
            plugin.setSessionManager(sessionManager);
            plugin.setContextProvider(contextProvider);
            list.add(plugin);
        }
        plugins = Collections.unmodifiableList(list);
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

    /**
     * @return the first plugin's answer, or null when no plugin has the function called
     */
    JsonResponse process(String json) throws FunctionException {
        for (Plugin plugin : plugins) {
            JsonResponse response = plugin.process(json);
            if (response != null) {
                return response;
            }
        }
        return null;
    }

    String getApiDoc() {
        StringBuilder sb = new StringBuilder("[");
        for (Plugin plugin : plugins) {
            String doc = plugin.getApiDoc();
            if (doc != null) {
                sb.append(sb.length() > 1 ? ",\n" : "\n").append(doc);
            }
        }
        return sb.append("\n]").toString();
    }
}
