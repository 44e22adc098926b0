/*
 * Holds one Wi-Fi network entry (SSID, signal reading, state, security type) plus a password set
 * after construction, and implements Parcelable so entries can cross Android components. The
 * public constructor starts with an empty password. The Parcel constructor and writeToParcel must
 * handle the fields in the same order.
 */
package co.lordaren.butterfleye;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

class BFWifi implements Parcelable {

    private String ssid;
    private int signal;
    private int state;
    private int sectype;
    private String pw;

    public static final Parcelable.Creator<BFWifi> CREATOR = new Parcelable.Creator<BFWifi>() {
        public BFWifi createFromParcel(Parcel in) {
            return new BFWifi(in);
        }

        public BFWifi[] newArray(int size) {
            return new BFWifi[size];
        }
    };

    /**
     * Reads ssid, pw, signal, state, sectype in exactly the order writeToParcel writes them;
     * changing one side alone shifts every later field.
     */
    private BFWifi(Parcel in) {
        ssid = in.readString();
        pw = in.readString();
        signal = in.readInt();
        state = in.readInt();
        sectype = in.readInt();
    }

    BFWifi(final String ssid, final int signal, final int state, final int sectype) {
        this.ssid = ssid;
        this.signal = signal;
        this.state = state;
        this.sectype = sectype;
        pw = "";
        Log.v("BLEConnection", "Wifi parsed -\n" + " ssid: " + ssid
                + "\n signal: " + signal
                + "\n state: " + state
                + "\n sectype: " + sectype);
    }

    void setSSID(String ssid) {
        this.ssid = ssid;
    }

    String getSSID() {
        return ssid;
    }

    void setPassword(String pw) {
        this.pw = pw;
    }

    String getPassword() {
        return pw;
    }

    /**
     * Picks one of four icons with bounds at -50, -60 and -70, each bound going to the lower band:
     * -45 gives level 4, -50 and -55 give level 3, and -70 or below gives level 1.
     */
    int getSignalLevelResId() {
        if (signal > -50) {
            return R.drawable.icn_wifi_lvl4;
        } else if (signal > -60 && signal <= -50) {
            return R.drawable.icn_wifi_lvl3;
        } else if (signal > -70 && signal <= -60) {
            return R.drawable.icn_wifi_lvl2;
        } else
            return R.drawable.icn_wifi_lvl1;
    }

    int getState() {
        return state;
    }

    void setSectype(int sectype) {
        this.sectype = sectype;
    }

    int getSectype() {
        return sectype;
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(ssid);
        dest.writeString(pw);
        dest.writeInt(signal);
        dest.writeInt(state);
        dest.writeInt(sectype);
    }
}
