/*
 * Shows one chat group's details and lets the user edit them: the name, the owners, the management
 * mode, the alert and pin switches, and a grid of member avatars with add and delete cells.
 * onCreate reads the groupId extra and takes the group from EMGroupManager's local store. It fills
 * the views through displayItemsValue, builds the GridAdapter from a copy of the members, and then
 * asks the server for a fresh copy, which replaces `group` and refills the grid. Each edit runs in
 * a sub-activity started for a result. onActivityResult picks the edit by request code, updates
 * `group` and the views, and pushes the change through static EMGroupManager calls. The `group`
 * field is read by both the activity and the inner adapter, and the server callbacks change it and
 * the grid only inside runOnUiThread.
 */
package com.melmeza.echat.icbc.chatui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.jobTask.TaskMomentsActivity;
import com.melmeza.echat.icbc.chatui.widget.ExpandGridView;
import com.melmeza.echat.icbc.services.EMConversationManager;
import com.melmeza.echat.icbc.services.EMGroup;
import com.melmeza.echat.icbc.services.EMGroupManager;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.GroupMember;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.Lang;
import com.melmeza.echat.icbc.utils.NetUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener so that a single onClick serves the rows registered with `this`: the
 * rename row, the owner row, the alert switch and clear history.
 */
public class GroupDetailsActivity extends BaseActivity implements OnClickListener {
  private static final int ICON_SIZE = 160;
  private static final int TEXT_SIZE = 13;

