package com.melmeza.echat.icbc.chatui.zxing;

import android.content.Intent;

import com.ixlafen.qrcode.service.IQRCodeService;
import com.melmeza.echat.icbc.chatui.EBDPQrCode.ScanQRCodeActivity;

/**
 * 扫一扫 (the conversation menu, the web view's scanQRCode): the scan screen (camera or album
 * picture). With the extra needResult "0" the scanned text is handled as the scan screen handles it
 * (a supported URL opens, anything else is shown); otherwise it is handed back to the caller as the
 * result extra "result" with RESULT_OK.
 */
public class CaptureActivity extends ScanQRCodeActivity {

    private IQRCodeService resultService = new IQRCodeService() {
        @Override
        public void handleQRCode(String qrCode) {
            // A null result leaves the scan screen open.
            if (qrCode == null) {
                return;
            }
            Intent data = new Intent();
            data.putExtra("result", qrCode);
            setResult(RESULT_OK, data);
            finish();
        }
    };

    @Override
    public IQRCodeService getScanQrcodeService() {
        // Only the exact string "0" uses the scan screen's own handling. A missing extra returns
        // the text to the caller.
        if ("0".equals(getIntent().getStringExtra("needResult"))) {
            return super.getScanQrcodeService();
        }
        return resultService;
    }
}
