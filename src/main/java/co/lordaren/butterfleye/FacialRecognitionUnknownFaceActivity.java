package co.lordaren.butterfleye;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows a face nobody has named yet. The user names it (a new person), joins it to a known person
 * by choosing or typing their name, or deletes it. The result carries the face named as a new
 * person, or intent_updated false when it was joined to a known person or deleted; leaving without
 * a change returns the known faces.
 */
public class FacialRecognitionUnknownFaceActivity extends FacialRecognitionFaceActivity {
    private ArrayList<FacialRecognitionItem> mKnownFaces;
    private String mNewTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFaceScreen(R.layout.activity_face_unknown);

        // A copy, so the caller's list changes only through the result.
        mKnownFaces = new ArrayList<>();
        ArrayList<FacialRecognitionItem> knownFaces = getIntent().getParcelableArrayListExtra(getString(R.string.intent_known_faces));
        if (knownFaces != null) {
            mKnownFaces.addAll(knownFaces);
        }

        ArrayList<String> knownNames = new ArrayList<>();
        for (FacialRecognitionItem known : mKnownFaces) {
            knownNames.add(known.mTag);
        }
        ListView knownList = findViewById(R.id.known_faces);
        knownList.setAdapter(new ArrayAdapter<>(this, R.layout.name_suggestion_item, R.id.name_suggestion, knownNames));
        knownList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mNameField.setText(mKnownFaces.get(position).mTag);
            }
        });

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNewTag = typedName();
                if (mNewTag == null) {
                    return;
                }
                FacialRecognitionItem known = knownFace(mNewTag);
                if (known != null) {
                    // The face joins the known person, whose id the combined faces keep.
                    mFacialRecognitionManager.combineFaces(known.mTag,
                            new ArrayList<>(Arrays.asList(known.mIdentifiedFacesId, mFace.mIdentifiedFacesId)), FacialRecognitionUnknownFaceActivity.this);
                    mFace.mIdentifiedFacesId = known.mIdentifiedFacesId;
                } else {
                    mFacialRecognitionManager.saveFacialRecognition(mNewTag, mFace.mIdentifiedFacesId, FacialRecognitionUnknownFaceActivity.this);
                }
            }
        });
    }

    private FacialRecognitionItem knownFace(String name) {
        for (FacialRecognitionItem known : mKnownFaces) {
            if (known.mTag.equalsIgnoreCase(name)) {
                return known;
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent().putParcelableArrayListExtra(getString(R.string.intent_known_faces), mKnownFaces));
        finish();
    }

    private void finishNamed() {
        mFace.mTag = mNewTag;
        Log.v("UnknownFaceActivity", "Face named " + mNewTag);
        boolean newPerson = knownFace(mNewTag) == null;
        if (newPerson) {
            mKnownFaces.add(mFace);
        }
        // A face joined to a known person only leaves the unknown faces: that person is known already.
        setResult(RESULT_OK, new Intent().putExtra(getString(R.string.intent_updated), newPerson)
                .putExtra(getString(R.string.intent_face), mFace)
                .putParcelableArrayListExtra(getString(R.string.intent_known_faces), mKnownFaces));
        finish();
    }

    @Override
    public void onSavedFacialRecognitionSuccess() {
        finishNamed();
    }

    @Override
    public void onCombinedFacesSuccess() {
        finishNamed();
    }
}
