/*
 * Asks the "SY_COMM_INFO" service's "dict" action for entries of the SY_ORG_DEPT dictionary. The
 * request is narrowed to one parent's children when parentId is given. The raw OutBean goes back
 * through an Android Handler, and errors are only logged.
 */
package com.melmeza.echat.icbc.services;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.utils.StringUtils;

public class TreeManager {


    private static String Tag = "TreeManager";
    public static void getAddData(final Handler handler, String parentId){
        Bean bParam = new Bean();
        bParam.put("DICT_ID","SY_ORG_DEPT");
        // A null or empty parentId leaves PID out, so the request carries no parent filter.
        if(StringUtils.isNotEmpty(parentId)){
            bParam.put("PID", parentId);
        }
        ShortConnection.doAct("SY_COMM_INFO", "dict",bParam, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // The whole OutBean goes to the handler in obj; handler must not be null here, unlike
                // in TagManager.
                Message message = new Message();
                message.obj=outBean;
                handler.sendMessage(message);
            }

            @Override
            public void onError(OutBean outBean) {
                Log.i(Tag,outBean.getRealErrorMsg());

            }
        });


    }



}
