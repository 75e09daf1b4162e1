/*
 * Shows one task-moments feed fetched by the id passed in the launching intent: its author, time,
 * location, content in text-and-images or link form, likes and comments, and lets the user like,
 * comment, reply and delete. onCreate binds the views and starts loadFeed; on success the feed
 * bean, its like and comment lists and the finished flag are stored in fields, and init fills the
 * page on the UI thread. Later actions call the network services, and their success callbacks post
 * messages to the handler, which updates the lists' views on the main thread. The reply target
 * fields and isMelike are shared between the popup menu, the comment input and the like toggle.
 */
package com.melmeza.echat.icbc.chatui.jobTask;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.GaoDeMapActivity;
import com.melmeza.echat.icbc.chatui.activity.ImageViewActivity;
import com.melmeza.echat.icbc.chatui.adapter.FeedDetailCommentAdapter;
import com.melmeza.echat.icbc.chatui.adapter.MomentsImageAdapter;
import com.melmeza.echat.icbc.chatui.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.icbc.chatui.moments.MomentsBaseActivity;
import com.melmeza.echat.icbc.chatui.widget.ExpandListView;
import com.melmeza.echat.icbc.chatui.widget.FlowLayout;
import com.melmeza.echat.icbc.dao.TaskDao;
import com.melmeza.echat.icbc.dao.TaskFeedDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.jobTask.TaskMomentsNetServices;
import com.melmeza.echat.icbc.services.webview.WebviewParam;
import com.melmeza.echat.icbc.utils.CommTypeUtils;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.OpenUrlUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method that reads feedBean, likeList or commentList assumes loadFeed has already
 * succeeded, because those fields stay null until then.
 */
