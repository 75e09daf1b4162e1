/*
 * Lets the user choose who can see a moment: a fixed public or private range, or any number of
 * contact tags shown as groups. Each row is a Bean whose SELECTED flag the two click listeners set
 * or remove. A fixed range is single-choice, groups toggle freely, and touching one list clears
 * the other. onCreate builds the fixed list from the VISIBLE_RANGE extra. onResume builds the
 * groups, from the caller's select extra on the first resume and from the current ticks
 * afterwards. back(), also reached by the back key, turns the flags into a range, group ids and a
 * label, and returns them as the result.
 */
package com.melmeza.echat.icbc.chatui.moments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.adapter.MomentsShareVisitorAdapter;
import com.melmeza.echat.icbc.chatui.user.TagActivity;
import com.melmeza.echat.icbc.dao.AddressTagsDao;
import com.melmeza.echat.icbc.services.TagManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MomentsShareVisitorActivity extends BaseActivity {
	/**
	 * Request code for the tag editor started by toEditGroup; onActivityResult matches on it.
	 */
	public static final int RESULT_CODE_GROUP= 1;
	
	/**
	 * Stored as VALUE on the fixed rows and returned as VISIBLE_RANGE; the group value is only
	 * produced by back() when a group is ticked.
	 */
	public static final int VISIBLE_RANGE_PUBLIC= 1; //公开
	public static final int VISIBLE_RANGE_PRIVITE= 2;//私密
	public static final int VISIBLE_RANGE_GROUP= 3;//可见
	
	private ListView visibleListView;
	private ListView groupListView;
	private Button editMyGroupView;
	private Button editMyBlackListView;
	private MomentsShareVisitorAdapter visibleAdapter;
	private MomentsShareVisitorAdapter groupAdapter;
	/**
	 * These lists hold the SELECTED flags that back() and getSelectGroups() read; groupList is
	 * cleared and refilled in place rather than replaced.
	 */
	private List<Bean> visibleList;
	private AddressTagsDao tagsDao = new AddressTagsDao();
	private List<Bean> groupList = new ArrayList<Bean>();
	/**
	 * Becomes true after the first onResume, so the caller's select extra is used only once.
	 */
	private boolean groupsLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moments_share_visitor);
		visibleListView= (ListView)findViewById(R.id.visibleList);
		groupListView= (ListView)findViewById(R.id.groupList);
		editMyGroupView= (Button)findViewById(R.id.editMyGroup);
		editMyBlackListView= (Button)findViewById(R.id.editMyBlackList);
		
		setBarTitle("选择可见范围");
		
		int range = getIntent().getIntExtra("VISIBLE_RANGE", VISIBLE_RANGE_PUBLIC);
		initVisible(range);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Rebuilds the groups with the current ticks because tags may have changed in the editor;
		// onResume, which follows, rebuilds them again.
		if(resultCode != RESULT_CANCELED){
			switch (requestCode) {
			case RESULT_CODE_GROUP:
				initGroup(getSelectGroups());
				break;
			default:
				break;
			}
		}
	}
	
	private void initVisible(int range){
		visibleList= getvisibleList(range);
		visibleAdapter= new MomentsShareVisitorAdapter(this, visibleList);
		visibleListView.setAdapter(visibleAdapter);
		visibleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Single choice: only the clicked fixed row keeps SELECTED.
				for(int i= 0; i< visibleList.size(); i++){
					Bean visibleBean= visibleList.get(i);
					if(i!= position){
						visibleBean.remove("SELECTED");
					}else{
						visibleBean.set("SELECTED", true);
					}
				}
				
				// Choosing a fixed range drops every group choice, so the result holds either a
				// range or groups, not both.
				for(int i=0;i<groupList.size();i++){
					Bean groupBean=groupList.get(i);
					groupBean.remove("SELECTED");
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						groupAdapter.notifyDataSetChanged();
						visibleAdapter.notifyDataSetChanged();
					}
				});
			}
		});
	}
	
	private void initGroup(String[] select){
		// Asks for changes only when a last-modified value is stored, otherwise for the full tag
		// list; the rows are then read back from the local DAO.
		if (StringUtils.isNotEmpty(KeyValueMgr.getValue(KeyValueMgr.TAG_LASTMODIFIED))) {
			TagManager.getAddData(null);
		} else {
			TagManager.getlist(null);
		}
		groupList.clear();
        groupList.addAll(tagsDao.finds(null));
		
		// transition sets every SELECTED to false before the ticks from select are applied again
		// below.
		transition();
		
		for(int i=0;i<groupList.size();i++){
			Bean group= groupList.get(i);
			String id= group.getStr("TAG_ID");
			// A tag is ticked when its TAG_ID equals any id in select, e.g. select {"4","7"} ticks
			// tags 4 and 7.
			for (String groupId : select) {
				if (id.equals(groupId)) {
					group.set("SELECTED", true);
				}
			}
		}
		
		enabledBtn();
		groupAdapter= new MomentsShareVisitorAdapter(getBaseContext(), groupList);
		groupListView.setAdapter(groupAdapter);
		groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					Bean groupBean= groupAdapter.getItem(position);
					// Toggle: a click ticks an unticked group and unticks a ticked one, and any
					// fixed range choice is cleared below.
					if(groupBean.getBoolean("SELECTED")){
						groupBean.remove("SELECTED");
					}else{
						groupBean.set("SELECTED", true);
					}
					
					for(int i= 0; i< visibleList.size(); i++){
						Bean visibleBean= visibleList.get(i);
						visibleBean.remove("SELECTED");
					}
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							groupAdapter.notifyDataSetChanged();
							visibleAdapter.notifyDataSetChanged();
						}
					});
				}
			});
	}
	
	private void transition(){
		for (int i = 0; i < groupList.size(); i++) {
			Bean bean=groupList.get(i);
			bean.set("SELECTED", false);
			String usercode=bean.getStr("USER_CODES");
			
			bean.set("VALUE", bean.getStr("TAG_ID"));
			// Label is the tag name with its member count from the comma list in USER_CODES, e.g.
			// "a,b,c" on a tag named Friends gives "Friends(3)".
			bean.set("TEXT", bean.getStr("TAG_NAME")+"("
			+usercode.split(",").length+")");
			groupList.set(i, bean);
		}
	}
	
	/**
	 * Only the public and private rows exist; a group range preselects neither and leaves the
	 * choice to the ticked groups.
	 */
	private List<Bean> getvisibleList(int range){
		List<Bean> rtnList= new ArrayList<Bean>();
		
		Bean publicBean= new Bean();
		publicBean.set("TEXT", "公开");
		publicBean.set("VALUE", 1);
		if(range== VISIBLE_RANGE_PUBLIC){
			publicBean.set("SELECTED", true);
		}
		rtnList.add(publicBean);
		
		Bean priviteBean= new Bean();
		priviteBean.set("TEXT", "私密");
		priviteBean.set("VALUE", 2);
		if(range== VISIBLE_RANGE_PRIVITE){
			priviteBean.set("SELECTED", true);
		}
		rtnList.add(priviteBean);
		
		return rtnList;
	}
	
	@Override
	public void back(View view){
		int range= VISIBLE_RANGE_PUBLIC;
		String showStr= "";

		String groups= "";
		// The last selected fixed row sets the range and label; the range stays public when none
		// is selected.
		for(int i= 0; i< visibleList.size(); i++){
			Bean visibleBean= visibleList.get(i);
			if(visibleBean.getBoolean("SELECTED")){
				range= visibleBean.getInt("VALUE");
				showStr= visibleBean.getStr("TEXT");
			}
		}
		// Each ticked group appends its id and label with comma separators and forces the group
		// range, e.g. tags 4 and 7 give groups "4,7".
		for(int i=0; i<groupList.size(); i++){
			Bean groupBean= groupList.get(i);
			if(groupBean.getBoolean("SELECTED")){
				if(!TextUtils.isEmpty(groups)){
					groups+= ",";
					showStr+= ",";
				}
				groups+= groupBean.getStr("VALUE");
				showStr+= groupBean.getStr("TEXT");
				range= VISIBLE_RANGE_GROUP;
			}
		}
		// A label made only of digits, including the empty one left when nothing is ticked, falls
		// back to the public text.
		if(TextUtils.isDigitsOnly(showStr)){
			showStr= "公开";
		}
		
		Intent intent = new Intent();
		intent.putExtra("VISIBLE_RANGE", range);
		intent.putExtra("VISITOR_GROUPS", groups);
		intent.putExtra("SHOW_STR", showStr);
		String[] selectedGroups= this.getSelectGroups();
		// The current group ids go back as well, so the caller can pass them in again as select.
		intent.putExtra("select", selectedGroups);
		
		setResult(120, intent);
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		String[] selectedGroups=this.getSelectGroups();
		// With no group selected, getSelectGroups returns {""}, so on the first resume the groups
		// passed in by the caller are used instead.
		if(groupsLoaded||(selectedGroups.length>0&&StringUtils.isNotEmpty(selectedGroups[0]))){
			initGroup(selectedGroups);
		}else{
			String[] select=getIntent().getStringArrayExtra("select");
			initGroup(select);
		}
		groupsLoaded= true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key ends the same way as the bar back button, so a result is always set;
			// back() does not use its view.
			back(new View(this));
			return true;
		}
		return false;
	}
	
	public void toEditGroup(View view){
		Intent intent = new Intent(this, TagActivity.class);
		intent.putExtra("title", "分组");
		this.startActivityForResult(intent, RESULT_CODE_GROUP);
	}
	
	public void toBlackList(View view){
		this.startActivity(new Intent(this, MomentsShareBlackListActivity.class));
	}
	
	private String[] getSelectGroups(){
		String selectGroup= "";
		for(int i=0; i<groupList.size(); i++){
			Bean groupBean= groupList.get(i);
			if(groupBean.getBoolean("SELECTED")){
				if(!TextUtils.isEmpty(selectGroup)){
					selectGroup+= ",";
				}
				selectGroup+= groupBean.getStr("VALUE");
			}
		}
        // Joining and then splitting keeps the ids in list order, e.g. ticked VALUEs 4 and 7 give
        // {"4","7"}.
        String[] groupsList= selectGroup.split(",");
        
        return groupsList;
	}
	
	private void enabledBtn(){
		// The edit buttons are enabled only once the group list has been built.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				editMyGroupView.setEnabled(true);
				editMyBlackListView.setEnabled(true);
			}
		});
	}
}
