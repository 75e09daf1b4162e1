/*
 * Renders each inbox mail as a list row that scrolls sideways: the mail summary fills the screen
 * width, and swiping left reveals the mark and delete buttons. getView reuses or inflates the row
 * and its ViewHolder, fills it through renderMajorData and renderNameAndHead, then wires the
 * touch, click, long-click, delete and mark listeners. State from MailAdapter links the rows. The
 * pos field holds the row left swiped open, and isEditing and selectCollect drive multi-selection.
 * A tap either selects a row in edit mode or opens MailDetailActivity with every mail id in the
 * list and this mail's index.
 */
package com.melmeza.echat.icbc.mail.adpter;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.mail.activity.AbstractMailActivity;
import com.melmeza.echat.icbc.mail.activity.MailDetailActivity;
import com.melmeza.echat.icbc.mail.service.MailFactory;
import com.melmeza.echat.icbc.mail.service.MailSettingMgr;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 处理收件回复标签
 */
public class InBoxMailAdapter extends MailAdapter {


    public InBoxMailAdapter(AbstractMailActivity activity, List<Bean> objects) {

        super(activity, objects);

    }

    @Override
    public View getView(final int position,View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A recycled view is reused only if it carries a ViewHolder tag; otherwise a fresh row is
        // inflated and its views are looked up once.
        if (convertView != null) {

            holder = (ViewHolder) convertView.getTag();

        }

        if (holder == null) {

            convertView = View.inflate(getContext(), R.layout.row_email_inbox, null);

            holder = new ViewHolder();

            convertView.setTag(holder);
            holder.tv_send = (TextView)convertView.findViewById(R.id.tv_send);

            holder.name = (TextView) convertView.findViewById(R.id.name);

            holder.time = (TextView) convertView.findViewById(R.id.time);

            holder.title = (TextView) convertView.findViewById(R.id.item_title);

            holder. user_icon_parent = convertView.findViewById(R.id.user_icon_parent);
            holder. user_icon = (ImageView)convertView.findViewById(R.id.user_icon);

            holder.mail_subject = (LinearLayout) convertView.findViewById(R.id.content_width);

            holder.scrollView = (HorizontalScrollView) convertView.findViewById(R.id.scrollView);

            holder.mark = (LinearLayout) convertView.findViewById(R.id.mark); // 标记

            holder.mark_text = (TextView) convertView.findViewById(R.id.mark_text); // 标记

            holder.content = (TextView) convertView.findViewById(R.id.content);//邮件内容

            holder.delete = (LinearLayout) convertView.findViewById(R.id.del); // 删除
            holder.xuan = (ImageView) convertView.findViewById(R.id.xuan);
            holder.fileFlag  = (ImageView) convertView.findViewById(R.id.fileFlag);//是否有附件
            holder.redflag = (ImageView)convertView.findViewById(R.id.redflag);
            holder.forward_sign = (ImageView)convertView.findViewById(R.id.forward_sign);
            holder.important_mail_icon = (ImageView)convertView.findViewById(R.id.important_mail_icon);
            // Widening the summary block to screenWidth makes it alone span the screen, so the
            // rest of the scroll view's content is reached only by scrolling right.
            ViewGroup.LayoutParams params = holder.mail_subject.getLayoutParams();

            params.width = screenWidth;

            holder.mail_subject.setLayoutParams(params);

        }

        final Bean data = getItem(position);

        // The holder is recycled between mails, so the mail id is written again on every bind.
        holder._PK_ = data.getStr("MAIL_ID");

        // Cancelling any pending icon load on this reused ImageView keeps an image requested for
        // the row's previous mail from landing after the rebind.
        ImageLoaderService.getInstance().cancelDisplayTask(holder.user_icon, ImageLoaderParam.getIconImageParam());

        renderMajorData(holder, data);

        // A new listener is set on every bind, each with its own lastX and Handler, and it
        // captures this bind's position.
        holder.scrollView.setOnTouchListener(new View.OnTouchListener() {

            private int lastX = 0;
            // This value serves only as the message code that tags the scroll-polling messages.
            private int biaoji=-9983761;
            // Created on the UI thread in getView, so the Handler runs there. After the finger
            // lifts it reads scrollX every 5 ms until two reads in a row match, which means the
            // fling has settled. For example, reads of 120, 135 and 135 stop on the third message
            // and call handleStop.
            Handler handler=new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    View v=((View)msg.obj);
                    if(msg.what==biaoji){
                        if(lastX==v.getScrollX()){
                            //停止
                            handleStop(v);
                        }else{
                            handler.sendMessageDelayed(handler.obtainMessage(biaoji,v), 5);
                            lastX = v.getScrollX();
                        }
                    }
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While some row is open, any touch first scrolls this row back left (posted so it
                // runs after the current touch is handled), clears pos and refreshes, and the
                // rebind resets the open row too. Returning false still lets the scroll view
                // handle the touch itself.
                if (pos != -1) {
                    final HorizontalScrollView scroller = (HorizontalScrollView) v;
                    scroller.post (new Runnable() {
                        public void run() {
                            scroller.fullScroll (HorizontalScrollView.FOCUS_LEFT);
                        }
                    });
                    pos = -1;

                    notifyDataSetChanged();
                } else {
                    // Polling starts only when a finger lifts while no row is open.
                    if (event.getAction()==MotionEvent.ACTION_UP) {
                        handler.sendMessageDelayed(handler.obtainMessage(biaoji, v), 5);
                    }
                }
                return false;
            }
            // Converts the settled scroll offset to dp with MomentsUtils.px2dip and snaps the row
            // to one end. If px2dip returns 50, the row snaps right, stays recorded in pos and the
            // refresh resets the other rows. If it returns 30, the row snaps left and pos is
            // cleared.
            private void handleStop(Object o){
                HorizontalScrollView e = (HorizontalScrollView) o;
                System.out.println(e.getScrollX ());

                System.out.println(e.getHeight ());

                System.out.print("float"+ MomentsUtils.px2dip (getContext (), e.getScaleX ()));

                int wid =e.getScrollX ();
                int xx = MomentsUtils.px2dip(getContext (),  wid);
                System.out.print("float"+ MomentsUtils.px2dip (getContext (), wid));
                // pos is set before the threshold test and cleared again in the left branch, so
                // only a right snap leaves it set.
                pos = position;
                // 滑动超过45dp时滚到右边
                if (xx > 45) {
                    System.out.println("右边");

                    e.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                    notifyDataSetChanged();
                } else {
                    System.out.println("左边");
                    e.fullScroll(HorizontalScrollView.FOCUS_LEFT);
                    pos = -1;
                }
            }

        });

        // A recycled view keeps its old scroll offset, so every row except the open one is put
        // back to the left.
        if (position != pos) {

            holder.scrollView.fullScroll (holder.scrollView.FOCUS_LEFT);

        }


        // The check box appears only in edit mode, and its image shows whether this mail id is in
        // selectCollect.
        if (isEditing) {
            holder.xuan.setVisibility(View.VISIBLE);
        } else {
            holder.xuan.setVisibility(View.GONE);
        }
        if (selectCollect.contains(data.getStr("MAIL_ID"))) {
            holder.xuan.setImageResource(R.drawable.img_contact_list_item_check_selected_origin);
        } else {
            holder.xuan.setImageResource(R.drawable.img_contact_list_item_check_normal_origin);
        }

        final ViewHolder finalHolder = holder;

        holder.mail_subject.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                // In edit mode a tap passes the position to selected and redraws. Otherwise the
                // detail screen gets the full id list plus this mail's index in it, and
                // List.indexOf gives -1 if the id is absent.
                if (isEditing) {
                    selected(position);
                    notifyDataSetChanged();
                } else {
                    ArrayList<String> idList = getIdList();
                    Intent i = new Intent(getContext(), MailDetailActivity.class);
                    i.putStringArrayListExtra("ID_LIST_MAIL", idList);
                    i.putExtra("ID_INDEX_MAIL", idList.indexOf(data.getStr("MAIL_ID")));
                    getContext().startActivity(i);
                    restore();
                }

            }

        });
        holder.mail_subject.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press turns on edit mode and selects the row. Returning true consumes the
                // press so the click listener does not also fire.
                setEditing(true);

                selected(position);
                return true;
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                // The mail's row, wherever it is by then, is removed only from the success
                // callback, which runs on a background thread, so the removal is moved onto the UI
                // thread.
                MailFactory.getMaiMgr().delete(new CmdCallback() {

                    public void onSuccess(OutBean ret) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                notifyData(getIdList().indexOf(data.getStr("MAIL_ID")), "DELETE");

                            }
                            });
                    }

                    // On failure the server's error text is shown and the row stays in the list.
                    public void onError(OutBean ret) {

                        activity.showLongMsg(ret.getRealErrorMsg());

                    }

                }, data.getStr("MAIL_ID"));




                // The row scrolls back left at once, before the delete result arrives.
                finalHolder.scrollView.fullScroll (finalHolder.scrollView.FOCUS_LEFT);

            }

        });
        // The label and operation follow the current OPEN_FLAG. A value of 1 offers "mark unread"
        // with FLAG_UNREAD. Any other value, including 2, which also shows the red flag, offers
        // "mark read" with FLAG_READ.
        final String finalOperate;
        if (data.getInt("OPEN_FLAG") == 1) {
            holder.mark_text.setText(R.string.marked_as_unread);
            finalOperate = "FLAG_UNREAD";
        } else {
            holder.mark_text.setText(R.string.marked_as_read);
            finalOperate = "FLAG_READ";
        }

        holder.mark.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // markOpen gets true exactly when OPEN_FLAG is not 1, matching finalOperate. The
                // row is then refreshed at its bind-time position.
                MailFactory.getMaiMgr().markOpen (data.getStr("MAIL_ID"), data.getInt("OPEN_FLAG") != 1);

                finalHolder.scrollView.fullScroll (finalHolder.scrollView.FOCUS_LEFT);

                notifyData(position, finalOperate);

            }

        });

        return convertView;

    }

    /**
     * The time prefers the ready-made RECEIVE_TIME_DESC and otherwise parses RECEIVE_TIME. If
     * parsing fails or gives null, the time view is left with whatever text it already had.
     */
    @Override
    protected void renderMajorData(ViewHolder holder, Bean data) {
        renderNameAndHead(data,holder);

        if (data.isNotEmpty("RECEIVE_TIME_DESC")) {
            holder.time.setText(data.getStr("RECEIVE_TIME_DESC"));
        }else {
            try {
                String time = data.getStr("RECEIVE_TIME");
                Date date = DateUtils.stringToDate(time);
                if (date != null) {
                    holder.time.setText(DateUtils.getMailTime(date));
                }

            } catch (Exception e) {
            }
        }
        if (data.isNotEmpty("SUBJECT")) {
            holder.title.setText(data.getStr("SUBJECT"));
        }else {
            holder.title.setText(R.string.no_subject);
        }

        String content = data.getStr("SUMMARY");
        holder.content.setText(content);

        if (data.getInt("IMPORTANCE") == 1) {
            holder.important_mail_icon.setVisibility(View.VISIBLE);
        } else {
            holder.important_mail_icon.setVisibility(View.GONE);
        }
        if (data.getInt("OPEN_FLAG") == 2) {
            holder.redflag.setVisibility(View.VISIBLE);
        }else{
            holder.redflag.setVisibility(View.GONE);
        }

        if (data.getInt("FILE_FLAG") == 1) {
            holder.fileFlag.setVisibility(View.VISIBLE);
        }else{
            holder.fileFlag.setVisibility(View.GONE);
        }

        // When both R_FLAG and F_FLAG are "1", the combined reply-and-forward icon wins. Otherwise
        // OPERATION_FLAG "1" shows reply and "2" shows forward. Any other value makes the icon
        // INVISIBLE, so it still keeps its space in the layout.
        if(data.equals("R_FLAG", "1") && data.equals("F_FLAG","1")){                /*已转发 已回复*/
            holder.forward_sign.setImageResource(R.drawable.gray_repley_forward);
            holder.forward_sign.setVisibility(View.VISIBLE);
        }else{
            String flag = data.getStr("OPERATION_FLAG");
            if ("1".equals(flag)) { // 回复
                holder.forward_sign.setImageResource(R.drawable.gray_reply);
                holder.forward_sign.setVisibility(View.VISIBLE);
            }else if ("2".equals(flag)) {       /*已转发*/
                holder.forward_sign.setImageResource(R.drawable.gray_forward);
                holder.forward_sign.setVisibility(View.VISIBLE);
            } else {
                holder.forward_sign.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * The name falls back from USER_NAME to MAIL_FROM to the no_sender string. The head picture is
     * hidden when the mail setting is "NO". Otherwise an icon is loaded only when SSIC_ID is
     * non-empty, and without one the image view keeps its current content.
     */
    @Override
    protected void renderNameAndHead(Bean data, ViewHolder holder) {
        holder.user_icon_parent.setVisibility(View.VISIBLE);
        String userCode = data.getStr("SSIC_ID");
        String userName = data.getStr("USER_NAME");

        if (TextUtils.isEmpty(userName)) {
            userName = data.getStr("MAIL_FROM");
        }

        if (TextUtils.isEmpty(userName)) {
            userName = activity.getString(R.string.no_sender);
        }
        if (MailSettingMgr.getMailSettingHeadPicture().equals("NO")) {
            holder.user_icon_parent.setVisibility(View.GONE);
        }else {
            String uri = ImageUtils.getUserIconUrl(userCode);
            if (!TextUtils.isEmpty(userCode)) {
                ImageLoaderService.getInstance().displayImage(uri, holder.user_icon, ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());
            }
        }

        holder.name.setText(userName);
    }


}
