/*
 * Hosts a scanning fragment and sends each decoded string to the IQRCodeService that the subclass
 * supplies, whether the string comes from the camera callback onQrcode or from an image picked in
 * the gallery. Scanning starts in every onResume. onPause switches the torch off, and the torch
 * state lives as a Boolean tag on the flash button. After a code has been handled, the subclass
 * posts the outcome to the handler from getQrcodeScanHandler. A null detail listener hides the
 * selection bar.
 */
package com.ixlafen.qrcode.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.androidquery.AQuery;
import com.ixlafen.qrcode.R;
import com.ixlafen.qrcode.service.IQRCodeService;
import com.ixlafen.qrcode.service.IQRCodeService.HandleQRCodeResult;
import com.qrcode.fragment.SQRCodeCaptureActivity;
import com.qrcode.fragment.SQRCodeCaptureActivity.OnQrcodeListener;
import com.qrcode.util.SQRCodeUtil;

/**
 * 扫描二维码Activity
 * <p>
 * 使用步骤： <br>
 * 1. 实现 IQRCodeService 的 handleQRCode 方法 <br>
 * 
 * 2. 重写getScanQrcodeService和getJumpToQRCodeDetailBtnClick方法<br>
 * 
 * 向getQrcodeScanHandler()发送HandleQRCodeResult.FAILED将重新开始扫描
 */
