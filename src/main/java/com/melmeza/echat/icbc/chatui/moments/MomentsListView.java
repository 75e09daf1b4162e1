/*
 * A ListView for the moments feed that adds pull-to-refresh through a header and load-more through
 * a lazily added footer. Touch handling turns finger travel into header padding and moves and
 * rotates a progress circle that lives in the hosting MomentsActivity. Releasing past a threshold
 * calls reloadData; reaching the bottom calls loadNextPage. Both paths try the local
 * MomentsServices store first, then the remote service, and send results to the handler as code 10
 * (replace) or 11 (append). Background threads animate collapse and circle dismissal by posting
 * step messages to the handler, which is bound to the constructing thread's looper. setAdapter
 * must be called before scrolling, because it stores the adapter that scroll and paging code use,
 * and it starts the first load.
 */
package com.melmeza.echat.icbc.chatui.moments;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.adapter.MomentsAdapter;
import com.melmeza.echat.icbc.chatui.animation.MomentsListAnimation;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.moments.MomentsServices;
import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;

import java.util.List;

/**
 * 朋友圈主界面列表，支持下拉刷新与滑到底部加载更多
 */
public class MomentsListView extends ListView implements AbsListView.OnScrollListener {
    private static final String TAG = "MomentsListView";

    /**
     * Values of currentState; LOADSTATE_LOADING blocks both the pull gesture and the release
     * trigger.
     */
    private static final int LOADSTATE_IDLE = 0;

    private static final int LOADSTATE_LOADING = 1;

    /**
     * Posted once per collapse step by collapseHeader; arg1 is 1 when a refresh was triggered and
     * 2 when it was not.
     */
    private static final int DECREASE_HEADVIEW_PADDING = 100;

    private static final int LOAD_DATA = 101;

    /**
     * arg1 carries the circle's new top margin in pixels; reaching INIT_TOP also stops and hides
     * it.
     */
    private static final int DISMISS_CIRCLE = 102;

    /**
     * Sent with a 1000 ms delay by sendLoadFinishEvent and starts the circle dismissal.
     */
    private static final int LOAD_DATA_FINISH = 110;

    // 旋转圈距离顶部间隔
    private static final int CircleMarginTop = 70;

    // 旋转圈初始位置，隐藏在顶部之上
    private static final int INIT_TOP = ImageUtils.dip2px(30.0F) * -1;

    private static final int COUNT = 10;

    private View headView;

    /**
     * Stays 0 until the pre-draw listener sees a measured header, so the headView.getBottom()
     * check passes trivially before the first layout.
     */
    private int headViewHeight;

    /**
     * Guards loadFeeds and loadNextPage against overlapping loads; sendLoadFinishEvent clears it.
     */
    private boolean isLoading = false;

    /**
     * Guards only the incremental remote request in reloadData.
     */
    private boolean isLoadingRemote = false;

    /**
     * Finger travel since ACTION_DOWN divided by 3. Touch code writes it on the UI thread, and the
     * collapse thread also writes it.
     */
    private int deltaCount;

    /**
     * False only from SCROLL_STATE_FLING until the next idle or touch-scroll state.
     */
    private volatile boolean enableRefreshTime = true;

    private int currentState;

    /**
     * Copied from onScroll; 0 means the header row is at the top of the list.
     */
    private int firstVisibleItem;

    private float lastDownY;

    private View footerView;

    private MomentsActivity activity;

    private ArrayAdapter<Bean> adapter;

    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            // Codes 10 and 11 match the type values used by loadFeeds, loadNextPage and
            // reloadData; addAll on ArrayAdapter needs API 11, hence the annotation.
            switch (msg.what) {
                case DISMISS_CIRCLE:
                    int margin = msg.arg1;
                    setCircleMargin(margin);
                    // Only the last dismissal step lands exactly on INIT_TOP, so rotation stops
                    // once, at the end.
                    if (margin == INIT_TOP) {
                        ImageView circleImage = getCircleImage();
                        if (circleImage != null) {
                            MomentsListAnimation.stopRotateAnmiation(circleImage);
                            circleImage.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                case LOAD_DATA_FINISH:
                    Thread thread = new Thread(new DismissCircleThread());
                    thread.start();
                    break;
                case DECREASE_HEADVIEW_PADDING:
                    setHeadViewPaddingTop(deltaCount);
                    // Value 2 means the pull ended without a refresh, so the circle retracts now;
                    // with 1 it keeps spinning until LOAD_DATA_FINISH.
                    if (msg.arg1 == 2) {
                        Thread thread2 = new Thread(new DismissCircleThread());
                        thread2.start();
                    }
                    break;
                case LOAD_DATA:
                    // currentState is reset to idle before reloading, so the loading state set by
                    // loadDataForThreeSecond lasts only for that synchronous call.
                    currentState = LOADSTATE_IDLE;
                    reloadData();
                    break;
                // Replaces the whole list with msg.obj.
                case 10:
                    adapter.clear();
                    adapter.addAll((List<Bean>) msg.obj);
                    break;
                // Appends msg.obj after the current items.
                case 11:
                    adapter.addAll((List<Bean>) msg.obj);
                    break;
            }
        }

    };

