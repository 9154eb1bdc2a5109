/*
 * Groups WebView-related actions for the shared WebViewActivity. Several methods post device info
 * to URLs read from the app config, either fire-and-forget or to update the badge from an unread
 * count, and each is skipped when its URL is empty. Others handle the back key with a
 * press-twice-to-exit rule, open a popup copy of the activity, share a URL, refresh the prev and
 * next buttons, and act on push payloads by loading their url and setting the badge.
 */
package com.obdetra.common;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.obdetra.main.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewUtil {
    public WebViewActivity activity;

    public WebViewUtil(WebViewActivity a) {
        this.activity = a;
    }

    /**
     * Sends device info, plus the agreement object when one is given, to the configured
     * launched_url; the response is only logged.
     */
    public void launchedPostAppInfo(JSONObject agreement) {
        String launchedUrl = CommonUtil.getConfigStr(activity, "launched_url");
        if (launchedUrl.length() > 0) {
            JSONObject param = CommonUtil.getDeviceInfo();
            try {
                if (agreement!=null) {
                    param.put("agreement", agreement);
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }

            Log.d("javara", "launched_url : "+launchedUrl);

            RequestHttp requestHttp = new RequestHttp();
            requestHttp.request(launchedUrl, param, new RequestHttp.Callback() {
                @Override
                public void responseHttp(String result) {
                    Log.d("javara", "## launchedPostAppInfo ##");
                    Log.d("javara", result);
                }
            });
        }
    }

    public void getPushNoReadCount() {
        String pushNoReadCountUrl = CommonUtil.getConfigStr(activity, "push_no_read_count_url");

        if (pushNoReadCountUrl.length() > 0) {
            JSONObject param = CommonUtil.getDeviceInfo();

            RequestHttp requestHttp = new RequestHttp();
            requestHttp.request(pushNoReadCountUrl, param, new RequestHttp.Callback() {
                @Override
                public void responseHttp(String result) {
                    Log.d("javara","## getPushNoReadCount ##");
                    Log.d("javara", result);

                    // If the result is empty, resultJson stays null and getInt throws, and that
                    // exception is caught, so the count falls back to 0. Any parse or lookup
                    // failure is handled the same way, so the badge is hidden unless a positive
                    // "count" is read.
                    JSONObject resultJson = null;
                    int iCnt = 0;
                    try {
                        if (result.length() > 0) {
                            resultJson = new JSONObject(result);
                        }

                        try {
                            iCnt = resultJson.getInt("count");
                        } catch(Exception e) {
                            e.printStackTrace();
                            iCnt = 0;
                        }

                    } catch(Exception e) {
                        e.printStackTrace();
                        iCnt = 0;
                    }

                    if (iCnt > 0) {
                        activity.badgeView.setVisibility(View.VISIBLE);
                    } else {
                        activity.badgeView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    public void showLoadingView(boolean blnFlag) {
        activity._blindView.setVisibility(blnFlag ? View.VISIBLE : View.GONE);
    }

    public void urlShare(String title, String url) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(shareIntent, title));
    }

    public void changePushFlag(String pushFlag) {
        String url = CommonUtil.getConfigStr(activity, "push_flag_update_url");

        if (url.length() > 0) {
            JSONObject param = CommonUtil.getDeviceInfo();
            // The result of setObject is assigned back to param, so the request sends whatever
            // object it returns, with "flag" set to the given value.
            param = CommonUtil.setObject(param, "flag", pushFlag);

            RequestHttp requestHttp = new RequestHttp();
            requestHttp.request(url, param, new RequestHttp.Callback() {
                @Override
                public void responseHttp(String result) {
                    Log.d("javara", "changePushFlag : " + result);
                }
            });
        }
    }

    /**
     * Opens a new WebViewActivity in popup mode for the given URL; its result comes back under the
     * request code REQUEST_POPUP.
     */
    public void createPopup(String url) {

        Log.d("javara", "createPopup : "+url);

        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("isPopup", true);

        activity.startActivityForResult(intent, WebViewActivity.REQUEST_POPUP);
    }

    /**
     * Returns false when the back press was handled here, otherwise the caller's result. In a
     * popup, back moves through WebView history and closes the popup when no history is left. In
     * the main view, the first press with no history shows a toast, sets mBackPressedOnce and
     * schedules message 0 on mHandler after 2000 ms. A later press while the flag is still true
     * finishes every activity in the task.
     */
    public boolean onKeyDownBack(boolean result) {
        if (activity._isPopup) {
            if (activity.mWebview.canGoBack()) {
                activity.mWebview.copyBackForwardList();
                activity.mWebview.goBack();
                return false;
            } else {
                activity.closeView();
            }

            return result;
        }

        if (activity.mWebview.canGoBack()) {
            activity.mWebview.copyBackForwardList();
            activity.mWebview.goBack();
            return false;
        } else {
            if (!activity.mBackPressedOnce) {
                Toast.makeText(activity, "'뒤로' 버튼을 한번 더 누르시면 앱이 종료됩니다.", Toast.LENGTH_SHORT).show();
                activity.mBackPressedOnce = true;
                activity.mHandler.sendEmptyMessageDelayed(0, 2*1000);
                return false;
            } else {
                activity.finishAffinity();
                ActivityCompat.finishAffinity(activity);
            }
        }
        return result;
    }

    /**
     * Enabled buttons are shown at full opacity and disabled ones at half. Everything is in one
     * try, so if btnPrev was never set, the exception also skips the btnNext update.
     */
    public void setDisplayPrevNextBtn() {
        try {
            if (activity.mWebview.canGoBack()) {
                activity.btnPrev.setAlpha(1.0f);
                activity.btnPrev.setEnabled(true);
            } else {
                activity.btnPrev.setAlpha(0.5f);
                activity.btnPrev.setEnabled(false);
            }

            if (activity.mWebview.canGoForward()) {
                activity.btnNext.setAlpha(1.0f);
                activity.btnNext.setEnabled(true);
            } else {
                activity.btnNext.setAlpha(0.5f);
                activity.btnNext.setEnabled(false);
            }
        } catch(Exception e) { }
    }

    public void setUserAgentPushToken() {

        try {
            // WebView defaults are set up again only while no push token is available.
            if (CommonUtil.getPushToken() == null) {
                activity.webBrowserClient.setUpWebViewDefaults(activity.mWebview);
                Log.d("javara", "pushToken : "+CommonUtil.getPushToken());
            }
        } catch(Exception e) { }

    }

    /**
     * Only intents with a "payload" extra are handled. A click on a notification, from the
     * background or the foreground, stores a non-empty payload url as "redirectUrl" and loads it.
     * A "badge" count above zero shows the badge, while zero or less hides it. Malformed JSON or a
     * non-integer badge is caught and logged.
     */
    public void receivePushHandler(Intent intent, String from) {
        Log.d("javara", "#1 receivePushHandler : "+from+", " + intent.getStringExtra("payload"));
        CommonUtil.writeLog(activity, "firebase::receivePushHandler::" + from, from);
        CommonUtil.printIntentKeyValue(activity);

        if (intent.hasExtra("payload") == false) {
            return;
        }

        try {
            JSONObject payloadJson = new JSONObject(intent.getStringExtra("payload"));

            if (from.equals("backgroundClick") || from.equals("foregroundClick")) {
                if (payloadJson.has("url") == true) {
                    if (payloadJson.get("url").toString().length() > 0) {
                        CommonUtil.setLocalDataString(activity, "redirectUrl", payloadJson.getString("url"));

                        activity.mWebview.loadUrl(payloadJson.getString("url"));
                    }
                }
            }

            if (payloadJson.has("badge") == true) {
                if (payloadJson.getInt("badge") > 0) {
                    activity.badgeView.setVisibility(View.VISIBLE);
                } else {
                    activity.badgeView.setVisibility(View.GONE);
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        }

    }

}
