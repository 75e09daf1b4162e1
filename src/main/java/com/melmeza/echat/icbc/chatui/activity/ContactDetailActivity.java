/*
 * Shows one contact's details and lets the user add or remove them from their contacts, dial their
 * numbers, mail them, enlarge the avatar and launch an external chat app. onCreate finds the user
 * ID and record from intent extras or OrgAddrDao, fills the views through buildContactInfo, then
 * asks OrgAddressMgr.findUser for a remote refresh whose reply lands on handler and rebuilds the
 * views. Add and delete outcomes arrive on resultHandler, which updates hasContact and redraws the
 * add/delete label through initMeumList. The field map carries the passed-in user, with its
 * UF_FLAG updated, back to the caller as the result set in finish.
 */
package com.melmeza.echat.icbc.chatui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.AddressUtil;
import com.melmeza.echat.icbc.chatui.adapter.ContactInfoAdapter;
import com.melmeza.echat.icbc.chatui.widget.ExpandListView;
import com.melmeza.echat.icbc.chatui.widget.RoundAngleImageView;
import com.melmeza.echat.icbc.dao.OrgAddPrivateDao;
import com.melmeza.echat.icbc.dao.OrgAddrDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.user.OrgAddressMgr;
import com.melmeza.echat.icbc.utils.FileUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.Lang;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.ToastUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Also the click listener for the office phone row, the mobile row and the email row; all three
 * route to onClick.
 */
public class ContactDetailActivity extends BaseActivity implements View.OnClickListener {

    private TextView nameDetails;
    private TextView positionDetails;
    private TextView departmentDetails;
    private RoundAngleImageView avatarXaingxi;
    private TextView text_detail_tel;
    private TextView text_detail_phone;
    private TextView text_detail_notesId;
    /**
     * Record being displayed; stays null if neither the extras nor the DAO supply one, and every
     * click path checks or depends on it.
     */
    private Bean contactInfo;
    private Context mContext;
    private ContactInfoAdapter mAdapter;
    /**
     * Key for the DAO lookups, the remote fetch and the private-data overlay; may stay empty if no
     * extra provides it.
     */
    private String userId;
    private ArrayList<Bean> contactInfoList;
    private ExpandListView listView;

    private TextView addDeleteLabel;

    private TextView text_detail_address;

    private TextView text_detail_room;
    private TextView text_detail_mail;
    private Button save_contact;

    LinearLayout detail_tel;
    LinearLayout detail_phone;

    /**
     * True when OrgAddrDao already lists this user; decides whether the label reads add or delete,
     * and resultHandler flips it after an add or delete succeeds.
     */
    boolean hasContact;
    public void hasContact(String no) {
        OrgAddrDao orgAddrDao = new OrgAddrDao();
        hasContact = orgAddrDao.hasContact(no);
    }

    public void hasAddress(String code) {
        hasAddress = AddressUtil.hasAddress(code, this);
    }

