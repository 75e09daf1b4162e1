/*
 * Bridges the moments network calls in MomentsNetServices and the local feed, like, comment and
 * cover tables: most network methods take the server result, write it into the matching DAO, then
 * pass it on to the caller's handler. The local read methods rebuild feeds by attaching each
 * feed's LIKE_USERS and COMMENTS lists from their own tables. Sending a feed runs in two stages:
 * any local images are uploaded first, their file ids are joined into IMAGES, and only then is the
 * feed posted, with the local draft row replaced by the server copy on success. The four DAO
 * fields are shared by every callback.
 */
package com.melmeza.echat.icbc.services.moments;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.melmeza.echat.icbc.dao.FeedCommentDao;
import com.melmeza.echat.icbc.dao.FeedCoverDao;
import com.melmeza.echat.icbc.dao.FeedDao;
import com.melmeza.echat.icbc.dao.FeedLikeDao;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.base.SqlBean;
import com.melmeza.echat.icbc.services.connection.HttpPostProgressHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.dis.RedFlagEventMgr;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.ToastUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;

import java.util.ArrayList;
import java.util.List;

public class MomentsServices {

	/**
	 * Feed rows are keyed by ID; likes and comments live in separate tables looked up by feed id
	 * and are merged into the feed bean only on read.
	 */
	private FeedDao feedDao;
	private FeedLikeDao feedLikeDao;
	private FeedCommentDao feedCommentDao;
	private FeedCoverDao feedCoverDao;

	public MomentsServices(Context context) {
		feedDao = new FeedDao();
		feedLikeDao = new FeedLikeDao();
		feedCommentDao = new FeedCommentDao();
		feedCoverDao = new FeedCoverDao();
	}

