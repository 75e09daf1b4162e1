/*
 * Takes a scanned code string from the scan screen and either opens it through the URL opener,
 * when that opener reports it as supported, or shows it as text in a message dialog. Either way
 * the hosting activity is then finished.
 */
package com.melmeza.echat.icbc.chatui.EBDPQrCode;

import android.app.Activity;

import com.ixlafen.qrcode.service.IQRCodeService;
import com.melmeza.echat.icbc.services.webview.WebviewParam;
import com.melmeza.echat.icbc.utils.CommTypeUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.FileUtils;
import com.melmeza.echat.icbc.utils.OpenUrlUtils;

public class QRCodeService implements IQRCodeService {
    private Activity activity;
    private final static String TAG="QRCodeService";

    public QRCodeService(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void handleQRCode(String code) {
        EMLog.d(TAG,code);
        // A null result does nothing, so the scanner screen stays open.
        if(code!=null){
            if(OpenUrlUtils.isSupport(code)){
                OpenUrlUtils.open(activity,WebviewParam.toParam(code,"",code, CommTypeUtils.NULL));
                activity.finish();
            }else{
                FileUtils.showContentMessage(activity,"扫描结果",code);
                activity.finish();
            }
        }

    }

}
