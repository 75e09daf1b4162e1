/*
 * Shows a data transform screen with upload and download rows, and a click on either row only
 * shows a short success toast.
 */
package com.melmeza.echat.icbc.chatui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.utils.ToastUtils;

public class DataTransformActivity extends BaseActivity {

	private LinearLayout upload_ly;// 上传数据
	private LinearLayout download_ly;// 下载数据

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_transform);
		setBarTitle(getString(R.string.data_transform));

		// Each row's listener is attached right after its view lookup in onCreate, once
		// setContentView has inflated the layout.
		upload_ly = (LinearLayout) findViewById(R.id.upload_ly);
		upload_ly.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ToastUtils.shortMsg("上传成功!");
			}
		});

		download_ly = (LinearLayout) findViewById(R.id.download_ly);
		download_ly.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ToastUtils.shortMsg("下载成功!");
			}
		});

	}

}
