/*
 * Hosts the app's main WebView and joins it to native helpers. onCreate configures the WebView and
 * creates helper objects that each receive this activity. It registers a Kakao session callback,
 * then builds the loading overlay, menus and first page, and ends by checking a stored session
 * token. Page scripts reach native code through AndroidBridge, whose calls are posted to mHandler
 * and passed to WebViewBridge. Later input arrives through onNewIntent (push, SMS, token and link
 * intents) and onActivityResult (agreement, file upload, sign-in), which route to the same
 * helpers.
 */
package com.obdetra.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.obdetra.common.BaseActivity;
import com.obdetra.common.CommonUtil;
import com.obdetra.common.KakaoSessionCallback;
import com.obdetra.common.LocationUtil;
import com.obdetra.common.PermissionUtil;
import com.obdetra.common.RequestHttp;
import com.obdetra.common.SignUtil;
import com.obdetra.common.WebBrowserClient;
import com.obdetra.common.WebChromeBrowserClient;
import com.obdetra.common.WebViewBridge;
import com.obdetra.common.WebViewMenu;
import com.obdetra.common.WebViewUtil;
import com.kakao.auth.Session;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {

    /**
     * Request codes matched in onActivityResult to tell which started activity is returning.
     */
    public final static int REQUEST_CODE_LAUNCHER = 1000;
    public final static int REQUEST_CODE_FILE_UPLOAD = 1001;
    public final static int REQUEST_CODE_AGREE = 1003;
    public final static int REQUEST_CODE_SPLASH = 1004;
    public final static int REQUEST_KAKAO_SIGNIN = 1005;
    public final static int REQUEST_POPUP = 1006;

    /**
     * Main-thread handler. Any message it handles clears mBackPressedOnce, and it also carries
     * bridge calls and agreement results onto the main thread.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mBackPressedOnce = false;
        }
    };
    public WebView   mWebview ;


    public boolean mBackPressedOnce = false;

    /**
     * Full-size clickable overlay with a centred spinner, created hidden. While visible, its
     * clickability absorbs touches meant for the page.
     */
    public FrameLayout _blindView;

    public WebBrowserClient webBrowserClient = null;
    private WebChromeBrowserClient webChromeBrowserClient = null;

    public WebViewUtil webViewUtil = null;
    public WebViewBridge webViewBridge = null;
    public WebViewMenu webViewMenu = null;
    public LocationUtil locationUtil;
    public PermissionUtil permissionUtil;

    public Button btnPrev;
    public Button btnNext;
    public DrawerLayout drawerLayout;
    public View drawerView;
    public KakaoSessionCallback mKakaoCallback;
    /**
     * Set from the isPopup extra; when true, initView loads only the passed url and skips redirect
     * handling.
     */
    public Boolean _isPopup = false;
    public LinearLayout bottomMenuView = null;
    public LinearLayout slideMenuView = null;
    public TextView badgeView = null;
    public SignUtil signUtil;
    public ProgressBar progressBar = null;
    private Activity activity;


    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d("javara", "############### onCreate:WebViewActivity 1###############" + actList.size());

        Log.d("javara", "test : " + getIntent().getStringExtra("test") );

        setContentView(R.layout.webview_activity);

        activity = this;

        Log.d("javara", "pushToken : " + CommonUtil.getPushToken());

        webChromeBrowserClient = new WebChromeBrowserClient(this);
        webBrowserClient = new WebBrowserClient(this);
        webViewUtil = new WebViewUtil(this);
        webViewBridge = new WebViewBridge(this);
        webViewMenu = new WebViewMenu(this);

        mWebview = findViewById(R.id.webcontent);

        // A plain client is set first and later replaced by webBrowserClient, after
        // setUpWebViewDefaults has run.
        mWebview.setWebViewClient(new WebViewClient());

        // Clearing history, form data and cache, including disk files, on every creation starts
        // each instance without earlier pages or cached content.
        mWebview.clearHistory();
        mWebview.clearFormData();
        mWebview.clearCache(true);

        mWebview.setVerticalScrollBarEnabled(true);
        mWebview.setScrollbarFadingEnabled(true);
        // Exposes AndroidBridge to page scripts under the global name AndroidBridge; its
        // requestNative method is their entry point to native requests.
        mWebview.addJavascriptInterface(new AndroidBridge(this), "AndroidBridge");

        // setTextZoom is applied only above API level ICE_CREAM_SANDWICH and pins page text zoom
        // at 100 percent.
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH )
            mWebview.getSettings().setTextZoom(100);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mWebview.getSettings().setSafeBrowsingEnabled(false);
        }

        // With multiple windows on, links that open new windows go to the chrome client's window
        // callbacks instead of loading in this view.
        mWebview.getSettings().setSupportMultipleWindows(true);

        mWebview.getSettings().setSupportZoom(true);

        webBrowserClient.setUpWebViewDefaults(mWebview);


        // set the custom client
        mWebview.setWebChromeClient(webChromeBrowserClient);
        mWebview.setWebViewClient(webBrowserClient);

        progressBar = findViewById(R.id.progress_bar);



        signUtil = new SignUtil( activity );

        CommonUtil.printIntentKeyValue(activity);

        Log.d("javara", "url2 : " + CommonUtil.getHostUrl(activity) );

        CommonUtil.clearNotification(activity);

        //// location
        try { locationUtil = new LocationUtil(this); } catch (JSONException e) { e.printStackTrace(); }

        //// permission check
        permissionUtil = new PermissionUtil(this);


        //// KAKAO init
        mKakaoCallback = new KakaoSessionCallback(WebViewActivity.this);
        // Added here and removed in onDestroy, so the shared Kakao session stops calling into this
        // activity once it is destroyed.
        Session.getCurrentSession().addCallback(mKakaoCallback);



        drawerLayout = findViewById(R.id.drawerLayout);
        drawerView = findViewById(R.id.drawerView);

        // Order matters: the overlay is added to mWebview's parent, initButton changes mWebview's
        // layout, and initView loads the first page only after clients and menus exist.
        initLoadingView();
        initButton();
        initView();


        // On a first run (firstLoading not "y") with an agreement config, AgreementActivity opens.
        // The app-info post then waits for onActivityResult, which also saves firstLoading.
        // Otherwise app info is posted at once with no agreement data.
        if( ! CommonUtil.getLocalDataString(activity,"firstLoading").equals("y") ) {

            JSONObject json = CommonUtil.getConfigObj(activity, "agreement");

            if (json != null) {
                Intent intent = new Intent(activity, AgreementActivity.class);
                startActivityForResult(intent, REQUEST_CODE_AGREE);
            } else
                webViewUtil.launchedPostAppInfo(null);

        } else {
            webViewUtil.launchedPostAppInfo(null);
        }

        // 저장된 세션 정보가 있는지 확인
        checkSessionToken();

    }


    /**
     * Automatic sign-in. It needs a stored sessionToken and both check_token_url and signin_url in
     * the auth config; any missing piece returns quietly. The session and push tokens go to the
     * check URL, and only a "success" result posts them, with the saved redirectUrl, to the
     * sign-in URL inside the WebView.
     */
    private void checkSessionToken() {
        Log.d("javara", "checkSessionToken" );

        String sessionToken = CommonUtil.getLocalDataString(activity,"sessionToken");

        if( sessionToken.length() <= 0 )
            return;

        JSONObject authJson = CommonUtil.getConfigObj(this, "auth");
        if( authJson == null ) {
            return;
        }

        JSONObject signinJson = null;
        try { signinJson = authJson.getJSONObject("signin"); } catch(Exception e) { e.printStackTrace(); }
        if( signinJson == null ) {
            return;
        }

        String checkTokenUrl = null;
        String signinUrl = null;
        try {
            checkTokenUrl = signinJson.getString("check_token_url");
            signinUrl = signinJson.getString("signin_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if(  checkTokenUrl == null || signinUrl == null )
            return;

        Log.d("javara","check_token_url : " + checkTokenUrl);

        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("sessionToken", sessionToken);
            jsonParam.put("deviceToken", CommonUtil.getPushToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Copy for the anonymous callback to capture, since signinUrl is reassigned above and
        // cannot be captured itself.
        String finalSigninUrl = signinUrl;

        new RequestHttp().request(checkTokenUrl , jsonParam, new RequestHttp.Callback() {
            @Override
            public void responseHttp(String str) {

                Log.d("javara", "str : " + str);

                try {
                    JSONObject json = null;

                    // An empty response leaves json null, so getString throws, result stays null
                    // and the callback returns without signing in.
                    if(str.length() > 0)
                        json = new JSONObject(str);

                    String result = null;
                    try { result = json.getString("result"); } catch (Exception e ) { e.printStackTrace(); }
                    if( result == null )
                        return;

                    if( result.equals("success")) {
                        // Builds a form-encoded body; for example, a session token a+b is sent as
                        // sessionToken=a%2Bb, followed by the deviceToken and redirectUrl fields.
                        String param = "sessionToken=" + URLEncoder.encode(sessionToken, "UTF-8") + "&deviceToken=" + URLEncoder.encode(CommonUtil.getPushToken()) + "&redirectUrl=" + URLEncoder.encode(CommonUtil.getLocalDataString(activity,"redirectUrl"), "UTF-8");

                        mWebview.postUrl(finalSigninUrl, param.getBytes() );

                        Log.d("javara","finalSignin_url : " + finalSigninUrl);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * Chooses the first page. redirectUrl is cleared, set from scheme_url, then overwritten by url
     * when present, so url wins: with scheme_url "x" and url "y", "y" loads. With neither, the
     * host URL loads.
     */
    public void initView() {

        CommonUtil.setLocalDataString(activity,"redirectUrl", "");

        try {
            _isPopup = getIntent().getBooleanExtra("isPopup", false);
            if (_isPopup) {
                String url = CommonUtil.getIntentString(activity, "url");
                mWebview.loadUrl(url);
                return;
            }
        } catch (Exception e) {
        }


        String scheme = CommonUtil.getIntentString(activity, "scheme_url");
        if (scheme != null && scheme.length() > 0 )
            CommonUtil.setLocalDataString(activity,"redirectUrl", scheme);

        String url = CommonUtil.getIntentString(activity, "url");
        if (url != null && url.length() > 0 )
            CommonUtil.setLocalDataString(activity,"redirectUrl", url);

        String redirectUrl = CommonUtil.getLocalDataString(activity,"redirectUrl");

        if (redirectUrl.length() > 0)
            mWebview.loadUrl(redirectUrl);
        else
            mWebview.loadUrl(CommonUtil.getHostUrl(activity));

        // A payload extra is handed to receivePushHandler as a background notification click.
        if (getIntent().hasExtra("payload"))
            webViewUtil.receivePushHandler(getIntent(), "backgroundClick");


    }


    public void initButton() {
        webViewUtil.getPushNoReadCount();

        // bottom menu
        boolean isMenu = webViewMenu.setBottomMenu();

        // Without a bottom menu, the WebView's bottom margin drops to 0 so the page fills the
        // space.
        if (!isMenu) {
            FrameLayout.LayoutParams fParams = (FrameLayout.LayoutParams) mWebview.getLayoutParams();
            fParams.bottomMargin = 0;
            mWebview.setLayoutParams(fParams);
        }

        // slide menu
        webViewMenu.setSlideMenu();


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Session.getCurrentSession().removeCallback(mKakaoCallback);

    }

    public void requestNativeProc( String str ) throws JSONException {
        webViewBridge.requestNativeProc(str);
    }

    /**
     * Adds the overlay on top of mWebview as a full-size sibling. The cast requires mWebview's
     * parent to be a FrameLayout, so this must run after mWebview is found.
     */
    private void initLoadingView() {
        _blindView = new FrameLayout(this);
        _blindView.setClickable(true);
        _blindView.setVisibility(View.GONE);
        _blindView.addView(new ProgressBar(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ((FrameLayout) mWebview.getParent()).addView(_blindView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);


        String dataString = intent.getDataString();
        Log.d("javara", "#1 onNewIntent : " + dataString);

        CommonUtil.printIntentKeyValue(activity);

        // Branches are tested in order and only the first match runs: notification click,
        // foreground push, SMS code, new push token, then a link under the host URL, which reloads
        // the host home page.
        if (intent.hasExtra("notification")) {
            Log.d("javara", "\n###########################################");
            Log.d("javara", "푸시수신(포어그라운드 클릭) : sendNotification");
            webViewUtil.receivePushHandler(intent, intent.getStringExtra("handlerType"));

        } else if (intent.hasExtra("receivePushHandler")) {
            Log.d("javara", "\n###########################################");
            Log.d("javara", "푸시수신(포어그라운드 수신)");
            webViewUtil.receivePushHandler(intent, "receive");

        } else if (intent.hasExtra("sms_receive")) {
            String receive = intent.getStringExtra("sms_receive");

            Log.d("javara", "\n###########################################");
            Log.d("javara", "SMS수신(포어그라운드 클릭) : " + receive);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // JSONObject.quote makes the text a safe string literal, turning 12"3 into
                // "12\"3". The try block ignores pages without setAuthNumber. Before API 19 a
                // javascript: URL is used instead.
                mWebview.evaluateJavascript("try { setAuthNumber(" + JSONObject.quote(receive) + "); } catch(e) {};", null);

            } else {
                mWebview.loadUrl("javascript:setAuthNumber(" + JSONObject.quote(receive) + ");");
            }

        } else if (intent.hasExtra("onNewToken")) {
            Log.d("javara", "\n########################################### 토큰생성");
            Log.d("javara", intent.getStringExtra("onNewToken"));

            webViewUtil.launchedPostAppInfo(null);

        } else if (dataString != null && dataString.startsWith(CommonUtil.getHostUrl(activity))) {
            mWebview.loadUrl(CommonUtil.getHostUrl(activity));

        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // super.onKeyDown is evaluated first and its result handed to WebViewUtil, which
            // decides the value returned for the back key.
            return webViewUtil.onKeyDownBack(super.onKeyDown(keyCode, event));
        } else {
            return super.onKeyDown(keyCode, event);
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // KAKAO
        if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, intent)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, intent);

        Log.d("javara", "#1 onActivityResult2 : " + requestCode + " : " + resultCode);


        if (requestCode == REQUEST_CODE_AGREE) {

            final JSONObject jsonAgree = CommonUtil.getIntentKeyValue(intent);

            // Runs after onActivityResult returns. firstLoading is saved first so the agreement
            // screen is not opened again on later launches.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    CommonUtil.setLocalDataString(activity,"firstLoading", "y");
                    permissionUtil.checkPermissions(jsonAgree);
                    webViewUtil.launchedPostAppInfo(jsonAgree);
                }
            });


        } else if (requestCode == REQUEST_CODE_FILE_UPLOAD && resultCode == RESULT_OK) {
            webChromeBrowserClient.fileUploadResult(requestCode, resultCode, intent);
        } else if ( resultCode == REQUEST_KAKAO_SIGNIN) { // 카카오로그인
            signUtil.requestSigninKakao();
        } else {

            // Every other result except a popup's return resets the chrome client, including a
            // file upload returned without RESULT_OK.
            if (requestCode != REQUEST_POPUP)
                webChromeBrowserClient.reset();
        }

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume() {
        super.onResume();
        // Notifications are cleared on each return to the foreground, as in onCreate.
        CommonUtil.clearNotification(activity);
    }

    /**
     * After a page finishes, the push token is refreshed in the user agent, prev/next buttons are
     * updated and the overlay is hidden.
     */
    public void onPageFinished( WebView view, String url) {
        Log.d("javara", "onPageFinished");
        webViewUtil.setUserAgentPushToken();
        webViewUtil.setDisplayPrevNextBtn();
        webViewUtil.showLoadingView(false);
    }


    public class AndroidBridge {
        private WebViewActivity mainView;

        public AndroidBridge(WebViewActivity mainView) {
            this.mainView = mainView;
        }

        /**
         * Page scripts call this off the UI thread. A JSONException from the bridge is only
         * logged, so a malformed body has no effect on the page.
         */
        @JavascriptInterface
        public void requestNative(final String body) {

            // 메인 스레드에서 처리되도록 post를 사용 합니다.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        requestNativeProc(body);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

}
