/*
 * Backs a contact-picker list. Each Bean row is drawn with a group header and a checkbox icon that
 * reflects the selected and disabled id sets. Rows whose ID is item_tag, company_code or pai_xu
 * get their own tag, company and sort-toggle layouts. getSections groups rows by consecutive
 * HEADER values behind a leading search section and fills the two position maps that the
 * SectionIndexer lookups read. getFilter returns a filter that searches a copy of the initial rows
 * and writes its matches back into the list the adapter shows, so both filtering and clearing the
 * query act on that shared list.
 */
package com.melmeza.echat.icbc.chatui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.activity.UserSelectorActivity;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SelectorAdapter extends ArrayAdapter<Bean> implements SectionIndexer {
    private int layoutRes;
    public MyFilter myFilter;
    /**
     * Same list object handed to ArrayAdapter, so clearing or refilling it in publishResults
     * changes what getCount and getItem return.
     */
    private List<Bean> userList;
    /**
     * Snapshot of the rows taken at construction; the filter searches it and restores from it on
     * an empty query, so later changes to userList do not reach it.
     */
    private List<Bean> copyUserList;
    private LayoutInflater layoutInflater;
    /**
     * Section index to the first row position of that section; filled only by getSections.
     */
    private SparseIntArray positionOfSection;
    /**
     * Row position to its section index; filled only by getSections.
     */
    private SparseIntArray sectionOfPosition;
    private List<String> list;
    /**
     * Ids whose rows show the selected icon; only the six-argument constructor sets it.
     */
    private HashSet<String> selectedIds = null;
    /**
     * Ids whose rows show the disabled icon; isDisabledId treats null as an empty set.
     */
    private HashSet<String> disableIds = null;

    private Drawable selectedIcon;
    private Drawable normalIcon;
    private Drawable disabledIcon;
    private Drawable icon_tag;
    private Context context;
    /**
     * Receives message 1 when the sort-toggle row's button container is clicked.
     */
    private Handler handler;


    /**
     * This constructor leaves selectedIds, handler and the icons null, while ordinary user rows in
     * getView read selectedIds and the icons.
     */
    public SelectorAdapter(Context context, int resource,
                           List<Bean> objects) {
        super(context, resource, objects);
        layoutRes = resource;
        userList = objects;
        this.context = context;
        copyUserList = new ArrayList<Bean>();
        copyUserList.addAll(objects);

        layoutInflater = LayoutInflater.from(context);
    }

    public SelectorAdapter(Context context, int resource,
                           List<Bean> objects, HashSet<String> selectedIdsSet, HashSet<String> disableIdsSet, Handler handler) {
        super(context, resource, objects);
        this.handler = handler;
        layoutRes = resource;
        userList = objects;
        this.context = context;
        copyUserList = new ArrayList<Bean>();
        copyUserList.addAll(objects);

        layoutInflater = LayoutInflater.from(context);

        selectedIds = selectedIdsSet;
        disableIds = disableIdsSet;

        //initi drawable
        selectedIcon = context.getResources().getDrawable(R.drawable.selected);
        normalIcon = context.getResources().getDrawable(R.drawable.normal);
        disabledIcon = context.getResources().getDrawable(R.drawable.disabled);
        icon_tag = context.getResources().getDrawable(R.drawable.tag_icon);
    }


    /**
     * A recycled view is reused only when its tag holds a FriendView. The sort-toggle row returns
     * a freshly inflated untagged view, so a recycled one of those leads to inflating the normal
     * layout again.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {


        FriendView friendview = null;
        if (convertView != null) {
            friendview = (FriendView) convertView.getTag();
        }
        if (friendview == null) {
            convertView = layoutInflater.inflate(layoutRes, null);
            friendview = new FriendView();
            convertView.setTag(friendview);
            friendview.positions = (TextView) convertView.findViewById(R.id.position);
            friendview.department = (TextView) convertView.findViewById(R.id.department);
            friendview.iv_switch_arrows = (ImageView) convertView.findViewById(R.id.iv_switch_arrows_right);
            friendview.switchCloseIcon = (ImageView) convertView.findViewById(R.id.iv_switch_close_item);
            friendview.switchOpenIcon = (ImageView) convertView.findViewById(R.id.iv_switch_open_item);
            friendview.imageView=(ImageView)convertView.findViewById(R.id.avatar_xuan);
            friendview.avatar = (ImageView)convertView.findViewById(R.id.avatar);
            friendview.unreadMsgView = (TextView)convertView.findViewById(R.id.unread_msg_number);
            friendview.nameTextview = (TextView)convertView.findViewById(R.id.name);
            friendview.tvHeader = (TextView) convertView.findViewById(R.id.header);

        }
        // Exact class comparison: a subclass of UserSelectorActivity does not make the checkbox
        // visible here.
        if(context.getClass().equals(UserSelectorActivity.class)){
            friendview.imageView.setVisibility(View.VISIBLE);
        }


        // A null item returns the view unchanged, keeping whatever content it last showed.
        final  Bean user = getItem(position);
        if (user == null) {
            Log.d("ContactAdapter", position + "");
            return convertView;
        }
        final String userId = user.getStr("ID");
        String header = user.getStr("HEADER");
        String dept = user.getStr("deptName");
        // The previous row's HEADER and deptName decide whether this row starts a new group; row 0
        // has no predecessor, so the compared values stay empty.
        Bean preUser = null;
        if (position > 0) preUser = getItem(position - 1);
        String shangHeader = "";
        String shangDept = "";
        if (preUser != null) {
            shangHeader = preUser.getStr("HEADER");
            shangDept = preUser.getStr("deptName");
        }

        // With a department, groups follow deptName; without one they follow HEADER. After row 0
        // the header is hidden when HEADER is null or the grouping value equals the previous
        // row's, e.g. depts Sales, Sales, HR show a header on rows 0 and 2 only.
        if (StringUtils.isNotEmpty(dept)) {
            if(position!=0&&(header==null || (preUser!=null&&dept.equals(shangDept)))){
                friendview.tvHeader.setVisibility(View.GONE);
            }else {
                // 当前header为空或者为"#"时不显示
                if ("".equals(header) || "#".endsWith(header)) {
                    friendview.tvHeader.setVisibility(View.GONE);
                    friendview.tvHeader.setText(StringUtils.isEmpty(dept) ? header : dept);
                } else {
                    friendview.tvHeader.setVisibility(View.VISIBLE);
                    friendview.tvHeader.setText(StringUtils.isEmpty(dept) ? header : dept);

                }
            }

        } else {
            if(position!=0&&(header==null || (preUser!=null&&header.equals(shangHeader)))){
                friendview.tvHeader.setVisibility(View.GONE);
            }else {
                // 当前header为空或者为"#"时不显示
                if ("".equals(header) || "#".endsWith(header)) {
                    friendview.tvHeader.setVisibility(View.GONE);
                    friendview.tvHeader.setText(StringUtils.isEmpty(dept) ? header : dept);
                } else {
                    friendview.tvHeader.setVisibility(View.VISIBLE);
                    friendview.tvHeader.setText(StringUtils.isEmpty(dept) ? header : dept);
                }
            }
        }
        // Both switch icons are hidden for every row type before the branch below.
        friendview.switchCloseIcon.setVisibility(View.GONE);
        friendview.switchOpenIcon.setVisibility(View.GONE);

        // The ID value picks the row type: item_tag and company_code become navigation rows with
        // an arrow and no checkbox, pai_xu becomes the sort toggle, and any other value is a
        // normal user row.
        if (userId.equals("item_tag")) {
            friendview.nameTextview.setText(user.getStr("NICK_NAME"));
            friendview.positions.setVisibility(View.GONE);
            friendview.department.setVisibility(View.GONE);
            friendview.iv_switch_arrows.setVisibility(View.VISIBLE);
            friendview.avatar.setImageDrawable(icon_tag);
            friendview.imageView.setVisibility(View.GONE);
        } else if (userId.equals("company_code")) {
            friendview.nameTextview.setText(user.getStr("NICK_NAME"));
            friendview.positions.setVisibility(View.GONE);
            friendview.department.setVisibility(View.GONE);
            friendview.iv_switch_arrows.setVisibility(View.VISIBLE);
            friendview.avatar.setImageDrawable(context.getResources().getDrawable(R.drawable.company));
            friendview.imageView.setVisibility(View.GONE);
        }else if(userId.equals("pai_xu")){
            // This row replaces convertView with the sort layout, so none of the FriendView
            // settings above apply to it.
            convertView=View.inflate(context,R.layout.sort_item_layout,null);
            LinearLayout btn_type_container=(LinearLayout)convertView.findViewById(R.id.btn_type_container);
            btn_type_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.sendEmptyMessage(1);
                }
            });
            TextView letterSortButton=(TextView)convertView.findViewById(R.id.btn_type_friend);
            TextView deptSortButton=(TextView)convertView.findViewById(R.id.btn_type_org);
            // The button matching EChatApp.FRIENDS_SORT_TYPE is marked selected, and that type is
            // saved to KeyValueMgr each time this row is drawn.
            if(EChatApp.FRIENDS_SORT_TYPE.equals("LETTER")){
                letterSortButton.setSelected(true);
                deptSortButton.setSelected(false);
            }else {
                letterSortButton.setSelected(false);
                deptSortButton.setSelected(true);
            }

            KeyValueMgr.saveValue(KeyValueMgr.FRIENDS_SORT_TYPE,EChatApp.FRIENDS_SORT_TYPE);

        } else {

            friendview.imageView.setVisibility(View.VISIBLE);
            friendview.positions.setVisibility(View.VISIBLE);
            friendview.department.setVisibility(View.VISIBLE);

            // Outside LETTER sort the POST value moves into the department field and the position
            // field is blanked.
            if(!EChatApp.FRIENDS_SORT_TYPE.equals("LETTER")){
                friendview.positions.setText("");
                friendview.department.setText(user.getStr("POST"));
                friendview.nameTextview.setText(user.getStr("NAME"));

            }else {
                friendview.positions.setText(user.getStr("POST"));
                friendview.department.setText(user.getStr("DEPT_NAME"));
                friendview.nameTextview.setText(user.getStr("NAME"));
            }


            if (friendview.unreadMsgView != null) {
                friendview.unreadMsgView.setVisibility(View.INVISIBLE);
            }
            friendview.iv_switch_arrows.setVisibility(View.GONE);



            String uri = ImageUtils.getUserIconUrl(user.getStr("ID"));
            ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
            ImageLoaderService.getInstance().displayImage(uri, friendview.avatar, ImageUtils.getUserImageOptions(), param);

            // The disabled check runs after the selected one, so a disabled id shows the disabled
            // icon even when it is also selected.
            if (selectedIds.contains(user.getStr("ID"))) {
                friendview.imageView.setImageDrawable(selectedIcon);
            } else {
                friendview.imageView.setImageDrawable(normalIcon);
            }
            if (isDisabledId(user.getStr("ID"))) {
                friendview.imageView.setImageDrawable(disabledIcon);
            }
        }

        return convertView;
    }

    private boolean isDisabledId(String code) {
        return disableIds != null && disableIds.contains(code);
    }

    /**
     * Reads the map built by getSections, so getSections must run before this lookup; an unknown
     * section yields 0.
     */
    @Override
    public int getPositionForSection(int section) {
        return positionOfSection.get(section);
    }

    /**
     * Reads the map built by getSections, so getSections must run first; an unknown position
     * yields 0.
     */
    @Override
    public int getSectionForPosition(int position) {
        return sectionOfPosition.get(position);
    }

    /**
     * Section 0 is the search header at position 0. A new section starts whenever a row's HEADER
     * differs from the last section name, so non-adjacent repeats form separate sections. Example:
     * headers A, A, B give sections [search, A, B], positionOfSection {0:0, 1:0, 2:2} and
     * sectionOfPosition {0:1, 1:1, 2:2}; row 0's first mapping to section 0 is overwritten.
     */
    @Override
    public Object[] getSections() {
        positionOfSection = new SparseIntArray();
        sectionOfPosition = new SparseIntArray();
        int count = getCount();
        list = new ArrayList<String>();
        list.add(getContext().getString(R.string.search_header));
        positionOfSection.put(0, 0);// 存入搜索的section数据
        sectionOfPosition.put(0, 0);// 存入首个位置的section
        for (int i = 0; i < count; i++) {
            String letter = getItem(i).getStr("HEADER");
            int section = list.size() - 1;
            if (list.get(section) != null && !list.get(section).equals(letter)) {
                list.add(letter);
                section++;
                positionOfSection.put(section, i);
            }
            sectionOfPosition.put(i, section);
        }
        return list.toArray(new String[list.size()]);
    }

    private static class FriendView {
        TextView positions;
        TextView department;
        ImageView iv_switch_arrows;
        ImageView switchCloseIcon;
        ImageView avatar;
        ImageView switchOpenIcon;
        ImageView imageView;
        TextView unreadMsgView;
        TextView nameTextview;
        TextView tvHeader;

    }
    //查找过滤器
   public Filter getFilter(){
        // The filter is created once and bound to copyUserList, the snapshot taken at
        // construction.
        if(myFilter == null){
            myFilter = new MyFilter(copyUserList);
        }
        return myFilter;
    }



    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread; both
     * methods here are synchronized on the filter instance.
     */
    private class MyFilter extends Filter {
        List<Bean> mList = null;

        public MyFilter(List<Bean> myList) {
            this.mList = myList;
        }

        @Override
        protected synchronized FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // mList is copyUserList unless null was passed; in that case an empty list makes every
            // non-empty query match nothing.
            if (mList == null) {
                mList = new ArrayList<Bean>();
            }

            if (prefix == null || prefix.length() == 0) {
                // An empty query hands back copyUserList itself, so publishResults refills the
                // shown list with every original row.
                results.values = copyUserList;
                results.count = copyUserList.size();
            } else {
                // NAME, ENAME and EMAIL are lowercased before matching the lowercased query. A null
                // value in any of these fields throws.
                String findStr = prefix.toString().toLowerCase();

                int count = mList.size();
                final ArrayList<Bean> newValues = new ArrayList<Bean>();
                for (int i = 0; i < count; i++) {
                    Bean user = mList.get(i);
                    if (user.getStr("NAME").toLowerCase().indexOf(findStr) >= 0 || user.getStr("ENAME").toLowerCase().indexOf(findStr) >= 0 || user.getStr("EMAIL").toLowerCase().indexOf(findStr) >= 0) {
                        newValues.add(user);
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected synchronized void publishResults(CharSequence constraint, FilterResults results) {
            // Clears and refills the shared list in place rather than replacing it, because
            // ArrayAdapter reads that same list object.
            userList.clear();
            userList.addAll((List<Bean>) results.values);
            // Zero matches invalidate the data set; any match notifies a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }



}
