/*
 * Keeps a task's feed timeline in local tables in step with the server. Feed actions go through
 * TaskMomentsNetServices, and most success callbacks write the returned feeds, likes and comments
 * through the DAOs while handing a result to the caller's handler. The local reads attach
 * LIKE_USERS and COMMENTS lists to each feed from separate tables. Posting a feed may first upload
 * its local images in parallel and collect their server file IDs before sending, and a failed post
 * is marked on its local row with SEND_STATE 3.
 */
package com.melmeza.echat.icbc.services.jobTask;

import android.text.TextUtils;

import com.melmeza.echat.icbc.dao.FeedCommentDao;
import com.melmeza.echat.icbc.dao.FeedCoverDao;
import com.melmeza.echat.icbc.dao.FeedLikeDao;
import com.melmeza.echat.icbc.dao.TaskFeedDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.base.SqlBean;
import com.melmeza.echat.icbc.services.connection.HttpPostProgressHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;

import java.util.ArrayList;
import java.util.List;

public class TaskMomentsServices {

    private TaskFeedDao feedDao;
    private FeedLikeDao feedLikeDao;
    private FeedCommentDao feedCommentDao;
    private FeedCoverDao feedCoverDao;
    private String taskId;

    /**
     * Only feedDao is built with taskId; likes and comments are found by feed ID instead.
     */
    public TaskMomentsServices(String taskId) {
        this.taskId = taskId;
        feedDao = new TaskFeedDao(taskId);
        feedLikeDao = new FeedLikeDao();
        feedCommentDao = new FeedCommentDao();
        feedCoverDao = new FeedCoverDao();
    }


