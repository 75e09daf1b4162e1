package com.melmeza.echat.icbc.chatui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.jobTask.TaskService;
import com.melmeza.echat.icbc.services.jobTask.bean.TaskBean;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter for the task list: icon, name, time, unread count, unread flag, send state and the last
 * notice per row.
 */
public class TaskListAdapter extends BaseAdapter {
	private BaseActivity activity;
    private List<Bean> 	 list;
    public TaskListAdapter(BaseActivity activity, List<Bean> list) {
    	this.activity = activity;
    	// A null list becomes an empty one; the list passed to notifyDataSetChanged(List) is
    	// stored without this check.
    	this.list 	  = list==null ? new ArrayList<Bean>() : list;
    }

    public void notifyDataSetChanged(List<Bean> list) {
    	this.list = list;
    	this.notifyDataSetChanged();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
    	if (convertView == null || convertView.getTag() == null) {
    		convertView = View.inflate(activity, R.layout.row_task, null);
    		holder = new Holder();
            holder.avatar = convertView.findViewById(R.id.avatar);
            holder.unread_msg_number = convertView.findViewById(R.id.unread_msg_number);
            holder.red_flag = convertView.findViewById(R.id.red_flag);
            holder.name = convertView.findViewById(R.id.name);
            holder.time = convertView.findViewById(R.id.time);
			holder.msg_state = convertView.findViewById(R.id.msg_state);
            holder.message = convertView.findViewById(R.id.message);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Guards against a position past the end if the list changed between layout passes.
        if( position < getCount() ){
          	final Bean data = list.get(position);
          	holder._PK_ = data.getId();

	    	//头像
            if(data.isNotEmpty("ICON_ID")) {
	          	String userIconUrl = ImageUtils.getImageUrl(data.getStr("ICON_ID"));
	        	ImageLoaderService.getInstance().displayImage(userIconUrl, holder.avatar, ImageUtils.getNullOptions(), ImageLoaderParam.getIconImageParam());
            }

            //姓名
        	holder.name.setText(data.getStr("NAME"));
        	
        	//时间
            Date lastTime = new Date(data.getLong("LAST_MODIFIED"));
            String fmt = DateUtils.getTimestampString(lastTime);
        	// Red flag, unread count and send state are only ever made visible here, never hidden
        	// again, so a reused row can keep them from an earlier row.
        	holder.time.setText(fmt);
        	
        	//待阅标记
        	if(data.getInt("RED_FLAG") == 1 || data.getInt("RED_DETAIL_FLAG") == 1)
            	holder.red_flag.setVisibility(View.VISIBLE);
        		
        	//未读数量
        	if(data.getInt("UNREAD") > 0) {
        		holder.unread_msg_number.setVisibility(View.VISIBLE);
        		// The count is shown as its stored string, for example UNREAD "12" is displayed as
        		// 12 without a cap.
        		holder.unread_msg_number.setText(data.getStr("UNREAD"));
        	}
        	
        	//处理发送状态
        	if(data.getInt("SEND_STATE") != 1) {
        		holder.msg_state.setVisibility(View.VISIBLE);
        		holder.msg_state.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final TaskService service = TaskService.instance();
						// The retry sends a copy without the local primary key and the task key,
						// so the server treats it as a new submission.
						Bean bean = data.copyOf();
						bean.remove("_PK_").remove(TaskBean.KEY);
						service.submitRemote(bean, new ShortConnHandler() {
							@Override
							public void onSuccess(final OutBean outBean) {
								// The handler may run off the UI thread, so the list refresh is
								// posted to the UI thread.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										notifyDataSetChanged(service.getMyTaskList());
									}
								});
							}
							@Override
							public void onError(OutBean outBean) {
								activity.showShortMsg(outBean.getRealErrorMsg());
							}
						});
					}
				});
        	}
        	
        	//处理最后消息
        	if(data.isNotEmpty("LAST_NOTICE")) {
        		// LAST_NOTICE holds JSON text; an unparseable value clears the message line.
        		Bean notice = JsonUtils.toBean(data.getStr("LAST_NOTICE"));
        		if(notice != null)
        			holder.message.setText(notice.getStr("MESSAGE"));
        		else
        			holder.message.setText("");
        	}else {
        		holder.message.setText("");
        	}
	    }
        return convertView;
    }

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return position>=0&&position<list.size() ? list.get(position) : new Bean();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

    public static class Holder {
        public String 		_PK_;
        public ImageView 	avatar;
        public TextView 	unread_msg_number;
        public TextView 	red_flag;
        public TextView 	name;
        public TextView 	time;
        public TextView 	message;
        public ImageView 	msg_state;
    }
}
