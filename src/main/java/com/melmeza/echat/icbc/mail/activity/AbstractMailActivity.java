/*
 * Base screen for one mail folder that lists mails from the local store, syncs them with the
 * server, and runs batch actions on a selection. A subclass supplies the folder code and the batch
 * menu. Each path ends in loadLocalData: pull-to-refresh, scrolling to the last row, a refresh
 * broadcast, onResume and every batch action. loadLocalData queries the folder on a background
 * thread and then feeds the adapter on the main thread. The search dialog keeps its dialog, text
 * and chosen filter in public fields, so onResume can rebuild it with the same query and filter.
 */
package com.melmeza.echat.icbc.mail.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AbsListView.RecyclerListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.activity.MainActivity;
import com.melmeza.echat.icbc.chatui.dialog.CommonBottomMenuComplex;
import com.melmeza.echat.icbc.chatui.dialog.CommonDialogActivity;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.chatui.dialog.CommonTitlePopup;
import com.melmeza.echat.icbc.chatui.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.icbc.mail.adpter.InBoxMailAdapter;
import com.melmeza.echat.icbc.mail.adpter.MailAdapter;
import com.melmeza.echat.icbc.mail.adpter.MailAdapter.ViewHolder;
import com.melmeza.echat.icbc.mail.adpter.SearchMailAdapter;
import com.melmeza.echat.icbc.mail.service.MailFactory;
import com.melmeza.echat.icbc.mail.service.MailUtils;
import com.melmeza.echat.icbc.mail.service.MelmezaMailMgr;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.base.SqlBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.dis.RedFlagEventMgr;
import com.melmeza.echat.icbc.services.webview.WebviewParam;
import com.melmeza.echat.icbc.utils.CommTypeUtils;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.OpenUrlUtils;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Subclasses decide which folder is shown through getFolder and which batch actions appear through
 * getBatchMenuList; the string constants below are the menu codes that forItemClick dispatches on.
 */
public abstract class AbstractMailActivity extends BaseActivity {
    private static final String TAG = AbstractMailActivity.class.getSimpleName();
    /**
     * 标志已读
     */
    static public final String FLAG_READ = "FLAG_READ";
    /**
     * 标志未读
     */
    static public final String FLAG_UNREAD = "FLAG_UNREAD";

    /**
     * 移动到
     */
    static public final String MORE_MOVE = "MORE_MOVE";
    /**
     * 删除
     */
    static public final String DELETE = "DELETE";

    /**
     * 彻底删除
     */
    public static final String MORE_DESTROY = "MORE_DESTROY";

    /**
     * 全部删除
     */
    public static final String ALL_REMOVE = "ALL_REMOVE";

    /**
     * 全部已读
     */
    public static final String FLAG_READ_ALL = "FLAG_READ_ALL";

    /**
     * Bar of batch-action buttons at the bottom; it stays hidden until change(true) is called and
     * is refilled by createBottomMenuComplex.
     */
    protected LinearLayout container;
    /**
     * Latest rows for this folder, replaced as a whole by the background query in loadLocalData
     * and read by paging, handleReceiveTime and the adapter.
     */
    private List<Bean> list;
    private PullToRefreshListView refreshListView;
    private MailAdapter adapter;
    /**
     * Created with the activity, so it runs posted work on the main thread; network callbacks go
     * through it before touching views, and onDestroy clears its queue.
     */
    private Handler handler = new Handler();
    /**
     * Footer row holding the "loading more" spinner and text, shown only while a next-page request
     * is in flight.
     */
    private View footview;
    /**
     * Last search text, copied whenever renderSearch runs, so that onResume can put it back into a
     * rebuilt search dialog.
     */
    public String saveStr;
    /**
     * One-element array so the listeners in startSearch can write the chosen filter button id; 0
     * means no button has been pressed.
     */
    public int[] selectedFilterId = new int[1];
    /**
     * Open search dialog, or null once it was cancelled; onResume rebuilds the dialog only when
     * this is non-null and still showing.
     */
    public CommonDialogActivity searchDialog;
    public EditText searchText;
    /**
     * Starts as the mail list inside the pull-to-refresh view, but startSearch reassigns it to the
     * search dialog's result list.
     */
    public ListView listView;


    /**
     * True only during a fling; loadLocalData skips reloading while it is set so the list is not
     * swapped mid-scroll.
     */
    private boolean isFling = false;

    public boolean isFling() {
        return isFling;
    }

