/*
 * A ListView subclass that adds a pull-to-refresh header with a spinning circle, and a footer that
 * loads the next page when scrolling stops on the last row. The circle image lives in the hosting
 * activity's layout. Finger travel is scaled into a header top padding and a circle top margin. On
 * release past a threshold a reload starts, and a worker thread steps the padding back to zero
 * through handler messages. Feeds come from TaskMomentsServices, local storage first and the
 * server as fallback, and are posted to the handler as what 10 (replace) or 11 (append); completed
 * loads schedule a delayed LOAD_DATA_FINISH that slides the circle back up. onScrollStateChanged
 * dereferences adapter, so setAdapter(adapter, taskId, activity) must run before the list is
 * scrolled.
 */
package com.melmeza.echat.icbc.chatui.jobTask;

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
import android.widget.Toast;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.adapter.TaskMomentsAdapter;
import com.melmeza.echat.icbc.chatui.animation.MomentsListAnimation;
import com.melmeza.echat.icbc.dao.TaskDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.jobTask.TaskMomentsServices;
import com.melmeza.echat.icbc.services.jobTask.TaskUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;

import java.util.List;

/**
 * 自定义ListView，带头部刷新标签
 */
public class TaskMomentsListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * currentState is set to LOADING in loadDataForThreeSecond and back to IDLE when the LOAD_DATA
     * case runs inside that same call, so it reads IDLE again once the call returns.
     */
    private static final int LOADSTATE_IDLE = 0;
    private static final int LOADSTATE_LOADING = 1;

    /**
     * Handler what codes; 10 and 11 are also used as what codes for replacing or appending feed
     * lists, so these values must stay distinct from them.
     */
    private static final int DECREASE_HEADVIEW_PADDING = 100;
    private static final int LOAD_DATA = 101;
    private static final int DISMISS_CIRCLE = 102;

    /**
     * 数据加载完成
     **/
    private static final int LOAD_DATA_FINISH = 110;

    /**
     * 首次圈子头部距离标题头部距离，单位(px)
     */
    private static final int CircleMarginTop = 70;
    /**
     * 动画大转圈时，初始状态的距离头部高度，单位（px）
     */
    private final static int INIT_TOP = -ImageUtils.dip2px(30);

    /**
     * Header row added in every constructor; its top padding is the visible pull distance.
     */
    private View headView;

    /**
     * Created lazily by the first loadNextPage, so it stays null until the list first reaches its
     * end.
     */
    private View footerView;

    /**
     * Stays 0 until the first pre-draw with a measured height.
     */
    private int headViewHeight;// headView原始高度

    /**
     * Recorded in dispatchTouchEvent, which sees ACTION_DOWN before any child can consume it.
     */
    private float lastDownY;// 滑动开始的Y值

    private int currentState;// headView的滑动状态

    /**
     * Pull distance in px, one third of the finger travel since the down. It is written by the UI
     * thread in onTouchEvent and by the collapse worker thread.
     */
    private int deltaCount;// 滑动差值

    private boolean isLoading = false; // 记录是否正在加载

    private boolean isLoadingRemote = false;//记录是否正在远程刷新数据

    /**
     * Cleared only on SCROLL_STATE_FLING and set again on touch scroll or idle; volatile because
     * it is read through isListViewFling.
     */
    private volatile boolean enableRefreshTime = true;//是否允许更新动画和时间文字

    /**
     * Copied from onScroll; 0 means the header row is the first visible row, which is required
     * before a drag moves the header.
     */
    private int firstVisibleItem;//第一条可见item

    private TaskMomentsActivity activity;

    private ArrayAdapter<Bean> adapter;

    private String taskId;

    /**
     * 每次获取动态的条数，单位/条
     */
    private static final int COUNT = 10;

    /**
     * Created without a Looper argument, so it runs on the looper of the thread that builds the
     * view. Worker threads post padding and margin steps here, so views are only changed on that
     * thread.
     */
    private Handler handler = new Handler() {
        // 重写handleMessage()方法，此方法在UI线程运行
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DECREASE_HEADVIEW_PADDING:
                    // Applies whatever deltaCount holds when the message is handled, which may
                    // already be later than the value at send time. With arg1 2 no load was
                    // started, and each such message starts its own DismissCircleThread.
                    setHeadViewPaddingTop(deltaCount);
                    if (msg.arg1 == 2) {
                        Thread t = new Thread(new DismissCircleThread());
                        t.start();
                    }
                    break;
                case LOAD_DATA:
                    currentState = LOADSTATE_IDLE;
                    reloadData();
                    break;
                // Arrives 1000 ms after sendLoadFinishEvent and retracts the circle.
                case LOAD_DATA_FINISH:
                    Thread t = new Thread(new DismissCircleThread());
                    t.start();
                    break;
                case DISMISS_CIRCLE:
                    // arg1 carries one step of DismissCircleThread; the last step equals INIT_TOP,
                    // which stops the rotation and hides the circle.
                    int top = msg.arg1;
                    setCircleMargin(top);
                    if (top == INIT_TOP) {
                        ImageView imageView = getCircleImage();
                        if (imageView != null) {
                            MomentsListAnimation.stopRotateAnmiation(imageView);
                            imageView.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                //有新数据到来
                case 11:
                // 10 clears the adapter first (refresh), 11 only appends (next page). msg.obj is
                // the List<Bean> posted by sendFeedListToShow.
                case 10:
                    if (msg.what == 10) {
                        adapter.clear();
                    }
                    adapter.addAll((List<Bean>) msg.obj);
                    break;
            }
        }
    };

    /**
     * True only while a fling is in progress, because enableRefreshTime is false only between
     * SCROLL_STATE_FLING and the next state change.
     */
    public boolean isListViewFling() {
        return !enableRefreshTime;
    }

    public TaskMomentsListView(Context context) {
        super(context);
        initHeadView(context);
    }

    public TaskMomentsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeadView(context);
    }

    public TaskMomentsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHeadView(context);
    }

    /**
     * Returns null until setAdapter supplies the activity, which makes the circle helpers no-ops.
     */
    private ImageView getCircleImage() {
        return activity != null ? (ImageView) activity.findViewById(R.id.moment_header_progress) : null;
    }

    protected void setCircleMargin(int topMargin) {
        ImageView imageView = getCircleImage();
        if (imageView != null) {
            // The cast requires the circle's parent to give it margin layout params.
            RelativeLayout.MarginLayoutParams mp = (RelativeLayout.MarginLayoutParams) imageView.getLayoutParams();
            mp.topMargin = topMargin;
            imageView.setLayoutParams(mp);
        }
    }

    /**
     * 初始化头部刷新View
     *
     * @param context
     */
    private void initHeadView(Context context) {
        // Inflated with a null root, so the ListView supplies the layout params when the header is
        // added.
        headView = LayoutInflater.from(context).inflate(R.layout.header_moments_list, null);
        addHeaderView(headView);// 轮播图所在的View加入到ListView的头部

        headView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // 当视图树要绘制的时候调用，此方法在绘制结束之前调用
                // 此时视图的宽和高已经测量完，所以可以计算headView的高度

                if (headView.getMeasuredHeight() > 0) {
                    // Keeps the first non-zero measured height and then unregisters. Returning
                    // true lets the frame draw either way.
                    headViewHeight = headView.getMeasuredHeight();
                    // 移除观察者
                    headView.getViewTreeObserver().removeOnPreDrawListener(this);
                }

                return true;
            }
        });
        // The list listens to its own scrolling to track firstVisibleItem and to trigger paging.
        this.setOnScrollListener(this);
        currentState = LOADSTATE_IDLE;
        firstVisibleItem = 0;
        setSelector(new ColorDrawable(Color.TRANSPARENT));

        setItemsCanFocus(true);
    }

    /**
     * 初始化尾部自动刷新View
     *
     * @param context
     */
    private void initFooterView(Context context) {
        footerView = LayoutInflater.from(context).inflate(R.layout.row_moments_footer, null);
        addFooterView(footerView);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 按下时记录起始Y值
        float moveY = ev.getY();
        // Only ACTION_DOWN is used: it stores the start Y. Every event is then dispatched
        // unchanged.
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastDownY = moveY;
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;

            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 只有现在轮播图已经完全展示出来才允许下拉刷新操作
        float moveY = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: the finger moves 150 px below lastDownY, so nowDeltaCount is 50. If the
                // previous move gave 45, grepDegree is 5 and deltaCount becomes 50.
                int nowDeltaCount = (int) ((moveY - lastDownY) / 3);
                int grepDegree = nowDeltaCount - deltaCount;
                deltaCount = nowDeltaCount;
                // 1.当前状态为加载状态就不处理滑动效果
                // 2.只有下拉时才处理滑动效果
                // 3.只有当头部全部显示的时候，才处理滑动效果
                if (currentState != LOADSTATE_LOADING && firstVisibleItem == 0
                        && headView.getBottom() >= headViewHeight) {
                    // 动态的设置headView的外边距，可以有效的控制headView的显示状态
                    setHeadViewPaddingTop(deltaCount);
                    // The animation receives the previous and current deltaCount, each times 5:
                    // with 45 and 50 it gets 225 and 250.
                    ImageView imageView = getCircleImage();
                    if (imageView != null) {
                        MomentsListAnimation.startCWAnimation(imageView, (deltaCount - grepDegree) * 5, deltaCount * 5);
                    }
                    // The circle follows the pull from INIT_TOP but stops at CircleMarginTop, 70
                    // px; for example 50 px of pull puts it 50 px below INIT_TOP.
                    int top = INIT_TOP + deltaCount;
                    if (top > CircleMarginTop) {
                        setCircleMargin(CircleMarginTop);
                    } else {
                        setCircleMargin(top);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // 开启一个子线程，不断改变deltaCount的值
                int is_loadding = 2;
                // A load starts only when the uncapped circle top passed CircleMarginTop, that is
                // deltaCount > 70 - INIT_TOP, under the same gates as a move. Flag 1 keeps the
                // circle spinning; 2 makes the collapse retract it.
                if (((deltaCount + INIT_TOP) > CircleMarginTop) && currentState != LOADSTATE_LOADING && firstVisibleItem == 0
                        && headView.getBottom() >= headViewHeight) {
                    //如果当前状态没有在加载，则开始在handler中执行加载任务
                    loadDataForThreeSecond();
                    startCircleAnimation();

                    is_loadding = 1;
                }
                // The header collapses on every release, whether or not a load started.
                collapseHeader(is_loadding);
                break;
            default:
                break;
        }
        // The super call still runs, so normal list scrolling continues during a pull.
        return super.onTouchEvent(ev);
    }

    private void startCircleAnimation() {
        ImageView imageView = getCircleImage();
        if (imageView != null) {
            MomentsListAnimation.startRotateAnimation(imageView);
        }
    }

    /**
     * Calls handleMessage directly, so LOAD_DATA runs synchronously on the calling thread instead
     * of being queued.
     */
    private void loadDataForThreeSecond() {
        currentState = LOADSTATE_LOADING;
        Message msg = Message.obtain();
        msg.what = LOAD_DATA;
        handler.handleMessage(msg);
    }

    /**
     * 动态展示数据
     *
     * @param adapter
     */
    public void setAdapter(ArrayAdapter<Bean> adapter, String taskId, TaskMomentsActivity activity) {
        // Besides binding, this starts the first load at once, with the circle placed at
        // CircleMarginTop and spinning.
        super.setAdapter(adapter);
        this.adapter = adapter;
        this.activity = activity;
        this.taskId = taskId;

        setCircleMargin(CircleMarginTop);
        startCircleAnimation();
        loadDataForThreeSecond();

        // When a row goes to the scrap heap its views are reset to a fixed visibility and cleared
        // images. feedLikes is rebuilt with one like icon 16 dp wide. The adapter then binds every
        // reused row from the same starting state.
        this.setRecyclerListener(new RecyclerListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onMovedToScrapHeap(View view) {
                TaskMomentsAdapter.ViewHolder holder = (TaskMomentsAdapter.ViewHolder) view.getTag();
                if (holder != null) {
                    View[] showArr = new View[]{holder.uName, holder.publish_time, holder.showMyCommentLayout, holder.headerImg, holder.linkText, holder.feedLikes
                            , holder.linkImg, holder.linkClick};
                    for (View v : showArr) {
                        v.setVisibility(View.VISIBLE);
                    }

                    View[] goneArr = new View[]{holder.linkShowName, holder.normalMode, holder.content, holder.more, holder.location, holder.feed_del,
                            holder.pic_single, holder.sendFeedAgain, holder.linkMode, holder.linkDis, holder.fileMode, holder.fileShowName, holder.fileDis};
                    for (View v : goneArr) {
                        v.setVisibility(View.GONE);
                    }
                    // Each child of pic_multi is cast to ImageView, so that container must hold
                    // only ImageViews.
                    for (int i = 0; i < holder.pic_multi.getChildCount(); i++) {
                        ImageView img = (ImageView) holder.pic_multi.getChildAt(i);
                        img.setImageDrawable(null);
                        img.setVisibility(View.GONE);
                    }
                    holder.pic_single.setImageDrawable(null);
                    holder.headerImg.setImageDrawable(null);

                    // View.setBackground needs API 16, hence the JELLY_BEAN TargetApi.
                    holder.content.setBackground(null);
                    holder.feedLikes.removeAllViews();
                    ImageView imageView = new ImageView(getContext());
                    ViewGroup.MarginLayoutParams param = new ViewGroup.MarginLayoutParams(MomentsUtils.dip2px(getContext(), 16), ViewGroup.LayoutParams.WRAP_CONTENT);
                    imageView.setLayoutParams(param);
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.likeicon));

                    holder.feedLikes.addView(imageView);
                    holder.comment_container.removeAllViews();
                }
            }
        });
    }

    /**
     * 动态设置ListView的头部View
     *
     * @param deltaY
     */
    private void setHeadViewPaddingTop(int deltaY) {
        // While the header is pulled open (positive padding) the list is disabled; at zero or
        // below it is enabled again.
        headView.setPadding(0, deltaY, 0, 0);
        if (deltaY > 0)
            this.setEnabled(false);
        else
            this.setEnabled(true);
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE://拖动停止
                //允许更新动画和时间文字。
                if (!enableRefreshTime) {
                    enableRefreshTime = true;
                }

                // getCount includes the header and footer rows, so this fires when the last row,
                // the footer if present, is visible at rest.
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    loadNextPage();
                }
                // Rebinds the visible rows now that isListViewFling reports false.
                adapter.notifyDataSetChanged();
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL://滑屏
                enableRefreshTime = true;
                break;
            case OnScrollListener.SCROLL_STATE_FLING://抛屏
                //禁止更新动画和时间文字。
                enableRefreshTime = false;
                break;
        }
    }

    /**
     * Example: deltaCount 100 gives time 50 and num 10, so _rate is 10 and ten messages 5 ms apart
     * step the padding 90, 80 … 10 and then 0. Example: deltaCount 8 gives num 1, a single step
     * straight to 0. A negative deltaCount gives a negative num, so the loop sends nothing.
     */
    private void collapseHeader(final int is_loading) {
        if (deltaCount != 0) {
            float time = deltaCount / 2.0f;
            int timeCount = 5;
            int num = (int) (time / timeCount) == 0 ? 1 : (int) (time / timeCount);
            final int _rate = deltaCount / num == 0 ? 1 : deltaCount / num;
            final int finalNum = num;
            new Thread() {
                @Override
                public void run() {
                    for (int i = 0; i < finalNum; i++) {
                        // The last step forces exactly 0, so integer rounding in _rate cannot
                        // leave the header partly open.
                        if (i == finalNum - 1) {
                            deltaCount = 0;
                        } else {
                            deltaCount = deltaCount - _rate;
                            // Stops without sending once deltaCount drops below zero.
                            if (deltaCount < 0) {
                                return;
                            }
                        }

                        Message msg = Message.obtain();
                        msg.what = DECREASE_HEADVIEW_PADDING;
                        msg.arg1 = is_loading;
                        handler.sendMessage(msg);

                        // 控制线程睡眠时间
                        try {
                            sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * 显示自动刷新恢复大转圈
     */
    private class DismissCircleThread implements Runnable {
        /**
         * 分步加载次数
         */
        private final int COUNT = 10;
        /**
         * 起始外边距
         */
        private int marginTop;
        /**
         * 每次移动的距离
         */
        private final int deltaMargin;

        public DismissCircleThread() {
            // Reads the margin on the constructing thread and dereferences getCircleImage(), so
            // the activity must be set and must contain the circle.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getCircleImage().getLayoutParams();
            marginTop = lp.topMargin;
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

    /**
     * 处理新接收的动态消息
     *
     * @param feedList
     * @param type 10：下拉刷新 11：上拉刷新
     */
    private void sendFeedListToShow(List<Bean> feedList, int type) {
        // Saves the first bean's LAST_MODIFIED as the task's feed timestamp, which reloadData
        // later reads for incremental fetches. feedList.get(0) requires a non-empty list; every
        // caller checks this first.
        new TaskDao().setFeedLastMoidfy(taskId, feedList.get(0).getLong("LAST_MODIFIED"));
        handler.sendMessage(handler.obtainMessage(type, feedList));

        sendLoadFinishEvent();
    }

    /**
     * 加载本地和SDK中的动态消息
     */
    private void loadFeeds() {
        // isLoading is shared with loadNextPage and cleared by sendLoadFinishEvent. An empty
        // previous asks for the newest COUNT feeds: local first, the server if none are stored.
        if (!isLoading) {
            isLoading = true;
            int type = 10;
            List<Bean> feedList = new TaskMomentsServices(taskId).getFeeds("", COUNT);
            if (feedList != null && !feedList.isEmpty()) {
                sendFeedListToShow(feedList, type);
            } else {
                loadNetFeeds("", COUNT, type);
            }
        }
    }

    /**
     * 从服务端加载动态
     *
     * @param previous
     */
    private void loadNetFeeds(String previous, int count, final int type) {
        // A DELETE flag hands off to TaskUtils.showDeleteInfo. An empty page shows the "all
        // loaded" toast and drops the footer. The Toast and removeFooterView helpers post their
        // work through activity.runOnUiThread.
        new TaskMomentsServices(taskId).getFeeds(previous, count, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                if (outBean.getBoolean("DELETE")) {
                    TaskUtils.showDeleteInfo(activity, taskId);
                } else {
                    List<Bean> feedsListTemp = outBean.getDataList();
                    if (feedsListTemp != null && !feedsListTemp.isEmpty()) {
                        sendFeedListToShow(feedsListTemp, type);
                    } else {
                        //数据加载完毕，移除尾部刷新View
                        Toast(getContext().getString(R.string.task_load_all));
                        removeFooterView();
                    }
                }
                sendLoadFinishEvent();
            }

            @Override
            public void onError(OutBean outBean) {
                sendLoadFinishEvent();
                Toast(getContext().getString(R.string.task_get_data_fail));
            }
        });
    }

    /**
     * 自动加载下一页动态数据
     */
    private void loadNextPage() {
        if (!isLoading) {
            isLoading = true;

            if (footerView == null) {
                initFooterView(getContext());
            }
            footerView.setVisibility(View.VISIBLE);

            int type = 11;
            // The local page is keyed by the last item's TIME_MILLIS; the server fallback is keyed
            // by its ID.
            List<Bean> feedList = new TaskMomentsServices(taskId).getFeeds(getLocalPrevious(), COUNT);
            if (feedList != null && !feedList.isEmpty()) {
                sendFeedListToShow(feedList, type);
            } else {
                loadNetFeeds(getNetPrevious(), COUNT, type);
            }
        }
    }

    private String getNetPrevious() {
        // Both helpers read the last adapter item, so the adapter must hold at least one item.
        return adapter.getItem(adapter.getCount() - 1).getStr("ID");
    }

    private String getLocalPrevious() {
        return adapter.getItem(adapter.getCount() - 1).getStr("TIME_MILLIS");
    }

    /**
     * 进行动态数据的远程刷新
     */
    private void reloadData() {
        // A stored timestamp above 0 means local feeds exist: only changes since then are fetched,
        // and a non-empty result replaces the list. Otherwise loadFeeds loads the first page.
        // isLoadingRemote stops overlapping remote fetches and is reset in both callbacks.
        if (!isLoadingRemote) {
            //读取本地动态最后一次更新时间
            TaskDao feedDao = new TaskDao();
            long lastModify = feedDao.getLastFeedModified(taskId);
            //有本地数据时从远程增量刷新，否则加载本地动态
            if (lastModify > 0) {
                isLoadingRemote = true;
                TaskMomentsServices momentsUtil = new TaskMomentsServices(taskId);
                momentsUtil.getIncrements(lastModify, COUNT, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        List<Bean> dataList = outBean.getDataList();
                        if (!dataList.isEmpty()) {
                            int type = 10;
                            sendFeedListToShow(dataList, type);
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
                isLoadingRemote = false;
            }
        }
    }

    private void sendLoadFinishEvent() {
        // isLoading clears at once, so paging can resume, while the circle only retracts one
        // second later.
        isLoading = false;
        Message msg = Message.obtain();
        msg.what = LOAD_DATA_FINISH;
        handler.sendMessageDelayed(msg, 1000);
    }

    /**
     * 消除尾部刷新View
     */
    private void removeFooterView() {
        // Posts ListView.removeFooterView(footerView) to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeFooterView(footerView);
            }
        });
    }

    /**
     * Shows a short toast on the UI thread, so it can be called from network callbacks.
     */
    private void Toast(final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
