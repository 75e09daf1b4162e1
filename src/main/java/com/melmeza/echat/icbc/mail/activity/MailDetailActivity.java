/*
 * Shows one mail at a time out of a list of mail ids passed in the starting Intent, with up and
 * down arrows to page through the list. For the current id, refresh reads the mail record from the
 * local mail manager, fills the title, sender and star views, and calls renderView. renderView
 * builds the header list, the attachment list, the bottom action menu and a freshly inflated web
 * view for the HTML body. When the stored body is empty, the mail is fetched from the server, and
 * after a minimum loading time renderFailView shows either the body, a retry prompt or a notice
 * that the mail is gone. Bottom menu choices go through forItemClick, which opens the compose
 * screen or runs a delete, restore, destroy or flag change and then refreshes. The fields bean,
 * mailId, index and idList are shared by all these paths, and one Handler carries both server
 * callbacks and delayed view updates.
 */
package com.melmeza.echat.icbc.mail.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.activity.ImageViewActivity;
import com.melmeza.echat.icbc.chatui.dialog.CommonBottomMenuComplex;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.chatui.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.icbc.chatui.widget.IWebView;
import com.melmeza.echat.icbc.mail.adpter.MailDetailItemAdapter;
import com.melmeza.echat.icbc.mail.adpter.MailFileAdapter;
import com.melmeza.echat.icbc.mail.service.MailFactory;
import com.melmeza.echat.icbc.mail.service.MailUtils;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.webview.WebviewParam;
import com.melmeza.echat.icbc.utils.CommTypeUtils;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.FileUtils;
import com.melmeza.echat.icbc.utils.OpenUrlUtils;

import java.util.ArrayList;
import java.util.List;

public class MailDetailActivity extends BaseActivity {
    /**
     * Scroll view holding the header, body and attachments; scrollDown jumps to its bottom, and
     * the web view's touch callbacks turn its touch interception on and off.
     */
    private ScrollView jump_bottom_scroll;
    /**
     * Mail ids that up and down page through; delete, restore and destroy remove the current id,
     * so refresh shows a neighbour or finishes when none remain.
     */
    private List<String> idList;
    private TextView from_person;
    /**
     * Title-bar paging arrows; refreshTitleBar disables each one at its end of idList.
     */
    private ImageView up, down;
    /**
     * 公共常量
     */
    public static final String Id = "mailId", action = "action";
    /**
     * Intent extra keys for the id list to page through and the starting position within it.
     */
    public static final String ID_LIST_MAIL = "ID_LIST_MAIL", ID_INDEX_MAIL = "ID_INDEX_MAIL";
    /**
     * Id of the mail on screen, reassigned from idList at index on each refresh that finds a
     * non-empty list.
     */
    private String mailId;
    private TextView mail_title;
    /**
     * Position of mailId in idList; it may be -1 or past the end after the extras are read or an
     * id is removed, and refresh clamps it before use.
     */
    private int index;
    /**
     * Local record of the current mail, reloaded from the mail manager at many points so flags and
     * content stay current; null when the store has no record for mailId.
     */
    private Bean bean;
    public static final String FOLDER = "FOLDER";
    /**
     * Unread dot and importance star; the star is shown only when IMPORTANCE equals 1.
     */
    private ImageView readflag, star_mark;
    /**
     * Holds either the body web view or the failure view; refresh sets it INVISIBLE while a mail
     * loads.
     */
    private ViewGroup web_view_container;
    private View attach_line;
    private IWebView mail_content_webview;
    private TextView accessory_count;
    private ImageView attchbtn;
    /**
     * Created with the activity on the main thread, so runnables posted from server callbacks do
     * their view work there; onDestroy and the refresh receiver clear everything pending on it.
     */
    private Handler handler = new Handler();
    private int resizeNum = 0;

    /**
     * Reads the id list and start index, falling back to a single MAIL_ID extra; when neither
     * yields an id, idList stays empty and the first refresh finishes the activity. The default
     * index of -1 is clamped to 0 in refresh. The views that refresh touches are looked up before
     * it is first called.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_detail);
        jump_bottom_scroll = (ScrollView) findViewById(R.id.jump_bottom_scroll);

        idList = getIntent().getStringArrayListExtra(ID_LIST_MAIL);
        index = getIntent().getIntExtra(ID_INDEX_MAIL, -1);
        if (idList == null || idList.isEmpty()) {
            idList = new ArrayList<>();
            mailId = getIntent().getStringExtra("MAIL_ID");
            if (!TextUtils.isEmpty(mailId)) {
                idList.add(mailId);
                index = 0;
            }
        }
        up = (ImageView) findViewById(R.id.icon_title_bar_up);
        down = (ImageView) findViewById(R.id.icon_title_bar_down);
        readflag = (ImageView) findViewById(R.id.readflag);
        star_mark = (ImageView) findViewById(R.id.star_mark);
        up.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                up();
            }
        });
        down.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                down();
            }
        });

        from_person = (TextView) findViewById(R.id.from_person);
        web_view_container = (ViewGroup) findViewById(R.id.web_view_container);
        attach_line = findViewById(R.id.attach_line);
        mail_title = (TextView) findViewById(R.id.mail_title);
        refresh(false);
        // Reloads only when the broadcast names the mail on screen; pending delayed runnables,
        // such as a retry prompt or gone notice from renderFailView, are dropped first so they
        // cannot cover the fresh render.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String id = intent.getStringExtra("MAIL_ID");
                if (id != null && id.equals(mailId)) {
                    cancelLoadingDlg();
                    handler.removeCallbacksAndMessages(null);
                    refresh(false);
                }
            }
        };
        registerReceiver("BROADCAST_MAIL_DETAIL_REFRESH", receiver);

    }

    /**
     * Web view client for the mail body: tapped links never navigate inside the web view, and
     * image-viewer links open a gallery of the body's images at the tapped picture.
     */
    private class MyWebViewClient extends WebViewClient {

