/*
 * Saves, pages and clears moments notification records in a local table through FeedMessageDao.
 * Queries are built with SqlBean and ordered by ID descending, so the newest record comes first.
 * Incoming event beans are flattened by formatBean into uppercase column fields before they are
 * saved. getMessageList pages backwards when the caller passes the last ID of the previous page as
 * lastId.
 */
package com.melmeza.echat.icbc.services.moments;

import android.content.Context;
import android.text.TextUtils;

import com.melmeza.echat.icbc.dao.FeedMessageDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;

import java.util.List;

public class FeedMessageServices {

    private Context context ;
    private FeedMessageDao feedMessageDao;

    public FeedMessageServices(Context context){
        this.context = context;
        feedMessageDao = new FeedMessageDao();
    }

    /**
     * 加载朋友圈消息记录
     * @param lastId
     * @param count
     */
    public List<Bean> getMessageList(String lastId,int count) {
        SqlBean sqlBean = new SqlBean();
        sqlBean.desc("ID");
        // A null or empty lastId loads the first page; otherwise only rows with ID below lastId
        // are read, which continues the list after the previous page.
        if(lastId!=null&& !TextUtils.isEmpty(lastId)){
            sqlBean.andLT("ID",lastId);
        }
        // Zero or negative counts fall back to 10: count 0 gives limit 10, while count 25 gives
        // limit 25.
        sqlBean.limit(count<=0? 10 : count);
        return feedMessageDao.finds(sqlBean);
    }

    /**
     * 获取消息最近的一条朋友圈消息
     */
    public Bean getTopOneMessage(  ) {
        SqlBean sqlBean = new SqlBean();
        sqlBean.desc("ID");
        sqlBean.limit(1);
        List<Bean> list = feedMessageDao.finds(sqlBean);
        // An empty table yields a new empty Bean rather than null, so callers can read fields
        // without a null check.
        return list.isEmpty() ? new Bean() : list.get(0);
    }

    /**
     * 保存朋友圈消息
     * @param messageBean
     */
    public Bean save (Bean messageBean ) {
        // The reformatted bean is stored and returned, not the raw event, so the caller gets back
        // the column-named record.
        Bean saveBean = formatBean(messageBean);
        feedMessageDao.save(saveBean);
        return saveBean;
    }

    /**
     * 清除朋友圈消息
     */
    public void clear(){
        feedMessageDao.clear();
    }

    /**
     * 删除朋友圈消息
     * @param id
     */
    public void delete(String id){
        feedMessageDao.delete(id);
    }

    /**
     * 将消息事件转换为待保存的消息记录
     * @param event
     */
    private Bean formatBean(Bean event){
        Bean saveBean = new Bean();

        // The event must carry nested "datas" and "from" beans; their fields are copied into flat
        // columns such as ACTION, FEED_ID and FROM_NAME.
        Bean dataBean = event.getBean("datas");
        long time = event.getLong("timeMillis");
        String id = event.getStr("id");
        Bean fromBean = event.getBean("from");
        String userCode = fromBean.getStr("id");
        String userName = fromBean.getStr("nickName");

        saveBean.set("TIME", time);
        saveBean.set("ID", id);
        saveBean.set("FROM_CODE", userCode);
        saveBean.set("FROM_NAME", userName);
        saveBean.set("ACTION", dataBean.getStr("action"));
        saveBean.set("FEED_ID", dataBean.getStr("dataId"));
        saveBean.set("FEED_IMAGE", dataBean.getStr("feed_image"));
        saveBean.set("FEED_TEXT", dataBean.getStr("feed_text"));
        saveBean.set("COMMENT_TEXT", dataBean.getStr("comment_content"));
        saveBean.set("COMMENT_ID", dataBean.getStr("comment_id"));

        return saveBean;

    }
}
