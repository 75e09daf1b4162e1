package com.melmeza.echat.icbc.services.connection;

import com.melmeza.echat.icbc.services.base.OutBean;

/**
 * 短连接请求的回调，在请求线程上调用
 */
public interface ShortConnHandler {
    /**
     * 请求成功，outBean 为服务器应答
     */
    public void onSuccess(OutBean outBean);

    /**
     * 网络、HTTP 或业务错误，错误文字见 outBean.getRealErrorMsg()
     */
    public void onError(OutBean outBean);
}
