/*
 * Drives sign-out and Kakao sign-in for a WebViewActivity; the constructor casts to that type, so
 * any other activity fails there. Sign-out clears the stored token, logs out of Kakao and reloads
 * the host page.
 */
package com.obdetra.common;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.obdetra.main.WebViewActivity;
import com.kakao.auth.AuthType;
import com.kakao.auth.Session;
import com.kakao.usermgmt.UserManagement;

public class SignUtil {
	WebViewActivity activity;

	public SignUtil(Activity activity) {
		this.activity = (WebViewActivity) activity;
	}

	public void requestSignout() {

		CommonUtil.setLocalToken(activity, "");
		
		UserManagement.getInstance().requestLogout(null);

		activity.mWebview.loadUrl(CommonUtil.getHostUrl(activity));
	}

	public void requestSigninCheck() {
		Log.d("javara", "requestSignin");
	}

	//카카오 로그인. #SV
	public void requestSigninKakao() {

		Log.d("javara", "#SV requestSigninKakao");

		Session.getCurrentSession().checkAndImplicitOpen();

		// In a popup, the activity returns a kakaoSignin result to its caller and closes, leaving
		// the login to the parent. Otherwise it opens a session without the native app and, if
		// that session is not yet open, opens one that allows every login type.
		if(activity._isPopup)
		{	//팝업일경우.
			Intent intent = new Intent();
			intent.putExtra("kakaoSignin",true);
			activity.setResult(WebViewActivity.REQUEST_KAKAO_SIGNIN,intent);
			activity.finish();
		}
		else
		{
			Session.getCurrentSession().open(AuthType.KAKAO_TALK_EXCLUDE_NATIVE_LOGIN, activity);
			Log.d("javara", "#SV opened : "+Session.getCurrentSession().isOpened());

			if(Session.getCurrentSession().isOpened()) activity.mKakaoCallback.KakaoRequestMe();
			else Session.getCurrentSession().open(AuthType.KAKAO_LOGIN_ALL, activity);
		}

	}
}