    /**
     * Asks the server for changes since lastModify and replays each one on the local tables. It
     * then answers with the first page of local feeds, not the raw changes.
     */
    public void getIncrements(Long lastModify, final int count, final ShortConnHandler shortConnHandler) {
        TaskMomentsNetServices.getTaskFeedsIncrements(lastModify, taskId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean out) {
                List<Bean> data = out.getDataList();

                for (Bean bean : data) {
                    // DATA_ID names the feed for a DELETE. The other actions use the record in
                    // DATA, and DELETE_COMMENT takes the ID inside it. Actions not listed below
                    // are skipped.
                    String id = bean.getStr("DATA_ID");

                    Bean b = bean.getBean("DATA");

                    // 添加动态
                    if ("ADD".equals(bean.getStr("ACTION"))) {
                        feedDao.save(b);

                        //删除
                    } else if ("DELETE".equals(bean.getStr("ACTION"))) {
                        feedDao.delete(id);

                        // 点赞
                    } else if ("LIKE".equals(bean.getStr("ACTION"))) {
                        feedLikeDao.save(b);

                        // 取消点赞
                    } else if ("UNLIKE".equals(bean.getStr("ACTION"))) {
                        feedLikeDao.deleteByBean(b);

                        // 添加评论
                    } else if ("ADD_COMMENT".equals(bean.getStr("ACTION"))) {
                        feedCommentDao.save(b);
                        // 删除评论
                    } else if ("DELETE_COMMENT".equals(bean.getStr("ACTION"))) {
                        feedCommentDao.delete(b.getStr("ID"));
                    }
                }

                if (data.size() > 0) {
                    // The last change's LAST_MODIFIED is stored as the resume point for the next
                    // increment request.
                    KeyValueMgr.saveValue(KeyValueMgr.MOMENTS_LASTMODIFIED, data.get(data.size() - 1).getStr("LAST_MODIFIED"));

                    // Re-reads the newest count feeds from the local table (10 if count is 0 or
                    // less), so the replayed changes show in the result. With no changes the
                    // handler gets an empty list.
                    data = getFeeds("", count);
                } else {
                    data = new ArrayList<Bean>();
                }


                shortConnHandler.onSuccess(new OutBean().setOk().setData(data));
            }

            @Override
            public void onError(OutBean out) {
                shortConnHandler.onError(out);
            }
        });
    }

    //网络获取
    public void getFeedById(String id, final ShortConnHandler shortConnHandler) {
        TaskMomentsNetServices.getTaskFeedById(id, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean out) {
                Bean targetBean = (Bean) out.getData();

                if (!targetBean.isEmpty()) {
                    // 保存到数据库
                    String feedId = targetBean.getStr("ID");

                    //保存点赞信息
                    List<Bean> thumbs = targetBean.getList("LIKE_USERS");
                    feedLikeDao.batchSave(thumbs);

                    //保存评论信息
                    List<Bean> comments = targetBean.getList("COMMENTS");
                    feedCommentDao.batchSave(comments);

                    feedDao.save(targetBean);
                }

                //返回处理
                shortConnHandler.onSuccess(new OutBean().setOk().setData(targetBean));

            }

            @Override
            public void onError(OutBean out) {
                shortConnHandler.onError(out);
            }
        });
    }

    //根据id获取
    public Bean getFeedById(String id) {
        Bean targetBean = feedDao.find(id);

        if (!targetBean.isEmpty()) {
            //重组点赞信息
            List<Bean> thumbs = feedLikeDao.findsByFeedId(id);
            targetBean.set("LIKE_USERS", thumbs);

            //重组评论信息
            List<Bean> comments = feedCommentDao.findsByFeedId(id);
            targetBean.set("COMMENTS", comments);
        }

        return targetBean;
    }

    //网络获取
    public void getFeeds(String id,final int count,final ShortConnHandler handler) {
        TaskMomentsNetServices.getTaskFeeds(id,count,taskId,new ShortConnHandler(){
            @Override
            public void onSuccess(OutBean out) {
                if(out.getData() instanceof Bean){
                    Bean data =  (Bean) out.getData();
                    boolean del = data.getBoolean("DELETE");
                    out.set("DELETE",del);
                    handler.onSuccess(out);
                }else  if(out.getData() instanceof List){
                    //获取到的待保存的动态的list
                    List<Bean> targets = out.getDataList();
                    for (Bean target : targets){
                        // 保存到数据库
                        // 获取动态的ID
                        String feedId = target.getStr("ID");

                        //保存点赞信息
                        List<Bean> thumbs = target.getList("LIKE_USERS");
                        feedLikeDao.batchSave(thumbs);

                        //保存评论信息
                        List<Bean> comments = target.getList("COMMENTS");
                        // A failed comment save is logged and skipped, so the remaining feeds and
                        // the batch save below still go through; like saves have no such guard.
                        try{
                            feedCommentDao.batchSave(comments);
                        }catch (Exception e){
                            EMLog.d("feedCommentDao.batchSave",""+e);
                        }
                    }

                    // The feeds themselves are saved in one batch after every like and comment
                    // list.
                    feedDao.batchSave(targets);

                    // 重组数据
                    List<Bean> targetList = TaskFeedDao.reformatList(targets);
                    //返回处理
                    handler.onSuccess(new OutBean().setOk().setData(targetList));
                }

            }

            @Override
            public void onError(OutBean out) {
                handler.onError(out);
            }
        });
    }

    //获取数据库动态的列表
    public List<Bean> getFeeds(String curId, int count) {

        SqlBean sqlBean = new SqlBean().desc("TIME_MILLIS").and("TASK_ID",taskId);

        if (curId != null && !TextUtils.isEmpty(curId)) {

            sqlBean.andLT("TIME_MILLIS", curId);
        }

        sqlBean.limit(count > 0 ? count : 10);

        List<Bean> targetsList = feedDao.finds(sqlBean);

        for (Bean target : targetsList) {
            String feedId = target.getStr("ID");
            // 重组点赞的列表
            List<Bean> thumbs = feedLikeDao.findsByFeedId(feedId);
            target.set("LIKE_USERS", thumbs);

            //重组评论的列表
            List<Bean> comments = feedCommentDao.findsByFeedId(feedId);
            target.set("COMMENTS", comments);

        }

        return targetsList;
    }

    //网络获取用户的动态列表
    public void getUserFeeds(String userCode, String curId, int count, ShortConnHandler shortConnHandler) {
        TaskMomentsNetServices.getUserFeeds(userCode, curId, count, shortConnHandler);
    }

    //删除网络的动态
    public void feedDelete(final String feedId, final ShortConnHandler shortConnHandler) {
        TaskMomentsNetServices.feedDelete(feedId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean out) {
                shortConnHandler.onSuccess(out);
                feedDao.delete(feedId);
                feedLikeDao.deleteByFeedId(feedId);
                feedCommentDao.deleteByFeedId(feedId);
            }

            @Override
            public void onError(OutBean out) {
                shortConnHandler.onError(out);
            }
        });
    }

    //删除网络的动态评论
    public void feedCommentDelete(final String id, final ShortConnHandler shortConnHandler) {
        TaskMomentsNetServices.feedCommentDelete(id, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean out) {
                shortConnHandler.onSuccess(out);
                feedCommentDao.delete(id);
            }

            @Override
            public void onError(OutBean out) {
                shortConnHandler.onError(out);
            }
        });
    }

    //点赞
    public void like(final String feedId, final ShortConnHandler shortConnHandler) {

        TaskMomentsNetServices.like(feedId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean out) {
                shortConnHandler.onSuccess(out);

                Bean like = new Bean();

                like.set("FEED_ID", feedId);
                like.set("USER_CODE", MomentsUtils.getUserCode());
                like.set("USER_NAME", MomentsUtils.getUserName());
                // This key matches the plain TIME_MILLIS column.
                like.set("TIME_MILLIS", DateUtils.getTimestampStr()); // 点赞时间戳

                feedLikeDao.save(like);


            }

            @Override
            public void onError(OutBean out) {
                shortConnHandler.onError(out);
            }
        });
    }

    // 取消赞
    public void unlike(final String feedId, final ShortConnHandler shortConnHandler) {
        TaskMomentsNetServices.unlike(feedId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean out) {
                shortConnHandler.onSuccess(out);

                SqlBean sqlBean = new SqlBean();

                sqlBean.and("FEED_ID", feedId);
                sqlBean.and("USER_CODE", MomentsUtils.getUserCode());

                feedLikeDao.delete(sqlBean);
            }

            @Override
            public void onError(OutBean out) {
                shortConnHandler.onError(out);
            }
        });

    }

    // 发表评论
    public void addComment(Bean bean, final ShortConnHandler shortConnHandler) {
        TaskMomentsNetServices.addComment(bean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean out) {
                shortConnHandler.onSuccess(out);

                feedCommentDao.save((Bean) out.getData());
            }

            @Override
            public void onError(OutBean out) {
                shortConnHandler.onError(out);
            }
        });
    }

    /**
     * Forwards the server reply as it is; nothing is stored.
     */
    public void linkPreview(final String link, final ShortConnHandler shortConnHandler) {
        TaskMomentsNetServices.linkPreview(link, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                shortConnHandler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                shortConnHandler.onError(outBean);
            }
        });
    }

    //发送动态
    public void sendFeed(final Bean paramBean, final ShortConnHandler shortConnHandler) {

        if (!TextUtils.isEmpty(paramBean.getStr("LOCAL_IMAGES"))) {
            doSendFeedImages(paramBean, shortConnHandler);
        } else {
            doSendFeed(paramBean, shortConnHandler);
        }

    }

    /**
     * Starts one upload per path at once. Each callback stores its result at that path's index in
     * imageBean (a file ID on success, an empty string on failure) and then calls
     * checkImagesAndSend, so whichever callback finishes last triggers the send.
     */
    private void doSendFeedImages(final Bean paramBean, final ShortConnHandler shortConnHandler) {
        String localImages = paramBean.getStr("LOCAL_IMAGES");
        final Bean imageBean = new Bean();

        final String[] files = localImages.split(",");

        for (int i = 0; i < files.length; i++) {
            // The scaled copy is uploaded, and on success it is copied to the image loader under
            // the new file's URL, so the image can show without downloading it again.
            final String file = ImageUtils.getScaledImage(files[i]);
            final int index = i;
            ShortConnection.uploadFile(file, null, new HttpPostProgressHandler() {
                @Override
                public void onProgress(long progress) {
                }

                @Override
                public void onSuccess(OutBean out) {
                    List<Bean> results = out.getDataList();
                    Bean b = results.get(0);
                    imageBean.set(index, b.getStr("FILE_ID"));
                    ImageUtils.copyFileToImageLoader(ImageUtils.getImageUrl(b.getStr("FILE_ID")), file, ImageLoaderParam.getTaskImageParam());

                    checkImagesAndSend(paramBean, shortConnHandler, imageBean, files);
                }

                @Override
                public void onError(OutBean out) {
                    imageBean.set(index, "");
                    checkImagesAndSend(paramBean, shortConnHandler, imageBean, files);
                }
            });
        }
    }

    /**
     * Does nothing until every upload has reported, which is when imageBean holds one entry per
     * path. Example: a.jpg, b.jpg, c.jpg with b failing gives 0=id0, 1="", 2=id2, which is joined
     * as "id0,id2," and trimmed to "id0,id2" for IMAGES, keeping index order.
     */
    private void checkImagesAndSend(final Bean paramBean, final ShortConnHandler shortConnHandler, final Bean imageBean, String[] files) {
        if (imageBean.size() == files.length) {

            String img = "";
            for (int j = 0; j < imageBean.size(); j++) {
                String fileId = imageBean.getStr(j);
                if (!TextUtils.isEmpty(fileId)) {
                    img += fileId + ",";
                }
            }

            // img is empty only when every upload failed. In that case the local feed row gets
            // SEND_STATE 3, as in doSendFeed's error path, and the handler gets an empty OutBean.
            if (!TextUtils.isEmpty(img) && img.lastIndexOf(",") == img.length() - 1) {
                img = img.substring(0, img.length() - 1);
                paramBean.set("IMAGES", img);
                doSendFeed(paramBean, shortConnHandler);
            } else {
                // 图片上传全失败
                String id = paramBean.getStr("ID");
                Bean thisFeed = feedDao.find(id);
                thisFeed.set("SEND_STATE", 3);
                feedDao.save(thisFeed);
                shortConnHandler.onError(new OutBean());
            }
        }
    }

    /**
     * ID is read before the local-only keys are stripped from the request. After success, the
     * local row under that ID is replaced by the server's copy from _DATA_; after failure, the row
     * is kept and marked with SEND_STATE 3.
     */
    private void doSendFeed(final Bean paramBean, final ShortConnHandler shortConnHandler) {

        final String id = paramBean.getStr("ID");
        // These keys are removed from paramBean itself, so they are not sent and the caller's bean
        // no longer has them.
        String[] keys = {"ID", "_PK_", "SEND_STATE", "LOCAL_IMAGES", "RICHTEXT"};
        for (String key : keys) {
            paramBean.remove(key);
        }

        TaskMomentsNetServices.sendFeed(paramBean, taskId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean out) {
                feedDao.delete(id);
                Bean data = out.getBean("_DATA_");
                data.remove("SEND_STATE");
                data.remove("LOCAL_IMAGES");
                feedDao.save(data);

                // The caller receives the stored bean in the shape that TaskFeedDao.reformatBean
                // gives it.
                shortConnHandler.onSuccess(new OutBean().setData(TaskFeedDao.reformatBean(data)));
            }

            @Override
            public void onError(OutBean out) {
                Bean bean = feedDao.find(id);
                bean.set("SEND_STATE", 3);
                feedDao.save(bean);
                shortConnHandler.onError(out);
            }
        });
    }

}
