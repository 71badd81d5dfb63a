package com.selbevo.iraqi_exc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        LocalApi.start();
    }

    @Test
    public void showsBundledSplashThenStartsMainAfterTwoSeconds() {
        // No SPLASH_PATH is stored, so the bundled splash drawable is expected.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView image = splash.findViewById(R.id.splashImage);
        assertEquals(R.drawable.splash, shadowOf(image.getDrawable()).getCreatedFromResId());

        // 1900 ms and then 200 more bracket a 2000 ms delay: nothing has started at 1.9 s, and
        // MainActivity has started by 2.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void showsStoredSplashImageForStoredTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "splash.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 7x5 PNG, so a width of 7 proves the stored file is shown, not the bundled
            // drawable.
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // SPLASH_TIME is stored as the string "5" and read as seconds: nothing starts at 4.9 s and
        // MainActivity starts by 5.1 s.
        context.getSharedPreferences("IRAQI_PREFS", Context.MODE_PRIVATE).edit()
                .putString("SPLASH_PATH", file.getAbsolutePath()).putString("SPLASH_TIME", "5").commit();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView image = splash.findViewById(R.id.splashImage);
        assertEquals(7, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storesRemoteConfigDuringSplash() throws Exception {
        // The JSON keys admob_borsa, admob_market and android_borsa_is_free are stored as
        // ADMOB_BORSA, ADMOB_MARKET and BORSA_FREE.
        LocalApi.write("config.json", "{\"admob_borsa\":3,\"admob_market\":5,\"android_borsa_is_free\":1}");
        Robolectric.buildActivity(SplashActivity.class).setup();
        LocalApi.settle();
        assertEquals(3, LocalApi.prefs().getInt("ADMOB_BORSA", -1));
        assertEquals(5, LocalApi.prefs().getInt("ADMOB_MARKET", -1));
        assertEquals(1, LocalApi.prefs().getInt("BORSA_FREE", -1));
    }

    @Test
    public void configValueThatIsNotAnIntegerStoresNone() throws Exception {
        // One value that is not an integer stops the valid ones from being stored too, so the
        // config is saved all or nothing.
        LocalApi.write("config.json", "{\"admob_borsa\":3,\"admob_market\":\"off\",\"android_borsa_is_free\":1}");
        Robolectric.buildActivity(SplashActivity.class).setup();
        LocalApi.settle();
        assertFalse(LocalApi.prefs().contains("ADMOB_BORSA"));
        assertFalse(LocalApi.prefs().contains("BORSA_FREE"));
    }
}
