/*
 * Shows one moments feed item fetched by id: the author, time and optional location, either text
 * with an image grid or a link card, and the like avatars and comment list. It also lets the user
 * like, unlike, comment, reply, delete their own comments and delete their own feed. onCreate
 * binds the views and calls loadFeed, whose success fills feedBean, likeList and commentList
 * before init renders everything. Network callbacks for likes, comments and deletion post messages
 * to handler, which edits the lists and views and then recomputes visibility through
 * showLikeAndCommnet. TO_USER_CODE and TO_USER_NAME carry the reply target from the tap that opens
 * the input box to onClickSend.
 */
package com.melmeza.echat.icbc.chatui.moments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.GaoDeMapActivity;
import com.melmeza.echat.icbc.chatui.activity.ImageViewActivity;
import com.melmeza.echat.icbc.chatui.adapter.FeedDetailCommentAdapter;
import com.melmeza.echat.icbc.chatui.adapter.MomentsImageAdapter;
import com.melmeza.echat.icbc.chatui.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.icbc.chatui.widget.ExpandListView;
import com.melmeza.echat.icbc.chatui.widget.FlowLayout;
import com.melmeza.echat.icbc.dao.FeedDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.moments.MomentsNetServices;
import com.melmeza.echat.icbc.services.webview.WebviewParam;
import com.melmeza.echat.icbc.utils.CommTypeUtils;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.OpenUrlUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class MomentsDetailActivity extends MomentsBaseActivity {
	
	private TextView uNameView,publishTimeView,contentView,tv_feedComment;
	private TextView feedDelView;
	private ImageView headImgView;
	private FlowLayout feedLikesFlowLayout;
	private ExpandListView feedCommentsGridView;
	private GridView gridView;
	private View myCommentLayout,commnetModelView,likeModelView,feedCommentsLayout,inputLevel,myCommentInputLayout;
	private EditText et_feedComment;
	private InputMethodManager inputMethodManager;

	/**
	 * Both lists come from the fetched feed and are changed in place. Each position in likeList
	 * must match the child at the same index in feedLikesFlowLayout, because removeFeedLike
	 * removes the same index from both.
	 */
	private List<Bean> likeList,commentList;
	private Bean feedBean;
	/**
	 * Reply target for the next comment. Empty strings mean a comment on the feed itself, and
	 * showMyCommentLayout then falls back to OWNER_NAME for the hint text.
	 */
	private String TO_USER_CODE,TO_USER_NAME;
	/**
	 * Set by getLikeView when it builds the current user's avatar and by addFeedLike, and cleared
	 * by removeFeedLike. Only showMyComment reads it, to label the like button.
	 */
	private boolean isMelike = false;
	
	/**
	 * Values for Message.what in handler; each network success path posts exactly one of these.
	 */
	private final int LIKE_ADD = 11;
	private final int LIKE_REMOVE = 12;
	private final int COMMENT_REFRESH = 20;
	private final int DELETE = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moments_detail);
		setBarTitle(R.string.moments_detail);
		// The dialog stays open until init finishes rendering or loadFeed's onError closes it.
		showLoadingDlg("");
		
		uNameView = (TextView)findViewById(R.id.uName);
		headImgView = (ImageView)findViewById(R.id.headerImg);
		publishTimeView = (TextView)findViewById(R.id.publish_time);
		feedDelView = (TextView)findViewById(R.id.feed_del);
		
		feedLikesFlowLayout = (FlowLayout)findViewById(R.id.feedLikes);
		feedCommentsGridView =(ExpandListView)findViewById(R.id.feedComments);
		feedCommentsLayout = findViewById(R.id.feedCommentsLayout);
		likeModelView = findViewById(R.id.likeModel);
		commnetModelView = findViewById(R.id.commentModel);
		inputLevel = findViewById(R.id.inputLevel);
		myCommentLayout = findViewById(R.id.myCommentLayout);//弹出框
		myCommentInputLayout = findViewById(R.id.myCommentInputLayout);//输入框
		et_feedComment = (EditText)findViewById(R.id.et_feedComment);
		tv_feedComment = (TextView)findViewById(R.id.tv_feedComment);
		
		inputMethodManager =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.main).getWindowToken(), 0);
		
		// tv_feedComment acts as a hint overlay: it is visible only while the edit box is empty
		// and hidden as soon as any text is typed.
		et_feedComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            	String t = s.toString();
            	tv_feedComment.setVisibility((TextUtils.isEmpty(t) ? View.VISIBLE : View.INVISIBLE));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
		
		// Nothing is rendered here; every feed view is filled later by init once the fetch
		// succeeds.
		String feedId = getIntent().getStringExtra("FEED_ID");
		loadFeed(feedId);
	}

	/**
	 * Requires feedBean, likeList and commentList to be set, which only loadFeed's success path
	 * does.
	 */
	private void init(){
		
		// If reading POSITION throws, the exception is swallowed and locationBean stays a new
		// empty Bean, so the location view below stays hidden.
		Bean locationBean = new Bean();
		try{
			locationBean = feedBean.getBean("POSITION");
		}catch(Exception e){
		}
		
		final String userCode = feedBean.getStr("OWNER");
		String userName = feedBean.getStr("OWNER_NAME");
		// The delete control is shown only when the feed's OWNER equals the current user's code.
		if(userCode.equals(MomentsUtils.getUserCode())){
			feedDelView.setVisibility(View.VISIBLE);
			feedDelView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					feedDel();
				}
			});
		}
		
		uNameView.setText(userName);
		loadUserImage(userCode, headImgView);
		uNameView.setOnClickListener(toMomentsMeActivity(userCode, userName));
		headImgView.setOnClickListener(toMomentsMeActivity(userCode, userName));
		
		// TIME is converted to a long timestamp and displayed as relative text.
		long time = MomentsUtils.getLongTime(feedBean.getStr("TIME"));
		publishTimeView.setText(DateUtils.timeAgo(time));
		
		if(!locationBean.isEmpty()){
			TextView locationView = (TextView)findViewById(R.id.location);
			locationView.setVisibility(View.VISIBLE);
			locationView.setText(locationBean.getStr(GaoDeMapActivity.KEY_ADDRESS));
		}
		
		// An empty LINK selects normal mode with text and images; any non-empty LINK selects
		// link-card mode.
		if(TextUtils.isEmpty(feedBean.getStr("LINK"))){
			initNormalMode(feedBean);
		}else{
			initLinkMode(feedBean);
		}
		
		// Both calls end in showLikeAndCommnet, so the like and comment sections are laid out
		// before the loading dialog closes.
		showFeedLike();
		showFeedComment();
		
		cancelLoadingDlg();
	}
	
	/**
	 * 普通消息（非链接模式）
	 */
	private void initNormalMode(final Bean feedBean){
		findViewById(R.id.normalMode).setVisibility(View.VISIBLE);
		gridView = (GridView)findViewById(R.id.gridView);

		contentView = (TextView)findViewById(R.id.content);
		String text = feedBean.getStr("TEXT");
		if(!TextUtils.isEmpty(text))
		{
			MomentsUtils.setText(this, contentView, text);
			String userCode = feedBean.getStr("OWNER");
			String userName = feedBean.getStr("OWNER_NAME");
			
			Bean bean = new Bean();
			bean.set("author", userCode);
			bean.set("text", text);
			registerMenu(contentView, COPY_AND_COLLECT, text, bean);
		}
		
		String feedImgStr = feedBean.getStr("IMAGES");
		if(!TextUtils.isEmpty(feedImgStr))
		{
			// IMAGES is comma-separated, so "a.jpg,b.jpg" gives two grid cells. With exactly one
			// image the grid is set to one column.
			final String[] feedImgs = feedImgStr.split(",");
			List<String> feedImgList = new ArrayList<String>();
			for(String img:feedImgs){
				feedImgList.add(img);
			}
			
			if(feedImgList.size() == 1){
				gridView.setNumColumns(1);
			}
			
			MomentsImageAdapter momentsImageAdapter = new MomentsImageAdapter(this, feedImgList);
			gridView.setAdapter(momentsImageAdapter);
			gridView.setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The viewer receives the full split array and the tapped position, so it
					// opens at the image that was clicked.
					MomentsUtils.toImageViewActivity(
							MomentsDetailActivity.this, feedImgs, position, "200", 
							ImageViewActivity.IMAGE_PARAM_TYPE.MOMENTS, feedBean.getStr("OWNER"));
				}
			});
		}else
		{
			gridView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 链接模式
	 * @param feedBean
	 */
	private void initLinkMode(final Bean feedBean){
		View linkImgView = findViewById(R.id.linkMode);
		linkImgView.setVisibility(View.VISIBLE);
		findViewById(R.id.linkShowName).setVisibility(View.VISIBLE);
		
		final String link = feedBean.getStr("LINK");
		String dis = feedBean.getStr("TEXT");
		Bean linkBean = feedBean.getBean("richtext");
		
		String title = linkBean.getStr("title");
		// Title falls back to the richtext "text", and the label below falls back to the raw link
		// when both are empty.
		if(TextUtils.isEmpty(title))
			title = linkBean.getStr("text");
		String media = linkBean.getStr("media");
		
		TextView linkDisView = (TextView)findViewById(R.id.linkDis);
		TextView linkTextView = (TextView)findViewById(R.id.linkText);
		ImageView image = (ImageView)findViewById(R.id.linkImg);
		View rlLinkClick = findViewById(R.id.linkClick);
		
		// The description is shown only when it is non-empty and differs from the link, so a post
		// whose text is just the URL does not show it twice.
		if(StringUtils.isNotEmpty(dis) && !dis.equals(link)){
			linkDisView.setVisibility(View.VISIBLE);
			linkDisView.setText(dis);
		}
		
		linkTextView.setText(StringUtils.isEmpty(title) ? link : title);
		ImageLoaderUtils.displayImage(media, image, ImageUtils.getLinkOptions(), ImageLoaderParam.getMomentsImageParam());
		
		rlLinkClick.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The link opens through OpenUrlUtils with the moments app id and type rather than
				// in this activity.
				WebviewParam param = new WebviewParam();
				param.appId = "MOMENTS";
				param.type = CommTypeUtils.MOMENTS;
				param.url=link;
				OpenUrlUtils.open(MomentsDetailActivity.this, param);
			}
		});
	}

	//通过id获取圈子的feed详情
	private void loadFeed(String feedId){
		MomentsNetServices.getFeedById(feedId, new ShortConnHandler() {
			@Override
			public void onSuccess(final OutBean out) {
				// Runs on the network callback thread. init touches views, so it is posted to the
				// UI thread. onError closes the loading dialog and shows a message.
				feedBean = FeedDao.reformatBean(out.getBean("_DATA_"));
				// Views may only be touched on the UI thread, but these fields are assigned here
				// on the callback thread before init is posted.
				likeList = feedBean.getList("LIKE_USERS");
				commentList = feedBean.getList("COMMENTS");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						init();
					}
				});
			}
			@Override
			public void onError(OutBean out) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cancelLoadingDlg();
						showShortMsg("加载失败");
					}
				});
			}
		});
	}
	
	//添加点赞的人
	private void addFeedLike(Bean likeBean){
		// Appending to the end of both likeList and the layout keeps their indexes aligned for a
		// later removeFeedLike.
		likeList.add(likeBean);
		feedLikesFlowLayout.addView(getLikeView(likeBean));
		isMelike = true;
		showLikeAndCommnet();
	}
	
	//移除点赞人
	private void removeFeedLike(int index){
		// index comes from likeList.indexOf in onClickFeedLike, carried through the LIKE_REMOVE
		// message.
		likeList.remove(index);
		feedLikesFlowLayout.removeViewAt(index);
		isMelike = false;
		showLikeAndCommnet();
	}
	
	//显示点赞信息
	private void showFeedLike(){
		for(Bean likeBean:likeList){
			feedLikesFlowLayout.addView(getLikeView(likeBean));
		}
		showLikeAndCommnet();
	}
	
	//显示评论信息
	private void showFeedComment(){
		// A new adapter is built on each call; COMMENT_REFRESH calls this again after commentList
		// changes so the list shows the new contents.
		if(commentList.isEmpty()==false){
			feedCommentsGridView.setVerticalScrollBarEnabled(false);
			FeedDetailCommentAdapter feedCommentAdapter = new FeedDetailCommentAdapter(this,R.layout.row_detail_feedcomments_list,commentList);
			feedCommentsGridView.setAdapter(feedCommentAdapter);
			feedCommentsGridView.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int pos, long id){
					// Tapping a comment uses its FROM to decide between deleting it and replying
					// to its author.
					Bean commentBean = commentList.get(pos);
					replySomeBody(commentBean.getStr("FROM") , commentBean.getStr("FROM_NAME"), pos
							, commentBean.getStr("ID"), view);
					
				}
			});
		}
		showLikeAndCommnet();
	}
	
	//判断显示点赞和评论
	private void showLikeAndCommnet(){
		// Example: two likes and no comments makes the block and likeModel visible and hides
		// feedLikesBg and commentModel. feedLikesBg is shown only when both lists are non-empty,
		// and the whole block is hidden when both are empty.
		if(likeList.isEmpty() && commentList.isEmpty()){
			feedCommentsLayout.setVisibility(View.GONE);
		}else{
			feedCommentsLayout.setVisibility(View.VISIBLE);
			if(likeList.isEmpty()){
				likeModelView.setVisibility(View.GONE);
				findViewById(R.id.feedLikesBg).setVisibility(View.GONE);
			}else{
				likeModelView.setVisibility(View.VISIBLE);
				if(!commentList.isEmpty())
				{
					findViewById(R.id.feedLikesBg).setVisibility(View.VISIBLE);
				}else
				{
					findViewById(R.id.feedLikesBg).setVisibility(View.GONE);
				}
			}
			if(commentList.isEmpty()){
				commnetModelView.setVisibility(View.GONE);
			}else{
				commnetModelView.setVisibility(View.VISIBLE);
			}
		}
		// Every layout refresh also hides the input overlay.
		inputLevel.setVisibility(View.INVISIBLE);
	}
	
	private void replySomeBody(final String toUCode,final String toUname,final int position,final String id, final View view){
		// A tap on the user's own comment offers deletion; a tap on anyone else's stores them as
		// the reply target and opens the input box.
		if(toUCode.equals(MomentsUtils.getUserCode())){
			feedCommnetDel(id,position);
		}else{
			TO_USER_CODE = toUCode;
			TO_USER_NAME = toUname;
			inputLevel.setVisibility(View.VISIBLE);
			showMyCommentLayout(view, position);
		}
	}
	
	/*
	 * 监听事件
	 */
	public void onClickSend(View v){
		// Sends the edit box text as a comment on this feed, using whatever reply target is
		// currently stored.
		feedComment(feedBean.getStr("ID"));
	}
	
	/**
	 * setX and setY on View need API 11.
	 */
	@TargetApi(11)
	public void showMyComment(final View v){
		inputLevel.setVisibility(View.VISIBLE);
		myCommentLayout.setVisibility(View.VISIBLE);
		
		// Positions the popup just left of the anchor and vertically centred on it, converted from
		// screen coordinates into inputLevel's coordinates. Example: anchor at screen y 800 with
		// height 40, popup height 100, inputLevel top 200 gives y = 800 - ((100-40)/2 + 200) =
		// 570.
		int[] viewLocation = {1,2}, inputLocation = {1,2};
		v.getLocationOnScreen(viewLocation);
		inputLevel.getLocationOnScreen(inputLocation);
		
		float x = viewLocation[0], y = viewLocation[1];
		int h = myCommentLayout.getHeight();
		int w = myCommentLayout.getWidth();
		x -= w ;
		y -= ((h - v.getHeight()) / 2 + inputLocation[1]);
		myCommentLayout.setX(x);
		myCommentLayout.setY(y);
		Button likeBtn = (Button)findViewById(R.id.likeBtn);
		Button comment = (Button) findViewById(R.id.doComment);
		comment.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Passing through onClickFeedComment clears the reply target, so this button
				// always comments on the feed itself.
				onClickFeedComment(v, -1);
			}
		});
		if(isMelike)
			likeBtn.setText(" 取消");
		else
			likeBtn.setText(" 点赞");
	}
	
	public void onClickFeedComment(View v,int position){
		TO_USER_CODE = "";
		TO_USER_NAME = "";
		showMyCommentLayout(v, position);
	}
	
	/**
	 * Whether to like or unlike is decided by scanning likeList for the current user's code, not
	 * by isMelike.
	 */
	public void onClickFeedLike(View v){
		myCommentLayout.setVisibility(View.INVISIBLE);
		String feedId = feedBean.getStr("ID");

		//判断，是点赞还是取消赞
		for(Bean likeBean:likeList){
			if(likeBean.get("USER_CODE").equals(MomentsUtils.getUserCode())){
				feedUnLike(feedId , likeList.indexOf(likeBean));
				return;
			}
		}
		feedLike(feedId);
	}
	
	/**
	 * Hides the keyboard, the overlay, the action popup and the input box together.
	 */
	public void onClickCloseMyComment(View v){
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		inputLevel.setVisibility(View.GONE);
		myCommentLayout.setVisibility(View.GONE);
		myCommentInputLayout.setVisibility(View.GONE);
	}
	
	//----------------------------------------------- 网络请求 -----------------------------------------------//
	//feedid消息id，点赞
	private void feedLike(String feedId){
		MomentsNetServices.like(feedId, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean out) {
				// The server response is not read; the new like entry is built locally from the
				// current user's name and code.
				Bean likeBean = new Bean();
				likeBean.set("USER_NAME",MomentsUtils.getUserName());
				likeBean.set("USER_CODE", MomentsUtils.getUserCode());
				// The list and view changes go through handler, which was created on the main
				// thread with its looper, so addFeedLike runs there.
				handler.sendMessage(handler.obtainMessage(LIKE_ADD, likeBean));
			}
			@Override
			public void onError(OutBean out) {
			}
		});		
	}
	
	private void feedUnLike(String feedId ,final int index){
		MomentsNetServices.unlike(feedId, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean out) {
				handler.sendMessage(handler.obtainMessage(LIKE_REMOVE, index));
			}
			@Override
			public void onError(OutBean out) {
			}
		});	
		
	}
	
	//评论
	private void feedComment(String feedId){
		// The text and TO_USER_* values are read when the request is built, so later edits do not
		// affect this request.
		String text = et_feedComment.getText().toString();
		Bean param = new Bean();
		param.set("FEED_ID", feedId);
		param.set("FROM_NAME", MomentsUtils.getUserName());
		param.set("FROM", MomentsUtils.getUserCode());
		param.set("TO_NAME", TO_USER_NAME);
		param.set("TO", TO_USER_CODE);
		param.set("TEXT", text);
		MomentsNetServices.addComment(param, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean out) {
				// The server's returned data becomes the new row and is appended before the
				// refresh message redraws the list.
				Bean commentBean = (Bean) out.getData();
				commentList.add(commentBean);
				handler.sendMessage(handler.obtainMessage(COMMENT_REFRESH));
			}
			@Override
			public void onError(OutBean out) {
				showShortMsg("评论没有成功");
			}
		});	
	}
	//----------------------------------------------- 其他功能 ----------------------------------------------//
	//生成点赞ImageView
	private View getLikeView(Bean likeBean)
	{
		// Each avatar is a square of the 40dp dimension with a 5dp left margin. Building the
		// current user's avatar also sets isMelike.
		int w = (int) getResources().getDimension(R.dimen.image_40dp);
		int h = w;
		final String uCode = likeBean.getStr("USER_CODE");
		final String uName = likeBean.getStr("USER_NAME");
		ImageView likeView = new ImageView(this);
		ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(w, h);
		marginLayoutParams.leftMargin = MomentsUtils.dip2px(this, 5);
		likeView.setLayoutParams(marginLayoutParams);
		likeView.setScaleType(ImageView.ScaleType.FIT_XY);
		loadUserImage(uCode, likeView);
		likeView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				MomentsUtils.toMomentsMeActivity(MomentsDetailActivity.this, uCode, uName);
			}
		});
		if(uCode.equals(MomentsUtils.getUserCode())){
			isMelike = true;
		}
		
		return likeView;
	}
	
	//删除评论
	private void feedCommnetDel(final String id, final int position)
	{
		// On confirm, the dialog is dismissed and the delete request sent. On success, the comment
		// at position is removed from commentList and the list is refreshed.
		final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
		dialog.setContentText("确定要删除吗？").setConfirmListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				MomentsNetServices.feedCommentDelete(id, new ShortConnHandler() {
					
					@Override
					public void onSuccess(OutBean out) {
						commentList.remove(position);
						handler.sendMessage(handler.obtainMessage(COMMENT_REFRESH));
					}
					
					@Override
					public void onError(OutBean out) {
						
					}
				});
			}
		});
	}
	
	//发布信息删除
	private void feedDel()
	{
		final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
		dialog.setContentText("确定要删除吗？").setConfirmListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				
				// A successful delete posts DELETE, and handler then sets the result and finishes
				// this activity.
				String feedId = feedBean.getStr("ID");
				MomentsNetServices.feedDelete(feedId, new ShortConnHandler() {
					
					@Override
					public void onSuccess(OutBean out) {
						handler.sendMessage(handler.obtainMessage(DELETE));
					}
					
					@Override
					public void onError(OutBean out) {
						showShortMsg("删除失败!");
					}
				});
			}
		});
	}
	
	private void loadUserImage(String uCode, ImageView imageView)
	{
		String uri = ImageUtils.getUserIconUrl(uCode);
		ImageLoaderUtils.displayImage(uri, imageView, ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());		
	}
	
	private void backToMomentsMeActivity()
	{
		// Returns result code 95 with no data intent, then closes.
		setResult(95, null);
		finish();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
    	@Override
    	public void handleMessage(Message msg)
    	{
    		// Dispatches on the message codes posted by the network callbacks above. LIKE_REMOVE
    		// carries a boxed Integer index, and LIKE_ADD carries the new like Bean.
    		switch(msg.what)
    		{
			case LIKE_ADD:
				addFeedLike((Bean)msg.obj);
				break;
			case LIKE_REMOVE:
				removeFeedLike((Integer)msg.obj);
				break;
			case COMMENT_REFRESH:

				//自动隐藏软键盘
				inputMethodManager.hideSoftInputFromWindow(inputLevel.getWindowToken(), 0);
				
				showFeedComment();
				break;
			case DELETE:
				//返回时刷新
				backToMomentsMeActivity();
				break;
    		}
    	}
	};
	
	/**
	 * Swaps the action popup for the input box and fills the hint with the reply prefix plus the
	 * target's name. When no reply target is set, the feed owner's name is used. The edit box is
	 * cleared and focused before the keyboard is requested.
	 */
	private void showMyCommentLayout(View view, int position)
	{
		myCommentLayout.setVisibility(View.GONE);
		myCommentInputLayout.setVisibility(View.VISIBLE);
		
		String ownerName = (TO_USER_NAME != null && !TextUtils.isEmpty(TO_USER_NAME)) ? TO_USER_NAME : feedBean.getStr("OWNER_NAME");
		String replyText = "回复" + ownerName + ":";
		tv_feedComment.setText(replyText);
		et_feedComment.setText("");
		et_feedComment.setFocusable(true);
		et_feedComment.requestFocus();
		//键盘的弹出
		inputMethodManager.showSoftInput(et_feedComment, 2);
	}
}
