/*
 * Screen for choosing which feed event types, and optionally a date filter, to show, returning the
 * choice to the caller as an activity result. The intent extras give a comma-separated list of
 * enabled event ids plus subscription, date status and date value, which seed a fixed list of
 * filter rows and EventFilterArrayAdapter. The adapter calls back onSelectAllTapped, and the
 * confirm menu item collects the enabled ids, sorted, plus the date filter if it is switched on.
 * Any menu selection finishes the screen, but only confirm sets RESULT_OK.
 */
package co.lordaren.butterfleye;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

public class EventFilterActivity extends AppCompatActivity implements EventFilterArrayAdapter.EventFilterInterface {

    private ArrayList<FeedEventFilterItem> mItems;
    private EventFilterArrayAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_filter);
        // Init toolbar
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icn_close);

        // Retrieve data
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras; every value here is read from them.
        String events = bundle.getString("events");
        String subscription = bundle.getString("subscription");
        boolean status = bundle.getBoolean("status", false);
        long filter = bundle.getLong("filter", 0);
        ArrayList<Integer> enabledEvents = new ArrayList<>();
        // Entries that are not integers are skipped, so "21,abc,33" yields [21, 33]; entries are
        // not trimmed, so " 33" is skipped too.
        if (events != null && !events.equals("")) {
            String[] tempStrings = events.split(",");
            for (String string : tempStrings) {
                try {
                    enabledEvents.add(Integer.parseInt(string));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        ListView filterList = findViewById(R.id.event_filter_listview);
        mItems = new ArrayList<>();
        // The first and last rows share id -1, so both are marked enabled only when the incoming
        // list contains -1, and onSelectAllTapped leaves both alone.
        mItems.add(new FeedEventFilterItem(-1, "Show All Events", true));
        mItems.add(new FeedEventFilterItem(33, "Face was detected", true));
        mItems.add(new FeedEventFilterItem(34, "Pet was detected", true));
        mItems.add(new FeedEventFilterItem(21, "Motion was detected", true));
        mItems.add(new FeedEventFilterItem(25, "Loud noise was detected", true));
        mItems.add(new FeedEventFilterItem(27, "The camera was moved", true));
        mItems.add(new FeedEventFilterItem(30, "Live stream was initiated", true));
        mItems.add(new FeedEventFilterItem(42, "Entered Vicinity", true));
        mItems.add(new FeedEventFilterItem(43, "Exited Vicinity", true));
        mItems.add(new FeedEventFilterItem(35, "Known Person was detected", true));
        mItems.add(new FeedEventFilterItem(44, "Unknown Person was detected", true));
        mItems.add(new FeedEventFilterItem(-1, "Place Holder", true));

        // Overrides the true passed to every constructor, so a row is checked only if its id came
        // in the extras; with "21,33" only the motion and face rows are enabled.
        for (FeedEventFilterItem item : mItems) {
            item.isEnabled = enabledEvents.contains(item.eventType);
        }

        mAdapter = new EventFilterArrayAdapter(this, mItems, subscription, filter, status, this);
        filterList.setAdapter(mAdapter);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        // The menu is cleared and re-inflated on every prepare, and the confirm item is switched
        // visible.
        menu.findItem(R.id.confirm).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.confirm) {
            Intent startIntent = new Intent();
            ArrayList<Integer> events = new ArrayList<>();
            // Collects the ids of checked rows; sorting makes the result independent of row order,
            // so motion (21) comes before face (33).
            for (FeedEventFilterItem filterItem : mItems) {
                if (filterItem.isEnabled)
                    events.add(filterItem.eventType);
            }
            Collections.sort(events);
            // Put events selected to intent
            startIntent.putIntegerArrayListExtra("events", events);
            // Put time filter to intent
            boolean dateEnabled = mAdapter.getFilterStatus();
            // Status and filter are added only when the date filter is on, so the caller gets no
            // status or filter extras when it is off.
            if(dateEnabled) {
                startIntent.putExtra("status", dateEnabled);
                startIntent.putExtra("filter", mAdapter.getFilterDate());
            }
            setResult(RESULT_OK, startIntent);
            Log.v("EventFilterActivity", "Return result: " + events.toString());
        }

        // Reached for every item, so the close arrow also ends the screen, without setting a
        // result.
        finish();
        return super.onOptionsItemSelected(item);
    }

    // ============================== EFA implements EFAI ==============================
    @Override
    public void onSelectAllTapped() {
        // length is size - 1 so the loop stops before the final placeholder row; with 12 rows it
        // enables indexes 1 to 10, leaving the first and last rows unchanged.
        int length = mItems.size() - 1;
        for (int idx = 1; idx < length; idx++) {
            mItems.get(idx).isEnabled = true;
        }
        // Redraws the list so the newly checked rows appear.
        mAdapter.notifyDataSetChanged();
    }
}
