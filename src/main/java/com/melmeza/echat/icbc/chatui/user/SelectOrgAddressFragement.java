/*
 * Lets the user browse an organisation tree and pick people from it for UserSelectorActivity.
 * OrgAddressAdapter holds the data: it loads the top level, opens a department when one is
 * clicked, runs local and remote searches, and keeps an access history that back() replays.
 * Clicking a person toggles the pick through the activity. The selection fields inherited from
 * SelectOrgAddressFrameAbs must be set before that happens.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.activity.UserSelectorActivity;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.user.DeptAccessHistory;
import com.melmeza.echat.icbc.services.user.OrgAddressMgr;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.StringUtils;

@SuppressLint("ValidFragment")
public class SelectOrgAddressFragement extends SelectOrgAddressFrameAbs {
    private static final String TAG = "SelectOrgAddressFragement";
    private TextView hunt;
    private EditText queryOrgAdress;
    private View title_layout;
    private ListView orgListView;
    private OrgAddressAdapter orgAdapter;
    private UserSelectorActivity activity = null;

    @SuppressLint("ValidFragment")
    public SelectOrgAddressFragement(UserSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragement_user_select_orgaddress, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The layout's list is a pull-to-refresh list (as NewOrgFragment's); its own list holds the rows.
        orgListView = ((PullToRefreshListView) getView().findViewById(R.id.orglistview)).getRefreshableView();
        title_layout = getView().findViewById(R.id.title_company_book2);
        title_layout.setVisibility(View.GONE);
        hunt = (TextView) getView().findViewById(R.id.orgQueryBtn);
        queryOrgAdress = (EditText) getView().findViewById(R.id.queryOrgAdress);
        // A search runs only for non-empty text, and the keyboard is hidden first using the window
        // of the view that currently has focus.
        hunt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String keys = queryOrgAdress.getText().toString();
                if (StringUtils.isNotEmpty(keys)) {
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).
                            hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                    orgAdapter.query(keys);
                }
            }
        });
        initOrgAddress();
    }

    private void initOrgAddress() {
        orgAdapter = new OrgAddressAdapter((BaseActivity) getActivity(), orgListView, selectedIds, disabledIds);
        orgListView.setAdapter(orgAdapter);
        // A null parent with position 0 loads the top level; back() uses the same call when the
        // history entry has no data.
        orgAdapter.loadOrgDatas(null, 0);
        orgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int index, long id) {
                Bean bean = (Bean) adapterView.getItemAtPosition(index);
                // Rows fall into three kinds. A person (OTYPE_USER) is toggled, the
                // "_QUERY_REMOTE_" row sends the typed text as a remote search, and anything else
                // is opened as a department.
                if (bean.getInt("OTYPE") == OrgAddressMgr.OTYPE_USER) {
                    try {
                        ImageView avater = (ImageView) view.findViewById(R.id.avatar_xuan_peo);
                        // A picked person is un-picked, and a disabled person who is not picked is
                        // left as is. Otherwise the person is picked and the view swipes right,
                        // which here happens only on a pick.
                        if (ids.contains(bean.getStr("ID"))) {
                            avater.setImageResource(R.drawable.normal);
                            activity.removeSelectedUser(bean.getStr("ID"));
                        } else {
                            if (disabledIds != null && disabledIds.contains(bean.getStr("ID"))) {
                                return;
                            }
                            avater.setImageResource(R.drawable.selected);
                            activity.addSelectedUser(bean.getStr("ID"),
                                    bean.getStr("NAME"), bean.getStr("EMAIL"));
                            selectedIds.add(bean.getStr("ID"));
                            activity.swipeToRight();
                        }
                    } catch (Exception e) {
                        EMLog.e(TAG, e.getMessage(), e);
                    }
                } else if (bean.equals("CODE", "_QUERY_REMOTE_")) {
                    String keys = queryOrgAdress.getText().toString();
                    orgAdapter.queryRemote(keys);
                } else {
                    // The first visible row index goes along with the department, giving the
                    // adapter the current scroll place.
                    int pos = orgListView.getFirstVisiblePosition();
                    orgAdapter.loadOrgDatas(bean, pos);
                }
            }
        });
    }

    @Override
    public boolean hasHistory() {
        return orgAdapter.hasHistory();
    }

    @Override
    public void back() {
        // Steps back one level: a history entry with data is restored through the adapter, while
        // one without data falls back to reloading the top level.
        DeptAccessHistory emHistory = orgAdapter.getLastHistory();
        if (emHistory.data != null) {
            orgAdapter.back(emHistory);
        } else {
            orgAdapter.loadOrgDatas(null, 0);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        orgAdapter.notifyDataSetChanged();
    }
}
