package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A cancel listener that shares the countdown's running flag (CloseByTimeout), so that cancelling
 * also ends the countdown.
 */
public interface CustomActionListener extends ActionListener {
    void setRunning(AtomicBoolean running);
}
