/*
 * Describes the action bar for a screen: a primary-color background, the app name as its title, no
 * active item, and the icon id array read from resources.
 */
package co.lordaren.butterfleye;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;

public class ActionBarParam {
    public ColorDrawable background;
    public String title;
    public int activeItemId;
    public TypedArray actionBarIconIds;

    public ActionBarParam(Context context) {
        background = new ColorDrawable(ContextCompat.getColor(context, R.color.colorPrimary));
        title = context.getString(R.string.app_name);
        // -1 marks that no action bar item is selected.
        activeItemId = -1;
        actionBarIconIds = context.getResources().obtainTypedArray(R.array.action_bar_icon_ids);
    }
}
