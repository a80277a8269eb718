/*
 * Serves certificate and key functions under the "certkey" plugin name, which callers reach
 * through the names in the Func annotations. Only list_disks returns real data, taken from
 * CommonUtils.findDisks. The two certificate listings always answer with an empty list. load_key
 * and unload_key always return failure code -1100. No function reads provider or session state, so
 * the calls can come in any order.
 */
package uz.yt.eimzo.kernel.plugin.certkey;

import java.security.Provider;
import java.util.LinkedList;

import uz.yt.eimzo.kernel.plugin.certkey.json.JsonListCertificatesResponse;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonListDisksResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.utils.CommonUtils;

public class CertKeyPlugin extends AbstractPlugin {

    private static final String DSKEY_DIR_NAME = "DSKEYS";

    public CertKeyPlugin() {
        super("certkey", "Плагин для работы с электронными ключами и сертификатами (ЗАГЛУШКА)");
    }

    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);
    }

    @Func(name = "list_disks", desc = "Получить список дисков")
    public JsonResponse listDisks() {
        // The disk set found when the call is made goes into the response unchanged, so two calls
        // can differ as drives come and go.
        return new JsonListDisksResponse(CommonUtils.findDisks());
    }

    @Func(name = "list_certificates", desc = "Получить список сертификатов пользователя")
    public JsonResponse listCertificates(@Arg(name = "disk", desc = "Диск") String disk) {
        // The disk argument is never read; every disk gets the same empty list.
        return new JsonListCertificatesResponse(
                new LinkedList<>());
    }

    @Func(name = "list_all_certificates", desc = "Получить список всех сертификатов пользователя")
    public JsonResponse listAllCertificates() {
        // Returns the same empty list as list_certificates, only without the disk argument.
        return new JsonListCertificatesResponse(
                new LinkedList<>());
    }

    @Func(name = "load_key", desc = "Загрузить ключ и получить идентификатор ключа. Ключ будет доступен определенное время")
    public JsonResponse loadKey(@Arg(name = "disk", desc = "Диск") String disk,
                                @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path,
                                @Arg(name = "name", desc = "Имя файла без расширения") String name,
                                @Arg(name = "serialNumber", desc = "Серийный номер сертификата (HEX)") String serialNumber) {
        // No argument is checked or used; every call fails with the same code and message, so no
        // key id is ever issued.
        return new JsonFailResponse(-1100, "В данной версии E-IMZO функция отключена");
    }

    @Func(name = "unload_key", desc = "Удалить загруженные ключи по идентификатору")
    public JsonResponse unloadKey(@Arg(name = "keyId", desc = "Идентификатор ключа") String keyId) {
        // Fails with the same code as load_key.
        return new JsonFailResponse(-1100, "В данной версии E-IMZO функция отключена");
    }
}
