// Stand-in for a smart-card reader with an ID card (devices these machines lack): a java.security.Provider with a
// javax.smartcardio TerminalFactory of type "VirtualCard" and its virtual readers. Selected by JVM flags so that
// TerminalFactory.getDefault() reaches it unchanged:
//   -Djava.security.properties=stubs/virtualcard.security            (adds this class as a security provider)
//   -Djavax.smartcardio.TerminalFactory.DefaultType=VirtualCard
// Optional: -Dvirtualcard.dir=<dir> (card state files, default ~/.virtualcard), -Dvirtualcard.readers=<n> (default 2).
// Reader 1 holds the card kept in <dir>/card1.properties (personalize it with uz.yt.idcard.virtual.Personalize);
// reader N holds <dir>/cardN.properties, a blank (not personalized) card unless personalized too.
package uz.yt.idcard.virtual;

import java.io.File;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public final class VirtualCardProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "VirtualCard";
    public static final String TYPE = "VirtualCard";
    public static final String READER_NAME_PREFIX = "Virtual ID-Card Reader ";

    public VirtualCardProvider() {
        super(NAME, 1.0, "Virtual smart-card readers holding stand-in ID cards");
        put("TerminalFactory." + TYPE, Factory.class.getName());
    }

    /** The directory of the card state files: -Dvirtualcard.dir, else ~/.virtualcard. */
    public static File stateDir() {
        String dir = System.getProperty("virtualcard.dir");
        if (dir == null || dir.trim().isEmpty()) {
            return new File(System.getProperty("user.home"), ".virtualcard");
        }
        return new File(dir);
    }

    static int readerCount() {
        try {
            return Math.max(1, Integer.parseInt(System.getProperty("virtualcard.readers", "2").trim()));
        } catch (NumberFormatException e) {
            return 2;
        }
    }

    /** The TerminalFactory SPI; the JCA creates it with the (ignored) getInstance parameter. */
    public static final class Factory extends TerminalFactorySpi {

        public Factory() {
        }

        public Factory(Object parameter) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new Terminals(stateDir(), readerCount());
        }
    }

    static final class Terminals extends CardTerminals {

        private final List<CardTerminal> terminals = new ArrayList<CardTerminal>();

        Terminals(File dir, int count) {
            for (int i = 1; i <= count; i++) {
                terminals.add(new Terminal(READER_NAME_PREFIX + i, CardState.stateFile(dir, i)));
            }
        }

        @Override
        public List<CardTerminal> list(State state) throws CardException {
            switch (state) {
                case ALL:
                case CARD_PRESENT:
                    return Collections.unmodifiableList(terminals);
                default:
                    // Cards are never inserted or removed.
                    return Collections.<CardTerminal>emptyList();
            }
        }

        @Override
        public boolean waitForChange(long timeout) throws CardException {
            if (timeout < 0) {
                throw new IllegalArgumentException("timeout must not be negative");
            }
            try {
                Thread.sleep(timeout == 0 ? Long.MAX_VALUE : timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return false;
        }
    }

    static final class Terminal extends CardTerminal {

        private final String name;
        private final File stateFile;

        Terminal(String name, File stateFile) {
            this.name = name;
            this.stateFile = stateFile;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Card connect(String protocol) throws CardException {
            if (!"*".equals(protocol) && !"T=1".equals(protocol)) {
                throw new CardException("virtual card supports only T=1, not " + protocol);
            }
            return new VirtualCard(this, stateFile);
        }

        @Override
        public boolean isCardPresent() throws CardException {
            return true;
        }

        @Override
        public boolean waitForCardPresent(long timeout) throws CardException {
            return true;
        }

        @Override
        public boolean waitForCardAbsent(long timeout) throws CardException {
            try {
                Thread.sleep(timeout == 0 ? Long.MAX_VALUE : timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return false;
        }

        @Override
        public String toString() {
            return "Virtual reader: " + name;
        }
    }
}
