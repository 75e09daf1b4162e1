/*
 * Produces new-message signals: an ordered broadcast for each incoming message, a text
 * notification that opens MainActivity, and a throttled vibrate and sound alert. The singleton
 * keeps the context it was first created with, plus the notification, audio and vibrator services
 * fetched in the constructor. notifyOnNewMsg checks the chat options, a 3-second throttle, ringer
 * mode and the user's shake and sound settings before vibrating or playing the bundled sound
 * through playVoice.
 */
package com.melmeza.echat.icbc.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.os.Vibrator;

import android.support.v4.app.NotificationCompat;

import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.activity.MainActivity;
import com.melmeza.echat.icbc.chatui.setting.service.SettingMgr;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.utils.EMLog;

public class EMNotifier {

    private static EMNotifier instance = null;
    /**
     * Static and only used by stop(), which stops and clears it if set.
     */
    static Ringtone ringtone = null;

    private Context appContext;

    /**
     * Time in ms of the last alert that passed the 3-second check; it starts at 0, so the first
     * alert is not skipped.
     */
    private long lastNotifiyTime;
    private AudioManager audioManager;
    private Vibrator vibrator;
    private NotificationManager notificationManager;
    MediaPlayer mediaPlayer;

    /**
     * Later calls return the first instance and ignore their context argument.
     */
    public synchronized static EMNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new EMNotifier(context);
            return instance;
        } else {
            return instance;
        }
    }

    private EMNotifier(Context context) {
        this.notificationManager = null;
        this.appContext = context;

        if (this.notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void stop() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    public void sendBroadcast(EMMessage message) {
        Intent intent = new Intent(EMChatManager.getInstance().getNewMessageBroadcastAction());

        // broadcast msgid
        intent.putExtra("msgid", message.getMsgId());
        intent.putExtra("notification", message.getNotification());
        intent.putExtra("from", message.getConversationChatter());
        intent.putExtra("type", message.getType().ordinal());
        EMLog.d("notify", "send new message broadcast for msg:" + message.getMsgId());
        // Sent ordered and with no receiver permission, so receivers get it one at a time in
        // priority order.
        appContext.sendOrderedBroadcast(intent, null);
    }

    public void notifyText(final String text) {
        // Null or empty text shows no notification.
        if (text == null || text.length() == 0) {
            return;
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(appContext)
                        .setSmallIcon(appContext.getApplicationInfo().icon)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true);

        mBuilder.setTicker(text);

        mBuilder.setContentTitle(text);

        Intent intent = new Intent(appContext, MainActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The fixed id 341 serves as both the notification id and the PendingIntent request code,
        // so each new text replaces the previous notification; FLAG_ONE_SHOT lets the intent be
        // used once.
        int notifyID = 341;

        PendingIntent pendingIntent = PendingIntent
                .getActivity(appContext, notifyID, intent,
                        PendingIntent.FLAG_ONE_SHOT);

        mBuilder.setContentIntent(pendingIntent);
        Notification notification = mBuilder.build();

        // 发送通知
        notificationManager.notify(notifyID, notification);
    }

    private void playVoice(Context context) {
        try {
            AudioManager mAudioManager = (AudioManager) EChatApp.applicationContext.getSystemService(Context.AUDIO_SERVICE);
            int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
            // Sound plays only when the ring stream volume is above zero.
            if (streamVolume > 0) {
                AssetFileDescriptor afd = context.getAssets()
                        .openFd("mail_voice.wav");
                // The completion listener releases the player held in the field when playback ends
                // and clears it. On any failure, the catch releases and clears it the same way,
                // and the error is otherwise ignored.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());

                mediaPlayer.prepare();
                mediaPlayer
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                        });
                mediaPlayer.start();
            }
        } catch (Exception e) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    public void notifyOnNewMsg() {
        if (EMChatManager.getInstance().getChatOptions().getNotifyBySoundAndVibrate()) {
            // Example: messages at 0 s and 2 s give one alert, and a third at 3.5 s alerts again.
            // lastNotifiyTime is updated only when a message passes this check, so skipped
            // messages do not extend the window.
            if (System.currentTimeMillis() - lastNotifiyTime < 3000) {
                // received new messages within 3 seconds, skip play ringtone
                return;
            }
            try {
                // The time is recorded before the silent-mode check, so a call in silent mode
                // still starts a new 3-second window.
                lastNotifiyTime = System.currentTimeMillis();

                // check if in silent mode
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    EMLog.e("notify", "in slient mode now");
                    return;
                } else {

                    // Vibration (1000 ms) and sound are switched separately and happen only when
                    // their setting equals 1.
                    if (SettingMgr.getNtfShake() == 1) {
                        vibrator.vibrate(1000);
                    }
                    if (SettingMgr.getNtfSound() == 1) {
                        playVoice(EChatApp.applicationContext);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
