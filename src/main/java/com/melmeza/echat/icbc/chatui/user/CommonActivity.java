/*
 * Shows a list of titled entries passed in by the caller and returns the one the user taps.
 * initListview reads the entries, drops those without a TITLE and binds the rest to a single-line
 * list. The click listener sends the chosen map back under "ok" with RESULT_OK and closes the
 * screen.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommonActivity extends BaseActivity {
    private ListView changyong_list;
    private SimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        changyong_list = (ListView) findViewById(R.id.changyong_list);
        initListview();
    }

    @SuppressWarnings("unchecked")
    private void initListview() {
        // The caller must supply a serializable map under "list" whose own "list" entry is a list
        // of string maps; neither level is checked for null here.
        HashMap<String, Object> bean = (HashMap<String, Object>) getIntent()
                .getSerializableExtra("list");
        ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) bean.get("list");
        List<HashMap<String, String>> listBean = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < list.size(); i++) {
            listBean.add(list.get(i));
        }
        // Entries with an empty TITLE are collected first and removed afterwards, because removing
        // inside the for-each loop would throw ConcurrentModificationException.
        List<HashMap<String, String>> empty = new ArrayList<HashMap<String, String>>();
        for (HashMap<String, String> map : listBean) {
            if (StringUtils.isEmpty(map.get("TITLE"))) {
                empty.add(map);
            }
        }
        listBean.removeAll(empty);
        adapter = new SimpleAdapter(this, listBean, android.R.layout.simple_list_item_1, new String[]{"TITLE"}, new int[]{android.R.id.text1});
        changyong_list.setAdapter(adapter);
        changyong_list.setOnItemClickListener(listener);
    }

    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // SimpleAdapter returns the same map that was put into listBean, so the caller
            // receives every key of the entry, not just TITLE.
            HashMap<String, String> map = (HashMap<String, String>) adapter.getItem(position);
            setResult(RESULT_OK, new Intent().putExtra("ok", map));
            CommonActivity.this.finish();
        }
    };
}
