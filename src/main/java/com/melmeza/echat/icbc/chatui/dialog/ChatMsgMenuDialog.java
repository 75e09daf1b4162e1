/*
 * Shows the long-press menu for one chat message in an AlertDialog and runs the chosen action:
 * copy, forward, collect, delete, or switch the chat list into multi-select mode. The constructor
 * builds one EMMenu per type the message body reports, then shows the dialog with its header.
 * render() must be called afterwards, because the menu container stays empty until then. Each
 * item's TextView carries its EMMenu.Type as a tag, and the shared listener reads that tag to pick
 * the action and then closes the dialog. Multi-select mode wires the activity's bottom bar buttons
 * to act on the adapter's selection list, filtering by message type before forwarding or
 * collecting.
 */
package com.melmeza.echat.icbc.chatui.dialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ChatActivity;
import com.melmeza.echat.icbc.chatui.user.ForwardActivity;
import com.melmeza.echat.icbc.services.EMConversation;
import com.melmeza.echat.icbc.services.EMMessageManager;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.FavoritesManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.services.msg.ImageMessageBody;
import com.melmeza.echat.icbc.services.msg.RichTextMsgBody;
import com.melmeza.echat.icbc.services.msg.TextMessageBody;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 长按消息弹出菜单Dialog
 */
public class ChatMsgMenuDialog {
    /**
     * Only used when a clicked menu view carries no menu type.
     */
    private static final String TAG = "ChatMsgMenuDialog";
    /**
     * The layout must contain R.id.name for the header and R.id.ll_menu_container for the items.
     */
    private static final int DEFAULT_MENU_LAYOUT = R.layout.chat_view_longclick_menu;
    private AlertDialog dialog;
    private ChatActivity activity;
    private EMMessage message;
    private LinearLayout ll_menu_container;
    private List<EMMenu> menuList;
    /**
     * Adapter position of the long-pressed message, handed to activity.refresh after a delete.
     */
    private int position;
    /**
     * Favorite payload built by the latest doCollect call; it is replaced on every call.
     */
    Bean ben;
    RichTextMsgBody richTextMsgBody;
    /**
     * Uses the default menu layout.
     */
    public ChatMsgMenuDialog(ChatActivity activity, EMMessage message, int position) {
        this(activity, DEFAULT_MENU_LAYOUT, message, position);
    }

    /**
     * menuList is built first and reads message.getBody(), so message must not be null.
     */
    public ChatMsgMenuDialog(ChatActivity activity, int resLayout, EMMessage message, int position) {
        this.activity = activity;
        this.message = message;
        this.position = position;
        this.menuList = createMenuList();
        // setContentView is called after show() because AlertDialog installs its own layout when
        // it is first shown, which would replace a view set earlier.
        this.dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        View view = View.inflate(activity, resLayout, null);
        ((TextView)view.findViewById(R.id.name)).setText(EMSessionManager.getLoginInfo().getName());
        ll_menu_container = (LinearLayout) view.findViewById(R.id.ll_menu_container);
        dialog.setContentView(view);
    }

    /**
     * Builds one menu entry per type from getMenuTypes(), keeping that order, which render() uses
     * as the display order. An empty type array gives an empty menu.
     */
    private List<EMMenu> createMenuList() {
        List<EMMenu> tempMenu = new ArrayList<>();
        EMMenu.Type[] types = message.getBody().getMenuTypes();
        for (EMMenu.Type type : types) {
            EMMenu menu = new EMMenu(EMMenu.getMenuName(type), type);
            tempMenu.add(menu);
        }
        return tempMenu;
    }

