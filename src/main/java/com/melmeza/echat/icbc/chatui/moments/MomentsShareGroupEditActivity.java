/*
 * Creates a new sharing group or edits an existing one: its name, its members and whether it
 * exists. The group arrives as the "GROUP_BEAN" extra, and an empty GROUP_ID marks a new group.
 * Members are kept in userList and drawn into a FlowLayout. oldUserList keeps the members as
 * loaded, so saving sends only the comma-joined ids added and removed. The member picker returns
 * new members through onActivityResult. After a successful save or delete, the updated group or
 * the deleted id goes back to the list screen as an OK result with a "type" extra.
 */
package com.melmeza.echat.icbc.chatui.moments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.activity.UserSelectorActivity;
import com.melmeza.echat.icbc.chatui.widget.FlowLayout;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.moments.MomentsNetServices;
import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 编辑或添加分组
 */
public class MomentsShareGroupEditActivity extends BaseActivity {
    private TextView titleView;
    private EditText groupNameView;
    private FlowLayout userListView;
    private Button deleteGroupView;
    private View addUserView;
    private View deleteUserView;
    /**
     * Stays empty for a new group, even after a save assigns an id on the bean. The save callback
     * relies on this to report ADD rather than EDIT.
     */
    private String groupId = "";
    private List<Bean> userList = new ArrayList<>();
    /**
     * Members as loaded, compared against userList on save to work out additions and removals.
     */
    private List<Bean> oldUserList = new ArrayList<>();
    private Bean groupBean;
    /**
     * True while in member removal mode, where each member shows its delete button and the add
     * control is hidden.
     */
    private boolean showDeleteTag = false;
    /**
     * Request code for the user picker started in toAddUserActivity.
     */
    public static final int RESULT_CODE_GROUP_ADDUSER = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moments_share_group_edit);
        titleView = (TextView) findViewById(R.id.title);
        groupNameView = (EditText) findViewById(R.id.groupName);
        userListView = (FlowLayout) findViewById(R.id.userList);
        deleteGroupView = (Button) findViewById(R.id.deleteGroup);
        addUserView = findViewById(R.id.addUser);
        deleteUserView = findViewById(R.id.deleteUser);

        setBarRightText(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String groupName = groupNameView.getText().toString();
                // Saving needs a non-empty name and at least one member. Otherwise only a toast is
                // shown.
                if (StringUtils.isEmpty(groupName)) {
                    Toast("请输入名称");
                } else {
                    if (userList.isEmpty()) {
                        Toast("请选择用户");
                    } else {
                        String addMembers = getAddMembers();
                        String removeMembers = "";
                        // Removals are only computed for an existing group, since a new group has
                        // no loaded members.
                        if (StringUtils.isNotEmpty(groupId)) {
                            removeMembers = getRemoveMembers();
                        }
                        MomentsNetServices.saveMyGroups(groupId, groupName, addMembers, removeMembers, new ShortConnHandler() {
                            @Override
                            public void onSuccess(OutBean outBean) {
                                Toast("保存成功");
                                // A new group takes the id the server gave it.
                                if (StringUtils.isEmpty(groupId)) {
                                    // The new id is written only into groupBean, so the list
                                    // screen receives it while the groupId field stays empty.
                                    groupBean.set("GROUP_ID", outBean.getBean("_DATA_").getStr("GROUP_ID"));
                                }
                                backToMomentsShareGroupActivity(StringUtils.isNotEmpty(groupId) ? MomentsShareGroupActivity.RESULT_CODE_GROUP_EDIT
                                        : MomentsShareGroupActivity.RESULT_CODE_GROUP_ADD);
                            }

                            @Override
                            public void onError(OutBean outBean) {
                                Toast("保存失败");
                            }
                        });
                    }
                }
            }
        });
        Serializable groupData = getIntent().getSerializableExtra("GROUP_BEAN");
        if (groupData != null) {
            // With no extra, an empty Bean stands for a new group.
            groupBean = MomentsUtils.hashMapToBean((HashMap) groupData);
        } else {
            groupBean = new Bean();
        }
        initGroup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case RESULT_CODE_GROUP_ADDUSER:
                    addUser(data);
                    break;
            }
        }
    }

    private void initGroup() {
        groupId = groupBean.getStr("GROUP_ID");
        if (StringUtils.isEmpty(groupId)) {
            groupNameView.setText("新建分组");
        } else {
            List<HashMap> memberList = groupBean.getList("GROUP_MEMBERS");
            // Name, member views and the delete-group button are filled only when the group has at
            // least one member.
            if (memberList != null && !memberList.isEmpty()) {
                // userList is replaced by the converted members, and oldUserList gets the same
                // Bean objects, so kept members compare equal on save.
                userList = MomentsUtils.hashMapToBean(memberList);
                oldUserList.addAll(userList);
                String name = groupBean.getStr("GROUP_NAME");
                groupNameView.setText(name);
                showUserListView();
                deleteGroupView.setVisibility(View.VISIBLE);
                deleteGroupView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteGroup(groupId);
                    }
                });
            }
        }
        // The header takes the name text once, either the loaded name or the default for a new
        // group.
        titleView.setText(groupNameView.getText());
        addUserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toAddUserActivity();
            }
        });
        deleteUserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteUser();
            }
        });
    }

    /**
     * Rebuilds the member views from userList and sets the add and delete controls for the current
     * mode.
     */
    private void showUserListView() {
        //显示添加和删除控件
        if (userList.size() <= 0) {
            addUserView.setVisibility(View.VISIBLE);
            deleteUserView.setVisibility(View.INVISIBLE);
        } else if (!showDeleteTag) {
            deleteUserView.setVisibility(View.VISIBLE);
        } else if (showDeleteTag) {
            addUserView.setVisibility(View.INVISIBLE);
        }

        // The last two children of the flow layout are kept. Every earlier child is an old member
        // view and is removed before redrawing.
        if (userListView.getChildCount() > 2) {
            userListView.removeViews(0, userListView.getChildCount() - 2);
        }

        for (int i = 0; i < userList.size(); i++) {
            // The index is captured so the delete button removes this member. The list is redrawn
            // right after, so indices never go stale.
            final int index = i;
            final Bean userBean = userList.get(i);
            View addView = getUserView(userBean);
            Button deleteView = (Button) addView.findViewById(R.id.delete);
            if (showDeleteTag) {
                deleteView.setVisibility(View.VISIBLE);
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userList.remove(index);
                        showUserListView();
                    }
                });
            } else {
                deleteView.setVisibility(View.GONE);
            }
            // Each view is inserted at the front, so the order is reversed. For members A, B, C
            // the layout shows C, B, A, followed by the two kept controls.
            userListView.addView(addView, 0);
            // Tapping the member area restores the add and delete controls and leaves removal
            // mode.
            userListView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddAndDelete(true);
                    showUserListView();
                }
            });
        }
    }

    private View getUserView(Bean userBean) {
        // Each member cell is 70dp wide, converted to pixels, with wrapping height. Its icon URL
        // is built from the member code.
        int width = MomentsUtils.dip2px(this, 70);
        String uCode = userBean.getStr("MEMBER");
        String uName = userBean.getStr("MEMBER_NAME");
        RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.row_user, null);
        ViewGroup.MarginLayoutParams userParams = new ViewGroup.MarginLayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(userParams);
        ImageView userView = (ImageView) view.findViewById(R.id.userImg);
        TextView userNameView = (TextView) view.findViewById(R.id.userName);
        userNameView.setText(uName);

        String uri = ImageUtils.getUserIconUrl(uCode);

        ImageLoaderUtils.displayImage(uri, userView, ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());


        return view;
    }

    private void deleteGroup(String groupId) {
        MomentsNetServices.deleteMyGroups(groupId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                Toast("删除成功");
                // Only the group id goes back, which the list screen uses to drop the entry.
                backToMomentsShareGroupActivity(MomentsShareGroupActivity.RESULT_CODE_GROUP_DELETE);
            }

            @Override
            public void onError(OutBean outBean) {
                Toast("删除失败");
            }
        });
    }

    private void addUser(Intent data) {
        // The picker returns two parallel lists, so each id is paired with the name at the same
        // index.
        ArrayList<String> ids = data.getStringArrayListExtra("ids");
        ArrayList<String> names = data.getStringArrayListExtra("names");
        for (int i = 0; i < ids.size(); i++) {
            Bean memberBean = new Bean();
            memberBean.set("MEMBER", ids.get(i));
            memberBean.set("MEMBER_NAME", names.get(i));
            userList.add(memberBean);
        }
        showUserListView();
    }

    private void toAddUserActivity() {
        Intent intent = new Intent(this, UserSelectorActivity.class);
        // Current member codes are joined with commas, e.g. "u1,u2", and passed so the picker can
        // disable those users.
        String disabledIds = "";
        for (Bean bean : userList) {
            String userCode = bean.getStr("MEMBER");
            if (!TextUtils.isEmpty(disabledIds)) {
                disabledIds += ",";
            }
            disabledIds += userCode;
        }
        intent.putExtra("DISPLAY_TYPE", 2);
        intent.putExtra("isShowNewOrg", true);
        intent.putExtra("disabledIds", disabledIds);
        startActivityForResult(intent, RESULT_CODE_GROUP_ADDUSER);
    }

    private void deleteUser() {
        showAddAndDelete(false);
        showUserListView();
    }

    /**
     * Posts the toast to the UI thread so it can be called from the network callbacks.
     */
    private void Toast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Lists the member code of each current member that is not in oldUserList. With old [A, B] and
     * current [B, C] the result is "C", and "" when nothing changed.
     */
    private String getAddMembers() {
        String addMembers = "";
        for (Bean memberBean : userList) {
            if (!oldUserList.contains(memberBean)) {
                if (!TextUtils.isEmpty(addMembers)) {
                    addMembers += ",";
                }
                addMembers += memberBean.getStr("MEMBER");
            }
        }
        return addMembers;
    }

    /**
     * The reverse of getAddMembers: the members loaded but no longer in userList. For the same
     * example it gives "A".
     */
    private String getRemoveMembers() {
        String removeMembers = "";
        for (Bean memberBean : oldUserList) {
            if (!userList.contains(memberBean)) {
                if (!TextUtils.isEmpty(removeMembers)) {
                    removeMembers += ",";
                }
                removeMembers += memberBean.getStr("MEMBER");
            }
        }
        return removeMembers;
    }

    /**
     * The result is always RESULT_OK. A delete sends just the id, while add and edit send
     * groupBean with the current name and members under "data".
     */
    private void backToMomentsShareGroupActivity(int type) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        if (type == MomentsShareGroupActivity.RESULT_CODE_GROUP_DELETE) {
            intent.putExtra("id", groupId);
        } else {
            groupBean.set("GROUP_NAME", groupNameView.getText().toString());
            groupBean.set("GROUP_MEMBERS", userList);
            intent.putExtra("data", groupBean);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    private void showAddAndDelete(boolean isShow) {
        int visibility = isShow ? View.VISIBLE : View.INVISIBLE;
        // The flag is the inverse of isShow. Hiding the controls enters removal mode, and showing
        // them leaves it.
        showDeleteTag = isShow ? false : true;
        addUserView.setVisibility(visibility);
        deleteUserView.setVisibility(visibility);
    }

}
