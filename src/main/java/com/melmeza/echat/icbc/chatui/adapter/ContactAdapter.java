package com.melmeza.echat.icbc.chatui.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.List;

/**
 * 通讯录（常用联系人）列表的 adapter：固定行 company_code（单位通讯录）、item_tag（标签）、item_new_friends（新的朋友）、item_groups（群聊）、
 * pai_xu（按字母/部门排序切换，点击时给 handler 发消息 1）、user_count（联系人总数，在最后），
 * 其余为联系人行，按 HEADER（或部门）分组显示组头。SelectorAdapter 的 SectionIndexer 供 Sidebar 定位。
 */
public class ContactAdapter extends SelectorAdapter {
    private int layoutRes;
    private LayoutInflater layoutInflater;
    private Context context;
    private Handler handler;

    /**
     * @param listView 显示本 adapter 的列表
     * @param handler  排序行被点击时收到消息 1
     */
    public ContactAdapter(Context context, int resource, List<Bean> objects, ListView listView, Handler handler) {
        super(context, resource, objects);
        this.layoutRes = resource;
        this.context = context;
        this.handler = handler;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Bean user = getItem(position);
        final String userId = user.getStr("ID");

        // The sort and count rows use their own layouts and carry no holder.
        if (userId.equals("pai_xu")) {
            convertView = View.inflate(context, R.layout.sort_item_layout, null);
            LinearLayout btn_type_container = (LinearLayout) convertView.findViewById(R.id.btn_type_container);
            btn_type_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.sendEmptyMessage(1);
                }
            });
            TextView letterSortButton = (TextView) convertView.findViewById(R.id.btn_type_friend);
            TextView deptSortButton = (TextView) convertView.findViewById(R.id.btn_type_org);
            if (EChatApp.FRIENDS_SORT_TYPE.equals("LETTER")) {
                letterSortButton.setSelected(true);
                deptSortButton.setSelected(false);
            } else {
                letterSortButton.setSelected(false);
                deptSortButton.setSelected(true);
            }
            // 记住当前的排序方式，下次打开通讯录时沿用
            KeyValueMgr.saveValue(KeyValueMgr.FRIENDS_SORT_TYPE, EChatApp.FRIENDS_SORT_TYPE);
            return convertView;
        }
        if (userId.equals("user_count")) {
            convertView = View.inflate(context, R.layout.row_contact_count, null);
            TextView countView = (TextView) convertView.findViewById(R.id.tv_contact_count);
            countView.setText(context.getString(R.string.contact_count, getContactCount()));
            return convertView;
        }

        // A recycled view from the sort or count row has no tag, so it is inflated again as a
        // contact row.
        ViewHolder holder = null;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        }
        if (holder == null) {
            convertView = layoutInflater.inflate(layoutRes, null);
            holder = new ViewHolder();
            holder.positions = (TextView) convertView.findViewById(R.id.position);
            holder.department = (TextView) convertView.findViewById(R.id.department);
            holder.iv_switch_arrows = (ImageView) convertView.findViewById(R.id.iv_switch_arrows_right);
            holder.switchCloseIcon = (ImageView) convertView.findViewById(R.id.iv_switch_close_item);
            holder.switchOpenIcon = (ImageView) convertView.findViewById(R.id.iv_switch_open_item);
            holder.checkView = (ImageView) convertView.findViewById(R.id.avatar_xuan);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.unreadMsgView = (TextView) convertView.findViewById(R.id.unread_msg_number);
            holder.nameTextview = (TextView) convertView.findViewById(R.id.name);
            holder.tvHeader = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(holder);
        }

        // 组头：按部门排序时以部门分组，否则以首字母分组；与上一行相同或为 "#" 时不显示
        String header = user.getStr("HEADER");
        String dept = user.getStr("deptName");
        // Rows with a department are grouped by department, the others by HEADER.
        String group = StringUtils.isEmpty(dept) ? header : dept;
        String preGroup = null;
        if (position > 0) {
            Bean preUser = getItem(position - 1);
            String preDept = preUser.getStr("deptName");
            // The previous row's group key is chosen by whether the current row has a department,
            // so both rows are compared on the same kind of key.
            preGroup = StringUtils.isEmpty(dept) ? preUser.getStr("HEADER") : preDept;
        }
        holder.tvHeader.setText(group);
        // Example: rows with HEADER "A", "A", "B" show the header on the first and the third row
        // only. An empty or "#" HEADER always hides it, even when a department is set.
        if ("".equals(header) || "#".equals(header) || group.equals(preGroup)) {
            holder.tvHeader.setVisibility(View.GONE);
        } else {
            holder.tvHeader.setVisibility(View.VISIBLE);
        }

        // Recycled rows may have been bound as another row type, so the shared icons are reset
        // before the per-type setup below.
        holder.switchCloseIcon.setVisibility(View.GONE);
        holder.switchOpenIcon.setVisibility(View.GONE);
        holder.checkView.setVisibility(View.GONE);
        // Not every row layout has an unread badge.
        if (holder.unreadMsgView != null) {
            holder.unreadMsgView.setVisibility(View.INVISIBLE);
        }

        if (userId.equals("item_tag") || userId.equals("item_groups")) {
            holder.nameTextview.setText(user.getStr("NICK_NAME"));
            holder.positions.setVisibility(View.GONE);
            holder.department.setVisibility(View.GONE);
            holder.iv_switch_arrows.setVisibility(View.VISIBLE);
            holder.avatar.setImageResource(userId.equals("item_tag") ? R.drawable.tag_icon : R.drawable.group_icon);
        } else if (userId.equals("company_code")) {
            holder.nameTextview.setText(user.getStr("NICK_NAME"));
            holder.positions.setVisibility(View.GONE);
            holder.department.setVisibility(View.GONE);
            holder.iv_switch_arrows.setVisibility(View.VISIBLE);
            holder.avatar.setImageResource(R.drawable.company);
        } else if (userId.startsWith("item_new_friends")) {
            // 新的朋友：有新申请时显示申请人和申请消息，并显示未读数
            holder.nameTextview.setText(user.getStr("NICK_NAME"));
            holder.positions.setVisibility(View.GONE);
            holder.department.setVisibility(View.VISIBLE);
            holder.department.setText(user.getStr("USER_POST"));
            holder.iv_switch_arrows.setVisibility(View.GONE);
            holder.avatar.setImageResource(R.drawable.friend_line);
            // With no unread requests the badge stays INVISIBLE from the reset above, so the row
            // keeps its space.
            if (user.getInt("UNREAD") > 0) {
                holder.unreadMsgView.setText(String.valueOf(user.getInt("UNREAD")));
                holder.unreadMsgView.setVisibility(View.VISIBLE);
            }
        } else {
            holder.positions.setVisibility(View.VISIBLE);
            holder.department.setVisibility(View.VISIBLE);
            holder.iv_switch_arrows.setVisibility(View.GONE);
            holder.nameTextview.setText(user.getStr("NAME"));
            // 按部门排序时部门已在组头上，行内只显示职位
            if (!EChatApp.FRIENDS_SORT_TYPE.equals("LETTER")) {
                holder.positions.setText("");
                holder.department.setText(user.getStr("POST"));
            } else {
                holder.positions.setText(user.getStr("POST"));
                holder.department.setText(user.getStr("DEPT_NAME"));
            }
            // The avatar is loaded by user ID, so fixed rows must never reach this branch.
            String uri = ImageUtils.getUserIconUrl(userId);
            ImageLoaderService.getInstance().displayImage(uri, holder.avatar, ImageUtils.getUserImageOptions(),
                    ImageLoaderParam.getIconImageParam());
        }
        return convertView;
    }

    /**
     * 联系人行数，不算固定行
     */
    private int getContactCount() {
        int count = 0;
        // Scans the whole list on every bind of the count row. The fixed IDs listed here must
        // match the fixed rows handled in getView, or they are counted as contacts.
        for (int i = 0; i < getCount(); i++) {
            String id = getItem(i).getStr("ID");
            if (!id.equals("company_code") && !id.equals("item_tag") && !id.equals("pai_xu")
                    && !id.equals("user_count") && !id.startsWith("item_new_friends") && !id.equals("item_groups")) {
                count++;
            }
        }
        return count;
    }

    private static class ViewHolder {
        TextView positions;
        TextView department;
        ImageView iv_switch_arrows;
        ImageView switchCloseIcon;
        ImageView switchOpenIcon;
        ImageView checkView;
        ImageView avatar;
        TextView unreadMsgView;
        TextView nameTextview;
        TextView tvHeader;
    }
}
