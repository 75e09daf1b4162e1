/*
 * Renders mail search results as list rows and opens the detail screen when a row is tapped.
 * getView reuses a row through its ViewHolder tag. It fills in the time, subject and summary, and
 * the unread, importance, attachment and reply/forward markers, from keys of the item Bean. The
 * name and avatar are left to renderNameAndHead, whose choice depends on the hosting activity's
 * current folder. A tap sends every MAIL_ID in the backing list, plus the tapped mail's position
 * in that list, to MailDetailActivity and then refreshes the list.
 */
package com.melmeza.echat.icbc.mail.adpter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.mail.activity.AbstractMailActivity;
import com.melmeza.echat.icbc.mail.activity.MailDetailActivity;
import com.melmeza.echat.icbc.mail.service.MailSettingMgr;
import com.melmeza.echat.icbc.mail.service.MailUtils;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchMailAdapter extends ArrayAdapter<Bean> {
    /**
     * The same list that is handed to the ArrayAdapter constructor; getIdList reads it to build
     * the id list sent to the detail screen.
     */
    private List<Bean> mList;

    /**
     * Supplies the current folder to renderNameAndHead, and the fallback name strings.
     */
    private AbstractMailActivity activity;

    public SearchMailAdapter(AbstractMailActivity activity, int resid,
                             List<Bean> mList) {
        super(activity, resid, mList);
        this.mList = mList;
        this.activity = activity;
    }

    @Override
    public View getView(int position, View view, ViewGroup arg2) {
        // A recycled view with no ViewHolder tag is treated like a missing view and gets a freshly
        // inflated row, so the tag is the only link between a row view and its child views.
        ViewHolder viewHolder = null;
        if (view != null) {
            viewHolder = (ViewHolder) view.getTag();
        }
        if (viewHolder == null) {
            view = View.inflate(getContext(), R.layout.row_email_search, null);
            viewHolder = new ViewHolder();
            view.setTag(viewHolder);
            viewHolder.tv_send = (TextView) view.findViewById(R.id.tv_send);
            viewHolder.iv_error = (ImageView) view.findViewById(R.id.iv_error);

            viewHolder.name = (TextView) view.findViewById(R.id.name);
            viewHolder.time = (TextView) view.findViewById(R.id.time);
            viewHolder.title = (TextView) view.findViewById(R.id.item_title);

            viewHolder.user_icon_parent = view
                    .findViewById(R.id.user_icon_parent);
            viewHolder.user_icon = (ImageView) view.findViewById(R.id.user_icon);

            viewHolder.mark = (LinearLayout) view.findViewById(R.id.mark);
            viewHolder.mark_text = (TextView) view.findViewById(R.id.mark_text);
            viewHolder.content = (TextView) view.findViewById(R.id.content);
            viewHolder.delete = (LinearLayout) view.findViewById(R.id.del);
            viewHolder.xuan = (ImageView) view.findViewById(R.id.xuan);

            viewHolder.fileFlag = (ImageView) view
                    .findViewById(R.id.fileFlag);

            viewHolder.redflag = (ImageView) view
                    .findViewById(R.id.redflag);
            viewHolder.forward_sign = (ImageView) view
                    .findViewById(R.id.forward_sign);
            // 重要邮件标识
            viewHolder.important_mail_icon = (ImageView) view.findViewById(R.id.important_mail_icon);
            viewHolder.desc_text = (TextView) view
                    .findViewById(R.id.desc_text);
        }

        final Bean data = getItem(position);

        // Cancels any icon display still pending for this recycled ImageView before
        // renderNameAndHead may start a new one for the current item.
        ImageLoaderService.getInstance().cancelDisplayTask(viewHolder.user_icon,
                ImageLoaderParam.getIconImageParam());
        renderNameAndHead(data, viewHolder);
        // 时间
        if (data.isNotEmpty("RECEIVE_TIME_DESC")) {
            viewHolder.time.setText(data.getStr("RECEIVE_TIME_DESC"));
        } else {
            // Used only when there is no prepared RECEIVE_TIME_DESC: RECEIVE_TIME is parsed and
            // formatted, and a null date or any exception during parsing leaves the time text
            // unset.
            Date date;
            try {
                String d = data.getStr("RECEIVE_TIME");
                date = DateUtils.stringToDate(d);
                if (date != null) {
                    viewHolder.time.setText(DateUtils.getTimestampString(date));
                }
            } catch (Exception e) {
            }
        }
        // 邮件标题
        viewHolder.title.setText(data.getStr("SUBJECT"));
        String content = data.getStr("SUMMARY");
        viewHolder.content.setText(content);

        // The red flag shows only for OPEN_FLAG 2; any other value hides it.
        if (data.getInt("OPEN_FLAG") == 2) {
            viewHolder.redflag.setVisibility(View.VISIBLE);
        } else {
            viewHolder.redflag.setVisibility(View.GONE);
        }

        // 重要邮件标识显示
        if(data.getInt("IMPORTANCE") == 1)
            viewHolder.important_mail_icon.setVisibility(View.VISIBLE);
        else
            viewHolder.important_mail_icon.setVisibility(View.GONE);

        // IMPORTANCE and FILE_FLAG are compared with 1 only. Each marker is explicitly shown or
        // hidden so that a recycled row never keeps the previous item's state.
        if (data.getInt("FILE_FLAG") == 1) {
            viewHolder.fileFlag.setVisibility(View.VISIBLE);
        } else {
            viewHolder.fileFlag.setVisibility(View.GONE);
        }

        // When both R_FLAG and F_FLAG are "1", the combined reply-forward icon is shown and
        // OPERATION_FLAG is ignored. Otherwise OPERATION_FLAG "1" shows reply and "2" shows
        // forward. For example, R_FLAG "1", F_FLAG "0" and OPERATION_FLAG "2" give the forward
        // icon.
        if (data.equals("R_FLAG", "1") && data.equals("F_FLAG", "1")) {
            viewHolder.forward_sign.setImageResource(R.drawable.gray_repley_forward);
            viewHolder.forward_sign.setVisibility(View.VISIBLE);
        } else {
            String operation_flag = data.getStr("OPERATION_FLAG");
            if ("1".equals(operation_flag)) {
                viewHolder.forward_sign.setImageResource(R.drawable.gray_reply);
                viewHolder.forward_sign.setVisibility(View.VISIBLE);
            } else if ("2".equals(operation_flag)) {
                viewHolder.forward_sign.setImageResource(R.drawable.gray_forward);
                viewHolder.forward_sign.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE, unlike GONE, keeps the icon's space in the row whether or not a
                // marker is shown.
                viewHolder.forward_sign.setVisibility(View.INVISIBLE);
            }
        }
        // A new listener is set on every bind so the captured data always matches the item now
        // shown in this recycled row.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The ids follow mList order. The index is that of the first entry equal to this
                // mail's MAIL_ID, or -1 if no entry matches.
                ArrayList<String> ids = getIdList();
                Intent intent = new Intent(getContext(),
                        MailDetailActivity.class);
                intent.putStringArrayListExtra("ID_LIST_MAIL", ids);
                intent.putExtra("ID_INDEX_MAIL",
                        ids.indexOf(data.getStr("MAIL_ID")));
                getContext().startActivity(intent);
                // restore only calls notifyDataSetChanged, which redraws the rows after the detail
                // screen has been started.
                restore();
            }

        });

        return view;
    }

    /**
     * SENT first sets tv_send (visible only when SEND_FLAG is 3) and then falls through, so SENT,
     * OUTBOX and DRAFT all show the recipient parsed from MAIL_TO with the icon hidden. Any other
     * folder shows the sender, trying USER_NAME, then MAIL_FROM, then a no-sender string, and uses
     * SSIC_ID as the icon key. tv_send is changed only in the SENT case. The folder must be
     * non-null, because a switch on a null string throws NullPointerException.
     */
    protected void renderNameAndHead(Bean data, ViewHolder viewHolder) {
        String name = null;
        String userCode = null;
        switch (activity.getFolder()) {
            case "SENT":
                if (data.getInt("SEND_FLAG") == 3) {
                    viewHolder.tv_send.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tv_send.setVisibility(View.GONE);
                }
                // 已发送与发件箱、草稿箱一样显示收件人
            case "OUTBOX":
            case "DRAFT":
                viewHolder.user_icon_parent.setVisibility(View.GONE);
                userCode = "";
                name = MailUtils.parseMailName(data.getStr("MAIL_TO"));
                if (TextUtils.isEmpty(name)) {
                    name = activity.getString(R.string.no_receive);
                }
                break;
            default:
                viewHolder.user_icon_parent.setVisibility(View.VISIBLE);
                userCode = data.getStr("SSIC_ID");
                name = data.getStr("USER_NAME");
                if (TextUtils.isEmpty(name)) {
                    name = data.getStr("MAIL_FROM");
                }
                if (TextUtils.isEmpty(name)) {
                    name = activity.getString(R.string.no_sender);
                }
                break;
        }
        // 判断是否显示人员
        if (MailSettingMgr.getMailSettingHeadPicture().equals("NO")) {
            // A head-picture setting of "NO" hides the avatar area in every folder, overriding the
            // visibility chosen in the switch.
            viewHolder.user_icon_parent.setVisibility(View.GONE);
        } else {
            // 头像url
            String iconUrl = ImageUtils.getUserIconUrl(userCode);
            // 判断时候显示图片
            if (!TextUtils.isEmpty(userCode)) {
                // With a non-empty userCode the icon is loaded from the URL built by ImageUtils.
                // An empty one, which sent, outbox and draft rows always have, clears the image
                // instead, so no earlier picture stays on a recycled view.
                ImageLoaderService.getInstance()
                        .displayImage(iconUrl, viewHolder.user_icon,
                                ImageUtils.getUserImageOptions(),
                                ImageLoaderParam.getIconImageParam());
            } else {
                viewHolder.user_icon.setImageDrawable(null);
            }
        }

        viewHolder.name.setText(name);
    }

    /**
     * Collects MAIL_ID from every item in mList in list order, including duplicates and empty
     * values, so that ID_INDEX_MAIL lines up with ID_LIST_MAIL.
     */
    private ArrayList<String> getIdList() {
        ArrayList<String> ids = new ArrayList<String>();
        for (Bean bean : mList) {
            ids.add(bean.getStr("MAIL_ID"));
        }
        return ids;
    }

    private void restore() {
        notifyDataSetChanged();
    }

    /**
     * Holds the child views of one row so getView looks them up once per inflation; it is stored
     * as the row's tag.
     */
    public static class ViewHolder {

        public String _PK_;
        TextView tv_send;
        TextView name;
        TextView title;
        TextView content;
        LinearLayout delete;
        ImageView xuan;

        ImageView forward_sign;
        ImageView iv_error;
        TextView mark_text;
        LinearLayout mark;
        TextView time;

        public ImageView user_icon;
        View user_icon_parent;

        ImageView fileFlag;
        ImageView redflag;

        ImageView important_mail_icon; // 重要邮件标识
        TextView desc_text;
    }
}
