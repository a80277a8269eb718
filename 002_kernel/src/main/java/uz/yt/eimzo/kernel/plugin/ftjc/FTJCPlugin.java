/*
 * Declares, under the plugin name "ftjc", the function set of a USB-token plugin: token and key
 * listing, key loading, PIN checks and changes, certificate storage, naming, random data, user
 * data and applet installation. No method reads its arguments or contacts a token. The two listing
 * functions answer with an empty token list. Every other function returns a fixed
 * JsonFailResponse: -1001 for load_key, -2008 for install_applet, and -1010 for the eight
 * functions keyed by tokenId. Callers can see the declared names and argument metadata, but each
 * call gets the same result whatever its input.
 */
package uz.yt.eimzo.kernel.plugin.ftjc;

import java.util.LinkedList;

import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class FTJCPlugin extends AbstractPlugin {

    public FTJCPlugin() {
        super("ftjc", "Плагин для работы с USB-токеном FT Javacard (ЗАГЛУШКА)");
    }

    @Func(name = "list_tokens", desc = "Получить список токенов")
    public JsonResponse listTokens() {
        // The list is created empty, so the response always reports zero tokens.
        return new JsonListTokensResponse(new LinkedList());
    }

    @Func(name = "list_all_keys", desc = "Получить список всех ключей из подключенных токенов")
    public JsonResponse listAllKeys(@Arg(name = "except_cards", desc = "Исключить токены с идентификатором (разделенных запятой)", optional = true) String exceptCardUIDs) {
        // The optional except_cards value is never parsed, so null, an empty string and any
        // comma-separated list all give the same empty result.
        return new JsonListTokensResponse(new LinkedList());
    }

    @Func(name = "load_key", desc = "Загрузить ключ и получить идентификатор ключа. Ключ будет доступен определенное время")
    public JsonResponse loadKey(
            @Arg(name = "card_uid", desc = "Идентификатор токена") String cardUID) {
        // card_uid is never examined, so any value, including a well-formed one, gets -1001.
        return new JsonFailResponse(-1001, "Аргумент 'card_uid' недействителен");
    }

    @Func(name = "verify_pin", desc = "Проверить ПИН код токена")
    public JsonResponse verifyPin(
            @Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId,
            @Arg(name = "pinType", desc = "Тип ПИН кода: 0 - Инициализации, 1 - Пользовательский, 2 - Сброс") String pinType) {
        // The pinType description lists 0, 1 and 2, but the value is never parsed, so an
        // out-of-range or non-numeric string still gets -1010.
        return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");
    }

    @Func(name = "change_pin", desc = "Изменить ПИН код токена")
    public JsonResponse changePin(
            @Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId,
            @Arg(name = "pinType", desc = "Тип ПИН кода: 0 - Инициализации, 1 - Пользовательский, 2 - Сброс") String pinType) {
        return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");
    }

    @Func(name = "unload_key", desc = "Удалить загруженные ключи по идентификатору")
    public JsonResponse unloadKey(@Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId) {
        return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");
    }

    @Func(name = "store_certificates", desc = "Сохранить сертификаты в USB-токен")
    public JsonResponse storeCertificates(
            @Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId,
            @Arg(name = "subject_certificate_64", desc = "Сертификат субъекта в кодировке BASE64") String subjectCertificate64,
            @Arg(name = "ca_certificate_64", desc = "Сертификат Центра Регистрации в кодировке BASE64") String caCertificate64,
            @Arg(name = "root_certificate_64", desc = "Корневой сертификат в кодировке BASE64") String rootCertificate64) {
        // None of the three Base64 certificates is decoded, so malformed input gets -1010 and not
        // a decoding error.
        return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");
    }

    @Func(name = "set_name", desc = "Установить название USB-токену")
    public JsonResponse setName(
            @Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId,
            @Arg(name = "name", desc = "Название (не более 80 байтов)") String name) {
        // The 80-byte limit in the argument description is not checked, so a longer name gets the
        // same -1010.
        return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");
    }

    @Func(name = "get_random_data", desc = "Создать случайные данные в USB-токене")
    public JsonResponse getRandomData(@Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId) {
        return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");
    }

    @Func(name = "set_user_data", desc = "Записать или Удалить пользовательские данные")
    public JsonResponse setUserData(
            @Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId,
            @Arg(name = "data_64", desc = "Данные в кодировке BASE64 или '' для удаления заранее сохранеых данных", optional = true) String data64) {
        // data_64 is optional, but null, the empty string meaning deletion, and real data all get
        // the same -1010.
        return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");
    }

    @Func(name = "get_user_data", desc = "Извлечь пользовательские данные")
    public JsonResponse getUserData(@Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId) {
        return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");
    }

    @Func(name = "install_applet", desc = "Загрузить апплет в USB-токен")
    public JsonResponse installApplet(
            @Arg(name = "card_uid", desc = "Идентификатор токена") String cardUID,
            @Arg(name = "applet_64", desc = "Подписанный апплет в кодировке BASE64") String applet64,
            @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) апплета") String signatureHex
    ) {
        // Neither the applet bytes nor the hex signature are decoded or verified before this fixed
        // -2008 is returned.
        return new JsonFailResponse(-2008, "USB-токен не найден");
    }
}
