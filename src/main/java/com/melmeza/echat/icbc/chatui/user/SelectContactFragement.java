/*
 * Shows a pickable contact list inside UserSelectorActivity and reports each pick or un-pick back
 * to it. When the launching intent carries parallel "dataIds"/"dataNames" lists, those become the
 * rows. Otherwise contacts come from OrgAddrDao, get a HEADER, are sorted by letter or by
 * department, and fixed rows are put on top. A click on a contact flips its check mark and calls
 * the activity's add or remove method; clicks on the fixed rows and on the search box go to the
 * handler given at construction as bare message codes. sortHandler switches the app-wide sort mode
 * and rebuilds the same list.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.activity.BaseFragment;
import com.melmeza.echat.icbc.chatui.activity.UserSelectorActivity;
import com.melmeza.echat.icbc.chatui.adapter.SelectorAdapter;
import com.melmeza.echat.icbc.chatui.domain.User;
import com.melmeza.echat.icbc.chatui.widget.Sidebar;
import com.melmeza.echat.icbc.dao.OrgAddrDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.ToastUtils;
import com.melmeza.echat.icbc.utils.Trans2PinYin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

@SuppressLint("ValidFragment")
public class SelectContactFragement extends BaseFragment implements View.OnTouchListener {
    /**
     * When true, loadFriendsList puts the tag row ("item_tag") on top; it has no effect on rows
     * built from intent extras.
     */
    public boolean isShowTag = true;
    private UserSelectorActivity activity = null;
    /**
     * These start null and are assigned from outside. ids and selectedIds must be set before a
     * contact is clicked, since the click handler uses them without a check, while a null
     * disabledIds means nothing is disabled.
     */
    public HashSet<String> selectedIds = null;
    public HashSet<String> disabledIds = null;
    public ArrayList<String> ids = null;
    public ArrayList<String> names = null;

    private SelectorAdapter friendsAdapter;
    private Sidebar sidebar;
    private EditText query;
    private ImageButton clearSearch;
    private View title_layout;
    private ListView contactListView;
    private List<Bean> contactList;
    private Handler handler;
    /**
     * Key under which each DAO contact stores its department name in department mode, or an empty
     * string in letter mode.
     */
    public static final String deptName = "deptName";

    /**
     * The activity receives selection changes and supplies the launching intent; the handler
     * receives clicks on the search box and on the tag and company rows.
     */
    public SelectContactFragement(UserSelectorActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragement_user_select_contact, container, false);
        // Registered with onTouch below, which consumes every touch that reaches the root view.
        view.setOnTouchListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        contactListView = (ListView) getView().findViewById(R.id.list);
        sidebar = (Sidebar) getView().findViewById(R.id.sidebar);
        // The sidebar must be found before getContactList runs, since loadFriendsList sets its
        // visibility.
        sidebar.setListView(contactListView);
        // Created once and afterwards only cleared and refilled, so the list object handed to the
        // adapter stays the same across re-sorts.
        contactList = new ArrayList<Bean>();
        title_layout = getView().findViewById(R.id.ssss);
        title_layout.setVisibility(View.GONE);
        query = (EditText) getView().findViewById(R.id.query);
        query.setHint(getResources().getString(R.string.search));
        query.setHintTextColor(getResources().getColor(R.color.normal_color));
        clearSearch = (ImageButton) getView().findViewById(R.id.search_clear);
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each change runs the adapter's filter; the clear button shows only while there
                // is text.
                friendsAdapter.getFilter().filter(s);
                if (s.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                } else {
                    clearSearch.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The box cannot take focus here, so typing never starts in this fragment; a click sends
        // message 128 to the handler instead.
        query.setFocusable(false);
        query.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null)
                    handler.sendEmptyMessage(128);
            }
        });
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with an empty string, which resets the
                // filter and hides this button.
                query.getText().clear();
            }
        });
        // The list is filled before the adapter is built, so the adapter starts with the rows.
        getContactList();
        // sortHandler goes to the adapter so that a message from it flips the sort order.
        friendsAdapter = new SelectorAdapter(activity, R.layout.row_contact, contactList, selectedIds, disabledIds, sortHandler);
        contactListView.setAdapter(friendsAdapter);
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                ImageView imageView = (ImageView) view.findViewById(R.id.avatar_xuan);
                Bean user = friendsAdapter.getItem(position);
                if ("pai_xu".equals(user.getStr("ID"))) {
                    // the sort row switches order through its own buttons; a row click does nothing
                    return;
                } else if ("item_tag".equals(user.getStr("ID"))) {
                    Message message = new Message();
                    message.what = 125;
                    handler.sendMessage(message);
                    return;
                } else if ("company_code".equals(user.getStr("ID"))) {
                    Message message = new Message();
                    message.what = 122;
                    handler.sendMessage(message);
                    return;
                }
                // A contact already in ids is un-picked. Otherwise it is picked unless disabledIds
                // holds it, in which case nothing changes, though swipeToRight below still runs.
                if (ids.contains(user.getStr("ID"))) {
                    imageView.setImageResource(R.drawable.normal);
                    activity.removeSelectedUser(user.getStr("ID"));
                } else if (disabledIds == null || !disabledIds.contains(user.getStr("ID"))) {
                    imageView.setImageResource(R.drawable.selected);
                    activity.addSelectedUser(user.getStr("ID"), user.getStr("NAME"), user.getStr("EMAIL"));
                    selectedIds.add(user.getStr("ID"));
                }
                activity.swipeToRight();
            }
        });
    }

    /**
     * Handles a sort request. It flips the app-wide mode between "LETTER" and "DEPT_NAME", and any
     * other value becomes "LETTER". It then rebuilds contactList in place and redraws. The mode is
     * a static in EChatApp, so it carries over to later loads.
     */
    Handler sortHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (EChatApp.FRIENDS_SORT_TYPE.equals("LETTER")) {
                EChatApp.FRIENDS_SORT_TYPE = "DEPT_NAME";
            } else {
                EChatApp.FRIENDS_SORT_TYPE = "LETTER";
            }
            getContactList();
            friendsAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Rows come from the intent when it carries "dataIds": each id is paired by index with
     * "dataNames", e.g. ids [a,b] and names [Ann,Bob] give two User rows. Mismatched sizes show a
     * toast and leave the list empty, as does a missing names list. These rows get no HEADER, no
     * sorting and no fixed rows. Without "dataIds" the DAO path runs.
     */
    private void getContactList() {
        contactList.clear();
        Intent intent = activity.getIntent();
        ArrayList<String> dataIds = intent.getStringArrayListExtra("dataIds");
        if (dataIds != null) {
            ArrayList<String> dataNames = activity.getIntent().
                    getStringArrayListExtra("dataNames");
            if (dataNames != null) {

                if (dataIds.size() != dataNames.size()) {
                    ToastUtils.longMsg(getResources().getString(R.string.list_size_not_equal));
                    return;
                }

                for (int i = 0; i < dataIds.size(); i++) {
                    User user = new User();
                    user.set("NAME", dataNames.get(i));
                    user.set("ID", dataIds.get(i));
                    contactList.add(user);
                }
            }
        } else
            loadFriendsList();
    }

    /**
     * Builds the DAO-backed list in three passes: give each contact a HEADER, sort by the mode's
     * key, then stably re-sort by HEADER and insert the fixed rows on top.
     */
    private void loadFriendsList() {
        contactList.clear();
        OrgAddrDao dao = new OrgAddrDao();
        List<Bean> users = dao.findCommon();
        for (Bean user : users) {
            contactList.add(user);
            // A contact without a name goes under header "Z" and gets no deptName value, so it
            // sorts among the Z entries.
            if (StringUtils.isEmpty(user.getStr("NAME"))) {
                user.set("HEADER", "Z");
                continue;
            }
            // The header is the capital initial of the department name or of SNAME, matching the
            // key used for the first sort below.
            if (EChatApp.FRIENDS_SORT_TYPE.equals("DEPT_NAME")) {
                user.set("HEADER", Trans2PinYin.getInstance().toShouzimuCapital(user.getStr("DEPT_NAME")));
                user.set(deptName, user.getStr("DEPT_NAME"));
            } else {
                user.set("HEADER", Trans2PinYin.getInstance().toShouzimuCapital(user.getStr("SNAME")));
                user.set(deptName, "");
            }
        }
        // Both branches show the sidebar; only the sort key differs.
        if (EChatApp.FRIENDS_SORT_TYPE.equals("DEPT_NAME")) {
            Collections.sort(contactList, new Comparator<Bean>() {
                @Override
                public int compare(Bean lhs, Bean rhs) {
                    return lhs.getStr("DEPT_NAME").compareTo(rhs.getStr("DEPT_NAME"));
                }
            });
            sidebar.setVisibility(View.VISIBLE);
        } else {
            Collections.sort(contactList, new Comparator<Bean>() {
                @Override
                public int compare(Bean lhs, Bean rhs) {
                    return lhs.getStr("SNAME").compareTo(rhs.getStr("SNAME"));
                }
            });
            sidebar.setVisibility(View.VISIBLE);
        }
        // The sort row ("pai_xu") gets header "#", which compares below any uppercase letter. It
        // is inserted before the HEADER sort, so the stable sort keeps it ahead of any contact
        // also headed "#".
        Bean sort = new Bean();
        sort.set("ID", "pai_xu");
        sort.set("HEADER", "#");
        sort.set("NICK_NAME", getActivity().getResources().
                getString(R.string.tag));
        contactList.add(0, sort);

        // Collections.sort is stable, so contacts with equal HEADER keep the department or SNAME
        // order from the first sort, e.g. two "L" contacts stay in SNAME order.
        Collections.sort(contactList, new Comparator<Bean>() {
            @Override
            public int compare(Bean lhs, Bean rhs) {
                return lhs.getStr("HEADER").compareTo(rhs.getStr("HEADER"));
            }
        });

        // The tag and company rows are added at index 0 after sorting, so the final top is the
        // company row, then the tag row when isShowTag is set, then the sort row.
        if (isShowTag) {
            Bean tagItem = new Bean();
            tagItem.set("ID", "item_tag");
            tagItem.set("HEADER", "#");
            tagItem.set("NICK_NAME", getActivity().getResources().getString(R.string.tag));
            contactList.add(0, tagItem);
        }

        Bean companyItem = new Bean();
        companyItem.set("ID", "company_code");
        companyItem.set("HEADER", "#");
        companyItem.set("NICK_NAME", getActivity().getString(R.string.unitContacts));
        contactList.add(0, companyItem);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Lets the host redraw rows after changing the selection from outside; onActivityCreated must
     * have run first, since friendsAdapter is created there.
     */
    public void notifyDataSetChanged() {
        friendsAdapter.notifyDataSetChanged();
    }

    /**
     * Returning true marks each touch reaching the root view as handled, so it is not passed on to
     * views behind this fragment.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
