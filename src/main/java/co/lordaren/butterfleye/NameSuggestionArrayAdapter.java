package co.lordaren.butterfleye;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class NameSuggestionArrayAdapter extends ArrayAdapter<String> {

    NameSuggestionArrayAdapter(Context context, ArrayList<String> suggestionArrayList) {
        super(context, 0, suggestionArrayList);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        String suggestion = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.name_suggestion_item, parent, false);
        }
        // Lookup view for data population
        TextView tvName = convertView.findViewById(R.id.name_suggestion);
        // Populate the data into the template view using the data object
        if (suggestion == null) { return convertView;}
        tvName.setText(suggestion);
        // Return the completed view to render on screen
        return convertView;
    }
}