        /**
         * Ids of images found in the mail body, separate from the activity's mail-id list of the
         * same name; filled in onPageFinished, so image taps before the page finishes are ignored.
         */
        private List<String> idList = new ArrayList<>();


        /**
         * Returns true for every URL, so the web view itself never leaves the mail body. The image
         * prefix is matched both as written and lower-cased. For an image link, the tapped id's
         * position among the collected ids becomes the gallery's start index; ids that were not
         * collected are ignored. Any other URL is handed to OpenUrlUtils.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            if (url.startsWith("cochatImgBrowser:") || url.startsWith("cochatImgBrowser:".toLowerCase())) {
                String fileId = MailUtils.getRealMailImageId(url);
                if (idList != null && idList.contains(fileId)) {
                    int index = idList.indexOf(fileId);
                    List<String> urlList = MailUtils.getRealMailImageUrl(idList);
                    Intent intent = new Intent(MailDetailActivity.this, ImageViewActivity.class);
                    intent.putExtra("FILE_URL", urlList.toArray(new String[urlList.size()]));
                    intent.putExtra("INDEX", index);
                    startActivity(intent);
                }
            } else {
                OpenUrlUtils.open(MailDetailActivity.this, WebviewParam.toParam(url, "", url, CommTypeUtils.NULL));
            }
            return true;
        }

        /**
         * Collects image ids from the stored CONTENT without duplicates, then reveals the
         * container 200 ms later; it was set INVISIBLE by refresh before rendering.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (bean != null) {
                List<String> list = MailUtils.parseMailImageId(bean.getStr("CONTENT"));
                for (String id : list) {
                    if (!idList.contains(id)) {
                        idList.add(id);
                    }
                }
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    web_view_container.setVisibility(View.VISIBLE);
                }
            }, 200);

        }


        /**
         * Cancels the load on any certificate error; the parameter named handler hides the
         * activity's Handler field inside this method.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }
    }

    /**
     * @方法描述：底部菜单
     **/

    private static final String MORE_DESTROY = "MORE_DESTROY", MORE_REVERT = "MORE_REVERT",
            MORE_MOVE = "MORE_MOVE", OTHER = "OTHER", FORWARD = "FORWARD",
            REPLY = "REPLY", EDIT = "EDIT", DELETE = "DELETE", REPLY_CONTENT = "REPLY_CONTENT", REPLY_ATTACH = "REPLY_ATTACH", REPLY_CONTENT_ATTACH = "REPLY_CONTENT_ATTACH",
            REPLY_ALL_ATTACH = "REPLY_ALL_ATTACH", REPLY_ALL_CONTENT = "REPLY_ALL_CONTENT", REPLY_ALL_CONTENT_ATTACH = "REPLY_ALL_CONTENT_ATTACH",
            FORWARD_ATTACH = "FORWARD_ATTACH", FORWARD_NO_ATTACH = "FORWARD_NO_ATTACH", FORWARD_DIRECT = "FORWARD_DIRECT",
            FLAG_READ = "FLAG_READ",FLAG_UNREAD="FLAG_UNREAD",REPLY_ALL = "REPLY_ALL";

    /**
     * Builds the top-level bottom menu from the mail's FOLDER: inbox, sent, draft and trash each
     * get their own set, and any other folder gets the inbox set. Returns an empty list when bean
     * is null.
     */
    private List<CommonMenuItem> getMenuList() {
        List<CommonMenuItem> menuList = new ArrayList<CommonMenuItem>();
        if (bean != null) {
            String folder = bean.getStr(FOLDER);
            switch (folder) {
                case "INBOX":
                    inBoxMenuList(menuList);
                    break;
                case "SENT":
                    sendBoxMenuList(menuList);
                    break;
                case "DRAFT":
                    draftBoxMenuList(menuList);
                    break;
                case "TRASH":
                    deleteBoxMenuList(menuList);
                    break;
                default:
                    inBoxMenuList(menuList);
                    break;
            }
        }
        return menuList;
    }

