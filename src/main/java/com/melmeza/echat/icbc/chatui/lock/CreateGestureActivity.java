package com.melmeza.echat.icbc.chatui.lock;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.user.IntimitySettingActivity;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.List;

/**
 * Sets a new gesture: it is drawn twice, and when both drawings match it is stored under
 * KeyValueMgr.shoushi_mima (the cells' toString joined in drawing order, as UnlockGestureActivity
 * compares it) and the gesture switch is turned on.
 */
public class CreateGestureActivity extends BaseActivity {

    private LockPatternView mLockPatternView;
    private TextView mHeadTextView;
    private TextView mResetView;
    private Animation mShakeAnim;

    /**
     * The first drawing, waiting for its confirmation; null while the first one is drawn.
     */
    private String mFirstPattern = null;

    /**
     * Posted by showError; start and clear remove it so a delayed clear cannot wipe a drawing in
     * progress.
     */
    private Runnable mClearPatternRunnable = new Runnable() {
        public void run() {
            mLockPatternView.clearPattern();
        }
    };

    protected LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {

        public void onPatternStart() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        }

        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            if (pattern == null) {
                return;
            }
            if (mFirstPattern == null) {
                // The length is checked only on the first drawing; a confirmation must match it,
                // so it has the same length anyway.
                if (pattern.size() < Const.MIN_LOCK_PATTERN_SIZE) {
                    showError(getString(R.string.gesture_too_short, Const.MIN_LOCK_PATTERN_SIZE));
                    return;
                }
                mFirstPattern = getstr(pattern);
                showHint(getString(R.string.gesture_draw_again));
                mResetView.setVisibility(View.VISIBLE);
                // Cleared right away without the error mode, ready for the confirming drawing.
                mLockPatternView.clearPattern();
            } else if (mFirstPattern.equals(getstr(pattern))) {
                // The pattern is stored before the switch is turned on, so the switch never goes
                // on without a saved gesture.
                KeyValueMgr.saveValue(KeyValueMgr.shoushi_mima, mFirstPattern);
                KeyValueMgr.saveValue(KeyValueMgr.switch_shoushi_mima, IntimitySettingActivity.switch_on);
                // A non-empty hintstr extra replaces the default success message.
                String hintstr = getIntent().getStringExtra("hintstr");
                if (StringUtils.isNotEmpty(hintstr)) {
                    showShortMsg(hintstr);
                } else {
                    showShortMsg(getString(R.string.gesture_set_success));
                }
                finish();
            } else {
                // mFirstPattern is kept, so the user can redraw the confirmation or use reset to
                // start over.
                showError(getString(R.string.gesture_not_match));
            }
        }

        private String getstr(List<LockPatternView.Cell> list) {
            String cells = "";
            for (int i = 0; i < list.size(); i++) {
                cells += list.get(i).toString();
            }
            return cells;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView; requesting a window feature after the content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gesture_create);
        setBarTitle(R.string.gesture_create_title);

        // Defaults to true: the title bar shows unless the caller passes HAVENODATA as false.
        boolean showTitle = getIntent().getBooleanExtra("HAVENODATA", true);
        RelativeLayout rl_title = (RelativeLayout) findViewById(R.id.rl_top_bar);
        rl_title.setVisibility(showTitle ? View.VISIBLE : View.GONE);

        mHeadTextView = (TextView) findViewById(R.id.gesturepwd_create_text);
        mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_create_lockview);
        mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
        mLockPatternView.setTactileFeedbackEnabled(true);
        mShakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x);

        mResetView = (TextView) findViewById(R.id.gesturepwd_create_reset);
        mResetView.setVisibility(View.INVISIBLE);
        mResetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 重新绘制第一遍
                mFirstPattern = null;
                // A pending clear from an earlier error is dropped before the view is reset.
                mLockPatternView.removeCallbacks(mClearPatternRunnable);
                mLockPatternView.clearPattern();
                mResetView.setVisibility(View.INVISIBLE);
                showHint(getString(R.string.gesture_draw));
            }
        });

        showHint(getString(R.string.gesture_draw));
    }

    private void showHint(String text) {
        mHeadTextView.setText(text);
        mHeadTextView.setTextColor(Color.GRAY);
    }

    /**
     * The wrong drawing stays on screen in red for 2 s; starting a new one clears it at once.
     */
    private void showError(String text) {
        mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        mHeadTextView.setText(text);
        mHeadTextView.setTextColor(Color.RED);
        mHeadTextView.startAnimation(mShakeAnim);
        // 2000 ms.
        mLockPatternView.postDelayed(mClearPatternRunnable, 2000L);
    }

    @Override
    public void finish() {
        super.finish();
        // Closes without a transition animation.
        overridePendingTransition(0, 0);
    }
}
