/*
 * Decides, for each navigation in the app's web view, whether the page loads there, goes to
 * another app, or is dropped, using the "webview_loading_check" object from
 * CommonUtil.getConfigObj. shouldOverrideUrlLoading splits the URL into scheme, remainder and
 * domain, then applies the allow, output and ignore lists, the non-web scheme handling, the
 * external-open branch and the ignore_loading list in that order, so a later list can override an
 * earlier verdict. It also rebuilds the user agent when the push token changes, posts a sign-out
 * callback when the logout page is requested, and shows or hides the activity's progress bar
 * around page loads. setUpWebViewDefaults configures the view and calls setUserAgent, which
 * captures the WebView's own user agent on its first call.
 */
package com.obdetra.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdetra.main.BuildConfig;
import com.obdetra.main.WebViewActivity;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBrowserClient extends WebViewClient {
    /**
     * Captured on the first setUserAgent call only, so every rebuild appends the device data to
     * the WebView's own string rather than to an already extended one.
     */
    private String originUserAgent = null;
    /**
     * Push token seen on the previous navigation; shouldOverrideUrlLoading compares against it to
     * decide whether to rebuild the user agent.
     */
    private String oldPushToken = null;

    WebViewActivity activity;

    public WebBrowserClient(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("javara", "url : " + url);

        final String strSplit = url.contains("://") ? "://" : ":";
        final String urlScheme = url.substring(0, url.indexOf(strSplit));

        // url 에서 scheme 을 뺀 /부터의 주소값
        final String urlStr = url.substring(url.indexOf(strSplit) + strSplit.length(), url.length());

        // Stays empty if CommonUtil.getDomainName throws URISyntaxException, so the domain checks
        // below then compare an empty string.
        String urlDomain = "";
        try {
            urlDomain = CommonUtil.getDomainName(url);
        } catch (URISyntaxException e) {
        }

        Log.d("javara", "urlStr : " + urlStr +", urlDomain : " + urlDomain +", urlScheme : " + urlScheme);

        // Rebuilds the user agent before this navigation so the page receives the latest push
        // token inside the encoded device info.
        if(oldPushToken != CommonUtil.getPushToken()){
            setUserAgent();
        }
        oldPushToken = CommonUtil.getPushToken();

        // allow, output, ignore, ignore_loading
        JSONObject webviewLoadingCheckObj = CommonUtil.getConfigObj(activity, "webview_loading_check");

        // 바로 웹뷰 스키마로 열어도 되는 url 인지 체크
        boolean thisNewWebViewOpen = true;

        // 1. allow
        JSONObject allowObj = null;
        // In the allow block, the scheme list sets the verdict outright (true when the scheme is
        // not listed), while the domain and url lists can only clear it. A missing sub-array
        // throws JSONException, which is swallowed, so that check is skipped. If "allow" itself is
        // missing, the verdict stays true.
        try {
            allowObj = webviewLoadingCheckObj.getJSONObject("allow");
            try {
                thisNewWebViewOpen = !CommonUtil.inArray(urlScheme, CommonUtil.getJsonToArray(allowObj.getJSONArray("schemes")));
            } catch (JSONException e) {
            }

            try {
                if(CommonUtil.inArray(urlDomain, CommonUtil.getJsonToArray(allowObj.getJSONArray("domain")))){
                    thisNewWebViewOpen = false;
                }
            } catch (JSONException e) {
            }

            try {
                // Compares the remainder after the scheme, not the full URL, through
                // CommonUtil.inArrayIndexOf.
                if(CommonUtil.inArrayIndexOf(urlStr, CommonUtil.getJsonToArray(allowObj.getJSONArray("url")))){
                    thisNewWebViewOpen = false;
                }
            } catch (JSONException e) {
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 2. output
        JSONObject outputObj = null;
        // The output block runs after allow, so any output match forces external opening even when
        // allow cleared it. Example: scheme "https" listed in allow and domain "a.com" listed in
        // output gives true.
        try {
            outputObj = webviewLoadingCheckObj.getJSONObject("output");

            try {
                if(CommonUtil.inArray(urlScheme, CommonUtil.getJsonToArray(outputObj.getJSONArray("schemes")))){
                    thisNewWebViewOpen = true;
                }
            } catch (JSONException e) {
            }

            try {
                if(CommonUtil.inArray(urlDomain, CommonUtil.getJsonToArray(outputObj.getJSONArray("domain")))){
                    thisNewWebViewOpen = true;
                }
            } catch (JSONException e) {
            }

            try {
                if(CommonUtil.inArrayIndexOf(urlStr, CommonUtil.getJsonToArray(outputObj.getJSONArray("url")))){
                    thisNewWebViewOpen = true;
                }
            } catch (JSONException e) {
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 3. ignore
        JSONObject ignoreObj = null;
        // Returning true tells the WebView the URL was handled, so an ignored URL neither loads
        // nor opens anywhere, and the later steps never run.
        try {
            ignoreObj = webviewLoadingCheckObj.getJSONObject("ignore");

            try {
                if(CommonUtil.inArray(urlScheme, CommonUtil.getJsonToArray(ignoreObj.getJSONArray("schemes")))){
                    return true;
                }
            } catch (JSONException e) {
            }

            try {
                if(CommonUtil.inArray(urlDomain, CommonUtil.getJsonToArray(ignoreObj.getJSONArray("domain")))){
                    return true;
                }
            } catch (JSONException e) {
            }

            try {
                if(CommonUtil.inArrayIndexOf(urlStr, CommonUtil.getJsonToArray(ignoreObj.getJSONArray("url")))){
                    return true;
                }
            } catch (JSONException e) {
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 4. 기본 가이드    // 기본 프로토콜들
        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("javascript:") && !url.startsWith("file:")) {
            // Any scheme other than http, https, javascript and file is parsed as an intent URI,
            // and its data is opened with ACTION_VIEW. A parse failure returns false, so the
            // WebView tries to load it itself.
            Intent intent = null;
            try {
                // get URI from intent scheme
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                // forward to main browser
                Uri uri = Uri.parse(intent.getDataString());
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(browserIntent);

                return true;
            } catch (URISyntaxException ex) {
                return false;

            } catch (ActivityNotFoundException e) {
                if (intent == null) {
                    return false;
                }

                // When no activity handles the link, the two payment schemes go to a fixed store
                // page first. Otherwise the store page for the intent's package is opened. With no
                // package, false lets the WebView load the URL.
                if (handleNotFoundPaymentScheme(intent.getScheme())) {
                    return true;
                }

                String packageName = intent.getPackage();
                if (packageName != null) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    return true;
                }

                return false;
            }
        }

        // Only http, https, javascript and file URLs reach here. Adding CATEGORY_BROWSABLE and
        // clearing component and selector keeps the launch to activities that accept browsable
        // links, not a component named in the URL.
        if(thisNewWebViewOpen){
            // 다른 창에서 띄워야 한다.
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                Uri uri = Uri.parse(intent.getDataString());

                PackageManager pm = activity.getPackageManager();
                // a web address names no package: any browser takes it
                Intent appIntent = intent.getPackage() == null ? intent : pm.getLaunchIntentForPackage(intent.getPackage());
                // A null launch intent means the named package is not installed, so its store page
                // is opened instead.
                if(appIntent != null) {
                    activity.startActivity(intent);
                }else{
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                    activity.startActivity(marketIntent);
                }
                return true;
            }catch (URISyntaxException e) {
                return false;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // 5. ignore_loading
        boolean ignoreLoading = false;
        JSONObject ignoreLoadingObj = null;
        // ignore_loading only suppresses the activity's loading view. The navigation still
        // proceeds because the method returns false below.
        try {
            ignoreLoadingObj = webviewLoadingCheckObj.getJSONObject("ignore_loading");

            try {
                ignoreLoading = CommonUtil.inArray(urlScheme, CommonUtil.getJsonToArray(ignoreLoadingObj.getJSONArray("schemes")));
            } catch (JSONException e) {
            }

            try {
                if(CommonUtil.inArray(urlDomain, CommonUtil.getJsonToArray(ignoreLoadingObj.getJSONArray("domain")))){
                    ignoreLoading = true;
                }
            } catch (JSONException e) {
            }

            try {
                if(CommonUtil.inArrayIndexOf(urlStr, CommonUtil.getJsonToArray(ignoreLoadingObj.getJSONArray("url")))){
                    ignoreLoading = true;
                }
            } catch (JSONException e) {
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(!ignoreLoading){
            activity.webViewUtil.showLoadingView(true);
        }

        // Requires the path to appear after at least one character, e.g. "a.com/member/logout.php"
        // gives index 5. The logout page itself still loads because false is returned.
        if(urlStr.indexOf("/member/logout.php") > 0){
            signout();
        }
        return false;
    }

    /**
     * Clears the stored session token first, so a second call for the same logout finds it empty
     * and returns. It then needs a non-empty token, an "auth" config and its
     * "signout_callback_url". Finally it posts the session token and push token through
     * RequestHttp, and the response is not used.
     */
    public void signout(){
        Log.d("javara", "signout");
        String sessionToken = CommonUtil.getLocalDataString(activity,"sessionToken");
        CommonUtil.setLocalDataString(activity,"sessionToken", "");

        if(sessionToken.length() <= 0){
            return;
        }
        Log.d("javara", "sessionToken length : " + sessionToken.length());

        JSONObject authObj = CommonUtil.getConfigObj(activity, "auth");
        if(authObj == null){
            return;
        }
        String url = null;
        try {
            // getString throws when the key is absent, which leaves url null and ends the method
            // below.
            url = authObj.getString("signout_callback_url");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(url == null){
            return;
        }

        Log.d("javara", "signout_callback_url : " + url);

        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("sessionToken", sessionToken);
            jsonParam.put("deviceToken", CommonUtil.getPushToken());

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("javara", "jsonParam keys : " + jsonParam.names());

        // request
        RequestHttp requestHttp = new RequestHttp();
        requestHttp.request(url, jsonParam, new RequestHttp.Callback() {
            @Override
            public void responseHttp(String response) {
            }
        });
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Shown on every page start and hidden again in onPageFinished, after the activity's own
        // onPageFinished has run.
        activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.onPageFinished(view, url);

        activity.progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, final int errorCode, String description, String failingUrl) {
        checkErrorCode(errorCode);
    }

    public void onBackPressed(){
        Log.d("javara", "onBackPressed");
    }

    /**
     * Returns true after opening a fixed store page for either of the two payment schemes,
     * compared case-insensitively. False lets the caller fall back to the intent's own package.
     */
    protected boolean handleNotFoundPaymentScheme(String scheme) {
        if ("ispmobile".equalsIgnoreCase(scheme)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kvp.jjy.MispAndroid320")));
            return true;
        }

        if ("kftc-bankpay".equalsIgnoreCase(scheme)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kftc.bankpay.android")));
            return true;
        }
        return false;
    }

    public void setUpWebViewDefaults(final WebView mWebview) {
        Log.d("javara", "setUpWebViewDefaults");
        // Settings are read from activity.mWebview, not from the mWebview argument, so they apply
        // to the activity's main view.
        WebSettings settings = activity.mWebview.getSettings();

        settings.setSaveFormData(false);
        settings.setSupportZoom(true);

        // 자바스크립트 여는 window 가능
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setAppCacheEnabled(true);

        //Enable Multiple Windows
        settings.setSupportMultipleWindows(true);

        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);

        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(activity.getCacheDir().getPath());
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            // Hides the on-screen zoom buttons while setSupportZoom above still allows pinch zoom.
            settings.setDisplayZoomControls(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents follows the build type, so it is on only in debug
            // builds.
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets some insecure subresources load on https pages. Third-party
            // cookies are accepted for the main view only.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            cm.setAcceptThirdPartyCookies(activity.mWebview, true);
        }

        // The first setUserAgent call here is what stores the WebView's default user agent in
        // originUserAgent.
        this.setUserAgent();
    }

    public void setUserAgent(){
        WebSettings settings = activity.mWebview.getSettings();
        // get user agent
        if (originUserAgent == null) {
            originUserAgent = activity.mWebview.getSettings().getUserAgentString();
        }
        // The device info JSON from CommonUtil gets the locally stored "customData" string added
        // under key "data". A failing put only prints the stack trace and leaves the key out.
        JSONObject deviceObj = CommonUtil.getDeviceInfo();
        String customDataStr = CommonUtil.getLocalDataString(activity, "customData");
        try{
            deviceObj.put("data", customDataStr);
        }catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("javara", "customData");
        Log.d("javara", customDataStr);

        // 원래 user agent 뒤에 iPhone, FBAN 과 Base64 로 인코딩한 기기 정보를 붙입니다
        settings.setUserAgentString(originUserAgent + ", iPhone, FBAN, jsWebView=" + Base64.encodeToString(deviceObj.toString().getBytes(), Base64.NO_WRAP));
    }

    /**
     * Returns true for any of the fifteen listed WebViewClient error constants and false for any
     * other code. onReceivedError calls it without using the result.
     */
    public boolean checkErrorCode(int errorCode){
        switch (errorCode){
            case WebViewClient.ERROR_AUTHENTICATION:
            case WebViewClient.ERROR_BAD_URL:
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
            case WebViewClient.ERROR_FILE:
            case WebViewClient.ERROR_FILE_NOT_FOUND:
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_IO:
            case WebViewClient.ERROR_PROXY_AUTHENTICATION:
            case WebViewClient.ERROR_REDIRECT_LOOP:
            case WebViewClient.ERROR_TIMEOUT:
            case WebViewClient.ERROR_TOO_MANY_REQUESTS:
            case WebViewClient.ERROR_UNKNOWN:
            case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                return true;
            default:
                return false;
        }
    }
}
