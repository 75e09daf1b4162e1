package com.melmeza.echat.icbc.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.services.base.Bean;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信分享
 */
public class WeiXinManger {
    public static WeiXinManger instance;
    private static Object lock = new Object();

    /**
     * Lazily creates the one shared instance. The second null check inside the lock keeps two
     * racing callers from each creating one.
     */
    public static WeiXinManger instance() {
        if (instance != null) {
            return instance;
        }
        synchronized (lock) {
            if (instance != null) {
                return instance;
            }
            instance = new WeiXinManger();
            return instance;
        }
    }

    /**
     * 微信分享接口
     *
     * @param flag 0:分享给好友；其他:分享到朋友圈
     * @param paramBean 包含1、url:网址；2、title:标题；3、desription:描述；4、bitmap:图标
     */
    public void wechatShare(int flag, Bean paramBean, Context context) {
        // The API object is created and registered with the same app id on every share call.
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");
        WXWebpageObject webpage = new WXWebpageObject();
        // Each field is set only when the bean has a non-empty value. Otherwise the SDK object
        // keeps its default.
        if(paramBean.isNotEmpty("url")){
            webpage.webpageUrl = paramBean.getStr("url");
        }
        WXMediaMessage msg = new WXMediaMessage(webpage);
        if(paramBean.isNotEmpty("title")){
            msg.title = paramBean.getStr("title");
        }
        // The key is read as spelled, "desription". A bean using "description" is ignored.
        if(paramBean.isNotEmpty("desription")){
            msg.description = paramBean.getStr("desription");
        }
        // The bean's bitmap value only decides whether a thumbnail is attached. The image is
        // always the app icon resource.
        if(paramBean.isNotEmpty("bitmap")){
            Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);
            msg.setThumbImage(thumb);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Per the method comment, 0 shares to a friend and any other flag shares to the timeline.
        req.scene = flag==0?SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }
}
