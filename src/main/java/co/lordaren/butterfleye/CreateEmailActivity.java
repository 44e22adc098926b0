/*
 * First step of account creation: the user enters an email, which is format-checked and sent to
 * the login manager for authentication. While the request is outstanding, the send link is
 * disabled and grayed. A failure shows a warning and restores the link, while a success opens the
 * token screen with the email and closes this one. Back and every toolbar item start the welcome
 * screen and finish this one.
 */
package co.lordaren.butterfleye;

import android.content.Intent;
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

public class CreateEmailActivity extends AppCompatActivity implements BFLoginCallback {

    /**
     * Reference to the activity for use inside the click listener, where this would mean the
     * listener.
     */
    private CreateEmailActivity self = this;
    /**
     * Email last submitted, kept so the success callback can pass it to the token screen.
     */
    private String mEmailString;
    private BFLoginManager mLoginManager;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_email);

        mLoginManager = new BFLoginManager(this);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null){
            actionBar.setTitle("");

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }

        final TextView sendVerificationLink = findViewById(R.id.send_verification_link);
        final EditText emailField = findViewById(R.id.email);
        sendVerificationLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView warning = self.findViewById(R.id.warning);
                warning.setVisibility(View.INVISIBLE);

                // Read at click time, so the email passed forward is whatever the field held at
                // the last send.
                mEmailString = emailField.getText().toString();

                // An invalid format stops here with the link still enabled, and no request is
                // sent.
                if (!BFLoginManager.isEmailValid(mEmailString)) {
                    warning.setText("Invalid email format");
                    warning.setVisibility(View.VISIBLE);
                    Log.e("CreateEmailActivity", "Invalid email!");
                    return;
                }

                mLoginManager.authenticateEmail(mEmailString);
                // Disabled and grayed after sending to prevent a second request;
                // onEmailAuthenticationFail restores it.
                sendVerificationLink.setEnabled(false);
                sendVerificationLink.setTextColor(ContextCompat.getColor(self, R.color.gray_light));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the manager's outstanding requests when the activity is destroyed.
        if (mLoginManager != null) {
            mLoginManager.cancelAllRequest();
        }
    }

    @Override
    public void onBackPressed(){
        // Starts the welcome screen explicitly and finishes, instead of the default back
        // behaviour.
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);  // Go back to welcome activity
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The item id is not checked, so every menu item, including the up arrow, takes the same
        // route as back.
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);  // Go back to welcome activity
        finish();
        return true;
    }

    @Override
    public void onEmailAuthenticationSuccess() {
        Log.v("CreateEmailActivity", "Email Authentication successful");
        Intent intent = new Intent(this, CreateTokenActivity.class);
        // The email goes forward under the "email" key for the token step.
        intent.putExtra("email", mEmailString);
        startActivity(intent);  // Go to token creation activity
        // Cancels any other pending requests before this screen finishes.
        mLoginManager.cancelAllRequest();
        finish();
    }

    @Override
    public void onEmailAuthenticationFail() {
        Log.v("CreateEmailActivity", "Email Authentication failed");
        TextView warning = self.findViewById(R.id.warning);
        warning.setVisibility(View.INVISIBLE);
        warning.setText("Email already exists, please enter another email or contact info@vendor.example for assistance.");
        warning.setVisibility(View.VISIBLE);

        // Restores the link's enabled state and orange color so the user can try another address.
        TextView vLink = findViewById(R.id.send_verification_link);
        vLink.setEnabled(true);
        vLink.setTextColor(ContextCompat.getColor(self, R.color.orange_light));
    }

    /**
     * Only the email-authentication results are handled here; the remaining callbacks are empty.
     */
    @Override
    public void onSignupSuccess() {

    }

    @Override
    public void onSignupFail() {

    }

    @Override
    public void onLoginSuccess(String token, String resetEmail, ArrayList<BFCamera> cameraList) {

    }

    @Override
    public void onLoginFail() {

    }

    @Override
    public void onTokenAuthenticationSuccess() {

    }

    @Override
    public void onTokenAuthenticationFail() {

    }

    @Override
    public void onResetSuccess() {

    }

    @Override
    public void onResetFail() {

    }

    @Override
    public void onSendResetSuccess() {

    }

    @Override
    public void onSendResetFail() {

    }

    @Override
    public void onChangeNameResultReceived(boolean isSuccess) {

    }

    @Override
    public void onChangeEmailResultReceived(boolean isSuccess) {

    }

    @Override
    public void onChangePasswordResultReceived(boolean isSuccess) {

    }

}
