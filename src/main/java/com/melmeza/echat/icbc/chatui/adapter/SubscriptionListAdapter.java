package com.melmeza.echat.icbc.chatui.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.utils.CommonUtils;
import com.melmeza.echat.icbc.chatui.utils.SmileUtils;
import com.melmeza.echat.icbc.services.EMConversation;
import com.melmeza.echat.icbc.services.app.AppDefMgr;
import com.melmeza.echat.icbc.services.app.EMAppDef;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Shows app conversations ordered by their sort value, newest first. Each EMAppDef carries its
 * conversation under KEY_CONVERSATION.
 */
public class SubscriptionListAdapter extends BaseAdapter {

    private List<EMAppDef> list;
    private BaseActivity activity;
    private static final String KEY_CONVERSATION = "KEY_CONVERSATION";
    
    public SubscriptionListAdapter(BaseActivity activity,Hashtable<String, EMConversation> conversationList){
        this.activity = activity;
        list = new ArrayList<EMAppDef>();
        createList(conversationList);
    }

    public void notifyDataSetChanged(Hashtable<String, EMConversation> conversationList) {
        createList(conversationList);  
        notifyDataSetChanged();  
    }

    /**
     * Conversations whose code yields no id, or whose app is unknown, are skipped. The
     * conversation is stored on the shared app definition returned by AppDefMgr.
     */
    private void createList(Hashtable<String, EMConversation> conversationList){
        list.clear();
        for(EMConversation ec : conversationList.values()){
            String id = IDUtils.getId(ec.getCode());
            if(!TextUtils.isEmpty(id)){
                EMAppDef em = AppDefMgr.instance().getApp(id);
                if(em != null){
                    em.set(KEY_CONVERSATION, ec);
                    list.add(em);
                }
            }
        }
        sortConversationByLastChatTime(list);
    }
    
    /**
     * 根据最后一条消息的时间排序
     */
    private void sortConversationByLastChatTime(List<EMAppDef> conversationList) {
        Collections.sort(conversationList, new Comparator<EMAppDef>() {
            @Override
            public int compare(final EMAppDef con1, final EMAppDef con2) {

                EMConversation conversation1 = (EMConversation) con1.get(KEY_CONVERSATION);
                EMConversation conversation2 = (EMConversation) con2.get(KEY_CONVERSATION);
                
                // Descending by getSort(). Subtraction cast to int can overflow and flip the order
                // if the difference exceeds the int range.
                return (int) (conversation2.getSort() - conversation1.getSort());
            }
        });
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if(convertView!=null&&convertView.getTag()!=null){
            holder=(Holder) convertView.getTag();
        }else{
            convertView = View.inflate(activity, R.layout.row_task, null);
            holder = new Holder();
            holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
            holder.unread_msg_number = (TextView)convertView.findViewById(R.id.unread_msg_number);
            holder.red_flag = (TextView) convertView.findViewById(R.id.red_flag);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.msg_state = (ImageView) convertView.findViewById(R.id.msg_state);
            holder.message = (TextView) convertView.findViewById(R.id.message);
            convertView.setTag(holder);
        }
        if(position<getCount()){
            EMAppDef em = list.get(position);
            holder._PK_ = em.getId();
            
            String url = ImageUtils.getAppIconUrl(em.getId());
            ImageLoaderService.getInstance().displayImage(url, holder.avatar, ImageUtils.getNullOptions(), ImageLoaderParam.getIconImageParam());
            holder.name.setText(em.getName());
            
            EMConversation conversation = (EMConversation) em.get(KEY_CONVERSATION);
            // The message and time fields are only reset inside this block. Without a
            // conversation, a recycled row keeps its old text.
            if(conversation != null){
                if (conversation.getUnreadMsgCount() > 0) {
                    // 显示与此用户的消息未读数
                    holder.unread_msg_number.setText(String.valueOf(conversation.getUnreadMsgCount()));
                    holder.unread_msg_number.setVisibility(View.VISIBLE);
                } else {
                    holder.unread_msg_number.setVisibility(View.GONE);
                }

                if (conversation.getMsgCount() > 0) {
                    // 把最后一条消息的内容作为item的message内容
                    EMMessage lastMessage = conversation.getLastMessage();
                    if(lastMessage == null){
                        holder.message.setText("");
                        holder.time.setText("");
                    }else{
                        holder.message.setText(SmileUtils.getSmiledText(activity, CommonUtils.getMessageDigest(lastMessage, (activity))), TextView.BufferType.SPANNABLE);
                        holder.time.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));
                        // The failure icon only appears for outgoing messages that failed. It is
                        // not reset when the message is empty, so a recycled row can keep a stale
                        // state.
                        if (lastMessage.getDirect() == EMMessage.Direct.SEND && lastMessage.status == EMMessage.Status.FAIL) {
                            holder.msg_state.setVisibility(View.VISIBLE);
                        } else {
                            holder.msg_state.setVisibility(View.GONE);
                        }
                    }
                }else{
                    holder.message.setText("");
                    holder.time.setText("");
                }
            }
        }
        return convertView;
    }

    public static class Holder {
        public String _PK_;
        public ImageView avatar;
        public ImageView msg_state;
        public TextView unread_msg_number;
        public TextView name;
        public TextView message;
        public TextView time;
        public TextView red_flag;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        EMAppDef app = list.get(position);
        // Returns the EMConversation rather than the EMAppDef, or null if the slot is empty.
        return (app != null)?app.get(KEY_CONVERSATION):null;
    }

    @Override
    public int getCount() {
        return list.size();
    }

}
