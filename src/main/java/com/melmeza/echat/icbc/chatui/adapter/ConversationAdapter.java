package com.melmeza.echat.icbc.chatui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.utils.CommonUtils;
import com.melmeza.echat.icbc.chatui.utils.SmileUtils;
import com.melmeza.echat.icbc.services.EMContact;
import com.melmeza.echat.icbc.services.EMContactManager;
import com.melmeza.echat.icbc.services.EMConversation;
import com.melmeza.echat.icbc.services.EMGroup;
import com.melmeza.echat.icbc.services.EMGroupManager;
import com.melmeza.echat.icbc.services.app.AppDefMgr;
import com.melmeza.echat.icbc.services.app.EMAppDef;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.Trans2PinYin;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 显示所有对话记录adapter
 * 
 */
public class ConversationAdapter extends ArrayAdapter<EMConversation>
{
	/**
	 * This is the same list handed to the superclass, so clearing or refilling it changes what the
	 * list shows. copyConversationList is a separate snapshot of the entries present at
	 * construction; later changes to objects are not in it.
	 */
	private List<EMConversation> conversationList;
	private List<EMConversation> copyConversationList;
	private LayoutInflater inflater;
	private ConversationFilter conversationFilter;
	private Drawable group = null;
	private Drawable user = null;
	private Drawable work = null;

