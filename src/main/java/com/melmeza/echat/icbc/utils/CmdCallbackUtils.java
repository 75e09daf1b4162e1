/*
 * Delivers a success or error result to a CmdCallback while shielding the caller: a null callback
 * is ignored, and any exception the callback throws is logged through EMLog and swallowed. The
 * String overloads wrap the value with OutBean.setOk or setError and pass the bean that call
 * returns.
 */
package com.melmeza.echat.icbc.utils;

import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;

public class CmdCallbackUtils {
    
    private static final String TAG = "CmdCallbackUtils";
    
    public static void success(CmdCallback cb, String value) {
        if (cb != null) {
            try {
                // The try block covers the callback's own code, so an exception thrown inside
                // onSuccess never reaches the caller.
                cb.onSuccess(new OutBean().setOk(value));
            } catch (Exception e) {
                EMLog.e(TAG, e.getMessage(), e);
            }
        }
    }
    
    public static void success(CmdCallback cb, OutBean outBean) {
        if (cb != null) {
            try {
                cb.onSuccess(outBean);
            } catch (Exception e) {
                EMLog.e(TAG, e.getMessage(), e);
            }
        }
    }
    
    public static void error(CmdCallback cb, String value) {
        if (cb != null) {
            try {
                cb.onError(new OutBean().setError(value));
            } catch (Exception e) {
                EMLog.e(TAG, e.getMessage(), e);
            }
        }
    }
    
    public static void error(CmdCallback cb, OutBean outBean) {
        if (cb != null) {
            try {
                cb.onError(outBean);
            } catch (Exception e) {
                EMLog.e(TAG, e.getMessage(), e);
            }
        }
    }

}
