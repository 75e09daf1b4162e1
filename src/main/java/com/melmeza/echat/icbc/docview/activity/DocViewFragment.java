/*
 * Lays out one screen ("page") of a document built from text and image items, adding views to a
 * container until their measured heights reach the usable screen height. Items come from the
 * activity's page cache, from items left over by the previous page, or from numbered JSON chunk
 * files that DocMgr loads from a local file or a URL. Items that do not fit, including the
 * unplaced tail of a split paragraph, are handed to the activity as rest data for the next page.
 * The activity also holds the file index and total and the screen total. setActivity and setPage
 * must run before onActivityCreated, and onCreateView2 must bind the views before show runs.
 */
package com.melmeza.echat.icbc.docview.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseFragment;
import com.melmeza.echat.icbc.docview.TextViewUtils;
import com.melmeza.echat.icbc.docview.adapter.DocViewAdapter;
import com.melmeza.echat.icbc.docview.service.DocMgr;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.ServiceContext;
import com.melmeza.echat.icbc.services.UserLoginInfo;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.FileUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.StorageHelper;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

/**
 * 知识详情
 */
public class DocViewFragment extends BaseFragment {
	/**
	 * Marks a text item that continues a split paragraph, so getTextView strips the marker instead
	 * of adding the four-tab indent.
	 */
	private static final String PARAGRAPH_PRE = "$_PARAGRAPH_PRE_$";
	private static final String ITEM_TYPE = "t";
	private static final String ITEM_TYPE_TEXT = "txt";
	private static final String ITEM_TYPE_IMG = "pic";

	public static final String DOC_FILE_ID = "DOC_FILE_ID";
	public static final String DOC_FILE_NAME = "DOC_FILE_NAME";
	public static final String IS_FULL_SCREEN = "IS_FULL_SCREEN";
	/**
	 * Keys inside a loaded chunk file: the item list and the total number of files;
	 * DATA_PAGE_INDEX is only written into cached page beans.
	 */
	private static final String DATA_PAGE_LIST = "parags";
	private static final String DATA_PAGE_INDEX = "page";
	private static final String DATA_PAGE_TOTAL = "tn";

	/**
	 * The handler belongs to the looper of the thread that creates the fragment; load callbacks
	 * post their view work through it.
	 */
	private Handler handler = new Handler();
	private LayoutInflater inflater;
	/**
	 * Usable body height: the screen height minus the pixel sizes of 60dp and 40dp. Set in
	 * onActivityCreated.
	 */
	private int screenHeight = 0;
	/**
	 * Running sum of the heights of the views built for this page. Each view's height is added
	 * before the fit check, so the item that overflows is counted too.
	 */
	private int mHeight = 0;
	/**
	 * Width inside the container padding, used to measure how text wraps.
	 */
	private int mWidth = 0;
	private String urlPre;
	/**
	 * Items being rendered: a cached page, rest data from the previous page, or a freshly loaded
	 * file.
	 */
	private List<Bean> dataList;
	/**
	 * Items actually placed on this page. savePageData stores a copy of them.
	 */
	private List<Bean> pageData = new ArrayList<>();
	private String title;
	/**
	 * When isCached and fullScreenData are both true, render appends every item without any height
	 * checks.
	 */
	private boolean isCached = false;
	private boolean fullScreenData = false;
	/**
	 * Zero-based screen index, set through setPage.
	 */
	private int page = 0;

	private DocViewActivity activity;
	private LinearLayout ll_container;
	private View ll_loading;
	private TextView top_title;
	private TextView top_time;
	private TextView bottom_left;
	private TextView bottom_right;
	private LinearLayout ll_water_mark;
	private AutofitTextView tv_water_mark1;
	private AutofitTextView tv_water_mark2;
	private AutofitTextView tv_water_mark3;
	private View top_bar_click;

