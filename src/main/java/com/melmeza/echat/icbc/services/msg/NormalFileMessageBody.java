/*
 * Models a plain file attachment in chat and draws it as a sent or received file row. A body is
 * built from a local File, from a name and remote id, or from a Parcel; parceling and the JSON
 * serialization both carry the name, paths and size. getView rebuilds the row on each call and
 * fills in the name, size, type icon and download state. For sent messages it also drives
 * delivery: a new message goes to sendFileMessage, which sends it once through EMChatManager and
 * updates the row from callbacks, while a row bound during a send polls the message's progress
 * with a timer. Both paths read and change the status on the shared EMMessage.
 */
package com.melmeza.echat.icbc.services.msg;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmeza.echat.icbc.EMCallBack;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ChatActivity;
import com.melmeza.echat.icbc.services.EMChatManager;
import com.melmeza.echat.icbc.services.EMMessageManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.jobTask.TaskUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.FileUtils;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.TextFormater;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class NormalFileMessageBody extends FileMessageBody implements Parcelable {
    private static final String TAG = "NormalFileMessageBody";

    /**
     * Takes the file's absolute path, name and current length; the remote id is left unset here.
     */
    public NormalFileMessageBody(File file) {
        localUrl = file.getAbsolutePath();
        fileName = file.getName();
        fileSize = file.length();
    }

    /**
     * Builds a body for a file known by its remote id. localUrl stays empty, so getView later
     * derives a local path from the id.
     */
    NormalFileMessageBody(String fileName, String remoteUrl) {
        this.fileName = fileName;
        this.remoteUrl = remoteUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor, which reads fileName, localUrl,
        // remoteUrl, fileSize and secret back in the same sequence.
        dest.writeString(fileName);
        dest.writeString(localUrl);
        dest.writeString(remoteUrl);
        dest.writeLong(fileSize);
        dest.writeString(secret);
    }

    public NormalFileMessageBody() {

    }

    /**
     * 反序列化
     *
     * @param in
     */
    private NormalFileMessageBody(Parcel in) {
        fileName = in.readString();
        localUrl = in.readString();
        remoteUrl = in.readString();
        fileSize = in.readLong();
        secret = in.readString();
    }

    @Override
    public String toString() {
        return "normal file:" + fileName + ",localUrl:" + localUrl + ",remoteUrl:" + remoteUrl + ",file size:" + fileSize;
    }

    public void setFileSize(long size) {
        fileSize = size;
    }

    public long getFileSize() {
        return fileSize;
    }


    // 文件大小
    long fileSize;

    @Override
    public EMMessage.Type getType() {
        return EMMessage.Type.FILE;
    }

    @Override
    public String getDigest() {
        // The digest is the localized generic file label, not the file name.
        return getString(R.string.file);
    }

    @Override
    public View getView(final ChatActivity activity, View convertView, final int position) {
        Holder holder = null;

        // 每次都重新创建视图
        if (holder == null) {
            if (isReceived()) {
                convertView = View.inflate(activity, R.layout.row_received_file, null);
            } else {
                convertView = View.inflate(activity, R.layout.row_sent_file, null);
            }

            holder = new Holder();
            holder.isReceived = isReceived();

            holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
            holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
            holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
            holder.tv = (TextView) convertView.findViewById(R.id.percentage);

            holder.tv_file_name = (TextView) convertView.findViewById(R.id.tv_file_name);
            holder.tv_file_size = (TextView) convertView.findViewById(R.id.tv_file_size);
            holder.tv_file_download_state = (TextView) convertView.findViewById(R.id.tv_file_state);
            holder.ll_container = (LinearLayout) convertView.findViewById(R.id.ll_file_container);
            holder.fileImg = (ImageView) convertView.findViewById(R.id.fileImg);

            holder.more_select_box = (ImageView) convertView.findViewById(R.id.more_select_box);
            convertView.setTag(holder);
        }

        holder._PK_ = getEMMessage().getMsgId();

        showBaseInfo(activity, position, holder.nicknameView, holder.head_iv, holder.timestamp);

        holder.tv_file_name.setText(getFileName());
        // TextFormater turns the byte count into a display string.
        holder.tv_file_size.setText(TextFormater.getDataSize(getFileSize()));
        String suffix = FileUtils.getFileSuffix(getFileName());
        // The file name's suffix selects an icon from TaskUtils.fileType when that table has an
        // entry for it; any other suffix gets the unknown-file icon.
        if (TaskUtils.fileType.isNotEmpty(suffix)) {
            holder.fileImg.setImageResource(TaskUtils.fileType.getInt(suffix));
        } else {
            holder.fileImg.setImageResource(R.drawable.app_attach_file_icon_unknow);
        }

        // 设置内容
        String filePath = getLocalUrl();
        // With no local path yet, one is derived from the remote id and stored on the body, so
        // later binds and the click handler use the same path.
        if (filePath == null || filePath.length() == 0) {
            filePath = FileUtils.getLocalFilePathFromFileId(getRemoteUrl());
            setLocalUrl(filePath);
        }

        EMLog.d(TAG + "-filePath", filePath);

        final File file = new File(filePath);

        holder.ll_container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opening is delegated to FileUtils with the remote id, the name and the local
                // path as read at click time.
                FileUtils.openFileStandard(activity, getRemoteUrl(), getFileName(), getLocalUrl(), null);
            }
        });

        setOnLongClickListener(activity, holder.ll_container, position);

        String downloadedText = activity.getResources().getString(R.string.Have_downloaded);
        String notDownloadedText = activity.getResources().getString(R.string.Did_not_download);

        // file is never null after construction, so the state shown depends only on whether a file
        // exists at the path.
        if (file != null && file.exists()) {
            // 表示已下载过此文件
            holder.tv_file_download_state.setText(downloadedText);
        } else {
            // 没有下载
            holder.tv_file_download_state.setText(notDownloadedText);
        }

        // 不是接收的消息
        if (!isReceived()) {
            // 设置消息发送状态
            final Holder finalHolder = holder;
            EMMessage message = getEMMessage();
            // Each status maps to one visual state: SUCCESS hides the progress and error icon,
            // FAIL shows the error icon, INPROGRESS starts polling, and CREATE or any other status
            // starts the send.
            switch (message.status) {
                case SUCCESS: // 发送成功
                    finalHolder.pb.setVisibility(View.INVISIBLE);
                    finalHolder.tv.setVisibility(View.INVISIBLE);
                    finalHolder.staus_iv.setVisibility(View.INVISIBLE);
                    break;
                case FAIL: // 发送失败
                    finalHolder.pb.setVisibility(View.INVISIBLE);
                    finalHolder.tv.setVisibility(View.INVISIBLE);
                    finalHolder.staus_iv.setVisibility(View.VISIBLE);
                    break;
                case INPROGRESS:// 发送中
                    // At most one timer runs for each message id; rebinding during a send replaces
                    // it with a timer that updates the newly bound row.
                    Timer oldTimer = getTimers().remove(message.getMsgId());
                    if (oldTimer != null) {
                        oldTimer.cancel();
                    }
                    // 定时刷新发送进度
                    Timer timer = new Timer();
                    // The timer is stored under the message id so a later bind can find and cancel
                    // it.
                    getTimers().put(message.getMsgId(), timer);

                    // The timer fires every 500 ms with no delay. It updates the UI on the
                    // main thread and stops itself once the status is SUCCESS or FAIL, or
                    // once the row has been rebound to another message.
                    timer.schedule(new TimerTask() {
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Compares the message id captured when the timer was
                                    // scheduled with the id the row currently holds.
                                    if (!message.getMsgId().equals(finalHolder._PK_)) {
                                        timer.cancel();
                                        return;
                                    }
                                    finalHolder.pb.setVisibility(View.VISIBLE);
                                    finalHolder.tv.setVisibility(View.VISIBLE);
                                    // Progress is read from message.progress on each tick; the
                                    // onProgress callback in sendFileMessage updates only its own
                                    // text view, not this field.
                                    finalHolder.tv.setText(message.progress + "%");
                                    if (message.status == EMMessage.Status.SUCCESS) {
                                        finalHolder.pb.setVisibility(View.INVISIBLE);
                                        finalHolder.tv.setVisibility(View.INVISIBLE);

                                        timer.cancel();
                                    } else if (message.status == EMMessage.Status.FAIL) {
                                        finalHolder.pb.setVisibility(View.INVISIBLE);
                                        finalHolder.tv.setVisibility(View.INVISIBLE);
                                        finalHolder.staus_iv.setVisibility(View.VISIBLE);
                                        // The failure toast appears once, because the timer is
                                        // cancelled in the same tick.
                                        activity.showShortMsg(activity.getString(R.string.send_fail) + activity.getString(R.string.connect_failuer_toast));

                                        timer.cancel();
                                    }

                                }
                            });
                        }
                    }, 0, 500);
                    break;
                case CREATE: // 创建
                default:
                    // A row first bound while the message is new starts the send itself; the
                    // status check in sendFileMessage keeps later binds from sending again.
                    sendFileMessage(activity, finalHolder.tv, finalHolder.pb, finalHolder.staus_iv);
                    break;
            }

        }

        return convertView;
    }

    private void sendFileMessage(final ChatActivity activity, final TextView tv, final ProgressBar pb, final ImageView staus_iv) {
        try {
            // The row is set to 0% before the status check, so a call that returns early still
            // shows the progress view.
            staus_iv.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);
            tv.setVisibility(View.VISIBLE);
            tv.setText("0%");
            final EMMessage msg = getEMMessage();
            // 避免重复发送
            synchronized (msg) {
                if (msg.status != EMMessage.Status.CREATE) {
                    return;
                }
                msg.status = EMMessage.Status.INPROGRESS;
            }
            // The callbacks write into the views captured at send time, which belong to the row
            // that started the send.
            EMChatManager.getInstance().sendMessage(msg, new EMCallBack() {

                @Override
                public void onSuccess() {
                    // Success is persisted through EMMessageManager here; the failure paths change
                    // the status in memory only.
                    msg.status = EMMessage.Status.SUCCESS;
                    EMMessageManager.getInstance().updateMessage(msg);
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            pb.setVisibility(View.GONE);
                            tv.setVisibility(View.GONE);

                        }
                    });
                }

                @Override
                public void onTimeout(String message) {
                    msg.status = EMMessage.Status.FAIL;
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            pb.setVisibility(View.GONE);
                            tv.setVisibility(View.GONE);
                            staus_iv.setVisibility(View.VISIBLE);
                        }
                    });
                    // After the row is updated, the timeout is also passed on to EMCallBack's own
                    // onTimeout.
                    super.onTimeout(message);
                }

                @Override
                public void onError(int code, String error) {
                    msg.status = EMMessage.Status.FAIL;
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Unlike the timeout path, the views become INVISIBLE rather than
                            // GONE, and a long toast is shown.
                            pb.setVisibility(View.INVISIBLE);
                            tv.setVisibility(View.INVISIBLE);
                            staus_iv.setVisibility(View.VISIBLE);
                            activity.showLongMsg(activity.getString(R.string.send_fail) + activity.getString(R.string.connect_failuer_toast));
                        }
                    });
                }

                @Override
                public void onProgress(int progress, String status) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Only the text changes; the status stays INPROGRESS until success or
                            // failure.
                            tv.setText(progress + "%");
                        }
                    });
                }

            });
        } catch (Exception e) {
            // Any exception is logged and swallowed, and the status stays as last set; for
            // example, it stays INPROGRESS if sendMessage itself throws.
            EMLog.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public String toSerialized(boolean isSend) {
        // The JSON holds the remote id under FILE_ID, the local path under FILE_LOCAL, and the
        // name and byte size; isSend does not change the output. For example, a 2048-byte file
        // named a.txt yields file:: followed by JSON holding FILE_NAME a.txt and FILE_SIZE 2048.
        Bean fileBean = new Bean();
        fileBean.set("FILE_ID", getRemoteUrl());
        fileBean.set("FILE_LOCAL", getLocalUrl());
        fileBean.set("FILE_NAME", getFileName());
        fileBean.set("FILE_SIZE", getFileSize());

        String json = JsonUtils.toJson(fileBean);

        return "file" + "::" + json;
    }

    /**
     * Parcel rebuilds bodies through the private Parcel constructor.
     */
    public static final Parcelable.Creator<NormalFileMessageBody> CREATOR = new Creator<NormalFileMessageBody>() {

        @Override
        public NormalFileMessageBody createFromParcel(Parcel parcel) {
            return new NormalFileMessageBody(parcel);
        }

        @Override
        public NormalFileMessageBody[] newArray(int size) {
            return new NormalFileMessageBody[size];
        }
    };

    /**
     * Row views are bound fresh on each getView call; tv shows the send percentage.
     */
    public static class Holder extends MessageHolder {

        public TextView tv;
        public TextView tv_file_name;
        public TextView tv_file_size;
        public TextView tv_file_download_state;
        public LinearLayout ll_container;
        public ImageView fileImg;

    }

}
