/*
 * Lets the user edit a feedback text and add or remove voice clips, then hands the result to
 * DisplayMindInputDialogPlugin. onCreate turns the "parambean" extra into a Bean that supplies the
 * starting text, the server file list, the upload and server URLs and a list of stock phrases.
 * Recording runs in a popup whose PressToSpeakListen drives VoiceRecorder. doVoiceSuccess then
 * uploads the clip, and the upload callback adds the returned file to listBeanSounds and, through
 * listHander, a new row in layout. Deleting a server clip adds its id to ids, and saving sends the
 * text, newFiles and delFileIds together.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.activity.ContactDetailActivity;
import com.melmeza.echat.icbc.chatui.adapter.VoicePlayClickListener;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.chatui.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.icbc.chatui.utils.CommonUtils;
import com.melmeza.echat.icbc.chatui.webview.DisplayMindInputDialogPlugin;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.HttpPostProgressHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.ToastUtils;
import com.melmeza.echat.icbc.utils.VoiceRecorder;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AdviceActivity extends BaseActivity {
    private EditText edit;
    /**
     * Beans returned by uploads made in this session. Saving sends this list as "newFiles", and
     * listHander always draws a row for its last element.
     */
    private List<Bean> listBeanSounds = new ArrayList<Bean>();// 加入集合;


    /**
     * Holds one row per voice clip. The clear button removes children from index 1 on, so the
     * first child stays and rows are appended after it.
     */
    private LinearLayout layout;
    /**
     * Built on the first tap of the sounds button and reused after that. PressToSpeakListen
     * ignores touches while the popup is not showing.
     */
    private View voicePopupView;
    private PopupWindow pop;
    /**
     * voice and voiceAnimation point at the row icon that is animating now. mediaPlayer plays that
     * row and is released and set to null on completion or error.
     */
    private AnimationDrawable voiceAnimation;
    private ImageView voice;
    private MediaPlayer mediaPlayer;
    /**
     * Ids of server files the user removed. Long-press delete and the clear button fill it, and
     * saving sends it as "delFileIds".
     */
    private List<String> ids = new ArrayList<String>();
    private Bean paramBean=null;
    /**
     * Static, so a serverUrl from an earlier launch stays in use when a later parambean has none.
     */
    private static String fileUrl = "";
    /**
     * Files already on the server, from "files". A deleted row's id is recorded only when its bean
     * is in this list.
     */
    private List<Bean> fileList;
    /**
     * Text in the field right after prefill. back() compares against it to detect edits.
     */
    private String editText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setBarTitle(R.string.advice);
        edit = (EditText) findViewById(R.id.feed_edit);

        // The extra is a serializable HashMap that goes through JSON to become a Bean. If that
        // fails, the method returns after the toast, so no listeners are set and paramBean stays
        // null.
        String json = JsonUtils.toJson((HashMap)getIntent().getSerializableExtra("parambean"));
        try {
            JSONObject object = new JSONObject(json);
            paramBean = JsonUtils.toBean(object);
        } catch (Exception e) {
            showShortMsg("数据转换错误");
            return;
        }
        // The conversion succeeded, so paramBean holds the passed data here.
        if (StringUtils.isNotEmpty(paramBean.getStr("serverUrl"))) {
            fileUrl = paramBean.getStr("serverUrl");
        }
        // A non-empty "content" becomes the text. Otherwise "placeholder" is shown only as a hint,
        // and the text is left unchanged.
        if (StringUtils.isNotEmpty(paramBean.getStr("content"))) {
            edit.setText(paramBean.getStr("content"));
        } else {
            edit.setHint(paramBean.getStr("placeholder"));
        }
        // Taken after the prefill, so back() counts only edits made after the screen opened.
        editText = edit.getText().toString();

        final List<Bean> listBean = paramBean.getList("customMindList");

        // Opens CommonActivity with the stock phrases under "list". onActivityResult appends the
        // phrase the user picks.
        findViewById(R.id.changyong).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bean param = new Bean();
                param.put("list", listBean);
                Intent intent = new Intent(AdviceActivity.this, CommonActivity.class);
                intent.putExtra("list", param);
                startActivityForResult(intent, 21);
            }
        });


        findViewById(R.id.sounds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popup views are inflated and wired only once, on the first tap. Later taps only
                // show or hide the popup.
                if (pop == null) {
                    voicePopupView = View.inflate(AdviceActivity.this, R.layout.voice, null);
                    ImageView recordButton = (ImageView) voicePopupView.findViewById(R.id.lu_voice);
                    recordButton.setOnTouchListener(new PressToSpeakListen());

                    recordingContainer = voicePopupView.findViewById(R.id.recording_container1);
                    recordingHint = (TextView) voicePopupView.findViewById(R.id.recording_hint);
                    pop = new PopupWindow(voicePopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
                    // The transparent background and outside-touchable flag let a tap outside the
                    // popup dismiss it.
                    pop.setBackgroundDrawable(new ColorDrawable(0));
                    pop.setOutsideTouchable(true);
                    pop.setFocusable(true);
                    pop.setAnimationStyle(R.style.datetimeDialog);
                }
                // Each tap toggles the popup. Showing it also hides the soft keyboard so the
                // keyboard does not cover the popup at the bottom.
                if (!pop.isShowing()) {
                    pop.showAtLocation((View) findViewById(R.id.pp), Gravity.BOTTOM, 0, 0);
                    closeInputMethod();
                } else {
                    pop.dismiss();
                }
            }
        });


        // micImageHandler handles no messages, so the recorder's messages to it have no effect
        // here.
        voiceRecorder = new VoiceRecorder(micImageHandler);
        // The dim wake lock keeps the screen on while recording. It is acquired on press and
        // released on release, on timeout or on a failed start.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");

        layout = (LinearLayout) findViewById(R.id.sounds_layout);
        fileList = paramBean.getList("files");
        // Each server file becomes a row. Every bean needs a FILE_SIZE that parses as an int, or
        // createView throws.
        for (Bean soundFileBean : fileList) {
            createView(soundFileBean);
        }
        findViewById(R.id.btn_save_message).setOnClickListener(listener);

        // Empties the text, removes every clip row after the first child, and moves each server
        // file id into ids without duplicates. It also empties both file lists. After this, saving
        // sends empty content, no new files and every server file id, unless the user enters more
        // first.
        findViewById(R.id.btn_clear_messages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit.setText("");
                layout.removeViews(1, layout.getChildCount()-1);
                for (Bean serverFile : fileList) {
                    if (!ids.contains(serverFile.getId())) {
                        ids.add(serverFile.getId());
                    }
                }
                fileList.clear();
                listBeanSounds.clear();
                Bean bean = new Bean();
                bean.set("content",edit.getText().toString());
                bean.set("newFiles", listBeanSounds);
                bean.set("delFileIds",ids);
                Log.i("data",bean.toString());
            }
        });
    }


    /**
     * Hides the soft keyboard for the window of the focused view. Nothing happens when the IME is
     * inactive, no view has focus or the view has no window token.
     */
    public void closeInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive()) {

            if (getCurrentFocus() != null) {
                IBinder binder = getCurrentFocus().getWindowToken();
                if (binder != null) {
                    imm.hideSoftInputFromWindow(binder,
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }

    }

    /**
     * Save button: builds the result and closes the screen.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            createBean();
        }
    };


    @Override
    public void back(View view) {
        // Counts as a change any recorded deletion, any upload made this session, or text that
        // differs from the snapshot. Then a confirm dialog asks first, and only its confirm button
        // finishes. Otherwise the screen closes at once and nothing is passed to the plugin.
        if (ids.size() > 0 || listBeanSounds.size() > 0 || !editText.equals(edit.getText().toString())) {
            final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);

            dialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            }).setContentText("确定要取消操作吗?");
        } else {
            finish();
        }
    }

    /**
     * Packs the text, the uploads made this session and the ids to delete into one Bean. It passes
     * that Bean to the plugin's singleton and then finishes, so this is the only path that reports
     * a result.
     */
    private void createBean() {
        Bean bean = new Bean();
        bean.set("content", edit.getText().toString());
        bean.set("newFiles", listBeanSounds);
        bean.set("delFileIds", ids);

        Log.i("data", bean.toString());
        DisplayMindInputDialogPlugin.instance().setResult(bean);
        finish();
    }


    /**
     * Adds one clip row for a file bean. The bubble width comes from FILE_SIZE, the avatar is the
     * logged-in user's icon, a tap plays the clip and a long press offers deletion.
     */
    private void createView(final Bean fileBean) {
        final View soundsView = View.inflate(this, R.layout.row_sent_voice, null);
        LinearLayout parent = (LinearLayout) soundsView.findViewById(R.id.iv_voice_parent);
        ViewGroup.LayoutParams lp = parent.getLayoutParams();
        // FILE_SIZE is read as a string, so a missing or non-numeric value throws
        // NumberFormatException here.
        int fileSize =  Integer.parseInt(fileBean.getStr("FILE_SIZE"));
        // FILE_SIZE divided by 500 is passed as the duration. For example 7500 gives 15, which
        // getRenderWidth turns into 64 dip.
        lp.width = getRenderWidth(this, fileSize / 500);
        parent.setLayoutParams(lp);

        ImageView icon = (ImageView) soundsView.findViewById(R.id.iv_userhead);
        final String code = EMSessionManager.getLoginInfo().getCode();
        String uri = ImageUtils.getUserIconUrl(code);
        ImageLoaderService.getInstance().displayImage(uri, icon, ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the avatar opens the logged-in user's own contact detail, keyed by the
                // login code.
                Intent intent = new Intent(AdviceActivity.this, ContactDetailActivity.class).putExtra("userId", code);
                startActivity(intent);
            }
        });

         final ImageView imageView = (ImageView) soundsView.findViewById(R.id.iv_voice);
                // The tag holds the file id. playAndAnimation appends it after "file/" to build
                // the playback URL.
                imageView.setTag(fileBean.getId());
        soundsView.findViewById(R.id.iv_voice_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playAndAnimation(imageView);
            }
        });
        soundsView.findViewById(R.id.iv_voice_parent).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                List<CommonMenuItem> list = new ArrayList<CommonMenuItem>();
                list.add(CommonMenuItem.create("DETELE", getResources().getString(R.string.DETELE)));

                final CommonMenuDialog commonMenuDialog = new CommonMenuDialog(AdviceActivity.this, list);
                commonMenuDialog.itemClick(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        commonMenuDialog.dismiss();
                        CommonMenuItem commonMenuItem = (CommonMenuItem) v.getTag();
                        if ("DETELE".equals(commonMenuItem.getCode())) {
                            // Removing the bean from listBeanSounds keeps a clip uploaded this
                            // session out of newFiles. A clip from the server instead adds its id
                            // to ids so the save can delete it.
                            layout.indexOfChild(soundsView);
                            layout.removeView(soundsView);
                            listBeanSounds.remove(fileBean);
                            if (fileList != null &&fileList.contains(fileBean)) {
                                ids.add(fileBean.getId());
                            }
                        }
                    }
                });
                // Returning true consumes the long press, so the row's click listener does not
                // also start playback.
                return true;


            }
        });
        soundsView.findViewById(R.id.more_select_box).setVisibility(View.INVISIBLE);

        layout.addView(soundsView);
    }

    /**
     * Maps a duration to a bubble width in dip, then converts to pixels. From a 28 dip base it
     * adds 3 per unit above 2 up to 10, 2.5 per unit up to 20, 2 per unit up to 30, 1.5 per unit
     * up to 40, and 1 per unit after that. Each step is cut to int. For example, 2 or less gives
     * 28, and 15 gives (int)(52 + 12.5) = 64. 45 gives 52, 77, 97, 112, then 117.
     */
    public static int getRenderWidth(Context context, int duration) {
        int minbtnWidth = 28;// dip
        float[] durationWidth = {3, 2.5f, 2, 1.5f};// 每秒对应的所占的宽度数
        if (duration > 2) {
            if (duration < 10) {
                minbtnWidth = (int) (minbtnWidth + (duration - 2) * durationWidth[0]);
            } else if (duration < 20) {
                minbtnWidth = (int) (minbtnWidth + 8 * durationWidth[0]);
                minbtnWidth = (int) (minbtnWidth + ((duration - 10)) * durationWidth[1]);
            } else if (duration < 30) {
                minbtnWidth = (int) (minbtnWidth + 8 * durationWidth[0]);
                minbtnWidth = (int) (minbtnWidth + 10 * durationWidth[1]);
                minbtnWidth = (int) (minbtnWidth + (duration - 20) * durationWidth[2]);
            } else if (duration < 40) {
                minbtnWidth = (int) (minbtnWidth + 8 * durationWidth[0]);
                minbtnWidth = (int) (minbtnWidth + 10 * durationWidth[1]);
                minbtnWidth = (int) (minbtnWidth + 10 * durationWidth[2]);
                minbtnWidth = (int) (minbtnWidth + (duration - 30) * durationWidth[3]);

            } else {
                minbtnWidth = (int) (minbtnWidth + 8 * durationWidth[0]);
                minbtnWidth = (int) (minbtnWidth + 10 * durationWidth[1]);
                minbtnWidth = (int) (minbtnWidth + 10 * durationWidth[2]);
                minbtnWidth = (int) (minbtnWidth + 10 * durationWidth[3]);
                minbtnWidth = (int) (minbtnWidth + (duration - 40) * 1);
            }
        }
        return MomentsUtils.dip2px(context, minbtnWidth);
    }


    /**
     * A null argument means playback ended. It stops the animation and resets the current icon.
     * Otherwise it resets the previous icon, and if an animation is running it stops it and
     * releases the old player. Then it makes this row current, starts its animation and streams
     * the clip.
     */
    private void playAndAnimation(ImageView voiceIconView) {
        if (voiceIconView == null) {
            voiceAnimation.stop();
            voice.setImageResource(R.drawable.chatto_voice_playing);

            return;
        }

        if (voice != null)
            voice.setImageResource(R.drawable.chatto_voice_playing);

        if (voiceAnimation != null && voiceAnimation.isRunning()) {
            voiceAnimation.stop();
            mediaPlayer.release();
        }

        voice = voiceIconView;

        voiceIconView.setImageResource(R.drawable.voice_to_icon);
        voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
        voiceAnimation.start();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        try {
            // With no server URL, only a toast is shown and no data source is set on this tap. The
            // default set here is used on later taps.
            if (StringUtils.isEmpty(fileUrl)) {
                showShortMsg("servUrl为空");
                fileUrl="http://172.16.0.1:81/";
            }else{
                // Joins the base URL and "file/" with one slash. Both "h/app/" and "h/app" give
                // "h/app/file/" followed by the id.
                if (fileUrl.endsWith("/")) {
                    mediaPlayer.setDataSource(fileUrl+"file/"+voiceIconView.getTag().toString());
                }else {
                    mediaPlayer.setDataSource(fileUrl+"/file/"+voiceIconView.getTag().toString());
                }
                // prepareAsync() returns at once; playback starts when the remote file is ready.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Skips an error from a player that a newer tap has already replaced.
                        if (mp == mediaPlayer) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                            playAndAnimation(null);
                        }
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener for it.
                        return true;
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        // Completion releases the player and sends null back through this method
                        // to stop the animation and restore the icon.
                        mediaPlayer.release();
                        mediaPlayer = null;
                        playAndAnimation(null);
                    }
                });
                mediaPlayer.prepareAsync();
            }

        } catch (Exception e) {
            // Covers failures from setDataSource or prepareAsync. It drops the player and resets
            // the icon the same way as an error.
            EMLog.e("AdviceActivity", e.getMessage(), e);
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            playAndAnimation(null);
        }
    }

    private VoiceRecorder voiceRecorder;
    private PowerManager.WakeLock wakeLock;
    private View recordingContainer;
    private TextView recordingHint;
    /**
     * Passed to VoiceRecorder in onCreate. Its handleMessage is empty, so nothing reacts to the
     * recorder's messages.
     */
    private Handler micImageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
        }
    };

    /**
     * Sends a recorded file to the server's "file/" URL. The form fields come from the query
     * string of uploadUrl, so "x?a=1&b=2" gives a=1 and b=2. With no "?" the whole string is
     * split. Every pair must contain "=". This parsing runs before the try, so a bad pair throws
     * to doVoiceSuccess, which shows the send-failed toast.
     */
    private void upload(String path, int length) {
        Bean bean = new Bean();
        String[] pairs = paramBean.getStr("uploadUrl").substring(paramBean.getStr("uploadUrl").indexOf("?") + 1).split("&");
        for (String pair : pairs) {
            String key = pair.substring(0, pair.indexOf("="));
            String value = pair.substring(pair.indexOf("=") + 1);
            bean.put(key, value);
        }
        // The clip length goes to the server as a string field next to the query fields.
        bean.put("voiceLength", "" + length);

        try {
            EMLog.d("FeedbackActivity", "====start upload---->");
            // The cookies from the launching intent go with the upload request.
            String cookies = getIntent().getStringExtra("Cookies");

            String fileServerUrl = "";
            if(paramBean.getStr("serverUrl").endsWith("/")){
                fileServerUrl = paramBean.getStr("serverUrl")+"file/";
            }else{
                fileServerUrl = paramBean.getStr("serverUrl")+"/file/";
            }
            ShortConnection.uploadToOtherSys(fileServerUrl, path, bean, cookies, new HttpPostProgressHandler() {

                @Override
                public void onProgress(long value) {


                }

                @Override
                public void onSuccess(OutBean outBean) {
                    // Only the first returned bean is used. It is tagged with FILE_CAT MIND_SOUNDS
                    // and added to listBeanSounds before the message is sent, so listHander finds
                    // it as the last element.
                    List<Bean> list = outBean.getDataList();
                    if(list != null && list.size()!=0) {
                        Bean fileBean = list.get(0);
                        Log.i("feedbackActivity", "成功" + fileBean.getId());
                        fileBean.set("FILE_CAT", "MIND_SOUNDS");
                        listBeanSounds.add(fileBean);//加入集合
                        android.os.Message msg = new android.os.Message();
                        listHander.sendMessage(msg);
                    }

                }

                @Override
                public void onError(OutBean outBean) {
                    // A failed upload is only logged, so no row appears and nothing joins
                    // newFiles.
                    Log.i("feedbackActivity", outBean.toString());
                }
            });
        } catch (Exception e) {
            EMLog.e("feedbackActivity", e.getMessage(), e);
        }
    }

    /**
     * Created as a field during activity construction, so it runs on the main thread. That is
     * where the new row is inflated and the popup is closed after an upload.
     */
    private Handler listHander = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Bean fileBean = listBeanSounds.get(listBeanSounds.size() - 1);
            createView(fileBean);
            if (pop != null && pop.isShowing()) {
                pop.dismiss();
            }
        }
    };
    /**
     * Receives voiceRecorder each time doVoiceSuccess accepts a clip.
     */
    List<VoiceRecorder> listVoice = new ArrayList<VoiceRecorder>();

    /**
     * 按住说话listener
     */
    class PressToSpeakListen implements View.OnTouchListener {
        /**
         * Press to record, drag above the button to cancel, release to stop and upload. A 60 s
         * timer stops the recording on its own if the finger stays down.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches do nothing while the popup exists but is hidden.
            if (pop != null && !pop.isShowing())
                return false;
            // Once the 60 s timer fires, isTimeout stays true until the next press, and the rest
            // of that gesture is ignored.
            if (isTimeout && event.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new press clears the timeout flag from any earlier gesture.
                    isTimeout = false;
                    TextView downHint = (TextView) voicePopupView.findViewById(R.id.hint_text);
                    downHint.setText("松手发送");

                    // Recording needs external storage. Without it a toast is shown and false is
                    // returned, so the gesture ends here.
                    if (!CommonUtils.isExitsSdcard()) {
                        String noSdcardMsg = getResources().getString(R.string.Send_voice_need_sdcard_support);
                        Toast.makeText(AdviceActivity.this, noSdcardMsg, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    try {
                        v.setPressed(true);
                        wakeLock.acquire();
                        // Stops any voice clip that VoicePlayClickListener's shared static state
                        // reports as playing, so it does not play over the recording.
                        if (VoicePlayClickListener.isPlaying)
                            VoicePlayClickListener.currentPlayListener.stopPlayVoice();
                        recordingContainer.setVisibility(View.VISIBLE);
                        recordingHint.setText(getString(R.string.move_up_to_cancel));
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                        voiceRecorder.startRecording(null, "", getApplicationContext());
                        // Daemon timer that ends the recording after 60 s even if the finger is
                        // still down. It is cancelled on an early release.
                        final Timer timer = new Timer(true);
                        // recordTimer always holds the newest press's timer. cancelRecordTimer
                        // uses it on release.
                        recordTimer = timer;
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        timer.cancel();
                                        // Guards against a task that was already queued when its
                                        // timer was cancelled or replaced by a later press. Only
                                        // the current timer may finish the recording.
                                        if (recordTimer != timer) {
                                            return;
                                        }
                                        recordTimer = null;
                                        isTimeout = true;
                                        recordingContainer.setVisibility(View.INVISIBLE);
                                        if (wakeLock.isHeld())
                                            wakeLock.release();
                                        // On timeout, the clip is finished and uploaded as if the
                                        // finger had been released inside the button.
                                        doVoiceSuccess();
                                    }

                                });
                            }
                        }, 60 * 1000);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        v.setPressed(false);
                        if (wakeLock.isHeld())
                            wakeLock.release();
                        if (voiceRecorder != null)
                            voiceRecorder.discardRecording();
                        recordingContainer.setVisibility(View.INVISIBLE);
                        Toast.makeText(AdviceActivity.this, R.string.recoding_fail, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                case MotionEvent.ACTION_MOVE: {
                    // A negative y means the finger has moved above the top of the button. The
                    // hint then switches to release-to-cancel.
                    if (event.getY() < 0) {
                        recordingHint.setText(getString(R.string.release_to_cancel));
                        recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
                    } else {
                        recordingHint.setText(getString(R.string.move_up_to_cancel));
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    TextView upHint = (TextView) voicePopupView.findViewById(R.id.hint_text);
                    upHint.setText("长按说话");
                    // The timer is cancelled first so it cannot also finish this recording after
                    // the release.
                    cancelRecordTimer();
                    v.setPressed(false);
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    if (event.getY() < 0) {
                        // discard the recorded audio.
                        voiceRecorder.discardRecording();
                        pop.dismiss();
                    } else {
                        // stop recording and upload the voice file
                        doVoiceSuccess();
                    }
                    return true;
                // Other actions, such as ACTION_CANCEL, stop the timer and throw away the
                // recording.
                default:
                    cancelRecordTimer();
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (voiceRecorder != null)
                        voiceRecorder.discardRecording();

                    return false;
            }
        }
    }


    /**
     * Set by the 60 s timer, cleared on the next press. While it is true, PressToSpeakListen
     * ignores every event except ACTION_DOWN.
     */
    private boolean isTimeout = false;
    private Timer recordTimer;

    /**
     * Safe to call repeatedly: it does nothing once the timer has been cleared.
     */
    private void cancelRecordTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
    }

    /**
     * Runs only while the popup is showing. It stops the recorder and chooses the toast or the
     * upload from the returned length.
     */
    private void doVoiceSuccess() {
        if (pop != null && pop.isShowing()) {
            String noPermissionMsg = getResources().getString(R.string.Recording_without_permission);
            String tooShortMsg = getResources().getString(R.string.The_recording_time_is_too_short);
            String sendFailedMsg = getResources().getString(R.string.send_failure_please);
            try {
                int length = voiceRecorder.stopRecoding();
                // A positive length is a valid clip. INVALID_FILE means no permission to record, and any
                // other value means the recording was too short.
                if (length > 0) {
                    ToastUtils.shortMsg("成功");
                    listVoice.add(voiceRecorder);
                    // The upload takes the recorder's file path and a second stopRecoding() result
                    // as the clip length.
                    upload(voiceRecorder.getVoiceFilePath(), voiceRecorder.stopRecoding());
                } else if (length == VoiceRecorder.INVALID_FILE) {
                    Toast.makeText(getApplicationContext(), noPermissionMsg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), tooShortMsg, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) { // 调用stopRecoding时可能会出现异常
                // Any exception from stopping or from upload's query parsing ends here with the
                // send-failed toast.
                e.printStackTrace();
                Toast.makeText(AdviceActivity.this, sendFailedMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result appends the "TITLE" of the returned map to the end of the text, whatever
        // the request code. A cancelled pick leaves the text unchanged.
        if (resultCode == RESULT_OK) {
            HashMap<String, String> map = (HashMap<String, String>) data.getSerializableExtra("ok");
            edit.append(map.get("TITLE"));
        }
    }


}
