/*
 * Runs commands that the page inside the activity's WebView sends to native code as a JSON string.
 * requestNativeProc parses the string once, reads every field it might need up front, and switches
 * on "cmd" to store local data, start sign-in or sign-out, query location, navigate, share, toggle
 * the loading overlay or the badge, or report a push setting. The location command answers
 * asynchronously by calling the page's responseNative function with a JSON payload that carries
 * the request's uuid. All work goes through the public helpers and views held by the shared
 * WebViewActivity.
 */
package com.obdetra.common;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.obdetra.main.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewBridge {
    public WebViewActivity activity;

    public WebViewBridge(WebViewActivity a) {
        this.activity = a;
    }

    /**
     * Escapes text so it can sit inside a single-quoted JavaScript string literal within a
     * javascript: URL. Backslash is handled first in each character's case, so an input of a\'b
     * becomes a\\\'b rather than a double-escaped quote. '%' becomes \x25 so it reaches the script
     * as a literal character instead of starting a URL percent-escape. U+2028 and U+2029 are
     * escaped because JavaScript string literals in older engines treat them as line terminators.
     */
    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '%': sb.append("\\x25"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public void requestNativeProc(String jsonString) throws JSONException {
        JSONObject jsonObject = CommonUtil.stringToJson(jsonString);

        // uuid and redirectUrl are final because the anonymous callback and Runnable below read
        // them after this method has returned.
        final String uuid = CommonUtil.getJsonString(jsonObject, "uuid");
        String cmd = CommonUtil.getJsonString(jsonObject, "cmd");
        String type = CommonUtil.getJsonString(jsonObject, "type");
        String url = CommonUtil.getJsonString(jsonObject, "url");
        String token = CommonUtil.getJsonString(jsonObject, "token");
        String title = CommonUtil.getJsonString(jsonObject, "title");
        Boolean blnFlag = CommonUtil.getJsonBoolean(jsonObject, "flag");
        String callbackUrl = CommonUtil.getJsonString(jsonObject, "callbackUrl");
        final String redirectUrl = CommonUtil.getJsonString(jsonObject, "redirectUrl");
        String key = CommonUtil.getJsonString(jsonObject, "name");
        String value = CommonUtil.getJsonString(jsonObject, "value");

        Log.d("javara","cmd : "+cmd);

        switch (cmd) {
            // setSessionToken stores the value and then deliberately continues into the signin
            // case, so the same message can also start a Kakao sign-in when its type is "kakao".
            case "setSessionToken":
                CommonUtil.setLocalDataString(activity, "sessionToken", value);
                // falls through to "signin"
            case "signin" :

                Log.d("javara", "type : "+type);
                if (type.equals("kakao")) {
                    // The callback URL is persisted before the Kakao flow starts, so it is
                    // available when that flow completes later.
                    CommonUtil.setLocalDataString(activity, "kakaoCallbackUrl", callbackUrl);
                    activity.signUtil.requestSigninKakao();
                }
                break;
            case "gps":
                // The location result arrives later; the request's uuid is added to it so the page
                // can match the response to the call it made.
                activity.locationUtil.request(type, new LocationUtil.RequestCallback() {
                    @Override
                    public void response(String result, JSONObject resultJson) throws JSONException {
                        resultJson.put("uuid", uuid);
                        activity.mWebview.loadUrl("javascript:responseNative('" + escapeJsString(resultJson.toString()) + "');");
                    }
                });
                break;
            case "link" :
                activity.mWebview.loadUrl(url);
                break;
            case "close":
                activity.closeView();
                break;
            case "share":
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // An empty url shares the address of the page currently shown; otherwise the given
                // url is shared, with title as the chooser heading.
                if (url.isEmpty()) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, activity.mWebview.getUrl());
                } else {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                }
                activity.startActivity(Intent.createChooser(shareIntent, title));
                break;
            case "loading" :
                activity.webViewUtil.showLoadingView(blnFlag);
                break;
            case "saveCustomData":
                // Merges one name/value pair into the JSON object stored under "customData". A
                // missing, empty or unparsable stored value starts a fresh object, so a bad store
                // is replaced instead of blocking the write. setUserAgent is called only after the
                // new value is saved.
                JSONObject customDataJson = null;
                try {
                    String customDataStr = CommonUtil.getLocalDataString(activity, "customData");

                    if (customDataStr.length() > 0) {
                        customDataJson = new JSONObject(customDataStr);
                    } else {
                        customDataJson = new JSONObject();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    customDataJson = new JSONObject();
                }

                try {
                    customDataJson.put(key, value);
                } catch(Exception e) {
                    e.printStackTrace();
                }

                CommonUtil.setLocalDataString(activity, "customData", customDataJson.toString());

                activity.webBrowserClient.setUserAgent();
                break;
            case "signin_response":
                // The token is saved first, then the page load is posted to activity.mHandler
                // instead of being run inline; an empty redirectUrl falls back to the host URL.
                CommonUtil.setLocalToken(activity, token);

                activity.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (redirectUrl.length() > 0) {
                            activity.mWebview.loadUrl(redirectUrl);
                        } else {
                            activity.mWebview.loadUrl(CommonUtil.getHostUrl(activity));
                        }
                    }
                });
                break;
            case "signout" :
                activity.signUtil.requestSignout();
                break;
            case "setBadge":
                // Only the exact string "0" hides the badge; any other value, including "5" or "",
                // shows it.
                if (value.equals("0")) {
                    activity.badgeView.setVisibility(View.GONE);
                } else {
                    activity.badgeView.setVisibility(View.VISIBLE);
                }
                break;

            case "changePushFlag"   :
                if (value!=null) {
                    activity.webViewUtil.changePushFlag(value);
                }
                break;
        }
    }
}