    /**
     * Removes the message from the conversation its body belongs to, then asks the activity to
     * refresh at this message's position.
     */
    private void doDelete() {
        EMConversation conversation = message.getBody().getConversation();
        conversation.removeMessage(message.getMsgId());
        activity.refresh(position);
    }
    /**
     * Marks this message selected and turns on multi-select, then installs listeners on the three
     * bottom-bar buttons. The listeners keep working after close() dismisses this dialog, because
     * they only use the activity, message and position held in fields.
     */
    private void doMore() {
        activity.getAdapter().doSelect(message.getMsgId());
        activity.getAdapter().setIsMoreOperate(true);
        // multi-select actions: forward, collect and delete the selected messages
        activity.bottom_more.findViewById(R.id.btn_more_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // voice messages cannot be forwarded
                final List<String> selectList = activity.getAdapter().getSelectList();
                // Keeps the non-voice ids in selection order. For example, three selected messages
                // with one voice message give a newList of two ids.
                final ArrayList<String> newList = new ArrayList<String>();
                for (String msgId : selectList) {
                    EMMessage msg = EMMessageManager.getInstance().getMessage(msgId);
                    if(msg.getType() != EMMessage.Type.VOICE) {
                        newList.add(msgId);
                    }
                }

                // The sizes differ only when at least one voice message was dropped. In that case
                // the user is asked to confirm; otherwise forwarding starts at once with the full
                // list.
                if(newList.size() != selectList.size()) {
                    final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(activity);
                    dialog.setContentText("你选择的消息中，语音消息不能转发给朋友，是否继续？")
                                .setConfirmText("转发")
                                .setConfirmListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(activity, ForwardActivity.class);
                                        intent.putStringArrayListExtra("forward_msg_id", newList);
                                        activity.startActivity(intent);
                                        // Multi-select mode is switched off only on the confirm
                                        // path, after the forward screen is started.
                                        activity.getAdapter().setIsMoreOperate(false);
                                    }
                                });
                } else {
                    Intent intent = new Intent(activity, ForwardActivity.class);
                    intent.putStringArrayListExtra("forward_msg_id", newList);
                    activity.startActivity(intent);
                    activity.getAdapter().setIsMoreOperate(false);
                }
            }
        });
        activity.bottom_more.findViewById(R.id.btn_more_fav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ids are re-read from the adapter on each click, so the current selection is
                // used.
                List<String> selectList = activity.getAdapter().getSelectList();
                final ArrayList<String> newList = new ArrayList<String>();
                for (String msgId : selectList) {
                    EMMessage msg = EMMessageManager.getInstance().getMessage(msgId);
                    // Keeps only the three types that doCollect turns into a favorite. For any
                    // other type doCollect would save a Bean with no TYPE or CONTENT.
                    switch (msg.getType()) {
                        case TXT:
                        case IMAGE:
                        case RICHTEXT:
                            newList.add(msgId);
                            break;
                        default: break;
                    }
                }
                // Same confirm-or-proceed pattern as forwarding: a confirmation is needed only
                // when some selected messages were filtered out.
                if(newList.size() != selectList.size()) {
                    final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(activity);
                    dialog.setContentText("你选择的消息中，只有文本消息、图片消息、链接消息可以收藏，是否继续？")
                            .setConfirmText("收藏")
                            .setConfirmListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    dialog.dismiss();
                                    for (String msgId : newList) {
                                        EMMessage msg = EMMessageManager.getInstance().getMessage(msgId);
                                        doCollect(msg);
                                    }
                                    activity.getAdapter().setIsMoreOperate(false);
                                    activity.showShortMsg("收藏成功");
                                }
                            });
                } else {
                    for (String msgId : newList) {
                        EMMessage msg = EMMessageManager.getInstance().getMessage(msgId);
                        doCollect(msg);
                    }
                    activity.getAdapter().setIsMoreOperate(false);
                    activity.showShortMsg("收藏成功");
                }
            }
        });
        activity.bottom_more.findViewById(R.id.btn_more_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion always asks for confirmation, whatever the types of the selected
                // messages.
                final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(activity);
                dialog.setContentText("确定要删除这些消息么？")
                        .setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();

                                // The selection is read when the user confirms, not when the
                                // button is tapped.
                                List<String> selectList = activity.getAdapter().getSelectList();
                                // Every selected id is removed from the conversation of the
                                // long-pressed message, not from each message's own conversation.
                                EMConversation conversation = message.getBody().getConversation();
                                for (String msgId : selectList) {
                                    conversation.removeMessage(msgId);
                                }
                                activity.getAdapter().setIsMoreOperate(false);
                                activity.refresh(position);
                                activity.showShortMsg("删除成功");
                            }
                        });
            }
        });
    }

    /**
     * Builds a favorite Bean with TYPE plus a CONTENT Bean that holds the sender's id under
     * "author" and type-specific fields, then saves it through FavoritesManager.sava. The
     * parameter shadows the message field, so the multi-select path can pass each selected message
     * in turn.
     */
    private void doCollect(EMMessage message){
        ben = new Bean();
        if(message.getType()== EMMessage.Type.IMAGE){
            ben.set("TYPE", "img");
            ImageMessageBody msgBody = (ImageMessageBody) message.getBody();
            Bean bean = new Bean();
            bean.set("author", IDUtils.getId(message.getFrom()));
            bean.set("img", msgBody.getRemoteUrl());
            bean.set("base64", msgBody.getBase64());
            ben.set("CONTENT", bean);
        }else if(message.getType()==EMMessage.Type.TXT){
            ben.set("TYPE","text");
            TextMessageBody msgBody = (TextMessageBody) message.getBody();
            Bean bean = new Bean();
            bean.set("author",IDUtils.getId(message.getFrom()));
            bean.set("text",msgBody.getMessage());
            ben.set("CONTENT",bean);

        }else if(message.getType()== EMMessage.Type.RICHTEXT){
            richTextMsgBody= (RichTextMsgBody) message.getBody();
            ben.set("TYPE","link");
            Bean bean = new Bean();
            bean.set("author",IDUtils.getId(message.getFrom()));
            bean.set("link",richTextMsgBody.getLink());
            bean.set("media", richTextMsgBody.getMedia());
            // media is split on ';'. For example, "image/png;base64,QUJD" gives the parts
            // "image/png" and "base64,QUJD", so mediaBase64 becomes "QUJD". If no part has the
            // prefix, mediaBase64 is not set.
            if(StringUtils.isNotEmpty(richTextMsgBody.getMedia())){
                String[] mediaParts=richTextMsgBody.getMedia().split(";");
                for (String str:mediaParts) {
                   if(str.startsWith("base64,")){
                       str=str.substring("base64,".length());
                       // keep the first base64 media part as the card image
                       bean.set("mediaBase64", str);
                       break;
                   }
                }
            }
            bean.set("text", richTextMsgBody.getText());
            bean.set("title", richTextMsgBody.getTitle());
            ben.set("CONTENT",bean);
        }
        FavoritesManager.sava(activity, ben);
    }

    /**
     * Forwards only this message, passed as a one-element id list under the same "forward_msg_id"
     * extra that multi-select uses.
     */
    private void doTrans() {
        Intent intent = new Intent(activity, ForwardActivity.class);
        ArrayList<String> msg = new ArrayList<>();
        msg.add(message.getMsgId());
        intent.putStringArrayListExtra("forward_msg_id", msg);
        activity.startActivity(intent);
    }

    private void doCopy() {
        // Uses the text-only android.text.ClipboardManager. The copied text is the body's
        // toSerialized(true) output.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
        clipboard.setText(message.getBody().toSerialized(true));
        activity.showShortMsg(activity.getString(R.string.has_copy));
    }

    /**
     * One listener is shared by all items. The tag set in render() picks the action, and every
     * handled type closes the dialog afterwards.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EMMenu.Type type = (EMMenu.Type) v.getTag();
            if (type != null) {
                switch (type) {
                    case COPY:    doCopy();   close(); break;
                    case TRANS:   doTrans();  close(); break;
                    // doCollect shows no message itself, so the success toast is shown here for
                    // the single-message case.
                    case COLLECT: doCollect(message); activity.showShortMsg("收藏成功"); close(); break;
                    case DELETE:  doDelete(); close(); break;
                    case MORE: doMore(); close(); break;
                }
            } else EMLog.d(TAG, "EMMenu.Type is null.");
        }
    };

    /**
     * Inflates one row per menu entry and appends it to the container. Calling this twice appends
     * a second copy of every row.
     */
    public void render() {
        for (int i = 0; i < menuList.size(); i++) {
            EMMenu menuItem = menuList.get(i);
            View view = View.inflate(activity, R.layout.chat_view_longclick_menu_item, null);
            TextView tv_menu_name = (TextView) view.findViewById(R.id.text);
            tv_menu_name.setText(menuItem.getName());
            tv_menu_name.setOnClickListener(listener);
            tv_menu_name.setTag(menuItem.getType());

            ll_menu_container.addView(view);

            // Hides the last row's divider so the menu does not end with a separator line.
            if (i == menuList.size() - 1) {
                View line = view.findViewById(R.id.line);
                line.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks isShowing first, so calling close() on a dialog that is already hidden does nothing.
     */
    public void close() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
