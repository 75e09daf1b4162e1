/*
 * Lists a task's messages in pages of COUNT from TaskMsgServices under a "loading" footer, loading
 * the next page when scrolling stops at the end. It also deletes single messages from a context
 * menu and clears all of them from the title bar. loadMessages fetches synchronously and hands the
 * page to refresh, which updates msgList and the adapter on the UI thread. isLoading starts true
 * and becomes false only after a non-empty page, so an empty page stops further automatic loading.
 * Opening the screen clears the task's unread count.
 */
package com.melmeza.echat.icbc.chatui.jobTask;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.adapter.TaskMomentsMsgAdapter;
import com.melmeza.echat.icbc.chatui.moments.MomentsBaseActivity;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.jobTask.TaskMsgServices;
import com.melmeza.echat.icbc.services.jobTask.TaskService;

import java.util.ArrayList;
import java.util.List;

public class TaskMomentsMsgActivity extends MomentsBaseActivity implements AbsListView.OnScrollListener {
    private String taskId;

    private List<Bean> msgList;
    private ListView listView;
    private View footerView;

    private final int COUNT = 10;
    /**
     * Starts true so scrolling cannot request a page before the first one arrives.
     */
    private boolean isLoading = true;
    /**
     * Set from the row's tag when the context menu opens and reset to -1 when it closes.
     */
    private int position = -1;
    /**
     * One past the last visible row, which includes the header and footer rows.
     */
    private int lastVisibleIndex;//最后一个可见项目的position

    private TaskMomentsMsgAdapter msgAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moments_message_list);

        taskId = getIntent().getStringExtra("taskId");

        listView = (ListView) findViewById(R.id.feedMessage);
        msgList = new ArrayList<>();
        msgAdapter = new TaskMomentsMsgAdapter(this, R.layout.row_moments_message_list, msgList);
        listView.setAdapter(msgAdapter);
        loadFooterView();
        // An empty previous ID requests the first page; the footer is already attached, so it
        // shows below it.
        loadMessages("");
        listView.setOnScrollListener(this);

        setBarTitle(R.string.feed_message);
        setBarRightText(R.string.feed_message_clear, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });

        TaskService.instance().clearUnread(taskId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.delete_message, menu);
        // The unboxing cast requires the row view's tag to be an Integer index into msgList.
        position = (int) v.getTag();
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        position = -1;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_message:
                deleteById(position);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: rows 5 to 10 visible gives 5 + 6 = 11.
        lastVisibleIndex = firstVisibleItem + visibleItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The header and footer counts allow for extra non-data rows, so lastVisibleIndex matches
        // this total only at the end of the list.
        int totalItemCount = msgList.size() + listView.getHeaderViewsCount() + listView.getFooterViewsCount();
        //数量不少于COUNT才允许自动加载
        if (!isLoading && totalItemCount >= COUNT && lastVisibleIndex == totalItemCount) {
            // Example: 10 messages plus 1 footer give a total of 11, which matches
            // lastVisibleIndex 11 only when the footer is visible.
            loadNextPage();
        }
    }

    private void loadFooterView() {
        footerView = View.inflate(this, R.layout.row_moments_footer, null);
        TextView alert = (TextView) footerView.findViewById(R.id.loadingView_msg);
        alert.setText(getString(R.string.loading));
        listView.addFooterView(footerView);
    }

    private void loadNextPage() {
        // The next page is keyed by the ID of the last loaded message.
        isLoading = true;
        loadMessages(msgAdapter.getItem(msgAdapter.getCount() - 1).getStr("ID"));
    }

    private void deleteById(final int position) {
        // Deletes through TaskMsgServices first, then drops the row at that msgList index.
        String msgId = msgList.get(position).getStr("ID");


        new TaskMsgServices(taskId).delete(msgId);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                msgList.remove(position);
                msgAdapter.notifyDataSetChanged();
            }
        });
    }

    private void clear() {
        new TaskMsgServices(taskId).clear();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                msgAdapter.clear();
            }
        });
    }

    private void refresh(final List<Bean> newMsgList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String info;
                // An empty page hides the footer and shows "no data" or "all loaded"; isLoading
                // stays true, which ends automatic paging.
                if (newMsgList.isEmpty()) {
                    footerView.setVisibility(View.GONE);
                    info = msgList.isEmpty() ? getString(R.string.task_no_data) : getString(R.string.task_load_all);
                    Toast.makeText(getBaseContext(), info, Toast.LENGTH_SHORT).show();
                } else {
                    // A short page also hides the footer, but isLoading becomes false, so a later
                    // scroll to the end can still request more.
                    if (newMsgList.size() < COUNT) {
                        footerView.setVisibility(View.GONE);
                    }
                    msgList.addAll(newMsgList);
                    msgAdapter.notifyDataSetChanged();
                    isLoading = false;
                }
            }
        });
    }

    private void loadMessages(String previous) {
        // The fetch runs on the calling thread, which is the UI thread from onCreate and from
        // scroll callbacks.
        refresh(new TaskMsgServices(taskId).getMessageList(previous, COUNT));
    }
}
