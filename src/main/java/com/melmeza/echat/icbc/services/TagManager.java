/*
 * Keeps a local copy of address tags in step with the server's "CC_ADDRESS_TAG" service, with
 * KeyValueMgr's TAG_LASTMODIFIED entry holding the server timestamp of the last sync. getlist
 * downloads the full list, writes it through AddressTagsDao and records the timestamp. getAddData
 * sends that stored timestamp as START_TIME and applies only the additions, updates and deletions
 * since then. After a write, both methods post a Message with what = 1 to the Handler if one was
 * given. Server errors are ignored.
 */
package com.melmeza.echat.icbc.services;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melmeza.echat.icbc.dao.AddressTagsDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;

import java.util.List;

public class TagManager {
    public static void getAddData(final Handler handler){
        Bean bParam = new Bean();
        bParam.put("SERV_ID","ADDRESS_TAGS");
        // START_TIME is the timestamp saved by the previous getlist or getAddData run.
        bParam.put("START_TIME",""+KeyValueMgr.getValue(KeyValueMgr.TAG_LASTMODIFIED));
        ShortConnection.doAct("CC_ADDRESS_TAG", "getTagsListIncrements",bParam, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                Bean _DATA_=outBean.getBean("_DATA_");
                long tag_last=_DATA_.getLong("LAST_MODIFIED");
                Log.e("==============tag_last",Long.toString(_DATA_.getLong("LAST_MODIFIED")));
                // The delta is applied only when the server's timestamp is newer than the stored
                // one. Long.parseLong needs the stored value to already be a number string.
                if(tag_last>Long.parseLong(KeyValueMgr.getValue(KeyValueMgr.TAG_LASTMODIFIED))){
                    AddressTagsDao tagsDao=new AddressTagsDao();
                    List<Bean> add=  _DATA_.getList("ADD");
                    // Added and updated tags both go through batchSave; only deletions use a
                    // separate DAO call.
                    tagsDao.batchSave(add);
                    List<Bean> update=  _DATA_.getList("UPDATE");
                    tagsDao.batchSave(update);
                    List<Bean> delete=_DATA_.getList("DELETE");
                    tagsDao.deleteListByBean(delete);
                    // The new timestamp is stored only after all three DAO writes, so the next
                    // request starts from this point.
                    KeyValueMgr.saveValue(KeyValueMgr.TAG_LASTMODIFIED, tag_last);
                    if (handler != null) {
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                }

            }

            @Override
            public void onError(OutBean outBean) {
            }
        });
    }


    public static void getlist(final Handler handler){
        Bean bParam = new Bean();
        bParam.put("SERV_ID","ADDRESS_TAGS");
        ShortConnection.doAct("CC_ADDRESS_TAG", "getTagsList",bParam, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                Bean _DATA_=outBean.getBean("_DATA_");
                List<Bean> tagList=  _DATA_.getList("TAG_LIST");
                long tag_last=_DATA_.getLong("LAST_MODIFIED");
                // An empty TAG_LIST saves nothing, keeps the old timestamp and sends no message.
                if(tagList.size()!=0){
                    AddressTagsDao tagsDao=new AddressTagsDao();
                    tagsDao.batchSave(tagList);
                    KeyValueMgr.saveValue(KeyValueMgr.TAG_LASTMODIFIED, tag_last);
                    if (handler != null) {
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                }
            }

            @Override
            public void onError(OutBean outBean) {
            }
        });
    }
}
