/*
 * Screen for choosing message alerts: always alert (1), alert at night (2), or no alerts (0). A
 * tapped row saves its number under MSG_NOT_ALERT and calls SettingMgr.setting. The check icon is
 * then redrawn from SettingMgr.getMsgNotAlert.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.setting.service.SettingMgr;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;

public class MessagesRemindSettingActivity extends BaseActivity implements View.OnClickListener {

    private ImageView remind_all, remind_night, remind_close;
    /**
     * Rows for the three choices, with ids open_one, open_two and open_three in that order.
     */
    private RelativeLayout all, night, close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_messages_remind_setting);
        setBarTitle(R.string.messages_remind_no);
        initView();
        renderIcon();
        all.setOnClickListener(this);
        night.setOnClickListener(this);
        close.setOnClickListener(this);
    }

    private void initView() {
        remind_all = (ImageView) findViewById(R.id.remind_all_choose);
        remind_night = (ImageView) findViewById(R.id.remind_night_choose);
        remind_close = (ImageView) findViewById(R.id.remind_close_choose);

        all = (RelativeLayout) findViewById(R.id.open_one);
        night = (RelativeLayout) findViewById(R.id.open_two);
        close = (RelativeLayout) findViewById(R.id.open_three);

    }

    private void renderIcon() {
        // All three checks are hidden first so exactly one is shown after the branch below.
        remind_all.setVisibility(View.INVISIBLE);
        remind_night.setVisibility(View.INVISIBLE);
        remind_close.setVisibility(View.INVISIBLE);

        long value = SettingMgr.getMsgNotAlert();
        if (value == 1) {
            remind_all.setVisibility(View.VISIBLE);
        } else if (value == 2) {
            remind_night.setVisibility(View.VISIBLE);
        } else {
            remind_close.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Starts at 0, so a view id other than the three rows would save "no alerts".
        long value = 0;

        switch (v.getId()) {
            case R.id.open_one:
                value = 1;
                break;
            case R.id.open_two:
                value = 2;
                break;
            case R.id.open_three:
                value = 0;
                break;
        }
        KeyValueMgr.saveValue("MSG_NOT_ALERT", value);
        SettingMgr.setting(null);

        // Redraws after saving, so the check reflects the setting read back through SettingMgr.
        renderIcon();
    }
}
