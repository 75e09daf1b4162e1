/*
 * Extends EMContact with the token, login name and last-login time of a session, each stored as a
 * key in the underlying bean through set, getStr and getLong.
 */
package com.melmeza.echat.icbc.services;

import com.melmeza.echat.icbc.services.base.Bean;

public class UserLoginInfo extends EMContact {
    public static String TOKEN = "USER_TOKEN";

    public static String LOGIN_NAME = "LOGIN_NAME";

    /**
     * The bean key stored here is "LAST_LOGIN_NAME", so code that reads the bean directly must use
     * that string.
     */
    public static String LAST_LOGIN_TIME = "LAST_LOGIN_NAME";

    public UserLoginInfo() {
        super();
    }

    public UserLoginInfo(Bean bean) {
        super(bean);
    }

    public void setToken(String userToken) {
        set(TOKEN, userToken);
    }

    public void setLoginName(String userLoginName) {
        set(LOGIN_NAME, userLoginName);
    }

    public void setLastLoginTime(long lastLoginTime) { set(LAST_LOGIN_TIME, lastLoginTime);}

    public String getToken() {
        return getStr(TOKEN);
    }

    public String getLoginName() {
        return getStr(LOGIN_NAME);
    }

    public long getLastLoginTime() {
        return getLong(LAST_LOGIN_TIME);
    }

}
