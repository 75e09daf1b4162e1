/*
 * Shows the app catalog as two lists, one for entries whose AU_FLAG is 1 and one for entries whose
 * AU_FLAG is 2, built from AppDefMgr's cached app definitions. onCreate binds the containers and
 * asks AppDefMgr to append remote data. render rebuilds both lists from the cache; it runs on
 * every resume and after a remote load that reports a modification time. Each row opens
 * FunctionDetailActivity with the app's full id, so changes made there show up when this screen
 * resumes.
 */
package com.melmeza.echat.icbc.chatui.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.services.app.AppDefMgr;
import com.melmeza.echat.icbc.services.app.EMAppDef;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;

import java.util.ArrayList;
import java.util.List;

public class FunctionActivity extends BaseActivity {

	private LinearLayout rl_setting_plugin_install_content;
	private LinearLayout rl_setting_plugin_uninstall_content;

	private View rl_setting_plugin_parent;

	/**
	 * Key in the remote result; a non-empty value means the catalog changed and the lists must be
	 * rebuilt.
	 */
	private static final String LAST_MODIFY_TIME = "lastModifyTime";

	private void render() {
		List<EMAppDef> funcList = AppDefMgr.instance().findAppsForFunctions();
		// With a null or empty catalog nothing is cleared and the parent keeps its current
		// visibility. Otherwise both containers are emptied first, so repeated calls from onResume
		// do not stack duplicate rows.
		if (funcList != null && funcList.size() > 0) {
			rl_setting_plugin_install_content.removeAllViews();
			rl_setting_plugin_uninstall_content.removeAllViews();

			List<Bean> installedBeans = new ArrayList<>();
			List<Bean> uninstalledBeans = new ArrayList<>();

			for (Bean data : funcList) {
				// AU_FLAG 1 goes to the installed list and 2 to the uninstalled list; any other
				// value is left out of both.
				if (data.getInt("AU_FLAG") == 1) {
					installedBeans.add(data);
				} else if (data.getInt("AU_FLAG") == 2) {
					uninstalledBeans.add(data);
				}
			}

			doTopBottomUI(rl_setting_plugin_install_content, installedBeans);
			doTopBottomUI(rl_setting_plugin_uninstall_content, uninstalledBeans);

			rl_setting_plugin_parent.setVisibility(View.VISIBLE);
		}
	}

	private void doTopBottomUI(LinearLayout layout, List<Bean> funcList) {
		for (int i = 0; i < funcList.size(); i++) {
			final Bean data = funcList.get(i);

			final View item = View.inflate(this,
					R.layout.activity_setting_function_item, null);
			TextView tv_setting_item = (TextView) item
					.findViewById(R.id.tv_setting_plugin_item);
			tv_setting_item.setText(data.getStr("NAME"));
			ImageView img = (ImageView) item
					.findViewById(R.id.iv_setting_plugin_item);
			// The divider under the last row is hidden; with three beans, only the row at index 2
			// loses its line.
			if (i == funcList.size() - 1) {
				item.findViewById(R.id.tv_setting_plugin_line).setVisibility(
						View.GONE);
			}
			item.setClickable(true);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FunctionActivity.this,
							FunctionDetailActivity.class);
					// The detail screen turns this full id back into a bare id with IDUtils.getId.
					intent.putExtra("_PK_",
							IDUtils.getFullId(data.getId(), IDUtils.IDType.TYPE_APP));
					startActivity(intent);
				}
			});
			String imgName = data.getStr("IMG");
			// IMG may hold several comma-separated names and only the first is used, so "a,b"
			// becomes "a". A comma at index 0 fails the > 0 test, and the string is kept whole.
			if (imgName != null && imgName.indexOf(",") > 0) {
				imgName = imgName.substring(0, imgName.indexOf(","));
			}
			String iconTk = ImageUtils.getImageUrl(imgName);
			EMLog.d("======", "====" + iconTk);
			ImageLoaderUtils.displayImage(iconTk, img,
					ImageUtils.getUserImageOptions(),
					ImageLoaderParam.getIconImageParam());

			layout.addView(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_function);
		setBarTitle(R.string.functions);

		rl_setting_plugin_install_content = (LinearLayout) findViewById(R.id.rl_setting_plugin_install_content);
		rl_setting_plugin_uninstall_content = (LinearLayout) findViewById(R.id.rl_setting_plugin_uninstall_content);
		rl_setting_plugin_parent = findViewById(R.id.rl_setting_plugin_parent);
		updateDataFromRemote();
	}

	private void updateDataFromRemote() {
		// The loading dialog appears only when no cached definitions exist yet; otherwise the
		// cached render from onResume stays on screen while the refresh runs.
		if(!AppDefMgr.instance().hasDatas()) {
			showLoadingDlg("第一次加载数据，请稍后...");
		}
		AppDefMgr.instance().appendRemoteDatas(new CmdCallback() {

			@Override
			public void onSuccess(OutBean result) {
				if (result.isNotEmpty(LAST_MODIFY_TIME)) {
					// runOnUiThread makes render touch the views on the UI thread, whichever
					// thread the callback arrives on.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							render();// 有更新，重新渲染
						}
					});
				}
				cancelLoadingDlg();
			}

			@Override
			public void onError(OutBean result) {
				cancelLoadingDlg();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		render();
	}
}
