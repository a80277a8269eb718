/*
 * Mutable holder that enroll_pfx_step1 fills through its setters and enroll_pfx_step2 reads back
 * through its getters. Every field starts null and stays so until its setter runs.
 */
package uz.yt.eimzo.kernel.plugin.pki.dto;

import java.security.KeyPair;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * What enroll_pfx_step1 keeps under the process GUID for enroll_pfx_step2.
 */
public class PkiEnrollmentData {
    /**
     * Bundles the target file, its password and the temporary PKCS#12 bytes in one object.
     */
    private PFXFileInfo pfxInfo;
    private KeyPair keyPair;
    private PKCS10CertificationRequest certificationRequest;
    private String tokenType;
    private String x500Name;
    private byte[] pkcs7;

    public PFXFileInfo getPFXInfo() {
        return pfxInfo;
    }

    public void setPFXInfo(PFXFileInfo pfxInfo) {
        this.pfxInfo = pfxInfo;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public PKCS10CertificationRequest getCertificationRequest() {
        return certificationRequest;
    }

    public void setCertificationRequest(PKCS10CertificationRequest certificationRequest) {
        this.certificationRequest = certificationRequest;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getX500Name() {
        return x500Name;
    }

    public void setX500Name(String x500Name) {
        this.x500Name = x500Name;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that changes it changes what this
     * holder keeps.
     */
    public byte[] getPKCS7() {
        return pkcs7;
    }

    public void setPKCS7(byte[] pkcs7) {
        this.pkcs7 = pkcs7;
    }
}