    /**
     * Trash menu: reply, optional reply-all, forward, permanent delete, and an Other submenu
     * holding restore.
     */
    private void deleteBoxMenuList(List<CommonMenuItem> menuList) {
        List<CommonMenuItem> moreList = new ArrayList<CommonMenuItem>();
        moreList.add(CommonMenuItem.create(MailDetailActivity.MORE_REVERT, getString(R.string.mail_revert)));
        menuList.add(CommonMenuItem.create(REPLY, getString(R.string.task_replay), R.drawable.op_reply_forward, new Bean().set("children", getReplyMenuList())));
        String mailTo = bean.getStr("MAIL_TO");
        String mailCc = bean.getStr("CC");
        // && binds tighter than ||, so reply-all appears when either field contains a comma or
        // both are non-empty. Example: MAIL_TO "a@x,b@x" with an empty CC shows it; MAIL_TO "a@x"
        // with an empty CC does not.
        if (mailTo.contains(",") || mailCc.contains(",") || !TextUtils.isEmpty(mailTo) && !TextUtils.isEmpty(mailCc)) {
            menuList.add(CommonMenuItem.create(REPLY_ALL, getString(R.string.reply_to_all), R.drawable.op_reply_all, new Bean().set("children", getReplyAllMenuList())));
        }//抄送下面有一个转发
        this.addForwardMenu(menuList);

        menuList.add(CommonMenuItem.create(MailDetailActivity.MORE_DESTROY, getString(R.string.delete), R.drawable.op_delete));
        menuList.add(CommonMenuItem.create(MailDetailActivity.OTHER, getString(R.string.other), R.drawable.op_more, new Bean().set("children", moreList)));
    }

    /**
     * Without attachments, forward is a single direct item; with attachments it opens a submenu to
     * forward with or without them.
     */
    private void addForwardMenu(List<CommonMenuItem> menuList) {
        List<CommonMenuItem> list = getForwardMenuList();
        if (list.isEmpty()) {
            menuList.add(CommonMenuItem.create(FORWARD_DIRECT, getString(R.string.forwards), R.drawable.op_forward));
        } else {
            menuList.add(CommonMenuItem.create(FORWARD, getString(R.string.forwards), R.drawable.op_forward, new Bean().set("children", list)));
        }
    }

    /**
     * Drafts offer only edit and delete; delete on a draft goes through a confirm dialog and a
     * permanent destroy in forItemClick.
     */
    private void draftBoxMenuList(List<CommonMenuItem> menuList) {
        menuList.add(CommonMenuItem.create(MailDetailActivity.EDIT, getString(R.string.edit_again), R.drawable.op_edit));
        menuList.add(CommonMenuItem.create(MailDetailActivity.DELETE, getString(R.string.delete), R.drawable.op_delete));
    }

    /**
     * Sent menu: edit again, reply, optional reply-all, forward and delete, with no Other submenu.
     */
    private void sendBoxMenuList(List<CommonMenuItem> menuList) {
        menuList.add(CommonMenuItem.create(MailDetailActivity.EDIT, getString(R.string.edit_again), R.drawable.op_edit));
        menuList.add(CommonMenuItem.create(REPLY, getString(R.string.task_replay), R.drawable.op_reply_forward, new Bean().set("children", getReplyMenuList())));
        String mailTo = bean.getStr("MAIL_TO");
        String mailCc = bean.getStr("CC");
        if (mailTo.contains(",") || mailCc.contains(",") || !TextUtils.isEmpty(mailTo) && !TextUtils.isEmpty(mailCc)) {
            menuList.add(CommonMenuItem.create(REPLY_ALL, getString(R.string.reply_to_all), R.drawable.op_reply_all, new Bean().set("children", getReplyAllMenuList())));
        }//抄送下面有一个转发
        this.addForwardMenu(menuList);

        menuList.add(CommonMenuItem.create(MailDetailActivity.DELETE, getString(R.string.delete), R.drawable.op_delete));
    }

    /**
     * Inbox menu; the Other submenu starts with a mark-unread item that initBottom swaps for
     * mark-read or mark-unread, by the current OPEN_FLAG, each time Other is opened.
     */
    private void inBoxMenuList(List<CommonMenuItem> menuList) {
        List<CommonMenuItem> moreList = new ArrayList<CommonMenuItem>();
        moreList.add(CommonMenuItem.create(FLAG_UNREAD, getString(R.string.marked_as_unread)));
        moreList.add(CommonMenuItem.create(MailDetailActivity.MORE_DESTROY, getString(R.string.completely_delete), 0, FLAG_UNREAD));
        menuList.add(CommonMenuItem.create(REPLY, getString(R.string.task_replay), R.drawable.op_reply_forward, new Bean().set("children", getReplyMenuList())));
        String mailTo = bean.getStr("MAIL_TO");
        String mailCc = bean.getStr("CC");
        // Same reply-all rule as the trash menu.
        if (mailTo.contains(",") || mailCc.contains(",") || !TextUtils.isEmpty(mailTo) && !TextUtils.isEmpty(mailCc)) {
            menuList.add(CommonMenuItem.create(REPLY_ALL, getString(R.string.reply_to_all), R.drawable.op_reply_all, new Bean().set("children", getReplyAllMenuList())));
        }//抄送下面有一个转发
        addForwardMenu(menuList);
        menuList.add(CommonMenuItem.create(MailDetailActivity.DELETE, getString(R.string.delete), R.drawable.op_delete));
        menuList.add(CommonMenuItem.create(MailDetailActivity.OTHER, getString(R.string.other), R.drawable.op_more, new Bean().set("children", moreList)));
    }

    private static final String MENU_COLOR_RED = FLAG_UNREAD;

