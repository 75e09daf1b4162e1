/*
 * Chat message body for a flow notice whose payload is a JSON string: the outer object holds
 * title, link and similar fields, and its "datas" field holds a second JSON string with sender and
 * description values. The constructor parses both objects once, and every getter reads from them.
 * getView binds one row layout to those values. A click turns the link into an openserv address
 * and opens it in an SSO web view for the current chat target. Serialization and parceling write
 * only the raw JSON, from which the constructor can rebuild the parsed objects.
 */
package com.melmeza.echat.icbc.services.msg;

import android.os.Parcel;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ChatActivity;
import com.melmeza.echat.icbc.chatui.dialog.EMMenu;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.webview.WebviewParam;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.OpenUrlUtils;

/**
 *
 * 流程消息富文本
 */
public class FlowRichtextMsgBody extends MessageBody
{

    private static final String TAG = "FlowRichtextMsgBody";

//    title:流程标题,
//    time:时间,
//    link:链接,
//    text:内容,
//    media:图片,
//    mediaBase64图片转码
    private String message;
    /**
     * Parsed outer JSON object; it is never null after construction, because a parse failure
     * replaces it with an empty Bean.
     */
    private Bean data;
    /**
     * Parsed inner object from the "datas" string; it holds the SEND_USER, ONE_NAME and related
     * values shown in the row.
     */
    private Bean dataBean;

    public FlowRichtextMsgBody(String messages)
    {
        message = messages;

        // The inner parse needs the outer result, so the order matters. A failure in either step
        // resets both fields, so a valid outer object with a bad "datas" value also ends up empty.
        try
        {
            //首先转换data数据
            data = JsonUtils.toBean(messages);
            //然后转换data里面的datas数据
            dataBean = JsonUtils.toBean(data.getStr("datas"));
        } catch (Exception e)
        {
            EMLog.e(TAG, e.getMessage(), e);
            data = new Bean();
            dataBean = new Bean();
        }

    }


    /**
     * 获取流程标题
     *
     * @return
     */
    private String getTitle()
    {
        return data.getStr("title");
    }

    /**
     * 获取流程时间
     *
     * @return
     */
    private String getTime()
    {
        return data.getStr("time");
    }

    /**
     * 获取流程文本
     *
     * @return
     */
    private String getText()
    {
        // Renders the HTML in "text" and keeps only the plain characters, which drops tags and
        // styling.
        return Html.fromHtml(data.getStr("text")).toString();
    }

    /**
     * 获取流程图片
     *
     * @return
     */
    private String getMedia()
    {
        return data.getStr("media");
    }

    /**
     * 获取流程图片转码
     *
     * @return
     */
    private String getMediaBase64()
    {
        return data.getStr("mediaBase64");
    }

    /**
     * 获取流程链接
     *
     * @return
     */
    private String getLink()
    {

        // With an empty link the defaults stay: page mbDesk and empty ids. Each further path
        // segment fills one more parameter and changes the page.
        String page = "mbDesk";
        String sId = "";
        String pId = "";
        String title = "";
        String link = data.getStr("link");
        if (link.contains("service/all/"))
        {
            // Keeps only what follows the last "service/all/"; for example,
            // "x/service/all/S1/P2/Leave" becomes "S1/P2/Leave".
            link = link.substring(link.lastIndexOf("service/all/") + "service/all/".length());
        }
        if (!TextUtils.isEmpty(link))
        {
            // Trace for "S1/P2/Leave": sId is S1 and page is listview, then pId is P2 and page is
            // cardview, then title is Leave. A single segment "S1" stops at listview, and segments
            // after the third are ignored.
            String[] linkArr = link.split("/");
            if (linkArr.length >= 1)
            {
                sId = linkArr[0];
                page = "listview";
            }
            if (linkArr.length >= 2)
            {
                pId = linkArr[1];
                page = "cardview";
            }
            if (linkArr.length >= 3)
            {
                title = linkArr[2];
            }
        }
        // The pieces are appended unchanged after the fixed openserv page path, in the order sId,
        // pId, title, page.
        return "openserv:///sy/mobile2/jsp/main.jsp?sId=" + sId + "&pId=" + pId + "&title=" + title + "&page=" + page;
    }

    /**
     * 获取流程链接前文字
     *
     * @return
     */
    private String getBeforeLinkText()
    {

        return data.getStr("beforeLinkText");
    }

    /**
     * 获取流程链接后文字
     *
     * @return
     */
    private String getAfterLinkText()
    {

        return data.getStr("afterLinkText");
    }

    /**
     * 获取发件人部门
     *
     * @return
     */
    private String getDataSendUserDept()
    {
        return dataBean.getStr("SEND_USER_DEPT");
    }

    /**
     * 获取发件人职务
     *
     * @return
     */
    private String getDataSendUserPost()
    {

        return dataBean.getStr("SEND_USER_POST");
    }

    /**
     * 获取发件人描述3
     *
     * @return
     */
    private String getDataThreeValue()
    {

        return dataBean.getStr("THREE_VALUE");
    }

    /**
     * 获取发件人描述1名称
     *
     * @return
     */
    private String getDataOneName()
    {
        return dataBean.getStr("ONE_NAME");
    }

    /**
     * 获取发件人描述3名称
     *
     * @return
     */
    private String getDataThreeName()
    {
        return dataBean.getStr("THREE_NAME");
    }

    /**
     * 获取发件人
     *
     * @return
     */
    private String getDataSendUser()
    {
        return dataBean.getStr("SEND_USER");
    }

