package co.lordaren.butterfleye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** P7: a token refresh stores the new token where the sign-in reads it. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    @Test
    public void refreshStoresTheNewToken() {
        String before = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildService(MyFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        SharedPreferences info = RuntimeEnvironment.getApplication().getSharedPreferences("app_info", Context.MODE_PRIVATE);
        String stored = info.getString("appToken", null);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), stored);
        assertNotEquals(before, stored);
        assertTrue(info.getBoolean("refreshed", false));
    }
}
