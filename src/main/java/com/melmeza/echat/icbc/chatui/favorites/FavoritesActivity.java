package com.melmeza.echat.icbc.chatui.favorites;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.chatui.user.ForwardActivity;
import com.melmeza.echat.icbc.chatui.widget.FlowLayout;
import com.melmeza.echat.icbc.dao.FavoritesDao;
import com.melmeza.echat.icbc.dao.FavoritesTagDao;
import com.melmeza.echat.icbc.dao.FavoritesTagRelationDao;
import com.melmeza.echat.icbc.services.FavoritesManager;
import com.melmeza.echat.icbc.services.EMChatManager;
import com.melmeza.echat.icbc.services.EMContactManager;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.services.msg.EMMessageUtils;
import com.melmeza.echat.icbc.services.msg.ImageMessageBody;
import com.melmeza.echat.icbc.services.msg.TextMessageBody;
import com.melmeza.echat.icbc.services.base.SqlBean;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏：本地收藏表（新的在前），可按标签筛选。点一条弹出转发、加标签、删除；长按标签删除该标签。
 * 标签只在本地：favorites_tag 存名称，favorites_tag_relation 以收藏的 CLIENT_ID 关联。
 */
public class FavoritesActivity extends BaseActivity {
	private FavoritesDao favoritesDao = new FavoritesDao();
	private FavoritesTagDao tagDao = new FavoritesTagDao();
	private FavoritesTagRelationDao relationDao = new FavoritesTagRelationDao();
	private List<Bean> list = new ArrayList<Bean>();
	private BaseAdapter adapter;
	private FlowLayout tagsView;
	/** 筛选的标签，空为全部 */
	private String tagId = "";
	/** 正在转发的收藏内容 */
	private Bean sending;

