/*
 * Runs a contact search screen that first filters the local address book as the user types and, on
 * demand, queries the server page by page. Typing starts a background local lookup whose results
 * are posted back through the UI handler and replace the list, followed by one extra row that asks
 * for a server search. The server search runs through OrgAddressMgr, and its callback appends
 * pages to the shared dataList. Scrolling to the last row loads the next page while the isLock
 * flag holds further requests. Tapping a row either toggles the user's selection in
 * UserSelectorActivity or opens the contact's detail screen.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ContactDetailActivity;
import com.melmeza.echat.icbc.chatui.activity.UserSelectorActivity;
import com.melmeza.echat.icbc.chatui.adapter.NewOrgAdadper;
import com.melmeza.echat.icbc.dao.OrgAddrDao;
import com.melmeza.echat.icbc.mail.activity.InputTools;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.user.OrgAddressMgr;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SearchFragment extends SelectOrgAddressFrameAbs implements View.OnTouchListener {


	private RelativeLayout background;

	public  static final String header="header";
	/**
	 * ID given to the extra row appended after local results; tapping a row with this ID starts a
	 * server search instead of acting on a contact.
	 */
	public  static final String searchId = "dearchid";
	/**
	 * Static, so a value set here is seen by every SearchFragment and is read again when the
	 * adapter is built and when local results are filtered.
	 */
	private static boolean isShowRight = false;
	public TextView cancel;

	public void setHandler(Handler parentHandler) {
		this.parentHandler=parentHandler;
	}
	private Handler parentHandler;


	public void setShowCheckBox(boolean isShow){
		check=isShow;
	}
	public void setIsShowRight(boolean isShowRight){
		SearchFragment.isShowRight =isShowRight;
	}


	long lastTime=0;


	@Override
	public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_search, container, false);
		view.setOnTouchListener(this);
		return view;
	}


	private PullToRefreshListView refreshListView;
	private EditText queryOrgAdress;
	private NewOrgAdadper newOrgAdadper;		//Item适配器
	private ListView listView;		//通讯录数据
	private ArrayList<Bean> dataList=new ArrayList<Bean>();			//联系人列表
	private ImageButton search_clear;	//清空组织名称
	private int pageNo=1;
	boolean isadd;


	private Bean userBean;

	private boolean check=false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super. onActivityCreated(savedInstanceState);
		Bundle data = getArguments();
		if (data != null) {
			// Read only when arguments exist; otherwise isadd stays false.
			isadd=data.getBoolean("add",false);
		}

		// The footer holds the load-more spinner and text, and it starts hidden until a server
		// page reports a next page.
		footview = View.inflate(getActivity(), R.layout.jiazhai, null);
		selectedIcon=getResources().getDrawable(R.drawable.selected);
		normalIcon=getResources().getDrawable(R.drawable.normal);

		background=(RelativeLayout)getView().findViewById(R.id.background);
		no_result_bg=(LinearLayout) getView().findViewById(R.id.no_result_bg);
		cancel=(TextView) getView().findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(parentHandler!=null){
					// Message 1 tells the parent that the search was cancelled; nothing is sent if
					// no parent handler was set.
					parentHandler.sendEmptyMessage(1);
				}
			}
		});

		refreshListView=(PullToRefreshListView) getView ().findViewById (R.id.list);
		refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		footview.setVisibility(View.GONE);
		footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
		footview.findViewById(R.id.text).setVisibility(View.GONE);
		refreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				if(hasNextPage) {
					Log.e("=========N=========",Integer.toString(pageNo));
					// isLock allows only one page request at a time; it is cleared here and set
					// again in both search callbacks. If a page fails, onError steps pageNo back,
					// so with pageNo at 2, a failed request for page 3 leaves it at 2 and the next
					// scroll asks for page 3 again.
					if (isLock) {
						isLock = false;
						pageNo++;
						search(queryOrgAdress.getText().toString(),pageNo,false);
					}
				}
			}
		});
		listView=refreshListView.getRefreshableView();
		listView.addFooterView(footview);

		// These sets are inherited; empty ones are created only when the parent did not supply
		// any, so the adapter never receives null.
		if(selectedIds==null){
			selectedIds = new HashSet<String>();
		}
		if(disabledIds==null){
			disabledIds = new HashSet<String>();
		}
		newOrgAdadper=new NewOrgAdadper(getActivity(), 1,dataList,selectedIds,disabledIds,isShowRight,false,true);
		newOrgAdadper.setHideCheckbox(check);
		newOrgAdadper.setHandler(adapterHandler);
		refreshListView.setAdapter(newOrgAdadper);
		listView.setOnItemClickListener(listener);

		/*
		 * 搜素框
		 */
		queryOrgAdress =(EditText)getView().findViewById(R.id.query);
		search_clear= (ImageButton)getView().findViewById(R.id.search_clear);
		queryOrgAdress.requestFocus();
		queryOrgAdress.setOnKeyListener(keyListener);
		InputTools.KeyBoard(queryOrgAdress, true);
		/**
		 * 监听搜索文字框
		 */
		queryOrgAdress.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, int start,
									  int before, int count) {

				refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
				footview.setVisibility(View.GONE);
				footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
				footview.findViewById(R.id.text).setVisibility(View.GONE);
				// Any change to the text restarts paging from page 1 and hides the load-more
				// footer left over from an earlier server search.
				pageNo=1;
				if(lastTime != 0)
				{
					long thisTime = System.currentTimeMillis();

					if(thisTime - lastTime < 1500){
						lastTime = thisTime;
						return;
					}
				}
				if(StringUtils.isNotEmpty(s.toString())){
					// The local lookup runs off the UI thread; query() posts its list changes back
					// through handler, so dataList is only changed on the UI thread.
					new Thread(new Runnable()
					{
						public void run()
						{
							query(s.toString().toLowerCase());
						}
					}).start();

				}else{
					//如果搜索值为空，则不加载本地数据
					dataList.clear();
					notifyDataSetChanged();
				}

				if(s.length()>0){
					search_clear.setVisibility(View.VISIBLE);
				}else{
					search_clear.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		search_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryOrgAdress.getText().clear();
			}
		});

	}


	private void click(Bean bean){
		// When the adapter reports its checkbox mode, a tap changes the selection held by
		// UserSelectorActivity. IDs in disabledIds are ignored, and membership in the inherited
		// ids set decides whether the user is removed or added.
		if(newOrgAdadper.getHideCheckBox()){
			if(bean.getStr("ID").equals(searchId)){
				// The extra row sends the current text, upper-cased, to the server as page 1 and
				// shows the loading dialog.
				search(queryOrgAdress.getText().toString().toUpperCase(), 1,true);
			}else{
				if(!disabledIds.contains(bean.getStr("ID"))){
					if(ids.contains(bean.getStr("ID"))){
						((UserSelectorActivity)getActivity()).removeSelectedUser(bean.getStr("ID"));
					}else{
						selectedIds.add(bean.getStr("ID"));
						((UserSelectorActivity)getActivity()).addSelectedUser(bean.getStr("ID"), bean.getStr("NAME"),bean.getStr("EMAIL"));
						((UserSelectorActivity)getActivity()).swipeToRight();
					}
				}
				notifyDataSetChanged();
			}

		}else{
			if(bean.getStr("ID").equals(searchId)){
				//查询服务器端数据
				search(queryOrgAdress.getText().toString().toUpperCase(), 1,true);
			}else{
				// The bean is kept so that onActivityResult can write the detail screen's returned
				// UF_FLAG back into the same list item.
				userBean=bean;
				startActivityForResult(new Intent(getActivity(), ContactDetailActivity.class).putExtra("user",bean),toUser);
			}
		}
	}

	@Override
	public boolean hasHistory() {
		return false;
	}


	@Override
	public void back() {
		getActivity().finish();
	}

	private LinearLayout no_result_bg;

	/**
	 * 设置数据
	 */
	@Override
	public void notifyDataSetChanged() {
		//查询出结果就隐藏图片，否则显示
		no_result_bg.setVisibility(View.GONE);
		newOrgAdadper.setSearchText(queryOrgAdress.getText().toString());
		newOrgAdadper.notifyDataSetChanged();
		if(newOrgAdadper.getCount()>0){
			background.setBackgroundResource(R.color.common_bg);
		}else{
			if(StringUtils.isNotEmpty(queryOrgAdress.getText().toString())){
				no_result_bg.setVisibility(View.VISIBLE);
			}else{
				background.setBackgroundResource(R.color.bg);
			}
		}
	}

	private int toUser=190;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The update applies only to this request code with result code 12, and only after a
		// contact was opened from this list.
		if(requestCode==toUser&&resultCode== 12&&userBean!=null){
			userBean.put("UF_FLAG", ((HashMap<String, String>)data.getSerializableExtra("map")).get("UF_FLAG"));
			newOrgAdadper.notifyDataSetChanged();
		}
	}




	Handler adapterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages from the adapter: 118 redraws the list, 21 shows the loading dialog and 22
			// hides it.
			if (msg.what == 118) {
				newOrgAdadper.notifyDataSetChanged();
			}else if(msg.what== 21){
				showLoadingDlg("");
			}else if(msg.what== 22){
				cancelLoadingDlg();
			}
		}
	};



	private Drawable selectedIcon;
	private Drawable normalIcon;

	/**运行在UI线程的handler，用于更新UI */
	Handler handler = new Handler(){
		// It does no work of its own; search and query post runnables through it so that list and
		// view changes run on the thread that created the fragment.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);


		}
	};
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes every touch on the root view, so touches do not pass through to
		// views behind the fragment.
		return true;
	}

	/**是否还有下一页**/
	boolean hasNextPage=false;
	/**
	 * 调用搜索接口搜索
	 * @param keyword 搜索关键字
	 * @param number 页码
	 */
	public void search(final String keyword,final int number,final boolean isShow){
		// Page loads started by scrolling pass false, so only searches the user starts show the
		// loading dialog.
		if(isShow){
			showLoadingDlg(null);
		}
		OrgAddressMgr.search(keyword,number,new CmdCallback() {
			@Override
			public void onSuccess(final OutBean outBean) {
				cancelLoadingDlg();
				handler.post(new Runnable() {
					public void run() {
						if(getActivity()==null||getActivity().isFinishing()){
							return;
						}
						// A first page scrolls back to the top and replaces the list, while later
						// pages are appended to it.
						if (number <= 1) {
							toFirst();
							dataList.clear();
						}
						// 执行搜索后的操作
						dataList.addAll(outBean.getDataList());
						// Every item, old and new, is given the localized results header that the
						// adapter shows.
						for(Bean bean:dataList){
							bean.set(header,getString(R.string.query_results));
						}
						// The page number comes from the server's "N" field, so the next scroll
						// asks for the page after the one the server reports.
						pageNo = outBean.getInt("N");
						//判断有没有下一页，如果有下一页则添加跟多显示
						hasNextPage=outBean.getBoolean("NEXT");
						// Reopens the lock so the next last-item event can request another page.
						isLock=true;
						if(hasNextPage){
							refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
							footview.setVisibility(View.VISIBLE);
							footview.findViewById(R.id.pb_load_more).setVisibility(View.VISIBLE);
							footview.findViewById(R.id.text).setVisibility(View.VISIBLE);


						}else{
							refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
							footview.setVisibility(View.GONE);
							footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
							footview.findViewById(R.id.text).setVisibility(View.GONE);
						}

						notifyDataSetChanged();
					};
				});

			}

			@Override
			public void onError(OutBean outBean) {
				cancelLoadingDlg();
				isLock=true;
				// The counter is stepped back because onLastItemVisible raised it before the
				// request, and the guard stops it from going below zero.
				if(pageNo>0){
					pageNo--;
				}
				handler.post(new Runnable() {
					public void run() {
						ToastUtils.shortMsg("获取网络数据失败");
					};
				});
			}


		});
	}



	/**
	 * 返回到第一条数据
	 */
	private void toFirst(){
		// The two posts wait until the current runnable, which clears and refills dataList, has
		// finished, so the selection applies to the new contents.
		handler.post(new Runnable() {
			public void run() {
				listView.post(new Runnable() {
					public void run() {
						listView.setSelection(0);
					}
				});

			};
		});
	}

	private View footview;
	/**
	 * 查询代码
	 */
	private void query(String strQuery) {
		OrgAddrDao orgAddrDao =new OrgAddrDao();
		List<Bean> localList = orgAddrDao.findLocal(strQuery);
		// A second lookup result is used only as a list to fill: it is emptied, then receives the
		// filtered entries.
		final List<Bean> list = new OrgAddrDao().findLocal(strQuery);
		list.clear();
		if(!isShowRight){
			for(int i=0;i<localList.size();i++){
				// Only entries whose OTYPE is 3 and whose UF_FLAG is not "3" are kept, and only
				// when isShowRight is false.
				if(!localList.get(i).getStr("UF_FLAG").equals("3")&&localList.get(i).getInt("OTYPE")==3){
					list.add(localList.get(i));
				}
			}
		}
		handler.post(new Runnable() {
			public void run() {
				// Replaces the whole list on the UI thread, then appends the extra row whose ID is
				// searchId, so that row is always last.
				newOrgAdadper.setHeader();
				dataList.clear();
				for(Bean bean:list){
					bean.set(header,"查询结果");
				}
				dataList.addAll(list);
				Bean bean=new Bean();
				bean.set("ID", searchId);//dearchid
				bean.set("NAME", "查询服务器端数据");
				bean.set(header,"查询结果");
				dataList.add(bean);
				notifyDataSetChanged();
			};
		});

	}

	/**
	 * 键盘监听
	 */
	View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			boolean flag = true;
			// Only the key-down of Enter is consumed and starts a server search, so the key-up and
			// every other key go on to normal handling.
			if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
				search(queryOrgAdress.getText().toString().toUpperCase(),1,true);	//查询逻辑
				//隐藏键盘
				InputTools.hideInput(getActivity());
			} else {
				flag = false;
			}
			return flag;
		}
	};

	private boolean isLock=true;

	AdapterView.OnItemClickListener listener= new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// The position is shifted back by one to skip the row the pull-to-refresh list places
			// ahead of the adapter's items.
			Bean bean= newOrgAdadper.getItem(position-1);
			footview.setVisibility(View.GONE);
			footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
			footview.findViewById(R.id.text).setVisibility(View.GONE);
			click(bean);
		}
	};
}
