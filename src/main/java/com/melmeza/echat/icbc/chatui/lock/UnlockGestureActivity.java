/*
 * Asks for the stored gesture pattern and, on a match, does what the "action" extra names: opens
 * the main screen, just closes, flips the gesture-lock switch, or opens the screen for creating a
 * new pattern. The pattern listener compares the drawn cells, joined as one string, with the value
 * saved under KeyValueMgr.shoushi_mima. Each miss lowers a retry count shown in red. The fifth
 * miss disables the pattern view and, two seconds later, starts a 30-second countdown that
 * re-enables it. onResume clears the OFF_TIME key that isLocked checks, so the lock does not
 * trigger again until that key is set once more.
 */
package com.melmeza.echat.icbc.chatui.lock;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.DemoHXSDKHelper;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.activity.MainActivity;
import com.melmeza.echat.icbc.chatui.user.IntimitySettingActivity;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.List;

public class UnlockGestureActivity extends BaseActivity {

    private LockPatternView mLockPatternView;
    /**
     * Also decides whether the user's face icon is shown: it is shown only when the title bar is
     * hidden.
     */
    private boolean showTitle; //没数据为TRUE，有数据为FALSE

    public static final String HINTSTR = "HINTSTR";
    public static final String HAVENOTITLE = "HAVENODATA";

    public static final String DISABLE_BACK = "DISABLE_BACK";
    public static final String SHOWMSG="SHOWMSG";

    public static String ACTION_go = "action";
    public static String to_main = "tomain";
    public static String to_rest = "torest";
    public static String to_close = "close";
    public static String close = "hint_close";

    private LinearLayout gesturepwd_root;

    /**
     * Reset to zero only when a lockout countdown finishes.
     */
    private int mFailedPatternAttemptsSinceLastTimeout = 0;
    private TextView mHeadTextView;
    private ImageView gesturepwd_unlock_face;

    private Animation mShakeAnim;
    private CountDownTimer mCountdownTimer = null;
    private Handler mHandler = new Handler();
    private long failAttachmentMS = 0l;

    /**
     * Wipes the drawn pattern; it is posted with a delay after a wrong attempt.
     */
    private Runnable mClearPatternRunnable = new Runnable() {
        public void run() {
            mLockPatternView.clearPattern();
        }
    };

