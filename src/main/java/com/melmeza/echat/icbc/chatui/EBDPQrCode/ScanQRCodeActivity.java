/*
 * Scanner screen that gives the library's base scan activity a QRCodeService bound to itself, so
 * each scan result is handled there. It offers no handler for a detail button.
 */
package com.melmeza.echat.icbc.chatui.EBDPQrCode;

import android.view.View;

import com.ixlafen.qrcode.service.IQRCodeService;
import com.ixlafen.qrcode.ui.AbstractScanQRCodeActivity;

public class ScanQRCodeActivity extends AbstractScanQRCodeActivity {
    private QRCodeService service = new QRCodeService(this);

    @Override
    public IQRCodeService getScanQrcodeService() {
       return service;
    }

    @Override
    public View.OnClickListener getJumpToQRCodeDetailBtnClick() {
        return null;
    }

}
