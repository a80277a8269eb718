/*
 * Defines a plugin named "cryptoauth" whose functions cover hashing, signing and signature checks,
 * each labelled for callers through @Func and @Arg names and descriptions. All seven functions
 * ignore their arguments and return the same failure response, code -1101 with the message
 * "Deprecated plugin", so a caller gets an error object rather than an exception. setProvider
 * hands the provider to the base class, then builds a digester and a key helper from that same
 * provider.
 */
package uz.yt.eimzo.kernel.plugin.cryptoauth;

import java.security.Provider;
import java.util.logging.Logger;

import uz.yt.cams.us.common.pki.MessageDigester;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.utils.KeyUtils;

public class CryptoAuthPlugin extends AbstractPlugin {

	private static final Logger LOG = Logger.getLogger(CryptoAuthPlugin.class.getName());

	/**
	 * Built in setProvider from the provider passed there, so it is null until setProvider has
	 * been called.
	 */
	private MessageDigester digester;
	/**
	 * Created next to the digester in setProvider from the same provider, so both helpers match
	 * the last provider set.
	 */
	private KeyUtils keyUtils;

	/**
	 * Passes the plugin name "cryptoauth" and its description to the base class.
	 */
	public CryptoAuthPlugin() {
		super("cryptoauth", "Плагин для выполнения низкоуровневых криптографических преобразований (ЗАГЛУШКА)");
	}

	@Override
	public void setProvider(Provider provider) {
		// The base class receives the provider first; each later call replaces both helpers with
		// new instances bound to the new provider.
		super.setProvider(provider);
		this.digester = new MessageDigester(provider);
		this.keyUtils = new KeyUtils(provider);
	}

	/**
	 * The declared input is Base64 data to be hashed and returned as hex, but the body never reads
	 * it.
	 */
	@Func(name = "get_digest_hex", desc = "Вычислить хеш (в формате HEX) данных")
	public JsonResponse getDigestHex (
		@Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, перед хешированием)") String data) {
	    // Every function here returns this code -1101 and message, so a client can test for this
	    // one code to detect the disabled plugin.
	    return new JsonFailResponse(-1101, "Deprecated plugin");
	}

    /**
     * Declares Base64 data and a key id obtained from other plugins, and returns the -1101 failure
     * without reading either.
     */
    @Func(name = "get_signature", desc = "Подписать данные ключем задаваемым идентификатором")
    public JsonResponse getSignature (
        @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, перед хешированием)") String data,
        @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") String id) {
        return new JsonFailResponse(-1101, "Deprecated plugin");
    }

    /**
     * Takes a hex digest and a key id, and returns the -1101 failure without parsing either value.
     */
    @Func(name = "get_digest_hex_signature", desc = "Подписать хеш (в формате HEX) ключем задаваемым идентификатором")
    public JsonResponse getDigestHexSignature (
        @Arg(name = "digest_hex", desc = "Хеш (в формате HEX) полученный ранее") String digestHex,
        @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") String id) {
        return new JsonFailResponse(-1101, "Deprecated plugin");
    }

    /**
     * The four verify functions differ by input: raw Base64 data or a hex digest, and a
     * certificate found by key id or passed as Base64.
     */
    @Func(name = "verify_signature_with_id", desc = "Верифицировать подпись данных ключем задаваемым идентификатором")
    public JsonResponse verifySignatureWithId (
    	@Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, перед хешированием)") String data,
        @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) полученный другой функцией") String signHex,
        @Arg(name = "certId", desc = "Сертификат определяемый идентификатором ключа подписавшего лица (полученный из фукнции других плагинов)") String certId) {
        return new JsonFailResponse(-1101, "Deprecated plugin");
    }

    /**
     * Same inputs as the id variant, except the certificate arrives as Base64; it also returns
     * -1101.
     */
    @Func(name = "verify_signature_with_certificate", desc = "Верифицировать подпись данных сертификатом")
    public JsonResponse verifySignatureWithCertificate (
        @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, перед хешированием)") String data,
        @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) полученный другой функцией") String signHex,
        @Arg(name = "certificate_64", desc = "Сертификат в кодировке BASE64 подписавшего лица (полученный из фукнции других плагинов)") String cert64) {
        return new JsonFailResponse(-1101, "Deprecated plugin");
    }

    /**
     * Verifies against a hex digest with a certificate found by key id, and returns the -1101
     * failure.
     */
    @Func(name = "verify_digest_hex_signature_with_id", desc = "Верифицировать подпись хеша (в формате HEX) ключем задаваемым идентификатором")
    public JsonResponse verifyDigestHexSignatureWithId (
        @Arg(name = "digest_hex", desc = "Хеш (в формате HEX) полученный ранее") String digestHex,
        @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) полученный другой функцией") String signHex,
        @Arg(name = "certId", desc = "Сертификат определяемый идентификатором ключа подписавшего лица (полученный из фукнции других плагинов)") String certId) {
        return new JsonFailResponse(-1101, "Deprecated plugin");
    }

    /**
     * Uses a hex digest and a Base64 certificate, and gives the same -1101 failure as the other
     * functions.
     */
    @Func(name = "verify_digest_hex_signature_with_certificate", desc = "Верифицировать подпись хеша (в формате HEX) сертификатом")
    public JsonResponse verifyDigestHexSignatureWithCertificate (
        @Arg(name = "digest_hex", desc = "Хеш (в формате HEX) полученный ранее") String digestHex,
        @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) полученный другой функцией") String signHex,
        @Arg(name = "certificate_64", desc = "Сертификат в кодировке BASE64 подписавшего лица (полученный из фукнции других плагинов)") String cert64) {
        return new JsonFailResponse(-1101, "Deprecated plugin");
    }

}
