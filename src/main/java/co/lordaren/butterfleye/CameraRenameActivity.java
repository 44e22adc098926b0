/*
 * Lets the user pick a new name for the camera passed in the launching intent, either by typing it
 * or by tapping one of a fixed list of suggestions, which copies that suggestion into the text
 * field. The activity binds to the stream manager service on creation, and the confirm menu item
 * sends the rename through that service with this activity as the callback. Only the
 * rename-success callback does any work: it returns the new name to the caller with RESULT_OK and
 * closes the screen. The service reference and the bound flag are set by the connection callback
 * and read by the confirm handler and by onDestroy.
 */
package co.lordaren.butterfleye;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class CameraRenameActivity extends AppCompatActivity implements BFCameraManageServiceCallback {

    /**
     * Set true once the connection delivers the service, and cleared on disconnect or destroy;
     * both rename and unbind check it.
     */
    private boolean streamManagerServiceBound = false;
    private BFStreamManagerService mStreamManagerService;
    private BFCamera mCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename_camera);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // extras is used without a null check, so the launching intent must carry extras; a
        // missing camera entry leaves mCamera null, which makes confirm just close the screen.
        mCamera = extras.getParcelable("camera");
        Intent streamIntent = new Intent(this, BFStreamManagerService.class);
        // Binding completes later, so until onServiceConnected runs the service field is null and
        // confirm falls through to finish.
        bindService(streamIntent, mConnectionStream, Context.BIND_AUTO_CREATE);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icn_close);

        ListView nameSuggestionList = findViewById(R.id.name_suggestion_list);

        ArrayList<String> strings = new ArrayList<>();
        strings.add("Deck");
        strings.add("Pool");
        strings.add("Kitchen");
        strings.add("Living Room");
        strings.add("Dining Room");
        strings.add("Crib Room");
        strings.add("Office");
        strings.add("Garage");

        NameSuggestionArrayAdapter adapter = new NameSuggestionArrayAdapter(this, strings);
        nameSuggestionList.setAdapter(adapter);

        final EditText editText = findViewById(R.id.modified_camera_name);
        // Tapping a suggestion only fills the text field; the rename is sent only when confirm is
        // pressed.
        nameSuggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the text from the tapped row's view rather than from the list, so the
                // adapter's row layout must contain the name_suggestion view.
                TextView textView = view.findViewById(R.id.name_suggestion);
                CharSequence nameSuggestion = textView.getText();
                 editText.setText(nameSuggestion);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only while the flag is set; clearing the field and the flag afterwards keeps the
        // confirm handler from using the released service.
        if (streamManagerServiceBound) {
            unbindService(mConnectionStream);
            mStreamManagerService = null;
            streamManagerServiceBound = false;
        }
    }


    /**
     * The callback interface requires these methods; this screen leaves every one empty except
     * onCameraRenameSuccess.
     */
    @Override
    public void onAddCameraSuccess(String cameraName) {}

    @Override
    public void onAddCameraFail(String cameraName) {}

    @Override
    public void onRemoveCameraSuccess() {}

    @Override
    public void onCameraStatusReceived(JSONObject camera, int state) {}

    @Override
    public void onCameraRenameSuccess(String name) {
        // The caller receives the name under the "camera_name" key; for example, renaming to
        // "Garage" returns camera_name=Garage with RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra("camera_name", name);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onFirmwareVersionReceived(String version) {}

    @Override
    public void onCameraNotificationFilterReceived(JSONObject filter) {}

    @Override
    public void onPrivacyModeUpdated(boolean success, String cameraId) {}

    @Override
    public void onPrivacyModeRetrieved(JSONObject jsonObject, String camId) {}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // Clearing first keeps repeated preparation from stacking duplicate menu items.
        menu.clear();
        inflater.inflate(R.menu.mainmenu, menu);
        MenuItem item = menu.findItem(R.id.confirm);
        item.setVisible(true);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A valid rename waits for the rename callback; anything else closes the activity
        if (item.getItemId() == R.id.confirm) {
            String name = ((EditText) findViewById(R.id.modified_camera_name)).getText().toString();
            // Example: an empty field, or a tap before binding completes, fails this test, and the
            // activity finishes without renaming.
            if (!name.equals("") && mStreamManagerService != null && streamManagerServiceBound && mCamera != null) {
                mStreamManagerService.renameCamera(mCamera.getId(), name, this);
                // Returns without calling finish, so the activity stays open until
                // onCameraRenameSuccess closes it; this class handles no rename-failure callback,
                // so a failed rename leaves the screen open.
                return super.onOptionsItemSelected(item);
            }
        }
        finish();
        return super.onOptionsItemSelected(item);
    }

    private ServiceConnection mConnectionStream = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            BFStreamManagerService.LocalBinder binder = (BFStreamManagerService.LocalBinder)service;
            mStreamManagerService = binder.getService();
            streamManagerServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the service field keeps its old reference, so the confirm
            // check depends on the flag.
            streamManagerServiceBound = false;
        }
    };
}