	public ConversationAdapter(Context context, int textViewResourceId, List<EMConversation> objects)
	{
		super(context, textViewResourceId, objects);
		conversationList = objects;
		copyConversationList = new ArrayList<EMConversation>();
		// An empty search restores exactly this snapshot.
		copyConversationList.addAll(objects);
		inflater = LayoutInflater.from(context);

		// Loaded once and shared by every row that shows the work, user or group entry.
		this.group = context.getResources().getDrawable(R.drawable.group_icons);
		this.user = context.getResources().getDrawable(R.drawable.invites1);
		this.work = context.getResources().getDrawable(R.drawable.task);

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.row_chat_history, parent, false);
		}

		// The holder is stored in the view's tag, so the findViewById lookups run only once per
		// inflated row.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null)
		{
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.unreadLabel = (TextView) convertView.findViewById(R.id.unread_msg_number);
			holder.redFlag = (TextView) convertView.findViewById(R.id.red_flag);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.msgState = convertView.findViewById(R.id.msg_state);
			holder.list_item_layout = (RelativeLayout) convertView.findViewById(R.id.list_item_layout);
			holder.textView44 = (TextView) convertView.findViewById(R.id.textView44);
			holder.user_or = (TextView) convertView.findViewById(R.id.user_or);
			holder.iv_send_right = (ImageView) convertView.findViewById(R.id.iv_send_right);
			holder.is_tell_me = (ImageView) convertView.findViewById(R.id.is_tell_me);
			convertView.setTag(holder);
		}

		EMConversation conversation = getItem(position);
		holder._PK_ = conversation.getCode();

		if (conversation.isTopChat())
			holder.list_item_layout.setBackgroundResource(R.drawable.text_gray_selector);
		else
			holder.list_item_layout.setBackgroundResource(R.drawable.text_white_selector);

		// Recycled rows keep the visibility left by the previous conversation, so every optional
		// view is reset here. The branches below only switch on what their row needs.
		holder.message.setVisibility(View.VISIBLE);
		holder.unreadLabel.setVisibility(View.VISIBLE);
		holder.textView44.setVisibility(View.GONE);
		holder.name.setVisibility(View.VISIBLE);
		holder.user_or.setVisibility(View.GONE);
		holder.time.setVisibility(View.VISIBLE);
		holder.iv_send_right.setVisibility(View.INVISIBLE);
		holder.is_tell_me.setVisibility(View.GONE);

		String conversationCode = conversation.getCode();
		// 设置头像
		if (conversation.isGroup())
		{
			String uri = ImageUtils.getGroupIconUrl(conversationCode);
			ImageLoaderUtils.displayImage(uri, holder.avatar, ImageUtils.getGroupImageOptions(), ImageLoaderParam.getIconImageParam());

			String code = IDUtils.getId(conversationCode);
			EMGroup emGroup = EMGroupManager.getGroup(code);
			if (emGroup != null && !emGroup.isMsgAlert())
			{
				holder.is_tell_me.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// These codes are compared exactly and case-sensitively, and they are checked before
			// isApp, so the first matching code decides the avatar and label.
			if (conversation.getCode().equals("work"))
			{
				holder.avatar.setImageDrawable(this.work);
				holder.user_or.setText(getContext().getString(R.string.work));
				holder.user_or.setVisibility(View.VISIBLE);
			}
			else if (conversation.getCode().equals("user_or_group"))
			{
				holder.avatar.setImageDrawable(this.user);
				holder.user_or.setText(getContext().getString(R.string.user));
				holder.user_or.setVisibility(View.VISIBLE);
			}
			else if (conversation.getCode().equals("group"))
			{
				holder.avatar.setImageDrawable(this.group);
				holder.user_or.setText(getContext().getString(R.string.group));
				holder.user_or.setVisibility(View.VISIBLE);
			}
			else if (conversation.getCode().equals("weixin_fridend"))
			{
				holder.avatar.setImageDrawable(getContext().getResources().getDrawable(R.drawable.weixin));
				holder.user_or.setText(getContext().getString(R.string.weixin));
				holder.user_or.setVisibility(View.VISIBLE);
			}
			else if (conversation.getCode().equals("weixin_fridend_line"))
			{
				holder.avatar.setImageDrawable(getContext().getResources().getDrawable(R.drawable.friend_line));
				holder.user_or.setText(getContext().getString(R.string.weixin_friend));
				holder.user_or.setVisibility(View.VISIBLE);
			}
			else if (conversation.getCode().equals("APP_SUB_CHATTER"))
			{
				holder.avatar.setImageDrawable(getContext().getResources().getDrawable(R.drawable.default_brand_contact));
			}
			else if (conversation.getCode().equals("TASK_CONVERSATION"))
			{
				holder.avatar.setImageDrawable(getContext().getResources().getDrawable(R.drawable.task_chat));
			}
			else if (conversation.isApp())
			{
				String appCode = IDUtils.getId(conversationCode);
				EMAppDef appDef = AppDefMgr.instance().getApp(appCode);
				if (appDef != null)
				{
					String uri = ImageUtils.getAppIconUrl(appDef.getId());
					ImageLoaderUtils.displayImage(uri, holder.avatar, ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());
				}
			}
			else
			{
				String uri = ImageUtils.getUserIconUrl(conversationCode);
				ImageLoaderUtils.displayImage(uri, holder.avatar, ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());

				String code = IDUtils.getId(conversationCode);
				EMContact emContact = EMContactManager.getContact(code);
				if (emContact != null && !emContact.isNewMsgNotify())
				{
					holder.is_tell_me.setVisibility(View.VISIBLE);
				}
			}
		}

		holder.name.setText(conversation.getNickname());

		// The red flag is only ever shown on the task conversation. Every other row hides it.
		if (conversationCode.equals("TASK_CONVERSATION"))
		{
			if (conversation.hasRedFlag())
			{
				holder.redFlag.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.redFlag.setVisibility(View.GONE);
			}
		}
		else
		{
			holder.redFlag.setVisibility(View.GONE);
		}

		// INVISIBLE keeps the badge's space in the layout, so rows with and without unread
		// messages line up.
		if (conversation.getUnreadMsgCount() > 0)
		{
			// 显示与此用户的消息未读数
			holder.unreadLabel.setText(String.valueOf(conversation.getUnreadMsgCount()));
			holder.unreadLabel.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.unreadLabel.setVisibility(View.INVISIBLE);
		}

		if (conversation.getMsgCount() > 0)
		{
			// 把最后一条消息的内容作为item的message内容
			EMMessage lastMessage = conversation.getLastMessage();
			// A positive message count can still come with no last message. The row is then
			// blanked, like an empty conversation.
			if (lastMessage == null)
			{
				holder.message.setText("");
				holder.time.setText("");
			}
			else
			{

				try
				{
					holder.message.setText(SmileUtils.getSmiledText(getContext(), CommonUtils.getMessageDigest(lastMessage, getContext())), TextView.BufferType.SPANNABLE);
				}
				catch (Exception e)
				{

				}

				holder.time.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));
				// The failure marker is only for messages this side sent that ended in FAIL.
				// Received messages never show it.
				if (lastMessage.getDirect() == EMMessage.Direct.SEND && lastMessage.status == EMMessage.Status.FAIL)
				{
					holder.msgState.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.msgState.setVisibility(View.GONE);
				}
			}

		}
		else
		{
			holder.message.setText("");
			holder.time.setText("");
		}

		return convertView;
	}

	@Override
	public Filter getFilter()
	{
		// Created once and kept. It holds a reference to conversationList itself, not a copy.
		if (conversationFilter == null)
		{
			conversationFilter = new ConversationFilter(conversationList);
		}
		return conversationFilter;
	}

	/**
	 * Filters conversations by nickname. performFiltering runs off the UI thread, and
	 * publishResults runs on it.
	 */
	private class ConversationFilter extends Filter
	{
		List<EMConversation> mOriginalValues = null;

		public ConversationFilter(List<EMConversation> mList)
		{
			mOriginalValues = mList;
		}

		@Override
		protected FilterResults performFiltering(CharSequence prefix)
		{
			FilterResults results = new FilterResults();

			if (mOriginalValues == null)
			{
				mOriginalValues = new ArrayList<EMConversation>();
			}
			// An empty or null query skips matching and returns the construction-time snapshot.
			if (prefix == null || prefix.length() == 0)
			{
				results.values = copyConversationList;
				results.count = copyConversationList.size();
			}
			else
			{
				String prefixString = prefix.toString();
				// This walks the list currently shown, which publishResults replaces. Each query
				// therefore searches the result of the previous one.
				final int count = mOriginalValues.size();
				final ArrayList<EMConversation> newValues = new ArrayList<EMConversation>();

				for (int i = 0; i < count; i++)
				{
					final EMConversation value = mOriginalValues.get(i);
					String username = value.getNickname();

					// 按照昵称及其拼音查找
					String userNameSpellwrods = Trans2PinYin.getInstance().convertAll(username);
					// A row matches if its nickname's pinyin contains the query in any case, or if
					// the nickname itself contains the query exactly as typed.
					if (userNameSpellwrods.toLowerCase().contains(prefixString.toLowerCase()) || username.indexOf(prefixString) >= 0)
					{
						newValues.add(value);
					}
				}

				results.values = newValues;
				results.count = newValues.size();
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			// results.values is always another list, either the snapshot or a fresh one, so
			// clearing conversationList first does not lose the results.
			conversationList.clear();
			conversationList.addAll((List<EMConversation>) results.values);
			// With zero matches the data is reported as invalid instead of changed.
			if (results.count > 0)
			{
				notifyDataSetChanged();
			}
			else
			{
				notifyDataSetInvalidated();
			}
		}

	}

	/**
	 * _PK_ records the code of the conversation the row currently shows.
	 */
	public static class ViewHolder
	{
		public String _PK_;
		ImageView avatar;
		ImageView is_tell_me;
		ImageView iv_send_right;
		TextView unreadLabel;
		TextView name;
		TextView redFlag;
		TextView message;
		TextView time;
		TextView textView44;
		TextView user_or;
		View msgState;
		RelativeLayout list_item_layout;
	}
}
