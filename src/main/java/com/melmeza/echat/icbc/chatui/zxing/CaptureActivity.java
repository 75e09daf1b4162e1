package com.melmeza.echat.icbc.chatui.zxing;

import android.content.Intent;
import android.view.View;

import com.ixlafen.qrcode.service.IQRCodeService;
import com.ixlafen.qrcode.ui.AbstractScanQRCodeActivity;
import com.melmeza.echat.icbc.chatui.EBDPQrCode.QRCodeService;

/**
 * 扫一扫：扫描二维码（相机或相册图片）。With the extra needResult "0" the scanned text is handled
 * here (a supported URL opens, anything else is shown); otherwise it is handed back to the caller
 * as the result extra "result" with RESULT_OK.
 */
public class CaptureActivity extends AbstractScanQRCodeActivity {

    private IQRCodeService service = new IQRCodeService() {
        @Override
        public void handleQRCode(String qrCode) {
            if (qrCode == null) {
                return;
            }
            if ("0".equals(getIntent().getStringExtra("needResult"))) {
                new QRCodeService(CaptureActivity.this).handleQRCode(qrCode);
            } else {
                Intent data = new Intent();
                data.putExtra("result", qrCode);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    };

    @Override
    public IQRCodeService getScanQrcodeService() {
        return service;
    }

    @Override
    public View.OnClickListener getJumpToQRCodeDetailBtnClick() {
        // no detail page: the select bar is hidden
        return null;
    }
}
