/*
 * Renders an organisation list whose Bean items are drawn in one of four ways, chosen per item: a
 * search-text row for ID "dearchid", a person row for OTYPE "3", an entry for ID "add", and a
 * department row for everything else. Person rows show an avatar, name and post or department, an
 * optional selection icon driven by the shared selectedIds and disableIds sets, and an optional
 * add-contact button that runs OrgAddressMgr.addContact on a new thread. A section header is shown
 * only when a row's grouping key differs from the previous item's. Each notifyDataSetChanged
 * recounts the people whose UF_FLAG is not "1", refills the set returned by getSet, and sends the
 * count to the handler as message 19.
 */
package com.melmeza.echat.icbc.chatui.adapter;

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
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.user.OrgAddressMgr;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.HashSet;
import java.util.List;

/**组织架构  adapter
 */
public class NewOrgAdadper extends ArrayAdapter<Bean> {
	/**
	 * When isShowRight is true, person rows show the add-contact button. isShowAdd switches the
	 * "add" entry to its full form, and isSearch switches which fields fill the person's two
	 * detail lines.
	 */
	private boolean isShowRight = false;
	private boolean isShowAdd = false;
	private boolean isSearch=false;
	private String strHeader = "";
	private String search="";
	/**
	 * Rebuilt by persionCount on every notifyDataSetChanged. getSet returns this same instance.
	 */
	private HashSet<Bean> set=new HashSet<Bean>();
	private boolean hideCheckbox = false;
	/**
	 * Both sets come from the constructor, and setSelectedIds and removeSelected change them in
	 * place. They must be non-null whenever the selection icon is visible on a person row, because
	 * contains is called on them there.
	 */
	private HashSet<String> selectedIds = null;
	private HashSet<String> disableIds = null;
	private Drawable rightIcon;
	private Drawable selectedIcon;
	private Drawable normalIcon;
	private Drawable disabledIcon;
	/**
	 * The same list handed to the superclass. It is kept to read the size for the "add" row and to
	 * iterate in persionCount.
	 */
	private List<Bean> userList;
	/**
	 * Optional. When it is null, persionCount builds its count message but sends nothing.
	 */
	protected Handler handler;
	public NewOrgAdadper(Context context, int resource, List<Bean> objects,HashSet<String> selectedId,HashSet<String> disableId,boolean isShowRight,boolean isShowAdd,boolean isSearch) {
		super(context, resource, objects);
		this.rightIcon = context.getResources().getDrawable(R.drawable.putin);   //向右的小绿色箭头
		this.selectedIds=selectedId;
		this.disableIds=disableId;
		this.selectedIcon = context.getResources().getDrawable(R.drawable.selected);  //选中图片
		this.normalIcon = context.getResources().getDrawable(R.drawable.normal);    //默认圆圈图片，未选中状态图片
		this.disabledIcon = context.getResources().getDrawable(R.drawable.disabled);   //已经选中的半透明图片
		this.userList=objects;
		this.isShowRight=isShowRight;
		this.isShowAdd=isShowAdd;
		this.isSearch=isSearch;
	}
	// 尚未添加为联系人的人员集合
	public HashSet<Bean> getSet() {
		return set;
	}

	/**
	 * 重置header
	 */
	public void setHeader() {
		strHeader = "";
	}

	public void setHandler(Handler handler){
		this.handler=handler;
	}

	/**
	 * 返回已选中集合
	 * @return
	 */
	public HashSet<String> getSelected() {
		return selectedIds;
	}

	/**
	 * 添加已选择人员
	 * @param list
	 */
	public void setSelectedIds(List<String> list){
		// Adds into the existing set, so a null set given to the constructor makes this throw.
		selectedIds.addAll(list);
	}

	public void removeSelected(){
		selectedIds.clear();
	}

	/**
	 * 设置是否显示“选择框”
	 *
	 * @param value
	 */
	public void setHideCheckbox(boolean value) {  //是否显示右侧那个选择框
		hideCheckbox = value;
	}

	public boolean getHideCheckBox() {
		return hideCheckbox;
	}

