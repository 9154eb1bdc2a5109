/*
 * Exercises the screen parts of WebViewActivity under Robolectric. These are the bottom and slide
 * menus, the badge, the progress bar and loading cover, the back key, page-opened popup windows,
 * and the dialogs and permission prompts a page raises. Most tests start an activity through the
 * harness and then call its WebViewClient, WebChromeClient or bridge directly. They check the
 * views and started intents afterwards. Timed behaviour, such as the drawer slide and the back-key
 * window, is advanced by idling the main looper for fixed durations. Popup activities built here
 * are kept in popups so the test can destroy them before closing the parent.
 */
package com.obdetra.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.obdetra.common.CommonUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J5 menus, badge, progress and loading view; J15 back key; J7 popups and page dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppHarness {
    /**
     * Finds the item by its view tag inside the given menu container. A tag missing from that menu
     * makes findViewWithTag return null, which fails the test with a NullPointerException.
     */
    private static void tap(WebViewActivity activity, int menu, String tag) {
        activity.findViewById(menu).findViewWithTag(tag).performClick();
    }

    /** Lets the drawer's slide run to its end, as frames would. */
    private static void settle(DrawerLayout drawer) {
        // Twenty steps of 50 ms cover one second. Each step calls computeScroll to move the
        // drawer's scroller, then idles the looper to advance the clock it reads.
        for (int frame = 0; frame < 20; frame++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void bottomMenuShowsItsItemsAndRunsTheirActions() throws Exception {
        WebViewActivity activity = startWebView(new Intent());
        LinearLayout bar = activity.findViewById(R.id.bottomMenuView);
        // The configured bar holds five items, and refresh is not among them.
        assertEquals(5, bar.getChildCount());
        assertNull(bar.findViewWithTag("refresh"));
        // The badge shares the push button's item cell: the push view's grandparent must contain
        // the badge's parent.
        assertTrue(((ViewGroup) bar.findViewWithTag("push").getParent().getParent()).indexOfChild((View) activity.badgeView.getParent()) >= 0);

        tap(activity, R.id.bottomMenuView, "push");
        assertEquals(HOST + "push.html", loadedUrl(activity.mWebview));
        tap(activity, R.id.bottomMenuView, "home");
        assertEquals(HOST, loadedUrl(activity.mWebview));

        // Opening the slide menu animates, so the drawer is settled before its visibility is
        // checked. Choosing an item loads its page and closes the drawer again.
        tap(activity, R.id.bottomMenuView, "slideMenu");
        settle(activity.drawerLayout);
        assertTrue(activity.drawerLayout.isDrawerVisible(activity.drawerView));
        tap(activity, R.id.slideMenuView, "event");
        assertEquals(HOST + "event.html", loadedUrl(activity.mWebview));
        settle(activity.drawerLayout);
        assertFalse(activity.drawerLayout.isDrawerVisible(activity.drawerView));

        // Share wraps a send intent in a chooser. Its text is the page now loaded, event.html from
        // the earlier tap.
        tap(activity, R.id.slideMenuView, "share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(HOST + "event.html", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        tap(activity, R.id.slideMenuView, "notice"); // an item without an image
        assertEquals(HOST + "notice.html", loadedUrl(activity.mWebview));
    }

    @Test
    public void prevAndNextFollowTheHistoryAndTheProgressBarFollowsThePage() throws Exception {
        WebViewActivity activity = startWebView(new Intent());
        WebView web = activity.mWebview;
        // The callbacks are fired by hand. onPageStarted shows the bar, onProgressChanged sets its
        // value, and onPageFinished hides it as INVISIBLE rather than GONE.
        activity.webBrowserClient.onPageStarted(web, HOST, null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, activity.progressBar.getProgress());
        activity.webBrowserClient.onPageFinished(web, HOST);
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        // With no history both buttons are disabled, and prev is dimmed to half alpha.
        assertFalse(activity.btnPrev.isEnabled());
        assertEquals(0.5f, activity.btnPrev.getAlpha(), 0);
        assertFalse(activity.btnNext.isEnabled());

        // The buttons are only re-evaluated in onPageFinished, so after the faked history the
        // finish callback is fired again.
        shadowOf(web).setCanGoBack(true);
        activity.webBrowserClient.onPageFinished(web, HOST);
        assertTrue(activity.btnPrev.isEnabled());
        assertEquals(1f, activity.btnPrev.getAlpha(), 0);
        activity.btnPrev.performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void loadingViewCoversThePageWhileItLoads() throws Exception {
        WebViewActivity activity = startWebView(new Intent());
        assertEquals(View.GONE, activity._blindView.getVisibility());
        // The cover shares the WebView's parent, which lets it lie over the page.
        assertEquals(activity.mWebview.getParent(), activity._blindView.getParent());
        activity.webViewBridge.requestNativeProc("{\"cmd\":\"loading\",\"flag\":true}");
        assertEquals(View.VISIBLE, activity._blindView.getVisibility());
        activity.webViewBridge.requestNativeProc("{\"cmd\":\"loading\",\"flag\":false}");
        assertEquals(View.GONE, activity._blindView.getVisibility());

        // Navigating to an allowed page shows the cover, and onPageFinished hides it.
        assertFalse(activity.webBrowserClient.shouldOverrideUrlLoading(activity.mWebview, HOST + "event.html"));
        assertEquals(View.VISIBLE, activity._blindView.getVisibility());
        activity.webBrowserClient.onPageFinished(activity.mWebview, HOST + "event.html");
        assertEquals(View.GONE, activity._blindView.getVisibility());
    }

    @Test
    public void withoutMenusTheBarHasNoHeightAndTheDrawerIsLocked() throws Exception {
        // The menu flags are switched off in the stored config before the activity reads it.
        // firstLoading is stored as "y", and the activity is built directly instead of through
        // startWebView.
        saveConfig();
        JSONObject config = new JSONObject(CommonUtil.getLocalDataString(context(), "config"));
        config.put("bottom_menu_list_flag", false).put("slide_menu_list_flag", false);
        CommonUtil.setLocalDataString(context(), "config", config.toString());
        CommonUtil.setLocalDataString(context(), "firstLoading", "y");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup().get();

        // With no bottom menu the bar has zero height and the WebView has no bottom margin. The
        // drawer is locked closed, so it cannot be swiped open.
        assertEquals(0, activity.bottomMenuView.getLayoutParams().height);
        assertEquals(0, ((FrameLayout.LayoutParams) activity.mWebview.getLayoutParams()).bottomMargin);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLayout.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void backKeyGoesBackThenQuitsOnASecondPressWithinTwoSeconds() throws Exception {
        WebViewActivity activity = startWebView(new Intent());
        shadowOf(activity.mWebview).setCanGoBack(true);
        // While there is history, back only navigates the WebView.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(activity.mWebview).getGoBackInvocations());

        shadowOf(activity.mWebview).setCanGoBack(false);
        // Without history the first press shows a toast and sets mBackPressedOnce. The flag is
        // cleared after 2000 ms, so the next press sets it again. A press 1500 ms later, inside
        // the window, finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("한번 더"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(activity.mBackPressedOnce);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    /**
     * Controllers of the popup activities a test opens, destroyed at its end.
     */
    private final List<ActivityController<WebViewActivity>> popups = new ArrayList<>();

    /**
     * Imitates window.open. A transport message goes to onCreateWindow, the client puts its window
     * WebView into it, and that window's first navigation decides whether a popup starts. Returns
     * null when nothing was started for a result; otherwise builds the started activity from its
     * intent.
     */
    private WebViewActivity popup(WebViewActivity parent, String url) throws Exception {
        WebView opened = new WebView(parent);
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = opened.new WebViewTransport();
        message.obj = transport;
        shadowOf(parent.mWebview).getWebChromeClient().onCreateWindow(parent.mWebview, false, true, message);
        // Delivers the posted message, so the transport holds the window's WebView before it is
        // read.
        idle();
        WebView window = transport.getWebView();
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, url);
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        if (started == null) return null;
        assertEquals(WebViewActivity.REQUEST_POPUP, started.requestCode);
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup();
        popups.add(controller);
        return controller.get();
    }

    @Test
    public void windowOpenMakesAPopupOnlyForAllowedAddressesAndItsBackKeyAndCloseEndIt() throws Exception {
        WebViewActivity activity = startWebView(new Intent());
        // event.html is not a popup address, so it loads in the parent WebView and no popup
        // starts.
        assertNull(popup(activity, HOST + "event.html"));
        assertEquals(HOST + "event.html", loadedUrl(activity.mWebview));

        WebViewActivity popup = popup(activity, HOST + "popup.html");
        assertTrue(popup._isPopup);
        assertEquals(HOST + "popup.html", loadedUrl(popup.mWebview));
        shadowOf(popup.mWebview).setCanGoBack(true);
        // In a popup, back navigates while there is history. With none, it finishes the popup at
        // once, without the two-press exit.
        popup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(popup.mWebview).getGoBackInvocations());
        shadowOf(popup.mWebview).setCanGoBack(false);
        popup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(popup.isFinishing());

        WebViewActivity closed = popup(activity, HOST + "popup.html");
        // Both onCloseWindow and the bridge's close command finish a popup.
        shadowOf(closed.mWebview).getWebChromeClient().onCloseWindow(closed.mWebview);
        assertTrue(closed.isFinishing());
        WebViewActivity bridged = popup(activity, HOST + "popup.html");
        bridged.webViewBridge.requestNativeProc("{\"cmd\":\"close\"}");
        assertTrue(bridged.isFinishing());

        // The popups are torn down first. A close command sent to the parent, which is not a
        // popup, leaves it running.
        for (ActivityController<WebViewActivity> ended : popups) ended.pause().stop().destroy();
        activity.webViewBridge.requestNativeProc("{\"cmd\":\"close\"}");
        assertFalse(activity.isFinishing());
    }

    /** A page's JsResult, as the WebView hands one to its client (Robolectric records cancel()). */
    static class Result extends JsResult {
        /**
         * Null until the dialog is answered, then holds the value the receiver read from
         * getResult.
         */
        Boolean confirmed;

        Result() {
            // The lambda is the JsResult.ResultReceiver, called once confirm or cancel is invoked;
            // it copies the outcome into confirmed.
            super(result -> ((Result) result).confirmed = result.getResult());
        }
    }

    /** What the page at origin gets when it asks for the camera: the resources granted, or none. */
    private static String[] camera(WebChromeClient chrome, String origin) {
        // A one-element array lets the anonymous request write back what grant receives. It starts
        // empty, which is also what a deny leaves.
        String[][] resources = {new String[0]};
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] r) { resources[0] = r; }
            public void deny() { }
        });
        return resources[0];
    }

    @Test
    public void pageDialogsAnswerThePageAndItsPermissionRequestsAreGrantedToTheSiteAlone() throws Exception {
        WebViewActivity activity = startWebView(new Intent());
        WebChromeClient chrome = shadowOf(activity.mWebview).getWebChromeClient();
        Result alert = new Result();
        // Returning true means the activity shows its own dialog. Pressing that dialog's positive
        // button confirms the result.
        assertTrue(chrome.onJsAlert(activity.mWebview, HOST, "알림", alert));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(alert.confirmed);
        // The positive button confirms its result, while the negative one cancels, which the
        // shadow records.
        Result ok = new Result(), cancel = new Result();
        chrome.onJsConfirm(activity.mWebview, HOST, "확인할까요?", ok);
        press(AlertDialog.BUTTON_POSITIVE);
        chrome.onJsConfirm(activity.mWebview, HOST, "확인할까요?", cancel);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(ok.confirmed);
        assertFalse(shadowOf(ok).wasCancelled());
        assertTrue(shadowOf(cancel).wasCancelled());

        String[] granted = new String[1];
        // The callback sees the origin and the allow flag. The harness host is allowed and another
        // origin is denied.
        chrome.onGeolocationPermissionsShowPrompt(HOST, (origin, allow, retain) -> granted[0] = origin + allow);
        assertEquals(HOST + "true", granted[0]);
        chrome.onGeolocationPermissionsShowPrompt("http://other.example/", (origin, allow, retain) -> granted[0] = origin + allow);
        assertEquals("http://other.example/false", granted[0]);
        // A camera request is granted its resource only for the harness host. Another origin is
        // granted nothing.
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, camera(chrome, HOST)[0]);
        assertEquals(0, camera(chrome, "http://other.example/").length);
    }
}
