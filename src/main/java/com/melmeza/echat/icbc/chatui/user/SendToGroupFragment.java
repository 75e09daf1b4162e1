/*
 * Shows every valid group from EMGroupManager in a list. Tapping one returns its code to the
 * calling activity as the "group" extra with result code groupcode, then closes. The back bar
 * closes without setting a result.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.activity.BaseFragment;
import com.melmeza.echat.icbc.chatui.adapter.GroupAdapter;
import com.melmeza.echat.icbc.services.EMGroup;
import com.melmeza.echat.icbc.services.EMGroupManager;

import java.util.List;

public class SendToGroupFragment extends BaseFragment {
    private ListView sendlist;
    protected List<EMGroup> grouplist;
    private GroupAdapter groupAdapter;
    private LinearLayout lay_back_send;
    /**
     * Result code sent with the chosen group; it is public and static, so callers compare against
     * this same value.
     */
    public static int groupcode = 12;

    public ListView getlistview() {
        return sendlist;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Finishes without setResult, so the caller gets RESULT_CANCELED and no group.
     */
    public void go_back() {
        getActivity().finish();
    }

    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_send_to_group, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        sendlist = (ListView) getView().findViewById(R.id.sendlist);
        // The group list is read once, here, when the view is set up.
        grouplist = EMGroupManager.getAllValidGroups();
        groupAdapter = new GroupAdapter(getActivity(), 1, grouplist);
        sendlist.setAdapter(groupAdapter);
        sendlist.setOnItemClickListener(clickListener);
        lay_back_send = (LinearLayout) getView().findViewById(R.id.lay_back_send);
        lay_back_send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                go_back();
            }
        });


    }

    AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The adapter index is the list position minus one, e.g. a tap on position 3 returns
            // the code of adapter item 2.
            String groupCode = groupAdapter.getItem(position - 1).getCode();
            ((BaseActivity) getActivity()).setResult(groupcode, new Intent().putExtra("group", groupCode));

            ((BaseActivity) getActivity()).finish();

        }
    };
}
