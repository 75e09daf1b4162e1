/*
 * Drives a ListView that browses an organization directory of departments and users, plus a local
 * and remote name search. loadOrgDatas, query and queryRemote fetch results through OrgAddressMgr
 * and push each result onto a history stack. showOrgAddressList then swaps the adapter's rows on
 * the UI thread and slides the list in. Back navigation pops that stack through getLastHistory and
 * replays the stored result through back, without a new fetch. Each row is either a department or
 * a user, chosen by OTYPE. childCount marks where the department's own children end and the
 * appended sub-children begin.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.services.user.DeptAccessHistory;
import com.melmeza.echat.icbc.services.user.OrgAddressMgr;
import com.melmeza.echat.icbc.utils.CmdCallbackUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class OrgAddressAdapter extends BaseAdapter{
	
    private static final String TAG = "OrgAddressAdapter";
	
	private BaseActivity activity;
	private LayoutInflater layoutInflater;
	/**
	 * Both sets are held by reference, so addSelectId and removeSelectId change the caller's set.
	 * disaleIds wins over selectIds when a row is drawn.
	 */
	private HashSet<String> selectIds;
	private HashSet<String> disaleIds;
	private ListView dataListView;
	private int deptItemResId;
	private Drawable selectedIcon;
	private Drawable normalIcon;
	private Drawable disabledIcon;
	/**
	 * CODE value of the synthetic department row that query appends to local results; the fragment
	 * checks it on click to start a server search.
	 */
	public static final String QUERY_REMOTE = "_QUERY_REMOTE_";
	
	public OrgAddressAdapter(BaseActivity context,  ListView listView,
			HashSet<String> selectids,HashSet<String> disableids) {
		activity = context;
		dataListView = listView;
		layoutInflater = LayoutInflater.from(context);
		this.selectIds = selectids;
		this.disaleIds = disableids;
		deptItemResId = R.layout.company_item;
		this.selectedIcon = context.getResources().getDrawable(R.drawable.selected);
		this.normalIcon = context.getResources().getDrawable(R.drawable.normal);
		this.disabledIcon = context.getResources().getDrawable(R.drawable.disabled);
	}
	
	/**
	 * Stack of visited screens; the last entry is the screen currently shown.
	 */
	private List<DeptAccessHistory> history = new ArrayList<DeptAccessHistory>();
	/**
	 * Before pushing, the new entry's position is copied onto the previous top, so the screen
	 * being left remembers where the list was scrolled. A query entry pushed straight after
	 * another query entry is dropped, so repeated searches collapse into one back step.
	 */
	private void addHistory(DeptAccessHistory emHistory){
		synchronized (history) {
			if(history.size() > 0 ) {
				DeptAccessHistory lastData = history.get(history.size()-1);
				if(lastData.isQuery && emHistory.isQuery) return;
				lastData.position = emHistory.position;
			}
			history.add(emHistory);
		}
	}
	
	/**
	 * True only with at least two entries, meaning there is an earlier screen to go back to.
	 */
	public boolean hasHistory(){
		synchronized (history) {
			return history.size() > 1;
		}
	}
	
	/**
	 * Pops the current screen and returns the new top without removing it. Example: [root, A, B]
	 * removes B and returns A, leaving [root, A]. With zero or one entry it returns null and
	 * leaves the stack unchanged.
	 */
	public DeptAccessHistory getLastHistory(){
		synchronized (history) {
			DeptAccessHistory history = null;
			if(this.history.size() > 1 ){
				this.history.remove(this.history.size()-1);				
				history = this.history.get(this.history.size()-1);
			}
			return history;
		}
	}

	
	private List<Bean> dataList = new ArrayList<>();
	
	private int childCount = 0;
	/**
	 * The rows list is the childs list itself, with subChild appended into it, so the caller's
	 * list grows. childCount is the size before the append. Example: 3 children plus 2
	 * sub-children give 5 rows with childCount 3, so rows 3 and 4 fall in the second section.
	 */
	private void setDataList(List<Bean> childs,String name,List<Bean> subChild){
		this.childCount = childs.size();
		this.dataList = childs;
		this.dataList.addAll(subChild);
		this.rootDeptName = name;
	}
	
	/**
	 * Used when replaying history: the caller passes childCount as child.size() minus
	 * subChild.size(). Example: 5 rows with 2 sub-children give 3.
	 */
	private void setDataList(List<Bean> childs,String name,int childsCount){
		this.childCount = childsCount;
		this.dataList = childs;
		this.rootDeptName = name;
	}
	
	public void addSelectId(String id){
		this.selectIds.add(id);
	}
	
	public void removeSelectId(String id){
		this.selectIds.remove(id);
	}
	
	@Override
	public long getItemId(int i) {
		
		return i;
	}

	@Override
	public int getCount() {
		return dataList.size();
		
	}

	@Override
	public Bean getItem(int position) {
		return dataList.get(position);
	}
	
	
	private static class UserViewHolder {
		
		TextView header;
		TextView userName;
		TextView post;
		ImageView userIcon;
		ImageView checkboxIcon;		
	}

	
	private class CompanyHolder{
		
		TextView header; 
		TextView company;
		LinearLayout linearLayout;
		
	}

	/**
	 * Header text for the first section of rows.
	 */
	private String rootDeptName = "";
	/**
	 * The two row kinds keep their holders in different tags: the department holder under the
	 * R.id.company_item_text key, the user holder in the plain tag. A recycled view of the other
	 * kind yields a null holder, and a fresh view is inflated.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Bean data = getItem(position);
		int otype = data.getInt("OTYPE");
		if(otype == OrgAddressMgr.OTYPE_DEPT){
			CompanyHolder holder = null;
			if (convertView != null) {		
				holder = (CompanyHolder) convertView.getTag(R.id.company_item_text);
			}
			if(holder == null){
				convertView = layoutInflater.inflate(deptItemResId, null);
				holder = new CompanyHolder();
				convertView.setTag(R.id.company_item_text, holder);
				holder.header = (TextView) convertView.findViewById(R.id.company_name12);
				holder.company = (TextView) convertView.findViewById(R.id.company_position_item);
				holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.com_header);
			}
			// A section header shows only on the first row and on the first sub-child row
			// (position == childCount).
			holder.linearLayout.setVisibility(View.GONE);
			if(position == 0 || position == childCount){
				holder.linearLayout.setVisibility(View.VISIBLE);
			}
			holder.header.setText(rootDeptName);
			// Rows at or past childCount are sub-children and get the fixed second-section label
			// instead of rootDeptName.
			if(position >= childCount){
				holder.header.setText("其他");
			}
			holder.company.setText(data.getStr("NAME"));
		}else{
			UserViewHolder holder = null;
			if (convertView != null) {		
				holder = (UserViewHolder) convertView.getTag();
			}
			if(holder == null){
				convertView = layoutInflater.inflate(R.layout.company_people_item, null);
				holder = new UserViewHolder();
				convertView.setTag(holder);				
				holder.header = ((TextView) convertView.findViewById(R.id.header_peo));
				holder.userName = ((TextView) convertView.findViewById(R.id.people_name));
				holder.post = ((TextView) convertView.findViewById(R.id.people_department));
				holder.userIcon = (ImageView) convertView.findViewById(R.id.people_icon);
				holder.checkboxIcon = (ImageView)convertView.findViewById(R.id.avatar_xuan_peo);
			}
			if(holder != null){
				// User rows show the header only at position 0.
				if (position != 0) {
					holder.header.setVisibility(View.GONE);
				} else {
					holder.header.setVisibility(View.VISIBLE);
					holder.header.setText(rootDeptName);
				}

				holder.userName.setText(data.getStr("NAME"));
				holder.post.setText(data.getStr("POST"));
				
				String uri = ImageUtils.getUserIconUrl(data.getStr("ID"));
				ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
				ImageLoaderService.getInstance().displayImage(uri, holder.userIcon, ImageUtils.getUserImageOptions(),param);
				// When checkboxes are visible, the icon is picked in this order: disabled, then
				// selected, then normal.
				if(isHideCheckbox()){
					holder.checkboxIcon.setVisibility(View.GONE);
				} else {
					// 判断这个人是否已经选择
					if(disaleIds.contains(data.getStr("ID"))){
						holder.checkboxIcon.setImageDrawable(this.disabledIcon);
					}else if (this.selectIds.contains(data.getStr("ID"))) {
					    // 已经选择 添加选择图标
						holder.checkboxIcon.setImageDrawable(this.selectedIcon);
					}else{
						holder.checkboxIcon.setImageDrawable(this.normalIcon);
					}
				}
			}
		}
		

		return convertView;
		
	}
	
	private boolean hideCheckbox = false;
	public boolean isHideCheckbox() {
		return hideCheckbox;
	}

	public void setHideCheckbox(boolean hideCheckbox) {
		this.hideCheckbox = hideCheckbox;
	}

	/**
	 * A null bean means the root. If neither the strategy key nor the last-modified key is stored,
	 * it runs a sync first and shows the root only after that sync succeeds. Otherwise it shows
	 * the local data at once and starts a background sync with no callback, so the refresh does
	 * not redraw the list.
	 */
	private void loadData(Bean bean,int position,CmdCallback callback){
		if(bean == null){
			String strat = KeyValueMgr.getValue(KeyValueMgr.ORG_ADDR_STRATEGY);
			String lastModify = KeyValueMgr.getValue(KeyValueMgr.ORG_ADDR_LASTMODIFIED);
			if(StringUtils.isEmpty(strat) && StringUtils.isEmpty(lastModify)){
				append(true, callback);
				return;
			}
		}
		findDatas(bean, callback);
		if (bean == null) {
			new Thread() {
				@Override
				public void run() {
					append(false, null);
				}
			}.start();
		}		
	}
	
	/**
	 * showAddress picks what success does: true loads the root and reports that result; false
	 * passes the sync's own result to the callback.
	 */
	private void append(final boolean showAddress,final CmdCallback callback) {
		OrgAddressMgr.append(new CmdCallback() {
			@Override
			public void onSuccess(OutBean outBean) {
				if(showAddress) findDatas(null, callback);
				else{
					CmdCallbackUtils.success(callback, outBean);
				}
			}
			@Override
			public void onError(OutBean outBean) {
				CmdCallbackUtils.error(callback, outBean);
			}
		});
	}
	
	/**
	 * On success, the result is recorded as a history entry carrying the list's first visible
	 * position at that moment, before the callback runs.
	 */
	private void findDatas(final Bean bean,final CmdCallback callback){
		OrgAddressMgr.find(bean, new ShortConnHandler(){
			@Override
			public void onSuccess(OutBean outBean) {
				DeptAccessHistory emHistory = new DeptAccessHistory();
				emHistory.dept = bean;
				emHistory.data = outBean;
				emHistory.position = dataListView.getFirstVisiblePosition();
				addHistory(emHistory);
				CmdCallbackUtils.success(callback, outBean);
			}
			
			@Override
			public void onError(OutBean outBean) {
				CmdCallbackUtils.error(callback, outBean);
			}
		});
	}
	
	/**
	 * Redisplays a stored result without a network call. A null entry falls back to reloading the
	 * root.
	 */
	public void back(DeptAccessHistory deptHistory){
		if(deptHistory != null){
			OutBean outBean = deptHistory.data;
			List<Bean> subChild = outBean.getList("SUBCHILD");
			List<Bean> child = outBean.getList("CHILD");
			String odeptFullName = outBean.getStr("ODEPT_FULL_NAME");
			showOrgAddressList(odeptFullName, child, subChild,deptHistory);
		}else{
			loadOrgDatas(null,0);
		}
	}
	
	/**
	 * CHILD is sorted by comparing SORT as strings, so "10" comes before "9". The sort runs before
	 * the sub-children are appended, so those keep their server order after the sorted children.
	 */
	public void loadOrgDatas(final Bean bean,final int position){
		activity.showLoadingDlg(null);
		loadData(bean, position,new CmdCallback() {
			@Override
			public void onSuccess(OutBean outBean) {
				List<Bean> subChild = outBean.getList("SUBCHILD");
				List<Bean> child = outBean.getList("CHILD");
				Collections.sort(child,new Comparator<Bean>(){
					@Override
					public int compare(Bean lhs, Bean rhs) {
						return lhs.getStr("SORT").compareTo(rhs.getStr("SORT"));
					}
				});
				String odeptFullName = outBean.getStr("ODEPT_FULL_NAME");
				showOrgAddressList(odeptFullName, child, subChild,null);
				activity.cancelLoadingDlg();
			}
			
			@Override
			public void onError(OutBean outBean) {
				activity.cancelLoadingDlg();
				activity.showLongMsg(outBean.getRealErrorMsg());
			}
		});		
	}
	
	/**
	 * Runs on the UI thread. A non-null deptHistory means a back step: the stored scroll position
	 * is restored and the list slides in from the left over 180 ms. Otherwise the list jumps to
	 * the top and slides in from the right over 250 ms.
	 */
	private void showOrgAddressList(final String odeptFullName,final List<Bean> child,final List<Bean> subChild,final DeptAccessHistory deptHistory){
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					// The list stays hidden while its rows change; the posted runnable makes it
					// visible again together with the animation.
					dataListView.setVisibility(View.INVISIBLE);
					if(deptHistory != null){
						setDataList(child, odeptFullName, child.size()-subChild.size());
					}else{
						setDataList(child, odeptFullName, subChild);
					}
					OrgAddressAdapter.this.notifyDataSetChanged();
					if(deptHistory != null){
						// Posting delays setSelection and the animation until the list has handled
						// notifyDataSetChanged.
						dataListView.post(new Runnable(){
							@Override
							public void run() {
								dataListView.setSelection(deptHistory.position);
								Animation collapse = new TranslateAnimation(-1000, 0, 0, 0);
								collapse.setDuration(180);
								collapse.setFillAfter(false);
								dataListView.setAnimation(collapse);
								dataListView.setVisibility(View.VISIBLE);
							}});
					}else{
						dataListView.setSelection(0);
						dataListView.post(new Runnable(){
							@Override
							public void run() {
								Animation collapse = new TranslateAnimation(1000, 0, 0, 0);
								collapse.setDuration(250);
								collapse.setFillAfter(false);
								dataListView.setAnimation(collapse);
								dataListView.setVisibility(View.VISIBLE);
								
						}});
					}
					// With no children, the no_data view shows the department name in place of the
					// list.
					TextView no_data = (TextView)activity.findViewById(R.id.no_data);
					if(no_data != null){
						if(child.size() == 0){
							no_data.setVisibility(View.VISIBLE);
							no_data.setText(odeptFullName);
						}else{
							no_data.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					EMLog.e(TAG,e.getMessage(),e);
				} finally {
					// The loading dialog is dismissed even if the update throws.
					activity.cancelLoadingDlg();
				}					
				
			}});
	}
	
	/**
	 * The search text is upper-cased. With no local match it goes straight to the server.
	 * Otherwise the matches are recorded as a query history entry and shown with the synthetic
	 * remote-search row appended. Because subChild is empty, childCount equals the full row count,
	 * and every row counts as a child.
	 */
	public void query(String findStr){
		String s = findStr.toUpperCase();
		List<Bean> localList = OrgAddressMgr.findLocalByName(s);
		if(localList.size() == 0){
			queryRemote(s);
		}else{
			List<Bean> subChild = new ArrayList<Bean>();
			DeptAccessHistory daHistory = new DeptAccessHistory();
			OutBean historyOutBean = new OutBean().set("CHILD", localList).set("SUBCHILD", subChild).set("ODEPT_FULL_NAME", "查询结果");
			daHistory.data = historyOutBean;
			daHistory.dept = null;
			daHistory.isQuery = true;
			addHistory(daHistory);
			Bean remoteBean = new Bean();
			remoteBean.set("CODE", QUERY_REMOTE);
			remoteBean.set("NAME", "查询服务器端数据 >>");
			remoteBean.set("OTYPE", OrgAddressMgr.OTYPE_DEPT);
			localList.add(remoteBean);
			showOrgAddressList("查询结果", localList, subChild, null);
		}
	}
	
	/**
	 * Server matches go in as SUBCHILD with an empty CHILD, so childCount is 0 and every row falls
	 * in the second section. On error the dialog is closed and no message is shown.
	 */
	public void queryRemote(String findStr){
		activity.showLoadingDlg(null);
		OrgAddressMgr.findRemoteByName(findStr.toUpperCase(), new ShortConnHandler(){
			@Override
			public void onSuccess(OutBean outBean) {
				List<Bean> subChild = outBean.getDataList();
				List<Bean> child = new ArrayList<Bean>();
				DeptAccessHistory daHistory = new DeptAccessHistory();
				OutBean historyOutBean = new OutBean().set("CHILD", child).set("SUBCHILD", subChild).set("ODEPT_FULL_NAME", "远程查询结果");
				daHistory.data = historyOutBean;
				daHistory.dept = null;
				daHistory.isQuery = true;
				addHistory(daHistory);
				activity.cancelLoadingDlg();
				showOrgAddressList("远程查询结果", child, subChild, null);				
			}
			@Override
			public void onError(OutBean outBean) {
				activity.cancelLoadingDlg();
			}});
	}
}