public class TaskMomentsDetailActivity extends MomentsBaseActivity {
    //详情页面数据
    private Bean feedBean;
    //点赞的集合
    private List<Bean> likeList;
    /**
     * Filled from the feed's COMMENTS list. Positions in it match list rows, so click, delete and
     * refresh handling use the same index.
     */
    private List<Bean> commentList;
    //页面显示数据控件
    private TextView uNameView, publishTimeView, contentView, feedDelView;
    private ImageView headImgView;
    private GridView gridView;
    private ExpandListView feedCommentsGridView;
    /**
     * inputLevel is the overlay layer that hosts the popup action menu (myCommentLayout) and the
     * comment input row (myCommentInputLayout).
     */
    private View feedCommentsLayout, likeModelView, commnetModelView, inputLevel, myCommentLayout, myCommentInputLayout;
    private FlowLayout feedLikesFlowLayout;
    private EditText et_feedComment;
    private TextView tv_feedComment;
    private InputMethodManager inputMethodManager;
    /**
     * True when the current user's like is shown. It picks the popup button label "cancel" or
     * "like".
     */
    private boolean isMelike = false;
    /**
     * The user a reply is addressed to. When they are empty, a comment goes to the feed itself and
     * the prompt falls back to the feed owner's name.
     */
    private String TO_USER_CODE, TO_USER_NAME;
    /**
     * Handler message codes. They must stay distinct from each other and from DELETE (0) so
     * handleMessage picks the right branch.
     */
    private static final int LIKE_ADD = 11;
    private static final int LIKE_REMOVE = 12;
    private static final int COMMENT_REFRESH = 20;
    private static final int DELETE = 0;
    /**
     * Set in loadFeed from the local task record. When true, the delete button, the add-comment
     * area and comment taps are all disabled.
     */
    private boolean isFinish;//是否结束

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moments_detail);
        setBarTitle(R.string.moments_detail);
        // The loading dialog stays up until init runs after the feed arrives, or until the load fails.
        showLoadingDlg("");
        uNameView = (TextView) findViewById(R.id.uName);
        headImgView = (ImageView) findViewById(R.id.headerImg);
        publishTimeView = (TextView) findViewById(R.id.publish_time);
        feedDelView = (TextView) findViewById(R.id.feed_del);
        feedLikesFlowLayout = (FlowLayout) findViewById(R.id.feedLikes);
        feedCommentsGridView = (ExpandListView) findViewById(R.id.feedComments);
        feedCommentsLayout = findViewById(R.id.feedCommentsLayout);
        likeModelView = findViewById(R.id.likeModel);
        commnetModelView = findViewById(R.id.commentModel);
        inputLevel = findViewById(R.id.inputLevel);
        myCommentLayout = findViewById(R.id.myCommentLayout);
        myCommentInputLayout = findViewById(R.id.myCommentInputLayout);
        et_feedComment = (EditText) findViewById(R.id.et_feedComment);
        tv_feedComment = (TextView) findViewById(R.id.tv_feedComment);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard closed when the page opens, before any comment input is shown.
        inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.main).getWindowToken(), 0);
        et_feedComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The reply prompt acts as a hint. It shows only while the input is empty and
                // becomes INVISIBLE, not GONE, so the row keeps its layout space.
                tv_feedComment.setVisibility(TextUtils.isEmpty(editable.toString()) ? View.VISIBLE : View.INVISIBLE);
            }
        });
        // The feed id comes from the "FEED_ID" intent extra; everything on the page is loaded from
        // it.
        String feedId = getIntent().getStringExtra("FEED_ID");
        //查询feed服务，需要根据feedId来获取主信息
        loadFeed(feedId);
    }

    //填充feed信息
    private void init() {
        // Starts from an empty bean. If reading POSITION throws, the empty bean stays and no
        // location row is shown.
        Bean locationBean = new Bean();
        try {
            locationBean = feedBean.getBean("POSITION");
        } catch (Exception e) {

        }
        final String userCode = feedBean.getStr("OWNER");
        String userName = feedBean.getStr("OWNER_NAME");
        //不是自己和项目已经结束 的feed不显示删除按钮
        if (userCode.equals(MomentsUtils.getUserCode()) && !isFinish) {
            feedDelView.setVisibility(View.VISIBLE);
            feedDelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    feedDel();
                }
            });
        }
        uNameView.setText(userName);
        loadUserImage(userCode, headImgView);
        publishTimeView.setText(DateUtils.timeAgo(MomentsUtils.getLongTime(feedBean.getStr("TIME"))));
        if (!locationBean.isEmpty()) {
            TextView locationView = (TextView) findViewById(R.id.location);
            locationView.setVisibility(View.VISIBLE);
            locationView.setText(locationBean.getStr(GaoDeMapActivity.KEY_ADDRESS));
        }
        //完成后无法添加评论
        if (isFinish) {
            findViewById(R.id.showMyCommentLayout).setVisibility(View.GONE);
        }
        //没有link时的处理内容
        if (TextUtils.isEmpty(feedBean.getStr("LINK"))) {
            initNormalMode(feedBean);
        } else {
            initLinkMode(feedBean);
        }
        //显示点赞
        showFeedLike();
        //显示评论
        showFeedComment();
        //取消加载进度功能
        cancelLoadingDlg();
    }

    /**
     * Plain mode shows the TEXT with a copy-and-collect long-press menu keyed to author and text.
     * It also shows the comma-separated IMAGES in a grid.
     */
    private void initNormalMode(final Bean feedBean) {
        findViewById(R.id.normalMode).setVisibility(View.VISIBLE);
        gridView = (GridView) findViewById(R.id.gridView);
        contentView = (TextView) findViewById(R.id.content);
        String text = feedBean.getStr("TEXT");
        if (!TextUtils.isEmpty(text)) {
            MomentsUtils.setText(this, contentView, text);
            String userCode = feedBean.getStr("OWNER");
            feedBean.getStr("OWNER_NAME");
            Bean bean = new Bean();
            bean.set("author", userCode);
            bean.set("text", text);
            registerMenu(contentView, COPY_AND_COLLECT, text, bean);
        }
        final String feedImgStr = feedBean.getStr("IMAGES");
        if (!TextUtils.isEmpty(feedImgStr)) {
            // For example, "a.jpg,b.jpg" gives two grid items. A single image switches the grid to
            // one column so it displays larger.
            final String[] feedImgs = feedImgStr.split(",");
            List<String> feedImgList = new ArrayList<String>();
            for (String img : feedImgs) {
                feedImgList.add(img);
            }
            if (feedImgList.size() == 1) {
                gridView.setNumColumns(1);
            }
            MomentsImageAdapter momentsImageAdapter = new MomentsImageAdapter(this, feedImgList);
            gridView.setAdapter(momentsImageAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The viewer receives the whole image array plus the tapped position, so it
                    // opens on the tapped picture and can page through the rest.
                    MomentsUtils.toImageViewActivity(TaskMomentsDetailActivity.this, feedImgs, position, "200", ImageViewActivity.IMAGE_PARAM_TYPE.TASK, feedBean.getStr("OWNER"));
                }
            });
        } else {
            gridView.setVisibility(View.GONE);
        }
    }

    /**
     * Link mode takes its title and media from the "richtext" sub-bean. The title falls back from
     * "title" to "text", and then to the raw link if both are empty.
     */
    private void initLinkMode(Bean feedBean) {
        findViewById(R.id.linkMode).setVisibility(View.VISIBLE);
        findViewById(R.id.linkShowName).setVisibility(View.VISIBLE);
        final String link = feedBean.getStr("LINK");
        //获取数据
        String dis = feedBean.getStr("TEXT");
        Bean linkBean = feedBean.getBean("richtext");
        String title = linkBean.getStr("title");
        if (TextUtils.isEmpty(title)) {
            title = linkBean.getStr("text");
        }
        String media = linkBean.getStr("media");
        //获取控件
        TextView linkDisView = (TextView) findViewById(R.id.linkDis);
        TextView linkTextView = (TextView) findViewById(R.id.linkText);
        ImageView linkImgView = (ImageView) findViewById(R.id.linkImg);
        View linkClickView = findViewById(R.id.linkClick);
        //设置显示内容
        if (StringUtils.isNotEmpty(dis) && !dis.equals(link)) {
            linkDisView.setVisibility(View.VISIBLE);
            linkDisView.setText(dis);
        }
        linkTextView.setText(StringUtils.isEmpty(title) ? link : title);
        ImageLoaderUtils.displayImage(media, linkImgView, ImageUtils.getLinkOptions(), ImageLoaderParam.getTaskImageParam());
        linkClickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the card opens the link through OpenUrlUtils, tagged with the
                // TASK_MOMENTS app id and the TASKS type.
                WebviewParam param = new WebviewParam();
                param.appId = "TASK_MOMENTS";
                param.type = CommTypeUtils.TASKS;
                param.url = link;
                OpenUrlUtils.open(TaskMomentsDetailActivity.this, param);
            }
        });
    }

    //加载数据
    private void loadFeed(String feedId) {
        // On success, the response's _DATA_ bean is normalised by TaskFeedDao and its like and
        // comment lists are pulled out. The owning task is looked up in the local TaskDao to
        // decide isFinish, and only then does init run.
        TaskMomentsNetServices.getTaskFeedById(feedId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                feedBean = TaskFeedDao.reformatBean(outBean.getBean("_DATA_"));
                likeList = feedBean.getList("LIKE_USERS");
                commentList = feedBean.getList("COMMENTS");
                //获取归属task，判断task是否结束
                Bean taskBean = new TaskDao().find(feedBean.getStr("TASK_ID"));
                // A missing local task counts as not finished; only STATUS 2 marks the task
                // finished.
                if (taskBean != null && taskBean.getInt("STATUS") == 2) {
                    isFinish = true;
                } else {
                    isFinish = false;
                }
                // init touches views, so it is posted to the UI thread whatever thread delivers
                // the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        init();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the page cannot be shown, so the loading dialog is dismissed
                        // and the activity closes.
                        cancelLoadingDlg();
                        finish();
                    }
                });
            }
        });
    }

    //添加点赞数据
    private void addFeedLike(Bean likeBean) {
        // Called from the handler after the server accepts a like. The bean is appended to both
        // the list and the flow layout so their indexes stay aligned for later removal by index.
        likeList.add(likeBean);
        feedLikesFlowLayout.addView(getLikeView(likeBean));
        isMelike = true;
        showLikeAndCommnet();
    }

    //删除点赞数据
    private void removeFeedLike(int index) {
        // The index must point at the same entry in likeList and in the flow layout's children;
        // both were filled in the same order.
        likeList.remove(index);
        feedLikesFlowLayout.removeViewAt(index);
        isMelike = false;
        showLikeAndCommnet();
    }

    //显示点赞
    private void showFeedLike() {
        // Builds one avatar per existing like. getLikeView also sets isMelike when it meets the
        // current user's entry.
        for (Bean likeBean : likeList) {
            feedLikesFlowLayout.addView(getLikeView(likeBean));
        }
        showLikeAndCommnet();
    }

    //显示评论
    private void showFeedComment() {
        // A fresh adapter is built from commentList each time this runs with a non-empty list,
        // which is how COMMENT_REFRESH redraws after an add or delete.
        if (!commentList.isEmpty()) {
            feedCommentsGridView.setVerticalScrollBarEnabled(false);
            FeedDetailCommentAdapter feedCommentAdapter = new FeedDetailCommentAdapter(this, R.layout.row_detail_feedcomments_list, commentList);
            feedCommentsGridView.setAdapter(feedCommentAdapter);
            feedCommentsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    //完成后无法评论和删除
                    if (!isFinish) {
                        Bean commentBean = commentList.get(pos);
                        replySomeBody(commentBean.getStr("FROM"), commentBean.getStr("FROM_NAME"), pos, commentBean.getStr("ID"), view);
                    }
                }
            });
        }
        showLikeAndCommnet();
    }

    //显示点赞和评论
    private void showLikeAndCommnet() {
        // Visibility depends on which lists have entries. For example, with likes but no comments,
        // the section and the like row show, while feedLikesBg and the comment row are hidden.
        if (likeList.isEmpty() && commentList.isEmpty()) {
            feedCommentsLayout.setVisibility(View.GONE);
        } else {
            feedCommentsLayout.setVisibility(View.VISIBLE);
            if (likeList.isEmpty()) {
                likeModelView.setVisibility(View.GONE);
                findViewById(R.id.feedLikesBg).setVisibility(View.GONE);
            } else {
                likeModelView.setVisibility(View.VISIBLE);
                if (!commentList.isEmpty()) {
                    // 有赞，有评论 显示没有下箭头的bg
                    findViewById(R.id.feedLikesBg).setVisibility(View.VISIBLE);
                } else {
                    //只有赞也显示有下箭头的bg
                    findViewById(R.id.feedLikesBg).setVisibility(View.GONE);
                }
            }
            if (commentList.isEmpty()) {
                commnetModelView.setVisibility(View.GONE);
            } else {
                commnetModelView.setVisibility(View.VISIBLE);
            }
        }
        // Every like or comment update ends by hiding the overlay layer, so the popup closes after
        // the action.
        inputLevel.setVisibility(View.INVISIBLE);
    }

    //回复某人 如果是自己的就是删除功能
    private void replySomeBody(String toUCode, String toUname, int position, String id, View view) {
        // Tapping one's own comment offers deletion; tapping anyone else's sets them as the reply
        // target and opens the input.
        if (toUCode.equals(MomentsUtils.getUserCode())) {
            feedCommnetDel(id, position);
        } else {
            TO_USER_CODE = toUCode;
            TO_USER_NAME = toUname;
            inputLevel.setVisibility(View.VISIBLE);
            showMyCommentLayout(view, position);
        }
    }

    //feed评论发布按钮事件
    public void onClickSend(View v) {
        // Sends the input text as a comment on this feed, addressed to whatever reply target is
        // currently set.
        feedComment(feedBean.getStr("ID"));
    }

    //显示跳出的评论框
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showMyComment(final View v) {
        // The popup is made visible before it is measured; its width and height feed the position
        // worked out below.
        inputLevel.setVisibility(View.VISIBLE);
        myCommentLayout.setVisibility(View.VISIBLE);
        // Both arrays are fully overwritten by getLocationOnScreen, so their starting values do
        // not matter.
        int[] a = new int[]{1, 2};
        int[] b = new int[]{1, 2};
        v.getLocationOnScreen(a);
        inputLevel.getLocationOnScreen(b);
        float x = a[0];
        float y = a[1];
        int h = myCommentLayout.getHeight();
        int w = myCommentLayout.getWidth();
        // The popup is placed to the left of v and centred on it vertically, offset by the
        // overlay's top. For example, v at (600, 800) with height 40, popup 300×100, overlay top
        // 50: x = 600 − 300 = 300, and y = 800 − ((100 − 40) / 2 + 50) = 720.
        x -= w;
        y -= (h - v.getHeight()) / 2 + b[1];
        myCommentLayout.setX(x);
        myCommentLayout.setY(y);
        Button likeBtn = (Button) findViewById(R.id.likeBtn);
        Button comment = (Button) findViewById(R.id.doComment);
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                // The comment button opens the input with no reply target, so the comment goes to
                // the feed itself.
                onClickFeedComment(v, -1);
            }
        });
        if (isMelike) {
            likeBtn.setText(getString(R.string.task_cancel));
        } else {
            likeBtn.setText(getString(R.string.task_like));
        }
    }

    //聊天框
    public void onClickFeedComment(View v, int position) {
        // Clearing the target makes feedComment send empty TO fields and makes the prompt use the
        // feed owner's name.
        TO_USER_CODE = "";
        TO_USER_NAME = "";
        showMyCommentLayout(v, position);
    }

    //点赞
    public void onClickFeedLike(View v) {
        // Toggles the like: if the current user already appears in likeList, that entry's index is
        // unliked; otherwise a new like is sent.
        myCommentLayout.setVisibility(View.INVISIBLE);
        String feedId = feedBean.getStr("ID");
        // indexOf returns the first equal entry, which is the one just matched, so the index
        // passed on matches the view position in the flow layout.
        for (Bean likeBean : likeList) {
            if (likeBean.get("USER_CODE").equals(MomentsUtils.getUserCode())) {
                //cancel_like
                feedUnLike(feedId, likeList.indexOf(likeBean));
                return;
            }
        }
        feedLike(feedId);
    }

    //点击空白处退出
    public void onClickCloseMyComment(View v) {
        // Tapping the overlay's background closes the keyboard, the popup and the input row
        // together.
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        inputLevel.setVisibility(View.GONE);
        myCommentLayout.setVisibility(View.GONE);
        myCommentInputLayout.setVisibility(View.GONE);
    }

    //赞功能
    private void feedLike(String feedId) {
        // After the server accepts, a like bean for the current user is built locally and handed
        // to the handler rather than reloading the feed. Failures are ignored, so nothing changes
        // on screen.
        TaskMomentsNetServices.like(feedId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                Bean likeBean = new Bean();
                likeBean.set("USER_NAME", MomentsUtils.getUserName());
                likeBean.set("USER_CODE", MomentsUtils.getUserCode());
                handler.sendMessage(handler.obtainMessage(LIKE_ADD, likeBean));
            }

            @Override
            public void onError(OutBean outBean) {

            }
        });
    }

    //取消赞功能
    private void feedUnLike(final String feedId, final int index) {
        // The index is captured when the unlike is sent and applied only after the server
        // succeeds.
        TaskMomentsNetServices.unlike(feedId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                handler.sendMessage(handler.obtainMessage(LIKE_REMOVE, index));
            }

            @Override
            public void onError(OutBean outBean) {

            }
        });
    }

    //评论功能服务
    private void feedComment(String feedId) {
        // TO and TO_NAME are empty for a top-level comment and hold the tapped commenter for a
        // reply.
        String text = et_feedComment.getText().toString();
        Bean param = new Bean();
        param.set("FEED_ID", feedId);
        param.set("FROM_NAME", MomentsUtils.getUserName());
        param.set("FROM", MomentsUtils.getUserCode());
        param.set("TO_NAME", TO_USER_NAME);
        param.set("TO", TO_USER_CODE);
        param.set("TEXT", text);
        TaskMomentsNetServices.addComment(param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // The server's returned comment is appended in the callback, and the handler then
                // rebuilds the comment list on the main thread.
                Bean commentBean = (Bean) outBean.getData();
                commentList.add(commentBean);
                handler.sendMessage(handler.obtainMessage(COMMENT_REFRESH));
            }

            @Override
            public void onError(OutBean outBean) {
                showShortMsg(getString(R.string.task_feed_fail));
            }
        });
    }

    //点赞头像view
    private View getLikeView(Bean likeBean) {
        // Each like avatar is a 40dp square with a 5dp left margin, stretched to fill with FIT_XY.
        int w = (int) getResources().getDimension(R.dimen.image_40dp);
        int h = w;
        String uCode = likeBean.getStr("USER_CODE");
        likeBean.getStr("USER_NAME");
        ImageView likeView = new ImageView(this);
        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(w, h);
        marginLayoutParams.leftMargin = MomentsUtils.dip2px(this, 5.0f);
        likeView.setLayoutParams(marginLayoutParams);
        likeView.setScaleType(ImageView.ScaleType.FIT_XY);
        loadUserImage(uCode, likeView);
        // Creating the current user's avatar is what marks isMelike, both on first load and when a
        // new like is added.
        if (uCode.equals(MomentsUtils.getUserCode())) {
            isMelike = true;
        }
        return likeView;
    }

    /**
     * A Handler created during field initialisation binds to the main thread's looper, so every
     * case runs on the UI thread even when posted from network callbacks.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DELETE:
                    backToMomentsMeActivity();
                    break;
                case LIKE_ADD:
                    addFeedLike((Bean) msg.obj);
                    break;
                case LIKE_REMOVE:
                    removeFeedLike((Integer) msg.obj);
                    break;
                case COMMENT_REFRESH:
                    // The keyboard is closed before the list is rebuilt, so a sent comment also
                    // dismisses the input.
                    inputMethodManager.hideSoftInputFromWindow(inputLevel.getWindowToken(), 0);
                    showFeedComment();
                    break;
            }
        }
    };

    //删除评论服务
    private void feedCommnetDel(String id, final int position) {
        // Asks for confirmation before removing. On success, the comment at the tapped position is
        // removed from commentList and the list is redrawn.
        ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
        dialog.setContentText(getString(R.string.task_delete_confirm)).setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                TaskMomentsNetServices.feedCommentDelete(id, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        commentList.remove(position);
                        handler.sendMessage(handler.obtainMessage(COMMENT_REFRESH));
                    }

                    @Override
                    public void onError(OutBean outBean) {

                    }
                });
            }
        });
    }

    //删除整个feed服务
    private void feedDel() {
        // After confirmation, the whole feed is deleted on the server. Success leaves the page
        // through the DELETE message; failure shows a short error.
        ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
        dialog.setContentText(getString(R.string.task_delete_confirm)).setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String feedId = feedBean.getStr("ID");
                TaskMomentsNetServices.feedDelete(feedId, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        handler.sendMessage(handler.obtainMessage(DELETE));
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        showShortMsg(getString(R.string.task_delete_fail));
                    }
                });
            }
        });
    }

    /**
     * The avatar URL comes from the user code alone, so the same helper serves the author's header
     * image and each like.
     */
    private void loadUserImage(String uCode, ImageView imageView) {
        String uri = ImageUtils.getUserIconUrl(uCode);
        ImageLoaderUtils.displayImage(uri, imageView, ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());
    }

    /**
     * Finishes with result code 95 so the calling screen can tell the feed was deleted.
     */
    private void backToMomentsMeActivity() {
        setResult(95, null);
        finish();
    }

    /**
     * Swaps the popup menu for the input row. The prompt reads the reply label, then the target's
     * name, then a colon.
     */
    private void showMyCommentLayout(View view, int position) {
        myCommentLayout.setVisibility(View.GONE);
        myCommentInputLayout.setVisibility(View.VISIBLE);
        // Uses the reply target's name when one is set, otherwise the feed owner's, so a top-level
        // comment shows as a reply to the author.
        String s = (TO_USER_NAME != null && !TextUtils.isEmpty(TO_USER_NAME)) ? TO_USER_NAME : feedBean.getStr("OWNER_NAME");
        String replyText = getString(R.string.task_replay) + s + ":";
        tv_feedComment.setText(replyText);
        // Clearing the text makes the TextWatcher show the prompt again.
        et_feedComment.setText("");
        et_feedComment.setFocusable(true);
        et_feedComment.requestFocus();
        // SHOW_FORCED opens the keyboard straight away for the focused input.
        inputMethodManager.showSoftInput(et_feedComment, InputMethodManager.SHOW_FORCED);
    }
}
