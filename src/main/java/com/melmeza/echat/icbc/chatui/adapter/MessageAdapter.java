/*
 * Adapts one conversation's messages into list rows for ChatActivity, and handles multi-select and
 * resend taps on those rows. Row count and items are read from the conversation on every call, and
 * each row's view is built by that message's body, which receives this adapter's conversation and
 * shared timer map first. A multi-select mode, switched through setIsMoreOperate, shows a checkbox
 * on each row and the activity's bottom bar. Row taps toggle message ids in selectList, and every
 * change calls refresh so visible rows redraw.
 */
package com.melmeza.echat.icbc.chatui.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.AlertDialog;
import com.melmeza.echat.icbc.chatui.activity.ChatActivity;
import com.melmeza.echat.icbc.services.EMChatManager;
import com.melmeza.echat.icbc.services.EMConversation;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.services.msg.MessageBody;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

public class MessageAdapter extends BaseAdapter {

	private ChatActivity activity;
	private EMConversation conversation;

	public MessageAdapter(ChatActivity context, String username) {
		this.activity = context;
		// The conversation is looked up once here, but getCount and getItem query it on each call,
		// so refresh alone shows any messages added to it later.
		conversation = EMChatManager.getInstance().getConversation(username);
	}

	// 多选功能
	private boolean isMoreOperate;
	/**
	 * One map is handed to every message body in getView, so all rows share the same timers for
	 * this adapter's lifetime.
	 */
	private Map<String, Timer> timers = new ConcurrentHashMap<String, Timer>();

	/**
	 * Toggles an id in the selection: tapping the same row twice adds and then removes it, and
	 * each change triggers a redraw.
	 */
	public void doSelect(String id) {
		// A null or empty id leaves the selection unchanged and causes no refresh.
		if (!TextUtils.isEmpty(id)) {
			if (selectList.contains(id)) {
				selectList.remove(id);
			} else {
				selectList.add(id);
			}
			refresh();
		}
	}

	/**
	 * Holds the selected message ids in tap order. getSelectList returns this list itself, so
	 * callers see later changes.
	 */
	private List<String> selectList = new ArrayList<String>();

	public List<String> getSelectList() {
		return selectList;
	}

	/**
	 * Leaving the mode clears the selection, so entering it again starts with nothing selected.
	 * Entering it also hides the keyboard.
	 */
	public void setIsMoreOperate(boolean operate) {
		if (!operate) {
			selectList.clear();
			activity.bottom_more.setVisibility(View.GONE);
		} else {
			activity.bottom_more.setVisibility(View.VISIBLE);
			activity.hideKeyboardAndOther();
		}
		isMoreOperate = operate;
		refresh();
	}

	public boolean getIsMoreOperate() {
		return isMoreOperate;
	}

