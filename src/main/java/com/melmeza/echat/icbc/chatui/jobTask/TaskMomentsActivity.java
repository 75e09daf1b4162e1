/*
 * Shows one task's feed screen: a header with the task's name, description, members, cover, logo
 * and unread-message banners, above a list of feed posts that the user can post to, like, comment
 * on and delete from. onCreate binds the views and, when the task list has never been synced,
 * fetches it before render builds the list; onResume rebuilds the header from TaskDao each time.
 * Server calls go through TaskMomentsServices and TaskService with ShortConnHandler callbacks, and
 * most feed edits end by posting a message to the main-thread handler, which refreshes (what 12)
 * or removes (what 13) a row. The like/comment popup and the comment input share POSITION,
 * TO_USER_NAME and TO_USER_CODE: showMyComment or replySomeBody set them, like, send and comment
 * delete read them, and clear() resets them when the overlay closes.
 */
package com.melmeza.echat.icbc.chatui.jobTask;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.adapter.TaskMomentsAdapter;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.chatui.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.icbc.chatui.moments.MomentsBaseActivity;
import com.melmeza.echat.icbc.chatui.moments.MomentsShareActivity;
import com.melmeza.echat.icbc.dao.TaskDao;
import com.melmeza.echat.icbc.dao.TaskFeedDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.HttpPostProgressHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.jobTask.TaskMomentsServices;
import com.melmeza.echat.icbc.services.jobTask.TaskMsgServices;
import com.melmeza.echat.icbc.services.jobTask.TaskNetService;
import com.melmeza.echat.icbc.services.jobTask.TaskService;
import com.melmeza.echat.icbc.services.jobTask.TaskUtils;
import com.melmeza.echat.icbc.services.jobTask.ViewUtils;
import com.melmeza.echat.icbc.services.jobTask.bean.TaskBean;
import com.melmeza.echat.icbc.services.kv.SharedKeyValueMgr;
import com.melmeza.echat.icbc.utils.CameraHelper;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 任务瞬间界面
 */
public class TaskMomentsActivity extends MomentsBaseActivity implements View.OnClickListener {

    //评论布局
    private View getMyCommentInputLayout;
    /**
     * Popup holding the like and comment buttons; showMyComment moves it beside the tapped button
     * and doComment hides it again when the input opens.
     */
    private LinearLayout myCommentLayout;
    /**
     * Comment input; feedComment sends its current text and doComment empties it before each new
     * comment.
     */
    private EditText et_feedComment;

    /**
     * Rows shown by the list, handed to the adapter in render. Later code edits this list in place
     * with set, remove, clear and addAll and then calls notifyDataSetChanged; render replaces it
     * with a freshly loaded list.
     */
    private List<Bean> feedsList;

    /**
     * Hint label over the comment input: doComment puts the reply-to text in it and a TextWatcher
     * hides it while the input holds any text.
     */
    private TextView tv_feedComment;
    private ImageView moments_cover;
    private ImageView moment_header_userImg;
    private TextView hint_work;
    private TextView toChat;
    private TextView task_name;
    private TextView task_desc;
    private LinearLayout ll_user;
    private LinearLayout ll_msg;
    /**
     * Unread-message banner, inflated by renderHead only when the task has unread messages;
     * doMomentsMessage fills it and removeUnreadheaderView acts on it.
     */
    private View msgHeadView;
    /**
     * Overlay that holds both the popup and the comment input; showMyComment and replySomeBody
     * make it visible and onClickCloseMyComment hides it together with its children.
     */
    private RelativeLayout inputLevel;

    private TaskMomentsAdapter myAdapter;
    /**
     * Looked up in render, so doComment and onClickCloseMyComment depend on render having run
     * before they are used.
     */
    private InputMethodManager inputMethodManager;
    private TaskMomentsListView lvFriend;

    /**
     * Task key read from the launching intent; every DAO call, service call and reload in this
     * screen is scoped by it.
     */
    private String taskId;
    /**
     * Reloaded from TaskDao on each renderHead; stays null when no task is stored for taskId, and
     * then renderHead changes nothing on screen and toModify sends no EXCHANGE_DATA.
     */
    private Bean taskBean;

    /**
     * Read from SharedKeyValueMgr in render, defaulting to 0; doComment falls back to a plain
     * scroll while it is 0.
     */
    private int keybordHeight;//键盘的高度

    /**
     * Index of the feed row the open like/comment popup acts on; -1 means no row is selected.
     * The callback for comment delete reads it when the server answers, so a
     * newer selection in the meantime redirects the update.
     */
    private int POSITION = -1;
    /**
     * Empty or null means the comment goes to the feed itself, in which case doComment names the
     * feed owner; replySomeBody fills both fields and clear() empties them.
     */
    private String TO_USER_NAME;//评论回复的谁
    private String TO_USER_CODE;//评论回复的谁

