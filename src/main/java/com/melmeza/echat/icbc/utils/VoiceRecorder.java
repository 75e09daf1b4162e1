package com.melmeza.echat.icbc.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * 按住说话的录音器：录成 AAC 文件放在当前用户的语音目录下，录音期间每 100 毫秒把话筒音量等级
 * （0~13）通过构造时传入的 Handler 发出（Message.what）。
 */
public class VoiceRecorder {

    private static final String TAG = "VoiceRecorder";

    static final String EXTENSION = ".aac";

    /**
     * 录音文件不存在或为空（通常是没有录音权限）
     */
    public static final int INVALID_FILE = -1011;

    private MediaRecorder recorder;
    private boolean isRecording = false;
    private long startTime;
    private String voiceFilePath = null;
    private String voiceFileName = null;
    private File file;
    private Handler handler;

    public VoiceRecorder(Handler handler) {
        this.handler = handler;
    }

    /**
     * 开始录音
     *
     * @param appKey 未使用
     * @param toChatUsername 会话对象，用于文件命名
     * @return 录音文件路径，准备失败时为 null
     */
    public String startRecording(String appKey, String toChatUsername, Context appContext) {
        // Cleared first so that a failed prepare returns null instead of the last file.
        file = null;
        try {
            // 上一次没有结束的录音先释放
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(8000);
            recorder.setAudioEncodingBitRate(64);
            // The file name is the chat name plus the current milliseconds, e.g. "u1" + millis +
            // ".aac", so repeated takes do not overwrite each other.
            voiceFileName = getVoiceFileName(toChatUsername);
            voiceFilePath = new File(StorageHelper.getInstance().getVoicePath(), voiceFileName).getAbsolutePath();
            file = new File(voiceFilePath);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            // Set before start so the level thread below keeps polling. When prepare fails, it is
            // not set here.
            isRecording = true;
            recorder.start();
        } catch (IOException e) {
            EMLog.e(TAG, "prepare() failed");
            recorder.release();
            recorder = null;
            file = null;
        }
        // The thread starts even after a failure; if isRecording is false, the loop ends at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isRecording) {
                        Message msg = new Message();
                        // getMaxAmplitude returns the peak since the last call, from 0 to 32767,
                        // scaled here to 0 to 13: a peak of 16384 gives 6.
                        msg.what = recorder.getMaxAmplitude() * 13 / 0x7FFF;
                        handler.sendMessage(msg);
                        SystemClock.sleep(100);
                    }
                } catch (Exception e) {
                    // 录音已被停止或释放
                    EMLog.e(TAG, e.toString());
                }
            }
        }).start();
        // Taken after start, so the duration leaves out the setup time.
        startTime = new Date().getTime();
        EMLog.d(TAG, "start voice recording to file:" + (file == null ? null : file.getAbsolutePath()));
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * 放弃录音，删除录音文件
     */
    public void discardRecording() {
        if (recorder != null) {
            // stop can throw when nothing was recorded; finally releases the recorder either way.
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
                if (file != null && file.exists() && !file.isDirectory()) {
                    file.delete();
                }
            } catch (IllegalStateException e) {
            } catch (RuntimeException e) {
            } finally {
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
            }
            // Cleared so the level thread stops polling.
            isRecording = false;
        }
    }

    /**
     * 结束录音
     *
     * @return 录音秒数；文件不存在或为空时为 INVALID_FILE；没有进行中的录音时为 0
     */
    public int stopRecoding() {
        if (recorder != null) {
            // Cleared before stop so the level thread leaves its loop.
            isRecording = false;
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                recorder.release();
                recorder = null;
                throw e;
            }
            recorder.release();
            recorder = null;

            if (file == null || !file.exists() || !file.isFile()) {
                return INVALID_FILE;
            }
            if (file.length() == 0) {
                // An empty file is deleted so no empty recording is left behind.
                file.delete();
                return INVALID_FILE;
            }
            // Integer division drops the fraction: 2999 ms gives 2 seconds.
            int seconds = (int) (new Date().getTime() - startTime) / 1000;
            EMLog.d(TAG, "voice recording finished. seconds:" + seconds + " file length:" + file.length());
            return seconds;
        }
        return 0;
    }

    public String getVoiceFilePath() {
        return voiceFilePath;
    }

    private String getVoiceFileName(String uid) {
        return uid + System.currentTimeMillis() + EXTENSION;
    }
}
