/*
 * Lets the user edit one contact tag or group: its name and its member list, kept in step with the
 * server. onCreate reads the passed map into groupBean and picks the title and delete texts from
 * the "from" extra. initGroup then fills the parallel userList and nameList from comma-separated
 * codes and names, and showUserListView rebuilds the member tiles in either browse mode or delete
 * mode. Members chosen in the selector come back through onActivityResult. save and deleteTag call
 * the server and update AddressTagsDao on success, and back asks for confirmation when compair
 * reports changes.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.activity.ContactDetailActivity;
import com.melmeza.echat.icbc.chatui.activity.UserSelectorActivity;
import com.melmeza.echat.icbc.chatui.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.icbc.chatui.widget.FlowLayout;
import com.melmeza.echat.icbc.dao.AddressTagsDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class EditTagActivity extends BaseActivity {
	/**
	 * Request code for the user selector; onActivityResult sends only results carrying this code
	 * to addUser.
	 */
	public static final int RESULT_CODE_GROUP_ADDUSER = 0x01;

	private String groupId = "";
	private Bean groupBean;
	private EditText groupNameView;
	private FlowLayout userListView;
	private View addUserView, deleteUserView;
	private Button deleteGroupView;
	/**
	 * userList and nameList are parallel, so entry i of one belongs to entry i of the other, and
	 * every add or remove below touches both lists at the same index.
	 */
	private List<String> userList = new ArrayList<String>();
	private List<String> nameList = new ArrayList<>();
	/**
	 * Codes as first loaded, compared in back() against the edited list to detect unsaved member
	 * changes.
	 */
	private List<String> oldUserList = new ArrayList<String>();
	/**
	 * True while in delete mode, where tapping a member tile removes that member instead of
	 * opening its details.
	 */
	private boolean showDeleteTag = false;
	private LinearLayout click_normal;
	private AddressTagsDao tagsDao = null;
	private TextView titleView;
	private String title = "";
	private String delete = "";
	private List<String> codes = new ArrayList<>();
	/**
	 * Built with the no-argument constructor, so it handles messages on the thread that creates
	 * the activity; any message rebuilds the form from groupBean.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			initGroup();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_moments_share_group_edit);
		setBarRightText("保存", new OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		tagsDao = new AddressTagsDao(this);
		titleView = (TextView) findViewById(R.id.title);
		groupNameView = (EditText) findViewById(R.id.groupName);
		userListView = (FlowLayout) findViewById(R.id.userList);
		deleteGroupView = (Button) this.findViewById(R.id.deleteGroup);
		addUserView = findViewById(R.id.addUser);
		deleteUserView = findViewById(R.id.deleteUser);
		// Without GROUP_BEAN a new tag is being created: the Bean has no TAG_ID and the delete
		// button stays hidden.
		Serializable groupData = getIntent().getSerializableExtra("GROUP_BEAN");
		if (groupData != null) {
			groupBean = MomentsUtils.hashMapToBean((HashMap) groupData);

		} else {
			groupBean = new Bean();
			deleteGroupView.setVisibility(View.INVISIBLE);
		}

		String tag = getResources().getString(R.string.tag);
		// The caller must pass "from". If it equals the tag string, the tag texts are used; any
		// other value selects the group texts.
		String from = getIntent().getStringExtra("from");
		if (from.equals(tag)) {
			title = getResources().getString(R.string.tag_title);
			delete = getResources().getString(R.string.del_tag);
		} else {
			title = getResources().getString(R.string.add_group);
			delete = getResources().getString(R.string.del_group);
		}

		initGroup();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case RESULT_CODE_GROUP_ADDUSER:
				addUser(data);
				break;
			}
		}
	}

	private void initGroup() {
		// An empty TAG_ID marks a new tag, which only gets a hint. Name, members and delete button
		// are filled only when USER_CODES is non-empty.
		groupId = groupBean.getStr("TAG_ID");
		if (StringUtils.isEmpty(groupId)) {
			groupNameView.setHint(getString(R.string.Intert_Blacklist));
		} else {
			String str_memberList = groupBean.getStr("USER_CODES");
			String str_names = groupBean.getStr("USER_NAMES");
			List<String> memberList = new ArrayList<String>();
			List<String> memberNameList = new ArrayList<>();
			if (StringUtils.isNotEmpty(str_memberList)) {
				// A limit of -1 keeps trailing empty fields: "a,b," splits to ["a","b",""]. Codes
				// and names are therefore split the same way and match by position.
				java.util.Collections.addAll(memberList, str_memberList.split(",", -1));
				java.util.Collections.addAll(memberNameList, str_names.split(",", -1));
				userList = memberList;
				nameList = memberNameList;
				oldUserList.addAll(userList);
				String name = groupBean.getStr("TAG_NAME");
				groupNameView.setText(name);
				groupNameView.setSelection(groupNameView.getText().length());
				showUserListView();
				deleteGroupView.setVisibility(View.VISIBLE);
				deleteGroupView.setText(delete);
				deleteGroupView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteTag(groupId);
					}
				});
			}
			// For an existing tag the soft keyboard is requested as soon as the window shows.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		titleView.setText(title);

		addUserView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toAddUserActivity();
			}
		});
		deleteUserView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteUser();
			}
		});

	}

	/**
	 * 名称或成员有变化时返回 true
	 */
	public boolean compair(List<String> newlist, List<String> oldlist) {
		// The name is checked first. Members are then compared with contains, so order is ignored:
		// ["a","b"] against ["b","a"] returns false (no change), while lists of different size
		// return true at once.
		String oldname = groupBean.getStr("TAG_NAME");
		if (groupNameView.getText().toString().equals(oldname)) {
			if (newlist.size() == oldlist.size()) {
				for (int i = 0; i < newlist.size(); i++) {
					if (oldlist.contains(newlist.get(i))) {
					} else {
						return true;
					}

				}
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * 选择后后会返回到此刷新界面
	 */
	private void showUserListView() {

		// Empty list: only the add button shows. Browse mode: the delete button is shown. Delete
		// mode: the add button is hidden.
		if (userList.size() <= 0) {
			addUserView.setVisibility(View.VISIBLE);
			deleteUserView.setVisibility(View.INVISIBLE);
		} else if (!showDeleteTag) {
			deleteUserView.setVisibility(View.VISIBLE);
		} else if (showDeleteTag) {
			addUserView.setVisibility(View.INVISIBLE);
		}

		// Tiles are always inserted at index 0, so they precede the two trailing children;
		// removing the first count-2 views clears the tiles from the previous pass and keeps those
		// two.
		if (userListView.getChildCount() > 2)
			userListView.removeViews(0, userListView.getChildCount() - 2);

		// In delete mode, tapping the click_normal area leaves delete mode and redraws the tiles.
		if (showDeleteTag) {
			click_normal = (LinearLayout) findViewById(R.id.click_normal);
			click_normal.setClickable(true);
			click_normal.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					showAddAndDelete(true);
					showUserListView();
				}
			});
		} else {
			click_normal = (LinearLayout) findViewById(R.id.click_normal);
			click_normal.setClickable(false);
		}

		for (int i = 0; i < userList.size(); i++) {
			final int index = i;
			final String userCode = userList.get(i);
			String userName = "";
			try {
				// If there are fewer names than codes, the tile gets an empty name and a short
				// message is shown instead of failing.
				if (i >= nameList.size()) {
					showShortMsg("names不正常");
				} else {
					userName = nameList.get(i);
				}
			} catch (Exception e) {

			}

			View addView = this.getUserView(userCode, userName);
			Button deleteView = (Button) addView.findViewById(R.id.delete);
			if (showDeleteTag) {
				deleteView.setVisibility(View.VISIBLE);
				deleteView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// index is captured per tile. Each removal immediately rebuilds every tile
						// with fresh indexes, so a removed position is never reused by an older
						// listener.
						userList.remove(index);
						nameList.remove(index);
						showUserListView();
					}
				});
				addView.setClickable(true);
				addView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						userList.remove(index);
						nameList.remove(index);
						showUserListView();
					}
				});
				// Tapping the list background in delete mode also returns to browse mode.
				userListView.setClickable(true);
				userListView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showAddAndDelete(true);
						showUserListView();
					}
				});
			} else {
				userListView.setClickable(false);
				deleteView.setVisibility(View.GONE);
				addView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(EditTagActivity.this, ContactDetailActivity.class)
								.putExtra("userId", userList.get(index)));
					}
				});
			}
			// Inserting at 0 reverses the display order: userList [a,b,c] is drawn as c, b, a,
			// followed by the two trailing children.
			userListView.addView(addView, 0);
		}

	}

	private View getUserView(String usercode, String name) {
		// Each tile is 70dp wide, converted to pixels for the layout params.
		int w = MomentsUtils.dip2px(this, 70);
		RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.row_user, null);
		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
		ImageView userView = (ImageView) view.findViewById(R.id.userImg);
		TextView userNameView = (TextView) view.findViewById(R.id.userName);
		userNameView.setText(name);
		String uri = ImageUtils.getUserIconUrl(usercode);
		ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
		ImageLoaderService.getInstance().displayImage(uri, userView, ImageUtils.getUserImageOptions(), param);
		return view;
	}

	/**
	 * 删除分组
	 * 
	 * @param groupId
	 */
	private void deleteTag(String groupId) {
		// The loading dialog stays up until one of the callbacks cancels it.
		showLoadingDlg(getResources().getString(R.string.deleting));
		Bean param = new Bean();
		param.put("TAG_ID", groupId);
		ShortConnection.doAct("CC_ADDRESS_TAG", "deleteTag", param, new ShortConnHandler() {

			@Override
			public void onSuccess(OutBean outBean) {
				Toast(getResources().getString(R.string.succeed));
				cancelLoadingDlg();
				// After the server confirms, the tag is also removed from the local store and the
				// activity finishes with RESULT_OK.
				backToMomentsShareGroupActivity(120);

			}

			@Override
			public void onError(OutBean outBean) {
				cancelLoadingDlg();
				Toast(getResources().getString(R.string.Delete_failed));
			}
		});
	}

	private void addUser(Intent data) {
		// The selector's ids and names are appended in the same order, which keeps userList and
		// nameList parallel.
		ArrayList<String> ids = data.getStringArrayListExtra("ids");
		ArrayList<String> names = data.getStringArrayListExtra("names");
		userList.addAll(ids);
		nameList.addAll(names);
		showUserListView();
	}

	private void toAddUserActivity() {
		Intent intent = new Intent(EditTagActivity.this, UserSelectorActivity.class);
		String disabledIds = "";
		// Joins the current codes with commas, e.g. [a,b] gives "a,b" and an empty list gives "".
		// The result is passed as disabledIds.
		for (String userCode : userList) {
			if (!TextUtils.isEmpty(disabledIds)) {
				disabledIds += ",";
			}
			disabledIds += userCode;
		}

		intent.putExtra("DISPLAY_TYPE", 1);
		intent.putExtra("disabledIds", disabledIds);
		intent.putExtra("showme", "1");
		intent.putExtra("title", getString(R.string.choose_please));
		intent.putExtra("isShowNewOrg", true);
		intent.putExtra("invite", 2);
		intent.putExtra("email", true);
		intent.putExtra("isShowTag", false);
		this.startActivityForResult(intent, RESULT_CODE_GROUP_ADDUSER);
	}

	private void deleteUser() {
		showAddAndDelete(false);
		showUserListView();
	}

	/**
	 * Posting to the UI thread lets the server callbacks call this from any thread.
	 */
	private void Toast(final String msg) {

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});

	}

	public void save() {

		String groupName = groupNameView.getText().toString();
		// A name and at least one member are required before anything is sent. The name is trimmed
		// only when it is put into the request.
		if (StringUtils.isEmpty(groupName)) {
			Toast("请输入名称");
		} else {
			if (userList.isEmpty()) {
				Toast("请选择用户");
			} else {
				showLoadingDlg(getResources().getString(R.string.loading));
				// 提交数据
				Bean param = new Bean();
				param.put("TAG_NAME", groupNameView.getText().toString().trim());
				param.put("SERV_ID", "ADDRESS_TAGS");
				param.put("TAG_ID", groupBean.getStr("TAG_ID"));
				// Codes are sent comma-joined, the same format initGroup splits when the tag is
				// opened again.
				param.put("USER_CODES", listToString(userList, ","));
				ShortConnection.doAct("CC_ADDRESS_TAG", "editTag", param, new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean outBean) {

						// The reply's _DATA_ holds the saved tag under _TAG_ and a LAST_MODIFIED
						// stamp. Both are stored locally before the activity closes.
						tagsDao.save(outBean.getBean("_DATA_").getBean("_TAG_"));
						KeyValueMgr.saveValue(KeyValueMgr.TAG_LASTMODIFIED,
								outBean.getBean("_DATA_").getStr("LAST_MODIFIED"));

						cancelLoadingDlg();
						finish();

					}

					@Override
					public void onError(OutBean outBean) {

						cancelLoadingDlg();
						showShortMsg(outBean.getRealErrorMsg());
					}
				});
			}
		}
	}

	/**
	 * Adds the separator only between items: [a,b,c] gives "a,b,c", one item gives "a", and an
	 * empty list gives "".
	 */
	private String listToString(List list, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			sb.append(list.get(i));
			if (i < list.size() - 1) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	private void backToMomentsShareGroupActivity(int type) {
		Intent intent = new Intent();
		// Uses the groupId read in initGroup to drop the local copy of the tag.
		tagsDao.delete(groupId);
		setResult(RESULT_OK, intent);
		// 完成当前Activity
		this.finish();

	}

	/**
	 * isShow true leaves delete mode, showing both buttons; false enters delete mode and hides
	 * both. showDeleteTag is always the opposite of isShow.
	 */
	private void showAddAndDelete(boolean isShow) {

		int visibility;
		if (isShow)
			visibility = View.VISIBLE;
		else
			visibility = View.INVISIBLE;
		showDeleteTag = !isShow;
		addUserView.setVisibility(visibility);
		deleteUserView.setVisibility(visibility);
	}

	@Override
	public void onBackPressed() {
		// The hardware back key follows the same path as the bar's back button.
		back(null);
	}

	@Override
	public void back(View view) {
		// If anything changed, a dialog is shown. Cancel discards the changes and finishes;
		// confirm runs save, which finishes only on server success.
		if (compair(oldUserList, userList)) {
			final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
			dialog.setContentText(getString(R.string.if_exit)).setCancelListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finish();
				}
			}).setConfirmListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					save();
				}
			});
		} else {
			super.back(view);
		}
	}
}
