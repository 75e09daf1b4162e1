/*
 * Lists the user's common devices fetched from the settings service and offers an edit mode. The
 * mode is kept in the key-value store under SHOW_FLAG and reset to NO on each create. The
 * title-bar button flips it, and every flip fetches the list again and builds a new adapter.
 * Server callbacks are posted to a main-thread handler before views are touched. An empty result
 * or an error blanks the edit button.
 */
package com.melmeza.echat.icbc.chatui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.adapter.CommonDeviceAdapter;
import com.melmeza.echat.icbc.chatui.setting.service.SettingMgr;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;

import java.util.List;

public class CommonDeviceActivity extends BaseActivity {
	
	/**
	 * Created during field initialization on the UI thread, so posted runnables run on the main
	 * thread.
	 */
	private Handler handler = new Handler();
	private CommonDeviceAdapter adapter;

	public static final String  SHOW_FLAG = "SHOW_FLAG";

	public static final String  YES = "YES";
	public static final String  NO = "NO";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_device);
		// Resetting here means an edit state from an earlier visit does not carry over.
		KeyValueMgr.saveValue(SHOW_FLAG,NO);
		setBarTitle(getString(R.string.common_equipment));

		setBarRightText(getString(R.string.edit), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView right_text = (TextView) v;
						// The default NO also treats a missing value as "not editing".
						if (KeyValueMgr.getValue(SHOW_FLAG, NO).equals(NO)) {
							right_text.setText(getString(R.string.Complete));
							KeyValueMgr.saveValue(SHOW_FLAG, YES);
							renderList();
						} else {
							right_text.setText(getString(R.string.edit));
							KeyValueMgr.saveValue(SHOW_FLAG, NO);
							renderList();
						}

					}
				});

		renderList();
	}
	
	private void renderCommonDevice(List<Bean> beanList) {
		// A null or empty list clears the old adapter, but a new adapter is still built from that
		// list below.
		if(beanList == null || beanList.size() == 0){
			if(adapter!=null)
	               adapter.clear();
		}
		
		ListView listView = findViewById(R.id.common_device_list);
		adapter = new CommonDeviceAdapter(this,0,beanList);
		listView.setAdapter(adapter);
		
		cancelLoadingDlg();
		
	}

	@Override
	public void back(View v) {
		this.finish();
	}

	boolean isempty = false;
	public void renderList() {
		// Both server callbacks close this dialog.
		showLoadingDlg(getString(R.string.loading));
		
		SettingMgr.getCommonDeviceList(new ShortConnHandler() {
			
			@Override
			public void onSuccess(final OutBean outBean) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// An empty result sets the right bar text to empty with no listener, which
						// removes the edit toggle when there is nothing to edit.
						if(outBean.getDataList().size() ==0){
							isempty = true;
							CommonDeviceActivity.this.setBarRightText("",null);
						}
						renderCommonDevice(outBean.getDataList());
						
						cancelLoadingDlg();
					}
				});
			}
			
			@Override
			public void onError(final OutBean outBean) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						showShortMsg(outBean.getRealErrorMsg());
						CommonDeviceActivity.this.setBarRightText("",null);
						cancelLoadingDlg();
					}
				});
			}
		});
	}
	
}
