package co.lordaren.butterfleye;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private final String TAG = "MyFirebaseIDService";
    public MyFirebaseInstanceIDService(){};

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "on create");
    }

    /* Called when the FCM token is generated or refreshed; the new token is retrieved and stored. */
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        
        String token = FirebaseInstanceId.getInstance().getToken();

        Log.d(TAG, "Refreshed token received");

        saveTokenToPreference(token);
    }

    /* Save the FCM token to SharedPreference for other activities to access it. */
    private void saveTokenToPreference(String token) {
        SharedPreferences sharedPreferences = getSharedPreferences("app_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("appToken", token);
        editor.putBoolean("refreshed",true);
        editor.apply();
    }
}
