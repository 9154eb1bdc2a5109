/*
 * Covers the push service, the SMS receiver and the page's file chooser, each of which feeds
 * WebViewActivity. Push tests run MyFirebaseMessagingService on a built RemoteMessage and take the
 * intent it starts. They hand that intent to the activity through onNewIntent, as the system
 * delivers one to a running activity. The SMS test builds a raw PDU intent for SMSReceiver and
 * passes on the intent it starts in the same way. The upload test answers the chooser through
 * receiveResult and reads what the page's ValueCallback gets. MediaStoreScan is registered under
 * the media store authority so the file path of a camera shot can be read back.
 */
package com.obdetra.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;

import com.google.firebase.messaging.RemoteMessage;
import com.obdetra.common.CommonUtil;
import com.obdetra.common.SMSReceiver;
import com.obdetra.common.firebase.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

/** J12 push, J13 SMS auth number, J14 file upload. */
@RunWith(RobolectricTestRunner.class)
public class PushSmsUploadTest extends AppHarness {
    /**
     * The default notification has a title, a body and an image address on the harness host.
     */
    private static MyFirebaseMessagingService push(String page, int badge) {
        return push(page, badge, new RemoteMessage.Notification("새 소식", "이벤트가 시작되었습니다", Uri.parse(HOST + "splash.png")));
    }

