/*
 * Handles the Kakao login session by fetching the user's nickname, profile image and email once a
 * session opens. It packs those values, along with the push token and the session access token,
 * into JSON. That JSON is posted, form-encoded, to a callback URL held in local data and loaded in
 * the owning activity's web view. The activity passed in must be a WebViewActivity for that final
 * post to work.
 */
package com.obdetra.common;

import android.app.Activity;
import android.util.Log;

import com.obdetra.main.WebViewActivity;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class KakaoSessionCallback implements ISessionCallback {
	Activity activity;

	public KakaoSessionCallback(Activity activity) {
		this.activity = activity;
	}

	// 로그인에 성공한 상태
	@Override
	public void onSessionOpened() {

		Log.d("javara", "#SV 세션 오픈됨2");

		KakaoRequestMe();
	}

	// 로그인에 실패한 상태
	@Override
	public void onSessionOpenFailed(KakaoException exception) {

		Log.d("javara", "#SV onSessionOpenFailed");
	}

	// 유저의 정보를 받아오는 함수
	public void KakaoRequestMe() {

		List<String> keys = new ArrayList<>();
		keys.add("properties.nickname");
		keys.add("properties.profile_image");
		keys.add("kakao_account.email");

		// Only the three listed property keys are requested; a failure is just logged and a closed
		// session is ignored, so no post happens in either case.
		UserManagement.getInstance().me(keys, new MeV2ResponseCallback() {
			@Override
			public void onFailure(ErrorResult errorResult) {
				Logger.d("failed to get user info. msg=" + errorResult);
			}

			@Override
			public void onSessionClosed(ErrorResult errorResult) {
			}

			@Override
			public void onSuccess(MeV2Response result) {

				Log.d("javara", "#SV 닉네임 " + result.getNickname());

				JSONObject params = new JSONObject();
				// An exception while filling params stops at that field, and the fields put before
				// it are still sent.
				try {
					params.put("device_type", "android");
					params.put("device_token", CommonUtil.getPushToken());
					params.put("ptype", "kakao");
					params.put("kakao_id", result.getId());
					params.put("profile_image", result.getProfileImagePath());
					params.put("name", result.getNickname());
					params.put("email",result.getKakaoAccount().getEmail());
					params.put("kakao_token", Session.getCurrentSession().getAccessToken());
				} catch (Exception e) {
				}
				String url = CommonUtil.getLocalDataString(activity, "kakaoCallbackUrl");
				// Posts only when a callback URL is stored; the body is a single field, jsonbody,
				// holding the URL-encoded JSON text.
				if (url.length() > 0) {
					String postData = "jsonbody=" + URLEncoder.encode(params.toString());
					Log.d("javara", "kakao signin post : " + url);
					((WebViewActivity) activity).mWebview.postUrl(url, postData.getBytes());
				}
			}
		});
	}
}
