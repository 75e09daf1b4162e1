/*
 * Requests the recent login records from SettingMgr while a loading dialog is shown, then lists
 * them in login_log_list. The Handler is created with the activity on the main thread, so posting
 * to it moves the list rendering and the dialog dismissal onto the UI thread.
 */
package com.melmeza.echat.icbc.chatui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.adapter.LoginLogAdapter;
import com.melmeza.echat.icbc.chatui.setting.service.SettingMgr;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;

import java.util.List;

public class LoginLogActivity extends BaseActivity {
    private Handler handler = new Handler();
    private LoginLogAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_log);
        showLoadingDlg(getString(R.string.loading));
        setBarTitle(getString(R.string.login_log));
        SettingMgr.getTopLoginLog(new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean outBean) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        renderLoginLog(outBean.getDataList());
                        cancelLoadingDlg();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                // On error the loading dialog is dismissed on the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelLoadingDlg();
                    }
                });
                showShortMsg(outBean.getRealErrorMsg());
            }
        });

    }

    private void renderLoginLog(List<Bean> beanList) {
        // An empty or null result first clears any earlier adapter; a new adapter is still built
        // from beanList in every case.
        if (beanList == null || beanList.size() == 0) {
            if (adapter != null) {
                adapter.clear();
            }
        }

        ListView listView = (ListView) findViewById(R.id.login_log_list);
        adapter = new LoginLogAdapter(this,0,beanList);
        listView.setAdapter(adapter);
    }
}
