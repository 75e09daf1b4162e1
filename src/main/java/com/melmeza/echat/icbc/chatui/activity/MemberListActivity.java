package com.melmeza.echat.icbc.chatui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.user.MembersAdpter;
import com.melmeza.echat.icbc.services.EMGroup;
import com.melmeza.echat.icbc.services.EMGroupManager;
import com.melmeza.echat.icbc.services.GroupMember;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.jobTask.TaskService;

import java.util.ArrayList;
import java.util.List;

/**
 * 成员列表：GROUP_ID 为群组编号（群详情）或工作事务编号（工作事务成员）；点击成员进入个人详情。
 */
public class MemberListActivity extends BaseActivity {

	private List<GroupMember> members = new ArrayList<GroupMember>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_list);

		String groupId = getIntent().getStringExtra("GROUP_ID");
		EMGroup group = EMGroupManager.getGroup(groupId);
		if (group != null) {
			members.addAll(group.getMembers());
		} else {
			// Not a cached group: the id is a task, whose members are stored locally.
			for (Bean bean : TaskService.instance().getMembers(groupId)) {
				GroupMember member = new GroupMember();
				member.setCode(bean.getStr("MEMBER"));
				member.setName(bean.getStr("MEMBER_NAME"));
				members.add(member);
			}
		}
		// The count is read only after either branch has filled the list, so the title always
		// matches the rows shown.
		setBarTitle(getString(R.string.member_list_title, members.size()));

		ListView listView = (ListView) findViewById(R.id.list);
		final MembersAdpter adapter = new MembersAdpter(this, R.layout.member, members);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's item at the clicked position supplies the code; for task members
				// this is the MEMBER column.
				startActivity(new Intent(MemberListActivity.this, ContactDetailActivity.class)
						.putExtra("userId", adapter.getItem(position).getCode()));
			}
		});
	}
}
