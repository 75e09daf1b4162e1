/*
 * Lets the user choose where to forward chat messages whose ids arrive in the forward_msg_id
 * intent extra. The list shows entry rows, built as EMConversation objects with special codes,
 * above the recent conversations sorted by their sort value. Tapping a recent user or group, or
 * returning from a picker through onActivityResult, opens a confirmation dialog. On confirm the
 * activity broadcasts ACTION_FORWARD_USER_OR_GROUP_OR_TASK with the target ids, forwards each
 * message id through EMChatManager and finishes. Picking three or more users first creates a group
 * and then forwards to it.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.activity.UserSelectorActivity;
import com.melmeza.echat.icbc.chatui.adapter.ConversationAdapter;
import com.melmeza.echat.icbc.chatui.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.icbc.chatui.jobTask.TaskPickActivity;
import com.melmeza.echat.icbc.services.EMChatManager;
import com.melmeza.echat.icbc.services.EMContactManager;
import com.melmeza.echat.icbc.services.EMConversation;
import com.melmeza.echat.icbc.services.EMConversationManager;
import com.melmeza.echat.icbc.services.EMGroupManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.utils.IDUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class ForwardActivity extends BaseActivity {

    private ListView listView;
    private View go_back;
    //区分最近聊天和好友
    public static final String user_or_group_str = "user_or_group";
    public static final String group_str = "group";
    public static final String work_str = "work";
    public static final String weixin_fridend_str = "weixin_fridend";
    public static final String weixin_fridend_line_str = "weixin_fridend_line";
    /**
     * Action of the broadcast sent once a target is confirmed; userIds and groupIds below are the
     * keys of its extras.
     */
    public static final String ACTION_FORWARD_USER_OR_GROUP_OR_TASK = "ACTION_FORWARD_USER_OR_GROUP_OR_TASK";
    public static String userIds = "userIds";
    public static String groupIds = "groupIds";


    /**
     * Ids of the messages to forward; when the extra is absent it stays null and confirming only
     * sends the broadcast.
     */
    private ArrayList<String> forward_msg_id;
    private List<EMConversation> conversationList =
            new ArrayList<EMConversation>();
    private ConversationAdapter adapter;

    /**
     * The two extra rows are added only when this is true; it starts false and only
     * setIsSendToWeiXin changes it.
     */
    private boolean isSendToWeiXin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_forward);
        setBarTitle(R.string.send_to);

        forward_msg_id = this.getIntent().getStringArrayListExtra(
                "forward_msg_id");
        // 初始化好友和最近聊天列表内容
        conversationList.addAll(loadConversationsWithRecentChat());

        // Each entry row is inserted at index 0, pushing earlier ones down, so the list starts
        // with group, user_or_group, work, then the two extra rows when enabled, then the recent
        // chats.
        if (isSendToWeiXin) {
            EMConversation weixin_fridend = new EMConversation(weixin_fridend_str);
            conversationList.add(0, weixin_fridend);

            EMConversation weixin_fridend_line = new EMConversation(weixin_fridend_line_str);
            conversationList.add(0, weixin_fridend_line);
        }

        EMConversation work = new EMConversation(work_str);
        conversationList.add(0, work);

        EMConversation user_or_group = new EMConversation(user_or_group_str);
        conversationList.add(0, user_or_group);

        EMConversation group = new EMConversation(group_str);
        conversationList.add(0, group);

        listView = (ListView) findViewById(R.id.fordword_list_selector);

        // The adapter is built on conversationList, so a clicked position maps straight to an
        // entry of that list.
        adapter = new ConversationAdapter(ForwardActivity.this, 1, conversationList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(clickListener);

        go_back = findViewById(R.id.back);
        go_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go_back();
            }
        });

    }

    private void setIsSendToWeiXin(boolean isSendToWeiXin) {
        this.isSendToWeiXin = isSendToWeiXin;
    }

    public void go_back() {
        finish();
    }

    /**
     * Dispatches a tap by the item's code: entry rows open pickers, and other rows are forwarded
     * to directly after confirmation.
     */
    AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            String userCode = adapter.getItem(position).getCode();

            if (userCode.equals(weixin_fridend_str) || userCode.equals(weixin_fridend_line_str)) {

            } else if (userCode.equals(work_str)) {
                // All three pickers use request code 1; onActivityResult tells their answers apart
                // by result code and extras, not by request code.
                Intent intent = new Intent(ForwardActivity.this, TaskPickActivity.class);
                intent.putStringArrayListExtra("ids", forward_msg_id);
                intent.putExtra("isSend", "1");
                startActivityForResult(intent, 1);
            } else if (userCode.equals(group_str)) {
                Intent intent = new Intent(ForwardActivity.this,
                        SendToGrouopActivity.class);
                ForwardActivity.this.startActivityForResult(intent, 1);
            } else if (userCode.equals(user_or_group_str)) {
                Intent intent = new Intent(ForwardActivity.this, UserSelectorActivity.class);
                intent.putExtra("DISPLAY_TYPE", 1);
                intent.putExtra("title", "我的好友");
                ForwardActivity.this.startActivityForResult(intent, 1);
            } else {
                EMConversation conversation = adapter.getItem(position);
                // App conversations fall through every branch, so tapping one does nothing.
                if (!conversation.isApp()) {
                    if (conversation.isGroup()) {
                        String groupcode = conversation.getCode();
                        // The code is expanded to a full group id and its first three characters
                        // dropped; sendtogroup expands that short code again before forwarding.
                        final String codehou = IDUtils.getFullId(groupcode, IDUtils.IDType.TYPE_GROUP).substring(3);
                        sendtogroup(codehou);
                    } else {
                        String usercode = conversation.getCode();
                        final ArrayList<String> ids = new ArrayList<String>();
                        ids.add(usercode);
                        final String codehou = IDUtils.getFullId(usercode, IDUtils.IDType.TYPE_USER).substring(3);
                        // The contact is looked up by the shortened code only to show its name in
                        // the dialog.
                        String name = EMContactManager.getContact(codehou).getName();

                        final ConfirmAndCancelDialog andCancelDialog2 = new ConfirmAndCancelDialog(ForwardActivity.this);
                        andCancelDialog2.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The broadcast carries the raw conversation code in userIds,
                                // while forwarding uses the full user id in a one-element target
                                // list.
                                final Intent intent = new Intent();
                                intent.putExtra(userIds, ids);
                                intent.setAction(ACTION_FORWARD_USER_OR_GROUP_OR_TASK);
                                sendBroadcast(intent);

                                if (forward_msg_id != null) {

                                    for (String codehou : ids) {
                                        String id = IDUtils.getFullId(codehou, IDUtils.IDType.TYPE_USER);

                                        List<String> list = new ArrayList<String>();
                                        list.add(id);
                                        for (String msgid : forward_msg_id) {
                                            EMChatManager.getInstance().forwadMessage(msgid, list);
                                        }
                                    }
                                }
                                andCancelDialog2.dismiss();
                                ForwardActivity.this.finish();
                            }
                        }).setContentText("确认转发给 " + name + " 吗?");
                    }
                }
            }
        }

    };

    /**
     * Asks for confirmation before forwarding to one group, whose name for the dialog comes from
     * EMGroupManager.getGroup with the short code. On confirm the full group id is put in a
     * one-element list that serves both as the groupIds broadcast extra and as the target of every
     * forwarded message; then the dialog closes and the activity finishes.
     */
    private void sendtogroup(final String groupcode) {
        final ConfirmAndCancelDialog andCancelDialog = new ConfirmAndCancelDialog(this);
        ConfirmAndCancelDialog DialogConfirmCancel = andCancelDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String fullId = IDUtils.getFullId(groupcode, IDUtils.IDType.TYPE_GROUP);
                final ArrayList<String> list = new ArrayList<String>();
                list.add(fullId);
                final Intent intent = new Intent();
                intent.putExtra(groupIds, list);
                intent.setAction(ACTION_FORWARD_USER_OR_GROUP_OR_TASK);
                ForwardActivity.this.sendBroadcast(intent);

                if (forward_msg_id != null) {

                    for (String msgid : forward_msg_id) {

                        EMChatManager.getInstance().forwadMessage(msgid, list);
                    }
                }
                andCancelDialog.dismiss();
                ForwardActivity.this.finish();
            }
        });
        EMGroupManager.getInstance();
        DialogConfirmCancel.setContentText("确认转发给群：" + EMGroupManager.getGroup(groupcode).getName() + "吗?");
    }

    /**
     * Handles the pickers' answers and does nothing when no data intent comes back. The two
     * result-code checks are separate ifs, so each is tested on its own.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            // The group picker answers with SendToGroupFragment.groupcode and the chosen group's
            // code in the group extra.
            if (resultCode == SendToGroupFragment.groupcode) {
                String groupcode = data.getStringExtra("group");
                sendtogroup(groupcode);
            }
            // The user picker answers RESULT_OK with parallel ids and names lists.
            if (resultCode == RESULT_OK) {
                final ArrayList<String> ids = data.getStringArrayListExtra("ids");
                final ArrayList<String> names = data.getStringArrayListExtra("names");

                // Three or more users become a new group first; on success runOnUiThread passes
                // the new group's id to sendtogroup so the dialog is built on the main thread. On
                // error only a short message is shown and the activity stays open.
                if (ids.size() >= 3) {
                    EMGroupManager.createGroup(ids, names, new
                            CmdCallback() {
                                @Override
                                public void onSuccess(OutBean outBean) {
                                    final Bean bean = (Bean) outBean.getData();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendtogroup(bean.getId());
                                        }
                                    });
                                }

                                @Override
                                public void onError(OutBean outBean) {
                                    showShortMsg("转发失败");
                                }
                            });

                } else {
                    // The names joined by the separator, for example A and B give "A、B".
                    String strname = "";
                    for (String name : names) {
                        strname += (strname.isEmpty() ? "" : "、") + name;
                    }
                    final ConfirmAndCancelDialog andCancelDialog2 = new ConfirmAndCancelDialog(ForwardActivity.this);
                    andCancelDialog2.setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // One or two users are forwarded to one at a time. The broadcast
                            // holding all ids is sent once per user, and each message goes to that
                            // user alone, so two users and three messages give two broadcasts and
                            // six forward calls.
                            for (String codehou : ids) {
                                String id = IDUtils.getFullId(codehou, IDUtils.IDType.TYPE_USER);

                                List<String> list = new ArrayList<String>();
                                list.add(id);

                                Intent intent = new Intent();
                                intent.putExtra(userIds, ids);
                                intent.setAction(ACTION_FORWARD_USER_OR_GROUP_OR_TASK);
                                sendBroadcast(intent);
                                if (forward_msg_id != null) {

                                    for (String msgid : forward_msg_id) {
                                        EMChatManager.getInstance().forwadMessage(msgid, list);
                                    }
                                }
                            }
                            andCancelDialog2.dismiss();
                            ForwardActivity.this.finish();
                        }
                    }).setContentText("确认转发给:" + strname + "吗?");
                }
            }
        }
    }

    /**
     * 获取最近聊天会话
     *
     * @return
     */
    private List<EMConversation> loadConversationsWithRecentChat() {
        // Hashtable values have no defined order, so they are copied into a list and sorted before
        // display.
        Hashtable<String, EMConversation> conversations = EMConversationManager
                .getInstance().getConversationsForChat();
        List<EMConversation> list = new ArrayList<EMConversation>();
        for (EMConversation conversation : conversations.values()) {
            list.add(conversation);
        }
        // 按会话排序值排序
        sortConversationByLastChatTime(list);
        return list;
    }

    /**
     * 按会话排序值降序排序
     *
     * @param conversationList
     */
    private void sortConversationByLastChatTime(
            List<EMConversation> conversationList) {
        Collections.sort(conversationList, new Comparator<EMConversation>() {
            @Override
            public int compare(final EMConversation con1,
                               final EMConversation con2) {

                // Explicit comparisons avoid the overflow that casting a long difference to int
                // could cause; sort values 5, 9 and 7 end up ordered 9, 7, 5.
                long con1Time = con1.getSort();
                long con2Time = con2.getSort();
                return con1Time > con2Time ? -1 : (con1Time == con2Time ? 0 : 1);

            }

        });
    }
}
