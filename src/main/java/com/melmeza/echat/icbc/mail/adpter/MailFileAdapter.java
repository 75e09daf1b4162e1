/*
 * Builds attachment rows straight into a given ViewGroup instead of through a list adapter. render
 * clears the container and inflates one new row per Bean in list order, so it has to be called
 * again after the list changes. Each row shows the file name, a formatted size and an icon chosen
 * by file suffix, and picture files load a thumbnail instead. A tap opens a bottom menu whose
 * choices depend on whether the file is local and whether it is a document. The choices view the
 * file, view it online, or forward it as an attachment in SendReplyActivity.
 */
package com.melmeza.echat.icbc.mail.adpter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.dialog.CommonBottomMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.chatui.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.icbc.mail.activity.SendReplyActivity;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.file.FileMgr;
import com.melmeza.echat.icbc.services.jobTask.TaskUtils;
import com.melmeza.echat.icbc.utils.FileUtils;
import com.melmeza.echat.icbc.utils.StorageHelper;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.ArrayList;
import java.util.List;

public class MailFileAdapter {
    private List<Bean> beanList;
    private BaseActivity activity;

    private ViewGroup container;

    public MailFileAdapter(BaseActivity activity, List<Bean> beanList, ViewGroup container) {
        super();
        this.activity = activity;
        this.beanList = beanList;
        this.container = container;
        // A null list is replaced by an empty one, so render then just empties the container.
        if(this.beanList==null){
            this.beanList = new ArrayList<>();
        }
    }

    public void render(){
        container.removeAllViews();
        for(Bean data:beanList){
            container.addView(getView(data));
        }
    }

    /**
     * Each call inflates a fresh row with no view reuse, and the holder is kept only as the row's
     * tag.
     */
    public View getView(final Bean data) {

        View convertView = View.inflate(activity, R.layout.row_mail_file, null);

        ViewHolder holder = new ViewHolder();

        convertView.setTag(holder);

        holder.name = (TextView) convertView.findViewById(R.id.mail_name);

        holder.mail = (TextView) convertView.findViewById(R.id.mail_size);

        holder.icon = (ImageView) convertView.findViewById(R.id.what_mail);

        holder.file_sent = (TextView)convertView.findViewById(R.id.file_sent);

        holder.content  = (LinearLayout) convertView.findViewById(R.id.content);

        holder.right_setting  = (LinearLayout) convertView.findViewById(R.id.right_setting);

        holder.icon.setImageResource(R.drawable.app_attach_file_icon_unknow);

        String name = data.getStr("FILE_NAME");
        holder.name.setText(name);

        holder.mail.setText(StorageHelper.getInstance().getFormatSize(data.getLong("FILE_SIZE")));

        String suffix = FileUtils.getFileSuffix(name);

        try {
            // TaskUtils.fileType maps a suffix to a drawable id, and 0 means no mapping, which
            // falls back to the unknown icon. A picture type loads a thumbnail URL from
            // FileMgr.getUrlFormBean with "200". Any exception in the lookup also falls back to
            // the unknown icon.
            int res =TaskUtils.fileType.getInt(suffix);
            if(res == 0){
                res = R.drawable.app_attach_file_icon_unknow;
            }
            if(res == R.drawable.app_attach_file_icon_pic){
                String url = FileMgr.getUrlFormBean(data, "200");
                ImageLoaderService.getInstance().displayImage(url, holder.icon, ImageLoaderParam.getDefaultImageParam());
            }else {
                holder.icon.setImageResource(res);
            }
        } catch (Exception e) {
            holder.icon.setImageResource(R.drawable.app_attach_file_icon_unknow);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClick(data);
            }
        });
        return convertView;

    }

    /**
     * A file with a "dsm" suffix (any case) gets no menu. It builds a confirm dialog instead, with
     * the cancel button hidden and a confirm button that dismisses it.
     */
    private void itemClick(final Bean data){
        List<CommonMenuItem> menuList = new ArrayList<>();
        String name = data.getStr("FILE_NAME");
        String suffix = FileUtils.getFileSuffix(name);
        if ("dsm".equalsIgnoreCase(suffix)) {
            final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(activity);
            dialog.setContentText("暂不支持在移动终端上查看加密文件")
                .setConfirmText("确定")
                .hideCancelBtn()
                .setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

        } else {
            // A local file gets View and Forward. A remote file that FileUtils.isDoc accepts gets
            // View Online, Download and Forward, and any other remote file gets Download and
            // Forward. Forward is always last.
            if (FileMgr.isLocal(data)) {
                menuList.add(CommonMenuItem.create("VIEW", activity.getString(R.string.view)));
            } else {
                // 只有文档文件才支持在线浏览
                if (
                    FileUtils.isDoc(name)
                    ) {
                    menuList.add(CommonMenuItem.create("VIEW_ONLINE", activity.getString(R.string.openonline)));
                }

                menuList.add(CommonMenuItem.create("DOWNLOAD", activity.getString(R.string.download_view)));
            }
            menuList.add(CommonMenuItem.create("FORWARD", activity.getString(R.string.forward)));

            final CommonBottomMenuDialog popup = new CommonBottomMenuDialog(activity, menuList);
            popup.itemClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup closes before acting, and the tapped item's code comes from the
                    // view tag. DOWNLOAD and VIEW both go to openFileStandard.
                    popup.dismiss();
                    CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                    switch (menuItem.getCode()) {
                        case "DOWNLOAD":
                            FileUtils.openFileStandard(activity, data);
                            break;
                        case "VIEW":
                            FileUtils.openFileStandard(activity, data);
                            break;
                        case "VIEW_ONLINE":
                            FileUtils.openFileOnline(activity, data);
                            break;
                        case "FORWARD": // 转发
                            // The attachment Bean itself is passed as the ATTACH extra to the
                            // reply screen.
                            Intent intent = new Intent(activity, SendReplyActivity.class);
                            intent.putExtra("ATTACH", data);
                            activity.startActivity(intent);
                            break;
                        default:
                            break;
                    }
                }
            });

        }
    }
    private static class ViewHolder {

        ImageView icon;

        TextView name;

        TextView mail;
        TextView file_sent;//已发送示图

        LinearLayout content;
        LinearLayout right_setting;

    }
}
