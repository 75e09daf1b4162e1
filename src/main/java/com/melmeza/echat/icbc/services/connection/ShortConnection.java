/*
 * Sends the app's HTTP requests on background threads and reports each outcome through handler
 * callbacks. Service calls build a URL from the server base, a service id and an action, post
 * through HttpClientProvider and turn the JSON reply into an OutBean. Uploads write a hand-built
 * multipart body over HttpURLConnection with progress reports, and download streams a URL into a
 * file with percentage updates. Every public entry first checks the network through beforeConnect.
 * Failures found before a thread starts (no network, unreadable file) are reported on the caller's
 * thread; everything after that arrives on the worker thread the method spawns.
 */
package com.melmeza.echat.icbc.services.connection;

import android.text.TextUtils;
import android.util.Log;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.DemoHXSDKHelper;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.services.ServiceContext;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.HttpResBean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.EasyUtils;
import com.melmeza.echat.icbc.utils.FileUtils;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.NetUtils;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Holds only static members, so no instance is needed; each call gets its own thread and its own
 * connection objects.
 */
public class ShortConnection {
    /**
     * Action names that doAct puts between the service id and ".do"; e.g. save("X", ...) posts to
     * the server base plus "X.save.do".
     */
    public static final String ACT_COUNT = "count";
    public static final String ACT_FINDS = "finds";
    public static final String ACT_QUERY = "query";
    public static final String ACT_BYID = "byid";
    public static final String ACT_ADD = "add";
    public static final String ACT_SAVE = "save";
    public static final String ACT_BATCHSAVE = "batchSave";
    public static final String ACT_DELETE = "delete";
    private final static String LOG_TAG = "ShortConnection";
    /**
     * Multipart separator written before the file part and, followed by two hyphens, after it; the
     * same value is sent in the Content-Type header, and the uploaded bytes must not contain it.
     */
    private static String boundary = "******ruaho137626396008162";
    private static String lineEnd = "\r\n";
    private static String twoHyphens = "--";
    /**
     * Largest chunk in bytes handled per loop pass in both the upload loops and the download loop.
     */
    private static int MAX_SIZE = 1024;
    /**
     * Fixed byte count treated as already sent when upload progress starts, and added to the file
     * size to form the total; it is not the measured length of the part header, which varies with
     * the file name.
     */
    private static int HEADER_SIZE = 300;

    /**
     * Logs the time elapsed since startTime and passes out to onError; a null handler only skips
     * the callback.
     */
    private static void handlerError(ShortConnHandler handler, OutBean out, long startTime) {
        long endTime = System.currentTimeMillis();
        Log.d(LOG_TAG, "elapsed time：" + (endTime - startTime) + "ms");
        if (handler != null) {
            handler.onError(out);
        }
    }

    /**
     * Success counterpart of handlerError, logging at info level instead of debug.
     */
    private static void handlerSuccess(ShortConnHandler handler, OutBean out, long startTime) {
        long endTime = System.currentTimeMillis();
        Log.i(LOG_TAG, "elapsed time：" + (endTime - startTime) + "ms");
        if (handler != null) {
            handler.onSuccess(out);
        }
    }

