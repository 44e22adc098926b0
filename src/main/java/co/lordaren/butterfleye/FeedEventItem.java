/*
 * Turns one timeline event JSON object into display fields: a timestamp line, the event
 * description and type, video and thumbnail URLs, icon resource ids chosen by event type, and an
 * optional face record. All of this happens in the JSONObject constructor, in steps that each
 * catch their own parse errors. A missing key therefore leaves that step's fields at their
 * defaults, while later steps still run. When a recording or thumbnail has a non-empty algorithm
 * value, its URL is rebuilt with X-Amz query parameters appended. getHashedURL is a separate
 * helper that prefixes the last path segment of a URL with an app-key hash.
 */
package co.lordaren.butterfleye;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

class FeedEventItem {

    /**
     * Stored in mEventIconResId when the event type has no matching icon.
     */
    static final int NO_ICON = -1;
    /**
     * Marks an event with no recording or no thumbnail and is used for both mVideoUrl and
     * mThumbnailUrl.
     */
    static final String NO_URL = "NA";

    /**
     * Some default values are set. Event types and their IDs are mapped to different icon drawable Resource IDs.
     * Events without a thumbnail get a thumbnail icon according to their event type.
     */

    long timeStamp = 0;

    /**
     * Stays -1 when event_type or its id is missing, which selects NO_ICON in the switch below.
     */
    int mEventType = -1;
    int mThumbnailIconResId = -1; //27 : moved. 42 and 43 : location icon. Others : logo.
    int mEventIconResId = -1; //Icon according to the event type, NO_ICON if there is none.
    /**
     * Read from video_recording; stays -1 when there is no recording.
     */
    int mTranscodingState = -1;

    /**
     * Empty if a thumbnail object exists without a url, NO_URL if the object is missing or empty,
     * otherwise the plain or signed URL.
     */
    String mThumbnailUrl = "";
    String mVideoUrl = "";
    String mEventDescription = "";
    /**
     * Start time in MMM-dd hh:mm a form, then a comma and the length in mm:ss, or only the start
     * time when there is no thumbnail.
     */
    String mTimeStamp = "";
    String mVideoId = "";
    String mEventId = "";
    String mKey = "";

    //FACE RECOGNITION LOGIC
    FacialRecognitionItem mFace;
    boolean mSelected = false;

    //Empty constructor
    public FeedEventItem(){}


