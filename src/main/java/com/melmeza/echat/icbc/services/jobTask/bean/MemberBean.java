package com.melmeza.echat.icbc.services.jobTask.bean;

/**
 * Field names of a task member (table "task_member", the MEMBERS list of a task).
 */
public class MemberBean {
    /**
     * 主键，本地为 TASK_ID + MEMBER
     */
    public static final String KEY = "ID";
    /**
     * The task this member belongs to; together with MEMBER it forms the local key.
     */
    public static final String TASK_ID = "TASK_ID";
    /**
     * 成员用户编码
     */
    public static final String MEMBER = "MEMBER";
    /**
     * Compared against TYPE_SYSTEM to find the task's administrator.
     */
    public static final String MEMBER_TYPE = "MEMBER_TYPE";
    /**
     * MEMBER_TYPE of the task's administrator (系统管理员), who alone may rename the task and
     * remove members.
     */
    public static final int TYPE_SYSTEM = 1;
}
