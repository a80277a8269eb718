/*
 * Carries enroll_pfx_step2's answer: the process GUID, the PKCS#7 and the alias, fixed at
 * construction; only the PKCS#7 has a getter.
 */
package uz.yt.eimzo.kernel.plugin.pki.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonEnrollPfxStep2Response extends JsonSuccessfulResponse {
    private final String guid;
    private final String pkcs7_64;
    private final String alias;

    public JsonEnrollPfxStep2Response(String guid, String pkcs7_64, String alias) {
        this.guid = guid;
        this.pkcs7_64 = pkcs7_64;
        this.alias = alias;
    }

    public String getPkcs7() {
        return pkcs7_64;
    }
}
