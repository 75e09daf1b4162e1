/*
 * Lists recipient candidates by NAME and EMAIL and filters them by a keyword. copyUserList is a
 * snapshot of the starting list. The filter searches that snapshot and replaces the contents of
 * userList, the list the adapter shows, with the matches. Every refresh also posts messages to the
 * caller's Handler so the owning screen can react to the new result.
 */
package com.melmeza.echat.icbc.mail.adpter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.services.base.Bean;

import java.util.ArrayList;
import java.util.List;

public class SendMailAdapter extends ArrayAdapter<Bean> {
    List<Bean> userList;

    Context context;
    /**
     * Filled once in the constructor and not changed afterwards in this class, so each filter run
     * starts from the full original list.
     */
    List<Bean> copyUserList;
    public static final int uphold = 0;

    public static final int toFirst = 13;
    public Handler handler;

    public SendMailAdapter(Context context, int resouceId,
                           List<Bean> objects, Handler handler) {
        super(context, resouceId, objects);
        this.userList = objects;
        this.context = context;
        this.copyUserList = new ArrayList<Bean>();
        copyUserList.addAll(objects);
        this.handler = handler;
    }

    @Override
    public View getView(int position, View view, ViewGroup arg2) {

        view = View.inflate(getContext(), R.layout.receiver_item, null);

        TextView tv_receiverName = (TextView) view
                .findViewById(R.id.receiver_name);
        tv_receiverName.setText(getItem(position).getStr("NAME"));
        TextView tv_receiverAddress = (TextView) view
                .findViewById(R.id.receiver_Address);
        tv_receiverAddress.setText(getItem(position).getStr("EMAIL"));

        return view;
    }

    /**
     * After the normal refresh, uphold is sent when the list is empty and toFirst is sent every
     * time. An empty result therefore produces two messages, in that order.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (getCount() == 0)
            handler.sendEmptyMessage(uphold);
        handler.sendEmptyMessage(toFirst);
    }

    private class MyFilter extends Filter {

        List<Bean> mList = null;

        public MyFilter(List<Bean> mList) {
            this.mList = mList;
        }

        @Override
        protected synchronized FilterResults performFiltering(CharSequence keyWord) {
            FilterResults result = new FilterResults();
            if (mList == null) {
                mList = new ArrayList<Bean>();
            }

            // A null or empty keyword restores the whole snapshot. Otherwise matching is a
            // case-insensitive substring search on NAME, ENAME and EMAIL; for example, "li"
            // matches a NAME of "Li Lei" or an ENAME of "Oliver".
            if (keyWord == null || keyWord.length() == 0) {
                result.values = copyUserList;
                result.count = copyUserList.size();
            } else {
                String filterString = keyWord.toString().toLowerCase();
                final List<Bean> list = mList;
                int count = list.size();
                final ArrayList<Bean> nlist = new ArrayList<Bean>();
                Bean filterableString;
                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i);
                    // NAME, EMAIL and ENAME are lower-cased before matching the lower-cased
                    // keyword.
                    if (filterableString.getStr("NAME").toLowerCase().contains(filterString)
                            || filterableString.getStr("ENAME").toLowerCase()
                            .contains(filterString)
                            || filterableString.getStr("EMAIL").toLowerCase()
                            .contains(filterString)) {
                        nlist.add(filterableString);
                    }
                }
                result.values = nlist;
                result.count = nlist.size();
            }
            return result;
        }

        @Override
        protected synchronized void publishResults(CharSequence constraint,
                                                   FilterResults results) {
            // userList is the list given to the ArrayAdapter constructor, so clearing and
            // refilling it in place changes what getView shows. The notifyDataSetChanged that
            // follows also fires the handler messages.
            userList.clear();
            userList.addAll((List<Bean>) results.values);
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetChanged();
            }
        }

    }

    public MyFilter myFilter;

    @Override
    public Filter getFilter() {
        // Created once, on first request, and bound to copyUserList, so every later filter call
        // reads the same snapshot.
        if (myFilter == null) {
            myFilter = new MyFilter(copyUserList);
        }
        return myFilter;
    }
}
