/*
 * Backs a mail folder list with an ArrayAdapter of mail Beans keyed by MAIL_ID, and each row is a
 * horizontal scroll view whose content is screen-wide so the read-mark and delete buttons sit just
 * past the right edge. getView fills a row through renderMajorData and renderNameAndHead, then
 * attaches the handlers: swipe snapping, tap to open or to toggle selection, long press to enter
 * edit mode, and folder-specific delete, mark and outbox menus. Two pieces of state are shared by
 * every row: pos, the one row currently swiped open, and selectCollect, the MAIL_IDs ticked in
 * edit mode. Changes go through notifyData or restore, which reset pos and rebind the rows, and
 * the host activity is told so it can update its title, top-bar button and bottom menu.
 */
package com.melmeza.echat.icbc.mail.adpter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.chatui.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.icbc.mail.activity.AbstractMailActivity;
import com.melmeza.echat.icbc.mail.activity.AbstractSendActivity;
import com.melmeza.echat.icbc.mail.activity.MailDetailActivity;
import com.melmeza.echat.icbc.mail.activity.SendReplyForwardActivity;
import com.melmeza.echat.icbc.mail.service.MailFactory;
import com.melmeza.echat.icbc.mail.service.MailSettingMgr;
import com.melmeza.echat.icbc.mail.service.MailUtils;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.FileUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * List adapter for mail Beans; it relies on its host being an AbstractMailActivity for folder
 * name, dialogs, messages and menu callbacks.
 */
public class MailAdapter extends ArrayAdapter<Bean> {

    /**
     * Position of the row whose action buttons are swiped into view, or -1 when every row is
     * closed; at most one row is open at a time.
     */
    protected int pos = -1;
    /**
     * Screen width in pixels, given to each row's content layout so the buttons after it start off
     * screen and only appear by scrolling.
     */
    protected int screenWidth;

    /**
     * True while the list is in multi-select mode, which shows the check icon on every row and
     * turns taps into selection toggles.
     */
    protected boolean isEditing = false;
    /**
     * MAIL_IDs of the ticked rows; a set, so toggling the same mail twice removes it again.
     */
    protected HashSet<String> selectCollect = new HashSet<>();
    /**
     * Set to true by selectAll and by selected once every mail is ticked, and to false by
     * unSelectAll.
     */
    protected boolean isAllSelect = false;
    /**
     * The same list object given to the ArrayAdapter, so adapter add, remove and clear change it
     * and getIdList sees the current rows.
     */
    protected List<Bean> mList;
    /**
     * Host screen that receives every UI callback from this adapter.
     */
    protected AbstractMailActivity activity;


