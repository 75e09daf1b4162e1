package com.melmeza.echat.icbc.chatui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.adapter.MessageAdapter;
import com.melmeza.echat.icbc.chatui.adapter.VoicePlayClickListener;
import com.melmeza.echat.icbc.chatui.app.FunctionDetailActivity;
import com.melmeza.echat.icbc.chatui.user.ReplyChatActivity;
import com.melmeza.echat.icbc.chatui.user.UserChatDetilActivity;
import com.melmeza.echat.icbc.chatui.utils.CommonUtils;
import com.melmeza.echat.icbc.services.EMChatManager;
import com.melmeza.echat.icbc.services.EMConversation;
import com.melmeza.echat.icbc.services.app.AppDefMgr;
import com.melmeza.echat.icbc.services.app.EMAppDef;
import com.melmeza.echat.icbc.services.msg.CardMsgBody;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.services.msg.EMMessageUtils;
import com.melmeza.echat.icbc.services.msg.HybirdTextMsgBody;
import com.melmeza.echat.icbc.services.msg.ImageMessageBody;
import com.melmeza.echat.icbc.services.msg.LocationMessageBody;
import com.melmeza.echat.icbc.services.msg.MessageBody;
import com.melmeza.echat.icbc.services.msg.NormalFileMessageBody;
import com.melmeza.echat.icbc.services.msg.TextMessageBody;
import com.melmeza.echat.icbc.services.msg.VoiceMessageBody;
import com.melmeza.echat.icbc.utils.CameraHelper;
import com.melmeza.echat.icbc.utils.CommTypeUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.VoiceRecorder;

import java.io.File;
import java.util.List;

