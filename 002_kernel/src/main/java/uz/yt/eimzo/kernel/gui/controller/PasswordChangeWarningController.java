package uz.yt.eimzo.kernel.gui.controller;

import javax.swing.JOptionPane;

/**
 * Warns before a key password change (pfx.change_password).
 */
public class PasswordChangeWarningController {

    private PasswordChangeWarningController() {
    }

    /**
     * Returns true only when the user answers "yes"; "no" and closing the window give false.
     */
    public static boolean agree() {
        int answer = JOptionPane.showConfirmDialog(null,
                "Вы собираетесь изменить пароль ключа.\n"
                        + "Новый пароль будет нужен при каждом использовании ключа;\n"
                        + "забытый пароль восстановить невозможно.\n\n"
                        + "Продолжить?",
                "Внимание", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        return answer == JOptionPane.YES_OPTION;
    }
}
