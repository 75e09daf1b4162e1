package com.melmeza.echat.icbc.chatui.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.melmeza.echat.icbc.R;

/**
 * 退出群聊确认：底部弹出的操作框，"退出"以 RESULT_OK 返回，"取消"或点击空白处直接关闭。
 */
public class ExitGroupDialog extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BaseActivity applies the app theme; the sheet needs a see-through window.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.exit_group_dialog);

		findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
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
		// A touch outside the buttons closes the sheet without a result.
		finish();
		return true;
	}
}
