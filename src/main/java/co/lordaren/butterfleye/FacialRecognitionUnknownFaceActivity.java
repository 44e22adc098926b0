package co.lordaren.butterfleye;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows a face nobody has named yet. The user names it (a new person), joins it to a known person
 * by choosing or typing their name, or deletes it. The result carries the named face, or
 * intent_updated false when it was deleted; leaving without a change returns the known faces.
 */
public class FacialRecognitionUnknownFaceActivity extends AppCompatActivity implements BFFacialRecognitionServiceCallback {
    private FacialRecognitionUnknownFaceActivity self = this;
    private FacialRecognitionItem mFace;
    private ArrayList<FacialRecognitionItem> mKnownFaces;
    private BFStreamManagerService mFacialRecognitionManager;
    private boolean mServiceBound = false;
    private String mNewTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_unknown);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }

        mFace = getIntent().getParcelableExtra(getString(R.string.intent_face));
        // A copy, so the caller's list changes only through the result.
        mKnownFaces = new ArrayList<>();
        ArrayList<FacialRecognitionItem> knownFaces = getIntent().getParcelableArrayListExtra(getString(R.string.intent_known_faces));
        if (knownFaces != null) {
            mKnownFaces.addAll(knownFaces);
        }
        bindService(new Intent(this, BFStreamManagerService.class), mConnection, Context.BIND_AUTO_CREATE);

        GlideApp.with(this).load(Uri.parse(mFace.mThumbnailUrl)).placeholder(R.drawable.logo)
                .into((ImageView) findViewById(R.id.face_thumbnail));
        final EditText nameField = (EditText) findViewById(R.id.face_name);

        ArrayList<String> knownNames = new ArrayList<>();
        for (FacialRecognitionItem known : mKnownFaces) {
            knownNames.add(known.mTag);
        }
        ListView knownList = (ListView) findViewById(R.id.known_faces);
        knownList.setAdapter(new ArrayAdapter<>(this, R.layout.name_suggestion_item, R.id.name_suggestion, knownNames));
        knownList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                nameField.setText(mKnownFaces.get(position).mTag);
            }
        });

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameField.getText().toString().trim();
                if (name.isEmpty() || name.equalsIgnoreCase(getString(R.string.unknown_tag))) {
                    Toast.makeText(self, "Please enter a name", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!mServiceBound) {
                    return;
                }
                mNewTag = name;
                FacialRecognitionItem known = knownFace(name);
                if (known != null) {
                    // The face joins the known person, whose id the combined faces keep.
                    mFace.mIdentifiedFacesId = known.mIdentifiedFacesId;
                    mFacialRecognitionManager.combineFaces(known.mTag,
                            new ArrayList<>(Arrays.asList(known.mIdentifiedFacesId, mFace.mIdentifiedFacesId)), self);
                } else {
                    mFacialRecognitionManager.saveFacialRecognition(name, mFace.mIdentifiedFacesId, self);
                }
            }
        });

        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(self).setMessage(getString(R.string.delete_confirm))
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.delete), new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                if (mServiceBound) {
                                    mFacialRecognitionManager.deleteFaces(
                                            new ArrayList<>(Arrays.asList(mFace.mIdentifiedFacesId)), self);
                                }
                            }
                        }).show();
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

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mFacialRecognitionManager = ((BFStreamManagerService.LocalBinder) service).getService();
            mServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mServiceBound) {
            unbindService(mConnection);
            mServiceBound = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent().putParcelableArrayListExtra(getString(R.string.intent_known_faces), mKnownFaces));
        finish();
    }

    private void finishNamed() {
        mFace.mTag = mNewTag;
        Log.v("UnknownFaceActivity", "Face named " + mNewTag);
        if (knownFace(mNewTag) == null) {
            mKnownFaces.add(mFace);
        }
        setResult(RESULT_OK, new Intent().putExtra(getString(R.string.intent_updated), true)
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

    @Override
    public void onDeleteFacesSuccess() {
        setResult(RESULT_OK, new Intent().putExtra(getString(R.string.intent_updated), false));
        finish();
    }

    @Override
    public void onKnownFacialRecognitionReceived(JSONArray response) {
    }

    @Override
    public void onUnknownFacialRecognitionReceived(JSONArray response) {
    }

    @Override
    public void onMoreKnownFacialRecognitionReceived(JSONArray response) {
    }

    @Override
    public void onMoreUnknownFacialRecognitionReceived(JSONArray response) {
    }

    @Override
    public void onFetchFaceBucketSuccess(JSONArray response) {
    }

    @Override
    public void onDeleteSingleFaceSuccess() {
    }

    @Override
    public void onCombinedFacesHandlerSuccess() {
    }
}