    /**
     * Uses resource id 0 because getView inflates its own layout and never lets ArrayAdapter
     * create views.
     */
    public MailAdapter(AbstractMailActivity activity,
                       List<Bean> objects) {
        super(activity, 0, objects);
        this.mList = objects;
        this.activity = activity;
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Reports whether multi-select mode is on.
     */
    public boolean getIsEditing() {
        return isEditing;
    }

    /**
     * Leaving edit mode drops the selection first, so a later edit session starts empty; the
     * rebind then shows or hides the check icons and the activity switches its own bars.
     */
    public void setEditing(boolean editing) {
        if (!editing) {
            selectCollect.clear();
        }
        this.isEditing = editing;
        notifyDataSetChanged();
        activity.change(editing);
    }

    /**
     * Returns the live selection set, not a copy, so callers see later toggles.
     */
    public Collection<String> getSelectCollect() {
        return selectCollect;
    }

    /**
     * Replaces all rows with one redraw: automatic notification is switched off so clear and
     * addAll do not each refresh, and ArrayAdapter's notifyDataSetChanged turns it back on.
     */
    public void notifyData(List<Bean> list) {
        setNotifyOnChange(false);
        clear();
        addAll(list);
        super.notifyDataSetChanged();
    }


    /**
     * Applies a row change locally after a server action: OPEN_FLAG 1 marks read and 2 unread (the
     * value that shows the red dot), and DELETE drops the row; an index from indexOf of a mail no
     * longer present is -1 and is ignored by the range check.
     */
    protected void notifyData(int position, String oper) {
        if (position < 0 || position >= getCount()) {
            return;
        }
        Bean data = getItem(position);
        switch (oper) {
            case "FLAG_READ":
                data.set("OPEN_FLAG", 1);
                break;
            case "FLAG_UNREAD":
                data.set("OPEN_FLAG", 2);
                break;
            case "DELETE":
                remove(data);
                break;
        }
        // Any open swipe is closed because rows may have shifted, then the title is refreshed
        // since counts may have changed.
        pos = -1;
        super.notifyDataSetChanged();
        activity.refreshTitle();
    }

    /**
     * Ticks every mail in the list and turns the top-bar button into a deselect-all action;
     * checkSetData then enables the bottom menu.
     */
    public void selectAll() {
        selectCollect.clear();
        selectCollect.addAll(getIdList());
        isAllSelect = true;
        super.notifyDataSetChanged();
        checkSetData();
        activity.setBarRightText(activity.getString(R.string.select_all_remove), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unSelectAll();
            }
        });
    }

    /**
     * Clears the selection and turns the top-bar button back into select-all, so each call swaps
     * the button's action.
     */
    public void unSelectAll() {
        selectCollect.clear();
        isAllSelect = false;
        notifyDataSetChanged();
        checkSetData();
        activity.setBarRightText(R.string.Command, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAll();
            }
        });
    }

    /**
     * Caches the row's child views, stored as the row view's tag so recycled rows skip the
     * lookups.
     */
    public static class ViewHolder {
        /**
         * 邮件发送中标志
         */
        TextView tv_send;
        /**
         * 邮件错误标识
         */
        ImageView iv_error;
        /**
         * 发件人姓名
         */
        TextView name;
        /**
         * 发件时间
         */
        TextView time;
        /**
         * 邮件标题
         */
        TextView title;
        /**
         * 用户头像
         */
        public ImageView user_icon;
        /**
         * Container around the avatar; it is hidden for sent, outbox and draft folders and when
         * avatars are turned off in settings.
         */
        View user_icon_parent;
        /**
         * 内容布局
         */
        LinearLayout mail_subject;
        /**
         * 横向滚动布局
         */
        HorizontalScrollView scrollView;
        /**
         * 标记邮件布局
         */
        LinearLayout mark;
        /**
         * 标记邮件已读/未读
         */
        TextView mark_text;
        /**
         * 邮件内容摘要
         */
        TextView content;
        /**
         * 删除邮件布局
         */
        LinearLayout delete;
        /**
         * 选择标识
         */
        ImageView xuan;
        /**
         * 带着附件标识
         */
        ImageView fileFlag;
        /**
         * 未读邮件标识
         */
        ImageView redflag;
        /**
         * 邮件回复转发标识
         */
        ImageView forward_sign;
        /**
         * 重要邮件标识
         */
        ImageView important_mail_icon;
        /**
         * 内容缩略提示信息
         */
        TextView desc_text;

        /**
         * MAIL_ID of the mail currently bound to this row, updated on every bind.
         */
        public String _PK_;

    }

    /**
     * Builds or reuses a row, binds the mail's data and attaches handlers; every handler captures
     * this call's position and Bean, so they are rebuilt on each bind.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        }
        // A view without a holder tag is treated as new, so the layout is inflated and all child
        // views are looked up once.
        if (holder == null) {
            convertView = View.inflate(getContext(), R.layout.row_email, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.tv_send = convertView.findViewById(R.id.tv_send);
            holder.iv_error = convertView.findViewById(R.id.iv_error);
            holder.name = convertView.findViewById(R.id.name);
            holder.time = convertView.findViewById(R.id.time);
            holder.title = convertView.findViewById(R.id.item_title);
            holder.user_icon_parent = convertView.findViewById(R.id.user_icon_parent);
            holder.user_icon = convertView.findViewById(R.id.user_icon);
            holder.mail_subject = convertView.findViewById(R.id.content_width);
            holder.scrollView = convertView.findViewById(R.id.scrollView);
            holder.mark = convertView.findViewById(R.id.mark);
            holder.mark_text = convertView.findViewById(R.id.mark_text);
            holder.content = convertView.findViewById(R.id.content);
            holder.delete = convertView.findViewById(R.id.del);
            holder.xuan = convertView.findViewById(R.id.xuan);
            holder.fileFlag = convertView.findViewById(R.id.fileFlag);
            holder.redflag = convertView.findViewById(R.id.redflag);
            holder.forward_sign = convertView.findViewById(R.id.forward_sign);
            holder.important_mail_icon = convertView.findViewById(R.id.important_mail_icon);
            holder.desc_text = convertView.findViewById(R.id.desc_text);
        }
        final Bean data = getItem(position);
        final ViewHolder finalHolder;

        // Recorded before rendering so the holder always names the mail it shows.
        holder._PK_ = data.getStr("MAIL_ID");

        // A recycled row may still have an avatar load running for its previous mail; cancelling
        // it stops that image from appearing over the new mail.
        ImageLoaderService imageLoaderService = ImageLoaderService.getInstance();
        imageLoaderService.cancelDisplayTask(holder.user_icon, ImageLoaderParam.getIconImageParam());

        finalHolder = holder;
        renderMajorData(holder, data);

        // Widens the content to exactly one screen so the mark and delete buttons start hidden to
        // the right.
        ViewGroup.LayoutParams linearParams = holder.mail_subject.getLayoutParams();
        linearParams.width = screenWidth;
        holder.mail_subject.setLayoutParams(linearParams);

        // Snaps each swipe fully open or fully closed once the finger is lifted and scrolling has
        // settled.
        holder.scrollView.setOnTouchListener(new OnTouchListener() {
            // Scroll offset seen at the previous poll; a poll that finds the same offset means the
            // fling has stopped.
            private int lastX = 0;
            // Message code used to recognise this listener's own polling messages.
            private int biaoji = -9983761;
            @SuppressLint("HandlerLeak")
            Handler handler = new Handler() {


                // Polls every 5 ms: if the offset matches the last one the row is treated as
                // settled, otherwise another poll is queued and the new offset stored; if the row
                // is still at offset 0 on the first poll it settles at once.
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    View scroller = (View) msg.obj;
                    if (msg.what == biaoji) {
                        if (lastX == scroller.getScrollX()) {
                            //停止滚动
                            handleStop(scroller);
                        } else {
                            handler.sendMessageDelayed(handler.obtainMessage(biaoji, scroller),
                                    5);
                            lastX = scroller.getScrollX();
                        }
                    }
                }

            };

            // Returns false in every case so the scroll view still handles the touch itself.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //抬起手指后用handler延迟轮询滚动位置，位置不再变化时视为滚动停止
                if (pos != -1) {//如果其他的item存在滚动，则需要将滚动位置恢复
                    // A touch while any row is open closes it instead of starting a swipe: this
                    // row scrolls left and the rebind, with pos now -1, scrolls every visible row
                    // left too.
                    final HorizontalScrollView scroller = (HorizontalScrollView) v;
                    scroller.post(new Runnable() {
                        public void run() {
                            scroller.fullScroll(HorizontalScrollView.FOCUS_LEFT);
                        }
                    });
                    pos = -1;
                    notifyDataSetChanged();
                } else {
                    // Polling starts only on finger lift, because a fling can keep moving the view
                    // after that.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        handler.sendMessageDelayed(handler.obtainMessage(biaoji, v), 5);
                    }
                }

                return false;
            }

            // Decides the final state from where the row came to rest; the print calls only write
            // to standard output.
            private void handleStop(Object view) {
                final HorizontalScrollView scroller = (HorizontalScrollView) view;
                System.out.println(scroller.getScrollX());
                System.out.println(scroller.getHeight());

                System.out.print("float" + MomentsUtils.px2dip(getContext(), (float) scroller
                        .getScaleX()));
                int wid = scroller.getScrollX();
                // The offset in pixels is passed through px2dip before comparison, so the 45
                // threshold is in that converted unit.
                int xx = MomentsUtils.px2dip(getContext(), wid);
                System.out.print("float" +
                        MomentsUtils.px2dip(getContext(), wid));
                // Assigned before the check so the rebind in the open branch keeps this row open
                // and closes every other one.
                pos = position;
                // A converted offset of 50 passes the threshold and opens the row; 30 does not, so
                // the row springs shut and pos returns to -1.
                if (xx > 45) {
                    System.out.println("右边");
                    scroller.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                    notifyDataSetChanged();
                } else {
                    System.out.println("左边");
                    scroller.fullScroll(HorizontalScrollView.FOCUS_LEFT);
                    pos = -1;
                }

            }
        });
        // Recycled rows may keep the scroll offset of the mail they showed before, so every row
        // except the open one is forced back to the closed position.
        if (position != pos) {
            holder.scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
        }

        if (isEditing) {
            holder.xuan.setVisibility(View.VISIBLE);
        } else {
            holder.xuan.setVisibility(View.GONE);
        }
        // The check icon is set for every row even outside edit mode, so it is already correct
        // when the icon becomes visible.
        if (selectCollect.contains(data.getStr("MAIL_ID"))) {
            holder.xuan.setImageResource(R.drawable.img_contact_list_item_check_selected_origin);
        } else {
            holder.xuan.setImageResource(R.drawable.img_contact_list_item_check_normal_origin);
        }

        // Outbox rows replace tap-to-open with an action menu and have only a delete button behind
        // the swipe.
        if (data.getStr("FOLDER").equals("OUTBOX")) {

            holder.mail_subject.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Menu items carry codes that the item click reads back from the clicked
                    // view's tag.
                    final List<CommonMenuItem> menuList = new ArrayList<>();
                    menuList.add(CommonMenuItem.create("DELETE", activity.getString(R.string.delete)));
                    menuList.add(CommonMenuItem.create("AGAIN_SEND", activity.getString(R.string.again_send)));
                    menuList.add(CommonMenuItem.create("AGAIN_EDIT", activity.getString(R.string.edit_again)));

                    final CommonMenuDialog dialog = new CommonMenuDialog(activity, menuList);
                    dialog.itemClick(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            final CommonMenuItem item = (CommonMenuItem) v.getTag();
                            switch (item.getCode()){
                                case "DELETE":
                                    final ConfirmAndCancelDialog confirmDialog = new ConfirmAndCancelDialog(activity);
                                    confirmDialog
                                            .setConfirmText(getContext().getString(R.string.comfirm))
                                            .setContentText(getContext().getString(R.string.complete_delete_not_restore))
                                            .setConfirmListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    confirmDialog.dismiss();
                                                    // destroy removes the mail for good; the row is
                                                    // dropped only after the server reports success, and
                                                    // the error text is shown otherwise.
                                                    MailFactory.getMaiMgr().destroy(new CmdCallback() {

                                                        @Override
                                                        public void onSuccess(OutBean out) {
                                                            activity.runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    // removeAndRefresh posts to the UI thread again,
                                                                    // which is harmless here and lets it be called from
                                                                    // any thread.
                                                                    removeAndRefresh(data);
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onError(OutBean out) {
                                                            activity.showLongMsg(out.getRealErrorMsg());
                                                        }
                                                    }, data.getStr("MAIL_ID"));
                                                }
                                            }).setConfirmTextColor("red");
                                    break;

                                case "AGAIN_SEND":
                                    // A loading dialog covers the resend; both callbacks close it,
                                    // and a failure without its own message falls back to a
                                    // generic send-error text.
                                    activity.showLoadingDlg(null);
                                    String id = data.getStr("MAIL_ID");
                                    // The full mail is loaded again by id through the mail manager
                                    // rather than sending the summary Bean shown in the list.
                                    Bean bean = MailFactory.getMaiMgr().getMail(id);
                                    MailFactory.getMaiMgr().sendMail(
                                            bean,
                                            getContext(), "", 1,
                                            new CmdCallback() {
                                                @Override
                                                public void onSuccess(OutBean out) {
                                                    activity.cancelLoadingDlg();
                                                }

                                                @Override
                                                public void onError(OutBean out) {
                                                    activity.cancelLoadingDlg();
                                                    String errofMessage = out.getRealErrorMsg();
                                                    if(TextUtils.isEmpty(errofMessage))
                                                        activity.showShortMsg(activity.getString(R.string.send_error));
                                                    else
                                                        activity.showShortMsg(errofMessage);
                                                }
                                            });
                                    break;

                                case "AGAIN_EDIT":
                                    // Opens the compose screen on this mail with the REPLY type
                                    // and the flag set to true.
                                    startToSendMail(AbstractSendActivity.SEND_TYPE.REPLY, true, data.getStr("MAIL_ID"));
                                    break;
                            }
                        }
                    });
                }
            });

            // Outbox mails cannot be marked read or unread, so the mark button is hidden.
            holder.mark.setVisibility(View.GONE);
            holder.delete.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(activity);
                    dialog
                            .setConfirmText(activity.getString(R.string.comfirm))
                            .setContentText(activity.getString(R.string.complete_delete_not_restore))
                            .setConfirmListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    MailFactory.getMaiMgr().destroy(new CmdCallback() {

                                        @Override
                                        public void onSuccess(OutBean out) {
                                            activity.runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    // After a permanent outbox delete the activity
                                                    // reloads the whole list instead of removing one
                                                    // row.
                                                    activity.loadLocalData();
                                                }

                                            });
                                        }


                                        @Override
                                        public void onError(OutBean out) {
                                            activity.showLongMsg(out.getRealErrorMsg());
                                        }
                                    }, data.getStr("MAIL_ID"));
                                }
                            }).setConfirmTextColor("red");
                    // The row closes as soon as the dialog is set up, without waiting for the
                    // user's choice.
                    finalHolder.scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
                }
            });
        } else {
            // The mark button is hidden here for every folder except the inbox; the draft case
            // below hides it again.
            if(!data.getStr("FOLDER").equals("INBOX")) {
                holder.mark.setVisibility(View.GONE);
            }

            holder.mail_subject.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // In edit mode a tap only toggles selection, and the rebind updates the check
                    // icon.
                    if (isEditing) {
                        selected(position);
                        notifyDataSetChanged();
                    } else {
                        // The detail screen gets every id in list order plus this mail's index, so
                        // it can move between neighbouring mails.
                        ArrayList<String> list = getIdList();
                        Intent detailIntent = new Intent(getContext(), MailDetailActivity.class);
                        detailIntent.putStringArrayListExtra("ID_LIST_MAIL", list);
                        detailIntent.putExtra("ID_INDEX_MAIL", list.indexOf(data.getStr("MAIL_ID")));
                        getContext().startActivity(detailIntent);
                        // Closes any swiped-open row before leaving the list.
                        restore();
                    }
                }
            });
            // A long press enters edit mode and ticks the pressed mail, so the selection starts
            // with one item and the bottom menu is enabled.
            holder.mail_subject.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) { //进入编辑模式
                    setEditing(true);
                    selected(position);
                    return true;
                }
            });

            holder.delete.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Trash, draft and outbox mails are destroyed permanently only after
                    // confirmation. Mails in other folders go through delete without a prompt. In
                    // both cases the mail's row, wherever it is by then, is removed only in the
                    // success callback, on the UI thread.
                    switch (data.getStr("FOLDER")){
                        case "TRASH":
                        case "DRAFT":
                        case "OUTBOX":
                            final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(activity);
                            dialog
                                    .setConfirmText(activity.getString(R.string.comfirm))
                                    .setContentText(activity.getString(R.string.complete_delete_not_restore))
                                    .setConfirmListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            MailFactory.getMaiMgr().destroy(new CmdCallback() {

                                                @Override
                                                public void onSuccess(OutBean out) {
                                                    activity.runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            // The row is found again by id because, by the time
                                                            // the server answers, other rows may have been
                                                            // removed and position may be stale.
                                                            notifyData(getIdList().indexOf(data.getStr("MAIL_ID")),
                                                                    "DELETE");
                                                        }

                                                    });
                                                }


                                                @Override
                                                public void onError(OutBean out) {
                                                    activity.showLongMsg(out.getRealErrorMsg());
                                                }
                                            }, data.getStr("MAIL_ID"));
                                        }
                                    }).setConfirmTextColor("red");
                            break;
                        default:
                            MailFactory.getMaiMgr().delete(new CmdCallback() {

                                @Override
                                public void onSuccess(OutBean out) {
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            notifyData(getIdList().indexOf(data.getStr("MAIL_ID")), "DELETE");
                                        }

                                    });
                                }


                                @Override
                                public void onError(OutBean out) {
                                    activity.showLongMsg(out.getRealErrorMsg());
                                }
                            }, data.getStr("MAIL_ID"));
                            break;
                    }

                    // The row is closed right away, while any confirmation or server call is still
                    // pending.
                    finalHolder.scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
                }

            });


            // Drafts get no read mark; other rows label the button with the opposite of the
            // current state.
            if (data.getStr("FOLDER").equals("DRAFT")) {
                holder.mark.setVisibility(View.GONE);
            } else {
                final String operate;
                // Example: OPEN_FLAG 2 (unread) shows the mark-as-read label and chooses
                // FLAG_READ, so a tap sends markOpen with true and sets OPEN_FLAG to 1 locally.
                if (data.getInt("OPEN_FLAG") == 1) {
                    holder.mark_text.setText(R.string.marked_as_unread);
                    operate = "FLAG_UNREAD";
                } else {
                    holder.mark_text.setText(R.string.marked_as_read);
                    operate = "FLAG_READ";
                }

                holder.mark.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The server is told and the local flag is changed at once; no callback is
                        // waited for, and the local change stays even if the server call fails.
                        MailFactory.getMaiMgr().markOpen(data.getStr("MAIL_ID"),
                                data.getInt("OPEN_FLAG") != 1);
                        notifyData(position, operate);
                        finalHolder.scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
                    }
                });
            }
        }


        // The caller receives the view used for this row, whether it was inflated here or reused.
        return convertView;
    }


    /**
     * Fills a row's text and status icons from the Bean; getView calls it on every bind before it
     * attaches any handlers.
     */
    protected void renderMajorData(ViewHolder holder, Bean data) {
        //人名 头像
        renderNameAndHead(data, holder);
        //邮件时间
        if (data.isNotEmpty("RECEIVE_TIME_DESC")) {
            holder.time.setText(data.getStr("RECEIVE_TIME_DESC"));
        } else {
            try {
                String str = data.getStr("RECEIVE_TIME");
                Date date = DateUtils.stringToDate(str);
                if (date != null) {
                    holder.time.setText(DateUtils.getMailTime(date));
                }
            } catch (Exception e) {
            }
        }
        //标题
        if (data.isNotEmpty("SUBJECT")) {
            // A mail without a subject shows the no-subject text.
            holder.title.setText(data.getStr("SUBJECT"));
        } else {
            holder.title.setText(R.string.no_subject);
        }
        //摘要
        String content = data.getStr("SUMMARY");

        //待发箱邮件显示发送错误信息
        if (data.getStr("FOLDER").equals("OUTBOX")) {
            // For the outbox, the summary is replaced by the send error, flattened to one line.
            // <br> and newlines become spaces, and &gt;/&lt; are turned back into angle brackets.
            // If nothing is left, a generic server error text is shown.
            content = data.getStr("ERROR_DESC").replaceAll("<br>", " ").replaceAll("\n", " ").replaceAll("&gt;", ">").replaceAll("&lt;", "<");
            // The send error text is put in red and shown with the error icon so failed outbox
            // mails stand out.
            if (TextUtils.isEmpty(content)) {
                content = activity.getString(R.string.mail_server_error);
            }
            holder.iv_error.setVisibility(View.VISIBLE);
            holder.content.setTextColor(getContext().getResources().getColor(R.color.worn_red));
        }

        // For mails outside the outbox this is the stored summary.
        holder.content.setText(content);

        if (data.getStr("FOLDER").equals("OUTBOX")) {
            // Layout is known only after the text is measured, so the ellipsis check runs in a
            // posted task; if the last line is cut off, a details hint appears and tapping its
            // parent shows the full error text.
            holder.content.post(new Runnable() {
                @Override
                public void run() {
                   Layout layout = holder.content.getLayout();
                   if(layout != null) {
                       int lines = layout.getLineCount();
                       if (lines > 0) {
                           if (layout.getEllipsisCount(lines - 1) > 0) {
                               holder.desc_text.setVisibility(View.VISIBLE);
                               ViewGroup viewGroup = (ViewGroup) holder.desc_text.getParent();
                               viewGroup.setOnClickListener(new OnClickListener() {
                                   @Override
                                   public void onClick(View v) {
                                       FileUtils.showContentMessage(activity, "详情", data.getStr("ERROR_DESC"));
                                   }
                               });
                           } else {
                               holder.desc_text.setVisibility(View.GONE);
                           }
                       }
                   }
                }
            });
        }
        //标识重要
        if (data.getInt("IMPORTANCE") == 1) {
            holder.important_mail_icon.setVisibility(View.VISIBLE);
        } else {
            holder.important_mail_icon.setVisibility(View.GONE);
        }

        //标识发送中邮箱
        if (data.getStr("FOLDER").equals("SENT")) {
            if (data.getInt("SEND_FLAG") == 3) {
                holder.tv_send.setVisibility(View.VISIBLE);
            } else {
                holder.tv_send.setVisibility(View.GONE);
            }
        }

        //邮箱未打开
        if (data.getInt("OPEN_FLAG") == 2) {
            holder.redflag.setVisibility(View.VISIBLE);
        } else {
            holder.redflag.setVisibility(View.GONE);
        }
        //是否带有附件
        if (data.getInt("FILE_FLAG") == 1) {
            holder.fileFlag.setVisibility(View.VISIBLE);
        } else {
            holder.fileFlag.setVisibility(View.GONE);
        }

        // Both R_FLAG and F_FLAG equal to 1 give the combined reply-and-forward icon; otherwise
        // OPERATION_FLAG 1 gives reply and 2 gives forward.
        if (data.equals("R_FLAG", "1")
                && data.equals("F_FLAG", "1")) {
            holder.forward_sign.setImageResource(R.drawable.gray_repley_forward);
            holder.forward_sign.setVisibility(View.VISIBLE);
        } else {
            String flag = data.getStr("OPERATION_FLAG");
            if ("1".equals(flag)) {
                holder.forward_sign.setImageResource(R.drawable.gray_reply);
                holder.forward_sign.setVisibility(View.VISIBLE);
            } else if ("2".equals(flag)) {
                holder.forward_sign.setImageResource(R.drawable.gray_forward);
                holder.forward_sign.setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE rather than GONE, so the row keeps its layout when no icon is shown.
                holder.forward_sign.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Removes the row on the UI thread and closes any open swipe; restore also rebinds the list.
     */
    protected void removeAndRefresh(final Bean data) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                remove(data);
                MailAdapter.this.restore();
            }
        });
    }

    /**
     * Opens the compose screen for the given mail id and action; the attachment extra is always
     * false, and algin is passed on as given.
     */
    protected void startToSendMail(AbstractSendActivity.SEND_TYPE type, boolean algin, String data) {
        final Intent intent = new Intent(getContext(), SendReplyForwardActivity.class);
        intent.putExtra("mailId", data);
        intent.putExtra("action", type);
        intent.putExtra("HAS_ATTACH", false);
        intent.putExtra("algin", algin);
        activity.startActivity(intent);
    }

    /**
     * Chooses the name and avatar from the folder the activity is showing, not from the row's own
     * FOLDER value.
     */
    protected void renderNameAndHead(Bean data, ViewHolder holder) {
        String ssicId;
        String name ;

        String folder = activity.getFolder();
        // Example: the activity folder SENT gives type 0, OUTBOX 1 and DRAFT 2, and any other
        // folder stays -1 and takes the default branch.
        int type = -1;//0表示发件箱，1表示待发箱，2表示草稿箱
        switch (folder) {
            case "SENT":
                type = 0;
                break;
            case "OUTBOX":
                type = 1;
                break;
            case "DRAFT":
                type = 2;
                break;
        }
        switch (type) {
            case 0:
                // Case 0 has no break, so after setting the sending label sent mails fall through
                // to the recipient display used by the outbox and drafts.
                if(data.getInt("SEND_FLAG") == 3){
                    holder.tv_send.setVisibility(View.VISIBLE);
                }else{
                    holder.tv_send.setVisibility(View.GONE);
                }
            case 1:
            case 2:
                // Mails the user sent show their recipients from MAIL_TO and never an avatar; if
                // no recipient can be parsed, a no-recipient text is used.
                holder.user_icon_parent.setVisibility(View.GONE);
                ssicId = "";
                name = MailUtils.parseMailName(data.getStr("MAIL_TO"));
                if(TextUtils.isEmpty(name)){
                    name = activity.getString(R.string.no_receive);
                }
                break;

            default:
                // Received mails show an avatar and the sender name, falling back from USER_NAME
                // to MAIL_FROM and then to a no-sender text.
                holder.user_icon_parent.setVisibility(View.VISIBLE);
                ssicId = data.getStr("SSIC_ID");
                name = data.getStr("USER_NAME");
                if (TextUtils.isEmpty(name)) {
                    name = data.getStr("MAIL_FROM");
                }
                if (TextUtils.isEmpty(name)) {
                    name = activity.getString(R.string.no_sender);
                }
                break;
        }

        // The avatar setting value NO hides the avatar for every folder; otherwise an image is
        // loaded only when there is a non-empty id.
        if(MailSettingMgr.getMailSettingHeadPicture().equals("NO")){//不显示头像
            holder.user_icon_parent.setVisibility(View.GONE);
        }else{
            String url = ImageUtils.getUserIconUrl(ssicId);
            if (!TextUtils.isEmpty(ssicId)) {
                ImageLoaderService imageLoaderService = ImageLoaderService.getInstance();
                imageLoaderService.displayImage(url, holder.user_icon, ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());
            }
        }
        holder.name.setText(name);
    }

    /**
     * Returns the MAIL_IDs in adapter order as a new list, so callers can change it without
     * affecting the adapter.
     */
    public ArrayList<String> getIdList() {
        ArrayList<String> list = new ArrayList<>();
        for (Bean bean : mList) {
            list.add(bean.getStr("MAIL_ID"));
        }
        return list;
    }

    /**
     * Closes any swiped-open row and rebinds, which scrolls every visible row back to the left.
     */
    public void restore() {
        pos = -1;
        notifyDataSetChanged();
    }

    /**
     * Toggles one mail in the selection, then updates the top-bar button, the activity's bottom
     * menu and the menu's enabled state.
     */
    protected void selected(int position) {
        String mailId = getItem(position).getStr("MAIL_ID");

        if (selectCollect.contains(mailId))
            selectCollect.remove(mailId);
        else
            selectCollect.add(mailId);

        // Selection is complete when its size equals the number of rows; example: 3 ticked of 3
        // turns the button into deselect-all, 2 of 3 keeps select-all.
        if (selectCollect.size() == getIdList().size()) {
            isAllSelect = true;
            activity.setBarRightText(activity.getString(R.string.select_all_remove), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unSelectAll();
                }
            });
        } else {
            activity.setBarRightText(R.string.Command, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectAll();
                }
            });
        }

        activity.createBottomMenuComplex();
        checkSetData();
    }

    /**
     * Enables the activity's action menu only while at least one mail is selected.
     */
    protected void checkSetData() {
        if (selectCollect.size() == 0) {
            activity.enableMenu(false);

        } else {
            activity.enableMenu(true);
        }
    }

}