    /**
     * Binds the views, reads taskId, registers two broadcast receivers that re-run render, clears
     * the task's red flag and then renders, either at once or after a first fetch. Views must be
     * bound before render and renderHead run, since both use them directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_moments);

        inputLevel = (RelativeLayout) findViewById(R.id.inputLevel);
        getMyCommentInputLayout = inputLevel.findViewById(R.id.myCommentInputLayout);

        myCommentLayout = (LinearLayout) inputLevel.findViewById(R.id.myCommentLayout);

        moments_cover = (ImageView) findViewById(R.id.moments_cover);
        moment_header_userImg = (ImageView) findViewById(R.id.moment_header_userImg);

        et_feedComment = (EditText) findViewById(R.id.et_feedComment);
        tv_feedComment = (TextView) findViewById(R.id.tv_feedComment);
        lvFriend = (TaskMomentsListView) findViewById(R.id.moments_feeds);
        ll_user = (LinearLayout) findViewById(R.id.ll_user);
        task_name = (TextView) findViewById(R.id.task_name);
        task_desc = (TextView) findViewById(R.id.task_desc);
        hint_work = (TextView) findViewById(R.id.hint_work);
        toChat = (TextView) findViewById(R.id.toChat);
        ll_msg = (LinearLayout) findViewById(R.id.ll_msg);

        taskId = getIntent().getStringExtra("taskId");

        // Both broadcasts lead to the same full rebuild of the feed list through render; the
        // header is left for renderHead.
        registerReceiver("ACTION_NAME_TASK_FEED_MESSAGE", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                render();
            }
        });

        registerReceiver("ACTION_NAME_TASK_DETAIL_MESSAGE", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                render();
            }
        });

        //清除红点标记
        TaskService.instance().setRedFlag(taskId, false);
        // A last-modified value of 0 or less is taken as never synced: all tasks are fetched under
        // a loading dialog and render runs only once that request succeeds; on error just the
        // error message is shown.
        if(TaskNetService.getLastModified() <= 0) {
            showLoadingDlg("第一次加载数据，请稍等...");
            TaskNetService.getMyAllTasks(this, new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                    cancelLoadingDlg();
                    // The view work in render is posted with runOnUiThread, so it runs on the main
                    // thread whatever thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            render();
                        }
                    });
                }

                @Override
                public void onError(OutBean outBean) {
                    cancelLoadingDlg();
                    showLongMsg(outBean.getRealErrorMsg());
                }
            });
        }else{
            render();
        }
    }

    /**
     * Runs after onCreate and again on every return to this screen, so the header is first drawn
     * here and also shows changes stored while another screen was on top.
     */
    @Override
    protected void onResume() {
        super.onResume();
        renderHead();
    }

    /**
     * Admin flag for this task, refreshed by renderHead from TaskService.ifSystem; it gates only
     * editing the name.
     */
    private boolean isSystem = false;

    /**
     * Maps the tapped view to an editor section. Only NAME requires isSystem; DESC and MEMBER open
     * the editor for any user, and any other id leaves type null, which toModify passes on as it
     * is.
     */
    @Override
    public void onClick(View v) {
        CreateDetailActivity.TYPE type = null;
        switch (v.getId()) {
            case R.id.task_name:
                type = CreateDetailActivity.TYPE.NAME;
                break;
            case R.id.task_desc:
                type = CreateDetailActivity.TYPE.DESC;
                break;
            case R.id.ll_user:
                type = CreateDetailActivity.TYPE.MEMBER;
                break;
        }
        if (type == CreateDetailActivity.TYPE.NAME) {
            if (isSystem) {
                toModify(type);
            } else {
                showLongMsg("您不是管理员，不能修改工作内容。");
            }
        } else {
            toModify(type);
        }
    }

    //type ==null 点击进入详情
    private void toModify(CreateDetailActivity.TYPE type) {
        //跳转传参
        Intent intent = new Intent(this, CreateDetailActivity.class);
        // Opens CreateDetailActivity for taskId with the chosen section; the current taskBean goes
        // along as text under EXCHANGE_DATA only if renderHead found one, and IS_AUTO_SAVE is set
        // to true on every call.
        intent.putExtra("taskId", taskId);
        if (taskBean != null) {
            intent.putExtra("EXCHANGE_DATA", taskBean.toString());
        }
        intent.putExtra("type", type);
        intent.putExtra("IS_AUTO_SAVE", true);
        startActivity(intent);
    }