    FeedEventItem(JSONObject event){

        String lEventStartTime = "";
        String lEventEndTime = "";
        // If any of these three keys is missing, the keys after it are not read and the times stay
        // empty.
        try {
            lEventStartTime = event.getString("start_time");
            lEventEndTime = event.getString("end_time");
            this.mEventId = event.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Times are parsed as UTC, first with fractional seconds and then, if that throws, without
        // them, and the fallback re-parses both times. If neither format parses the start time,
        // both dates keep roughly the moment of construction, so the duration is about zero.
        SimpleDateFormat jsonDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.getDefault());
        SimpleDateFormat jsonDateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        jsonDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        jsonDateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date sDate = new Date();
        Date eDate = new Date();

        try {
            sDate = jsonDateFormat.parse(lEventStartTime);
            eDate = jsonDateFormat.parse(lEventEndTime);
        }
        catch(ParseException e){

            try{

                sDate = jsonDateFormat2.parse(lEventStartTime);
                eDate = jsonDateFormat2.parse(lEventEndTime);
            } catch(ParseException e2){
                e2.printStackTrace();
            }

        }

        // Whole seconds since the epoch of the end time; an end of 1500000 ms gives 1500.
        this.timeStamp = (eDate.getTime()/1000);

        // Milliseconds from start to end; a 1 min 35 s event gives 95000, which df2 prints as
        // 01:35.
        long duration = (eDate.getTime() - sDate.getTime());

        //Convert date object to string here.
        SimpleDateFormat df = new SimpleDateFormat("MMM-dd hh:mm a", Locale.getDefault());
        SimpleDateFormat df2 = new SimpleDateFormat("mm:ss", Locale.getDefault());
        // The length is a duration, not a time of day, so it is formatted without a zone offset.
        df2.setTimeZone(TimeZone.getTimeZone("UTC"));
        // df has no zone set, so the start time is shown in the device's default zone.
        this.mTimeStamp = df.format(sDate.getTime()) + ", " + df2.format(duration);

        try{

            /**
             *
             * Field parser.
             *
             */
            mEventDescription = event.getJSONObject("event_type").getString("long_name");
            mEventType = event.getJSONObject("event_type").getInt("id");

            // getJSONObject throws if video_recording is missing, which skips this block and
            // leaves mVideoUrl empty rather than NO_URL; only an empty object counts as no
            // recording.
            if(event.getJSONObject("video_recording").length() != 0) {
                mVideoUrl = event.getJSONObject("video_recording").getString("url");
                mVideoId = event.getJSONObject("video_recording").getString("id");
                mTranscodingState = event.getJSONObject("video_recording").getInt("transcoding_state");

                try{

                    // If any of these seven keys is missing, the lookup throws and mVideoUrl stays
                    // the plain url set above.
                    String videoURL = event.getJSONObject("video_recording").getString("url");
                    String algorithm = event.getJSONObject("video_recording").getString("algorithm");
                    String date = event.getJSONObject("video_recording").getString("date");
                    String headers = event.getJSONObject("video_recording").getString("header");
                    String expires = event.getJSONObject("video_recording").getString("expires");
                    String credentials = event.getJSONObject("video_recording").getString("cred");
                    String signature = event.getJSONObject("video_recording").getString("sign");

                    // An empty algorithm keeps the URL unsigned; otherwise the six parameters are
                    // appended in a fixed order, each value as given.
                    if(!algorithm.isEmpty()) {
                        mVideoUrl = videoURL + "?" + "X-Amz-Algorithm=" + (algorithm + "&") + "X-Amz-Date=" + (date + "&")
                                + "X-Amz-SignedHeaders=" + (headers + "&")
                                + "X-Amz-Expires=" + (expires + "&")
                                + "X-Amz-Credential=" + (credentials + "&")
                                + "X-Amz-Signature=" + signature;
                        Log.v("BFStreamManagerService","Returning updated timeline video URL: " + videoURL);
                    }

                } catch(JSONException e){
                    e.printStackTrace();
                }

            }
            else{
                mVideoUrl = NO_URL;
            }

        }catch(JSONException e){
            //Catch block to handle any event that has no 'long_name', 'video_recording' or 'event_type'
            e.printStackTrace();
            // Fields read before the failing key keep their values and later fields keep their
            // defaults, so a missing long_name also leaves the type and video fields unset.
            Log.v(this.getClass().getName(), event.toString());
        }

        // Only the listed type ids get an event icon; 35 and 44 share one.
        switch(this.mEventType){

            case 21 :
                mEventIconResId = R.drawable.icn_tl_motion;
                break;

            case 25 :
                mEventIconResId = R.drawable.icn_tl_sound;
                break;

            case 33 :
                mEventIconResId = R.drawable.icn_tl_face;
                break;

            case 34 :
                mEventIconResId = R.drawable.icn_tl_pet;
                break;

            case 35 :
                mEventIconResId = R.drawable.icn_tl_person;
                break;

            case 44 :
                mEventIconResId = R.drawable.icn_tl_person;
                break;

            default:
                mEventIconResId = NO_ICON;
                break;

        }

        // An empty object stands in when thumbnail is missing, so the length check below sends
        // both a missing and an empty thumbnail to the NO_URL branch.
        JSONObject thumbnail = new JSONObject();

        try {
            thumbnail = event.getJSONObject("thumbnail");
        } catch (JSONException e){
            e.printStackTrace();
        }

        if(thumbnail.length() != 0){

            try {
                // Signing follows the video rule: a missing key keeps the plain url, and an empty
                // algorithm leaves it unsigned.
                mThumbnailUrl = thumbnail.getString("url");
                try{

                    String thumbnailURL = thumbnail.getString("url");
                    String algorithm = thumbnail.getString("algorithm");
                    String date = thumbnail.getString("date");
                    String headers = thumbnail.getString("header");
                    String expires = thumbnail.getString("expires");
                    String credentials = thumbnail.getString("cred");
                    String signature = thumbnail.getString("sign");

                    if(!algorithm.isEmpty()) {
                        mThumbnailUrl = thumbnailURL + "?" + "X-Amz-Algorithm=" + (algorithm + "&") + "X-Amz-Date=" + (date + "&")
                                + "X-Amz-SignedHeaders=" + (headers + "&")
                                + "X-Amz-Expires=" + (expires + "&")
                                + "X-Amz-Credential=" + (credentials + "&")
                                + "X-Amz-Signature=" + signature;
                        Log.v("BFStreamManagerService","Returning updated timeline thumbnail URL: " + thumbnailURL);
                    }

                } catch(JSONException e){
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        else{
            // Without a thumbnail the timestamp drops its duration part and a type-based icon is
            // used instead; when a thumbnail exists, mThumbnailIconResId stays -1.
            mThumbnailUrl = NO_URL;
            mTimeStamp = df.format(sDate.getTime());

            switch(mEventType){

                case 27 :
                    mThumbnailIconResId = R.drawable.icn_tl_moved;
                    break;

                case 42 :
                    mThumbnailIconResId = R.drawable.location;
                    break;

                case 43 :
                    mThumbnailIconResId = R.drawable.location;
                    break;

                default :
                    mThumbnailIconResId = R.drawable.logo;
                    break;

            }

        }

        //**FACE RECOGNITION**
        String mFaceWidth;
        String mFaceHeight;
        String mFaceLeft;
        String mFaceTop;
        String mFaceIdentifiedFacesId;
        String mFaceTag;
        String mFaceThumbnailUrl;
        //Collect all the parameters and create facerecognition items and add it to the event item.
        try
        {

            // Face data is read from the event_type object. Any missing key or non-numeric
            // coordinate throws, and mFace stays null.
            mFaceWidth = event.getJSONObject("event_type").getString("Width");
            mFaceHeight = event.getJSONObject("event_type").getString("Height");
            mFaceLeft = event.getJSONObject("event_type").getString("Left");
            mFaceTop = event.getJSONObject("event_type").getString("Top");
            mFaceIdentifiedFacesId = event.getJSONObject("event_type").getString("identified_face_id");
            mFaceTag = event.getJSONObject("event_type").getString("tag");
            mFaceThumbnailUrl = event.getJSONObject("event_type").getString("face_thumbnail");

            // The coordinates are relative fractions, which the face adapter multiplies by the
            // bitmap size to crop the thumbnail.
            FacialRecognitionItem face = new FacialRecognitionItem(event);
            face.mWidth = Float.parseFloat(mFaceWidth);
            face.mHeight = Float.parseFloat(mFaceHeight);
            face.mLeft = Float.parseFloat(mFaceLeft);
            face.mTop = Float.parseFloat(mFaceTop);
            face.mIdentifiedFacesId = mFaceIdentifiedFacesId;
            face.mTag = mFaceTag;
            face.mThumbnailUrl = mFaceThumbnailUrl;

            if(mFaceWidth == null || mFaceHeight == null ||
                    mFaceLeft == null || mFaceTop == null ||
                    mFaceIdentifiedFacesId == null || mFaceTag == null ||
                    mFaceThumbnailUrl == null)
            {
                face = null;
            }

            // Only a fully parsed face is stored; any throw above skips this assignment.
            mFace = face;

        } catch (JSONException | NumberFormatException e){
            e.printStackTrace();
        }

        Log.v(this.getClass().getName(), this.toString());

    }

    /**
     * Splits the URL on '/', copies every segment back with its slash, and prefixes the last
     * segment with BFLoginManager.SHA256(appKey) and a dash, so 'a/b/c.jpg' becomes 'a/b/' + hash
     * + '-c.jpg'. An empty url or key returns an empty string. Split drops trailing empty
     * segments, so for a URL ending in '/' it is the last non-empty segment that gets the prefix.
     */
    public String getHashedURL(String url, String appKey){

        String outputURL = "";

        if(!url.isEmpty() && !appKey.isEmpty()){
            String[] params = url.split("/");
            for (int i = 0; i < params.length; i++) {
                if(i == params.length - 1){
                    outputURL += BFLoginManager.SHA256(appKey) + "-";
                    outputURL += params[i];
                }
                else{
                    outputURL += params[i] + "/";
                }
            }
        }

        return outputURL;

    }

    @Override
    public String toString(){

        // A multi-line dump used by the constructor's log; it leaves out the face and selection
        // fields.
        return "FeedEventItem{\n" +
                "mEventType=" + mEventType + "\n" +
                "mEventId=" + mEventId + "\n" +
                "mEventIconResId=" + mEventIconResId + "\n" +
                "mThumbnailIconResId=" + mThumbnailIconResId + "\n" +
                "mThumbnailUrl=" + mThumbnailUrl + "\n" +
                "mVideoUrl=" + mVideoUrl + "\n" +
                "mVideoId=" + mVideoId + "\n" +
                "mTranscodingState" + mTranscodingState + "\n" +
                "mEventDescription=" + mEventDescription + "\n" +
                "mTimeStamp=" + mTimeStamp + "\n" +
                "timStamp=" + timeStamp + "\n" +
                "}";

    }

}
