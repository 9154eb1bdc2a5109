/*
 * Handles window-level web view events for WebViewActivity: popup windows, JavaScript alert and
 * confirm dialogs, camera, microphone and location permission requests, file choosers, console
 * logging and the progress bar. Permissions are granted only to origins under the domain of the
 * app's host URL, as checked by isHostOrigin. A file request stores the WebView's callback in
 * mFilePathCallback or mUploadMessage, then starts a picker with REQUEST_CODE_FILE_UPLOAD. The
 * activity must pass that result to fileUploadResult, which delivers the URIs and clears the
 * callback, or call reset to cancel it. mCameraPhotoPath links imageChooser to
 * getFileUploadResultUri, which falls back to the camera file when the picker returns no data.
 */
package com.obdetra.common;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdetra.main.WebViewActivity;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WebChromeBrowserClient extends WebChromeClient {
    public static final int ANDROID_NOUGAT = Build.VERSION_CODES.N;
    /**
     * Shares the activity's request code so the activity can recognise the upload result and route
     * it back to fileUploadResult.
     */
    private static final int REQUEST_CODE_FILE_UPLOAD = WebViewActivity.REQUEST_CODE_FILE_UPLOAD;
    private static final int REQUEST_FINE_LOCATION = 1;
    private static final String TYPE_IMAGE = "image/*";

    /**
     * At most one pending callback of each kind is held. The single-URI one serves the legacy
     * openFileChooser overloads, and the array one serves onShowFileChooser.
     */
    public ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> mFilePathCallback;
    /**
     * "file:" plus the absolute path of the last camera file created. fileUploadResult does not
     * reset it, so it holds the most recent camera path.
     */
    public String mCameraPhotoPath;
    public Uri mImageUri;

    private GeolocationPermissions.Callback mGeolocationCallback;
    private String mGeolocationOrigin;


    WebViewActivity activity;

    public WebChromeBrowserClient(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCloseWindow(WebView window) {
        Log.d("javara", "onCloseWindow");

        super.onCloseWindow(window);

        // Closing any window through script finishes the whole activity, not only the closed view.
        activity.finish();
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Grants every requested resource to host origins and denies the whole request
            // otherwise.
            if (isHostOrigin(request.getOrigin().toString())) request.grant(request.getResources());
            else request.deny();
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        Log.e("javara_console", cm.message() + "\n" + cm.messageLevel() + "\n" + cm.sourceId());
        return super.onConsoleMessage(cm);
    }


    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);
        // The last argument, false, means the decision is not retained, so the page is asked again
        // on each request.
        callback.invoke(origin, isHostOrigin(origin), false);
    }

    // 앱의 사이트(host_url 의 도메인과 그 하위 도메인)에만 카메라, 마이크, 위치를 허용한다
    private boolean isHostOrigin(String origin) {
        try {
            String host = CommonUtil.getDomainName(origin);
            String hostDomain = CommonUtil.getDomainName(CommonUtil.getHostUrl(activity));
            // The domain must be non-empty, and the origin's host must equal it or end with "."
            // plus it. Example with host domain "a.com": "m.a.com" passes, "a.com" passes,
            // "evila.com" fails because the dot is required.
            return !hostDomain.isEmpty() && (host.equals(hostDomain) || host.endsWith("." + hostDomain));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the fine-location request code is handled, and its first result decides the stored
        // geolocation callback.
        if (requestCode == REQUEST_FINE_LOCATION) {
            boolean approved = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (mGeolocationCallback != null) {
                mGeolocationCallback.invoke(mGeolocationOrigin, approved, false);
            }
        }
    }

    @Override
    public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The popup view is added as a child of the opener and handed back through the transport.
        // sendToTarget completes the window creation that the page requested.
        final WebView newWebView = new WebView(activity);
        view.addView(newWebView);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        // The popup never loads pages itself: URLs found by CommonUtil.inArray in
        // "allow_popup_url" become a popup through webViewUtil.createPopup, and all others load in
        // the main web view. Returning true stops the load in the popup view.
        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView popupWebView, String url) {
                JSONObject webviewLoadingCheckObj = CommonUtil.getConfigObj(activity, "webview_loading_check");
                String[] allow_popup_urls = null;
                try {
                    allow_popup_urls = CommonUtil.getJsonToArray(webviewLoadingCheckObj.getJSONArray("allow_popup_url"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(CommonUtil.inArray(url, allow_popup_urls)){
                    activity.webViewUtil.createPopup(url);

                }else{
                    activity.mWebview.loadUrl(url);
                }

                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // A native dialog replaces the page's alert. Being non-cancelable with a single OK button,
        // confirm is its only way out, so the script stays blocked until OK.
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // OK maps to confirm (true in the page) and Cancel to cancel (false). Back cannot dismiss
        // the dialog, so one of the two always runs.
        new AlertDialog.Builder(activity)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                .setCancelable(false)
                .create()
                .show();
        return true;
    }

    /**
     * The one-argument overload opens the picker directly and allows several images. The others
     * store the callback and go through imageChooser.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        Log.d("javara", "openFileChooser : < 3.0");
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(TYPE_IMAGE);
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(i, REQUEST_CODE_FILE_UPLOAD);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        Log.d("javara", "openFileChooser : <= 3.0 & < 4.1");
        openFileChooser(uploadMsg, acceptType, "");
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        Log.d("javara", "openFileChooser : <= 4.1 & < 5.0");
        Log.d(getClass().getName(), "openFileChooser : "+acceptType + "/" + capture);
        mUploadMessage = uploadMsg;

        imageChooser();
    }

    // 5.0+
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        Log.d("javara", "openFileChooser : 5.0+");
        System.out.println("WebViewActivity A>5, OS Version : " + Build.VERSION.SDK_INT + "\t onSFC(WV,VCUB,FCP), n=3");

        // Make sure there is no existing message
        if (mFilePathCallback != null) {
            // Delivering null ends the earlier request as cancelled, so the WebView is not left
            // waiting on a callback that is about to be replaced.
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;

        imageChooser();

        // Returning true means this client now owns filePathCallback and must call it once, which
        // fileUploadResult or reset does.
        return true;
    }

    private void imageChooser() {
        Log.d("javara", "## imageChooser");

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= ANDROID_NOUGAT) {
            // On API 24 and above this fixed output URI is set first. It is replaced by the temp
            // file's URI below when createImageFile succeeds.
            mImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "aa.jpg"));
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        }
        Intent[] intentArray = new Intent[0];
        // 카메라가 있는 경우에만 이미지를 얻기 위한 카메라 인텐트를 생성한다.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();     // 이미지가 저장될 파일 객체를 생성하고
            } catch (IOException ex) {
                Log.e("javara", "Unable to create Image File", ex);
            }

            if (photoFile != null) {      // 파일 객체가 정상적으로 생성 되었다면
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                intentArray = new Intent[]{takePictureIntent};
            }
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType(TYPE_IMAGE);

        // 카메라가 있으면 갤러리와 카메라 중에서 고르게 한다
        Intent chooserIntent = Intent.createChooser(contentSelectionIntent, null);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        // With a usable camera intent the user chooses between it and the gallery picker. Without
        // one, the gallery picker starts directly.
        activity.startActivityForResult(intentArray.length > 0 ? chooserIntent : contentSelectionIntent, REQUEST_CODE_FILE_UPLOAD);
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        Log.d("javara", "ttttt");
        // The prefix encodes the current time as yyyyMMdd_HHmmss. createTempFile then appends its
        // own generated digits and ".jpg", so two photos in the same second get distinct names.
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Log.d("javara", "storageDir + " + storageDir);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        Log.d("javara", imageFile.getAbsolutePath());
        return imageFile;
    }

    /**
     * The platform level decides which callback is used. If none is pending, the result goes to
     * the activity's onActivityResult instead. resultCode is not consulted, so a result without
     * data yields the camera path when one is set.
     */
    public void fileUploadResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mUploadMessage == null) {
                activity.onActivityResult(requestCode, resultCode, data);
                return;
            }

            Uri uri = getFileUploadResultUri(data);

            Log.d(getClass().getName(), "openFileChooser : "+uri);
            mUploadMessage.onReceiveValue(uri);
            mUploadMessage = null;

        } else {
            if (mFilePathCallback == null) {
                activity.onActivityResult(requestCode, resultCode, data);
                return;
            }
            //helper : android 5.0 이상 : callback 메시지를 받아주는 것이다
            try {
                // A null data makes getClipData throw NullPointerException, and the catch below
                // then delivers getFileUploadResultUri(null), which is the camera path or null.
                ClipData clipData = data.getClipData();
                // 선택된 한 개 파일의 경우는 getClipData()에 반환값이 없고(null), 다른 앱에서 선택한 여러 개의 파일 목록을 반환 할 때는  getClipData()에 값이 있다.
                if (clipData != null) {
                    int clipItemCount = clipData.getItemCount();
                    Uri[] results = new Uri[clipItemCount];

                    // Two or more clip items are delivered as they are. A single item takes the
                    // same path as no clip data, reading the data string instead of the clip item.
                    if (clipItemCount > 1) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            results[i] = clipData.getItemAt(i).getUri();
                        }

                        mFilePathCallback.onReceiveValue(results);
                    } else {
                        mFilePathCallback.onReceiveValue(new Uri[]{getFileUploadResultUri(data)});
                    }
                } else {
                    mFilePathCallback.onReceiveValue(new Uri[]{getFileUploadResultUri(data)});
                }
            } catch (Exception e) {
                mFilePathCallback.onReceiveValue(new Uri[]{getFileUploadResultUri(data)});
            }

            // Clearing the callback marks the request finished, so a later result with no pending
            // callback goes to the activity.
            mImageUri = null;
            mFilePathCallback = null;

        }
    }

    public Uri getFileUploadResultUri(Intent data){
        Uri uri = null;
        // Empty or absent data means the camera produced the image, so the stored camera path is
        // used. It stays null if no camera file was created.
        if (data == null || TextUtils.isEmpty(data.getDataString())) {
            if (mCameraPhotoPath != null) {
                uri = Uri.parse(mCameraPhotoPath);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                uri = Uri.parse(data.getDataString());
            }else{
                // Below API 21 the content URI is turned into a file path by RealPathUtil and
                // prefixed with "file:".
                uri = Uri.parse("file:" + RealPathUtil.getRealPath(activity, data.getData()));
            }
        }
        return uri;
    }

    /**
     * Cancels both kinds of pending request with null before clearing them, so the WebView is not
     * left waiting.
     */
    public void reset(){
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
        }
        mFilePathCallback = null;
        mUploadMessage = null;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // The WebView reports progress from 0 to 100, and it is passed unchanged to the activity's
        // progress bar.
        activity.progressBar.setProgress(newProgress);
    }
}
