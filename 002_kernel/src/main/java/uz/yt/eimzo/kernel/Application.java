package uz.yt.eimzo.kernel;

import java.io.IOException;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.Callable;

import javax.crypto.BadPaddingException;
import javax.swing.SwingUtilities;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.macos.spec.MacOSApplication;

/**
 * Helpers for the kernel as a desktop program: bringing it to the front while a dialog is shown,
 * and turning known failures into answers the user understands.
 */
public class Application {

    /** status code of {@link #clarifyErrorMessage} for a wrong key password */
    public static final int WRONG_PASSWORD_CODE = -5005;

    public static final String WRONG_PASSWORD_REASON = "Пароль ключа неверный или файл ключа поврежден";

    private Application() {
    }

    /**
     * Brings the program to the front (on macOS; elsewhere the dialogs come up on their own).
     */
    public static void activateApp() {
        if (CommonUtils.isMac()) {
            MacOSApplication.requestUserAttention();
        }
    }

    /**
     * Runs dialog code and returns its value. On macOS the program is brought to the front while
     * the code runs; on the event thread it runs right there, since a modal dialog needs that
     * thread. An exception of the code comes back as a RuntimeException.
     */
    public static <V> V activateApp(Callable<V> callable) {
        if (CommonUtils.isMac() && !SwingUtilities.isEventDispatchThread()) {
            return MacOSApplication.requestUserAttention(callable);
        }
        activateApp();
        try {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Looks through the cause chain for a failure the user can act on.
     *
     * @param t  the failure
     * @param at where it was caught (DebugUtils.atMessage()), appended to the reason
     * @return a JsonFailResponse for a recognised cause (a wrong key-store password), else null
     */
    public static JsonFailResponse clarifyErrorMessage(Throwable t, String at) {
        int depth = 0;
        for (Throwable c = t; c != null && depth < 32; c = c.getCause(), depth++) {
            if (isWrongPassword(c)) {
                return new JsonFailResponse(WRONG_PASSWORD_CODE, WRONG_PASSWORD_REASON + (at == null ? "" : at));
            }
        }
        return null;
    }

    private static boolean isWrongPassword(Throwable c) {
        if (c instanceof UnrecoverableKeyException || c instanceof BadPaddingException) {
            return true;
        }
        if (c instanceof IOException && c.getMessage() != null) {
            String m = c.getMessage().toLowerCase();
            // JDK PKCS12: "keystore password was incorrect"; BC BKS: "KeyStore integrity check failed."
            return m.contains("keystore password was incorrect") || m.contains("integrity check failed");
        }
        return false;
    }
}