  private static final String TAG = "GroupDetailsActivity";
  /**
   * Request codes tell onActivityResult which sub-activity returned. REQUEST_CODE_ADD_USER and
   * REQUEST_CODE_ADD_OWNER are handled whatever the result code; the exit, clear-history and
   * rename codes only on RESULT_OK.
   */
  private static final int REQUEST_CODE_ADD_USER = 0;
  private static final int REQUEST_CODE_EXIT = 1;
  private static final int REQUEST_CODE_CLEAR_ALL_HISTORY = 3;
  private static final int REQUEST_CODE_ADD_TO_BALCKLIST = 4;
  private static final int REQUEST_CODE_EDIT_GROUPNAME = 5;
  private static final int REQUEST_CODE_ADD_OWNER = 6;
  private ExpandGridView userGridview;
  private String groupId;
  private ProgressBar loadingPB;
  private Button exitBtn;
  private RelativeLayout rl_ownerLayout;
  private RelativeLayout changeGroupNameLayout;
  private RelativeLayout clearAllHistory;
  private ImageView iv_switch_block_groupmsg;
  private ImageView iv_switch_unblock_groupmsg;
  private EMGroup group;
  private GridAdapter adapter;
  private TextView supervisor_mode;
  private TextView inputGroupName; // 群名称
  private TextView inputGroupAdmins; // 群主
  /**
   * Request code for the management-mode chooser. It is kept as a field, and its value only has to
   * differ from the request-code constants above.
   */
  private int sup_mode_change = 456;
  /**
   * Set in onCreate and cleared in onDestroy, so it holds the most recently created screen and is
   * null once that screen is destroyed.
   */
  public static GroupDetailsActivity instance;
  private RelativeLayout rl_switch_block_groupmsg;
  /**
   * The two icons of the pin row, of which exactly one is visible. They stay null unless the
   * "to_up" extra is true, so only code inside that branch may touch them.
   */
  private ImageView to_up_open, to_up_close;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_group_details);
    instance = this;
    supervisor_mode = (TextView) findViewById(R.id.supervisor_mode);
    clearAllHistory = (RelativeLayout) findViewById(R.id.clear_all_history);
    userGridview = (ExpandGridView) findViewById(R.id.gridview);
    loadingPB = (ProgressBar) findViewById(R.id.progressBar);
    exitBtn = (Button) findViewById(R.id.btn_exit_grp);
    rl_ownerLayout = (RelativeLayout) findViewById(R.id.rl_owner);
    changeGroupNameLayout = (RelativeLayout) findViewById(R.id.rl_change_group_name);
    rl_switch_block_groupmsg = (RelativeLayout) findViewById(R.id.rl_switch_block_groupmsg);
    iv_switch_block_groupmsg = (ImageView) findViewById(R.id.iv_switch_block_groupmsg);
    iv_switch_unblock_groupmsg = (ImageView) findViewById(R.id.iv_switch_unblock_groupmsg);
    rl_switch_block_groupmsg.setOnClickListener(this);
    // 获取传过来的groupid
    groupId = getIntent().getStringExtra("groupId");
    // If the group isn't cached locally, an EMGroup built from the id alone is shown until the
    // server reload replaces it.
    group = EMGroupManager.getInstance().getGroup(groupId);
    if (group == null) {
      group = new EMGroup(groupId);
    }
    inputGroupName = (TextView) findViewById(R.id.qun_name_upd);
    inputGroupAdmins = (TextView) findViewById(R.id.group_owner);
    // Must run after inputGroupName and inputGroupAdmins are looked up, because it writes into
    // both.
    displayItemsValue();
    // show group admin and member list
    List<GroupMember> members = createAdapterDataList();
    adapter = new GridAdapter(this, members);
    userGridview.setAdapter(adapter);
    // Started only after the adapter exists, because its success path calls adapter.refresh.
    reloadGroupFromServer();
    // 编辑、删除按钮不可见
    userGridview.setOnTouchListener(new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        boolean isInDeleteMode = false;
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            if (adapter.isInDeleteMode) {
              adapter.isInDeleteMode = false;
              adapter.notifyDataSetChanged();
              isInDeleteMode = true;
            }
            break;
        }
        return isInDeleteMode;
      }
    });
    // 清空群聊天记录
    clearAllHistory.setOnClickListener(this);
    findViewById(R.id.member_list_chen).setOnClickListener(new OnClickListener() {
      
      @Override
      public void onClick(View v) {
        memberList();
      }
    });
    // Organization is checked before system, so a group reporting both is labelled as an
    // organization group.
    if (group.isOrganizationGroup()) {
      supervisor_mode.setText(getString(R.string.org_group));
    } else if (group.isSystemGroup()) {
      supervisor_mode.setText(getString(R.string.sys_group));
    } else {
      supervisor_mode.setText(getString(R.string.common_group));
    }
    // The pin row is built and added only when the caller passes to_up=true.
    if (getIntent().getBooleanExtra("to_up", false)) {
      RelativeLayout layout = (RelativeLayout) findViewById(R.id.container_to_up);
      LinearLayout to_up = (LinearLayout) LinearLayout.inflate(this, R.layout.to_up, null);
      layout.addView(to_up);
      to_up_open = (ImageView) to_up.findViewById(R.id.to_up_open);
      to_up_close = (ImageView) to_up.findViewById(R.id.to_up_close);
      initTopChatView();

      to_up.findViewById(R.id.container_to_up_row).setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          // The visibility of the open icon is the current state. A tap flips both icons and the
          // group's top-chat flag, then saves a Bean copied from the TOP_CHAT and GROUP_CODE keys
          // to the local store; no server call is made here.
          if (to_up_open.getVisibility() == View.VISIBLE) {
            to_up_open.setVisibility(View.INVISIBLE);
            to_up_close.setVisibility(View.VISIBLE);
            group.setTopChat(false);
          } else {
            to_up_open.setVisibility(View.VISIBLE);
            to_up_close.setVisibility(View.INVISIBLE);
            group.setTopChat(true);
          }
          Bean saveBean = group.copyOf("TOP_CHAT", "GROUP_CODE");
          EMGroupManager.getInstance().saveToLocal(saveBean);
        }
      });

    }
  }

  private void initTopChatView() {
    // Uses the same convention as the click handler: the open icon is visible when the group is
    // pinned.
    if (group.isTopCat()) {
      to_up_open.setVisibility(View.VISIBLE);
      to_up_close.setVisibility(View.INVISIBLE);
    } else {
      to_up_open.setVisibility(View.INVISIBLE);
      to_up_close.setVisibility(View.VISIBLE);
    }
  }

  private void memberList() {
    Intent intent = new Intent(this, MemberListActivity.class);
    // The id is passed under "GROUP_ID", while this screen itself reads its id from "groupId".
    intent.putExtra("GROUP_ID", group.getId());
    startActivity(intent);
  }

  /**
   * 群组详情公共属性变动部分
   */
  private void displayItemsValue() {

    // Only admins of non-system groups get a click handler on the management row. For everyone
    // else the mode text is greyed. This method is re-run after the server reload, after a mode
    // change and after an owner change, so it sets colours and visibility on each call.
    if (!group.isSystemGroup() && group.isAdmin(EChatApp.getHxSDKHelper().getUserCode())) {
      this.findViewById(R.id.guanlifangshi).setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          Intent intent = new Intent(GroupDetailsActivity.this, GroupManageChooseActivity.class);
          intent.putExtra("result", supervisor_mode.getText().toString());
          startActivityForResult(intent, sup_mode_change);
        }
      });
    } else {
      supervisor_mode.setTextColor(getResources().getColor(R.color.normal_color));

    }

    setActivityTitle();
    inputGroupName.setText(group.getName());
    inputGroupAdmins.setText(group.getAdminNames());

    // The block icon is shown when alerts are on. The switch handler in onClick reads this
    // visibility back as the current state.
    if (group.isMsgAlert()) {
      iv_switch_block_groupmsg.setVisibility(View.VISIBLE);
      iv_switch_unblock_groupmsg.setVisibility(View.INVISIBLE);
    } else {
      iv_switch_block_groupmsg.setVisibility(View.INVISIBLE);
      iv_switch_unblock_groupmsg.setVisibility(View.VISIBLE);
    }

    // 修改群名
    changeGroupNameLayout.setVisibility(View.VISIBLE);
    changeGroupNameLayout.setOnClickListener(this);
    TextView labelGroupName = (TextView) findViewById(R.id.groupname2);
    labelGroupName.setTextColor(getResources().getColor(R.color.black_deep));
    inputGroupName.setTextColor(getResources().getColor(R.color.black_deep));

    // 系统组 和 部门群组 不能修改
    if (group.isSystemGroup()
        || (group.isOrganizationGroup() && !group.isAdmin(EMSessionManager.getLoginInfo().getCode()))) {
      inputGroupName.setTextColor(getResources().getColor(R.color.normal_color));
    }

    // The exit button is hidden for organization groups. For system groups it becomes an "进入"
    // button that opens TaskMomentsActivity with groupId as taskId. For other groups no click
    // handler is set here.
    if (group.isOrganizationGroup()) {
      // 解散隐藏
      exitBtn.setVisibility(View.INVISIBLE);
    } else {
      exitBtn.setVisibility(View.VISIBLE);

      if (group.isSystemGroup()) {
        exitBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_success));
        exitBtn.setText("进入");
        exitBtn.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            Intent intent = new Intent(GroupDetailsActivity.this, TaskMomentsActivity.class);
            intent.putExtra("taskId", groupId);
            startActivity(intent);
          }
        });
      }
    }

    // 修改群主
    if (group.isAdmin(EMSessionManager.getLoginInfo().getCode()) && !group.isSystemGroup()) {
      rl_ownerLayout.setVisibility(View.VISIBLE);
      rl_ownerLayout.setOnClickListener(this);
      TextView labelGroupAdmins = (TextView) findViewById(R.id.group_owner_up);
      labelGroupAdmins.setTextColor(getResources().getColor(R.color.black_deep));
      inputGroupAdmins.setTextColor(getResources().getColor(R.color.black_deep));
    } else {
      rl_ownerLayout.setClickable(false);
      TextView labelGroupAdmins = (TextView) findViewById(R.id.group_owner_up);
      labelGroupAdmins.setTextColor(getResources().getColor(R.color.normal_color));
      inputGroupAdmins.setTextColor(getResources().getColor(R.color.normal_color));
    }

  }

  /**
   * 设置抬头
   */
  private void setActivityTitle() {
    String people = this.getResources().getString(R.string.people);
    ((TextView) findViewById(R.id.group_name)).setText(group.getName() + "(" + group.getAffiliationsCount() + people);
  }

  /**
   * 构造成员list
   */
  private List<GroupMember> createAdapterDataList() {
    // The adapter gets a separate list because ArrayAdapter's add, remove and clear change the
    // list it was given. The copy keeps those changes away from group.getMembers(), which is why
    // addMembers and deleteMembers update both.
    List<GroupMember> members = new ArrayList<GroupMember>();
    members.addAll(group.getMembers());
    return members;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    String loadingMsg;
    // Checked on its own before the chain below. The common label stores mtype 1 remotely and
    // locally, and the organization label stores mtype 2. Any other result only changes the label
    // text.
    if (requestCode == sup_mode_change && resultCode == RESULT_OK) {
      String result;
      result = data.getStringExtra("result");
      supervisor_mode.setText(result);
      if (result.equals(this.getString(R.string.common_group))) {
        EMGroupManager.saveManageToRemote(group.getCode(), "1");
        group.setMtype(1);
      } else if (result.equals(this.getString(R.string.org_group))) {
        EMGroupManager.saveManageToRemote(group.getCode(), "2");
        group.setMtype(2);
      }
      // The adapter is rebuilt because getCount and getView depend on the group type, which may
      // have just changed.
      adapter = new GridAdapter(this, createAdapterDataList());
      userGridview.setAdapter(adapter);
      displayItemsValue();
    }
    // A null data from the owner selector is ignored inside changeAdmin. For the add-user code, a
    // null data skips the loading dialog and the add.
    if (requestCode == REQUEST_CODE_ADD_OWNER) {
      changeAdmin(data);
    } else if (requestCode == REQUEST_CODE_ADD_USER) {
      if (data != null) {
        loadingMsg = this.getResources().getString(R.string.being_added);
        showLoadingDlg(loadingMsg);
        List<String> ids = data.getStringArrayListExtra("ids");
        List<String> names = data.getStringArrayListExtra("names");
        addMembers(ids, names);
      }
    } else {
      if (resultCode == RESULT_OK) {
        switch (requestCode) {
          case REQUEST_CODE_EXIT:
            loadingMsg = this.getResources().getString(R.string.is_quit_the_group_chat);
            showLoadingDlg(loadingMsg);
            // quitGroup returns once the request is started. The result is handled in its
            // callback, which finishes this screen and any open ChatActivity.
            quitGroup();
            cancelLoadingDlg();
            break;
          case REQUEST_CODE_CLEAR_ALL_HISTORY:
            String emptyGroupMsg = this.getResources().getString(R.string.are_empty_group_of_news);
            showLoadingDlg(emptyGroupMsg);
            clearGroupHistory();
            cancelLoadingDlg();
            break;
          case REQUEST_CODE_EDIT_GROUPNAME:
            // 修改群名称
            String returnData = data.getStringExtra("data");
            if (StringUtils.isNotEmpty(returnData)) {
              if (!group.equals("GROUP_NAME", returnData)) {
                inputGroupName.setText(returnData);
                group.setName(returnData);
                setActivityTitle();
                EMGroupManager.saveNameToRemote(group.getCode(), returnData);
                EMGroupManager.emitChatNameChange(group.getCode(), group.getName());
              }
            } else {
              showShortMsg("不能为空");
            }
            break;
        }

      }

    }

  }

  /**
   * ids and names arrive as parallel lists from the selector. The names are joined for display and
   * for the ANAMES field, the ids become the admin list saved remotely, and the UI is then redrawn
   * for the possibly new admin status. Any exception, such as a null names list in the loop, is
   * logged and leaves the screen unchanged.
   */
  private void changeAdmin(Intent data) {
    if (data != null) {
      try {
        List<String> ids = data.getStringArrayListExtra("ids");
        List<String> names = data.getStringArrayListExtra("names");
        StringBuilder owner_names = new StringBuilder();
        owner_names.append(",");
        for (String name : names) {
          owner_names.append(name);
          owner_names.append(",");
        }
        String strNames = Lang.listJoin(names, ",");
        inputGroupAdmins.setText(strNames);
        group.setAdmins(Lang.listJoin(ids, ","));
        group.set("ANAMES", strNames);
        EMGroupManager.saveAdminsToRemote(group.getCode(), group.getAdmins());
        displayItemsValue();
      } catch (Exception e) {
        EMLog.e(TAG, e.getMessage(), e);
      }
    }
  }

  /**
   * 退出群组
   *
   * @param view
   */
  public void exitGroup(View view) {
    // Opens a confirmation activity. A confirm comes back to onActivityResult as REQUEST_CODE_EXIT
    // with RESULT_OK.
    startActivityForResult(new Intent(this, ExitGroupDialog.class), REQUEST_CODE_EXIT);
    overridePendingTransition(R.anim.activity_open, 0);
  }

  /**
   * 清空群丢消息
   */
  private void clearGroupHistory() {
    // 获取群聊ID
    String chatId = IDUtils.getFullId(group.getCode(), IDUtils.IDType.TYPE_GROUP);
    EMConversationManager.getInstance().clearConversation(chatId);
  }

  /**
   * 退出群
   */
  private void quitGroup() {
    try {
      // Quits by the groupId from the intent. On success, this screen returns RESULT_OK and
      // finishes on the UI thread, and ChatActivity's current instance is finished too, so the
      // user doesn't land back in that chat.
      EMGroupManager.quitAndDeleteGroup(groupId, new CmdCallback() {

        @Override
        public void onSuccess(OutBean outBean) {
          cancelLoadingDlg();
          runOnUiThread(new Runnable() {
            public void run() {
              setResult(RESULT_OK);
              finish();
              if (ChatActivity.activityInstance != null) {
                ChatActivity.activityInstance.finish();
              }
            }
          });
        }

        @Override
        public void onError(OutBean outBean) {
          cancelLoadingDlg();
          String exitGroupFromFailure = getResources().getString(R.string.Exit_the_group_chat_failure);
          showLongMsg(exitGroupFromFailure + outBean.getRealErrorMsg());
        }
      });
    } catch (Exception e) {
      // Catches failures thrown while starting the request, as opposed to failures reported
      // through onError.
      cancelLoadingDlg();
      String exitGroupFromFailure = getResources().getString(R.string.Exit_the_group_chat_failure);
      showLongMsg(exitGroupFromFailure + e.getMessage());
      EMLog.e(TAG, e.getMessage(), e);
    }
  }

  /**
   * 增加成员
   */
  private void addMembers(final List<String> ids, final List<String> names) {
    // Every exit path here closes the loading dialog that onActivityResult opened. A null or empty
    // selection adds nothing.
    if (ids == null || ids.size() == 0 || names == null) {
      cancelLoadingDlg();
      return;
    }
    // The loop below pairs ids.get(i) with names.get(i). With 3 ids and 2 names, names.get(2)
    // would throw, so lists of different sizes are rejected before the server call.
    if (ids.size() != names.size()) {
      cancelLoadingDlg();
      return;
    }
    EMGroupManager.addMembers(groupId, ids, names, new CmdCallback() {

      @Override
      public void onSuccess(OutBean outBean) {
        // The callback may run off the UI thread, so the members the grid reads and its views are
        // changed only inside runOnUiThread.
        runOnUiThread(new Runnable() {

          @Override
          public void run() {
            try {
              // Auto-refresh is off while items are added one by one. The single
              // notifyDataSetChanged redraws once, and in ArrayAdapter it also turns auto-refresh
              // back on.
              adapter.setNotifyOnChange(false);
              for (int i = 0; i < ids.size(); i++) {
                String id = ids.get(i);
                String name = names.get(i);
                GroupMember gm = new GroupMember();
                gm.setCode(id);
                gm.setName(name);
                // The member goes into both the group and the adapter, since the adapter keeps its
                // own list (see createAdapterDataList).
                group.getMembers().add(gm);
                adapter.add(gm);
              }
              adapter.notifyDataSetChanged();
              // Refreshes the title so its member count follows the additions.
              setActivityTitle();
              cancelLoadingDlg();
            } catch (Exception e) {
              cancelLoadingDlg();
              String addGroupMemberFailure = getResources().getString(R.string.Add_group_members_fail);
              showLongMsg(addGroupMemberFailure + e.getMessage());
              EMLog.e(TAG, e.getMessage(), e);
            }
          }
        });
      }

      @Override
      public void onError(OutBean outBean) {
        cancelLoadingDlg();
        String addGroupMemberFailure = getResources().getString(R.string.Add_group_members_fail);
        showLongMsg(addGroupMemberFailure + outBean.getRealErrorMsg());
      }
    });
  }

  @Override
  public void onClick(View v) {
    Intent intent = null;
    switch (v.getId()) {
      /**
       * 修改群名称
       */
      case R.id.rl_change_group_name:
        // This is the same condition that greys the name in displayItemsValue; groups matching it
        // get no editor.
        if (group.isSystemGroup()
            || (group.isOrganizationGroup() && !group.isAdmin(EMSessionManager.getLoginInfo().getCode()))) {
        } else {
          intent = new Intent(this, EditActivity.class).putExtra("data", group.getName());
          startActivityForResult(intent, REQUEST_CODE_EDIT_GROUPNAME);
        }
        break;
      case R.id.rl_owner:
        // Opens the selector in display type 1, offering the current members with the current
        // admins preselected. The chosen ids and names come back as REQUEST_CODE_ADD_OWNER and go
        // to changeAdmin.
        intent = new Intent(this, UserSelectorActivity.class);
        intent.putExtra("DISPLAY_TYPE", 1);
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();
        fillGroupMembers(ids, names);
        intent.putStringArrayListExtra("dataIds", ids);
        intent.putStringArrayListExtra("dataNames", names);
        intent.putExtra("selectIds", group.getAdmins());
        startActivityForResult(intent, REQUEST_CODE_ADD_OWNER);
        break;
      case R.id.rl_switch_block_groupmsg:
        // The current state is read from the block icon's visibility. GU_ALERT is set to 2 when
        // that icon is visible and to 1 otherwise, both locally and remotely, and the icons flip.
        // onClick already runs on the UI thread, so runOnUiThread runs the Runnable at once.
        if (iv_switch_block_groupmsg.getVisibility() == View.VISIBLE) {
          group.set("GU_ALERT", 2);
          EMGroupManager.saveSettingToRemote(groupId, "GU_ALERT", 2);
          runOnUiThread(new Runnable() {
            public void run() {
              iv_switch_block_groupmsg.setVisibility(View.INVISIBLE);
              iv_switch_unblock_groupmsg.setVisibility(View.VISIBLE);
            }
          });
        } else {
          group.set("GU_ALERT", 1);
          EMGroupManager.saveSettingToRemote(groupId, "GU_ALERT", 1);
          runOnUiThread(new Runnable() {
            public void run() {
              iv_switch_block_groupmsg.setVisibility(View.VISIBLE);
              iv_switch_unblock_groupmsg.setVisibility(View.INVISIBLE);
            }
          });
        }
        break;
      case R.id.clear_all_history:// 清空消息
        String clearConfirmMsg = getResources().getString(R.string.sure_to_empty_this);
        // AlertDialog here is an activity started by Intent. A confirm returns RESULT_OK as
        // REQUEST_CODE_CLEAR_ALL_HISTORY, which clears the group conversation.
        intent = new Intent(this, AlertDialog.class);
        intent.putExtra("cancel", true);
        intent.putExtra("titleIsCancel", true);
        intent.putExtra("msg", clearConfirmMsg);
        startActivityForResult(intent, REQUEST_CODE_CLEAR_ALL_HISTORY);
        break;
      default:
        break;
    }

  }

  /**
   * Fills two parallel lists, so the same index in ids and names refers to the same member.
   */
  private void fillGroupMembers(ArrayList<String> ids, ArrayList<String> names) {
    List<GroupMember> list = this.group.getMembers();
    for (GroupMember member : list) {
      ids.add(member.getCode());
      names.add(member.getName());
    }
  }

  private void reloadGroupFromServer() {
    // Sends the group code and its cached S_MTIME value. A null data returns early, but the
    // finally block still hides the progress bar.
    final String smtime = group.getStr("S_MTIME");
    EMGroupManager.reloadGroupFromServer(group.getCode(), smtime, new CmdCallback() {

      @Override
      public void onSuccess(OutBean outBean) {
        try {
          Bean data = (Bean) outBean.getData();
          if (data == null)
            return;
          final EMGroup returnGroup = new EMGroup(data);
          // The local store is updated on the callback thread. Only the field swap and the view
          // work are posted to the UI thread.
          EMGroupManager.getInstance().createOrUpdateLocalGroup(returnGroup);
          runOnUiThread(new Runnable() {
            private List<GroupMember> list;

            public void run() {
              // Replacing `group` is enough for the adapter, because getCount and getView read the
              // outer field directly.
              group = returnGroup;
              loadingPB.setVisibility(View.INVISIBLE);
              list = returnGroup.getMembers();
              adapter.refresh(list);
              displayItemsValue();
            }
          });
        } catch (Exception e) {
          EMLog.e(TAG, e.getMessage(), e);
        } finally {
          // Hides the progress bar after any success-path outcome, including the early return and
          // a caught exception.
          runOnUiThread(new Runnable() {

            public void run() {
              loadingPB.setVisibility(View.INVISIBLE);
            }
          });
        }

      }

      @Override
      public void onError(OutBean outBean) {
        runOnUiThread(new Runnable() {
          public void run() {
            loadingPB.setVisibility(View.INVISIBLE);
          }
        });
      }
    });
  }

  @Override
  public void back(View view) {
    // Both back paths return RESULT_OK to the caller, whether or not anything changed.
    setResult(RESULT_OK);
    finish();
  }

  @Override
  public void onBackPressed() {
    setResult(RESULT_OK);
    finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    instance = null;
  }

  /**
   * The cells are the members followed by up to two control cells. Admins of non-system groups get
   * an add cell and then a delete cell. Non-admins of groups that are neither organization nor
   * system groups get only an add cell. isInDeleteMode is also cleared by the grid's touch
   * listener.
   */
  private class GridAdapter extends ArrayAdapter<GroupMember> {
    private int res = R.layout.grid;
    private List<GroupMember> objects = null;
    private Drawable delBtnImg = null;
    private Drawable addBtnImg = null;
    public boolean isInDeleteMode;

    public GridAdapter(Context context, List<GroupMember> objects) {
      super(context, R.layout.grid, objects);
      isInDeleteMode = false;
      this.objects = objects;
      delBtnImg = getResources().getDrawable(R.drawable.roominfo_minus_btn_pressed);
      addBtnImg = getResources().getDrawable(R.drawable.avatar_dotline_add_bg_pressed);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      ViewHolder holder = null;
      final boolean isAdmin = group.isAdmin(EChatApp.getHxSDKHelper().getUserCode());
      boolean displayPlus = true;
      if (group.isOrganizationGroup()) {
        displayPlus = false;
      }
      // The last cell, and for admins also the second-to-last, are always inflated fresh rather
      // than reused from convertView.
      if (convertView == null || position == getCount() - 1 || (position == getCount() - 2 && isAdmin)) {
        // 获取佈局
        convertView = LayoutInflater.from(getContext()).inflate(res, null);
        holder = new ViewHolder();
        convertView.setTag(holder);
        holder.iconBtn = (ImageView) convertView.findViewById(R.id.button_avatar);
        holder.buttom_name = (TextView) convertView.findViewById(R.id.buttom_name);
        holder.delIcon = convertView.findViewById(R.id.badge_delete);
        holder.bi_ly = (RelativeLayout) convertView.findViewById(R.id.bi_ly);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      // 最后一个item，减人按钮
      if (position == getCount() - 1 && displayPlus && !group.isSystemGroup()) {
        if (isAdmin) {
          putDelBtn(convertView, holder);
        } else {
          putAddBtn(convertView, holder);
        }
      }
      // 设置成员增加按钮
      else if (position == getCount() - 2 && isAdmin && !group.isSystemGroup()) {
        putAddBtn(convertView, holder);
      } else if (position == getCount() - 1 && !displayPlus && isAdmin && !group.isSystemGroup()) {
        // 最后一个item，减人按钮
        putDelBtn(convertView, holder);
      } else if (position == getCount() - 2 && !displayPlus && isAdmin && !group.isSystemGroup()) {
        // 设置成员增加按钮
        putAddBtn(convertView, holder);
      }
      // 普通成员组item
      else {
        // getItem is safe here because control cells always sit at positions at or past
        // super.getCount().
        final GroupMember gm = getItem(position);
        final String userCode = gm.getCode();
        convertView.setVisibility(View.VISIBLE);
        holder.iconBtn.setVisibility(View.VISIBLE);
        displayMembersImg(holder.iconBtn, gm);
        holder.buttom_name.setText(gm.getName());
        holder.buttom_name.setVisibility(View.VISIBLE);
        holder.bi_ly.setPadding(0, 0, 0, 0);
        // In delete mode every member except the logged-in user shows the delete badge.
        if (isInDeleteMode) {
          // 自己不显示删除按钮，别人显示删除按钮
          if (!EMSessionManager.getLoginInfo().getCode().equals(userCode)) {
            holder.delIcon.setVisibility(View.VISIBLE);
          } else {
            holder.delIcon.setVisibility(View.INVISIBLE);
          }
        } else {// 正常模式
          holder.delIcon.setVisibility(View.INVISIBLE);
        }
        holder.iconBtn.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            // In delete mode, tapping another member's icon removes that member after a network
            // check, while tapping yourself opens your details. In normal mode any tap opens the
            // member's details.
            if (isInDeleteMode) {
              // 点击自己时进入用户详情
              if (EMSessionManager.getLoginInfo().getCode().equals(userCode)) {
                startActivity(new Intent(GroupDetailsActivity.this, ContactDetailActivity.class)
                    .putExtra("userId", gm.getCode()));
              } else { // 删除他人
                if (!NetUtils.hasNetwork(getApplicationContext())) {
                  Toast.makeText(getApplicationContext(), getString(R.string.network_unavailable), Toast.LENGTH_SHORT)
                      .show();
                  return;
                }
                deleteMembers(gm);
              }
            } else {
              // 正常情况下点击user，可以进入用户详情或者聊天页面等等
              startActivity(new Intent(GroupDetailsActivity.this, ContactDetailActivity.class)
                  .putExtra("userId", gm.getCode()));
            }
          }
        });
      }

      return convertView;
    }

    private void deleteMembers(final GroupMember gm) {
      showLoadingDlg(null);
      // Removes a member by groupId and member code. On error a message is shown, the dialog
      // closes and the grid is left unchanged.
      EMGroupManager.removeMembers(groupId, gm.getCode(), new CmdCallback() {

        @Override
        public void onSuccess(OutBean outBean) {
          runOnUiThread(new Runnable() {
            public void run() {
              // The cell is removed only after the server confirms, and only on the UI thread; the
              // member leaves the screen's group too, whose count the title shows.
              group.removeMember(gm.getCode());
              adapter.remove(gm);
              setActivityTitle();
              cancelLoadingDlg();
            }
          });
        }

        @Override
        public void onError(OutBean outBean) {
          String deleteGroupMemberStr = getResources().getString(R.string.Delete_failed);
          showLongMsg(deleteGroupMemberStr + outBean.getRealErrorMsg());
          cancelLoadingDlg();
        }
      });
    }

    /**
     * 设置添加按钮
     */
    private void putAddBtn(View convertView, ViewHolder holder) {
      holder.iconBtn.setImageDrawable(addBtnImg);
      // Control cells get a top padding of 15, which member cells reset to 0.
      holder.bi_ly.setPadding(0, 15, 0, 0);
      // "+",判断是否可加人
      if (!group.isAllowInvites() && !group.isAdmin(EMSessionManager.getLoginInfo().getCode())) {
        // 不可加人
        convertView.setVisibility(View.INVISIBLE);
      } else {
        // 可加人
        if (isInDeleteMode) {
          convertView.setVisibility(View.INVISIBLE);
        } else {
          convertView.setVisibility(View.VISIBLE);
          holder.delIcon.setVisibility(View.INVISIBLE);
        }
        holder.iconBtn.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            // 进入选人页面
            String ids = getMemberCodes();
            Intent intent = new Intent(GroupDetailsActivity.this, UserSelectorActivity.class) //
                .putExtra("groupId", groupId);
            intent.putExtra("DISPLAY_TYPE", 3);
            intent.putExtra("disabledIds", ids);
            intent.putExtra("isShowNewOrg", true);
            startActivityForResult(intent, REQUEST_CODE_ADD_USER);
          }
        });
      }
    }

    /**
     * 设置删除按钮
     */
    private void putDelBtn(View convertView, ViewHolder holder) {
      holder.iconBtn.setImageDrawable(delBtnImg);
      holder.bi_ly.setPadding(0, 15, 0, 0);
      // The delete cell hides itself while in delete mode. Tapping it turns delete mode on and
      // redraws, so every member cell re-renders with its badge.
      if (isInDeleteMode) {
        convertView.setVisibility(View.INVISIBLE);
      } else {
        convertView.setVisibility(View.VISIBLE);
        holder.delIcon.setVisibility(View.INVISIBLE);
      }
      final String deleteClickedLog = getResources().getString(R.string.The_delete_button_is_clicked);
      holder.iconBtn.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          EMLog.d(TAG, deleteClickedLog);
          isInDeleteMode = true;
          notifyDataSetChanged();
        }
      });

    }

    /**
     * Holds the views found once per inflated cell, kept in the cell's tag so reused views skip
     * findViewById.
     */
    private class ViewHolder {
      TextView buttom_name;
      ImageView iconBtn;
      RelativeLayout bi_ly;

      View delIcon;
    }

    /**
     * 显示成员图片
     */
    private void displayMembersImg(final ImageView button, final GroupMember gm) {
      String uri = ImageUtils.getUserIconUrl(gm.getCode());
      // The drawable is set from the listener rather than bound to the view by the loader. A
      // failed load falls back to the default avatar, and start and cancel do nothing, so the cell
      // keeps its previous drawable until the load finishes.
      ImageLoaderService.getInstance().loadImage(uri, new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
          Drawable avatar = getResources().getDrawable(R.drawable.default_avatar);
          button.setImageDrawable(avatar);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
          BitmapDrawable drawable = new BitmapDrawable(getResources(), loadedImage);
          button.setImageDrawable(drawable);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
      }, ImageLoaderParam.getIconImageParam());
    }

    @Override
    public int getCount() {
      // These rules must stay in step with getView, which counts the control cells back from the
      // end. For example an admin of a non-system group with 4 members gets 6 cells.
      boolean displayPlus = true;
      if (group.isOrganizationGroup()) {
        displayPlus = false;
      }
      if (group.isAdmin(EChatApp.getHxSDKHelper().getUserCode()) && !group.isSystemGroup()) {
        return super.getCount() + 2;
      } else if (displayPlus && !group.isSystemGroup()) {
        return super.getCount() + 1;
      }
      return super.getCount();
    }

    public String getMemberCodes() {
      // Builds ",a,b" and then drops the leading comma, giving "a,b". An empty list gives "".
      StringBuilder result = new StringBuilder();
      for (GroupMember gm : objects) {
        result.append(",").append(gm.getCode());
      }
      return result.length() > 0 ? result.substring(1) : "";
    }

    public void refresh(List<GroupMember> list) {
      // The activity's adapter field is the same instance reloadGroupFromServer calls this on.
      // clear empties ArrayAdapter's own list. objects then points at the new member list, which
      // getMemberCodes reads, and inserting at increasing indexes appends the members in order.
      // The single notifyDataSetChanged redraws once and turns auto-notify back on.
      GroupDetailsActivity.this.adapter.clear();
      GroupDetailsActivity.this.adapter.objects = list;
      GroupDetailsActivity.this.adapter.setNotifyOnChange(false);
      int i = 0;
      for (GroupMember gm : GroupDetailsActivity.this.adapter.objects) {
        GroupDetailsActivity.this.adapter.insert(gm, i++);
      }
      GroupDetailsActivity.this.adapter.notifyDataSetChanged();
    }
  }

}
