// Stand-in for the Kakao SDK (a sign-in service that is not served): told when a login ends.
package com.kakao.auth;

import com.kakao.util.exception.KakaoException;

public interface ISessionCallback {
    void onSessionOpened();

    void onSessionOpenFailed(KakaoException exception);
}
