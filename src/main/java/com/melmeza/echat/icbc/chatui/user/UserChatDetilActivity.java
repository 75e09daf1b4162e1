/*
 * Shows a chat-settings screen for one contact, looked up by the "userId" extra, with the
 * contact's avatar and name. The screen lets the user switch new-message notification, switch
 * top-chat, clear the conversation after a confirm, and pick users to start a chat. Each on/off
 * setting is held as a pair of icons where one is visible. initNewMsgNotifyView and
 * initTopChatView set those pairs once from the contact, and the click handlers read them to pick
 * the next state. onActivityResult takes the selector's result: several ids create a group and
 * open it, and a single id opens a one-to-one chat.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.activity.ChatActivity;
import com.melmeza.echat.icbc.chatui.activity.ContactDetailActivity;
import com.melmeza.echat.icbc.chatui.activity.GroupListActivity;
import com.melmeza.echat.icbc.chatui.activity.UserSelectorActivity;
import com.melmeza.echat.icbc.chatui.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.icbc.services.EMContact;
import com.melmeza.echat.icbc.services.EMContactManager;
import com.melmeza.echat.icbc.services.EMConversationManager;
import com.melmeza.echat.icbc.services.EMGroup;
import com.melmeza.echat.icbc.services.EMGroupManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.utils.CommTypeUtils;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.ToastUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.ArrayList;

public class UserChatDetilActivity extends BaseActivity {

	/**
	 * Request code given to startActivityForResult for the user selector; onActivityResult acts
	 * only on results that carry this code.
	 */
	private static  int user_select = 13;
	/**
	 * Sent to the server as NEW_MSG_NOTIFY; updateSetting's success path treats "2" as off and any
	 * other value as on.
	 */
	private static  String NEW_MSG_NOTIFY_TRUE = "1";
	private static  String NEW_MSG_NOTIFY_FALSE = "2";
	private static String TAG = "UserCharDetilActivity";
	/**
	 * Each setting has an open and a close icon, and the code keeps exactly one of each pair
	 * visible.
	 */
	private ImageView friend_icon, notification_open, notification_close, to_up_open, to_up_close, add_g;
	private TextView name_friend;
	/**
	 * Set in onCreate and read or changed by every handler and callback below, so it must be
	 * non-null before any listener is attached.
	 */
	private EMContact frienduser;
	private RelativeLayout new_message_notification, to_up, clear_log;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_char_detil);
		setBarTitle(R.string.user_xiangxiziliao);

		final String code = getIntent().getStringExtra("userId");
		frienduser = EMContactManager.getInstance().getContact(code);
		// With no cached contact the screen cannot fill in, so it closes before any view is bound;
		// the return stops later lines from using the null contact.
		if (frienduser == null) {
			showShortMsg("用户信息加载失败");
			finish();
			return;
		}
		friend_icon = (ImageView) findViewById(R.id.friend_icon);
		// The avatar URL comes from the contact code, and the image loader fills the view with
		// icon-sized options.
		String uri = ImageUtils.getUserIconUrl(code);
		ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
		ImageLoaderService.getInstance().displayImage(uri, friend_icon, ImageUtils.getUserImageOptions(), param);

		friend_icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the same id under the same "userId" key, so the detail screen looks up
				// the same contact.
				startActivity(new Intent(UserChatDetilActivity.this, ContactDetailActivity.class)
						.putExtra("userId", code));
			}
		});

		name_friend = (TextView) findViewById(R.id.name_friend);
		name_friend.setText(frienduser.getName());

		notification_open = (ImageView) findViewById(R.id.notification_open);
		notification_close = (ImageView) findViewById(R.id.notification_close);
		to_up_open = (ImageView) findViewById(R.id.to_up_open);
		to_up_close = (ImageView) findViewById(R.id.to_up_close);
		new_message_notification = (RelativeLayout) findViewById(R.id.new_message_notification);
		new_message_notification.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The visible icon is the only record of the current state. The icon flips right
				// away, but the contact's flag changes only in updateSetting's success callback, so
				// after a failed save the icon and the stored setting disagree.
				if (notification_open.getVisibility() == View.VISIBLE) {
					notification_open.setVisibility(View.INVISIBLE);
					notification_close.setVisibility(View.VISIBLE);
					updateSetting(frienduser.getCode(), NEW_MSG_NOTIFY_FALSE);
				} else {
					notification_open.setVisibility(View.VISIBLE);
					notification_close.setVisibility(View.INVISIBLE);
					updateSetting(frienduser.getCode(), NEW_MSG_NOTIFY_TRUE);
				}

			}
		});
		to_up = (RelativeLayout) findViewById(R.id.to_up);
		to_up.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (to_up_open.getVisibility() == View.VISIBLE) {
					to_up_open.setVisibility(View.INVISIBLE);
					to_up_close.setVisibility(View.VISIBLE);
					// Unlike notification, top-chat changes the contact's flag at once and saves
					// it only locally under "TOP_CHAT", with no server call, so icon and flag
					// change together.
					frienduser.setTopChat(false);
				} else {
					to_up_open.setVisibility(View.VISIBLE);
					to_up_close.setVisibility(View.INVISIBLE);
					frienduser.setTopChat(true);
				}
				EMContactManager.saveToLocal(frienduser, "TOP_CHAT");
			}
		});
		clear_log = (RelativeLayout) findViewById(R.id.clear_log);
		clear_log.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(UserChatDetilActivity.this);
				dialog.setContentText("确认清空沟通记录?")
						.setConfirmListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								// Builds the user-type full id from the contact code and clears
								// the conversation stored under that id.
								String chatId = IDUtils.getFullId(frienduser.getCode(), IDUtils.IDType.TYPE_USER);
								EMConversationManager.getInstance().clearConversation(chatId);
								showShortMsg("记录清除成功");
							}
						});
			}
		});
		add_g = (ImageView) findViewById(R.id.add_g);
		add_g.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the user selector with this contact's code in "selectIds"; the picked
				// users come back to onActivityResult under user_select.
				Intent intentuser = new Intent(UserChatDetilActivity.this, UserSelectorActivity.class);
				intentuser.putExtra("DISPLAY_TYPE", 1);
				intentuser.putExtra(GroupListActivity.SHOW_ME, GroupListActivity.SHOW_ME);
				intentuser.putExtra("selectIds", frienduser.getCode());
				intentuser.putExtra("title", "发起群聊");
				startActivityForResult(intentuser, user_select);
			}
		});

		// Both calls write to the icon views, so they must run after the findViewById calls above.
		initNewMsgNotifyView();
		initTopChatView();
	}

	private void initNewMsgNotifyView() {
		if (frienduser.isNewMsgNotify()) {
			notification_open.setVisibility(View.VISIBLE);
			notification_close.setVisibility(View.INVISIBLE);
		} else {
			notification_open.setVisibility(View.INVISIBLE);
			notification_close.setVisibility(View.VISIBLE);
		}
	}

	private void initTopChatView() {
		if (frienduser.isTopChat()) {
			to_up_open.setVisibility(View.VISIBLE);
			to_up_close.setVisibility(View.INVISIBLE);
		} else {
			to_up_open.setVisibility(View.INVISIBLE);
			to_up_close.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Sends friendUser and NEW_MSG_NOTIFY to updateFriendSetting of CC_USER_FRIENDS. Only on
	 * success does it change the contact's flag and persist it through EMContactManager under
	 * "NEW_MSG_NOTIFY"; on error it only shows a message.
	 */
	private void updateSetting(String code, final String newMsgNotify) {
		Bean param = new Bean();
		param.set("friendUser", code);
		param.set("NEW_MSG_NOTIFY", newMsgNotify);
		ShortConnection.doAct("CC_USER_FRIENDS", "updateFriendSetting", param, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				showLongMsg("设置保存成功");
				// Example: "2" sets the flag false; "1", or any other string, sets it true.
				if (newMsgNotify.equals(NEW_MSG_NOTIFY_FALSE)) {
					frienduser.setNewMsgNotify(false);
				} else {
					frienduser.setNewMsgNotify(true);
				}
				EMContactManager.updateFriendSetting(frienduser, "NEW_MSG_NOTIFY");
			}

			@Override
			public void onError(OutBean outBean) {
				showLongMsg("设置保存失败");
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		try {
			// A null result, or one from another request, is ignored.
			if (data != null && requestCode == user_select) {
				final ArrayList<String> ids = data.getStringArrayListExtra("ids");
				final ArrayList<String> names = data.getStringArrayListExtra("names");
				// Example: ids [a, b] go to group creation; [a] opens a chat with a and
				// names.get(0); an empty list does nothing. Uses names index for index with ids.
				if (ids.size() > 1) {

					// Group creation starts on a new thread, and the loading dialog is posted back
					// through runOnUiThread because it touches views.
					new Thread() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showLoadingDlg("请稍候...");
								}
							});

							EMGroupManager.createGroup(ids, names, new CmdCallback() {
								@Override
								public void onSuccess(final OutBean outBean) {
									// The response data is a Bean whose id is the new group's id;
									// the group is read from EMGroupManager by that id and then
									// opened.
									final Bean bean = (Bean) outBean.getData();
									EMGroup group = EMGroupManager.getGroup(bean.getId());

									cancelLoadingDlg();
									startChat(group);
								}

								@Override
								public void onError(OutBean outBean) {
									ToastUtils.longMsg(outBean.getRealErrorMsg());
									cancelLoadingDlg();
								}
							});
						}
					}.start();
				} else if (ids.size() == 1) {
					String userId = ids.get(0);
					String nickname = names.get(0);
					startChat(userId, nickname, IDUtils.IDType.TYPE_USER);
				}
			}
		} catch (Exception e) {
			// failures while starting the chat are ignored
		}
	}

	/**
	 * Opens ChatActivity as a group chat, passing the group-type full id built from the group code
	 * and the group's name.
	 */
	private void startChat(EMGroup group) {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("type", CommTypeUtils.GROUP);
		intent.putExtra("id", IDUtils.getFullId(group.getCode(), IDUtils.IDType.TYPE_GROUP));
		intent.putExtra("name", group.getName());
		startActivity(intent);
	}
}
