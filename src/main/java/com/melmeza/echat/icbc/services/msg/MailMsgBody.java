/*
 * Wraps a rich-text mail message: the raw JSON string is kept as received and parsed into a Bean
 * at construction. Accessors read the "title", "text", "link" and "media" keys from that Bean,
 * where "media" is base64 image data used as the avatar and optionally cached to a file per
 * message. getView shows the HTML title as plain text and the content as styled text, and a tap
 * opens the link in a web view tied to the current chat. Serialization and parceling both output
 * only the raw string, with "app_richtext::" in front when serialized.
 */
package com.melmeza.echat.icbc.services.msg;

import android.os.Parcel;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ChatActivity;
import com.melmeza.echat.icbc.chatui.dialog.EMMenu;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.webview.WebviewParam;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.Lang;
import com.melmeza.echat.icbc.utils.OpenUrlUtils;
import com.melmeza.echat.icbc.utils.StorageHelper;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.io.File;

/**
 * 说明：富文本邮件消息
 */
public class MailMsgBody extends MessageBody {
	private static final String TAG = "MailMsgBody";
	/**
	 * The raw input is kept unchanged so that toSerialized and writeToParcel reproduce exactly
	 * what was received.
	 */
	private String message = null;
	private Bean data = null;

	public MailMsgBody(String msg) {
		message = msg;
		EMLog.d(TAG, msg);
		try {
			EMLog.d(TAG, msg);
			// If parsing throws, the error is logged and an empty Bean is used instead, so data is
			// never null after construction and the accessors still run.
			data = JsonUtils.toBean(msg);
		} catch (Exception e) {
			EMLog.e(TAG, e.getMessage(), e);
			data = new Bean();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public EMMenu.Type[] getMenuTypes() {
		// The base menu without TRANS.
		return new EMMenu.Type[] { EMMenu.Type.DELETE, EMMenu.Type.MORE };
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(message);
	}

	public String getBase64() {
		return this.data.getStr("media");
	}

	public File getUserImg() {
		// The decoded file is cached per message. Base64 is decoded only when the file is absent
		// and media is non-empty, and the File is returned either way, so callers may get a path
		// that does not exist.
		File localThumb = getLocalThumb();
		if (!localThumb.exists()) {
			if (!TextUtils.isEmpty(getBase64())) {
				Lang.base64ToFile(getBase64(), localThumb);
			}
		}
		return localThumb;
	}

	private File getLocalThumb() {
		// The path is the image directory plus the message id and "_thumb200.jpg"; for example, id
		// "m1" gives "m1_thumb200.jpg". The owning message must already be set.
		return new File(StorageHelper.getInstance().getImagePath()
				.getAbsolutePath(), getEMMessage().getMsgId() + "_thumb200.jpg");
	}

	@Override
	public EMMessage.Type getType() {
		return EMMessage.Type.APP_RICHTEXT;
	}

	@Override
	public String getDigest() {
		return this.data.getStr("title");
	}

	@Override
	public View getView(final ChatActivity activity, View convertView,
			int position) {
		Holder holder = null;
		// Any recycled mail Holder is reused whatever its direction, since both directions share
		// the row_message_mail layout.
		if (convertView != null && convertView.getTag() != null
				&& convertView.getTag() instanceof Holder) {
			holder = (Holder) convertView.getTag();
			EMLog.d(TAG, "view 对象重用成功。");
		}
		if (holder == null) {
			convertView = View.inflate(activity, R.layout.row_message_mail,
					null);
			holder = new Holder();
			holder.timestamp = (TextView) convertView
					.findViewById(R.id.timestamp);
			holder.isReceived = isReceived();
			holder.mail_content = (TextView) convertView
					.findViewById(R.id.mail_content);
			holder.head_iv = (ImageView) convertView
					.findViewById(R.id.iv_userhead);
			holder.more_select_box = (ImageView) convertView
					.findViewById(R.id.more_select_box);
			holder.message_title = (TextView) convertView
					.findViewById(R.id.message_title);
			holder.ll_container = convertView.findViewById(R.id.ll_container);
			convertView.setTag(holder);
		}
		holder._PK_ = getEMMessage().getMsgId(); // 获取聊天内容主键

		// nicknameView is never assigned for this layout and the avatar is passed as null, so
		// showBaseInfo fills in only the timestamp; the avatar is set below from the base64 media
		// instead of from an icon URL.
		showBaseInfo(activity, position, holder.nicknameView, null,
				holder.timestamp);
		if (StringUtils.isNotEmpty(getBase64())) {
			// The image is decoded on every bind; when there is no media the default avatar is
			// shown, so a recycled row does not keep another message's image.
			holder.head_iv.setImageBitmap(Lang.base64ToBitmap(getBase64()));
		} else {
			holder.head_iv.setImageResource(R.drawable.default_avatar);
		}
		holder.mail_content.setText(getContent());
		holder.message_title.setText(getMessageTitle());
		holder.ll_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The web view parameters are built from the chat's full id split into id and
				// type, the chat name, and this message's link.
				String fullId = activity.getToChatObjId();
				String id = IDUtils.getId(fullId);
				String name = activity.getToChatObjName();
				String url = getLink();
				IDUtils.IDType chatterType = IDUtils.getType(fullId);
				WebviewParam param = WebviewParam.toParam(id, name, url,
						chatterType);
				OpenUrlUtils.open(activity, param);
			}
		});
		setOnLongClickListener(activity, holder.ll_container, position); // 设置长按事件监听
		return convertView;

	}

	public static class Holder extends MessageHolder {
		public TextView mail_content;
		public TextView message_title;
		public View ll_container;
	}

	@Override
	public String toSerialized(boolean isSend) {
		EMLog.d(TAG, this.message);
		return "app_richtext::" + this.message;
	}

	public String getMessageTitle() {
		String title = data.getStr("title");
		// HTML in the title is rendered and then flattened to plain text, which drops the styling;
		// the content below keeps its spans.
		return Html.fromHtml(title).toString();
	}

	public Spanned getContent() {
		String content = data.getStr("text");
		return Html.fromHtml(content);
	}

	public String getLink() {
		return data.getStr("link");
	}

}
