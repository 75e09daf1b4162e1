package com.melmeza.echat.icbc.services.base;

import java.util.List;

/**
 * 服务应答：_MSG_ 为 "OK,文字"、"WARN,文字" 或 "ERROR,文字"，_DATA_ 为结果（列表或单个对象）。
 */
public class OutBean extends HttpResBean {

    private static final long serialVersionUID = 1L;

    private static final String KEY_MSG = "_MSG_";
    private static final String KEY_DATA = "_DATA_";

    /**
     * The comma is part of the prefix, so "OKAY" does not count as OK. setOk() with no text stores
     * just "OK,".
     */
    private static final String MSG_OK = "OK,";
    private static final String MSG_WARN = "WARN,";
    private static final String MSG_ERROR = "ERROR,";

    public OutBean() {
        super();
    }

    public OutBean(Bean bean) {
        super(bean);
    }

    @Override
    public OutBean set(Object key, Object value) {
        super.set(key, value);
        return this;
    }

    public Object getData() {
        return get(KEY_DATA);
    }

    public OutBean setData(Object data) {
        set(KEY_DATA, data);
        return this;
    }

    public List<Bean> getDataList() {
        // The element type is not checked, so the elements may not be Beans.
        return getList(KEY_DATA);
    }

    public boolean isOk() {
        // A missing _MSG_ counts as neither OK nor error.
        return getStr(KEY_MSG).startsWith(MSG_OK);
    }

    public boolean isOkOrWarn() {
        String msg = getStr(KEY_MSG);
        return msg.startsWith(MSG_OK) || msg.startsWith(MSG_WARN);
    }

    public boolean isError() {
        return getStr(KEY_MSG).startsWith(MSG_ERROR);
    }

    public OutBean setOk() {
        set(KEY_MSG, MSG_OK);
        return this;
    }

    public OutBean setOk(String msg) {
        set(KEY_MSG, MSG_OK + (msg == null ? "" : msg));
        return this;
    }

    public OutBean setError() {
        set(KEY_MSG, MSG_ERROR);
        return this;
    }

    public OutBean setError(String msg) {
        set(KEY_MSG, MSG_ERROR + (msg == null ? "" : msg));
        return this;
    }

    /**
     * _MSG_ 中逗号后的文字，如 "ERROR,密码错误" 得到 "密码错误"；没有逗号时返回整个 _MSG_。
     */
    public String getRealErrorMsg() {
        String msg = getStr(KEY_MSG);
        int index = msg.indexOf(',');
        // The text is split at the first comma, so "ERROR,a,b" gives "a,b" and "OK," gives "".
        return index >= 0 ? msg.substring(index + 1) : msg;
    }
}
