// Stand-in for com.qrcode.fragment.SQRCodeCaptureActivity of the bundled QR-code library (not
// served by any registry), the camera scanning fragment. The camera is a device: no preview is
// opened and no frame is decoded, so the view is a plain dark area and onQrcode is never called
// from it. The torch hands on to Android's CameraManager.
package com.qrcode.fragment;

import android.content.Context;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SQRCodeCaptureActivity extends Fragment {

    /** Gets the text of each QR code scanned; the hosting activity implements it. */
    public interface OnQrcodeListener {
        void onQrcode(String qrCodeString);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout preview = new FrameLayout(inflater.getContext());
        preview.setBackgroundColor(Color.BLACK);
        return preview;
    }

    /** Would start the camera preview and decoding; there is no camera to start. */
    public void startScan() {
    }

    /** Would stop the camera preview and decoding. */
    public void stopScan() {
    }

    /** Turns the flash of the first camera that has one on or off. */
    public void setTorch(boolean on) {
        if (getActivity() == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
            for (String id : manager.getCameraIdList()) {
                Boolean flash = manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) {
                    manager.setTorchMode(id, on);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
