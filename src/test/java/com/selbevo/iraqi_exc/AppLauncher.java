/*
 * Runs the app end to end under Robolectric and prints its state. It pauses frame callbacks,
 * starts the launcher activity and advances the main looper until that activity starts another
 * one. It then starts that activity, prints its image views, taps the banner and lists the saved
 * banner files. Last, it hands push data or a token from system properties to the messaging
 * service. LocalApi.settle runs between steps so that queued background tasks and their
 * main-thread results finish before anything is printed.
 */
package com.selbevo.iraqi_exc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import apiserver.ApiServer;

import com.google.firebase.messaging.RemoteMessage;
import com.selbevo.iraqi_exc.tools.MyFirebaseMessagingService;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts the API stand-in and the app as Android would, under Robolectric: the manifest's launcher
 * activity, then the activity it asks for, and prints what each screen shows and what IRAQI_PREFS
 * holds; then plays the push host if asked. Not a test: README's run command names it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        // Serves stubs/data in place, not on a temporary copy as LocalApi.start does.
        ApiServer api = ApiServer.startLocal(new File("stubs/data"));
        System.out.println("API stand-in at " + api.baseUrl());
        // The banners rotate for ever: frames run only as the clock is advanced here.
        ShadowChoreographer.setPaused(true);
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent names the manifest's launcher activity; start loads that class by
        // name.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = start(launch);
        // Moves the clock 100 ms at a time and lets background work finish, until the splash asks
        // to start something. If it never does, this loop does not end.
        while (shadowOf(splash).peekNextStartedActivity() == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            LocalApi.settle();
        }
        System.out.println("IRAQI_PREFS after the splash: " + new TreeMap<>(LocalApi.prefs().getAll()));
        // getNextStartedActivity takes the intent that peekNextStartedActivity only looked at.
        Activity main = start(shadowOf(splash).getNextStartedActivity());
        LocalApi.settle();
        System.out.println("Screen MainActivity once the banners have loaded:");
        show(main.getWindow().getDecorView(), "  ");
        Intent opened = LocalApi.tapBanner(main);
        // tapBanner gives null when the tap started no activity.
        System.out.println("Tapping the banner opens: " + (opened == null ? "nothing" : opened.getAction() + " " + opened.getDataString()));
        System.out.println("Saved banners in " + context.getDir("iraqi", Context.MODE_PRIVATE) + ": "
                + Arrays.toString(context.getDir("iraqi", Context.MODE_PRIVATE).list()));
        pushHost();
        System.out.println("IRAQI_PREFS: " + new TreeMap<>(LocalApi.prefs().getAll()));
    }

    /** Delivers -Dpush.title and -Dpush.message, and -Dpush.token, to the service as the push host would. */
    private static void pushHost() throws Exception {
        // Only the properties that are set become keys. Example: -Dpush.title=Hi alone gives
        // {title=Hi}.
        Map<String, String> data = new HashMap<>();
        for (String key : new String[] {"title", "message"}) {
            if (System.getProperty("push." + key) != null) {
                data.put(key, System.getProperty("push." + key));
            }
        }
        String token = System.getProperty("push.token");
        // With neither data nor a token given, no service is created and nothing more is printed.
        if (data.isEmpty() && token == null) {
            return;
        }
        // create() runs the service's onCreate, the same as it would before the system delivers a
        // message.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        if (!data.isEmpty()) {
            service.onMessageReceived(new RemoteMessage(data));
            NotificationManager manager = service.getSystemService(NotificationManager.class);
            // The channel is looked up for each notification because the sound belongs to the
            // channel, not the notification. The tap target is read from the PendingIntent's saved
            // intent.
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                System.out.println("Notification on channel " + n.getChannelId() + ": title \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + "\", text \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", sound " + manager.getNotificationChannel(n.getChannelId()).getSound()
                        + ", tap opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName());
            }
        }
        if (token != null) {
            // settle lets whatever background work onNewToken queued run, along with its
            // main-thread results, before the token prefs are printed.
            service.onNewToken(token);
            LocalApi.settle();
            System.out.println("Token state: DEVICE_TOKEN=" + LocalApi.prefs().getString("DEVICE_TOKEN", null) + ", OLD_DEVICE_TOKEN="
                    + LocalApi.prefs().getString("OLD_DEVICE_TOKEN", null) + ", DEVICE_TOKEN_UPDATED=" + LocalApi.prefs().getInt("DEVICE_TOKEN_UPDATED", 0));
        }
    }

    private static Activity start(Intent intent) throws Exception {
        // The intent must name a component. If the named class is not an Activity, asSubclass
        // throws ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // layout exists before show walks it.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("Screen " + type.getSimpleName() + ":");
        show(activity.getWindow().getDecorView(), "  ");
        return activity;
    }

    private static void show(View view, String indent) {
        // Only image views with an id are printed. Other leaf views are skipped, and groups are
        // walked depth first with the same indent.
        if (view instanceof ImageView && view.getId() != View.NO_ID) {
            Drawable d = ((ImageView) view).getDrawable();
            // A positive resource id means the drawable came from resources and is printed by
            // name. A bitmap set in code prints its size instead, e.g. image 7x5.
            Integer res = d == null ? null : shadowOf(d).getCreatedFromResId();
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId()) + ": "
                    + (d == null ? "nothing" : res != null && res > 0 ? "drawable/" + view.getResources().getResourceEntryName(res)
                    : "image " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
