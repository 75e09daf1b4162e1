/*
 * Turns a list of task history records into rows that show who acted, when, and a short sentence
 * for what they did. Each record holds the operator and change details under DATA, a LAST_MODIFIED
 * time in epoch milliseconds, and an ACTION code. getView maps that code to the row's text. The
 * whole list can be replaced through notifyDataSetChanged(List), which redraws every row.
 */
package com.melmeza.echat.icbc.chatui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskDetailMsgAdapter extends BaseAdapter {
	private BaseActivity activity;
    private List<Bean>	list;
    public TaskDetailMsgAdapter(BaseActivity activity, List<Bean> list) {
    	this.activity = activity;
    	// A null list becomes an empty one, so getCount and getItem can call size() without a
    	// check.
    	this.list = list==null ? new ArrayList<Bean>() : list;
    }

    public void notifyDataSetChanged(List<Bean> list) {
    	this.list = list;
    	notifyDataSetChanged();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
    	// A recycled row that has no Holder tag is handled like a missing row and inflated fresh.
    	if (convertView == null || convertView.getTag() == null) {
    		convertView = View.inflate(activity, R.layout.row_task, null);
    		holder = new Holder();
            holder.avatar =  convertView.findViewById(R.id.avatar);
            holder.name = convertView.findViewById(R.id.name);
            holder.time = convertView.findViewById(R.id.time);
            holder.message = convertView.findViewById(R.id.message);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        if( position < getCount() ){
        	final Bean data = list.get(position);
        	holder._PK_ = data.getId();
        	Bean dataBean = data.getBean("DATA");
        	
        	//获取操作人
        	Bean operator = dataBean.getBean("OPERATOR");
        	
        	//头像
            if(operator.isNotEmpty("USER_ID")) {
            	String userIconUrl = ImageUtils.getUserIconUrl(operator.getStr("USER_ID"));
        		ImageLoaderService.getInstance().displayImage(userIconUrl, holder.avatar, ImageUtils.getNullOptions(), ImageLoaderParam.getIconImageParam());
            }
            if(operator.isNotEmpty("USER_NAME")) {
            	holder.name.setText(operator.getStr("USER_NAME"));
        	}
            
            //时间
            Date lastTime = new Date(data.getLong("LAST_MODIFIED"));
        	holder.time.setText(DateUtils.getTimestampString(lastTime));
        	
            // Starts empty, so an unknown ACTION code clears any text left over in a recycled row.
            String text = "";
        	//内容			
            switch (data.getStr("ACTION")) {
				case "ADD" :
					text = "创建了工作.";
					break;
					
				case "MODIFIED_MEMBERS":
					//取出成员的name，拼接起来
					if(dataBean.isNotEmpty("ADD_MEMBER_NAMES")) {
						text = "邀请了" + dataBean.getStr("ADD_MEMBER_NAMES") + "加入工作中.";
					} else if(dataBean.isNotEmpty("REMOVE_MEMBER_NAMES")){
						text = dataBean.getStr("REMOVE_MEMBER_NAMES") + "退出了工作.";
					}
					break;
					
				case "MODIFIED_TASK_COVERIMAGE" :
					text = "更换了封面.";
					break;
					
				case "MODIFIED_TASK_ICON" :
					text = "更新了Logo.";			
					break;
					
				case "MODIFIED_TASK_NAME" :
					text = "更新了工作内容.";
					break;
					
				case "MODIFIED_TASK_TEXT":
					text = "更新了说明.";
					break;
					
				case "MODIFIED_TASK_STATUS":
					// A STATUS of 1 gives the sentence saying completion was cancelled. Any other
					// value says the item was completed.
					if(data.getInt("STATUS")==1) 
						text = "取消了办结.";
					else
						text = "办结了事项.";
					break;
					
				default :
				break;
            }
			holder.message.setText(text);
        }
        return convertView;
    }

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Bean getItem(int position) {
		// An out-of-range position returns an empty Bean instead of throwing.
		return position>=0&&position<list.size() ? list.get(position) : new Bean();
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows cannot be told apart by id.
		return 0;
	}

    public static class Holder {
        public String 		_PK_;
        public TextView 	message;
        public TextView 	name;
        public ImageView 	avatar;
        public TextView		time;
    }
}
