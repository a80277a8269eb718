// Stand-in for the maker's ID-card applet library (uz.yt.idcard.applet): a card answer that does not parse.
package uz.yt.idcard.applet.exception;

public class DataParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataParseException(String message) {
        super(message);
    }
}