@SuppressLint("HandlerLeak")
public abstract class AbstractScanQRCodeActivity extends FragmentActivity
		implements OnQrcodeListener {

	/**
	 * Matched in onActivityResult to recognise the gallery pick result among other activity
	 * results.
	 */
	public final static int LOADFROMALBUM_REQUESTCODE = 1000;// 加载本地相册请求码

	private AQuery aQuery;
	/**
	 * Looked up in initActivity from the layout, so it is null before onCreate. The scan and torch
	 * calls all go through it.
	 */
	private SQRCodeCaptureActivity qrcodeFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ebdpqrc_activity_scan_qrcode);
		initActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startScanQRCode();
	}

	@Override
	protected void onPause() {
		// The tag and icon are reset along with the torch, so the first tap after resuming turns
		// the light on again rather than off.
		if (qrcodeFragment != null) {
			qrcodeFragment.setTorch(false);
			aQuery.id(R.id.ebdpqrc_flash_btn).tag(false);
			aQuery.id(R.id.ebdpqrc_flash_btn).image(
					R.drawable.ebdpqrc_flash_btn_normal);
		}

		super.onPause();
	}

	private void initActivity() {
		aQuery = new AQuery(this);

		// Overridable. The default listener finishes the activity, and both back-key paths click
		// this same button.
		if (getReturnBtnClick() != null) {
			aQuery.id(R.id.return_btn).clicked(getReturnBtnClick());
		}

		// 从相册中加载二维码照片
		aQuery.id(R.id.ebdpqrc_import_btn).clicked(loadQRCodeFromAlbumBtnClick);

		// 闪光灯开关
		aQuery.id(R.id.ebdpqrc_flash_btn).clicked(toggleFlashLightBtnClick);
		// The toggle listener unboxes getTag() as a Boolean, so this initial false tag is needed
		// to avoid a null unboxing on the first tap.
		aQuery.id(R.id.ebdpqrc_flash_btn).tag(false);

		if (getJumpToQRCodeDetailBtnClick() != null) {
			aQuery.id(R.id.ebdpqrc_detail_btn).clicked(
					getJumpToQRCodeDetailBtnClick());
		} else {
			// Without a detail listener, the whole selection bar is hidden, not only the detail
			// button.
			aQuery.id(R.id.ebdpqrc_selectbar_layout).visibility(View.GONE);
		}

		FragmentManager fm = getSupportFragmentManager();
		qrcodeFragment = (SQRCodeCaptureActivity) fm
				.findFragmentById(R.id.ebdpqrc_fragment);

	}

	// 扫描二维码回调接口
	@Override
	public void onQrcode(String qrCodeString) {
		// With a null service, the decoded string is dropped and this class does not restart
		// scanning.
		if (getScanQrcodeService() != null) {// 二维码服务响应回调方法
			getScanQrcodeService().handleQRCode(qrCodeString);
		}

	}

	/**
	 * 加载本地二维码照片
	 */
	private OnClickListener loadQRCodeFromAlbumBtnClick = new OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				Intent intent = new Intent();
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				intent.setAction(Intent.ACTION_PICK);
				// Any exception, such as having no app that can handle the pick intent, is printed
				// and swallowed so the screen stays open.
				startActivityForResult(intent, LOADFROMALBUM_REQUESTCODE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 返回处理相册返回的二维码照片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			if (resultCode == RESULT_OK
					&& requestCode == LOADFROMALBUM_REQUESTCODE) {
				// Any exception from here on, such as a null intent or an empty cursor, is
				// swallowed by the outer empty catch with no message shown.
				Uri originalUri = data.getData();
				String path = "";
				// For content URIs the path is read from the DATA column of the first row. For file
				// URIs the URI path is used. Other schemes return without decoding.
				if (originalUri.toString().startsWith("content")) {
					Cursor cursor = this.getContentResolver().query(
							originalUri,
							new String[] { MediaStore.Images.Media.DATA },
							null, null, null);
					cursor.moveToFirst();
					path = cursor.getString(0);
				} else if (originalUri.toString().startsWith("file")) {
					path = originalUri.getPath();
				} else {
					return;
				}
				// For example, a content URI resolves to the file path stored in its DATA column,
				// and that file is decoded from disk.
				String scanResult = SQRCodeUtil.decodeImageFromPath(
						getApplicationContext(), path);

				// A null or empty result counts as an undecodable image. The dialog's OK button
				// restarts camera scanning.
				if (scanResult != null && !"".equals(scanResult)) {
					if (getScanQrcodeService() != null) {
						// Scanning is not restarted here; the service reports the outcome through
						// the handler.
						getScanQrcodeService().handleQRCode(scanResult);
					}
				} else {
					AlertDialog tipsDialog = getTipsDialog("对不起，您的二维码无法完成解码，请选择其他二维码照片。");
					tipsDialog.setButton(DialogInterface.BUTTON_POSITIVE,
							"确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									startScanQRCode();
								}
							});
					tipsDialog.show();
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 闪光灯开关
	 */
	private OnClickListener toggleFlashLightBtnClick = new OnClickListener() {
		@Override
		public void onClick(View view) {
			ImageButton ebdpqrc_flash_btn = (ImageButton) view;
			// A false tag makes the tap show the pressed icon, set the tag to true and turn the
			// torch on. A true tag reverses all three.
			boolean isFlashOpened = (Boolean) ebdpqrc_flash_btn.getTag();

			if (!isFlashOpened) {
				ebdpqrc_flash_btn
						.setImageResource(R.drawable.ebdpqrc_flash_btn_press);
				ebdpqrc_flash_btn.setTag(true);
				qrcodeFragment.setTorch(true);
			} else if (isFlashOpened) {
				ebdpqrc_flash_btn
						.setImageResource(R.drawable.ebdpqrc_flash_btn_normal);
				ebdpqrc_flash_btn.setTag(false);
				qrcodeFragment.setTorch(false);
			}
		}
	};

	/**
	 * 启动二维码扫描识别
	 */
	public void startScanQRCode() {
		try {
			// Exceptions, including the one thrown when the fragment is null, are ignored.
			qrcodeFragment.startScan();
		} catch (Exception e) {

		}
	}

	/**
	 * 停止二维码扫描识别
	 */
	public void stopScanQRCode() {
		try {
			qrcodeFragment.stopScan();
		} catch (Exception e) {

		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, the return button's listener also runs.
		aQuery.id(R.id.return_btn).click();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Checking for a repeat count of 0 makes a held back key act only once. The key is
		// consumed and the return button's listener runs, and every other key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			aQuery.id(R.id.return_btn).click();
			return true;
		}
		return false;
	}

	public View.OnClickListener getReturnBtnClick() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				AbstractScanQRCodeActivity.this.finish();
			}
		};
	}

	protected Handler getQrcodeScanHandler() {
		return qrcodeScanHandler;
	}

	// 二维码处理结果回调
	@SuppressLint("HandlerLeak")
	private Handler qrcodeScanHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.obj must be a HandleQRCodeResult. A null obj makes the switch throw a
			// NullPointerException, and SUCCESS leaves the screen as it is.
			HandleQRCodeResult handleResult = (HandleQRCodeResult) msg.obj;
			switch (handleResult) {
			case FAILED:// 失败则重新打开扫描界面
				startScanQRCode();
				break;

			case SUCCESS:// 成功则不做任何操作，返加界面由业务系统操作，eg.onBackPressed();
				break;

			}
		}

	};

	/***************************************************************************
	 * 可提示对话框
	 * 
	 * @return 提示对话框
	 */
	public AlertDialog getTipsDialog(String msg) {
		// The dialog is created without buttons, so callers add their own before calling show, as
		// onActivityResult does.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(msg);
		return builder.create();
	}

	// 业务系统的二维码服务接口
	public abstract IQRCodeService getScanQrcodeService();

	// 查看二维码面板跳转详情页按钮响应
	public abstract View.OnClickListener getJumpToQRCodeDetailBtnClick();

}
