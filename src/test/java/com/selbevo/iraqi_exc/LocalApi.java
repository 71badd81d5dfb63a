package com.selbevo.iraqi_exc;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import apiserver.ApiServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The API stand-in for tests, on a copy of its data, and a way to let the app's AsyncTasks finish. */
public final class LocalApi {
    public static ApiServer server;
    public static File data;

    /** Starts the stand-in once and points the app at it; each call restores the shipped data. */
    public static ApiServer start() throws IOException {
        if (server == null) {
            data = Files.createTempDirectory("api-data").toFile();
            server = ApiServer.startLocal(data);
        }
        Files.createDirectories(new File(data, "images").toPath());
        for (String name : new String[] {"config.json", "banners.json", "images/promo_1.png", "images/promo_2.png", "images/promo_3.png"}) {
            Files.copy(new File("stubs/data", name).toPath(), new File(data, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return server;
    }

    public static void write(String name, String text) throws IOException {
        Files.write(new File(data, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the queued AsyncTasks to their end and their results on the main thread, several rounds deep. */
    public static void settle() throws InterruptedException {
        for (int round = 0; round < 6; round++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            if (!done.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError("background tasks did not finish");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
