package com.melmeza.echat.icbc.chatui.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.dao.CalendarDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CalendarActivity extends BaseActivity {
	/**
	 * Request code used both here and by the adapter's row click to open the details screen;
	 * onActivityResult downloads again when either returns RESULT_OK.
	 */
	public static final int back_code = 121;

	private CalendarAdpter adpter;
	/**
	 * The adapter holds this same list object, so every clear or add here must be followed by
	 * notifyDataSetChanged to reach the screen.
	 */
	private List<Bean> list = new ArrayList<>();
	private TextView title;
	private ListView refreshListView;
	private ImageView right_image;
	private String TAG = "CalendarActivity";
	private Calendar today = null; // 今天 时间
	/**
	 * Every per-day bean, sorted by date; paging shows the slice of it from index to the end.
	 */
	private ArrayList<Bean> sortList = new ArrayList<Bean>();
	private boolean isloading = false;
	/**
	 * Set false once paging runs out; nothing in this class sets it back to true.
	 */
	private boolean haveMoreData = true;
	private ProgressBar loadmorePB;
	/**
	 * Must equal the literal 79 that the adapter's delete menu puts in Message.what.
	 */
	private int todo = 79;
	Handler todoHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == todo) {
				delete((Bean) msg.obj);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar);
		// 下拉刷新动画
		View view = View.inflate(this, R.layout.progressbar, null);
		loadmorePB = (ProgressBar) view.findViewById(R.id.pb_load_more);

		// today and dt are the same object. Only the date is moved, not the time of day.
		Calendar dt = new GregorianCalendar();
		today = dt;
		long l = System.currentTimeMillis();
		today.setTimeInMillis(l);
		// DAY_OF_WEEK counts Sunday as 1, so Sunday is remapped to 7. On a Wednesday c is 3 and
		// the date moves back 2 days to Monday; on a Sunday it moves back 6 days.
		int c = today.get(Calendar.DAY_OF_WEEK) - 1;
		if (c == 0) {
			c = 7;
		}
		today.add(Calendar.DATE, -c + 1);


		title = (TextView) findViewById(R.id.title);
		title.setText("日程");

		refreshListView = (ListView) findViewById(R.id.calendar_list);

		// The header holds the load-more spinner, so list view position 0 is the spinner and each
		// row sits one position after its adapter position.
		refreshListView.addHeaderView(view);
		adpter = new CalendarAdpter(CalendarActivity.this, 1, list,todoHander);
		refreshListView.setAdapter(adpter);

		right_image = (ImageView) findViewById(R.id.right_image);
		right_image.setVisibility(View.VISIBLE);
		right_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Intent i = new Intent(CalendarActivity.this,
						CalendarDetailsActivity.class);
				startActivityForResult(i, back_code);

			}
		});

		// Message 12 is not loadEarlierMsg, so it takes the else branch and shows what the local database
		// already holds before the network download finishes.
		handler.sendEmptyMessage(12);
		refreshListView.setOnScrollListener(new ListScrollListener());
		// Fetches in the background; the local rows shown by message 12 stay on screen until the
		// download saves and triggers another reload.
		getData();
	}
	/**
	 * Latest rows read from CalendarDao, kept so refresh can rebuild the per-day lists from them.
	 */
	private List<Bean> dataList;

	// 删除
	public void delete(final Bean bean) {
		// Sets S_FLAG to "2" on a copy of the bean and uploads it; the copy is saved with that flag
		// only after the server accepts it, then the list is reloaded. The display-only "header" key
		// is stripped from the copy so it is never uploaded or stored.
		final Bean upBean = new Bean();
		upBean.copyFrom(bean);
		upBean.set("S_FLAG", "2");
		upBean.remove("header");
		CalenderManager.up(upBean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean out) {
				CalendarDao dao = new CalendarDao();
				upBean.remove("header");
				dao.save(upBean);
				getData();
			}

			@Override
			public void onError(OutBean out) {
				showShortMsg("删除失败");
			}
		});
	}

	/** 获取日程信息 */
	private void getData() {
		Bean b = new Bean();
		// Sends back the newLastId stored from the previous download. It is stored only after the
		// batch is saved and the reload posted, so a failed download leaves it unchanged.
		b.put("lastId", KeyValueMgr.getValue(KeyValueMgr.CALENDAR_LASTTIME));
		ShortConnection.doAct("CC_COMM_CAL", "downloadCals", b,
				new ShortConnHandler() {
					@Override
					public void onSuccess(OutBean out) {
						List<Bean> list = out.getDataList();
						CalendarDao dao = new CalendarDao();
						dao.batchSave(list);
						handler.sendEmptyMessage(12);
						KeyValueMgr.saveValue(KeyValueMgr.CALENDAR_LASTTIME,
								out.getStr("newLastId"));
					}

					@Override
					public void onError(OutBean out) {
					}
				});
	}

	private int loadEarlierMsg = 123;
	private int size = 7;
	/**
	 * Start of the shown slice of sortList; 0 before any paging.
	 */
	private int index = 0;
	/**
	 * Counts visits to the last element; see the wrap rule in the handler.
	 */
	private int wrapCount = 0;
	
	
	/**
	 * what == loadEarlierMsg pages earlier days in, size beans at a time, moving index back through sortList.
	 * Any other what reloads everything from the database.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == loadEarlierMsg) {
				// When index reaches 0 or below it wraps to the last element. Each time it sits on
				// the last element, wrapCount grows, and a second wrap means every row is already shown.
				index = index <= 0 ? sortList.size() - 1 : index;
				if (index == sortList.size() - 1) {
					wrapCount++;
				}
				// Example with 20 beans: index 0 becomes 19 (wrapCount 1), then 12; next 5; next
				// -2 is clamped to 0; the next wrap makes wrapCount 2 and paging ends.
				index = index - size;
				if (wrapCount > 1) {
					showShortMsg("已加载完毕！");
					loadmorePB.setVisibility(View.GONE);
					haveMoreData = false;
				} else {
					if (index < 0) {
						index = 0;
					}
					if (sortList.size() != 0) {
						Bean bean = sortList.get(index);
						// Walks index back while rows share the start bean's header. With rows 3
						// to 5 sharing a date and row 2 differing, starting at 5 leaves index at
						// 2. today then takes the start bean's date.
						for (int i = index; i >= 0; i--) {
							if (i > 0
									&& bean.getStr("header").equals(
											sortList.get(i).getStr("header"))) {
								index--;
							} else {
								String time = (bean.getStr("header")
										.substring(0, 0 + 10));
								Date dateStr = DateUtils.stringToDate(time);
								today.setTime(dateStr);
								break;
							}
						}
						// last is the row count before the slice grows. Selecting new minus old
						// keeps about the same rows in view; going from 10 to 17 rows selects
						// position 7.
						int last = adpter.getCount();
						list.clear();
						for (int j = index; j < sortList.size(); j++) {
							list.add(sortList.get(j));
						}
						adpter.notifyDataSetChanged();
						if (adpter.getCount() - last >= 0) {
							refreshListView.setSelection(adpter.getCount()
									- last);
							// Fewer than size beans in total means one page already holds
							// everything, so the spinner is hidden for good.
							if (sortList.size() > 0
									&& sortList.size() < size) {
								loadmorePB.setVisibility(View.GONE);
								haveMoreData = false;
							}
						}
					}
				}
			} else {
				// Any other message rebuilds from the database. list is cleared first because
				// refresh only appends to it.
				CalendarDao dao = new CalendarDao();
				list.clear();
				dataList = dao.select();
				refresh(dataList);
				// Position 0 is the spinner header; it is hidden when the list is at the very top
				// after a reload.
				if (refreshListView.getFirstVisiblePosition() == 0) {
					loadmorePB.setVisibility(View.GONE);
				}
				super.handleMessage(msg);
			}
		}

	};

	private class ListScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {

			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Paging is triggered only when scrolling stops with the spinner header as the
				// first visible item.
				if (view.getFirstVisiblePosition() == 0 && !isloading
						&& haveMoreData) {
					// With index still 0 and fewer than size beans there is nothing earlier to
					// show, so paging is switched off without showing the spinner.
					if (index == 0 && sortList.size() < size) {
						haveMoreData = false;
						return;
					}
					loadmorePB.setVisibility(View.VISIBLE);
					isloading = true;
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					// The message is only queued, so isloading is cleared before the page is
					// actually loaded.
					handler.sendEmptyMessage(loadEarlierMsg);
					isloading = false;

				}
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// 刷新数据
	private int jie = 0;

	/**
	 * Expands each calendar into one bean per day it spans, each tagged with a "yyyy-MM-dd
	 * weekday" header. Days from today's week onward also go into the visible list. days counts
	 * calendar days between the start and end dates, across year boundaries.
	 */
	private void refresh(List<Bean> data) {
		
		sortList.clear();
		for (Bean b : data) {
			String endTime = b.getStr("CAL_END_TIME");
			Date end = DateUtils.stringToDate(endTime);
			String startTime = b.getStr("CAL_START_TIME");
			Date start = DateUtils.stringToDate(startTime);
			Calendar e = new GregorianCalendar();
			e.setTime(end);
			Calendar sc = new GregorianCalendar();
			sc.setTime(start);
			// Times are cut to midnight so days counts dates, not hours, and rounding absorbs a
			// daylight-saving hour. An entry from 22:00 one day to 01:00 the next gives days = 2.
			e.set(e.get(Calendar.YEAR), e.get(Calendar.MONTH), e.get(Calendar.DATE), 0, 0, 0);
			e.set(Calendar.MILLISECOND, 0);
			sc.set(sc.get(Calendar.YEAR), sc.get(Calendar.MONTH), sc.get(Calendar.DATE), 0, 0, 0);
			sc.set(Calendar.MILLISECOND, 0);
			int days = (int) Math.round((e.getTimeInMillis() - sc
					.getTimeInMillis()) / 86400000.0) + 1;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			for (int i = 0; i < days; i++) {
				Calendar s = new GregorianCalendar();
				s.setTime(start);
				s.add(Calendar.DATE, i);
				Date d = s.getTime();
				String ds = sdf.format(d);
				String dateTimeStr = DateUtils.getWeekStr(d);
				String aab = ds + "  " + dateTimeStr;
				// Each day gets its own copy of the entry, so the same entry can appear under
				// several headers.
				Bean bean = new Bean();
				bean.copyFrom(b);
				bean.put("header", aab);
				sortList.add(bean);
				// yyyy-MM-dd strings sort in date order, so string comparison selects days from
				// the week's Monday onward.
				if (ds.compareTo(sdf.format(today.getTime())) >= 0)
					list.add(bean);
			}
		}

		// Sorts by the date part of header only; Collections.sort is stable, so entries on the
		// same day keep their database order.
		Collections.sort(sortList, new Comparator<Bean>() {
			@Override
			public int compare(Bean bean, Bean another) {
				return bean.getStr("header").substring(0, 10).compareTo(another.getStr("header").substring(0, 10));
			}
		});
		Collections.sort(list, new Comparator<Bean>() {
			@Override
			public int compare(Bean bean, Bean another) {
				return bean.getStr("header").substring(0, 10).compareTo(another.getStr("header").substring(0, 10));
			}
		});

		jie++;
		if ((list.size() == 0) && (jie == 1)) {
			handler.sendEmptyMessage(loadEarlierMsg);//功能：当只有超出日期的日程时，使其显示本日开始的日程
		}
		CalendarActivity.this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				adpter.notifyDataSetChanged();
			}
		});
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result leaves the list as it is.
		if (requestCode == back_code && resultCode == RESULT_OK) {
			getData();
		}
	}
}