    protected LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {

        public void onPatternStart() {
            // Cancels any pending clear so that a new drawing is not wiped while it is in
            // progress.
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
            patternInProgress();
        }

        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            if (pattern != null) {

                try {
                    String v = KeyValueMgr.getValue(KeyValueMgr.shoushi_mima);
                    // getstr concatenates each Cell's toString in drawing order, so both the cells
                    // and their order must match the stored string; a missing stored value never
                    // matches.
                    if (getstr(pattern).equals(v)) {
                        String action = getIntent().getExtras().getString(
                                ACTION_go);

                        // The action extra is read through getExtras(); anything thrown in this
                        // block is caught below and only printed.
                        if (action.equals(to_main)) {  //如果是去主页
                            Intent intent = new Intent(
                                    UnlockGestureActivity.this,
                                    MainActivity.class);
                            startActivity(intent);
                        } else if (action.equals(close)) {
                            finish();
                        } else if (action.equals(to_close)) { //关闭的话 ，操作之后一般取反!
//							保存状态；
                            String switchs = KeyValueMgr.getValue(KeyValueMgr.switch_shoushi_mima);
                            if (StringUtils.isEmpty(switchs)) {
                                KeyValueMgr.saveValue(KeyValueMgr.switch_shoushi_mima, IntimitySettingActivity.switch_on);
                            } else if (switchs.equals(IntimitySettingActivity.switch_no)) {
                                KeyValueMgr.saveValue(KeyValueMgr.switch_shoushi_mima, IntimitySettingActivity.switch_on);
                            } else {
                                KeyValueMgr.saveValue(KeyValueMgr.switch_shoushi_mima, IntimitySettingActivity.switch_no);
                            }

                        } else if (action.equals(to_rest)) {//重置，
                            Intent intent = new Intent(UnlockGestureActivity.this, CreateGestureActivity.class);
                            intent.putExtra("hintstr", getString(R.string.password_resert_succ));
                            // The key "HAVENODATA" is the same string as HAVENOTITLE, so the
                            // create screen receives the current title setting.
                            intent.putExtra("HAVENODATA", showTitle);
                            startActivity(intent);
                            UnlockGestureActivity.this.overridePendingTransition(0, 0);
                        }
                        // Every matched action ends with a toast and finish, including the to_main
                        // case after MainActivity is started.
                        if(StringUtils.isNotEmpty(getIntent().getStringExtra(SHOWMSG)))
                        {
                            showShortMsg(getIntent().getStringExtra(SHOWMSG));
                        }else
                        {
                            showShortMsg(getResources().getString(R.string.lock_success));
                        }

                        finish();
                    } else {
                        mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                        if (pattern.size() < Const.MIN_LOCK_PATTERN_SIZE) {
                        }
                        // Example with a limit of 5: the first miss leaves retry 4, and the fifth
                        // leaves retry 0, which adds the five_fail toast and starts the lockout.
                        mFailedPatternAttemptsSinceLastTimeout++;
                        int retry = Const.FAILED_ATTEMPTS_BEFORE_TIMEOUT
                                - mFailedPatternAttemptsSinceLastTimeout;
                        if (retry >= 0) {
                            if (retry == 0) {
                                showShortMsg(getResources().getString(R.string.five_fail));
                            }
                            mHeadTextView.setText(getResources().getString(R.string.number_fail) + retry + getResources().getString(R.string.times));
                            mHeadTextView.setTextColor(Color.RED);
                            mHeadTextView.startAnimation(mShakeAnim);
                        }

                        // Once the limit is reached the view stays disabled, and the pattern is
                        // cleared by the lockout runnable, not by the two-second clear.
                        if (mFailedPatternAttemptsSinceLastTimeout >= Const.FAILED_ATTEMPTS_BEFORE_TIMEOUT) {
                            mLockPatternView.setEnabled(false);
                            doSomething();
                        } else {
                            mLockPatternView.postDelayed(mClearPatternRunnable,
                                    2000L);
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        }

        private void patternInProgress() {
        }

        // Builds the comparison key by appending each cell's string form with no separator.
        private String getstr(List<LockPatternView.Cell> list) {
            String cells = "";
            for (int i = 0; i < list.size(); i++) {
                cells += list.get(i).toString();
            }
            return cells;
        }
    };

    /**
     * The app asks for the gesture when it comes back after the screen went off (OFF_TIME, cleared
     * by login and by this screen) while the gesture password is on.
     */
    public static boolean isLocked() {
        return IntimitySettingActivity.switch_on.equals(KeyValueMgr.getValue(KeyValueMgr.switch_shoushi_mima))
                && StringUtils.isNotEmpty(KeyValueMgr.getValue("OFF_TIME")) && DemoHXSDKHelper.getInstance().isLogined();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gesture_unlock);
        setBarTitle(R.string.verify_password);

        // Defaults to true when the extra is absent, which shows the title bar and hides the face
        // icon.
        showTitle = getIntent().getBooleanExtra(HAVENOTITLE, true);
        RelativeLayout rl_title = (RelativeLayout) findViewById(R.id.rl_top_bar);
        rl_title.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        gesturepwd_root = (LinearLayout) findViewById(R.id.gesturepwd_root);
        gesturepwd_unlock_face = (ImageView) findViewById(R.id.gesturepwd_unlock_face);
        if (!showTitle) {
            //显示头像
            gesturepwd_unlock_face.setVisibility(View.VISIBLE);
        } else {
            gesturepwd_unlock_face.setVisibility(View.GONE);
        }
        // The icon is loaded for the logged-in user even when it stays hidden.
        String uri = ImageUtils.getUserIconUrl(EMSessionManager
                .getLoginInfo().getLoginName());
        ImageLoaderParam param = com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam.getIconImageParam();
        ImageLoaderService.getInstance().displayImage(uri,
                gesturepwd_unlock_face, ImageUtils.getUserImageOptions(), param);

        mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_unlock_lockview);
        mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
        mLockPatternView.setTactileFeedbackEnabled(true);

        mHeadTextView = (TextView) findViewById(R.id.gesturepwd_unlock_text);

        String hintStr = getIntent().getStringExtra(HINTSTR);
        mHeadTextView.setText(hintStr);

        mShakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x);

        String v = KeyValueMgr.getValue(KeyValueMgr.shoushi_mima);

        // The forgot-pattern link is wired only when a pattern is stored.
        if (!StringUtils.isEmpty(v)) {
            TextView view = (TextView) findViewById(R.id.gesturepwd_unlock_forget);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forgetting the pattern turns the switch off, erases the stored pattern and
                    // sends the user to login.
                    KeyValueMgr.saveValue(KeyValueMgr.switch_shoushi_mima, IntimitySettingActivity.switch_no);
                    KeyValueMgr.saveValue(KeyValueMgr.shoushi_mima,"");
                    EChatApp.getInstance().gotoLoginActivity(null);
                }
            });
            TextView view1 = (TextView) findViewById(R.id.gesturepwd_unlock_Other);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so it no longer ticks against this destroyed screen.
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
        }
    }

    public boolean onKeyDown(int kCode, KeyEvent kEvent) {
        boolean bDone = false;

        // With DISABLE_BACK set, Back sends the whole task to the background instead of leaving
        // the lock screen.
        if (kCode == KeyEvent.KEYCODE_BACK && getIntent().getBooleanExtra(DISABLE_BACK, false)) {
            moveTaskToBack(false);
        } else {
            bDone = super.onKeyDown(kCode, kEvent);
        }

        return bDone;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing OFF_TIME makes isLocked return false until the key is set again.
        KeyValueMgr.saveValue("OFF_TIME", "");
    }

    @Override
    public void finish() {
        super.finish();
        // Every close of this screen, whether by action, forget or lockout path, skips the exit
        // animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Clears the pattern and runs a lockout countdown; onFinish re-enables the view and resets the
     * failure count.
     */
    Runnable attemptLockout = new Runnable() {
        @Override
        public void run() {
            mLockPatternView.clearPattern();
            // The extra 1 ms makes the first tick report about 30001 ms, so the label starts at
            // 30001 / 1000 - 1 = 29 seconds.
            mCountdownTimer = new CountDownTimer(
                    Const.FAILED_ATTEMPT_TIMEOUT_MS + 1, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // When 1000 to 1999 ms remain the value is 0 and the prompt to enter the
                    // pattern appears; below 1000 ms it is -1 and only the text colour turns gray.
                    int secondsRemaining = (int) (millisUntilFinished / 1000) - 1;
                    if (secondsRemaining >= 0) {
                        mHeadTextView.setText(getResources().getString(R.string.lock) + secondsRemaining + getResources().getString(R.string.second));
                        if (secondsRemaining == 0) {
                            mHeadTextView.setText(getResources().getString(R.string.enter_pass));
                        }
                    } else {
                        mHeadTextView.setTextColor(getResources().getColor(android.R.color.darker_gray));
                    }
                }

                @Override
                public void onFinish() {
                    mLockPatternView.setEnabled(true);
                    mFailedPatternAttemptsSinceLastTimeout = 0;
                }
            }.start();
        }
    };

    /**
     * The two-second delay keeps the wrong-pattern display and the red message visible before the
     * lockout clears them.
     */
    public synchronized void doSomething() {
        mHandler.postDelayed(attemptLockout,
                2000L);
    }
}
