package uz.yt.eimzo.kernel.spi.plugin;

import java.security.Provider;

import uz.yt.eimzo.kernel.ContextProvider;
import uz.yt.eimzo.kernel.gui.controller.Notifier;
import uz.yt.eimzo.kernel.spi.plugin.exception.FunctionException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;

/**
 * A plugin answers JSON function calls. The server finds plugins through ServiceLoader, hands
 * each the crypto provider, notifier, session manager and context provider, then passes every
 * call to {@link #process(String)}.
 */
public interface Plugin {

    String getName();

    String getDescription();

    void setProvider(Provider provider);

    void setNotifier(Notifier notifier);

    void setSessionManager(SessionManager sessionManager);

    void setContextProvider(ContextProvider contextProvider);

    /**
     * @return the answer, or null when this plugin has no function matching the call
     */
    JsonResponse process(String json) throws FunctionException;

    /**
     * @return the plugin's API description as JSON text, or null when it publishes none
     */
    String getApiDoc();
}
