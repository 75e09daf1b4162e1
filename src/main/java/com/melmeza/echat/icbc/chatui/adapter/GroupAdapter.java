/*
 * Lists chat groups under a search bar in row 0, so each group row sits one position below its
 * index in the adapter's list and the count is one more than the number of groups. Typing in the
 * search field runs the adapter's filter, which matches the lowercased query anywhere in each
 * group's toString against a snapshot taken at construction, then replaces the adapter's contents
 * with the matches. Group rows show the name, the member count and an icon loaded by group code.
 */
package com.melmeza.echat.icbc.chatui.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.services.EMGroup;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊简单分组列表
 * 
 * 
 */
public class GroupAdapter extends ArrayAdapter<EMGroup>
{
	private String newGroupLabel;
	private List<EMGroup> _groups;
	/**
	 * Copy of the groups made in the constructor; filtering reads from it, so clearing the live
	 * list in publishResults does not lose groups that a later query should match again.
	 */
	private List<EMGroup> _origGroups;
	private LayoutInflater inflater;
	private String mLock = "L";
	private Filter mFilter = null;

	public GroupAdapter(Context context, int res, List<EMGroup> groups)
	{
		super(context, res, groups);
		inflater = LayoutInflater.from(context);
		this.newGroupLabel = context.getResources().getString(R.string.The_new_group_chat);
		if (groups == null)
			groups = new ArrayList<EMGroup>();
		_groups = groups;
		_origGroups = new ArrayList<EMGroup>(groups);
	}

	@Override
	public int getViewTypeCount()
	{
		return 3;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Row 0 is the search bar (type 0), and every other row is a group (type 2).
		if (position == 0)
			return 0;
		else
			return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int type = getItemViewType(position);
		if (type == 0)
		{
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.search_bar_with_padding, null);
				RelativeLayout editPadding = (RelativeLayout) convertView.findViewById(R.id.edit_padding_right);
				// Padding is in pixels: 5 on the left and right, 7 on the top and bottom.
				editPadding.setPadding(5, 7, 5, 7);
			}
			final EditText query = (EditText) convertView.findViewById(R.id.query);
			final ImageButton clearSearch = (ImageButton) convertView.findViewById(R.id.search_clear);
			query.addTextChangedListener(new TextWatcher()
			{

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Each keystroke re-filters with the whole current text, and the clear button
					// is shown only while that text is non-empty.
					getFilter().filter(s);
					if (s.length() > 0)
					{
						clearSearch.setVisibility(View.VISIBLE);
					}
					else
					{
						clearSearch.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
				}
			});
			clearSearch.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Clearing the text fires onTextChanged with an empty sequence, which restores
					// the full group list and hides the button.
					query.getText().clear();
				}
			});
		}
		else
		{
			if (convertView == null)
				convertView = inflater.inflate(R.layout.row_group, null);

			// Shift by one for the search row: adapter position 3 shows the group at list index 2.
			EMGroup group = getItem(position - 1);

			TextView memberCount = (TextView) convertView.findViewById(R.id.memberCount);
			// A group with 12 affiliations shows as "(12人)".
			memberCount.setText("(" + group.getAffiliationsCount() + "人)");

			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(group.getName());
			String uri = ImageUtils.getGroupIconUrl(group.getCode());
			ImageView imgView = (ImageView) convertView.findViewById(R.id.avatar);
			ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
			ImageLoaderService.getInstance().displayImage(uri, imgView, ImageUtils.getUserImageOptions(), param);
		}

		return convertView;
	}

	@Override
	public int getCount()
	{
		// One extra slot for the search bar, so an empty group list still yields one row.
		return super.getCount() + 1;
	}

	@Override
	public Filter getFilter()
	{
		if (mFilter == null)
		{
			mFilter = new ArrayFilter();
		}
		return mFilter;
	}

	private class ArrayFilter extends Filter
	{

		@Override
		protected FilterResults performFiltering(CharSequence prefix)
		{
			FilterResults results = new FilterResults();

			// A null or empty query restores every original group.
			if (prefix == null || prefix.length() == 0)
			{
				results.values = _origGroups;
				results.count = _origGroups.size();
			}
			else
			{
				String prefixString = prefix.toString().toLowerCase();

				final int count = _origGroups.size();
				final ArrayList<EMGroup> newValues = new ArrayList<EMGroup>();

				for (int i = 0; i < count; i++)
				{
					EMGroup value = _origGroups.get(i);
					String valueText = value.toString().toLowerCase();

					// This is a substring match, not a prefix match: query "Dev" becomes "dev" and
					// matches a group whose toString is "Mobile Developers", where it is found at
					// index 7.
					if (valueText.indexOf(prefixString) >= 0)
					{
						newValues.add(value);
					}
				}

				results.values = newValues;
				results.count = newValues.size();
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			clear();
			addAll((List<EMGroup>) results.values);
			if (results.count > 0)
			{
				notifyDataSetChanged();
			}
			else
			{
				// When there are no matches, the data set is invalidated instead of just notified
				// of a change.
				notifyDataSetInvalidated();
			}
		}

	}

}
