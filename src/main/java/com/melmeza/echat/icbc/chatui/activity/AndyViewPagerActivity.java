package com.melmeza.echat.icbc.chatui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.login.LoginActivity;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.viewpager.transforms.CubeOutTransformer;

/**
 * 功能介绍：可左右翻动的引导页。最后一页的按钮在从“关于”打开时（extra "about" 为 true）返回，
 * 否则进入登录页。
 */
public class AndyViewPagerActivity extends BaseActivity {

	/**
	 * The three arrays are parallel: index i of each fills page i, and PAGE_TITLES.length is the
	 * page and dot count, so they must stay the same length.
	 */
	private static final int[] PAGE_IMAGES = {
			R.drawable.mm_title_btn_compose_normal,
			R.drawable.web_menu_task,
			R.drawable.web_menu_mail,
			R.drawable.saoyisao,
	};
	private static final String[] PAGE_TITLES = {
			"即时沟通",
			"工作圈",
			"邮件",
			"扫一扫",
	};
	private static final String[] PAGE_TEXTS = {
			"与同事单聊、群聊，发送文字、语音、图片和文件",
			"任务协作，动态与进度一目了然",
			"随时收发邮件，新邮件即时提醒",
			"扫描二维码，打开应用或确认登录",
	};

	private LinearLayout dots;
	private View startButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_andy_view_pager);

		final boolean fromAbout = getIntent().getBooleanExtra("about", false);

		dots = (LinearLayout) findViewById(R.id.guide_dots);
		for (int i = 0; i < PAGE_TITLES.length; i++) {
			View dot = new View(this);
			// Each dot is 8dp square with 4dp on each side, so neighbouring dots are 8dp apart.
			int size = ImageUtils.dip2px(8);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.leftMargin = size / 2;
			params.rightMargin = size / 2;
			dots.addView(dot, params);
		}

		startButton = findViewById(R.id.guide_start);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opened from "About", the button just closes and returns to that screen.
				if (!fromAbout) {
					startActivity(new Intent(AndyViewPagerActivity.this, LoginActivity.class));
				}
				finish();
			}
		});

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setPageTransformer(true, new CubeOutTransformer());
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The page is added to the container here and returned as the key that
				// isViewFromObject compares.
				View page = View.inflate(container.getContext(), R.layout.row_guide_page, null);
				((ImageView) page.findViewById(R.id.guide_image)).setImageResource(PAGE_IMAGES[position]);
				((TextView) page.findViewById(R.id.guide_title)).setText(PAGE_TITLES[position]);
				((TextView) page.findViewById(R.id.guide_text)).setText(PAGE_TEXTS[position]);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return PAGE_TITLES.length;
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// ViewPager does not call onPageSelected for the first page, so its dot and button are set
		// here.
		showPage(0);
	}

	/**
	 * Highlights the page's dot; the button shows only on the last page.
	 */
	private void showPage(int position) {
		for (int i = 0; i < dots.getChildCount(); i++) {
			dots.getChildAt(i).setBackgroundColor(i == position ? 0xFFDA5A4D : 0xFFCCCCCC);
		}
		// INVISIBLE keeps the button's space in the layout, so the page does not shift when it
		// appears.
		startButton.setVisibility(position == PAGE_TITLES.length - 1 ? View.VISIBLE : View.INVISIBLE);
	}
}