    private static MyFirebaseMessagingService push(String page, int badge, RemoteMessage.Notification notification) {
        // A fresh service handles each push. Its data holds one key, payload, whose JSON carries
        // the target url and the badge count.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        String payload = "{\"url\":\"" + HOST + page + "\",\"badge\":" + badge + "}";
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("payload", payload), notification));
        return service;
    }

    @Test
    public void pushShowsTheBadgeAndANotificationWhoseTapOpensItsUrl() throws Exception {
        WebViewActivity activity = startWebView(new Intent());
        MyFirebaseMessagingService service = push("event.html", 3);
        // The service starts the activity with the foreground handler type. It also posts
        // notification 333 with the title, the text and a picture fetched from the image address.
        Intent received = shadowOf(service).getNextStartedActivity();
        assertEquals("foregroundReceive", received.getStringExtra("handlerType"));
        Notification shown = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(333);
        assertEquals("va-beauty", shown.getChannelId());
        assertEquals("새 소식", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("이벤트가 시작되었습니다", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shown.extras.getParcelable(Notification.EXTRA_PICTURE));

        // A positive badge count shows the badge view, and a push with 0 hides it.
        activity.onNewIntent(received);
        assertEquals(View.VISIBLE, activity.badgeView.getVisibility());
        activity.onNewIntent(shadowOf(push("push.html", 0)).getNextStartedActivity());
        assertEquals(View.GONE, activity.badgeView.getVisibility());

        // the tap on the replaced notification carries the second push
        activity.onNewIntent(shadowOf(shown.contentIntent).getSavedIntent());
        // The second push replaced notification 333, so a tap on it opens push.html and stores
        // that address as redirectUrl.
        assertEquals(HOST + "push.html", loadedUrl(activity.mWebview));
        assertEquals(HOST + "push.html", CommonUtil.getLocalDataString(context(), "redirectUrl"));

        // a push with data alone reaches the page with no notification; an image that is none leaves the picture out
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing everything first means a missing notification 333 proves the data-only push
        // showed none.
        notifications.cancelAll();
        activity.onNewIntent(shadowOf(push("push.html", 2, null)).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.badgeView.getVisibility());
        assertNull(shadowOf(notifications).getNotification(333));
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device's decoder, which gives no bitmap for other data
        // config.json holds no image data, so with invalid data rejected the decoder gives no
        // bitmap. The picture extra is then left out.
        push("push.html", 2, new RemoteMessage.Notification("새 소식", "본문", Uri.parse(HOST + "config.json")));
        assertNull(shadowOf(notifications).getNotification(333).extras.getParcelable(Notification.EXTRA_PICTURE));
        // one with no payload, as a push from the console, is still shown
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.emptyMap(), new RemoteMessage.Notification("공지", "본문", null)));
        // With no payload, the notification alone supplies what is shown.
        assertEquals("공지", shadowOf(notifications).getNotification(333).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pushTappedWhileClosedOpensItsUrlAndANewTokenPostsTheDeviceInfoAgain() throws Exception {
        saveConfig();
        Intent tapped = new Intent().putExtra("payload", "{\"url\":\"" + HOST + "event.html\"}");
        // A tap while the app is closed starts Main2ViewActivity with the payload extra. Its first
        // started-for-result intent is skipped; the second starts the web view with the url.
        Activity main = Robolectric.buildActivity(Main2ViewActivity.class, tapped).setup().get();
        shadowOf(main).getNextStartedActivityForResult();
        WebViewActivity activity = startWebView(shadowOf(main).getNextStartedActivityForResult().intent);
        assertEquals(HOST + "event.html", loadedUrl(activity.mWebview));

        backend.requests.clear();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The intent started for a new token, once handed to the activity, sends the device info
        // to launched.json with the current push token.
        service.onNewToken("new-token");
        activity.onNewIntent(shadowOf(service).getNextStartedActivity());
        assertEquals(CommonUtil.getPushToken(), waitForRequest("/launched.json").fields.get("deviceToken"));
    }

    /** An SMS as the network delivers it: a 3GPP SMS-DELIVER PDU with its text in UCS-2. */
    private static Intent sms(String sender, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0x00, 0x04, (byte) sender.length(), (byte) 0x81});
        // Digits are packed two per byte with each pair swapped, and an odd count is padded with
        // F. For example, "07012345678" becomes "07012345678F" and writes 0x70, then 0x10, and so
        // on.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        pdu.write(new byte[]{0x00, 0x08, 0x62, 0x21, (byte) 0x81, 0x21, 0x00, 0x00, 0x00});
        // The length byte counts bytes of the UTF-16BE body, and write keeps only its low eight
        // bits. A text of up to 127 UTF-16 units therefore fits.
        byte[] body = text.getBytes("UTF-16BE");
        pdu.write(body.length);
        pdu.write(body);
        Bundle extras = new Bundle();
        // The intent carries the PDUs under the pdus extra.
        extras.putSerializable("pdus", new Object[]{pdu.toByteArray()});
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtras(extras);
    }

    @Test
    public void smsAuthNumberFromTheServiceNumberReachesThePage() throws Exception {
        WebViewActivity activity = startWebView(new Intent());
        // From the service number, the six-digit number in brackets reaches the page through
        // setAuthNumber. The call is wrapped in try/catch, so a page without that function raises
        // no error.
        new SMSReceiver().onReceive(context(), sms("07012345678", "[쇼핑몰] 인증번호 [482913]를 입력해 주세요"));
        activity.onNewIntent(shadowOf(activity.getApplication()).getNextStartedActivity());
        assertEquals("try { setAuthNumber(\"482913\"); } catch(e) {};", shadowOf(activity.mWebview).getLastEvaluatedJavascript());

        // Neither another sender nor a four-digit number starts anything.
        new SMSReceiver().onReceive(context(), sms("01099998888", "인증번호 [482913]"));
        new SMSReceiver().onReceive(context(), sms("07012345678", "인증번호 [4829]"));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void fileChooserHandsThePickedImagesToThePageOrNullWhenCancelled() throws Exception {
        WebViewActivity activity = startWebView(new Intent());
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> picked[0] = uris;
        Uri one = Uri.parse("content://media/external/images/media/1"), two = Uri.parse("content://media/external/images/media/2");

        shadowOf(activity.mWebview).getWebChromeClient().onShowFileChooser(activity.mWebview, callback, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        assertEquals("image/*", chooser.intent.getType());
        assertEquals(WebViewActivity.REQUEST_CODE_FILE_UPLOAD, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[]{one}, picked[0]);

        shadowOf(activity.mWebview).getWebChromeClient().onShowFileChooser(activity.mWebview, callback, null);
        // Several picks arrive as ClipData and are handed over in item order.
        Intent several = new Intent();
        several.setClipData(new ClipData("images", new String[]{"image/*"}, new ClipData.Item(one)));
        several.getClipData().addItem(new ClipData.Item(two));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{one, two}, picked[0]);

        shadowOf(activity.mWebview).getWebChromeClient().onShowFileChooser(activity.mWebview, callback, null);
        // A cancelled chooser hands the callback null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);

        // with a camera, the chooser offers it beside the gallery, and a shot comes back as its file
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Shoot";
        // Once something resolves IMAGE_CAPTURE, the chooser includes the camera. The pictures
        // directory and the provider must exist before the shot file is created and its content
        // address is asked for.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Robolectric.setupContentProvider(MediaStoreScan.class, MediaStore.AUTHORITY);
        shadowOf(activity.mWebview).getWebChromeClient().onShowFileChooser(activity.mWebview, callback, null);
        Intent withCamera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, withCamera.getAction());
        Intent shoot = (Intent) withCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
        // A camera result brings no data intent. The activity answers with the file it created, as
        // a file: Uri of the path the provider was given.
        shadowOf(activity).receiveResult(withCamera, Activity.RESULT_OK, null);
        assertEquals(Uri.parse("file:" + MediaStoreScan.scanned), picked[0][0]);
    }

    /** The device's media store, which the system asks for a content address of the file handed to the camera. */
    public static class MediaStoreScan extends ContentProvider {
        /**
         * Static, so the test can read the path through the instance Robolectric created.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            scanned = path;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/3"));
            return out;
        }

        /**
         * The other provider methods do nothing and return null or 0.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }
}
