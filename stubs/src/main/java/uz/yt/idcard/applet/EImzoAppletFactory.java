// Stand-in for the maker's ID-card applet library (uz.yt.idcard.applet): selects the applet on a card.
package uz.yt.idcard.applet;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import uz.yt.idcard.applet.exception.ISO7816Exception;

public class EImzoAppletFactory {

    /** Selects the applet by AID and returns a handle on it. */
    public EImzoApplet get(CardChannel channel) throws CardException, ISO7816Exception {
        ResponseAPDU r = channel.transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x00, AppletProtocol.AID, 256));
        if (r.getSW() != AppletProtocol.SW_OK) {
            throw new ISO7816Exception(r.getSW(), "Applet not found on the card: " + AppletProtocol.describe(r.getSW()));
        }
        return new EImzoApplet(channel);
    }

    /** Deselects the applet (selects the card's default application), which drops a verified PIN. */
    public void deselect(CardChannel channel) throws CardException {
        channel.transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x00, new byte[0]));
    }
}
