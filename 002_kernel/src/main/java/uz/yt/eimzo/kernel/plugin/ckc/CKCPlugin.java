/*
 * Lists and opens key containers under the "ckc" plugin name. supported_ckc reports the ids of all
 * CKCType values. list_ckc wraps the static listCKC, which other code can also call directly, and
 * turns any error into a JSON error response. load_key keeps no container or PIN at all; it only
 * registers a session entry typed CKC_STORE and returns that entry's key.
 */
package uz.yt.eimzo.kernel.plugin.ckc;

import java.security.Provider;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import uz.yt.eimzo.kernel.gui.controller.dto.CKCType;
import uz.yt.eimzo.kernel.plugin.ckc.dto.CKC;
import uz.yt.eimzo.kernel.plugin.ckc.json.JsonListCKCResponse;
import uz.yt.eimzo.kernel.plugin.ckc.json.JsonListSupportedCKCResponse;
import uz.yt.eimzo.kernel.plugin.fileio.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.DebugUtils;

public class CKCPlugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(CKCPlugin.class.getName());

    public CKCPlugin() {
        super("ckc", "Плагин для работы с Крипто Контейнерами Ключа");
    }

    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);
    }

    @Func(name = "supported_ckc", desc = "Получить список типов поддерживаемых Крипто Контейнеров Ключа")
    public JsonResponse listSupportedCKC() {
        // With EIMZO as the only CKCType value, the result is the single-element array ["idcard"].
        ArrayList<String> l = new ArrayList<>();
        for (CKCType t : CKCType.values()) {
            l.add(t.getId());
        }
        return new JsonListSupportedCKCResponse(l.toArray(new String[0]));
    }

    @Func(name = "list_ckc", desc = "Получить список Крипто Контейнеров Ключа")
    public JsonResponse listCKCs() {
        // Catches Throwable, so even Errors come back as a JSON error rather than escaping the
        // plugin call.
        try {
            return new JsonListCKCResponse(listCKC());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            // The message is the exception message plus the DebugUtils location text, and the
            // exception class's simple name goes alongside it.
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    /**
     * Builds one CKC per card terminal for each allowed type. The list may be empty but is never
     * null.
     */
    public static List<CKC> listCKC() {
        List<CKC> list = new LinkedList<>();
        for (CKCType ct : CKCType.values()) {
            switch (ct) {
                case EIMZO:
                    // isAllowedToList is outside the inner try, so an exception from it escapes
                    // listCKC. Through list_ckc it becomes an error response.
                    if (IDCardPlugin.isAllowedToList()) {
                        // A failure while listing terminals is only logged as a warning. Terminals
                        // added before the failure stay in the result, so the caller may get a
                        // partial list.
                        try {
                            for (String id : IDCardPlugin.listCardTerminals()) {
                                list.add(new CKC(ct, id));
                            }
                        } catch (Throwable t) {
                            LOG.log(Level.WARNING, t.getMessage(), t);
                        }
                    }
                    break;
            }
        }
        return list;
    }

    @Func(name = "load_key", desc = "Получить идентификатор ключа Крипто Контейнера Ключа. PIN-код запрашивается при использовании ключа")
    public JsonResponse loadKey() {
        SessionData data = new SessionData();
        // The "$TYPE" entry marks this session as a CKC store. It is stored before setSessionData
        // so the saved data carries the type.
        data.put("$TYPE", SessionManager.Type.CKC_STORE.name());
        String key = sessionManager.setSessionData(data);
        // The type is read back from the stored data, so the response matches what the session
        // holds.
        return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
    }

}
