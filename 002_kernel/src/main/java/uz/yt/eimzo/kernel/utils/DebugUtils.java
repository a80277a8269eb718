package uz.yt.eimzo.kernel.utils;

/**
 * Helpers for error messages.
 */
public class DebugUtils {

    private DebugUtils() {
    }

    /**
     * Where the failure was caught: the class, method and line of the caller, as text to append to
     * an error message, e.g. " (at PfxPlugin.verifyPassword:245)".
     */
    public static String atMessage() {
        StackTraceElement[] st = new Throwable().getStackTrace();
        if (st.length < 2) {
            return "";
        }
        StackTraceElement e = st[1];
        String cls = e.getClassName();
        int dot = cls.lastIndexOf('.');
        if (dot >= 0) {
            cls = cls.substring(dot + 1);
        }
        return " (at " + cls + "." + e.getMethodName() + ":" + e.getLineNumber() + ")";
    }
}
