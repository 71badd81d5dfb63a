package com.selbevo.iraqi_exc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import java.io.File;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    /**
     * Expected links. The tests assume the shipped banner data lists DOLLAR second and EURO third.
     */
    private static final String GOLD = "https://example.org/offers/gold";
    private static final String DOLLAR = "https://example.org/offers/dollar";
    private static final String EURO = "https://example.org/offers/euro";
    /**
     * Set by each test before view, tap or endFade use it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        LocalApi.start();
        // The banners rotate for ever; frames run only as the tests advance the clock.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() throws Exception {
        // Lets tasks that a test left queued finish before the next test runs.
        LocalApi.settle();
    }

    private ImageView view(int id) {
        return main.findViewById(id);
    }

    /**
     * Fails with an exception if the tap opened nothing; otherwise it requires a browsable VIEW
     * intent and returns its URL.
     */
    private String tap() {
        Intent opened = LocalApi.tapBanner(main);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        return opened.getDataString();
    }

    /** Robolectric draws nothing, so the fade is stepped to its end as drawing would. */
    private void endFade(ImageView front) {
        // The first call starts the animation at now. The second, a minute later, lies past its
        // duration, so the fade reaches its end state.
        Animation fade = front.getAnimation();
        long now = SystemClock.uptimeMillis();
        fade.getTransformation(now, new Transformation());
        fade.getTransformation(now + 60000, new Transformation());
    }

    @Test
    public void downloadsSavesStoresAndShowsBanners() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalApi.settle();

        JSONArray stored = new JSONArray(LocalApi.prefs().getString("BANNER_ARRAY", "[]"));
        // Three banners are stored under the keys BannerItem.toJson writes, with the link under
        // url.
        assertEquals(3, stored.length());
        assertEquals(DOLLAR, stored.getJSONObject(1).getString("url"));
        assertEquals(4000f, LocalApi.prefs().getFloat("ADS_TIME", 0), 0);
        File dir = RuntimeEnvironment.getApplication().getDir("iraqi", Context.MODE_PRIVATE);
        for (String name : new String[] {"promo_1.jpeg", "promo_2.jpeg", "promo_3.jpeg"}) {
            assertTrue(name, new File(dir, name).length() > 0);
        }
        assertNotNull(view(R.id.img1).getDrawable());
        assertNotNull(view(R.id.img2).getDrawable());
        // computeDurationHint is (start offset + duration) * (repeat count + 1), so the fade's
        // timing adds up to 4030 ms.
        assertEquals(4030, view(R.id.img1).getAnimation().computeDurationHint());
    }

    @Test
    public void tapOpensTheShownBannersLink() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalApi.settle();
        // img2 stands in front with the second banner; img1 fades first, unseen behind it.
        assertEquals(DOLLAR, tap());
        endFade(view(R.id.img1));
        assertEquals(DOLLAR, tap());
        // Now img2 fades out and img1 comes to the front with the third banner.
        endFade(view(R.id.img2));
        assertEquals(EURO, tap());
    }

    @Test
    public void singleBannerStandsStillAndItemsWithoutLinkAreSkipped() throws Exception {
        // Only the second item has a link, so the first must be dropped before anything is stored
        // or shown.
        LocalApi.write("banners.json", "[{\"image\":\"{base}images/promo_1.png\"},"
                + "{\"image\":\"{base}images/promo_2.png\",\"link\":\"" + DOLLAR + "\"}]");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalApi.settle();

        // With one banner, img2 shows it while img1 stays empty and has no animation, so nothing
        // rotates.
        assertEquals(1, new JSONArray(LocalApi.prefs().getString("BANNER_ARRAY", "[]")).length());
        assertNotNull(view(R.id.img2).getDrawable());
        assertNull(view(R.id.img1).getDrawable());
        assertNull(view(R.id.img1).getAnimation());
        assertEquals(DOLLAR, tap());
    }

    @Test
    public void storedBannersAreShownAtStart() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "old.png");
        java.nio.file.Files.copy(new File("stubs/data/images/promo_3.png").toPath(), image.toPath());
        // The stored entry uses toJson's keys. The empty remote list then leaves only this stored
        // banner to show.
        LocalApi.prefs().edit().putString("BANNER_ARRAY", "[{\"path\":\"" + image + "\",\"image\":\"x\",\"url\":\""
                + GOLD + "\",\"name\":\"old\"}]").commit();
        LocalApi.write("banners.json", "[]");

        // No settle here: the stored banner must be on screen as soon as setup returns.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(view(R.id.img2).getDrawable());
        assertEquals(GOLD, tap());
    }
}
