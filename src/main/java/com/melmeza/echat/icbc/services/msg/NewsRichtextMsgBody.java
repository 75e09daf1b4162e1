/*
 * Renders a single rich-text news card in a chat: title, plain-text body, time, department and
 * user, an optional image, and a tap target that opens the news link in a web view. The
 * constructor parses the raw JSON into an outer Bean. It then parses the string held in that
 * Bean's datas field into a second Bean, which supplies the time, department and user. getView
 * binds these values onto a recycled or newly inflated row each time it is called.
 */
package com.melmeza.echat.icbc.services.msg;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ChatActivity;
import com.melmeza.echat.icbc.chatui.dialog.EMMenu;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.webview.WebviewParam;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.Lang;
import com.melmeza.echat.icbc.utils.OpenUrlUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

public class NewsRichtextMsgBody extends MessageBody {
    private static final String TAG = "NewsRichtextMsgBody";
    /**
     * Raw JSON as received; serialization and parceling emit only this string.
     */
    private String message;

    /**
     * Outer fields read here: title, text, media, mediaBase64 and link.
     */
    private Bean data;
    /**
     * Bean parsed from the outer datas value; it supplies NEWS_TIME, S_DEPT and NEWS_USER.
     */
    private Bean dataBean;

    private String getTitle() {
        return data.getStr("title");
    }

    /**
     * Html.fromHtml parses the stored markup and toString keeps only its text, so tags and styling
     * are dropped from the shown body.
     */
    private String getText() {
        return Html.fromHtml(data.getStr("text")).toString();
    }

    private String getMedia() {
        return data.getStr("media");
    }

    private String getMediaBase64() {
        return data.getStr("mediaBase64");
    }

    /**
     * Same rule as the list variant: a media reference wins and base64 is the fallback. A failed
     * decode is only logged, leaving the view as it was.
     */
    public void renderMedia(ImageView iv) {
        if (!TextUtils.isEmpty(getMedia())) {
            String url = ImageUtils.getImageUrl(getMedia(), "" + ImageUtils.dip2px(140));
            ImageLoaderService.getInstance().displayImage(url, iv, ImageUtils.getNullOptions(), ImageLoaderParam.getChatImageParam(getConversation().getCode()));
        } else if (!TextUtils.isEmpty(getMediaBase64())) {
            try {
                Bitmap bitmap = Lang.base64ToBitmap(getMediaBase64());
                iv.setImageBitmap(bitmap);
            } catch (Exception e) {
                EMLog.d(TAG, "base64 error");
            }
        }
    }

    private String getLink() {
        return data.getStr("link");
    }

    private String getDataBeanTime() {
        return dataBean.getStr("NEWS_TIME");
    }

    private String getDataBeanDEPT() {
        return dataBean.getStr("S_DEPT");
    }

    private String getDataBeanUser() {
        return dataBean.getStr("NEWS_USER");
    }

    public NewsRichtextMsgBody(String msg) {
        message = msg;
        // A failure in either parse resets both Beans to empty ones, even when the outer parse had
        // already succeeded.
        try {
            data = JsonUtils.toBean(msg);
            dataBean = JsonUtils.toBean(data.getStr("datas"));
        } catch (Exception e) {
            EMLog.e(TAG, e.getMessage(), e);
            data = new Bean();
            dataBean = new Bean();
        }
    }

    @Override
    public EMMenu.Type[] getMenuTypes() {
        return new EMMenu.Type[] { EMMenu.Type.DELETE };
    }

    @Override
    public EMMessage.Type getType() {
        return EMMessage.Type.NEWS_RICHTEXT;
    }

    @Override
    public String getDigest() {
        // The digest is the news title.
        return getTitle();
    }

    @Override
    public View getView(final ChatActivity activity, View convertView, final int position) {
        Holder holder = null;

        // Recycled rows are reused only when tagged with this class's Holder.
        if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof Holder) {
            holder = (Holder) convertView.getTag();
            EMLog.d(TAG, "view 对象重用成功。");
        }

        if (holder == null) {
            convertView = View.inflate(activity, R.layout.row_message_news, null);

            holder = new Holder();
            holder.isReceived = isReceived();

            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.dept = (TextView) convertView.findViewById(R.id.dept);
            holder.user = (TextView) convertView.findViewById(R.id.user);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.ll_container = (LinearLayout) convertView.findViewById(R.id.ll_container);
            holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            convertView.setTag(holder);
        }

        holder._PK_ = getEMMessage().getMsgId();

        holder.title.setText(getTitle());
        holder.content.setText(getText());
        holder.time.setText(getDataBeanTime());
        holder.dept.setText(getDataBeanDEPT());
        holder.user.setText(getDataBeanUser());

        // This is cleared first because the row may be recycled. Without it, a message with
        // neither media nor mediaBase64 would keep the previous message's picture, and a URL load
        // would show the old picture until it finishes.
        holder.img.setImageDrawable(null);
        renderMedia(holder.img);
        // The whole card opens the link, using the current chat's id, name and id type taken from
        // the activity.
        holder.ll_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fullId = activity.getToChatObjId();
                String chatId = IDUtils.getId(fullId);
                String name = activity.getToChatObjName();
                String url = getLink();
                IDUtils.IDType chatterType = IDUtils.getType(fullId);

                OpenUrlUtils.open(activity, WebviewParam.toParam(chatId, name, url, chatterType));
            }
        });

        showBaseInfo(activity, position, null, null, holder.timestamp);
        // Long-press handling is attached to the same container, using this row's position.
        setOnLongClickListener(activity, holder.ll_container, position);
        return convertView;
    }

    @Override
    public String toSerialized(boolean isSend) {
        // The type prefix, two colons, then the unchanged raw JSON.
        return "news_richtext::" + message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
    }

    public static class Holder extends MessageHolder {

        public LinearLayout ll_container;
        public ImageView img;
        public TextView title;
        public TextView content;
        public TextView time;
        public TextView dept;
        public TextView user;
    }
}
