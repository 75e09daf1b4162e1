/*
 * Binds a list of feed Beans to recycled list rows, each showing one of three content modes: file
 * attachments, a shared link, or text with images. getView caches child views in a ViewHolder when
 * a row is first inflated. On every bind it resets visibility, because rows are reused, then picks
 * the mode by whether FILES or LINK is non-empty. It fills owner, time, avatar and location, plus
 * either a resend control or the like and comment sections depending on SEND_STATE. Clicks are
 * forwarded to the hosting MomentsBaseActivity with the row position, and network image loads are
 * started only when the parent list is not flinging.
 */
package com.melmeza.echat.icbc.chatui.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.GaoDeMapActivity;
import com.melmeza.echat.icbc.chatui.moments.CommentShow;
import com.melmeza.echat.icbc.chatui.moments.ImageShow;
import com.melmeza.echat.icbc.chatui.moments.MomentsBaseActivity;
import com.melmeza.echat.icbc.chatui.moments.MomentsListView;
import com.melmeza.echat.icbc.chatui.widget.FlowLayout;
import com.melmeza.echat.icbc.dao.FeedDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.jobTask.TaskUtils;
import com.melmeza.echat.icbc.services.webview.WebviewParam;
import com.melmeza.echat.icbc.utils.CommTypeUtils;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.FileUtils;
import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.OpenUrlUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.TextFormater;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class TaskMomentsAdapter extends ArrayAdapter<Bean>{

	private     MomentsBaseActivity activity;
	/**
	 * Holds the caller's list, or a fresh empty list when null was passed; getCount, getItem and
	 * getView read this field rather than the superclass storage.
	 */
	private     List<Bean>          data;
	/**
	 * Layout resource inflated for each newly created row.
	 */
	private     int                 res;
	/**
	 * Refreshed at the start of getView from the parent list and read later in the same call by
	 * renderNormalMode and renderLinkMode, so it reflects the fling state while the current row is
	 * bound.
	 */
	private     boolean             isFling;

	public TaskMomentsAdapter(MomentsBaseActivity context, int resource, List<Bean> objects) {
		super(context, resource, objects);
		// Falling back to an empty list lets getCount return 0 instead of failing on null.
		if(objects == null){
			objects = new ArrayList<Bean>();
		}
		this.activity = context;
		this.res      = resource;
		this.data	  = objects;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Bean getItem(int position) {
		// Out-of-range positions such as -1 or data.size() yield a new empty Bean instead of an
		// exception.
		return position >= 0 && position < data.size() ? data.get(position) : new Bean();
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it is not tied to a particular feed once the list
		// changes.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		//是否是拖动状态
		if(parent instanceof MomentsListView){
			// When the parent is not a MomentsListView, isFling keeps the value left by the
			// previous call.
			MomentsListView tempListView = (MomentsListView) parent;
			isFling = tempListView.isListViewFling();
		}
		// Unlike getItem, this reads the list directly, so an out-of-range position throws here.
		final Bean feedBean = data.get(position);
		//获取底布局
	    final View theView;
		ViewHolder 	holder;
		// A null convertView means a new row: the layout is inflated and every child is cached in
		// a ViewHolder stored as the row's tag. Otherwise the recycled row's holder is reused, so
		// every view state below must be set again for the new position.
		if(convertView == null){
			convertView = theView = View.inflate(activity, res, null);
			holder = new ViewHolder();
			holder.uName            	= (TextView)     theView.findViewById(R.id.uName);
			holder.publish_time     	= (TextView)     theView.findViewById(R.id.publish_time);
			holder.location         	= (TextView)     theView.findViewById(R.id.location);
			holder.feed_del   		  	= (TextView)     theView.findViewById(R.id.feed_del);
			holder.showMyCommentLayout 	= (LinearLayout) theView.findViewById(R.id.showMyCommentLayout);
			holder.headerImg        	= (ImageView)    theView.findViewById(R.id.headerImg);
			holder.content          	= (TextView)     theView.findViewById(R.id.content);
			holder.more                 = (TextView)     theView.findViewById(R.id.more);
			holder.normalMode       	= (LinearLayout) theView.findViewById(R.id.normalMode);
			//链接
			holder.linkMode              = (LinearLayout) theView.findViewById(R.id.linkMode);
			holder.linkShowName = (TextView) theView.findViewById(R.id.linkShowName);
			holder.linkDis      = (TextView) theView.findViewById(R.id.linkDis);
			holder.linkText     = (TextView) theView.findViewById(R.id.linkText);
			holder.linkImg      = (ImageView) theView.findViewById(R.id.linkImg);
			holder.linkClick     = (LinearLayout) theView.findViewById(R.id.linkClick);
			//附件
			holder.fileMode              = (LinearLayout) theView.findViewById(R.id.fileMode);
			holder.fileShowName = (TextView) theView.findViewById(R.id.fileShowName);
			holder.fileDis      = (TextView) theView.findViewById(R.id.fileDis);
			holder.fileList      = (ListView) theView.findViewById(R.id.fileList);

			holder.sendFeedAgain    = theView.findViewById(R.id.sendFeedAgain);
			holder.feedCommentsLayout = (LinearLayout)  theView.findViewById(R.id.feedCommentsLayout);
			holder.feedLikesBg        = 			    theView.findViewById(R.id.feedLikesBg);
			holder.feedLikes          = (FlowLayout) theView.findViewById(R.id.feedLikes);
			holder.pic_multi        	= (GridLayout)      theView.findViewById(R.id.pic_multi);
			holder.pic_single       	= (ImageView)      theView.findViewById(R.id.pic_single);
			holder.comment_container  = (LinearLayout) theView.findViewById(R.id.comment_container);
			theView.setTag(holder);
		}else{
			theView = convertView;
			holder = (ViewHolder)(convertView.getTag());
		}
		
		final String  userCode        = feedBean.getStr("OWNER");
		String  userName        = feedBean.getStr("OWNER_NAME");
		final int     sendState       = feedBean.getInt("SEND_STATE");
		final Bean location = feedBean.getBean("POSITION");
		holder.uName.setText(userName);

		// The delete control is shown only for the current user's own feeds, and hidden again on a
		// recycled row.
		if(userCode.equals(MomentsUtils.getUserCode())){
			holder.feed_del.setVisibility(View.VISIBLE);
			holder.feed_del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.feedDel(position);
				}
			});
		}else{
			holder.feed_del.setVisibility(View.GONE);
		}

		// All three mode containers are hidden first so a recycled row does not keep the previous
		// feed's mode; the chosen render method then shows only its own container.
		holder.fileMode.setVisibility(View.GONE);
		holder.linkMode.setVisibility(View.GONE);
		holder.normalMode.setVisibility(View.GONE);
		// FILES takes precedence over LINK, and normal mode is the fallback when neither is
		// non-empty.
		if (feedBean.isNotEmpty("FILES")) {
			renderFileMode(holder, feedBean);
		} else if (feedBean.isNotEmpty("LINK")) {
			this.renderLinkMode(holder, feedBean);
		} else {
			renderNormalMode(holder, feedBean);
		}

		// TIME is stored as a string, converted to a long and shown as a relative time.
		holder.publish_time.setText(DateUtils.timeAgo(MomentsUtils.getLongTime(feedBean.getStr("TIME"))));

		String userIconUrl = ImageUtils.getUserIconUrl(userCode);
		// A cached avatar is shown at once; a network load starts only on a cache miss while the
		// list is not flinging.
		if(!ImageUtils.showImageLoaderCache(holder.headerImg, userIconUrl, ImageLoaderParam.getIconImageParam()) && !isFling){
			ImageLoaderUtils.displayImage(userIconUrl, holder.headerImg, ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());
		}

		if(!location.isEmpty()){
			holder.location.setVisibility(View.VISIBLE);
			holder.location.setText(location.getStr(GaoDeMapActivity.KEY_ADDRESS));
			// The click passes the stored latitude, longitude and address to the map opener.
			holder.location.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//打开地理位置信息
					TaskUtils.openLocation(activity,
							location.getDouble(GaoDeMapActivity.KEY_LATITUDE),
							location.getDouble(GaoDeMapActivity.KEY_LONGITUDE),
							location.getStr(GaoDeMapActivity.KEY_ADDRESS));
				}
			});
		}else{
			holder.location.setVisibility(View.GONE);
		}

		// SEND_STATE 3 shows the resend control and hides the comment trigger; in this branch the
		// like and comment sections are not updated.
		if(sendState == 3) {
			final View fSendFeedAgain = holder.sendFeedAgain;
			fSendFeedAgain.setVisibility(View.VISIBLE);
			holder.showMyCommentLayout.setVisibility(View.GONE);
			fSendFeedAgain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//设置点击不可见
					fSendFeedAgain.setVisibility(View.GONE);
					//重新发送
					feedBean.set("SEND_STATE",2);
					// The list's own Bean is marked state 2 and a reformatted copy is sent, so on
					// the next bind renderNormalMode still reads LOCAL_IMAGES (used for states 2
					// and 3) rather than IMAGES.
					activity.sendFeed(FeedDao.reformatBean(new Bean(feedBean)));
				}
			});
		}else{
			holder.sendFeedAgain.setVisibility(View.GONE);
			// The row view is captured so the click callbacks can hand the whole row to the
			// activity.
			final View finalConvertView = convertView;
			// The tag is reset to false on every bind and turned true in the like loop below if
			// the current user liked this feed; showMyComment receives this view as its first
			// argument.
			holder.showMyCommentLayout.setTag(false);
			holder.showMyCommentLayout.setVisibility(View.VISIBLE);
			holder.showMyCommentLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.showMyComment(v,position,finalConvertView);
				}
			});

			// 显示赞列表
			final List<Bean> likeList = feedBean.getList("LIKE_USERS");
			// 显示评论列表
			final List<Bean> comments = feedBean.getList("COMMENTS");

			TextView likeTextView;
			String likeUCode;
			String likeUName;
			if(!likeList.isEmpty()){
				// The like flow and its parent are made visible, while the empty case hides only
				// the flow.
				View feedLikeLayout = (View)holder.feedLikes.getParent();
				feedLikeLayout.setVisibility(View.VISIBLE);
				holder.feedLikes.setVisibility(View.VISIBLE);
				// Cleared first so a recycled row does not accumulate names from earlier feeds.
				holder.feedLikes.removeAllViews();
				for(Bean likeBean : likeList){
					likeUCode  = likeBean.getStr("USER_CODE");
					likeUName  = likeBean.getStr("USER_NAME");
					likeTextView = (TextView)View.inflate(activity,R.layout.feed_like_textview,null);
					// The margin is set in raw pixels, as MarginLayoutParams expects, not in dp.
					ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.leftMargin = 10;
					likeTextView.setLayoutParams(lp);
					likeTextView.setTextColor(activity.getResources().getColor(R.color.comment_person));
					likeTextView.setText(likeUName);
					// Each like name carries the liker's user code as its tag.
					likeTextView.setTag(likeUCode);
					holder.feedLikes.addView(likeTextView);
					// Set only when this liker is the current user, so the tag is true when the
					// current user is anywhere in the list.
					if(likeUCode.equals(MomentsUtils.getUserCode())){
						holder.showMyCommentLayout.setTag(true);
					}
				}
			}else{
				holder.feedLikes.setVisibility(View.GONE);
			}

			if(!comments.isEmpty()) {

				// CommentShow fills comment_container from this feed's comment list and tags each
				// clickable view with its list index.
				CommentShow commentShow = new CommentShow(activity, comments,holder.comment_container,true);
				commentShow.show(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// The index stored under R.string.tag_index selects the comment from the
						// same list captured for this row.
						int index = (Integer)view.getTag(R.string.tag_index);
						Bean bean = comments.get(index);
						//被点击人的CODE
						String byUserCode = bean.getStr("_FROM");
						String byUserName = bean.getStr("_FROM_NAME");
						// The activity receives the commenter's code and name, the feed position,
						// the comment index and id, the clicked view and the whole row.
						activity.replySomeBody(byUserCode,byUserName,position,index,bean.getStr("ID"),view,finalConvertView);
					}
				});
			}else{
				// Removes comment views left from a previously bound feed.
				holder.comment_container.removeAllViews();
			}

			// The shared likes-and-comments block is hidden only when both lists are empty.
			if(comments.isEmpty() && likeList.isEmpty()){
				holder.feedCommentsLayout.setVisibility(View.GONE);
			}else{
				holder.feedCommentsLayout.setVisibility(View.VISIBLE);
			}

			// The like background shows only when both lists are non-empty; for example, two likes
			// and zero comments leave it hidden.
			if(!comments.isEmpty() && !likeList.isEmpty()){
				holder.feedLikesBg.setVisibility(View.VISIBLE);
			}else{
				holder.feedLikesBg.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	/**
	 * Shows the file container, an optional description from TEXT, and an inner ListView with one
	 * row per entry decoded from FILES.
	 */
	private void renderFileMode(ViewHolder holder, final Bean feedBean) {
		if (!feedBean.isEmpty("FILES")) {
			holder.fileMode.setVisibility(View.VISIBLE);
			holder.fileShowName.setVisibility(View.VISIBLE);
			if (feedBean.isNotEmpty("TEXT")) {
				holder.fileDis.setText(feedBean.getStr("TEXT"));
				holder.fileDis.setVisibility(View.VISIBLE);
			}else{
				holder.fileDis.setVisibility(View.GONE);
			}
			// FILES holds a JSON string that is parsed into Beans on every bind.
			final List<Bean> fileList = JsonUtils.toBeanList(feedBean.getStr("FILES"));
			if(fileList.size() > 0){
				// A new anonymous adapter is created on every bind and captures this feed's
				// decoded list.
				holder.fileList.setAdapter(new BaseAdapter() {
					@Override
					public int getCount() {
						return fileList.size();
					}

					@Override
					public Bean getItem(int position) {
						return position >= 0 && position < fileList.size() ? fileList.get(position) : new Bean();
					}

					@Override
					public long getItemId(int position) {
						// All items report id 0.
						return 0;
					}

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// Each call inflates a fresh item view; convertView is not reused.
						View itemView = View.inflate(activity, R.layout.row_moments_filemodel_item, null);
						LinearLayout fileClick = (LinearLayout)itemView.findViewById(R.id.fileClick);
						ImageView fileImg = (ImageView)itemView.findViewById(R.id.fileImg);
						TextView fileName = (TextView)itemView.findViewById(R.id.fileName);
						TextView fileSize = (TextView)itemView.findViewById(R.id.fileSize);
						Bean bean = getItem(position);
						final String fileId = bean.getStr("FILE_ID");
						final String name = bean.getStr("FILE_NAME");
						// The file-name suffix is the key into TaskUtils.fileType for the icon;
						// when there is no entry, the layout's default image stays.
						String suffix = FileUtils.getFileSuffix(name);
						fileName.setText(name);
						if(TaskUtils.fileType.isNotEmpty(suffix)){
							fileImg.setImageResource(TaskUtils.fileType.getInt(suffix));
						}

						// FILE_SIZE is turned into a readable size string.
						fileSize.setText(TextFormater.getDataSize(bean.getLong("FILE_SIZE")));

						fileClick.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Opening uses the file id and name only; the last two arguments
								// are passed as null.
								FileUtils.openFileStandard(activity,fileId,name,null,null);
							}
						});

						return itemView;
					}
				});
			}else{
				// The inner adapter is cleared when the decoded list is empty, so no stale files
				// remain from a recycled row.
				holder.fileList.setAdapter(null);
			}

		}
	}

	/**
	 * Shows the text with an expand/collapse toggle and the images, choosing local or remote image
	 * references by SEND_STATE.
	 */
	private void renderNormalMode(final ViewHolder holder, Bean feedBean) {
		holder.normalMode.setVisibility(View.VISIBLE);
		final TextView contentView = holder.content;
		//判断发送状态，可能是本地图片，也可能是网络图片
		final int sendState = feedBean.getInt("SEND_STATE");
		String feedImgStr;
		if (sendState == 3 || sendState == 2) {
			feedImgStr = feedBean.getStr("LOCAL_IMAGES");
		} else {
			feedImgStr = feedBean.getStr("IMAGES");
		}
		//动态内容
		String displayText = feedBean.getStr("TEXT");
		if (!TextUtils.isEmpty(displayText)) {
			MomentsUtils.setText(activity, contentView, displayText);
			//长按复制内容
			activity.registerMenu(contentView, MomentsBaseActivity.COPY_AND_COLLECT, displayText, null);
		}else{
			// The text is cleared so a recycled row does not show the previous feed's content.
			contentView.setText("");
		}
		// Collapsed line limit, read from resources and also used to restore the collapsed state.
		final int maxLine = activity.getResources().getInteger(R.integer.moments_text_maxline);
		// The line count is only known after layout, so the check is posted.
		contentView.post(new Runnable() {
			@Override
			public void run() {
				if (contentView.getLineCount() > maxLine) {
					holder.more.setVisibility(View.VISIBLE);
				} else {
					holder.more.setVisibility(View.GONE);
				}
			}
		});
		holder.more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int isExpand;
				// The tag toggles between 1 (collapsed, with no tag counting as 1) and 0
				// (expanded): the first click lifts the limit to the current line count and swaps
				// the label, the next one restores maxLine.
				if ((v.getTag()) == null) {
					isExpand = 1;
				} else {
					isExpand = (Integer) v.getTag();
				}
				if (isExpand == 1) {
					contentView.setMaxLines(contentView.getLineCount());
					v.setTag(0);
					holder.more.setText("收起");
				} else {
					contentView.setMaxLines(maxLine);
					v.setTag(1);
					holder.more.setText("全文");
				}
			}
		});
		if (!TextUtils.isEmpty(feedImgStr)) {//如果有多张图片，则显示网格，否则只有一张图就显示单张
			// The reference string is comma-separated, so "a,b" gives two entries; ImageShow
			// receives both containers and the fling flag and lays them out.
			String[] feedImgs = feedImgStr.split(",");
			ImageShow imageShow = new ImageShow(activity, feedImgs, holder.pic_multi, holder.pic_single, isFling, feedBean, ImageLoaderParam.getTaskImageParam());
			imageShow.show();
		}else{
			// Both image views are hidden when the feed has no images.
			holder.pic_multi.setVisibility(View.GONE);
			holder.pic_single.setVisibility(View.GONE);
		}

	}

	/**
	 * Shows a link card: an optional description, a title with fallbacks, a thumbnail, and a click
	 * that opens the link.
	 */
	private void renderLinkMode(ViewHolder holder, final Bean feedBean) {
		holder.linkMode.setVisibility(View.VISIBLE);
		holder.linkShowName.setVisibility(View.VISIBLE);
		final String link = feedBean.getStr("LINK");
		String dis = feedBean.getStr("TEXT");
		Bean richText = feedBean.getBean("RICHTEXT");
		// The title comes from RICHTEXT's title, then its text, and finally the link itself.
		String title = richText.getStr("title");
		if(TextUtils.isEmpty(title)){
			title = richText.getStr("text");
		}

		String image = richText.getStr("media");

		TextView disTextView = holder.linkDis;
		TextView titleTextView = holder.linkText;
		ImageView logoImageView = holder.linkImg;
		LinearLayout linkClick = holder.linkClick;

		// The description is hidden when it is empty or identical to the link, for example when
		// TEXT equals LINK.
		if(StringUtils.isNotEmpty(dis) && !dis.equals(link)){
			disTextView.setVisibility(View.VISIBLE);
			disTextView.setText(dis);
		}else{
			disTextView.setVisibility(View.GONE);
		}
		titleTextView.setText(StringUtils.isEmpty(title) ? link : title);
		// The thumbnail follows the same rule as the avatar: shown from cache, otherwise loaded
		// only when not flinging.
		if (!ImageUtils.showImageLoaderCache(logoImageView, image, ImageLoaderParam.getTaskImageParam()) && !isFling) {
			ImageLoaderUtils.displayImage(image, logoImageView, ImageUtils.getLinkOptions(), ImageLoaderParam.getTaskImageParam());
		}

		linkClick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebviewParam param=new WebviewParam();
				// The link opens in the web view with a fixed app id and the task type.
				param.appId = "TASK_MOMENTS";
				param.type = CommTypeUtils.TASKS;
				param.url = link;
				OpenUrlUtils.open(activity, param);
			}
		});

		// A long press on the card offers the collect action for this feed Bean.
		activity.registerMenu(linkClick, MomentsBaseActivity.COLLECT, null, feedBean);
	}

	/**
	 * Child views are looked up once per inflated row and kept as the row's tag, so recycled rows
	 * skip findViewById.
	 */
	public static class ViewHolder{
		public TextView        	uName;
		public TextView        	publish_time;
		public TextView        	location;
		public TextView        	feed_del;
		public LinearLayout     showMyCommentLayout;
		public ImageView       	headerImg;
		public TextView        	content;
		public TextView        	more;
		public LinearLayout    	normalMode;
		//链接分享容器
		public LinearLayout    	linkMode;
		public TextView           linkShowName;
		public TextView 		  linkDis;
		public TextView        	linkText;
		public ImageView        linkImg;
		public LinearLayout       linkClick;

		//附件
		public LinearLayout    	fileMode;
		public TextView           fileShowName;
		public TextView 		  fileDis;
		public ListView           fileList;

		public GridLayout      	pic_multi;
		public ImageView       	pic_single;
		public View            	sendFeedAgain;
		public LinearLayout     feedCommentsLayout;
		public View             feedLikesBg;
		public FlowLayout       feedLikes;
		public LinearLayout 	comment_container;
		
	}
}
