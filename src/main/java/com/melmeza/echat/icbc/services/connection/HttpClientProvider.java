/*
 * Sends HTTP GET and POST requests through one shared Apache HttpClient and wraps the replies for
 * callers. createHttpClient must run before any request method, because doGet, doPost and
 * doBigDataPost all execute on the static client it builds. Query strings are built by createUrl
 * from a parameter map, while POST parameters go as a JSON body. Every request gets the device and
 * token headers first. doPost returns the reply text in an HttpResBean, while doBigDataPost
 * streams a successful body to a file and returns its path.
 */
package com.melmeza.echat.icbc.services.connection;

import android.util.Log;

import com.melmeza.echat.icbc.chatui.DemoHXSDKHelper;
import com.melmeza.echat.icbc.services.ServiceContext;
import com.melmeza.echat.icbc.services.base.HttpResBean;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.FileUtils;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.StorageHelper;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * HttpClient实现
 * 
 */
public class HttpClientProvider 
{
	private static final String TAG = "HttpClientProvider";
	
	/**
	 * Key whose value, a nested map, doPost and doBigDataPost move into the query string instead
	 * of the JSON body.
	 */
	public static final String URL_PARAM = "_URL_PARAM"; //URL传递的参数
	public static final String VER = "clientVersion";
	public static final String VER_VAL = "EaseChat1.0";
	
	/**
	 * Built once by createHttpClient and shared by all instances and threads.
	 */
	private static HttpClient httpClient = null;
	