    // 加载任务头部信息
    private void renderHead() {
        // Rebuilds the header from local data: title, message banners, cover, logo, name,
        // description, member row and chat button. Nothing is drawn when TaskDao has no task for
        // taskId.
        taskBean = new TaskDao().find(taskId);
        if (taskBean != null) {
            isSystem = TaskService.instance().ifSystem(taskId);
            setBarTitle(taskBean.getStr("NAME"));
            // Clearing first keeps repeated resumes from stacking banners; both the unread banner
            // and the detail-update banner are added below.
            ll_msg.removeAllViews();
            Integer unread = taskBean.getInt("UNREAD");
            if (unread > 0) {
                msgHeadView = View.inflate(this, R.layout.row_moments_list_header_message, null);
                ll_msg.addView(msgHeadView);
                // doMomentsMessage reads msgHeadView, so it must run after the banner is inflated.
                doMomentsMessage(unread);
                msgHeadView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toMomentsMessageActivity();
                    }
                });
            }
            // A RED_DETAIL_FLAG of 1 adds a second banner for a changed task detail;
            // doTaskDetailMessage adds nothing when no notice sender is stored.
            if (taskBean.getInt(TaskBean.RED_DETAIL_FLAG) == 1) {
                doTaskDetailMessage();
            }
            loadCover();
            loadLogo();

            task_name.setVisibility(View.VISIBLE);
            task_name.setText(taskBean.getStr("NAME"));
            task_desc.setVisibility(View.VISIBLE);
            task_desc.setText(taskBean.getStr("TEXT"));

            // The member row is rebuilt from TaskService members; each member also goes into
            // formatList with MEMBER and MEMBER_NAME renamed to CODE and NAME, and that list is
            // stored on taskBean under ADD_MEMBERS.
            ll_user.removeAllViews();
            List<Bean> members = TaskService.instance().getMembers(taskId);
            List<Bean> formatList = new ArrayList<Bean>();
            for(Bean bean : members) {
                String code = bean.getStr("MEMBER");
                String name = bean.getStr("MEMBER_NAME");
                ll_user.addView(ViewUtils.getUserView(code, name, this));
                formatList.add(new Bean()
                                .set("CODE", code)
                                .set("NAME", name)
                );
            }
            taskBean.set(TaskBean.ADD_MEMBERS, formatList);

            // Starts a group chat whose id is taskId and whose title is the task name; with an
            // empty taskId only a message is shown.
            toChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(taskId)) {
                        startChat(taskId, taskBean.getStr(TaskBean.NAME), IDUtils.IDType.TYPE_GROUP);
                    } else {
                        showLongMsg("主键不存在");
                    }
                }
            });

        }
    }

    /**
     * Reloads up to 10 feeds into a new list and adapter, hides the keyboard and wires the top
     * menu, comment hint, cover, logo, description toggle and editor clicks. It runs on first load
     * and again on each task feed or detail broadcast.
     */
    private void render() {
        feedsList = new TaskMomentsServices(taskId).getFeeds("", 10);
        myAdapter = new TaskMomentsAdapter(this, R.layout.row_moments_list, feedsList);
        lvFriend.setAdapter(myAdapter, taskId, this);
        // The keyboard service is looked up here, before any comment can be opened.
        inputMethodManager = (InputMethodManager) getBaseContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager
                .hideSoftInputFromWindow(findViewById(R.id.main).getWindowToken(), 0);
        handleTopMenu();
        et_feedComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE rather than GONE keeps the hint's space in the layout while the user
                // types.
                tv_feedComment.setVisibility(TextUtils.isEmpty(s.toString()) ? View.VISIBLE
                        : View.INVISIBLE);
            }
        });

        View ll_task = findViewById(R.id.ll_task);
        ll_task.setVisibility(View.VISIBLE);

        // Cover taps are handled by TaskUtils.coverClick.
        moments_cover.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 TaskUtils.coverClick(moments_cover, TaskMomentsActivity.this);
                                             }
                                         }
        );

        // The logo menu has one item; choosing it opens the album with request 1113, whose result
        // is cropped and then uploaded in onActivityResult.
        moment_header_userImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<CommonMenuItem> menuItems = new ArrayList<>();
                menuItems.add(CommonMenuItem.create("logo", "更换LOGO"));
                final CommonMenuDialog dialog = new CommonMenuDialog(TaskMomentsActivity.this, menuItems);
                dialog.itemClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                        String code = menuItem.getCode();
                        if (code.equals("logo")) {
                            CameraHelper.openAlbum(TaskMomentsActivity.this, 1113);
                        }

                    }
                });
            }
        });

        keybordHeight = SharedKeyValueMgr.getValue("KEYBOARD_HEIGHT", 0) ;
        final TextView task_desc_btn = (TextView) findViewById(R.id.task_desc_btn);
        // getLineCount is only meaningful after layout, so the check is posted to run once
        // task_desc has been laid out. Only a description over two lines gets the toggle button.
        task_desc.post(new Runnable() {
            @Override
            public void run() {
                if (task_desc.getLineCount() > 2) {
                    task_desc_btn.setVisibility(View.VISIBLE);
                    task_desc_btn.setText(getString(R.string.task_zhankai));
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button text decides the direction. For a 5-line description:
                            // while it shows expand, a tap sets max lines to 5 and shows collapse;
                            // the next tap sets max lines back to 2.
                            if (getString(R.string.task_zhankai).equals(task_desc_btn.getText().toString().trim())) {
                                task_desc.setMaxLines(task_desc.getLineCount());
                                task_desc_btn.setText(getString(R.string.task_shouqi));
                            } else {
                                task_desc.setMaxLines(2);
                                task_desc_btn.setText(getString(R.string.task_zhankai));
                            }
                        }
                    };
                    task_desc_btn.setOnClickListener(listener);
                }
            }
        });

        // Name, description and members become tappable only once render has run.
        task_name.setOnClickListener(this);
        task_desc.setOnClickListener(this);
        ll_user.setOnClickListener(this);
    }

    /**
     * Adds a banner showing the icon of the last sender of a task notice with an updated-detail
     * text; tapping it opens TaskDetailMsgActivity for this task.
     */
    private void doTaskDetailMessage() {
        String from = TaskService.instance().getLastNoticeFrom(taskId);
        if (!TextUtils.isEmpty(from)) {
            View headView = View.inflate(this, R.layout.row_moments_list_header_message, null);
            ll_msg.addView(headView);
            ImageView imageView = (ImageView) headView.findViewById(R.id.msgUserImg);
            TextView msgText = (TextView) headView.findViewById(R.id.msgText);
            ImageLoaderService.getInstance().displayImage(ImageUtils.getUserIconUrl(from), imageView, ImageLoaderParam.getTaskImageParam());
            msgText.setText("更新了工作详情");
            headView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TaskMomentsActivity.this, TaskDetailMsgActivity.class);
                    intent.putExtra("taskId", taskId);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * The bar's right edit icon opens the share menu in toMomentShare.
     */
    private void handleTopMenu() {
        setBarRightDrawable(R.drawable.edit_icon,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toMomentShare();
                    }
                });
    }

    /**
     * Dispatches results by request code: camera and album photos go to the share screen, 91 posts
     * the shared feed, 94 saves a new cover, 1113 starts the logo crop, the crop result uploads
     * the logo and 96 removes the unread banner.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored except for request 96, so coming back from the message
        // list removes the unread banner however that screen ended.
        if (resultCode != Activity.RESULT_CANCELED ||
                requestCode == 96) {
            switch (requestCode) {
                case 1111://拍照
                    toMomentsShareActivity();
                    break;
                case 1112://相册
                    toMomentsShareActivity(data);
                    break;
                case 91://发送分享返回
                    Bundle extras = data.getExtras();
                    // The feed arrives as a serialized HashMap; its RICHTEXT and POSITION maps are
                    // wrapped as Bean again so later code can read them as beans.
                    Bean feedBean = new Bean((HashMap<String, Object>) extras.getSerializable("feedBean"));
                    HashMap<String, Object> richMap = (HashMap<String, Object>) feedBean.get("RICHTEXT");
                    if (richMap != null) {
                        feedBean.set("RICHTEXT", new Bean(richMap));
                    }
                    HashMap<String, Object> loctionMap = (HashMap<String, Object>) feedBean.get("POSITION");
                    if (loctionMap != null) {
                        feedBean.set("POSITION", new Bean(loctionMap));
                    }

                    // The server request is started before the feed is shown locally; sendFeed
                    // finds the row again by its ID when the answer comes.
                    sendFeed(new Bean(feedBean));//发送信息给服务器
                    addNewOne(feedBean);
                    break;
                case 94: {
                    // The result carries the local file path and the FILE_ID of the new cover;
                    // only FILE_ID is saved to the task, and on success the cover is shown from
                    // the local file.
                    String localFilePath = data.getStringExtra("file");
                    final String finalLocalFilePath = localFilePath;
                    String fileId = data.getStringExtra("FILE_ID");
                    Bean saveBean = new Bean()
                            .set(TaskBean.KEY, taskId)
                            .set(TaskBean.COVER_IMAGE, fileId);
                    TaskService.instance().save(saveBean, new ShortConnHandler() {
                        @Override
                        public void onSuccess(OutBean outBean) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    moments_cover.setImageURI(ImageUtils.getLocalUri(finalLocalFilePath));
                                }
                            });
                        }

                        @Override
                        public void onError(OutBean outBean) {
                            showLongMsg(outBean.getRealErrorMsg());
                        }
                    });
                }
                break;
                case 1113:
                    if (data != null) {
                        Uri source = Uri.fromFile(new File(CameraHelper.getAlbumFilePath(this, data)));
                        Uri destination = Uri.fromFile(CameraHelper.getCropPhoto());
                        // The picked image is cropped square and limited to 100 by 100 pixels,
                        // written to CameraHelper's crop file; the crop result comes back as
                        // Crop.REQUEST_CROP.
                        Crop.of(source, destination).asSquare().withMaxSize(100, 100).start(this);
                    }
                    break;
                case Crop.REQUEST_CROP:
                    uploadLogo(Crop.getOutput(data).getPath());
                    break;
                case 96:
                    removeUnreadheaderView();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Uploads the cropped logo, saves the FILE_ID of the first returned entry as the task's
     * ICON_ID and, once that save succeeds, shows the local file as the logo. An empty upload
     * answer saves nothing.
     */
    private void uploadLogo(String file800) {
        showLoadingDlg("正在上传图片...");
        final String finalFile = file800;
        ShortConnection.uploadFile(file800, new Bean(),
                new HttpPostProgressHandler() {
                    @Override
                    public void onProgress(long currentSize) {
                    }

                    @Override
                    public void onSuccess(OutBean outBean) {
                        final List<Bean> list = outBean.getDataList();
                        if (list != null && !list.isEmpty()) {
                            final String userFileId = list.get(0).getStr("FILE_ID");
                            Bean saveBean = new Bean()
                                    .set(TaskBean.KEY, taskId)
                                    .set(TaskBean.ICON_ID, userFileId);
                            TaskService.instance().save(saveBean, new ShortConnHandler() {
                                @Override
                                public void onSuccess(OutBean outBean) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            moment_header_userImg.setImageURI(ImageUtils.getLocalUri(finalFile));
                                        }
                                    });
                                }

                                @Override
                                public void onError(OutBean outBean) {
                                    showLongMsg(outBean.getRealErrorMsg());
                                }
                            });

                        }

                        // The loading dialog closes when the upload answers, before the ICON_ID
                        // save has finished.
                        cancelLoadingDlg();
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        showLongMsg(outBean.getRealErrorMsg());
                        cancelLoadingDlg();
                    }
                });
    }


    /**
     * Stores the new feed through TaskFeedDao, then puts its reformatted version at the top of the
     * list and scrolls there. The new list is built first and swapped into feedsList on the UI
     * thread, so the adapter sees one change.
     */
    private void addNewOne(Bean newFeedBean) {
        new TaskFeedDao(taskId).save(newFeedBean);
        final List<Bean> newList = new ArrayList<Bean>();
        newList.add(TaskFeedDao.reformatBean(newFeedBean));
        newList.addAll(feedsList);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                feedsList.clear();
                feedsList.addAll(newList);
                myAdapter.notifyDataSetChanged();
                lvFriend.setSelection(0);
            }
        });

    }

    @Override
    public void sendFeed(Bean saveBean) {
        // The ID captured here is how both callbacks find the row, since the row's index may
        // change before the answer comes.
        final String id = saveBean.getStr("ID");
        TaskMomentsServices momentsServices = new TaskMomentsServices(taskId);
        momentsServices.sendFeed(saveBean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // A DELETE flag in the answer's data leads to TaskUtils.showDeleteInfo instead of
                // a row update; otherwise the row with this ID is replaced by the server's data.
                Bean data = outBean.getBean("_DATA_");
                if (data != null && data.getBoolean("DELETE")) {
                    TaskUtils.showDeleteInfo(TaskMomentsActivity.this, taskId);
                } else {
                    feedsList.set(findBeanPositionById(id), data);
                    showShortMsg(getString(R.string.task_share_success));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            myAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void onError(OutBean outBean) {
                showShortMsg(getString(R.string.task_share_fail));
                // On failure the row's SEND_STATE becomes 3, which feedDel later treats as a feed
                // that exists only locally.
                int index = findBeanPositionById(id);
                Bean bean = feedsList.get(index);
                bean.set("SEND_STATE", 3);//发送失败
                feedsList.set(index, bean);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        myAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    //根据id返回当前bean的位置
    private int findBeanPositionById(String id) {
        // Linear scan for the first row whose ID equals id; id must not be null. When no row
        // matches, 0 is returned, so callers then act on the first row.
        int index = 0;
        for (int i = 0; i < feedsList.size(); i++) {
            Bean bean = feedsList.get(i);
            if (id.equals(bean.getStr("ID"))) {
                index = i;
                break;
            }
        }
        return index;
    }

    //根据position刷新单条数据
    private void refreshOne(Bean newFeed, int position) {
        // Replaces the row, redraws the list and closes the comment overlay, which also runs
        // clear() and so drops POSITION and the reply target.
        feedsList.set(position, newFeed);
        if (myAdapter != null) {
            myAdapter.notifyDataSetChanged();
        }
        //刷新列表之后，同时隐藏评论
        onClickCloseMyComment(inputLevel);
    }

    //根据position删除单条数据
    private void delete(int position) {
        // Removes the row by index; position must still be within feedsList.
        feedsList.remove(position);
        if (myAdapter != null) {
            myAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Toggles the like on the feed at POSITION, which must point at a row. If any LIKE_USERS entry
     * has the current user's code the like is removed, else it is added; for a list holding one
     * entry with that code, feedUnLike runs and feedLike does not.
     */
    public void onClickFeedLike(View v) {
        Bean familyBean = myAdapter.getItem(POSITION);
        String feedId = familyBean.getStr("ID");
        List<Bean> likeBeanList = familyBean.getList("LIKE_USERS");
        for (Bean likeBean : likeBeanList) {
            if (likeBean.getStr("USER_CODE").equals(MomentsUtils.getUserCode())) {
                feedUnLike(feedId);
                return;
            }
        }
        feedLike(feedId);
    }

    /**
     * Sends the input text as a comment on the feed at POSITION; with no selected row (-1) the tap
     * does nothing.
     */
    public void onClickSend(View v) {
        if (POSITION > -1) {
            Bean familyBean = myAdapter.getItem(POSITION);
            String feedId = familyBean.getStr("ID");
            feedComment(feedId);
        }
    }

    //显示评论输入框，并把列表滚动到被评论的位置
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void doComment(View v, View convertView) {
        // Opens the comment input and scrolls the feed so the commented part sits just above the
        // keyboard. listItemH is the height to keep visible: for a reply to a comment, from the
        // row's top to the bottom of that comment; otherwise the whole row, found by walking up to
        // R.id.item_view when convertView is null.
        int keyH = keybordHeight;
        int listItemH = 0;
        if (v.getId() == R.id.feedComments_comment) {
            int[] listViewPos = new int[2];
            int[] selectedPos = new int[2];

            convertView.getLocationInWindow(listViewPos);
            v.getLocationInWindow(selectedPos);
            // Example: row top at window y 300, tapped comment top at 420 and 40 high gives
            // listItemH = 420 - 300 + 40 = 160.
            listItemH = selectedPos[1] - listViewPos[1] + v.getHeight();
        } else {
            if (convertView == null) {
                convertView = MomentsUtils.getParent(R.id.item_view, v);
            }
            if (convertView != null) {
                listItemH = convertView.getHeight();
            }
        }

        // The like/comment popup is hidden as soon as the input shows.
        myCommentLayout.setVisibility(View.INVISIBLE);
        getMyCommentInputLayout.setVisibility(View.VISIBLE);

        // The hint names the reply target, or the owner of the feed at POSITION when no target is
        // set.
        String replyUname = "";
        if (TO_USER_NAME != null && !TextUtils.isEmpty(TO_USER_NAME)) {
            replyUname = TO_USER_NAME;
        } else {
            replyUname = feedsList.get(POSITION).getStr("OWNER_NAME");
        }
        String replyText = getString(R.string.task_replay) + replyUname + ":";
        tv_feedComment.setText(replyText);

        // Clearing the text makes the TextWatcher show the hint again; the field takes focus
        // before the keyboard is requested for it.
        et_feedComment.setText("");
        et_feedComment.setFocusable(true);
        et_feedComment.requestFocus();

        inputMethodManager.showSoftInput(et_feedComment, 0);
        ViewGroup abParent = (ViewGroup) MomentsUtils.getParent(R.id.myCommentInputLayout, et_feedComment);
        // Without a stored keyboard height or a measured row height, the row is just scrolled to
        // the top.
        if (listItemH == 0 || keyH == 0) {
            lvFriend.setSelectionFromTop(POSITION + 1, 0);
        } else {
            // Offset from the top so the kept part ends just above the keyboard. Example: input
            // layout top 1800, keyboard 700, listItemH 160 gives 1800 - 700 - 160 = 940.
            int visibleShouldH = abParent.getTop() - keyH - listItemH;
            lvFriend.setSelectionFromTop(POSITION + 1, visibleShouldH);
        }
    }

    /**
     * Handles a tap on a comment. POSITION is set first so both paths act on this feed: the user's
     * own comment leads to a delete confirmation for comment index, anyone else's opens the input
     * as a reply to that commenter.
     */
    @Override
    public void replySomeBody(String toUCode, String toUname, int position, int index, String id, View comment, View convertView) {
        POSITION = position;
        if (toUCode.equals(MomentsUtils.getUserCode())) {//自己
            feedCommentDel(id, index);
        } else {
            TO_USER_CODE = toUCode;
            TO_USER_NAME = toUname;
            inputLevel.setVisibility(View.VISIBLE);
            doComment(comment, convertView);
        }
    }

    /**
     * Shows the like/comment popup for the feed at position next to button v and records position
     * in POSITION. The popup's right edge is placed at v's left edge and its middle level with v's
     * middle, in inputLevel's coordinates. v's tag must be a Boolean: true shows the cancel text
     * on the like button, false the like text.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void showMyComment(final View v, int position, final View convertView) {
        inputLevel.setVisibility(View.VISIBLE);
        myCommentLayout.setVisibility(View.VISIBLE);

        // The initial values are overwritten by getLocationOnScreen.
        int[] selectedPos = {1, 2};
        int[] inputLayoutPos = {1, 2};
        v.getLocationOnScreen(selectedPos);
        inputLevel.getLocationOnScreen(inputLayoutPos);

        float x = selectedPos[0];
        float y = selectedPos[1];

        int h = myCommentLayout.getHeight();
        int w = myCommentLayout.getWidth();
        x = x - w;
        // Example: v at screen (900, 1000) and 60 high, popup 400 by 120, inputLevel at screen y
        // 200: x = 900 - 400 = 500 and y = 1000 - ((120 - 60) / 2 + 200) = 770. The halving is
        // integer division.
        y = y - ((h - v.getHeight()) / 2 + inputLayoutPos[1]);
        myCommentLayout.setX(x);
        myCommentLayout.setY(y);

        POSITION = position;
        Button likeBtn = (Button) findViewById(R.id.likeBtn);
        Button comment = (Button) findViewById(R.id.doComment);
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                doComment(v, convertView);
            }
        });
        if ((Boolean) v.getTag()) {
            likeBtn.setText(getString(R.string.task_cancel));
        } else {
            likeBtn.setText(getString(R.string.task_like));
        }
    }

    /**
     * Hides the keyboard and the whole overlay, then clear() resets the selection, so a later like
     * or send needs a new showMyComment or replySomeBody first.
     */
    public void onClickCloseMyComment(View v) {
        //收起键盘
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        inputLevel.setVisibility(View.INVISIBLE);
        myCommentLayout.setVisibility(View.INVISIBLE);
        getMyCommentInputLayout.setVisibility(View.INVISIBLE);
        clear();
    }

    /**
     * Offers four ways to post: camera, album, text and link. Text and link open the share screen
     * at once; the two photo options go through CameraHelper and reach the share screen from
     * onActivityResult.
     */
    public void toMomentShare() {
        List<CommonMenuItem> menuItems = new ArrayList<>();
        menuItems.add(CommonMenuItem.create("MOMENTS_PHOTO_TAKE", getString(R.string.attach_take_pic)));
        menuItems.add(CommonMenuItem.create("MOMENTS_PHOTO_ALBUM", getString(R.string.task_select_from_album)));
        menuItems.add(CommonMenuItem.create("MOMENTS_PUBLISH_TEXT", getString(R.string.task_publish_text)));
        menuItems.add(CommonMenuItem.create("MOMENTS_SHARE_URL", getString(R.string.task_publish_link)));
        final CommonMenuDialog dialog = new CommonMenuDialog(TaskMomentsActivity.this, menuItems);
        dialog.itemClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                switch (menuItem.getCode()) {
                    case "MOMENTS_PHOTO_TAKE":
                        CameraHelper.openCamera(TaskMomentsActivity.this);
                        break;
                    case "MOMENTS_PHOTO_ALBUM":
                        CameraHelper.openAlbum(TaskMomentsActivity.this);
                        break;
                    case "MOMENTS_PUBLISH_TEXT":
                        toMomentsShareActivity(MomentsUtils.ShareType.word);
                        break;
                    case "MOMENTS_SHARE_URL":
                        toMomentsShareActivity(MomentsUtils.ShareType.link);
                        break;
                    default:
                        break;

                }
            }
        });
    }

    /**
     * Photo taken with the camera: the share screen gets CameraHelper's camera file path and
     * returns the new feed as request 91.
     */
    private void toMomentsShareActivity() {
        Intent intent = new Intent(this, MomentsShareActivity.class);
        intent.putExtra("PATH", CameraHelper.getCameraFilePath());
        intent.putExtra("TYPE", MomentsUtils.ShareType.photo);
        intent.putExtra("IS_TASK", true);
        startActivityForResult(intent, 91);
    }

    /**
     * Photo picked from the album: its path is resolved from the result intent before the share
     * screen opens.
     */
    private void toMomentsShareActivity(Intent data) {
        Intent intent = new Intent(this, MomentsShareActivity.class);
        String path = CameraHelper.getAlbumFilePath(TaskMomentsActivity.this, data);
        intent.putExtra("PATH", path);
        intent.putExtra("TYPE", MomentsUtils.ShareType.photo);
        intent.putExtra("IS_TASK", true);
        startActivityForResult(intent, 91);
    }

    /**
     * Text or link post without an image; the result also comes back as request 91.
     */
    public void toMomentsShareActivity(MomentsUtils.ShareType type) {
        Intent intent = new Intent(this, MomentsShareActivity.class);
        intent.putExtra("TYPE", type);
        intent.putExtra("IS_TASK", true);
        startActivityForResult(intent, 91);
    }

    /**
     * Request 96's return removes the unread banner in onActivityResult.
     */
    public void toMomentsMessageActivity() {
        Intent intent = new Intent(this, TaskMomentsMsgActivity.class);
        intent.putExtra("taskId", taskId);
        startActivityForResult(intent, 96);
    }

    /**
     * Resets to empty strings rather than null, which doComment and feedComment read as no reply
     * target.
     */
    private void clear() {
        POSITION = -1;
        TO_USER_NAME = "";
        TO_USER_CODE = "";
    }

    /**
     * Asks for confirmation, then deletes the feed at position. A feed whose send failed
     * (SEND_STATE 3) is only removed from TaskFeedDao; any other is deleted on the server first.
     * Either way message 13 removes the row with the position captured here; a server error leaves
     * the row in place.
     */
    @Override
    public void feedDel(final int position) {
        final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
        dialog.setContentText(getString(R.string.task_delete_confirm))
                .setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Bean feedBean = myAdapter.getItem(position);
                        String feedId = feedBean.getStr("ID");
                        if (feedBean.getInt("SEND_STATE") == 3) {
                            new TaskFeedDao(taskId).delete(feedId);
                            handler.sendMessage(handler.obtainMessage(13, position));
                        } else {

                            TaskMomentsServices momentsServices = new TaskMomentsServices(taskId);
                            momentsServices.feedDelete(feedId, new ShortConnHandler() {
                                @Override
                                public void onSuccess(OutBean outBean) {
                                    handler.sendMessage(handler.obtainMessage(13, position));
                                }

                                @Override
                                public void onError(OutBean outBean) {
                                }

                            });
                        }
                    }
                });
    }

    /**
     * Asks for confirmation, deletes comment id on the server and, on success, removes entry index
     * from that feed's COMMENTS and posts message 12 to redraw it.
     */
    private void feedCommentDel(final String id, final int index) {
        final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
        dialog.setContentText(getString(R.string.task_delete_confirm))
                .setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        TaskMomentsServices momentsServices = new TaskMomentsServices(taskId);
                        momentsServices.feedCommentDelete(id, new ShortConnHandler() {
                            @Override
                            public void onSuccess(OutBean outBean) {
                                Bean feedBean = myAdapter.getItem(POSITION);
                                List<Bean> commentBeanList = feedBean.getList("COMMENTS");
                                commentBeanList.remove(index);
                                handler.sendMessage(handler.obtainMessage(12, feedBean));
                            }

                            @Override
                            public void onError(OutBean outBean) {
                            }
                        });
                    }
                });
    }

    /**
     * The feed bean is captured before the request, so the answer updates that bean even if the
     * selection changes. On success the current user's name and code are appended to LIKE_USERS
     * locally instead of reloading the feed.
     */
    private void feedLike(String feedId) {
        final Bean feedBean = myAdapter.getItem(POSITION);
        TaskMomentsServices momentsServices = new TaskMomentsServices(taskId);
        momentsServices.like(feedId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                List<Bean> likeBeanList = feedBean.getList("LIKE_USERS");
                Bean likeBean = new Bean();
                likeBean.set("USER_NAME", MomentsUtils.getUserName());
                likeBean.set("USER_CODE", MomentsUtils.getUserCode());
                likeBeanList.add(likeBean);
                handler.sendMessage(handler.obtainMessage(12, feedBean));
            }

            @Override
            public void onError(OutBean outBean) {
            }

        });
    }

    private void feedUnLike(String feedId) {
        final Bean feedBean = myAdapter.getItem(POSITION);
        TaskMomentsServices momentsServices = new TaskMomentsServices(taskId);
        momentsServices.unlike(feedId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                List<Bean> likeBeanList = feedBean.getList("LIKE_USERS");
                // Only the first entry with the user's code is removed; breaking right after
                // remove keeps the for-each loop from going on over a changed list.
                for (Bean likeBean : likeBeanList) {
                    if (likeBean.getStr("USER_CODE").equals(MomentsUtils.getUserCode())) {
                        likeBeanList.remove(likeBean);
                        break;
                    }
                }
                handler.sendMessage(handler.obtainMessage(12, feedBean));
            }

            @Override
            public void onError(OutBean outBean) {
            }

        });
    }

    /**
     * Posts a comment from the current user on feedId, addressed to the reply target if one is
     * set. The returned comment bean is appended to the captured feed's COMMENTS; a failure shows
     * a message and leaves the input open.
     */
    private void feedComment(String feedId) {
        final Bean feedBean = myAdapter.getItem(POSITION);
        TaskMomentsServices momentsServices = new TaskMomentsServices(taskId);
        String text = et_feedComment.getText().toString();
        Bean param = new Bean();
        param.set("FEED_ID", feedId);
        param.set("FROM_NAME", MomentsUtils.getUserName());
        param.set("FROM", MomentsUtils.getUserCode());
        param.set("TO_NAME", TO_USER_NAME);
        param.set("TO", TO_USER_CODE);
        param.set("TEXT", text);
        momentsServices.addComment(param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                List<Bean> commentBeanList = feedBean.getList("COMMENTS");
                commentBeanList.add((Bean) outBean.getData());
                handler.sendMessage(handler.obtainMessage(12, feedBean));
            }

            @Override
            public void onError(OutBean outBean) {
                showShortMsg(getString(R.string.task_feed_fail));
            }

        });
    }

    //将未读信息放到header里
    private void doMomentsMessage(int unread) {
        // Fills the unread banner with the icon of the sender of the top message and the unread
        // count; msgHeadView must already be inflated.
        ImageView headImg = (ImageView) msgHeadView.findViewById(R.id.msgUserImg);
        TextView msgText = (TextView) msgHeadView.findViewById(R.id.msgText);

        TaskMsgServices momentsMsgServices = new TaskMsgServices(taskId);
        //最上面一条的消息
        Bean feedbean = momentsMsgServices.getTopOneMessage();
        String userCode = feedbean.getStr("FROM_CODE");
        String url = ImageUtils.getUserIconUrl(userCode);
        ImageLoaderUtils.displayImage(url, headImg, ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());
        msgText.setText(getString(R.string.task_msg, unread));
    }

    //移除未读信息头部
    private void removeUnreadheaderView() {
        // Removal is posted to the UI thread and asks the feed list to drop msgHeadView as a
        // header view.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lvFriend.removeHeaderView(msgHeadView);
            }
        });
    }

    //加载封面
    private void loadCover() {
        // The placeholder hint is hidden only when a cover image id exists; the image URL is built
        // from that id.
        if (taskBean != null && taskBean.isNotEmpty(TaskBean.COVER_IMAGE)) {
            hint_work.setVisibility(View.GONE);
            String imgId = taskBean.getStr(TaskBean.COVER_IMAGE);
            String uri = ImageUtils.getImageUrl(imgId);
            ImageLoaderUtils.displayImage(uri, moments_cover, ImageUtils.getMomentDefaultOptions(), ImageLoaderParam.getTaskImageParam());
        }
    }

    //加载logo
    private void loadLogo() {
        // Without an ICON_ID the logo view keeps whatever it already shows.
        if (taskBean != null && taskBean.isNotEmpty(TaskBean.ICON_ID)) {
            String imgLogo = ImageUtils.getImageUrl(taskBean.getStr(TaskBean.ICON_ID));
            ImageLoaderUtils.displayImage(imgLogo, moment_header_userImg, ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());
        }
    }

    /*===================Handler========================*/
    private Handler handler = new Handler() {
        // Created as a field while the activity is built on the main thread, so handleMessage runs
        // there: what 12 carries an updated feed bean to redraw, what 13 an Integer row position
        // to remove.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 12:
                    // The row is found from the feed itself, since POSITION may have changed
                    // while the request ran.
                    int position = feedsList.indexOf(msg.obj);
                    if (position > -1) {
                        refreshOne((Bean) msg.obj, position);
                    }
                    break;
                case 13:
                    // The position was captured when the delete was confirmed, so it refers to the
                    // row at that moment.
                    delete((Integer) msg.obj);
                    break;
            }
        }
    };
}
