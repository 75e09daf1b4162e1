/*
 * Edits the free text of a calendar entry: the "content" extra fills the edit box. Leaving through
 * back(View) or the hardware back key returns the text under "text" with RESULT_OK, so the caller
 * receives the edit either way.
 */
package com.melmeza.echat.icbc.chatui.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;

public class CalendarContentActivity extends BaseActivity {
	private EditText text;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_calendar_content);

		title = (TextView) findViewById(R.id.title);
		title.setText("填写日程内容");

		text = (EditText) findViewById(R.id.edit_calendar_content);
		text.setText(getIntent().getStringExtra("content"));
	}

	@Override
	public void back(View view) {
		Intent i = new Intent();
		i.putExtra("text", text.getText().toString());
		setResult(RESULT_OK, i);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// back ignores its view argument, so null is accepted; the result is set and finish
			// called before super.onKeyDown runs.
			back(null);
		}

		return super.onKeyDown(keyCode, event);
	}

}
