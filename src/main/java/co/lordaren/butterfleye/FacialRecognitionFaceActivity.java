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
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * What the known-face and unknown-face screens share: the face from the intent with its picture
 * and name field, the bound stream manager service, and deleting the person after a confirmation,
 * which ends the screen with intent_updated false.
 */
abstract class FacialRecognitionFaceActivity extends AppCompatActivity implements BFFacialRecognitionServiceCallback {
    FacialRecognitionItem mFace;
    BFStreamManagerService mFacialRecognitionManager;
    boolean mServiceBound = false;
    EditText mNameField;

    void setupFaceScreen(int layout) {
        setContentView(layout);
        Toolbar toolbar = findViewById(R.id.tool_bar);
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
        mNameField = findViewById(R.id.face_name);

        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(FacialRecognitionFaceActivity.this).setMessage(getString(R.string.delete_confirm))
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mServiceBound) {
                                    mFacialRecognitionManager.deleteFaces(
                                            new ArrayList<>(Arrays.asList(mFace.mIdentifiedFacesId)), FacialRecognitionFaceActivity.this);
                                }
                            }
                        }).show();
            }
        });
    }

    /** The typed name, or null after telling the user that a name is needed. */
    String typedName() {
        String name = mNameField.getText().toString().trim();
        if (name.isEmpty() || name.equalsIgnoreCase(getString(R.string.unknown_tag))) {
            Toast.makeText(this, "Please enter a name", Toast.LENGTH_SHORT).show();
            return null;
        }
        return mServiceBound ? name : null;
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
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        onBackPressed();
        return true;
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
    public void onSavedFacialRecognitionSuccess() {
    }

    @Override
    public void onFetchFaceBucketSuccess(JSONArray response) {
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
