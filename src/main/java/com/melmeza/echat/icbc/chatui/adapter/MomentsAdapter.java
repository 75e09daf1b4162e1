/*
 * Binds a list of feed entries to recycled rows on the moments screen; each entry is a Bean keyed
 * by fields such as OWNER, TEXT, LINK, SEND_STATE, LIKE_USERS and COMMENTS. getView fills a cached
 * ViewHolder, then hands the body to initNormalMode for text and pictures, or to initLinkMode for
 * a shared link, depending on whether LINK is empty. Clicks for delete, resend, reply, profile and
 * location go back to the owning MomentsActivity along with the row position. The isFling field is
 * refreshed at the start of getView when the parent is a MomentsListView and is read by both init
 * methods, so network image loads are skipped while the list is flinging.
 */
package com.melmeza.echat.icbc.chatui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.GaoDeMapActivity;
import com.melmeza.echat.icbc.chatui.moments.CommentShow;
import com.melmeza.echat.icbc.chatui.moments.ImageShow;
import com.melmeza.echat.icbc.chatui.moments.MomentsActivity;
import com.melmeza.echat.icbc.chatui.moments.MomentsListView;
import com.melmeza.echat.icbc.chatui.widget.FlowLayout;
import com.melmeza.echat.icbc.dao.FeedDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.jobTask.TaskUtils;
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

public class MomentsAdapter extends ArrayAdapter<Bean> {
	/**
	 * This is the same list object passed to the constructor, unless that was null, so edits the
	 * activity makes to that list are read here directly.
	 */
	private List<Bean> data;
	private LayoutInflater inflater;
	private int res;
	private MomentsActivity context;
	/**
	 * True when the parent MomentsListView reported a fling during the latest getView;
	 * initNormalMode, initLinkMode and ImageShow read it to hold off network image loads.
	 */
	private boolean isFling;

