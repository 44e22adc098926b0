package co.lordaren.butterfleye;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Shows a known person: their face and name. The user renames them, opens their appearances in
 * the carousel, or deletes them. The result carries intent_updated with the (renamed) face, or
 * intent_updated false once the person is gone.
 */
public class FacialRecognitionKnownFaceActivity extends FacialRecognitionFaceActivity {
    private static final int REQUEST_CAROUSEL = 113;
    private String mNewTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFaceScreen(R.layout.activity_face_known);
        mNameField.setText(mFace.mTag);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNewTag = typedName();
                if (mNewTag != null) {
                    mFacialRecognitionManager.saveFacialRecognition(mNewTag, mFace.mIdentifiedFacesId, FacialRecognitionKnownFaceActivity.this);
                }
            }
        });

        findViewById(R.id.appearances).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mServiceBound) {
                    mFacialRecognitionManager.getFaceBucket(mFace.mIdentifiedFacesId, FacialRecognitionKnownFaceActivity.this);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent().putExtra(getString(R.string.intent_updated), true)
                .putExtra(getString(R.string.intent_face), mFace));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The carousel finishes with RESULT_OK once every appearance has been deleted.
        if (requestCode == REQUEST_CAROUSEL && resultCode == RESULT_OK) {
            onDeleteFacesSuccess();
        }
    }

    @Override
    public void onSavedFacialRecognitionSuccess() {
        mFace.mTag = mNewTag;
        Toast.makeText(this, "Successfully saved face", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFetchFaceBucketSuccess(JSONArray response) {
        if (response == null) {
            return;
        }
        ArrayList<FacialRecognitionItem> bucket = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            try {
                bucket.add(new FacialRecognitionItem(response.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (bucket.isEmpty()) {
            return;
        }
        Intent intent = new Intent(this, FacialRecognitionCarouselActivity.class);
        intent.putExtra(getString(R.string.intent_face), mFace);
        intent.putParcelableArrayListExtra(getString(R.string.intent_face_bucket), bucket);
        startActivityForResult(intent, REQUEST_CAROUSEL);
    }
}
