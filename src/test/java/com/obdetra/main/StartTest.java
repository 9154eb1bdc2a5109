/*
 * Robolectric tests that drive the launcher, main, web-view and splash activities against the
 * harness's local backend, and check what each one saves, starts and requests. The launcher tests
 * go through launch(). It builds Main1OpenActivity, runs the main looper for one second, waits
 * until the launcher has started something, and returns that intent. The tests that build the main
 * or web-view screen directly call saveConfig first. The splash tests use splash(), which returns
 * only after the splash screen has asked for its data.
 */
package com.obdetra.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.obdetra.common.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

/** J1 remote config, J2 main screen and deep link, J3 splash. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {
    /**
     * Returns the launcher's first started intent; throws if the wait times out, since nothing
     * could be returned.
     */
    private static Intent launch(Intent intent) throws Exception {
        Activity launcher = Robolectric.buildActivity(Main1OpenActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // peek leaves the intent queued, so getNextStartedActivity below can still take it.
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void launcherSavesTheRemoteConfigAndStartsTheMainScreen() throws Exception {
        // The payload extra must reach the main screen unchanged, as checked below.
        Intent main = launch(new Intent().putExtra("payload", "{\"url\":\"http://127.0.0.1:18080/event.html\"}"));

        assertEquals("android", find("/config.json").fields.get("deviceType"));
        assertEquals("vabeauty", CommonUtil.getConfigStr(context(), "id"));
        assertEquals(Main2ViewActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("{\"url\":\"http://127.0.0.1:18080/event.html\"}", main.getStringExtra("payload"));
        // The start is also logged to the backend with this tag.
        assertEquals("main1::startMain", waitForRequest("/write_log.json").fields.get("tag"));
    }

    @Test
    public void configWithoutIdAsksTheBackupAddressOnce() throws Exception {
        // This config has no id, which makes the launcher fall back to the backup address.
        serve("config.json", "{\"host_url\": \"http://127.0.0.1:18080/\"}");
        serve("config_backup.json", "{\"id\": \"backup\"}");
        Intent main = launch(new Intent());
        assertEquals("backup", CommonUtil.getConfigStr(context(), "id"));
        assertEquals(Main2ViewActivity.class.getName(), main.getComponent().getClassName());

        // no answer at all: the backup is asked once, then the main screen starts all the same
        CommonUtil.setLocalDataString(context(), "config", "");
        new File(temp.getRoot(), "config_backup.json").delete();
        // Cleared so that the count below covers only this launch.
        backend.requests.clear();
        main = launch(new Intent());
        assertEquals(Main2ViewActivity.class.getName(), main.getComponent().getClassName());
        // Two requests: one for the config, and one for /config_backup.json at index 1. A third
        // would mean the backup was asked again.
        assertEquals(2, backend.requests.size());
        assertEquals("/config_backup.json", backend.requests.get(1).path);
        // With no id in either answer, the stored id is the empty string.
        assertEquals("", CommonUtil.getConfigStr(context(), "id"));
    }

    @Test
    public void mainScreenStartsWebViewAndSplashAndTheWebViewLoadsHostUrlWithBadge() throws Exception {
        saveConfig();
        CommonUtil.setLocalDataString(context(), "firstLoading", "y");
        Activity main = Robolectric.buildActivity(Main2ViewActivity.class, new Intent()).setup().get();
        // Started-for-result intents come out in start order, splash first and web view second, so
        // these two calls must not be swapped.
        ShadowActivity.IntentForResult splash = shadowOf(main).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult web = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SplashActivity.class.getName(), splash.intent.getComponent().getClassName());
        assertEquals(Main2ViewActivity.REQUEST_CODE_SPLASH, splash.requestCode);
        assertEquals(Main2ViewActivity.REQUEST_CODE_WEBVIEW, web.requestCode);

        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, web.intent).setup().get();
        // With no scheme_url extra, the web view loads the saved host URL.
        assertEquals("http://127.0.0.1:18080/", loadedUrl(activity.mWebview));
        assertEquals("android", waitForRequest("/launched.json").fields.get("deviceType"));
        waitFor(() -> activity.badgeView.getVisibility() == View.VISIBLE);

        // Forcing the badge visible and then asking again with a count of 0 shows that a zero
        // count hides it.
        serve("push_count.json", "{\"count\": 0}");
        activity.badgeView.setVisibility(View.VISIBLE);
        activity.webViewUtil.getPushNoReadCount();
        waitFor(() -> activity.badgeView.getVisibility() == View.GONE);
    }

    @Test
    public void deepLinkOpensItsAddressInsteadOfHostUrl() throws Exception {
        saveConfig();
        // The url query parameter is percent-encoded; the main screen decodes it into the
        // scheme_url extra.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("baeudaapp://open?url=http%3A%2F%2F127.0.0.1%3A18080%2Fevent.html"));
        Activity main = Robolectric.buildActivity(Main2ViewActivity.class, link).setup().get();
        // Discards the splash intent so the next call yields the web view's intent.
        shadowOf(main).getNextStartedActivityForResult();
        Intent web = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("http://127.0.0.1:18080/event.html", web.getStringExtra("scheme_url"));

        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals("http://127.0.0.1:18080/event.html", loadedUrl(activity.mWebview));
        // The deep-linked address is also stored as redirectUrl.
        assertEquals("http://127.0.0.1:18080/event.html", CommonUtil.getLocalDataString(context(), "redirectUrl"));
    }

    /**
     * Waits for the /splash.json request so callers know the splash data was asked for.
     */
    private static Activity splash() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitForRequest("/splash.json");
        return splash;
    }

    @Test
    public void splashShowsTheImageAndClosesAfterItsDelayOrOnItsButtonOrImage() throws Exception {
        Activity splash = splash();
        waitFor(() -> splash.findViewById(R.id.iv_image).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btn_close).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.ic_logo).getVisibility());
        // The image is fetched from the backend, so its request is recorded.
        assertTrue(find("/splash.png") != null);
        // Not finished after 1900 ms of looper time but finished after 100 ms more, so the
        // auto-close lands between 1900 and 2000 ms from here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());

        Activity closed = splash();
        waitFor(() -> closed.findViewById(R.id.btn_close).getVisibility() == View.VISIBLE);
        closed.findViewById(R.id.btn_close).performClick();
        assertTrue(closed.isFinishing());

        Activity tapped = splash();
        waitFor(() -> tapped.findViewById(R.id.iv_image).getVisibility() == View.VISIBLE);
        tapped.findViewById(R.id.iv_image).performClick();
        assertTrue(tapped.isFinishing());
    }

    @Test
    public void splashWithoutDataClosesAtOnce() throws Exception {
        // An answer without splash data closes the screen at once and never fetches the image.
        serve("splash.json", "{\"result\": \"none\"}");
        Activity splash = splash();
        waitFor(splash::isFinishing);
        assertNull(find("/splash.png"));
    }
}
