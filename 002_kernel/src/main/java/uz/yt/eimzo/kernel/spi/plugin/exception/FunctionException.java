package uz.yt.eimzo.kernel.spi.plugin.exception;

/**
 * A plugin function call that could not be carried out.
 */
public class FunctionException extends Exception {

    private static final long serialVersionUID = 1L;

    public FunctionException() {
        super();
    }

    public FunctionException(String message) {
        super(message);
    }

    public FunctionException(String message, Throwable cause) {
        super(message, cause);
    }

    public FunctionException(Throwable cause) {
        super(cause);
    }
}
