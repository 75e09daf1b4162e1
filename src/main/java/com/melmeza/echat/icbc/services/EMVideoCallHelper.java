package com.melmeza.echat.icbc.services;

import android.view.SurfaceView;

/**
 * video call helper class; the methods are currently no-ops
 */
public class EMVideoCallHelper {
    /**
     * Implement the class follow singleton pattern
     */
    private static EMVideoCallHelper instance = null;

    /**
     * Lazy singleton without synchronisation; two threads may briefly create separate instances.
     */
    public static EMVideoCallHelper getInstance() {
        if (instance == null) {
            instance = new EMVideoCallHelper();
        }
        return instance;
    }

    /**
     * Set resolution
     */
    public void setResolution(int frameWidth, int frameHeight) {
    }

    /**
     * Set video call surface view
     */
    public void setSurfaceView(SurfaceView remoteSurface) {
    }

    /**
     * Pass local camera preview data
     */
    public void processPreviewData(int frameWidth, int frameHeight, byte[] data) {
    }


    /**
     * call this function when the size of surface changes
     */
    public void onWindowResize(int w, int h, int format) {
    }
}
