package com.selbevo.iraqi_exc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import apiserver.ApiServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * The API stand-in for tests, on a copy of its data, a way to let the app's AsyncTasks finish, a tap on
 * the banner and the app's preferences; the launcher uses them too.
 */
public final class LocalApi {
    public static ApiServer server;
    public static File data;

    /** Starts the stand-in once and points the app at it; each call restores the shipped data. */
    public static ApiServer start() throws IOException {
        // The temporary directory and the server are created only on the first call.
        if (server == null) {
            data = Files.createTempDirectory("api-data").toFile();
            server = ApiServer.startLocal(data);
        }
        Files.createDirectories(new File(data, "images").toPath());
        for (String name : new String[] {"config.json", "banners.json", "images/promo_1.png", "images/promo_2.png", "images/promo_3.png"}) {
            // REPLACE_EXISTING undoes any change a test made with write. Files that a test added
            // under other names stay.
            Files.copy(new File("stubs/data", name).toPath(), new File(data, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return server;
    }

    /**
     * Creates or replaces one served file, e.g. banners.json, so the app's next request sees the
     * new text.
     */
    public static void write(String name, String text) throws IOException {
        Files.write(new File(data, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the queued AsyncTasks to their end and their results on the main thread, several rounds deep. */
    public static void settle() throws InterruptedException {
        // Six rounds cover chains where a task's result on the main thread queues another task.
        // Each round waits for the executor, then runs the main looper for 20 ms.
        for (int round = 0; round < 6; round++) {
            CountDownLatch done = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs its tasks one at a time in order, so the latch counts down only
            // after every task queued before it has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            // The 20-second limit turns a hung download into a test failure.
            if (!done.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError("background tasks did not finish");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Taps the middle of the activity's banner, where the view in front takes the touch; gives what it started. */
    public static Intent tapBanner(Activity activity) {
        View banner = activity.findViewById(R.id.banner);
        // Runs pending main-thread work first, so the touch meets the views as they are now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // DOWN and UP at the same time and the same point make a tap with no movement.
            banner.dispatchTouchEvent(MotionEvent.obtain(now, now, action, banner.getWidth() / 2f, banner.getHeight() / 2f, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Returns null when nothing was started; a started intent is taken off the queue.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * IRAQI_PREFS is the preferences file the app's own settings are read from, under the tests
     * and the launcher alike.
     */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("IRAQI_PREFS", Context.MODE_PRIVATE);
    }
}