	public static DocViewFragment newInstance() {
		return new DocViewFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Intent intent = getActivity().getIntent();
		String fileId = intent.getStringExtra(DOC_FILE_ID);
		title = intent.getStringExtra(DOC_FILE_NAME);
		String host = ServiceContext.getHttpServer();
		// Base URL for both image files and JSON chunk files of this document.
		urlPre = host + "docview/" + fileId + "/";

		// 点击全屏
		activity.hideTopBar();
		// The top bar starts hidden and a tap on this overlay shows it again.
		top_bar_click.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showTopBar();
			}
		});
		DisplayMetrics metrics = ImageUtils.getScreenMetrics(activity);
		int screenWidth = metrics.widthPixels;
		// For example, if 60dp and 40dp come to 180 and 120 px on a 1920 px screen, screenHeight
		// is 1620.
		screenHeight = metrics.heightPixels - ImageUtils.dip2px(60) - ImageUtils.dip2px(40);
		mWidth = screenWidth - ll_container.getPaddingLeft() - ll_container.getPaddingRight();

		// Must come after screenHeight and mWidth are set, because the watermark layout uses both.
		handleWaterMarker(screenWidth);

		show();
	}

	/**
	 * Writes login name, name, department and current time, tab-separated, into three labels; with
	 * no login info they stay empty. The strip is screenHeight - 40 wide, shifted left to center
	 * it over the content, and rotated along the screen diagonal. Example: height 1620 and width
	 * 1080 give atan(1.5) ≈ 56.3°, so a rotation of -56.
	 */
	private void handleWaterMarker(double screenWidth) {
		StringBuilder builder = new StringBuilder();
		UserLoginInfo loginInfo = EMSessionManager.getLoginInfo();
		if (loginInfo != null) {
			builder.append(loginInfo.getLoginName()).append("\t").append(loginInfo.getName()).append("\t")
					.append(loginInfo.getStr("DEPT_NAME")).append("\t")
					.append(DateUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
		}
		tv_water_mark1.setText(builder.toString());
		tv_water_mark2.setText(builder.toString());
		tv_water_mark3.setText(builder.toString());

		ViewGroup.LayoutParams params = ll_water_mark.getLayoutParams();
		params.width = screenHeight - 40;
		ll_water_mark.setLayoutParams(params);
		// screenWidth is a double, so the int height is divided in floating point.
		int degree = java.lang.Math.round((float) ((Math.atan(screenHeight / screenWidth) / Math.PI) * 180));
		ll_water_mark.setTranslationX(-(params.width - mWidth) / 2);
		ll_water_mark.setRotation(-degree);
	}

	/**
	 * Rebuilds the whole page from scratch; the height counter and placed items must be reset
	 * before renderBody accumulates them again.
	 */
	public void show() {
		mHeight = 0;
		pageData.clear();
		renderHeaderAndFooter();
		ll_container.removeAllViews();
		renderBody();
	}

	private void renderHeaderAndFooter() {
		top_title.setText(title);
		top_time.setText(DateUtils.getCurrentTime("HH:mm"));

		// 显示当前页
		int pageIndex = page + 1;
		int num = activity.getScreenTotal();
		// Example: page 1 of 8 shows "2/8" and "25.0%". The "#.0" pattern prints values below one
		// without a leading zero, such as ".5".
		bottom_right.setText(String.format("%d/%d", pageIndex, num));
		double present = (pageIndex * 100.0f) / num;
		DecimalFormat df = new DecimalFormat("#.0");
		bottom_left.setText(String.format("%s%%", df.format(present)));
	}

	/**
	 * A cached page takes priority. Otherwise rendering starts from the activity's rest data,
	 * which is cleared so it is used only once; render may then load more files.
	 */
	private void renderBody() {
		Bean data = activity.getPageData(page);
		if (data != null) {
			// 渲染缓存页面数据
			dataList = data.getList(DATA_PAGE_LIST);
			isCached = true;
			fullScreenData = data.getBoolean(IS_FULL_SCREEN);
			render(null);
		} else {
			dataList = new ArrayList<>();
			// 检查是否剩余元素需要渲染
			List<Bean> restData = activity.getRestData();
			if (restData != null && !restData.isEmpty()) {
				dataList.addAll(restData);
				// 刷新页面时需要清空restList
				activity.setRestData(null);
				render(null);
			} else {
				render(null);
			}
		}
	}

	/**
	 * 统计屏数, 第一页是准确数据, 随着触发加载数据的增多评估次数会越来越准确
	 */
	private void calculateScreenTotal(List<Bean> list) {
		int fileTotal = activity.getFileTotal();
		int fileLoaded = activity.getFileIndex(false);

		float screenNum = 0;
		float height = mHeight;
		TextView textView = (TextView) inflater.inflate(R.layout.fragment_doc_view_text, null).findViewById(R.id.text);
		ImageView imageView = (ImageView) inflater.inflate(R.layout.fragment_doc_view_img, null).findViewById(R.id.img);

		for (Bean bean : list) {
			float h = 0;
			if (bean.equals(ITEM_TYPE, ITEM_TYPE_TEXT)) {
				// 文本
				h = calculateTextView(bean, textView);
			} else if (bean.equals(ITEM_TYPE, ITEM_TYPE_IMG)) {
				// 图片
				h = calculateImageView(bean, imageView);
			}

			if (height + h >= screenHeight) {
				screenNum++;
				height = h;
			} else {
				height += h;
			}
		}

		if (screenNum > 0) {
			screenNum += (height / screenHeight);
			float currentScreen = (page + screenNum);
			currentScreen = currentScreen + (currentScreen / fileLoaded) * (fileTotal - fileLoaded);
			activity.setScreenTotal((int) Math.ceil(currentScreen));
			renderHeaderAndFooter();
		}
	}

	/**
	 * Resizing the image view's layout params is a side effect; the result includes the vertical
	 * margins.
	 */
	private float calculateImageView(Bean bean, ImageView imageView) {
		Bean conBean = bean.getBean("c");
		LinearLayout.LayoutParams params = resetLayoutParams(conBean, imageView);
		return params.height + params.topMargin + params.bottomMargin;
	}

	private float calculateTextView(Bean bean, TextView textView) {
		// String.format turns a missing "c" into the text "null". The text is measured without the
		// indent or marker handling that getTextView applies.
		String content = String.format("%s", bean.getStr("c"));
		return TextViewUtils.getHeight(textView, content, mWidth);
	}

	/**
	 * Builds and sizes the image view, adds its height to mHeight, and starts an asynchronous load
	 * from urlPre plus the item's "index".
	 */
	private ViewObject getImgView(Bean bean) {
		ViewObject viewObject = new ViewObject();
		View view = inflater.inflate(R.layout.fragment_doc_view_img, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.img);

		float height = calculateImageView(bean, imageView);
		mHeight += height;

		viewObject.setView(view);
		viewObject.setChildView(imageView);
		viewObject.setHeight(height);

		String url = urlPre + bean.getStr("index");
		ImageLoaderService.getInstance().displayImage(url, imageView, ImageUtils.getMomentDefaultOptions(),
				ImageLoaderParam.getDefaultImageParam());
		// An array so the anonymous listener can change both touch positions.
		final float X[] = { 0, 0 };
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// Consuming ACTION_DOWN is what delivers the matching ACTION_UP to this listener.
				case MotionEvent.ACTION_DOWN:
					X[0] = event.getX();
					return true;
				case MotionEvent.ACTION_UP:
					X[1] = event.getX();
					// A horizontal move under 40 px counts as a tap and opens the image. Longer
					// moves return false and leave the gesture unconsumed.
					if (Math.abs(X[1] - X[0]) < 40) {
						FileUtils.openImage(getActivity(), url);
						return true;
					}
				}
				return false;
			}
		});
		return viewObject;
	}

	/**
	 * Requires a non-null "c" value. The prepared text is kept in the ViewObject so render can
	 * split it if it overflows.
	 */
	private ViewObject getTextView(Bean bean) {
		ViewObject viewObject = new ViewObject();
		View view = inflater.inflate(R.layout.fragment_doc_view_text, null);
		TextView textView = (TextView) view.findViewById(R.id.text);
		String content = bean.getStr("c");
		if (content.startsWith(PARAGRAPH_PRE)) {
			// 分段
			content = content.substring(PARAGRAPH_PRE.length());
		} else {
			// 不分段
			content = String.format("\t\t\t\t%s", content);
		}
		textView.setText(content);
		float height = TextViewUtils.getHeight(textView, content, mWidth);
		mHeight += height;
		viewObject.setHeight(height);
		viewObject.setView(view);
		viewObject.setChildView(textView);
		viewObject.setContent(content);
		return viewObject;
	}

	/**
	 * Builds the view for the leading part of a split paragraph. Its height is not added to
	 * mHeight because the page ends right after it.
	 */
	private View getOwnTextView(Bean bean) {
		View view = inflater.inflate(R.layout.fragment_doc_view_text, null);
		TextView textView = (TextView) view.findViewById(R.id.text);
		String content = bean.getStr("c");
		textView.setText(String.format("\t\t\t\t%s", content));
		return view;
	}

	private Bean createTextBean(String content) {
		return new Bean().set(ITEM_TYPE, ITEM_TYPE_TEXT).set("c", content);
	}

	/**
	 * Builds each item's view, which raises mHeight, and keeps the item only while the total stays
	 * below screenHeight. On overflow, the list from this item on becomes rest data, and a text
	 * item is split by what fits in the height left before it. If the loop ends with space left
	 * and files remain, the next file is loaded and render recurses, so one page can span several
	 * files. The callback fires after the loop.
	 */
	private void render(CmdCallback callback) {
		for (int i = 0; i < dataList.size(); i++) {
			ViewObject viewObject = null;
			Bean bean = dataList.get(i);
			if (bean.equals(ITEM_TYPE, ITEM_TYPE_TEXT)) {
				// 文本
				viewObject = getTextView(bean);
			} else if (bean.equals(ITEM_TYPE, ITEM_TYPE_IMG)) {
				// 图片
				viewObject = getImgView(bean);
			} else {
				// 暂时不解析其它内容
				activity.showShortMsg("存在未解析的类型");
			}
			if (viewObject != null) {
				View view = viewObject.getView();
				View childView = viewObject.getChildView();
				String content = viewObject.getContent();
				float height = viewObject.getHeight();
				if (isCached && fullScreenData) {
					// 如果是缓存数据则进行懒加载, 不做其它判断
					ll_container.addView(view);
				} else {
					if (checkPageHeight()) {
						ll_container.addView(view);
						pageData.add(bean);
					} else {
						// 剩余元素
						List<Bean> restList = dataList.subList(i, dataList.size());
						if (bean.equals(ITEM_TYPE, ITEM_TYPE_TEXT) && !TextUtils.isEmpty(content)
								&& childView instanceof TextView) {
							// 超出屏幕的文本内容分段处理, 当然也可以不做处理
							TextView textView = (TextView) childView;
							int canRenderNum = TextViewUtils.canRenderNum(textView, content, mWidth,
									(int) (screenHeight - mHeight + height));
							if (canRenderNum > 0) {
								String preText = content.substring(0, canRenderNum);
								Bean preConBean = createTextBean(preText);
								ll_container.addView(getOwnTextView(preConBean));
								pageData.add(preConBean);

								if (canRenderNum < content.length()) {
									// 设置剩余的文本, 非空判断, 文本绝对存在, 因为已经标识出放不下了
									Bean afterConBean = createTextBean(PARAGRAPH_PRE + content.substring(canRenderNum));
									if (!restList.isEmpty()) {
										// The remainder carries PARAGRAPH_PRE so the next page
										// continues it without an indent.
										restList.set(0, afterConBean);
									}
								}
							}
						}
						savePageData(true);
						activity.setRestData(restList);
						break;
					}
				}
			}
		}

		if (callback != null) {
			callback.onSuccess(null);
		}

		if (isCached && fullScreenData) {
			// 如果是缓存数据则进行懒加载, 不做其它判断
			ll_loading.setVisibility(View.GONE);
		} else if (!hasFileData()) {
			// With no files left, whatever was placed is cached as final. If nothing remains for
			// later pages, this page is the last one, which fixes the screen total.
			savePageData(true);
			ll_loading.setVisibility(View.GONE);
			List<Bean> restData = activity.getRestData();
			if (restData == null || restData.isEmpty()) {
				activity.setScreenTotal(page + 1);
				renderHeaderAndFooter();
			}
		} else if (checkPageHeight()) {
			// 超出范围进行读取
			String filename = activity.getFileIndex(true) + ".json";
			File localFile = getJsonFile(title, filename);
			final String url = urlPre + filename;
			DocMgr.loadData(localFile, url, new CmdCallback() {
				@Override
				public void onSuccess(OutBean outBean) {
					// The load callback posts its work through the handler before touching views.
					final Bean data = (Bean) outBean.getData();
					handler.post(new Runnable() {
						@Override
						public void run() {
							activity.setFileTotal(data.getInt(DATA_PAGE_TOTAL));
							dataList = data.getList(DATA_PAGE_LIST);
							render(new CmdCallback() {
								@Override
								public void onSuccess(OutBean outBean) {
									calculateScreenTotal(dataList);
								}

								@Override
								public void onError(OutBean outBean) {

								}
							});
						}
					});
				}

				@Override
				public void onError(OutBean outBean) {
					handleError(outBean);
				}
			});
		} else {
			ll_loading.setVisibility(View.GONE);
		}
	}

	/**
	 * Resolves storage/title/fileName and creates the parent folders if they are missing.
	 */
	private File getJsonFile(String title, String fileName) {
		File file = new File(StorageHelper.getInstance().getFilePath().getAbsolutePath() + "/" + title, fileName);

		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return file;
	}

	/**
	 * Caches the partial page as not full, then caps the adapter at page + 1 so no further pages
	 * are offered.
	 */
	private void handleError(final OutBean outBean) {
		savePageData(false);
		activity.setIsSuccess(false);
		handler.post(new Runnable() {
			@Override
			public void run() {
				DocViewAdapter adapter = activity.getDocViewAdapter();
				adapter.setCount(page + 1);
				adapter.notifyDataSetChanged();
				ll_loading.setVisibility(View.GONE);
				activity.showShortMsg(outBean.getRealErrorMsg());
			}
		});
	}

	/**
	 * The list is copied, so later pageData changes do not alter the cached bean. The flag decides
	 * whether a later visit renders the cache without height checks.
	 */
	private void savePageData(boolean fullScreenData) {
		Bean cacheBean = new Bean().set(IS_FULL_SCREEN, fullScreenData).set(DATA_PAGE_INDEX, page).set(DATA_PAGE_LIST,
				new ArrayList<>(pageData));
		activity.addPageData(page, cacheBean);
	}

	private boolean hasFileData() {
		// A file total of zero means no file has loaded yet, so loading is still allowed.
		return activity.getFileTotal() == 0 || activity.getFileIndex(false) < activity.getFileTotal();
	}

	@NonNull
	private LinearLayout.LayoutParams resetLayoutParams(Bean conBean, ImageView imageView) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		int maxWidth = mWidth - 40;
		int maxHeight = screenHeight - 40;
		int width = ImageUtils.dip2px(conBean.getInt("iw"));
		int height = ImageUtils.dip2px(conBean.getInt("ih"));
		if (width > maxWidth || height > maxHeight) {
			// 只能同时满足一个, 不大于的那个需要根据比例调整
			double scale = maxWidth / (maxHeight * 1.0);
			double mScale = width / (height * 1.0);
			if (mScale > scale) {
				height = (height * maxWidth / width);
				width = maxWidth;
			} else {
				width = (width * maxHeight / height);
				height = maxHeight;
			}
		}
		params.width = width;
		params.height = height;
		imageView.setLayoutParams(params);
		return params;
	}

	/**
	 * True only while the accumulated height is still below the usable height.
	 */
	private boolean checkPageHeight() {
		return mHeight < screenHeight;
	}

	@Override
	public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for inflating item and measuring views later.
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_doc_view, container, false);

		ll_container = (LinearLayout) view.findViewById(R.id.ll_container);
		ll_loading = view.findViewById(R.id.ll_loading);

		top_title = (TextView) view.findViewById(R.id.top_title);
		top_time = (TextView) view.findViewById(R.id.top_time);
		bottom_left = (TextView) view.findViewById(R.id.bottom_left);
		bottom_right = (TextView) view.findViewById(R.id.bottom_right);

		ll_water_mark = (LinearLayout) view.findViewById(R.id.ll_water_mark);
		tv_water_mark1 = (AutofitTextView) view.findViewById(R.id.tv_water_mark1);
		tv_water_mark2 = (AutofitTextView) view.findViewById(R.id.tv_water_mark2);
		tv_water_mark3 = (AutofitTextView) view.findViewById(R.id.tv_water_mark3);

		top_bar_click = view.findViewById(R.id.top_bar_click);
		return view;
	}

	public void setActivity(DocViewActivity activity) {
		this.activity = activity;
	}

	public void setPage(int page) {
		this.page = page;
	}

	/**
	 * Holder returned by getTextView and getImgView. content is set only for text, so image items
	 * skip the split branch.
	 */
	private class ViewObject {
		private float height;
		private View view;
		private View childView;
		private String content;

		public float getHeight() {
			return height;
		}

		public void setHeight(float height) {
			this.height = height;
		}

		public View getView() {
			return view;
		}

		public void setView(View view) {
			this.view = view;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public View getChildView() {
			return childView;
		}

		public void setChildView(View childView) {
			this.childView = childView;
		}
	}
}
