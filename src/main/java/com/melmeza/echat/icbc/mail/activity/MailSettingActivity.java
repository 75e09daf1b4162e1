/*
 * Shows the mail settings screen and keeps its toggles in step with stored values. On create it
 * reads the signature and three mail switches through MailSettingMgr, which renders each
 * ImageView. It reads the phone network flag through SettingMgr. Taps on the three mail switches
 * go to the shared onClick, which passes the settings key and the view to
 * MailSettingMgr.changeMailSetting. The network switch has its own listener that flips the stored
 * flag. The signature text is read again on resume, so an edit saved in MailSignActivity shows on
 * return.
 */
package com.melmeza.echat.icbc.mail.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.setting.service.SettingMgr;
import com.melmeza.echat.icbc.mail.service.MailSettingMgr;

public class MailSettingActivity extends BaseActivity implements View.OnClickListener {
    private ImageView iv_use_network, iv_photo_below, iv_notice, iv_voice;
    private RelativeLayout rl_mail_sign;
    private TextView iv_mail_sign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_setting);
        setBarTitle(getString(R.string.MAIL_SETTING));
        iv_notice = (ImageView) findViewById(R.id.iv_notice);
        iv_photo_below = (ImageView) findViewById(R.id.iv_photo_below);
        iv_voice = (ImageView) findViewById(R.id.iv_voice);
        rl_mail_sign = (RelativeLayout) findViewById(R.id.rl_mail_sign);
        iv_mail_sign = (TextView) findViewById(R.id.iv_mail_sign);
        rl_mail_sign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MailSettingActivity.this, MailSignActivity.class));
            }
        });
        iv_mail_sign.setText(MailSettingMgr.getMailSettingSign());
        MailSettingMgr.renderView("MAIL_SETTING_NOTIFY", iv_notice);
        MailSettingMgr.renderView("MAIL_SETTING_HEAD_PICTURE", iv_photo_below);
        MailSettingMgr.renderView("MAIL_SETTING_VOICE", iv_voice);
        iv_notice.setOnClickListener(this);
        iv_photo_below.setOnClickListener(this);
        iv_voice.setOnClickListener(this);
        iv_use_network = (ImageView) findViewById(R.id.iv_use_network);
        int net = SettingMgr.getPhoneNetUseFlag();
        // Flag 1 shows the open icon; any other value, including the 2 written when switching off,
        // shows the closed icon.
        if (net == 1) {
            iv_use_network.setBackgroundResource(R.drawable.open_icon);
        } else {
            iv_use_network.setBackgroundResource(R.drawable.close_icon);
        }
        iv_use_network.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the stored flag rather than the icon, so each tap toggles between 1 and 2
                // and the icon follows the saved value.
                if (SettingMgr.getPhoneNetUseFlag() == 1) {
                    iv_use_network.setBackgroundResource(R.drawable.close_icon);
                    SettingMgr.savePhoneNetUseFlag(2);
                } else {
                    iv_use_network.setBackgroundResource(R.drawable.open_icon);
                    SettingMgr.savePhoneNetUseFlag(1);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        // Each case pairs a view id with the same settings key used to render that view in
        // onCreate; any other id does nothing.
        switch (vid) {
            case R.id.iv_photo_below:
                MailSettingMgr.changeMailSetting("MAIL_SETTING_HEAD_PICTURE", iv_photo_below);
                break;
            case R.id.iv_notice:
                MailSettingMgr.changeMailSetting("MAIL_SETTING_NOTIFY", iv_notice);
                break;
            case R.id.iv_voice:
                MailSettingMgr.changeMailSetting("MAIL_SETTING_VOICE", iv_voice);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the signature because MailSignActivity saves it and then finishes back to this
        // screen; onCreate alone would leave the old text showing.
        iv_mail_sign.setText(MailSettingMgr.getMailSettingSign());
    }
}
