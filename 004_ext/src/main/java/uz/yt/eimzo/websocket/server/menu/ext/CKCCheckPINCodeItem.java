/*
 * Menu action labelled for checking a PIN code; clicking it runs a CheckPINCodeListener, which
 * starts the PIN verification flow.
 */
package uz.yt.eimzo.websocket.server.menu.ext;

import java.util.logging.Logger;

import uz.yt.eimzo.websocket.server.menu.ActionItem;

public class CKCCheckPINCodeItem extends ActionItem {

    static final Logger LOG = Logger.getLogger(CKCCheckPINCodeItem.class.getName());

    public CKCCheckPINCodeItem() {
        super("Проверить ПИН-код", new CheckPINCodeListener());
    }

}
