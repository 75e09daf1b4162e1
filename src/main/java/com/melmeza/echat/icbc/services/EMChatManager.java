/*
 * Acts as the process-wide entry point for chat work: login and logout, sending and forwarding
 * messages, message and conversation lookups, encryption and voice or video calls, mostly by
 * delegating to other managers. One eagerly created instance holds the crypto helper, the chat
 * options and the application context, and getInstance fills in the context from the app on first
 * use. A successful login initialises storage, reports success and then starts the core background
 * service, while a failed login or a logout stops that service. Outgoing messages pass through
 * handleSendMessage, which uploads image and file attachments over a short HTTP connection before
 * handing the message to the long connection.
 */
package com.melmeza.echat.icbc.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.melmeza.echat.icbc.EMCallBack;
import com.melmeza.echat.icbc.EMConnectionListener;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.exceptions.EMNetworkUnconnectedException;
import com.melmeza.echat.icbc.exceptions.EMNoActiveCallException;
import com.melmeza.echat.icbc.exceptions.EMServiceNotReadyException;
import com.melmeza.echat.icbc.exceptions.EaseMobException;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.HttpPostProgressHandler;
import com.melmeza.echat.icbc.services.connection.LongConnection;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.services.msg.EMMessageUtils;
import com.melmeza.echat.icbc.services.msg.FileMessageBody;
import com.melmeza.echat.icbc.services.msg.ImageMessageBody;
import com.melmeza.echat.icbc.services.msg.LocationMessageBody;
import com.melmeza.echat.icbc.services.msg.MessageBody;
import com.melmeza.echat.icbc.services.msg.VoiceMessageBody;
import com.melmeza.echat.icbc.utils.CryptoUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.Lang;
import com.melmeza.echat.icbc.utils.StorageHelper;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager{
	private final static String TAG="service";
	/**
	 * Created when the class loads; the private constructor keeps this the only instance.
	 */
	private static EMChatManager instance=new EMChatManager();

	private CryptoUtils cryptoUtils;
	private EncryptProvider encryptProvider=null;
	private EMChatOptions chatOptions;
	private Context applicationContext;
	
	/**
	 * Set to false when CoreService is started and to true when it is stopped; package-visible so
	 * other classes in this package can read it.
	 */
	boolean stopService;
	
	private EMChatManager() {
		//create the crypto utils instance
		cryptoUtils=new CryptoUtils();
		cryptoUtils.init(1);
		//create the chat options
		chatOptions=new EMChatOptions();
	}
	
	/**
	 * Wraps the caller's callback. On success it initialises storage, then notifies the caller,
	 * then starts the core service. Progress is forwarded unchanged. On error the service is
	 * stopped before the caller is told.
	 */
	public void login(String username, String password, boolean isSafeSoftKeyBoard, final EMCallBack callback){
		EMSessionManager.getInstance().login(username, password, isSafeSoftKeyBoard,new EMCallBack() {
			@Override
			public void onSuccess() {
				StorageHelper.getInstance().init();
				callback.onSuccess();
				doStartService();
			}
			
			@Override
			public void onProgress(int progress, String status) {
				callback.onProgress(progress, status);
			}
			
			@Override
			public void onError(int code, String message) {
				doStopService();
				// Hands the wrapped callback's outBean to the caller's callback before the error
				// is reported.
				callback.outBean = outBean;
				callback.onError(code, message);
			}
		});
	}
	
	/**
	 * The callback may be null. If resetting contacts or conversations fails, the failure is only
	 * logged, so the app is still marked uninitialised, the service still stops and onSuccess
	 * still fires.
	 */
	public void logout(EMCallBack callback){
		if(callback!=null){
			callback.onProgress(0, null);
		}
		EMSessionManager.getInstance().clearLoginInfo();
		try{
			EMContactManager.getInstance().reset();
			EMConversationManager.getInstance().clear();
		}
		catch(Exception e){
			EMLog.e(TAG, e.getMessage(),e);
		}
		
		EMChat.getInstance().appInited=false;
		doStopService();
		if(callback!=null){
			callback.onSuccess();
		}
	}
    
    public boolean isConnected(){
    	return true;
    }
	
	/**
	 * Synchronized so the lazy fill-in of the context from the app's base context is not raced by
	 * concurrent callers.
	 */
	public static synchronized EMChatManager getInstance(){
		if(instance.applicationContext==null){
			instance.applicationContext=EChatApp.getInstance().getBaseContext();
		}
		return instance;
	}
	
	synchronized EMChatManager onInit(){
		EMLog.d(TAG, "init service manager");
		
			if(applicationContext==null){
				applicationContext=EChatApp.getInstance().getBaseContext();
			}
		
		return this;
	}


	/**
	 * 转发消息
	 *
	 */
	public void forwadMessage(String mid, List<String> codeList) {
		// 1.取得源消息
		EMMessage exitsMsg = EMChatManager.getInstance().getMessage(mid);
		
		String userCode = EMSessionManager.getLoginInfo().getCode();
		String fromId = IDUtils.getFullId(userCode, IDUtils.IDType.TYPE_USER);
		// One copy is made per entry in codeList. Each copy shares the source body, gets a fresh
		// local id and an empty server id, and is sent from the logged-in user's full id.
		for (String id : codeList) {
			// 2.设置消息体
			EMMessage forwardMsg = new EMMessage();
			forwardMsg.addBody(exitsMsg.getBody());
			forwardMsg.setMsgId(EMMessageUtils.getUniqueMessageId());
			forwardMsg.setServerMessageId("");
			forwardMsg.setFrom(fromId);
			forwardMsg.setTo(id);
			
			// Each copy is stored without an unread-count update and sent.
			saveAndSendMessage(forwardMsg, false);
		}
	}
	
	/**
	 * The conversation chatter is set to the recipient before sending, because the image path
	 * later uses it to pick the chat image cache parameters.
	 */
	public void sendMessage(EMMessage msg, EMCallBack callback){
		String to=msg.getTo();
		msg.setConversationChatter(to);
		
		handleSendMessage(msg, callback);		
	}
	
	/**
	 * 保存消息并发送
	 * 
	 * @param msg 消息体
	 */
	public void saveAndSendMessage(final EMMessage msg,boolean checkNew) {
		// Stores the message first so it shows in its conversation before any network result, with
		// unread counting off and checkNew passed through. On success the status becomes SUCCESS
		// and is persisted; on error only the in-memory status becomes FAIL.
		EMLog.d("saveAndSendMessage", msg.getBody().toSerialized(true));
		
		// 1.先保存消息
		EMConversationManager.getInstance().addMessage(msg, false, checkNew);
		
		// 2.发送消息
		EMChatManager.getInstance().sendMessage(msg,new EMCallBack() {
			@Override
			public void onSuccess() {
				msg.status = EMMessage.Status.SUCCESS;
				// 更新消息状态
				EMMessageManager.getInstance().updateMessage(msg);
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, String message) {
				msg.status = EMMessage.Status.FAIL;
			}
		});
	}
 
	/**
	 * Routes by body type. Images may be scaled, are uploaded with a 200-size base64 thumbnail,
	 * are copied into the image cache and are then sent. Voice is inlined as base64. Files are
	 * uploaded and sent with the returned FILE_ID. Location and other bodies are sent directly.
	 * Upload results arrive asynchronously through HttpPostProgressHandler.
	 */
	private void handleSendMessage(final EMMessage msg,final EMCallBack callback){
		
		//检查网络可用性
		if(!LongConnection.getInstance().isConnected()&&callback!=null){
			// This check reports and returns only when a callback was supplied; without one,
			// sending goes ahead.
			callback.onError(0, "网络连接不可用，请稍后重试");
			return;
		}
		
		final MessageBody messageBody=msg.getBody();
		//步骤
		//1.确认文件是否需要缩略，如果需要缩略处理，重新设置文件
		//2.上传文件并取得缩略图base64
		//3.拷贝图片到图片缓存后发送消息
		if(msg.getBody() instanceof ImageMessageBody){
			final ImageMessageBody imageBody=(ImageMessageBody)messageBody;
			String localUrl=imageBody.getLocalUrl();
			//1.
			if(!TextUtils.isEmpty(localUrl)&&!"null".equals(localUrl)){
				
				BitmapFactory.Options options = ImageUtils.getBitmapOptions(localUrl);
				float wr=options.outWidth;
				float hr=options.outHeight;
				// An image whose width/height or height/width ratio exceeds kSpecialRate keeps its
				// original file; any other image is scaled with a target size of 800.
				if(wr/hr>ImageMessageBody.kSpecialRate||hr/wr>ImageMessageBody.kSpecialRate ){
					//不需要特殊处理
				}else{
					int targetSize=Integer.parseInt("800");
					String scaledPath=ImageUtils.getScaledImage(localUrl, targetSize);
					// The body now points to the scaled file. The temp original is deleted only
					// when a non-empty path different from it came back, so the file about to be
					// uploaded is not removed.
					imageBody.setLocalUrl(scaledPath);
					
					//如果新地址和原地址相同，不进行删除
					if(TextUtils.isEmpty(scaledPath) || scaledPath.equals(localUrl)){
					}else{
						//删除临时目录中的图片文件
						ImageUtils.deleteTempImage(localUrl);
					}
				}
				
				//2.
				Map<Object,Object> params=new HashMap<Object,Object>();
				// Asks the server for a thumbnail of size 200, returned as base64 together with
				// the file id.
				params.put("thum", "true");
				params.put("size", "200");
				params.put("return", "base64");//直接把base64信息处理出来
				ShortConnection.uploadFile(imageBody.getLocalUrl(),params,new HttpPostProgressHandler() {
					@Override
					public void onProgress(long percent) {
						if(callback!=null){
							callback.onProgress(Long.valueOf(percent).intValue(), "uploading");
						}
					}
					
					@Override
					public void onSuccess(OutBean outBean) {
						List<Bean> list = outBean.getDataList();
						// Sends the message once per returned entry. On an upload error nothing is
						// sent and the callback is told of the error.
						for(Bean bean : list) {
							String fileId=bean.getStr("FILE_ID");
							
							// 3.拷贝图片文件
							String remoteurl = ImageUtils.getImageUrl(fileId);
							// Copies the local image into the image loader cache under the remote
							// URL built from the file id, using this conversation's chat image
							// parameters.
							ImageUtils.copyFileToImageLoader(remoteurl, imageBody.getLocalUrl(),ImageLoaderParam.getChatImageParam(msg.getConversationChatter()));
							
							//处理base64信息
							String base64=bean.getStr("base64");
							imageBody.setRemoteUrl(fileId);
							imageBody.setBase64(base64);
							
							LongConnection.getInstance().sendMessage(msg, callback);
						}

					}
					
					@Override
					public void onError(OutBean outBean) {
						EMLog.e("sendMessage", outBean.getRealErrorMsg());
						if(callback!=null){
							callback.onError(0, outBean.getRealErrorMsg());
						}
					}
				});
			}else{
				// An image with an empty local path, or the literal "null", is sent without
				// scaling or upload.
				LongConnection.getInstance().sendMessage(msg, callback);
			}
		}else if(msg.getBody() instanceof VoiceMessageBody){
			final VoiceMessageBody voiceBody = (VoiceMessageBody) msg.getBody();
			String localUrl = voiceBody.getLocalUrl();
			File file = new File(localUrl);
			// The whole voice file is read and embedded in the body as base64, so voice needs no
			// separate upload.
			String base64 = Lang.fileToBase64(file);
			voiceBody.setBase64(base64);
			LongConnection.getInstance().sendMessage(msg, callback);
			
		}else if(msg.getBody() instanceof LocationMessageBody){
			LongConnection.getInstance().sendMessage(msg, callback);
		}else if(msg.getBody() instanceof FileMessageBody){
			final FileMessageBody fileBody=(FileMessageBody)msg.getBody();
			String localUrl=fileBody.getLocalUrl();
			
			Map<Object,Object> params=new HashMap<Object,Object>();
			ShortConnection.uploadFile(localUrl,params,new HttpPostProgressHandler() {
				@Override
				public void onProgress(long percent) {
					EMLog.d("uploadFile percent", ""+percent);
					callback.onProgress(Long.valueOf(percent).intValue(), "upload");
				}
				
				@Override
				public void onSuccess(OutBean outBean) {
					
					List<Bean> list = outBean.getDataList();
					// As with images, the message is sent once per returned entry, each time
					// carrying that entry's FILE_ID as its remote URL.
					for (Bean bean : list) {
						String fileId=bean.getStr("FILE_ID");						
						fileBody.setRemoteUrl(fileId);
						
						LongConnection.getInstance().sendMessage(msg, callback);
					}
				}
				
				@Override
				public void onError(OutBean outBean) {
					EMLog.e("sendMessage", outBean.getRealErrorMsg());
					if(callback!=null){
						callback.onError(0, outBean.getRealErrorMsg());
					}
				}
			});
		}else{
			LongConnection.getInstance().sendMessage(msg, callback);
		}
	}

	public String getNewMessageBroadcastAction() {
		// With the fixed suffix this gives "melmeza.newmsg.echat".
		return "melmeza.newmsg."+getBroadcastSuffix();
	}

	private String getBroadcastSuffix() {
		return "echat";
	}
	
	//only logs when the read ack is not required
	public void ackMessageRead(String from,String msgId)throws EaseMobException{
		if(!chatOptions.getRequireAck()){
			EMLog.d(TAG, "service option reqire ack set to false. skip send out ask msg read");
		}
	}
	
	public void setMessageListened( EMMessage message) {
		message.setListened(true);
	}
	
	//add a connection listener
	public void addConnectionListener(EMConnectionListener listener){
		LongConnection.getInstance().addConnectionListener(listener);
	}
	
	//get message according to message id
	public EMMessage getMessage(String msgId){
		return EMMessageManager.getInstance().getMessage(msgId);
	}
	
	void addMessage(EMMessage message,boolean update){
		EMConversationManager.getInstance().addMessage(message, update,false);
	}
	
	public EMConversation getConversation(String id){
		return EMConversationManager.getInstance().getConversation(id);
	}
	
	/**
	 * save the message to its conversation
	 * @param message
	 * @param updateUnreadCount true: the unread message count will be increased
	 */
	public void saveMessage(EMMessage message,boolean updateUnreadCount){
		EMConversationManager.getInstance().addMessage(message, updateUnreadCount,false);
	}
	
	//get chat global options
	public EMChatOptions getChatOptions(){
		return chatOptions;
	}
	
	/**
	 * get the encrypt provider; if none is set, a default one backed by
	 * the crypto utils is created.
	 * @return the encrypt provider
	 */
	public EncryptProvider getEncryptProvider(){
		// Created lazily on the first call and reused afterwards; the default provider ignores
		// encryptParam.
		if(encryptProvider==null){
			EMLog.d(TAG, "encrypt provider is not set, create default");
			encryptProvider=new EncryptProvider() {
				
				@Override
				public byte[] encrypt(byte[] input, String encryptParam) {
					try {
						return cryptoUtils.encrypt(input);
					} catch (Exception e) {
						EMLog.e(TAG, "encrypt failed", e);
						// An encryption failure is logged and rethrown as IllegalStateException.
						throw new IllegalStateException("encrypt failed", e);
					}
				}
				
				@Override
				public byte[] decrypt(byte[] input, String encryptParam) {
					try {
						// If decryption fails, the stack trace is printed and the input bytes are
						// returned unchanged.
						input=cryptoUtils.decrypt(input);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return input;
				}
			};
		}
		
		return encryptProvider;
	}

	/**
	 * This and the call methods below pass straight through to EMVoiceCallManager.
	 */
	public void addVoiceCallStateChangeListener(EMCallStateChangeListener listener) {
		EMVoiceCallManager.getInstance().addStateChangeListener(listener);
	}
	
	public void makeVoiceCall(String userName) throws EMServiceNotReadyException{
	    EMVoiceCallManager.getInstance().makeVoiceCall(userName);
	}
	
	public void answerCall() throws EMNoActiveCallException,EMNetworkUnconnectedException{
	    EMVoiceCallManager.getInstance().answerCall();
	}

	public void endCall() {

	}
	
	public void  rejectCall() throws EMNoActiveCallException{
	    EMVoiceCallManager.getInstance().rejectCall();
	}
	
	public void makeVideoCall(String userName) throws EMServiceNotReadyException{
		EMVoiceCallManager.getInstance().makeVideoCall(userName);
	}
	
	/**
	 * Clears stopService, then starts CoreService with the stored application context.
	 */
	public void doStartService(){
		EMLog.d(TAG,"do start service: context:"+applicationContext);

		stopService=false;
		Intent intent=new Intent(applicationContext, CoreService.class);
		applicationContext.startService(intent);
	}
	
	/**
	 * With no context it only logs and returns. Otherwise it sets stopService and stops
	 * CoreService, printing any exception instead of propagating it.
	 */
	private void doStopService(){
		try{
			if(applicationContext==null){
				EMLog.w(TAG, "applicationContext is null, the server is not started before");
				return ;
			}
		
			EMLog.d(TAG,"do stop service");
			stopService=true;
			Intent intent=new Intent(applicationContext, CoreService.class);
			applicationContext.stopService(intent);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void initDB(String username){
		EChatApp.getInstance().getBaseContext();
	}
}
