/*
 * Composes a new moments post in photo, link or text-only mode and returns it to the caller as a
 * serialized Bean. onCreate reads the mode from the launching Intent's extras, builds the matching
 * input views, and wires the send button to the send method for that mode, with def handled like
 * photo. Location, visibility, camera and album pickers report back through onActivityResult,
 * which fills addressBean, visitorBean, select and photoList. Every send path ends in
 * backToActivity, which stamps shared fields via commonFormatBean, sets result code 91 and closes
 * through superFinish so the discard dialog in finish is skipped.
 */
package com.melmeza.echat.icbc.chatui.moments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.activity.GaoDeMapActivity;
import com.melmeza.echat.icbc.chatui.adapter.MomentsSharePhotoAdapter;
import com.melmeza.echat.icbc.chatui.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.moments.MomentsNetServices;
import com.melmeza.echat.icbc.utils.CameraHelper;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MomentsShareActivity extends BaseActivity {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; they must
	 * stay distinct from the camera and album codes handled there.
	 */
	public static final int REQUEST_CODE_MAP = 110;
	public static final int REQUEST_CODE_VISITOR = 120;

	/**
	 * Share mode taken from the TYPE extra; it stays def when the Intent has no extras, and both
	 * onCreate and the send button switch on it.
	 */
	private MomentsUtils.ShareType	TYPE	= MomentsUtils.ShareType.def;
	/**
	 * The grid adapter receives this same list; a null entry is the add slot, so getLocalImageStr
	 * writes nothing for it and sendPhotoMode does not count it as a photo.
	 */
	private List<String>			photoList;
	/**
	 * Holds the last preview response, even an empty one, and stays null if no preview ever
	 * returned; sendLinkMode stores it as RICHTEXT either way.
	 */
	private Bean					linkBean;
	private Bean					addressBean;
	private Bean					visitorBean;

	//可见范围用
	private String[]				select	= new String[0];

	private GridView				photoView;
	private EditText				msgView;
	private View					linkMode;
	private TextView				shareLocationView;
	private TextView				shareVisitorView;

	private EditText				linkUrlView;

	View							linkInputView;
	View							linkShowView;

	// 加载的页面标识
	private boolean  IS_TASK  			  				 = false;
	
	private MomentsSharePhotoAdapter	sharePhotoAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moments_share);

		photoView = (GridView) findViewById(R.id.share_photo);
		msgView = (EditText) findViewById(R.id.share_msg);
		linkMode = findViewById(R.id.linkMode);
		shareLocationView = (TextView) findViewById(R.id.share_location);
		shareVisitorView = (TextView) findViewById(R.id.share_visitor);
		
		linkInputView = findViewById(R.id.linkMode_input);
		linkShowView = findViewById(R.id.linkMode_show);
		
		setBarTitle("新分享");

		// Send dispatches on the current mode; def reuses the photo send because onCreate also
		// builds photo mode for def.
		setBarRightText(R.string.button_send, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (TYPE) {
				case photo:
					sendPhotoMode();
					break;
				case link:
					sendLinkMode();
					break;
				case word:
					sendWordMode();
					break;
				case def:
					sendPhotoMode();
					break;
				}
			}
		});

		photoList = new ArrayList<>();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			TYPE = (MomentsUtils.ShareType) bundle.get("TYPE");
			// IS_TASK also selects the task image settings in showLinkPrev, besides hiding the
			// visibility row here.
			IS_TASK = bundle.getBoolean("IS_TASK");
			if(IS_TASK){				
				findViewById(R.id.visibleMode).setVisibility(View.GONE);
			}
		}

		switch (TYPE) {
		case photo:
			String photoPath;
			// PATH is optional; without it the photo list starts empty.
			if (bundle != null) {
				photoPath = bundle.getString("PATH");
			} else {
				photoPath = null;
			}
			if (photoPath != null) {
				photoList.add(photoPath);
			}
			initPhotoMode();
			break;
		case link:
			initLinkMode();
			break;
		case word:
			initWordMode();
			break;
		case def:
			initPhotoMode();
			break;
		}
	}

	/**
	 * Back presses and other calls to finish only open a confirmation dialog; the screen closes
	 * only when the dialog's confirm button calls superFinish.
	 */
	@Override
	public void finish() {
		new ConfirmAndCancelDialog(this).setContentText("确认要放弃此次编辑吗？").setConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				superFinish();
			}
		});
	}
	
	/**
	 * Bypasses the confirmation override; used after the user confirms discarding and after a
	 * send.
	 */
	private void superFinish(){
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled pickers are ignored. The visitor result stores select before setVisitor(Intent)
		// so the next visitor launch can restore the same selection.
		if (resultCode != RESULT_CANCELED) { // 点了不取消发送
			switch (requestCode) {
			case REQUEST_CODE_MAP: // 地图 回调
				setLocation(data);
				break;
			case REQUEST_CODE_VISITOR: // 可见者 回调
				select = data.getStringArrayExtra("select");
				setVisitor(data);
				break;
			case 1111: // 发送照片
				// The camera path is read from CameraHelper rather than from data, while the album
				// path is resolved from data.
				addNewPhoto(CameraHelper.getCameraFilePath());
				break;
			case 1112: // 发送本地图片
				addNewPhoto(CameraHelper.getAlbumFilePath(this, data));
				break;
			}
		}
	}

	public void setLocation(View v) {
		startActivityForResult(new Intent(this, GaoDeMapActivity.class), REQUEST_CODE_MAP);
	}

	/**
	 * Opens the visibility picker seeded with the current choice: range defaults to 1 when nothing
	 * was chosen yet, and select carries the previous picker selection.
	 */
	public void setVisitor(View v) {
		if (visitorBean == null) {
			visitorBean = new Bean();
		}
		int range = visitorBean.get("VISIBLE_RANGE", 1);
		String groups = visitorBean.getStr("VISITOR_GROUPS");
		Intent intent = new Intent(this, MomentsShareVisitorActivity.class);
		intent.putExtra("VISIBLE_RANGE", range);
		intent.putExtra("VISITOR_GROUPS", groups);
		intent.putExtra("select", select);
		startActivityForResult(intent, REQUEST_CODE_VISITOR);
	}

	private void initWordMode() {
		photoView.setVisibility(View.GONE);
		linkMode.setVisibility(View.GONE);
	}

	private void initPhotoMode() {
		linkMode.setVisibility(View.GONE);

		// Adapter and activity share photoList, so addNewPhoto only needs notifyDataSetChanged;
		// only a tap on the adapter's add slot opens the album.
		sharePhotoAdapter = new MomentsSharePhotoAdapter(this, photoList);
		photoView.setAdapter(sharePhotoAdapter);
		photoView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (sharePhotoAdapter.isAddBtn(position)) { // 加号 打开相册
					CameraHelper.openAlbum(MomentsShareActivity.this);
				}
			}
		});
	}

	private void initLinkMode() {
		photoView.setVisibility(View.GONE);
		linkUrlView = (EditText) findViewById(R.id.linkUrl);
		findViewById(R.id.linkPrev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String linkUrl = linkUrlView.getText().toString();
				if (TextUtils.isEmpty(linkUrl)) {
					showShortMsg("请输入URL后在点击预览");
					focus(linkUrlView);
				} else if (!(linkUrl.startsWith("http://") || linkUrl.startsWith("https://"))) {
					showShortMsg("输入的网址必须以http://或https://开头");
				} else {
					showLinkPrev();
				}
			}
		});
		// Cancel returns to the input view and clears the URL but leaves linkBean unchanged.
		findViewById(R.id.linkCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				linkInputView.setVisibility(View.VISIBLE);
				linkShowView.setVisibility(View.GONE);
				linkUrlView.setText("");
			}
		});
	}

	private void showLinkPrev() {
		final TextView linkTextView = (TextView) findViewById(R.id.linkText);
		final ImageView linkImgView = (ImageView) findViewById(R.id.linkImg);
		// Fetches the preview asynchronously; view changes are posted with runOnUiThread, and
		// onError does nothing, so the input view stays shown on failure.
		MomentsNetServices.linkPreview(linkUrlView.getText().toString(), new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				linkBean = (Bean) outBean.getData();
				if (linkBean.isEmpty()) {
					showShortMsg("解析失败，请输入正确的网址");
					focus(linkUrlView);
				} else {
					String title = linkBean.getStr("title");
					// The preview label prefers title and falls back to text when title is empty.
					String text = TextUtils.isEmpty(title) ? linkBean.getStr("text") : title;
					String media = linkBean.getStr("media");

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							linkTextView.setText(text);
							if(IS_TASK){
								ImageLoaderUtils.displayImage(media, linkImgView, null, ImageLoaderParam.getTaskImageParam());
							}else{
								ImageLoaderUtils.displayImage(media, linkImgView, null, ImageLoaderParam.getMomentsImageParam());
							}
							
							linkInputView.setVisibility(View.GONE);
							linkShowView.setVisibility(View.VISIBLE);
						}
					});
				}
			}

			@Override
			public void onError(OutBean outBean) {
			}
		});
	}

	/**
	 * Treats the last entry as the add slot: it is dropped, the new path appended, and a null slot
	 * re-added while fewer than 9 entries remain, capping the grid at 9 photos. Example: [a, null]
	 * becomes [a, b, null]; with 8 photos plus the slot, the ninth photo fills the list and no
	 * slot returns.
	 */
	private void addNewPhoto(String filePath) {
		if (filePath != null && !TextUtils.isEmpty(filePath)) {
			photoList.remove(photoList.size() - 1);
			photoList.add(filePath);
			if (photoList.size() < 9) {
				photoList.add(null);
			}
			sharePhotoAdapter.notifyDataSetChanged();
		}
	}

	private void sendWordMode() {
		String text = msgView.getText().toString();
		if (TextUtils.isEmpty(text)) {
			showShortMsg("请输入分享内容");
			focus(msgView);
		} else {
			Bean feedBean = new Bean();
			feedBean.set("TEXT", text);
			backToActivity(feedBean);
		}
	}

	private void sendLinkMode() {
		String linkUrl = linkUrlView.getText().toString();
		if (TextUtils.isEmpty(linkUrl)) {
			showShortMsg("请输入要分享的连接");
			focus(linkUrlView);
		} else {
			Bean feedBean = new Bean();
			feedBean.set("LINK", linkUrl);
			feedBean.set("RICHTEXT", linkBean);
			String msg = msgView.getText().toString();
			if (!TextUtils.isEmpty(msg)) {
				feedBean.set("TEXT", msg);
			}
			backToActivity(feedBean);
		}
	}

	private void sendPhotoMode() {
		String text = msgView.getText().toString();
		// Needs text or at least one photo, with a size of 1 treated as only the add slot.
		// Example: no text with [null] is rejected, no text with [a, null] is sent.
		if (TextUtils.isEmpty(text) && photoList.size() <= 1) { // 注意最后一张 加号图片
			showShortMsg("请输入分享内容或者选择分享的图片");
		} else {
			Bean feedBean = new Bean();
			feedBean.set("TEXT", text);
			String imgs = getLocalImageStr();
			feedBean.set("LOCAL_IMAGES", imgs);
			backToActivity(feedBean);
		}
	}

	/**
	 * 获取图片地址 字符串
	 * formatStr path,path,path
	 * @return String
	 */
	private String getLocalImageStr() {
		// Joins every entry with commas, writing nothing for nulls but still placing separators,
		// so the trailing add slot leaves a trailing comma. Example: [a, b, null] gives "a,b,".
		String rtnStr = "";
		int count = photoList.size();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				String imageFile = photoList.get(i);
				if (imageFile != null) rtnStr += imageFile;
				if (i < count - 1) {
					rtnStr += ",";
				}
			}
		}
		return rtnStr;
	}

	/**
	 * Posted to the UI thread because showLinkPrev calls it from its network callback; making the
	 * view focusable first lets requestFocus take effect.
	 */
	private void focus(final View view) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setFocusable(true);
				view.setFocusableInTouchMode(true);
				view.requestFocus();
			}
		});
	}

	/**
	 * 通用 格式化 Bean
	 * @param feedBean Bean
	 * @return Bean
	 */
	private Bean commonFormatBean(Bean feedBean) {
		// One timestamp serves as ID, TIME_MILLIS and the formatted TIME, so all three agree for a
		// post. The address is nested under POSITION, while visitor fields are copied to the top
		// level when present.
		Long longTime = new Date().getTime();
		feedBean.set("ID", longTime);
		feedBean.set("OWNER", MomentsUtils.getUserCode());
		feedBean.set("OWNER_NAME", MomentsUtils.getUserName());
		feedBean.set("TIME", DateUtils.longToStr(longTime, "yyyy-MM-dd HH:mm:ss"));
		feedBean.set("TIME_MILLIS", longTime);
		feedBean.set("SEND_STATE", 2);
		if (addressBean != null) {
			feedBean.set("POSITION", addressBean);
		}
		if (visitorBean != null) {
			feedBean.putAll(visitorBean);
		}
		return feedBean;
	}

	/**
	 * 设置位置
	 * @param data Intent
	 */
	private void setLocation(Intent data) {
		// Missing coordinates default to 0; the address is shown and stored with both coordinates
		// under the map activity's own keys.
		double lat = data.getDoubleExtra(GaoDeMapActivity.KEY_LATITUDE, 0);
		double lng = data.getDoubleExtra(GaoDeMapActivity.KEY_LONGITUDE, 0);
		String address = data.getStringExtra(GaoDeMapActivity.KEY_ADDRESS);

		shareLocationView.setText(address);
		addressBean = new Bean();
		addressBean.set(GaoDeMapActivity.KEY_ADDRESS, address);
		addressBean.set(GaoDeMapActivity.KEY_LATITUDE, lat);
		addressBean.set(GaoDeMapActivity.KEY_LONGITUDE, lng);
	}

	/**
	 * 设置可见者
	 * @param data Intent
	 */
	private void setVisitor(Intent data) {
		// Replaces any previous choice; range defaults to 1 as in setVisitor(View), and SHOW_STR
		// is only displayed, not stored.
		int range = data.getIntExtra("VISIBLE_RANGE", 1);
		String groups = data.getStringExtra("VISITOR_GROUPS");
		String showStr = data.getStringExtra("SHOW_STR");
		shareVisitorView.setText(showStr);
		visitorBean = new Bean();
		visitorBean.set("VISIBLE_RANGE", range);
		visitorBean.set("VISITOR_GROUPS", groups);
	}

	/**
	 * 返回 提交
	 * @param feedBean Bean
	 */
	private void backToActivity(Bean feedBean) {
		// Stamps the shared fields, returns the post under feedBean with result code 91, and
		// closes without the discard dialog.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("feedBean", commonFormatBean(feedBean));
		intent.putExtras(bundle);
		setResult(91, intent);
		superFinish();
	}
}
