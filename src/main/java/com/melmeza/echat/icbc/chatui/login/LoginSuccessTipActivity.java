/*
 * Shows a confirmation screen after device verification, with the number of bound devices and the
 * allowed maximum both shown in red. Both counts arrive as string extras from the launching
 * intent. The bar's back control is hidden and the back key is held back, so toMainPage is how the
 * user moves on.
 */
package com.melmeza.echat.icbc.chatui.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.activity.MainActivity;
import com.melmeza.echat.icbc.chatui.utils.SpannableUtils;

public class LoginSuccessTipActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_success_tip);
		
		setBarTitle(getString(R.string.verify_page_name));
		findViewById(R.id.back_parent).setVisibility(View.GONE);
		
		Intent intent = getIntent();
		String bindcount = intent.getStringExtra("BIND_COUNT");
		String bindlimit = intent.getStringExtra("BIND_LIMIT");
		
		SpannableString stringToShow = SpannableString.valueOf("您当前已绑定"+bindcount+"台设备,系统最多支持同时绑定"+bindlimit+"台设备,您可以进入账号与安全的菜单下的常用设备功能中对绑定设备进行维护。");
		// The count starts after the 6-character prefix and the limit after 14 more characters,
		// hence 20 plus the count's length; with count "3" and limit "5" the red spans are [6,7)
		// and [21,22). Both extras must be non-null here.
		stringToShow = SpannableUtils.setTextForeground(stringToShow, 6, 6+bindcount.length(), Color.RED);
		stringToShow = SpannableUtils.setTextForeground(stringToShow, 20+bindcount.length(), 20+bindcount.length()+bindlimit.length(), Color.RED);
		
		TextView success_tip2 = (TextView) findViewById(R.id.success_tip2);
		success_tip2.setText(stringToShow);
	}
	
	public void toMainPage(View view) {
		startActivity(new Intent(this, MainActivity.class));
		// Finishing keeps this screen off the back stack once the main page opens.
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning false without calling super keeps the default back handling from running.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
