/*
 * Launch screen that fetches the app config before opening Main2ViewActivity. One second after
 * creation it posts the device info to the configured URL. A JSON response with an id is saved as
 * the local config; otherwise the backup URL is tried once. Every outcome ends in startMain, which
 * forwards any payload extra that started this activity.
 */
package com.obdetra.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.obdetra.common.CommonUtil;
import com.obdetra.common.RequestHttp;

import org.json.JSONObject;

public class Main1OpenActivity extends Activity {
    public Activity activity;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        Log.d("javara", "############### onCreate:Main1OpenActivity ###############");
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                String value = getIntent().getExtras().getString(key);
                Log.d("javara", key + " : " + value + "\n");
            }
        }
        setContentView(R.layout.launcher_activity);

        // Created in onCreate on the main thread, so the handler runs on the main looper; the
        // request starts one second after the layout is set.
        Handler mHandler = new Handler(){
            public void handleMessage(Message msg){
                getUrlConfigData("obdetra", activity.getResources().getString(R.string.url_config_url));
            }
        };
        mHandler.sendEmptyMessageDelayed(0, 1000);
    }

    public void getUrlConfigData(final String type, String targetUrl){
        Log.d("javara", "getUrlConfigData : " + targetUrl);
        if(targetUrl.length() > 0) {
            JSONObject data = CommonUtil.getDeviceInfo();
            Log.d("javara", data.toString());

            RequestHttp httpRequest = new RequestHttp();
            httpRequest.request(targetUrl, data, new RequestHttp.Callback() {
                @Override
                public void responseHttp(String data) {
                    Log.d("javara ", data);
                    JSONObject result = null;
                    try {
                        // An empty response leaves result null, so getString throws inside the
                        // inner try. That case, or a response without an id, leaves appId null and
                        // leads to the backup path.
                        if(data.length() > 0){
                            result = new JSONObject(data);
                        }
                        String appId = null;
                        try {
                            appId = result.getString("id");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if(appId != null){
                            CommonUtil.setLocalDataString(Main1OpenActivity.this, "config", data);
                            startMain();
                        }else{
                            // The retry passes type shop, so at most one backup request is made,
                            // and a failed backup still continues to startMain.
                            if(type.equals("obdetra")) {
                                getUrlConfigData("shop", activity.getResources().getString(R.string.url_config_backup_url));
                            }else{
                                startMain();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        startMain();
                    }
                }
            });

        }else{
            startMain();
        }
    }

    public void startMain(){
        Intent intent = new Intent(Main1OpenActivity.this, Main2ViewActivity.class);
        Bundle extras = new Bundle();
        // The payload is copied only when present; otherwise the next screen receives an empty
        // bundle.
        if(getIntent().hasExtra("payload")){
            extras.putString("payload", getIntent().getStringExtra("payload"));
        }
        intent.putExtras(extras);
        // Request code 1 keeps this activity under Main2ViewActivity, and its result is only
        // logged in onActivityResult.
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        CommonUtil.writeLog(getApplicationContext(), "main1::startMain", CommonUtil.getIntentKeyValue(intent).toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("javara", "####0 onActivityResult : "+requestCode);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("javara", "#0 onNewIntent : "+intent.getDataString());
    }
}
