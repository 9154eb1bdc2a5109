/*
 * Tests the first-run agreement flow under Robolectric with the harness backend. A WebViewActivity
 * built on the saved config starts AgreementActivity for a result, and that screen builds its rows
 * from the config's agreement list. Its confirm button returns RESULT_OK, and handing that result
 * back makes WebViewActivity post the agreed flags with launched.json, store "firstLoading" as "y"
 * and ask for location permission. The other tests cover when confirm is enabled, the check-all
 * toggle, and the toast after a denied permission.
 */
package com.obdetra.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdetra.common.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** J4: the first-run terms agreement, and the permissions asked after it. */
@RunWith(RobolectricTestRunner.class)
public class AgreementTest extends AppHarness {

    /**
     * Saves the config first because the screen's rows come from the stored config; the activity
     * is built with no intent, as if launched directly.
     */
    private static Activity agreement() throws Exception {
        saveConfig();
        return Robolectric.buildActivity(AgreementActivity.class).setup().get();
    }

    @Test
    public void firstStartAsksTheTermsThenPostsTheAgreement() throws Exception {
        // The config must be stored before the activity is created, since it reads it on create;
        // "firstLoading" is not set yet, so the agreement is asked.
        saveConfig();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup().get();
        // Taking the request intent off the shadow also means it is reused below, both to start
        // the terms screen and to hand its result back.
        ShadowActivity.IntentForResult asked = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(AgreementActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(WebViewActivity.REQUEST_CODE_AGREE, asked.requestCode);

        Activity terms = Robolectric.buildActivity(AgreementActivity.class, asked.intent).setup().get();
        LinearLayout list = terms.findViewById(R.id.agreementView);
        // Four children are two pairs: even indexes (0, 2) are title rows that can open the terms,
        // odd indexes (1, 3) are the checkboxes.
        assertEquals(4, list.getChildCount());
        assertEquals("서비스 이용을 위해 약관에 동의해 주세요", ((TextView) terms.findViewById(R.id.title)).getText().toString());
        Button confirm = terms.findViewById(R.id.btn_terms_confirm);
        assertEquals("동의하고 시작하기", confirm.getText().toString());
        // Checking both boxes is what enables confirm; without them the click below would not
        // finish the screen.
        list.getChildAt(1).performClick();
        list.getChildAt(3).performClick();
        confirm.performClick();
        assertTrue(terms.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());

        // The result goes back with the very intent that asked for it, as the host would deliver
        // it; only then does WebViewActivity post launched.json.
        shadowOf(web).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(terms).getResultIntent());
        String agreed = waitForRequest("/launched.json").fields.get("agreement");
        // The agreement field holds a JSON string, so the check looks for each flag's text rather
        // than parsing it, and does not depend on key order.
        assertTrue(agreed, agreed.contains("\"serviceFl\":\"y\"") && agreed.contains("\"locationFl\":\"y\""));
        assertEquals("y", CommonUtil.getLocalDataString(context(), "firstLoading"));
        // The location permission is asked only after the agreement, and it must appear among the
        // permissions of the last request.
        assertTrue(Arrays.asList(shadowOf(web).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // the next start shows no agreement and posts the device info alone
        backend.requests.clear();
        while (shadowOf(web).getNextStartedActivityForResult() != null) ;
        WebViewActivity next = Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup().get();
        assertNull(shadowOf(next).getNextStartedActivityForResult());
        // Requests were cleared before this start, so the launched.json found here is the second
        // start's, and it carries no agreement field.
        assertNull(waitForRequest("/launched.json").fields.get("agreement"));
    }

    @Test
    public void confirmIsEnabledOnlyWithEveryRequiredBoxAndTheTitleOpensTheTerms() throws Exception {
        // Built straight from the saved config, with no WebViewActivity in front of it.
        Activity terms = agreement();
        LinearLayout list = terms.findViewById(R.id.agreementView);
        Button confirm = terms.findViewById(R.id.btn_terms_confirm);
        // With nothing checked, confirm starts disabled and drawn in signin_default.
        assertFalse(confirm.isEnabled());
        assertEquals(terms.getColor(R.color.signin_default), confirm.getCurrentTextColor());
        // The box at index 3 alone does not enable confirm; adding index 1 does, and unchecking
        // index 1 disables it again.
        list.getChildAt(3).performClick();
        assertFalse(confirm.isEnabled());
        list.getChildAt(1).performClick();
        assertTrue(confirm.isEnabled());
        // The enabled state also switches the text color to color_black.
        assertEquals(terms.getColor(R.color.color_black), confirm.getCurrentTextColor());
        list.getChildAt(1).performClick();
        assertFalse(confirm.isEnabled());

        // The first title row opens a dialog, and only its positive button starts the view of HOST
        // + "terms.html".
        list.getChildAt(0).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        Intent browser = shadowOf(terms).getNextStartedActivity();
        assertEquals(Uri.parse(HOST + "terms.html"), browser.getData());
        // The earlier read already took the browser intent off the shadow, so a null here means
        // this row started nothing new.
        list.getChildAt(2).performClick();
        assertNull(shadowOf(terms).getNextStartedActivity());
    }

    @Test
    public void checkAllChecksEveryBoxOrClearsThemAll() throws Exception {
        Activity terms = agreement();
        LinearLayout list = terms.findViewById(R.id.agreementView);
        View checkAll = terms.findViewById(R.id.btn_terms_check_all);
        assertEquals("전체 동의", ((Button) checkAll).getText().toString());
        // The first click checks every box and enables confirm; the second clears them all and
        // disables it again.
        checkAll.performClick();
        assertTrue(((CheckBox) list.getChildAt(1)).isChecked() && ((CheckBox) list.getChildAt(3)).isChecked());
        assertTrue(terms.findViewById(R.id.btn_terms_confirm).isEnabled());
        checkAll.performClick();
        assertFalse(((CheckBox) list.getChildAt(1)).isChecked() || ((CheckBox) list.getChildAt(3)).isChecked());
        assertFalse(terms.findViewById(R.id.btn_terms_confirm).isEnabled());

        // the list's first box decides, whatever the tags: only the second checked, all get checked
        JSONObject config = new JSONObject(CommonUtil.getLocalDataString(context(), "config"));
        // Three entries, two required and one optional, rebuild the screen with six rows, so the
        // checkboxes sit at indexes 1, 3 and 5.
        config.getJSONObject("agreement").put("list", new JSONArray("[{\"tag\":\"termsFl\",\"require\":true,\"display\":true},"
                + "{\"tag\":\"privacyFl\",\"require\":true,\"display\":true},{\"tag\":\"locationFl\",\"display\":true}]"));
        CommonUtil.setLocalDataString(context(), "config", config.toString());
        Activity three = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        LinearLayout boxes = three.findViewById(R.id.agreementView);
        // Index 3 is the second entry's box; the first box at index 1 is still unchecked when
        // check-all is pressed.
        boxes.getChildAt(3).performClick();
        three.findViewById(R.id.btn_terms_check_all).performClick();
        for (int box = 1; box < 6; box += 2) assertTrue(((CheckBox) boxes.getChildAt(box)).isChecked());
    }

    @Test
    public void aDeniedPermissionShowsTheToast() throws Exception {
        // startWebView stores "firstLoading" as "y", so no agreement screen gets in the way.
        WebViewActivity web = startWebView(new Intent());
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
        // The result is fed straight to the activity with request code 101; with every permission
        // granted, no toast is shown.
        web.onRequestPermissionsResult(101, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowToast.getLatestToast());
        // A single denied permission out of two is enough for the toast.
        web.onRequestPermissionsResult(101, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("권한 요청에 동의"));
    }
}
