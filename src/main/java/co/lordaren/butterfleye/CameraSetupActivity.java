/*
 * Keeps a setup screen open until about 30 seconds after the camera connected, then returns
 * RESULT_OK to the caller and closes. The connection time arrives as an extra. The remaining wait
 * is computed once in onCreate and scheduled on a handler, and onDestroy clears that handler so
 * the delayed finish does not run after the screen is destroyed.
 */
package co.lordaren.butterfleye;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import java.util.Date;

public class CameraSetupActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before the screen closes; it stays 5000 when the intent has no extras.
     */
    private long mCameraConnectedDate = 5000;
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_setup);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            long cameraConnectedDatePar = extras.getLong("camera_connected_time", 5000);
            Date currentTime = new Date();
            // Remaining wait is 30000 ms minus the time elapsed since connection, with a floor of
            // 5000 ms. Example: connected 12000 ms ago gives 18000; connected 27000 ms ago gives
            // 3000, which is raised to 5000. If the extra is missing, its default of 5000 is read
            // as an epoch time, so the elapsed value is huge and the delay clamps to 5000.
            long time = 30000 - (currentTime.getTime() - cameraConnectedDatePar);
            mCameraConnectedDate = time < 5000 ? 5000 : time;
        }

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icn_close);


        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }, mCameraConnectedDate);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending runnable so setResult and finish are not called on a destroyed
        // activity.
        mHandler.removeCallbacksAndMessages(null);
    }

}
