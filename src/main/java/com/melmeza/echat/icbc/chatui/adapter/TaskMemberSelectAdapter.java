/*
 * Shows a task's members as a grid of avatars followed by control cells. There is always an add
 * cell, and system (management) groups also get a delete-mode toggle after it. getCount reports
 * the member count plus those extra cells, and getView picks member, add or delete rendering by
 * counting back from the end. Delete mode is one flag shared by every cell, and toggling it
 * redraws the grid so removable members show a badge. Tapping such a member sends a removal to the
 * server and drops the member from the grid. The add cell opens a user picker with the current
 * members disabled.
 */
package com.melmeza.echat.icbc.chatui.adapter;

import android.annotation.TargetApi;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.activity.ContactDetailActivity;
import com.melmeza.echat.icbc.chatui.activity.UserSelectorActivity;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.GroupMember;
import com.melmeza.echat.icbc.services.UserLoginInfo;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.jobTask.TaskNetService;
import com.melmeza.echat.icbc.services.jobTask.TaskService;
import com.melmeza.echat.icbc.services.jobTask.bean.TaskBean;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.List;

public class TaskMemberSelectAdapter extends ArrayAdapter<GroupMember>{
	/**
	 * The same list object is handed to ArrayAdapter in the constructor.
	 */
	public List<GroupMember> 	list;
	public boolean				isInDeleteMode = false;
	/**
	 * Login code of the current user. It stays null when no login info is available. The member
	 * with this code is never offered for deletion.
	 */
	private String 			currentCode;
	private BaseActivity 	activity;
	private String			taskId;
	private boolean			isSystem;
	private static final int REQUEST_CODE_ADD_USER = 1;
	