    /**
     * Reply choices; the content-plus-attachments option appears only when FILE_LIST is non-empty.
     */
    private List<CommonMenuItem> getReplyMenuList() {
        List<CommonMenuItem> list = new ArrayList<>();
        list.add(CommonMenuItem.create(REPLY_CONTENT, getString(R.string.content_only)));
        if (bean != null && !bean.getList("FILE_LIST").isEmpty()) {
            list.add(CommonMenuItem.create(REPLY_CONTENT_ATTACH, getString(R.string.content_and_attach)));
        }
        list.add(CommonMenuItem.create(REPLY_ATTACH, getString(R.string.without_content)));
        return list;
    }

    /**
     * Reply-all choices, built by the same attachment rule as getReplyMenuList.
     */
    private List<CommonMenuItem> getReplyAllMenuList() {
        List<CommonMenuItem> list = new ArrayList<>();
        list.add(CommonMenuItem.create(REPLY_ALL_CONTENT, getString(R.string.content_only)));
        if (bean != null && !bean.getList("FILE_LIST").isEmpty()) {
            list.add(CommonMenuItem.create(REPLY_ALL_CONTENT_ATTACH, getString(R.string.content_and_attach)));
        }
        list.add(CommonMenuItem.create(REPLY_ALL_ATTACH, getString(R.string.without_content)));
        return list;
    }

    /**
     * Empty when there are no attachments, which addForwardMenu reads as the signal to offer a
     * direct forward.
     */
    private List<CommonMenuItem> getForwardMenuList() {
        List<CommonMenuItem> list = new ArrayList<>();
        if (bean != null && !bean.getList("FILE_LIST").isEmpty()) {
            list.add(CommonMenuItem.create(FORWARD_ATTACH, getString(R.string.contain_attachment)));
            list.add(CommonMenuItem.create(FORWARD_NO_ATTACH, getString(R.string.without_attachment)));
        }
        return list;
    }

    /**
     * Reloads the mail so the unread dot follows the stored OPEN_FLAG: hidden only when it equals
     * 1, and also shown when the record is missing. The broadcast lets list screens pick up the
     * changed flag.
     */
    private void renderReadFlag() {
        bean = MailFactory.getMaiMgr().getMail(mailId);
        if (bean != null && bean.equals("OPEN_FLAG",1)) {
            readflag.setVisibility(View.GONE);
        } else {
            readflag.setVisibility(View.VISIBLE);
        }
        MailUtils.sendDataRefreshBroadcast();
    }

