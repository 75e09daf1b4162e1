/*
 * Builds a mixed message of title, body text, an importance flag and up to three pictures, and
 * hands it back to the caller as one string. Each picked picture is scaled, shown in its own row
 * and uploaded at once. The upload callback stores the server id in idList and sets the result
 * Bean as the row's image tag, which the row's delete dialog reads. Sending joins the fields with
 * '::' and finishes with RESULT_OK. Leaving any other way runs finish() without has_send, which
 * asks the server to delete every uploaded id.
 */
package com.melmeza.echat.icbc.chatui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.HttpPostProgressHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.utils.CameraHelper;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 发送混合消息
 */
public class HybirdtextSendActivity extends BaseActivity implements OnClickListener {

	private static final String TAG = "HybirdtextSendActivity";

	/**
	 * Limit on the rows counted by hasShowNum, checked before the album is opened.
	 */
	private static final int DEFAULT_CAN_SHOW_NUM = 3;
	private ImageView btn_important;
	private boolean important_flag = false;
	private EditText rich_title;
	private EditText content;
	private LinearLayout img_container;
	/**
	 * Set only by doSend just before finish(), so finish() knows whether the uploaded pictures are
	 * still needed.
	 */
	private Boolean has_send = false;
	/**
	 * Counts rows shown and not removed by the user; it rises as soon as a row is added, before
	 * its upload ends, and falls when a row is hidden.
	 */
	private int hasShowNum = 0;
	/**
	 * Server ids of finished uploads, in completion order rather than picking order; an id leaves
	 * the list only when a server delete succeeds.
	 */
	private List<String> idList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hybirdtext_send);

		initView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_important:
			// Flag and icon change together, so the icon matches the value doSend will write.
			if (important_flag) {
				important_flag = false;
				btn_important.setImageResource(R.drawable.close_icon);
			} else {
				important_flag = true;
				btn_important.setImageResource(R.drawable.open_icon);
			}
			break;
		case R.id.btn_add:
			selectPicFromLocal();
			break;
		case R.id.right_text:
			// 序列化：标题::内容::重要性::图片ids
			String titleValue = rich_title.getText().toString();
			String contentValue = content.getText().toString();
			if (StringUtils.isEmpty(titleValue)) {
				showShortMsg(getString(R.string.bybirdtext_title_not_blank));
			} else if(idList == null || idList.isEmpty()){
				showShortMsg("上传的图片不能为空");
			} else {
				doSend(titleValue, contentValue);
			}
			break;
		default:
			break;
		}
	}

	private void doSend(String titleValue, String contentValue) {
		StringBuilder msg = new StringBuilder();
		// With title Hi, empty content, the flag on and ids a and b, the result is
		// Hi::::true::a,b:: so empty content gives two separators in a row, and the string always
		// ends with '::'.
		msg.append(titleValue).append("::").append(contentValue).append("::").append(important_flag).append("::");
		StringBuilder sb = new StringBuilder();
		for (String id : idList) {
			// Empty ids are skipped so no empty entry appears between commas.
			if (StringUtils.isNotEmpty(id)) {
				sb.append(id).append(",");
			}
		}
		// Drops the trailing comma; the length check stops deleteCharAt(-1) from throwing when no
		// id was added.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		msg.append(sb.toString()).append("::");
		setResult(RESULT_OK, new Intent().putExtra("message", msg.toString()));
		// Set before finish() so the override keeps the uploaded pictures on the server.
		has_send = true;
		finish();
	}

	public void selectPicFromLocal() {
		// Counts shown rows, not finished uploads, so a fourth pick is refused even while earlier
		// pictures are still uploading.
		if (hasShowNum >= DEFAULT_CAN_SHOW_NUM) {
			showShortMsg(getResources().getString(R.string.bybirdtext_picture_select, DEFAULT_CAN_SHOW_NUM));
		} else {
			CameraHelper.openAlbum(this);
		}
	}

	private void showPicture(String path) {
		// The scaled copy's path is the one both displayed and uploaded.
		path = ImageUtils.getScaledImage(path);
		final LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.hybirdtext_send_img, null);
		final ImageView img_show = (ImageView) ll.findViewById(R.id.img_show);
		img_show.setImageBitmap(MomentsUtils.getBitmapFromFilePath2(path));
		img_container.addView(ll);
		// Counted as soon as the row is added, before the upload result is known.
		hasShowNum++;
		View img_del = ll.findViewById(R.id.img_del);
		img_del.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(HybirdtextSendActivity.this);
				dialog.setContentText(getString(R.string.bybirdtext_picture_remove)).setConfirmListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag is set only by an upload callback. Null means the upload has not
						// finished, so the picture stays until it has; a Bean with no id means it
						// failed, so there is nothing to delete on the server.
						Bean bean = (Bean) img_show.getTag();
						if (bean == null) {
							showShortMsg(getResources().getString(R.string.bybirdtext_picture_isLoading));
							dialog.dismiss();
							return;
						} else {
							if (StringUtils.isNotEmpty(bean.getId())) {
								deletePicture(bean.getId());
							}
						}
						// The picture row is only hidden, never removed.
						ll.setVisibility(View.GONE);
						hasShowNum--;
						dialog.dismiss();
					}
				});
			}
		});
		// The upload starts after the delete listener is attached; that listener depends on the
		// tag this upload's callback sets.
		uploadFile(path, ll);
	}

	@Override
	public void finish() {
		// Each uploaded id is sent for deletion when the user leaves without sending. The deletes
		// are asynchronous, so the loading dialog is closed as soon as the requests are started,
		// not when they finish.
		if (!has_send) {
			showLoadingDlg("正在清除图片资源，请稍后...");
			for (String id : idList) {
				deletePicture(id);
			}
			cancelLoadingDlg();
		}
		super.finish();
	}

	// 上传文件
	private void uploadFile(final String path, final LinearLayout ll) {
		// 每张图片使用自己的状态视图
		final View upload_success = ll.findViewById(R.id.upload_success);
		final View upload_fail = ll.findViewById(R.id.upload_fail);
		final View img_loading = ll.findViewById(R.id.img_loading);

		final ImageView img_show = (ImageView) ll.findViewById(R.id.img_show);
		
		// With a null path no upload starts and the loading view stays hidden.
		if (path != null) {
			img_loading.setVisibility(View.VISIBLE);
			ShortConnection.uploadFile(path, null, new HttpPostProgressHandler() {
				@Override
				public void onProgress(long bytesWritten) {
				}

				@Override
				public void onSuccess(OutBean outBean) {
					// Only the first returned Bean is used: its id goes into idList and the Bean
					// itself becomes the tag the delete dialog reads.
					List<Bean> list = outBean.getDataList();
					if (list.size() > 0) {
						String id = list.get(0).getId();
						idList.add(id);
						img_show.setTag(list.get(0));
						EMLog.d(TAG, getString(R.string.bybirdtext_upload_success, id, path));
						// View changes are posted to the UI thread, while the id and the tag are
						// set directly in the callback.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								img_loading.setVisibility(View.GONE);
								upload_success.setVisibility(View.VISIBLE);
							}
						});
					}
				}

				@Override
				public void onError(OutBean outBean) {
					// An empty Bean marks the failure, so the delete dialog can hide the row
					// without a server call.
					img_show.setTag(new Bean());
					EMLog.d(TAG, getString(R.string.bybirdtext_upload_fail, path));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							img_loading.setVisibility(View.GONE);
							upload_fail.setVisibility(View.VISIBLE);
						}
					});
				}
			});
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or album pick adds no row.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		switch (requestCode) {
		case CameraHelper.RESULT_CODE_FROM_CAMERA:
			showPicture(CameraHelper.getCameraFilePath());
			break;
		case CameraHelper.RESULT_CODE_FROM_ALBUM:
			showPicture(CameraHelper.getAlbumFilePath(this,data));
			break;
		default:
			break;
		}
	}

	public void deletePicture(final String id) {
		if (StringUtils.isNotEmpty(id)) {
			Bean params = new Bean(id);
			ShortConnection.del("SY_COMM_FILE", params, new ShortConnHandler() {

				@Override
				public void onSuccess(OutBean outBean) {
					EMLog.d(TAG, getString(R.string.bybirdtext_delete_success, id));
					// Removing the id keeps a deleted picture out of the sent message and out of
					// the cleanup in finish().
					idList.remove(id);
				}

				@Override
				public void onError(OutBean outBean) {
					EMLog.d(TAG, getString(R.string.bybirdtext_delete_fail, id));
				}
			});
		}
	}

	private void initView() {
		rich_title = (EditText) findViewById(R.id.rich_title);
		content = (EditText) findViewById(R.id.content);
		ImageView btn_add = (ImageView) findViewById(R.id.btn_add);
		btn_important = (ImageView) findViewById(R.id.btn_important);
		img_container = (LinearLayout) findViewById(R.id.img_container);

		setBarTitle("富文");
		// The right bar text acts as the send button; its clicks arrive in onClick as
		// R.id.right_text.
		setBarRightText("发送", this);
		btn_add.setOnClickListener(this);
		btn_important.setOnClickListener(this);
	}
}
