package com.melmeza.echat.icbc.chatui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.domain.User;
import com.melmeza.echat.icbc.services.EMContactManager;
import com.melmeza.echat.icbc.services.EMSessionManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 选择一个联系人（无复选框）：列出好友，点击后以 RESULT_OK 返回，extra "username" 为所选用户编号。
 * 子类可重写 onListItemClick 改变点击后的处理。
 */
public class PickContactNoCheckboxActivity extends BaseActivity {

	private ListView listView;
	protected ArrayAdapter<String> contactAdapter;
	protected List<User> contactList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_contact_no_checkbox);
		setBarTitle(R.string.select_contacts);
		listView = (ListView) findViewById(R.id.list);

		contactList = new ArrayList<User>();
		// contactList is filtered and sorted before names is built, so each row position matches
		// the same User.
		getContactList();
		List<String> names = new ArrayList<String>();
		for (User user : contactList) {
			names.add(user.getNick());
		}
		contactAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		listView.setAdapter(contactAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick(position);
			}
		});
	}

	/**
	 * position indexes contactList directly, which holds only because names was built from
	 * contactList in the same order.
	 */
	protected void onListItemClick(int position) {
		setResult(RESULT_OK, new Intent().putExtra("username", contactList.get(position).getCode()));
		finish();
	}

	/**
	 * 好友列表，去掉"新的朋友""群聊"等固定项和自己，按名字排序
	 */
	private void getContactList() {
		contactList.clear();
		String myCode = EMSessionManager.getLoginInfo().getCode();
		for (User user : EMContactManager.getContactList().values()) {
			String code = user.getCode();
			// Codes starting with "item_" are the fixed rows. Those rows, null codes and the
			// current user are skipped.
			if (code == null || code.startsWith("item_") || code.equals(myCode)) {
				continue;
			}
			contactList.add(user);
		}
		final Collator collator = Collator.getInstance(Locale.CHINA);
		Collections.sort(contactList, new Comparator<User>() {
			@Override
			public int compare(User lhs, User rhs) {
				// String.valueOf turns a null nickname into "null", so the collator never gets
				// null. The Locale.CHINA collator orders names by locale rules, not by char code.
				return collator.compare(String.valueOf(lhs.getNick()), String.valueOf(rhs.getNick()));
			}
		});
	}
}
