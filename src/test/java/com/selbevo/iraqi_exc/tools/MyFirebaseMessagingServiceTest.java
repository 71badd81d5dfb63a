package com.selbevo.iraqi_exc.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.net.Uri;

import apiserver.ApiServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.firebase.messaging.RemoteMessage;
import com.selbevo.iraqi_exc.LocalApi;
import com.selbevo.iraqi_exc.MainActivity;
import com.selbevo.iraqi_exc.R;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private ApiServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = LocalApi.start();
        prefs = LocalApi.prefs();
        // Every test starts with the login ali and token-1 as the current device token.
        prefs.edit().putString("BORSA_LOGIN", "ali").putString("DEVICE_TOKEN", "token-1").commit();
    }

    @Test
    public void dataMessagePostsNotificationThatOpensMain() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("title", "Dollar up");
        data.put("message", "The dollar closed at 1,470 dinars.");
        service.onMessageReceived(new RemoteMessage(data));
        // A message with no data must post nothing, so exactly one notification is expected.
        service.onMessageReceived(new RemoteMessage(new HashMap<>()));

        NotificationManager manager = service.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Dollar up", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The dollar closed at 1,470 dinars.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The message appears both as the plain text and as the expanded big text.
        assertEquals("The dollar closed at 1,470 dinars.", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        NotificationChannel channel = manager.getNotificationChannel(notification.getChannelId());
        // The channel's sound is the raw resource borsasound, addressed by an android.resource URI
        // with the package name.
        assertEquals(Uri.parse("android.resource://com.selbevo.iraqi_exc/" + R.raw.borsasound), channel.getSound());
        assertNotNull(manager.getNotificationChannel("admin_channel"));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void refreshedTokenAcceptedByServerIsStored() throws Exception {
        // Before the refresh, the server holds token-1 for ali at this endpoint.
        server.tokens("add_android_push_user_p.php", "ali").add("token-1");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-2");
        LocalApi.settle();

        assertEquals("token-2", prefs.getString("DEVICE_TOKEN", ""));
        // Once the server accepts the new token, OLD_DEVICE_TOKEN catches up with it and
        // DEVICE_TOKEN_UPDATED is 1.
        assertEquals("token-2", prefs.getString("OLD_DEVICE_TOKEN", ""));
        assertEquals(1, prefs.getInt("DEVICE_TOKEN_UPDATED", 0));
        // The old token is replaced, not added to, at both endpoints.
        assertEquals(Collections.singleton("token-2"), server.tokens("add_android_push_user_p.php", "ali"));
        assertEquals(Collections.singleton("token-2"), server.tokens("set_borsa_android_user_p.php", "ali"));
    }

    @Test
    public void unconfirmedTokenKeepsTheOldOne() throws Exception {
        String check = System.getProperty("connectivity.check.url");
        // Points the connectivity check at port 1 on loopback, where nothing is expected to
        // listen. The property is restored before settle runs, so the test relies on onNewToken
        // reading it before it returns.
        System.setProperty("connectivity.check.url", "http://127.0.0.1:1/");
        try {
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-3");
        } finally {
            System.setProperty("connectivity.check.url", check);
        }
        LocalApi.settle();

        assertEquals("token-3", prefs.getString("DEVICE_TOKEN", ""));
        assertEquals("token-1", prefs.getString("OLD_DEVICE_TOKEN", ""));
        // The new token is kept as current, but OLD_DEVICE_TOKEN still holds token-1 and -1 marks
        // the update as unconfirmed.
        assertEquals(-1, prefs.getInt("DEVICE_TOKEN_UPDATED", 0));
    }

    @Test
    public void emptyTokenSendsNothing() throws Exception {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("");
        LocalApi.settle();

        // A sent update would have stored a result, even the server's 0 for an empty token.
        assertFalse(prefs.contains("DEVICE_TOKEN_UPDATED"));
    }
}
