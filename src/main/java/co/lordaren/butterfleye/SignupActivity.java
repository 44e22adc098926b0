/*
 * Creates an account for an email passed in the starting intent, then logs into it. The email
 * field is filled from the "email" extra and locked. The signup button checks the password format
 * and confirmation, sends a SHA1 hash through BFLoginManager and disables itself. onSignupSuccess
 * saves the plain email and password in the user-info preferences and logs in, and onLoginSuccess
 * opens MainActivity with the cameras, token and device id.
 */
package co.lordaren.butterfleye;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Only the signup and login callbacks act here; every other BFLoginCallback method has an empty
 * body.
 */
public class SignupActivity extends AppCompatActivity implements BFLoginCallback {

    private SignupActivity self = this;
    private BFLoginManager mLoginManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        mLoginManager = new BFLoginManager(this);
        
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }

        final TextView signupTextView = findViewById(R.id.signup);
        final EditText emailEditText = findViewById(R.id.email);
        final EditText passwordEditText = findViewById(R.id.password);
        final EditText confirmEditText = findViewById(R.id.confirm_password);

        // Without extras, mEmailString stays null and the field stays empty; either way the email
        // cannot be edited on this screen.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mEmailString = bundle.getString("email");
            emailEditText.setText(mEmailString);
        }
        emailEditText.setClickable(false);
        emailEditText.setEnabled(false);

        signupTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The warning is hidden first, so a check that passes leaves no stale message.
                TextView warning = self.findViewById(R.id.warning);
                warning.setVisibility(View.INVISIBLE);
                // Kept in a field because onSignupSuccess saves this plain value and logs in with
                // it.
                mPasswordString = passwordEditText.getText().toString();

                if (!BFLoginManager.isPasswordValid(mPasswordString)) {
                    Log.e("SignupActivity", "Invalid password!");
                    warning.setText("Invalid password format");
                    warning.setVisibility(View.VISIBLE);
                } else if (!mPasswordString.equals(confirmEditText.getText().toString())) {
                    Log.e("SignupActivity", "Different password!");
                    warning.setText("Password must match");
                    warning.setVisibility(View.VISIBLE);
                } else {
                    // An exception from SHA1 leaves the hash empty, so no request is sent and the
                    // button stays enabled.
                    String passwordHash = "";
                    try {
                        passwordHash = BFLoginManager.SHA1(mPasswordString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!passwordHash.equals("")) {
                        mLoginManager.signup(mEmailString, passwordHash);
                        // Disabled until onSignupFail or onLoginFail re-enables it.
                        signupTextView.setEnabled(false);
                        signupTextView.setTextColor(ContextCompat.getColor(self, R.color.gray_light));
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the case where the activity is destroyed before the manager was
        // created.
        if (mLoginManager != null) mLoginManager.cancelAllRequest();
    }

    /**
     * Handle action bar button
     * @param item menu item
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true without calling super, so every menu item leads back to WelcomeActivity.
        Intent intent = new Intent(self, WelcomeActivity.class);
        startActivity(intent);
        finish();
        return true;
    }

    /*Disable back button*/
    @Override
    public void onBackPressed() {
    }

    /*Receive callback from loginmanager*/
    @Override
    public void onLoginSuccess(String token, String deviceId, ArrayList<BFCamera> cameras) {
        Log.v("SignupActivity", "Login successful");
        Intent intent = new Intent(self, MainActivity.class);
        intent.putParcelableArrayListExtra("cameras", cameras);
        intent.putExtra("token", token);
        intent.putExtra("deviceId", deviceId);
        startActivity(intent);
        // Requests are cancelled after MainActivity is started and before this screen finishes.
        mLoginManager.cancelAllRequest();
        finish();
    }

    /*Receive callback from loginmanager*/
    @Override
    public void onLoginFail() {
        // A login failure after a successful signup shows the same warning as a signup failure and
        // re-enables the signup button.
        Log.v("SignupActivity", "Login failed");
        TextView warning = self.findViewById(R.id.warning);
        warning.setVisibility(View.INVISIBLE);
        warning.setText("Sign up failed, pleases check internet connection.");
        warning.setVisibility(View.VISIBLE);

        TextView signupTextView = findViewById(R.id.signup);
        signupTextView.setEnabled(true);
        signupTextView.setTextColor(ContextCompat.getColor(self, R.color.orange_light));
    }

    /*Receive result from LoginManager*/
    @Override
    public void onSignupSuccess() {
        Log.v("SignupActivity", "Signup successful");

        // remember and user_logged_out are both set to false before the automatic login below.
        SharedPreferences userInfos = getSharedPreferences("butterfleye_user_info", MODE_PRIVATE);
        SharedPreferences.Editor editor = userInfos.edit();
        editor.putString("email", mEmailString);
        editor.putString("password", mPasswordString);
        editor.putBoolean("remember", false);
        editor.putBoolean("user_logged_out", false);
        editor.apply();

        //log in with the new account
        mLoginManager.login(mEmailString, mPasswordString, getText(R.string.app_version).toString());
    }

    /*Receive result from LoginManager*/
    @Override
    public void onSignupFail() {
        // The warning is reset and shown again, and the button gets back its enabled colour, so
        // the user can retry with the same password.
        Log.e("SignupActivity", "Signup failed");
        TextView warning = self.findViewById(R.id.warning);
        warning.setVisibility(View.INVISIBLE);
        warning.setText("Sign up failed, pleases check internet connection.");
        warning.setVisibility(View.VISIBLE);

        TextView signupTextView = findViewById(R.id.signup);
        signupTextView.setEnabled(true);
        signupTextView.setTextColor(ContextCompat.getColor(self, R.color.orange_light));
    }

    @Override
    public void onSendResetSuccess() {

    }

    @Override
    public void onSendResetFail() {

    }

    @Override
    public void onResetSuccess() {

    }

    @Override
    public void onResetFail() {

    }

    @Override
    public void onEmailAuthenticationSuccess() {

    }

    @Override
    public void onEmailAuthenticationFail() {

    }

    @Override
    public void onTokenAuthenticationSuccess() {

    }

    @Override
    public void onTokenAuthenticationFail() {

    }

    @Override
    public void onChangeEmailResultReceived(boolean success) {}

    @Override
    public void onChangeNameResultReceived(boolean success) {}

    @Override
    public void onChangePasswordResultReceived(boolean success) {}

    private String mEmailString;
    private String mPasswordString;
}
