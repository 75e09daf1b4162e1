package com.melmeza.echat.icbc.chatui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;

/**
 * 提示框界面：extras "msg" 为内容，"title" 为标题（"titleIsCancel" 时不显示标题），
 * "cancel" 时显示取消按钮，"position" 原样带回。确定以 RESULT_OK 返回，取消或点击空白处直接关闭。
 */
public class AlertDialog extends BaseActivity {

	/**
	 * Taken from the "position" extra, -1 when absent, and returned unchanged with RESULT_OK.
	 */
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		create(savedInstanceState, R.layout.alert_dialog, R.id.btn_ok);

		TextView titleView = (TextView) findViewById(R.id.alert_title);
		TextView msgView = (TextView) findViewById(R.id.alert_message);

		String msg = getIntent().getStringExtra("msg");
		String title = getIntent().getStringExtra("title");
		position = getIntent().getIntExtra("position", -1);

		// Without these extras the texts from the layout stay.
		if (msg != null) {
			msgView.setText(msg);
		}
		if (title != null) {
			titleView.setText(title);
		}
		if (getIntent().getBooleanExtra("titleIsCancel", false)) {
			titleView.setVisibility(View.GONE);
		}
		if (getIntent().getBooleanExtra("cancel", false)) {
			// Every layout passed to create must contain btn_cancel, because its listener is set
			// without a null check.
			findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The dialog on a see-through window: okId returns RESULT_OK (with "position"), btn_cancel
	 * closes.
	 */
	protected void create(Bundle savedInstanceState, int layout, int okId) {
		// This calls BaseActivity.onCreate, so a subclass calls create instead of super.onCreate.
		super.onCreate(savedInstanceState);
		// BaseActivity applies the app theme; the dialog needs a see-through window.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(layout);

		findViewById(okId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("position", position));
				finish();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch outside the dialog closes it without a result.
		finish();
		// Only touches that no view consumed reach here, so a tap on the buttons is not affected.
		return true;
	}
}
