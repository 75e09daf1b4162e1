/*
 * Shows a form for creating or editing one calendar entry and sends it through ShortConnection's
 * CC_COMM_CAL uploadCal action. onCreate wires the views and fills both times with the current
 * minute. When a "calendar" map arrives in the intent, it fills the form from that map and
 * switches saving to edit mode. Time pickers report back through a broadcast that dateReceiver
 * handles, while content, reminder and related people come back through onActivityResult. The save
 * button checks the content and the time order, then upload() rewrites the received map or save()
 * builds a new record, and up() sends either one and finishes with RESULT_OK on success.
 */
package com.melmeza.echat.icbc.chatui.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.activity.UserSelectorActivity;
import com.melmeza.echat.icbc.chatui.user.RemindChooseActivity;
import com.melmeza.echat.icbc.chatui.webview.DateTimeDialogPlugin;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.UserLoginInfo;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.Lang;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class CalendarDetailsActivity extends BaseActivity {
	private RelativeLayout start_time, remind_layout, calendar_content;
	private TextView start_time_text, end_time_text, calendar_content_text;
	private ImageView open_all_day, close_all_day;
	private ImageView is_tell_yes, is_tell_no;
	private TextView priorityOne, prioritytwo, prioritythree, priorityfour;
	private RelativeLayout Relevant_personnel;
	private TextView persons_text, remind_text, title;
	private Drawable white, red;
	/**
	 * ids and names hold the selected related people as parallel lists; the user selector result
	 * replaces both, and ids is also filled from DONE_USERS when editing.
	 */
	private ArrayList<String> ids = new ArrayList<String>();
	private ArrayList<String> names = new ArrayList<String>();
	/**
	 * Holds the label text of the highlighted priority button; it stays empty until a button is
	 * clicked or an edited entry is loaded, and get_emergency maps it to the stored number.
	 */
	private String priority_text = "";// 优先级
	/**
	 * "1" means all-day and "2" means timed; the default "2" matches the minute-precision times
	 * set in onCreate.
	 */
	private String FULL_DAY = "2";// 是否全天

	/**
	 * The entry passed in for editing; non-null makes the save button call upload() instead of
	 * save(), and upload() builds its request on it so keys not shown on the form travel with it.
	 */
	private Serializable map;
	private UserLoginInfo currUser;
	private RelativeLayout end_time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_calendar_details);
		currUser = EMSessionManager.getLoginInfo();
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.create_calendar));

		// save here is the OnClickListener field further down, not the save() method.
		setBarRightText(R.string.save, save);

		white = getResources().getDrawable(R.color.white);
		red = getResources().getDrawable(R.color.btn_logout_pressed);
		priorityOne = (TextView) findViewById(R.id.priorityOne);
		prioritytwo = (TextView) findViewById(R.id.prioritytwo);
		prioritythree = (TextView) findViewById(R.id.prioritythree);
		priorityfour = (TextView) findViewById(R.id.priorityfour);

		// The first button starts highlighted while priority_text stays empty, and get_emergency
		// turns empty text into 0, the same code filling() maps to this button.
		priorityOne.setBackgroundDrawable(red);
		priorityOne.setTextColor(getResources().getColor(R.color.white));
		priorityOne.setOnClickListener(listener);
		prioritytwo.setOnClickListener(listener);
		prioritythree.setOnClickListener(listener);
		priorityfour.setOnClickListener(listener);

		open_all_day = (ImageView) findViewById(R.id.open_all_day);
		close_all_day = (ImageView) findViewById(R.id.close_all_day);
		open_all_day.setOnClickListener(clickListener);
		close_all_day.setOnClickListener(clickListener);
		is_tell_yes = (ImageView) findViewById(R.id.open_tell);
		is_tell_no = (ImageView) findViewById(R.id.close_tell);
		is_tell_yes.setOnClickListener(tellClickListener);
		is_tell_no.setOnClickListener(tellClickListener);

		start_time = (RelativeLayout) findViewById(R.id.start_time_layout);
		start_time.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bean bean = new Bean();
				// A text of exactly ten characters, as the all-day form yyyy-MM-dd produces, opens
				// a date-only picker; the sixteen-character yyyy-MM-dd HH:mm form opens date and
				// time.
				if (start_time_text.getText().toString().length() == "yyyy-MM-dd".length()) {
					bean.put("dateMode", "DATE");
				} else {
					bean.put("dateMode", "DATETIMEHM");
				}
				bean.put("initDate", start_time_text.getText().toString());
				// whattime comes back in the broadcast so dateReceiver knows which field to
				// update.
				bean.put("whattime", "start");
				DateTimeDialogPlugin.instance().showTimeDialog(CalendarDetailsActivity.this, bean, null);

			}
		});

		end_time = (RelativeLayout) findViewById(R.id.end_time);
		end_time.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bean bean = new Bean();
				if (end_time_text.getText().toString().length() == "yyyy-MM-dd".length()) {
					bean.put("dateMode", "DATE");
				} else {
					bean.put("dateMode", "DATETIMEHM");
				}
				bean.put("initDate", end_time_text.getText().toString());
				bean.put("whattime", "end");
				Date startDate = DateUtils.stringToDate(start_time_text.getText().toString());
				Date endDate = DateUtils.stringToDate(end_time_text.getText().toString());
				// When the end is not after the start, the picker opens at the start time instead,
				// and minDate keeps the picker from offering an end before the start.
				if (!startDate.before(endDate)) {
					bean.put("initDate", start_time_text.getText().toString());
				}
				bean.put("minDate", start_time_text.getText().toString());
				DateTimeDialogPlugin.instance().showTimeDialog(CalendarDetailsActivity.this, bean, null);
			}
		});

		// These lookups run after the listeners above are set, which works because the listeners
		// only read the fields when clicked.
		start_time_text = (TextView) findViewById(R.id.start_time_text);
		end_time_text = (TextView) findViewById(R.id.end_time_text);

		// Both times start at the current minute, so a new entry begins in timed mode with equal
		// start and end, which the save check accepts.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date curDate = new Date(System.currentTimeMillis());
		String dateStr = formatter.format(curDate);

		start_time_text.setText(dateStr);
		end_time_text.setText(dateStr);

		IntentFilter newFriendsFilter = new IntentFilter();
		newFriendsFilter.addAction(DateTimeDialogPlugin.action);
		// Registered here and unregistered in finish() or onDestroy(); the receiver must exist before any date
		// dialog can report back.
		registerReceiver(dateReceiver, newFriendsFilter);

		remind_layout = (RelativeLayout) findViewById(R.id.remind_layout);
		remind_layout.setOnClickListener(remindListener);

		calendar_content = (RelativeLayout) findViewById(R.id.calendar_content);
		calendar_content.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CalendarDetailsActivity.this, CalendarContentActivity.class);
				intent.putExtra("content", calendar_content_text.getText().toString());
				// edit is the request code onActivityResult matches to put the returned text back
				// into the content field.
				startActivityForResult(intent, edit);
			}
		});
		calendar_content_text = (TextView) findViewById(R.id.calendar_content_text);

		Relevant_personnel = (RelativeLayout) findViewById(R.id.Relevant_personnel);
		Relevant_personnel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent aintent = new Intent(CalendarDetailsActivity.this, UserSelectorActivity.class);
				aintent.putExtra("DISPLAY_TYPE", 3);
				aintent.putExtra("title", "选择相关人员");
				aintent.putExtra("isShowNewOrg", true);
				// The already selected ids go in comma-joined so the selector can start with them;
				// request code 12 is matched in onActivityResult.
				aintent.putExtra("selectIds", Lang.listJoin(ids, ","));
				Log.i("ids", "" + ids.toString());
				aintent.putExtra("invite", 2);
				startActivityForResult(aintent, 12);
			}
		});
		persons_text = (TextView) findViewById(R.id.persons_text);
		remind_text = (TextView) findViewById(R.id.remind_text);

		// 获取传过来的参数，填充页面
		map = getIntent().getSerializableExtra("calendar");
		// Only entries opened for editing carry this extra; a null keeps the blank form set up
		// above.
		if (map != null) {
			Bean bean = new Bean((HashMap) map);
			filling(bean);
		}

	}

	// 用传入的日程数据填充页面
	private void filling(Bean bean) {
		calendar_content_text.setText(bean.getStr("CAL_TITLE"));
		start_time_text.setText(bean.getStr("CAL_START_TIME"));
		end_time_text.setText(bean.getStr("CAL_END_TIME"));

		// CAL_REMIND is parsed as a number and turned back into its label; a number with no label
		// shows the choose_one label.
		remind_text.setText(getRemindTimeStr(Integer.parseInt(bean.getStr("CAL_REMIND"))));

		if (bean.getStr("NOTICE_FLAG").equals("1")) {
			is_tell_yes.setVisibility(View.VISIBLE);
			is_tell_no.setVisibility(View.INVISIBLE);
		} else {
			is_tell_yes.setVisibility(View.INVISIBLE);
			is_tell_no.setVisibility(View.VISIBLE);
		}

		String names = bean.getStr("DONE_USERS_NAME");
		persons_text.setText(names);
		String idsstr = bean.getStr("DONE_USERS");
		// The stored id string is split on commas and appended to ids; names is not filled here,
		// so upload() only overwrites DONE_USERS_NAME once the selector has returned names.
		Collections.addAll(ids, idsstr.split(","));

		String youxianji = bean.getStr("CAL_EMERGENCY");

		// 默认状态
		priorityOne.setBackgroundDrawable(white);
		priorityOne.setTextColor(getResources().getColor(R.color.black_deep));
		prioritytwo.setBackgroundDrawable(white);
		prioritytwo.setTextColor(getResources().getColor(R.color.black_deep));
		prioritythree.setBackgroundDrawable(white);
		prioritythree.setTextColor(getResources().getColor(R.color.black_deep));
		priorityfour.setBackgroundDrawable(white);
		priorityfour.setTextColor(getResources().getColor(R.color.black_deep));

		// Codes 0, 10, 11 and 12 select the four buttons in order; any other value leaves all four
		// white and priority_text as it was.
		if ("0".equals(youxianji)) {
			changeRed(priorityOne);
		} else if ("10".equals(youxianji)) {
			changeRed(prioritytwo);
		} else if ("11".equals(youxianji)) {
			changeRed(prioritythree);
		} else if ("12".equals(youxianji)) {
			changeRed(priorityfour);
		}

		FULL_DAY = bean.getStr("FULL_DAY");
		// The all-day icons follow the stored flag, but the time texts are shown exactly as
		// stored, without the all_day() reformatting.
		if (FULL_DAY.equals("1")) {
			open_all_day.setVisibility(View.VISIBLE);
			close_all_day.setVisibility(View.INVISIBLE);

		} else {
			open_all_day.setVisibility(View.INVISIBLE);
			close_all_day.setVisibility(View.VISIBLE);
		}
	}

	// 设置优先级状态
	private void changeRed(View v) {
		// Also records the button's label so get_emergency can map it back when saving.
		v.setBackgroundDrawable(red);
		((TextView) v).setTextColor(getResources().getColor(R.color.white));
		priority_text = ((TextView) v).getText().toString();
	}

	// 填充参数，上传
	private void upload() {
		Bean dataBean = new Bean((HashMap) map);
		dataBean.set("CAL_TITLE", calendar_content_text.getText().toString());
		dataBean.set("CAL_START_TIME", start_time_text.getText().toString());
		dataBean.set("CAL_END_TIME", end_time_text.getText().toString());
		dataBean.set("CAL_REMIND", getRemindTime());
		dataBean.set("CAL_REMIND__NAME", remind_text.getText().toString());
		// The notify choice is read from which icon is visible: 1 for yes, 2 for no.
		if (is_tell_yes.getVisibility() == View.VISIBLE) {
			dataBean.set("NOTICE_FLAG", 1);
		} else {
			dataBean.set("NOTICE_FLAG", 2);
		}
		dataBean.set("FULL_DAY", FULL_DAY);
		dataBean.set("DONE_USERS", Lang.listJoin(ids, ","));
		// An empty names list means the selector was not used, so the name string from the
		// received entry is kept.
		if (names.size() > 0) {
			dataBean.set("DONE_USERS_NAME", Lang.listJoin(names, ","));
		}
		dataBean.set("CAL_EMERGENCY", get_emergency());

		Bean requestBean = new Bean();
		requestBean.put("calendar", dataBean);
		up(requestBean);
	}

	// 获取优先级的值
	private int get_emergency() {
		// The low, medium and high labels map to 10, 11 and 12, the codes filling() reads back;
		// any other text, including the empty default, gives 0.
		return priority_text.equals("低") ? 10 : priority_text.equals("中") ? 11
				: priority_text.equals("高") ? 12 : 0;
	}

	// 获取提醒时间的数字
	private int getRemindTime() {
		String remindText = remind_text.getText().toString();
		int i = 0;
		// Matches the label against the string resources in order; choose_one and any unrecognised
		// text both give 0, while for example the choose_five label gives 60.
		if (!remindText.equals(getString(R.string.choose_one))) {
			if (remindText.equals(getString(R.string.choose_two))) {
				i = 5;
			} else if (remindText.equals(getString(R.string.choose_three))) {
				i = 10;
			} else if (remindText.equals(getString(R.string.choose_four))) {
				i = 30;
			} else if (remindText.equals(getString(R.string.choose_five))) {
				i = 60;
			} else if (remindText.equals(getString(R.string.choose_six))) {
				i = 180;
			}  else if (remindText.equals(getString(R.string.choose_serven))) {
				i = 1440;
			} else if (remindText.equals(getString(R.string.choose_eight))) {
				i = 2880;
			} else if (remindText.equals(getString(R.string.choose_nine))) {
				i = 4320;
			}
		}

		return i;
	}

	/**
	 * Inverse of getRemindTime: 60 gives the choose_five label, and 0 or any unlisted number gives
	 * the choose_one label.
	 */
	private String getRemindTimeStr(int i) {
		String str = "";

		switch (i) {
		case 0:
			str = getString(R.string.choose_one);
			break;
		case 5:
			str = getString(R.string.choose_two);
			break;
		case 10:
			str = getString(R.string.choose_three);
			break;
		case 30:
			str = getString(R.string.choose_four);
			break;
		case 60:
			str = getString(R.string.choose_five);
			break;
		case 180:
			str = getString(R.string.choose_six);
			break;
		case 1440:
			str = getString(R.string.choose_serven);
			break;
		case 2880:
			str = getString(R.string.choose_eight);
			break;
		case 4320:
			str = getString(R.string.choose_nine);
			break;

		default:
			str = getString(R.string.choose_one);
			break;
		}

		return str;
	}

	// 保存事件的参数
	private void save() {
		Bean bean = new Bean();
		Bean dataBean = new Bean();

		// The current milliseconds make each new id distinct per save; CAL_ID and _PK_ get the
		// same value built from the user code and this string, while clientId leaves out the user
		// code.
		String haomiao = "" + System.currentTimeMillis();
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

		dataBean.set("AUDIO_NUMBER", 0);
		dataBean.set("CAL_EMERGENCY", get_emergency());
		dataBean.set("CAL_EMERGENCY__NAME", priority_text);
		dataBean.set("CAL_END_TIME", end_time_text.getText().toString());
		dataBean.set("CAL_ID", "CAL_" + currUser.getCode() + "_" + haomiao);
		dataBean.set("CAL_REMIND", getRemindTime());
		dataBean.set("CAL_REMIND__NAME", remind_text.getText().toString());
		dataBean.set("CAL_START_TIME", start_time_text.getText().toString());
		dataBean.set("CAL_STATE", 0);
		dataBean.set("CAL_TITLE", calendar_content_text.getText().toString());
		dataBean.set("DEVICE_ID", tm.getDeviceId());
		dataBean.set("date", "");
		dataBean.set("DONE_USERS", Lang.listJoin(ids, ","));
		dataBean.set("DONE_USERS_NAME", Lang.listJoin(names, ","));
		dataBean.set("FULL_DAY", FULL_DAY);
		dataBean.set("IMG_NUMBER", 0);
		if (is_tell_yes.getVisibility() == View.VISIBLE) {
			dataBean.set("NOTICE_FLAG", 1);
		} else {
			dataBean.set("NOTICE_FLAG", 2);
		}
		// The two device time fields carry only the date part.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

		dataBean.set("S_ATIME_DEVICE", format.format(new Date()));
		dataBean.set("S_FLAG", 1);
		dataBean.set("S_MTIME_DEVICE", format.format(new Date()));
		dataBean.set("S_USER", currUser.getCode());
		dataBean.set("_PK_", "CAL_" + currUser.getCode() + "_" + haomiao);
		dataBean.set("clientId", "CAL_" + haomiao);

		bean.put("calendar", dataBean);
		up(bean);
	}

	// 上传事件的数据
	private void up(Bean bean) {

		// The dialog stays up until one of the handler callbacks cancels it.
		showLoadingDlg("正在保存");

		ShortConnection.doAct("CC_COMM_CAL", "uploadCal", bean, new ShortConnHandler() {

			@Override
			public void onError(OutBean outBean) {
				cancelLoadingDlg();
				showShortMsg("" + outBean);
			}

			@Override
			public void onSuccess(OutBean outBean) {
				// The success path posts its UI work to the main thread before closing the dialog
				// and finishing.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						cancelLoadingDlg();
						// RESULT_OK tells the caller the list needs reloading.
						setResult(RESULT_OK);
						finish();
					}
				});

			}

		});

	}

	// 保存日历
	OnClickListener save = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Content that is blank after trimming is rejected before any time is parsed.
			if (calendar_content_text.getText().toString().trim().equals("")) {
				showShortMsg("日程内容不能为空");
			} else {
				String starttime = start_time_text.getText().toString();
				String endtime = end_time_text.getText().toString();
				Date start = DateUtils.stringToDate(starttime);
				Date end = DateUtils.stringToDate(endtime);
				// Equal start and end pass; only an end strictly before the start is refused.
				if (end.before(start)) {
					showShortMsg("结束时间不能大于开始时间");
				} else {
					if (map != null) {
						upload();
					} else {
						save();
					}
				}
			}
		}
	};

	// 提醒时间
	OnClickListener remindListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(CalendarDetailsActivity.this, RemindChooseActivity.class);
			intent.putExtra("result", remind_text.getText().toString());
			startActivityForResult(intent, choose);
		}
	};

	BroadcastReceiver dateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only start and end are handled; any other whattime value is ignored.
			String whatTime = intent.getStringExtra("whattime");
			if (whatTime.equals("start")) {
				start_time_text.setText(intent.getStringExtra("time"));
			} else if (whatTime.equals("end")) {
				end_time_text.setText(intent.getStringExtra("time"));
			}
		}
	};

	// 是否提醒别人的点击事件
	View.OnClickListener tellClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each icon hides itself and shows the other, so a click flips the notify choice.
			if (v.getId() == is_tell_yes.getId()) {
				is_tell_yes.setVisibility(View.INVISIBLE);
				is_tell_no.setVisibility(View.VISIBLE);
			} else {
				is_tell_yes.setVisibility(View.VISIBLE);
				is_tell_no.setVisibility(View.INVISIBLE);
			}
		}
	};

	// 是否全天的点击事件
	View.OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// FULL_DAY is updated before all_day() runs, because all_day() picks the target format
			// from it.
			if (v.getId() == open_all_day.getId()) {
				open_all_day.setVisibility(View.INVISIBLE);
				close_all_day.setVisibility(View.VISIBLE);
				FULL_DAY = "2";

			} else { // 全天
				open_all_day.setVisibility(View.VISIBLE);
				close_all_day.setVisibility(View.INVISIBLE);
				FULL_DAY = "1";
			}

			all_day();
		}
	};

	// 更改是否全天时的时间显示
	private void all_day() {
		// Turning all-day on reformats both times to the date only, dropping hours and minutes;
		// turning it off reformats them with hours and minutes. If either text fails to parse in
		// the expected format, neither field changes, since both setText calls come after all
		// parsing.
		if (FULL_DAY.equals("1")) {// 全天

			try {
				Date start = DateUtils.StringToDate(start_time_text.getText()
						.toString(), "yyyy-MM-dd HH:mm");
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
				String tostart = dateFormat.format(start);// 新时间

				Date end = DateUtils.StringToDate(end_time_text.getText()
						.toString(), "yyyy-MM-dd HH:mm");
				String toend = dateFormat.format(end);// 新时间

				start_time_text.setText(tostart);
				end_time_text.setText(toend);

			} catch (Exception exception) {

			}

		} else {

			try {
				Date start = DateUtils.StringToDate(start_time_text.getText()
						.toString(), "yyyy-MM-dd");
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				String tostart = dateFormat.format(start);// 新时间

				Date end = DateUtils.StringToDate(
						end_time_text.getText().toString(), "yyyy-MM-dd");
				String toend = dateFormat.format(end);// 新时间

				start_time_text.setText(tostart);
				end_time_text.setText(toend);
			} catch (Exception exception) {

			}

		}
	}

	// 点击事件优先级
	View.OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clears all four buttons, then highlights the clicked one and stores its label as the
			// chosen priority.
			priorityOne.setBackgroundDrawable(white);
			priorityOne.setTextColor(getResources().getColor(R.color.black_deep));
			prioritytwo.setBackgroundDrawable(white);
			prioritytwo.setTextColor(getResources().getColor(R.color.black_deep));
			prioritythree.setBackgroundDrawable(white);
			prioritythree.setTextColor(getResources().getColor(R.color.black_deep));
			priorityfour.setBackgroundDrawable(white);
			priorityfour.setTextColor(getResources().getColor(R.color.black_deep));
			v.setBackgroundDrawable(red);
			((TextView) v).setTextColor(getResources().getColor(R.color.white));
			priority_text = ((TextView) v).getText().toString();
		}
	};

	/**
	 * Request codes for the content editor and the reminder chooser; the user selector uses the
	 * literal 12.
	 */
	public static final int edit = 123;

	public static final int choose = 124;

	public static final String WHATTIME = "whattime";

	// 回调结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null data intent is ignored for every request code; the content and reminder results
		// are taken without checking resultCode.
		if (data != null) {
			if (requestCode == edit) {
				String result = data.getStringExtra("text");
				calendar_content_text.setText(result);
			}
			if (requestCode == 12) {
				if (resultCode == RESULT_OK) {
					// Replaces both lists with the selector's lists rather than merging them.
					ids = data.getStringArrayListExtra("ids");
					names = data.getStringArrayListExtra("names");
					persons_text.setText(Lang.listJoin(names, ","));

				}
			}
			if (requestCode == choose) {
				String result = data.getStringExtra("result");
				remind_text.setText(result);
			}
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// The receiver is usually already gone after finish(), so the resulting
			// IllegalArgumentException is caught.
			unregisterReceiver(dateReceiver);
		} catch (IllegalArgumentException e) {
			// already unregistered in finish()
		}
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Unregistering here stops date broadcasts as soon as the activity closes; onDestroy
		// repeats the call and expects it may fail.
		super.finish();
		try {
			unregisterReceiver(dateReceiver);
		} catch (Exception e) {
			EMLog.e("error", e.toString(), e);
		}
	}

}
