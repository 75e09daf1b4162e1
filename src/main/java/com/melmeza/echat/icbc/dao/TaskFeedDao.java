/*
 * Stores the feed entries of one task in task_feed. The task id is fixed at construction and
 * applied to every save and list query. Beans are converted on the way in by formatBean and on the
 * way out by reformatBean: TEXT lives in the _TEXT column, and the richtext and POSITION maps are
 * kept as JSON strings. Deleting a feed first clears its comments, likes and task messages by
 * FEED_ID. SEND_STATE and VISIBLE_RANGE hold the integer codes for a feed's send status and
 * visibility.
 */
package com.melmeza.echat.icbc.dao;

import android.text.TextUtils;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;
import com.melmeza.echat.icbc.utils.JsonUtils;

import java.util.List;

public class TaskFeedDao extends BaseDao {

    /**
     * Every save and list query of this instance is bound to this task. find by id does not filter
     * on it.
     */
    private String taskId;

    public TaskFeedDao(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public String getTableName() {
        return "task_feed";
    }

    @Override
    public int delete(String id) {
        // COMMENT删除
        FeedCommentDao feedCommentDao = new FeedCommentDao();
        feedCommentDao.delete(new SqlBean().and("FEED_ID",id));

        // LIKE删除
        FeedLikeDao feedLikeDao = new FeedLikeDao();
        feedLikeDao.delete(new SqlBean().and("FEED_ID",id));

        // FEED_MESSAGE删除
        TaskMsgDao taskMsgDao = new TaskMsgDao();
        taskMsgDao.delete(new SqlBean().and("FEED_ID",id));

        return super.delete(id);

    }

    @Override
    public void save(Bean saveBean) {

        // SERV_ID and TASK_ID are overwritten on each save, so this instance only writes feeds
        // under its own task.
        saveBean.set("SERV_ID", "CC_COMM_TASKS").set("TASK_ID",taskId);
        super.save(formatBean(saveBean));
    }

    @Override
    public List<Bean> finds(SqlBean queryBean) {

        // Adds the task filter to the caller's SqlBean, which means the passed object is changed.
        queryBean.and("TASK_ID",taskId);
        List<Bean> list = super.finds(queryBean);
        if (!list.isEmpty()){

            for (int i=0;i<list.size();i++){

                Bean bean = list.get(i);
                list.set(i,reformatBean(bean));

            }

            return  list;

        }else {
            return list;
        }

    }

    /**
     * Applies reformatBean to each element of a list read elsewhere, then returns that same list
     * changed in place.
     */
    public static  List<Bean> reformatList(List<Bean> list){
        if (!list.isEmpty()){

            for (int i=0;i<list.size();i++){

                Bean bean = list.get(i);
                list.set(i,reformatBean(bean));

            }

            return  list;


        }else {
            return list;
        }

    }


    @Override
    public Bean find(String id) {
        Bean bean = super.find(id);
        return  reformatBean(bean);
    }

    public  static Bean   formatBean(Bean bean){

        String[]  keys = new String[]{"TEXT"};
        for (String key:keys){

            // TEXT moves to _TEXT, so {TEXT: hi} becomes {_TEXT: hi}.
            bean.set("_"+key,bean.get(key));
            bean.remove(key);

        }

        // A non-empty richtext map is stored as JSON under RICHTEXT. Otherwise both spellings are
        // removed, so no empty value is written.
        Bean richText = bean.getBean("richtext");
        if (!richText.isEmpty()){
            bean.set("RICHTEXT", JsonUtils.mapsToJson(richText));
            bean.remove("richtext");
        }else {
            bean.remove("richtext");
            bean.remove("RICHTEXT");
        }

        // Any exception while reading POSITION as a Bean drops that column instead of failing the
        // save.
        try{
            Bean position = bean.getBean("POSITION");
            if (!position.isEmpty()){
                bean.set("POSITION", JsonUtils.mapsToJson(position));
            }else {
                bean.remove("POSITION");
            }
        }catch (Exception e){

            bean.remove("POSITION");
        }

        return bean;
    }

    /**
     * Reads the stored form back: _TEXT returns to TEXT and the JSON strings in RICHTEXT and
     * POSITION become Beans again. A feed as the server sends it (no _TEXT) keeps its TEXT.
     */
    public static Bean     reformatBean(Bean bean){

        String[] keys = new String[]{"TEXT"};
        for (String key:keys){
            // _TEXT is removed even when it is empty, so it never appears in the returned Bean.
            if (bean.isNotEmpty("_"+key))
                bean.set(key,bean.get("_"+key));
            bean.remove("_"+key);
        }

        String richText = bean.getStr("RICHTEXT");

        // Only non-empty strings are parsed back into Beans.
        if (!TextUtils.isEmpty(richText)){
            bean.set("RICHTEXT",JsonUtils.toBean(richText));
        }

        String position = bean.getStr("POSITION");

        if (!TextUtils.isEmpty(position)){
            bean.set("POSITION", JsonUtils.toBean(position));
        }

        return  bean;

    }


    public static class SEND_STATE{
        public final static int SUCCESS=1;//已发送
        public final static int SENDING=2;//发送中
        public final static int FAILURE=3;//发送失败
    }
    public static class VISIBLE_RANGE{
        public final static int PUBLIC=1;//公开
        public final static int PRIVATE=2;//私密
        public final static int GROUP=3;//群组
    }
}
