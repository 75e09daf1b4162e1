/*
 * About screen that shows the app's version name read from the package manager and opens the
 * feature introduction pager with an "about" flag. It also opens a feedback mail, using a mail
 * string resource that is parsed once when the screen is created.
 */
package com.melmeza.echat.icbc.chatui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.mail.service.MailUtils;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.FileUtils;

public class AboutSettingActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView adds content, or the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about_setting);
		setBarTitle(getString(R.string.about_cochat));

		TextView yijianfankui = (TextView) findViewById(R.id.yijianfankui);
		TextView fuction_introduce = (TextView) findViewById(R.id.fuction_introduce);

		// 跳转功能介绍页面
		fuction_introduce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutSettingActivity.this,
						AndyViewPagerActivity.class);
				intent.putExtra("about", true);
				startActivity(intent);
			}
		});
		TextView about_version = (TextView) findViewById(R.id.about_version);
		// 获取版本号
		try {
			// Any failure while reading the package info is swallowed, and the version label keeps
			// its layout text.
			Context ctx = EChatApp.getInstance().getBaseContext();
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
            String versionName = pi.versionName;
			about_version.setText(String.format("%s\t%s", getString(R.string.verify_page_name), versionName));
		} catch (Exception e) {
		}


        // The click handler reads this bean's BEAN_MAIL and BEAN_NAME values and passes them to
        // FileUtils.openMail together with "callback".
        final Bean mailBean = MailUtils.parseMail(getString(R.string.mail_callback),"");

		// 意见反馈功能
		yijianfankui.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                FileUtils.openMail(AboutSettingActivity.this, mailBean.getStr("BEAN_MAIL"), mailBean.getStr("BEAN_NAME"), "callback");
			}
		});

	}

}
