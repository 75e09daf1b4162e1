/*
 * Fills the rows of a mail's detail list, where each Bean gives a label (BEAN_FROM), a name
 * (BEAN_NAME) and an address (BEAN_MAIL). A label is shown only on the first of consecutive rows
 * that share it, so rows under one label read as a group. Tapping a row hands the address and
 * display name to FileUtils.openMailUser, but only when MailUtils.isRightfulMail accepts the
 * address.
 */
package com.melmeza.echat.icbc.mail.adpter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.mail.service.MailUtils;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.FileUtils;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.List;

public class MailDetailItemAdapter extends ArrayAdapter<Bean> {
    private BaseActivity activity;

    public MailDetailItemAdapter(BaseActivity activity,List<Bean> list) {
        super(activity, 0, list);
        this.activity = activity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView != null) {

            // The holder is stored under the keyed tag R.id.company_item_text rather than the
            // plain tag, and must be read back with the same key.
            holder = (ViewHolder) convertView.getTag(R.id.company_item_text);

        }

        if (holder == null) {

            convertView = View.inflate(getContext(), R.layout.mail_item, null);

            holder = new ViewHolder();

            convertView.setTag(R.id.company_item_text, holder);
            holder.icon_attachbtn = (ImageView) convertView.findViewById(R.id.icon_attach);
            holder.name = (TextView) convertView.findViewById(R.id.name);

            holder.mail = (TextView) convertView.findViewById(R.id.mail);
            holder.from = (TextView) convertView.findViewById(R.id.from);
        }

        final Bean data = getItem(position);
        if(data!=null) {

            String name = data.getStr("BEAN_NAME");

            final String mail = data.getStr("BEAN_MAIL");

            final String from = data.getStr("BEAN_FROM");

            // The visibility set from emptiness is then overridden by the position check below, so
            // only that check decides the result.
            if (StringUtils.isEmpty(from)) {
                holder.from.setVisibility(View.INVISIBLE);
            }else{
                holder.from.setVisibility(View.VISIBLE);
            }

            // Row 0 always shows its label, and a later row hides it when it equals the previous
            // row's label. For example, labels A, A, B show, hide, show.
            if(position>0 ){
                if(from.equals(getItem(position -1).get("BEAN_FROM"))){
                    holder.from.setVisibility(View.INVISIBLE);
                }else{
                    holder.from.setVisibility(View.VISIBLE);
                }
            }else {
                holder.from.setVisibility(View.VISIBLE);
            }

            // When the name is empty, rows labelled with the send_time string hide the name, and
            // other rows fall back to the address as the name. When a name is present, the
            // attachment icon appears only under the attachment label.
            if (StringUtils.isEmpty(name)) {

                if (getContext().getResources().getString(R.string.send_time).equals(from)) {

                    holder.name.setVisibility(View.GONE);

                } else {
                    name = mail;
                }

            } else {

                holder.name.setVisibility(View.VISIBLE);
                if (getContext().getResources().getString(R.string.attachment).equals(from)) {
                    holder.icon_attachbtn.setVisibility(View.VISIBLE);
                } else {
                    holder.icon_attachbtn.setVisibility(View.GONE);
                }
            }

            holder.name.setText(name);
            holder.mail.setText(mail);
            holder.from.setText(from);

            // The listener captures the name after any fallback to the address.
            final String finalName = name;
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (MailUtils.isRightfulMail(mail)) {
                        FileUtils.openMailUser(activity, mail, finalName, false);
                    }
                }

            });
        }
        return convertView;

    }

    private static class ViewHolder {
        ImageView icon_attachbtn;
        TextView name;
        TextView mail;
        TextView from;
    }
}
