/*
 * Base activity for moments screens, supplying long-press menus for copying text and saving
 * favorites, plus empty hooks that subclasses can override. registerMenu attaches a long-press
 * listener that calls openMenuDialog, which acts on the tapped item's code. COPY puts text on the
 * clipboard, while COLLECT builds a favorite record from collectBean and stores it through
 * FavoritesManager. The menu lists are static and built once per class load, so every screen
 * shares the same item objects.
 */
package com.melmeza.echat.icbc.chatui.moments;

import android.annotation.TargetApi;
import android.text.ClipboardManager;
import android.view.View;

import com.melmeza.echat.icbc.chatui.activity.BaseActivity2;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.FavoritesManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.MomentsUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MomentsBaseActivity extends BaseActivity2 {

    /**
     * Any change to these lists affects every menu opened afterwards, in all instances.
     */
    public static List<CommonMenuItem> COPY_AND_COLLECT =new ArrayList<>();
    public static final List<CommonMenuItem> COLLECT= new ArrayList<>();

    static {
        COPY_AND_COLLECT.add(CommonMenuItem.create("COPY","复制"));
        COPY_AND_COLLECT.add(CommonMenuItem.create("COLLECT","收藏"));
        COLLECT.add(CommonMenuItem.create("COLLECT","收藏"));
    }

    public void registerMenu(View v, final List<CommonMenuItem> menuItems, final String copyText,final Bean collectBean){
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                openMenuDialog(menuItems,copyText,collectBean);
                return true;
            }
        });
    }

    public void openMenuDialog(List<CommonMenuItem> menuItemList,final String copyText, final Bean collectBean){
        final CommonMenuDialog dialog=new CommonMenuDialog(this,menuItemList);
        dialog.itemClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Each menu row's view carries its CommonMenuItem as the tag, and the item code,
                // not the label, selects the action.
                CommonMenuItem  menuItem= (CommonMenuItem) v.getTag();

                if("COPY".equals(menuItem.getCode())){
                    copy(copyText);
                    showShortMsg("复制成功");
                }else if("COLLECT".equals(menuItem.getCode())){
                    Bean ben=new Bean();
                    // CLIENT_ID and CREATE_TIME come from separate clock calls, so they can differ
                    // by a millisecond.
                    ben.set("CLIENT_ID",System.currentTimeMillis());
                    ben.set("CREATE_TIME",System.currentTimeMillis());
                    ben.set("OWNER", EMSessionManager.getLoginInfo().getCode());
                    // TIME uses hyphens in the time part too, with hours, minutes and seconds
                    // written as "HH-mm-ss".
                    SimpleDateFormat sdfTwo=new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                    Date date = new Date();//获取当前系统时间
                    String da=sdfTwo.format(date);
                    ben.set("TIME", da);
                    // The record type follows what collectBean holds. A non-empty IMAGES value
                    // makes an img record with an empty base64; otherwise a non-empty LINK makes a
                    // link record from its RICHTEXT bean. Anything else makes a text record that
                    // copies the text and author keys. collectBean must be non-null when COLLECT
                    // is chosen.
                    if(collectBean.isNotEmpty("IMAGES")){
                        ben.set("TYPE", "img");
                        Bean CONTENT=new Bean();
                        CONTENT.set("img",collectBean.getStr("IMAGES"));
                        CONTENT.set("author",collectBean.getStr("OWNER"));
                        CONTENT.set("base64","");
                        ben.set("CONTENT", CONTENT);
                    }else if(collectBean.isNotEmpty("LINK")){
                        ben.set("TYPE", "link");
                        Bean CONTENT=collectBean.getBean("RICHTEXT");
                        CONTENT.set("author",collectBean.getStr("OWNER"));
                        ben.set("CONTENT", CONTENT);
                    }else{
                        ben.set("TYPE", "text");
                        Bean CONTENT=new Bean();
                        CONTENT.set("text",collectBean.getStr("text"));
                        CONTENT.set("author",collectBean.getStr("author"));
                        ben.set("CONTENT", CONTENT);
                    }
                    FavoritesManager.sava(MomentsBaseActivity.this,ben);
                    showShortMsg("收藏成功");
                }
            }
        });
    }

    private void copy(String text){
        ClipboardManager cbm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        // Sets plain text on the system clipboard, replacing what was there.
        cbm.setText(text);
    }

    public View.OnClickListener toMomentsMeActivity(final String userCode, final String userName) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MomentsUtils.toMomentsMeActivity(MomentsBaseActivity.this, userCode, userName);
            }
        };
    }

    /**
     * These hooks do nothing in this class.
     */
    @TargetApi(11)
    public void showMyComment(View menu, int position, View v){

    }

    public void replySomeBody(String toUCode, String toUname, int userlen, int index, String from, View v, View btn_delete){}

    public void sendFeed(Bean ben){}

    public void feedDel(int position){}
}