	//合并URL参数
	private static String mergeUrlParam(Map<Object, Object> params, boolean addDefaultParam)
	{
		// Builds "&key=value" pairs in the map's iteration order; only values are URL-encoded,
		// keys are appended as they are.
		StringBuilder paramStr = new StringBuilder();
		if(params == null){
			params = new HashMap<Object, Object>();
		}
		// Adds the version entry to the caller's own map, so the map is changed in place.
		if(addDefaultParam)
			addDefaultParam(params);
		for (Iterator<Map.Entry<Object, Object>> iter = params.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<Object, Object> entry = iter.next();
			Object key = entry.getKey();
			try {
				// A null value throws here; the catch logs it and skips that entry, so one bad
				// value does not drop the rest.
				String val = URLEncoder.encode(entry.getValue().toString(),"UTF-8");
				paramStr.append("&").append(key).append("=").append(val);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(),e);
			}
		}
		return paramStr.toString();
	}
	
	//添加默认参数
	private static void addDefaultParam(Map<Object, Object> params)
	{
		params.put(VER, VER_VAL);
	}
	
	//创建HTTP请求的URL
	public static String createUrl(String url, Map<Object, Object> params, boolean addDefaultParam)
	{
		String paramStr = mergeUrlParam(params,addDefaultParam);
		if(paramStr.length()>0){
			paramStr = paramStr.replaceFirst("&", "?");
			url += paramStr;
		}
		return url;
	}
	
	/**
	 * Get请求
	 * @param url
	 * @param params
	 * @return
	 */
	public String doGet(String url,Map<Object, Object> params)
	{
		// The version parameter is always added here. Any failure, including a non-200 status,
		// reaches the caller as a RuntimeException rather than a return value.
		url = createUrl(url,params,true);
		Log.d(this.getClass().getSimpleName(),"url="+url);
		HttpGet req = new HttpGet(url);
		addSystemRequestHeader(req);
		try{
			HttpResponse httpResponse = httpClient.execute(req);
			if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				String strResult = "Error Response: "+httpResponse.getStatusLine().toString()
				+"\r\n"+EntityUtils.toString(httpResponse.getEntity());
				throw new RuntimeException(strResult);
			}else{
				return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * Post请求
	 * @param url
	 * @param params
	 * @return
	 */
	public HttpResBean doPost(String url, Map<Object, Object> params, Map<String, String> headers)
	{
		HttpResBean resBean = null;
		if(params == null){
			params = new HashMap<Object, Object>();
		}
		// Removing the entry changes the caller's map; the nested parameters go into the URL
		// without the version parameter, and the rest become the JSON body.
		if(params.containsKey(URL_PARAM)){
			url = createUrl(url,(Map<Object,Object>)params.get(URL_PARAM),false);
			params.remove(URL_PARAM);
		}
		Log.d(TAG, "***************"+url);
		HttpPost req = new HttpPost(url);
		addSystemRequestHeader(req);
		// Caller headers are added after the system ones; addHeader appends, so a repeated name is
		// sent twice rather than replaced.
		addRequestHeader(req, headers);
		try{
			StringEntity content = new StringEntity(JsonUtils.toJson(params), "UTF-8");
			req.setEntity(content);
			HttpResponse httpResponse = httpClient.execute(req);
			resBean = createResBean(httpResponse);
		}catch(Exception e){
			EMLog.e(TAG, e.getMessage(),e);
			resBean = new HttpResBean();
			// -1 marks a failure before any HTTP status was received, unlike real status codes;
			// the message goes into the content field.
			resBean.setStatusCode(-1);
			if(e instanceof SocketTimeoutException){
				resBean.setHttpContent("Socket Timeout");
			}else{
				resBean.setHttpContent(e.getMessage());
			}
			resBean.setHttpOk(false);
		}
		return resBean;
	}
	
	/**
	 * 大数据请求，结果保存到文件中
	 * @param url
	 * @param params
	 * @return
	 */
	public HttpResBean doBigDataPost(String url, Map<Object, Object> params)
	{
		HttpResBean resBean = null;
		if(params == null){
			params = new HashMap<Object, Object>();
		}
		if(params.containsKey(URL_PARAM)){
			url = createUrl(url,(Map<Object,Object>)params.get(URL_PARAM),false);
			params.remove(URL_PARAM);
		}
		Log.d(TAG, "***************"+url);
		HttpPost req = new HttpPost(url);
		addSystemRequestHeader(req);
		try{
			StringEntity content = new StringEntity(JsonUtils.toJson(params), "UTF-8");
			req.setEntity(content);
			HttpResponse httpResponse = httpClient.execute(req);
			// Only the reply to a 200 is written to disk; other statuses keep their error text in
			// memory.
			resBean = saveResponseToFile(httpResponse); 
		}catch(Exception e){
			EMLog.e(TAG, e.getMessage(),e);
			resBean = new HttpResBean();
			// -100 sets these local failures apart from the -1 that doPost uses.
			resBean.setStatusCode(-100);
			if(e instanceof SocketTimeoutException){
				resBean.setHttpContent("Socket Timeout");
			}else{
				resBean.setHttpContent(e.getMessage());
			}
			resBean.setHttpOk(false);
		}
		return resBean;
	}
	
	//将结果保存到文件中
	private HttpResBean saveResponseToFile(HttpResponse httpResponse) throws IOException
	{
		HttpResBean resBean = new HttpResBean();
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		resBean.setStatusCode(statusCode);
		if(statusCode == HttpStatus.SC_OK){
			InputStream is = null;
			FileWriter fw = null;
			File file = null;
			try{
				HttpEntity entity = httpResponse.getEntity();
				is = entity.getContent();
				// The file name comes from the current time in milliseconds, so two saves in the
				// same millisecond would use the same file.
				file = new File(StorageHelper.getInstance().getFilePath(), System.currentTimeMillis()+".txt");
				fw = new FileWriter(file);
				IOUtils.copy(is,fw,"UTF-8");
				resBean.set("FILE_PATH",file.getAbsolutePath());
				resBean.setHttpOk(true);
			}catch(Exception e){
				// A failed copy is reported as 400 even though the server answered 200, and the
				// partial file is removed.
				resBean.setStatusCode(HttpStatus.SC_BAD_REQUEST);
				resBean.setHttpOk(false);
				Log.e(TAG, e.getMessage(),e);
				FileUtils.delFile(file);
			}finally{
				// Closed in the finally block on both paths; closeQuietly ignores nulls left by an
				// early failure.
				IOUtils.closeQuietly(fw);
				IOUtils.closeQuietly(is);
			}
		}else{
			String strResult = "Error Response: "+httpResponse.getStatusLine().toString()+"\r\n"+EntityUtils.toString(httpResponse.getEntity());
			resBean.setHttpContent(strResult);
			resBean.setHttpOk(false);
		}
		return resBean;
	}
	
	//将HTTP结果封装为回包对象
	private HttpResBean createResBean(HttpResponse httpResponse) throws IOException
	{
		HttpResBean resBean = new HttpResBean();
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		// Only the first "_MSG_" header is used; its value is URL-decoded as UTF-8 into the
		// message field for every status.
		Header[] msgHeaders = httpResponse.getHeaders("_MSG_");
		if(msgHeaders.length>0){
			Header _msgHeader = msgHeaders[0];
			resBean.setHttpMsg(URLDecoder.decode(_msgHeader.getValue(),"utf-8"));
		}
		resBean.setStatusCode(statusCode);
		if(statusCode == HttpStatus.SC_OK){
			// EntityUtils uses the entity's declared charset, or UTF-8 when none is declared,
			// as in doGet.
			String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			resBean.setHttpContent(strResult);
			resBean.setHttpOk(true);
		}else{
			// Non-200 bodies are still read, so the server's error text is returned next to the
			// status line.
			String strResult = "Error Response: "+httpResponse.getStatusLine().toString()+"\r\n"+EntityUtils.toString(httpResponse.getEntity());
			resBean.setHttpContent(strResult);
			resBean.setHttpOk(false);
		}
		return resBean;
	}
	
	//设置请求header
	private void addSystemRequestHeader(HttpRequestBase req)
	{
		//设置设备名
		req.addHeader("X-DEVICE-NAME", ServiceContext.getUUID());
		//csrftoken
		String token = DemoHXSDKHelper.getInstance().getToken();
		// The token header is sent only when a token exists, so requests made before one is set go
		// without it.
		if(StringUtils.isNotEmpty(token)){
			req.addHeader("X-XSRF-TOKEN", token);
		}
	}
	
	//设置请求header
	private void addRequestHeader(HttpRequestBase req, Map<String,String> headers)
	{
		if(headers != null){
			Iterator<String> iterator = headers.keySet().iterator();
			while(iterator.hasNext()){
				String key = iterator.next();
				String value = headers.get(key);
				req.addHeader(key, value);
			}
		}
	}
	
	/***
	 * HttpClient连接初始化.
	 */
	public HttpClient createHttpClient(){		
		if(httpClient !=null ){
			return httpClient;
		}
		// Locking on the TAG constant with a second null check means concurrent first calls build
		// only one client.
		synchronized(TAG){
			if(httpClient==null){
				final HttpParams httpParams = new BasicHttpParams();
				// Connect and read timeouts are both 20 seconds; a read timeout shows up in doPost
				// as "Socket Timeout".
				HttpConnectionParams.setConnectionTimeout(httpParams,20*1000);	// 设置连接超时
				HttpConnectionParams.setSoTimeout(httpParams, 20*1000);			// 设置socket超时
				HttpConnectionParams.setSocketBufferSize(httpParams, 80*1024);	// 设置socket缓存区大小
				// With redirects off, 3xx replies come back as non-200 errors instead of being
				// followed.
				HttpClientParams.setRedirecting(httpParams, false);
				String userAgent="Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";
				HttpProtocolParams.setUserAgent(httpParams, userAgent);
				HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
				
				// Create and initialize scheme registry 
		        SchemeRegistry schemeRegistry = new SchemeRegistry();
		        schemeRegistry.register(
		                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		        schemeRegistry.register(
	                new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			
		        // Create an HttpClient with the ThreadSafeClientConnManager.
		        // This connection manager must be used if more than one thread will
		        // be using the HttpClient.
		        ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		        
				httpClient = new DefaultHttpClient(cm, httpParams);
				return httpClient;
			}else{
				return httpClient;
			}
		}
	}

}
