/*
 * Lists members of the group named by the "groupId" extra and returns the tapped one to the
 * caller. The result uses code res_code (23) rather than RESULT_OK and carries a name under
 * USER_NAME: the contact's nick when the member code matches a known contact, otherwise the
 * member's own name. The activity then finishes.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.domain.User;
import com.melmeza.echat.icbc.services.EMContactManager;
import com.melmeza.echat.icbc.services.EMGroup;
import com.melmeza.echat.icbc.services.EMGroupManager;
import com.melmeza.echat.icbc.services.GroupMember;

import java.util.List;

public class ReplyChatActivity extends BaseActivity {

	public static final int res_code = 23;
	public static final String USER_NAME = "userName";
	private ListView listView;
	private ReplyAdpter adpter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply_chat);
		setBarTitle(R.string.reply);
		listView = (ListView) findViewById(R.id.repleylist);
		String groupId = getIntent().getStringExtra("groupId");
		initList(groupId);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String code = adpter.getItem(position).getCode();
				User contact = EMContactManager.getContact(code);
				// No contact for this code, so the member's name is sent instead.
				if (contact != null) {
					setResult(res_code, new Intent().putExtra(USER_NAME, contact.getNick()));
				} else {
					setResult(res_code, new Intent().putExtra(USER_NAME, adpter.getItem(position).getName()));
				}
				finish();

			}
		});

	}

	/**
	 * If getGroup returns null, getMembers throws NullPointerException. ReplyAdpter inflates its
	 * own row layout, so the resource argument does not decide the row.
	 */
	private void initList(String id) {

		EMGroupManager.getInstance();
		EMGroup group = EMGroupManager.getGroup(id);
		List<GroupMember> list = group.getMembers();
		adpter = new ReplyAdpter(this, 1, list);
		listView.setAdapter(adpter);

	}
}
