/*
 * Answers with the keys found in PFX files, under "certificates"; each entry carries only disk,
 * path, name and alias, unlike the YTKS KeyInfo of the same name.
 */
package uz.yt.eimzo.kernel.plugin.pfx.json;

import java.util.List;

import uz.yt.eimzo.kernel.plugin.pfx.dto.KeyInfo;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonListPfxCertificatesResponse extends JsonSuccessfulResponse {
    private final List<KeyInfo> certificates;

    public JsonListPfxCertificatesResponse(List<KeyInfo> certificates) {
        this.certificates = certificates;
    }

    public List<KeyInfo> getCertificates() {
        return certificates;
    }
}
