/*
 * Carries enroll_pfx_step1's answer: the process GUID, the PKCS#10 request, a PKCS#7, the password
 * and the disk, all fixed at construction.
 */
package uz.yt.eimzo.kernel.plugin.pki.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

/**
 * Answer of enroll_pfx_step1. The temporary certificates are set only for test GUIDs and are left
 * out of the JSON otherwise (Gson skips nulls).
 */
public class JsonEnrollPfxStep1Response extends JsonSuccessfulResponse {
    private final String guid;
    private final String pkcs10_64;
    private final String pkcs7_64;
    private final String password;
    private final String disk;
    /**
     * These three are not final: the setters below fill them after construction, and until then
     * each stays null.
     */
    private String temp_user_certificate_64;
    private String temp_ca_certificate_64;
    private String temp_root_certificate_64;

    public JsonEnrollPfxStep1Response(String guid, String pkcs10_64, String pkcs7_64, String password, String disk) {
        this.guid = guid;
        this.pkcs10_64 = pkcs10_64;
        this.pkcs7_64 = pkcs7_64;
        this.password = password;
        this.disk = disk;
    }

    public String getPkcs7() {
        return pkcs7_64;
    }

    /**
     * The password also goes out in the JSON answer, not only through this getter.
     */
    public String getPassword() {
        return password;
    }

    public void setTempUserCertificate(String certificate64) {
        this.temp_user_certificate_64 = certificate64;
    }

    public void setTempCACertificate(String certificate64) {
        this.temp_ca_certificate_64 = certificate64;
    }

    public void setTempRootCertificate(String certificate64) {
        this.temp_root_certificate_64 = certificate64;
    }
}
