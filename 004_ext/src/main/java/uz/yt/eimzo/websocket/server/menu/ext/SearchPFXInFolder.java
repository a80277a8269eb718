/*
 * Menu item that lets the user pick the folder searched for PFX files and remembers it across runs
 * in user preferences. The constructor loads the stored folder, and the action listener opens a
 * directory-only chooser starting there; an approved choice is saved. Loading and saving also copy
 * the folder into the matching CommonUtils default path, the macOS one on Mac and the other one
 * elsewhere, so code reading that default sees the choice.
 */
package uz.yt.eimzo.websocket.server.menu.ext;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import uz.yt.eimzo.kernel.Application;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.websocket.server.menu.ActionItem;

public class SearchPFXInFolder extends ActionItem {

    private static final Preferences prefs = Preferences.userNodeForPackage(SearchPFXInFolder.class);
    private final Component parent;
    /**
     * Null when nothing usable is stored and the non-Mac default is empty.
     */
    private File searchFolder = null;

    public SearchPFXInFolder(String name, Component parent) {
        // No listener is passed here; getActionListener supplies one that calls chooseFolder.
        super(name, null);
        load();
        this.parent = parent;
    }

    @Override
    public ActionListener getActionListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                chooseFolder(e);
            }
        };
    }

    public void chooseFolder(ActionEvent e) {
        Application.activateApp();
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory();
            }

            @Override
            public String getDescription() {
                return "Папка содержащая PFX-файлы";
            }
        });
        fileChooser.setDialogTitle("Выберите папку для поиска PFX-файлов");
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setAcceptAllFileFilterUsed(false);
        // A null or empty path is skipped, leaving the chooser at its own default directory.
        if (searchFolder != null && !searchFolder.toString().isEmpty()) {
            fileChooser.setCurrentDirectory(searchFolder);
        }
        // Cancelling leaves both the previous folder and the preference untouched.
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            searchFolder = fileChooser.getSelectedFile();
            save();
        }
    }

    private void load() {
        try {
            if (CommonUtils.isMac()) {
                // On Mac the volumes default applies when nothing is stored, and the loaded path
                // is written back so the default follows the preference.
                searchFolder = new File(prefs.get("pfx.search.folder", CommonUtils.DEFAULT_MACOS_VOLUMES_DIRECTORY));
                CommonUtils.DEFAULT_MACOS_VOLUMES_DIRECTORY = searchFolder.getAbsolutePath();
            } else {
                String folder = prefs.get("pfx.search.folder", CommonUtils.DEFAULT_NIX_PFX_DIRECTORY);
                // Empty covers both an empty stored value and no stored value with an empty or
                // null default.
                if (folder == null || folder.isEmpty()) {
                    searchFolder = null;
                } else {
                    // Rereading the key gives the same string as folder, since folder is used as
                    // the fallback.
                    searchFolder = new File(prefs.get("pfx.search.folder", folder));
                    CommonUtils.DEFAULT_NIX_PFX_DIRECTORY = searchFolder.getAbsolutePath();
                }
            }
        } catch (Throwable t) {
            // Errors are only printed, and searchFolder keeps whatever was set before the failure.
            t.printStackTrace();
        }

    }

    private void save() {
        try {
            // A null or empty folder is never stored, so the preference keeps its last value.
            if (searchFolder != null && !searchFolder.toString().isEmpty()) {
                prefs.put("pfx.search.folder", searchFolder.getAbsolutePath());
                // flush writes the new value to the backing store now rather than at some later
                // time.
                prefs.flush();
                if (CommonUtils.isMac()) {
                    CommonUtils.DEFAULT_MACOS_VOLUMES_DIRECTORY = searchFolder.getAbsolutePath();
                } else {
                    CommonUtils.DEFAULT_NIX_PFX_DIRECTORY = searchFolder.getAbsolutePath();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
