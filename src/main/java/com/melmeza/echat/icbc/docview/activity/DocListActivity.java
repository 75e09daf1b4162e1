package com.melmeza.echat.icbc.docview.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.docview.service.DocMgr;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;

/**
 * Requests the document list and reports failures; the success result is not used yet.
 */
public class DocListActivity extends BaseActivity {
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doc_list);
		setBarTitle("文档列表");
		ListView listView = (ListView) findViewById(R.id.list);
		DocMgr.queryDoc(new ShortConnHandler() {
			@Override
			public void onSuccess(final OutBean outData) {
				// onSuccess may arrive off the UI thread, so UI work is posted through this
				// Handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			@Override
			public void onError(final OutBean outData) {
				// Error message shown directly from the callback.
				showShortMsg(outData.getRealErrorMsg());
			}
		});
	}
}
