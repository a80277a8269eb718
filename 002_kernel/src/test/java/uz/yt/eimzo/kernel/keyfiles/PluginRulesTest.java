/*
 * Checks the rules that apply to every plugin rather than any one job. Raw JSON requests are sent
 * to the certkey plugin's process method to find which requests it answers and which it answers
 * with null. Blank arguments are tried in required and optional positions. SessionManager is
 * exercised on its own through ids and $TYPE values. The remaining tests pin the fixed answers of
 * the cryptoauth, crl and ftjc plugins.
 */
package uz.yt.eimzo.kernel.keyfiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uz.yt.eimzo.kernel.keyfiles.Kit.array;
import static uz.yt.eimzo.kernel.keyfiles.Kit.call;
import static uz.yt.eimzo.kernel.keyfiles.Kit.fail;
import static uz.yt.eimzo.kernel.keyfiles.Kit.json;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

import uz.yt.eimzo.kernel.plugin.certkey.CertKeyPlugin;
import uz.yt.eimzo.kernel.plugin.crl.CrlPlugin;
import uz.yt.eimzo.kernel.plugin.cryptoauth.CryptoAuthPlugin;
import uz.yt.eimzo.kernel.plugin.ftjc.FTJCPlugin;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;

/** The rules every job rests on (call matching, blank arguments, session ids) and the fixed answers. */
class PluginRulesTest {

    @TempDir
    Path tmp;
    Kit kit;
    CertKeyPlugin certkey;

    @BeforeEach
    void setUp() {
        kit = new Kit(tmp.toFile());
        certkey = kit.plugin(new CertKeyPlugin());
    }

    @AfterEach
    void tearDown() {
        kit.close();
    }

    private JsonObject raw(String json) throws Exception {
        // Bypasses Kit.call so a request can omit fields or carry wrong ones; a null from process
        // comes back as null.
        return json(certkey.process(json));
    }

    @Test
    void callsMatchByPluginNameVersionAndArgumentCount() throws Exception {
        // The plugin field is optional, and so is an empty arguments array.
        Kit.ok(raw("{\"plugin\":\"certkey\",\"name\":\"list_disks\"}"));
        Kit.ok(raw("{\"name\":\"list_disks\",\"arguments\":[]}"));

        // A request for another plugin, an unknown or empty function name, a wrong argument count,
        // or any version field gets no answer (null) rather than an error.
        assertNull(raw("{\"plugin\":\"pfx\",\"name\":\"list_disks\"}"));
        assertNull(raw("{\"plugin\":\"certkey\",\"name\":\"no_such_function\"}"));
        assertNull(raw("{\"plugin\":\"certkey\",\"name\":\"\"}"));
        assertNull(raw("{\"plugin\":\"certkey\",\"name\":\"list_certificates\"}"));
        assertNull(raw("{\"plugin\":\"certkey\",\"name\":\"list_disks\",\"version\":\"1\"}"));
        assertNull(raw("{\"plugin\":\"certkey\",\"pluginVersion\":\"2\",\"name\":\"list_disks\"}"));
    }

    @Test
    void blankRequiredArgumentsAreRefused() throws Exception {
        // A single space counts as blank and is refused with -1000 before the job runs.
        JsonObject r = call(certkey, "list_certificates", " ");
        fail(-1000, r);
        // The reason names the plugin, the function and the zero-based index of the blank
        // argument.
        assertTrue(r.get("reason").getAsString().endsWith("certkey.list_certificates #0"), r.toString());

        // optional arguments may be blank: the job itself answers
        fail(-1100, call(certkey, "load_key", kit.disk(), "", "USER1", "ab12"));
        FTJCPlugin ftjc = kit.plugin(new FTJCPlugin());
        // A blank optional argument in ftjc still produces an empty list of tokens.
        assertEquals(0, array(call(ftjc, "list_all_keys", ""), "tokens").size());
    }

    @Test
    void sessionIdsKeepTheirTypeUntilUnset() {
        SessionManager sm = kit.sessions;
        SessionData byName = new SessionData();
        byName.put("$TYPE", SessionManager.Type.FILE.name());
        SessionData byEnum = new SessionData();
        byEnum.put("$TYPE", SessionManager.Type.TRUST_STORE);
        SessionData untyped = new SessionData();
        untyped.put("$TYPE", "NOT_A_TYPE");

        String a = sm.setSessionData(byName);
        String b = sm.setSessionData(byEnum);
        String c = sm.setSessionData(untyped);
        assertNotEquals(a, b);
        // Ids are 40 lowercase hex characters, and two stores give different ids.
        assertTrue(a.matches("[0-9a-f]{40}"), a);
        assertEquals(SessionManager.Type.FILE, sm.getSessionDataType(a));
        assertEquals(SessionManager.Type.TRUST_STORE, sm.getSessionDataType(b));
        // A $TYPE string that is not a Type name gives a null type, and so does an id that was
        // never issued.
        assertNull(sm.getSessionDataType(c));
        assertNull(sm.getSessionDataType("unknown"));
        assertNull(sm.getSessionData(null));

        // Unsetting one id removes both its data and its type, while the other sessions stay as
        // they were.
        sm.unsetSessionData(a);
        assertNull(sm.getSessionData(a));
        assertNull(sm.getSessionDataType(a));
        assertEquals(byEnum, sm.getSessionData(b));
    }

    @Test
    void cryptoauthAnswersDeprecated() throws Exception {
        // The job answers -1101 whatever its arguments.
        fail(-1101, call(kit.plugin(new CryptoAuthPlugin()), "get_signature", "AA==", "id"));
    }

    @Test
    void crlAnswersDeprecated() throws Exception {
        fail(-1101, call(kit.plugin(new CrlPlugin()), "check_certificate", "cid", "AA==", "2024.01.01 00:00:00"));
    }

    @Test
    void ftjcHasNoTokens() throws Exception {
        FTJCPlugin ftjc = kit.plugin(new FTJCPlugin());
        // The ftjc plugin finds no tokens, so load_key gives -1001, verify_pin on an unknown id
        // gives -1010, and install_applet gives -2008.
        assertEquals(0, array(call(ftjc, "list_tokens"), "tokens").size());
        fail(-1001, call(ftjc, "load_key", "card"));
        fail(-1010, call(ftjc, "verify_pin", "token", "1"));
        fail(-2008, call(ftjc, "install_applet", "card", "AA==", "00"));
    }
}
