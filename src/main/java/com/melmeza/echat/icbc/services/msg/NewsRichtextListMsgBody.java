/*
 * Parses a JSON array of news entries and renders it as one chat row holding a nested ListView,
 * with one entry per news item. The constructor keeps the raw string for serialization and
 * parceling, and turns it into a list of Beans. getView then binds an adapter over that list,
 * opening an entry's link in a web view on tap and showing the message menu on long press.
 * renderMedia fills each entry's image from a URL when one is given, and otherwise from inline
 * base64 data.
 */
package com.melmeza.echat.icbc.services.msg;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ChatActivity;
import com.melmeza.echat.icbc.chatui.dialog.ChatMsgMenuDialog;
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

import java.util.ArrayList;
import java.util.List;

public class NewsRichtextListMsgBody extends MessageBody {
    private static final String TAG = "NewsRichtextListMsgBody";
    /**
     * Raw JSON text as received; toSerialized and writeToParcel emit it unchanged, so the parsed
     * list can be rebuilt from it by the constructor.
     */
    private String message;

    /**
     * Parsed news entries. This is an empty list rather than null when parsing fails, so getDigest
     * and the adapter can read it without a null check.
     */
    private List<Bean> newsList;

    /**
     * Null-safe title lookup: a null entry yields an empty string instead of throwing.
     */
    private String getBeanTitle(Bean bean) {
        if (bean != null) {
            return bean.getStr("title");
        }
        return "";
    }

    public NewsRichtextListMsgBody(String msg) {
        message = msg;
        // A malformed payload is logged and replaced by an empty list, so the row renders with no
        // entries instead of failing the whole chat view.
        try {
            newsList = JsonUtils.toBeanList(msg);
        } catch (Exception e) {
            EMLog.e(TAG, e.getMessage(), e);
            newsList = new ArrayList<Bean>();
        }
    }

    private String getMedia(Bean data) {
        return data.getStr("media");
    }

    private String getMediaBase64(Bean data) {
        return data.getStr("mediaBase64");
    }

    /**
     * A remote media reference takes priority, and inline base64 is used only when media is empty.
     * The URL asks for an image sized to 140 dp converted to pixels, loaded through the shared
     * image loader with parameters tied to this conversation's code. A base64 decode failure is
     * logged at debug level and leaves the view's current image in place.
     */
    public void renderMedia(ImageView iv, Bean data) {
        if (!TextUtils.isEmpty(getMedia(data))) {
            String url = ImageUtils.getImageUrl(getMedia(data), "" + ImageUtils.dip2px(140));
            ImageLoaderService.getInstance().displayImage(url, iv, ImageUtils.getNullOptions(), ImageLoaderParam.getChatImageParam(getConversation().getCode()));
        } else if (!TextUtils.isEmpty(getMediaBase64(data))) {
            try {
                Bitmap bitmap = Lang.base64ToBitmap(getMediaBase64(data));
                iv.setImageBitmap(bitmap);
            } catch (Exception e) {
                EMLog.d(TAG, "base64 error");
            }
        }
    }

    private String getLink(Bean data) {
        return data.getStr("link");
    }

    @Override
    public EMMenu.Type[] getMenuTypes() {
        // Deletion is the only action offered in the message menu for this type.
        return new EMMenu.Type[] { EMMenu.Type.DELETE };
    }

    @Override
    public EMMessage.Type getType() {
        return EMMessage.Type.NEWS_RICHTEXTLIST;
    }

    @Override
    public String getDigest() {
        // The digest is the first entry's title, or empty when the list has no entries.
        return newsList.size() > 0 ? getBeanTitle(newsList.get(0)) : "";
    }

    @Override
    public View getView(final ChatActivity activity, View convertView, final int position) {
        Holder holder = null;

        // A recycled row is reused only if its tag is this class's Holder; a row built for another
        // message type is replaced by a fresh inflation.
        if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof Holder) {
            holder = (Holder) convertView.getTag();
            EMLog.d(TAG, "view 对象重用成功。");
        }

        if (holder == null) {
            convertView = View.inflate(activity, R.layout.row_message_news_list, null);

            holder = new Holder();
            holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            holder.isReceived = isReceived();

            holder.news_list = (ListView) convertView.findViewById(R.id.news_list);

            convertView.setTag(holder);
        }

        // Records which message this row now shows.
        holder._PK_ = getEMMessage().getMsgId();

        // A new adapter is set on every bind, so the nested list reflects this message's entries
        // even when the row was recycled from another news-list message.
        holder.news_list.setAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = null;
                Bean data = newsList.get(position);
                // Entry 0 uses the larger lead layout and the rest use the compact item layout.
                // Views are inflated fresh on each call, so no image or text carries over between
                // entries.
                if (position == 0) {
                    view = View.inflate(activity, R.layout.row_message_news_list_first, null);

                    renderMedia((ImageView) view.findViewById(R.id.img), data);
                    ((TextView) view.findViewById(R.id.text)).setText(getBeanTitle(data));
                } else {
                    view = View.inflate(activity, R.layout.row_message_news_list_item, null);

                    renderMedia((ImageView) view.findViewById(R.id.img), data);
                    ((TextView) view.findViewById(R.id.text)).setText(getBeanTitle(data));
                }
                // The divider line is hidden on the last entry only; with three entries, index 2
                // loses its line.
                if (position == this.getCount() - 1) {
                    view.findViewById(R.id.line).setVisibility(View.GONE);
                }
                return view;
            }

            @Override
            public long getItemId(int position) {
                // Item id and item object are not used by this class; the click listeners look
                // entries up by position in newsList directly.
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                return newsList.size();
            }
        });
        holder.news_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Bean data = newsList.get(position);

                // The web view is opened with the current chat's id, display name and id type, all
                // derived from the activity's chat object id, together with the tapped entry's
                // link.
                String fullId = activity.getToChatObjId();
                String chatId = IDUtils.getId(fullId);
                String name = activity.getToChatObjName();
                String url = getLink(data);
                IDUtils.IDType chatterType = IDUtils.getType(fullId);

                OpenUrlUtils.open(activity, WebviewParam.toParam(chatId, name, url, chatterType));
            }
        });

        holder.news_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Here position is the tapped entry's index within the nested list, because the
                // listener's parameter shadows getView's row position.
                ChatMsgMenuDialog dialogForMenu = new ChatMsgMenuDialog(activity, getEMMessage(), position);
                dialogForMenu.render();
                return true;
            }

        });

        TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);
        // Only the timestamp view is passed; the nickname and avatar arguments are null for this
        // row type.
        showBaseInfo(activity, position, null, null, timestamp);

        return convertView;
    }

    @Override
    public String toSerialized(boolean isSend) {
        // The serialized form is the type prefix, two colons, then the raw JSON unchanged.
        return "news_richtextlist::" + message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the raw string is written; the parsed list is not parceled.
        dest.writeString(message);
    }

    public static class Holder extends MessageHolder {

        public ListView news_list;

    }
}
