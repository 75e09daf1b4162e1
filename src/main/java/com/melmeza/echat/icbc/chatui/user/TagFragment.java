/*
 * Lists the locally stored address tags and, in choose mode, lets the user select whole tags so
 * that their members are added to or removed from the hosting UserSelectorActivity. Outside choose
 * mode a tap opens the tag editor. Rows come from AddressTagsDao: once in initTagList, again on
 * every onResume through Refresh, and after a TagManager sync reports what==1 to tagSyncHandler.
 * Selection state lives in tagIds, which the adapter reads by reference. A tap rebuilds the member
 * lists and, when selecting, posts to selectHandler, which adds each member to the activity. A
 * long press offers delete, which goes to the server and then the DAO, or edit.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.UserSelectorActivity;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.dao.AddressTagsDao;
import com.melmeza.echat.icbc.services.TagManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TagFragment extends SelectOrgAddressFrameAbs {
    /**
     * RESULT_CODE_GROUP_EDIT is the request code used when launching EditTagActivity.
     */
    public static final int RESULT_CODE_GROUP_EDIT = 100;
    public static final int RESULT_CODE_GROUP_ADD = 110;
    public static final int RESULT_CODE_GROUP_DELETE = 120;
    /**
     * The adapter holds this same list, so it is refilled in place with clear and addAll and never
     * reassigned.
     */
    List<Bean> groupList = new ArrayList<Bean>();
    private ListView groupListView;
    private TagAdapter groupAdapter;
    private Button tag_new_btn;
    private TextView no_data_tag, no_data_tag_hint;
    private AddressTagsDao tagsDao = new AddressTagsDao(getActivity());
    /**
     * Ids of the tags chosen in choose mode; the adapter reads this list to pick each row's
     * chooser image.
     */
    private List<String> tagIds = new ArrayList<String>();
    /**
     * These three lists are rebuilt from the last tapped tag and read later by selectHandler, so
     * their indexes must stay aligned.
     */
    private List<String> memberCodeList ;// 成员id集合
    private List<String> memberMailList ;// 成员email集合
    private List<String> memberNameList ;// 成员姓名集合
    private boolean showChoose = false;
    private Handler handler;

    /**
     * The no-argument constructor leaves showChoose false and handler null, which gives the plain
     * edit mode.
     */
    public TagFragment(boolean showChoose, Handler handler) {
        this.showChoose = showChoose;
        this.handler = handler;
    }

    public TagFragment() {
    }

    @Override
    public void notifyDataSetChanged() {
        // groupAdapter exists only after initTagList has run in onActivityCreated, so calling this
        // earlier throws.
        groupAdapter.notifyDataSetChanged();
    }

    @Override
    public void back() {

    }

    @Override
    public boolean hasHistory() {
        return false;
    }

    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tag, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tag_new_btn = (Button) getView().findViewById(R.id.tag_new_btn);
        tag_new_btn.setOnClickListener(listener);
        groupListView = (ListView) getView().findViewById(R.id.groupList_tag);
        // Must follow the groupListView lookup, because initTagList attaches the adapter to it.
        initTagList();
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (showChoose) {
                    String tagId = groupAdapter.getItem(position).getStr("TAG_ID");
                    String userids = groupAdapter.getItem(position).getStr("USER_CODES");
                    String userNames = groupAdapter.getItem(position).getStr("USER_NAMES");
                    String userMials = groupAdapter.getItem(position).getStr("USER_EMAILS");
                    memberMailList = new ArrayList<String>();
                    memberCodeList = new ArrayList<String>();
                    memberNameList = new ArrayList<String>();
                    // A limit of -1 keeps trailing empty pieces, so "m1," gives ["m1",""]; this
                    // keeps each list the same length as codes such as "u1,u2".
                    Collections.addAll(memberMailList, userMials.split(",", -1));
                    Collections.addAll(memberCodeList, userids.split(",", -1));
                    Collections.addAll(memberNameList, userNames.split(",", -1));
                    {
                        // Toggle: an already chosen tag is unselected and each of its member codes
                        // is removed from the activity. A new tag is recorded and its members are
                        // added later, when selectHandler handles message 12.
                        if (tagIds.contains(tagId)) {
                            tagIds.remove(tagId);
                            for (int i = 0; i < memberCodeList.size(); i++) {
                                String userCode = memberCodeList.get(i);
                                ((UserSelectorActivity) getActivity()).removeSelectedUser(userCode);
                            }
                        } else {
                            tagIds.add(tagId);
                            selectHandler.sendEmptyMessage(12);
                        }
                        // Redraws the rows so the chooser images follow the changed tagIds.
                        notifyDataSetChanged();
                    }
                } else {
                    // A position equal to the list size yields a null bean, the same value the
                    // new-tag button passes to the editor.
                    Bean bean = position == groupList.size() ? null : groupList.get(position);
                    toMomentsShareGroupEditActivity(bean);
                }
            }
        });

        groupListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {  //长按弹出删除/编辑菜单
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                List<CommonMenuItem> list = new ArrayList<CommonMenuItem>();
                list.add(CommonMenuItem.create("del", getActivity().getResources().getString(R.string.delete)));
                list.add(CommonMenuItem.create("edit", getActivity().getResources().getString(R.string.edit)));
                final CommonMenuDialog commonMenuDialog = new CommonMenuDialog(getActivity(), list);
                commonMenuDialog.itemClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commonMenuDialog.dismiss();
                        CommonMenuItem item = (CommonMenuItem) v.getTag();
                        if ("del".equals(item.getCode())) {
                            // position is final so the dialog callback can read the row that was
                            // long-pressed.
                            deletetag(groupList.get(position).getStr("TAG_ID"));

                        } else if ("edit".equals(item.getCode())) {
                            final Bean groupBean = groupList.get(position);
                            toMomentsShareGroupEditActivity(groupBean);
                        }
                    }
                });
                return true;
            }
        });

        // The host intent's "title" extra sets the bar title, and the same extra is passed to the
        // editor as "from".
        if (StringUtils.isNotEmpty(getActivity().getIntent().getStringExtra("title"))) {
            setBarTitle(getActivity().getIntent().getStringExtra("title"));
        }
        // Refresh writes to these views, so they must be found before onResume first calls it.
        no_data_tag = (TextView) getView().findViewById(R.id.no_data_tag);
        no_data_tag_hint = (TextView) getView().findViewById(R.id.no_data_tag_hint);
        tag_new_btn = (Button) getView().findViewById(R.id.tag_new_btn);
        tag_new_btn.setOnClickListener(listener);

    }

    public void Refresh() {
        groupList.clear();
        groupList.addAll(tagsDao.finds(null));
        groupAdapter.notifyDataSetChanged();
        // The empty-state text, its hint and the new-tag button are shown only when there are no
        // tags; otherwise they are made INVISIBLE.
        if (groupList.size() == 0) {
            no_data_tag.setVisibility(View.VISIBLE);
            no_data_tag_hint.setVisibility(View.VISIBLE);
            tag_new_btn.setVisibility(View.VISIBLE);
        } else {
            no_data_tag.setVisibility(View.INVISIBLE);
            no_data_tag_hint.setVisibility(View.INVISIBLE);
            tag_new_btn.setVisibility(View.INVISIBLE);

        }
    }

    Handler selectHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Handles any message regardless of what and adds members in code order. With codes
            // [u1,u2] and names [n1], u2 gets the name "".
            if (memberCodeList != null) {
                for (int i = 0; i < memberCodeList.size(); i++) {
                    // If the email count differs from the code count, all emails are replaced with
                    // "error" placeholders so the index lookup below cannot go out of range. The
                    // name list falls back to an empty string for missing entries.
                    if (memberCodeList.size() != memberMailList.size()) {
                        memberMailList.clear();
                        for (String string : memberCodeList) {
                            // 防止email 为null的情况
                            memberMailList.add("error");
                        }
                    }
                    ((UserSelectorActivity) getActivity()).addSelectedUser(memberCodeList.get(i), i < memberNameList.size() ? memberNameList.get(i) : "", memberMailList.get(i));
                }
            }
        }

    };
    /**
     * Shared by the new-tag button: a null bean opens the editor for a new tag.
     */
    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            toMomentsShareGroupEditActivity(null);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up tags changed in EditTagActivity once the user returns.
        Refresh();
    }

    /**
     * The server delete runs first; the DAO row is removed and the list refreshed only on success.
     * onError does nothing, so a failed delete leaves the list as it was.
     */
    public void deletetag(final String groupId) {//删除标签
        Bean param = new Bean();
        param.put("TAG_ID", groupId);
        ShortConnection.doAct("CC_ADDRESS_TAG", "deleteTag", param, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean outBean) {
                tagsDao.delete(groupId);
                // Refresh changes views, so it is posted to the UI thread instead of running
                // inside the connection callback.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Refresh();

                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
            }
        });
    }

    private void initTagList() {
        // Shows the locally stored tags at once, before the sync below finishes.
        groupList.addAll(tagsDao.finds(null));
        groupAdapter = new TagAdapter(getActivity(), groupList, showChoose, tagIds);
        groupListView.setAdapter(groupAdapter);
        // A stored last-modified value means an earlier sync happened, so only changes are
        // fetched. Without one, the full list is loaded. Both report back through tagSyncHandler.
        if (StringUtils.isNotEmpty(KeyValueMgr.getValue(KeyValueMgr.TAG_LASTMODIFIED))) {
            TagManager.getAddData(tagSyncHandler);  //增量更新
        } else {
            TagManager.getlist(tagSyncHandler);//全量更新
        }
    }

    Handler tagSyncHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only what==1 triggers a reload from the DAO; other sync results leave the list
            // unchanged.
            if (msg.what == 1) {
                Refresh();

            }
            super.handleMessage(msg);
        }
    };

    /**
     * The bean goes to the editor under "GROUP_BEAN", and null means a new tag. The list is
     * reloaded by onResume, not from the activity result.
     */
    private void toMomentsShareGroupEditActivity(Bean groupBean) {
        Intent intent = new Intent(getActivity(), EditTagActivity.class);
        intent.putExtra("GROUP_BEAN", groupBean);
        intent.putExtra("from", getActivity().getIntent().getStringExtra("title"));
        startActivityForResult(intent, RESULT_CODE_GROUP_EDIT);
    }

    /**
     * Removes in-memory beans by TAG_ID. Beans lacking that key would make equals be called on
     * the getStr result.
     */
    public void deleteTag(String groupId) {
        // Removes matches only from the in-memory list, not from the DAO or the server.
        // iterator.remove allows removing during the loop without a
        // ConcurrentModificationException.
        Iterator<Bean> iterator = groupList.iterator();
        while (iterator.hasNext()) {
            Bean bean = iterator.next();
            if (bean.getStr("TAG_ID").equals(groupId)) {
                iterator.remove();
            }
        }
        groupAdapter.notifyDataSetChanged();
    }
}
