/*
 * Second step of signup: takes an emailed access token for the address passed in the "email"
 * extra, checks its format locally, and asks BFLoginManager to authenticate it, with a link to
 * resend the verification email. The activity hands itself to BFLoginManager and implements
 * BFLoginCallback, but of the callbacks only the email and token authentication results change the
 * screen; the rest are empty. Each button is disabled and grayed when its request goes out, and
 * only the matching failure callback turns it back on in orange. Token success moves on to
 * SignupActivity with the same email, while back and the toolbar up arrow return to
 * CreateEmailActivity.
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

public class CreateTokenActivity extends AppCompatActivity implements BFLoginCallback {

    /**
     * Lets the anonymous click listeners below reach the activity for findViewById and color
     * lookups.
     */
    private CreateTokenActivity self = this;
    private BFLoginManager mLoginManager;
    private String mEmailString;
    private String mTokenString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_token);
        // Created before the listeners that use it; onDestroy and token success both call
        // cancelAllRequest on it.
        mLoginManager = new BFLoginManager(this);
        // init toolbar
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }

        // Retrieve email
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Stays null when the intent has no extras; it is passed as-is to both authentication
            // calls and shown in the resend message.
            mEmailString = bundle.getString("email");
        }

        final TextView submit = findViewById(R.id.submit_token);
        final TextView resendVerificationLink = findViewById(R.id.resend_verification_link);
        final EditText token = findViewById(R.id.validation_access_token);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView warning = self.findViewById(R.id.warning);
                // Reset warning
                warning.setVisibility(View.INVISIBLE);

                mTokenString = token.getText().toString();

                // Only tokens that pass the local format check reach the manager; a failing one
                // leaves submit enabled so the user can retry at once.
                if (!BFLoginManager.isTokenValid(mTokenString)) {
                    warning.setText("Invalid token, please try again or contact support@company.example for assistance.");
                    warning.setVisibility(View.VISIBLE);
                    Log.e("CreateTokenActivity", "Invalid token!");
                }
                else {
                    mLoginManager.authenticateToken(mEmailString, mTokenString);
                    // Disabling here blocks a second submission while one is pending;
                    // onTokenAuthenticationFail is what turns the button back on.
                    submit.setEnabled(false);
                    submit.setTextColor(ContextCompat.getColor(self, R.color.gray_light));
                }
            }
        });

        resendVerificationLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView warning = self.findViewById(R.id.warning);
                // Reset warning
                warning.setVisibility(View.INVISIBLE);

                // The confirmation is shown before the request is even sent;
                // onEmailAuthenticationFail replaces it with an error if sending fails.
                warning.setText("Verification link has been sent. Please check your email " + mEmailString);
                warning.setVisibility(View.VISIBLE);
                Log.e("CreateTokenActivity", "Resent Verification Link!");

                mLoginManager.authenticateEmail(mEmailString);
                // Stays disabled after a successful resend; only onEmailAuthenticationFail
                // re-enables it.
                resendVerificationLink.setEnabled(false);
                resendVerificationLink.setTextColor(ContextCompat.getColor(self, R.color.gray_light));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending requests are cancelled when the screen goes away; the check covers a manager
        // that was never created.
        if (mLoginManager != null)
            mLoginManager.cancelAllRequest();
    }

    @Override
    public void onBackPressed() {
        // Back always starts a fresh CreateEmailActivity and finishes this one, rather than
        // popping the back stack.
        Intent intent = new Intent(this, CreateEmailActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, here the up arrow, leads back to CreateEmailActivity; returning true
        // marks the selection handled.
        Intent intent = new Intent(this, CreateEmailActivity.class);
        startActivity(intent);
        finish();
        return true;
    }

    // ============================== BF LOGIN MANAGER IMPLEMENTATION ==============================

    @Override
    public void onLoginSuccess(String token, String customerId, ArrayList<BFCamera> cameras) {
    }
    @Override
    public void onLoginFail() {
    }
    @Override
    public void onSignupSuccess() {
    }
    @Override
    public void onSignupFail() {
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

    /**
     * Shows the same confirmation the resend tap already set, and leaves the resend link disabled.
     */
    @Override
    public void onEmailAuthenticationSuccess() {
        TextView warning = self.findViewById(R.id.warning);
        // Reset warning
        warning.setVisibility(View.INVISIBLE);

        warning.setText("Verification link has been sent. Please check your email " + mEmailString);
        warning.setVisibility(View.VISIBLE);
        Log.e("CreateTokenActivity", "Resent Verification Link!");
    }

    @Override
    public void onEmailAuthenticationFail() {
        TextView warning = self.findViewById(R.id.warning);
        // Reset warning
        warning.setVisibility(View.INVISIBLE);

        warning.setText("Unable to send verification link, please check your internet connection or contact support@company.example for assistance.");
        warning.setVisibility(View.VISIBLE);
        Log.e("CreateTokenActivity", "Failed to Send Verification Link!");

        // Restoring the enabled orange state undoes the gray disable from the resend tap so the
        // user can try again.
        TextView resendVerificationLink = findViewById(R.id.resend_verification_link);
        resendVerificationLink.setEnabled(true);
        resendVerificationLink.setTextColor(ContextCompat.getColor(self, R.color.orange_light));
    }

    @Override
    public void onTokenAuthenticationSuccess() {
        Log.v("CreateTokenActivity", "Token Authentication successful");
        // The email goes out under the same "email" key this activity reads, so the next screen
        // receives the verified address.
        Intent intent = new Intent(this, SignupActivity.class);
        intent.putExtra("email", mEmailString);
        startActivity(intent);
        // Remaining requests are cancelled before finishing; onDestroy will call cancelAllRequest
        // again afterwards.
        mLoginManager.cancelAllRequest();
        finish();
    }

    @Override
    public void onTokenAuthenticationFail() {
        Log.v("CreateTokenActivity", "Token Authentication failed");
        TextView warning = self.findViewById(R.id.warning);
        // Reset warning
        warning.setVisibility(View.INVISIBLE);

        warning.setText("Could not authenticate token, please try again or contact support@company.example for assistance.");
        warning.setVisibility(View.VISIBLE);
        // Undoes the disable from the submit tap so another token can be tried.
        TextView submit = findViewById(R.id.submit_token);
        submit.setEnabled(true);
        submit.setTextColor(ContextCompat.getColor(self, R.color.orange_light));
    }

    @Override
    public void onChangeNameResultReceived(boolean result) {
    }
    @Override
    public void onChangeEmailResultReceived(boolean result) {
    }
    @Override
    public void onChangePasswordResultReceived(boolean result) {
    }
}
