/*
 * Hosts the org directory screen. It wires the list, the back button and the search button to an
 * OrgAddressAdapter with checkboxes hidden, then loads the root. Tapping a user opens the contact
 * detail screen. Tapping the synthetic remote-search row reruns the search box text on the server,
 * and tapping any other department drills into it. Back pops the adapter's history, or finishes
 * the activity when there is no earlier screen.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.activity.BaseFragment;
import com.melmeza.echat.icbc.chatui.activity.ContactDetailActivity;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.user.DeptAccessHistory;
import com.melmeza.echat.icbc.services.user.OrgAddressMgr;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.HashSet;

public class OrgAddressFragment extends BaseFragment {
	
    private static final String TAG = "OrgAddressFragment";
    
	
	private OrgAddressAdapter orgAdapter;
	private ListView dataListView;
	private TextView queryText = null;
	private TextView orgQueryBtn = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView2(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_company_book, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// init widget
		dataListView = (ListView) getView().findViewById(R.id.orglistview);
		
		LinearLayout backLayout = (LinearLayout) getView().findViewById(R.id.lay_back);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});
		dataListView.setOnItemClickListener(onItemClick);
		// Nothing is selectable here, so both ID sets start empty.
		orgAdapter = new OrgAddressAdapter((BaseActivity)getActivity(), dataListView, new HashSet<String>(),new HashSet<String>());
		orgAdapter.setHideCheckbox(true);
		dataListView.setAdapter(orgAdapter);
		orgAdapter.loadOrgDatas(null,0);
		queryText = (TextView) getView().findViewById(R.id.queryOrgAdress);
		orgQueryBtn = (TextView) getView().findViewById(R.id.orgQueryBtn);
		orgQueryBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String keys = queryText.getText().toString();
				// Empty search text is ignored; the keyboard is hidden before the search starts.
				if(StringUtils.isNotEmpty(keys)){
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); //隐藏键盘
					orgAdapter.query(keys);
				}
			}});
	}
	
	/**
	 * With fewer than two history entries the activity closes; otherwise the previous screen is
	 * replayed, or the root reloads if none comes back. Exceptions are only logged.
	 */
	public void goBack(){
		try{
			if(orgAdapter.hasHistory()){
				DeptAccessHistory deptAccessHistory = orgAdapter.getLastHistory();
				if(deptAccessHistory != null){
					orgAdapter.back(deptAccessHistory);
				}else{
					orgAdapter.loadOrgDatas(null,0);
				}
			}else{
				getActivity().finish();
			}
		}catch(Exception e){
			EMLog.e(TAG,e.getMessage(),e);
		}
	}
	
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			Bean bean = orgAdapter.getItem(position);
			if(bean.getInt("OTYPE") == OrgAddressMgr.OTYPE_USER){
				Intent intent = new Intent(getActivity(), ContactDetailActivity.class);
				intent.putExtra("user",OrgAddressMgr.toEMContact(bean));
				startActivity(intent);
			}else{
				// The remote-search row is recognised by its CODE marker, and the search uses
				// whatever text is in the box right now.
				if(bean.equals("CODE",OrgAddressAdapter.QUERY_REMOTE)){
					String keys = queryText.getText().toString();
					orgAdapter.queryRemote(keys);
				}else{
					int pos = dataListView.getFirstVisiblePosition();
					orgAdapter.loadOrgDatas(bean,pos);
				}
			}
		}
	};
}
