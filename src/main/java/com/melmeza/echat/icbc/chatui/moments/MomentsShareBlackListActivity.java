/*
 * Edits the list of users blocked from viewing the current user's moments. init loads the saved
 * list from the server into userList and keeps a copy in oldUserList; additions come back from
 * UserSelectorActivity and removals happen through per-user delete buttons in delete mode.
 * showUserListView rebuilds the avatar row from userList after every change. The Complete button
 * saves through saveBlackList only when userList differs from the loaded copy, and closes after a
 * successful save.
 */
package com.melmeza.echat.icbc.chatui.moments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.activity.UserSelectorActivity;
import com.melmeza.echat.icbc.services.EMContact;
import com.melmeza.echat.icbc.services.EMContactManager;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.moments.MomentsNetServices;
import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;

import java.util.ArrayList;
import java.util.List;

/**
 * 屏蔽的人 不让其回看我的朋友圈
 */
public class MomentsShareBlackListActivity extends BaseActivity {
	/**
	 * Used as the request code for the user picker, not as a result code.
	 */
	public static final int RESULT_CODE_ADDUSER = 1;
	
	private ViewGroup  userListView;
	private View       deleteUserView;
	private View       addUserView;
	
	/**
	 * userList is the edited, ordered list; oldUserList is filled once from the server and read
	 * only by isChanged.
	 */
	private List<String>      userList            = new ArrayList<>();
	private List<String>      oldUserList         = new ArrayList<>();
	/**
	 * True while delete mode is active and each avatar shows its own delete button.
	 */
	private boolean           showDeleteTag       = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moments_share_blacklist);
		
		userListView     = (ViewGroup) findViewById(R.id.userList);
		deleteUserView   = findViewById(R.id.deleteUser);
		addUserView      = findViewById(R.id.addUser);
		
		setBarTitle(R.string.moments_blacklist_title);
		setBarRightText(R.string.Complete, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unchanged lists skip the network call; finish runs only in the success callback.
				if(!isChanged()){
					Toast("数据没有任何变化");
				}else{
					MomentsNetServices.saveBlackList(getUserCodes(), new ShortConnHandler() {
						@Override
						public void onSuccess(OutBean outBean) {
							Toast("保存成功");
							finish();
						}

						@Override
						public void onError(OutBean outBean) {
							Toast("保存失败");
						}
					});
				}
			}
		});
		
		init();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode != RESULT_CANCELED){ // 点了不取消发送
			switch(requestCode) {
			case RESULT_CODE_ADDUSER:
				addUser(data);
				break;
			}
		}
	}
	
	private void init() {
		// 初始化 黑名单
		MomentsNetServices.findBlackList(new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				// The server returns codes as one comma-separated string; when it is empty the
				// list stays empty and the row is not rebuilt, so the layout's initial button
				// state remains.
				String userCodes = outBean.getStr("userCodes");
				if(StringUtils.isNotEmpty(userCodes)){
					for(String userCode : userCodes.split(",")){
						userList.add(userCode);
					}
					oldUserList.addAll(userList); // 备份
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showUserListView();
						}
					});
				}
			}

			@Override
			public void onError(OutBean outBean) {
				Toast("获取黑名单列表数据出错");
			}
		});
		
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
	
	private void showUserListView() {
		// 隐藏 或者显示 添加按钮 删除按钮
		if(userList.size() <= 0){
			addUserView.setVisibility(View.VISIBLE);
			deleteUserView.setVisibility(View.INVISIBLE);
		}else{
			if(!showDeleteTag) {
				deleteUserView.setVisibility(View.VISIBLE);
			}else{
				addUserView.setVisibility(View.INVISIBLE);
			}
		}
		
		// 先清空之前的头像列表
		if(userListView.getChildCount() > 2){
			userListView.removeViews(0, userListView.getChildCount() - 2);
		}
		
		// Each avatar is inserted at index 0, so the row shows userList in reverse. Example: [a,
		// b, c] is laid out as c, b, a followed by the two kept children.
		for(int i=0; i<userList.size(); i++){
			final int    index     = i;
			final String userCode  = userList.get(i);
			View    addView  = getUserView(userCode);
			Button  deleteView  = (Button) addView.findViewById(R.id.delete);
			if(showDeleteTag){ // 显示 删除按钮 模式下  给删除按钮添加事件
				deleteView.setVisibility(View.VISIBLE);
				// The captured index stays valid because the row is rebuilt right after each
				// removal, recapturing every index.
				deleteView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						userList.remove(index);
						showUserListView();
					}
				});
			}else{ // 关闭 删除按钮 模式下
				deleteView.setVisibility(View.GONE);
			}
			userListView.addView(addView, 0);
			// Tapping the row container leaves delete mode and shows the add and delete buttons
			// again.
			userListView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAddAndDelete(true);
					showUserListView();
				}
			});
		}
	}
	
	/**
	 * 获取头像视图
	 * @param userCode String
	 * @return View
	 */
	private View getUserView(String userCode){
		// Each avatar is 70dp wide, converted to pixels; the name comes from the contact store and
		// the picture from the user's icon URL.
		int width = MomentsUtils.dip2px(this, 70);
		EMContact contact = EMContactManager.getContact(userCode);
		RelativeLayout v = (RelativeLayout) getLayoutInflater().inflate(R.layout.row_user, null);
		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(params);
		ImageView userView = (ImageView) v.findViewById(R.id.userImg);
		TextView  userNameView = (TextView) v.findViewById(R.id.userName);
		userNameView.setText(contact.getName());
		String uri = ImageUtils.getUserIconUrl(userCode);
		ImageLoaderUtils.displayImage(uri, userView, ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());
		return v;
	}
	
	/**
	 * 添加人员
	 * @param data Intent
	 */
	private void addUser(Intent data) {
		// Picked ids are appended in order; toAddUserActivity passes the current list to the
		// picker as disabledIds.
		ArrayList<String> ids = data.getStringArrayListExtra("ids");
		for(int i=0; i<ids.size(); i++){
			userList.add(ids.get(i));
		}
		showUserListView();
	}
	
	private void toAddUserActivity() {
		Intent intent = new Intent(this, UserSelectorActivity.class);
		String disabledIds = "";
		// Builds the comma-separated codes already in the list, adding a separator only once text
		// exists.
		for(String userCode : userList){
			if(!TextUtils.isEmpty(disabledIds)) disabledIds += ",";
			disabledIds += userCode;
		}
		intent.putExtra("DISPLAY_TYPE", 1); // 人员多选 模式
		intent.putExtra("disabledIds", disabledIds);
		startActivityForResult(intent, RESULT_CODE_ADDUSER);
	}
	
	/**
	 * 删除人员
	 */
	private void deleteUser() {
		// Enters delete mode: add and delete buttons become invisible and the rebuild shows a
		// delete button on each avatar.
		showAddAndDelete(false);
		showUserListView();
	}
	
	private void Toast(final String msg) {
		// Posted to the UI thread because it is called from network callbacks.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				android.widget.Toast.makeText(getBaseContext(), msg, android.widget.Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 获取有序的人员 Id
	 * @return String
	 */
	private String getUserCodes() {
		// Keeps userList order. Example: [a, b] gives "a,b", and an empty list gives an empty
		// string.
		String userCodes = "";
		for(String userCode : userList){
			if(!TextUtils.isEmpty(userCodes)) {
				userCodes += ",";
			}
			userCodes += userCode;
		}
		return userCodes;
	}
	
	/**
	 * 显示或删除
	 * @param isShow boolean
	 */
	private void showAddAndDelete(boolean isShow){
		// isShow true leaves delete mode and shows both buttons; false enters delete mode and
		// makes both invisible.
		int visibility = isShow ? View.VISIBLE : View.INVISIBLE;
		showDeleteTag = !isShow;
		addUserView.setVisibility(visibility);
		deleteUserView.setVisibility(visibility);
	}
	
	/**
	 * 是否有改变过
	 * @return
	 */
	private boolean isChanged(){
		// List.equals compares order too. Example: from [a, b], deleting a and re-adding it gives
		// [b, a], which counts as a change.
		return !userList.equals(oldUserList);
	}
}
