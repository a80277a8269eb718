package uz.yt.eimzo.kernel.plugin.ckc.dto;

import uz.yt.eimzo.kernel.gui.controller.dto.CKCType;

/**
 * One key container device. In JSON the type appears as the CKCType id ("idcard"), the form that
 * supported_ckc reports; getType() gives the enum.
 */
public class CKC {
    private final transient CKCType ckcType;
    private final String type;
    private final String deviceID;

    public CKC(CKCType type, String deviceID) {
        this.ckcType = type;
        this.type = type.getId();
        this.deviceID = deviceID;
    }

    public CKCType getType() {
        return ckcType;
    }

    public String getDeviceID() {
        return deviceID;
    }
}
