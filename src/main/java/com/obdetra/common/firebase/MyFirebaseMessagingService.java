/*
 * Forwards incoming push messages and new tokens to WebViewActivity. For each message, the payload
 * string in the data map is parsed into JSON and its badge is read. WebViewActivity is then
 * launched at once with a foregroundReceive marker. A second intent, marked foregroundClick, is
 * wrapped in a PendingIntent for the notification tap. On Android O and later the notification
 * channel is created, and a notification is posted only when the message has a notification part,
 * optionally with a downloaded big picture.
 */
package com.obdetra.common.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obdetra.common.CommonUtil;
import com.obdetra.main.R;
import com.obdetra.main.WebViewActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("javara", "onMessageReceived : 포어그라운드에서만 실행되어야 함");
        super.onMessageReceived(remoteMessage);

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();

        Log.d("javara", data.toString());
        CommonUtil.writeLog(this, "firebase::sendNotification", data.toString());

        // Starts as an empty object so the later getInt and toString calls still work when the
        // data has no payload key or its string isn't valid JSON; a parse failure is only printed.
        JSONObject payloadObj = new JSONObject();
        try {
            if (data.get("payload") != null) payloadObj = new JSONObject(data.get("payload"));
        }catch(JSONException e){
            e.printStackTrace();
        }
        // Stays 0 unless the payload holds an int badge. getInt throws JSONException for a missing
        // key, which is caught below, so an empty payload yields 0.
        Integer targetBadge = 0;

        try {
            targetBadge = payloadObj.getInt("badge");
        }catch(JSONException e){
            e.printStackTrace();
        }

        // 푸시메시지 받은 루틴 처리용
        Intent receiveIntent = new Intent(this, WebViewActivity.class);
        // NEW_TASK is needed because the activity is started from a service context. SINGLE_TOP
        // lets an instance already on top take the intent through onNewIntent instead of a second
        // copy being created.
        receiveIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        receiveIntent.putExtra("notification", "Y");
        receiveIntent.putExtra("handlerType", "foregroundReceive");
        receiveIntent.putExtra("badge", targetBadge);
        receiveIntent.putExtra("payload", payloadObj.toString());

        //인텐트 실행
        startActivity(receiveIntent);

        // 푸시메시지 클릭했을때 노티영역에 노출됨
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notification", "Y");
        intent.putExtra("handlerType", "foregroundClick");
        intent.putExtra("badge", targetBadge);
        intent.putExtra("payload", payloadObj.toString());

        // Request code 0 with FLAG_UPDATE_CURRENT makes every message reuse one PendingIntent and
        // overwrite its extras, so tapping an older notification delivers the latest payload and
        // badge.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = "va-beauty";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel mChannel = new NotificationChannel(channelId, "V&A뷰티", NotificationManager.IMPORTANCE_DEFAULT);

            mChannel.setDescription("channel description");
            mChannel.enableLights(true);
            mChannel.setLightColor(android.graphics.Color.GREEN);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            mNotificationManager.createNotificationChannel(mChannel);
        }

        // This return comes after the immediate activity launch and the channel setup, so
        // data-only messages still reach WebViewActivity even though nothing is shown.
        if (notification == null) return; // 데이터만 있는 푸시는 알림을 띄우지 않는다

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setColor(getResources().getColor(R.color.color_launcher_bg))
            .setLights(getResources().getColor(R.color.color_launcher_bg), 1000, 300)
            .setContentTitle(notification.getTitle())
            .setContentText(notification.getBody())
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent);

        // The image is downloaded synchronously within this callback. A bad URL, a failed
        // connection or undecodable data all end in the IOException catch, and the notification is
        // then posted without the big picture.
        if (notification.getImageUrl() != null) {
            try {
                URL url = new URL(notification.getImageUrl().toString());
                Log.d("javara", "url : " + url);
                InputStream in = url.openConnection().getInputStream();
                Bitmap bigPicture = BitmapFactory.decodeStream(in);   // 큰 이미지.
                in.close();
                if (bigPicture == null) throw new IOException("not an image : " + url);
                Log.d("javara", bigPicture.toString());
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture).bigLargeIcon(bigPicture)).build();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed notification ID makes each new notification replace the previous one instead
        // of stacking.
        notificationManager.notify(333 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String s) {
        Log.d("javara", "Refreshed token: " + s);

        // 새 토큰 전달용
        Intent intent = new Intent(this, WebViewActivity.class);
        // NEW_TASK is needed from a service context. CLEAR_TOP with SINGLE_TOP brings an existing
        // instance forward and delivers the token through onNewIntent rather than creating another
        // instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("onNewToken", s);

        //인텐트 실행
        startActivity(intent);
    }
}
