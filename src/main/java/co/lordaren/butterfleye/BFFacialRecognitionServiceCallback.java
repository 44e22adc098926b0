/*
 * Declares the result hooks for face recognition: known and unknown face lists, their follow-up
 * batches and face buckets arrive as JSON arrays, while saving, deleting, combining and
 * single-face deletion report bare success.
 */
package co.lordaren.butterfleye;

import org.json.JSONArray;

interface BFFacialRecognitionServiceCallback {
    void onKnownFacialRecognitionReceived(JSONArray response);
    void onUnknownFacialRecognitionReceived(JSONArray response);
    void onMoreKnownFacialRecognitionReceived(JSONArray response);
    void onMoreUnknownFacialRecognitionReceived(JSONArray response);
    void onSavedFacialRecognitionSuccess();
    void onDeleteFacesSuccess();
    void onFetchFaceBucketSuccess(JSONArray response);
    void onCombinedFacesSuccess();
    void onDeleteSingleFaceSuccess();
    void onCombinedFacesHandlerSuccess();
}
