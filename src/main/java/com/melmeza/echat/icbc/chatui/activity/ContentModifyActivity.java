/*
 * Lets the user edit one piece of text. The Intent carries a JSON string with title and content;
 * tapping "完成" returns the edited text under KEY_INTENT_CONTENT with RESULT_OK. If the JSON is
 * missing, nothing is set up.
 */
package com.melmeza.echat.icbc.chatui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.JsonUtils;

public class ContentModifyActivity extends BaseActivity {
	public static final String KEY_INTENT_CONTENT = "KEY_INTENT_CONTENT";
	public static final String KEY_INTENT_DATA = "KEY_INTENT_DATA";
	private EditText content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_modify);
		final String dataStr = getIntent().getStringExtra(KEY_INTENT_DATA);
		// With no data there is no done button and content stays null, so the screen can only be
		// left without a result.
		if(!TextUtils.isEmpty(dataStr)){
			Bean data = JsonUtils.toBean(dataStr);
			TextView rightText = (TextView) findViewById(R.id.right_text);
			rightText.setText("完成");
			rightText.setVisibility(View.VISIBLE);
			rightText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the field when tapped; content is assigned below, before any tap can
					// happen.
					String str = content.getText().toString();
					setResult(RESULT_OK, new Intent().putExtra(KEY_INTENT_CONTENT, str));
					finish();
				}
			});
			((TextView)findViewById(R.id.title)).setText(data.getStr("title"));
			content = (EditText) findViewById(R.id.content);
			content.setText(data.getStr("content"));
		}
	}
}