    /**
     * Every constructor runs initHeadView, so the header is added before any adapter is set.
     */
    public MomentsListView(Context context) {
        super(context);
        initHeadView(context);
    }

    public MomentsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeadView(context);
    }

    public MomentsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHeadView(context);
    }

    public boolean isListViewFling() {
        return !enableRefreshTime;
    }

    /**
     * @return moment_header_progress
     */
    private ImageView getCircleImage() {
        // The circle belongs to the activity layout, not to this list. When the context is not a
        // MomentsActivity this returns null, and every circle operation becomes a no-op.
        return activity != null ? (ImageView) activity
                .findViewById(R.id.moment_header_progress) : null;
    }

    protected void setCircleMargin(int margin) {
        ImageView circleImage = getCircleImage();
        if (circleImage != null) {
            // The layout params must be MarginLayoutParams; DismissCircleThread narrows them
            // further to RelativeLayout.LayoutParams.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) circleImage.getLayoutParams();
            params.topMargin = margin;
            circleImage.setLayoutParams(params);
        }
    }

    private void initHeadView(Context context) {
        // Inflated with no parent, so the header root's layout params come from the list when it
        // is added.
        headView = LayoutInflater.from(context).inflate(
                R.layout.header_moments_list, null);
        addHeaderView(headView);
        if (context instanceof MomentsActivity) {
            activity = (MomentsActivity) context;
        }

        // Records the header height the first time it is measured as positive, then removes itself
        // so later pre-draws skip this work.
        ViewTreeObserver viewTreeObserver = headView.getViewTreeObserver();
        viewTreeObserver
                .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        if (headView.getMeasuredHeight() > 0) {
                            headViewHeight = headView.getMeasuredHeight();
                            headView.getViewTreeObserver()
                                    .removeOnPreDrawListener(this);
                        }
                        return true;
                    }
                });
        // The list listens to itself to learn the first visible item and whether it is flinging.
        setOnScrollListener(this);
        currentState = LOADSTATE_IDLE;
        firstVisibleItem = 0;
        this.setSelector(new ColorDrawable(Color.TRANSPARENT));
        this.setItemsCanFocus(true);

        // ListView's view lookup also searches its header views, so these IDs resolve inside
        // headView.
        TextView userName = (TextView) this.findViewById(R.id.moment_header_userName);
        userName.setVisibility(View.VISIBLE);
        ImageView userIcon = (ImageView) this.findViewById(R.id.moment_header_userImg);
        userName.setText(MomentsUtils.getUserName());
        String iconUrl = ImageUtils.getUserIconUrl(MomentsUtils.getUserCode());
        ImageLoaderUtils.displayImage(iconUrl, userIcon, ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());
    }

    /**
     * Created only on the first loadNextPage call.
     */
    private void initFooterView(Context context) {
        footerView = LayoutInflater.from(context).inflate(
                R.layout.row_moments_footer, null);
        addFooterView(footerView);
    }

    /**
     * Records the down position here, before children see it, because onTouchEvent may never
     * receive ACTION_DOWN when a row consumes it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float downY = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastDownY = downY;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float downY = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Travel is damped by 3: a 300 px drag gives 100. grepDegree is the change since
                // the previous move event.
                int nowDeltaCount = (int) ((downY - lastDownY) / 3.0);
                int grepDegree = nowDeltaCount - deltaCount;
                deltaCount = nowDeltaCount;
                // The header is pulled only when no load is running, the list is at the top, and
                // the header is fully laid out.
                if (currentState != LOADSTATE_LOADING
                        && firstVisibleItem == 0
                        && headView.getBottom() >= headViewHeight) {
                    setHeadViewPaddingTop(deltaCount);
                    ImageView circleImage = getCircleImage();
                    if (circleImage != null) {
                        // Rotates from the previous angle to the current one at 5 degrees per
                        // unit; going from 40 to 44 rotates from 200 to 220 degrees.
                        MomentsListAnimation.startCWAnimation(circleImage, 
                                (deltaCount - grepDegree) * 5,deltaCount * 5);
                    }
                    // The circle starts at INIT_TOP, 30 dp above the top, and follows the pull,
                    // clamped at 70. At density 2, INIT_TOP is -60 and deltaCount 100 gives a
                    // margin of 40.
                    int nowTop = deltaCount + INIT_TOP;
                    if (nowTop > CircleMarginTop) {
                        setCircleMargin(CircleMarginTop);
                    } else {
                        setCircleMargin(nowTop);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                int is_loadding = 2;
                // A refresh needs deltaCount + INIT_TOP above 70; at density 2 that is deltaCount
                // > 130, about 390 px of finger travel.
                if (deltaCount + INIT_TOP > CircleMarginTop
                        && currentState != LOADSTATE_LOADING
                        && firstVisibleItem == 0
                        && headView.getBottom() >= headViewHeight) {// 下拉超过阈值，触发刷新
                    loadDataForThreeSecond();
                    startCircleAnimation();
                    is_loadding = 1;
                }
                // The header always collapses on release; the flag tells the handler whether to
                // retract the circle.
                collapseHeader(is_loadding);
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startCircleAnimation() {
        ImageView circleImage = getCircleImage();
        if (circleImage != null) {
            MomentsListAnimation.startRotateAnimation(circleImage);
        }
    }

    /**
     * 进入加载状态并立即刷新数据
     */
    private void loadDataForThreeSecond() {
        // Calls handleMessage directly rather than posting, so reloadData runs synchronously on
        // the caller's thread.
        currentState = LOADSTATE_LOADING;
        Message msg = Message.obtain();
        msg.what = LOAD_DATA;
        handler.handleMessage(msg);
    }

    /**
     * Stores the adapter for the handler and for paging, shows the spinning circle at its resting
     * margin, and starts the first load.
     */
    public void setAdapter(ArrayAdapter<Bean> adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
        setCircleMargin(CircleMarginTop);
        startCircleAnimation();
        loadDataForThreeSecond();
        // Resets a row's holder as it enters the scrap heap, so a reused row starts from one known
        // layout: base fields shown, optional parts hidden, images cleared.
        setRecyclerListener(new RecyclerListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onMovedToScrapHeap(View view) {
                MomentsAdapter.ViewHolder holder = (MomentsAdapter.ViewHolder) view.getTag();
                if (holder != null) {
                    View[] willShow = {holder.uName, holder.publish_time, holder.showMyCommentLayout,
                            holder.headerImg, holder.linkDis, holder.linkText, holder.feedLikes, holder.linkImg, holder.linkClick};
                    for (View v : willShow) {
                        v.setVisibility(View.VISIBLE);
                    }
                    // linkDis appears in both arrays; because hiding runs second, it ends up GONE.
                    View[] willGone = {holder.linkShowName, holder.normalMode, holder.content,
                            holder.more, holder.location, holder.feed_del, holder.pic_single,
                            holder.sendFeedAgain, holder.linkMode, holder.linkDis};
                    for (View v : willGone) {
                        v.setVisibility(View.GONE);
                    }

                    // Every child of pic_multi is assumed to be an ImageView.
                    for (int i = 0; i < holder.pic_multi.getChildCount(); i++) {
                        ImageView imageview = (ImageView) holder.pic_multi.getChildAt(i);
                        imageview.setImageDrawable(null);
                        imageview.setVisibility(View.GONE);
                    }
                    holder.pic_single.setImageDrawable(null);
                    holder.headerImg.setImageDrawable(null);
                    // View.setBackground needs API 16, hence the JELLY_BEAN annotation.
                    holder.content.setBackground(null);
                    // The likes row is rebuilt with just the 16 dp like icon as its first child.
                    holder.feedLikes.removeAllViews();
                    ImageView likeicon = new ImageView(getContext());
                    likeicon.setLayoutParams(new MarginLayoutParams(MomentsUtils.dip2px(getContext(), 16.0F), ViewGroup.LayoutParams.WRAP_CONTENT));
                    likeicon.setImageDrawable(getResources().getDrawable(R.drawable.likeicon));
                    holder.feedLikes.addView(likeicon);
                    holder.comment_container.removeAllViews();
                }
            }
        });
    }

    /**
     * The list is disabled while the header is pulled down (padding above 0) and enabled again at
     * 0 or below.
     */
    private void setHeadViewPaddingTop(int deltaY) {
        headView.setPadding(0, deltaY, 0, 0);
        if (deltaY > 0) {
            this.setEnabled(false);
        } else {
            this.setEnabled(true);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                if (!enableRefreshTime) {
                    enableRefreshTime = true;
                }
                // view.getCount() includes the header and footer, so this fires when the last row
                // of any kind becomes visible.
                if (view.getLastVisiblePosition() == view.getCount() - 1) {// 滑到底部了
                    loadNextPage();//将加载本地数据和远端数据
                }

                // Runs on every idle state, even when no page load happened.
                adapter.notifyDataSetChanged();
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                enableRefreshTime = true;
                break;
            case OnScrollListener.SCROLL_STATE_FLING:
                enableRefreshTime = false;
                break;
            default:
                break;
        }
    }

    /**
     * Shrinks deltaCount to 0 on a background thread in num steps of about 10 each. Starting from
     * 100: time 50, num 10, rate 10, giving 90, 80, …, 10, then a forced 0. Starting from 6: num
     * becomes 1, and a single step sets 0.
     */
    private void collapseHeader(int is_loading) {
        if (deltaCount == 0) {// 原来的位置就是中间位置,下面的步骤就不用执行了
            return;
        }
        float time = deltaCount / 2f;
        int num = (int) (time / 5);
        if (num == 0) {
            num = 1;
        }
        int rate = deltaCount / num;
        if (rate == 0) {
            rate = 1;
        }
        final int finalNum = num;
        final int _rate = rate;
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < finalNum; i++) {
                    if (i == finalNum - 1) {
                        // The last step snaps to exactly 0, so truncated rate values never leave
                        // padding behind.
                        deltaCount = 0;
                    } else {
                        deltaCount = deltaCount - _rate;
                        // rate * num never exceeds the start value, so this guard only matters if
                        // a new drag rewrites deltaCount while the thread runs.
                        if (deltaCount < 0) {
                            break;
                        }
                    }

                    // The message carries no padding value; the handler reads the shared
                    // deltaCount when it processes the message.
                    Message msg = Message.obtain();
                    msg.what = DECREASE_HEADVIEW_PADDING;
                    msg.arg1 = is_loading;
                    handler.sendMessage(msg);
                    try {
                        Thread.sleep(5L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Delivers the list for display and schedules the finish event, which clears isLoading at
     * once.
     */
    private void sendFeedListToShow(List<Bean> feeds, int what) {
        handler.sendMessage(handler.obtainMessage(what, feeds));
        sendLoadFinishEvent();
    }

    /**
     * Loads the first page of 10 from local storage with an empty previous key and falls back to
     * the remote service when the store returns nothing.
     */
    private void loadFeeds() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        final int type = 10;
        MomentsServices momentsServices = new MomentsServices(getContext());
        List<Bean> feeds = momentsServices.getFeeds("", 10);
        if (feeds != null && !feeds.isEmpty()) {
            sendFeedListToShow(feeds, type);
        } else {
            loadNetFeeds("", 10, type);
        }
    }

    /**
     * The remote callback may run off the UI thread, so the toast and footer removal go through
     * runOnUiThread. An empty result means no more pages, so the footer is removed.
     */
    private void loadNetFeeds(String previous, int count, final int type) {
        new MomentsServices(getContext()).getFeeds(previous, count, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                List<Bean> feeds = outBean.getDataList();
                if (feeds != null && !feeds.isEmpty()) {
                    sendFeedListToShow(feeds, type);
                } else {
                    Toast("已全部加载");
                    removeFooterView();
                    sendLoadFinishEvent();
                }
            }

            @Override
            public void onError(OutBean outBean) {
                sendLoadFinishEvent();
                Toast("获取数据失败");
            }
        });
    }

    /**
     * loadNextPage的触发机制：滑到底部的时候触发
     * 获取过往的加载更多
     * 首先从历史记录中获取，历史记录为空的，将从远程读取
     */
    private void loadNextPage() {
        // A call while a load is running returns without showing the footer.
        if (isLoading) {
            return;
        }
        isLoading = true;
        if (footerView == null) {
            initFooterView(getContext());
        }
        footerView.setVisibility(View.VISIBLE);
        List<Bean> feeds;
        // Type 11 appends below existing rows.
        final int type = 11;

        MomentsServices momentsServices = new MomentsServices(getContext());
        // Local paging keys on the last item's TIME_MILLIS, while remote paging uses its ID.
        feeds = momentsServices.getFeeds(getLocalPrevious(), 10);
        if (feeds != null && !feeds.isEmpty()) {
            sendFeedListToShow(feeds, type);
        } else {
            //没有数据就从远程获取
            loadNetFeeds(getNetPrevious(), 10, type);
        }
    }

    /**
     * 获取列表最后一条数据的ID，用于从远程获取之前的内容
     *
     * @return
     */
    private String getNetPrevious() {
        // Adapter positions exclude the header and footer. This requires at least one loaded item.
        Bean item = adapter.getItem(adapter.getCount() - 1);
        return item.getStr("ID");
    }

    /**
     * 获取本地数据List最后一条数据的TIME_MILLIS
     * 获取之前内容的本地数据
     *
     * @return
     */
    private String getLocalPrevious() {
        Bean item = adapter.getItem(adapter.getCount() - 1);
        return item.getStr("TIME_MILLIS");
    }

    /**
     * 增量获取feeds，采用异步增量获取
     * 没有上次修改时间时，加载第一页数据
     */
    private void reloadData() {
        // With a stored last-modified time, only increments since then are fetched, and a
        // non-empty result replaces the list (code 10). Otherwise the first page is loaded.
        if (isLoadingRemote) {
            return;
        }
        long lastModify = MomentsUtils.getLastMoidfy();
        if (lastModify > 0) {
            isLoadingRemote = true;
            new MomentsServices(getContext()).getIncrements(lastModify, 10, new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                    List<Bean> dataList = outBean.getDataList();
                    if (!dataList.isEmpty()) {
                        sendFeedListToShow(dataList, 10);
                    } else {
                        sendLoadFinishEvent();
                    }
                    isLoadingRemote = false;
                }

                @Override
                public void onError(OutBean outBean) {
                    sendLoadFinishEvent();
                    isLoadingRemote = false;
                }
            });
        } else {
            loadFeeds();
            // Cleared at once because the loadFeeds path is tracked by isLoading, not by this
            // flag.
            isLoadingRemote = false;
        }
    }

    /**
     * Clears isLoading immediately but delays the circle dismissal by one second.
     */
    private void sendLoadFinishEvent() {
        isLoading = false;
        Message msg = Message.obtain();
        msg.what = LOAD_DATA_FINISH;
        handler.sendMessageDelayed(msg, 1000);
    }

    private void removeFooterView() {
        // The cast requires the context to be a MomentsActivity.
        MomentsActivity ctx = (MomentsActivity) getContext();
        ctx.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                removeFooterView(footerView);
            }
        });
    }

    /**
     * Shows a short toast from any thread by posting to the activity's UI thread.
     */
    private void Toast(final String msg) {
        MomentsActivity ctx = (MomentsActivity) getContext();
        ctx.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                android.widget.Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Created on the handler's thread. Its constructor reads the circle's current margin and so
     * needs the circle to exist. run then moves the circle to INIT_TOP in 10 steps 30 ms apart and
     * snaps on the 11th. From 70 with INIT_TOP -60, delta is 13: margins 70, 57, …, -47, then -60.
     */
    private class DismissCircleThread implements Runnable {
        private final int COUNT = 10;

        private int marginTop;

        private final int deltaMargin;

        public DismissCircleThread() {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getCircleImage().getLayoutParams();
            marginTop = params.topMargin;
            // Integer division truncates, which is why the final step uses INIT_TOP rather than
            // the computed value.
            deltaMargin = (marginTop - INIT_TOP) / COUNT;
        }

        @Override
        public void run() {
            for (int i = 0; i <= COUNT; i++) {
                int temp;
                if (i == COUNT) {
                    temp = INIT_TOP;
                } else {
                    temp = marginTop - deltaMargin * i;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                    }
                }

                Message msg = Message.obtain();
                msg.what = DISMISS_CIRCLE;
                msg.arg1 = temp;
                handler.sendMessage(msg);

            }

        }
    }
}
