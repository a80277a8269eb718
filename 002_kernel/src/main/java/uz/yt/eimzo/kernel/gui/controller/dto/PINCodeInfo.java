package uz.yt.eimzo.kernel.gui.controller.dto;

/**
 * What a PIN dialog returns: whether OK was pressed, the PIN and the chosen device (reader name).
 */
public class PINCodeInfo {
    private boolean ok;
    private char[] pincode;
    private String deviceID;

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public char[] getPincode() {
        return pincode;
    }

    public void setPincode(char[] pincode) {
        this.pincode = pincode;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }
}
