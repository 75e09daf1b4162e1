/*
 * Splits text into lines of at most viewWidth with the view's TextPaint.breakText to count lines,
 * measure height and find how many characters fit in a height. getHeight builds on getLineCount,
 * and canRenderNum builds on getHeight. It also builds a ColorStateList from four colors.
 */
package com.melmeza.echat.icbc.docview;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.os.Build;
import android.text.TextPaint;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 计算TextView的高度
 */
public class TextViewUtils {
	/**
	 * 计算字符串的行数
	 */
	public static int getLineCount(TextView textView, String strParagraph, int viewWidth){
		// Each pass counts one line and drops the characters that breakText says fit in viewWidth,
		// so null or empty text gives 0 lines.
		int realLines = 0;
		TextPaint textPaint = textView.getPaint();
		if(strParagraph!=null){
			while(strParagraph.length()>0){
				realLines+=1;
				// If not even one character fits (viewWidth too small), breakText returns 0, so
				// one character is still taken per line and this loop ends.
				int paintSize = Math.max(1, textPaint.breakText(strParagraph, true, viewWidth, null));
				strParagraph = strParagraph.substring(paintSize);
			}
		}
		return realLines;
	}
	/**
	 * 计算string能渲染字符串数量
	 */
	public static int canRenderNum(TextView textView, String strParagraph, int viewWidth, int viewHeight) {
		String render = "";
		TextPaint textPaint = textView.getPaint();
		// Returns 0 at once if padding and margins alone, which is the height of an empty string,
		// already reach viewHeight.
		if(strParagraph!=null&&getHeight(textView, "", viewWidth)<viewHeight){
			while(strParagraph.length()>0){
				int paintSize = Math.max(1, textPaint.breakText(strParagraph, true, viewWidth, null));
				String tmp = strParagraph.substring(0, paintSize);
				// Re-measures all text so far plus the next line. For example, with line height
				// 20, padding 10 and viewHeight 75, three lines measure 70 and are kept, and a
				// fourth measures 90 and ends the loop.
				if(getHeight(textView, render+tmp, viewWidth)>=viewHeight){
					break;
				}else{
					render += tmp;
				}
				strParagraph = strParagraph.substring(paintSize);
			}
		}
		return render.length();
	}
	
	/**
	 * 获得 render string 区域占用的高度,包含TextView的padding属性
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static float getHeight(TextView textView, String render, int viewWidth){
		int realLines = getLineCount(textView, render, viewWidth);
		float lineHeight = textView.getLineHeight();
		float height = realLines * lineHeight + textView.getPaddingTop() + textView.getPaddingBottom();
		// Margins are added only when the layout params are LinearLayout ones; any other type or
		// null params throws here and is ignored, leaving the padding-only height.
		try {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView
					.getLayoutParams(); // 得到父元素的参数
			height += (params.topMargin + params.bottomMargin);
		} catch (Exception e) {
		}
		return height;
	}
	/**
	 * 按按下、焦点、可用、窗口焦点等状态创建颜色列表
	 */
	public static ColorStateList createColorStateList(int normal,int pressed,int focused,int unable)
	{
		// ColorStateList picks the first state set that matches, so order decides: pressed and
		// enabled gives pressed, enabled and focused gives focused, other enabled states give
		// normal, disabled and focused gives focused, disabled in a focused window gives unable,
		// and the rest get normal.
		int[] colors = new int[]{pressed,focused,normal,focused,unable,normal};
		int[][] states = new int[6][];
		states[0] = new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled};
		states[1] = new int[]{android.R.attr.state_enabled, android.R.attr.state_focused};
		states[2] = new int[]{android.R.attr.state_enabled};
		states[3] = new int[]{android.R.attr.state_focused};
		states[4] = new int[]{android.R.attr.state_window_focused};
		states[5] = new int[]{};  //其余状态的默认颜色
		return new ColorStateList(states, colors);
	}
}
