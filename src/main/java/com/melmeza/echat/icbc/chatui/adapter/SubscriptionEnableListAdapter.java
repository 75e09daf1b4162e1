/*
 * Shows app definitions as a list grouped under SIDE_LETTER headers, with fast-scroll sections and
 * a search by name or pinyin. Two lists are kept: list is what getCount and getView show, and
 * copyList is the full source the filter reads. notifyDataSetChanged(List) replaces both, while a
 * filter result replaces only list. mLock guards these lists between the filter's worker thread
 * and the UI thread.
 */
package com.melmeza.echat.icbc.chatui.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.services.app.EMAppDef;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.Trans2PinYin;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionEnableListAdapter extends BaseAdapter implements SectionIndexer,Filterable{

    private Context context;
    private List<EMAppDef> list;
    private MyFilter myFilter;
    /**
     * Guards the list and copyList fields where the filter and notifyDataSetChanged(List) touch
     * them.
     */
    private final Object mLock = new Object();
    private List<EMAppDef> copyList=new ArrayList<EMAppDef>();
    /**
     * Section index to first position, rebuilt by every getSections call and read by both indexer
     * lookups.
     */
    private SparseIntArray sectionMap;

    public SubscriptionEnableListAdapter(Context context, List<EMAppDef> list){
        this.context = context;
        this.list = list;
        copyList.addAll(list);
    }

    /**
     * Replaces the shown list and refills the filter source, so an applied filter stays dropped
     * until the next filter call.
     */
    public void notifyDataSetChanged(List<EMAppDef> newList){
        synchronized(mLock){
            this.list=newList;
            copyList.clear();
            copyList.addAll(newList);
        }
        notifyDataSetChanged();
    }

    /**
     * Sections follow the order in which letters first appear, and each letter is added once, so a
     * letter that reappears later keeps its first position. Example: A, A, B, C give sections [A,
     * B, C] and map {0:0, 1:2, 2:3}.
     */
    public Object [] getSections(){
        sectionMap = new SparseIntArray();
        List<String> sections = new ArrayList<String>();
        for (int i=0;i<list.size();i++){
            String letter=list.get(i).getStr("SIDE_LETTER");
            if(!sections.contains(letter)){
                sections.add(letter);
                sectionMap.put(sections.indexOf(letter), i);
            }
        }
        return sections.toArray(new String[sections.size()]);
    }
    @Override
    public int getPositionForSection(int sectionIndex) {
        return sectionMap.get(sectionIndex);
    }
    /**
     * Needs getSections to have run first. With the map {0:0, 1:2, 2:3}, position 2 returns
     * section 1 and position 5 returns section 2.
     */
    @Override
    public int getSectionForPosition(int position) {
        // 取起始位置不大于position的最后一个section
        int section = 0;
        for (int i = 0; i < sectionMap.size(); i++) {
            if (sectionMap.valueAt(i) <= position) {
                section = sectionMap.keyAt(i);
            }
        }
        return section;
    }

    /**
     * Rows are not exposed through the adapter: getItemId always returns 0 and getItem always
     * returns null.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if(convertView!=null&&convertView.getTag()!=null){
            holder=(Holder) convertView.getTag();
        }else{
            convertView = View.inflate(context, R.layout.row_sub_enable, null);
            holder = new Holder();
            holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.header = (TextView)convertView.findViewById(R.id.header);
            convertView.setTag(holder);
        }
        // A position past the current list size leaves the view as it was.
        if(position<getCount()){
            EMAppDef em = list.get(position);
            holder._PK_ = em.getId();
            // A header shows on row 0 and on any row whose SIDE_LETTER differs from the previous
            // row's.
            if(position==0){
                holder.header.setVisibility(View.VISIBLE);
                holder.header.setText(em.getStr("SIDE_LETTER"));
            }else{
                EMAppDef preEm = list.get(position - 1);
                if(!em.getStr("SIDE_LETTER").equals(preEm.getStr("SIDE_LETTER"))){
                    holder.header.setVisibility(View.VISIBLE);
                    holder.header.setText(em.getStr("SIDE_LETTER"));
                }else{
                    holder.header.setVisibility(View.GONE);
                }
            }
            String url = ImageUtils.getAppIconUrl(em.getId());
            ImageLoaderService.getInstance().displayImage(url, holder.avatar, ImageUtils.getNullOptions(), ImageLoaderParam.getIconImageParam());
            holder.name.setText(em.getName());
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if(myFilter == null){
            myFilter = new MyFilter();
        }
        return myFilter;
    }

    /**
     * _PK_ is set to the row's getId() value on each bind.
     */
    public static class Holder {
        public String _PK_;
        public ImageView avatar;
        public TextView name;
        public TextView header;
    }

    private class MyFilter extends Filter {
        @Override
        protected synchronized FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            List<EMAppDef> resultList = new ArrayList<EMAppDef>();
            // An empty query copies every source row into a new list instead of returning copyList
            // itself, so a later clear of copyList does not empty the shown list.
            if(prefix==null || prefix.length()==0){
                synchronized(mLock){
                    resultList.addAll(copyList);
                }
            }else{
                String findStr = prefix.toString().toLowerCase();
                synchronized(mLock){
                    for (EMAppDef em : copyList) {
                        // The name and its full pinyin are lowercased and matched against the
                        // lowercased query, so matching ignores letter case.
                        if(em.getName().toLowerCase().contains(findStr)||Trans2PinYin.toQuanpin(em.getName()).toLowerCase().contains(findStr)){
                            resultList.add(em);
                        }
                    }
                }
            }
            results.values = resultList;
            results.count = resultList.size();
            return results;
        }

        @Override
        protected synchronized void publishResults(CharSequence constraint,
                                                   FilterResults results) {
            synchronized(mLock){
                // Only list is replaced; copyList stays the full source, so clearing the query
                // brings back every row.
                list = (List<EMAppDef>)results.values;
            }
            if(results.count>0)notifyDataSetChanged();
            else notifyDataSetInvalidated();
        }
    }


}
