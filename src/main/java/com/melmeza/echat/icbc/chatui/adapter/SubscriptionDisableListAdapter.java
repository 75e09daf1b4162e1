package com.melmeza.echat.icbc.chatui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melmeza.echat.icbc.services.app.EMAppDef;

import java.util.List;

/**
 * The enabled-subscription list's rows without the letter headers: the disabled apps come in
 * AppDefMgr's sort order, not grouped by letter. Rows carry the same Holder.
 */
public class SubscriptionDisableListAdapter extends SubscriptionEnableListAdapter {

    public SubscriptionDisableListAdapter(Context context, List<EMAppDef> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The parent's getView sets a Holder as tag; its header is hidden on every bind because
        // the parent may have shown it on a recycled row.
        Holder holder = (Holder) view.getTag();
        holder.header.setVisibility(View.GONE);
        return view;
    }
}
