/*
 * Lists the subscription apps that AppDefMgr reports as disabled, reusing the subscription list
 * layout. A tapped row opens FunctionDetailActivity for that app. render runs on every resume, so
 * the list is re-queried after the user returns from the detail screen.
 */
package com.melmeza.echat.icbc.chatui.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.adapter.SubscriptionDisableListAdapter;
import com.melmeza.echat.icbc.services.app.AppDefMgr;
import com.melmeza.echat.icbc.services.app.EMAppDef;

import java.util.List;

public class SubscriptionDisableActivity extends BaseActivity {

	private ListView list;
	private SubscriptionDisableListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscibe);
		setBarTitle(R.string.TAG_SUB_DISABLE);

		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				if (v.getTag() != null) {
					SubscriptionDisableListAdapter.Holder holder = (SubscriptionDisableListAdapter.Holder) v.getTag();
					
					Intent intent = new Intent(SubscriptionDisableActivity.this, FunctionDetailActivity.class);
					// The holder's _PK_ is passed as it is, and FunctionDetailActivity runs it
					// through IDUtils.getId.
					intent.putExtra("_PK_", holder._PK_);
					startActivity(intent);
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		render();

		super.onResume();
	}

	private void render() {
		List<EMAppDef> datas = AppDefMgr.instance()
				.findDisabledSubApps();
		// The adapter is created on the first render only; later renders hand it the re-queried
		// list.
		if (adapter == null) {
			adapter = new SubscriptionDisableListAdapter(this, datas);
			list.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged(datas);
		}
	}
}
