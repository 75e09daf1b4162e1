/*
 * Lets the user pick a phone contact to send as a card. Every phone row is read from the contacts
 * provider, ordered by contact ID. Rows of one contact are merged into a single entry whose
 * numbers are joined with commas, and the names are shown in a filterable list. Tapping an entry
 * opens ContactCardDetailActivity with the entry's name, numbers and index. When that screen
 * returns OK with the index, this screen attaches a JSON message with ID, USER_NAME and a
 * USER_MOBILE list to the returned intent and finishes with the same result.
 */
package com.melmeza.echat.icbc.chatui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactCardActivity extends BaseActivity {
                                                                                                                                                              
    /*
	 * 列表查询字段
	 */
    private static final String[] projection = { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };
    
    /**
     * Each entry keeps its position in this list under DATA_INDEX. While the search filter is
     * active, rows on screen can sit at other positions.
     */
    private List<Map<String, Object>> dataList;
    
    public static final String DATA_ID = "id";
	public static final String DATA_NAME = "name";
	public static final String DATA_NUMBER = "number";
	public static final String DATA_INDEX = "index";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_card);

		final ListView lv = findViewById(R.id.list);

		TextView title = findViewById(R.id.title);
		title.setText(getString(R.string.contact_card_title));

		final EditText query = findViewById(R.id.query);
		query.setHint(getString(R.string.search_contant));
		final ImageButton clearSearch = findViewById(R.id.search_clear);
		clearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				query.getText().clear();
				
			}
		});
		
		dataList = getContactList();
		
		// The index is bound to a hidden view in each row, so a click can recover the entry's
		// position in dataList even while the list is filtered.
		String[] from = { "name", "index" };
		final SimpleAdapter adapter = new SimpleAdapter(this, dataList, R.layout.contact_card_item, from, new int[] { R.id.name, R.id.index });
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				Intent intent = new Intent(getApplicationContext(), ContactCardDetailActivity.class);
				String sIndex = ((TextView) v.findViewById(R.id.index)).getText().toString();
				EMLog.d("index", sIndex);
				// The index comes from the row view rather than from position, because position
				// counts filtered rows. If the filter leaves only the entry at index 4, position
				// is 0 but sIndex is "4". An out-of-range index still opens the detail screen,
				// just without extras.
				int index = Integer.parseInt(sIndex);
				if(index >=0 && index < dataList.size()){
					Map<String,Object> data = dataList.get(index);
					intent.putExtra(DATA_NAME, data.get(DATA_NAME).toString());
					intent.putExtra(DATA_NUMBER, data.get(DATA_NUMBER).toString());
					intent.putExtra(DATA_INDEX, String.valueOf(index));
				}
				
				startActivityForResult(intent, 1);
			}
		});
		
		query.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The filter runs on each keystroke, and the clear button is visible only while
				// the query has text.
				adapter.getFilter().filter(s);
				if (s.length() > 0) {
					clearSearch.setVisibility(View.VISIBLE);
				} else {
					clearSearch.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	/*****************获取通讯录start**********************/

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The detail screen returns the original index of the chosen contact.
		if (resultCode == RESULT_OK) {
			// Only RESULT_OK reaches here, so other results keep this list open. An empty index
			// passes the detail result through without a message.
			String sIndex = data.getStringExtra(DATA_INDEX);
			if (StringUtils.isNotEmpty(sIndex)) {
				int index = Integer.parseInt(sIndex);
				if (dataList != null && index >= 0 && index < dataList.size()) {
					Map<String, Object> map = dataList.get(index);
					
					List<Bean> mobileList = new ArrayList<Bean>();
					Bean message = new Bean().set("ID", map.get(DATA_ID)).set("USER_NAME", map.get(DATA_NAME)).set("USER_MOBILE", mobileList);
					// Splits the comma-joined numbers back apart. For example, "111,222" adds two
					// beans with VALUE 111 and 222, each with an empty TYPE.
					String[] arr = map.get(DATA_NUMBER).toString().split(",");
					for (String number : arr) {
						mobileList.add(new Bean().set("TYPE", "").set("VALUE", number));
					}
					data.putExtra("message", JsonUtils.toJson(message));
				}
			}
			// The returned intent is reused, so the caller receives both DATA_INDEX and message in
			// it.
			setResult(resultCode, data);
			finish();
		}
	}
	
	/**
	 * 获取联系人
	 */
	private List<Map<String, Object>> getContactList() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		ContentResolver cr = getContentResolver();
		// Sorting by CONTACT_ID puts all rows of one contact next to each other, which the merge
		// below relies on.
		Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
		if (cursor != null) {
			String lastID = "";
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				String name = cursor.getString(1);
				String number = cursor.getString(2);
				// Rows with a blank name or number are skipped and leave lastID unchanged.
				if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(number)) {
					// Same contact as the last kept row, so its number is appended. For example,
					// rows (7,A,111) and (7,A,222) give one entry with number "111,222".
					if (lastID.equals(id)) {
						if (list.size() > 0) {
							Map<String, Object> contant = list.get(list.size() - 1);
							contant.put(DATA_NUMBER, contant.get(DATA_NUMBER) + "," + number);
						}
						continue;
					} else {
						Map<String, Object> contant = new HashMap<String, Object>();
						contant.put(DATA_ID, id);
						contant.put(DATA_NAME, name);
						contant.put(DATA_NUMBER, number);
						// Stored as a string equal to the entry's position in list, which later
						// lookups use as the key back into dataList.
						contant.put(DATA_INDEX, "" + list.size());
						list.add(contant);
						lastID = id;
					}
				}
			}
			cursor.close();
		}
		return list;
	}

	/*****************获取通讯录end**********************/
	
}
