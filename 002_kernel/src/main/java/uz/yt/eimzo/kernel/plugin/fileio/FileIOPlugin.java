/*
 * Unpacks a signed zip archive onto a chosen disk, and registers an existing readable file in a
 * session and returns its key. write_file checks the disk name against CommonUtils.findDisks,
 * Base64-decodes the archive and verifies the hex signature with the inherited provider. Only
 * after that does it save each entry, checking every target path against the disk root first.
 * load_file returns fail codes for a bad path and otherwise stores the File in the inherited
 * sessionManager.
 */
package uz.yt.eimzo.kernel.plugin.fileio;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.eimzo.kernel.plugin.fileio.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.utils.DebugUtils;

public class FileIOPlugin extends AbstractPlugin {

    private final static Logger LOG = Logger.getLogger(FileIOPlugin.class.getName());

    public FileIOPlugin() {
        super("fileio", "Плагин для работы с файлами");
    }

    @Func(name = "write_file", desc = "Записать содержимое zip файла на диск")
    public JsonResponse writeFile(
            @Arg(name = "disk", desc = "Диск") String disk,
            @Arg(name = "zip_64", desc = "Zip файл в кодировке BASE64") String zip64,
            @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) Zip файла") String signatureHex
    ) {

        // Get all disk names of the computer
        Set<String> disks = CommonUtils.findDisks();

        // Check that the requested disk exists
        if (!disks.contains(disk)) {
            /*
             * Error code   : -2011
             * Reason       : Disk not found
             * */
            return new JsonFailResponse(-2011, "Диск не найден");
        } else {
            try {
                // Any exception from here through the last save is caught by one of the two
                // handlers below and returned as a JsonRuntimeException response instead of
                // propagating to the caller.
                byte[] zip = Base64.decode(zip64);
                // The signature covers the decoded archive bytes and is checked before unpacking,
                // so a bad signature writes nothing and yields -4000.
                if (CommonUtils.verifyContent(zip, signatureHex, provider)) {
                    Map<String, byte[]> files = CommonUtils.getZipContent(zip);
                    File base = new File(disk);
                    // Entries are saved one by one, so if a later entry is rejected or fails to
                    // save, the files written before it stay on disk.
                    for (String name : files.keySet()) {
                        File f = new File(disk, name);
                        // An entry named "../x" has a canonical path above the disk root, so this
                        // check throws and stops the loop.
                        if (!isInsideDirectory(base, f)) {
                            throw new IOException("Недопустимый путь файла в архиве: " + name);
                        }
                        CommonUtils.saveFile(f, files.get(name));
                    }
                } else {
                    /*
                     * Error code   : -4000
                     * Reason       : Signature is invalid for file
                     * */
                    return new JsonFailResponse(-4000, "Подпись файла недействительна");
                }
            } catch (IOException e) {
                // The IOException handler logs only the message, while the handler below logs the
                // whole throwable.
                LOG.log(Level.SEVERE, name, e.getMessage());
                return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage() + DebugUtils.atMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
            }
            // Reached only when every entry passed the path check and was saved.
            return new JsonSuccessfulResponse();
        }
    }

    /**
     * Adding the separator stops a sibling with the same prefix from passing: with base "/mnt/a",
     * the file "/mnt/ab/f" fails because "/mnt/a/" is not its prefix. A root such as "C:\" already
     * ends with a separator, so nothing is added to it. Canonical paths resolve ".." segments
     * before the comparison.
     */
    private static boolean isInsideDirectory(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return f.getCanonicalPath().startsWith(basePath);
    }

    @Func(name = "load_file", desc = "Загруить файл")
    public JsonResponse loadFile(
            @Arg(name = "path", desc = "Путь к файлу") String path) {
        File f = new File(path);

        // Checks run in order: existence (-2003), then regular file (-2004), then readability
        // (-2005), so a missing path always reports -2003.
        if (f.exists() == false) {
            return new JsonFailResponse(-2003, "Файл не существует");
        }

        if (f.isFile() == false) {
            return new JsonFailResponse(-2004, "Файл является директорией");
        }

        if (f.canRead() == false) {
            return new JsonFailResponse(-2005, "Нет доступа к чтению файла");
        }

        // The session holds the File object itself under "$$FILE", together with the FILE type
        // name under "$TYPE".
        SessionData data = new SessionData();
        data.put("$TYPE", SessionManager.Type.FILE.name());
        data.put("$$FILE", f);

        String key = sessionManager.setSessionData(data);

        // The type sent back is read from the stored data, so it is always the FILE enum name set
        // above.
        return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
    }
}
