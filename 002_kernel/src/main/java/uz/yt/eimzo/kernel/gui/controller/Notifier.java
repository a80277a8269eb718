package uz.yt.eimzo.kernel.gui.controller;

import uz.yt.eimzo.kernel.gui.controller.dto.NotifyType;

/**
 * Shows a short message to the user (the server shows it at its tray icon).
 */
public interface Notifier {

    void send(String title, String text, NotifyType type);
}