	/**
	 * Applies the server's change log since lastTime to the local tables, then answers with the
	 * newest page read back from local storage rather than the raw changes.
	 */
	public void getIncrements(Long lastTime, final int count, final ShortConnHandler handler) {
		MomentsNetServices.getIncrements(lastTime, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				List<Bean> list = outBean.getDataList();
				// Entries are applied in list order, so an ADD followed by a DELETE for the same
				// feed leaves no row; an ACTION matching none of the six names is skipped.
				for (Bean bean : list) {
					String dataId = bean.getStr("DATA_ID");
					Bean dataBean = bean.getBean("DATA");
					if ("ADD".equals(bean.getStr("ACTION"))) {
						feedDao.save(dataBean);
					} else if ("DELETE".equals(bean.getStr("ACTION"))) {
						feedDao.delete(dataId);
					} else if ("LIKE".equals(bean.getStr("ACTION"))) {
						feedLikeDao.save(dataBean);
					} else if ("UNLIKE".equals(bean.getStr("ACTION"))) {
						feedLikeDao.deleteByBean(dataBean);
					} else if ("ADD_COMMENT".equals(bean.getStr("ACTION"))) {
						feedCommentDao.save(dataBean);
					} else if ("DELETE_COMMENT".equals(bean.getStr("ACTION"))) {
						feedCommentDao.delete(dataBean.getStr("ID"));
					}

				}
				List<Bean> reformatList;
				if (list.size() > 0) {
					// The last entry's LAST_MODIFIED is stored under MOMENTS_LASTMODIFIED, and the
					// red flag is cleared only when at least one change arrived.
					KeyValueMgr.saveValue(KeyValueMgr.MOMENTS_LASTMODIFIED, list.get(list.size() - 1).getStr("LAST_MODIFIED"));
					// An empty lastId puts no TIME_MILLIS bound on the local query, so this
					// returns the newest count feeds with their likes and comments attached.
					reformatList = getFeeds("", count);
					RedFlagEventMgr.instance().clearRedFlagAndUserCode(RedFlagEventMgr.MOMENTS_CODE);
				}else{
					// With no changes the handler still gets success, but with an empty list
					// instead of a local page.
					reformatList = new ArrayList();
				}
				handler.onSuccess(new OutBean().setOk().setData(reformatList));
				
			}

			@Override
			public void onError(OutBean outBean) {
				handler.onError(outBean);
			}
		});

	}

	/**
	 * Likes and comments are saved before the feed row itself; an empty bean skips all storage yet
	 * is still handed to the handler as success.
	 */
	public void getFeedById(final String id, final ShortConnHandler handler) {

		MomentsNetServices.getFeedById(id, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				Bean bean = (Bean) outBean.getData();
				if (!bean.isEmpty()) {
					String feedId = bean.getStr("ID");

					List<Bean> likeUsersList = bean.getList("LIKE_USERS");
					feedLikeDao.batchSave(likeUsersList);

					List<Bean> commentsList = bean.getList("COMMENTS");
					feedCommentDao.batchSave(commentsList);

					feedDao.save(bean);

				}
				handler.onSuccess(new OutBean().setOk().setData(bean));

			}

			@Override
			public void onError(OutBean outBean) {
				handler.onError(outBean);

			}
		});
	}

	/**
	 * 从本地取一条feed
	 */
	public Bean getFeedById(String id) {
		// An empty bean from find means no local row; it is returned as is, without LIKE_USERS or
		// COMMENTS keys.
		Bean bean = feedDao.find(id);
		if (!bean.isEmpty()) {
			List<Bean> likeUsersList = feedLikeDao.findsByFeedId(id);
			bean.set("LIKE_USERS", likeUsersList);

			List<Bean> commentsList = feedCommentDao.findsByFeedId(id);
			bean.set("COMMENTS", commentsList);
		}
		return bean;
	}

	/**
	 * 从网络取圈子的feeds
	 */
	public void getFeeds(final String lastId, final int count, final ShortConnHandler handler) {
		// The network page is stored locally and then reshaped by FeedDao.reformatList before the
		// handler sees it.
		MomentsNetServices.getFomartFeeds(lastId, count, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				List<Bean> feedsList = outBean.getDataList();
				// Only a first page (empty lastId) records the first feed's LAST_MODIFIED, so
				// loading older pages leaves that value unchanged.
				if (TextUtils.isEmpty(lastId) && feedsList.size() > 0) {
					MomentsUtils.setLastMoidfy(feedsList.get(0).getLong("LAST_MODIFIED"));
				}
				for (Bean feed : feedsList) {
					String feedId = feed.getStr("ID");

					List<Bean> likeUsersList = feed.getList("LIKE_USERS");
					feedLikeDao.batchSave(likeUsersList);

					List<Bean> commentsList = feed.getList("COMMENTS");
					// A failing comment save is logged and swallowed, so one bad comment list does
					// not stop the other feeds or the final batch save.
					try {
						feedCommentDao.batchSave(commentsList);
					} catch (Exception e) {
						EMLog.d("feedCommentDao.batchSave", "" + e);
					}

				}
				feedDao.batchSave(feedsList);
				handler.onSuccess(new OutBean().setOk().setData(FeedDao.reformatList(feedsList)));
			}

			@Override
			public void onError(OutBean outBean) {
				handler.onError(outBean);
			}
		});
	}

	/**
	 * 从本地取出圈子的feeds
	 */
	public List<Bean> getFeeds(String lastId, int count) {
		// The lastId argument is compared with TIME_MILLIS, so callers pass a time value, and
		// results come newest first below it.
		SqlBean sb = new SqlBean();
		sb.desc("TIME_MILLIS");
		if (lastId != null && !TextUtils.isEmpty(lastId))
			sb.andLT("TIME_MILLIS", lastId);
		// A count of zero or less falls back to 10; for example count 0 gives limit 10, count 25
		// gives limit 25.
		sb.limit(count <= 0 ? 10 : count);
		List<Bean> feedsList = feedDao.finds(sb);

		for (Bean feed : feedsList) {
			String feedId = feed.getStr("ID");

			List<Bean> likeUsersList = feedLikeDao.findsByFeedId(feedId);
			feed.set("LIKE_USERS", likeUsersList);

			List<Bean> commentsList = feedCommentDao.findsByFeedId(feedId);
			feed.set("COMMENTS", commentsList);
		}

		return feedsList;
	}

	/**
	 * 从网络取某个用户的feeds
	 */
	public void getUserFeeds(String userCode, String lastId, final int count, final ShortConnHandler handler) {
		// The caller's handler goes straight to the network layer, so user feeds are not written
		// to local storage.
		MomentsNetServices.getUserFeeds(userCode, lastId, count, handler);
	}

	/**
	 * 删除圈子的一条记录
	 */
	public void feedDelete(final String feedId, final ShortConnHandler handler) {
		MomentsNetServices.feedDelete(feedId, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				// The handler runs before the local feed, its likes and its comments are deleted,
				// so code inside onSuccess still finds the old rows.
				handler.onSuccess(outBean);
				feedDao.delete(feedId);
				feedLikeDao.deleteByFeedId(feedId);
				feedCommentDao.deleteByFeedId(feedId);
			}

			@Override
			public void onError(OutBean outBean) {
				handler.onError(outBean);
			}
		});
	}

	/**
	 * 删除圈子feed评论
	 */
	public void feedCommentDelete(final String id, final ShortConnHandler handler) {
		MomentsNetServices.feedCommentDelete(id, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				// As with feed deletion, the caller is notified before the local comment row is
				// removed.
				handler.onSuccess(outBean);
				feedCommentDao.delete(id);

			}

			@Override
			public void onError(OutBean outBean) {
				handler.onError(outBean);

			}
		});
	}

	/**
	 * 执行点赞
	 */
	public void like(final String feedId, final ShortConnHandler handler) {
		MomentsNetServices.like(feedId, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				handler.onSuccess(outBean);
				// Builds the local like row from the current user's code and name plus a fresh
				// timestamp instead of using server data.
				Bean bean = new Bean();
				bean.set("FEED_ID", feedId);
				bean.set("USER_CODE", MomentsUtils.getUserCode());
				bean.set("USER_NAME", MomentsUtils.getUserName());
				// This key matches the plain TIME_MILLIS column.
				bean.set("TIME_MILLIS", DateUtils.getTimestampStr());

				feedLikeDao.save(bean);

			}

			@Override
			public void onError(OutBean outBean) {
				handler.onError(outBean);
			}
		});
	}

	/**
	 * 执行取消点赞
	 */
	public void unlike(final String feedId, final ShortConnHandler handler) {
		MomentsNetServices.unlike(feedId, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				handler.onSuccess(outBean);
				// Removes only the current user's like on this feed, matching both FEED_ID and
				// USER_CODE.
				SqlBean sb = new SqlBean();
				sb.and("FEED_ID", feedId);
				sb.and("USER_CODE", MomentsUtils.getUserCode());

				feedLikeDao.delete(sb);
			}

			@Override
			public void onError(OutBean outBean) {
				handler.onError(outBean);
			}
		});
	}

	/**
	 * 添加评论
	 */
	public void addComment(Bean param, final ShortConnHandler handler) {
		MomentsNetServices.addComment(param, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				handler.onSuccess(outBean);

				// The server's reply data is taken to be the stored comment and saved after the
				// handler has run.
				Bean bean = (Bean) outBean.getData();

				feedCommentDao.save(bean);
			}

			@Override
			public void onError(OutBean outBean) {
				handler.onError(outBean);
			}
		});
	}

	/**
	 * 获取信息人圈主页信息
	 */
	public void getUserFeedsIndex(String userCode, final ShortConnHandler handler) {
		MomentsNetServices.getUserFeedsIndex(userCode, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				Bean bean = (Bean) outBean.getData();
				// When the response carries no data, neither callback of handler runs; an empty
				// bean is passed on without updating the cover table.
				if (bean != null) {
					if (!bean.isEmpty()) {
						feedCoverDao.save(bean);
					}
					handler.onSuccess(outBean);
				}
			}

			@Override
			public void onError(OutBean outBean) {
				handler.onError(outBean);
			}
		});
	}

	/**
	 * 获取我的群列表
	 * 
	 * @param handler
	 */
	public void getMyGroups(final ShortConnHandler handler) {
		MomentsNetServices.getMyGroups(new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				handler.onSuccess(outBean);
			}

			@Override
			public void onError(OutBean outBean) {
				handler.onError(outBean);
			}
		});
	}

	/**
	 * 删除我的群
	 * 
	 * @param code
	 * @param handler
	 */
	public static void deleteMyGroups(String code, final ShortConnHandler handler) {
		// Static because it touches no DAO; it only relays the network result.
		MomentsNetServices.deleteMyGroups(code, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				handler.onSuccess(outBean);
			}

			@Override
			public void onError(OutBean outBean) {
				handler.onError(outBean);
			}
		});
	}

	/**
	 * 本地获取信息人主页背景图图片地址
	 * 
	 * @param userCode
	 * @return
	 */
	public String getCoverFile(String userCode) {
		// Returns the stored IMAGE value for the user, or an empty string when there is no cover
		// row.
		Bean bean = feedCoverDao.findByUserCode(userCode);
		String cFile = "";
		if (!bean.isEmpty()) {
			cFile = bean.getStr("IMAGE");
		}
		return cFile;
	}

	/**
	 * 修改圈子背景图片
	 * 
	 * @param file
	 * @param handler
	 */
	public void changeCover(String file, final ShortConnHandler handler) {
		MomentsNetServices.changeCover(file, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				Bean bean = (Bean) outBean.getData();
				if (!bean.isEmpty()) {
					feedCoverDao.save(bean);
				}
				// Unlike the other methods, handler may be null here; the cover is saved either
				// way.
				if (handler != null) {
					handler.onSuccess(outBean);
				}
			}

			@Override
			public void onError(OutBean outBean) {
				if (handler != null) {
					handler.onError(outBean);
				}
			}
		});

	}

	/**
	 * 获取网页链接预览
	 * 
	 * @param url
	 * @param handler
	 */
	public void linkPreview(final String url, final ShortConnHandler handler) {

		MomentsNetServices.linkPreview(url, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				handler.onSuccess(outBean);
			}

			@Override
			public void onError(OutBean outBean) {
				handler.onError(outBean);
			}
		});
	}

	/**
	 * 发送一条圈子消息，根据待发消息，上传图片，把服务器上的图片地址添加到待发消息里面，最后执行消息发送
	 * 
	 * @param paramBean
	 * @param handler
	 */
	public void sendFeed(final Bean paramBean, final ShortConnHandler handler) {
		// LOCAL_IMAGES holds comma-separated local paths; when present, images must be uploaded
		// before the feed can be posted.
		String localImages = paramBean.getStr("LOCAL_IMAGES");
		if (!TextUtils.isEmpty(localImages)) {
			doSendFeedImages(paramBean, handler);
		} else {
			doSendFeed(paramBean, handler);
		}

	}
	
	/**
	 * 把链接url分享到圈子
	 * @param url
	 * @param context
	 */
	public void share(final String url, final Context context){
		// context must be an Activity, because the preview result and both toasts are moved to its
		// UI thread through a cast.
		MomentsNetServices.linkPreview(url, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				((Activity) context).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The preview bean becomes the feed body, with TEXT and LINK both set to
						// the shared url and OWNER set to the logged-in user's code.
						Bean bean = (Bean) outBean.getData();
						bean.set("TEXT", url);
						bean.set("LINK", url);
						bean.set("OWNER", EMSessionManager.getLoginInfo().getCode());
						MomentsServices momentsServices = new MomentsServices(context);
						momentsServices.sendFeed(bean, new ShortConnHandler() {
							
							@Override
							public void onSuccess(OutBean outBean) {								
								((Activity) context).runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										ToastUtils.shortMsg("分享成功");										
									}
								});
							}
							
							@Override
							public void onError(OutBean outBean) {
								((Activity) context).runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										ToastUtils.shortMsg("分享失败");										
									}
								});
							}							
						});
					}					
				});
			}			
			// A failed preview ends the share silently, with no toast.
			@Override
			public void onError(OutBean outBean) {
				
			}
		});		
	}

	/**
	 * 上传图片
	 * 
	 * @param paramBean
	 * @param handler
	 */
	private void doSendFeedImages(final Bean paramBean, final ShortConnHandler handler) {
		// Each path is scaled and uploaded separately, and the callbacks may finish in any order;
		// imageBean collects results keyed by the file's position so the final order follows the
		// original list.
		String localImages = paramBean.getStr("LOCAL_IMAGES");
		final Bean imageBean = new Bean();
		String[] files = localImages.split(",");
		for (int i = 0; i < files.length; i++) {
			String file = files[i];
			file = ImageUtils.getScaledImage(file);
			// Copied into final locals so the anonymous handler can capture the position and the
			// scaled path.
			final int index = i;
			final String newFile = file;
			ShortConnection.uploadFile(file, null, new HttpPostProgressHandler() {

				@Override
				public void onProgress(long percent) {

				}

				@Override
				public void onError(OutBean outBean) {
					// A failed upload still fills its slot with an empty string, so the slot count
					// can reach the file count and the send check can finish.
					imageBean.set(index, "");
					checkImagesAndSend(paramBean, handler, imageBean, files);
				}

				@Override
				public void onSuccess(OutBean outBean) {
					// The file id is read from the first entry of the upload reply.
					Bean dataBean = outBean.getDataList().get(0);
					imageBean.set(index, dataBean.getStr("FILE_ID"));
					// 从本地缓存中，复制文件，放到Imageloader的文件夹中
					ImageUtils.copyFileToImageLoader(ImageUtils.getImageUrl(dataBean.getStr("FILE_ID")), newFile,
							ImageLoaderParam.getMomentsImageParam());
					// Every upload callback calls the check, but only the one that fills the last
					// slot goes on to send.
					checkImagesAndSend(paramBean, handler, imageBean, files);

				}
			});

		}
	}

	/**
	 * 图片全部上传完之后，如果图片地址列表不为空，则发送消息，否则把本地对应的消息标记为发送失败
	 * 
	 * @param paramBean
	 * @param handler
	 * @param imageBean
	 * @param files
	 */
	private void checkImagesAndSend(Bean paramBean, ShortConnHandler handler, Bean imageBean, String[] files) {
		// Acts only once every slot is filled; for example with three files where the second
		// upload fails, slots hold a, empty, c and images becomes "a,c," then "a,c".
		if (imageBean.size() == files.length) {
			String images = "";
			for (int j = 0; j < imageBean.size(); j++) {
				String imageFileId = imageBean.getStr(j);
				if (!TextUtils.isEmpty(imageFileId)) {
					images += imageFileId + ",";
				}
			}
			// A non-empty result always ends with a comma here, so the trailing one is cut before
			// IMAGES is set.
			if (!TextUtils.isEmpty(images) && images.lastIndexOf(",") == images.length() - 1) {
				images = images.substring(0, images.length() - 1);
				paramBean.set("IMAGES", images);
				doSendFeed(paramBean, handler);
			} else {
				// When every upload failed, the local draft is marked with SEND_STATE 3 and the
				// handler gets an error with an empty OutBean.
				String id = paramBean.getStr("ID");
				Bean bean = feedDao.find(id);
				bean.set("SEND_STATE", 3);
				feedDao.save(bean);
				handler.onError(new OutBean());
			}
		}
	}

	/**
	 * 发送一条圈子消息
	 * 
	 * @param paramBean
	 * @param handler
	 */
	private void doSendFeed(final Bean paramBean, final ShortConnHandler handler) {
		// The local draft id is saved before the keys are stripped so the draft row can be found
		// again after the network call.
		final String id = paramBean.getStr("ID");
		paramBean.remove("ID");
		paramBean.remove("_PK_");

		paramBean.set("SEND_STATE", 3);
		// Local-only fields are removed from the request, SEND_STATE included, so the server only
		// sees feed content.
		String[] keys = new String[] { "ID", "_PK_", "SEND_STATE", "LOCAL_IMAGES", "RICHTEXT" };
		for (String key : keys) {
			paramBean.remove(key);
		}

		MomentsNetServices.sendFeed(paramBean, new ShortConnHandler() {

			@Override
			public void onSuccess(OutBean outBean) {
				// On success the local draft is deleted and the server's _DATA_ copy, under its
				// own id, is saved in its place without send-state fields.
				feedDao.delete(id);

				Bean bean = outBean.getBean("_DATA_");
				bean.remove("SEND_STATE");
				bean.remove("LOCAL_IMAGES");
				feedDao.save(bean);

				handler.onSuccess(new OutBean().setData(FeedDao.reformatBean(bean)));

			}

			@Override
			public void onError(OutBean outBean) {
				// On failure the draft row keeps its local id and gets SEND_STATE 3, the same
				// value used when every image upload fails.
				Bean bean = feedDao.find(id);
				bean.set("SEND_STATE", 3);
				feedDao.save(bean);
				handler.onError(outBean);
			}
		});
	}

}
