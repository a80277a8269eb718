package uz.yt.eimzo.kernel.plugin.pki.dto;

import java.io.File;

/**
 * The PFX file that enroll_pfx_step1 prepares and enroll_pfx_step2 writes: its place, its
 * password and the PKCS#12 bytes of the temporary store.
 */
public class PFXFileInfo {
    private final File pfxFile;
    private String password;
    private byte[] pkcs12;

    public PFXFileInfo(File pfxFile) {
        this.pfxFile = pfxFile;
    }

    public File getPfxFile() {
        return pfxFile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPKCS12(byte[] pkcs12) {
        this.pkcs12 = pkcs12;
    }
}
