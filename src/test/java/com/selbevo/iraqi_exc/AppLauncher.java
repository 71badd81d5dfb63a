package com.selbevo.iraqi_exc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would, under Robolectric: the manifest's launcher activity, then the
 * activity it asks for, and prints what each screen shows and what IRAQI_PREFS holds. Not a test:
 * README's run command names it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = start(launch);
        while (shadowOf(splash).peekNextStartedActivity() == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Activity main = start(shadowOf(splash).getNextStartedActivity());
        settle(3000);
        show(main.getWindow().getDecorView(), "  ");
        System.out.println("IRAQI_PREFS: " + new TreeMap<>(prefs().getAll()));
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("Screen " + type.getSimpleName() + ":");
        show(activity.getWindow().getDecorView(), "  ");
        return activity;
    }

    /** Lets background work finish and its results reach the main thread. */
    static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("IRAQI_PREFS", Context.MODE_PRIVATE);
    }

    private static void show(View view, String indent) {
        if (view instanceof ImageView && view.getId() != View.NO_ID) {
            Drawable d = ((ImageView) view).getDrawable();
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
