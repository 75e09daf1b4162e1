/*
 * Lists moment notification messages read from local storage through FeedMessageServices, COUNT at
 * a time, with a loading footer below them. Opening the screen clears the moments unread flag.
 * Pages load synchronously. isLoading starts true and turns false only after refresh appends a
 * non-empty page, so scrolling fetches the next page, keyed by the last message's ID, only once a
 * page has arrived. A long-press menu deletes one message, and the title-bar button clears all of
 * them.
 */
package com.melmeza.echat.icbc.chatui.moments;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.adapter.MomentsMessageAdapter;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.dis.RedFlagEventMgr;
import com.melmeza.echat.icbc.services.moments.FeedMessageServices;

import java.util.ArrayList;
import java.util.List;

/**
 * 朋友圈，消息提醒
 * 
 */
public class MomentsMessageActivity extends MomentsBaseActivity implements AbsListView.OnScrollListener {
	private ListView listView;
	private List<Bean> msgList;
	private View footerView;
	private MomentsMessageAdapter msgAdapter;
	/**
	 * Exclusive end index of the visible rows; onScroll updates it and onScrollStateChanged reads
	 * it.
	 */
	private int lastVisibleIndex;
	private final int COUNT = 10;
	/**
	 * Starts true so scroll events are ignored until the first page arrives; refresh is the only
	 * place that clears it.
	 */
	private boolean isLoading = true;
	/**
	 * Index of the message under the open context menu, -1 when none is open.
	 */
	private int position = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moments_message_list);
		listView = (ListView) findViewById(R.id.feedMessage);
		msgList = new ArrayList<Bean>();
		msgAdapter = new MomentsMessageAdapter(MomentsMessageActivity.this, R.layout.row_moments_message_list, msgList);
		listView.setAdapter(msgAdapter);
		// The footer is attached once and is only hidden later, so it always counts as one row.
		loadFooterView();
		loadMessages("");
		
		listView.setOnScrollListener(this);
		
		setBarTitle(R.string.feed_message);
		setBarRightText(R.string.feed_message_clear, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clear();
			}
		});
		// Opening the message list clears the moments unread flag.
		RedFlagEventMgr.instance().clearUnread(RedFlagEventMgr.MOMENTS_CODE);
	}
	
    @Override  
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.delete_message, menu);
       // The row view must carry its message index as an Integer tag; the delete item removes that
       // index.
       position = (Integer) v.getTag();
    }
	@Override   
    public void onContextMenuClosed(Menu menu) {   
        super.onContextMenuClosed(menu);    
        position = -1; 
    }	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
	    switch (item.getItemId()) {
	    case R.id.delete_message:
	        deleteById(position);
	    	break;
	    }
	    return true;
	} 

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		lastVisibleIndex = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The +1 adds the footer row to the message count to compare it with the visible index.
		int totalItemCount = msgList.size() + 1;
		if (!isLoading) {
			// Example: 9 messages give a total of 10, which is not below COUNT, so reaching the
			// footer still asks for more. With 10 messages the total is 11, and a last visible
			// index of 11 loads the next page.
			if (totalItemCount < COUNT) {
			} else if (lastVisibleIndex == totalItemCount) {
				loadNextPage();
			}
		}
	}

	private void loadFooterView() {
		LayoutInflater layoutInflater = LayoutInflater.from(MomentsMessageActivity.this);
		footerView = layoutInflater.inflate(R.layout.row_moments_footer, null);

		TextView mContent = (TextView) footerView.findViewById(R.id.loadingView_msg);
		mContent.setText(R.string.loading1);
		listView.addFooterView(footerView);
	}

	private void loadNextPage() {
		isLoading = true;
		// The last message's ID is the cursor. The list is not empty here, because the scroll
		// check requires at least 9 messages.
		String ID = msgAdapter.getItem(msgAdapter.getCount() - 1).getStr("ID");
		loadMessages(ID);
	}
	
	private void deleteById(final int position) {
		// Deletes the message from storage by its ID first, then drops the row on the UI thread.
		String id = msgList.get(position).getStr("ID");
		FeedMessageServices service = new FeedMessageServices(getBaseContext());
		service.delete(id);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				msgList.remove(position);
				msgAdapter.notifyDataSetChanged();
			}
			
		});
	}
	
	
	/**
	 * Clears all stored messages, then empties the adapter on the UI thread.
	 */
	private void clear() {
		FeedMessageServices service = new FeedMessageServices(getBaseContext());
		service.clear();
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
				// An empty page leaves isLoading unchanged, which stops any further paging.
				if (newMsgList.isEmpty()) {
					footerView.setVisibility(View.GONE);
					String msg = "";
					// 新消息和本地数据全为空
					if (msgList.isEmpty()) {
						msg = "没有消息记录";
					} else {
						msg = "已全部加载";
					}
					Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
					return;
				}
				// A short page is treated as the last one and hides the footer, but isLoading is
				// still cleared below.
				if(newMsgList.size() < COUNT) {
					footerView.setVisibility(View.GONE);
				}
				msgList.addAll(newMsgList);
				msgAdapter.notifyDataSetChanged();
				isLoading = false;
			}
		});
	}

	private void loadMessages(String time) {
		FeedMessageServices service = new FeedMessageServices(getBaseContext());
		// The read runs synchronously on the calling thread; time is the cursor, empty for the
		// newest messages.
		List<Bean> newMsgList = service.getMessageList(time, COUNT);
		refresh(newMsgList);
	}
	
	/**
	 * Opens the detail screen for a feed ID with request code 95.
	 */
	public void toMomentsDetailActivity(String id) {
		Intent intent = new Intent(this, MomentsDetailActivity.class);
		intent.putExtra("FEED_ID", id);
		startActivityForResult(intent, 95);
	}
}
