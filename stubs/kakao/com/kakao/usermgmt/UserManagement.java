// Stand-in for the Kakao SDK (a sign-in service that is not served): the signed-in user's profile.
package com.kakao.usermgmt;

import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;

import java.util.List;

public class UserManagement {
    private static final UserManagement instance = new UserManagement();

    public static UserManagement getInstance() {
        return instance;
    }

    public void me(List<String> keys, MeV2ResponseCallback callback) {
        Session session = Session.getCurrentSession();
        if (session.isOpened()) callback.onSuccess(session.getAccount());
        else callback.onSessionClosed(new ErrorResult("session closed"));
    }

    public void requestLogout(Object callback) {
        Session.getCurrentSession().close();
    }
}