	/**
	 * FavoritesManager.del reports through this handler; any message, whatever its what, reloads
	 * the list.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites);
		setBarTitle(R.string.chat_more_collect);
		tagsView = (FlowLayout) findViewById(R.id.tags);
		ListView listView = (ListView) findViewById(R.id.list);
		adapter = new BaseAdapter() {
			public int getCount() {
				return list.size();
			}

			public Bean getItem(int position) {
				return list.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// A fresh row is inflated for every position, so the image made visible for one
				// favourite never carries over to another.
				View view = getLayoutInflater().inflate(R.layout.row_favorites, null);
				Bean bean = getItem(position);
				Bean content = JsonUtils.toBean(bean.getStr("CONTENT"));
				// A title wins over the text; when both are empty the link is shown instead.
				String text = content.isNotEmpty("title") ? content.getStr("title") : content.getStr("text");
				((TextView) view.findViewById(R.id.text)).setText(text.length() > 0 ? text : content.getStr("link"));
				if (content.isNotEmpty("img")) {
					ImageView img = (ImageView) view.findViewById(R.id.img);
					img.setVisibility(View.VISIBLE);
					ImageLoaderService.getInstance().displayImage(content.getStr("img"), img,
							ImageLoaderParam.getFavoritesImageParam());
				}
				String tags = "";
				// Each row runs one relation query plus one tag lookup per tag every time it is
				// drawn.
				for (Bean rel : relationDao.findByFAVORITES_ID(bean.getStr("CLIENT_ID"))) {
					tags += "  #" + tagDao.findByTAGID(rel.getStr("FAVORITES_TAG_ID")).getStr("NAME");
				}
				((TextView) view.findViewById(R.id.info)).setText(EMContactManager.getContact(IDUtils.getId(content.getStr("author"))).getName() + "  " + bean.getStr("TIME") + tags);
				return view;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showMenu(list.get(position));
			}
		});
		registerReceiver(ForwardActivity.ACTION_FORWARD_USER_OR_GROUP_OR_TASK, receiver);
		refresh();
	}

	/** 标签条（全部 + 各标签）和所选标签下的收藏 */
	private void refresh() {
		tagsView.removeAllViews();
		// The "全部" entry has an empty id: choosing it clears the filter, and it never gets the
		// long-click delete.
		addTagView(new Bean().set("FAVORITES_TAG_ID", "").set("NAME", "全部"));
		for (Bean tag : tagDao.finds(null)) {
			addTagView(tag);
		}
		List<String> ids = new ArrayList<String>();
		for (Bean rel : relationDao.findByFAVORITES_TAG_ID(tagId)) {
			ids.add(rel.getStr("FAVORITES_ID"));
		}
		list.clear();
		// Newest first by CREATE_TIME.
		for (Bean bean : favoritesDao.finds(new SqlBean().desc("CREATE_TIME"))) {
			// Relations are keyed on CLIENT_ID, while deleting a favourite uses ID.
			if (tagId.length() == 0 || ids.contains(bean.getStr("CLIENT_ID"))) {
				list.add(bean);
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void addTagView(final Bean tag) {
		TextView view = (TextView) getLayoutInflater().inflate(R.layout.favorites_tag_item, tagsView, false);
		view.setText(tag.getStr("NAME"));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tagId = tag.getStr("FAVORITES_TAG_ID");
				refresh();
			}
		});
		if (tag.isNotEmpty("FAVORITES_TAG_ID")) {
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Links go before the tag itself, and the filter resets to all because the
					// chosen tag may be the one removed.
					relationDao.deleteTAG_ID(tag.getStr("FAVORITES_TAG_ID"));
					// Deleting by name is enough because addTag reuses an existing tag of the same
					// name instead of adding another.
					tagDao.delByName(tag.getStr("NAME"));
					tagId = "";
					refresh();
					return true;
				}
			});
		}
		tagsView.addView(view);
	}

	private void showMenu(final Bean bean) {
		List<CommonMenuItem> items = new ArrayList<CommonMenuItem>();
		items.add(CommonMenuItem.create("send", getString(R.string.forward)));
		items.add(CommonMenuItem.create("tag", getString(R.string.tag)));
		items.add(CommonMenuItem.create("del", getString(R.string.delete)));
		final CommonMenuDialog dialog = new CommonMenuDialog(this, items);
		dialog.itemClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				String code = ((CommonMenuItem) v.getTag()).getCode();
				if ("send".equals(code)) {
					// Held until ForwardActivity broadcasts the chosen recipients; the receiver
					// does the sending.
					sending = JsonUtils.toBean(bean.getStr("CONTENT"));
					startActivity(new Intent(FavoritesActivity.this, ForwardActivity.class));
				} else if ("tag".equals(code)) {
					addTag(bean);
				} else {
					FavoritesManager.del(bean.getStr("ID"), handler);
				}
			}
		});
	}

	/** 给收藏加一个标签：同名标签共用一条 */
	private void addTag(final Bean bean) {
		final View view = getLayoutInflater().inflate(R.layout.dialog_favorites_tag, null);
		new AlertDialog.Builder(this).setView(view).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				String name = ((EditText) view.findViewById(R.id.tag_name)).getText().toString().trim();
				// A blank name is ignored, though the dialog still closes.
				if (name.length() == 0) {
					return;
				}
				Bean tag = tagDao.findByName(name);
				if (tag.isEmpty()) {
					// The new tag's id is the current time in milliseconds, as text.
					tag.set("FAVORITES_TAG_ID", String.valueOf(System.currentTimeMillis())).set("NAME", name);
					tagDao.save(tag);
				}
				// Any earlier link between this tag and this favourite is dropped first, so
				// tagging twice still lists the tag once.
				relationDao.deleteByFAVORITES_TAG_ID(tag.getStr("FAVORITES_TAG_ID"), bean.getStr("CLIENT_ID"));
				relationDao.save(new Bean().set("FAVORITES_TAG_ID", tag.getStr("FAVORITES_TAG_ID"))
						.set("FAVORITES_ID", bean.getStr("CLIENT_ID")));
				refresh();
			}
		}).setNegativeButton("取消", null).show();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// User ids take precedence; group ids are read only when no user list came. With
			// neither, nothing is sent and sending stays pending.
			List<String> ids = intent.getStringArrayListExtra(ForwardActivity.userIds);
			if (ids == null) {
				ids = intent.getStringArrayListExtra(ForwardActivity.groupIds);
			}
			if (sending != null && ids != null) {
				send_re(sending, ids);
				// Cleared after sending, so a later forward broadcast does not send this favourite
				// again.
				sending = null;
				showShortMsg("已发送");
			}
		}
	};

    /**
     * Sends a saved picture (the favourite's CONTENT: img = its URL, base64 = its thumbnail, may
     * be empty) as an image message to each id, one message per recipient; a favourite without
     * img goes as a text message of its text (or link). Bare ids are user
     * codes; ids that carry a type prefix (a group's "g__...") are used as they are.
     */
    public static void send_re(Bean content, List<String> ids) {
        // Computed once for the whole loop: the sender is the logged-in user as a full user id.
        String fullMyId = IDUtils.getFullId(EMSessionManager.getLoginInfo().getCode(),
                IDUtils.IDType.TYPE_USER);
        for (String id : ids) {
            String toId = id;
            // Example: a bare user code gets the user type prefix, while "g__..." passes through
            // unchanged.
            if (IDUtils.getType(id) == null) {
                toId = IDUtils.getFullId(id, IDUtils.IDType.TYPE_USER);
            }
            // The picture is already on the server, so the body carries only its file id and no
            // local file: it is sent without a new upload.
            EMMessage msg = EMMessage.createSendMessage();
            if (content.isEmpty("img")) {
                msg.addBody(new TextMessageBody(content.isNotEmpty("text") ? content.getStr("text") : content.getStr("link")));
            } else {
                ImageMessageBody body = new ImageMessageBody();
                body.setRemoteUrl(ImageUtils.getImageId(content.getStr("img")));
                body.setBase64(content.getStr("base64"));
                msg.addBody(body);
            }
            // A new id for every message, since each recipient gets a separate one.
            msg.setMsgId(EMMessageUtils.getUniqueMessageId());
            msg.setServerMessageId("");
            msg.setFrom(fullMyId);
            msg.setTo(toId);
            EMChatManager.getInstance().saveAndSendMessage(msg, false);
        }
    }
}