	public TaskMemberSelectAdapter(BaseActivity activity, List<GroupMember> list, String taskId, boolean isSystem) {
		super(activity, R.layout.grid, list);
		this.list 		 = list;
		this.activity 	 = activity;
		this.taskId 	 = taskId;
		this.isSystem 	 = isSystem;
		
		UserLoginInfo userLoginInfo = EMSessionManager.getLoginInfo();
		if(userLoginInfo != null)
			this.currentCode = userLoginInfo.getCode();
		// An empty member list gets the current user as its only member. That member's code and
		// name stay unset when there is no login info.
		if(list.isEmpty()) {
			GroupMember gm = new GroupMember();
			if(userLoginInfo != null) {
				gm.setCode(userLoginInfo.getCode());
				gm.setName(userLoginInfo.getName());
			}
			list.add(gm);
		}
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder holder;
		// The last two positions always get a newly inflated cell instead of a recycled one, so
		// the control cells and the last member start from the layout's default state.
		if (v == null || position >= getCount()-2) {
			v = View.inflate(activity, R.layout.user_head_show, null);
			holder = new ViewHolder();
			holder.head = v.findViewById(R.id.button_avatar);
			holder.buttom_name = v.findViewById(R.id.buttom_name);
			holder.delIcon = v.findViewById(R.id.badge_delete);
			holder.bi_ly = v.findViewById(R.id.bi_ly);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		// Example with 3 members: a system grid counts 5 cells, where positions 0–2 are members, 3
		// is add and 4 is the delete toggle. A member grid counts 4, with position 3 as add.
		if(isSystem) {
			if (position == getCount() - 1) {
				//管理组最后一个是删除按钮
				renderDelBtn(holder);
			} else if(position == getCount() - 2) {
				//管理组最后第二个是增加按钮
				renderAddBtn(holder);
			}else {
				//中间是普通成员
				renderPerson(position, holder);
			}
		}else {
			if (position == getCount() - 1) {
				//成员组最后一个是增加按钮
				renderAddBtn(holder);
			}else {
				//中间是普通成员
				renderPerson(position, holder);
			}
		}

		return v;
	}

	private void renderPerson(final int position, ViewHolder holder) {
		final GroupMember gm = getItem(position);
		String userCode = gm.getCode();
		
		displayMembersImg(holder.head, gm);
		holder.buttom_name.setText(gm.getName());
		
		// 如果不是自己，按删除模式显示或隐藏删除按钮
		if (!userCode.equals(currentCode)) {
			if (isInDeleteMode) {
				// 正处于删除模式下，显示删除按钮
				holder.delIcon.setVisibility(View.VISIBLE);
			} else {
				holder.delIcon.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.delIcon.setVisibility(View.INVISIBLE);
		}

		holder.head.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 删除模式下点击删除该成员，否则进入用户详情
				if (isInDeleteMode && !gm.getCode().equals(currentCode)) {
					deleteMembers(gm);
				} else {
					// 正常模式
					activity.startActivity(new Intent(activity, ContactDetailActivity.class).putExtra("userId", gm.getCode()));
				}
			}
		});
	}
	
	private void deleteMembers(final GroupMember gm) {
		Bean saveBean = new Bean().set(TaskBean.KEY, taskId)
				.set(TaskBean.REMOVE_MEMBERS, gm.getCode());
		submitRemote(saveBean);
		// The member is removed from the grid at once on the UI thread, whatever the outcome of
		// the server request.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				remove(gm);
			}
		});
	}
	
	private void submitRemote(Bean saveBean) {
		TaskNetService.saveTask(saveBean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				// Only a reply whose _DATA_ carries the task key is saved to the local task store.
				// The task list is then refreshed from the server in either case, and only refresh
				// errors are shown.
				Bean retBean = outBean.getBean("_DATA_");
				if (retBean.isNotEmpty(TaskBean.KEY)) {
					TaskService.instance().save(retBean, null);
				}
				//异步刷新工作列表
				TaskNetService.updateFromRemote(activity, new ShortConnHandler() {
					@Override
					public void onSuccess(OutBean outBean) {
						
					}
					
					@Override
					public void onError(OutBean outBean) {
						activity.showLongMsg(outBean.getRealErrorMsg());
					}
				});	
			}
			
			@Override
			public void onError(OutBean outBean) {
				activity.cancelLoadingDlg();
				activity.showLongMsg(outBean.getRealErrorMsg());
			}
		});
	}

	//渲染添加成员按钮
	@TargetApi(16)
	private void renderAddBtn(ViewHolder holder) {
		holder.head.setImageDrawable(null);
		// setBackground needs API 16, hence the TargetApi annotation. The image is cleared first
		// so a member avatar left in a reused view does not cover the add graphic.
		holder.head.setBackground(activity.getResources().getDrawable(R.drawable.avatar_dotline_add_bg_pressed));
		holder.head.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opening the picker ends delete mode. The current member codes go in as
				// disabledIds so those users cannot be picked again. The result returns to the
				// hosting activity under REQUEST_CODE_ADD_USER.
				isInDeleteMode = false;
				String ids = getMemberCodes();
				Intent intent = new Intent(activity, UserSelectorActivity.class).putExtra("DISPLAY_TYPE", 3).putExtra("disabledIds", ids);
				intent.putExtra("isShowNewOrg", true);
				activity.startActivityForResult(intent, REQUEST_CODE_ADD_USER);
			}
		});
	}

	//渲染删除按钮
	private void renderDelBtn(ViewHolder holder) {
		holder.head.setImageResource(R.drawable.roominfo_minus_btn_pressed);
		holder.head.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A task with no id can always toggle delete mode, and so can a system group.
				// Otherwise the user is told they lack permission.
				if (TextUtils.isEmpty(taskId)) {
					isInDeleteMode = isInDeleteMode?false:true;
					notifyDataSetChanged();
				} else if(isSystem) {
					isInDeleteMode = isInDeleteMode?false:true;
					notifyDataSetChanged();
				}else {
					activity.showShortMsg(activity.getString(R.string.task_not_auth));
				}
			}
		});
	}
	
	/**
	 * 加载成员头像
	 */
	private void displayMembersImg(ImageView imageView, GroupMember gm) {
		String userIconUrl = ImageUtils.getUserIconUrl(gm.getCode());
		ImageLoaderService.getInstance().displayImage(userIconUrl, imageView, ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());
	}

	@Override
	public int getCount() {
		// Adds one cell for the add button, or two in system grids, which also show the delete
		// toggle.
		return isSystem ? super.getCount() + 2 : super.getCount() + 1;
	}
	
	/**
	 * 返回所有成员的code，以逗号分隔
	 */
	public String getMemberCodes() {
		StringBuilder codes = new StringBuilder();
		for (GroupMember gm : list) {
			codes.append(",").append(gm.getCode());
		}
		// Each code is prefixed with a comma and the first comma is then dropped: members A and B
		// give ",A,B" and then "A,B". An empty list gives "".
		return codes.length()>0 ? codes.substring(1) : "";
	}

	public static class ViewHolder {
		public ImageView 		head;
		public TextView 		buttom_name;
		public View 			delIcon;
		public RelativeLayout 	bi_ly;
	}
}
