/*
 * Shows an optional remote splash image, then closes itself. onCreate defers getUrlSplash, which
 * requests the configured splash URL and reads linkUrl, delayTime and image from the response's
 * "data" object. DownloadFilesTask fetches the image off the main thread. Its onPostExecute either
 * finishes the activity or calls showSplash, which swaps the logo views for the image and
 * schedules finish after delayTime seconds. Every failure path shown ends in launchHomeScreen,
 * which only calls finish.
 */
package com.obdetra.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obdetra.common.RequestHttp;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class SplashActivity extends Activity {

    ImageView iv_image;
    LinearLayout agreementView = null;
    private String linkUrl = null;
    /**
     * Seconds the splash stays up. It starts at 3.0 and is replaced when the response supplies
     * delayTime.
     */
    private Double delayTime = 3.0;
    private String imageUrl = null;
    private Button btnClose;
    private Activity activity;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("javara","SplashActivity");

        activity = this;

        setContentView(R.layout.launcher_activity);

        // A zero-delay message on a new Handler runs the request on a later pass of the main
        // looper rather than inline inside onCreate.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                getUrlSplash( activity.getResources().getString(R.string.url_splash) );
            }
        }.sendEmptyMessageDelayed(0, 0);

        iv_image = findViewById(R.id.iv_image);


        btnClose = findViewById(R.id.btn_close);
        // Lets the user end the splash before the delay timer fires.
        btnClose.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchHomeScreen();
            }
        });

    }


    // splash 정보를 가져 옵니다.
    public void getUrlSplash( String url )  {
        Log.d("javara", "getUrlSplash : " + url );

        // 주소가 없을 경우  처리 하지 않습니다.
        if( url.length() <= 0 ) {
            // An empty configured URL means no request is made and the activity closes at once.
            launchHomeScreen();
            return;
        }

        JSONObject json = new JSONObject();

        new RequestHttp().request(url, json, new RequestHttp.Callback() {
            @Override
            public void responseHttp(String str) {

                Log.d("javara ",str);

                try {
                    JSONObject json = null;

                    // If the response is empty, json stays null and getJSONObject throws. The
                    // inner catch leaves jsonData null, so the else branch closes the activity.
                    if(str.length() > 0)
                        json = new JSONObject(str);

                    JSONObject jsonData = null;

                    try { jsonData = json.getJSONObject("data"); } catch(Exception e){  e.printStackTrace(); }
                    if( jsonData != null ) { // 데이터가 없을 경우 mainView 실행 합니다.

                        // Each field is read in its own try. A missing linkUrl or delayTime keeps
                        // the earlier value, while only a missing image aborts the splash.
                        try { linkUrl = jsonData.getString("linkUrl"); } catch (Exception e ) { e.printStackTrace(); }
                        try { delayTime = jsonData.getDouble("delayTime");  } catch (Exception e ) { e.printStackTrace(); }
                        try {
                            imageUrl = jsonData.getString("image");
                            Log.d("javara",imageUrl);
                            // Starting the download is the one path here that keeps the activity
                            // open past the response.
                            new DownloadFilesTask().execute(imageUrl);
                        } catch (Exception e ) {
                            e.printStackTrace();
                            launchHomeScreen();
                        }

                    } else {
                        launchHomeScreen();
                    }


                } catch(Exception e) {
                    e.printStackTrace();
                    launchHomeScreen();
                }
            }
        });
    }


    /**
     * Downloads and decodes the image on a background thread, then hands the Bitmap to
     * onPostExecute on the main thread, where views may be changed.
     */
    class DownloadFilesTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... strings) {

            // Stays null when the URL is malformed, the connection fails, or decodeStream cannot
            // decode the data; onPostExecute treats that as no splash.
            Bitmap bmp = null;

            try {
                String img_url = strings[0]; //url of the image
                URL url = new URL(img_url);
                InputStream in = url.openConnection().getInputStream();
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bmp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result == null) { // 이미지를 받지 못하면 splash 없이 닫습니다.
                launchHomeScreen();
                return;
            }
            iv_image.setImageBitmap(result);
            showSplash();
        }
    }

    public void showSplash() {

        findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_image).setVisibility(View.VISIBLE);
        findViewById(R.id.ic_logo).setVisibility(View.GONE);
        findViewById(R.id.ic_name).setVisibility(View.GONE);


        // delayTime is multiplied by 1000 and truncated to long, so 3.0 becomes 3000 ms and 2.75
        // becomes 2750 ms.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                launchHomeScreen();
            }
        }.sendEmptyMessageDelayed(0, (long) ( delayTime * 1000) );


        // A tap on the image closes the splash only when the response carried a non-empty linkUrl;
        // otherwise taps do nothing.
        iv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( linkUrl != null && linkUrl.length() > 0 ) {
                    launchHomeScreen();
                }
            }
        });
    }


    private void launchHomeScreen() {
        finish();
    }

    /**
     * Returns false for every key without calling super, so the default key handling, back
     * included, is not started from this method.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
           return false;
    }
}