    /**
     * Posts to the same servId.act.do URL as doAct, but through doBigDataPost, whose result
     * carries a local FILE_PATH instead of parsed JSON; the handler receives an OutBean holding
     * only that path.
     */
    public static void doBigDataAct(final String servId, final String act, final Map<Object, Object> params, final ShortConnHandler handler) {
        if (!beforeConnect(handler))
            return;
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                long readyTime = System.currentTimeMillis();
                long startTime = System.currentTimeMillis();
                HttpResBean res = null;
                try {
                    HttpClientProvider hc = new HttpClientProvider();
                    String url = ServiceContext.getHttpServer() + servId + "." + act + ".do";
                    hc.createHttpClient();
                    res = hc.doBigDataPost(url, params);
                    Log.i(LOG_TAG, "file_path:" + res.getStr("FILE_PATH") + ";" + (System.currentTimeMillis() - readyTime));
                    if (res.isHttpOk()) {
                        OutBean m;
                        try {
                            m = new OutBean();
                            // Only FILE_PATH is copied, so the success bean has no other fields
                            // from the response.
                            m.set("FILE_PATH",res.getStr("FILE_PATH"));
                        } catch (Exception e) {
                            OutBean out = new OutBean(res);
                            out.setError();
                            handlerError(handler, out, startTime);
                            return;
                        }

                        if (m.isError()) { // 业务错误
                            handlerError(handler, m, startTime);
                        } else { // 正确
                            handlerSuccess(handler, m, startTime);
                        }
                    } else { // 错误处理
                        // A 401 sends the user to the login screen with no message, and the error
                        // below is still reported to the handler.
                        if (res.getStatusCode() == 401) { // 过期跳转到登录
                            EChatApp.getInstance().gotoLoginActivity(null, true, null, null);
                        }
                        OutBean out = new OutBean(res);
                        // Here the raw response body becomes the error text, unlike doAct, which
                        // prefers the HTTP message or a status-code description.
                        out.setError(res.getHttpContent());
                        handlerError(handler, out, startTime);
                    }
                } catch (Exception e) {
                    EMLog.e(LOG_TAG, e.getMessage(), e);
                    OutBean out = new OutBean();
                    out.setError(e.getMessage());
                    handlerError(handler, out, startTime);
                } finally {
                    // Runs after the handler has returned, so the file at FILE_PATH is deleted as
                    // soon as the callback finishes; a handler must read the file synchronously
                    // and not keep the path for later. Nothing is deleted when res was never
                    // assigned or the status was not OK.
                    if(res != null && res.isHttpOk() && res.isNotEmpty("FILE_PATH")){
                        //处理完成后删除缓存文件
                        String filePath = res.getStr("FILE_PATH");
                        FileUtils.delFile(new File(filePath));
                    }
                }
            }
        });
        // The method returns at once; results arrive later on this thread.
        t.start();
    }


    /**
     * 通过host获取网页源码
     *
     * @param handler 回调
     */
    public static void getHtmlFromUrl(final String url, final Map<Object, Object> params, final ShortConnHandler handler) {
        if (!beforeConnect(handler))
            return;
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                long readyTime = System.currentTimeMillis();
                try {

                    HttpClientProvider hc = new HttpClientProvider();

                    hc.createHttpClient();
                    String html = hc.doGet(url, params);
                    Log.i(LOG_TAG, "CONTENT_LENGTH:" + html.length() + ";" + (System.currentTimeMillis() - readyTime));
                    if (handler != null) handler.onSuccess(new OutBean().setData(html));

                } catch (Exception e) {
                    EMLog.d("getHtmlFromUrl", e.toString());
                    // The exception text is only logged; the handler sees a fixed message that
                    // contains url.
                    if (handler != null) handler.onError(new OutBean().setError("获取网络资源：" + url + "失败"));
                }
            }
        });

        t.start();
    }

    /**
     * 短连接请求服务，通用
     *
     * @param handler
     */
    public static void doAct(final String servId, final String act, final Map<Object, Object> params, final ShortConnHandler handler) {
        if (!beforeConnect(handler))
            return;
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                long readyTime = System.currentTimeMillis();
                long startTime = System.currentTimeMillis();
                try {
                    HttpClientProvider hc = new HttpClientProvider();
                    // The URL is the server base + servId + "." + act + ".do"; for dict("X", ...)
                    // this becomes the base + "SY_COMM_INFO.dict.do".
                    String url = ServiceContext.getHttpServer() + servId + "." + act + ".do";
                    hc.createHttpClient();
                    HttpResBean res = hc.doPost(url, params, null);
                    String result = res.getHttpContent();
                    Log.i(LOG_TAG, "CONTENT_LENGTH:" + result.length() + ";" + (System.currentTimeMillis() - readyTime));
                    if (res.isHttpOk()) { //服务器业务正常执行
                        OutBean m;
                        try {
                            // A body that JsonUtils cannot parse throws here; the catch reports
                            // the raw response as an error and returns so that no second callback
                            // follows.
                            m = new OutBean(JsonUtils.toBean(result));
                        } catch (Exception e) {
                            OutBean out = new OutBean(res);
                            out.setError();
                            handlerError(handler, out, startTime);
                            return;
                        }

                        // An HTTP 200 can still end in onError when the parsed bean reports an
                        // error.
                        if (m.isError()) { // 业务错误
                            handlerError(handler, m, startTime);
                        } else { // 正确
                            handlerSuccess(handler, m, startTime);
                        }

                    } else { // 错误处理
                        OutBean out = new OutBean(res);
                        // Error text is chosen in order: the HTTP message, then the description
                        // for the status code, then the response body. E.g. a 503 with no message
                        // gets R.string.HTTP_UNAVAILABLE, while a 418 with no message falls
                        // through to the body.
                        String errMsg = res.getHttpMsg();
                        if(TextUtils.isEmpty(errMsg)){
                            errMsg = getErrorDescByHttpCode(res.getStatusCode());
                        }
                        if(!TextUtils.isEmpty(errMsg)){
                            out.setError(errMsg);
                        }else {
                            //此时错误消息为响应体
                            out.setError(res.getHttpContent());
                        }

                        // On 401 the message is passed to the login screen instead, and the
                        // handler gets a fresh OutBean(res) without that text, so no second prompt
                        // appears.
                        if (res.getStatusCode() == 401) { // 过期跳转到登录
                            EChatApp.getInstance().gotoLoginActivity(null, true, errMsg, null);
                            //直接跳转到登陆页面的，就不弹出错误提示了。
                            handlerError(handler, new OutBean(res), startTime);

                        } else {
                            handlerError(handler, out, startTime);
                        }
                    }

                } catch (Exception e) {
                    EMLog.e(LOG_TAG, e.getMessage(), e);
                    OutBean out = new OutBean();
                    out.setError(e.getMessage());
                    handlerError(handler, out, startTime);
                }


            }
        });

        t.start();
    }

    /**
     * Maps a few HTTP status codes to localized strings. Any other code, 200 included, returns the
     * empty string, which callers test with isEmpty before choosing another message.
     */
    public static String getErrorDescByHttpCode(int httpCode) {
        String strErrorDesc = "";
        switch (httpCode) {
            case 401:
                strErrorDesc = EChatApp.getInstance().getString(R.string.HTTP_UNAUTHORIZED);
                break;
            case 404:
                strErrorDesc = EChatApp.getInstance().getString(R.string.HTTP_NOT_FOUND);
                break;
            case 408:
                strErrorDesc = EChatApp.getInstance().getString(R.string.HTTP_CLIENT_TIMEOUT);
                break;
            case 500:
                strErrorDesc = EChatApp.getInstance().getString(R.string.HTTP_INTERNAL_ERROR);
                break;
            case 502:
                strErrorDesc = EChatApp.getInstance().getString(R.string.HTTP_BAD_GATEWAY);
                break;
            case 503:
                strErrorDesc = EChatApp.getInstance().getString(R.string.HTTP_UNAVAILABLE);
                break;
            case 504:
                strErrorDesc = EChatApp.getInstance().getString(R.string.HTTP_GATEWAY_TIMEOUT);
                break;
            default:
                break;
        }
        return strErrorDesc;
    }


    /**
     * Returns false and calls onError on the current thread when NetUtils reports no network;
     * callers return at once, so no thread is started. HttpPostProgressHandler instances are
     * passed here too, so that type is usable as a ShortConnHandler.
     */
    private static boolean beforeConnect(ShortConnHandler handler) {
        String alert = null;
        // alert stays null while the network is available, and TextUtils.isEmpty treats null as
        // empty, so the check passes.
        if (!NetUtils.hasNetwork(EChatApp.applicationContext))
            alert = EChatApp.getInstance().getString(R.string.network_exception);
        if (TextUtils.isEmpty(alert)) {
            return true;
        } else {
            if (handler != null) handler.onError(new OutBean().setError(alert));
            return false;
        }
    }

    /**
     * 上传文件
     *
     * @param path 路径
     */
    public static void uploadFile(String path, Map<Object, Object> params, HttpPostProgressHandler handler) {
        // Opens the file on the caller's thread and passes the stream, its bare name and its
        // length to upload, which closes the stream from then on. A missing or unreadable file is
        // reported through onError before any thread starts.
        if (!beforeConnect(handler))
            return;
        FileInputStream is = null;
        String filename = null;
        long size = 0;
        File f = new File(path);
        try {
            is = new FileInputStream(f);
            // Directories are dropped, e.g. "/sdcard/a/b.jpg" gives "b.jpg", which upload uses as
            // both field name and filename.
            filename = FilenameUtils.getName(path);
            size = f.length();
        } catch (Exception e) {
            EMLog.e(LOG_TAG, "URL error: " + e.getMessage(), e);
            if (handler != null) handler.onError(new OutBean().setError(e.getMessage()));
            return;
        }
        upload(is, filename, params, size, handler);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void batchUploadFile(Collection<Bean> fileBeanList, final ShortConnHandler handler) {
        if (!beforeConnect(handler))
            return;
        // One-element arrays let the anonymous callbacks update the counter and the flag, since
        // captured locals must be effectively final; hasHandle is tested and then set before each
        // handler call below.
        final boolean[] hasHandle = {false};
        // With an empty collection the loop never runs and no callback is made.
        final int totalNum = fileBeanList.size();
        final int[] completeNum = {0};
        EMLog.d("batchUploadFile", "文件总数：" + totalNum);
        for (final Bean fileBean : fileBeanList) {
            if (fileBean.isNotEmpty("SERV_FILE_ID")) { //此附件已经上传成功
                completeNum[0]++;
                EMLog.d("batchUploadFile", "上传成功：" + String.valueOf(fileBean));
                // When every bean was already uploaded, success is reported here, on the caller's
                // thread, without any network request.
                if (completeNum[0] == totalNum && !hasHandle[0])//最后一个
                {
                    hasHandle[0] = true;
                    if (handler != null) {
                        EMLog.d("batchUploadFile", "全部上传成功1，回调");
                        handler.onSuccess(new OutBean());
                    }
                }
                continue;
            }
            String filePath = fileBean.getStr("FILE_PATH");
            // Each upload runs on its own thread, so the callbacks below can arrive in any order.
            ShortConnection.uploadFile(filePath, null, new HttpPostProgressHandler() {
                @Override
                public void onProgress(long percent) {

                }

                @Override
                public void onSuccess(OutBean m) {
                    EMLog.d("batchUploadFile", "上传成功：" + String.valueOf(fileBean));
                    completeNum[0]++;
                    // Only the first returned entry's FILE_ID is stored; an empty list leaves
                    // SERV_FILE_ID unset while still counting the file as complete.
                    List<Bean> beans = m.getDataList();
                    if (beans.size() > 0) { //取第一条返回的文件信息
                        Bean bean = beans.get(0);
                        String servFileId = bean.getStr("FILE_ID");
                        fileBean.set("SERV_FILE_ID", servFileId);
                    }
                    // E.g. with three files where one fails first, onError fires on that failure
                    // and hasHandle then blocks the success check even after completeNum reaches
                    // 3.
                    if (completeNum[0] == totalNum && !hasHandle[0])//最后一个
                    {
                        hasHandle[0] = true;
                        if (handler != null) {
                            EMLog.d("batchUploadFile", "全部上传成功2，回调");
                            handler.onSuccess(new OutBean());
                        }
                    }
                }

                @Override
                public void onError(OutBean m) {
                    EMLog.d("batchUploadFile", "上传失败：" + String.valueOf(fileBean));
                    // Failures also advance completeNum, but the success check is not repeated
                    // here, so after an error only the first onError reaches the handler.
                    completeNum[0]++;
                    String realErrMsg = m.getRealErrorMsg();
                    if (TextUtils.isEmpty(realErrMsg))
                        realErrMsg = EChatApp.getInstance().getString(R.string.mail_upload_fail);
                    // The message stays on the bean so the caller can show which file failed and
                    // why; when the reply has no message, the localized upload-failure text is
                    // used.
                    fileBean.set("UPLOAD_ERROR_MSG", realErrMsg);
                    if (!hasHandle[0]) {
                        hasHandle[0] = true;
                        if (handler != null) {
                            EMLog.d("batchUploadFile", "上传失败，回调");
                            handler.onError(m);
                        }
                    }
                }
            });
        }

    }

    /**
     * 上传文件至其它系统
     *
     * @param url     地址
     * @param path    路径
     * @param params  参数
     * @param cookies cookies
     * @param handler 网络通知响应
     */
    public static void uploadToOtherSys(String url, String path, Map<Object, Object> params, String cookies, HttpPostProgressHandler handler) {
        // Opens the file as uploadFile does, but hands the stream to the external-URL variant
        // together with the cookie string.
        if (!beforeConnect(handler))
            return;
        FileInputStream is = null;
        String filename = null;
        long size = 0;
        File f = new File(path);
        try {
            is = new FileInputStream(f);
            filename = FilenameUtils.getName(path);
            size = f.length();
        } catch (Exception e) {
            EMLog.e(LOG_TAG, "URL error: " + e.getMessage(), e);
            if (handler != null) handler.onError(new OutBean().setError(e.getMessage()));
            return;
        }
        uploadToOtherSys(url, is, filename, params, size, cookies, handler);
    }

    /**
     * 开启上传文件子线程
     *
     * @param is      输入流
     * @param fName   文件名称
     * @param params  绑定参数
     * @param size    文件大小
     * @param handler 网络通知响应
     */
    public static void upload(final InputStream is, final String fName, final Map<Object, Object> params, final long size,
                              final HttpPostProgressHandler handler) {
        // The network check is repeated because upload can also be called directly with a stream.
        if (!beforeConnect(handler))
            return;
        // Streams is as a single multipart part to the server base + "file/" (plus query
        // parameters built from params). When handler is non-null it ends with exactly one onError
        // or onSuccess.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                OutBean out = null;
                HttpURLConnection conn = null;
                DataOutputStream os = null;
                InputStream responseStream = null;
                try {
                    String urlStr = ServiceContext.getHttpServer() + "file/";
                    urlStr = HttpClientProvider.createUrl(urlStr, params, false);

                    EMLog.d(LOG_TAG, "Starting Http File Sending to URL. " + urlStr);
                    URL url = new URL(urlStr);
                    conn = (HttpURLConnection) url.openConnection();
                    // SSL
                    if (conn instanceof HttpsURLConnection) {
                        SSLContext sslContext = EasyUtils.getSSLContext();
                        if (sslContext != null) {
                            ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
                        }
                    }
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    // Unlike uploadToOtherSys, this request carries the device id and, when it is
                    // non-empty, the token header.
                    conn.setRequestProperty("X-DEVICE-NAME", ServiceContext.getUUID());
                    String token = DemoHXSDKHelper.getInstance().getToken();
                    if (StringUtils.isNotEmpty(token)) {
                        conn.setRequestProperty("X-XSRF-TOKEN", token);
                    }
                    conn.setRequestMethod("POST");

                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Content-Type", "multipart/form-data;charset=utf-8;" + "boundary=" + boundary);

                    // getOutputStream connects, so every request property has to be set above this
                    // line.
                    os = new DataOutputStream(conn.getOutputStream());
                    // Part layout: "--" + boundary, CRLF, the Content-Disposition line with fName
                    // as both field name and filename, an empty line, then the raw file bytes.
                    os.writeBytes(twoHyphens + boundary + lineEnd);
                    // The header is encoded with getBytes() rather than writeBytes, because
                    // writeBytes keeps only the low eight bits of each char and would mangle
                    // non-ASCII file names.
                    os.write(("Content-Disposition: form-data;charset=utf-8;" + "name=\"" + fName + "\";" + "filename=\"" + fName
                            + "\"" + lineEnd).getBytes());
                    os.writeBytes(lineEnd);

                    // E.g. for a 700-byte file tSize is 1000 and the first report is 300*100/1000
                    // = 30 percent; after all 700 bytes are written, progress is 1000, which is
                    // 100 percent.
                    long tSize = size + HEADER_SIZE;

                    int progress = HEADER_SIZE;
                    createProgress(tSize, progress, handler);
                    // 文件第一次读缓存大小
                    int bytesAvailable = is.available();
                    // 文件缓存大小
                    int bufferSize = Math.min(bytesAvailable, MAX_SIZE);
                    int bytesRead;

                    byte[] buffer = new byte[bufferSize];

                    // read file and write it into form...
                    bytesRead = is.read(buffer, 0, bufferSize);

                    // The loop ends once a read returns 0 or -1.
                    while (bytesRead > 0) {
                        os.write(buffer, 0, bytesRead);
                        progress += bytesRead;
                        createProgress(tSize, progress, handler);
                        bytesAvailable = is.available();
                        bufferSize = Math.min(bytesAvailable, MAX_SIZE);
                        bytesRead = is.read(buffer, 0, bufferSize);
                    }
                    // send multipart form data necesssary after file data...
                    os.writeBytes(lineEnd);
                    os.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    is.close();
                    os.flush();
                    os.close();
                    // getResponseCode waits for the server's reply after the body has been flushed
                    // and closed.
                    EMLog.d(LOG_TAG, "File Sent, Response: " + String.valueOf(conn.getResponseCode()));

                    // For status codes of 400 and above HttpURLConnection.getInputStream throws
                    // IOException, so those replies reach the IOException handler with the "URL
                    // error: IO error:" prefix.
                    responseStream = conn.getInputStream();

                    out = respToBean(conn.getResponseCode(), responseStream);

                } catch (MalformedURLException e) {
                    EMLog.e(LOG_TAG, "URL error: " + e.getMessage(), e);
                    out = new OutBean();
                    out.setError("URL error: " + e.getMessage());
                } catch (IOException e) {
                    EMLog.e(LOG_TAG, "IO error: " + e.getMessage(), e);
                    out = new OutBean();
                    out.setError("URL error: IO error: " + e.getMessage());
                } catch (RuntimeException e) {
                    EMLog.e(LOG_TAG, "Runtime error: " + e.getMessage(), e);
                    out = new OutBean();
                    out.setError("Runtime error: " + e.getMessage());
                } catch (Exception e) {
                    EMLog.e(LOG_TAG, e.getMessage(), e);
                    out = new OutBean();
                    out.setError(e.getMessage());
                } finally {
                    IOUtils.closeQuietly(is);
                    IOUtils.closeQuietly(os);
                    IOUtils.closeQuietly(responseStream);
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception e) {
                        }
                    }
                }

                // out is non-null here, because either the try assigns it from respToBean or one
                // of the catches does.
                if (handler != null) {
                    if (out.isError())
                        handler.onError(out);
                    else
                        handler.onSuccess(out);
                }

            }
        });
        t.start();
    }

    /**
     * 开启上传文件到其它系统的子线程
     *
     * @param urlStr  目标系统地址字符串
     * @param is      输入流
     * @param fName   文件名称
     * @param params  绑定参数
     * @param size    文件大小
     * @param cookies cookies
     * @param handler 网络通知响应
     */
    public static void uploadToOtherSys(final String urlStr, final InputStream is, final String fName, final Map<Object, Object> params,
                                        final long size, final String cookies, final HttpPostProgressHandler handler) {
        if (!beforeConnect(handler))
            return;
        // Same multipart upload as upload, but to a URL the caller supplies, with an optional
        // Cookie header, no device or token headers, and no charset in the Content-Type.
        Thread t = new Thread(new Runnable() {
            public void run() {
                OutBean out = null;
                HttpURLConnection conn = null;
                DataOutputStream os = null;
                InputStream responseStream = null;
                try {
                    String h_url = urlStr;
                    h_url = HttpClientProvider.createUrl(h_url, params, false);

                    EMLog.d(LOG_TAG, "Starting Http File Sending to URL. " + h_url);
                    URL url = new URL(h_url);
                    conn = (HttpURLConnection) url.openConnection();
                    // SSL
                    if (conn instanceof HttpsURLConnection) {
                        SSLContext sslContext = EasyUtils.getSSLContext();
                        if (sslContext != null) {
                            ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
                        }
                    }
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");

                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
                    if (StringUtils.isNotEmpty(cookies)) {
                        conn.setRequestProperty("Cookie", cookies);
                    }
                    os = new DataOutputStream(conn.getOutputStream());
                    os.writeBytes(twoHyphens + boundary + lineEnd);
                    // Same part header as upload, with a space after "form-data;" and no charset
                    // attribute.
                    os.writeBytes("Content-Disposition: form-data; " + "name=\"" + fName + "\";" + "filename=\"" + fName + "\"" + lineEnd);
                    os.writeBytes(lineEnd);

                    long tSize = size + HEADER_SIZE;

                    // 上传进度初始化
                    int progress = HEADER_SIZE;
                    createProgress(tSize, progress, handler);
                    // 文件第一次读缓存大小
                    int bytesAvailable = is.available();
                    // 文件缓存大小
                    int bufferSize = Math.min(bytesAvailable, MAX_SIZE);
                    int bytesRead; // source file 读取字节数

                    byte[] buffer = new byte[bufferSize];

                    // read file and write it into form...
                    bytesRead = is.read(buffer, 0, bufferSize);

                    while (bytesRead > 0) {
                        os.write(buffer, 0, bytesRead);
                        progress += bytesRead;
                        createProgress(tSize, progress, handler);
                        bytesAvailable = is.available();
                        bufferSize = Math.min(bytesAvailable, MAX_SIZE);
                        bytesRead = is.read(buffer, 0, bufferSize);
                    }
                    // send multipart form data necesssary after file data...
                    os.writeBytes(lineEnd);
                    os.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    is.close();
                    os.flush();
                    os.close();
                    EMLog.d(LOG_TAG, "File Sent, Response: " + String.valueOf(conn.getResponseCode()));

                    responseStream = conn.getInputStream();

                    out = respToBean(conn.getResponseCode(), responseStream);

                } catch (MalformedURLException e) {
                    EMLog.e(LOG_TAG, "URL error: " + e.getMessage(), e);
                    out = new OutBean();
                    out.setError("URL error: " + e.getMessage());
                } catch (IOException e) {
                    EMLog.e(LOG_TAG, "IO error: " + e.getMessage(), e);
                    out = new OutBean();
                    out.setError("URL error: IO error: " + e.getMessage());
                } catch (RuntimeException e) {
                    EMLog.e(LOG_TAG, "Runtime error: " + e.getMessage(), e);
                    out = new OutBean();
                    out.setError("Runtime error: " + e.getMessage());
                } finally {
                    IOUtils.closeQuietly(is);
                    IOUtils.closeQuietly(os);
                    IOUtils.closeQuietly(responseStream);
                    // conn stays null if createUrl or new URL throws; disconnect then throws
                    // NullPointerException, which the empty catch absorbs.
                    try {
                        conn.disconnect();
                    } catch (Exception e) {
                    }
                }

                if (handler != null) {
                    if (out.isError())
                        handler.onError(out);
                    else
                        handler.onSuccess(out);
                }

            }
        });
        t.start();
    }


    /**
     * Downloads strUrl into file on a worker thread and reports percent progress, then calls
     * onSuccess with setOk, or onError with a localized or exception message.
     */
    public static void download(final String strUrl, final File file, final HttpPostProgressHandler progressHandler) {

        if (!beforeConnect(progressHandler))
            return;
        // The anonymous Runnable holds the download state: size is the expected byte count (-1
        // until known), downloaded counts the bytes written, and status is DOWNLOADING or
        // COMPLETE.
        Thread t = new Thread(new Runnable() {
            /* 下载中 */
            public static final int DOWNLOADING = 0;
            /* 下载完成 */
            public static final int COMPLETE = 2;
            /* 文件大小 */
            private int size = -1;
            /* 已经下载的大小 */
            private int downloaded = 0;
            /* 下载的状态 */
            private int status;

            @Override
            public void run() {
                // State is reset at the start so the percentages count from zero.
                status = DOWNLOADING;
                size = -1;
                downloaded = 0;

                download();
            }

            private void download() {
                InputStream is = null;
                OutputStream out = null;
                HttpURLConnection conn = null;

                try {
                    // Open connection to URL.
                    URL url = new URL(strUrl);
                    conn = (HttpURLConnection) url.openConnection();

                    // SSL
                    if (conn instanceof HttpsURLConnection) {
                        SSLContext sslContext = EasyUtils.getSSLContext();
                        if (sslContext != null) {
                            ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
                        }
                    }

                    // downloaded is 0 here, so the Range header asks for the whole resource from
                    // its first byte.
                    conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
                    conn.connect();
                    // Any 2xx passes, 206 for the range request included. E.g. a 404 maps to
                    // HTTP_NOT_FOUND, while a 403 has no entry and falls back to the generic
                    // connect-failure text.
                    if (conn.getResponseCode() / 100 != 2) {
                        String s = getErrorDescByHttpCode(conn.getResponseCode());
                        if (!TextUtils.isEmpty(s)) {
                            error(s);
                        } else {
                            error(EChatApp.getInstance().getString(R.string.connect_failuer_toast));
                        }
                        return;
                    }
                    /* Set the size for this download if it hasn't been already set. */
                    int contentLength = conn.getContentLength();

                    // Check for valid content length.
                    if (contentLength < 1) {
                        // A missing length (-1) or 0 becomes Integer.MAX_VALUE, so the loop runs
                        // until the stream ends and percentages stay near 0 until the COMPLETE
                        // report forces 100.
                        contentLength = Integer.MAX_VALUE;
                    }
                    // The file is opened, and truncated, only after a 2xx reply, so an error reply
                    // leaves an existing file untouched.
                    out = new FileOutputStream(file);

                    // size was reset to -1 in run, so the first progress report comes here before
                    // any data, at 0 percent.
                    if (size == -1) {
                        size = contentLength;
                        progressChanged();
                    }
                    /* Open the response stream. */
                    is = conn.getInputStream();
                    // The buffer length is the smaller of MAX_SIZE and the bytes still expected,
                    // so no more than size bytes are written; e.g. size 2500 reads up to 1024,
                    // 1024, then 452.
                    while (status == DOWNLOADING && downloaded < size) {
                        byte buffer[];
                        if (size - downloaded > MAX_SIZE) {
                            buffer = new byte[MAX_SIZE];
                        } else {
                            buffer = new byte[size - downloaded];
                        }

                        int read = is.read(buffer);
                        // -1 ends the loop early; the download is still marked complete and
                        // onSuccess is called even when fewer than size bytes arrived.
                        if (read == -1) {
                            break;
                        }
                        out.write(buffer, 0, read);
                        downloaded += read;
                        progressChanged();
                    }
                    if (status == DOWNLOADING) {
                        // Switching to COMPLETE makes progressChanged set downloaded to size and
                        // report 100.
                        status = COMPLETE;
                        progressChanged();
                    }
                    success();

                } catch (Exception e) {
                    // Exceptions from the connection, the stream or the file report their message
                    // through onError; the file may already hold a partial copy.
                    EMLog.e(LOG_TAG, e.getMessage(), e);
                    error(e.getMessage());
                } finally {
                    // Close file.
                    IOUtils.closeQuietly(is);
                    IOUtils.closeQuietly(out);
                }
            }

            // Notify download errors and message to download dialog
            private void error(String errMsg) {
                if (progressHandler != null) progressHandler.onError(new OutBean().setError(errMsg));
            }

            private void progressChanged() {
                if (status == COMPLETE) {
                    downloaded = size;
                }
                if (progressHandler != null && size > 0) {
                    // Percentage is downloaded / size * 100, rounded; e.g. 1024 of 2048 bytes
                    // gives 50. Nothing is reported while size is not positive.
                    Double pec = downloaded / (size * 1.0) * 100;
                    progressHandler.onProgress(Math.round(pec));
                }

            }

            private void success() {
                if (progressHandler != null) progressHandler.onSuccess(new OutBean().setOk());
            }

        });
        t.start();
    }


    /**
     * Turns an upload reply into an OutBean. Status 200 with a readable body copies the parsed
     * JSON; 200 with an unreadable body is an error; any other status gets the code's description,
     * or the generic failure text, followed by the body.
     */
    private static OutBean respToBean(int responseCode, InputStream responseStream) {
        OutBean out = new OutBean();

        String strResult = respToStr(responseStream);

        if (responseCode == 200 && strResult != null) {
            out.setStatusCode(200);
            // A body that is not JSON makes JsonUtils throw out of this method, and the upload
            // catch blocks turn that into an error bean.
            out.copyFrom(JsonUtils.toBean(strResult));
        } else if (responseCode == 200) {
            out.setStatusCode(200);
            out.setError("Invalid response content.");
        } else {
            String strErrorDesc = getErrorDescByHttpCode(responseCode);
            // Conn error toast message
            if (TextUtils.isEmpty(strErrorDesc)) {
                strErrorDesc = EChatApp.getInstance().getString(R.string.connect_failuer_toast);
            }

            // E.g. a 201 reply with body "{}" gets the generic connect-failure text followed
            // directly by "{}", with no separator.
            if (strResult != null)
                strErrorDesc += strResult;

            out.setStatusCode(responseCode);
            out.setError(strErrorDesc);
        }
        return out;
    }

    /**
     * Reads the whole stream as UTF-8 and always closes it; when reading fails it returns null
     * instead of throwing, and respToBean treats that as an invalid body.
     */
    private static String respToStr(InputStream responseStream) {

        try {
            return IOUtils.toString(responseStream, "UTF-8");

        } catch (Exception e) {
            EMLog.e(LOG_TAG, e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(responseStream);
        }

        return null;
    }

    /**
     * Percent is progress*100/tSize in float arithmetic, truncated toward zero; e.g. a 1700-byte
     * file gives tSize 2000, and progress 1324 gives 66.
     */
    private static int createProgress(long tSize, int progress, HttpPostProgressHandler handler) {
        /* Inform the Listener of the update  */
        if (handler != null) {
            // 按float计算百分比
            handler.onProgress((long) ((float) progress * 100 / tSize));
        }
        return progress;
    }

    /**
     * 提交或更新
     *
     * @param servId  服务ID
     * @param params  绑定参数
     * @param handler 网络响应
     */
    public static void save(String servId, Map<Object, Object> params, ShortConnHandler handler) {
        // Posts to servId.save.do; all result handling is doAct's.
        doAct(servId, ACT_SAVE, params, handler);
    }

    /**
     * 查询
     *
     * @param servId  服务ID
     * @param params  绑定参数
     * @param handler 网络响应
     */
    public static void query(String servId, Map<Object, Object> params, ShortConnHandler handler) {
        // Posts to servId.query.do with the same handling as doAct.
        doAct(servId, ACT_QUERY, params, handler);
    }

    /**
     * 查询
     *
     * @param servId  服务ID
     * @param params  绑定参数
     * @param handler 网络响应
     */
    public static void finds(String servId, Map<Object, Object> params, ShortConnHandler handler) {
        // Differs from query only in the action name sent.
        doAct(servId, ACT_FINDS, params, handler);
    }

    /**
     * 删除
     *
     * @param servId  服务ID
     * @param params  绑定参数
     * @param handler 网络响应
     */
    public static void del(String servId, Map<Object, Object> params, ShortConnHandler handler) {
        // Maps del to the "delete" action.
        doAct(servId, ACT_DELETE, params, handler);
    }

    /**
     * 查询
     *
     * @param servId  服务ID
     * @param id      数据ID
     * @param handler 网络响应
     */
    public static void byId(String servId, String id, ShortConnHandler handler) {
        // params is a Bean built from id alone and passed to doAct as its Map argument.
        Bean params = new Bean(id);
        doAct(servId, ACT_BYID, params, handler);
    }

    /**
     * 获取系统字典
     *
     * @param dictId
     * @param params
     * @param handler
     */
    public static void dict(String dictId, Map<Object, Object> params, ShortConnHandler handler) {
        // A null map is replaced with a new Bean; a non-null map is changed in place, so the
        // caller's map gains DICT_ID.
        if (params == null) {
            params = new Bean();
        }
        params.put("DICT_ID", dictId);
        // Dictionaries always go through the SY_COMM_INFO service with the action "dict", that is,
        // the server base + "SY_COMM_INFO.dict.do".
        doAct("SY_COMM_INFO", "dict", params, handler);
    }

}
