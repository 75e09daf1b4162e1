/*
 * Lists the user's valid groups and opens a chat for the tapped one, also broadcasting
 * "group_order_change" with that group's code. The compose button opens UserSelectorActivity. On
 * its result, more than one picked id creates a group through EMGroupManager and opens its chat,
 * while a single pick opens a one-to-one chat. The list is rebuilt from EMGroupManager on every
 * onResume, and the static instance points at the live activity between onCreate and onDestroy.
 */
package com.melmeza.echat.icbc.chatui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.adapter.GroupAdapter;
import com.melmeza.echat.icbc.services.EMGroup;
import com.melmeza.echat.icbc.services.EMGroupManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.utils.CommTypeUtils;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.ToastUtils;

import java.util.List;

/**
 * 群聊列表
 */
public class GroupListActivity extends BaseActivity {
	public static final int REQUEST_CREATE_GROUP = 10;
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever this screen is not alive.
	 */
	public static GroupListActivity instance;
	public static String SHOW_ME = "showme";
	public static String SHOW_ME_YES = "1";

	private ProgressDialog progressDialog;
	private GroupAdapter groupAdapter;
	private InputMethodManager inputMethodManager;
	protected List<EMGroup> grouplist;
	private ListView groupListView;

	View.OnClickListener newGroupListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			onPublicGroups();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_groups);

		setBarTitle(getString(R.string.group_chat));
		setBarRightDrawable(getResources().getDrawable(R.drawable.mm_title_btn_compose_normal), newGroupListener);
		instance = this;
		inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		grouplist = EMGroupManager.getAllValidGroups();

		groupListView = (ListView) findViewById(R.id.list);
		groupAdapter = new GroupAdapter(this, 1, grouplist);
		groupListView.setAdapter(groupAdapter);
		groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is shifted by one, as if row 0 came before the groups; tapping
				// position 1 reads adapter item 0.
				EMGroup group = groupAdapter.getItem(position - 1);
				startChat(group);
				Intent resIntent = new Intent();
				resIntent.putExtra("code", group.getCode());
				// Receivers registered for this action get the code of the group just opened.
				resIntent.setAction("group_order_change");
				sendBroadcast(resIntent);
			}
		});
		groupListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides an open keyboard when the list is touched; returning false lets the list
				// still scroll and handle clicks.
				if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN && getCurrentFocus() != null)
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				return false;
			}
		});
	}

	private void startChat(EMGroup group){
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("type", CommTypeUtils.GROUP);
		// The chat id is the full id built from the group code with the group type.
		intent.putExtra("id", IDUtils.getFullId(group.getCode(), IDUtils.IDType.TYPE_GROUP));
		intent.putExtra("name", group.getName());
		startActivity(intent);
	}

	public void onPublicGroups() {
        Intent intent = new Intent(this, UserSelectorActivity.class);
        intent.putExtra("DISPLAY_TYPE", 3);
		intent.putExtra("isShowNewOrg", true);
        // The picked users come back in onActivityResult under REQUEST_CREATE_GROUP.
        startActivityForResult(intent, REQUEST_CREATE_GROUP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Cancelled results and other request codes are ignored.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CREATE_GROUP){
			// The work runs off the UI thread, so showing the loading dialog is posted back with
			// runOnUiThread.
			new Thread(){
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showLoadingDlg("请稍候...");
						}
					});
					// ids and names are parallel lists: names at index i belongs to ids at index
					// i.
					List<String> ids = data.getStringArrayListExtra("ids");
					List<String> names = data.getStringArrayListExtra("names");
					// Two or more picked users form a new group; a single pick opens a direct chat
					// with ids[0] and names[0] instead.
					if (ids.size() > 1) {
						EMGroupManager.createGroup(ids, names, new CmdCallback() {
							@Override
							public void onSuccess(OutBean outBean) {
								Bean bean = (Bean) outBean.getData();
								// The success data is a Bean whose id is looked up in
								// EMGroupManager to get the new group before opening its chat.
								final EMGroup group = EMGroupManager.getGroup(bean.getId());
								cancelLoadingDlg();
								startChat(group);
							}

							@Override
							public void onError(OutBean outBean) {
								ToastUtils.longMsg(outBean.getRealErrorMsg());
								cancelLoadingDlg();
							}
						});
					} else {
						cancelLoadingDlg();
						startChat(ids.get(0), names.get(0), IDUtils.IDType.TYPE_USER);
					}
				}
			}.start();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A fresh adapter over a fresh list makes groups created or left while away appear on
		// return.
		grouplist = EMGroupManager.getAllValidGroups();
		groupAdapter = new GroupAdapter(this, 1, grouplist);
		groupListView.setAdapter(groupAdapter);
		groupAdapter.notifyDataSetChanged();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	@Override
	public void back(View view) {
		finish();
	}

	/**
	 * The dialog is created once and reused; an empty message keeps the text from the previous
	 * call.
	 */
	private void showProgressDlg(String content){
		if(progressDialog == null){
			progressDialog = new ProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		if(StringUtils.isNotEmpty(content))progressDialog.setMessage(content);
		progressDialog.show();
	}

	private void dismissProgressDlg(){
		if(progressDialog != null){
			// The dismiss is posted to the UI thread, so this may be called from a background
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
				}
			});
		}
	}
}
