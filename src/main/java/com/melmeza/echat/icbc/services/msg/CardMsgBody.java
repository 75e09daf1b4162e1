/*
 * Models a contact-card chat message whose JSON holds a USER_NAME and a USER_MOBILE list of beans,
 * each with a VALUE entry. The constructor strips an optional "card::" prefix and parses the rest.
 * getView picks a sent or received layout, reuses a cached row only when its direction matches,
 * and shows the name with one number per line. Tapping the card opens a bottom menu with a
 * save-to-contacts entry followed by one dial entry per number; its click handler dispatches on
 * the item code. toSerialized adds the prefix back, so a stored card passes through the
 * constructor again.
 */
package com.melmeza.echat.icbc.services.msg;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ChatActivity;
import com.melmeza.echat.icbc.chatui.activity.UserDetailSettingActivity;
import com.melmeza.echat.icbc.chatui.dialog.CommonBottomMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.services.EMContact;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天窗上的名片消息的Model。
 *
 */
public class CardMsgBody extends MessageBody {

    /**
     * 名片的json格式。
     */
    private String message = null;
    /**
     * 名片的json格式转成的实体。
     */
    private Bean bean = null;
    private static final String TAG = "CardMsgBody";

    public CardMsgBody(String message) {
        //可能是这种前缀，要去掉。
        this.message = message;
        // Both the stored form and bare JSON are accepted: "card::{...}" becomes "{...}". message
        // must not be null, since startsWith is called on it.
        if (this.message.startsWith("card::"))
            this.message = message.substring("card::".length());
        // Parsed once; the view binding and both click handlers all read from this bean.
        bean = JsonUtils.toBean(this.message);
    }

    @Override
    public EMMessage.Type getType() {
        return EMMessage.Type.CARD;
    }

    @Override
    public String getDigest() {
        return "[名片]";
    }

    public String getName() {
        return bean.getStr("USER_NAME");
    }

    /**
     * Order matters: the save action treats index 0 as the mobile number and index 1 as the office
     * phone.
     */
    public List<Bean> getMobileList() {
        return bean.getList("USER_MOBILE");
    }

    public static class Holder extends MessageHolder {
        public TextView title;
        public TextView content;
        public RelativeLayout tv_chatcontent;
    }

    @Override
    public View getView(final ChatActivity activity, View convertView, int position) {
        Holder holder = null;
        if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof Holder) {
            holder = (Holder) convertView.getTag();
            if (holder.isReceived != isReceived()) {
                holder = null; //发/收视图不一样，立即废弃。
            } else {
                EMLog.d(TAG, "view 对象重用成功。");
            }
        }

        if (holder == null) {
            if (isReceived()) {
                convertView = View.inflate(activity, R.layout.row_received_card, null);
            } else {
                convertView = View.inflate(activity, R.layout.row_sent_card, null);
            }

            holder = new Holder();
            holder.isReceived = isReceived();
            holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
            holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);

            holder.tv_chatcontent = (RelativeLayout) convertView.findViewById(R.id.tv_chatcontent);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.content = (TextView) convertView.findViewById(R.id.content);

            // The progress bar and status icon are looked up in either layout and handed to
            // showSendStatus on every bind.
            holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
            holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
            holder.more_select_box = (ImageView) convertView.findViewById(R.id.more_select_box);
            convertView.setTag(holder);
        }
        // Refreshed on every bind, including reuse, so the holder matches the message it currently
        // shows.
        holder._PK_ = getEMMessage().getMsgId();

        showBaseInfo(activity, position, holder.nicknameView, holder.head_iv, holder.timestamp);
        showSendStatus(activity, holder.staus_iv, holder.pb);

        holder.title.setText(getName());

        // Numbers are joined with newlines and no trailing separator, so VALUE entries "111" and
        // "222" give "111\n222", and an empty list gives "".
        StringBuilder text = new StringBuilder();
        List<Bean> list = getMobileList();
        for (int i = 0; i < list.size(); i++) {
            text.append(list.get(i).getStr("VALUE"));
            if (i != list.size() - 1)
                text.append("\n");
        }

        holder.content.setText(text.toString());

        // The menu is rebuilt on each tap from this message's number list.
        holder.tv_chatcontent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<CommonMenuItem> menuItemList = new ArrayList<>();
                menuItemList.add(CommonMenuItem.create("SAVE_TO_CONTACT", activity.getString(R.string.Save_Phone_Address_List)));
                List<Bean> li = getMobileList();
                for (int i = 0; i < li.size(); i++) {
                    String num = li.get(i).getStr("VALUE");
                    // Each dial item keeps its source bean as data, and the handler reads the
                    // number back through getData.
                    menuItemList.add(CommonMenuItem.create("PHONE_CALL", activity.getString(R.string.dial_mobile, num), 0, li.get(i)));
                }
                CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(activity, menuItemList);
                dialog.itemClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The clicked view's tag carries the CommonMenuItem; a view without one is
                        // ignored.
                        CommonMenuItem menu = (CommonMenuItem) v.getTag();
                        if (menu != null) {
                            switch (menu.getCode()) {
                                case "SAVE_TO_CONTACT":
                                    EMContact contact = new EMContact();
                                    contact.setName(getName());
                                    List<Bean> list = getMobileList();
                                    // With two or more entries, only the first two are saved, as
                                    // mobile and office phone; with none, the contact carries only
                                    // the name.
                                    if (list.size() > 1) {
                                        contact.set("USER_MOBILE", list.get(0).getStr("VALUE"));
                                        contact.set("USER_OFFICE_PHONE", list.get(1).getStr("VALUE"));
                                    } else if (list.size() == 1) {
                                        contact.set("USER_MOBILE", list.get(0).getStr("VALUE"));
                                    }
                                    UserDetailSettingActivity.saveToLocalContact(activity, contact, null);
                                    activity.showShortMsg(activity.getString(R.string.save_success));
                                    break;
                                case "PHONE_CALL":
                                    final String num = menu.getData().getStr("VALUE");
                                    // ACTION_DIAL opens the dialer with the number filled in
                                    // rather than placing the call.
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num));
                                    // The dialer is started as a new task.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });

            }
        });


        // Long-click goes on the same container that handles taps.
        setOnLongClickListener(activity, holder.tv_chatcontent, position);
        return convertView;
    }

    @Override
    public String toSerialized(boolean willStore) {
        // An empty or null message still serializes to the bare prefix, which the constructor
        // strips back to an empty string.
        return StringUtils.isNotEmpty(message) ? ("card::" + message) : "card::";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

}
