package co.lordaren.butterfleye;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("SpellCheckingInspection")
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final String TAG = "FirebaseMsgService";
    private static final String CHANNEL_ID = "channel_01";
    private static final int NOTIFICATION_ID = 0;
    private static final AtomicInteger sRequestCode = new AtomicInteger((int) System.currentTimeMillis());
    private LocalBroadcastManager mBroadcaster;

    public MyFirebaseMessagingService(){};

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /*
     * Handles incoming FCM messages; messages carrying data are turned into a notification.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // The from field contains the message sender.
        Log.v(TAG, "Message received from: " + remoteMessage.getFrom());

        // Log the data payload of the message.
        Log.v(TAG, "Message received from: " + remoteMessage.getData());

        if (remoteMessage.getData().size() > 0) {
            sendNotification(remoteMessage.getData());
        }
    }

    /* Handles sending notification to notification tray. */
    private void sendNotification(Map<String, String> messageBody) {
        Intent intent;
        boolean isAppOnForeground = false;

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo take :activityManager.getRunningAppProcesses()){
            if (take.processName.equals(getPackageName())
                    && take.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isAppOnForeground=true;
                break;
            }
        }

        String notifType = messageBody.get("type");

        String alert = messageBody.get("alert");
        String eventTypeId = messageBody.get("event_type_id");
        String cameraId = messageBody.get("camera_id");
        String triggeredOn = messageBody.get("triggered_on");
        String version = messageBody.get("version");
        String videoId = messageBody.get("video_recording_id");
        String imgUrl = messageBody.get("url");

        Log.v(TAG, "Raw Message: " + messageBody);
        Log.v(TAG, "Parsed Message {"
                + "\n\tnotification type = " + notifType
                + "\n\talert = " + alert
                + "\n\turl = " + imgUrl
                + "\n\tevent type = " + eventTypeId
                + "\n\tcamera Id = " + cameraId
                + "\n\ttrigger time = " + triggeredOn
                + "\n\tfirmware version = " + version
                + "\n\tvideo id = " + videoId
                + "\n}");

        Bitmap imgBitmap = null;
        if (imgUrl != null)
            imgBitmap = getBitmapfromUrl(imgUrl);
        if (alert == null)
            alert = "";

        // If the app is current running, launch notification broadcaster and pop up instead of traditional notification in notification area.
        if (isAppOnForeground) {
            intent = new Intent("Notification");
        }
        else {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("is_notification", true);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Differentiate notification based on subscription type, pass appropriate extras inside intent so that MainActivity can transit into the correct screen.
        if (notifType == null && eventTypeId != null && videoId == null) {
            intent.putExtra("notification_type", 0);
            intent.putExtra("notif_camera_id", cameraId);
            intent.putExtra("notif_alert", alert);
        }
        else if (notifType != null && notifType.equals("firmware_upgrade")) {
            intent.putExtra("notification_type", 1);
            intent.putExtra("notif_fw_version", version);
        }
        else if (notifType == null && videoId != null) {
            intent.putExtra("notification_type", 2);
            intent.putExtra("notif_video_id", videoId);
            intent.putExtra("notif_camera_id", cameraId);
        }
        else {
            Log.e(TAG, "Unknown notification type");
        }

        // Informs the MainActivity to rerun automated login when launched from the notification.
        intent.putExtra("restart", true);

        if (isAppOnForeground) {
            Log.v(TAG, "App running in foreground, directly broadcast intent.");
            mBroadcaster.sendBroadcast(intent);
        } else {
            // Intent fired when the user taps the notification
            // Each notification gets its own request code, so an unused earlier one keeps its own extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, sRequestCode.incrementAndGet(), intent, PendingIntent.FLAG_ONE_SHOT);

            // Get default sound
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Define a Notification consisting of small icon, title and description.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            if (imgBitmap != null) {
                notificationBuilder.setSmallIcon(R.drawable.logo_transparent)        // Set the small icon.
                        .setColor(ContextCompat.getColor(this, R.color.orange_light))
                        .setContentTitle("Butterfleye Alert")            // Set the title
                        .setContentText(alert)               // Set the text
                        .setAutoCancel(true)                 // Cancel the notification when selected
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(imgBitmap)) // Expandable notification style
                        .setSound(defaultSoundUri)           // Attach default sound to notification
                        .setLargeIcon(imgBitmap)             // Set the large icon
                        .setContentIntent(pendingIntent);    // Set the intent that fires when the user taps the notification.
            } else {
                notificationBuilder.setSmallIcon(R.drawable.logo_transparent)
                        .setColor(ContextCompat.getColor(this, R.color.orange_light))
                        .setContentTitle("Butterfleye Alert")
                        .setContentText(alert)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels are only required and available from Android O on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence channelName = getString(R.string.app_name);
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // Builds the notification and issues it.
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    public Bitmap getBitmapfromUrl(String imgUrl) {
        try {
            URL url = new URL(imgUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
