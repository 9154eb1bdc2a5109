// Stand-in for the Kakao SDK (a sign-in service that is not served): a failed login.
package com.kakao.util.exception;

public class KakaoException extends RuntimeException {
    public KakaoException(String message) {
        super(message);
    }
}
