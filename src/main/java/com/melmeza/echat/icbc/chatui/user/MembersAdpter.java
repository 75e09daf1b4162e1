/*
 * List adapter that draws one row per group member: the member's name, the post and department
 * from the member's contact record, and an avatar loaded by the image loader from the member code.
 * A ViewHolder kept as a keyed tag on each row lets recycled rows skip the view lookups.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.domain.User;
import com.melmeza.echat.icbc.services.EMContactManager;
import com.melmeza.echat.icbc.services.GroupMember;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.List;

public class MembersAdpter extends ArrayAdapter<GroupMember> {

    public MembersAdpter(Context context, int resource, List<GroupMember> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it carries a holder under this tag key, and otherwise
        // a new row is inflated.
        ViewHolder holder = null;
        if (convertView != null)
            holder = (ViewHolder) convertView.getTag(R.id.company_item_text);
        if (holder == null) {
            convertView = View.inflate(getContext(), R.layout.member, null);
            holder = new ViewHolder();
            convertView.setTag(R.id.company_item_text, holder);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.postView = (TextView) convertView.findViewById(R.id.position);
            holder.deptView = (TextView) convertView.findViewById(R.id.department);
            holder.icon = (ImageView) convertView.findViewById(R.id.avatar);
        }
        String code = getItem(position).getCode();
        // The contact is looked up by member code, and the name below comes from the member itself
        // so it shows even without a contact.
        User user = EMContactManager.getContact(code);
        holder.nameView.setText(getItem(position).getName());
        // Post and department come from the contact when it exists, and are cleared otherwise. Empty fields become empty
        // strings instead of leaving old text.
        if (user != null) {
            holder.postView.setText(StringUtils.isEmpty(user.getStr("USER_POST")) ? "" : user.getStr("USER_POST"));
            holder.deptView.setText(StringUtils.isEmpty(user.getStr("DEPT_NAME")) ? "" : user.getStr("DEPT_NAME"));
        } else {
            holder.postView.setText("");
            holder.deptView.setText("");
        }
        String uri = ImageUtils.getUserIconUrl(getItem(position).getCode());
        // The avatar is loaded for every bind, so a recycled row's image view is pointed at the
        // new member's URL.
        ImageLoaderService.getInstance().displayImage(uri, holder.icon, ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());
        return convertView;
    }

    private static class ViewHolder {
        TextView nameView;
        TextView postView;
        TextView deptView;
        ImageView icon;
    }
}
