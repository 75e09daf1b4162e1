package com.melmeza.echat.icbc.chatui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melmeza.echat.icbc.R;

/**
 * 修改一段文字（群名称）：extra "data" 为原值，保存时以 RESULT_OK 返回 "data"。
 */
public class EditActivity extends BaseActivity {

	private EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		setBarTitle(R.string.change_the_group_name);

		editText = (EditText) findViewById(R.id.edittext);
		String data = getIntent().getStringExtra("data");
		if (data != null) {
			editText.setText(data);
		}
		editText.setSelection(editText.length());

		setBarRightText(R.string.save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The caller checks the text; an empty one comes back empty.
				setResult(RESULT_OK, new Intent().putExtra("data", editText.getText().toString().trim()));
				finish();
			}
		});
	}
}
