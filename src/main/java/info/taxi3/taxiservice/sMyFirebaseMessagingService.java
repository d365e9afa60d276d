/*
 * Receives Firebase push messages and reports each receipt to the server on a background thread.
 * It then shows a system notification that opens an order, the news screen or the main screen. The
 * order and notification ids parsed in onMessageReceived are kept in fields, where both the hook
 * Runnable and sendNotification read them.
 */
package info.taxi3.taxiservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class sMyFirebaseMessagingService extends FirebaseMessagingService {

    cMainSettings mainSettings = new cMainSettings(this);

    // Создаём экземпляр
    SharedPreferences sPref;

    /**
     * Shared with the hook thread, which reads them when it builds its URL.
     */
    Integer mIDOrder;
    Integer mIdNotifi;

    Handler handler = new Handler();

    // Сообщаем серверу о получении уведомления
    Runnable fbNotifHook = new Runnable()
    {
        public void run() {
            // Example: order 57 and notification 9 append "?id_order=57&id_notif=9". This is a
            // plain HTTP GET; only the first reply line is read, and failures are printed and
            // otherwise ignored.
            String pathURL = "http://" + mainSettings.IP_ADDRESS() + mainSettings.NOTIF_PATH() + "/" + "fb_notif_hook.php" + "?" + "id_order=" + mIDOrder + "&id_notif=" + mIdNotifi;
            try {
                URL urlObj = new URL(pathURL);
                URLConnection connection = urlObj.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine = in.readLine();
                in.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            sPref = getSharedPreferences(mainSettings.SHARED_PREF(), MODE_PRIVATE);
            // a push without an order (news, the main screen) has no id_order; without a type it opens the main screen
            mIDOrder = Integer.valueOf(remoteMessage.getData().containsKey("id_order") ? remoteMessage.getData().get("id_order") : "0");
            // If either id is not a number, Integer.valueOf throws, and the catch below then skips
            // both the hook and the notification.
            mIdNotifi = Integer.valueOf(remoteMessage.getData().containsKey("id_notif") ? remoteMessage.getData().get("id_notif") : "0");
            // The hook runs on its own thread so the notification is shown without waiting for the
            // server reply.
            Thread thread = new Thread(fbNotifHook); thread.start();
            // A missing body or title arrives as null. A missing intent becomes "", which opens
            // the main screen.
            sendNotification(remoteMessage.getData().get("body"), remoteMessage.getData().get("title"),
                    remoteMessage.getData().containsKey("intent") ? remoteMessage.getData().get("intent") : "");
         } catch (Exception e) {
        }
    }

    // mIdNotifi это id уведомления
    void sendNotification(String messageBody, String messageTitle, String intentType) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist from Android 8 on. Creating one with an existing id changes nothing, so
        // repeating it per message is harmless to the channel. The id must match the one given to
        // the builder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("Taxi_Service_Channel_ID", "Taxi_Service_Channel", NotificationManager.IMPORTANCE_HIGH); //Important channel with sound
            notificationManager.createNotificationChannel(channel);
        }

        androidx.core.app.NotificationCompat.Builder mBuilder = new    NotificationCompat.Builder(this, "Taxi_Service_Channel_ID")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));
        // Default target. An intentType that matches no case keeps this intent, without the flags
        // the cases set.
        Intent fbIntent = new Intent(this, aMainNavActivity.class);
        // the hook's thread still reads mIdNotifi: the order's notification takes its id in a local
        Integer notifyId = mIdNotifi;

        switch (intentType){
            // Order notifications use the order id as the notification id, so a new push for the
            // same order replaces the earlier one. For example, two pushes for order 57 leave one
            // notification.
            case "ORDER":
                fbIntent = new Intent(this, aOrderActivity.class);
                
                fbIntent.putExtra("MYIDORDER", mIDOrder);
                // CLEAR_TOP with SINGLE_TOP hands the intent to a running instance of the activity
                // instead of opening a second copy.
                fbIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The stack builder object will contain an artificial back stack for the started Activity
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(aOrderActivity.class);
                stackBuilder.addNextIntent(fbIntent);
                notifyId = mIDOrder;
                break;
            case "NEWS":
                fbIntent = new Intent(this, aNewsActivity.class);
                fbIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                fbIntent.putExtra("OPENNEWS",true);
                break;
            case "":
                fbIntent = new Intent(this, aMainNavActivity.class);
                fbIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;
        }

        // A pending Intent for the notification to fire, one for each notification id
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyId, fbIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        notificationManager.notify(notifyId, mBuilder.build());
    }

}
