package com.melmeza.echat.icbc.chatui.adapter;

/**
 * 联系人详情页（ContactDetailActivity）的联系方式列表 adapter。
 * 该页只声明了此类型的字段（mAdapter），从不创建或调用它，所以这里没有成员。
 */
public class ContactInfoAdapter {
}
