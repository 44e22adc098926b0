/*
 * Changes the account password after three local checks. The old password must match the one
 * cached in the user-info preferences, the new one must pass the login manager's format rule, and
 * it must be typed identically twice. The new password is hashed by BFLoginManager.SHA1, and the
 * hash is sent with the token from the launching intent. The plain new password is kept so the
 * result callback can write it to the preferences on success. The confirm item is disabled during
 * a request and re-enabled on any failed check, hashing failure or failed result.
 */
package co.lordaren.butterfleye;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class ChangePasswordActivity extends AppCompatActivity implements BFLoginCallback {

    /**
     * From the "token" extra; null when the intent has no extras.
     */
    private String mToken;
    private BFLoginManager mBFLoginManager;
    /**
     * Plain new password held until the result callback saves it.
     */
    private String mNewPassword;
    private MenuItem mItem;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mToken = extras.getString("token");
        }

        mBFLoginManager = new BFLoginManager(this);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null){
            actionBar.setTitle("");

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        menu.clear();
        inflater.inflate(R.menu.mainmenu, menu);
        MenuItem item = menu.findItem(R.id.confirm);
        item.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.confirm) {
            mItem = item;
            // Disabled first to stop repeat submits; each failed check below re-enables it before
            // returning.
            item.setEnabled(false);
            EditText oldPassword = findViewById(R.id.old_pasword);
            EditText password = findViewById(R.id.password);
            EditText passwordConfirm = findViewById(R.id.password_confirm);
            TextView warning = findViewById(R.id.warning);
            // Invisible first
            warning.setVisibility(View.INVISIBLE);

            // Defaults to an empty string, so with no cached password only an empty old-password
            // field passes the next check.
            String oldPasswordFromStorage = getSharedPreferences("butterfleye_user_info", Context.MODE_PRIVATE).getString("password", "");

            // Checks run in a fixed order (old password, then format, then match), and only the
            // first failing check is shown.
            if (!oldPassword.getText().toString().equals(oldPasswordFromStorage)) {
                Log.e("ResetPasswordActivity", "Invalid old password");
                warning.setText("Invalid old password");
                warning.setVisibility(View.VISIBLE);
                item.setEnabled(true);
                return true;
            }

            if (!BFLoginManager.isPasswordValid(password.getText().toString())) {
                Log.e("ResetPasswordActivity", "Invalid password");
                warning.setText("New password format is invalid");
                warning.setVisibility(View.VISIBLE);
                item.setEnabled(true);
                return true;
            }

            // Exact comparison, so any difference in case or spacing between the two fields
            // rejects the change.
            if (!password.getText().toString().equals(passwordConfirm.getText().toString())) {
                Log.e("ResetPasswordActivity", "Passwords do not match");
                warning.setText("New passwords do not match");
                warning.setVisibility(View.VISIBLE);
                item.setEnabled(true);
                return true;
            }

            // Stays empty if hashing throws; the empty value is how the code below detects that
            // failure.
            String passwordHash = "";
            try {
                passwordHash = BFLoginManager.SHA1(password.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On a hashing failure the item is re-enabled but no warning is shown.
            if (!passwordHash.equals("")) {
                mBFLoginManager.changePassword(mToken, passwordHash);
                // Set right after the request is issued; the callback reads it only on success.
                mNewPassword = password.getText().toString();
            } else {
                item.setEnabled(true);
            }
        } else {
            // Any other item, including the up arrow, closes the screen without changing anything.
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBFLoginManager != null) {
            // Cancels the manager's outstanding requests when the screen is destroyed.
            mBFLoginManager.cancelAllRequest();
        }
    }

    @Override
    public void onChangePasswordResultReceived(boolean isSuccess){
        TextView warning = findViewById(R.id.warning);
        if (isSuccess) {
            SharedPreferences settings = getSharedPreferences("butterfleye_user_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Caches the new password so the next old-password check on this screen compares
            // against it; the screen finishes without setResult, so the caller gets the default
            // canceled result.
            editor.putString("password", mNewPassword);
            editor.apply();
            finish();
        } else {
            // Re-enables the saved confirm item so the user can retry.
            mItem.setEnabled(true);
            warning.setText("Changing password failed. Please check your internet connection.");
            warning.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the change-password result is handled here; the other login callbacks are empty.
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

}
