/*
 * Stores feed posts in colleague_feed. On save, formatBean renames TEXT to _TEXT and turns the
 * nested richtext and POSITION beans into JSON strings. On read, reformatBean copies _TEXT back to
 * TEXT and parses those JSON strings back into beans. find and finds always return reformatted
 * beans, so callers only see the nested form. The nested classes hold the integer codes for
 * visibility range and send state.
 */
package com.melmeza.echat.icbc.dao;

import android.text.TextUtils;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;
import com.melmeza.echat.icbc.utils.JsonUtils;

import java.util.List;

public class FeedDao extends BaseDao {

	public static class VISIBLE_RANGE {
		// 空间(公开:所有都能看见)
		public static final int PUBLIC   = 1;
		// 空间(私有:自己可见)
		public static final int PRIVATE  = 2;
		// 圈子
		public static final int GROUP    = 3;
	}
	
	public static class SEND_STATE {
		// 发送成功
		public static final int SUCCESS  = 1;
		// 发送中
		public static final int SENDING  = 2;
		// 发送失败
		public static final int FAILURE  = 3;
	}

	public static Bean formatBean(Bean bean) {
		String[] array = new String[] {"TEXT"};
		for (String key : array) {
			bean.set("_" + key, bean.get(key));
			bean.remove(key);
		}
		// A non-empty lowercase richtext bean is stored as JSON under uppercase RICHTEXT;
		// otherwise both spellings are removed so no empty value is written.
		Bean richText = bean.getBean("richtext");
		if (!richText.isEmpty()) {
			bean.set("RICHTEXT", JsonUtils.mapsToJson(richText));
			bean.remove("richtext");
		} else {
			bean.remove("richtext");
			bean.remove("RICHTEXT");
		}
		// If reading POSITION as a bean fails, the field is dropped rather than stopping the save.
		try {
			Bean position = bean.getBean("POSITION");
			if (!position.isEmpty()) {
				bean.set("POSITION", JsonUtils.mapsToJson(position));
			} else {
				bean.remove("POSITION");
			}
		} catch (Exception e) {
			bean.remove("POSITION");
		}
		return bean;
	}

	public static Bean reformatBean(Bean bean) {
		bean = bean == null ? null : bean;
		if (bean == null) {
			return bean;
		}
		if (bean.isNotEmpty("_TEXT")) {
			// _TEXT is kept as well; TEXT is only added alongside it.
			bean.set("TEXT", bean.getStr("_TEXT"));
		}
		String richText = bean.getStr("RICHTEXT");
		if (!TextUtils.isEmpty(richText)) {
			bean.set("RICHTEXT", JsonUtils.toBean(richText));
		}

		String position = bean.getStr("POSITION");
		if (!TextUtils.isEmpty(position)) {
			bean.set("POSITION", JsonUtils.toBean(position));
		}
		return bean;
	}

	public static List<Bean> reformatList(List<Bean> list) {
		// Replaces each element with its reformatted bean in place and returns the same list.
		if (!list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				Bean bean = list.get(i);
				bean = reformatBean(bean);
				list.set(i, bean);
			}
		}
		return list;
	}

	@Override
	public String getTableName() {
		return "colleague_feed";
	}

	@Override
	public void save(Bean bean) {
		bean = formatBean(bean);
		super.save(bean);
	}

	@Override
	public List<Bean> finds(SqlBean sb) {
		List<Bean> list = super.finds(sb);
		if (!list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				Bean bean = list.get(i);
				list.set(i, reformatBean(bean));
			}
		}
		return list;
	}

	@Override
	public Bean find(String id) {
		return reformatBean(super.find(id));
	}
}
