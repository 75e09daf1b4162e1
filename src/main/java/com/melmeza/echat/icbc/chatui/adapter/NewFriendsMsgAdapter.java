/*
 * Lists incoming friend requests. Each row shows an avatar, a name, a reason line, and either an
 * accept button or a status text, depending on UF_FLAG. Accepting sends an "accept" action with
 * the user's code over ShortConnection. On success the user is set to UF_FLAG 1, saved locally and
 * the reply is sent on as a "_TALK_MSG" event; then, on the UI thread, the row is removed and a
 * chat with that user is opened. A long press offers deletion through EMContactManager, which also
 * removes the row on success. The adapter works on the list it was given, so removals here show in
 * the caller's list.
 */
package com.melmeza.echat.icbc.chatui.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ContactDetailActivity;
import com.melmeza.echat.icbc.chatui.activity.NewFriendsMsgActivity;
import com.melmeza.echat.icbc.chatui.domain.User;
import com.melmeza.echat.icbc.services.EMContactManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.AbstractRhEventListener;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.ToastUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.List;

/**
 * 申请与通知adapter
 */
public class NewFriendsMsgAdapter extends BaseAdapter {
    private static final String TAG = "NewFriendsMsgAdapter";
    private List<User> userList;
    private NewFriendsMsgActivity activity;

    /**
     * textViewResourceId is not used. Rows always use the row_invite_msg layout.
     */
    public NewFriendsMsgAdapter(NewFriendsMsgActivity context, int textViewResourceId, List<User> objects) {
        this.activity = context;
        this.userList = objects;
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Object getItem(int i) {
        return userList.get(i);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final User user = userList.get(position);
        ViewHolder holder;
        // Child views are looked up only when a row is first inflated and are cached in the tag.
        // Listeners below are set again on every call because a recycled row may have been bound
        // to another position.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(activity, R.layout.row_invite_msg, null);
            holder.avator = (ImageView) convertView.findViewById(R.id.avatar);
            holder.reason = (TextView) convertView.findViewById(R.id.message);
            holder.name = (TextView) convertView.findViewById(R.id.reason_name);
            holder.status = (TextView) convertView.findViewById(R.id.user_state);
            holder.status_v = (TextView) convertView.findViewById(R.id.user_state_v);
            holder.user_detil_in = (RelativeLayout) convertView.findViewById(R.id.in_user_detil);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.user_detil_in.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, ContactDetailActivity.class).putExtra("userId", user.getCode()));
            }
        });
        holder.status_v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The row is looked up again at click time by its bound position. clickUser is the
                // object later removed from the list, while the captured user is the one flagged,
                // saved and opened in chat.
                final User clickUser = userList.get(position);
                Bean bean = new Bean();
                bean.set("applyUser", clickUser.getCode());
                // The loading dialog is shown before the request, and each outcome closes it:
                // success on the UI thread, onError, and an exception thrown by doAct itself.
                activity.showLoadingDlg(null);
                try {
                    ShortConnection.doAct("CC_USER_FRIENDS", "accept", bean, new ShortConnHandler() {

                        @Override
                        public void onSuccess(OutBean outBean) {
                            // The flag is set on the same user object that startChat later reads
                            // the id and name from.
                            user.setUfFlag(1);
                            EMContactManager.saveToLocal(user, "UF_FLAG");
                            AbstractRhEventListener.sendMsg(outBean, "_TALK_MSG");
                            // The row's removal, list change notification, dialog dismissal and
                            // opening the chat all touch the list or views, so they are posted to
                            // the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Removes by object rather than index, so the right row goes
                                    // even if the list changed while the request was running.
                                    userList.remove(clickUser);
                                    activity.cancelLoadingDlg();
                                    activity.startChat(user.getId(), user.getName(), IDUtils.IDType.TYPE_USER);
                                    notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void onError(OutBean outBean) {
                            activity.cancelLoadingDlg();
                            activity.showLongMsg("操作失败");
                        }
                    });
                } catch (Exception e) {
                    // If starting the request throws, the error is only logged and the dialog
                    // closed. No message is shown.
                    EMLog.e(TAG, e.getMessage(), e);
                    activity.cancelLoadingDlg();
                }
            }
        });

        // UF_FLAG 3 shows the accept button in place of the status text. The reason line prefers
        // APPLY_MSG and falls back to the department name when APPLY_MSG is empty. Every other
        // flag value shows the fixed status string with the department.
        if (user.getInt("UF_FLAG") == 3) {// 这是一个陌生人申请添加好友
            holder.status_v.setVisibility(View.VISIBLE);
            holder.status.setVisibility(View.GONE);
            if (user.isNotEmpty("APPLY_MSG")) {
                holder.reason.setText(user.getStr("APPLY_MSG"));
            } else {
                holder.reason.setText(user.getDeptName());
            }
        } else {// 这是一个透过别人加的好友请求
            holder.status_v.setVisibility(View.GONE);
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setText(activity.getResources().getString(R.string.design));
            holder.reason.setText(user.getDeptName());// 显示部门
        }
        holder.name.setText(user.getName());
        // The avatar URL is built from the user's code, the same key used for accept and delete.
        String imgUrl = ImageUtils.getUserIconUrl(user.getCode());
        ImageLoaderParam imageParam = ImageLoaderParam.getIconImageParam();
        ImageLoaderService.getInstance().displayImage(imgUrl, holder.avator, ImageUtils.getUserImageOptions(), imageParam);
        // Long press offers a single delete option; returning true consumes the event, so no
        // normal click follows.
        holder.user_detil_in.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The menu has one item, and onClick compares it against the same string resource,
                // so a tap on index 0 always takes the delete path.
                final String[] items = {activity.getResources().getString(R.string.delete)};
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (items[which].equals(activity.getResources().getString(R.string.delete))) {
                            // The user is re-read by bound position when the option is chosen,
                            // then removed by object once the server confirms.
                            final User clickUser = userList.get(position);
                            // Both callbacks post to the UI thread. On success the row is removed
                            // and the list refreshed. On failure a toast joins the Delete_failed
                            // text with the server's error message.
                            EMContactManager.deleteContact(clickUser.getCode(), new CmdCallback() {
                                @Override
                                public void onSuccess(OutBean outBean) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            userList.remove(clickUser);
                                            notifyDataSetChanged();
                                        }
                                    });
                                }

                                @Override
                                public void onError(final OutBean outBean) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String toastErrorText = activity.getResources().getString(R.string.Delete_failed);
                                            ToastUtils.longMsg(toastErrorText + outBean.getRealErrorMsg());
                                        }
                                    });
                                }
                            });
                        }
                    }
                }).show();
                return true;
            }
        });
        return convertView;
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView avator;
        LinearLayout groupContainer;
        TextView name;
        TextView reason;
        TextView status;
        TextView groupname;
        TextView status_v;
        RelativeLayout user_detil_in;
    }
}
