/*
 * Lets the user pick one of three group management types and returns the picked label text under
 * "result". The starting choice comes from the launching intent's "result" extra. Each row tap
 * calls choose, which stores the label and shows the check image only in rows whose text matches
 * it. Leaving through the title-bar back or the back key returns the current label with RESULT_OK.
 */
package com.melmeza.echat.icbc.chatui.activity;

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

public class GroupManageChooseActivity extends BaseActivity {

	private ImageView orgGroupCheck, commonGroupCheck, sysGroupCheck;
	/**
	 * Holds the displayed label text, not an id; empty until choose runs.
	 */
	private String result = "";
	private RelativeLayout org_group_layout, pt_layout, sys_layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_group_manage_choose);
		setBarTitle("选择群管理方式");

		orgGroupCheck = (ImageView) findViewById(R.id.group_manage_one);
		commonGroupCheck = (ImageView) findViewById(R.id.group_manage_two);
		sysGroupCheck = (ImageView) findViewById(R.id.group_manage_three);
		org_group_layout = (RelativeLayout) findViewById(R.id.group_one);
		pt_layout = (RelativeLayout) findViewById(R.id.group_two);
		sys_layout = (RelativeLayout) findViewById(R.id.group_three);
		
		org_group_layout.setOnClickListener(listener);
		pt_layout.setOnClickListener(listener);
		sys_layout.setOnClickListener(listener);
		choose(getIntent().getStringExtra("result"));
	}

	@Override
	public void back(View view){
		Intent intent =new Intent();
		intent.putExtra("result",result);
        this.setResult(RESULT_OK, intent);
        finish();
	}
	
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == org_group_layout.getId()){
				choose(getString(R.string.org_group));
			}else if(v.getId() == pt_layout.getId()){
				choose(getString(R.string.common_group));
			}else{
				choose(getString(R.string.sys_group));
			}
		}
	};

	private void choose(String result){
		this.result = result;
		// All checks are hidden first so only rows matching the new label end up visible.
		orgGroupCheck.setVisibility(View.INVISIBLE);
		commonGroupCheck.setVisibility(View.INVISIBLE);
		sysGroupCheck.setVisibility(View.INVISIBLE);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		// Each child of R.id.layout must be a RelativeLayout with the check image at index 0 and
		// its TextView at index 1; matching is by text, so R.string.common_group shows only the
		// row whose label equals that string.
		for(int i=0;i<layout.getChildCount();i++){
			RelativeLayout re = (RelativeLayout) layout.getChildAt(i);
			String text = ((TextView)(re.getChildAt(1))).getText().toString();
			if(result.equals(text)){
				re.getChildAt(0).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key goes through back(null), so the selection is returned the same way as
			// the title-bar back.
			back(null);
			}
		return super.onKeyDown(keyCode, event);
	}
}
