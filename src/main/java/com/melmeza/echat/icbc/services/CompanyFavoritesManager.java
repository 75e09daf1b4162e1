/*
 * Adds and removes an organisation from the user's followed list on the server, then mirrors the
 * result into local DAO tables. Each request goes through ShortConnection with service
 * CC_ORG_ADDRESS_EXPAND, and the replies go back to the caller through its Handler or, in the
 * adapter variant, through the activity. The Handler overloads send start before the request, then
 * what 3 with an id/name bean on success or filed_end on failure. The adapter overload sends no
 * start message and posts its success work onto the activity's UI thread.
 */
package com.melmeza.echat.icbc.services;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.adapter.NewOrgAdadper;
import com.melmeza.echat.icbc.dao.OrgAddrDao;
import com.melmeza.echat.icbc.dao.OrgAddressAttentionOrgDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.utils.ToastUtils;

import java.util.List;

/**
 * 选中常驻组织
 *
 */
public class CompanyFavoritesManager {
    /**
     * Message code sent before a request starts; callers should also expect 3 for success and
     * filed_end (2) for failure.
     */
    public static final int start = 0;
    public static final int filed_end = 2;
    
    public static void addFavorites(final String id, final String name, final Handler handler) {
        handler.sendEmptyMessage(start);
        Bean param = new Bean();
        param.put("ORG_ID", id);
        param.put("ORG_NAME", name);
        ShortConnection.doAct("CC_ORG_ADDRESS_EXPAND", "saveAttentionOrg", param,
                new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                Log.i("outbean", outBean.toString());
                OrgAddressAttentionOrgDao orgAddressAttentionOrgDao = new OrgAddressAttentionOrgDao();
                List<Bean> list_fav = outBean.getDataList();
                // Each returned entry is copied field by field, so only these four values reach
                // the local table; an empty list saves nothing but still reports success.
                for (Bean fav : list_fav) {
                    Bean bean = new Bean();
                    bean.set("lastModifyTime", fav.getStr("lastModifyTime"));
                    bean.set("ID", fav.getStr("ID"));
                    bean.set("NAME", fav.getStr("NAME"));
                    bean.set("S_MTIME", fav.getStr("S_MTIME"));

                    orgAddressAttentionOrgDao.save(bean);
                }

                Message message = new Message();
                Bean bean = new Bean();
                bean.set("id",id);
                bean.set("name",name);
                message.obj = bean;
                // what 3 marks success, and obj carries the id and name passed in, not the server
                // reply.
                message.what = 3;
                handler.sendMessage(message);

            }

            @Override
            public void onError(OutBean outBean) {
                ToastUtils.shortMsg("操作失败");
                handler.sendEmptyMessage(filed_end);
            }
        });
    }

    public static void removeFavorites(final String id, final String name, final Handler handler) {
        handler.sendEmptyMessage(start);
        Bean param = new Bean();
        param.put("ORG_ID", id);
        ShortConnection.doAct("CC_ORG_ADDRESS_EXPAND", "deleteAttentionOrg", param,
                new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                OrgAddressAttentionOrgDao orgAddressAttentionOrgDao = new OrgAddressAttentionOrgDao();
                // Removes the id from both the followed-org table and the org address table before
                // notifying, so the handler sees the local state already updated.
                orgAddressAttentionOrgDao.delete(id);
                Message message = new Message();
                OrgAddrDao dao = new OrgAddrDao();
                dao.delData(id);
                Bean bean = new Bean();
                bean.set("id",id);
                bean.set("name",name);
                message.obj = bean;
                message.what = 3;
                handler.sendMessage(message);
            }

            @Override
            public void onError(OutBean outBean) {
                handler.sendEmptyMessage(filed_end);
                Log.i("error",outBean.getRealErrorMsg());
                ToastUtils.shortMsg("操作失败");

            }
        });
    }

    /**
     * The context must be a BaseActivity, because it is cast for runOnUiThread and for the
     * messages; any other Context throws ClassCastException when the reply arrives.
     */
    public static void removeFavorites(final Context context,final NewOrgAdadper adadper,final String id, final Bean bean, final Handler handler) {
        Bean param = new Bean();
        param.put("ORG_ID", id);
        ShortConnection.doAct("CC_ORG_ADDRESS_EXPAND", "deleteAttentionOrg", param,
                new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                ((BaseActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adadper.notifyDataSetChanged();
                        OrgAddressAttentionOrgDao orgAddressAttentionOrgDao = new OrgAddressAttentionOrgDao();
                        orgAddressAttentionOrgDao.delete(id);
                        OrgAddrDao dao = new OrgAddrDao();
                        dao.delData(id);
                        ((BaseActivity) context).showShortMsg("删除成功");

                        Message message = new Message();
                        // The caller's bean is passed back unchanged, and what is left at its
                        // default 0, the same value as start.
                        message.obj = bean;
                        handler.sendMessage(message);
                    }
                });

            }

            // On failure only a message is shown; the handler gets nothing, so callers waiting on
            // it are not told.
            @Override
            public void onError(OutBean outBean) {
                ((BaseActivity) context).showShortMsg("删除失败");
            }
        });
    }
    
}
