/*
 * Shows one contact passed in by ContactCardActivity: the name, and one tappable row per
 * comma-separated number that opens the dialer. The send button returns RESULT_OK with the
 * contact's index exactly as received, and the caller uses it to look up the entry and send the
 * card.
 */
package com.melmeza.echat.icbc.chatui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;

public class ContactCardDetailActivity extends BaseActivity{
	
	public static final int RESULT_CODE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_card_detail);
		
		TextView name = findViewById(R.id.name);
		TextView numberView = findViewById(R.id.number);
		Button send = findViewById(R.id.send);
		LinearLayout phone_list = findViewById(R.id.phone_list);
		// 获取上一个Activity传递过来的数据
		Intent intent = getIntent();
		String dataName = intent.getStringExtra(ContactCardActivity.DATA_NAME);
		String dataNumber = intent.getStringExtra(ContactCardActivity.DATA_NUMBER);
		final String index = intent.getStringExtra(ContactCardActivity.DATA_INDEX);
		name.setText(dataName);
		// A missing number extra leaves the phone list empty. This happens when the caller found
		// the index out of range.
		if(dataNumber != null){
			String[] numberArr = dataNumber.split(","); 
			for(final String num :numberArr){
				View v = View.inflate(getApplicationContext(), R.layout.contact_card_detail_phone, null);
				phone_list.addView(v);
				((TextView)v.findViewById(R.id.number)).setText(num);
				v.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// ACTION_DIAL only fills in the dialer and places no call, so no call
						// permission is needed.
						Intent intent = new Intent("android.intent.action.DIAL",  Uri.parse("tel:" + num));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				});
			}
		}
		
		TextView title = findViewById(R.id.title);
		title.setText(getString(R.string.card_top_title, dataName));
		
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The index goes back unchanged so the caller can find the entry in its own list.
				setResult(RESULT_OK, new Intent().putExtra(ContactCardActivity.DATA_INDEX, index));
				finish();
			}
		});
	}

	
}
