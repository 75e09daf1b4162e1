/*
 * Lets the user pick one of nine options, marking the chosen row with its check image, and hands
 * the chosen label back to the caller. The incoming "result" extra selects the first marked row by
 * matching each row's label text. A tap hides every mark, marks the tapped row and stores its
 * label. back, also reached through the hardware back key, returns that label in a "result" extra
 * with RESULT_OK. Each row must be a RelativeLayout whose first child is the mark and whose second
 * is a TextView label.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;

public class RemindChooseActivity extends BaseActivity {

	private ImageView remind_all_choose_one;
	private ImageView remind_all_choose_two;
	private ImageView remind_all_choose_three;
	private ImageView remind_all_choose_four;
	private ImageView remind_all_choose_five;
	private ImageView remind_all_choose_six;
	private ImageView remind_all_choose_serven;
	private ImageView remind_all_choose_eight;
	private ImageView remind_all_choose_nine;

	private RelativeLayout open_one;
	private RelativeLayout open_two;
	private RelativeLayout open_three;
	private RelativeLayout open_four;
	private RelativeLayout open_five;
	private RelativeLayout open_six;
	private RelativeLayout open_serven;
	private RelativeLayout open_eight;
	private RelativeLayout open_nine;
	/**
	 * Label of the chosen row; starts as the incoming extra and is returned as is if no row is
	 * tapped.
	 */
	private String result = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_remind_choose);
		setBarTitle(R.string.choose_setting);

		// init hides every mark, so it must run before choose marks the incoming row.
		init();
		Intent intent = getIntent();
		// getStringExtra gives null when the extra is absent, and choose then throws on
		// result.equals.
		result = intent.getStringExtra("result");
		choose(result);
	}

	private void choose(String result) {
		// Every child of R.id.layout is cast to RelativeLayout, so any other child type throws
		// ClassCastException. Matching is exact, so each row whose label equals result gets its
		// mark shown; with no match none is shown.
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			RelativeLayout re = (RelativeLayout) layout.getChildAt(i);
			String text = ((TextView) re.getChildAt(1)).getText().toString();
			if (result.equals(text)) {
				re.getChildAt(0).setVisibility(View.VISIBLE);
			}
		}
	}

	private void init() {
		remind_all_choose_one = (ImageView) findViewById(R.id.remind_all_choose_one);
		remind_all_choose_two = (ImageView) findViewById(R.id.remind_all_choose_two);
		remind_all_choose_three = (ImageView) findViewById(R.id.remind_all_choose_three);
		remind_all_choose_four = (ImageView) findViewById(R.id.remind_all_choose_four);
		remind_all_choose_five = (ImageView) findViewById(R.id.remind_all_choose_five);
		remind_all_choose_six = (ImageView) findViewById(R.id.remind_all_choose_six);
		remind_all_choose_serven = (ImageView) findViewById(R.id.remind_all_choose_serven);
		remind_all_choose_eight = (ImageView) findViewById(R.id.remind_all_choose_eight);
		remind_all_choose_nine = (ImageView) findViewById(R.id.remind_all_choose_nine);

		open_one = (RelativeLayout) findViewById(R.id.open_one1);
		open_two = (RelativeLayout) findViewById(R.id.open_two1);
		open_three = (RelativeLayout) findViewById(R.id.open_three);
		open_four = (RelativeLayout) findViewById(R.id.open_four);
		open_five = (RelativeLayout) findViewById(R.id.open_five);
		open_six = (RelativeLayout) findViewById(R.id.open_six);
		open_serven = (RelativeLayout) findViewById(R.id.open_serven);
		open_eight = (RelativeLayout) findViewById(R.id.open_eight);
		open_nine = (RelativeLayout) findViewById(R.id.open_nine);
		open_one.setOnClickListener(listener);
		open_two.setOnClickListener(listener);
		open_three.setOnClickListener(listener);
		open_four.setOnClickListener(listener);
		open_five.setOnClickListener(listener);
		open_six.setOnClickListener(listener);
		open_serven.setOnClickListener(listener);
		open_eight.setOnClickListener(listener);
		open_nine.setOnClickListener(listener);
		hideChoose();
	}

	/**
	 * Shared by all nine rows and reads mark and label by child index, so row layouts must keep
	 * that order. Only one mark stays visible because all are hidden first.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideChoose();
			((RelativeLayout) v).getChildAt(0).setVisibility(View.VISIBLE);
			result = ((TextView) ((RelativeLayout) v).getChildAt(1)).getText().toString();
		}
	};

	private void hideChoose() {
		remind_all_choose_one.setVisibility(View.INVISIBLE);
		remind_all_choose_two.setVisibility(View.INVISIBLE);
		remind_all_choose_three.setVisibility(View.INVISIBLE);
		remind_all_choose_four.setVisibility(View.INVISIBLE);
		remind_all_choose_five.setVisibility(View.INVISIBLE);
		remind_all_choose_six.setVisibility(View.INVISIBLE);
		remind_all_choose_serven.setVisibility(View.INVISIBLE);
		remind_all_choose_eight.setVisibility(View.INVISIBLE);
		remind_all_choose_nine.setVisibility(View.INVISIBLE);
	}

	@Override
	public void back(View view) {
		Intent intent = new Intent();
		intent.putExtra("result", result);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//监听到'返回'键按下的绑定事件的方法
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// back finishes with the result; the key event still goes on to super.onKeyDown.
			back(null);
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
