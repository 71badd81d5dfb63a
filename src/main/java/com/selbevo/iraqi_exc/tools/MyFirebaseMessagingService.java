/*
 * Receives Firebase data messages and shows each one as a high-priority notification that opens
 * MainActivity. It also reports a refreshed device token to a server. onMessageReceived stores the
 * NotificationManager in a field, and the two channel helpers use that field afterwards.
 * onNewToken loads the "IRAQI_PREFS" preferences and their editor into fields, then starts a
 * TokenUpdateTask. The task checks connectivity off the main thread, posts the tokens and stored
 * username to two URLs through ApiClient, and on completion records in those preferences whether
 * either post answered 1.
 */
package com.selbevo.iraqi_exc.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selbevo.iraqi_exc.MainActivity;
import com.selbevo.iraqi_exc.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;

import androidx.core.app.NotificationCompat;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Channel id that createSoundChannel registers and that the API 26+ builder in
     * onMessageReceived posts to.
     */
    private final String DEFAULT_NOTIFICATION_CHANNEL_ID = "com.selbevo.iraqi_exc.notification_channel_id";
    /**
     * Id of the channel registered by createAdminChannel.
     */
    private final String ADMIN_NOTIFICATION_CHANNEL_ID = "admin_channel";

    /**
     * Assigned in onNewToken before the task starts. TokenUpdateTask reads BORSA_LOGIN from it and
     * writes results through the editor, so both must be set before updateDeviceToken runs.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    private ApiClient apiClient;
    private String defaultUsername = "admin";
    private String encodedValue = "//5hAGQAbQBpAG4A";
    /**
     * Set in onMessageReceived, not in the constructor. createSoundChannel dereferences it without
     * a null check, so it must only be called after that assignment.
     */
    private NotificationManager notificationManager;
    /**
     * Read once when the service is constructed. The system property connectivity.check.url
     * overrides the built-in default.
     */
    private String connectivityCheckUrl = System.getProperty("connectivity.check.url", "https://google.com");


    public MyFirebaseMessagingService() {
        this.apiClient = new ApiClient();
    }

    /**
     * Registers the default channel with the custom sound on API 26+ and does nothing on older
     * versions. On those versions the sound comes from the builder's setSound instead.
     */
    private void createSoundChannel(Uri notificationSound) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel soundChannel = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID, name, importance);
            soundChannel.setDescription(description);
            soundChannel.setSound(notificationSound, audioAttributes);

            notificationManager.createNotificationChannel(soundChannel);
        }
    }

    /**
     * Like createSoundChannel, but under its own id and with red lights and vibration enabled.
     */
    private void createAdminChannel(Uri notificationSound) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            NotificationChannel adminChannel = new NotificationChannel(ADMIN_NOTIFICATION_CHANNEL_ID, name, importance);
            adminChannel.setDescription(description);
            adminChannel.enableLights(true);
            adminChannel.setLightColor(Color.RED);
            adminChannel.enableVibration(true);
            adminChannel.setSound(notificationSound, audioAttributes);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(adminChannel);
            }
        }
    }

    /**
     * Returns true only when a network is active and a request to connectivityCheckUrl returns
     * HTTP 200 with 3 s connect and read timeouts. Any IOException or other status gives false. It does
     * network I/O on the calling thread, so it must not run on the main thread; TokenUpdateTask
     * calls it from doInBackground.
     */
    public boolean hasInternetConnection(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // The cheap local network check runs first, so no HTTP request is attempted while the
        // device is offline.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            try {
                URL url = new URL(connectivityCheckUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    urlConnection.setConnectTimeout(3000);
                    urlConnection.setReadTimeout(3000);
                    urlConnection.connect();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        return true;
                    }
                } finally {
                    // Runs on both the success return and the IOException path, so the connection
                    // is always released.
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    public void updateDeviceToken(String deviceToken, String oldDeviceToken) {
        // An empty token starts no task, so nothing is posted or saved for it.
        if (deviceToken.length() != 0) {
            TokenUpdateTask tokenTask = new TokenUpdateTask();
            // sendTokenUpdate reads only indices 1 and 2; the first argument is never read.
            tokenTask.execute("" , deviceToken, oldDeviceToken);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remote) {
        String message;
        String title;
        int notification_id ;
        int notification_icon;
        // Messages without a data payload produce no notification here.
        if (remote.getData().size() > 0) {
            Random random = new Random();
            // Random id in 0..59999, so messages usually stack as separate notifications. If two
            // ids collide, the later notification replaces the earlier one.
            notification_id = random.nextInt(60000);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification_icon = R.drawable.iraqborsanotif;
            } else {
                notification_icon = R.mipmap.ic_launcher;
            }

            Context context = getApplicationContext();
            Intent intent = new Intent(this, MainActivity.class);
            Uri notification_sound = Uri.parse("android.resource://" +
                    context.getPackageName() + "/" + R.raw.borsasound);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with the same intent, so every notification shares one PendingIntent
            // that brings MainActivity to the top.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            // A missing "message" or "title" key yields null, and the notification is still posted
            // with that field empty.
            message = remote.getData().get("message");
            title = remote.getData().get("title");

            NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
            notificationStyle.setBigContentTitle(title);
            notificationStyle.bigText(message);

            Notification notification;

            // On API 26+ a notification is only shown on an existing channel, so both channels are
            // created before notify on every message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createSoundChannel(notification_sound);
                createAdminChannel(notification_sound);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, DEFAULT_NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(notification_icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSound(notification_sound)
                        .setContentIntent(pendingIntent)
                        .setStyle(notificationStyle)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setOngoing(false);
                notification = builder.build();
            } else {
                // Builder without a channel id, for versions where channels do not exist.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(notification_icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSound(notification_sound)
                        .setContentIntent(pendingIntent)
                        .setStyle(notificationStyle)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setAutoCancel(true);
                notification = builder.build();
            }
            notificationManager.notify(notification_id, notification);
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        preferences = getSharedPreferences("IRAQI_PREFS", MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // Empty on first run; it is sent as old_device_token so the server can match the previous
        // registration.
        String oldDeviceToken = preferences.getString("DEVICE_TOKEN", "");
        updateDeviceToken(refreshedToken, oldDeviceToken);
    }

    /**
     * doInBackground sets deviceToken and oldDeviceToken, and onPostExecute reads them. AsyncTask
     * runs these in that order, so handleResult sees the values for this call.
     */
    private class TokenUpdateTask extends AsyncTask<String, Void, HashMap> {
        String deviceToken;
        String oldDeviceToken;

        @Override
        protected HashMap doInBackground(String... args){
            return sendTokenUpdate(args);
        }

        @Override
        protected void onPreExecute() {
            tokenTaskPreExecuteAction();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            handleProgress(values);
        }

        @Override
        protected void onPostExecute(HashMap result) {
            handleResult(result);
        }

        protected HashMap sendTokenUpdate(String[] params){
            HashMap<String, Integer> results = new HashMap<>();
            String res1 = "";
            String res2 = "";
            deviceToken = params[1];
            oldDeviceToken = params[2];
            // Empty when no login is stored; the post is still sent with an empty username.
            String username = preferences.getString("BORSA_LOGIN", "");

            // Without a connection both replies stay "", Integer.valueOf throws, and the returned
            // map is empty.
            if (hasInternetConnection()) {
                HashMap<String, String> dataToPost = new HashMap<String, String>();
                dataToPost.put("device_token", deviceToken);
                dataToPost.put("old_device_token", oldDeviceToken);
                dataToPost.put("username", username);
                dataToPost.put("update", "true");
                res1 = apiClient.postData(DataManager.setBorsaUserPUrl, dataToPost);
                res2 = apiClient.postData(DataManager.addPushUserUrl, dataToPost);
            }

            try {
                // Both replies must parse before anything is put, so one non-numeric reply leaves
                // the map empty. For example, replies "1\n" and "0" give res1=1 and res2=0.
                Integer intRes1 = Integer.valueOf(res1.trim());
                Integer intRes2 = Integer.valueOf(res2.trim());
                results.put("res1", intRes1);
                results.put("res2", intRes2);
            } catch (NumberFormatException nfe) {
            }
            return results;
        }

        // A missing result (no connection or non-numeric reply) counts as a failed update
        protected void handleResult(HashMap results) {
            // Success means either endpoint answered exactly 1, so res1=0 with res2=1 still counts
            // as success.
            if (Integer.valueOf(1).equals(results.get("res1")) ||
                    Integer.valueOf(1).equals(results.get("res2"))) {
                // On success both stored tokens become the new token and the flag is 1.
                preferencesEditor.putString("DEVICE_TOKEN", deviceToken);
                preferencesEditor.putString("OLD_DEVICE_TOKEN", deviceToken);
                preferencesEditor.putInt("DEVICE_TOKEN_UPDATED", 1);
                preferencesEditor.apply();
            } else {
                // On failure OLD_DEVICE_TOKEN keeps the prior token and the flag is -1, so a later
                // update can still send the previous token.
                preferencesEditor.putString("DEVICE_TOKEN", deviceToken);
                preferencesEditor.putString("OLD_DEVICE_TOKEN", oldDeviceToken);
                preferencesEditor.putInt("DEVICE_TOKEN_UPDATED", -1);
                preferencesEditor.apply();
            }
        }

        /**
         * Empty hook for onProgressUpdate; the task never publishes progress.
         */
        protected void handleProgress(Void... args) {
        }

        /**
         * Empty hook run on the main thread before doInBackground.
         */
        protected void tokenTaskPreExecuteAction() {
        }

    }
}
