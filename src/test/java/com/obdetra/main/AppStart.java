/*
 * Each tick advances the main looper by 100 ms and sleeps 20 ms so background threads can answer,
 * for at most 200 ticks. On every tick it builds the activities the app asked for, reports WebView
 * loads and the splash image, and tears down activities that are finishing. An ActivityMonitor
 * records which activity started each intent. When a child finishes, its result code and data go
 * back to that parent with the child's start intent.
 */
package com.obdetra.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.obdetra.common.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start (see README): plays the Android host's part for the app, from its launcher, against the
 * backend stand-in that start.sh runs. It builds each activity that the app starts from the very
 * intent that the app started, lets the looper and background work run, hands results back and
 * prints what happened. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Controllers of activities built and not yet torn down; the loop walks a copy because finish
     * removes entries while it runs.
     */
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    /**
     * Child to the activity that started it; only children started by an activity have an entry.
     */
    private final Map<Activity, Activity> parents = new HashMap<>();
    /**
     * The intent each activity was built from, passed back with its result so the parent's shadow
     * can pair it with its request.
     */
    private final Map<Activity, Intent> startIntents = new HashMap<>();
    /**
     * Keyed by identity so that each intent object maps to its own starter; entries are removed as
     * the intents are handled.
     */
    private final Map<Intent, Activity> starters = new IdentityHashMap<>();

    @Test
    public void run() throws Exception {
        // tells who starts each activity, as the host knows
        ShadowInstrumentation.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Context who, Intent intent, Bundle options) {
                // Starts made from a non-activity context record no starter, so the activity they
                // start gets no parent and its result is delivered nowhere.
                if (who instanceof Activity) starters.put(intent, (Activity) who);
                // Returning null lets the start go on as normal instead of being answered by the
                // monitor.
                return null;
            }
        });
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        start(null, Main1OpenActivity.class, launch);
        String config = "", url = null;
        boolean splashShown = false;
        // 200 ticks of 100 ms give the app about 20 s of looper time.
        for (int tick = 0; tick < 200; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Application app = RuntimeEnvironment.getApplication();
            // Once config holds a value, the short-circuit skips the read, so the config line
            // prints only once.
            if (config.isEmpty() && !(config = CommonUtil.getLocalDataString(app, "config")).isEmpty()) {
                say("config received: id=" + CommonUtil.getConfigStr(app, "id") + ", host_url=" + CommonUtil.getConfigStr(app, "host_url"));
            }
            List<Intent> started = new ArrayList<>();
            // Each drained intent is put at the front, so the list ends in the reverse of the
            // drain order.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) started.add(0, next);
            for (Intent next : started) {
                Activity starter = starters.remove(next);
                // An intent with no component, such as a share or view intent, is only reported,
                // not built.
                if (next.getComponent() == null) say(name(starter) + " opens " + next);
                else start(starter, Class.forName(next.getComponent().getClassName()), next);
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
                Activity activity = controller.get();
                if (activity instanceof WebViewActivity) {
                    // url remembers the last load reported, so the same URL is not printed twice
                    // in a row.
                    String loaded = shadowOf(((WebViewActivity) activity).mWebview).getLastLoadedUrl();
                    if (loaded != null && !loaded.equals(url)) say("WebViewActivity loaded " + (url = loaded));
                }
                // splashShown keeps this line to a single print even though the image stays
                // visible over many ticks.
                if (activity instanceof SplashActivity && !splashShown && activity.findViewById(R.id.iv_image).getVisibility() == View.VISIBLE) {
                    splashShown = true;
                    say("SplashActivity shows the splash image and its close button");
                }
                if (activity.isFinishing()) finish(controller);
            }
        }
        say("done; still open: " + running.size() + " activities");
    }

    private void start(Activity parent, Class<?> type, Intent intent) {
        // A null parent prints as "host".
        say(name(parent) + " starts " + type.getSimpleName() + " " + intent.getExtras());
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup();
        running.add(controller);
        if (parent != null) parents.put(controller.get(), parent);
        startIntents.put(controller.get(), intent);
    }

    private void finish(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        say(activity.getClass().getSimpleName() + " closed (result " + shadow.getResultCode() + ")");
        Activity parent = parents.get(activity);
        // The parent hears about the child only here, after the child has started finishing.
        if (parent != null) shadowOf(parent).receiveResult(startIntents.get(activity), shadow.getResultCode(), shadow.getResultIntent());
        // The controller is torn down and dropped, so the activity is not checked on later ticks.
        controller.pause().stop().destroy();
        running.remove(controller);
    }

    private static String name(Activity activity) {
        return activity == null ? "host" : activity.getClass().getSimpleName();
    }

    private static void say(String line) {
        System.out.println("[app] " + line);
    }
}
