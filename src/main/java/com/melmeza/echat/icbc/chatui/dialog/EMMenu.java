package com.melmeza.echat.icbc.chatui.dialog;

/**
 * 消息长按菜单项：显示名称和菜单类型。各消息体通过 getMenuTypes 决定出现哪些类型，
 * ChatMsgMenuDialog 按类型执行复制、转发、收藏、删除或多选。
 */
public class EMMenu {

    public enum Type {
        COPY, TRANS, COLLECT, DELETE, MORE
    }

    private String name;
    private Type type;

    public EMMenu(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /**
     * 菜单类型对应的显示名称
     */
    public static String getMenuName(Type type) {
        // A null type throws here, as switching on a null enum does.
        switch (type) {
            case COPY:    return "复制";
            case TRANS:   return "转发";
            case COLLECT: return "收藏";
            case DELETE:  return "删除";
            case MORE:    return "更多";
        }
        // Reached only by a constant with no case above; such a menu entry gets an empty name.
        return "";
    }
}
