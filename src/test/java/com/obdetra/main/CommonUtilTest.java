/*
 * Tests CommonUtil methods through a CommonUtil built on a freshly set-up AgreementActivity, with
 * no config saved. Dialog callbacks append to calls, so each test can check in order which button
 * ran which callback and with what values. Service alerts, confirm alerts, shortcut and permission
 * requests, validation, HTTP requests against the harness backend and local storage are covered,
 * along with an AES256Util round trip and BaseActivity.actFinish.
 */
package com.obdetra.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.obdetra.common.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J16: CommonUtil's public calls, AES256Util and BaseActivity.actFinish. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest extends AppHarness {
    /**
     * An instance field, so it starts empty in every test because JUnit makes a new test object
     * for each.
     */
    private final List<String> calls = new ArrayList<>();

    private static CommonUtil util() {
        return new CommonUtil(Robolectric.buildActivity(AgreementActivity.class).setup().get());
    }

    @Test
    public void serviceAlertsShowUpdatesAboveThisVersionAndNoticesUntilDismissedForGood() throws Exception {
        CommonUtil util = util();
        // An update whose android_version is not above the app's own shows no dialog and runs no
        // callback.
        util.showServiceAlert("{\"popup_type\":\"update\",\"android_version\":\"0.09\",\"title\":\"업데이트\",\"text\":\"새 버전\"}", (type, url, target) -> calls.add(type));
        assertNull(ShadowDialog.getLatestDialog());
        util.showServiceAlert("{\"popup_type\":\"update\",\"android_version\":\"0.1\",\"title\":\"업데이트\",\"text\":\"새 버전\",\"google_play\":\"market://details?id=x\",\"button\":{\"confirm\":\"업데이트\"}}",
                (type, url, target) -> calls.add(type + " " + url));
        // The message names the offered version as "New Ver. 0.1".
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("New Ver. 0.1"));
        // The update dialog's negative button runs the callback with the type and the google_play
        // URL.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("update market://details?id=x"), calls);

        String notice = "{\"popup_type\":\"notice\",\"popup_idx\":\"7\",\"title\":\"공지\",\"text\":\"점검<br>안내\",\"target\":\"_self\",\"button\":{\"confirm\":\"보기\",\"cancel\":\"닫기\",\"dontlook\":\"다시 보지 않기\"}}";
        util.showServiceAlert(notice, (type, url, target) -> calls.add(type + " " + target));
        // The notice text's <br> is shown as a line break.
        assertEquals("점검\n안내", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The positive button runs the callback with the notice's target.
        press(AlertDialog.BUTTON_POSITIVE);
        util.showServiceAlert(notice, (type, url, target) -> calls.add(type + " again"));
        // The neutral "dontlook" button still runs the callback, and after it popup_idx 7 shows no
        // dialog.
        AlertDialog dontLook = press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("update market://details?id=x", "notice _self", "notice again"), calls);
        util.showServiceAlert(notice, (type, url, target) -> calls.add("shown"));
        // The third call opened nothing, so the latest dialog is still the one dismissed for good.
        assertEquals(dontLook, ShadowDialog.getLatestDialog());
    }

    @Test
    public void confirmAlertAnswersTrueOrFalseWithItsEmptyButtonHidden() {
        CommonUtil util = util();
        util.showAlert("", "이동할까요?", confirm -> calls.add("" + confirm));
        // The negative button answers true, and the positive button is left INVISIBLE.
        assertEquals(View.INVISIBLE, press(AlertDialog.BUTTON_NEGATIVE).getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        util.showAlert("", "이동할까요?", confirm -> calls.add("" + confirm));
        // The neutral button answers false.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("true", "false"), calls);
    }

    @Test
    public void shortcutAndStoragePermissionAreAskedOncePerInstall() {
        CommonUtil util = util();
        util.createShortCutIcon();
        // The second call sends nothing more, so exactly one shortcut broadcast is recorded.
        util.createShortCutIcon();
        List<Intent> sent = shadowOf(util.activity.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
        assertEquals(util.activity.getString(R.string.app_name), sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);

        // The first call asks for read and write external storage, in that order.
        util.requestPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(util.activity).getLastRequestedPermission().requestedPermissions));
        // Takes the start left by the first request off the shadow, so the null below speaks only
        // for the second call.
        shadowOf(util.activity).getNextStartedActivityForResult();
        util.requestPermission();
        assertNull(shadowOf(util.activity).getNextStartedActivityForResult());
    }

    @Test
    public void validationGetRequestLauncherNameAndLocalStorageWork() throws Exception {
        CommonUtil util = util();
        assertTrue(util.validateEmail("Hong.Gil@example.co.kr"));
        assertFalse(util.validateEmail("hong@example"));
        // Special characters are allowed; 3 characters, a space and 17 characters are each
        // rejected.
        assertTrue(util.validatePassword("ab1!@.#$%^&*?_~"));
        assertFalse(util.validatePassword("abc"));
        assertFalse(util.validatePassword("ab cd"));
        assertFalse(util.validatePassword("abcdefghij1234567"));

        String[] body = new String[1];
        // The answer arrives on a callback after background work, so waitFor keeps running the
        // looper until it is set.
        util.requestHttp("http://127.0.0.1:18080/push_count.json", "", result -> body[0] = result);
        waitFor(() -> body[0] != null);
        assertEquals("{\"count\": 3}\n", body[0]);
        String[] unanswered = new String[1];
        // A request to a port with nothing listening calls back with an empty string.
        util.requestHttp("http://127.0.0.1:1/", "", result -> unanswered[0] = result);
        waitFor(() -> unanswered[0] != null);
        assertEquals("", unanswered[0]);
        // The launcher class is the one named by the launcher activity, Main1OpenActivity.
        assertEquals(Main1OpenActivity.class.getName(), CommonUtil.getLauncherClassName(util.activity));

        // Each value reads back through the matching load call on the same activity.
        util.saveLocalString(util.activity, "name", "value");
        util.saveLocalBoolean(util.activity, "flag", true);
        assertEquals("value", util.loadLocalString(util.activity, "name"));
        assertTrue(util.loadLocalBoolean(util.activity, "flag"));
    }

    @Test
    public void aesRoundTripGivesTheTextBackAndTheSameCipherText() throws Exception {
        // A 32-character key.
        String key = "0123456789abcdef0123456789abcdef";
        String secret = AES256Util.aes_encode("비밀 메시지 123", key);
        // Encrypting the same text twice gives the same cipher text.
        assertEquals(secret, AES256Util.aes_encode("비밀 메시지 123", key));
        assertNotEquals("비밀 메시지 123", secret);
        assertEquals("비밀 메시지 123", AES256Util.aes_decode(secret, key));
    }

    @Test
    public void actFinishClosesEveryOpenBaseActivity() throws Exception {
        // AppHarness clears actList before each test, so exactly these two activities are open.
        WebViewActivity first = startWebView(new Intent());
        Activity second = Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup().get();
        // Called on one activity, actFinish finishes both.
        first.actFinish();
        assertTrue(first.isFinishing() && second.isFinishing());
    }
}
