package uz.yt.eimzo.websocket.server.menu;

import java.awt.event.ActionListener;

/**
 * An item of the tray menu: its label and what it does when chosen.
 */
public class ActionItem {

    private final String name;
    private final ActionListener actionListener;

    public ActionItem(String name, ActionListener actionListener) {
        this.name = name;
        this.actionListener = actionListener;
    }

    public String getName() {
        return name;
    }

    public ActionListener getActionListener() {
        return actionListener;
    }
}
