package com.melmeza.echat.icbc.chatui.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.adapter.SubscriptionEnableListAdapter;
import com.melmeza.echat.icbc.chatui.widget.Sidebar;
import com.melmeza.echat.icbc.services.app.AppDefMgr;
import com.melmeza.echat.icbc.services.app.EMAppDef;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.utils.TimeIntervalValidator;
import com.melmeza.echat.icbc.utils.Trans2PinYin;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the enabled subscription apps by the first letter of their names, with a search box and
 * an index bar; tapping one opens its detail screen. The title bar's right button opens the
 * disabled ones, where more can be enabled.
 */
public class SubscriptionEnableActivity extends BaseActivity {

	private ListView list;
	private EditText query;
	private SubscriptionEnableListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscription_enable);
		setBarTitle(R.string.TAG_SUB);
		setBarRightText(R.string.TAG_SUB_DISABLE, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SubscriptionEnableActivity.this, SubscriptionDisableActivity.class));
			}
		});

		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Only rows carrying a Holder open a detail screen; taps on any other row are
				// ignored.
				if (v.getTag() != null) {
					SubscriptionEnableListAdapter.Holder holder = (SubscriptionEnableListAdapter.Holder) v.getTag();
					Intent intent = new Intent(SubscriptionEnableActivity.this, FunctionDetailActivity.class);
					intent.putExtra("_PK_", holder._PK_);
					startActivity(intent);
				}
			}
		});

		Sidebar sidebar = (Sidebar) findViewById(R.id.sidebar);
		sidebar.setListView(list);

		query = (EditText) findViewById(R.id.query);
		query.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The adapter is null until the first render in onResume; text typed before that
				// is applied when render runs.
				if (adapter != null) {
					adapter.getFilter().filter(s);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// the apps not yet cached (those not subscribed to) come with the catalogue, synced at
		// most once an interval ("APPS")
		if (TimeIntervalValidator.exceed("APPS")) {
			AppDefMgr.instance().appendRemoteDatas(new CmdCallback() {
				@Override
				public void onSuccess(OutBean result) {
					// render changes the list's adapter, so it runs on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							render();
						}
					});
				}

				@Override
				public void onError(OutBean result) {
				}
			});
		}
	}

	@Override
	protected void onResume() {
		// Reloaded on every resume, so apps disabled or enabled on the detail screens show up
		// at once.
		render();

		super.onResume();
	}

	private void render() {
		List<EMAppDef> datas = AppDefMgr.instance().findEnabledSubApps();
		sortByLetter(datas);
		if (adapter == null) {
			adapter = new SubscriptionEnableListAdapter(this, datas);
			list.setAdapter(adapter);
		} else {
			// The existing adapter is reused and given the new data.
			adapter.notifyDataSetChanged(datas);
		}
		// keeps the search that is typed in
		if (query.getText().length() > 0) {
			// The new data is filtered again, so the typed search still applies after a reload.
			adapter.getFilter().filter(query.getText());
		}
	}

	/**
	 * Sets SIDE_LETTER to the upper-case first letter of the name's pinyin ("#" when it is not a
	 * letter) and sorts by it, "#" last, then by the full pinyin.
	 */
	private void sortByLetter(List<EMAppDef> datas) {
		for (EMAppDef app : datas) {
			String shouzimu = Trans2PinYin.toShouzimu(app.getName());
			String letter = "#";
			// An empty first-letter string gives "#". Examples: a first letter 'w' gives "W"; a
			// first letter '3' gives "#".
			if (shouzimu.length() > 0) {
				char c = Character.toUpperCase(shouzimu.charAt(0));
				if (c >= 'A' && c <= 'Z') {
					letter = String.valueOf(c);
				}
			}
			app.set("SIDE_LETTER", letter);
		}
		Collections.sort(datas, new Comparator<EMAppDef>() {
			@Override
			public int compare(EMAppDef lhs, EMAppDef rhs) {
				String l = lhs.getStr("SIDE_LETTER");
				String r = rhs.getStr("SIDE_LETTER");
				// Example order: "A" before "B" before "Z" before "#". Apps with the same letter
				// are ordered by full pinyin.
				if (!l.equals(r)) {
					if ("#".equals(l)) {
						return 1;
					}
					if ("#".equals(r)) {
						return -1;
					}
					return l.compareTo(r);
				}
				return Trans2PinYin.toQuanpin(lhs.getName()).compareTo(Trans2PinYin.toQuanpin(rhs.getName()));
			}
		});
	}
}
