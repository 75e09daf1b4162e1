/*
 * Models a calendar rich-text chat message. The constructor parses the raw JSON string into a
 * bean, then URL-decodes its "link" field and parses everything after "calendarEntity=" into a
 * second bean that holds the schedule entry. The private getters read keys from one bean or the
 * other. getView inflates the row layout once, caches its views in a Holder tag for reuse, and
 * binds the title, start and end times, organizer name, department, done-users names and avatar.
 * The raw string is kept, so toSerialized and writeToParcel emit it unchanged.
 */
package com.melmeza.echat.icbc.services.msg;

import android.os.Parcel;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ChatActivity;
import com.melmeza.echat.icbc.chatui.dialog.EMMenu;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.net.URLDecoder;

public class CalendarRichtextMsgBody extends MessageBody {

    private Bean data = null;//消息json转成的实体
    private String message = null;
    /**
     * Starts as an empty bean, so the link getters always have a bean to read when the message
     * carries no link.
     */
    private Bean linkBean = new Bean();//从link中解析出的日程实体
    private static final String TAG = "CalendarRichtextMsgBody";

    public CalendarRichtextMsgBody(String message) {
        this.message = message;

        try {
            data = JsonUtils.toBean(message);

            if (data.isNotEmpty("link")) {
                // The link value is percent-encoded, so it is decoded as UTF-8 before the marker
                // is searched for; a malformed escape throws and falls into the catch below.
                String link = URLDecoder.decode(data.getStr("link"), "UTF-8");
                // The marker is 15 characters long, so for "x?calendarEntity={...}" it is found at
                // index 2 and the cut starts at 17, leaving "{...}"; when the marker is absent,
                // indexOf gives -1 and the cut starts at index 14 of the decoded link.
                link = link.substring(link.indexOf("calendarEntity=") + "calendarEntity=".length());
                EMLog.d(TAG, link);
                linkBean = JsonUtils.toBean(link);
            }

        } catch (Exception e) {
            // Any parse failure leaves both beans empty rather than null, so the getters and
            // getView never throw on malformed input. If there is no link, linkBean stays an empty
            // bean.
            EMLog.e(TAG, e.getMessage(), e);
            data = new Bean();
            linkBean = new Bean();
        }
    }

    private String getTitle() {
        return data.getStr("title");
    }

    private String getTime() {
        return data.getStr("time");
    }

    /**
     * Html.fromHtml interprets tags and entities in the text field, and toString drops the styling
     * spans, leaving plain text.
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

    private String getBeforeLinkText() {
        return data.getStr("beforeLinkText");
    }

    private String getAfterLinkText() {
        return data.getStr("afterLinkText");
    }


    /**
     * These getters read keys of the calendar entity parsed from the link, not keys of the
     * top-level message JSON.
     */
    private String getLinkCalTtitle() {
        return linkBean.getStr("CAL_TITLE");
    }

    private String getLinkUserCode() {
        return linkBean.getStr("S_USER");
    }

    private String getLinkUserName() {
        return linkBean.getStr("S_USER_NAME");
    }

    private String getLinkUserDept() {
        return linkBean.getStr("S_USER_DEPT");
    }

    private String getLinkCalStartTime() {
        return linkBean.getStr("CAL_START_TIME");
    }

    private String getLinkCalEndTime() {
        return linkBean.getStr("CAL_END_TIME");
    }

    private String getLinkDoneUsersName() {
        return linkBean.getStr("DONE_USERS_NAME");
    }


    /**
     * DELETE is the only menu type this message offers.
     */
    @Override
    public EMMenu.Type[] getMenuTypes() {
        return new EMMenu.Type[]{EMMenu.Type.DELETE};
    }

    @Override
    public EMMessage.Type getType() {
        return EMMessage.Type.CALENDAR_RICHTEXT;
    }

    /**
     * The digest is the top-level title, not the calendar entry's CAL_TITLE.
     */
    @Override
    public String getDigest() {
        return getTitle();
    }

    /**
     * Field names mirror the calendar keys they display; timestamp, isReceived and _PK_ are
     * inherited from MessageHolder.
     */
    public static class Holder extends MessageHolder {
        public TextView CAL_END_TIME;
        public TextView CAL_START_TIME;
        public TextView DEPT_NAME;
        public TextView DONE_USERS_NAME;
        public TextView USER_NAME;
        public LinearLayout ll_container;
        public TextView title;
        public ImageView avatar;
    }

    @Override
    public View getView(final ChatActivity activity, View convertView, int position) {
        Holder holder = null;
        // A recycled view is reused only when its tag is this Holder type; a row built by another
        // body type is inflated afresh.
        if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof Holder) {
            holder = (Holder) convertView.getTag();
            EMLog.d(TAG, "view 对象重用成功。");
        }

        if (holder == null) {
            //接收的样式
            convertView = View.inflate(activity, R.layout.row_message_calendar_richtext, null);

            holder = new Holder();
            holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            holder.isReceived = isReceived();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.CAL_END_TIME = (TextView) convertView.findViewById(R.id.CAL_END_TIME);
            holder.CAL_START_TIME = (TextView) convertView.findViewById(R.id.CAL_START_TIME);
            holder.DEPT_NAME = (TextView) convertView.findViewById(R.id.DEPT_NAME);
            holder.DONE_USERS_NAME = (TextView) convertView.findViewById(R.id.DONE_USERS_NAME);
            holder.USER_NAME = (TextView) convertView.findViewById(R.id.USER_NAME);
            holder.ll_container = (LinearLayout) convertView.findViewById(R.id.ll_container);
            convertView.setTag(holder);
        }
        // The message id is refreshed on every bind, including reuse, so the holder matches the
        // message it currently shows.
        holder._PK_ = getEMMessage().getMsgId();
        holder.title.setText(getTitle());
        holder.CAL_START_TIME.setText(getLinkCalStartTime());
        holder.CAL_END_TIME.setText(getLinkCalEndTime());
        holder.USER_NAME.setText(getLinkUserName());
        holder.DEPT_NAME.setText(getLinkUserDept());
        holder.DONE_USERS_NAME.setText(getLinkDoneUsersName());

        // The avatar URL comes from the S_USER code inside the calendar entity, not from the
        // message sender.
        ImageLoaderService.getInstance().displayImage(ImageUtils.getUserIconUrl(getLinkUserCode()), holder.avatar, ImageLoaderParam.getChatImageParam(activity.getToChatObjId()));
        holder.ll_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Null nickname and avatar views are passed because this row shows only the timestamp from
        // the base info.
        showBaseInfo(activity, position, null, null, holder.timestamp);
        setOnLongClickListener(activity, holder.ll_container, position);
        return convertView;
    }

    @Override
    public String toSerialized(boolean willStore) {
        // The stored form is a fixed prefix followed by the original, unparsed JSON.
        return  "flow_richtext::" + message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the raw JSON string goes into the parcel; the parsed beans are not written.
        dest.writeString(message);
    }
}
