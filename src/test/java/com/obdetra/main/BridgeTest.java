/*
 * Tests WebViewActivity's JavaScript bridge by calling AndroidBridge.requestNative directly with
 * JSON commands. Each check then reads what the command did: the WebView's last loaded URL, where
 * answers to the page appear as javascript:responseNative(...) URLs, stored local data, views,
 * started intents and backend requests. For Kakao sign-in, the SDK session is given a typed login,
 * and PostRecordingWebView captures the POST to the callback, including the route through a
 * popup's result. Location checks set provider and permission state on the shadows and feed a set
 * place through the KnownPlaces geocoder.
 */
package com.obdetra.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import com.kakao.auth.Session;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.response.MeV2Response;
import com.obdetra.common.CommonUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.net.URLDecoder;
import java.util.Locale;

/** J8 the page's bridge commands, J10 Kakao sign-in, J11 location for the page. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends AppHarness {
    /** What the page does: AndroidBridge.requestNative(json); the bridge runs it on the main thread. */
    private static String page(WebViewActivity activity, String json) {
        ((WebViewActivity.AndroidBridge) shadowOf(activity.mWebview).getJavascriptInterface("AndroidBridge")).requestNative(json);
        // Runs what the bridge posted to the main thread, so the command has finished before the
        // URL is read.
        idle();
        // The last loaded URL is either the page navigated to or the javascript: answer sent to
        // the page.
        return loadedUrl(activity.mWebview);
    }

    @Test
    public void bridgeCommandsRunTheirJobs() throws Exception {
        WebViewActivity activity = startWebView(new Intent());
        assertEquals(HOST + "event.html", page(activity, "{\"cmd\":\"link\",\"url\":\"" + HOST + "event.html\"}"));
        page(activity, "{\"cmd\":\"share\",\"title\":\"공유\",\"url\":\"" + HOST + "item.html\"}");
        // share starts a chooser; the URL travels as EXTRA_TEXT of the intent wrapped in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(HOST + "item.html", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        page(activity, "{\"cmd\":\"saveCustomData\",\"name\":\"a\",\"value\":\"1\"}");
        page(activity, "{\"cmd\":\"saveCustomData\",\"name\":\"b\",\"value\":\"2\"}");
        // Each saveCustomData adds its name to a single JSON object under "customData" and keeps
        // the keys already stored.
        assertEquals("{\"a\":\"1\",\"b\":\"2\"}", CommonUtil.getLocalDataString(context(), "customData"));
        page(activity, "{\"cmd\":\"setSessionToken\",\"value\":\"s-9\"}");
        assertEquals("s-9", CommonUtil.getLocalDataString(context(), "sessionToken"));
        page(activity, "{\"cmd\":\"setBadge\",\"value\":\"2\"}");
        // A nonzero count shows the badge, and "0" hides it with GONE.
        assertEquals(View.VISIBLE, activity.badgeView.getVisibility());
        page(activity, "{\"cmd\":\"setBadge\",\"value\":\"0\"}");
        assertEquals(View.GONE, activity.badgeView.getVisibility());
        page(activity, "{\"cmd\":\"changePushFlag\",\"value\":\"N\"}");
        // The push flag is posted to the backend; find reuses the request that waitForRequest has
        // already seen arrive.
        assertEquals("N", waitForRequest("/push_flag.json").fields.get("flag"));
        assertEquals("android", find("/push_flag.json").fields.get("deviceType"));

        // signin_response keeps its token and loads redirectUrl; signout clears it and goes home
        assertEquals(HOST + "mypage.html", page(activity, "{\"cmd\":\"signin_response\",\"token\":\"t-1\",\"redirectUrl\":\"" + HOST + "mypage.html\"}"));
        assertEquals("t-1", CommonUtil.getLocalToken(activity));
        // Without redirectUrl the token is still replaced; the URL is not checked in that case.
        page(activity, "{\"cmd\":\"signin_response\",\"token\":\"t-2\"}");
        assertEquals("t-2", CommonUtil.getLocalToken(activity));
        // Loading another page first makes signout's load of HOST a change that can be seen, not
        // the URL already loaded.
        page(activity, "{\"cmd\":\"link\",\"url\":\"" + HOST + "event.html\"}");
        assertEquals(HOST, page(activity, "{\"cmd\":\"signout\"}"));
        assertEquals("", CommonUtil.getLocalToken(activity));
    }

    /**
     * Waits until a POST is recorded, checks its target, strips the "jsonbody=" prefix and
     * URL-decodes the rest into JSON.
     */
    private static JSONObject kakaoPost(WebViewActivity activity) throws Exception {
        PostRecordingWebView web = Shadow.extract(activity.mWebview);
        waitFor(() -> web.postedUrl != null);
        assertEquals(HOST + "kakao.php", web.postedUrl);
        return new JSONObject(URLDecoder.decode(web.postedData.substring("jsonbody=".length()), "UTF-8"));
    }

    @Test
    public void kakaoSignInPostsTheAccountToTheCallbackAlsoFromAPopup() throws Exception {
        // Logging out first keeps an earlier test's session from carrying over into this sign-in.
        UserManagement.getInstance().requestLogout(null);
        // The profile given here (id 42, name, image and email) is what the posted body is checked
        // against.
        Session.typeLogin(new MeV2Response(42, "홍길동", HOST + "me.png", "hong@example.com"));
        WebViewActivity activity = startWebView(new Intent());
        page(activity, "{\"cmd\":\"signin\",\"type\":\"kakao\",\"callbackUrl\":\"" + HOST + "kakao.php\"}");
        JSONObject body = kakaoPost(activity);
        assertEquals(42, body.getLong("kakao_id"));
        assertEquals("hong@example.com", body.getString("email"));
        assertEquals("kakao", body.getString("ptype"));
        assertEquals(Session.getCurrentSession().getAccessToken(), body.getString("kakao_token"));
        assertEquals(CommonUtil.getPushToken(), body.getString("device_token"));
        // The access token may not appear in any log message.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) assertFalse(log.msg, log.msg.contains(body.getString("kakao_token")));

        UserManagement.getInstance().requestLogout(null);
        // isPopup with a url builds the activity as a popup window over the main one.
        Intent popupIntent = new Intent().putExtra("isPopup", true).putExtra("url", HOST + "popup.html");
        WebViewActivity popup = Robolectric.buildActivity(WebViewActivity.class, popupIntent).setup().get();
        page(popup, "{\"cmd\":\"signin\",\"type\":\"kakao\",\"callbackUrl\":\"" + HOST + "kakao.php\"}");
        // A popup does not post itself: it finishes with result code REQUEST_KAKAO_SIGNIN for its
        // opener to handle.
        assertTrue(popup.isFinishing());
        assertEquals(WebViewActivity.REQUEST_KAKAO_SIGNIN, shadowOf(popup).getResultCode());
        ((PostRecordingWebView) Shadow.extract(activity.mWebview)).postedUrl = null;
        // postedUrl was cleared just before, so kakaoPost waits for the post this result causes
        // rather than the earlier one.
        activity.onActivityResult(WebViewActivity.REQUEST_POPUP, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        // The second sign-in posts the same profile, so its name field matches the one given to
        // the session.
        assertEquals("홍길동", kakaoPost(activity).getString("name"));
    }

    /**
     * The uuid "u-" + type lets each answer be matched to the command that asked for it.
     */
    private static String gps(WebViewActivity activity, String type) {
        return page(activity, "{\"cmd\":\"gps\",\"type\":\"" + type + "\",\"uuid\":\"u-" + type + "\"}");
    }

    @Test
    public void locationChecksAnswerThePage() throws Exception {
        WebViewActivity activity = startWebView(new Intent());
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With both providers on, the check allows; turning off the network provider alone makes
        // it refuse.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(gps(activity, "gps_provider_check").contains("\"allow\":true"));
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertTrue(gps(activity, "gps_provider_check").contains("\"allow\":false"));

        // With fine location denied, the answer goes to the page as a responseNative call with
        // allow false and the uuid echoed back.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String denied = gps(activity, "gps_permission_check");
        assertTrue(denied, denied.startsWith("javascript:responseNative('") && denied.contains("\"allow\":false") && denied.contains("\"uuid\":\"u-gps_permission_check\""));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(gps(activity, "gps_permission_check").contains("\"allow\":true"));

        // Before any position has been received, the cached answer reports failure.
        String before = gps(activity, "cache");
        assertTrue(before, before.contains("\"result\":\"failure\"") && before.contains("\"uuid\":\"u-cache\""));

        gps(activity, "gps_provider_setting");
        // The negative button of the provider dialog opens the location source settings.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        gps(activity, "gps_permission_setting");
        press(AlertDialog.BUTTON_NEGATIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The permission settings open the app's own details screen, addressed by a "package:"
        // URI.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void currentPositionComesWithItsAddressAndIsCached() throws Exception {
        WebViewActivity activity = startWebView(new Intent());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Address address = new Address(Locale.KOREA);
        address.setCountryName("대한민국");
        address.setLocality("서울");
        // places is static and shared by every test, so it is cleared before the one address is
        // added.
        KnownPlaces.places.clear();
        KnownPlaces.places.add(address);
        // The request is sent first; the answer comes only when the simulated fix arrives and the
        // looper runs.
        gps(activity, "gps_info");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5);
        here.setLongitude(127.0);
        here.setAccuracy(5);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
        String answer = loadedUrl(activity.mWebview);
        // The answer combines the fix with the geocoder's place and marks it as a new call.
        assertTrue(answer, answer.contains("\"type\":\"gps\"") && answer.contains("\"latitude\":37.5") && answer.contains("\"locality\":\"서울\"") && answer.contains("\"calltype\":\"new\""));
        assertTrue(answer.contains("\"uuid\":\"u-gps_info\""));

        // The cache now returns the last fix with calltype "cache"; the contains check matches
        // both 127 and 127.0.
        String cached = gps(activity, "cache");
        assertTrue(cached, cached.contains("\"calltype\":\"cache\"") && cached.contains("\"longitude\":127") && cached.contains("\"result\":\"success\""));
        assertFalse(cached.contains("failure"));
    }
}
