package com.melmeza.echat.icbc.chatui.dialog;

import android.graphics.Color;

import com.melmeza.echat.icbc.services.base.Bean;

/**
 * 菜单项：code 区分点击的是哪一项，name 为显示文字，iconResId 为 0 时没有图标，
 * color 为文字颜色（如 "red"、"#FF0000"），data 为附带数据（如二级菜单）
 */
public class CommonMenuItem {

	/**
	 * The factories set either a colour or data, never both, so an item with data always keeps the
	 * layout's default text colour.
	 */
	private String code;
	private String name;
	private int iconResId;
	private String color;
	private Bean data;

	private CommonMenuItem(String code, String name, int iconResId, String color, Bean data) {
		this.code = code;
		this.name = name;
		this.iconResId = iconResId;
		this.color = color;
		this.data = data;
	}

	public static CommonMenuItem create(String code, String name) {
		return new CommonMenuItem(code, name, 0, null, null);
	}

	public static CommonMenuItem create(String code, String name, int iconResId) {
		return new CommonMenuItem(code, name, iconResId, null, null);
	}

	public static CommonMenuItem create(String code, String name, int iconResId, String color) {
		return new CommonMenuItem(code, name, iconResId, color, null);
	}

	public static CommonMenuItem create(String code, String name, int iconResId, Bean data) {
		return new CommonMenuItem(code, name, iconResId, null, data);
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public int getIconResId() {
		return iconResId;
	}

	public String getColor() {
		return color;
	}

	public Bean getData() {
		return data;
	}

	/**
	 * The text colour of color; an unparsable one falls back to red.
	 */
	public static int parseColor(String color) {
		// Any exception from parsing is swallowed, so a null or malformed value ends up red rather
		// than failing the caller.
		int c = Color.RED;
		try {
			c = Color.parseColor(color);
		} catch (Exception ex) {
		}
		return c;
	}
}
