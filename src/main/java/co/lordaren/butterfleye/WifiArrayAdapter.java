package co.lordaren.butterfleye;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows for scanned networks. An item whose SSID equals "Other..." (ignoring case) is drawn without
 * its lock, signal and options icons.
 */
class WifiArrayAdapter extends ArrayAdapter<BFWifi> {

    private static final int TYPE_WIFI = 0;
    private static final int TYPE_OTHER_WIFI = 1;

    WifiArrayAdapter(Context context, ArrayList<BFWifi> wifiList) {
        // The resource id is 0 because getView inflates wifi_item itself instead of using
        // ArrayAdapter's default view.
        super(context, 0, wifiList);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View v, @NonNull ViewGroup parent) {

        // Get the data item for this position
        BFWifi wifi = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.wifi_item, parent, false);
        }

        // With a null item the view is returned untouched, so a recycled row keeps its previous
        // contents.
        if (wifi == null) {
            return v;
        }

        TextView ssid = v.findViewById(R.id.wifi_name);
        // Populate the data into the template view using the data object
        ssid.setText(wifi.getSSID());
        ImageView imgSignal = v.findViewById(R.id.wifi_strength);
        imgSignal.setImageResource(wifi.getSignalLevelResId());
        ImageView imgLock = v.findViewById(R.id.wifi_security);
        // Any nonzero security type shows the lock.
        if (wifi.getSectype() > 0) {
            imgLock.setVisibility(View.VISIBLE);
        } else {
            imgLock.setVisibility(View.INVISIBLE);
        }
        ImageView imgCheckmark = v.findViewById(R.id.checkmark);
        // The checkmark is shown only for state 2.
        if (wifi.getState() == 2) {
            imgCheckmark.setVisibility(View.VISIBLE);
        } else {
            imgCheckmark.setVisibility(View.INVISIBLE);
        }

        ImageView imgOptions = v.findViewById(R.id.wifi_options);



        // The default single view type means rows are recycled across both kinds, so each branch
        // sets the icons explicitly to undo the previous row's visibility; the lock was set above.
        switch(getItemViewType(position)){
            case TYPE_OTHER_WIFI:
                //"Other..." entry, hide everything
                imgLock.setVisibility(View.INVISIBLE);
                imgSignal.setVisibility(View.INVISIBLE);
                imgOptions.setVisibility(View.INVISIBLE);
                break;
            case TYPE_WIFI:
                //normal view: the lock keeps the security check above
                imgSignal.setVisibility(View.VISIBLE);
                imgOptions.setVisibility(View.VISIBLE);
                break;
        }

        return v;
    }

    @Override
    public int getItemViewType(int position) {
        BFWifi wifi = getItem(position);
        // getSSID() must not return null here, or this throws.
        if (wifi != null && wifi.getSSID().equalsIgnoreCase("Other...")) {
            return TYPE_OTHER_WIFI;
        } else {
            return TYPE_WIFI;
        }
    }

}
