/*
 * Hosts a full-screen ViewPager of document screens and keeps the state its page fragments share.
 * That state is a cache of render data by page index, the current and total file page numbers, the
 * number of screens, leftover data, and whether all the text is rendered. Setting the screen total
 * resizes the adapter. When a drag ends on the last screen, the user is told the end is reached
 * or, while text remains, that screen's fragment is asked to show more.
 */
package com.melmeza.echat.icbc.docview.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.docview.adapter.DocViewAdapter;
import com.melmeza.echat.icbc.services.base.Bean;

import java.util.List;

public class DocViewActivity extends BaseActivity {
	private ViewPager viewPager;

	private DocViewAdapter docViewAdapter;
	private View rl_top_bar;

	public DocViewAdapter getDocViewAdapter() {
		return docViewAdapter;
	}

	// 缓存每页的渲染数据
	private Bean pageDataMap = new Bean();

	// 当前转到文件页码
	private int fileIndex = 0;

	// 文件页数
	private int fileTotal = 0;

	// 视图总数
	private int screenTotal = 1;

	private List<Bean> restData;

	// 正文是否已全部渲染
	private boolean isSuccess = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_doc_view);
		setBarTitle("文档预览");
		initView();
		docViewAdapter = new DocViewAdapter(getSupportFragmentManager(), this);
		viewPager.setAdapter(docViewAdapter);
		viewPager.setPageMargin(10);// 页面之间间距
		viewPager.setPageMarginDrawable(R.color.white);// 页面之间间距颜色
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Last selected page, so the idle check knows where the drag ended.
			private int position = 0;
			private int state;

			@Override
			public void onPageScrollStateChanged(int newState) {
				switch (newState) {
				case ViewPager.SCROLL_STATE_IDLE:
					// Acts only when idle comes straight after dragging (state 1).
					if (state == 1) {
						if (position == 0) {
							showShortMsg("已翻到第一页");
						} else if (position == docViewAdapter.getCount() - 1) {
							if (isSuccess) {
								showShortMsg("已翻到最后一页");
							} else {
								try {
									// Fetches the fragment at the last position from the adapter
									// and calls its show(); any exception is shown as a message.
									DocViewFragment fgmt = (DocViewFragment) docViewAdapter.instantiateItem(null, position);
									fgmt.show();
								} catch (Exception e) {
									showShortMsg(e.toString());
								}

							}
						}
					}
					break;
				}
				// Recorded after the check so the next call compares with the previous state.
				state = newState;
			}

			@Override
			public void onPageScrolled(int scrolledPosition, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int selectedPosition) {
				position = selectedPosition;
			}

		});
	}

	public void showTopBar() {
		if (rl_top_bar.getVisibility() == View.VISIBLE) {
			rl_top_bar.setVisibility(View.GONE);
		} else {
			rl_top_bar.setVisibility(View.VISIBLE);
		}
	}

	public void hideTopBar() {
		rl_top_bar.setVisibility(View.GONE);
	}

	private void initView() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		rl_top_bar = findViewById(R.id.rl_top_bar);
	}

	/**
	 * 获取每页的渲染数据
	 */
	public Bean getPageData(int index) {
		// Returns null when nothing is cached for index.
		return pageDataMap.isNotEmpty(index) ? pageDataMap.getBean(index) : null;
	}

	public void addPageData(int index, Bean data) {
		// Null data is ignored, so a cached entry is never cleared here.
		if (data != null) {
			pageDataMap.set(index, data);
		}
	}

	/**
	 * countUp advances the counter before returning it; for example, from 2, getFileIndex(true)
	 * returns 3, and a later getFileIndex(false) also returns 3.
	 */
	public int getFileIndex(boolean countUp) {
		if (countUp) {
			fileIndex = fileIndex + 1;
		}
		return fileIndex;
	}

	public void setFileIndex(int index) {
		fileIndex = index;
	}

	public int getFileTotal() {
		return fileTotal;
	}

	public void setFileTotal(int fileTotal) {
		this.fileTotal = fileTotal;
	}

	public int getScreenTotal() {
		return screenTotal;
	}

	public void setScreenTotal(int screenTotal) {
		this.screenTotal = screenTotal;
		// The adapter's count follows screenTotal, and notifyDataSetChanged lets the pager add or
		// drop screens.
		docViewAdapter.setCount(screenTotal);
		docViewAdapter.notifyDataSetChanged();
	}

	public List<Bean> getRestData() {
		return restData;
	}

	public void setRestData(List<Bean> restData) {
		this.restData = restData;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	/**
	 * 设置正文是否已全部渲染
	 */
	public void setIsSuccess(boolean successRendered) {
		isSuccess = successRendered;
		// 未渲染完时回退文件页码
		if (!isSuccess) {
			// Stepping back one makes the next getFileIndex(true) return the same file page again;
			// for example, 3 becomes 2 and the next advance yields 3.
			fileIndex -= 1;
		}
	}

}
