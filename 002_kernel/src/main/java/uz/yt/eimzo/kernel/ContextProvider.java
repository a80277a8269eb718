package uz.yt.eimzo.kernel;

/**
 * Gives plugins values of the call they are answering (the server gives "origin", the web page
 * that sent the call).
 */
public interface ContextProvider {

    /**
     * @return the value, or null when there is none
     */
    String getContextValue(String key);
}
