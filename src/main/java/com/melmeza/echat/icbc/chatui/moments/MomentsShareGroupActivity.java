/*
 * Shows the user's own moments sharing groups in a list whose footer row opens an empty editor for
 * a new group. initGroupList loads the groups from the server once, into groupList, which the
 * adapter reads directly. Clicking any row starts MomentsShareGroupEditActivity for a result.
 * onActivityResult then applies the returned add, edit or delete to groupList locally, with no
 * reload. It only redraws the list through the adapter.
 */
package com.melmeza.echat.icbc.chatui.moments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.adapter.MomentsShareGroupAdapter;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.moments.MomentsNetServices;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 同事圈分组界面
 *
 */
public class MomentsShareGroupActivity extends BaseActivity {
    /**分组列表**/
    private ListView groupListView;
    /**分组列表适配器**/
    private MomentsShareGroupAdapter groupAdapter;
    /**分组列表数据**/
    List<Bean> groupList = new ArrayList<>();
    /**
     * These three values are matched against the "type" extra the editor returns, and EDIT doubles
     * as the request code.
     */
    public static final int RESULT_CODE_GROUP_EDIT = 100;
    public static final int RESULT_CODE_GROUP_ADD = 110;
    public static final int RESULT_CODE_GROUP_DELETE = 120;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moments_share_group);
        groupListView = (ListView) findViewById(R.id.groupList);
        View footerView = getLayoutInflater().inflate(R.layout.footer_moments_share_group, null);
        groupListView.addFooterView(footerView);
        initGroupList();
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer sits after the last group, so a position equal to the list size is
                // the footer and passes null, which the editor treats as a new group.
                Bean bean = position == groupList.size() ? null : groupList.get(position);
                toMomentsShareGroupEditActivity(bean);
            }
        });
        // A non-empty "title" extra overrides the default bar title.
        if (StringUtils.isNotEmpty(getIntent().getStringExtra("title"))) {
            setBarTitle(getIntent().getStringExtra("title"));
        } else {
            setBarTitle("同事圈分组");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_CANCELED) {

            // The branch is chosen by the "type" extra, not by requestCode. A missing extra gives
            // -1 and matches no case.
            int type = data.getIntExtra("type", -1);
            switch (type) {
                case RESULT_CODE_GROUP_ADD:
                    addGroup(getGroupBeanFromIntent(data));
                    break;
                case RESULT_CODE_GROUP_EDIT:
                    refreshGroup(getGroupBeanFromIntent(data));
                    break;

                case RESULT_CODE_GROUP_DELETE:
                    deleteGroup(data.getStringExtra("id"));
                    break;
            }
        }
    }



    /**
     * The adapter is bound to the empty list first, so filling groupList and notifying later is
     * enough to show the data.
     */
    private void initGroupList() {
        groupAdapter = new MomentsShareGroupAdapter(this, groupList);
        groupListView.setAdapter(groupAdapter);
        showLoadingDlg(getResources().getString(R.string.loading));
        MomentsNetServices.getMyGroups(new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                List<Bean> groupTempList = outBean.getDataList();
                // An empty or null reply leaves any existing entries untouched and only closes the
                // loading dialog.
                if (groupTempList != null && !groupTempList.isEmpty()) {
                    groupList.clear();
                    groupList.addAll(groupTempList);
                    // Adapter notification and dialog dismissal are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            groupAdapter.notifyDataSetChanged();
                            cancelLoadingDlg();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelLoadingDlg();
                        }
                    });
                }
            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
            }
        });

    }

    /**
     * The editor returns the group as a map under "data" with GROUP_MEMBERS as a list of maps.
     * That list is converted to Beans and stored back under the same key.
     */
    private Bean getGroupBeanFromIntent(Intent data) {
        Bean groupBean = MomentsUtils.hashMapToBean((HashMap) data
                .getSerializableExtra("data"));
        List<HashMap> membersList = groupBean.getList("GROUP_MEMBERS");
        if (!membersList.isEmpty()) {
            groupBean.remove("GROUP_MEMBERS");
            groupBean.set("GROUP_MEMBERS", MomentsUtils.hashMapToBean(membersList));
        }
        return groupBean;
    }

    private void toMomentsShareGroupEditActivity(Bean groupBean) {
        Intent intent = new Intent(this, MomentsShareGroupEditActivity.class);
        intent.putExtra("GROUP_BEAN", groupBean);
        // Request code is RESULT_CODE_GROUP_EDIT even for a new group.
        startActivityForResult(intent, RESULT_CODE_GROUP_EDIT);
    }

    private void addGroup(Bean groupBean) {
        groupList.add(groupBean);
        groupAdapter.notifyDataSetChanged();
    }
    /**
     * Every entry whose GROUP_ID equals the returned one is replaced in place, keeping its
     * position in the list.
     */
    private void refreshGroup(Bean groupBean) {
        String groupId = groupBean.getStr("GROUP_ID");
        for (int i = 0; i < groupList.size(); i++) {
            if (groupList.get(i).getStr("GROUP_ID").equals(groupId)) {
                groupList.set(i, groupBean);
            }
        }
        groupAdapter.notifyDataSetChanged();
    }

    private void deleteGroup(String groupId) {
        // The loop stops right after the first match, because removing from the list while the
        // for-each continues would invalidate its iterator.
        for (Bean bean : groupList) {
            if (bean.getStr("GROUP_ID").equals(groupId)) {
                groupList.remove(bean);
                break;
            }
        }
        groupAdapter.notifyDataSetChanged();
    }
}
