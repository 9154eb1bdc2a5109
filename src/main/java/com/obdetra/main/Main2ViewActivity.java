/*
 * Routes launch data into the web view. It copies the payload extra and, for VIEW intents, the URL
 * parsed from the intent data into extras for WebViewActivity. It then starts that activity and
 * SplashActivity on top of it. Results are matched by request code, and only REQUEST_CODE_FINISH
 * closes this activity.
 */
package com.obdetra.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.obdetra.common.CommonUtil;

public class Main2ViewActivity extends AppCompatActivity {
    private Handler mHandler = new Handler();
    private Activity activity;
    private Button btnConfirm;

    /**
     * Request codes matched in onActivityResult; a REQUEST_CODE_SPLASH result gets no handling
     * there.
     */
    public static final int REQUEST_CODE_FINISH = 1001;
    public static final int REQUEST_CODE_WEBVIEW = 1002;
    public static final int REQUEST_CODE_SPLASH = 1004;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key, not only back, finishes this activity before the event is reported as
        // unhandled.
        Log.d("javara", "#0 onKeyDown");
        finish();
        return false;
    }

    ImageView iv_image;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("javara", "############### onCreate:Main2ViewActivity ###############");
        super.onCreate(savedInstanceState);
        activity = this;
        Bundle extras = new Bundle();
        setContentView(R.layout.launcher_activity);


        if(getIntent().hasExtra("payload")){
            extras.putString("payload", getIntent().getStringExtra("payload"));
        }
        if(Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent()!=null){
            String url = CommonUtil.parseScheme(getIntent().getData());
            // WebViewActivity gets scheme_url only when the intent data parses to a non-empty URL.
            if(url.length() > 0){
                extras.putString("scheme_url", url);
            }
        }

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtras(extras);
        startActivityForResult(intent, REQUEST_CODE_WEBVIEW);

        // Started right after WebViewActivity, so the splash sits above the web view in the task.
        // The zero transition below suppresses the switch animation.
        startActivityForResult(new Intent(activity, SplashActivity.class), REQUEST_CODE_SPLASH);

        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("javara", "#0 onActivityResult : "+requestCode);

        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                String value = getIntent().getExtras().getString(key);
                Log.d("javara","Key: " + key + " Value: " + value);
            }
        }
        // REQUEST_CODE_FINISH is the only result that closes this activity; a returning web view
        // is only logged.
        if(requestCode == REQUEST_CODE_FINISH){
            finish();
        }else if(requestCode == REQUEST_CODE_WEBVIEW){
            Log.d("javara", "#0 REQUEST_CODE_WEBVIEW");
        }
    }

    public void finishApp(){
        finish();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("javara", "#0 onNewIntent : "+intent.getDataString());
    }
}