    /**
     * Dispatches a menu code. Reply, forward and edit codes open the compose screen. Delete,
     * restore and destroy remove mailId from idList before the request and refresh with a data
     * broadcast once it succeeds, leaving index on the next mail or, after clamping, on the new
     * last one.
     */
    private void forItemClick(String itemCode) {
        switch (itemCode) {
            case DELETE:
                if (bean != null) {
                    // Drafts are destroyed after a confirm dialog; every other folder goes through
                    // the manager's delete.
                    String folder = bean.getStr(FOLDER);
                    switch (folder) {
                        case "DRAFT":
                            showConfirmDialog(getString(R.string.not_restored_after_deleted));
                            break;
                        default:
                            idList.remove(mailId);
                            MailFactory.getMaiMgr().delete(new CmdCallback() {
                                @Override
                                public void onSuccess(OutBean outBean) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refresh(true);
                                            showLongMsg(getString(R.string.view_in_folder));
                                        }
                                    });
                                }

                                @Override
                                public void onError(OutBean outBean) {
                                    showLongMsg(outBean.getRealErrorMsg());
                                }
                            }, mailId);
                    }
                }
                break;
            // Writes the flag locally, then renderReadFlag reloads the record and updates the dot;
            // the unread case below works the same way.
            case FLAG_READ:
                MailFactory.getMaiMgr().markOpen(mailId, true);
                showShortMsg(getString(R.string.mark_success));
                renderReadFlag();
                break;
            case FLAG_UNREAD:
                MailFactory.getMaiMgr().markOpen(mailId, false);
                showShortMsg(getString(R.string.mark_success));
                renderReadFlag();
                break;
            case REPLY_CONTENT:
                // In each reply call, the first boolean keeps the body and the second the
                // attachments, so the without-content items pass false, true.
                reply(AbstractSendActivity.SEND_TYPE.REPLY, true, false);
                break;
            case REPLY_ATTACH:
                reply(AbstractSendActivity.SEND_TYPE.REPLY, false, true);
                break;
            case REPLY_CONTENT_ATTACH:
                reply(AbstractSendActivity.SEND_TYPE.REPLY, true, true);
                break;
            case REPLY_ALL_ATTACH:
                reply(AbstractSendActivity.SEND_TYPE.REPLY_ALL, false, true);
                break;
            case REPLY_ALL_CONTENT:
                reply(AbstractSendActivity.SEND_TYPE.REPLY_ALL, true, false);
                break;
            case REPLY_ALL_CONTENT_ATTACH:
                reply(AbstractSendActivity.SEND_TYPE.REPLY_ALL, true, true);
                break;
            // Forwarding always keeps the body; the direct forward below behaves like forwarding
            // without attachments.
            case FORWARD_ATTACH:
                reply(AbstractSendActivity.SEND_TYPE.FORWARD, true, true);
                break;
            case FORWARD_NO_ATTACH:
                reply(AbstractSendActivity.SEND_TYPE.FORWARD, true, false);
                break;
            // Reopens the mail in the compose screen as a REPLY type, with the extra "algin" set
            // to true and the source folder passed along.
            case EDIT:
                startToSendMail(AbstractSendActivity.SEND_TYPE.REPLY, true);
                break;
            case FORWARD_DIRECT:
                reply(AbstractSendActivity.SEND_TYPE.FORWARD, true, false);
                break;
            // Restore target is SENT when the mail's USER_CODE matches the signed-in user's code,
            // otherwise INBOX; the final copy lets the callback name that folder in its message.
            case MORE_REVERT:
                idList.remove(mailId);
                String folder = "INBOX";
                if (bean.getStr("USER_CODE").equals(EMSessionManager.getUserCode())) {
                    folder = "SENT";
                }
                final String finalFolder = folder;
                MailFactory.getMaiMgr().revert(new CmdCallback() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                refresh(true);
                                showLongMsg(getString(R.string.mail_revert_to) + "<" + MailUtils.getFolderName(finalFolder) + ">");
                            }
                        });
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        showLongMsg(outBean.getRealErrorMsg());
                    }
                }, mailId, folder);

                break;
            // Permanent delete always asks first; the destroy itself runs from showConfirmDialog.
            case MORE_DESTROY:
                showConfirmDialog(getString(R.string.complete_delete_not_restore));
                break;
            // Moves the mail by saving a record holding only MAIL_ID and the chosen FOLDER, then
            // refreshes at once without waiting for any reply.
            case MORE_MOVE:
                List<CommonMenuItem> menuList = new ArrayList<CommonMenuItem>();
                menuList.add(CommonMenuItem.create("INBOX", MailUtils.getFolderName("INBOX")));
                menuList.add(CommonMenuItem.create("SENT", MailUtils.getFolderName("SENT")));
                final CommonMenuDialog dialog = new CommonMenuDialog(this, menuList);
                dialog.itemClick(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        CommonMenuItem item = (CommonMenuItem) v.getTag();
                        idList.remove(mailId);
                        Bean bean = new Bean().set("MAIL_ID", mailId).set("FOLDER", item.getCode());
                        MailFactory.getMaiMgr().saveMail(bean);
                        refresh(true);
                        showLongMsg(getString(R.string.file_move_to) + "<" + item.getName() + ">");

                    }
                });
                break;
            default:
                break;
        }

    }

    /**
     * Opens the compose screen for mailId with the send type and whether to carry over the body
     * and the attachments.
     */
    private void reply(AbstractSendActivity.SEND_TYPE type, boolean hasContent, boolean hasAttach) {
        Intent intent = new Intent(this, SendReplyForwardActivity.class);
        intent.putExtra(MailDetailActivity.Id, mailId);
        intent.putExtra(action, type);
        intent.putExtra("HAS_CONTENT", hasContent);
        intent.putExtra("HAS_ATTACH", hasAttach);
        startActivity(intent);
    }

    /**
     * Always asks for both body and attachments; it reads bean's FOLDER, so a loaded bean is
     * required.
     */
    private void startToSendMail(AbstractSendActivity.SEND_TYPE type, boolean is) {
        Intent intent = new Intent(this, SendReplyForwardActivity.class);
        intent.putExtra(MailDetailActivity.Id, mailId);
        intent.putExtra(action, type);
        intent.putExtra(FOLDER, bean.getStr(FOLDER));
        intent.putExtra("HAS_CONTENT", true);
        intent.putExtra("HAS_ATTACH", true);
        intent.putExtra("algin", is);
        startActivity(intent);
    }

    /**
     * Rebuilds the bottom menu for the current bean; renderView calls it on every render so the
     * items match the mail's folder and attachments.
     */
    private void initBottom() {
        LinearLayout todo = (LinearLayout) findViewById(R.id.todo);
        final CommonBottomMenuComplex complex = new CommonBottomMenuComplex(this, getMenuList(), todo);
        complex.itemClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CommonMenuItem item = (CommonMenuItem) v.getTag();
                forItemClick(item.getCode());
            }
        });
        // When Other is opened, the mail is reloaded and any read or unread item is replaced by
        // the one that fits now: mark unread when OPEN_FLAG is 1, mark read otherwise. The list is
        // changed in place so the default handler then shows the updated items.
        complex.setFirstItemClickListener(new CommonBottomMenuComplex.FirstItemClickListener() {
            @Override
            public void OnClickListener(View v, List<CommonMenuItem> menuList, View.OnClickListener listener) {
                CommonMenuItem item = (CommonMenuItem) v.getTag();
                if (item != null && item.getCode().equals(MailDetailActivity.OTHER)) {
                    bean = MailFactory.getMaiMgr().getMail(mailId);
                    List<CommonMenuItem> list = new ArrayList<>();
                    for (CommonMenuItem commonMenuItem : menuList) {
                        if(commonMenuItem.getCode().equals(FLAG_READ) || commonMenuItem.getCode().equals(FLAG_UNREAD)){
                            if(bean != null && bean.getInt("OPEN_FLAG")==1){
                               list.add(CommonMenuItem.create(FLAG_UNREAD, getString(R.string.marked_as_unread)));
                            }else{
                                list.add(CommonMenuItem.create(FLAG_READ, getString(R.string.marked_as_read)));
                            }
                        }else{
                            list.add(commonMenuItem);
                        }
                    }
                    menuList.clear();
                    menuList.addAll(list);
                }
                complex.defaultFirstItemClick(menuList,listener);
            }
        });
    }

    /**
     * Confirm dialog for permanent removal; on confirm the id is dropped from idList, the mail is
     * destroyed, and a successful reply refreshes with a data broadcast.
     */
    private void showConfirmDialog(String content) {
        final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
        dialog.setConfirmText(getString(R.string.comfirm)).setContentText(content).setConfirmListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                idList.remove(mailId);
                MailFactory.getMaiMgr().destroy(new CmdCallback() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                refresh(true);
                            }
                        });
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        showLongMsg(outBean.getRealErrorMsg());
                    }
                }, mailId);
            }
        }).setConfirmTextColor("red");
    }

    /**
     * Shows the mail at index, finishing the activity when idList is empty. Index is clamped
     * first: with 2 ids left and index 2 after the last mail was removed, it becomes 1. The title
     * bar is updated from index before mailId is read. When no record is found, the views keep
     * what they showed before.
     */
    private void refresh(boolean dataRefresh) {
        if (dataRefresh) {//true为刷新数据,否为只是刷新标头和浏览
            MailUtils.sendDataRefreshBroadcast();
        }
        web_view_container.setVisibility(View.INVISIBLE);
        if (idList.size() == 0) {
            finish();
        } else {
            if (index < 0) {
                index = 0;
            } else if (index >= idList.size()) {
                index = idList.size() - 1;
            }
            refreshTitleBar();
            mailId = idList.get(index);
            bean = MailFactory.getMaiMgr().getMail(mailId);
            if (bean != null) {
                if (bean.equals("IMPORTANCE", 1)) {
                    star_mark.setVisibility(View.VISIBLE);
                } else {
                    star_mark.setVisibility(View.GONE);
                }

                if (bean.isNotEmpty("SUBJECT")) {
                    mail_title.setText(bean.getStr("SUBJECT"));
                } else {
                    mail_title.setText(R.string.no_subject);
                }

                // The sender is built as name<address> and parsed back; its BEAN_NAME is shown,
                // and tapping opens that contact with BEAN_MAIL.
                final Bean fromBean = MailUtils.parseMail(String.format("%s<%s>", bean.getStr("USER_NAME"), bean.getStr("MAIL_FROM")), "");
                from_person.setText(fromBean.getStr("BEAN_NAME"));
                from_person.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        FileUtils.openMailUser(MailDetailActivity.this, fromBean.getStr("BEAN_MAIL"), fromBean.getStr("BEAN_NAME"), false);
                    }
                });

                // Both branches render what is stored; only mails outside DRAFT and OUTBOX are
                // fetched from the server when CONTENT is empty, and the fetch result then
                // replaces the body area.
                if (bean.getStr(FOLDER).equals("DRAFT")
                        || bean.getStr(FOLDER).equals("OUTBOX")) {
                    renderView(false);
                } else {
                    renderView(false);
                    if (bean != null && bean.isEmpty("CONTENT")) {
                        getMailFromRemote(mailId);
                    }

                }
            }
        }
    }

    /**
     * Sets each arrow from index alone, with every case checked separately: with one mail both
     * arrows end disabled, and with 3 mails at index 1 both are enabled.
     */
    private void refreshTitleBar() {
        if (index >= 0 && index < idList.size()) {
            if (index == 0) {
                up.setImageResource(R.drawable.icon_title_bar_up_disable);
                up.setClickable(false);
            }
            if (index == idList.size() - 1) {
                down.setImageResource(R.drawable.icon_title_bar_down_disable);
                down.setClickable(false);
            }
            if (index > 0) {
                up.setImageResource(R.drawable.icon_title_bar_up_enable);
                up.setClickable(true);
            }
            if (index < idList.size() - 1) {
                down.setImageResource(R.drawable.icon_title_bar_down_enable);
                down.setClickable(true);
            }
        }
    }

    /**
     * Moves only within the list bounds; refresh(false) skips the data broadcast because no data
     * changed.
     */
    private void up() {
        if (index - 1 >= 0) {
            index--;
            refresh(false);
        }
    }

    private void down() {
        if (index + 1 < idList.size()) {
            index++;
            refresh(false);
        }
    }

    /**
     * Shows a loading dialog and asks the server for the mail; both outcomes are posted to the
     * handler and passed to renderFailView with the start time, which keeps the dialog up for a
     * minimum time.
     */
    private void getMailFromRemote(final String mailId) {
        final long start = System.currentTimeMillis();
        showLoadingDlg(null);
        MailFactory.getMaiMgr().getMailFromRemote(mailId, new ShortConnHandler() {

            @Override
            public void onSuccess(final OutBean outBean) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fetch stores the mail locally, so the record is reloaded before
                        // deciding what to show.
                        MailDetailActivity.this.bean = MailFactory.getMaiMgr().getMail(mailId);
                        renderFailView(outBean,start);
                    }
                });

            }

            @Override
            public void onError(final OutBean outBean) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        renderFailView(outBean,start);
                    }
                });
            }
        });

    }

    /**
     * Replaces the body area with a hidden failure view, then, once the rest of a minimum wait has
     * passed, either reveals it with a message or renders the body. The one-element array lets the
     * delayed runnables tell the tap handler that the mail is gone, in which case a tap closes the
     * screen; otherwise a tap retries.
     */
    private void renderFailView(final OutBean outBean,long start) {
        web_view_container.removeAllViews();
        final View failView = View.inflate(MailDetailActivity.this, R.layout.loading_failed_view, null);
        failView.setVisibility(View.GONE);
        web_view_container.addView(failView);
        final ImageView imageView = (ImageView) failView.findViewById(R.id.fail_img);
        final TextView textView = (TextView) failView.findViewById(R.id.fail_text);
        final boolean[] isDeleted = {false};
        String msg = outBean.getRealErrorMsg();
        //2=代表邮件被删除掉了，可能查看一次邮件正文后删除掉了，此时需要提示用户且单击返回看不到邮件了
        if(outBean.equals("S_FLAG",2)){
            isDeleted[0] = true;
            // S_FLAG 2 marks a mail that is no longer on the server; the notice appears once 6 s
            // have passed since the request started.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelLoadingDlg();
                    failView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.information);
                    textView.setText("抱歉，该邮件已不在服务器上，可能已被下载到您的电脑上或已被删除。点击屏幕返回邮件列表");
                }
            },getDelay(start,6000));
        }else if (msg.startsWith("正在收取邮件正文")){
            // The server is still fetching the body. If S_ATIME lies more than 4 minutes back
            // (1000*60*4 = 240000 ms), the mail is treated as gone; otherwise a retry prompt is
            // shown.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelLoadingDlg();
                    failView.setVisibility(View.VISIBLE);
                    long devTime = DateUtils.diffCurrentTime(outBean.getStr("S_ATIME"));
                    if(devTime > 1000*60*4){
                        isDeleted[0] = true;
                        imageView.setImageResource(R.drawable.information);
                        textView.setText("抱歉，该邮件已不在服务器上，可能已被下载到您的电脑上或已被删除。点击屏幕返回邮件列表");
                    }else{
                        imageView.setImageResource(R.drawable.webview_load);
                        textView.setText("网络不太给力，点击屏幕重新加载");
                    }
                }
            },getDelay(start,6000));
        }else if(outBean.isOkOrWarn()){//邮件已经存在于数据库,因为网络的原因没有渲染出来
            // The body is already stored, so it is rendered after a 1 s minimum instead of a
            // failure view being shown.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelLoadingDlg();
                    renderView(false);
                }
            },getDelay(start,1000));
        }else{
            // Any other error shows the retry prompt after the 6 s minimum.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelLoadingDlg();
                    failView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.webview_load);
                    textView.setText("网络不太给力，点击屏幕重新加载");
                }
            },getDelay(start,6000));

        }

        failView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                failClick(isDeleted[0]);
            }
        });

    }

    /**
     * Returns how much of allTime is left since start, or 0 once it has passed. Example: a reply
     * after 2000 ms with allTime 6000 gives a 4000 ms delay, and a reply after 7000 ms gives 0.
     * Math.abs keeps a clock that moved backwards from yielding a negative wait.
     */
    private long getDelay(long start,long allTime){
        long startTime = start;
        long endTime = System.currentTimeMillis();
        if(Math.abs(endTime-startTime)<allTime){
            endTime = allTime - Math.abs(endTime - startTime);
        }else{
            endTime = 0;
        }
        return endTime;

    }
    /**
     * Tap on the failure view: a gone mail closes the screen; otherwise it repeats refresh's
     * render-and-fetch step for the current bean.
     */
    public void failClick(boolean isDeleted) {
        if(isDeleted){
            finish();
        }else{
            if (bean.getStr(FOLDER).equals("DRAFT")
                    || bean.getStr(FOLDER).equals("OUTBOX")) {
                renderView(false);
            } else {
                renderView(false);
                if (bean != null && bean.isEmpty("CONTENT")) {
                    getMailFromRemote(mailId);
                }

            }
        }
    }

    /**
     * Rebuilds the whole detail for the loaded bean: bottom menu, a new web view with the stored
     * HTML, the header list, the attachment views and the detail toggle, then marks the mail read.
     * With zoom false, both wide viewport and overview mode are off.
     */
    @SuppressWarnings("deprecation")
    private void renderView(boolean zoom) {
        if (bean != null) {
            this.initBottom();
            mail_content_webview = (IWebView) View.inflate(this, R.layout.layout_webview, null);
            // With several fingers down, the scroll view stops intercepting so a pinch reaches the
            // web view; a single finger hands scrolling back to the scroll view.
            mail_content_webview.setITouch(new IWebView.ITouch() {
                @Override
                public void onTouchPointerSingle() {
                    jump_bottom_scroll.requestDisallowInterceptTouchEvent(false);
                }

                @Override
                public void onTouchPointerMult() {
                    jump_bottom_scroll.requestDisallowInterceptTouchEvent(true);
                }
            });
            web_view_container.removeAllViews();
            web_view_container.addView(mail_content_webview);
            String content = bean.getStr("CONTENT");
            WebSettings settings = mail_content_webview.getSettings();
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            settings.setUseWideViewPort(zoom);
            settings.setLoadWithOverviewMode(zoom);
            mail_content_webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            mail_content_webview.setScrollbarFadingEnabled(false);

            // loadDataWithBaseURL takes the content as a plain, not base64, HTML string in
            // UTF-8.
            mail_content_webview.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
            // The client is set after loadDataWithBaseURL is called.
            mail_content_webview.setWebViewClient(new MyWebViewClient());

            // Header rows in order: sender, each recipient, each CC, send time, and an attachment
            // row only when files exist.
            final ListView listView = (ListView) findViewById(R.id.list);
            final List<Bean> list = new ArrayList<>();
            Bean sendUserBean = MailUtils.getFormBean(getString(R.string.sender), from_person.getText().toString(), bean.getStr("MAIL_FROM"));
            list.add(sendUserBean);
            list.addAll(MailUtils.parseMailList(bean.getStr("MAIL_TO"), getString(R.string.receiver)));
            list.addAll(MailUtils.parseMailList(bean.getStr("CC"), getString(R.string.cc)));
            Bean timeBean = MailUtils.getFormBean(getString(R.string.send_time), "", bean.getStr("RECEIVE_TIME"));
            list.add(timeBean);
            Bean attachBean = MailUtils.getFormBean(getString(R.string.attachment), "", "");
            final List<Bean> beanList = bean.getList("FILE_LIST");
            // One attachment shows its file name; several show the count followed by the number
            // string, so three files give "3" plus that string.
            if (!beanList.isEmpty() && beanList.size() > 0) {
                if (beanList.size() == 1) {
                    attachBean.set("BEAN_NAME", beanList.get(0).getStr("FILE_NAME"));
                } else {
                    attachBean.set("BEAN_NAME", beanList.size() + getString(R.string.number));
                }
                list.add(attachBean);
            }

            attchbtn = (ImageView) findViewById(R.id.attchbtn);
            accessory_count = (TextView) findViewById(R.id.accessory_count);

            // The count badge and icon are shown only when there are attachments; tapping the
            // badge or the attachment row scrolls down to the file list.
            accessory_count.setText(String.format(" %d", beanList.size()));
            attchbtn.setVisibility(View.VISIBLE);
            if (beanList.size() > 0) {
                attchbtn.setVisibility(View.VISIBLE);
                accessory_count.setVisibility(View.VISIBLE);
            } else {
                attchbtn.setVisibility(View.GONE);
                accessory_count.setVisibility(View.GONE);
            }

            // 附件数字 图片
            accessory_count.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollDown();
                }

            });

            renderAttachList(beanList);
            MailDetailItemAdapter adapter = new MailDetailItemAdapter(MailDetailActivity.this, list);
            listView.setAdapter(adapter);
            // Only the attachment row reacts, recognised by its BEAN_FROM label.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (list.get(position).getStr("BEAN_FROM").equals(getString(R.string.attachment))) {
                        scrollDown();
                    }
                }
            });
            final TextView show_detil = (TextView) findViewById(R.id.show_detil);
            final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.container_green);
            // Toggles between the compact header and the full row list; the attachment badge is
            // hidden while the full list shows and comes back only when attachments exist.
            show_detil.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (linearLayout.getVisibility() == View.VISIBLE) {
                        linearLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        attchbtn.setVisibility(View.GONE);
                        accessory_count.setVisibility(View.GONE);
                        show_detil.setText(getString(R.string.conceal));
                    } else {
                        linearLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        if (beanList.size() > 0) {
                            attchbtn.setVisibility(View.VISIBLE);
                            accessory_count.setVisibility(View.VISIBLE);
                        }
                        show_detil.setText(getString(R.string.detail));
                    }
                }
            });

            // Viewing marks the mail opened locally; renderReadFlag then hides the dot and
            // broadcasts the change.
            MailFactory.getMaiMgr().markOpen(mailId, true);
            renderReadFlag();
        }

    }

    // 滚动到最底部
    private void scrollDown() {
        // Scrolls to the end of the page, where the attachment list sits.
        if (jump_bottom_scroll != null)
            jump_bottom_scroll.fullScroll(jump_bottom_scroll.FOCUS_DOWN);
    }

    private void scrollTop(final int scrollTopNum) {

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (scrollTopNum < 2) {
                    if (jump_bottom_scroll != null) {
                        jump_bottom_scroll.fullScroll(jump_bottom_scroll.FOCUS_UP);
                        scrollTop(scrollTopNum + 1);
                    }

                }

            }
        }, 300);

    }

    /**
     * Hides the divider above attachments for a null or empty list; the adapter fills
     * file_container from the given files.
     */
    private void renderAttachList(List<Bean> beanList) {
        if (beanList == null || beanList.size() == 0) {
            attach_line.setVisibility(View.GONE);
        } else {
            attach_line.setVisibility(View.VISIBLE);
        }
        LinearLayout file_container = (LinearLayout) findViewById(R.id.file_container);
        MailFileAdapter adapter = new MailFileAdapter(this, beanList, file_container);
        adapter.render();
    }

    // 从数据文件中读取获得附件信息；
    @Override
    protected void onResume() {
        // Reloads the record on each return to the screen so the attachment list reflects changes
        // made elsewhere; nothing is redrawn when the record is missing.
        bean = MailFactory.getMaiMgr().getMail(mailId);
        if (bean != null)
            renderAttachList(bean.getList("FILE_LIST"));
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Drops pending delayed runnables, such as the container reveal and failure-view updates,
        // so none of them run against the destroyed screen's views.
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
