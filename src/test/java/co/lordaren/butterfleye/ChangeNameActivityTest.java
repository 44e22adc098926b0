/*
 * Builds the name-change screen with a token extra and confirms with the name still empty,
 * checking that a warning appears and the confirm item stays usable.
 */
package co.lordaren.butterfleye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The screen opens with its layout, toolbar and menu; an empty name is refused before any request. */
@RunWith(RobolectricTestRunner.class)
public class ChangeNameActivityTest {

    @Test
    public void emptyNameShowsTheWarning() {
        ChangeNameActivity activity = Robolectric.buildActivity(ChangeNameActivity.class,
                new Intent().putExtra("token", "t")).setup().get();
        // Passing an item with the confirm id to onOptionsItemSelected runs the toolbar handler,
        // while the name field is still empty.
        RoboMenuItem confirm = new RoboMenuItem(R.id.confirm);
        activity.onOptionsItemSelected(confirm);
        TextView warning = activity.findViewById(R.id.warning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals("Please enter a first name", warning.getText().toString());
        // Refusing the empty name does not disable the item, so the user can try again.
        assertTrue(confirm.isEnabled());
    }
}
