package com.melmeza.echat.icbc;

/**
 * 异步操作回调
 */
public abstract class EMCallBack {
    /**
     * 失败时由调用方放入服务器应答（OutBean），供 onError 中读取
     */
    public Object outBean;

    /**
     * 操作成功
     */
    public abstract void onSuccess();

    /**
     * 操作失败
     */
    public abstract void onError(int code, String message);

    /**
     * 进度，progress 为百分比
     */
    public abstract void onProgress(int progress, String status);

    /**
     * 操作超时，默认不做处理
     */
    public void onTimeout(String message) {
    }
}
