package com.melmeza.echat.icbc.docview.activity;

import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.widget.IWebView;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.UserLoginInfo;
import com.melmeza.echat.icbc.services.webview.WebviewParam;
import com.melmeza.echat.icbc.utils.CommTypeUtils;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.OpenUrlUtils;
import com.melmeza.echat.icbc.utils.StringUtils;

import me.grantland.widget.AutofitTextView;

public class DocWebViewActivity extends BaseActivity
{
    /**
     * Encoding for local files when the intent carries no CODING extra.
     */
    public static final String DEFAULT_ENCODE = "GBK";
    /**
     * Used for both the default and the fixed-width font size, only for local files.
     */
    public static final int DEFAULT_TXT_FONT_SIZE = 16;
    /**
     * Intent extra keys read in onCreate and showContent.
     */
    public static final String URL = "URL";
    public static final String TITLE = "TITLE";
    public static final String CODING = "CODING";
    /**
     * All five views are looked up in initView and stay null until it runs.
     */
    private IWebView webView;
    private ProgressBar web_view_progress;
    private LinearLayout ll_water_mark;
    private LinearLayout ll_loading;
    private ImageView circle;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_web_view);

        String strTitle = getIntent().getStringExtra(TITLE);
        // A missing or empty title falls back to the fixed test caption.
        strTitle = TextUtils.isEmpty(strTitle) ? "文档预览测试" : strTitle;
        setBarTitle(strTitle);
        // initView must come first, because showContent uses the web view and progress bar it
        // binds.
        initView();
        showContent();
    }

    private void showContent()
    {
        String url = getIntent().getStringExtra(URL);
        String coding = getIntent().getStringExtra(CODING);
        WebSettings webSettings = webView.getSettings();
        //设置WebView支持缩放
        webSettings.setSupportZoom(true);
        //多点触控
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);

        // A null URL takes the external branch and is still logged and passed to loadUrl below.
        if (url != null && url.startsWith("file://"))// 内部文档
        {
            // The CODING extra wins; an empty or missing one falls back to DEFAULT_ENCODE.
            if(StringUtils.isNotEmpty(coding)){
                webSettings.setDefaultTextEncodingName(coding);
            }else{
                webSettings.setDefaultTextEncodingName(DEFAULT_ENCODE);// 设置字符编码
            }
            webSettings.setDefaultFontSize(DEFAULT_TXT_FONT_SIZE);// 设置字体的大小
            webSettings.setDefaultFixedFontSize(DEFAULT_TXT_FONT_SIZE);// 设置等宽字体的大小
        } else // 外部文档
        {
            // Only external pages get the watermark, built from the current login info.
            renderWaterMarker();
            //将图片调至合适webView的大小
            webSettings.setUseWideViewPort(true);
            //缩放至屏幕的大小
            webSettings.setLoadWithOverviewMode(true);
        }

        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setWebViewClient(new MyWebViewClient());
        // The bar is reset and shown before loading starts; MyWebChromeClient hides it again.
        web_view_progress.setVisibility(View.VISIBLE);
        web_view_progress.setProgress(0);
        EMLog.d("DocWebViewActivity", url);
        webView.loadUrl(url);
    }

    private void initView()
    {
        web_view_progress = (ProgressBar) findViewById(R.id.web_view_progress);
        ll_water_mark = (LinearLayout) findViewById(R.id.ll_water_mark);
        ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
        circle = (ImageView) findViewById(R.id.circle);
        webView = (IWebView) findViewById(R.id.webView);
    }

    /**
     * Inflates three watermark rows into ll_water_mark and writes the user text into them. It then
     * widens and rotates the container so the rows run along the diagonal of the area below the
     * top strip. With no login info every row gets an empty string.
     */
    private void renderWaterMarker()
    {
        StringBuilder textBuilder = new StringBuilder();
        UserLoginInfo userLoginInfo = EMSessionManager.getLoginInfo();
        if (userLoginInfo != null)
        {
            textBuilder.append(userLoginInfo.getLoginName()).append("\t")
                    .append(userLoginInfo.getName()).append("\t")
                    .append(userLoginInfo.getStr("DEPT_NAME")).append("\t")
                    .append(DateUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
        }
        int iRow = 3;
        for (int i = 0; i < iRow; i++)// 按行添加水印文字
        {
            View.inflate(this, R.layout.row_warter_mark, ll_water_mark);
        }

        // Only direct children of ll_water_mark are checked, so a row whose root is not an
        // AutofitTextView keeps its layout text.
        for (int i = 0; i < ll_water_mark.getChildCount(); i++)
        {
            View childAt = ll_water_mark.getChildAt(i);
            if (childAt instanceof AutofitTextView)
            {
                AutofitTextView autofitTextView = (AutofitTextView) childAt;
                autofitTextView.setText(textBuilder.toString());
            }
        }

        // The watermark area is the window minus a 140dp strip at the top.
        int top = ImageUtils.dip2px(140);
        float waterHeight = EChatApp.getInstance().getWindowHeight() - top;
        float waterWidth = EChatApp.getInstance().getWindowWidth();
        ViewGroup.LayoutParams layoutParams = ll_water_mark.getLayoutParams();
        // Width takes the longer side so the rows still reach across the area once rotated.
        layoutParams.width = (int) Math.max(waterWidth, waterHeight);
        ll_water_mark.setLayoutParams(layoutParams);

        // 三角函数
        double atan = Math.atan(waterHeight / waterWidth);
        // Angle of the area's diagonal in whole degrees. Example: a 1080x1920 px window with a 420
        // px top strip gives height 1500; atan(1500/1080) is about 54.2 degrees, which rounds to
        // 54, so the rows turn by -54.
        int angle = Math.round((float) (atan / Math.PI * 180));
        // In portrait the container is as wide as the area is tall, so it moves left by half the
        // overflow. With the numbers above that is -(1500-1080)/2 = -210 px.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            ll_water_mark.setTranslationX(-(waterHeight - waterWidth) / 2);
        ll_water_mark.setRotation(-angle);
    }

    private void showLoading()
    {
        // Spins the circle around its own centre once every 700 ms with no end, then shows the
        // loading overlay; hideLoading stops the spin and hides the overlay.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());//设置动画的插值器
        rotateAnimation.setRepeatCount(Animation.INFINITE);//设置重复次数
        rotateAnimation.setDuration(700);//设置动画的时长
        circle.startAnimation(rotateAnimation);//给imageView添加动画效果
        ll_loading.setVisibility(View.VISIBLE);
    }

    private void hideLoading()
    {
        circle.clearAnimation();
        ll_loading.setVisibility(View.GONE);
    }

    /**
     * Keeps navigation out of this view and refuses pages with certificate errors.
     */
    private class MyWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Each link is handed to OpenUrlUtils as a parameter built from its URL; returning
            // true stops the web view from loading it here.
            OpenUrlUtils.open(DocWebViewActivity.this, WebviewParam.toParam(url, "", url, CommTypeUtils.NULL));
            return true;
        }

        @Override
        public void onPageFinished(WebView webView, String url)
        {
            super.onPageFinished(webView, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // 证书无效时不继续加载
            handler.cancel();
        }
    }

    private class MyWebChromeClient extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView webView, int newProgress)
        {
            web_view_progress.setProgress(newProgress);
            // The bar hides once progress reaches 80, not 100, and later progress calls do not
            // show it again.
            if (newProgress >= 80)
            {
                web_view_progress.setVisibility(View.GONE);
            }
        }
    }
}