    /**
     * 获取发件人描述2名称
     *
     * @return
     */
    private String getDataTwoName()
    {
        return dataBean.getStr("TWO_NAME");
    }

    /**
     * 获取流程类型
     *
     * @return
     */
    private String getDataFlowType()
    {
        return dataBean.getStr("FLOW_TYPE");
    }

    /**
     * 获取发件人描述2
     *
     * @return
     */
    private String getDataTwoValue()
    {
        return dataBean.getStr("TWO_VALUE");
    }

    /**
     * 获取流程发送时间
     *
     * @return
     */
    private String getDataTodoSendTime()
    {
        return dataBean.getStr("TODO_SEND_TIME");
    }

    /**
     * 获取发件人描述1
     *
     * @return
     */
    private String getDataOneValue()
    {
        return dataBean.getStr("ONE_VALUE");
    }

    /**
     * The long-press menu offers only delete for this message type.
     */
    @Override
    public EMMenu.Type[] getMenuTypes()
    {
        return new EMMenu.Type[]{EMMenu.Type.DELETE};
    }

    @Override
    public EMMessage.Type getType()
    {
        return EMMessage.Type.FLOW_RICHTEXT;
    }

    /**
     * The digest is just the outer title.
     */
    @Override
    public String getDigest()
    {
        return getTitle();
    }

    @Override
    public View getView(final ChatActivity activity, View convertView, int position)
    {
        Holder holder = null;
        // Any row tagged with this Holder is reused with no direction check, since one layout
        // serves both sent and received messages.
        if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof Holder)
        {
            holder = (Holder) convertView.getTag();
            EMLog.d(TAG, "view 对象重用成功。");
        }
        if (holder == null)
        {
            convertView = View.inflate(activity, R.layout.row_message_flow_richtext, null);

            holder = new Holder();

            holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            holder.isReceived = isReceived();

            //标题
            holder.title = (TextView) convertView.findViewById(R.id.title);
            //头像
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            //发件人部门
            holder.SEND_USER_DEPT = (TextView) convertView.findViewById(R.id.SEND_USER_DEPT);
            //发件人职务
            holder.SEND_USER_POST = (TextView) convertView.findViewById(R.id.SEND_USER_POST);
            //发件人描述3
            holder.THREE_VALUE = (TextView) convertView.findViewById(R.id.THREE_VALUE);
            //发件人描述1名称
            holder.ONE_NAME = (TextView) convertView.findViewById(R.id.ONE_NAME);
            //发件人描述3名称
            holder.THREE_NAME = (TextView) convertView.findViewById(R.id.THREE_NAME);
            //发件人
            holder.SEND_USER = (TextView) convertView.findViewById(R.id.SEND_USER);
            //发件人描述2名称
            holder.TWO_NAME = (TextView) convertView.findViewById(R.id.TWO_NAME);
            //发件人描述2
            holder.TWO_VALUE = (TextView) convertView.findViewById(R.id.TWO_VALUE);
            //发件人描述1
            holder.ONE_VALUE = (TextView) convertView.findViewById(R.id.ONE_VALUE);

            //容器布局
            holder.ll_container = (LinearLayout) convertView.findViewById(R.id.ll_container);

            convertView.setTag(holder);
        }
        // Set again on every bind, so the holder records which message the recycled row now shows.
        holder._PK_ = getEMMessage().getMsgId();

        // 设置消息体内容
        holder.title.setText(getTitle());
        // Each text field is set again on every bind, so a recycled row does not keep text from
        // the previous message.
        holder.SEND_USER_DEPT.setText(getDataSendUserDept());
        holder.SEND_USER_POST.setText(getDataSendUserPost());
        holder.THREE_VALUE.setText(getDataThreeValue());
        holder.ONE_NAME.setText(getDataOneName());
        holder.THREE_NAME.setText(getDataThreeName());
        holder.SEND_USER.setText(getDataSendUser());
        holder.TWO_NAME.setText(getDataTwoName());
        holder.TWO_VALUE.setText(getDataTwoValue());
        holder.ONE_VALUE.setText(getDataOneValue());


        //交互事件
        holder.ll_container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The chat target and getLink are read only when the row is clicked. The full id
                // is split into a bare id and a type for the web view parameters.
                String fullId = activity.getToChatObjId();

                String id = IDUtils.getId(fullId);
                String name = activity.getToChatObjName();
                String url = getLink();
                IDUtils.IDType chatterType = IDUtils.getType(fullId);

                WebviewParam param = WebviewParam.toParam(id, name, url, chatterType);

                OpenUrlUtils.openInSso(activity, param);
            }
        });

        // Passing null for the nickname and avatar views means the shared base display fills in
        // only the timestamp.
        showBaseInfo(activity, position, null, null, holder.timestamp);
        setOnLongClickListener(activity, holder.ll_container, position);
        return convertView;
    }


    /**
     * View cache kept in the row's tag; its views are looked up once at inflate and reused on
     * later binds.
     */
    public static class Holder extends MessageHolder
    {

        public TextView title, SEND_USER_DEPT, SEND_USER_POST, THREE_VALUE, ONE_NAME, THREE_NAME, SEND_USER, TWO_NAME, TWO_VALUE, ONE_VALUE;

        public ImageView avatar;

        public LinearLayout ll_container;
    }

    @Override
    public String toSerialized(boolean isSend)
    {
        // The raw JSON gets the same prefix whether sending or not; isSend is not read.
        return "flow_richtext::" + message;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only the raw JSON is written, because the Beans are derived from this string by the
        // constructor.
        dest.writeString(message);
    }


}
