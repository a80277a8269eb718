package uz.yt.eimzo.kernel.spi.plugin;

/**
 * Checks a password the user typed; false makes the password dialog appear again.
 */
public interface PasswordHandler {

    boolean handle(String password);
}
