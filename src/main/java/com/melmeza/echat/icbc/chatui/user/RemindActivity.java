/*
 * Shows four notification switches (new message, notification detail, sound, vibration) as open or
 * closed icons read from SettingMgr, where 1 means on. onCreate binds views, draws icons from
 * current values, then requests settings and redraws on the UI thread when they arrive. A tap
 * flips the stored key between 1 and 2 through KeyValueMgr, calls SettingMgr.setting(null) and
 * redraws at once. The bottom section is visible only while new-message reminders are on.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.setting.service.SettingMgr;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;

public class RemindActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Created with the activity on the UI thread, so posts from the settings callback run there.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_remind);
		setBarTitle(R.string.new_messages_remind);
		
		// Must run first: the listener below and renderIcons use the views it finds.
		initView();
		message_disturb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(RemindActivity.this, MessagesRemindSettingActivity.class));
			}
		});
		renderIcons();
		// 获取设置后刷新图标
		SettingMgr.getSetting(new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				// The redraw is posted because views may only be touched from the UI thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						renderIcons();
					}
				});
				
			}

			// On error the icons keep the values drawn before the request.
			@Override
			public void onError(OutBean outBean) {}
		});

		new_message_closeicon.setOnClickListener(this);
		notice_detail_closeicon.setOnClickListener(this);
		sound_closeicon.setOnClickListener(this);
		vibration_closeicon.setOnClickListener(this);
	}

	private void renderIcons() {

		// Any value but 1 is drawn as off, so 2, 0 or an unset value all show the closed icon and
		// hide rl_bottom.
		if (SettingMgr.getNewMsg() == 1) {
			new_message_closeicon.setImageResource(R.drawable.open_icon);
			rl_bottom.setVisibility(View.VISIBLE);
		} else {
			new_message_closeicon.setImageResource(R.drawable.close_icon);
			rl_bottom.setVisibility(View.GONE);
		}

		if (SettingMgr.getNtfDisDtl() == 1) {
			notice_detail_closeicon.setImageResource(R.drawable.open_icon);
		} else {
			notice_detail_closeicon.setImageResource(R.drawable.close_icon);
		}

		if (SettingMgr.getNtfSound() == 1) {
			sound_closeicon.setImageResource(R.drawable.open_icon);
		} else {
			sound_closeicon.setImageResource(R.drawable.close_icon);
		}

		if (SettingMgr.getNtfShake() == 1) {
			vibration_closeicon.setImageResource(R.drawable.open_icon);
		} else {
			vibration_closeicon.setImageResource(R.drawable.close_icon);
		}
	}

	private RelativeLayout message_disturb;
	private View rl_bottom;

	private ImageView new_message_closeicon;
	private ImageView notice_detail_closeicon;
	private ImageView sound_closeicon;
	private ImageView vibration_closeicon;

	private void initView() {
		message_disturb = (RelativeLayout) findViewById(R.id.message_disturb);
		rl_bottom = findViewById(R.id.rl_bottom);

		new_message_closeicon = (ImageView) findViewById(R.id.new_message_closeicon);
		notice_detail_closeicon = (ImageView) findViewById(R.id.notice_detail_closeicon);
		sound_closeicon = (ImageView) findViewById(R.id.sound_closeicon);
		vibration_closeicon = (ImageView) findViewById(R.id.vibration_closeicon);
	}

	@Override
	public void onClick(View v) {
		// Each case passes the key and its current value; renderIcons then reads SettingMgr again
		// rather than using the value just saved.
		switch (v.getId()) {
		case R.id.new_message_closeicon:
			reverseKeyValue("NEW_MSG", SettingMgr.getNewMsg());
			break;
		case R.id.notice_detail_closeicon:
			reverseKeyValue("NTF_DIS_DTL", SettingMgr.getNtfDisDtl());
			break;
		case R.id.sound_closeicon:
			reverseKeyValue("NTF_SOUND", SettingMgr.getNtfSound());
			break;
		case R.id.vibration_closeicon:
			reverseKeyValue("NTF_SHAKE", SettingMgr.getNtfShake());
			break;
		default:
			break;
		}
		renderIcons();
	}

	/**
	 * 翻转设置项
	 */
	private void reverseKeyValue(String key, long value) {
		// Only 1 becomes 2; any other value becomes 1, e.g. 2 gives 1 and 0 gives 1.
		if (value == 1) {
			KeyValueMgr.saveValue(key, 2L); // 关
		} else {
			KeyValueMgr.saveValue(key, 1L); // 开
		}
		// Called with null after every save, and nothing here waits on its result.
		SettingMgr.setting(null);
	}

}