/**
 * 聊天界面：extras "id"（会话对象的完整编号 u__/g__/a__APP^）、"name"（标题）、"type"（CommTypeUtils）。
 * 消息列表由 MessageAdapter 按会话显示，新消息先存入会话，列表渲染时由各消息体发出；
 * 可发文字、语音（按住说话）、图片、拍照、位置、文件、名片和图文消息。群聊中输入 @ 或长按头像可提到成员。
 * 长按消息后的多选操作栏为 bottom_more。
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ChatActivity";

	/**
	 * Request codes share the switch in onActivityResult with CameraHelper.RESULT_CODE_FROM_CAMERA
	 * and RESULT_CODE_FROM_ALBUM, so none may equal another.
	 */
	public static final int REQUEST_CODE_MAP = 4;
	public static final int REQUEST_CODE_TEXT = 5;
	public static final int REQUEST_CODE_VOICE = 6;
	public static final int REQUEST_CODE_PICTURE = 7;
	public static final int REQUEST_CODE_LOCATION = 8;
	public static final int REQUEST_CODE_FILE = 10;
	public static final int REQUEST_CODE_VIDEO = 14;
	public static final int REQUEST_CODE_CARD = 16;
	public static final int REQUEST_CODE_HYBIRDTEXT = 17;
	public static final int REQUEST_CODE_DETAIL = 21;
	public static final int REQUEST_CODE_REPLY = 22;
	public static final int REQUEST_CODE_SELECT_FILE = 24;

	/**
	 * FunctionDetailActivity 取消关注应用时的返回码
	 */
	private static final int RESULT_CODE_APP_DISABLED = 299;

	/**
	 * Older messages loaded per scroll to the top; a page shorter than this ends loading.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * 当前打开的聊天界面（退群、删好友时由其它界面关闭）
	 */
	public static ChatActivity activityInstance = null;

	/**
	 * 正在播放的语音消息编号
	 */
	public String playMsgId;

	/**
	 * 多选操作栏（转发、收藏、删除）
	 */
	public View bottom_more;

	private String toChatObjId;
	private String toChatObjName;
	private int chatType;

	private EMConversation conversation;
	private MessageAdapter adapter;

	private ListView listView;
	private View loadmorePB;
	private EditText mEditTextContent;
	private View buttonSetModeKeyboard;
	private View buttonSetModeVoice;
	private View buttonSend;
	private View buttonMore;
	private View buttonPressToSpeak;
	private View barBottom;
	private View btnContainer;
	private View recordingContainer;
	private TextView recordingHint;

	private InputMethodManager manager;
	private VoiceRecorder voiceRecorder;

	/**
	 * isLoading blocks a second load while one runs; haveMoreData becomes false after a short page
	 * and stays so.
	 */
	private boolean isLoading;
	private boolean haveMoreData = true;

	private Handler micImageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// 话筒音量等级（0~13）
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		// Also set in onResume; onDestroy clears it only while it still points here, so a newer
		// chat screen keeps its reference.
		activityInstance = this;
		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window shrinks for the keyboard, so the input bar stays visible above it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		toChatObjId = getIntent().getStringExtra("id");
		// Without a "type" extra the type comes from the prefix of the full id.
		chatType = getIntent().getIntExtra("type", IDUtils.toCommonType(IDUtils.getType(toChatObjId)));
		conversation = EMChatManager.getInstance().getConversation(toChatObjId);
		toChatObjName = getIntent().getStringExtra("name");
		if (TextUtils.isEmpty(toChatObjName)) {
			// An empty "name" extra falls back to the conversation's nickname.
			toChatObjName = conversation.getNickname();
		}
		setBarTitle(toChatObjName);

		initView();
		// setUpView uses the views found by initView, so it must run after it.
		setUpView();

		// Priority 5 lets this screen take the new-message broadcast before lower-priority
		// receivers and abort it for its own conversation.
		registerReceiver(EMChatManager.getInstance().getNewMessageBroadcastAction(), newMessageReceiver, 5);
		registerReceiver("melmeza_chat_chatname_change", chatNameChangeReceiver);
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.list);
		loadmorePB = findViewById(R.id.pb_load_more);
		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
		buttonSetModeKeyboard = findViewById(R.id.btn_set_mode_keyboard);
		buttonSetModeVoice = findViewById(R.id.btn_set_mode_voice);
		buttonSend = findViewById(R.id.btn_send);
		buttonMore = findViewById(R.id.btn_more);
		buttonPressToSpeak = findViewById(R.id.btn_press_to_speak);
		barBottom = findViewById(R.id.bar_bottom);
		btnContainer = findViewById(R.id.ll_btn_container);
		recordingContainer = findViewById(R.id.recording_container);
		recordingHint = (TextView) findViewById(R.id.recording_hint);
		bottom_more = findViewById(R.id.bottom_more);

		buttonSetModeKeyboard.setOnClickListener(this);
		buttonSetModeVoice.setOnClickListener(this);
		buttonSend.setOnClickListener(this);
		buttonMore.setOnClickListener(this);
		findViewById(R.id.btn_picture).setOnClickListener(this);
		findViewById(R.id.btn_take_picture).setOnClickListener(this);
		findViewById(R.id.btn_location).setOnClickListener(this);
		findViewById(R.id.btn_file).setOnClickListener(this);
		findViewById(R.id.btn_card).setOnClickListener(this);
		findViewById(R.id.btn_hybirdtext).setOnClickListener(this);

		voiceRecorder = new VoiceRecorder(micImageHandler);
		buttonPressToSpeak.setOnTouchListener(new PressToSpeakListen());

		mEditTextContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnContainer.setVisibility(View.GONE);
			}
		});
		mEditTextContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Send replaces the more button once there is any text, and the more button comes
				// back when the field is empty.
				if (!TextUtils.isEmpty(s)) {
					buttonMore.setVisibility(View.GONE);
					buttonSend.setVisibility(View.VISIBLE);
				} else {
					buttonMore.setVisibility(View.VISIBLE);
					buttonSend.setVisibility(View.GONE);
				}
				// 群聊中输入 @ 时选择要提到的成员
				if (chatType == CommTypeUtils.GROUP && count == 1 && s.charAt(start) == '@') {
					// count == 1 limits this to one typed character, so pasted text containing @
					// or a deletion does not open the picker.
					Intent intent = new Intent(ChatActivity.this, ReplyChatActivity.class);
					// The picker receives the group id without its prefix.
					intent.putExtra("groupId", IDUtils.getId(toChatObjId));
					startActivityForResult(intent, REQUEST_CODE_REPLY);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void setUpView() {
		if (chatType == CommTypeUtils.USER) {
			setBarRightDrawable(R.drawable.people, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ChatActivity.this, UserChatDetilActivity.class);
					intent.putExtra("userId", IDUtils.getId(toChatObjId));
					startActivityForResult(intent, REQUEST_CODE_DETAIL);
				}
			});
		} else if (chatType == CommTypeUtils.GROUP) {
			setBarRightDrawable(R.drawable.group_icons, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ChatActivity.this, GroupDetailsActivity.class);
					intent.putExtra("groupId", IDUtils.getId(toChatObjId));
					intent.putExtra("to_up", true);
					startActivityForResult(intent, REQUEST_CODE_DETAIL);
				}
			});
		} else if (chatType == CommTypeUtils.APP) {
			setBarRightDrawable(R.drawable.information, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ChatActivity.this, FunctionDetailActivity.class);
					// Unlike the user and group detail screens, the app detail screen receives the
					// full id.
					intent.putExtra("_PK_", toChatObjId);
					startActivityForResult(intent, REQUEST_CODE_DETAIL);
				}
			});
			// 应用可设置为不接收输入
			EMAppDef app = AppDefMgr.instance().getAppInCache(IDUtils.getId(toChatObjId));
			// An app that is not in the cache keeps the input bar.
			if (app != null && app.hideChatInput()) {
				barBottom.setVisibility(View.GONE);
			}
		}

		adapter = new MessageAdapter(this, toChatObjId);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new ListScrollListener());
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboardAndOther();
				// Returning false lets the list still scroll and take clicks.
				return false;
			}
		});
		int count = listView.getCount();
		// The count check keeps setSelection from getting -1 on an empty conversation.
		if (count > 0) {
			listView.setSelection(count - 1);
		}
		conversation.resetUnreadMsgCount();
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityInstance = this;
		// 详情页可能清空了记录
		adapter.refresh();
		conversation.resetUnreadMsgCount();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 离开时停止播放语音、放弃录音
		if (VoicePlayClickListener.isPlaying && VoicePlayClickListener.currentPlayListener != null) {
			VoicePlayClickListener.currentPlayListener.stopPlayVoice();
		}
		if (recordingContainer.getVisibility() == View.VISIBLE) {
			recordingContainer.setVisibility(View.INVISIBLE);
			voiceRecorder.discardRecording();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the reference only if no newer chat screen has replaced it.
		if (activityInstance == this) {
			activityInstance = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves multi-select, then closes the attachment panel, and only then leaves
		// the screen.
		if (adapter.getIsMoreOperate()) {
			adapter.setIsMoreOperate(false);
		} else if (btnContainer.getVisibility() == View.VISIBLE) {
			btnContainer.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_send) {
			sendText(mEditTextContent.getText().toString());
		} else if (id == R.id.btn_set_mode_voice) {
			setModeVoice();
		} else if (id == R.id.btn_set_mode_keyboard) {
			setModeKeyboard();
		} else if (id == R.id.btn_more) {
			toggleMore();
		} else if (id == R.id.btn_picture) {
			CameraHelper.openAlbum(this);
		} else if (id == R.id.btn_take_picture) {
			if (!CommonUtils.isExitsSdcard()) {
				showShortMsg(getString(R.string.sd_card_does_not_exist));
				return;
			}
			CameraHelper.openCamera(this);
		} else if (id == R.id.btn_location) {
			startActivityForResult(new Intent(this, GaoDeMapActivity.class), REQUEST_CODE_MAP);
		} else if (id == R.id.btn_file) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			// Any MIME type; CATEGORY_OPENABLE asks only for items whose content can be opened as
			// a stream.
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
		} else if (id == R.id.btn_card) {
			startActivityForResult(new Intent(this, ContactCardActivity.class), REQUEST_CODE_CARD);
		} else if (id == R.id.btn_hybirdtext) {
			startActivityForResult(new Intent(this, HybirdtextSendActivity.class), REQUEST_CODE_HYBIRDTEXT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reply and detail results use their own result codes, so they are handled before the
		// RESULT_OK check.
		if (requestCode == REQUEST_CODE_REPLY) {
			// 选中的成员名接在刚输入的 @ 后面
			if (resultCode == ReplyChatActivity.res_code && data != null) {
				String userName = data.getStringExtra(ReplyChatActivity.USER_NAME);
				if (!TextUtils.isEmpty(userName)) {
					insertAtCursor(userName + " ");
				}
			}
			return;
		}
		if (requestCode == REQUEST_CODE_DETAIL) {
			// Only a detail screen that returns 299 closes the chat; any other result is ignored.
			if (resultCode == RESULT_CODE_APP_DISABLED) {
				finish();
			}
			return;
		}
		if (resultCode != RESULT_OK) {
			return;
		}
		// Any successful attachment result closes the attachment panel.
		btnContainer.setVisibility(View.GONE);
		switch (requestCode) {
			case CameraHelper.RESULT_CODE_FROM_CAMERA:
				sendPicture(CameraHelper.getCameraFilePath());
				break;
			case CameraHelper.RESULT_CODE_FROM_ALBUM:
				if (data != null) {
					sendPicture(CameraHelper.getAlbumFilePath(this, data));
				}
				break;
			case REQUEST_CODE_MAP:
				// Missing coordinates read as 0; an empty address counts as failure and nothing is
				// sent.
				double latitude = data.getDoubleExtra(GaoDeMapActivity.KEY_LATITUDE, 0);
				double longitude = data.getDoubleExtra(GaoDeMapActivity.KEY_LONGITUDE, 0);
				String address = data.getStringExtra(GaoDeMapActivity.KEY_ADDRESS);
				if (TextUtils.isEmpty(address)) {
					showShortMsg(getString(R.string.unable_to_get_loaction));
				} else {
					sendLocation(latitude, longitude, address);
				}
				break;
			case REQUEST_CODE_SELECT_FILE:
				if (data != null && data.getData() != null) {
					sendFile(data.getData());
				}
				break;
			case REQUEST_CODE_CARD:
				if (data != null && !TextUtils.isEmpty(data.getStringExtra("message"))) {
					sendMessage(new CardMsgBody(data.getStringExtra("message")));
				}
				break;
			case REQUEST_CODE_HYBIRDTEXT:
				if (data != null && !TextUtils.isEmpty(data.getStringExtra("message"))) {
					sendMessage(new HybirdTextMsgBody(data.getStringExtra("message")));
				}
				break;
			case REQUEST_CODE_TEXT:
			case REQUEST_CODE_VOICE:
			case REQUEST_CODE_PICTURE:
			case REQUEST_CODE_LOCATION:
			case REQUEST_CODE_FILE:
			case REQUEST_CODE_VIDEO:
				// 确认重发：消息回到待发送状态，列表重新渲染时由消息体发出
				resendMessage(data == null ? -1 : data.getIntExtra("position", -1));
				break;
			default:
				break;
		}
	}

	/**
	 * 发送文本消息
	 */
	private void sendText(String content) {
		// Text of only spaces is neither sent nor cleared; other text is sent as typed, spaces
		// included.
		if (content.trim().length() > 0) {
			sendMessage(new TextMessageBody(content));
			mEditTextContent.setText("");
		}
	}

	private void sendPicture(String filePath) {
		if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
			showShortMsg(getString(R.string.cant_find_pictures));
			return;
		}
		sendMessage(new ImageMessageBody(new File(filePath)));
	}

	private void sendVoice(String filePath, int length) {
		// Unlike the other senders, a missing voice file fails without a message.
		if (filePath == null || !new File(filePath).exists()) {
			return;
		}
		sendMessage(new VoiceMessageBody(new File(filePath), length));
	}

	private void sendLocation(double latitude, double longitude, String address) {
		sendMessage(new LocationMessageBody(address, latitude, longitude));
	}

	/**
	 * 发送选中的文件：content:// 地址按媒体库的 _data 列找到文件路径
	 */
	private void sendFile(Uri uri) {
		String filePath = null;
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = null;
			try {
				// Only providers that expose a _data column yield a path; any other URI ends in
				// the "file does not exist" message.
				cursor = getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					filePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
				}
			} catch (Exception e) {
				EMLog.e(TAG, e.getMessage(), e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			filePath = uri.getPath();
		}
		if (filePath == null || !new File(filePath).exists()) {
			showShortMsg(getString(R.string.File_does_not_exist));
			return;
		}
		// Empty files are rejected before a message is created.
		if (new File(filePath).length() == 0) {
			showShortMsg(getString(R.string.File_is_empty));
			return;
		}
		sendMessage(new NormalFileMessageBody(new File(filePath)));
	}

	/**
	 * 新消息存入当前会话后刷新列表；消息体渲染时发现状态为 CREATE 就发出
	 */
	private void sendMessage(MessageBody body) {
		EMMessage message = EMMessage.createSendMessage();
		message.addBody(body);
		message.setTo(toChatObjId);
		message.setConversationChatter(toChatObjId);
		// The message is only stored here; it is sent when its body is rendered in the list.
		EMChatManager.getInstance().saveMessage(message, false);
		adapter.refresh();
		// Scrolls to the new message at the bottom.
		listView.setSelection(listView.getCount() - 1);
	}

	private void resendMessage(int position) {
		// position indexes the conversation's loaded messages; -1 or a stale index does nothing.
		if (position < 0 || position >= conversation.getMsgCount()) {
			return;
		}
		EMMessage msg = conversation.getMessage(position);
		// Back to CREATE, so the next render sends it again.
		msg.status = EMMessage.Status.CREATE;
		adapter.refresh();
		listView.setSelection(position);
	}

	private void setModeVoice() {
		hideKeyboard();
		mEditTextContent.setVisibility(View.GONE);
		btnContainer.setVisibility(View.GONE);
		buttonSetModeVoice.setVisibility(View.GONE);
		buttonSetModeKeyboard.setVisibility(View.VISIBLE);
		buttonSend.setVisibility(View.GONE);
		buttonMore.setVisibility(View.VISIBLE);
		buttonPressToSpeak.setVisibility(View.VISIBLE);
	}

	private void setModeKeyboard() {
		mEditTextContent.setVisibility(View.VISIBLE);
		btnContainer.setVisibility(View.GONE);
		buttonSetModeKeyboard.setVisibility(View.GONE);
		buttonSetModeVoice.setVisibility(View.VISIBLE);
		buttonPressToSpeak.setVisibility(View.GONE);
		mEditTextContent.requestFocus();
		if (TextUtils.isEmpty(mEditTextContent.getText())) {
			buttonMore.setVisibility(View.VISIBLE);
			buttonSend.setVisibility(View.GONE);
		} else {
			buttonMore.setVisibility(View.GONE);
			buttonSend.setVisibility(View.VISIBLE);
		}
	}

	private void toggleMore() {
		if (btnContainer.getVisibility() == View.GONE) {
			hideKeyboard();
			btnContainer.setVisibility(View.VISIBLE);
		} else {
			btnContainer.setVisibility(View.GONE);
		}
	}

	private void hideKeyboard() {
		if (getCurrentFocus() != null) {
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 收起软键盘和附件面板
	 */
	public void hideKeyboardAndOther() {
		hideKeyboard();
		btnContainer.setVisibility(View.GONE);
	}

	/**
	 * 删除消息后刷新列表，停在原来的位置附近
	 */
	public void refresh(int position) {
		adapter.refresh();
		int count = adapter.getCount();
		if (count > 0) {
			// Selects the row above the deleted one, within the list: deleting row 5 of 10 selects
			// 4, row 0 selects 0, and a row past the end selects the last row.
			listView.setSelection(Math.min(Math.max(position - 1, 0), count - 1));
		}
	}

	/**
	 * 群聊中长按头像：在输入框中 @ 此人
	 */
	public void replyLongClick(String code) {
		if (chatType != CommTypeUtils.GROUP) {
			return;
		}
		// code is a bare user code; the user prefix is added to look up the nickname.
		String name = EMMessageUtils.getNickname(IDUtils.getFullId(code, IDUtils.IDType.TYPE_USER));
		// Switches to the keyboard first so the inserted text is visible.
		setModeKeyboard();
		insertAtCursor("@" + name + " ");
	}

	private void insertAtCursor(String text) {
		// getSelectionStart() is -1 when there is no cursor, which inserts at the start.
		int index = Math.max(mEditTextContent.getSelectionStart(), 0);
		mEditTextContent.getText().insert(index, text);
	}

	public MessageAdapter getAdapter() {
		return adapter;
	}

	public String getToChatObjId() {
		return toChatObjId;
	}

	public String getToChatObjName() {
		return toChatObjName;
	}

	/**
	 * 按住说话：上滑松开取消，松开发送
	 */
	class PressToSpeakListen implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Returning false on ACTION_DOWN means this gesture sends no further events
					// here.
					if (!CommonUtils.isExitsSdcard()) {
						showShortMsg(getString(R.string.Send_voice_need_sdcard_support));
						return false;
					}
					try {
						v.setPressed(true);
						// Any playing voice message stops before recording starts.
						if (VoicePlayClickListener.isPlaying && VoicePlayClickListener.currentPlayListener != null) {
							VoicePlayClickListener.currentPlayListener.stopPlayVoice();
						}
						recordingContainer.setVisibility(View.VISIBLE);
						recordingHint.setText(getString(R.string.move_up_to_cancel));
						recordingHint.setBackgroundColor(Color.TRANSPARENT);
						voiceRecorder.startRecording(null, toChatObjId, getApplicationContext());
					} catch (Exception e) {
						EMLog.e(TAG, e.getMessage(), e);
						v.setPressed(false);
						voiceRecorder.discardRecording();
						recordingContainer.setVisibility(View.INVISIBLE);
						showShortMsg(getString(R.string.recoding_fail));
						return false;
					}
					return true;
				case MotionEvent.ACTION_MOVE:
					// Y is relative to the button, so below 0 means the finger is above its top
					// edge.
					if (event.getY() < 0) {
						recordingHint.setText(getString(R.string.release_to_cancel));
						recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
					} else {
						recordingHint.setText(getString(R.string.move_up_to_cancel));
						recordingHint.setBackgroundColor(Color.TRANSPARENT);
					}
					return true;
				case MotionEvent.ACTION_UP:
					v.setPressed(false);
					recordingContainer.setVisibility(View.INVISIBLE);
					if (event.getY() < 0) {
						voiceRecorder.discardRecording();
					} else {
						try {
							// A positive length is sent, INVALID_FILE means no recording
							// permission, and anything else counts as too short.
							int length = voiceRecorder.stopRecoding();
							if (length > 0) {
								sendVoice(voiceRecorder.getVoiceFilePath(), length);
							} else if (length == VoiceRecorder.INVALID_FILE) {
								showShortMsg(getString(R.string.Recording_without_permission));
							} else {
								showShortMsg(getString(R.string.The_recording_time_is_too_short));
							}
						} catch (Exception e) {
							EMLog.e(TAG, e.getMessage(), e);
							showShortMsg(getString(R.string.send_failure_please));
						}
					}
					return true;
				default:
					// Any other action, such as a cancelled gesture, drops the recording without
					// sending.
					recordingContainer.setVisibility(View.INVISIBLE);
					voiceRecorder.discardRecording();
					return false;
			}
		}
	}

	/**
	 * 滚到顶部时从数据库加载更早的消息
	 */
	private class ListScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads only when scrolling stops at the top, no load is running, more data may exist,
			// and the conversation is not empty.
			if (scrollState != SCROLL_STATE_IDLE || view.getFirstVisiblePosition() != 0 || isLoading
					|| !haveMoreData || conversation.getMsgCount() == 0) {
				return;
			}
			isLoading = true;
			loadmorePB.setVisibility(View.VISIBLE);
			try {
				// The oldest loaded message is the anchor for the next older page.
				String firstMsgId = conversation.getAllMessages().get(0).getMsgId();
				List<EMMessage> messages = conversation.loadMoreMsgFromDB(firstMsgId, PAGE_SIZE);
				if (messages.size() > 0) {
					adapter.refresh();
					// New messages are added above, so index size-1 is the last new row, just
					// above the old first row: with 20 loaded, row 19 is selected and the view
					// stays where it was.
					listView.setSelection(messages.size() - 1);
				}
				// Fewer than 20 rows means the oldest message has been reached.
				if (messages.size() < PAGE_SIZE) {
					haveMoreData = false;
				}
			} catch (Exception e) {
				EMLog.e(TAG, e.getMessage(), e);
			}
			loadmorePB.setVisibility(View.GONE);
			isLoading = false;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}

	/**
	 * 新消息：属于当前会话时刷新列表并清未读
	 */
	private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String from = intent.getStringExtra("from");
			// "from" is compared with the full id; messages for other conversations pass on to
			// lower-priority receivers.
			if (toChatObjId.equals(from)) {
				adapter.refresh();
				listView.setSelection(listView.getCount() - 1);
				conversation.resetUnreadMsgCount();
				// 当前会话的消息不再通知
				abortBroadcast();
			}
		}
	};

	/**
	 * 群或应用改名
	 */
	private BroadcastReceiver chatNameChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Matched against the full id, so only this screen's group or app changes the title.
			if (toChatObjId.equals(intent.getStringExtra("fullId"))) {
				toChatObjName = intent.getStringExtra("newName");
				setBarTitle(toChatObjName);
			}
		}
	};
}
