// Stand-in for the Kakao SDK (a sign-in service that is not served): the login kinds the app asks for.
package com.kakao.auth;

public enum AuthType {
    KAKAO_TALK_EXCLUDE_NATIVE_LOGIN,
    KAKAO_LOGIN_ALL
}
