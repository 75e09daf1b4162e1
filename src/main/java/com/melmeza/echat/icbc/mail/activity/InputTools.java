package com.melmeza.echat.icbc.mail.activity;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 软键盘的显示与隐藏
 */
public class InputTools {

	/**
	 * 显示（status 为 true）或收起（false）输入框的软键盘；稍后执行，等输入框所在窗口取得焦点
	 */
	public static void KeyBoard(final EditText txtSearchKey, final boolean status) {
		// Waits 300 ms so the request is made after the field's window has focus; asking sooner
		// can have no effect.
		txtSearchKey.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) txtSearchKey.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (status) {
					// SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
					imm.showSoftInput(txtSearchKey, InputMethodManager.SHOW_FORCED);
				} else {
					imm.hideSoftInputFromWindow(txtSearchKey.getWindowToken(), 0);
				}
			}
		}, 300);
	}

	/**
	 * 收起界面的软键盘
	 */
	public static void hideInput(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		// With nothing focused, the decor view still gives a window token to hide against.
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 为界面当前取得焦点的输入框显示软键盘
	 */
	public static void showInput(Activity activity) {
		View view = activity.getCurrentFocus();
		// If nothing has focus, no keyboard is shown.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}
}
