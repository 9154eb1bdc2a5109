/*
 * Gathers Activity-bound helpers for HTTP fetches, server-driven dialogs, local storage and JSON
 * access. A URL is fetched on a background AsyncTask and its body reaches a callback on the main
 * thread. showServiceAlert parses a JSON notice into the popup fields, and its dialog buttons read
 * those fields back when tapped. Storage is split across the "momsdata", "pref", "signin" and
 * "localdata" preference files. The "config" entry in "localdata" is a JSON string that
 * getConfigStr and its sibling getters re-parse on every call, and writeLog reads its "debug"
 * object to decide whether to post a log.
 */
package com.obdetra.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obdetra.main.BuildConfig;
import com.obdetra.main.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {

    /**
     * The popup fields are shared by every showServiceAlert call on this instance and are read
     * only when a button is tapped, so a second call before the tap changes what the first dialog
     * reports. A key missing from the JSON leaves the field at its previous value; popup_type
     * starts out empty.
     */
    public String popup_type = "";
    public String popup_url = null;
    public String popup_target = "";
    public String popup_idx = null;

    /**
     * Used for building dialogs, reading preferences, sending broadcasts and requesting
     * permissions, so it must be a live Activity.
     */
    public Activity activity;
    public CommonUtil(Activity _activity){
        activity = _activity;
    }

    // 간단한 GET Request
    public String requestHttp(final String requestUrl, final String inputStr, CustomAsyncTaskCallback callback) {
        // A new HttpTask is needed on each call because an AsyncTask instance can be executed only
        // once. inputStr is passed as the second parameter, but doInBackground reads only
        // params[0].
        HttpTask httpTask = new HttpTask();
        httpTask.setAsyncTaskCallback(callback);
        httpTask.execute(requestUrl, inputStr);

        // The return value is always empty; the response body arrives later on the main thread
        // through callback.responseHttp.
        return "";
    }

    // AsyncTask를 활용한 예제
    static class HttpTask extends AsyncTask<String, Void, String> {
        /**
         * May stay null, in which case the fetched body is simply dropped in onPostExecute.
         */
        CustomAsyncTaskCallback callback;

        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread. When the request fails, the stream is null and the task
            // yields "" rather than null, so callbacks never receive null.
            InputStream is = getInputStreamFromUrl(params[0]);
            if (is == null) return "";
            return convertStreamToString(is);
        }

        @Override
        protected void onPostExecute(String s) {
            if (callback != null) {
                callback.responseHttp(s);
            }
        }

        public void setAsyncTaskCallback(CustomAsyncTaskCallback callback) {
            this.callback = callback;
        }
    }

    // 비동기 처리 결과를 알려주기 위한 콜백
    public interface CustomAsyncTaskCallback {
        /**
         * Receives the body with each line ending in "\n", or "" when the request could not be
         * made.
         */
        void responseHttp(String result);
    }

    // InputStream 을 문자열로 변환
    public static String convertStreamToString(InputStream is) {
        // Decodes with the platform default charset and reads line by line. Every line, including
        // the last, gets a trailing "\n", so "a\r\nb" becomes "a\nb\n". If an IOException occurs
        // partway through, the text read so far is returned.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed in every case, so the caller must not read from it
                // afterwards.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Does blocking network I/O on a fresh DefaultHttpClient, so call it off the main thread. The
     * entity stream is returned for any HTTP status, error pages included. Any exception, such as
     * a network error or a malformed URL, is swallowed and the method returns null.
     */
    public static InputStream getInputStreamFromUrl(String url) {
        InputStream content = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(new HttpGet(url));
            content = response.getEntity().getContent();
        } catch (Exception e) {
        }
        return content;
    }


    // 공지사항용 Alert
    public interface ShowServiceAlertCallback {
        /**
         * Receives the popup type, the google_play URL and the target exactly as they stand in the
         * shared fields when the button is tapped.
         */
        void callback (String _popup_type, String _popup_url, String _popup_target);
    }
    /**
     * Parses data key by key in a fixed order, and the first failure stops parsing with the
     * remaining keys left unread. For example, an "android_version" of "1.2.3" makes new Double
     * throw, so the "button" labels stay null. A non-JSON string reads nothing, so popup_type
     * keeps its earlier value.
     */
    public void showServiceAlert(String data, final ShowServiceAlertCallback listener){
        String _title = null;
        String _text = null;
        String _confirm = null;
        String _dontLook = null;
        String _cancel = null;
        double _version = 0;
        try {
            JSONObject dataJson = new JSONObject(data);
            if (dataJson.has("popup_type")) popup_type = dataJson.getString("popup_type");
            if (dataJson.has("popup_idx")) popup_idx = dataJson.getString("popup_idx");
            if (dataJson.has("title")) _title = dataJson.getString("title");
            // AlertDialog shows plain text, so "<br>" markers from the server become real line
            // breaks.
            if (dataJson.has("text")) _text = dataJson.getString("text").replace("<br>", "\n");
            if (dataJson.has("google_play")) popup_url = dataJson.getString("google_play");
            if (dataJson.has("target")) popup_target = dataJson.getString("target");
            if (dataJson.has("android_version")) _version = new Double(dataJson.getString("android_version"));

            if (dataJson.has("button")) {
                // The button object is optional. Each label that is absent stays null, and a null
                // dontlook label means the notice dialog gets no "don't show again" button.
                if (dataJson.getJSONObject("button").has("dontlook")) _dontLook = dataJson.getJSONObject("button").getString("dontlook");
                if (dataJson.getJSONObject("button").has("confirm")) _confirm = dataJson.getJSONObject("button").getString("confirm");
                if (dataJson.getJSONObject("button").has("cancel")) _cancel = dataJson.getJSONObject("button").getString("cancel");
            }
        } catch (Exception e) {e.printStackTrace();}

        Log.d("javara", "#C popup_type : "+popup_type);

        if (popup_type == null) return;
        // Types other than "update" and "notice" show nothing and call no callback.
        if (popup_type.equals("update")) {
            // The update dialog appears only when the server's android_version is above the app's
            // version name, the same value that getDeviceInfo reports. For example, with 0.09 a
            // server value of 0.1 shows the dialog and 0.09 does not.
            final double cver = new Double(BuildConfig.VERSION_NAME);
            // A missing or unparseable android_version leaves _version at 0, so no dialog appears.
            // VERSION_NAME must parse as a plain decimal; otherwise new Double throws out of this
            // method.
            if (_version > 0 && _version > cver) {
                // For example, text "Please update" with cver 0.09 and _version 0.1 produces
                // "Please update\n\n(Current Ver. 0.09, New Ver. 0.1)".
                String popText = _text + "\n\n(Current Ver. " + cver + ", New Ver. " + _version + ")";
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Only the negative slot is set, labelled with the confirm text. Tapping it
                // forwards the shared popup fields; dismissing the dialog any other way calls no
                // callback.
                builder.setTitle(_title).setMessage(popText).setNegativeButton(_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.callback(popup_type, popup_url, popup_target);
                    }
                });

                final AlertDialog alert = builder.create();
                // getButton returns the button views only after the dialog has been created and
                // shown, so the layout changes must happen in onShow.
                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button positive_btn = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                        Button neutral_btn = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
                        Button negative_btn = alert.getButton(DialogInterface.BUTTON_NEGATIVE); //확인

                        // Giving each button weight 1 and MATCH_PARENT width makes the visible
                        // buttons share the row equally. The casts assume each button's parent is
                        // a LinearLayout; any other parent throws ClassCastException.
                        LinearLayout.LayoutParams positive_Btn_LP = (LinearLayout.LayoutParams)positive_btn.getLayoutParams();
                        positive_Btn_LP.weight = 1; // Btn 크기
                        positive_Btn_LP.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        positive_Btn_LP.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        LinearLayout.LayoutParams negative_Btn_LP = (LinearLayout.LayoutParams)negative_btn.getLayoutParams();
                        negative_Btn_LP.weight = 1; // Btn 크기
                        negative_Btn_LP.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        negative_Btn_LP.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        LinearLayout.LayoutParams neutral_Btn_LP = (LinearLayout.LayoutParams)neutral_btn.getLayoutParams();
                        neutral_Btn_LP.weight = 1; // Btn 크기
                        neutral_Btn_LP.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        neutral_Btn_LP.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                        // Setting the edited params back on each button triggers a re-layout with
                        // the new sizes.
                        positive_btn.setLayoutParams(positive_Btn_LP);
                        negative_btn.setLayoutParams(negative_Btn_LP);
                        neutral_btn.setLayoutParams(neutral_Btn_LP);
                    }
                });
                alert.show();
            }
        }
        else if (popup_type.equals("notice")) {
            // The suppression flag is stored per notice in "momsdata" under
            // "popup_dont_look_again_" plus popup_idx, so idx "7" uses "popup_dont_look_again_7".
            // Without a popup_idx the key ends in "null", and all such notices share one flag.
            String doNotShowAgain = activity.getSharedPreferences("momsdata", Context.MODE_PRIVATE).getString("popup_dont_look_again_"+popup_idx, "");
            if (doNotShowAgain.equals("YES")) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Confirm forwards the popup fields to the listener; cancel only dismisses, with no
            // callback.
            builder.setTitle(_title).setMessage(_text).setPositiveButton(_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    listener.callback(popup_type, popup_url, popup_target);
                }
            }).setNegativeButton(_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            // The neutral "don't show again" button exists only when the JSON supplied a dontlook
            // label.
            if (_dontLook != null) {
                builder.setNeutralButton(_dontLook, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("momsdata", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // commit writes synchronously, so the flag is on disk before the listener
                        // runs. The next notice with the same idx then returns early.
                        editor.putString("popup_dont_look_again_"+popup_idx, "YES");
                        editor.commit();
                        // Choosing "don't show again" also forwards to the listener, so it acts
                        // like confirm plus suppression.
                        listener.callback(popup_type, popup_url, popup_target);
                    }
                });
            }
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public interface ShowAlertCallback {
        void callback (boolean _confirm);
    }
    /**
     * The negative button ("확인") reports true and the neutral one ("취소") reports false. The
     * positive slot has an empty label and exists only as a spacer. Closing the dialog with back
     * or an outside tap calls no callback.
     */
    public void showAlert(String title, String msg, final ShowAlertCallback listener){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title).setMessage(msg).setPositiveButton("", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        }).setNegativeButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.callback(true);
            }
        }).setNeutralButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.callback(false);
            }
        });

        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positive_btn = alert.getButton(DialogInterface.BUTTON_POSITIVE); //숨김
                Button neutral_btn = alert.getButton(DialogInterface.BUTTON_NEUTRAL); //취소
                Button negative_btn = alert.getButton(DialogInterface.BUTTON_NEGATIVE); //확인

                LinearLayout.LayoutParams positive_Btn_LP = (LinearLayout.LayoutParams)positive_btn.getLayoutParams();
                positive_Btn_LP.weight = 1; // Btn 크기
                positive_Btn_LP.width = ViewGroup.LayoutParams.MATCH_PARENT;
                positive_Btn_LP.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // INVISIBLE keeps the empty positive button's weighted share of the row while
                // drawing nothing, so the two real buttons keep their width.
                positive_btn.setVisibility(View.INVISIBLE);

                LinearLayout.LayoutParams negative_Btn_LP = (LinearLayout.LayoutParams)negative_btn.getLayoutParams();
                negative_Btn_LP.weight = 1; // Btn 크기
                negative_Btn_LP.width = ViewGroup.LayoutParams.MATCH_PARENT;
                negative_Btn_LP.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                LinearLayout.LayoutParams neutral_Btn_LP = (LinearLayout.LayoutParams)neutral_btn.getLayoutParams();
                neutral_Btn_LP.weight = 1; // Btn 크기
                neutral_Btn_LP.width = ViewGroup.LayoutParams.MATCH_PARENT;
                neutral_Btn_LP.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                positive_btn.setLayoutParams(positive_Btn_LP);
                negative_btn.setLayoutParams(negative_Btn_LP);
                neutral_btn.setLayoutParams(neutral_Btn_LP);
            }
        });
        alert.show();
    }

    // 바로가기(Shortcut) 설치
    public void createShortCutIcon() {
        // The flag lives in the "pref" file, not in "momsdata". The install broadcast is sent only
        // while "shortcut_icon" is empty, and the flag is written on every call, so repeat calls
        // send nothing.
        SharedPreferences prf = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
        String _saveShortcutIcon = prf.getString("shortcut_icon", "");

        if(_saveShortcutIcon.isEmpty()) {
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Targets the calling Activity's concrete class, so the shortcut opens whichever
            // Activity invoked this method.
            launchIntent.setClassName(activity, activity.getClass().getName());
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            Intent intent = new Intent();
            // 생성한 런처 인텐트를 숏컷 생성 인텐트에 인텐트 값으로 넘겨줍니다.
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
            // 생성할 숏컷의 이름을 지정합니다.
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getResources().getString(R.string.app_name));
            // 숏컷 아이콘을 지정합니다.
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_stat_name));
            // Asks the launcher not to add a second copy when a shortcut with the same name and
            // intent already exists.
            intent.putExtra("duplicate", false);
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            // 생성된 숏컷을 브로드캐스트 합니다.
            activity.sendBroadcast(intent);
        }
        SharedPreferences.Editor save = prf.edit();
        save.putString("shortcut_icon", "created");
        save.commit();
    }

    public final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
    // 이메일 검증(정규식)
    public boolean validateEmail(String emailStr) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr);
        // The ^ and $ anchors make find test the entire input rather than a substring.
        return matcher.find();
    }

    /**
     * Accepts 4 to 16 characters drawn from letters, digits and !@.#$%^&*?_~. "abc" fails on
     * length, and "pass word" fails because of the space.
     */
    public final Pattern VALID_PASSWORD_REGEX_ALPHA_NUM = Pattern.compile("^[a-zA-Z0-9!@.#$%^&*?_~]{4,16}$");
    // 패스워드 검증(정규식)
    public boolean validatePassword(String pwStr) {
        Matcher matcher = VALID_PASSWORD_REGEX_ALPHA_NUM.matcher(pwStr);
        // matches requires the whole string to fit; a null pwStr throws NullPointerException from
        // Pattern.matcher.
        return matcher.matches();
    }

    // 파이어베이스 토큰 리턴
    public static String getPushToken () {
        // FirebaseInstanceId.getToken returns null until a token has been generated, and callers
        // such as getDeviceInfo then embed the literal "null".
        return FirebaseInstanceId.getInstance().getToken();
    }

    // 인텐트에 담긴 키,벨류로된 데이터들 로그로 출력
    public static void printIntentKeyValue (Activity _activity) {
        // Bundle.getString returns null for extras that are not Strings, so such values are logged
        // as "null".
        if (_activity.getIntent().getExtras() != null) {
            for (String key : _activity.getIntent().getExtras().keySet()) {
                String value = _activity.getIntent().getExtras().getString(key);
                Log.d("javara", "#C "+ key + " : " + value + "\n");
            }
        }
    }

    // 인텐트에 담긴 키,벨류로된 데이터셋 json으로 구성
    public static JSONObject getIntentKeyValue (Activity _activity) {
        // Non-String extras read as null, and JSONObject.put with a null value stores nothing, so
        // those keys are left out of the result.
        JSONObject dataJson = new JSONObject();
        if (_activity.getIntent().getExtras() != null) {
            for (String key : _activity.getIntent().getExtras().keySet()) {
                String value = _activity.getIntent().getExtras().getString(key);
                try {
                    dataJson.put(key, value);
                } catch (JSONException e) {e.printStackTrace();}
            }
        }
        return dataJson;
    }

    // 현재 디바이스의 정보를 json으로
    public static JSONObject getDeviceInfo (){
        String ver = BuildConfig.VERSION_NAME;
        // The JSON is built by string concatenation. The version goes through Double, so a
        // VERSION_NAME of "1.10" is reported as "1.1"; a non-numeric name throws. If the text
        // fails to parse, stringToJson returns null.
        return CommonUtil.stringToJson("{\"deviceType\":\"android\",\"version\":\""+new Double(ver)+"\",\"deviceToken\":\""+CommonUtil.getPushToken()+"\"}");
    }

    // 인텐트에 담긴 키,벨류로된 데이터들 json으로 변경
    public static JSONObject getIntentKeyValue (Intent intent) {
        // Behaves like the Activity overload but takes the Intent directly and also logs every
        // pair.
        JSONObject dataJson = new JSONObject();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                String value = intent.getExtras().getString(key);
                try {
                    dataJson.put(key, value);
                } catch (JSONException e) {e.printStackTrace();}
                Log.d("javara", "#C "+ key + " : " + value + "\n");
            }
        }
        return dataJson;
    }

    // 로컬 스트링 저장.
    public void saveLocalString(Activity _activity, String key, String value) {
        // Writes to "momsdata", the same file that holds the notice suppression flags and the
        // permission flag. commit blocks the calling thread until the write finishes.
        SharedPreferences sharedPreferences = _activity.getSharedPreferences("momsdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }
    // 로컬 스트링 로드.
    public String loadLocalString(Activity _activity, String key) {
        SharedPreferences sharedPreferences = _activity.getSharedPreferences("momsdata", Context.MODE_PRIVATE);
        // Returns "" when the key has never been saved.
        return sharedPreferences.getString(key, "");
    }
    // 로컬 부울값 저장.
    public void saveLocalBoolean(Activity _activity, String key, boolean value) {
        SharedPreferences sharedPreferences = _activity.getSharedPreferences("momsdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    // 로컬 부울값 로드.
    public boolean loadLocalBoolean(Activity _activity, String key) {
        SharedPreferences sharedPreferences = _activity.getSharedPreferences("momsdata", Context.MODE_PRIVATE);
        // Returns false when the key has never been saved, which requestPermission relies on for
        // its first run.
        return sharedPreferences.getBoolean(key, false);
    }

    // 런처 액티비티명 반환
    public static String getLauncherClassName (Context context){
        // Queries every launcher activity on the device and returns the first one whose package
        // matches this app's, compared case-insensitively. Returns null when none matches.
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> ris = pm.queryIntentActivities(intent, 0);

        for (final ResolveInfo ri : ris) {
            if(ri.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())){
                return ri.activityInfo.name;
            }
        }
        return null;
    }

    public void requestPermission(){
        Log.d("javara", "#C requestPermission");
        // The permissions are requested at most once per install. The flag is saved as soon as the
        // request is issued, before the user answers, so a denial is never asked again here. The
        // result arrives in the Activity's onRequestPermissionsResult with request code 1.
        boolean checked = loadLocalBoolean(activity, "checkedRequestPermission");
        if (checked == false) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            saveLocalBoolean(activity, "checkedRequestPermission", true);
        }
    }

    // 스트링 형태를 JSon 으로 변환
    public static JSONObject stringToJson(String str) {
        // Returns null for text that is not a JSON object, so callers must check for null before
        // use.
        JSONObject returnObj = null;
        try {
            returnObj = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnObj;
    }

    // json 에서 특정키에 해당하는 값을 리턴
    public static String getJsonString(JSONObject jo , String key) {
        // Returns "" for a missing key. Android's getString turns non-string values into text, so
        // 5 becomes "5". A null jo throws NullPointerException.
        String returnStr = "";
        if( jo.has(key) ) {
            try {
                returnStr = jo.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return returnStr;
    }

    public static Boolean getJsonBoolean(JSONObject jo , String key) {
        // Returns false when the key is missing or its value cannot be read as a boolean.
        // Android's getBoolean also accepts the strings "true" and "false".
        Boolean returnData = false;
        if( jo.has(key) ) {
            try {
                returnData = jo.getBoolean(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return returnData;
    }

    public static JSONArray getJsonArray(JSONObject jo , String key) {
        // Returns an empty array, never null, when the key is missing or does not hold an array.
        JSONArray returnData = new JSONArray();
        if( jo.has(key) ) {
            try {
                returnData = jo.getJSONArray(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return returnData;
    }

    public static void clearNotification(Activity activity) {
        // Removes this app's posted notifications from the status bar.
        NotificationManager nMgr = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(0);
        nMgr.cancelAll();
    }

    // 로컬 토큰 가져오기
    public static String getLocalToken(Activity activity) {
        // The sign-in token lives in its own "signin" file; "" means no token has been stored.
        SharedPreferences sp = activity.getSharedPreferences("signin", Context.MODE_PRIVATE);
        return sp.getString("token", "");
    }

    // 로컬 토큰 저장
    public static void setLocalToken(Activity activity, String token) {
        SharedPreferences sp = activity.getSharedPreferences("signin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("token", token);
        editor.commit();
    }

    // 로컬 데이터 문자열로 가져오기
    public static String getLocalDataString (Activity activity, String key) {
        // "localdata" also holds the "config" JSON that getConfigStr and its sibling getters read.
        // The Activity and Context overloads behave the same.
        SharedPreferences sp = activity.getSharedPreferences("localdata", Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    // 로컬 데이터 문자열로 저장
    public static void setLocalDataString (Activity activity, String key, String value) {
        SharedPreferences sp = activity.getSharedPreferences("localdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    // 로컬 데이터 문자열로 가져오기
    public static String getLocalDataString (Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("localdata", Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    // 로컬 데이터 문자열로 저장
    public static void setLocalDataString (Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences("localdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    // Extra 로 받은 문자열 가져오기
    public static String getIntentString (Activity activity, String name) {
        String result = "";
        try {
            // getStringExtra returns null when the extra is absent, so the result can be null
            // despite the "" start. The catch covers only exceptions thrown along the way.
            result = activity.getIntent().getStringExtra(name);
        } catch (Exception e) { }
        return result;
    }

    // 설정의 host_url 가져오기
    public static String getHostUrl (Activity activity) {
        // Returns "" when no config has been stored or it has no "host_url" key.
        return getConfigStr(activity, "host_url");
    }

    // ScemeUrl 처리
    public static String parseScheme (Uri data) {
        String returnUrl = "";
        String url = data.toString();
        Log.d("javara", "parseScheme : "+url);
        if( url.startsWith("baeudaapp://open") ) {
            String param = data.getQuery();
            Log.d("javara", "param : "+param);
            if( param == null ) return returnUrl;
            String paramSplit[] = param.split("&");
            Map<String, String> parameters = new HashMap<String, String>();
            for(int i=0; i<paramSplit.length; i++) {
                String str[] = paramSplit[i].split("=");
                // Pairs with no "=" or with an empty value are skipped.
                if( str.length > 1 ) parameters.put(str[0], str[1]);
            }

            try {
                // A missing url parameter makes get return null; the resulting exception is
                // caught, and the method returns "".
                if (parameters.get("url").length() > 0) returnUrl = URLDecoder.decode(parameters.get("url"));
            } catch (Exception e) { }
        }
        return returnUrl;
    }

    // 배열내에 값이 존재하는지 검색
    public static boolean inArray( String value, String[] arrays ) {
        // Uses exact equals and scans the whole array even after a match. A null value throws
        // NullPointerException when the array is non-empty.
        if( arrays == null ) return false;
        boolean result = false;
        for(int i=0; i < arrays.length; i++) {
            if (value.equals(arrays[i])) result = true;
        }
        return result;
    }

    // 배열내에 값이 존재하는지 검색 IndexOf
    public static boolean inArrayIndexOf (String value, String[] arrays) {
        if( arrays == null ) return false;
        boolean result = false;
        for(int i=0; i < arrays.length; i++) {
            // The roles are reversed from inArray: it is true when any element occurs inside
            // value, so "abcdef" with {"cd"} gives true. An empty-string element matches any
            // value.
            if( value.indexOf(arrays[i]) >= 0 ) result = true;
        }
        return result;
    }

    // ConfigStr 얻어오기
    public static String getConfigStr (Context context, String key) {
        // Re-parses the stored config on every call. If no config is stored, the "" default fails
        // to parse, and the method returns "" just as it does for a missing key.
        String jsonStr = CommonUtil.getLocalDataString(context, "config");
        String result = "";
        try {
            JSONObject dataJson = new JSONObject(jsonStr);
            result = dataJson.getString(key);
        } catch (Exception e) { e.printStackTrace(); }
        return result;
    }
    public static JSONObject getConfigObj (Context context, String key) {
        String jsonStr = CommonUtil.getLocalDataString(context, "config");
        // Returns null when the config is missing, unparseable, or has no object under key, so
        // callers such as writeLog must check for null.
        JSONObject result = null;
        try {
            JSONObject dataJson = new JSONObject(jsonStr);
            result = dataJson.getJSONObject(key);
        } catch (Exception e) { e.printStackTrace(); }
        return result;
    }
    public static JSONArray getConfigArray (Context context, String key) {
        String jsonStr = CommonUtil.getLocalDataString(context, "config");
        JSONArray result = null;
        try {
            JSONObject dataJson = new JSONObject(jsonStr);
            result = dataJson.getJSONArray(key);
        } catch (Exception e) { e.printStackTrace(); }
        return result;
    }
    public static Boolean getConfigBoolean (Context context, String key) {
        // Returns false on any failure, which keeps features off while no config is stored.
        Boolean result = false;
        String jsonStr = CommonUtil.getLocalDataString(context, "config");
        try {
            JSONObject dataJson = new JSONObject(jsonStr);
            result = dataJson.getBoolean(key);
        } catch (Exception e) { e.printStackTrace(); }
        return result;
    }

    public static String[] getJsonToArray (JSONArray data) throws JSONException {
        // A null array gives null, not an empty String array. Exceptions from data.getString
        // propagate to the caller.
        final int count = data == null ? 0 : data.length();
        String []decoded = null;
        if( data != null ) {
            decoded = new String[count];
            for (int i = 0; i < count; ++i) {
                decoded[i] = data.getString(i);
            }
        }
        return decoded;
    }

    // 드로어블 컬러 변경
    public static Drawable setTint (Drawable drawable, int color) {
        // Tinting is applied to the wrapped drawable, so callers must use the returned object
        // rather than the one they passed in.
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrappedDrawable, color);
        return wrappedDrawable;
    }

    // JsonObject 데이터 key 에 String val 설정 후 return
    public static JSONObject setObject (JSONObject returnData, String key, String val) {
        // A null target is replaced by a new object so calls can be chained:
        // setObject(setObject(null, "a", "x"), "b", true) yields {"a":"x","b":true}. A null val
        // removes the key.
        if( returnData == null ) returnData = new JSONObject();
        try {
            returnData.put(key, val);
        } catch (Exception e) {}
        return returnData;
    }

    // JsonObject 데이터 key 에 Boolean val 설정 후 return
    public static JSONObject setObject (JSONObject returnData, String key, Boolean val) {
        if( returnData == null ) returnData = new JSONObject();
        try {
            returnData.put(key, val);
        } catch (Exception e) {}
        return returnData;
    }

    // JsonObject 데이터 key 에 Integer val 설정 후 return
    public static JSONObject setObject (JSONObject returnData, String key, Integer val) {
        if( returnData == null ) returnData = new JSONObject();
        try {
            returnData.put(key, val);
        } catch (Exception e) {}
        return returnData;
    }

    // JsonObject 데이터 key 에 Float val 설정 후 return
    public static JSONObject setObject (JSONObject returnData, String key, Float val) {
        if( returnData == null ) returnData = new JSONObject();
        try {
            // JSONObject rejects NaN and infinite numbers; that exception is swallowed, and the
            // key is left unset.
            returnData.put(key, val);
        } catch (Exception e) {}
        return returnData;
    }

    // 디버그 로그 기록
    public static void writeLog (Context context, String tag, String str) {
        // Wraps the plain message as {"str": str} and goes through the JSON overload.
        JSONObject data = new JSONObject();
        try {
            data.put("str", str);
        } catch(Exception e) { e.printStackTrace(); }
        writeLog(context, tag, data);
    }
    // 디버그 로그 기록
    public static void writeLog (Context context, String tag, JSONObject data) {
        // Posting happens only when the config has a "debug" object such as
        // {"write_flag":true,"write_log_url":"..."}. If either key is missing or of the wrong
        // type, the caught exception leaves the defaults in place, and nothing is sent.
        JSONObject config = getConfigObj(context, "debug");
        if( config == null ) return;
        Boolean write_flag = false;
        String write_log_url = "";
        try {
            write_flag = config.getBoolean("write_flag");
            write_log_url = config.getString("write_log_url");
        } catch(Exception e){}

        if( write_flag && write_log_url.length() > 0  ) {
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("tag", tag);
                // The payload carries the getDeviceInfo JSON (device type, normalized version and
                // push token) under "userAgent".
                jsonData.put("userAgent", getDeviceInfo());
                jsonData.put("data", data);
            } catch (Exception e) { e.printStackTrace(); }
            // The server's reply is only written to the "javaraLog" log tag; nothing is reported
            // back to the caller.
            RequestHttp b = new RequestHttp();
            b.request(write_log_url, jsonData, new RequestHttp.Callback() {
                @Override
                public void responseHttp(String response) {
                    Log.d("javaraLog", "## writeLog ## responseHttp");
                    Log.d("javaraLog", response);
                }
            });
        }
    }

    // URL 에서 도메인명 추출 (www. 제거)
    public static String getDomainName(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String domain = uri.getHost();
        return domain == null ? "" : domain.startsWith("www.") ? domain.substring(4) : domain;
    }

}
