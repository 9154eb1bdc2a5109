// Stand-in for the Kakao SDK (a sign-in service that is not served). open() stands for the
// login screen: later on the main looper it signs in the account that the user typed there
// (typeLogin, given by the start or a test), with a fresh access token, and tells each callback.
package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
    private static final Session current = new Session();
    private static MeV2Response typedAccount;

    private final List<ISessionCallback> callbacks = new ArrayList<>();
    private boolean pending;
    private String accessToken;
    private MeV2Response account;

    public static Session getCurrentSession() {
        return current;
    }

    // What the user types at the login screen; null: the login is cancelled.
    public static void typeLogin(MeV2Response account) {
        typedAccount = account;
    }

    public void addCallback(ISessionCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(ISessionCallback callback) {
        callbacks.remove(callback);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean checkAndImplicitOpen() {
        return isOpened();
    }

    public void open(AuthType authType, Activity activity) {
        if (pending) return;
        pending = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                pending = false;
                account = typedAccount;
                accessToken = account == null ? null : UUID.randomUUID().toString();
                for (ISessionCallback callback : new ArrayList<>(callbacks)) {
                    if (account != null) callback.onSessionOpened();
                    else callback.onSessionOpenFailed(new KakaoException("login cancelled"));
                }
            }
        });
    }

    public boolean isOpened() {
        return accessToken != null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public MeV2Response getAccount() {
        return account;
    }

    public void close() {
        accessToken = null;
        account = null;
    }
}
