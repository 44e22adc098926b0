/*
 * Builds navigation drawer rows from DrawerListItem entries and decides which rows can be tapped.
 * The context must be a MainActivity: each getView reads its subscription and caches whether it is
 * premium, and isEnabled uses that cached value. Row 0 is never selectable, and row 2 is grayed,
 * shows its subtitle and is not selectable for non-premium subscriptions.
 */
package co.lordaren.butterfleye;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

class DrawerAdapter extends ArrayAdapter<DrawerListItem>
{
    private boolean mIsPremium = false;

    DrawerAdapter(Context context, ArrayList<DrawerListItem> items)
    {
        // Resource id 0 because getView inflates the row layout itself.
        super(context, 0, items);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        DrawerListItem item = getItem(position);
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item, parent, false);

        // Refreshed on every row bind, so a subscription change shows up the next time the list
        // redraws.
        mIsPremium = MainActivity.isPremium(((MainActivity)getContext()).mSubscription);
        TextView nameView = convertView.findViewById(R.id.drawer_item_name);
        nameView.setText(item.getListItemName());
        // Color and subtitle are reset for every row because a recycled view may still carry the
        // gray, subtitle-visible state of row 2.
        nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        TextView subnameView = convertView.findViewById(R.id.drawer_item_subname);
        subnameView.setVisibility(View.GONE);
        ImageView iconView = convertView.findViewById(R.id.drawer_item_icon);
        iconView.setImageResource(item.getListItemIconRes());

        LinearLayout contentView = convertView.findViewById(R.id.text_content_view);
        if (position == 2 && !mIsPremium)
        {
            nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
            subnameView.setVisibility(View.VISIBLE);
        }
        // A first item with an empty name, such as one built with no icon, shows no text and is
        // centered; the root of drawer_list_item must be a LinearLayout for these casts.
        if (position == 0 && item.getListItemName().equals("")) {
            contentView.setVisibility(View.GONE);
            ((LinearLayout) convertView).setGravity(Gravity.CENTER);
        } else {
            contentView.setVisibility(View.VISIBLE);
            ((LinearLayout) convertView).setGravity(Gravity.START | Gravity.TOP);
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position)
    {
        if (position == 2 && !mIsPremium)
            return false;
        else if (position == 0)
            return false;
        else
            return true;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // Returning false makes the list ask isEnabled for each row, which is how rows 0 and 2 are
        // blocked.
        return false;
    }
}
