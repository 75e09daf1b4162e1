/*
 * Chat message body for rich text stored as one string of "::"-separated fields: title, content,
 * an important flag and a comma list of image ids. The constructor strips the "hybirdtext::"
 * prefix and splits the rest once into msgArr. Every getter checks msgArr's length first, so
 * missing trailing fields fall back to defaults. getView picks a sent or received row, gives
 * important messages a different bubble and opens a detail screen by message id on click.
 */
package com.melmeza.echat.icbc.services.msg;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ChatActivity;
import com.melmeza.echat.icbc.chatui.activity.HybirdtextShowActivity;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;

/**
 * 混合文本
 *
 */
public class HybirdTextMsgBody extends MessageBody {
	private static final String TAG = "HybirdTextMsgBody";
	private String message = null;   //完整的消息内容

	/**
	 * Fields from splitting on "::"; for example, "Hi::Body::true::a1,b2" gives four entries,
	 * while "Hi" alone gives one and leaves the rest to their defaults.
	 */
	private String[] msgArr;

	public HybirdTextMsgBody(String messages) {
		this.message = messages;
		// TITLE::content::isImportant::pk1,pk2,...
		if (message.startsWith("hybirdtext::")) {
			message = message.substring("hybirdtext::".length());
		}
		if (message != null)
			msgArr = message.split("::");
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(message);
	}

	@Override
	public EMMessage.Type getType() {

		return EMMessage.Type.HY_BIRDTEXT;
	}

	@Override
	public String getDigest() {

		return "[富文]" + getTitle();
	}

	@Override
	public View getView(final ChatActivity activity, View convertView, int position) {

		Holder holder = null;
		if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof Holder) {
			holder = (Holder) convertView.getTag();
			// Sent and received rows use different layouts, so a recycled row is reused only when
			// its direction matches; otherwise a new row is inflated.
			if (holder.isReceived == isReceived()) {
				EMLog.d(TAG, "view 对象重用成功。");
			} else {
				holder = null;
			}
		}
		if (holder == null) {
			if (isReceived()) {
				convertView = View.inflate(activity, R.layout.row_received_hybirdtext, null);
			} else {
				convertView = View.inflate(activity, R.layout.row_sent_hybirdtext, null);
			}
			holder = new Holder();

			holder.isReceived = isReceived();
			holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
			holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
			holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
			holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);

			holder.rl_container = (RelativeLayout) convertView.findViewById(R.id.tv_chatcontent);
			// The layout's own background is saved once at inflate, so a reused row can get it
			// back after it showed an important bubble.
			holder.defaultBg = holder.rl_container.getBackground();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.img = (ImageView) convertView.findViewById(R.id.img);

			holder.more_select_box = (ImageView) convertView.findViewById(R.id.more_select_box);

			convertView.setTag(holder);
		}
		holder._PK_ = getEMMessage().getMsgId();

		showBaseInfo(activity, position, holder.nicknameView, holder.head_iv, holder.timestamp);

		// Only important messages change the bubble background; other messages get the
		// layout's original background back.
		if (isImportant()) {
			if(getEMMessage().getDirect() == EMMessage.Direct.RECEIVE ){//收到的消息
				holder.rl_container.setBackgroundResource(R.drawable.chatfrom_bg_imp);
			}else{
				holder.rl_container.setBackgroundResource(R.drawable.chatto_bg_imp);
			}
		} else {
			holder.rl_container.setBackgroundDrawable(holder.defaultBg);
		}

		holder.title.setText(getTitle());
		holder.content.setText(getContent());
		showImg(holder.img);

		holder.rl_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, HybirdtextShowActivity.class);
				intent.putExtra("INTENT_MESSAGE_ID", getEMMessage().getMsgId());
				activity.startActivity(intent);
			}
		});
		setOnLongClickListener(activity, holder.rl_container, position);

		showSendStatus(activity, holder.staus_iv, holder.pb);

		return convertView;
	}

	@Override
	public String toSerialized(boolean isSend) {

		// An empty or null message serializes to the bare prefix, the same prefix the constructor
		// strips.
		return StringUtils.isNotEmpty(message) ? "hybirdtext::" + message : "hybirdtext::";
	}

	public String getTitle() {
		// The fixed fallback title is used only when the split gives no entries.
		return msgArr.length > 0 ? msgArr[0] : "富文本信息";
	}

	public String getContent() {
		return msgArr.length > 1 ? msgArr[1] : "";
	}

	public boolean isImportant() {
		// parseBoolean is true only for "true" in any letter case; any other third field, or none,
		// means not important.
		return msgArr.length > 2 ? Boolean.parseBoolean(msgArr[2]) : false;
	}

	public void showImg(ImageView iv) {
		// Only the first id in the fourth field is shown. The cache is tried first, and the loader
		// fetches the image only when the cache misses. With no ids the image is cleared, so a
		// recycled row drops the previous message's picture.
		if (msgArr.length > 3) {
			String firstID = msgArr[3].split(",")[0];
			String uri = ImageUtils.getImageUrl(firstID);
			if (!ImageUtils.showImageLoaderCache(iv, uri,
					ImageLoaderParam.getChatImageParam(getEMMessage().getConversationChatter()))) {
				ImageLoaderUtils.displayImage(uri, iv, ImageUtils.getUserImageOptions(),
						ImageLoaderParam.getChatImageParam(getEMMessage().getConversationChatter()));
			}
		} else {
			iv.setImageDrawable(null);
		}
	}

	public String[] getImgIDs() {
		String[] rtn = null;
		// Returns null, not an empty array, when there is no fourth field.
		if (msgArr.length > 3)
			rtn = msgArr[3].split(",");
		return rtn;
	}

	public static class Holder extends MessageHolder {
		public RelativeLayout rl_container;
		public TextView title, content;
		public ImageView img;
		public Drawable defaultBg;
	}
}
