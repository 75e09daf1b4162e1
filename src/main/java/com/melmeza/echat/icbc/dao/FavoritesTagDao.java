/*
 * Looks up and deletes favorite tags by name or tag id, and cleans up tag links. deltag resolves a
 * favorite's ID to its CLIENT_ID through FavoritesDao, because relation rows store that value in
 * FAVORITES_ID. It then removes each of that favorite's relation rows. Finally delretag sweeps
 * every tag and deletes those that no relation row references any more, so deltag must run its
 * removals before the sweep.
 */
package com.melmeza.echat.icbc.dao;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;

import java.util.Iterator;
import java.util.List;

/**
 * 收藏夹标签数据类
 */
public class FavoritesTagDao extends BaseDao {
    private static final String TABLE_NAME = "favorites_tag";
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Matches on the NAME column and returns the first hit, or an empty Bean rather than null when
     * none is found.
     */
    public Bean findByName(String NAME) {
        //根据名称查询标签，没有则返回空Bean
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("NAME", NAME);
        if(super.finds(sqlBean).size()==0){
            return new Bean();
        }
        return super.finds(sqlBean).get(0);
    }

    public void delByName(String NAME) {
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("NAME", NAME);
        super.delete(sqlBean);
    }

    /**
     * Same lookup as findByName but keyed on the FAVORITES_TAG_ID column.
     */
    public Bean findByTAGID(String TAGID) {
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("FAVORITES_TAG_ID", TAGID);
        if(super.finds(sqlBean).size()==0){
            return new Bean();
        }
        return super.finds(sqlBean).get(0);
    }

    public static void deltag(String id){
        FavoritesDao favoritesDao = new FavoritesDao();
        FavoritesTagRelationDao favoritesTagRelationDao = new FavoritesTagRelationDao();
        // Relation rows are keyed by the favorite's CLIENT_ID, not by the ID passed in.
        String CLIENTID = favoritesDao.getCLIENT_ID(id);
        List<Bean> listBean = favoritesTagRelationDao.findByFAVORITES_ID(CLIENTID);
        //删除关联表中得FAVORITES_TAG_ID,FAVORITES_ID数据
        Iterator iterator = listBean.iterator();
        while(iterator.hasNext()){
            Bean bean =   (Bean)iterator.next();
            // Deletes on both columns so only this favorite's link to the tag goes, leaving other
            // favorites' links to the same tag intact.
            favoritesTagRelationDao.deleteByFAVORITES_TAG_ID(bean.getStr("FAVORITES_TAG_ID"),bean.getStr("FAVORITES_ID"));
        }
        delretag();
    }

    public static void delretag(){
        FavoritesTagDao favoritesTagDao = new FavoritesTagDao();
        FavoritesTagRelationDao favoritesTagRelationDao = new FavoritesTagRelationDao();
        // Passes no filter, so the whole tag table is scanned.
        List<Bean> listBean = favoritesTagDao.finds(null);
        //删除没有关联记录的标签
        Iterator iterator = listBean.iterator();
        while(iterator.hasNext()){
            Bean bean =   (Bean)iterator.next();
            if(favoritesTagRelationDao.findByFAVORITES_TAG_ID(bean.getStr("FAVORITES_TAG_ID")).size()==0){
                // Deletes by primary key using the FAVORITES_TAG_ID value.
                favoritesTagDao.delete(bean.getStr("FAVORITES_TAG_ID"));
            }
        }
    }
}
