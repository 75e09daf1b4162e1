/*
 * Renders each row of a flow-tracking list from a Bean: the node's start time split over two
 * labels, the handler's avatar, name, department and node name, an opinion text, and one clickable
 * voice item per attached file. getView reuses row views through a holder stored as the view tag.
 * It fills every field on each call, so recycled rows carry nothing over, and ends by calling
 * addview to rebuild the voice items. Clicking the avatar opens the contact detail screen for
 * TO_USER_ID. Clicking a voice item hands its image view, tagged with the file id, to the hosting
 * FlowTrackingActivity.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ContactDetailActivity;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.List;

public class FlowTrackingAdapter extends ArrayAdapter {

    /**
     * Scratch holder shared by getView calls; it is meaningful only during one call and is
     * reassigned each time.
     */
    private holder myholder = null;
    private List<Bean> objects;
    /**
     * Field initializers run after the ArrayAdapter constructor, so getContext() already returns
     * the context here; these are the backgrounds for the last row and for every other row.
     */
    private Drawable drawable = getContext().getResources().getDrawable(R.drawable.white);
    private Drawable defaultDrawable = getContext().getResources().getDrawable(android.R.color.transparent);

    public FlowTrackingAdapter(Context context, int resource, List<Bean> objects) {
        super(context, resource, objects);
        this.objects = objects;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Cleared first so that a holder left from the previous row is never used for a fresh
        // view; a new row is inflated whenever convertView is null.
        myholder = null;
        if (convertView != null) {
            myholder = (holder) convertView.getTag();
        }
        if (myholder == null) {
            convertView = View.inflate(getContext(), R.layout.row_flow_track, null);
            myholder = new holder();
            convertView.setTag(myholder);

            myholder.timeView = (TextView) convertView.findViewById(R.id.row_time_top);
            myholder.time_bottom = (TextView) convertView.findViewById(R.id.time_bottom);
            myholder.icon = (ImageView) convertView.findViewById(R.id.row_avatar_icon);
            myholder.name = (TextView) convertView.findViewById(R.id.row_name);
            myholder.department = (TextView) convertView.findViewById(R.id.row_department);
            myholder.node_name = (TextView) convertView.findViewById(R.id.node_name);
            myholder.content = (TextView) convertView.findViewById(R.id.text_content);
            myholder.header = (TextView) convertView.findViewById(R.id.row_header);
            myholder.linearLayout = (LinearLayout) convertView.findViewById(R.id.sounds_container);

        }
        // Row data comes from the list given to the constructor, so position must be below its
        // size.
        final Bean dataBean = objects.get(position);

        String time = null;
        String time_bottom = "";
        if (StringUtils.isNotEmpty(dataBean.getStr("NODE_BTIME"))) {
            time = DateUtils.getTimestampString(DateUtils.StringToDate(dataBean.getStr("NODE_BTIME"), "yyyy-MM-dd HH:mm:ss"));
            // The last five characters go to the bottom label and the rest to the top one; a
            // 16-character string shows characters 0 to 10 above and 11 to 15 below. The formatted
            // string needs at least five characters or substring throws.
            time_bottom = time.substring(time.length() - 5, time.length());
            time = time.substring(0, time.length() - time_bottom.length());
            myholder.timeView.setText(time);
            myholder.time_bottom.setText(time_bottom);
            myholder.timeView.setVisibility(View.VISIBLE);
            myholder.time_bottom.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the row's layout unchanged when a node has no start
            // time.
            myholder.timeView.setVisibility(View.INVISIBLE);
            myholder.time_bottom.setVisibility(View.INVISIBLE);
        }

        final String user_code = dataBean.getStr("TO_USER_ID");
        String uri = ImageUtils.getUserIconUrl(user_code);

        ImageLoaderService.getInstance().displayImage(uri, myholder.icon,
                ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());

        // A new listener is set on each bind so a recycled icon opens the user of the row now
        // shown, not the one it was first bound to.
        myholder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ContactDetailActivity.class).putExtra("userId", user_code);
                getContext().startActivity(intent);
            }
        });

        myholder.name.setText(dataBean.getStr("TO_USER_ID__NAME"));
        myholder.department.setText(dataBean.getStr("DONE_DEPT_NAMES"));
        myholder.node_name.setText(dataBean.getStr("NODE_NAME"));
        String content_text = "";
        final Bean contentBean = dataBean.getBean("mindBean");
        // Without a mindBean the content is set to the empty string, which clears text left on a
        // recycled row.
        if (contentBean != null) {
            content_text = contentBean.getStr("MIND_CONTENT");
            // When BD_UNAME is present, that name is appended in parentheses, with one wording
            // when IS_BD equals "1" and another otherwise.
            if (contentBean.isNotEmpty("BD_UNAME")) {
                String bdName = contentBean.getStr("BD_UNAME");
                if (contentBean.equals("IS_BD", "1")) {
                    content_text += "(" + bdName + "补登)";
                } else {
                    content_text += "(委托" + bdName + "办理)";
                }
            }
            myholder.content.setText(content_text);
        } else {
            myholder.content.setText(content_text);
        }

        // Only the first row shows the header; both branches set visibility because row views are
        // recycled.
        if (position == 0) {
            myholder.header.setVisibility(View.VISIBLE);
        } else {
            myholder.header.setVisibility(View.GONE);
        }

        // The last row gets the drawable background and all others the transparent one, again set
        // both ways for recycled views.
        if (position == getCount() - 1) {
            convertView.setBackgroundDrawable(drawable);
        } else {
            convertView.setBackgroundDrawable(defaultDrawable);
        }

        // Called even when contentBean is null so the voice container of a recycled row is
        // emptied.
        addview(contentBean, position, myholder.linearLayout);
        return convertView;
    }

    /**
     * 预览录音消息
     *
     * @param contentBean
     */
    private void addview(Bean contentBean, int position, LinearLayout viewParent) {
        // Old voice items are removed first; with no mindBean or no SY_COMM_FILE list the
        // container stays empty.
        if (viewParent != null) {
            viewParent.removeAllViews();
        }
        if (contentBean != null) {
            final List<Bean> fileBean = contentBean.getList("SY_COMM_FILE");
            if (fileBean != null) {
                for (int i = 0; i < fileBean.size(); i++) {
                    final Bean file = fileBean.get(i);
                    View soundsView = View.inflate(getContext(), R.layout.row_sounds_short_without_people, null);
                    RelativeLayout parent = ((RelativeLayout) soundsView.findViewById(R.id.iv_voice_parent));
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    // FILE_SIZE must parse as an int or parseInt throws NumberFormatException. The
                    // width is AdviceActivity.getRenderWidth of the size divided by 500 in integer
                    // division, capped at 600: a size of 2600 passes 5, and a result of 750 is cut
                    // to 600.
                    int fileSize = Integer.parseInt(file.getStr("FILE_SIZE"));
                    if (AdviceActivity.getRenderWidth(getContext(), fileSize / 500) > 600) {
                        lp.width = 600;
                    } else {
                        lp.width = AdviceActivity.getRenderWidth(getContext(), fileSize / 500);
                    }
                    parent.setLayoutParams(lp);
                    soundsView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageView imageView = (ImageView) v.findViewById(R.id.iv_voice);
                            // The file id travels on the image view's tag because playAndAnimation
                            // receives only the view; the cast requires the adapter's context to
                            // be a FlowTrackingActivity.
                            imageView.setTag(file.getStr("FILE_ID"));
                            ((FlowTrackingActivity) getContext()).playAndAnimation(imageView);
                        }
                    });
                    viewParent.addView(soundsView);
                }
            }
        }
    }

    /**
     * Cached child views of one row, kept as the row view's tag so findViewById runs only when a
     * row is inflated.
     */
    private static class holder {
        TextView timeView;
        TextView time_bottom;
        ImageView icon;
        TextView name;
        TextView department;
        TextView node_name;
        TextView content;
        TextView header;
        LinearLayout linearLayout;

    }

}
