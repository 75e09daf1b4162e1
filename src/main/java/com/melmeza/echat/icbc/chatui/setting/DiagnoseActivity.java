/*
 * Lists the files in the log directory and uploads the ones the user ticks. findFiles turns each
 * file into a Bean with NAME, TIME and SIZE and refills the one list the adapter was built on.
 * Rescanning and then calling notifyDataSetChanged therefore refreshes the rows. The upload button
 * passes the adapter's ticked beans to EMChat.uploadLog. A modal progress dialog stays up until
 * the callback reports success or failure.
 */
package com.melmeza.echat.icbc.chatui.setting;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.melmeza.echat.icbc.EMCallBack;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.services.EMChat;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.StorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DiagnoseActivity extends BaseActivity {

    private DiagnoseFileAdapter adapter;
    private List<Bean> list;
    private Button uploadLog;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnose);
        // Must exist before findFiles runs while the adapter is constructed below.
        list = new ArrayList<Bean>();
 
        ListView listView = (ListView) findViewById(R.id.log_file_list);
        // Resource -1 is passed because the adapter inflates its own row layout in getView.
        adapter = new DiagnoseFileAdapter(this,-1,findFiles());
        listView.setAdapter(adapter);
        uploadLog = (Button) findViewById(R.id.button_uploadlog);
        uploadLog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                uploadlog(adapter.getSelect());
            }
        });
    }

    private List<Bean> findFiles(){
        list.clear();
        File file = StorageHelper.getInstance().getLogPath();
        File[] fs = file.listFiles();
        // listFiles gives null when the path is not a readable directory, and the list then stays
        // empty.
        if (fs != null && fs.length > 0) {
            for (File tempFile : fs) {
                Bean bean = new Bean();
                bean.set("NAME", tempFile.getName());
                bean.set("TIME", tempFile.lastModified());
                bean.set("SIZE", tempFile.length());
                list.add(bean);
            }
        }
        return list;
    }

    public void uploadlog(final List<Bean> select){
    	// Nothing happens when no file is ticked.
    	if(select.size()!=0){
    		// One dialog is kept and reused across uploads; it is not cancelable, so the user
    		// waits for the callback.
    		if (progressDialog == null) {
    			progressDialog = new ProgressDialog(this);
    		}
    		String uploadingMessage = this.getResources().getString(R.string.Upload_the_log);
    		progressDialog.setMessage(uploadingMessage);
    		progressDialog.setCancelable(false);
    		progressDialog.show();
    		final String successMessage = this.getResources().getString(R.string.Log_uploaded_successfully);
    		EMChat.getInstance().uploadLog(select,new EMCallBack() {

    			@Override
    			public void onSuccess() {
    				// Dialog and toast work is posted to the UI thread.
    				runOnUiThread(new Runnable() {
    					public void run() {
    						progressDialog.dismiss();
    						Toast.makeText(DiagnoseActivity.this, successMessage, Toast.LENGTH_SHORT).show();
    						// The rescan builds new beans, so the old ticked ones are cleared from
    						// the selection next.
    						findFiles();
    						adapter.getSelect().clear();
    						adapter.notifyDataSetChanged();
    					}
    				});
    			}

    			@Override
    			public void onProgress(int progress, String status) {
    			}

    			@Override
    			public void onError(int code, final String error) {
    				EMLog.e("###", error);
    				runOnUiThread(new Runnable() {
    					public void run() {
    						progressDialog.dismiss();
    						Toast.makeText(DiagnoseActivity.this, failMessage, Toast.LENGTH_SHORT).show();
    					}
    				});
    			}
    			// A field of the callback object, set when the object is created, so onError can
    			// read it.
    			String failMessage = DiagnoseActivity.this.getResources().getString(R.string.Log_Upload_failed);
    		});
    	}
    }
}
