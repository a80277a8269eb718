/*
 * Registers the "crl" plugin with five CRL functions: opening a CRL from Base64 or a file id,
 * reading its info, verifying it, and checking a certificate against it. Each function ignores its
 * arguments and returns failure code -1101 with the message "Deprecated plugin". No CRL is ever
 * parsed or stored, and no function keeps any state.
 */
package uz.yt.eimzo.kernel.plugin.crl;

import java.util.logging.Logger;

import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class CrlPlugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(CrlPlugin.class.getName());

    public CrlPlugin() {
        super("crl", "Плагин для работы с CRL (ЗАГЛУШКА)");
    }

    @Func(name = "open_crl", desc = "Открывает CRL")
    public JsonResponse openCrl(
            @Arg(name = "crl_64", desc = "CRL в кодировке BASE64") String crl_64
    ) {
        // The Base64 CRL is never decoded, so no CRL id is returned for the later calls.
        return new JsonFailResponse(-1101, "Deprecated plugin");
    }

    @Func(name = "open_crl_file", desc = "Открывает CRL из файла")
    public JsonResponse openCrlFile(
            @Arg(name = "file_id", desc = "Идентификатор файла (полученный из фукнции других плагинов)") String fileId
    ) {
        // The file id is not looked up; the call fails like open_crl.
        return new JsonFailResponse(-1101, "Deprecated plugin");
    }

    @Func(name = "get_crl_info", desc = "Получить информацию о CRL")
    public JsonResponse getCrlInfo(
            @Arg(name = "cid", desc = "Идентификатор CRL (полученный из фукнции других плагинов)") String cid
    ) {
        // The CRL id is not resolved; the call fails with the same code.
        return new JsonFailResponse(-1101, "Deprecated plugin");
    }

    @Func(name = "verify_crl", desc = "Верификация CRL")
    public JsonResponse verifyCrl(
            @Arg(name = "cid", desc = "Идентификатор CRL (полученный из фукнции других плагинов)") String cid,
            @Arg(name = "crl_issuer_certificate_64", desc = "Сертификат издателя CRL в кодировке BASE64") String crl_issuer_certificate_64,
            @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), для верификации сертификата издателя CRL") String tsid
    ) {
        // The CRL, issuer certificate and trust store id are all ignored; no verification takes
        // place.
        return new JsonFailResponse(-1101, "Deprecated plugin");
    }

    @Func(name = "check_certificate", desc = "Проверка статуса сертификата по CRL")
    public JsonResponse checkCertificate(
            @Arg(name = "cid", desc = "Идентификатор CRL (полученный из фукнции других плагинов)") String cid,
            @Arg(name = "subject_certificate_64", desc = "Проверяемый сертификат в кодировке BASE64") String certificate_64,
            @Arg(name = "check_date", desc = "Дата проверки в формате 'yyyy.MM.dd HH:mm:ss'") String checkDate
    ) {
        // The certificate and check date are not parsed, so a badly formatted date gets the same
        // failure.
        return new JsonFailResponse(-1101, "Deprecated plugin");
    }

}
