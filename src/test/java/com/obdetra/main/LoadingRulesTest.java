/*
 * Drives WebViewActivity's URL-loading client and session handling under Robolectric. The tests
 * check what shouldOverrideUrlLoading returns for each kind of address and which intents it
 * starts. Each test boots a fresh activity through startWebView and then calls the client directly
 * through load. It reads the started intents from the shadow activity's queue. The session tests
 * store a sessionToken before start and read the requests recorded by the harness backend. The
 * user-agent test decodes the Base64 JSON that the activity appends to its agent string.
 */
package com.obdetra.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

import com.obdetra.common.CommonUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;


/** J6 the URL loading rules, J9 the session and the user agent. */
@RunWith(RobolectricTestRunner.class)
public class LoadingRulesTest extends AppHarness {
    /**
     * Calls the client as the WebView would before it navigates, so the return value is the
     * decision. False lets the WebView load the page itself, and true means the activity handled
     * or dropped the address.
     */
    private static boolean load(WebViewActivity activity, String url) {
        return activity.webBrowserClient.shouldOverrideUrlLoading(activity.mWebview, url);
    }

    @Test
    public void allowedAddressesLoadInTheWebViewWithTheLoadingViewUnlessIgnoreLoadingMatches() throws Exception {
        WebViewActivity activity = startWebView(new Intent());
        // A page under no_loading loads in place but leaves the loading cover hidden. Another
        // allowed host turns the cover visible. Neither address starts an activity.
        assertFalse(load(activity, HOST + "no_loading/list.html"));
        assertEquals(View.GONE, activity._blindView.getVisibility());
        assertFalse(load(activity, "https://www.example.com/allowed/page.html"));
        assertEquals(View.VISIBLE, activity._blindView.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void ignoredAddressesAreNotLoadedAndOutputOrUncoveredOnesOpenOutside() throws Exception {
        WebViewActivity activity = startWebView(new Intent());
        // Ignored addresses return true yet start nothing, as the empty started-activity queue
        // afterwards confirms.
        assertTrue(load(activity, "https://ads.example.com/banner"));
        assertTrue(load(activity, HOST + "ignore/this.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Each outside address is handed to a browsable VIEW intent with the same Uri, whether it
        // is under the external path, on a store host or on an uncovered host.
        // getNextStartedActivity removes one intent per call, so each pass sees only its own.
        for (String outside : new String[]{HOST + "external/map.html", "https://www.play.google.com/store", "https://www.other.com/"}) {
            assertTrue(outside, load(activity, outside));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Uri.parse(outside), opened.getData());
            assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        // None of these addresses were loaded in the WebView, so the loading cover stays hidden.
        assertEquals(View.GONE, activity._blindView.getVisibility());
    }

    @Test
    public void appSchemesOpenTheirAppOrTheMarketWhenItIsMissing() throws Exception {
        WebViewActivity activity = startWebView(new Intent());
        // Until checkActivities(true) is set, the shadow application starts intents without
        // checking that anything resolves them. So these schemes are started as ACTION_VIEW
        // intents with the raw URL as data.
        for (String url : new String[]{"kakaolink://send?x=1", "tel:1588-7788"}) {
            assertTrue(url, load(activity, url));
            Intent app = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, app.getAction());
            assertEquals(url, app.getDataString());
        }

        // no app takes these: only the market is installed
        ComponentName market = new ComponentName("com.android.vending", "com.android.vending.Store");
        // Only an activity with a market-scheme filter is registered. With activity checking on,
        // startActivity throws ActivityNotFoundException for any intent nothing resolves, which
        // sends app schemes down the missing-app path.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(market);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(market, filter);
        shadowOf(activity.getApplication()).checkActivities(true);
        // A known app scheme falls back to a market details address for that app's package.
        assertTrue(load(activity, "ispmobile://pay?id=1"));
        assertEquals("market://details?id=kvp.jjy.MispAndroid320", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(load(activity, "kftc-bankpay://pay"));
        assertEquals("market://details?id=com.kftc.bankpay.android", shadowOf(activity).getNextStartedActivity().getDataString());
        // The intent: form takes the package from its package= parameter, com.shop.pay here, for
        // the market address.
        assertTrue(load(activity, "intent://pay#Intent;scheme=shopapp;package=com.shop.pay;end"));
        assertEquals("market://details?id=com.shop.pay", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void savedTokenSignsInAtStartAndLogoutPostsTheSignOutCallback() throws Exception {
        // The config and the stored token must be in place before start, because the token check
        // runs during startup.
        saveConfig();
        CommonUtil.setLocalDataString(context(), "sessionToken", "tok-1");
        WebViewActivity activity = startWebView(new Intent());
        // The check request carries the stored token. When the check passes, the WebView posts to
        // signin.php.
        assertEquals("tok-1", waitForRequest("/check_token.json").fields.get("sessionToken"));
        // The shadow is read as the harness's PostRecordingWebView, whose postedUrl and postedData
        // fields this test waits on and compares.
        PostRecordingWebView web = Shadow.extract(activity.mWebview);
        waitFor(() -> web.postedUrl != null);
        assertEquals(HOST + "signin.php", web.postedUrl);
        // The body is form-encoded: the session token, the push token, and an empty redirectUrl
        // because none is stored.
        assertEquals("sessionToken=tok-1&deviceToken=" + CommonUtil.getPushToken() + "&redirectUrl=", web.postedData);

        // Logout still loads in the WebView and returns false, but it clears the stored token. The
        // sign-out call then sends the old token with the push token.
        assertFalse(load(activity, HOST + "member/logout.php"));
        assertEquals("", CommonUtil.getLocalDataString(context(), "sessionToken"));
        assertEquals("tok-1", waitForRequest("/signout.json").fields.get("sessionToken"));
        assertEquals(CommonUtil.getPushToken(), find("/signout.json").fields.get("deviceToken"));
    }

    @Test
    public void aFailedTokenCheckOrNoTokenSignsNothingIn() throws Exception {
        // The token check is made to answer fail, so the expired token must not lead to any
        // sign-in post.
        serve("check_token.json", "{\"result\": \"fail\"}");
        CommonUtil.setLocalDataString(context(), "sessionToken", "expired");
        WebViewActivity failed = startWebView(new Intent());
        waitForRequest("/check_token.json");
        // settle runs pending work first, so a late post would appear before the null check.
        settle();
        assertNull(((PostRecordingWebView) Shadow.extract(failed.mWebview)).postedUrl);

        // With an empty stored token no check is sent. Clearing the recorded requests first keeps
        // the earlier run's check from satisfying find.
        CommonUtil.setLocalDataString(context(), "sessionToken", "");
        backend.requests.clear();
        startWebView(new Intent());
        settle();
        assertNull(find("/check_token.json"));
    }

    @Test
    public void userAgentCarriesTheDeviceInfoWithTheCustomData() throws Exception {
        WebViewActivity activity = startWebView(new Intent());
        // Custom data saved through the bridge must show up in the agent string read afterwards.
        activity.webViewBridge.requestNativeProc("{\"cmd\":\"saveCustomData\",\"name\":\"member\",\"value\":\"m7\"}");
        String agent = activity.mWebview.getSettings().getUserAgentString();
        String marker = ", iPhone, FBAN, jsWebView=";
        assertTrue(agent, agent.indexOf(marker) > 0);
        // Everything after the marker is Base64 of a JSON object, and flag 0 is Base64.DEFAULT.
        // The object's data field is itself a JSON string holding the saved entries.
        JSONObject device = new JSONObject(new String(Base64.decode(agent.substring(agent.indexOf(marker) + marker.length()), 0)));
        assertEquals(CommonUtil.getPushToken(), device.getString("deviceToken"));
        assertEquals("m7", new JSONObject(device.getString("data")).getString("member"));
    }
}
