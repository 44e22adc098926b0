package co.lordaren.butterfleye;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class LoginActivity extends AppCompatActivity implements BFLoginCallback {

    private TextView mLoginError;
    private FrameLayout mLogo;
    private LinearLayout mLoginLayout;
    private boolean mIsNotification = false;
    protected BFLoginManager mBFLoginManager;
    private Toolbar mToolbar;
    private Bundle mBundle;
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final Bundle data = getIntent().getExtras();
        boolean restart = false;
        if (data != null) {
            restart = data.getBoolean("restart");
            mIsNotification = data.getBoolean("is_notification");
            if (mIsNotification)
                mBundle = data;
        }

        mBFLoginManager = new BFLoginManager(LoginActivity.this);

        // Set up the toolbar.
        mToolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(mToolbar);

        // Configure the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }

        // Get an instance of TextView of sign in button.
        TextView signInButton = findViewById(R.id.signin);

        // Get an instance of EditText field for inputting email address.
        final EditText email = findViewById(R.id.email);

        // Get an instance of EditText field for inputting password.
        final EditText password = findViewById(R.id.password);

        // Get an instance of the LinearLayout that holds views of form, we hide this to transit to login progress
        mLoginLayout = findViewById(R.id.login_linearview);

        // Get an instance of the FrameLayout that holds views the logo, so we can reveal this when showing progress
        mLogo = findViewById(R.id.butterfleye_logo);

        // Get an instance of the TextView for displaying warning message when invalid credentials entered
        mLoginError = findViewById(R.id.login_error);

        // Default layout to view, i.e. the LinearLayout for the form, hide error message here.
        mLoginLayout.setVisibility(View.VISIBLE);
        mLoginError.setVisibility(View.INVISIBLE);

        // Remember password checkbox.
        final CheckBox remember = findViewById(R.id.remember_password);

        final SharedPreferences loginInfo = getSharedPreferences("butterfleye_user_info", Context.MODE_PRIVATE);
        final String email_tmp = loginInfo.getString("email", "");
        final String password_tmp = loginInfo.getString("password", "");
        boolean remember_tmp = loginInfo.getBoolean("remember", false);
        boolean user_logged_out = loginInfo.getBoolean("user_logged_out", true);

        remember.setChecked(remember_tmp);
        if (!email_tmp.equals(""))
            email.setText(email_tmp);
        if (remember.isChecked() && !password_tmp.equals(""))
            password.setText(password_tmp);

        signInButton.setOnClickListener(new View.OnClickListener() {
            // Sign in button clicked
            public void onClick(View v) {
                SharedPreferences.Editor editor = loginInfo.edit();

                String email_tmp = email.getText().toString();
                String password_tmp = password.getText().toString();

                editor.putString("email", email_tmp).putString("password", password_tmp);
                editor.putBoolean("remember", remember.isChecked()).putBoolean("user_logged_out", false);
                editor.apply();

                // Hide the virtual keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null)
                    imm.hideSoftInputFromWindow(mLoginLayout.getWindowToken(), 0);

                // Make the login API call
                mBFLoginManager.login(email.getText().toString(),
                                      password.getText().toString(),
                                      getText(R.string.app_version).toString());

                // Hide the entire LinearLayout holding the email and password form
                mLoginLayout.setVisibility(View.GONE);

                // Show the Butterfleye logo
                mLogo.setVisibility(View.VISIBLE);

                // We want the error messages to be hidden by default, we'll show it when login failed with wrong credentials
                mLoginError.setVisibility(View.INVISIBLE);

                // Hide the toolbar for a minimalist UI while login is in progress
                mToolbar.setVisibility(View.GONE);
            }
        });

        TextView forgetPasswordButton = findViewById(R.id.forget_password);

        forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch the ResetPasswordActivity
                Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                startActivity(intent);
                finish();
            }
        });

        if (restart || !user_logged_out) {
            // Log in automatically with the stored credentials when restarted or if the user has not
            // manually logged out in a previous session
            SharedPreferences.Editor editor = loginInfo.edit();
            editor.putBoolean("user_logged_out", false);
            editor.apply();

            // Hide the virtual keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mLoginLayout.getWindowToken(), 0);

            // Wait a bit and then make the login API call
            mHandler.postDelayed(new Runnable() {
                                          public void run() {
                                              mBFLoginManager.login(email_tmp, password_tmp, getText(R.string.app_version).toString());
                                          }
                                      },
                    500
            );

            // Hide the entire LinearLayout holding the email and password form
            mLoginLayout.setVisibility(View.GONE);

            // Show the Butterfleye logo
            mLogo.setVisibility(View.VISIBLE);

            // We want the error messages to be hidden by default, we'll show it when login failed with wrong credentials
            mLoginError.setVisibility(View.INVISIBLE);

            // Hide the toolbar for a minimalist UI while login is in progress
            mToolbar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        mBFLoginManager.cancelAllRequest();
        Log.v("LoginActivity","On Destroy");
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(LoginActivity.this, WelcomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up button pressed, go back to the WelcomeActivity
        Intent intent = new Intent(LoginActivity.this, WelcomeActivity.class);
        startActivity(intent);
        finish();
        return true;
    }

    @Override
    public void onChangeEmailResultReceived(boolean success)
    {

    }

    @Override
    public void onChangeNameResultReceived(boolean success)
    {

    }

    @Override
    public void onChangePasswordResultReceived(boolean success)
    {

    }

    @Override
    public void onEmailAuthenticationFail() {

    }

    @Override
    public void onEmailAuthenticationSuccess()
    {

    }

    @Override
    public void onLoginSuccess(String token, String deviceId, ArrayList<BFCamera> cameras) {
        Log.v("Login Activity","Login successful");
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);

        if (mBundle != null) {
            // Forward the notification extras to the MainActivity
            intent.putExtras(mBundle);
            intent.putExtra("restart", false);
        }

        intent.putParcelableArrayListExtra("cameras", cameras);
        intent.putExtra("token",token);
        intent.putExtra("deviceId",deviceId);
        intent.putExtra("registerGeofences", true); // Flag to indicate launch of main activity after successful login
        startActivity(intent);
        mBFLoginManager.cancelAllRequest();
        finish();
    }

    @Override
    public void onLoginFail() {
        SharedPreferences loginInfo = getSharedPreferences("butterfleye_user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginInfo.edit();
        editor.putBoolean("user_logged_out", true);
        editor.apply();

        // Show the toolbar again
        mToolbar.setVisibility(View.VISIBLE);

        // Show the actual login form for user to try out the credentials again if needed
        mLoginLayout.setVisibility(View.VISIBLE);

        // Hide the butterfleye logo
        mLogo.setVisibility(View.GONE);

        // And we want to show the error message that the credentials were in fact wrong since we tried to login.
        mLoginError.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTokenAuthenticationFail() {

    }

    @Override
    public void onTokenAuthenticationSuccess()
    {

    }

    @Override
    public void onSendResetFail() {

    }

    @Override
    public void onSendResetSuccess() {

    }

    @Override
    public void onResetFail() {

    }

    @Override
    public void onResetSuccess() {

    }

    @Override
    public void onSignupFail()
    {

    }

    @Override
    public void onSignupSuccess()
    {

    }
}
