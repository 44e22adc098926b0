/*
 * Builds one face-detection record from a server JSON object and makes it Parcelable so it can
 * move between Android components. Fields are first set to empty or zero defaults, then filled
 * group by group, each group in its own try block, so a missing key only leaves the rest of that
 * group at its defaults. The Parcel constructor and writeToParcel must keep the same field order.
 */
package co.lordaren.butterfleye;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class FacialRecognitionItem implements Parcelable {
    long timeStamp;
    String mId;
    String mIdentifiedFacesId;
    String mTag;
    float mWidth;
    float mHeight;
    float mLeft;
    float mTop;

    static final int NO_ICON = -1;
    static final String NO_URL = "NA";

    String mThumbnailUrl;
    String mVideoRecordingUrl;
    String mTimeStamp;
    String mVideoId;
    String mCameraId;

    boolean mSelected;

    /**
     * Defaults are set before any parsing so every field has a non-null value even when the JSON
     * lacks its key.
     */
    FacialRecognitionItem(JSONObject itemJSON) {
        timeStamp = 0;
        mId = "";
        mIdentifiedFacesId = "";
        mTag = "";
        mWidth = 0;
        mHeight = 0;
        mLeft = 0;
        mTop = 0;

        mThumbnailUrl = "";
        mVideoRecordingUrl = "";
        mTimeStamp = "";
        mVideoId = "";
        mCameraId = "";

        mSelected = false;

        String created_at = "";
        try {
            created_at = itemJSON.getString("created_at");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The pattern with fractional seconds is tried first and the whole-second pattern second,
        // both in UTC. A value like "yyyy-MM-ddTHH:mm:ss" with no fraction fails the first and
        // passes the second. If created_at is missing or matches neither, the date stays at
        // construction time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.getDefault());
        SimpleDateFormat sdfNoMS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdfNoMS.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date facialRecMetaDataDate = new Date();
        try {
            facialRecMetaDataDate = sdf.parse(created_at);
        } catch (ParseException e) {
            try {
                facialRecMetaDataDate = sdfNoMS.parse(created_at);
            } catch (ParseException e2) {
                e2.printStackTrace();
            }
        }

        // timeStamp is stored in seconds. mTimeStamp is the display form, rendered in the device's
        // default locale and time zone.
        timeStamp = facialRecMetaDataDate.getTime() / 1000;
        sdf = new SimpleDateFormat("MMM dd hh:mm a", Locale.getDefault());
        mTimeStamp = sdf.format(timeStamp * 1000);

        // These share one try, so a missing key skips everything after it. A missing "Width", for
        // example, still keeps mId and mIdentifiedFacesId but leaves all four box values at 0.
        try {
            mId = itemJSON.getString("id");
            mIdentifiedFacesId = itemJSON.getString("identified_faces_id");
            mWidth = Float.parseFloat(itemJSON.getString("Width"));
            mHeight = Float.parseFloat(itemJSON.getString("Height"));
            mLeft = Float.parseFloat(itemJSON.getString("Left"));
            mTop = Float.parseFloat(itemJSON.getString("Top"));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.v(this.getClass().getName(), itemJSON.toString());
        }

        // A missing video_recording_id leaves the id, camera id and video URL empty. The inner try
        // then rebuilds the video URL with signed query parameters, and if any of those keys is
        // missing the plain URL is kept.
        try {
            mVideoId = itemJSON.getString("video_recording_id");
            mCameraId = itemJSON.getString("camera_id");
            mVideoRecordingUrl = itemJSON.getString("video_recording_url");
            try {
                String url = itemJSON.getString("video_recording_url");
                String algorithm = itemJSON.getString("algorithm");
                String date = itemJSON.getString("date");
                String signedHeaders = itemJSON.getString("header");
                String expires = itemJSON.getString("expires");
                String credential = itemJSON.getString("cred");
                String signature = itemJSON.getString("sign");
                // An empty algorithm keeps the plain URL. Otherwise, url "u" with parts a, d, h,
                // e, c, s becomes
                // "u?X-Amz-Algorithm=a&X-Amz-Date=d&X-Amz-SignedHeaders=h&X-Amz-Expires=e&X-Amz-Credential=c&X-Amz-Signature=s".
                if (!algorithm.isEmpty()) {
                    algorithm = algorithm + "&";
                    date = date + "&";
                    signedHeaders = signedHeaders + "&";
                    expires = expires + "&";
                    credential = credential + "&";
                    url = url + "?";
                    mVideoRecordingUrl = url + "X-Amz-Algorithm=" + algorithm + "X-Amz-Date=" + date + "X-Amz-SignedHeaders=" + signedHeaders + "X-Amz-Expires=" + expires + "X-Amz-Credential=" + credential + "X-Amz-Signature=" + signature;
                    Log.v("BFStreamManagerService", "Returning updated face video URL");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            mTag = itemJSON.getString("tag");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.v(this.getClass().getName(), itemJSON.toString());
        }

        // Only the thumbnail uses the NO_URL marker when absent, so callers can tell it apart from
        // fields left as "".
        try {
            mThumbnailUrl = itemJSON.getString("url");
        } catch (JSONException e) {
            mThumbnailUrl = NO_URL;
            e.printStackTrace();
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes. mSelected is not carried, so a restored
     * item starts unselected.
     */
    private FacialRecognitionItem(Parcel in) {
        timeStamp = in.readLong();
        mId = in.readString();
        mIdentifiedFacesId = in.readString();
        mTag = in.readString();
        mWidth = in.readFloat();
        mHeight = in.readFloat();
        mLeft = in.readFloat();
        mTop = in.readFloat();

        mTimeStamp = in.readString();
        mThumbnailUrl = in.readString();
        mVideoRecordingUrl = in.readString();
        mVideoId = in.readString();
        mCameraId = in.readString();
    }

    public static final Parcelable.Creator<FacialRecognitionItem> CREATOR = new Parcelable.Creator<FacialRecognitionItem>() {

        @Override
        public FacialRecognitionItem createFromParcel(Parcel source) {
            return new FacialRecognitionItem(source);
        }

        @Override
        public FacialRecognitionItem[] newArray(int i) {
            return new FacialRecognitionItem[i];
        }
    };

    @Override
    public String toString() {
        return "FacialRecognitionItem{\n" +
                "timeStamp=" + timeStamp +
                "\ndate=" + mTimeStamp +
                "\nmId=" + mId +
                "\nmIdentifiedFaces=" + mIdentifiedFacesId +
                "\nmTag=" + mTag +
                "\nmWidth=" + mWidth +
                "\nmHeight=" + mHeight +
                "\nmLeft=" + mLeft +
                "\nmTop=" + mTop +
                "\nmThumbnail=" + mThumbnailUrl +
                "\nmVideoRecordingUrl=" + mVideoRecordingUrl +
                "\nmVideoId=" + mVideoId +
                "\nmCameraId=" + mCameraId +
                "\n}";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timeStamp);
        dest.writeString(mId);
        dest.writeString(mIdentifiedFacesId);
        dest.writeString(mTag);
        dest.writeFloat(mWidth);
        dest.writeFloat(mHeight);
        dest.writeFloat(mLeft);
        dest.writeFloat(mTop);

        dest.writeString(mTimeStamp);
        dest.writeString(mThumbnailUrl);
        dest.writeString(mVideoRecordingUrl);
        dest.writeString(mVideoId);
        dest.writeString(mCameraId);
    }
}
