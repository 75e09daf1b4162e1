package com.melmeza.echat.icbc.services.jobTask.bean;

/**
 * Field names of a work task (table "tasks" and the CC_COMM_TASKS beans).
 */
public class TaskBean {
    /**
     * 主键
     */
    public static final String KEY = "ID";
    /**
     * 名称
     */
    public static final String NAME = "NAME";
    /**
     * 描述
     */
    public static final String TEXT = "TEXT";
    /**
     * 图标文件
     */
    public static final String ICON_ID = "ICON_ID";
    /**
     * 封面图片文件
     */
    public static final String COVER_IMAGE = "COVER_IMAGE";
    /**
     * 客户端新建时的临时标识，服务端回传
     */
    public static final String CLIENT_ID = "CLIENT_ID";
    /**
     * 1: the task details changed since they were last seen
     */
    public static final String RED_DETAIL_FLAG = "RED_DETAIL_FLAG";
    /**
     * 新增成员：保存时为逗号分隔的用户编码；在任务界面之间传递时为 [{CODE, NAME}] 列表
     */
    public static final String ADD_MEMBERS = "ADD_MEMBERS";
    /**
     * 移除成员：逗号分隔的用户编码
     */
    public static final String REMOVE_MEMBERS = "REMOVE_MEMBERS";
}
