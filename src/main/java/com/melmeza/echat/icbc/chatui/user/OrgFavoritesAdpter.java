/*
 * Renders Bean rows as grouped, checkable entries and tracks which row IDs are checked in a set.
 * getView shows a group header when an item's "header" value differs from the previous item's,
 * picks the check icon from set membership, and keeps a map from checked ID to Bean in step with
 * what it draws. Tapping a check icon does not change the set: it sends message what=1 with the
 * row's Bean to the handler given to the constructor, and the set changes only through click and
 * setIds.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class OrgFavoritesAdpter extends ArrayAdapter<Bean> {

	private String strHeader = "";

	/**
	 * Checked IDs; being a set, adding the same ID twice through setIds or click keeps one entry.
	 */
	private HashSet<String> companyList = new HashSet<String>();
	/**
	 * ID to Bean for checked rows, filled and pruned only while rows are bound in getView, so a
	 * checked row never scrolled into view is absent. getMap returns this same map.
	 */
	private HashMap<String, Bean> map = new HashMap<String, Bean>();

	private Drawable selectedIcon;
	private Drawable normalIcon;
	private Drawable disabledIcon;

	public OrgFavoritesAdpter(Context context, int resource, List<Bean> objects, Handler checkHandler) {
		super(context, resource, objects);
		selectedIcon = context.getResources().getDrawable(R.drawable.selected);
		normalIcon = context.getResources().getDrawable(R.drawable.normal);
		disabledIcon = context.getResources().getDrawable(R.drawable.disabled);
		this.checkHandler = checkHandler;
	}

	/**
	 * getView decides header visibility by comparing with the previous item, not from this field.
	 */
	public void setHeader() {
		strHeader = "";
	}
	

	/**
	 * Toggles cid in the set and toasts name followed by the delete or add success string. The
	 * cast needs the adapter's context to be a BaseActivity. Icons change only when rows are next
	 * bound.
	 */
	public void click(String cid, String name) {

		if (companyList.contains(cid)) {
			companyList.remove(cid);
			ToastUtils.shortMsg(name+((BaseActivity) getContext()).getResources().getString(R.string.del_succ));
		} else {
			
			companyList.add(cid);
			ToastUtils.shortMsg(name+((BaseActivity) getContext()).getResources().getString(R.string.add_succ));
		}

	}

	public void setIds(List<String> idslist) {
		companyList.addAll(idslist);
	}

	/**
	 * A new list, so callers can change it without touching the set; its order follows HashSet
	 * iteration.
	 */
	public List<String> getCompanyList() {
		List<String> copy = new ArrayList<String>();
		copy.addAll(companyList);
		return copy;
	}

	public HashMap<String, Bean> getMap() {
		return map;
	}
	
	private Handler checkHandler;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView != null) {
			// The holder is kept under a view-id tag key; a recycled view without it is replaced
			// by a fresh inflation.
			holder = (ViewHolder) convertView.getTag(R.id.company_item_text);
		}

		if (null == holder) {
			convertView = View.inflate(getContext(), R.layout.company_item_haveright, null);

			holder = new ViewHolder();

			convertView.setTag(R.id.company_item_text, holder);

			holder.header = (TextView) convertView.findViewById(R.id.company_name12);
			holder.company = (TextView) convertView.findViewById(R.id.company_position_item);
			holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.com_header);
			holder.right_check = (ImageView) convertView.findViewById(R.id.right_check);
			holder.right = (ImageView)convertView.findViewById(R.id.right);

		}
		holder.linearLayout.setVisibility(View.GONE);
		final Bean item = getItem(position);

		String headerText = item.getStr("header");
		// Header shows at position 0 and wherever the text changes, e.g. headers A, A, B show at
		// positions 0 and 2 only, so items must be sorted by header. A null header would throw on
		// equals.
		if (position == 0) {
			holder.linearLayout.setVisibility(View.VISIBLE);
			strHeader = headerText;
			holder.header.setText(strHeader);
		} else if (!headerText.equals(getItem(position - 1).getStr("header"))) {
			holder.linearLayout.setVisibility(View.VISIBLE);
			strHeader = headerText;
			holder.header.setText(strHeader);
		} else {
			holder.linearLayout.setVisibility(View.GONE);
		}
			holder.company.setText(item.getStr("NAME"));
			final String id = item.getStr("ID");
			// Icon and map both follow the set: a checked row is put in the map, any other row is
			// removed from it.
			if (companyList.contains(id)) {
				holder.right_check.setImageDrawable(selectedIcon);
				map.put(id, item);
			} else {
				holder.right_check.setImageDrawable(normalIcon);
				if (map.containsKey(id))
					map.remove(id);
			}
			// CATEGORY_TYPE "2" hides the right image but keeps its space, since INVISIBLE still
			// takes part in layout.
			if (item.getStr("CATEGORY_TYPE").equals("2")) {
				holder.right.setVisibility(View.INVISIBLE);
				
				
				
			}else {
				holder.right.setVisibility(View.VISIBLE);
			}
			// A new listener per bind captures this row's item, so a recycled view sends the Bean
			// it currently shows.
			holder.right_check.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Message message = new Message();
					message.what  =1;
					message.obj = item;
					checkHandler.sendMessage(message);
				}
			});

		return convertView;
	}

	private static class ViewHolder {
		TextView header;
		TextView company;
		LinearLayout linearLayout;
		ImageView right_check;
		ImageView right;
	}
}