    /**
     * Rebuilds the batch bar from scratch: old buttons are removed first so repeated calls do not
     * stack menus. Each button carries its CommonMenuItem as the view tag, and a click passes that
     * item's code to forItemClick.
     */
    public void createBottomMenuComplex() {
        container.removeAllViews();

        List<CommonMenuItem> menuItemList = getBatchMenuList(adapter);
        CommonBottomMenuComplex commonBottomMenuComplex = new CommonBottomMenuComplex(this,
                menuItemList, container);
        commonBottomMenuComplex.itemClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonMenuItem commonMenuItem = (CommonMenuItem) v.getTag();
                forItemClick(commonMenuItem.getCode());
            }
        });
    }


    /**
     * Receives the current adapter so a subclass can shape its menu from the adapter's state.
     */
    protected abstract List<CommonMenuItem> getBatchMenuList(MailAdapter adapter);


    /**
     * Folder code such as "INBOX", "SENT", "TRASH" or "OUTBOX". It picks the rows queried, whether
     * remote sync is on, whether the search header appears and which adapter class is used.
     */
    public abstract String getFolder();

    public void enableMenu(boolean enable) {
        enable(container, enable);
    }

    /**
     * Walks the view tree depth-first, setting enabled on every group and leaf. A view tagged with
     * the ALL_REMOVE or FLAG_READ_ALL item returns early, so that button and everything under it
     * keep their current state. Those two actions work on the whole folder, not on the selection.
     */
    private void enable(View v, boolean flag) {
        if (v.getTag() != null && v.getTag() instanceof CommonMenuItem) {
            CommonMenuItem commonMenuItem = (CommonMenuItem) v.getTag();
            if (commonMenuItem.getCode().equals(ALL_REMOVE) || commonMenuItem.getCode().equals(FLAG_READ_ALL)) {
                return;
            }
        }
        if (v instanceof ViewGroup) {
            v.setEnabled(flag);
            ViewGroup parent = (ViewGroup) v;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                enable(child, flag);
            }
        } else {
            v.setEnabled(flag);//view
        }
    }

    /**
     * Puts the compose icon on the right of the title bar; tapping it opens SendReplyActivity.
     * change(false) calls this again to replace the "select all" text.
     */
    private void renderRightImage() {
        this.setBarRightDrawable(R.drawable.popup_write, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AbstractMailActivity.this, SendReplyActivity.class));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);
        refreshListView = (PullToRefreshListView) findViewById(R.id.email_list);

        // The footer is inflated once and added hidden; doLoadNextPage and hideNextPageLoading
        // only toggle its visibility afterwards.
        footview = View.inflate(this, R.layout.jiazhai, null);
        footview.setVisibility(View.GONE);
        footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
        footview.findViewById(R.id.text).setVisibility(View.GONE);

        listView = refreshListView.getRefreshableView();
        listView.addFooterView(footview);

        ImageView down_list_icon = (ImageView) this.findViewById(R.id.down_list_icon);
        down_list_icon.setVisibility(View.VISIBLE);

        refreshTitle();//设置标题
        renderRightImage();//右边的图

        container = (LinearLayout) findViewById(R.id.action_container);
        container.setVisibility(View.GONE);

        // Only the scroll state is tracked. A fling sets isFling; idle or touch scrolling clears
        // it.
        refreshListView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_FLING:
                        isFling = true;
                        break;
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        isFling = false;
                        break;
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        isFling = false;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });


        // Only folders that sync with the server get pull-to-refresh and load-more; any other
        // folder gets its pull gesture disabled.
        if (needLoadRemoteData()) {
            refreshListView
                    .setOnRefreshListener(new OnRefreshListener<ListView>() {
                        @Override
                        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                            // Hides the next-page footer so it is not shown at the same time as
                            // the pull header.
                            footview.setVisibility(View.GONE);
                            String label = DateUtils.getTimestampString(new Date(
                                    System.currentTimeMillis()));
                            refreshView.getLoadingLayoutProxy()
                                    .setLastUpdatedLabel(label);
                            // true asks syncSuccess to hold the refresh indicator for at least one
                            // second, so a fast reply does not make it flash.
                            loadRemoteData(true);
                        }
                    });
            refreshListView
                    .setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
                        @Override
                        public void onLastItemVisible() {
                            // adapter is null until the first local load finishes, so paging
                            // cannot start before any rows exist.
                            if (adapter == null) {
                                return;
                            }
                            // Paging is skipped while rows are being selected for a batch action
                            // or a pull refresh is running, so the two requests do not overlap.
                            if (adapter.getIsEditing() || refreshListView.isRefreshing()) {
                                return;
                            }
                            // 加载下一页，出现加菜那个条
                            doLoadNextPage();
                        }
                    });

        } else {
            refreshListView.setMode(Mode.DISABLED);

        }

        TextView emptyView = (TextView) View
                .inflate(this,
                        R.layout.pull_to_refresh_empty,
                        null);
        emptyView.setText(R.string.no_mail);
        // The empty view shows the "no mail" text whenever the adapter has no rows.
        refreshListView.setEmptyView(emptyView);// setEmptyView

        View searchBar = View.inflate(this, R.layout.search_bar_mail_disable, null);// 查找Bar
        final ListView myListView = refreshListView.getRefreshableView();// ListView
        // Doubling the friction shortens flings; this also shortens the time loadLocalData is held
        // off by isFling.
        myListView.setFriction(ViewConfiguration.getScrollFriction() * 2);// 加大摩擦力
        // The outbox gets no search header; every other folder gets a tappable bar that opens the
        // search dialog.
        if (!"OUTBOX".equals(getFolder())) {
            myListView.addHeaderView(searchBar);// 添加头部Bar
            searchBar.findViewById(R.id.search_bar).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startSearch();// 调用查找界面
                        }
                    });
        }
        // When a row goes to the scrap heap its avatar is reset to the default image, so a reused
        // row does not show the previous mail's picture before its own loads.
        myListView.setRecyclerListener(new RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder != null) {
                    // 设置为默认图片，防止数据错乱显示
                    holder.user_icon
                            .setImageResource(R.drawable.default_avatar);
                }
            }
        });


        // A "BROADCAST_MAIL_DATA_REFRESH" broadcast reloads the list from the local store and
        // deletes the private-mail red flag.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadLocalData();
                RedFlagEventMgr.instance().delete("", "PRIVATE_MAIL");//删除未读红点
            }
        };
        registerReceiver("BROADCAST_MAIL_DATA_REFRESH", receiver);
    }

    /**
     * 决定是否需要进行远程请求
     *
     * @return true 远程(refresh,加菜)，false-不远程
     */
    private boolean needLoadRemoteData() {
        // true for INBOX, SENT and TRASH; every other folder code is shown from local data only.
        return ("INBOX".equals(getFolder()) || "SENT".equals(getFolder()) || "TRASH"
                .equals(getFolder()));
    }

    /**
     * Guards against overlapping next-page requests; set when a request starts and cleared in both
     * callbacks.
     */
    private boolean isloadNextPage = false;

    /**
     * 加载下一页
     */
    private void doLoadNextPage() {
        // A request is already running; extra last-item events are dropped, not queued.
        if (isloadNextPage) {
            return;
        }

        EMLog.d(TAG, "doLoadNextPage");
        // Paging needs at least one row on screen, since older mail is fetched after what is
        // already held; with a null or empty list nothing happens.
        if (list != null && !list.isEmpty()) {
            footview.setVisibility(View.VISIBLE);
            footview.findViewById(R.id.pb_load_more).setVisibility(
                    View.VISIBLE);
            footview.findViewById(R.id.text).setVisibility(
                    View.VISIBLE);

            isloadNextPage = true;

            final long startTime = System.currentTimeMillis();
            // 加载下一页
            MailFactory.getMaiMgr().syncOldMail(getFolder(),
                    new ShortConnHandler() {
                        @Override
                        public void onSuccess(OutBean outBean) {
                            long endTime = System.currentTimeMillis();
                            long temp = 0;
                            // The footer stays up for at least two seconds after the request
                            // began. For example, a reply after 500 ms gives temp = 1500, so the
                            // footer hides 2000 ms after start; a reply after 3000 ms hides it at
                            // once.
                            if (endTime - startTime < 2000) {
                                temp = 2000 - (endTime - startTime);
                            }
                            // The guard is cleared before the footer hides, so another page can be
                            // requested while the footer is still fading out.
                            isloadNextPage = false;
                            hideNextPageLoading(temp);
                            // The list is reloaded only when the server returned rows; an empty
                            // page just hides the footer.
                            if (!outBean.getDataList().isEmpty()) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadLocalData();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(OutBean outBean) {
                            long endTime = System.currentTimeMillis();
                            long temp = 0;
                            if (endTime - startTime < 2000) {
                                temp = 2000 - (endTime - startTime);
                            }
                            isloadNextPage = false;
                            hideNextPageLoading(temp);
                            // A failed page clears the guard just like success, so the next
                            // last-item event retries.
                            showLongMsg(outBean.getRealErrorMsg());
                        }
                    });
        }
    }

    /**
     * Hides the footer and both of its children after the given delay; a delay of 0 still runs
     * later through the handler, not inline.
     */
    private void hideNextPageLoading(long delayMillis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                footview.setVisibility(View.GONE);
                footview.findViewById(R.id.pb_load_more).setVisibility(
                        View.GONE);
                footview.findViewById(R.id.text).setVisibility(
                        View.GONE);
            }
        }, delayMillis);
    }

    /**
     * Builds the search dialog over a snapshot of this folder's mails taken when it opens. Mail
     * that changes later is not searched until the dialog is rebuilt. The dialog, its text field
     * and its list are stored in fields, so onResume can find and rebuild them.
     */
    private void startSearch() {

        final List<Bean> allList = MailFactory.getMaiMgr().getMailList(
                new SqlBean().and("FOLDER", getFolder()));
        final CommonDialogActivity dialog = new CommonDialogActivity(this,
                R.layout.search_bar_mail_enable);
        searchDialog = dialog;
        final EditText editText = (EditText) dialog
                .findViewById(R.id.search_text);// editText
        searchText = editText;
        listView = (ListView) dialog
                .findViewById(R.id.list);
        listView.setFriction(
                ViewConfiguration.getScrollFriction() * 2);
        final View empty_text = dialog
                .findViewById(R.id.empty_text);
        final View search_clear = dialog
                .findViewById(R.id.search_clear);
        View search_cancel = dialog
                .findViewById(R.id.search_cancel);

        search_clear.setOnClickListener(new OnClickListener() {// 清空

            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });


        search_cancel.setOnClickListener(new OnClickListener() {// 取消

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                // Clearing the field and the filter id tells onResume not to restore this search.
                searchDialog = null;//清空保存的界面
                dialog.dismiss();// 消失
                selectedFilterId[0] = 0;
                InputTools.KeyBoard(searchText, false);//收起键盘
            }
        });
        InputTools.KeyBoard(editText, true);//显示键盘


        // Filter buttons for sender, recipient, subject and all; the pressed one is highlighted
        // and its id picks the fields isChecked compares.
        final View[] btns = {
                dialog.findViewById(R.id.btn_send),
                dialog.findViewById(R.id.btn_receive),
                dialog.findViewById(R.id.btn_title),
                dialog.findViewById(R.id.btn_all),
        };

        // Holds the current filter for this dialog's listeners; it starts at 0, which isChecked
        // treats like "all".
        final int[] selectId = new int[1];

        OnClickListener btnListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectId[0] = v.getId();
                // Mirrored into the field so onResume can replay the same filter by clicking its
                // button.
                selectedFilterId[0] = v.getId();
                for (View view : btns) {
                    view.setBackgroundColor(getResources().getColor(
                            R.color.mail_shape_normal));
                }
                v.setBackgroundColor(getResources().getColor(
                        R.color.mail_shape_select));
                // Changing the filter re-runs the search with the text already typed.
                renderSearch(editText.getText().toString(), allList,
                        selectId[0], listView, empty_text);
            }
        };

        for (View view : btns) {
            if (view == null) {
                continue;
            }
            view.setOnClickListener(btnListener);
        }
        editText.setHint(getString(R.string.search)
                + MailUtils.getFolderName(getFolder()));
        // Non-empty text shows the result list at full dialog height. Empty text hides the list
        // and shrinks the dialog to 84 dp, the search bar only.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.length() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    search_clear.setVisibility(View.VISIBLE);
                    dialog.setFullHeight();
                } else {
                    listView.setVisibility(View.GONE);
                    search_clear.setVisibility(View.GONE);
                    dialog.setHeight(ImageUtils.dip2px(84));
                }

                // Runs on every edit. An empty query matches every mail, because contains("") is
                // true, but the list is hidden in that case.
                renderSearch(s.toString(), allList, selectId[0], listView,
                        empty_text);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Posted to the handler, so filtering and adapter swapping run on the main thread after the
     * current event returns. Each run makes a new SearchMailAdapter over a linear scan of allList.
     */
    private void renderSearch(final String s, final List<Bean> allList,
                              final int selectId, final ListView listView, final View empty_text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<Bean> iList = new ArrayList<>();
                for (Bean bean : allList) {
                    if (isChecked(bean, s, selectId)) {
                        iList.add(bean);
                    }
                }
                SearchMailAdapter sAdapter = new SearchMailAdapter(AbstractMailActivity.this,
                        1, iList);//搜索的结果
                if (searchText != null) {
                    // Stores the text at render time; onResume writes it back after rebuilding the
                    // dialog.
                    saveStr = searchText.getText().toString();
                }
                listView.setAdapter(sAdapter);//显示适配器

                // listView滚动后收起键盘
                listView.setOnTouchListener(new OnTouchListener() {

                    // Returning false only hides the keyboard; the touch still reaches the list,
                    // so scrolling works.
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        InputTools.KeyBoard(searchText, false);
                        return false;
                    }
                });

                // empty_text is shown only when a query was rendered and nothing matched.
                if (iList.isEmpty()) {// 当查询结果为空，显示“empty_text”
                    empty_text.setVisibility(View.VISIBLE);
                } else {
                    empty_text.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * A mail matches when any chosen field contains the query as a case-sensitive substring. For
     * example, with the receive button and "ann", only MAIL_TO is checked, so "joann@…" matches
     * and "Ann" does not. Both 0 and btn_all fall to the default branch, which searches all four
     * fields.
     */
    private boolean isChecked(Bean bean, String str, int selectId) {
        boolean rs = false;

        String[] keyArr;
        switch (selectId) {
            case R.id.btn_send:// 发件人
                keyArr = new String[]{"USER_NAME", "MAIL_FROM"};
                break;
            case R.id.btn_receive:// 收件人
                keyArr = new String[]{"MAIL_TO"};
                break;
            case R.id.btn_title:// 标题
                keyArr = new String[]{"SUBJECT"};
                break;
            default:// all
                keyArr = new String[]{"USER_NAME", "MAIL_FROM", "MAIL_TO",
                        "SUBJECT"};
                break;
        }
        // Stops at the first field that matches; the order of keyArr does not change the result.
        for (String key : keyArr) {
            if (bean.getStr(key).contains(str)) {
                rs = true;
                break;
            }
        }
        return rs;
    }

    /**
     * Runs the batch action named by a menu code. The selected ids come from the adapter.
     * ALL_REMOVE instead uses every id in the adapter. Each action ends by reloading local data
     * and leaving selection mode.
     */
    private void forItemClick(String code) {
        final Collection<String> selectCollect;
        final ArrayList<String> allselector;
        if (adapter != null) {
            allselector = adapter.getIdList();
            selectCollect = adapter.getSelectCollect();
        } else {
            // Without an adapter both collections are empty, so the store calls receive no ids.
            selectCollect = new HashSet<>();
            allselector = new ArrayList<>();
        }
        switch (code) {
            // markOpen is called straight from the click handler, so the loading dialog is opened
            // and closed around a call that returns before the reload.
            case FLAG_READ: {// 标志已读
                showLoadingDlg(getString(R.string.is_handling));
                MailFactory.getMaiMgr().markOpen(selectCollect, true);
                cancelLoadingDlg();
                loadLocalData();
                adapter.setEditing(false);
            }
            break;
            case FLAG_UNREAD: {// 标志未读
                showLoadingDlg(getString(R.string.is_handling));
                MailFactory.getMaiMgr().markOpen(selectCollect, false);
                cancelLoadingDlg();
                loadLocalData();
                adapter.setEditing(false);
            }
            break;

            // Marking the whole folder needs a confirmation; the confirm button is red to stress
            // the action.
            case FLAG_READ_ALL: {// 全部已读
                final ConfirmAndCancelDialog moveDialog = new ConfirmAndCancelDialog(
                        this);
                moveDialog
                        .setContentText(getString(R.string.mail_mark_read_all))
                        .setConfirmListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                moveDialog.dismiss();

                                showLoadingDlg(getString(R.string.is_handling));
                                MailFactory.getMaiMgr().markOpenAll(getFolder());
                                cancelLoadingDlg();
                                loadLocalData();
                                adapter.setEditing(false);
                            }
                        }).setConfirmTextColor("red");
            }
            break;
            // Deleting is asynchronous. An error closes the loading dialog and shows the server
            // message. Success is posted to the handler before the list is touched.
            case DELETE: {// 删除
                showLoadingDlg(getString(R.string.is_handling));
                MailFactory.getMaiMgr().delete(new CmdCallback() {
                    @Override
                    public void onError(OutBean outBean) {
                        cancelLoadingDlg();
                        showLongMsg(outBean.getRealErrorMsg());
                    }

                    @Override
                    public void onSuccess(OutBean outBean) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cancelLoadingDlg();
                                // Tells the user where the deleted mail can be found.
                                showLongMsg(getString(R.string.view_in_folder));
                                loadLocalData();
                                adapter.setEditing(false);
                            }
                        });
                    }
                }, selectCollect);
            }
            break;
            // Destroys every id held by the adapter, not only the selected ones, after a
            // confirmation.
            case ALL_REMOVE: {// 全部删除
                final ConfirmAndCancelDialog moveDialog = new ConfirmAndCancelDialog(
                        this);

                moveDialog
                        .setConfirmText(getString(R.string.confirm_remove))
                        .setContentText(
                                getString(R.string.confirm_remove_tip))
                        .setConfirmListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                moveDialog.dismiss();

                                showLoadingDlg(getString(R.string.is_handling));
                                MailFactory.getMaiMgr().destroy(
                                        new CmdCallback() {
                                            @Override
                                            public void onError(OutBean outBean) {
                                                cancelLoadingDlg();
                                                showLongMsg(outBean
                                                        .getRealErrorMsg());
                                            }

                                            @Override
                                            public void onSuccess(OutBean outBean) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        cancelLoadingDlg();
                                                        loadLocalData();
                                                        adapter.setEditing(false);
                                                    }
                                                });
                                            }
                                        }, allselector);
                            }
                        }).setConfirmTextColor("red");
            }
            break;
            // Destroys only the selected ids, after a confirmation that the deletion cannot be
            // undone.
            case MORE_DESTROY: {// 彻底删除，不可恢复,确认吗？
                final ConfirmAndCancelDialog moveDialog = new ConfirmAndCancelDialog(
                        this);
                moveDialog
                        .setConfirmText(getString(R.string.comfirm))
                        .setContentText(
                                getString(R.string.complete_delete_not_restore))
                        .setConfirmListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                moveDialog.dismiss();

                                showLoadingDlg(getString(R.string.is_handling));
                                MailFactory.getMaiMgr().destroy(
                                        new CmdCallback() {
                                            @Override
                                            public void onError(OutBean outBean) {
                                                cancelLoadingDlg();
                                                showLongMsg(outBean
                                                        .getRealErrorMsg());
                                            }

                                            @Override
                                            public void onSuccess(OutBean outBean) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        cancelLoadingDlg();
                                                        loadLocalData();
                                                        adapter.setEditing(false);
                                                    }
                                                });
                                            }
                                        }, selectCollect);
                            }
                        }).setConfirmTextColor("red");
            }
            break;
            // Offers INBOX and SENT as targets; choosing one saves, for each selected id, a bean
            // holding only MAIL_ID and the new FOLDER.
            case MORE_MOVE: {// 移动到
                List<CommonMenuItem> menuItemList = new ArrayList<>();
                menuItemList.add(CommonMenuItem.create("INBOX",
                        MailUtils.getFolderName("INBOX")));
                menuItemList.add(CommonMenuItem.create("SENT",
                        MailUtils.getFolderName("SENT")));

                final CommonMenuDialog moveDialog = new CommonMenuDialog(this, menuItemList);
                moveDialog.itemClick(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moveDialog.dismiss();
                        CommonMenuItem commonMenuItem = (CommonMenuItem) v
                                .getTag();
                        for (String id : selectCollect) {
                            Bean bean = new Bean().set("MAIL_ID", id).set(
                                    "FOLDER", commonMenuItem.getCode());
                            MailFactory.getMaiMgr().saveMail(bean);
                        }
                        loadLocalData();
                        adapter.setEditing(false);
                    }
                });
            }
            break;
            default:
                break;
        }
    }

    /**
     * Called on the AsyncTask's background thread; a subclass that overrides it must not touch
     * views.
     */
    protected List<Bean> getDataList() {
        SqlBean sb = new SqlBean().and("FOLDER", getFolder());
        return MailFactory.getMaiMgr().getMailList(sb);
    }

    /**
     * Leaves selection mode and restores the adapter's own state before reloading, so the screen
     * is not left half-selected.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (adapter != null) {
            adapter.setEditing(false);
            adapter.restore();
        }
//		调用加载本地数据方法
        loadLocalData();
        if (needLoadRemoteData()) {
            // The blocking loading dialog appears only when no receive time is stored locally for
            // the folder, that is before its first sync; later resumes sync quietly.
            if (TextUtils
                    .isEmpty(MelmezaMailMgr.getInstance().getMaxReceiveTimeLocal(getFolder()))) {
                showLoadingDlg(null);
            }
            loadRemoteData(false);
        }

        //隐藏后的弹框的保存
        if (searchDialog != null && searchDialog.getAlertDialog().isShowing()) {

            // The old dialog is dismissed and a new one built. startSearch takes a fresh snapshot
            // and reassigns searchDialog, searchText and listView, so the lookups below reach the
            // new dialog.
            searchDialog.dismiss();
            startSearch();
            //恢复界面数据
            if (searchText != null && StringUtils.isNotEmpty(saveStr)) {
                // setText fires the text watcher, which resizes the dialog and renders results for
                // the restored query.
                searchText.setText(saveStr);
                searchText.setSelection(saveStr.length());
            }
            // selectedFilterId holds 0 when no filter button was chosen, and the cancel button resets it
            // to 0.
            if (selectedFilterId[0] != 0) {
                Button btn_send = (Button) searchDialog.findViewById(R.id.btn_send);
                Button btn_receive = (Button) searchDialog.findViewById(R.id.btn_receive);
                Button btn_title = (Button) searchDialog.findViewById(R.id.btn_title);
                Button btn_all = (Button) searchDialog.findViewById(R.id.btn_all);
                switch (selectedFilterId[0]) {
                    case R.id.btn_send:
                        btn_send.performClick();
                        break;
                    case R.id.btn_receive:
                        btn_receive.performClick();
                        break;
                    case R.id.btn_title:
                        btn_title.performClick();
                        break;
                    case R.id.btn_all:
                        btn_all.performClick();
                        break;
                }
            }
        }

    }

    /**
     * ifDelay is true only for pull-to-refresh, where a minimum display time for the indicator
     * applies. Errors from either sync step all go to syncError.
     */
    private void loadRemoteData(final boolean ifDelay) {
        EMLog.d(TAG, "loadRemoteData");
        final long startTime = System.currentTimeMillis();
        // 本地为空且同步无新数据时，再向后获取旧邮件
        MailFactory.getMaiMgr().syncMail(getFolder(),
                new ShortConnHandler() {
                    @Override
                    public void onSuccess(final OutBean outBean) {

                        // When the folder has no local mail and the sync brought nothing new,
                        // older mail is fetched, so a first visit does not stay empty.
                        if (MailFactory.getMaiMgr().isEmptyMail(
                                getFolder())
                                && outBean.getDataList().size() == 0) {
                            MailFactory.getMaiMgr().syncOldMail(
                                    getFolder(),
                                    new ShortConnHandler() {
                                        @Override
                                        public void onSuccess(
                                                OutBean outBean) {

                                            syncSuccess(ifDelay,
                                                    startTime,
                                                    outBean.getDataList().isEmpty());
                                        }

                                        @Override
                                        public void onError(
                                                OutBean outBean) {
                                            syncError(outBean);
                                        }
                                    });
                        } else {
                            syncSuccess(ifDelay, startTime, outBean
                                    .getDataList().isEmpty());
                        }
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        syncError(outBean);
                    }
                });
    }

    /**
     * Posted because the callback thread is not known. It stops both the loading dialog and the
     * pull indicator, so neither stays stuck after a failure.
     */
    private void syncError(final OutBean outBean) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelLoadingDlg();
                refreshListView.onRefreshComplete();
                showShortMsg(outBean.getRealErrorMsg());
            }
        });
    }

    /**
     * With ifDelay the indicator stays at least one second. For example, a reply after 300 ms
     * gives temp = 700; without ifDelay, temp stays 0. The list reloads 200 ms after the indicator
     * closes.
     */
    private void syncSuccess(boolean ifDelay, long startTime,
                             final boolean isEmpty) {
        long endTime = System.currentTimeMillis();
        long temp = 0;
        if (ifDelay && endTime - startTime < 1000) {
            temp = 1000 - (endTime - startTime);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelLoadingDlg();
                refreshListView.onRefreshComplete();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadLocalData();
                    }
                }, 200);
            }
        }, temp);
    }

    /**
     * True while a background load runs; calls made in that time return at once and are not
     * replayed later.
     */
    private boolean isLoadLocalData = false;


    /**
     * Skipped while a load is running or the list is flinging, so a refresh in either state is
     * lost until the next call. The query runs in an AsyncTask, and the adapter is made or updated
     * in onPostExecute on the main thread.
     */
    public void loadLocalData() {
        if (isLoadLocalData) {
            EMLog.d(TAG, "isLoadLocalData...can't loadLocalData...");
            return;
        }
        //fling 状态不加载
        if (isFling()) {
            EMLog.d(TAG, "isFling...can't loadLocalData...");
            return;
        }
        EMLog.d(TAG, "load本地数据...");
        isLoadLocalData = true;
        final long startTime = System.currentTimeMillis();

        new AsyncTask<Object, Object, Object>() {

            @SuppressWarnings("unchecked")
            @Override
            protected Object doInBackground(Object[] params) {
                // Assigns the shared list field from the worker thread; the main thread reads it
                // after onPostExecute.
                list = getDataList();
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                long endTime = System.currentTimeMillis();
                EMLog.d(TAG, "load本地数据成功..." + "耗时(" + (endTime - startTime) + "ms)");
                // The first load makes the adapter: INBOX gets InBoxMailAdapter, every other
                // folder gets MailAdapter. Later loads pass the new list to the existing adapter
                // and refresh the unread count in the title.
                if (adapter == null) {
                    if (getFolder().equals("INBOX")) {
                        adapter = new InBoxMailAdapter(AbstractMailActivity.this, list);
                    } else {
                        adapter = new MailAdapter(AbstractMailActivity.this, list);
                    }
                    refreshListView.setAdapter(adapter);
                } else {
                    adapter.notifyData(list);
                    refreshTitle();
                }

                // run() is called, not start(), so handleReceiveTime runs right here on the main
                // thread before the flag below is cleared.
                new Thread() {
                    @Override
                    public void run() {
                        handleReceiveTime();// 处理接收时间字段
                    }
                }.run();

                super.onPostExecute(result);// 最后调用
                // The flag is cleared only here, after formatting, so a new load cannot start
                // while this list is still being prepared.
                isLoadLocalData = false;
            }

        }.execute();

        // Runs at once when loadLocalData is called, without waiting for the background query, and
        // also on the calls that return early.
        renderTitlePopupMenu();// 刷新标题菜单
    }

    /**
     * Fills RECEIVE_TIME_DESC from RECEIVE_TIME only where it is still missing, so rows formatted
     * on an earlier pass keep their text. A row whose time cannot be parsed is left without a
     * description. The empty catch means one bad row does not stop the loop.
     */
    private void handleReceiveTime() {
        EMLog.d(TAG, "handleReceiveTime");

        if (list != null) {
            // 准备好接收时间
            Date date = null;
            String time = null;
            for (Bean data : list) {
                if (data.isEmpty("RECEIVE_TIME_DESC")) {
                    try {
                        time = data.getStr("RECEIVE_TIME");
                        date = DateUtils.stringToDate(time);
                        if (date != null) {
                            data.set("RECEIVE_TIME_DESC",
                                    DateUtils.getMailTime(date));
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        EMLog.d(TAG, "handleReceiveTime complete");
    }

    /**
     * Shows the folder name alone when nothing is unread, otherwise the name with the count, for
     * example "Inbox(3)" for 3 unread. It then broadcasts so the home screen can update its red
     * dot.
     */
    public void refreshTitle() {
        String folderName = MailUtils.getFolderName(getFolder());
        int numOfUnread = MailFactory.getMaiMgr().getUnReadNumByFolder(getFolder());
        if (numOfUnread == 0) {
            setBarTitle(folderName);
        } else {
            String title = String.format("%s(%d)", folderName, numOfUnread);
            setBarTitle(title);
        }

        // 通知主页红点
        MailUtils.sendUnreadBroadcast();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean rs = false;
        // Back is always consumed. In selection mode it only leaves selection; otherwise it opens
        // MainActivity, with this class's no-transition startActivity and then a slide animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            rs = true;
            if (adapter != null && adapter.getIsEditing()) {
                adapter.setEditing(false);
            } else {
                startActivity(new Intent(this, MainActivity.class));
                overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);//右侧滑入
            }
        } else {
            rs = super.onKeyDown(keyCode, event);
        }
        return rs;
    }

    /**
     * Title-bar back button: same branching as the hardware key, but with the opposite slide
     * direction.
     */
    @Override
    public void back(View view) {
        if (adapter != null && adapter.getIsEditing()) {
            adapter.setEditing(false);
        } else {
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);//向左滑出
        }
    }

    /**
     * Called with true when selection mode starts: the batch bar appears and the right title
     * action becomes a "select all" text. false hides the bar and puts the compose icon back.
     */
    public void change(boolean flag) {
        if (flag) {
            container.setVisibility(View.VISIBLE);
            setBarRightText(R.string.Command, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.selectAll();
                }
            });
        } else {
            container.setVisibility(View.GONE);
            renderRightImage();
        }
    }

    /**
     * Rebuilt on every loadLocalData call with a fixed list of five folders plus settings, with
     * the current folder passed in. Choosing a different entry opens its code through OpenUrlUtils
     * and closes this screen, except for the "/mail/detail" code. Choosing the current folder only
     * closes the popup.
     */
    private void renderTitlePopupMenu() {
        List<CommonMenuItem> menuItemList = new ArrayList<>();
        menuItemList.add(CommonMenuItem.create("INBOX",
                MailUtils.getFolderName("INBOX")));
        menuItemList.add(CommonMenuItem.create("DRAFT",
                MailUtils.getFolderName("DRAFT")));
        menuItemList.add(CommonMenuItem.create("SENT",
                MailUtils.getFolderName("SENT")));
        menuItemList.add(CommonMenuItem.create("OUTBOX",
                MailUtils.getFolderName("OUTBOX")));
        menuItemList.add(CommonMenuItem.create("TRASH",
                MailUtils.getFolderName("TRASH")));
        menuItemList.add(CommonMenuItem.create(MailUtils.BOX_SETTING,
                MailUtils.getFolderName(MailUtils.BOX_SETTING)));

        LinearLayout box_place = (LinearLayout) this
                .findViewById(R.id.box_place);
        final View ss = this
                .findViewById(R.id.ss);

        final CommonTitlePopup popup = new CommonTitlePopup(
                this, box_place, ss, menuItemList, getFolder());
        popup.itemClick(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                // 打开所选的文件夹
                CommonMenuItem menu = (CommonMenuItem) v.getTag();
                if (menu != null && !getFolder().equals(menu.getCode())) {
                    OpenUrlUtils.open(AbstractMailActivity.this, WebviewParam.toParam("", "", menu.getCode(), CommTypeUtils.NULL));
                    if (!"/mail/detail".equals(menu.getCode())) {
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Every start made through this class, including the compose and home screens, goes through
     * BaseActivity's no-transition variant.
     */
    @Override
    public void startActivity(Intent intent) {
        startActivityNoTransition(intent);
    }

    @Override
    public void finish() {
        // Closing also skips the default animation, which matches startActivity above.
        finishNoTransition();
    }

    @Override
    protected void onDestroy() {
        // Pending runnables, such as the delayed footer hide, the post-sync reload and search
        // renders, are dropped so they do not touch views after destruction.
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
