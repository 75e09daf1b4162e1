/*
 * Lets the user browse an organization tree level by level and mark organizations as favorites.
 * Each findData success pushes the response onto listOutBean and replaces dataList with that
 * level's children, while an item click first pushes the list's scroll position onto postionList.
 * back pops both stacks to redraw the previous level at its old position. Star taps go through
 * favoriteClickHandler to CompanyFavoritesManager, whose replies on handler update the adapter and
 * set favoritesChanged; at the top level, back returns the updated ids to the caller when anything
 * changed.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.activity.BaseFragment;
import com.melmeza.echat.icbc.services.CompanyFavoritesManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CompanyFavoritesFragment extends BaseFragment {

    private OrgFavoritesAdpter orgFavoritesAdpter;

    private ListView orgListView;

    private TextView hunt;

    private TextView title;

    /**
     * Ids of favorited organizations given by the host activity. back clears and refills this same
     * list when returning a result, so it must be set whenever favorites can change.
     */
    public ArrayList<String> ids = null;

    private ArrayList<Bean> dataList = new ArrayList<>();

    /**
     * Stack of loaded levels with one response per level; its size is the current depth, and the
     * root level is 1.
     */
    private List<OutBean> listOutBean = new ArrayList<>();

    /**
     * Stack of saved scroll positions, one pushed per drill-down click and popped again if that
     * load fails.
     */
    private List<Bean> postionList = new ArrayList<>();

    private EditText queryOrgAdress;

    /**
     * Key under which each child Bean stores its level's CURR_ORG_TITLE.
     */
    public static String header = "header";

    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragement_user_select_orgaddress, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.orglistview);
        orgListView = listView.getRefreshableView();
        getView().findViewById(R.id.title_company_book2);
        View layout = getView().findViewById(R.id.woc);


        layout.setVisibility(View.GONE);
        title = (TextView) getView().findViewById(R.id.message_title22);
        String titleStr = getActivity().getIntent().getStringExtra("title");
        if (StringUtils.isNotEmpty(titleStr)) {
            title.setText(titleStr);
        } else {
            title.setText("收藏机构");
        }

        LinearLayout backLayout = (LinearLayout) getView().findViewById(R.id.lay_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        initOrgAddress();
        orgListView.setOnItemClickListener(itemClickListener);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // the list has a header row at position 0
            position = position - 1;
            if (position >= 0) {
                Bean bean = orgFavoritesAdpter.getItem(position);
                // Entries with CATEGORY_TYPE "2" are not expanded; any other type loads its
                // children.
                if (!bean.getStr("CATEGORY_TYPE").equals("2")) {
                    String orgId = bean.getStr("ID");
                    // The position is saved as the first visible index plus the top offset of the
                    // first child view, for example pos 12 and fromTop -30, so back can restore
                    // the exact spot.
                    View v = orgListView.getChildAt(0);
                    int top = (v == null) ? 0 : v.getTop();
                    postionList.add(new Bean().put("pos", orgListView.getFirstVisiblePosition()).put("fromTop", top));
                    findData(bean, bean.getStr("CATEGORY_TYPE"));
                }
            }
        }
    };

    /**
     * Binds the adapter to dataList and the favorite ids, then loads the root level using an empty
     * Bean and an empty type.
     */
    private void initOrgAddress() {
        orgFavoritesAdpter = new OrgFavoritesAdpter(getActivity(), 1, dataList, favoriteClickHandler);
        orgListView.setAdapter(orgFavoritesAdpter);
        orgFavoritesAdpter.setIds(ids);
        orgFavoritesAdpter.setHeader();
        findData(new Bean(), "");
    }

    /**
     * Receives a tapped organization Bean and toggles it: an id already in the adapter's company
     * list is removed from favorites, otherwise it is added. The result comes back on handler.
     */
    Handler favoriteClickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bean bean = (Bean) msg.obj;
            if (orgFavoritesAdpter.getCompanyList().contains(bean.getStr("ID"))) {
                CompanyFavoritesManager.removeFavorites(bean.getStr("ID"), bean.getStr("NAME"), handler);
            } else {
                CompanyFavoritesManager.addFavorites(bean.getStr("ID"), bean.getStr("NAME"), handler);
            }
        }
    };

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 0 opens the loading dialog and 2 only closes it. Any other code closes it,
            // applies the change carried in msg.obj under lower-case "id" and "name", and marks
            // favoritesChanged.
            switch (msg.what) {
                case 0:
                    showLoadingDlg("");
                    break;
                case 2:
                    cancelLoadingDlg();
                    break;
                default:
                    cancelLoadingDlg();
                    Bean bean = (Bean) msg.obj;
                    orgFavoritesAdpter.click(bean.getStr("id"), bean.getStr("name"));
                    orgFavoritesAdpter.notifyDataSetChanged();
                    favoritesChanged = true;
                    break;
            }

        }
    };

    /**
     * Asks the server for the children of bean's ID, passing along its NAME and the category type.
     */
    private void findData(final Bean bean, String type) {
        ((BaseActivity) getActivity()).showLoadingDlg(getString(R.string.loading));
        Bean param = new Bean();
        param.put("PID", bean.getStr("ID"));
        param.put("NAME", bean.getStr("NAME"));
        param.put("CATEGORY_TYPE", type);
        ShortConnection.doAct("CC_ORG_ADDRESS_EXPAND", "getOrgData", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // A success pushes a new level and shows it from the top; the previous list
                // contents are dropped, but the earlier response stays on listOutBean for back.
                listOutBean.add(outBean);
                dataList.clear();
                orgFavoritesAdpter.setHeader();
                resolveData(outBean);
                toFirst();
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).cancelLoadingDlg();
                }
            }

            @Override
            public void onError(OutBean outBean) {
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).cancelLoadingDlg();
                }

                // A failed load discards the position saved by the click, keeping postionList in
                // step with the levels actually loaded.
                if (postionList.size() > 0) {
                    postionList.remove(postionList.size() - 1);
                }
            }
        });
    }

    /**
     * Tags every child with the level title, appends the children to dataList and refreshes on the
     * UI thread. If the fragment is detached, the data is still kept but no redraw happens.
     */
    private void resolveData(OutBean outBean) {
        List<Bean> childList = outBean.getList("CHILD");
        for (Bean bean : childList) {
            bean.set(header, outBean.getStr("CURR_ORG_TITLE"));
        }
        dataList.addAll(childList);
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                orgFavoritesAdpter.notifyDataSetChanged();
                orgFavoritesAdpter.setHeader();
            }
        });
    }

    private void toFirst() {
        orgListView.post(new Runnable() {
            @Override
            public void run() {
                orgListView.setSelection(0);
            }
        });
    }

    /**
     * With more than one level loaded, drops the top response, redraws the level below from its
     * stored data without a new request, and restores the saved scroll position. At the root it
     * finishes the activity, first returning "ids" with RESULT_OK if any favorite was toggled.
     */
    public void back() {
        if (listOutBean.size() > 1) {
            listOutBean.remove(listOutBean.size() - 1);
            OutBean outBean = listOutBean.get(listOutBean.size() - 1);
            dataList.clear();
            resolveData(outBean);
            if (postionList.size() > 0) {
                Bean bean = postionList.get(postionList.size() - 1);
                orgListView.setSelectionFromTop(bean.getInt("pos"), bean.getInt("fromTop"));
                postionList.remove(bean);
            }
        } else {
            if (favoritesChanged) {
                Intent intent = new Intent();
                // ids is refilled in place from the adapter's current company list rather than
                // replaced.
                ids.clear();
                ids.addAll(orgFavoritesAdpter.getCompanyList());
                intent.putExtra("ids", ids);
                getActivity().setResult(Activity.RESULT_OK, intent);
            }
            getActivity().finish();
        }
    }

    private boolean favoritesChanged = false;

    public void notifyDataSetChanged() {
        orgFavoritesAdpter.notifyDataSetChanged();
    }

}
