/*
 * Shows a looping welcome video with buttons for sign-in, sign-up and an online shop, unless the
 * stored login flag says the user is still signed in, in which case it goes straight to
 * LoginActivity. A stored preference holds the API base URL, and a dialog can edit it; a hidden
 * tap area toggles the URL label. onStart and onStop start and stop the video, and onBackPressed
 * asks for a second back press within two seconds before leaving.
 */
package co.lordaren.butterfleye;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Anonymous listeners use this as their Intent context, because inside them plain this refers
     * to the listener.
     */
    private WelcomeActivity self = this;
    /**
     * True for the 2000 ms after a first back press; a second press in that window exits.
     */
    private boolean mBackPressedOnce = false;
    private static final String[] APP_URLS = {"https://app.vendor.example:5000/",
            "https://stage.vendor.example:5000/",
            "https://dev.vendor.example:5000/"};
    private int index = 0;
    /**
     * Counts ACTION_DOWN touches on the URL area; the label only toggles on every even count.
     */
    private int tapCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        SharedPreferences user = getSharedPreferences("butterfleye_user_info", Context.MODE_PRIVATE);
        // A missing flag reads as logged out, so a first launch falls into the welcome branch.
        boolean logout = user.getBoolean("user_logged_out", true);
        Log.v("WelcomeActivity", "user logged out? "+logout);
        // When still logged in, LoginActivity opens and this screen finishes so Back cannot return
        // to it; none of the listeners below are attached on that path.
        if (!logout) {
            Intent intent = new Intent(self, LoginActivity.class);
            startActivity(intent);
            finish();
        } else {

            //Play background video
            String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.welcome;
            VideoView mVideoView = findViewById(R.id.welcome_video);
            mVideoView.setVideoURI(Uri.parse(uriPath));
            // Looping is set in the prepared callback because that is where the MediaPlayer behind
            // the VideoView is handed over.
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.setLooping(true);
                }
            });

            TextView signUp = findViewById(R.id.signup);
            TextView signIn = findViewById(R.id.signin);
            TextView purchase = findViewById(R.id.purchase);

            // Both sign-in and sign-up finish this activity, so the welcome screen is left out of
            // the back stack.
            signIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(self, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            });

            signUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(self, CreateEmailActivity.class);
                    startActivity(intent);
                    finish();
                }
            });

            purchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.vendor.example/collections/all"));
                    // resolveActivity is null when no installed app can open the link; the click
                    // then does nothing instead of throwing ActivityNotFoundException.
                    if (browserIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(browserIntent);
                    }
                }
            });


            //Configure url

            final TextView appUrl = findViewById(R.id.app_url);
            final View urlView = findViewById(R.id.url_view);
            final SharedPreferences pref = getSharedPreferences("app_url", MODE_PRIVATE);
            appUrl.setText(pref.getString("app_url", getString(R.string.api_base_url)));

            // The stored value shown just above is overwritten by the resource default, and the
            // next steps save that back. On each creation the stored URL therefore becomes
            // api_base_url until the dialog changes it.
            appUrl.setText(getString(R.string.api_base_url));
            urlView.setVisibility(View.GONE);
            pref.edit().putString("app_url", appUrl.getText().toString()).apply();
            appUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
                    final EditText input = new EditText(WelcomeActivity.this);
                    input.setMaxLines(1);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The dialog is prefilled with whatever is currently stored, falling back to
                    // the resource default.
                    input.setText(pref.getString("app_url", getString(R.string.api_base_url)));
                    builder.setView(input);
                    builder.setMessage("Enter a valid URL")
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The input is only trimmed before it is shown and stored;
                                    // nothing checks that it is a URL.
                                    String text =input.getText().toString().trim();
                                    appUrl.setText(text);
                                    pref.edit().putString("app_url", appUrl.getText().toString()).apply();
                                }
                            })
                            .show();


                }
            });

            urlView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only touch-downs count. For example, tap 1 does nothing, tap 2 hides the
                    // label, tap 3 does nothing and tap 4 shows it again. Returning true consumes
                    // the whole gesture.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        tapCount++;
                        if (tapCount%2==0) {
                            if (appUrl.getVisibility()==View.VISIBLE) {
                                appUrl.setVisibility(View.GONE);
                            } else {
                                appUrl.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    return true;
                }
            });
        }
    }

    @Override
    protected void onStart () {
        super.onStart();
        VideoView videoView = findViewById(R.id.welcome_video);
        // onStart runs after onCreate and again on each return to the foreground, so playback
        // resumes whenever the screen becomes visible.
        videoView.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        VideoView mVideoView = findViewById(R.id.welcome_video);
        // stopPlayback runs only if the video is playing when the activity leaves the screen.
        if (mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
        }
    }

    @Override
    public void onBackPressed() {
        if (mBackPressedOnce) {
            super.onBackPressed();
            return;
        }

        // The first press only arms the flag and shows a hint; the Handler clears the flag after
        // 2000 ms, so a later press starts over.
        this.mBackPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mBackPressedOnce = false;
            }
        }, 2000);
    }
}
