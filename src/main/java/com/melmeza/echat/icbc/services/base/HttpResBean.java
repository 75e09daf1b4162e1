package com.melmeza.echat.icbc.services.base;

/**
 * HTTP 请求结果：状态码、_MSG_ 响应头的内容、响应体和是否 200；这些只在本地使用，不作为 Bean 的键。
 * 大数据请求把结果文件的路径放在 "FILE_PATH" 键下。
 */
public class HttpResBean extends Bean {

    private static final long serialVersionUID = 1L;

    /**
     * These are plain fields, not map entries, so they are absent from the JSON and from copies
     * made through the Map constructor or copyOf.
     */
    private int statusCode;
    private String httpMsg;
    private String httpContent;
    /**
     * httpOk is set separately and is not derived from statusCode.
     */
    private boolean httpOk;

    public HttpResBean() {
        super();
    }

    /**
     * 复制另一个 Bean 的键值；对方也是 HttpResBean 时一并复制 HTTP 状态
     */
    public HttpResBean(Bean bean) {
        // Only an HttpResBean source carries HTTP state. A plain Bean leaves the defaults 0, null,
        // null and false.
        super(bean);
        if (bean instanceof HttpResBean) {
            HttpResBean res = (HttpResBean) bean;
            this.statusCode = res.statusCode;
            this.httpMsg = res.httpMsg;
            this.httpContent = res.httpContent;
            this.httpOk = res.httpOk;
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getHttpMsg() {
        return httpMsg;
    }

    public void setHttpMsg(String httpMsg) {
        this.httpMsg = httpMsg;
    }

    public String getHttpContent() {
        return httpContent;
    }

    public void setHttpContent(String httpContent) {
        this.httpContent = httpContent;
    }

    public boolean isHttpOk() {
        return httpOk;
    }

    public void setHttpOk(boolean httpOk) {
        this.httpOk = httpOk;
    }
}
