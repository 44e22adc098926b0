/*
 * Backs a filter list in which every row except the last toggles one event type and the last row
 * holds a date button. Event rows flip the isEnabled flag of the shared FeedEventFilterItem
 * objects in place, and row 0 acts as "select all" by handing off to the EventFilterInterface
 * callback. The date row reads and writes mFilterDate, in Unix seconds, and mFilterEnabled. The
 * owner reads both back through getFilterDate and getFilterStatus. The earliest date the picker
 * allows depends on mSubscription.
 */
package co.lordaren.butterfleye;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EventFilterArrayAdapter extends ArrayAdapter<FeedEventFilterItem> {

    /**
     * View type codes returned by getItemViewType; their count must match getViewTypeCount.
     */
    private static final int TYPE_FILTER_EVENT = 0;
    private static final int TYPE_FILTER_DATE = 1;

    /**
     * Same list handed to the ArrayAdapter superclass; only its size is read here, to find the
     * last position.
     */
    private ArrayList<FeedEventFilterItem> mItems;
    private String mSubscription;
    /**
     * Filter cutoff in Unix seconds, multiplied by 1000 wherever a Date is built from it.
     */
    private long mFilterDate;
    private Context mContext;
    /**
     * True only while a day other than today is chosen; false makes the date button read
     * "Current".
     */
    private Boolean mFilterEnabled;

    /**
     * Lets the owner react when row 0 ("select all") is tapped.
     */
    public interface EventFilterInterface {
        void onSelectAllTapped();
    }

    EventFilterInterface eventFilterInterface;

    /**
     * date is in seconds, and dateFilter sets the starting value of mFilterEnabled.
     */
    public EventFilterArrayAdapter(@NonNull Context context, ArrayList<FeedEventFilterItem> items, String subscription, long date, boolean dateFilter, EventFilterInterface eventFilterInterface) {
        super(context, 0, items);
        mFilterEnabled = false;
        mItems = items;
        mSubscription = subscription;
        mFilterDate = date;
        mFilterEnabled = dateFilter;
        this.eventFilterInterface = eventFilterInterface;
        mContext = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View listItemView = convertView;
        switch (getItemViewType(position)) {
            case TYPE_FILTER_EVENT:
                // convertView is replaced by a freshly inflated layout in both branches, so each
                // call builds a new row.
                listItemView = LayoutInflater.from(getContext()).inflate(R.layout.event_filter_item, parent, false);

                final FeedEventFilterItem item = getItem(position);
                // A null item returns the inflated row without any text, icon or click handling
                // bound.
                if (item == null)
                    return listItemView;

                final ImageView checkmark = listItemView.findViewById(R.id.checkmark);
                final ImageView metadataIconView = listItemView.findViewById(R.id.metadata_icon);

                if (item.isEnabled) {
                    checkmark.setVisibility(View.VISIBLE);
                } else {
                    checkmark.setVisibility(View.INVISIBLE);
                }

                TextView eventFilterTextView = listItemView.findViewById(R.id.event_filter_text);
                eventFilterTextView.setText(item.eventDescription);
                final Drawable metadataIcon = getMetadataIcon(item.eventType);

                // Event types with no mapped icon hide the icon view rather than leaving it empty.
                if (metadataIcon != null) {
                    metadataIconView.setImageDrawable(metadataIcon);
                } else {
                    metadataIconView.setVisibility(View.INVISIBLE);
                }

                listItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Row 0 always shows its checkmark and never flips its own isEnabled. The
                        // date filter is cleared only when a callback is registered, and the
                        // callback then handles the other rows.
                        if (position == 0) {
                            // 'Select All was selected...'
                            checkmark.setVisibility(View.VISIBLE);
                            if (eventFilterInterface != null) {
                                mFilterEnabled = false;
                                eventFilterInterface.onSelectAllTapped();
                            }
                        } else {
                            // The item is an element of the shared list, so the flipped flag is
                            // visible to whoever holds that list without notifying the adapter.
                            item.isEnabled = !item.isEnabled;
                            if (item.isEnabled) {
                                checkmark.setVisibility(View.VISIBLE);
                            } else {
                                checkmark.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });
                break;
            case TYPE_FILTER_DATE:
                listItemView = LayoutInflater.from(getContext()).inflate(R.layout.event_filter__date_item, parent, false);
                final FeedEventFilterItem currentItem = getItem(position);
                if (currentItem == null)
                    return listItemView;

                final Button dateButton = listItemView.findViewById(R.id.date_button);
                // With the filter on, the stored seconds are shown in the device time zone as
                // month-day-year. Otherwise the button shows "Current".
                if (mFilterEnabled) {
                    Date date = new Date(mFilterDate * 1000);
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy");
                    String formattedDate = sdf.format(date);
                    dateButton.setText(formattedDate);
                } else {
                    dateButton.setText("Current");
                }

                dateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Calendar selectedDateCal = Calendar.getInstance();
                        // The picker opens on the stored cutoff day when a filter is active, and
                        // on today otherwise.
                        if (mFilterEnabled) {
                            selectedDateCal.setTime((new Date(mFilterDate * 1000)));
                        }
                        // On API levels below 24 no dialog is built, so tapping the button does
                        // nothing.
                        if (Build.VERSION.SDK_INT >= 24) {
                            DatePickerDialog datePicker = new DatePickerDialog(getContext());

                            int selectedDayOfMonth = selectedDateCal.get(Calendar.DAY_OF_MONTH);
                            int selectedMonth = selectedDateCal.get(Calendar.MONTH);
                            int selectedYear = selectedDateCal.get(Calendar.YEAR);

                            // Show the currently selected date in the DatePickerDialog
                            datePicker.updateDate(selectedYear, selectedMonth, selectedDayOfMonth);

                            // Upper bound is the moment of the tap, so future days cannot be
                            // picked.
                            Calendar maxDateCal = Calendar.getInstance();
                            long maxDateInMillis = maxDateCal.getTimeInMillis();

                            // Set the minDateCal based on user's subscription
                            Calendar minDateCal = Calendar.getInstance();
                            // The lower bound starts at now and is moved back by plan: 30 days, 7
                            // days, one year or 90 days. A null or unmatched identifier leaves it
                            // at now, so only today is selectable. The branch order matters: any
                            // identifier MainActivity.isPremium rejects takes the 7-day branch
                            // before the one-year and 90-day checks. For example, "btfu_01y_m_01"
                            // reaches the one-year branch only if isPremium accepts it.
                            if (mSubscription != null) {
                                if (mSubscription.equalsIgnoreCase("btfu_01m_m_01") || mSubscription.equalsIgnoreCase("btfu_01m_y_01") || mSubscription.equalsIgnoreCase("btfu_hm_m_01") || mSubscription.equalsIgnoreCase("btfu_hm_y_01")) {
                                    minDateCal.add(Calendar.DAY_OF_YEAR, (-1 * 30));
                                } else if (mSubscription.equalsIgnoreCase("btfu_01w_m_01") || mSubscription.equalsIgnoreCase("btfu_01w_y_01") || !MainActivity.isPremium(mSubscription)) {
                                    minDateCal.add(Calendar.DAY_OF_YEAR, (-1 * 7));
                                } else if (mSubscription.equalsIgnoreCase("btfu_01y_m_01") || mSubscription.equalsIgnoreCase("btfu_01y_y_01")) {
                                    minDateCal.add(Calendar.YEAR, -1);
                                } else if (mSubscription.equalsIgnoreCase("btfu_bus_m_01") || mSubscription.equalsIgnoreCase("btfu_bus_y_01")) {
                                    minDateCal.add(Calendar.DAY_OF_YEAR, -90); // 90 days
                                }
                            }

                            long minDateInMillis = minDateCal.getTimeInMillis();

                            // Sets the maximum date of the DatePickerDialog to now
                            datePicker.getDatePicker().setMaxDate(maxDateInMillis);
                            datePicker.getDatePicker().setMinDate(minDateInMillis);

                            datePicker.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    // Filter up to the end of the selected day
                                    Calendar dateCal = Calendar.getInstance();
                                    // The cutoff is 23:59:59 of the picked day, so events
                                    // throughout that day are included. Milliseconds left over
                                    // from getInstance are dropped by the division below.
                                    dateCal.set(year, month, dayOfMonth, 23, 59, 59);

                                    mFilterDate = dateCal.getTimeInMillis() / 1000;

                                    SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy");
                                    Calendar today = Calendar.getInstance();
                                    // Picking today turns the filter off and shows "Current",
                                    // although mFilterDate still holds the end of today.
                                    if (year == today.get(Calendar.YEAR) && month == today.get(Calendar.MONTH) && dayOfMonth == today.get(Calendar.DAY_OF_MONTH)) {
                                        dateButton.setText("Current");
                                        mFilterEnabled = false;
                                    } else {
                                        dateButton.setText(sdf.format(dateCal.getTime()));
                                        mFilterEnabled = true;
                                    }
                                }
                            });
                            datePicker.show();
                        }
                    }
                });
                break;
            default:
                break;
        }

        return listItemView;
    }

    /**
     * Cutoff in Unix seconds; it is meaningful only while getFilterStatus returns true.
     */
    public long getFilterDate() {
        return mFilterDate;
    }

    /**
     * False after the user picks today or taps "select all" with a callback set.
     */
    public boolean getFilterStatus() {
        return mFilterEnabled;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is the date row. For 5 items, position 4 is TYPE_FILTER_DATE and
        // positions 0 to 3 are events. An empty list matches no position.
        return position == mItems.size() - 1 ? TYPE_FILTER_DATE : TYPE_FILTER_EVENT;
    }

    /**
     * Maps numeric event type codes to drawables, with 35/44 and 42/43 sharing an icon. Any other
     * code yields null, which getView treats as "hide the icon".
     */
    private Drawable getMetadataIcon(int eventType) {
        Drawable metadataIcon = null;

        switch (eventType) {
            case 21:
                metadataIcon = mContext.getResources().getDrawable(R.drawable.icn_tl_motion);
                break;
            case 25:
                metadataIcon = mContext.getResources().getDrawable(R.drawable.icn_tl_sound);
                break;
            case 30:
                metadataIcon = mContext.getResources().getDrawable(R.drawable.icn_tl_livestream);
                break;
            case 35:
            case 44:
                metadataIcon = mContext.getResources().getDrawable(R.drawable.icn_tl_person);
                break;
            case 33:
                metadataIcon = mContext.getResources().getDrawable(R.drawable.icn_tl_face);
                break;
            case 34:
                metadataIcon = mContext.getResources().getDrawable(R.drawable.icn_tl_pet);
                break;
            case 27:
                metadataIcon = mContext.getResources().getDrawable(R.drawable.icn_tl_moved);
                break;
            case 42:
            case 43:
                metadataIcon = mContext.getResources().getDrawable(R.drawable.location);
                break;
            default:
                break;
        }

        return metadataIcon;
    }

}
