/*
 * Holds one camera's state and passes it between components as a Parcelable. That state covers
 * identity, stream address, firmware, battery, online and charging state, event types, privacy,
 * geofence, notification and location. The name, stream URL and id getters return an empty string
 * in place of null. Event types are stored as a sorted comma-separated id string, and the last
 * update time as whole seconds since the epoch.
 */
package co.lordaren.butterfleye;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

class BFCamera implements Parcelable
{
    private String mName, mStreamURL, mId;
    private String mFWVersion;
    private float mBattery;
    private boolean mIsOnline;
    private String mEventTypes;
    /**
     * -1 means no update time has been set.
     */
    private long mLastUpdateTime = -1;
    /**
     * Privacy starts on for a newly built camera.
     */
    private boolean mPrivacy = true;
    private boolean mGeofencingEnabled = false;
    private boolean mNotificationEnabled = false;
    /**
     * Filter date and filter flag are not written to the parcel, so an unparcelled copy reverts to
     * -1 and false.
     */
    private long mFilterDate  = -1;
    private boolean mFilterEnabled = false;
    /**
     * Default event type ids, copied into mEventTypes by the package constructor.
     */
    protected String mEventTypeIds = "21,25,27,30,33,34,35,42,43,44";
    private double mLatitude = 0;
    private double mLongitude = 0;
    /**
     * -1 until a charging state is set.
     */
    private int mChargingState = -1;

    /**
     * Reads fields in exactly the order writeToParcel writes them, and any non-zero byte becomes
     * true. Changing the order on only one side misreads every later field.
     */
    private BFCamera(Parcel in) {
        mName = in.readString();
        mStreamURL = in.readString();
        mId = in.readString();
        mFWVersion = in.readString();
        mBattery = in.readFloat();
        mIsOnline = in.readByte() != 0;
        mNotificationEnabled = in.readByte() != 0;
        mEventTypes = in.readString();
        mLastUpdateTime = in.readLong();
        mPrivacy = in.readByte() != 0;
        mGeofencingEnabled = in.readByte() != 0;
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mChargingState = in.readInt();
    }

    /**
     * Starts with the default event type list; every other field keeps its declared default.
     */
    BFCamera(String name, String id, String version) {
        mName = name;
        mId = id;
        mFWVersion = version;
        mEventTypes = mEventTypeIds;
    }
    public void setCoordinates(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }
    public double getLatitude() {
        return mLatitude;
    }
    public double getLongitude() {
        return mLongitude;
    }

    public void setGeofenceStatus(boolean status) {
        mGeofencingEnabled = status;
    }
    public boolean getGeofenceStatus() {
        return mGeofencingEnabled;
    }

    public void setFilterDate(long time) {
        mFilterDate = time;
    }

    public long getFilterDate() {
        return mFilterDate;
    }

    public void setFilterStatus(boolean status) {
        mFilterEnabled = status;
    }

    public boolean getFilterStatus() {
        return mFilterEnabled;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName == null ? "" : mName;
    }

    public void setStreamURL(String url) {
        mStreamURL = url;
    }

    public String getStreamURL() {
        return mStreamURL == null ? "" : mStreamURL;
    }

    public void setChargingState(int value) {
         mChargingState = value;
    }

    public int getChargingState() {
        return mChargingState;
    }

    public void setOnlineStatus(boolean status) {
        mIsOnline = status;
    }
    public boolean isOnline() {
        return mIsOnline;
    }

    public void setNotificationStatus(boolean status) {
        mNotificationEnabled = status;
    }
    public boolean notificationEnabled() {
        return mNotificationEnabled;
    }

    public void setBatteryLevel(float value) {
        mBattery = value;
    }
    public float getBatteryLevel() {
        return mBattery;
    }
    @NonNull
    public String getId(){
        return mId == null ? "" : mId;
    }
    public void setFWVersion(String version) { mFWVersion = version; }
    public String getFWVersion() {
        return mFWVersion;
    }

    public void setEventTypes(@NonNull ArrayList<Integer> eventTypes) {
        // Sorts the caller's list in place before joining it: [30, 21, 25] becomes "21,25,30", and
        // an empty list gives an empty string.
        Collections.sort(eventTypes);
        String eventTypeList =  "";
        for (int i = 0; i < eventTypes.size(); i++) {
              if (i == 0) eventTypeList += eventTypes.get(i).toString();
              else eventTypeList += "," + eventTypes.get(i).toString();
        }
        mEventTypes = eventTypeList;
        Log.v("BFCamera", "event types: " + mEventTypes);
    }

    public String getEventTypes() {
        return mEventTypes;
    }

    public void setLastUpdateTime(@NonNull String dateString) {
        if (dateString.equals(""))
            return;
        // Parsed in UTC; the SS field is read as a count of milliseconds, so ".50" adds 50 ms.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
             date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Stored as whole seconds, so 1999 ms after the epoch becomes 1. A parse failure leaves
        // the previous value in place.
        if (date != null)
             mLastUpdateTime = date.getTime()/1000;
    }

    public void setLastUpdateTime(long value) {
        mLastUpdateTime = value;
    }

    public long getLastUpdateTime() { return mLastUpdateTime;}

    public void setPrivacy(boolean privacy) {
        mPrivacy = privacy;
    }

    public boolean getPrivacy() {
        return mPrivacy;
    }

    @Override
    public String toString() {
        return "BFCamera{" +
                "\nmName=" + mName +
                "\nmStreamURL=" + mStreamURL +
                "\nmId=" + mId +
                "\nmFWVersion='" + mFWVersion +
                "\nmIsOnline=" + mIsOnline +
                "\nmBattery=" + mBattery +
                "\nmEventTypes=" + mEventTypes +
                "\nmLastUpdateTime=" + mLastUpdateTime +
                "\nmPrivacy=" + mPrivacy +
                "\nmGeofence=" + mGeofencingEnabled +
                "\nmNotification=" + mNotificationEnabled +
                "\nmLatitude=" + mLatitude +
                "\nmLongitude=" + mLongitude +
                "\nmChargingState=" + mChargingState +
                "\n}";
    }

    /**
     * Rebuilds cameras from parcels through the private constructor.
     */
    public static final Parcelable.Creator<BFCamera> CREATOR = new Parcelable.Creator<BFCamera>() {
        public BFCamera createFromParcel(Parcel in) {
            return new BFCamera(in);
        }

        public BFCamera[] newArray(int size) {
            return new BFCamera[size];
        }
    };

    /**
     * This field order is the format the private constructor reads back, and booleans are written
     * as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mName);
        parcel.writeString(mStreamURL);
        parcel.writeString(mId);
        parcel.writeString(mFWVersion);
        parcel.writeFloat(mBattery);
        parcel.writeByte((byte) (mIsOnline ? 1 : 0));
        parcel.writeByte((byte) (mNotificationEnabled ? 1 : 0));
        parcel.writeString(mEventTypes);
        parcel.writeLong(mLastUpdateTime);
        parcel.writeByte((byte) (mPrivacy ? 1 : 0));
        parcel.writeByte((byte) (mGeofencingEnabled ? 1 : 0));
        parcel.writeDouble(mLatitude);
        parcel.writeDouble(mLongitude);
        parcel.writeInt(mChargingState);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
