/*
 * Shows the feed timeline of one user, chosen by the USER_CODE extra, in a ListView under a header
 * with the cover, avatar and name. The first page is fetched with an empty cursor, and its
 * callback builds the adapter. Later pages load when the list is scrolled to the bottom, using the
 * last loaded feed's ID as the cursor; isLoading and a footer row mark a fetch in progress. On the
 * logged-in user's own timeline, a second header opens the share screen. A shared feed is sent to
 * the server and prepended locally, and the list is reloaded when the send succeeds.
 */
package com.melmeza.echat.icbc.chatui.moments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ContactDetailActivity;
import com.melmeza.echat.icbc.chatui.adapter.MomentsMeAdapter;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.moments.MomentsNetServices;
import com.melmeza.echat.icbc.services.moments.MomentsServices;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 朋友圈，展示某个用户发的所有朋友圈
 * 
 */
public class MomentsMeActivity extends MomentsBaseActivity implements AbsListView.OnScrollListener {
	private ListView listView;
	private View footerView;
	private MomentsMeAdapter adapter;
	private List<Bean> userFeedList;
	private ImageView coverView;
	private ImageView userImgView;
	private TextView hint_work;  //点击上传图片提示
	/**
	 * Page size for every feed request; refresh treats a page shorter than this as the last one
	 * and drops the footer.
	 */
	private final int COUNT = 10; 
	/**
	 * Both are read from the launching Intent; userCode must be non-null because onCreate calls
	 * equals on it.
	 */
	public String userCode, userName;
	/**
	 * Adapter index of the feed last opened in detail, -1 when none; a non-cancelled result for
	 * request 95 removes the feed at this index.
	 */
	private int position = -1;
	/**
	 * True while loadFeeds has a request outstanding, so repeated scroll events start only one
	 * fetch; both callbacks clear it.
	 */
	private boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moments_me_list);
		listView = (ListView) findViewById(R.id.momentsMe_feeds);
		LayoutInflater inflater = LayoutInflater.from(MomentsMeActivity.this);
		View topView = inflater.inflate(R.layout.header_moments_list, null);
		coverView = (ImageView) topView.findViewById(R.id.moments_cover);
		userImgView = (ImageView) topView.findViewById(R.id.moment_header_userImg);
		TextView userNameView = (TextView) topView.findViewById(R.id.moment_header_userName);
		userNameView.setVisibility(View.VISIBLE);
		
		hint_work = (TextView) topView.findViewById(R.id.hint_work);
		// The upload hint stays hidden on this screen; loadCover also hides it when a local cover
		// exists.
		hint_work.setVisibility(View.GONE);
		listView.addHeaderView(topView);
		findViewById(R.id.ll_task).setVisibility(View.GONE);
		Intent intent = getIntent();
		userCode = intent.getStringExtra("USER_CODE");
		userName = intent.getStringExtra("USER_NAME");
		//真实姓名
		userNameView.setText(userName);
		//标题获取源
		setBarTitle(userName);
		listView.setOnScrollListener(this);

		loadHeadImg();

		loadCover();

		// Either callback below dismisses this dialog.
		showLoadingDlg(getString(R.string.loading));
		// An empty cursor asks for the newest page. The callbacks replace userFeedList and the
		// adapter, and only setAdapter is posted to the UI thread; until one of them runs, adapter
		// is null and loadNextPage does nothing.
		MomentsNetServices.getUserFeeds(userCode, "", COUNT, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean msgContent) {
				cancelLoadingDlg();
				userFeedList = msgContent.getDataList();
				adapter = new MomentsMeAdapter(MomentsMeActivity.this, R.layout.row_moments_me_list, userFeedList);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listView.setAdapter(adapter);
					}
				});
			}

			@Override
			public void onError(OutBean msgContent) {
				cancelLoadingDlg();
				showShortMsg(msgContent.getRealErrorMsg());
				// On failure an empty list still backs an adapter, so later share results and page
				// loads have a list to add to.
				userFeedList = new ArrayList<Bean>();
				adapter = new MomentsMeAdapter(MomentsMeActivity.this, R.layout.row_moments_me_list, userFeedList);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listView.setAdapter(adapter);
					}
				});
			}
		});

		// 如果是当前登陆用户的朋友圈，显示信息按钮、发送分享item_feeds
		if (userCode.equals(MomentsUtils.getUserCode())) {
			LayoutInflater inflater_me = LayoutInflater.from(MomentsMeActivity.this);
			topView = inflater_me.inflate(R.layout.row_moments_me_send, null);
			TextView dayView = (TextView) topView.findViewById(R.id.day);
			ImageView sendMsgView = (ImageView) topView.findViewById(R.id.sendMsg);
			dayView.setText("今天");
			listView.addHeaderView(topView);
			// 设置导航栏右边按钮为消息
			setBarRightDrawable(R.drawable.barbuttonicon_mo, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toMomentsMessageActivity();
				}
			});
			sendMsgView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					toMomentsShareActivity();
				}});
		}
		userImgView.setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						toUserDetailActivity();
					}});
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes header and footer rows, so this holds once the last row is on screen,
		// and it is checked on every scroll-state change. Example: one header and 10 feeds give
		// getCount 11, so a last visible position of 10 triggers a page load.
		if (view.getLastVisiblePosition() >= view.getCount()-1) {
			EMLog.d("=========", "loadNextPage");
			loadNextPage();
		} 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child screen changes nothing.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		switch (requestCode) {
		// 发送feed
		case 91:
			Bundle bundle = data.getExtras();
			// The feed arrives as a serialized HashMap; the nested RICHTEXT and POSITION maps are
			// wrapped as Beans too, so nested values match the top-level type.
			Bean bean = new Bean((HashMap)bundle.getSerializable("feedBean"));
			if (bean.get("RICHTEXT") != null) {
				Bean richBean = new Bean((HashMap) bean.get("RICHTEXT"));
				bean.set("RICHTEXT", richBean);
			}
			if (bean.get("POSITION") != null) {
				Bean positionBean = new Bean((HashMap) bean.get("POSITION"));
				bean.set("POSITION", positionBean);
			}
			// A separate Bean copy goes to the server while the original is shown at once by
			// addOne.
			Bean saveBean = new Bean(bean);
			sendFeed(saveBean);
			addOne(bean);
			break;
		// Result from the detail screen opened with request code 95; it removes the feed recorded
		// in position.
		case 95: 
			if (position != -1) {
				deleteFeed();
			}
			break;
		}
	}

	@Override
	public void sendFeed(Bean saveBean) {
		MomentsServices service = new MomentsServices(MomentsMeActivity.this);
		service.sendFeed(saveBean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean msgContent) {
				showShortMsg("分享成功");
				// This clears the list on the UI thread before the reload, so the view can
				// briefly show an empty list.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						userFeedList.clear();
						adapter.notifyDataSetChanged();
						loadFeeds("");
					}
				});
			}

			@Override
			public void onError(OutBean msgContent) {
				// On failure the locally prepended entry stays in the list.
				showShortMsg("分享失败");
			}
		});
	}

	/**
	 * Replaces any previous footer with a fresh loading row, so at most one footer is attached.
	 */
	private void loadFooterView() {
		if (footerView != null) {
			listView.removeFooterView(footerView);
		}
		LayoutInflater layoutInflater = LayoutInflater.from(MomentsMeActivity.this);
		footerView = layoutInflater.inflate(R.layout.row_moments_footer, null);
		TextView mContent = (TextView) footerView.findViewById(R.id.loadingView_msg);
		mContent.setText("正在加载...");
		listView.addFooterView(footerView);

	}

	private void loadNextPage() {
		// 首屏数据未加载或没有数据时无法取到最后一条
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		// The last loaded feed's ID is passed as the cursor for the next page.
		String ID = adapter.getItem(adapter.getCount() - 1).getStr("ID");
		loadFeeds(ID);
	}

	/**
	 * Removes the entry at position from the local list only; no server call is made here.
	 */
	private void deleteFeed() {
		userFeedList.remove(position);
		adapter.notifyDataSetChanged();
	}

	// 添加单个数据
	private void addOne(Bean bean) {
		// Builds a new list with the feed first and the existing feeds after it; the shared list
		// is then refilled on the UI thread before the adapter is notified.
		final List<Bean> newList = new ArrayList<Bean>();
		newList.add(bean);
		newList.addAll(userFeedList);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				userFeedList.clear();
				userFeedList.addAll(newList);
				adapter.notifyDataSetChanged();
			}

		});
	}

	/**
	 * Appends a fetched page on the UI thread. The footer is removed first in every case. An empty
	 * page leaves the list untouched and shows a toast: "no shared data" when nothing is loaded
	 * yet, otherwise "all loaded".
	 */
	private void refresh(final List<Bean> newFeedsList) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listView.removeFooterView(footerView);
				if (newFeedsList.isEmpty()) {
					listView.removeFooterView(footerView);
					String msg = "";
					// 新消息和本地数据全为空
					if (userFeedList.isEmpty()) {
						msg = "没有分享数据";
					} else {
						msg = "已全部加载";
					}
					Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
					return;
				}
				if (newFeedsList.size() < COUNT) {
					listView.removeFooterView(footerView);
				}
				userFeedList.addAll(newFeedsList);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * The time parameter is the cursor: empty for the newest page, otherwise a feed ID from
	 * loadNextPage. Calls made while isLoading is true are dropped, so a scroll during a fetch
	 * does not request a page twice.
	 */
	private void loadFeeds(String time) {
		if (!isLoading) {
			isLoading = true;
			loadFooterView();
			MomentsNetServices.getUserFeeds(userCode, time, COUNT, new ShortConnHandler() {
				@Override
				public void onSuccess(OutBean msgContent) {
					isLoading = false;
					refresh(msgContent.getDataList());
				}

				@Override
				public void onError(OutBean msgContent) {
					isLoading = false;
					showShortMsg(msgContent.getRealErrorMsg());
				}
			});
		}
	}

	private void loadHeadImg() {
		// The avatar URL comes from userCode alone and is displayed with no extra display options.
		String userImgUrl = ImageUtils.getUserIconUrl(userCode);
		ImageLoaderUtils.displayImage(userImgUrl, userImgView, null,
				ImageLoaderParam.getIconImageParam());
	}
	private void loadCover() {
		MomentsServices service = new MomentsServices(MomentsMeActivity.this);
		// A locally stored cover is shown first when there is one; the server result below
		// replaces it when it has a non-empty IMAGE.
		String coverFile = service.getCoverFile(userCode);

		if (!TextUtils.isEmpty(coverFile)) {
			hint_work.setVisibility(View.GONE);
			String coverViewUir = ImageUtils.getImageUrl(coverFile);
			ImageLoaderUtils.displayImage(coverViewUir, coverView, ImageUtils.getMomentDefaultOptions(),
					ImageLoaderParam.getMomentsImageParam());
		}
		
		MomentsServices feedService = new MomentsServices(getBaseContext());
		feedService.getUserFeedsIndex(userCode, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean msgContent) {
				// The result data is cast to Bean; an empty result or one without IMAGE keeps
				// whatever cover is already shown.
				Bean sBean = (Bean) msgContent.getData();
				if (sBean != null && !sBean.isEmpty()) {
					final String  imgId = sBean.getStr("IMAGE");
					if(!TextUtils.isEmpty(imgId)){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String coverViewUir = ImageUtils.getImageUrl(imgId);
								ImageLoaderService.getInstance().displayImage(coverViewUir, coverView, 
										ImageUtils.getNullOptions(), ImageLoaderParam.getMomentsImageParam());
							}
						});
					}
				}
			}

			@Override
			public void onError(OutBean msgContent) {
				showShortMsg(msgContent.getRealErrorMsg());
			}
		});
	}
	
	/**
	 * Records the index so a later result for request 95 deletes the matching entry; it indexes
	 * the adapter's items, since getItem is called with it.
	 */
	public void toMomentsDetailActivity(int position) {
		this.position = position;
		Intent intent = new Intent(this, MomentsDetailActivity.class);
		intent.putExtra("FEED_ID", adapter.getItem(position).getStr("ID"));
		startActivityForResult(intent, 95);
	}
	
	public void toMomentsShareActivity() {
		Intent intent = new Intent(this, MomentsShareActivity.class);
		startActivityForResult(intent, 91);
	}
	
	public void toMomentsMessageActivity() {
		Intent intent = new Intent(this, MomentsMessageActivity.class);
		startActivity(intent);
	}
	/**
	 * Passes userCode under the userId extra to the contact detail screen.
	 */
	public void toUserDetailActivity(){
		Intent intent = new Intent(this, ContactDetailActivity.class);
		intent.putExtra("userId", userCode);
		startActivity(intent);
	}
}
