/*
 * Adds "load next page" behaviour to a pull-to-refresh list. When the last item becomes visible,
 * it sets a busy flag, shows a footer row and asks the listener for more data. The caller must
 * then call loadNextPageComplete to clear the flag and drop the footer. Until it does, further
 * last-item events are ignored, so only one page load runs at a time.
 */
package com.melmeza.echat.icbc.chatui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melmeza.echat.icbc.R;

public class IPullToRefreshListView extends PullToRefreshListView {
    private View footerView;
    private OnLoadNextPageListener nextPageListener;
    /**
     * True from the moment a page load starts until loadNextPageComplete resets it.
     */
    private boolean isLoaded = false;
    /**
     * Created on the constructing thread, so footer removal is posted back to that thread's
     * looper.
     */
    private Handler handler = new Handler();
    public ListView listView;


    public IPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = this.getRefreshableView();
        this.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // Guards against repeated last-item events firing another load while one is
                // pending.
                if (isLoaded) {
                    return;
                }
                loadNextPagePre();
                if (nextPageListener != null) {
                    nextPageListener.loadNextPage();
                }
            }
        });
    }

    public void setNextPageListener(OnLoadNextPageListener nextPageListener) {
        this.nextPageListener = nextPageListener;
    }

    private void loadNextPagePre() {
        if (!isLoaded) {
            isLoaded = true;
            // Only one footer is added per load; footerView stays non-null until removal.
            if (footerView == null) {
                addFooterView();
            }
        }
    }

    public void loadNextPageComplete() {
        isLoaded = false;
        removeFooterView();
    }

    private void addFooterView() {
        footerView = View.inflate(getContext(), R.layout.row_moments_footer,
                null);
        listView.addFooterView(footerView);
    }

    private void removeFooterView() {
        // footerView is cleared at once so the next load inflates a new footer, while the actual
        // removal from the list runs later as a posted message.
        final View oldFooterView = footerView;
        footerView = null;
        handler.post(new Runnable() {

            @Override
            public void run() {
                listView.removeFooterView(oldFooterView);
            }
        });
    }

    public interface OnLoadNextPageListener {
        void loadNextPage();
    }

}
