/*
 * Plays voice clips for the page through one shared MediaPlayer. playVoice either resumes the clip
 * last paused or stops the current player and starts a new one for fileId. pauseVoice records
 * which id was paused, and stopVoice only stops playback. Resuming happens only when pauseVoice
 * ran with a matching id before the next playVoice; a finished clip releases the player and clears
 * the field.
 */
package com.melmeza.echat.icbc.chatui.webview;

import android.media.MediaPlayer;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.StorageHelper;

import java.io.File;

import org.apache.cordova.CallbackContext;

public class VoicePlugin {
    /**
     * An empty value means nothing is waiting to resume; pauseVoice sets it and a successful
     * resume clears it.
     */
    private String lastVoiceId = "";

    private static VoicePlugin instance = new VoicePlugin();

    public static VoicePlugin getInstance() {
        return instance;
    }

    private MediaPlayer mediaPlayer;

    /**
     * 开始播放
     */
    public void playVoice(Bean param, CallbackContext callback) {
        String fileId = param.getStr("fileId");
        // A suffix test: a paused id "dir/a.amr" and a fileId of "a.amr" count as the same clip
        // and resume playback.
        if (lastVoiceId.endsWith(fileId) && mediaPlayer != null) {
            mediaPlayer.start();
            lastVoiceId = "";
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
            mediaPlayer = new MediaPlayer();
            try {
                // fileId 可以是网络地址，也可以是本地语音目录下的文件名
                if (fileId.startsWith("http://")) {
                    mediaPlayer.setDataSource(fileId);
                } else {
                    File file = StorageHelper.getInstance().getVoicePath();
                    for (File f : file.listFiles()) {
                        if (f.getName().equals(fileId)) {
                            mediaPlayer.setDataSource(f.getAbsolutePath());//设置音源
                        }
                    }
                }

                mediaPlayer.prepare();//准备

            } catch (Exception e) {
                System.out.print("" + e.toString());
                // The failed player is released and the field cleared, so the next call starts
                // from a fresh player.
                mediaPlayer.release();
                mediaPlayer = null;
                callback.error(e.toString());
                return;
            }
            mediaPlayer.start();
            // When playback finishes, the player is released and the field is nulled, so the next
            // playVoice creates a new one instead of resuming.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            });
            callback.success();
        }
    }

    /**
     * 暂停播放
     */
    public void pauseVoice(Bean param, CallbackContext callback) {
        String fileId = param.getStr("fileId");
        // The id is recorded even when no player exists, so the following playVoice for that id
        // starts a new player, because its resume check also needs a player.
        lastVoiceId = fileId;
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        callback.success();
    }

    /**
     * 停止播放
     */
    public void stopVoice(Bean param, CallbackContext callback) {
        param.getStr("fileId");
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        callback.success();
    }
}
