// Stand-in for the Kakao SDK (a sign-in service that is not served): its log.
package com.kakao.util.helper.log;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("kakao", message);
    }
}
