package co.lordaren.butterfleye;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows a known person: their face and name. The user renames them, opens their appearances in
 * the carousel, or deletes them. The result carries intent_updated with the (renamed) face, or
 * intent_updated false once the person is gone.
 */
public class FacialRecognitionKnownFaceActivity extends AppCompatActivity implements BFFacialRecognitionServiceCallback {
    private static final int REQUEST_CAROUSEL = 113;
    private FacialRecognitionKnownFaceActivity self = this;
    private FacialRecognitionItem mFace;
    private BFStreamManagerService mFacialRecognitionManager;
    private boolean mServiceBound = false;
    private String mNewTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_known);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }

        mFace = getIntent().getParcelableExtra(getString(R.string.intent_face));
        bindService(new Intent(this, BFStreamManagerService.class), mConnection, Context.BIND_AUTO_CREATE);

        GlideApp.with(this).load(Uri.parse(mFace.mThumbnailUrl)).placeholder(R.drawable.logo)
                .into((ImageView) findViewById(R.id.face_thumbnail));
        final EditText nameField = (EditText) findViewById(R.id.face_name);
        nameField.setText(mFace.mTag);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameField.getText().toString().trim();
                if (name.isEmpty() || name.equalsIgnoreCase(getString(R.string.unknown_tag))) {
                    Toast.makeText(self, "Please enter a name", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mServiceBound) {
                    mNewTag = name;
                    mFacialRecognitionManager.saveFacialRecognition(name, mFace.mIdentifiedFacesId, self);
                }
            }
        });

        findViewById(R.id.appearances).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mServiceBound) {
                    mFacialRecognitionManager.getFaceBucket(mFace.mIdentifiedFacesId, self);
                }
            }
        });

        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(self).setMessage(getString(R.string.delete_confirm))
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mServiceBound) {
                                    mFacialRecognitionManager.deleteFaces(
                                            new ArrayList<>(Arrays.asList(mFace.mIdentifiedFacesId)), self);
                                }
                            }
                        }).show();
            }
        });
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
        Toast.makeText(self, "Successfully saved face", Toast.LENGTH_SHORT).show();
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
    public void onCombinedFacesSuccess() {
    }

    @Override
    public void onDeleteSingleFaceSuccess() {
    }

    @Override
    public void onCombinedFacesHandlerSuccess() {
    }
}
