package com.melmeza.echat.icbc.chatui.EBDPQrCode;

import android.os.Bundle;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;

/**
 * 显示一段文字（扫码得到的内容、错误详情等）。extras：TITLE 标题，CONTENT 内容。
 */
public class ShowMessageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ebdpqrc_activity_show_message);
		// A missing extra gives null, which the TextView shows as empty text.
		setBarTitle(getIntent().getStringExtra("TITLE"));
		((TextView) findViewById(R.id.tv_content)).setText(getIntent().getStringExtra("CONTENT"));
	}
}