	public MomentsAdapter(MomentsActivity context, int resource,
			List<Bean> objects) {
		super(context, resource, objects);
		data = objects;
		this.context = context;
		res = resource;
		// A null list is replaced by an empty one, so getCount returns 0 instead of throwing. The
		// inflater comes from the activity and is used for every row.
		if (objects == null) {
			data = new ArrayList<Bean>();
		}
		inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Bean getItem(int position) {
		// Out-of-range positions return a fresh empty Bean instead of throwing; with 3 entries,
		// both position 3 and position -1 give an empty Bean.
		if (position >= 0 && position < data.size()) {
			return data.get(position);
		}
		return new Bean();
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids shift when entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// With any other parent, isFling keeps the value from the previous call.
		if (parent instanceof MomentsListView) {
			MomentsListView listView = (MomentsListView) parent;
			isFling = listView.isListViewFling();
		}
		ViewHolder holder = null;
		// Unlike getItem, this indexes the list directly, so position must be within bounds.
		final Bean feedBean = data.get(position);

		// A new row inflates the layout and caches every child lookup in a ViewHolder stored as
		// the view's tag. Recycled rows reuse that holder, which is why each visibility below is
		// set in both branches: the row may still show state from an earlier entry.
		if (convertView == null) {
			convertView = inflater.inflate(res, null);
			holder = new ViewHolder();
			holder.uName = (TextView) convertView.findViewById(R.id.uName);
			holder.publish_time = (TextView) convertView
					.findViewById(R.id.publish_time);
			holder.location = (TextView) convertView
					.findViewById(R.id.location);

			holder.feed_del = (TextView) convertView
					.findViewById(R.id.feed_del);

			holder.showMyCommentLayout = (LinearLayout) convertView
					.findViewById(R.id.showMyCommentLayout);

			holder.headerImg = (ImageView) convertView
					.findViewById(R.id.headerImg);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.more = (TextView) convertView.findViewById(R.id.more);
			holder.normalMode = (LinearLayout) convertView
					.findViewById(R.id.normalMode);

			holder.linkMode = (LinearLayout) convertView
					.findViewById(R.id.linkMode);
			holder.linkShowName = (TextView) convertView
					.findViewById(R.id.linkShowName);
			holder.linkDis = (TextView) convertView.findViewById(R.id.linkDis);
			holder.linkText = (TextView) convertView
					.findViewById(R.id.linkText);
			holder.linkImg = (ImageView) convertView
					.findViewById(R.id.linkImg);
			holder.linkClick = (LinearLayout) convertView
					.findViewById(R.id.linkClick);

			holder.sendFeedAgain = convertView
					.findViewById(R.id.sendFeedAgain);
			holder.feedCommentsLayout = (LinearLayout) convertView
					.findViewById(R.id.feedCommentsLayout);
			holder.feedLikesBg = convertView.findViewById(R.id.feedLikesBg);
			holder.feedLikes = (FlowLayout) convertView
					.findViewById(R.id.feedLikes);
			holder.pic_multi = (GridLayout) convertView
					.findViewById(R.id.pic_multi);
			holder.pic_single = (ImageView) convertView
					.findViewById(R.id.pic_single);
			holder.comment_container = (LinearLayout) convertView
					.findViewById(R.id.comment_container);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String userCode = feedBean.getStr("OWNER");
		String userName = feedBean.getStr("OWNER_NAME");
		int sendState = feedBean.getInt("SEND_STATE");
		final Bean locationBean = feedBean.getBean("POSITION");

		holder.uName.setText(userName);

		// The delete action appears only on the current user's own entries. Its click passes the
		// row position to the activity, which performs the removal.
		if (userCode.equals(MomentsUtils.getUserCode())) {
			holder.feed_del.setVisibility(View.VISIBLE);
			holder.feed_del.setOnClickListener(new View.OnClickListener() { // 删除按钮

						@Override
						public void onClick(View v) {
							context.feedDel(position);
						}
					});
		} else {
			holder.feed_del.setVisibility(View.GONE);
		}

		final String link = feedBean.getStr("LINK");

		// Only one of the two body layouts is shown. This branch hides the other layout, and each
		// init method makes its own layout visible again, because a recycled row may carry either
		// one.
		if (StringUtils.isEmpty(link)) {
			holder.linkMode.setVisibility(View.GONE);
			initNormalMode(holder, feedBean, parent);
		} else {
			holder.normalMode.setVisibility(View.GONE);
			initLinkMode(holder, feedBean);
		}

		// 更新时间戳
		holder.publish_time.setText(DateUtils.timeAgo(MomentsUtils
				.getLongTime(feedBean.getStr("TIME"))));

		holder.uName.setOnClickListener(context.toMomentsMeActivity(userCode, userName));

		// 加载头像

		String uri = ImageUtils.getUserIconUrl(userCode);
		// A cached avatar is shown at once. Otherwise the download starts only when the list is
		// not flinging, and the view keeps its previous image until a later bind.
		if (!ImageUtils.showImageLoaderCache(holder.headerImg, uri,
				ImageLoaderParam.getIconImageParam())) {
			if (!isFling) {
				ImageLoaderUtils.displayImage(uri, holder.headerImg,
						ImageUtils.getUserImageOptions(),
						ImageLoaderParam.getIconImageParam());
			}
		}
		holder.headerImg.setOnClickListener(context
				.toMomentsMeActivity(userCode, userName));

		// An empty POSITION bean hides the address line. Otherwise, tapping the address opens the
		// stored latitude, longitude and address.
		if (!locationBean.isEmpty()) {
			holder.location.setVisibility(View.VISIBLE);
			holder.location.setText(locationBean
					.getStr(GaoDeMapActivity.KEY_ADDRESS));
			holder.location.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TaskUtils.openLocation(
							context,
							locationBean
									.getDouble(GaoDeMapActivity.KEY_LATITUDE),
							locationBean
									.getDouble(GaoDeMapActivity.KEY_LONGITUDE),
							locationBean
									.getStr(GaoDeMapActivity.KEY_ADDRESS));
				}
			});
		} else {
			holder.location.setVisibility(View.GONE);
		}