    /**
     * Result of AddressUtil.hasAddress for the office phone, default 0; the save listener treats 2
     * as already saved.
     */
    int hasAddress = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android refuses window features once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_contact_detail);

        setBarTitle(R.string.user_xiangxiziliao);
        save_contact = (Button) findViewById(R.id.save_contact);
        save_contact.setOnClickListener(save_Listener);
        addDeleteLabel = (TextView) findViewById(R.id.Upgrade);
        View right_img = findViewById(R.id.right_img);
        right_img.setOnClickListener(add_Listener);

        detail_tel = (LinearLayout) findViewById(R.id.detail_tel);
        detail_phone = (LinearLayout) findViewById(R.id.detail_phone);
        detail_tel.setOnClickListener(this);
        detail_phone.setOnClickListener(this);
        nameDetails = ((TextView) findViewById(R.id.name_details));
        positionDetails = ((TextView) findViewById(R.id.position_details));
        departmentDetails = ((TextView) findViewById(R.id.department_details));
        avatarXaingxi = ((RoundAngleImageView) findViewById(R.id.avatar_xiangxi));
        text_detail_tel = ((TextView) findViewById(R.id.text_detail_tel));
        text_detail_phone = ((TextView) findViewById(R.id.text_detail_phone));
        text_detail_notesId = ((TextView) findViewById(R.id.text_detail_notesId));
        text_detail_address = ((TextView) findViewById(R.id.text_detail_address));
        text_detail_room = ((TextView) findViewById(R.id.text_detail_room));


        // Launches the external app by explicit package and activity name; it checks installation
        // first, and any launch exception is swallowed so the click silently does nothing.
        Button toMims = (Button) findViewById(R.id.toMims);
        toMims.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ComponentName componentName = new ComponentName("com.icbc.im", "com.icbc.im.ui.activity.LauncherActivity");
                Intent intent = new Intent().setComponent(componentName).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Lang.isAppInstalled("com.icbc.im")) {

                    try {
                        startActivity(intent);
                    } catch (Exception e) {

                    }

                } else {
                    showLongMsg("抱歉，您尚未安装融e联。");
                }
            }
        });

        mContext = this;
        contactInfoList = new ArrayList<>();

        // ID lookup order: the "userId" extra, then "USER_CODE", then the ID inside the serialized
        // "user" map.
        userId = getIntent().getStringExtra("userId");
        if (StringUtils.isEmpty(userId))
            userId = getIntent().getStringExtra("USER_CODE");

        // With no ID extra the serialized map is the only source; the map declared here is a local
        // that shadows the field, so the field stays null on this path and finish returns no
        // result.
        if (StringUtils.isEmpty(userId)) {
            HashMap map = (HashMap) getIntent().getSerializableExtra("user");
            if (map != null) {
                contactInfo = new Bean(map);
                userId = contactInfo.getStr("ID");
            }
        } else
            contactInfo = OrgAddrDao.get(userId);

        // When a record exists, the "user" extra is read again into the field map and replaces the
        // record, so the caller's data is shown and later returned; an exception here is only
        // logged and the earlier record stays.
        if (contactInfo != null) {
            try {
                map = (HashMap) getIntent().getSerializableExtra("user");
                contactInfo = new Bean(map);
                userId = contactInfo.getStr("ID");
            } catch (Exception e) {
                Log.i("error", "参数传递错误");
            }

        } else {
            // No record yet, so the DAO is tried again with whatever ID was resolved.
            contactInfo = OrgAddrDao.get(userId);
        }

        if (contactInfo != null) {
            buildContactInfo();
        }

        // The remote reply reaches handler, which rebuilds the views, so they can be filled twice
        // when local data already existed.
        OrgAddressMgr.findUser(userId, handler);

        // Covers the case where contactInfo stayed null and buildContactInfo, which also calls
        // this, never ran.
        initMeumList(resultHandler);
    }


    // Sets the add/delete label from the contact state; the save-to-local button ends up hidden
    public void initMeumList(Handler resultHandler) {
        if (!hasContact) {
            addDeleteLabel.setBackgroundResource(R.drawable.version_press);
            addDeleteLabel.setTextColor(getResources().getColor(R.color.common_botton_bar_blue));
            addDeleteLabel.setText(getString(R.string.add));
        } else {
            addDeleteLabel.setBackgroundResource(R.drawable.version_press);
            addDeleteLabel.setTextColor(getResources().getColor(R.color.common_botton_bar_blue));
            addDeleteLabel.setText(getString(R.string.delete));
        }

        if (hasAddress == 0 || hasAddress == 2) {
            save_contact.setVisibility(View.VISIBLE);
        } else
            save_contact.setVisibility(View.VISIBLE);


        save_contact.setVisibility(View.GONE);
    }

    /**
     * Converts the record with OrgAddressMgr.toEMContact and hands it, with the button, to
     * UserDetailSettingActivity.saveToLocalContact unless hasAddress is 2.
     */
    View.OnClickListener save_Listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (hasAddress == 2) {
                showShortMsg("已添加");

            } else {
                UserDetailSettingActivity.saveToLocalContact(ContactDetailActivity.this
                        , OrgAddressMgr.toEMContact(contactInfo), save_contact);
            }
        }
    };

    View.OnClickListener add_Listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {


            // The branch is chosen from the label text compared with the delete string, not from
            // hasContact; initMeumList keeps the two in step.
            if (contactInfo == null) {
                ToastUtils.shortMsg("不存在该联系人");
            } else if (addDeleteLabel.getText().toString().equals(getString(R.string.delete))) {
                showLoadingDlg("");

                deleteContects();
            } else {
                showLoadingDlg("");
                // `resultHandler` receives the outcome, clears the loading dialog and flips the label.
                OrgAddressMgr.addContact(contactInfo, ContactDetailActivity.this, resultHandler);
            }
        }
    };

    /**
     * Built with the default constructor while the activity is created, so it is bound to the main
     * looper and its messages run on the UI thread even when posted from deleteContects' callback.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            cancelLoadingDlg();
            // Code 118 only sets UF_FLAG to "1" in the map returned to the caller; codes 22 and
            // delete change hasContact and redraw the label.
            if (msg.what == 118) {
                if (map != null)
                    map.put("UF_FLAG", "1");
            } else if (msg.what == 22) {
                hasContact = true;
                initMeumList(resultHandler);
            } else if (msg.what == delete) {
                hasContact = false;
                initMeumList(resultHandler);
            }
        }//handlerMessage
    };//resultHandler
    /**
     * Message code posted by deleteContects and matched in `resultHandler`. It must not equal 118 or 22, or
     * the wrong branch runs.
     */
    public int delete = 999;

    /**
     * On success clears UF_FLAG to an empty string and posts delete to resultHandler, which sets
     * hasContact false; both callbacks cancel the loading dialog shown by add_Listener.
     */
    private void deleteContects() {
        OrgAddressMgr.delContacts(contactInfo, new CmdCallback() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        cancelLoadingDlg();
                        if (map != null)
                            map.put("UF_FLAG", "");
                        if (resultHandler != null) {
                            Message message = new Message();
                            message.what = delete;
                            resultHandler.sendMessage(message);
                        }
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        cancelLoadingDlg();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });

                    }
                }, this
        );
    }

    /**
     * Serialized user from the "user" extra, assigned only when a record was already found in
     * onCreate; finish returns it with its updated UF_FLAG.
     */
    public HashMap map;

    @Override
    public void finish() {
        // Result code 12 with a "map" extra is set only when map exists; otherwise no result is
        // set.
        if (map != null) {
            Intent intent = new Intent();
            intent.putExtra("map", map);
            setResult(12, intent);
        }

        super.finish();

    }


    /**
     * Checks the flags first, then overlays the private record via putAll so its same-keyed fields
     * replace the organisation fields, then fills the views and redraws the label.
     */
    private void buildContactInfo() {
        hasContact(userId);
        OrgAddPrivateDao dao = new OrgAddPrivateDao();

        hasAddress(contactInfo.getStr("OPHONE"));

        Bean privte = dao.find(userId);

        if (privte != null)
            contactInfo.putAll(privte);


        nameDetails.setText(contactInfo.getStr("NAME"));
        positionDetails.setText(contactInfo.getStr("POST"));
        departmentDetails.setText(contactInfo.getStr("DEPT_NAME"));
        // Held in a one-element array so the anonymous listener below can read it; both the small
        // and big avatar URLs derive from the record's ID.
        final String[] uri = {ImageUtils.getUserIconUrl(contactInfo.getStr("ID"))};
        ImageLoaderService.getInstance().displayImage(
                uri[0], avatarXaingxi, ImageUtils.getUserImageOptions(),
                ImageLoaderParam.getIconImageParam());
        avatarXaingxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent imgViewIntent = new Intent(ContactDetailActivity.this, ImageViewActivity.class);
                String[] imgs = new String[]{uri[0]};
                final String[] bigImgs = new String[]{ImageUtils.getUserBigIconUrl(contactInfo.getStr("ID"))};
                imgViewIntent.putExtra("FILE_URL", bigImgs);
                imgViewIntent.putExtra("SMALL_FILE_URL", imgs);
                imgViewIntent.putExtra("IMAGE_PARAM_TYPE_KEY", ImageViewActivity.IMAGE_PARAM_TYPE.ICON);
                startActivity(imgViewIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        text_detail_tel.setText(contactInfo.getStr("OPHONE"));
        text_detail_phone.setText(contactInfo.getStr("MOBILE"));
        text_detail_notesId.setText(contactInfo.getStr("EMAIL").trim());
        text_detail_room.setText(contactInfo.getStr("OROME"));
        text_detail_address.setText(contactInfo.getStr("OADDR"));

        ((ViewGroup) text_detail_notesId.getParent()).setOnClickListener(this);

        initMeumList(resultHandler);
    }

    /**
     * Reply to findUser: code 12 counts as success and rereads the record from OrgAddrDao rather
     * than from the message, rebuilding only if the record exists; any other code is logged as
     * failure.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 12:
                    cancelLoadingDlg();
                    Log.d("成功", "获取远程数据成功");
                    contactInfo = OrgAddrDao.get(userId);
                    if (contactInfo != null) buildContactInfo();
                    break;
                default:
                    cancelLoadingDlg();
                    Log.e("失败", "获取远程数据失败");
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Clicks are ignored while contactInfo is null; ACTION_DIAL only opens the dialer with the
        // number filled in and places no call.
        if (contactInfo != null)
            switch (v.getId()) {
                case R.id.detail_tel:
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactInfo.getStr("OPHONE")));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                case R.id.detail_phone:
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactInfo.getStr("MOBILE")));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                case R.id.detail_notesId:
                    FileUtils.openMail(this, contactInfo.getStr("EMAIL"), contactInfo.getStr("NAME"), null);
                    break;
                default:
                    break;
            }
    }

    /**
     * USER and PARAM_USER_BEAN both equal "user", the extra key onCreate reads the serialized map
     * from; PARAM_USER_ID matches its first ID extra.
     */
    public static final String USER = "user";
    public static final String PARAM_USER_ID = "userId";
    public static final String PARAM_USER_BEAN = "user";
}
