package com.melmeza.echat.icbc.chatui.activity;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.HttpPostProgressHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.utils.FileUtils;

import java.io.File;

/**
 * 下载附件并显示进度，下载完成后用 FileUtils.openFile 打开（打开时关闭本界面）。
 * extras：FILE_ID 服务器文件编号，FILE_NAME 文件名，FILE_LOCAL_PATH 保存路径。
 */
public class ShowFileDownloadActivity extends BaseActivity {

	private ProgressBar progressBar;
	private TextView percentView;

	private String fileId;
	private String fileName;
	private String localPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_file_download);

		fileId = getIntent().getStringExtra("FILE_ID");
		fileName = getIntent().getStringExtra("FILE_NAME");
		localPath = getIntent().getStringExtra("FILE_LOCAL_PATH");

		setBarTitle(fileName);
		((TextView) findViewById(R.id.tv_file_name)).setText(fileName);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		percentView = (TextView) findViewById(R.id.tv_percent);

		download();
	}

	private void download() {
		// localPath must be set; new File(null) throws NullPointerException.
		final File file = new File(localPath);
		ShortConnection.download(FileUtils.getRemoteFileUrl(fileId), file, new HttpPostProgressHandler() {
			@Override
			public void onProgress(final long progress) {
				// Views are touched only through runOnUiThread, since this callback is not known
				// to run on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// progress is a percent value: 42 sets the bar to 42 and shows "42%".
						progressBar.setProgress((int) progress);
						percentView.setText(progress + "%");
					}
				});
			}

			@Override
			public void onSuccess(OutBean outBean) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FileUtils.openFile(file, fileName, ShowFileDownloadActivity.this);
					}
				});
			}

			@Override
			public void onError(OutBean outBean) {
				// 下载不完整的文件删掉，否则下次会被当作已下载直接打开
				file.delete();
				showLongMsg(getString(R.string.download_fail) + outBean.getRealErrorMsg());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		});
	}
}
