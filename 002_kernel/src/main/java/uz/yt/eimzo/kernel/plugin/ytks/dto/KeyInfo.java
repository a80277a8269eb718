package uz.yt.eimzo.kernel.plugin.ytks.dto;

import java.util.Date;

/**
 * A key found in a YTKS file: where it is (disk, path, file name without ".yks", alias) and its
 * certificate's serial number (lowercase hex), subject, validity, issuer and key algorithm.
 */
public class KeyInfo {
    private final String disk;
    private final String path;
    private final String name;
    private final String alias;
    private final String serialNumber;
    private final String subjectName;
    private final Date validFrom;
    private final Date validTo;
    private final String issuerName;
    private final String publicKeyAlgName;

    public KeyInfo(String disk, String path, String name, String alias, String serialNumber,
                   String subjectName, Date validFrom, Date validTo, String issuerName,
                   String publicKeyAlgName) {
        this.disk = disk;
        this.path = path;
        this.name = name;
        this.alias = alias;
        this.serialNumber = serialNumber;
        this.subjectName = subjectName;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.issuerName = issuerName;
        this.publicKeyAlgName = publicKeyAlgName;
    }
}
