/*
 * Fetches the document list through DocMgr.queryDoc and lists the file names in a ListView.
 * Tapping a row opens a two-item menu that starts DocViewActivity or the document's web page. The
 * list is set up by posting through a Handler, and query errors are passed to showShortMsg.
 */
package com.melmeza.echat.icbc.docview.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.docview.service.DocMgr;
import com.melmeza.echat.icbc.services.ServiceContext;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests the document list and reports failures. A document opens, as the menu chooses, in the
 * paged viewer (DocViewActivity) or as its online page (docview/FILE_CHECKSUM/index.html) in the
 * watermarked web view.
 */
public class DocListActivity extends BaseActivity {
	/**
	 * Created along with the activity, so it posts to the thread that builds the activity;
	 * onSuccess sets up the ListView through it.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doc_list);
		setBarTitle("文档列表");
		final ListView listView = (ListView) findViewById(R.id.list);
		DocMgr.queryDoc(new ShortConnHandler() {
			@Override
			public void onSuccess(final OutBean outData) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						final List<Bean> docs = outData.getDataList();
						// names is filled in the same order as docs, so a clicked row's position
						// indexes straight into docs.
						List<String> names = new ArrayList<>();
						for (Bean doc : docs) {
							names.add(doc.getStr("FILE_NAME"));
						}
						listView.setAdapter(new ArrayAdapter<>(DocListActivity.this, android.R.layout.simple_list_item_1, names));
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								open(docs.get(position));
							}
						});
					}
				});
			}

			@Override
			public void onError(final OutBean outData) {
				showShortMsg(outData.getRealErrorMsg());
			}
		});
	}

	/**
	 * Offers the codes VIEW and VIEW_ONLINE; the chosen code is read from the clicked view's tag,
	 * which holds its CommonMenuItem.
	 */
	private void open(final Bean doc) {
		List<CommonMenuItem> items = new ArrayList<>();
		items.add(CommonMenuItem.create("VIEW", getString(R.string.view)));
		items.add(CommonMenuItem.create("VIEW_ONLINE", getString(R.string.openonline)));
		final CommonMenuDialog dialog = new CommonMenuDialog(this, items);
		dialog.itemClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Only VIEW opens the paged viewer, which gets the FILE_ID and name. Any other
				// code goes to the web view, which needs FILE_CHECKSUM instead of FILE_ID.
				if ("VIEW".equals(((CommonMenuItem) v.getTag()).getCode())) {
					startActivity(new Intent(DocListActivity.this, DocViewActivity.class)
							.putExtra(DocViewFragment.DOC_FILE_ID, doc.getStr("FILE_ID"))
							.putExtra(DocViewFragment.DOC_FILE_NAME, doc.getStr("FILE_NAME")));
				} else {
					FileUtils.showWithWebView(DocListActivity.this, ServiceContext.getHttpServer() + "docview/"
							+ doc.getStr("FILE_CHECKSUM") + "/index.html", doc.getStr("FILE_NAME"), null);
				}
			}
		});
	}
}
