/*
 * Shows the subscription terms under a toolbar titled "Subscription terms", and any toolbar
 * action, including its back arrow, closes the screen.
 */
package co.lordaren.butterfleye;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * The subscription terms, with a toolbar back to the plans.
 */
public class SubscriptionTermsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_terms);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar may return null, so the title and back arrow are set only when an
        // action bar exists.
        if (actionBar != null) {
            actionBar.setTitle("Subscription terms");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selected item ends the activity, not only the home arrow, so any menu item added
        // to this screen would also close it.
        finish();
        return true;
    }
}
