/*
 * Settings screen with two switches: whether friend requests need verification, and the gesture
 * password. Each switch is shown as a pair of open/close icons, and its state is whichever icon is
 * visible. The verification switch is read from the local KeyValueMgr cache or, if that is empty,
 * from the CC_ORG_USER_SETTING service. A tap sends the new value back with up(), which caches it
 * on success. The gesture switch only opens the gesture unlock or create screens, and onResume
 * redraws it from the stored switch value when the user returns.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.lock.CreateGestureActivity;
import com.melmeza.echat.icbc.chatui.lock.UnlockGestureActivity;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.StringUtils;

public class IntimitySettingActivity extends BaseActivity {

    /**
     * Rows that take the taps, each paired with the icons below that show its state.
     */
    private RelativeLayout need_invity, Gestures_password, reset_ges;
    private String TAG = "IntimitySettingActivity";
    private ImageView need_invity_openicon, need_invity_closeicon, Gestures_password_openicon, Gestures_password_closeicon;
    /**
     * Value sent when a tap turns the open icon off; a stored "2" shows the close icon.
     */
    private String open = "2";//开
    /**
     * Value sent when a tap turns the open icon on; a stored "1" shows the open icon, as
     * getsetting checks.
     */
    private String close = "1";//关
    /**
     * Last known gesture switch value; it starts at "0" (off) and is replaced only by a non-empty
     * stored value.
     */
    private String shoushi = "0";
    public static String switch_on = "1";
    public static String switch_no = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_intimity_setting);
        setBarTitle(R.string.intimity);
        need_invity = (RelativeLayout) findViewById(R.id.need_invity);
        need_invity_openicon = (ImageView) findViewById(R.id.need_invity_openicon);
        need_invity_closeicon = (ImageView) findViewById(R.id.need_invity_closeicon);
        need_invity.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The visible icon is the current state, so the tap flips both icons and sends the
                // matching value before the server has confirmed it.
                if (need_invity_openicon.getVisibility() == View.VISIBLE) {
                    need_invity_openicon.setVisibility(View.INVISIBLE);
                    need_invity_closeicon.setVisibility(View.VISIBLE);
                    up(open);
                } else {
                    need_invity_openicon.setVisibility(View.VISIBLE);
                    need_invity_closeicon.setVisibility(View.INVISIBLE);
                    up(close);
                }
            }
        });
        Gestures_password = (RelativeLayout) findViewById(R.id.Gestures_password);
        Gestures_password_openicon = (ImageView) findViewById(R.id.Gestures_password_openicon);
        Gestures_password_closeicon = (ImageView) findViewById(R.id.Gestures_password_closeicon);
        reset_ges = (RelativeLayout) findViewById(R.id.reset_ges);
        // Shows the reset row early when the stored gesture switch is "1"; getsetting and onResume
        // then set both the row and the icons.
        String switchs = KeyValueMgr.getValue(KeyValueMgr.switch_shoushi_mima);
        if (StringUtils.isNotEmpty(switchs) && switchs.equals("1")) {
            reset_ges.setVisibility(View.VISIBLE);
        }
        reset_ges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IntimitySettingActivity.this, UnlockGestureActivity.class);
                Bundle extras = new Bundle();
                // Tells the unlock screen that a verified gesture leads to resetting it.
                extras.putString(UnlockGestureActivity.ACTION_go, UnlockGestureActivity.to_rest);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });
        Gestures_password.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This flip is only visual: onResume redraws these icons from the stored switch
                // when the user comes back.
                if (Gestures_password_openicon.getVisibility() == View.VISIBLE) {
                    Gestures_password_openicon.setVisibility(View.INVISIBLE);
                    Gestures_password_closeicon.setVisibility(View.VISIBLE);
                } else {
                    Gestures_password_openicon.setVisibility(View.VISIBLE);
                    Gestures_password_closeicon.setVisibility(View.INVISIBLE);
                }
                String savedGesture = KeyValueMgr.getValue(KeyValueMgr.shoushi_mima);
                // With a saved gesture the user must first draw it to turn the switch off; with
                // none, a new one is created.
                if (StringUtils.isNotEmpty(savedGesture)) {
                    Bundle extras = new Bundle();
                    extras.putString(UnlockGestureActivity.ACTION_go, UnlockGestureActivity.to_close);
                    Intent intent = new Intent(IntimitySettingActivity.this, UnlockGestureActivity.class);
                    intent.putExtras(extras);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(IntimitySettingActivity.this,
                            CreateGestureActivity.class));
                }
            }
        });
        // Loads both switches once at creation, and may make a network call.
        getsetting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getshoushisetting();
    }

    private void getshoushisetting() {
        // An empty stored value leaves shoushi as it was, so the screen keeps its last known state
        // instead of dropping to off.
        if (StringUtils.isNotEmpty(KeyValueMgr.getValue(KeyValueMgr.switch_shoushi_mima))) {
            shoushi = KeyValueMgr.getValue(KeyValueMgr.switch_shoushi_mima);
        }
        // Only "1" counts as on; "0" or any other value hides the reset row and shows the close
        // icon.
        if (shoushi.equals(switch_on)) {
            reset_ges.setVisibility(View.VISIBLE);
            Gestures_password_openicon.setVisibility(View.VISIBLE);
            Gestures_password_closeicon.setVisibility(View.INVISIBLE);
        } else {
            reset_ges.setVisibility(View.INVISIBLE);
            Gestures_password_openicon.setVisibility(View.INVISIBLE);
            Gestures_password_closeicon.setVisibility(View.VISIBLE);
        }
    }

    private void getsetting() {
        getshoushisetting();
        // A cached value wins, and the server is asked only when nothing is cached locally.
        String value = KeyValueMgr.getValue("FRIEND_NOT_VALIDATE");
        if (StringUtils.isNotEmpty(value)) {
            // Example: cached "1" shows the open icon, and "2" or anything else shows the close
            // icon.
            if (value.equals(close)) {
                need_invity_openicon.setVisibility(View.VISIBLE);
                need_invity_closeicon.setVisibility(View.INVISIBLE);
            } else {
                need_invity_openicon.setVisibility(View.INVISIBLE);
                need_invity_closeicon.setVisibility(View.VISIBLE);
            }
        } else {
            // The null parameter asks getSetting for the current user's settings with no filter
            // given here.
            ShortConnection.doAct("CC_ORG_USER_SETTING", "getSetting", null, new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                    try {
                        final String fetchedValue;
                        // The value sits under the _DATA_ bean of the response, and this method
                        // does not store it in the cache.
                        fetchedValue = outBean.getBean("_DATA_").getStr("FRIEND_NOT_VALIDATE");
                        // The icon change is posted to the UI thread so the views are touched
                        // there.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (fetchedValue.equals(close)) {
                                    need_invity_openicon.setVisibility(View.VISIBLE);
                                    need_invity_closeicon.setVisibility(View.INVISIBLE);
                                } else {
                                    need_invity_openicon.setVisibility(View.INVISIBLE);
                                    need_invity_closeicon.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } catch (Exception e) {
                        EMLog.e(TAG, e.getMessage(), e);
                    }
                }

                @Override
                public void onError(OutBean error) {
                    EMLog.e(TAG, "........" + error.getRealErrorMsg());
                }
            });
        }
    }

    /**
     * Saves the verification choice on the server, and writes the local cache only on success so
     * getsetting never reads a value the server refused.
     */
    private void up(final String friendNotValidate) {
        Bean param = new Bean();
        param.set("FRIEND_NOT_VALIDATE", friendNotValidate);
        ShortConnection.doAct("CC_ORG_USER_SETTING", "setting", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean ob) {
                showLongMsg(getResources().getString(R.string.sava_success));
                KeyValueMgr.saveValue(KeyValueMgr.FRIEND_NOT_VALIDATE, friendNotValidate);
            }

            @Override
            public void onError(OutBean error) {
                // On failure the cache keeps the old value, while the icons stay as the tap left
                // them.
                showLongMsg("设置保存失败");
            }
        });
    }

    /**
     * Has the signature of a view click handler and simply closes the screen.
     */
    public void go_back(View v) {
        finish();
    }

}
