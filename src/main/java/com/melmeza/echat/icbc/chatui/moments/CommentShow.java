package com.melmeza.echat.icbc.chatui.moments;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.MomentsUtils;

import java.util.List;

/**
 * 评论显示
 * <p/>
 * Fills a feed row's comment container with one line per comment: "FROM: text" or
 * "FROM 回复 TO: text", the names in the comment colour. Comments are the locally stored form
 * (_FROM, _FROM_NAME, _TO, _TO_NAME, _TEXT, see FeedCommentDao). In the moments list a name opens
 * that person's moments; in a task feed (isTask) names are plain, as the task rows link no names.
 * Each line carries its comment index under the tag R.string.tag_index and gets the click
 * listener given to show().
 */
public class CommentShow {

    private MomentsBaseActivity activity;
    private List<Bean> comments;
    private LinearLayout container;
    private boolean isTask;

    public CommentShow(MomentsBaseActivity activity, List<Bean> comments, LinearLayout container, boolean isTask) {
        this.activity = activity;
        this.comments = comments;
        this.container = container;
        this.isTask = isTask;
    }

    /**
     * 显示评论，listener 为点击一条评论时的回调
     */
    public void show(final View.OnClickListener listener) {
        // A reused row may still hold the lines of another feed.
        container.removeAllViews();
        for (int i = 0; i < comments.size(); i++) {
            Bean comment = comments.get(i);
            final TextView commentView = (TextView) View.inflate(activity, R.layout.row_moments_comment, null);

            SpannableStringBuilder text = new SpannableStringBuilder();
            appendName(text, comment.getStr("_FROM"), comment.getStr("_FROM_NAME"), commentView);
            // An empty _TO marks a plain comment, which shows only the writer's name.
            if (!TextUtils.isEmpty(comment.getStr("_TO"))) {
                text.append(activity.getString(R.string.task_replay));
                appendName(text, comment.getStr("_TO"), comment.getStr("_TO_NAME"), commentView);
            }
            text.append(": ").append(comment.getStr("_TEXT"));
            commentView.setText(text);
            if (!isTask) {
                // ClickableSpan only receives taps through LinkMovementMethod. Task lines do not
                // set it, since their names are plain coloured text.
                commentView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // The position in comments, so one shared listener can tell which comment a line
            // stands for.
            commentView.setTag(R.string.tag_index, i);
            commentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on a name has opened that person's moments; it is not also a reply.
                    if (Boolean.TRUE.equals(v.getTag(R.id.comment_name_clicked))) {
                        // The flag is cleared so that the next tap outside a name counts as a
                        // reply again.
                        v.setTag(R.id.comment_name_clicked, null);
                        return;
                    }
                    listener.onClick(v);
                }
            });
            container.addView(commentView);
        }
    }

    private void appendName(SpannableStringBuilder text, final String userCode, final String userName,
            final TextView commentView) {
        // The span covers only the name just appended. "Ann" at the start gives [0,3).
        int start = text.length();
        text.append(userName);
        int end = text.length();
        final int color = activity.getResources().getColor(R.color.comment_person);
        if (isTask) {
            // Same colour as the clickable form, but it does nothing when tapped.
            text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The span click comes before the view's own click, which then skips the reply.
                    commentView.setTag(R.id.comment_name_clicked, true);
                    MomentsUtils.toMomentsMeActivity(activity, userCode, userName);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(color);
                    // Without this the span would take the link colour and an underline.
                    ds.setUnderlineText(false);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
