package uz.yt.eimzo.kernel.gui.controller.dto;

/**
 * Kind of a user notification.
 */
public enum NotifyType {
    INFO,
    WARNING,
    ERROR,
    NONE
}