	@Override
	public int getCount() {
		return conversation.getMsgCount();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public EMMessage getItem(int position) {
		return conversation.getMessage(position);
	}

	/**
	 * The id is just the position, so it does not follow a message when rows are inserted above
	 * it.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Maps a message's type and direction to one of the 16 constants below. For example, a
		// received text message flagged is_video_call gives 15.
		EMMessage emMessage = conversation.getMessage(position);
		if (emMessage.getType() == EMMessage.Type.TXT) {

			// The call flags are checked only for text messages. If both flags are set,
			// is_voice_call wins.
			if (emMessage.getBooleanAttribute("is_voice_call", false))
				return emMessage.getDirect() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VOICE_CALL
						: MESSAGE_TYPE_SENT_VOICE_CALL;
			else if (emMessage.getBooleanAttribute("is_video_call",
					false)) {
				return emMessage.getDirect() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VIDEO_CALL
						: MESSAGE_TYPE_SENT_VIDEO_CALL;
			} else {
				return emMessage.getDirect() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT
						: MESSAGE_TYPE_SENT_TXT;
			}

		}
		if (emMessage.getType() == EMMessage.Type.IMAGE) {
			return emMessage.getDirect() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_IMAGE
					: MESSAGE_TYPE_SENT_IMAGE;

		}
		if (emMessage.getType() == EMMessage.Type.LOCATION) {
			return emMessage.getDirect() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_LOCATION
					: MESSAGE_TYPE_SENT_LOCATION;

		}
		if (emMessage.getType() == EMMessage.Type.VOICE) {
			return emMessage.getDirect() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VOICE
					: MESSAGE_TYPE_SENT_VOICE;

		}
		if (emMessage.getType() == EMMessage.Type.VIDEO) {
			return emMessage.getDirect() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VIDEO
					: MESSAGE_TYPE_SENT_VIDEO;

		}
		if (emMessage.getType() == EMMessage.Type.FILE) {
			return emMessage.getDirect() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_FILE
					: MESSAGE_TYPE_SENT_FILE;
		}

		// Types not listed here return -1, which Android's Adapter defines as
		// IGNORE_ITEM_VIEW_TYPE, so such rows are not recycled.
		return -1;// invalid
	}

	@Override
	public int getViewTypeCount() {
		// This must exceed the largest constant (15). Adding a view type means raising it.
		return 16;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		EMMessage message = getItem(position);
		// A message with no sender is stamped with the logged-in user's full id before its body
		// builds the view.
		if (message.getFrom() == null
				|| message.getFrom().length() == 0) {
			String current = EMSessionManager.getLoginInfo().getCode();
			String user = IDUtils.getFullId(current, IDUtils.IDType.TYPE_USER);
			message.setFrom(user);
		}
		// The body needs the conversation and the timers before getView, because it builds the row
		// from them.
		message.getBody().setConversation(conversation);
		message.getBody().setTimers(timers);
		View view = message.getBody().getView(activity, convertView, position);

		view.setClickable(true);
		// A fresh listener is set on every bind, because recycled views would otherwise keep the
		// closure from an earlier position.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isMoreOperate) {
					Object tag = v.getTag();
					if (null != tag) {
						MessageBody.MessageHolder holder = (MessageBody.MessageHolder) tag;
						// The view's tag is expected to be the body's MessageHolder, whose _PK_ is
						// the id kept in selectList.
						doSelect(holder._PK_);
					}
				} else {
					activity.hideKeyboardAndOther();
				}
			}
		});
		MessageBody.MessageHolder holder = (MessageBody.MessageHolder) view.getTag();
		// Rows without a checkbox or holder, or an activity without the bottom bar, skip the
		// selection layout entirely.
		if (holder != null && holder.more_select_box != null
				&& activity.bottom_more != null) {
			if (isMoreOperate) {
				activity.bottom_more.setVisibility(View.VISIBLE);
				holder.more_select_box.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.more_select_box
						.getLayoutParams();
				// In selection mode the box is 24dp wide with a 10dp right margin. Otherwise it is
				// made INVISIBLE, but width 1 and margin 0 shrink the space it still takes up.
				params.width = MomentsUtils.dip2px(activity, 24);
				params.rightMargin = MomentsUtils.dip2px(activity, 10);
				holder.more_select_box.setLayoutParams(params);
				// Without a key the row cannot be matched against selectList, so its icon is left
				// as it was.
				if (TextUtils.isEmpty(holder._PK_)) {
					EMLog.d("Message", "-------------------is null");
				} else {
					if (selectList.contains(holder._PK_)) {
						holder.more_select_box
								.setImageResource(R.drawable.selecter_selected_icon);
					} else {
						holder.more_select_box
								.setImageResource(R.drawable.selecter_unselected_icon);
					}
				}
			} else {
				activity.bottom_more.setVisibility(View.GONE);
				holder.more_select_box.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.more_select_box
						.getLayoutParams();
				params.width = 1;
				params.rightMargin = 0;
				holder.more_select_box.setLayoutParams(params);
			}
		}
		// 发送的消息：点击状态图标重发
		if (message.getDirect() == EMMessage.Direct.SEND) {
			// Only sent messages whose layout has a msg_status view get the resend tap.
			View statusView = view.findViewById(R.id.msg_status);
			if (statusView != null) {
				statusView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, AlertDialog.class);
						intent.putExtra("msg",
								activity.getString(R.string.confirm_resend));
						intent.putExtra("title", activity
								.getString(R.string.resend));
						intent.putExtra("cancel", true);
						// The row position goes into the dialog intent. The request code, chosen
						// by message type, is what the activity gets back with the result. Other
						// types start nothing.
						intent.putExtra("position", position);
						if (message.getType() == EMMessage.Type.TXT)
							activity.startActivityForResult(intent, ChatActivity.REQUEST_CODE_TEXT);
						else if (message.getType() == EMMessage.Type.VOICE)
							activity.startActivityForResult(intent, ChatActivity.REQUEST_CODE_VOICE);
						else if (message.getType() == EMMessage.Type.IMAGE)
							activity.startActivityForResult(intent, ChatActivity.REQUEST_CODE_PICTURE);
						else if (message.getType() == EMMessage.Type.LOCATION) {
							activity.startActivityForResult(intent, ChatActivity.REQUEST_CODE_LOCATION);
						} else if (message.getType() == EMMessage.Type.FILE) {
							activity.startActivityForResult(intent, ChatActivity.REQUEST_CODE_FILE);
						} else if (message.getType() == EMMessage.Type.VIDEO) {
							activity.startActivityForResult(intent, ChatActivity.REQUEST_CODE_VIDEO);
						}

					}
				});
			}
		}
		return view;
	}

	/**
	 * Each received/sent pair gets its own value from 0 to 15, so recycled rows are only reused
	 * for matching layouts.
	 */
	private static final int MESSAGE_TYPE_RECV_TXT = 0;
	private static final int MESSAGE_TYPE_SENT_TXT = 1;
	private static final int MESSAGE_TYPE_SENT_IMAGE = 2;
	private static final int MESSAGE_TYPE_SENT_LOCATION = 3;
	private static final int MESSAGE_TYPE_RECV_LOCATION = 4;
	private static final int MESSAGE_TYPE_RECV_IMAGE = 5;
	private static final int MESSAGE_TYPE_SENT_VOICE = 6;
	private static final int MESSAGE_TYPE_RECV_VOICE = 7;
	private static final int MESSAGE_TYPE_SENT_VIDEO = 8;
	private static final int MESSAGE_TYPE_RECV_VIDEO = 9;
	private static final int MESSAGE_TYPE_SENT_FILE = 10;
	private static final int MESSAGE_TYPE_RECV_FILE = 11;
	private static final int MESSAGE_TYPE_SENT_VOICE_CALL = 12;
	private static final int MESSAGE_TYPE_RECV_VOICE_CALL = 13;
	private static final int MESSAGE_TYPE_SENT_VIDEO_CALL = 14;
	private static final int MESSAGE_TYPE_RECV_VIDEO_CALL = 15;

}
