package com.melmeza.echat.icbc.chatui.setting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.services.base.Bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows for log files with a checkbox each. The ticked beans are collected in list.
 */
public class DiagnoseFileAdapter extends ArrayAdapter {
	List<Bean> list = new ArrayList<Bean>();

	public DiagnoseFileAdapter(Context context, int resource,
			List<Bean> objects) {
		super(context, resource, objects);
	}

	/**
	 * Returns the live list rather than a copy, so later checkbox changes show up in it.
	 */
	public List<Bean> getSelect() {
		return list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call. The checkbox state is restored from list,
		// so a row drawn again shows its current selection.
		View v = View.inflate(getContext(), R.layout.row_diagnose_file, null);
		TextView fileName = (TextView) v.findViewById(R.id.file_name);
		final Bean bean = (Bean) getItem(position);
		fileName.setText(bean.getStr("NAME"));
		CheckBox box = (CheckBox) v.findViewById(R.id.checkBox);
		box.setChecked(list.contains(bean));
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Follows isChecked, so the selection matches the checkbox shown.
				if (!isChecked) {
					list.remove(bean);
				} else if (!list.contains(bean)) {
					list.add(bean);
				}
			}
		});
		return v;
	}

}
