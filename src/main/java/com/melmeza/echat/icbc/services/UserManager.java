/*
 * Fetches the signed-in user's own record from "SY_ORG_USER_INFO_SELF" and spreads its ORG_VARS
 * bean into session state. The bean is kept as JSON in KeyValueMgr, merged into the shared org
 * variables and copied field by field onto the login info. Only then is the caller's handler told
 * of success.
 */
package com.melmeza.echat.icbc.services;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.JsonUtils;

public class UserManager {
    public static void getUserInfo(ShortConnHandler handler) {
        ShortConnection.doAct("SY_ORG_USER_INFO_SELF", "getUserInfo", new Bean(),
                new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        // The ORG_VARS bean is read twice: once here to store as JSON, and again
                        // below to merge into memory.
                        KeyValueMgr.saveValue(KeyValueMgr.ORG_VARS, JsonUtils.toJson(outBean.getBean("ORG_VARS")));
                        Bean bean = outBean.getBean("ORG_VARS");
                        Bean org = EMSessionManager.getOrgVars();
                        // copyFrom writes into the bean returned by getOrgVars, so other readers
                        // of EMSessionManager see the new values.
                        org.copyFrom(bean);
                        // ORG_VARS keys are wrapped in @ signs, and login info stores them under
                        // the bare names. Setting UfFlag to 0 sits alongside these copies.
                        EMSessionManager.getLoginInfo().setName(bean.getStr("@USER_NAME@"));
                        EMSessionManager.getLoginInfo().setUfFlag(0);
                        EMSessionManager.getLoginInfo().set("DEPT_CODE", bean.getStr("@DEPT_CODE@"));
                        EMSessionManager.getLoginInfo().set("DEPT_NAME", bean.getStr("@DEPT_NAME@"));
                        EMSessionManager.getLoginInfo().set("USER_POST", bean.getStr("@USER_POST@"));
                        EMSessionManager.getLoginInfo().set("USER_MOBILE", bean.getStr("@USER_MOBILE@"));
                        EMSessionManager.getLoginInfo().set("OFFICE_PHONE", bean.getStr("@OFFICE_PHONE@"));
                        EMSessionManager.getLoginInfo().set("USER_SEX", bean.getStr("@USER_SEX@"));
                        EMSessionManager.getLoginInfo().set("ODEPT_CODE", bean.getStr("@ODEPT_CODE@"));
                        // The caller runs after every session field is set, so it can read them
                        // from EMSessionManager straight away.
                        handler.onSuccess(outBean);
                    }

                    // On error the caller's handler is notified.
                    @Override
                    public void onError(OutBean outBean) {
                        handler.onError(outBean);
                    }
                });

    }
}
