/*
 * Holds shared preference keys, switch values and limits for the login-lock and gesture screens.
 * UnlockGestureActivity reads MIN_LOCK_PATTERN_SIZE, FAILED_ATTEMPTS_BEFORE_TIMEOUT and
 * FAILED_ATTEMPT_TIMEOUT_MS from here.
 */
package com.melmeza.echat.icbc.chatui.lock;

public class Const {
    public static final String USERNAME = "RCU_LOGIN_NAME";

    public static final String state = "RCU_LOGIN_STATE";

    /**
     * Evaluates to 600.
     */
    public static final long __EXPIRED_DATA_MIN = 10 * 60;

    public static final String _AES_ENCRYPTED_KEY = "AES_KEY_PLACEHOLDER";

    public static final int MIN_LOCK_PATTERN_SIZE = 4;


    //gesture
    public static final String  RCU_GESTURE_SWITCH = "RCU_GESTURE_SWITCH";
    /**
     * These values equal GESTURE_SWITCH_ON and GESTURE_SWITCH_OFF below.
     */
    public static final String  STATE_ON = "YES";
    public static final String  STATE_OFF = "NO";

    public static final String  RCU_SIGN_CODE = "RCU_SIGN_CODE";

    public static final String INCORRECT_GESTURE_DATETIME = "INCORRECT_GESTURE_DATETIME";
    /**
     * Lockout length after too many wrong gestures; 30000 ms is 30 seconds of countdown.
     */
    public static final long FAILED_ATTEMPT_TIMEOUT_MS = 30000L;
    public static final int MIN_PATTERN_REGISTER_FAIL = 4;
    /**
     * Wrong gestures allowed since the last lockout before input is disabled.
     */
    public static final int FAILED_ATTEMPTS_BEFORE_TIMEOUT = 5;

    public static final String GESTURE_SWITCH_ON = "YES";
    public static final String GESTURE_SWITCH_OFF = "NO";

    public static final int LOGIN_SECCESS = 0;//登录成功
    public static final int LOGIN_ERROR_ACCOUNT_PASS = 3;//登录失败账号密码错误

}
