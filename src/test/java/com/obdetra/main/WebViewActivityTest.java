/*
 * Checks that the web-view screen opens with its layout and loads the saved host URL, and that its
 * web view debugging flag and mixed-content mode are set.
 */
package com.obdetra.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.webkit.WebSettings;

import com.obdetra.common.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest extends AppHarness {

    @Test
    public void opensWithItsLayoutAndLoadsHostUrl() throws Exception {
        saveConfig();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup().get();

        // The drawer layout's presence shows the screen inflated its own layout.
        assertNotNull(activity.findViewById(R.id.drawerLayout));
        // The loaded URL must equal both CommonUtil's host URL and the literal address, which ties
        // the saved config to what is loaded.
        assertEquals(CommonUtil.getHostUrl(activity), loadedUrl(activity.mWebview));
        assertEquals("http://127.0.0.1:18080/", loadedUrl(activity.mWebview));
        // a release build can't be inspected from outside, and a secure page runs no plain-http script
        assertEquals(BuildConfig.DEBUG, PostRecordingWebView.debugging);
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, activity.mWebview.getSettings().getMixedContentMode());
    }
}