		// SEND_STATE 3 shows the resend button and hides the reply control, and likes and comments
		// are not bound for such an entry.
		if (sendState == 3) {
			final View sendFeedAgain = holder.sendFeedAgain;
			sendFeedAgain.setVisibility(View.VISIBLE);
			holder.showMyCommentLayout.setVisibility(View.GONE);
			sendFeedAgain.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sendFeedAgain.setVisibility(View.GONE);
					// The state is set to 2 on the shared Bean before resending. A copy of the
					// Bean is reformatted and passed to the activity, so the resend works from a
					// separate object.
					feedBean.set("SEND_STATE", 2);
					context.sendFeed(FeedDao.reformatBean(new Bean(feedBean)));
				}
			});
		} else {
			holder.sendFeedAgain.setVisibility(View.GONE);
			final View view = convertView;
			// The tag starts as false and is switched to true below if the current user appears
			// among the likers, so it records whether this user liked the entry.
			holder.showMyCommentLayout.setTag(false);
			holder.showMyCommentLayout.setOnClickListener(new View.OnClickListener() { // 回复

						@Override
						public void onClick(View v) {
							context.showMyComment(v, position, view);
						}
					});

			List<Bean> likesList = feedBean.getList("LIKE_USERS");
			final List<Bean> comments = feedBean
					.getList("COMMENTS");

			if (!likesList.isEmpty()) {
				View feedLikeLayout = (View) holder.feedLikes.getParent();
				feedLikeLayout.setVisibility(View.VISIBLE);
				holder.feedLikes.setVisibility(View.VISIBLE);
				// Old like names are cleared first, because the FlowLayout may still hold names
				// from a previously bound entry.
				holder.feedLikes.removeAllViews();
				for (Bean bean : likesList) {
					final String likeUCode = bean
							.getStr("USER_CODE");
					final String likeUname = bean
							.getStr("USER_NAME");
					TextView likeView = (TextView) View.inflate(context,
							R.layout.feed_like_textview, null);
					ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					params.leftMargin = 10;
					likeView.setLayoutParams(params);
					likeView.setTextColor(context.getResources().getColor(
							R.color.comment_person));
					likeView.setText(likeUname);
					likeView.setTag(likeUCode);
					holder.feedLikes.addView(likeView); // 显示点赞
					// Once the current user is found among the likers, the reply control's tag
					// stays true for the rest of this bind.
					if (likeUCode.equals(MomentsUtils.getUserCode())) {
						holder.showMyCommentLayout.setTag(true);
					}
					// 点赞用户跳转
					likeView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							MomentsUtils.toMomentsMeActivity(context,
									likeUCode, likeUname);
						}
					});
				}
			} else {
				holder.feedLikes.setVisibility(View.GONE);
			}
			if (!comments.isEmpty()) {
				CommentShow commentShow = new CommentShow(context, comments,
						holder.comment_container, false);
				commentShow.show(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The tapped comment's index is read from the view tag under tag_index and
						// used to pick from this entry's comment list. That comment's sender,
						// sender name and ID go to the activity together with the row position.
						int index = (Integer) v.getTag(R.string.tag_index);
						Bean comment = comments.get(index);
						context.replySomeBody(
								comment.getStr("_FROM"),
								comment.getStr("_FROM_NAME"),
								position, index,
								comment.getStr("ID"), v, view);
					}
				});
			} else {
				holder.comment_container.removeAllViews();
			}
			// The likes-and-comments block is hidden only when both lists are empty; one like with
			// no comments keeps it visible.
			if (comments.isEmpty() && likesList.isEmpty()) {
				holder.feedCommentsLayout.setVisibility(View.GONE);
			} else {
				holder.feedCommentsLayout.setVisibility(View.VISIBLE);
			}

			// The separator background appears only when both likes and comments exist, for
			// example two likes and one comment.
			if (!comments.isEmpty() && !likesList.isEmpty()) {
				holder.feedLikesBg.setVisibility(View.VISIBLE);

			} else {
				holder.feedLikesBg.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	private void initNormalMode(final ViewHolder holder, Bean feedBean,
			ViewGroup parent) {
		holder.normalMode.setVisibility(View.VISIBLE);
		final TextView contentView = holder.content;
		String feedImgStr = null;
		int sendState = feedBean.getInt("SEND_STATE");
		String userCode = feedBean.getStr("OWNER");
		String userName = feedBean.getStr("OWNER_NAME");
		// Entries still sending (2) or failed (3) show their local image paths; all other entries
		// use the uploaded IMAGES field.
		if (sendState == 3 || sendState == 2) {
			feedImgStr = feedBean.getStr("LOCAL_IMAGES");
		} else {
			feedImgStr = feedBean.getStr("IMAGES");
		}
		String text = feedBean.getStr("TEXT");
		// Non-empty text is formatted by MomentsUtils and registered for the copy-and-collect menu
		// with an author and text bean. Empty text clears the view, so a recycled row shows
		// nothing.
		if (!TextUtils.isEmpty(text)) {
			MomentsUtils.setText(context, contentView, text);
			Bean msgBean = new Bean();
			msgBean.set("author", userCode);
			msgBean.set("text", text);
			context.registerMenu(contentView, MomentsActivity.COPY_AND_COLLECT, text,
					msgBean);
		} else {
			contentView.setText("");
		}

		final int maxLine = context.getResources().getInteger(
				R.integer.moments_text_maxline);
		// The line count is only known after layout, so the check is posted.
		contentView.post(new Runnable() {

			@Override
			public void run() {
				// With a limit of 6 and text that lays out to 9 lines, the more label is shown;
				// with 6 or fewer lines it is hidden.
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

				// A null tag counts as 1, so the first tap expands. Tag 1 expands to the full line
				// count and stores 0; tag 0 collapses back to maxLine and stores 1. The label text
				// swaps on each tap.
				int flag = 1;
				if (v.getTag() == null) {
					flag = 1;
				} else {
					flag = (Integer) v.getTag();
				}

				if (flag == 1) {
					contentView.setMaxLines(contentView.getLineCount());
					v.setTag(Integer.valueOf(0));
					holder.more.setText("\u6536\u8d77");
				} else {
					contentView.setMaxLines(maxLine);
					v.setTag(Integer.valueOf(1));
					holder.more.setText("\u5168\u6587");
				}

			}
		});

		// 多张图片展示
		if (!TextUtils.isEmpty(feedImgStr)) {
			// The image field holds comma-separated entries, so "a,b,c" gives three images to
			// ImageShow, which fills the grid or the single view. An empty field hides both views.
			String[] images = feedImgStr.split(",");
			ImageShow imageShow = new ImageShow(context, images,
					holder.pic_multi, holder.pic_single, isFling, feedBean,
					ImageLoaderParam.getMomentsImageParam());
			imageShow.show();
		} else {
			holder.pic_multi.setVisibility(View.GONE);
			holder.pic_single.setVisibility(View.GONE);
		}

	}

	/**
	 * Builds a link card from the RICHTEXT bean: a title, an optional description and a preview
	 * image taken from its media field. Tapping the card opens the link through OpenUrlUtils,
	 * using a WebviewParam tagged with the MOMENTS app id and type.
	 */
	private void initLinkMode(ViewHolder holder, Bean feedBean) {
		holder.linkMode.setVisibility(View.VISIBLE);

		holder.linkShowName.setVisibility(View.VISIBLE);

		String userCode = feedBean.getStr("OWNER");
		String userName = feedBean.getStr("OWNER_NAME");
		final String link = feedBean.getStr("LINK");
		String dis = feedBean.getStr("TEXT");
		Bean richText = feedBean.getBean("RICHTEXT");
		String text = richText.getStr("title");

		// The title falls back to the rich text's text field. If that is also empty, the card
		// shows the link itself, so the title is blank only when LINK is blank too.
		if (TextUtils.isEmpty(text)) {
			text = richText.getStr("text");
		}
		String media = richText.getStr("media");

		final TextView linkDisView = holder.linkDis;
		final TextView linkTextView = holder.linkText;
		final ImageView linkImgView = holder.linkImg;
		final LinearLayout linkClickView = holder.linkClick;

		// TEXT is shown as a description only when it is present and differs from the link; a TEXT
		// identical to LINK is hidden.
		if (StringUtils.isNotEmpty(dis) && !dis.equals(link)) {
			linkDisView.setVisibility(View.VISIBLE);
			linkDisView.setText(dis);
		} else {
			linkDisView.setVisibility(View.GONE);
		}
		linkTextView.setText(StringUtils.isEmpty(text) ? link : text);
		// 加载图片
		if (!MomentsUtils.showMomentsLocalCache(linkImgView, media)) {
			// Same fling rule as the avatar: a cached preview is shown right away, and otherwise
			// the network load is skipped while the list is flinging.
			if (!isFling) {
				ImageLoaderUtils.displayImage(media, linkImgView,
						ImageUtils.getLinkOptions(),
						ImageLoaderParam.getMomentsImageParam());
			}
		}

		linkClickView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebviewParam param = new WebviewParam();
				param.appId = "MOMENTS";
				param.type = CommTypeUtils.MOMENTS;
				param.url = link;
				OpenUrlUtils.open(context, param);

			}
		});

		// The link card is registered for the collect-only menu, with the whole feed Bean as
		// payload and no text.
		context.registerMenu(linkClickView, MomentsActivity.COLLECT, null, feedBean);
	}

	/**
	 * Caches one row's child views so recycled rows skip repeated findViewById calls; there is one
	 * instance per inflated row, stored as that row's tag.
	 */
	public static class ViewHolder {
		public TextView uName;
		public TextView location;
		public TextView more;
		public LinearLayout linkClick;
		public TextView publish_time;
		public LinearLayout showMyCommentLayout;
		public ImageView headerImg;
		public TextView content;
		public TextView feed_del;
		public LinearLayout normalMode;
		public LinearLayout linkMode;
		public TextView linkShowName;
		public TextView linkDis;
		public TextView linkText;
		public ImageView linkImg;

		public View sendFeedAgain;
		public LinearLayout feedCommentsLayout;
		public View feedLikesBg;
		public FlowLayout feedLikes;
		public GridLayout pic_multi;
		public ImageView pic_single;
		public LinearLayout comment_container;
	}

}