	/**
	 * 设置搜索内容
	 *
	 * @param text
	 */
	public void setSearchText(String text) {
		// The text only appears in the "dearchid" row, on its next redraw.
		search = text;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// An out-of-range position returns convertView unchanged, which may be null.
		if (position < 0 || position >= this.getCount()) {
			return convertView;
		}
		final Bean item = getItem(position);
		final String OTYPE=item.getStr("OTYPE");
		// Always inflates a new search row and shows the current search text.
		if(item.getStr("ID").equals("dearchid")){
			convertView = View.inflate(getContext(), R.layout.row_search, null);
			TextView	top_text=(TextView) convertView.findViewById(R.id.dept_item_person);
			top_text.setText(search);
		}else if(OTYPE.equals("3")){   //OTYPE=3 表示人员
			UserViewHolder userholder=null;
			// The holder is stored under the key company_item_user. A recycled department view,
			// tagged under company_item_text, therefore yields null and a person layout is
			// inflated instead of reusing the wrong layout.
			if (convertView != null) {
				userholder = (UserViewHolder) convertView.getTag(R.id.company_item_user);

			}
			if(userholder == null){
				convertView = View.inflate(getContext(), R.layout.company_people_item, null);
				userholder = new UserViewHolder();
				convertView.setTag(R.id.company_item_user, userholder);
				userholder.header = (TextView) convertView.findViewById(R.id.header_peo);  //分组头
				userholder.userName = (TextView) convertView.findViewById(R.id.people_name);  //姓名
				userholder.post = (TextView) convertView.findViewById(R.id.people_department);  //职位或部门
				userholder.userIcon = (ImageView) convertView.findViewById(R.id.people_icon);  //人员头像
				userholder.checkboxIcon = (ImageView) convertView.findViewById(R.id.avatar_xuan_peo);  //人员那个圆圈，选中状态或者默认状态图标
				userholder.dept=(TextView)	convertView.findViewById(R.id.dept_item_person);   //职位
				userholder.addContactBtn=(ImageView) convertView.findViewById(R.id.Upgrade);  //添加联系人按钮

			}
			// UF_FLAG "1" marks someone already added as a contact and shows the has_add icon. Any
			// other value shows add_contact.
			if(isShowRight){
				userholder.addContactBtn.setVisibility(View.VISIBLE);
				if(item.getStr("UF_FLAG").equals("1")){
					userholder.addContactBtn.setImageResource(R.drawable.has_add);
				}else {
					userholder.addContactBtn.setImageResource(R.drawable.add_contact);
				}
			}else {
				userholder.addContactBtn.setVisibility(View.GONE);
			}

			// At click time the item is re-read, and nothing happens if its UF_FLAG is "1".
			// Otherwise addContact runs off the UI thread, with the adapter's current handler
			// passed along.
			userholder.addContactBtn.setOnClickListener(new View.OnClickListener() {   //在后台线程中添加联系人

				@Override
				public void onClick(View v) {
					if(!getItem(position).getStr("UF_FLAG").equals("1")){
						new Thread(new Runnable() {
							@Override
							public void run() {
								OrgAddressMgr.addContact(getItem(position),getContext(),handler);
							}
						}).start();
					}

				}
			});


			// Order of checks: disabled wins over selected, which wins over normal. For example,
			// an ID found in both sets shows the disabled icon.
			if (hideCheckbox) {
				userholder.checkboxIcon.setVisibility(View.VISIBLE);
				if (disableIds.contains(item.getStr("ID"))) {
					userholder.checkboxIcon.setImageDrawable(disabledIcon);
				} else if (selectedIds.contains(item.getStr("ID"))) {
					userholder.checkboxIcon.setImageDrawable(selectedIcon);
				} else {
					userholder.checkboxIcon.setImageDrawable(normalIcon);
				}
			} else {
				userholder.checkboxIcon.setVisibility(View.GONE);
			}
			String imgUrl = ImageUtils.getUserIconUrl(item.getStr("ID"));
			ImageLoaderService.getInstance().displayImage(imgUrl, userholder.userIcon,
					ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());
			userholder.userName.setText(item.getStr("NAME"));
			// In search mode the post line shows DEPT_NAME, and the dept line shows POST only when
			// POST is non-null and non-empty. Otherwise the post line shows POST and the dept line
			// is hidden.
			if(isSearch){    //组织架构搜索里 ，显示这个名称
				userholder.post.setVisibility(View.VISIBLE);
				userholder.post.setText(item.getStr("DEPT_NAME"));//目前为二级部门名称
				if(item.getStr("POST")!=null&&!item.getStr("POST").equals("")){
					userholder.dept.setVisibility(View.VISIBLE);
					userholder.dept.setText(item.getStr("POST"));
				}else{
					userholder.dept.setVisibility(View.GONE);
				}
			}else {
				userholder.post.setVisibility(View.VISIBLE);
				userholder.post.setText(item.getStr("POST"));
				userholder.dept.setVisibility(View.GONE);
			}
			String sort ="DEPT_NAME";   //设置显示头名称
			// Items whose header is one of the two search-result labels override both detail lines
			// and are grouped by their "header" value instead of DEPT_NAME. For example, headers
			// "查询结果", "查询结果", "远程查询结果" at positions 0, 1, 2 show a header at 0 and 2.
			if(item.getStr("header").equals("查询结果")||item.getStr("header").equals("远程查询结果")){
				String sort_sousuo="header";
				userholder.post.setVisibility(View.VISIBLE);
				userholder.post.setText(item.getStr("DEPT_NAME"));//目前为二级部门名称
				userholder.dept.setVisibility(View.VISIBLE);
				userholder.dept.setText(item.getStr("POST"));
				if (position == 0) {   //第一条总是显示头
					userholder.header.setVisibility(View.VISIBLE);
					strHeader  = item.getStr(sort_sousuo);
					userholder.header.setText(strHeader);
				} else {
					Bean prevItem = getItem(position - 1);
					if (!item.getStr(sort_sousuo).equals(prevItem.getStr(sort_sousuo))) {   //头与上一条不同时才显示头
						userholder.header.setVisibility(View.VISIBLE);
						strHeader  = item.getStr(sort_sousuo);
						userholder.header.setText(strHeader);
					} else {
						userholder.header.setVisibility(View.GONE);
					}
				}
			}else{
				// Grouping by DEPT_NAME: departments A, A, B at positions 0, 1, 2 show a header on
				// rows 0 and 2, and row 1 hides it.
				String dept_name=item.getStr(sort);   //设置显示头名称
				if (position == 0) {   //第一条总是显示头
					userholder.header.setVisibility(View.VISIBLE);
					strHeader  = item.getStr(sort);
					userholder.header.setText(strHeader);
				} else {
					Bean prevItem = getItem(position - 1);
					if (!dept_name.equals(prevItem.getStr(sort))) {   //头与上一条不同时才显示头
						userholder.header.setVisibility(View.VISIBLE);
						strHeader  = dept_name;
						userholder.header.setText(strHeader);
					} else {
						userholder.header.setVisibility(View.GONE);
					}
				}
			}
		}else if (item.getStr("ID").equals("add")) {    //这个应该是显示 “常用部门”

			// A new add_row view is inflated every time and never tagged, so later lookups by
			// either holder key on it return null and force a fresh inflate. With isShowAdd, both
			// the common-contacts header and the add-common-department entry show. Otherwise the
			// last item hides both, and any other position shows only the header.
			convertView = View.inflate(getContext(), R.layout.add_row, null);
			ViewHolder holder = new ViewHolder();
			holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.com_header);
			holder.header     = (TextView) convertView.findViewById(R.id.company_name12);
			if(isShowAdd){
				convertView.findViewById(R.id.add_icon).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.com_content).setVisibility(View.VISIBLE);
				holder.linearLayout.setVisibility(View.VISIBLE);
				holder.header.setText(R.string.commonuser);
				TextView	company = (TextView) convertView.findViewById(R.id.company_position_item);
				company.setText(R.string.add_common_dept);
			}else if(position+1==userList.size()){   //最后一条不显示
				holder.linearLayout.setVisibility(View.GONE);
				convertView.findViewById(R.id.com_content).setVisibility(View.GONE);
			}else{
				holder.linearLayout.setVisibility(View.VISIBLE);
				holder.header.setText(R.string.commonuser);
				convertView.findViewById(R.id.com_content).setVisibility(View.GONE);
			}

		} else{

			// Department rows keep their holder under company_item_text, separate from the person
			// holder key.
			ViewHolder holder = null;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag(R.id.company_item_text);
			}
			if (holder == null) {
				convertView = View.inflate(getContext(), R.layout.company_item, null);
				holder = new ViewHolder();
				convertView.setTag(R.id.company_item_text, holder);
				holder.header     = (TextView) convertView.findViewById(R.id.company_name12);
				holder.company     = (TextView) convertView.findViewById(R.id.company_position_item);
				holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.com_header);
				holder.right_check = (ImageView) convertView.findViewById(R.id.right_check);
			}
			// The section container is hidden first so a recycled row does not keep an earlier
			// visibility. Position 0 then always shows its header.
			holder.linearLayout.setVisibility(View.GONE);
			final String headerText = item.getStr("header");
			if (position == 0) {
				holder.linearLayout.setVisibility(View.VISIBLE);
				strHeader = headerText;
				holder.header.setText(strHeader);
			} else {
				// The header text is made visible again because the check below may have hidden it
				// on a recycled row.
				holder.header.setVisibility(View.VISIBLE);
				Bean prevItem = getItem(position - 1);
				if (!headerText.equals(prevItem.getStr("header"))) {
					holder.linearLayout.setVisibility(View.VISIBLE);
					strHeader = headerText;
					holder.header.setText(strHeader);
				} else {
					holder.linearLayout.setVisibility(View.GONE);
				}
				// A new group labelled with the commonuser string shows its container but hides
				// the title text. A group labelled evenmore shows an empty title. Neither rule
				// applies at position 0.
				if (headerText.equals(getContext().getString(R.string.commonuser)) && !headerText.equals(prevItem.getStr("header"))) {
					holder.header.setVisibility(View.GONE);
				} else if(headerText.equals(getContext().getString(R.string.evenmore))){  //去掉“更多”这个客户端自定义的头名称
					holder.header.setText("");
				}
			}
			holder.company.setText(item.getStr("NAME"));
			// Every department row gets the same right-arrow drawable instance loaded in the
			// constructor.
			holder.right_check.setImageDrawable(rightIcon);   //一级部门有个向右的绿色图片
		}
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		setHeader();
		persionCount();
	}

	/**
	 * Example: items (OTYPE 3, UF_FLAG "0"), (OTYPE 3, UF_FLAG "1") and (OTYPE 1) give num 1, and
	 * the set holds only the first. The count is sent as a boxed Integer in msg.obj with what 19.
	 */
	private void persionCount(){
		int	num=0;
		set.clear();
		for(Bean temBean:userList){
			if(temBean.getStr("OTYPE").equals("3")&&!temBean.getStr("UF_FLAG").equals("1")){
				num++;
				set.add(temBean);
			}
		}
		Message msg=new Message();
		msg.what=19;
		msg.obj=num;
		if(handler!=null){
			handler.sendMessage(msg);
		}
	}
	/**
	 * Cached child views of a person row, stored under the company_item_user tag key.
	 */
	private static class UserViewHolder {
		TextView header ;   //分组头
		TextView userName ;   //姓名
		TextView post ;    //职位或部门
		ImageView userIcon ;   //人员的图像
		ImageView checkboxIcon;   //人员那个选框
		TextView	 dept;   //职位
		ImageView	addContactBtn;
	}

	/**
	 * Cached child views of a department row, stored under the company_item_text tag key. The
	 * "add" row builds one of these but does not store it.
	 */
	private static class ViewHolder {
		LinearLayout linearLayout;
		TextView header;
		TextView company ;   //部门名称
		/**
		 * 右箭头图标
		 */
		ImageView right_check;

	}

}
