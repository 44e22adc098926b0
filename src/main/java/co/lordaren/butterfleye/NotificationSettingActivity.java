/*
 * Lets the user choose which detection types send notifications for one camera and set a daily
 * quiet-hours range, then pushes both to a bound BFStreamManagerService. onCreate reads the camera
 * id and stored schedule from the launching intent, turns the stored UTC times into local ones for
 * display, and binds the service. Once connected, the activity requests the current filter, and
 * onCameraNotificationFilterReceived checks the switches for the codes in a filter response.
 * Selecting any menu item collects the switch states and picked times, sends them, and finishes
 * the activity shortly after. fromHour/fromMin/toHour/toMin are shared by the pickers, the loaded
 * schedule and the save step, all in local time.
 */
package co.lordaren.butterfleye;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingActivity extends AppCompatActivity implements
BFCameraManageServiceCallback {

    /**
     * Null until onServiceConnected; it is used only when streamManagerServiceBound is also true.
     */
    private BFStreamManagerService mStreamManagerService;

    /**
     * Schedule hours (0–23) and minutes in device local time; -1 means not yet set, which the save
     * step rejects.
     */
    private int fromHour = -1, toHour = -1;
    private int fromMin = -1, toMin = -1;
    private String mCameraId = "";
    /**
     * Alias for the outer instance so anonymous listeners can pass this activity as a Context.
     */
    private NotificationSettingActivity self = this;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onDestroy; it guards both
     * the save and the unbind.
     */
    private boolean streamManagerServiceBound = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_setting);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }

        Intent i = getIntent();
        Bundle extras = i.getExtras();

        // Without extras nothing else is set up: no service binding and no listeners. Later, the
        // save and onDestroy skip the service because it was never bound.
        if (extras == null) return;

        mCameraId                   = extras.getString("camera_id", "");
        final boolean scheduleEnabled        = extras.getBoolean("notification_schedule_enabled", false);
        String fromTime             = extras.getString("notification_from_time", "");
        String toTime               = extras.getString("notification_to_time", "");
        final boolean isPremium              = extras.getBoolean("is_premium", false);

        // parse the stored schedule times
        if(scheduleEnabled) {

            // Stored times are HH:mm strings. An empty or malformed value throws ParseException
            // before any field is assigned, so all four fields stay -1.
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.getDefault());

            try {
                Date from   = fmt.parse(fromTime);
                Date to     = fmt.parse(toTime);

                fromHour    = from.getHours();
                fromMin     = from.getMinutes();

                toHour      = to.getHours();
                toMin       = to.getMinutes();

                // build today's dates at the stored times
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);

                // Placing the times on today's date lets the UTC reinterpretation below apply the
                // current day's offset, including daylight saving.
                Calendar fromCal = Calendar.getInstance();
                fromCal.set(year, month, day, fromHour, fromMin);

                Calendar toCal = Calendar.getInstance();
                toCal.set(year, month, day, toHour, toMin);

                // read the stored times as UTC and convert them to local time
                SimpleDateFormat iso8601Format = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

                String fromLocal= iso8601Format.format(fromCal.getTime());
                String toLocal  = iso8601Format.format(toCal.getTime());

                // Formatting in the default zone and reparsing the same text as UTC turns the
                // wall-clock value into a UTC instant. For example, on a UTC+2 device a stored
                // 08:00 becomes 08:00 UTC, which displays as 10:00 AM locally.
                iso8601Format = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));

                Date fromUtc = iso8601Format.parse(fromLocal);
                Date toUtc   = iso8601Format.parse(toLocal);

                SimpleDateFormat fmtDisplay = new SimpleDateFormat(
                        "hh:mm a", Locale.getDefault());
                fmtDisplay.setTimeZone(TimeZone.getDefault());

                fromTime    = fmtDisplay.format(fromUtc);
                toTime      = fmtDisplay.format(toUtc);

                // Date.getHours works in the default zone, so the fields now hold the local hour
                // (10 in the example), which the save step converts back to UTC.
                fromHour    = fromUtc.getHours();
                fromMin     = fromUtc.getMinutes();

                toHour      = toUtc.getHours();
                toMin       = toUtc.getMinutes();

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(this, BFStreamManagerService.class);
        bindService(intent, mConnectionStream, Context.BIND_AUTO_CREATE);

        Switch motion           = findViewById(R.id.motion);
        Switch face             = findViewById(R.id.face);
        Switch pet              = findViewById(R.id.pet);
        Switch move             = findViewById(R.id.move);
        Switch person           = findViewById(R.id.person);
        Switch noise            = findViewById(R.id.noise);
        Switch unknown_person   = findViewById(R.id.unknown_person);

        // Every detection switch starts off; the filter callback only turns switches on, so codes
        // absent from the response stay off.
        motion.setChecked(false);
        face.setChecked(false);
        pet.setChecked(false);
        move.setChecked(false);
        person.setChecked(false);
        noise.setChecked(false);
        unknown_person.setChecked(false);

        final boolean isPremiumFinal = isPremium;

        // The time-range row follows the stored schedule flag, while the schedule switch below
        // also requires premium.
        final LinearLayout timePicker = findViewById(R.id.time_picker);
        if(scheduleEnabled) {
            timePicker.setVisibility(View.VISIBLE);
        } else {
            timePicker.setVisibility(View.GONE);
        }

        final Button from = findViewById(R.id.time_picker_from);
        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar c = Calendar.getInstance();
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);

                // The dialog opens at the current time in 12-hour mode. On confirmation, the local
                // hour (0–23) and minute go into fromHour/fromMin, and the button shows them, for
                // example as 09:30 PM.
                TimePickerDialog timePickerDialog = new TimePickerDialog(self, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int h, int m) {
                        fromHour = h;
                        fromMin  = m;

                        // A Date for today at the picked time, used only to format the button
                        // label in the default zone.
                        Date tmp = new Date();
                        tmp.setHours(h);
                        tmp.setMinutes(m);

                        SimpleDateFormat fmt = new SimpleDateFormat(
                                "hh:mm a", Locale.getDefault());

                        fmt.setTimeZone(TimeZone.getDefault());
                        String d = fmt.format(tmp);

                        from.setText(d);
                    }
                }, hour, minute, false);
                TextView title = new TextView(self);
                title.setText("Camera notifications will be turned off from:");
                title.setPadding(0, 16, 0, 16);
                title.setGravity(Gravity.CENTER);
                timePickerDialog.setCustomTitle(title);
                timePickerDialog.show();
            }
        });

        final Button to = findViewById(R.id.time_picker_to);
        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();

                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);

                // Works like the from picker, but fills toHour/toMin and the to button.
                TimePickerDialog timePickerDialog = new TimePickerDialog(self, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int h, int m) {
                        toHour = h;
                        toMin  = m;

                        Date tmp = new Date();
                        tmp.setHours(h);
                        tmp.setMinutes(m);

                        SimpleDateFormat fmt = new SimpleDateFormat(
                                "hh:mm a", Locale.getDefault());

                        fmt.setTimeZone(TimeZone.getDefault());
                        String d = fmt.format(tmp);

                        to.setText(d);
                    }
                }, hour, minute, false);

                TextView title = new TextView(self);
                title.setText("Camera notifications will remain off until:");
                title.setPadding(0, 16, 0, 16);
                title.setGravity(Gravity.CENTER);
                timePickerDialog.setCustomTitle(title);
                timePickerDialog.show();
            }
        });

        if(scheduleEnabled) {
            from.setText(fromTime);
            to.setText(toTime);
        }

        Switch notify_schedule = findViewById(R.id.notification_schedule);

        // Shown on only when the stored flag is set and the user is premium. Turning it on without
        // premium shows the subscription dialog and flips the switch back off.
        notify_schedule.setChecked(scheduleEnabled && isPremium);
        notify_schedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch sw = (Switch)v;

                if (sw.isChecked()) {
                    if(isPremiumFinal) {
                        timePicker.setVisibility(View.VISIBLE);
                    } else {
                        new AlertDialog.Builder(self)
                        .setTitle("Subscription Required")
                        .setMessage("This feature requires a subscription. Please subscribe from the profile page.")
                        .setPositiveButton("Dismiss", null)
                        .show();
                        sw.setChecked(false);
                    }
                } else {
                    timePicker.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the home-up arrow set in onCreate, saves the settings. Each
        // switch adds its fixed numeric code to either enable or disable, so every code lands in
        // exactly one list; these codes must match those in onCameraNotificationFilterReceived.
        ArrayList<Integer> enable  = new ArrayList<>();
        ArrayList<Integer> disable = new ArrayList<>();

        Switch motion           = findViewById(R.id.motion);
        Switch face             = findViewById(R.id.face);
        Switch pet              = findViewById(R.id.pet);
        Switch move             = findViewById(R.id.move);
        Switch person           = findViewById(R.id.person);
        Switch unknown_person   = findViewById(R.id.unknown_person);
        Switch noise            = findViewById(R.id.noise);
        Switch notification_schedule = findViewById(R.id.notification_schedule);

        if (motion.isChecked()) {
            enable.add(21);
        } else {
            disable.add(21);
        }

        if (face.isChecked()) {
            enable.add(33);
        } else {
            disable.add(33);
        }

        if (pet.isChecked()) {
            enable.add(34);
        } else {
            disable.add(34);
        }

        if (move.isChecked()) {
            enable.add(27);
        } else {
            disable.add(27);
        }

        if (person.isChecked()) {
            enable.add(35);
        } else {
            disable.add(35);
        }

        if (unknown_person.isChecked()) {
            enable.add(44);
        } else {
            disable.add(44);
        }

        if (noise.isChecked()) {
            enable.add(25);
        } else {
            disable.add(25);
        }

        // Without a bound service nothing is saved, but the activity still finishes below.
        if (mStreamManagerService != null && streamManagerServiceBound) {
            // The filter is sent before the schedule is validated, so it is updated even when the
            // range is then rejected.
            mStreamManagerService.updateNotificationFilter(mCameraId, enable, disable);

            // let's store the time in UTC
            boolean scheduleEnabled = false;
            String scheduleFrom = "";
            String scheduleTo = "";

            if (notification_schedule.isChecked()) {

                // If neither time was picked, both hours and both minutes are -1, so this check
                // fires first and reports equal times. Returning here skips the delayed finish,
                // which keeps the user on the screen to correct the range.
                if (fromHour == toHour && fromMin == toMin) {
                    new AlertDialog.Builder(self)
                    .setTitle("Invalid Time Range")
                    .setMessage("The starting time and ending time should not be the same.")
                    .setPositiveButton("Dismiss", null)
                    .show();
                    return super.onOptionsItemSelected(item);
                }
                // A time that was never picked is still -1 and is not stored.
                if (fromHour == -1 || toHour == -1) {
                    new AlertDialog.Builder(self)
                    .setTitle("Invalid Time Range")
                    .setMessage("Please pick both the starting time and the ending time.")
                    .setPositiveButton("Dismiss", null)
                    .show();
                    return super.onOptionsItemSelected(item);
                }

                // The picked local times are set on today's date and formatted in UTC, so 22:15 on
                // a UTC+2 device is stored as 20:15. A range may cross midnight, since only equal
                // times are rejected.
                scheduleEnabled = true;
                Date tmpFrom = new Date();
                tmpFrom.setHours(fromHour);
                tmpFrom.setMinutes(fromMin);
                Date tmpTo   = new Date();
                tmpTo.setHours(toHour);
                tmpTo.setMinutes(toMin);

                SimpleDateFormat fmt = new SimpleDateFormat(
                        "HH:mm", Locale.ENGLISH);
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));

                scheduleFrom = fmt.format(tmpFrom);
                scheduleTo   = fmt.format(tmpTo);
            }

            // Sent even when the switch is off, with false and empty times, so turning the
            // schedule off is also pushed.
            mStreamManagerService.updateNotificationSchedule(mCameraId, scheduleEnabled, scheduleFrom, scheduleTo);

        }

        // wait for a while and finish the activity
        Handler handler = new Handler();
        // finish does not wait for any result from the two service calls above; it runs 500 ms
        // later either way.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The activity detaches itself from the service before unbinding, reversing the order used
        // in onServiceConnected, and then drops the reference.
        if (streamManagerServiceBound) {
            mStreamManagerService.unbindNotificationSettingActivity();

            unbindService(mConnectionStream);
            streamManagerServiceBound = false;
            mStreamManagerService = null;
        }
    }


    /**
     * The binder is cast to the service's LocalBinder, so the service must run in this process.
     * This activity then registers with it, and the current filter for mCameraId is requested.
     */
    private ServiceConnection mConnectionStream = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            BFStreamManagerService.LocalBinder binder =
                    (BFStreamManagerService.LocalBinder) service;

            mStreamManagerService = binder.getService();
            mStreamManagerService.bindNotificationSettingActivity(self);
            streamManagerServiceBound = true;

            // retrieve filter
            mStreamManagerService.getEnabledNotification(mCameraId);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared and the reference stays, but both the save and onDestroy
            // check the flag first.
            streamManagerServiceBound = false;
        }
    };


    // delegate callback
    @Override
    public void onCameraNotificationFilterReceived(JSONObject response) {

        // A null response leaves the switches as they are.
        if (response == null) {
            return;
        }

        // retrieve switches
        Switch motion           = findViewById(R.id.motion);
        Switch face             = findViewById(R.id.face);
        Switch pet              = findViewById(R.id.pet);
        Switch move             = findViewById(R.id.move);
        Switch person           = findViewById(R.id.person);
        Switch noise            = findViewById(R.id.noise);
        Switch unknown_person   = findViewById(R.id.unknown_person);

        try {
            // Each known code in "result" checks its switch, and unknown codes are ignored. A
            // missing array or a non-integer entry throws JSONException, which is logged while the
            // entries before it stay applied.
            JSONArray jsonArray = response.getJSONArray("result");

            for (int j = 0; j < jsonArray.length(); ++j) {
                int enabled = jsonArray.getInt(j);

                switch (enabled) {
                    case 21:
                        motion.setChecked(true);
                        break;
                    case 25:
                        noise.setChecked(true);
                        break;
                    case 27:
                        move.setChecked(true);
                        break;
                    case 33:
                        face.setChecked(true);
                        break;
                    case 34:
                        pet.setChecked(true);
                        break;
                    case 35:
                        person.setChecked(true);
                        break;
                    case 44:
                        unknown_person.setChecked(true);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The remaining callbacks of the interface have no effect on this screen.
     */
    @Override
    public void onAddCameraSuccess(String cameraId){}

    @Override
    public void onAddCameraFail(String errorMessage){}

    @Override
    public void onRemoveCameraSuccess() {}

    @Override
    public void onCameraRenameSuccess(String name){}

    @Override
    public void onFirmwareVersionReceived(String firmwareVersion){}

    @Override
    public void onPrivacyModeUpdated(boolean success, String errorMessage){}

    @Override
    public void onPrivacyModeRetrieved(JSONObject response, String errorMessage){}

    @Override
    public void onCameraStatusReceived(JSONObject response, int requestId){}
}
