/*
 * Runs a two-step password reset. The user first requests a reset email; once BFLoginManager
 * reports onSendResetSuccess, the email section is hidden and the token form is enabled. The token
 * form validates its input, sends a SHA1 hash of the new password with the token, and keeps the
 * plain email and password in fields. onResetSuccess stores those in the user-info preferences and
 * logs in with them, and onLoginSuccess opens MainActivity with the cameras, token and device id.
 * Each failure callback re-enables the button that started the request and shows a warning.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Of the BFLoginCallback methods, only the send-reset, reset and login callbacks act here; all the
 * others have empty bodies.
 */
public class ResetPasswordActivity extends AppCompatActivity implements BFLoginCallback {

    private ResetPasswordActivity self = this;
    /**
     * Created with this activity as its callback target, so every result arrives in the callback
     * methods below.
     */
    private BFLoginManager mLoginManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        //setup login manager
        mLoginManager = new BFLoginManager(this);

        //setup toolbar
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }

        final TextView resetPassword = findViewById(R.id.reset_password);
        final EditText email = findViewById(R.id.email);
        final TextView warning = findViewById(R.id.warning);
        // The warning starts hidden, and the token layout starts disabled until the reset email
        // has been sent.
        warning.setVisibility(View.INVISIBLE);
        LinearLayout token = findViewById(R.id.reset_password_with_token_layout);
        token.setEnabled(false);

        //handle button
        resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String userEmail = email.getText().toString();
                // An invalid address stops here and leaves the button enabled for another try.
                if (!BFLoginManager.isEmailValid(userEmail)) {
                    warning.setText("Invalid email format");
                    warning.setVisibility(View.VISIBLE);
                    return;
                }
                mLoginManager.sendResetPasswordEmail(userEmail);
                // The button is disabled and greyed until onSendResetFail re-enables it; on
                // success the whole email section is hidden instead.
                resetPassword.setEnabled(false);
                resetPassword.setTextColor(ContextCompat.getColor(self, R.color.gray_light));
                warning.setVisibility(View.INVISIBLE);
            }
        });

        final TextView resetPasswordWithToken = findViewById(R.id.reset_password_with_token);
        // The token button stays disabled until onSendResetSuccess enables it.
        resetPasswordWithToken.setEnabled(false);
        final EditText tokenEditText = findViewById(R.id.reset_token);
        final EditText passwordEditText = findViewById(R.id.password);
        final EditText confirmEditText = findViewById(R.id.password_confirm);
        final TextView warningText = findViewById(R.id.warning_2);

        resetPasswordWithToken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order (token present, password format, passwords match), and
                // only the first failure is shown.
                if(tokenEditText.getText().toString().length() == 0) {
                    Log.e("ResetPasswordActivity", "Invalid token");
                    warningText.setText("Please enter a valid token");
                    warningText.setVisibility(View.VISIBLE);
                } else if (!BFLoginManager.isPasswordValid(passwordEditText.getText().toString())) {
                    Log.e("ResetPasswordActivity", "Invalid password");
                    warningText.setText("Invalid password format");
                    warningText.setVisibility(View.VISIBLE);
                } else if (!passwordEditText.getText().toString().equals(confirmEditText.getText().toString())) {
                    Log.e("ResetPasswordActivity", "Passwords do not match");
                    warningText.setText("New passwords do not match");
                    warningText.setVisibility(View.VISIBLE);
                } else {
                    // The email is taken from the first step's field, so that field must still
                    // hold the address the reset was sent to.
                    final String userEmail = email.getText().toString();
                    final String userPassword = passwordEditText.getText().toString();
                    String passwordHash = "";

                    // If hashing throws, the hash stays empty and nothing is sent, which leaves
                    // the button enabled.
                    try {
                        passwordHash = BFLoginManager.SHA1(userPassword);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!passwordHash.equals("")) {
                        mLoginManager.resetPasswordWithToken(userEmail, passwordHash, tokenEditText.getText().toString());
                        resetPasswordWithToken.setEnabled(false);
                        resetPasswordWithToken.setTextColor(ContextCompat.getColor(self, R.color.gray_light));
                        warningText.setVisibility(View.INVISIBLE);
                        // The plain values are kept for onResetSuccess, which stores them and logs
                        // in with them.
                        mEmail = userEmail;
                        mPassword = userPassword;
                    }
                }
            }
        });
    }

    /*Handle action bar button*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow, cancels pending requests and returns to
        // LoginActivity.
        mLoginManager.cancelAllRequest();
        Intent intent = new Intent(self, LoginActivity.class);
        startActivity(intent);
        finish();
        return super.onOptionsItemSelected(item);
    }

    /*Receive callback from loginmanager*/
    @Override
    public void onLoginSuccess(String token, String deviceId, ArrayList<BFCamera> cameras) {
        Log.v("ResetPasswordActivity", "Login successful");
        // Pending requests are cancelled before MainActivity starts and this screen finishes, so
        // later results do not reach a finished activity.
        mLoginManager.cancelAllRequest();

        Intent intent = new Intent(self, MainActivity.class);
        intent.putParcelableArrayListExtra("cameras", cameras);
        intent.putExtra("token", token);
        intent.putExtra("deviceId", deviceId);
        startActivity(intent);

        finish();
    }

    /*Receive callback from loginmanager*/
    @Override
    public void onLoginFail() {
        // Reached when the login after a successful reset fails. The token button is re-enabled,
        // so pressing it again sends a new reset.
        TextView resetPassword = findViewById(R.id.reset_password_with_token);
        resetPassword.setEnabled(true);
        resetPassword.setTextColor(ContextCompat.getColor(self, R.color.orange_light));
        TextView warning = findViewById(R.id.warning_2);
        warning.setText("Reset password failed, please check your internet connection.");
        warning.setVisibility(View.VISIBLE);
    }

    /*Receive result from LoginManager*/
    @Override
    public void onSendResetSuccess() {
        // Hides the email step and enables both the token layout and its button, which onCreate
        // disabled.
        LinearLayout email = findViewById(R.id.send_reset_email);
        email.setVisibility(View.GONE);
        LinearLayout token = findViewById(R.id.reset_password_with_token_layout);
        token.setEnabled(true);
        findViewById(R.id.reset_password_with_token).setEnabled(true);
    }

    /*Receive result from LoginManager*/
    @Override
    public void onSendResetFail() {
        TextView resetPassword = findViewById(R.id.reset_password);
        resetPassword.setEnabled(true);
        resetPassword.setTextColor(ContextCompat.getColor(self, R.color.orange_light));
        TextView warning = findViewById(R.id.warning);
        warning.setText("Reset password failed, please check your internet connection.");
        warning.setVisibility(View.VISIBLE);
    }

    /*Receive result from LoginManager*/
    @Override
    public void onResetSuccess() {
        Log.v("ResetPasswordActivity", "Reset password successful");

        // Stores the plain password with remember and user_logged_out both false, then logs in
        // with the same values kept when the token form was submitted.
        SharedPreferences userInfos = getSharedPreferences("butterfleye_user_info", MODE_PRIVATE);
        SharedPreferences.Editor editor = userInfos.edit();
        editor.putString("email", mEmail);
        editor.putString("password", mPassword);
        editor.putBoolean("remember", false);
        editor.putBoolean("user_logged_out", false);
        editor.apply();

        //log in with the new credentials
        mLoginManager.login(mEmail, mPassword, getText(R.string.app_version).toString());
    }

    /*Receive result from LoginManager*/
    @Override
    public void onResetFail() {
        // Re-enables the token button and shows the same message used for the other failures.
        TextView resetPassword = findViewById(R.id.reset_password_with_token);
        resetPassword.setEnabled(true);
        resetPassword.setTextColor(ContextCompat.getColor(self, R.color.orange_light));
        TextView warning = findViewById(R.id.warning_2);
        warning.setText("Reset password failed, please check your internet connection.");
        warning.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEmailAuthenticationSuccess() {}

    @Override
    public void onEmailAuthenticationFail() {}

    @Override
    public void onTokenAuthenticationSuccess() {}

    @Override
    public void onTokenAuthenticationFail() {}

    @Override
    public void onSignupSuccess() {

    }

    @Override
    public void onSignupFail() {

    }

    @Override
    public void onChangeEmailResultReceived(boolean success) {}

    @Override
    public void onChangeNameResultReceived(boolean success) {}

    @Override
    public void onChangePasswordResultReceived(boolean success) {}

    /*Overide to disable back button*/
    @Override
    public void onBackPressed() {
    }

    /*Destroy all resources*/
    @Override
    protected void onDestroy() {
        // Pending login-manager requests are cancelled whichever path closes the activity.
        super.onDestroy();
        mLoginManager.cancelAllRequest();
    }

    /*Email and password kept to log in after a successful reset*/
    private String mEmail = "";
    /**
     * Both fields stay empty until a token reset has been submitted with a successful hash.
     */
    private String mPassword = "";
}
