package com.melmeza.echat.icbc.mail.service;

/**
 * 工厂类
 */

public class MailFactory {
    /**
     * The no-argument form always gives the MELMEZA_SERV manager.
     */
    public static IMail getMaiMgr() {
        return getMaiMgr(MAIL_MGR_TYPE.MELMEZA_SERV);
    }

    public static IMail getMaiMgr(MAIL_MGR_TYPE type) {
        switch (type) {
            case MELMEZA_SERV:
                return MelmezaMailMgr.getInstance();
            case MAIL_SERV:
                return ServerMailMgr.getInstance();
            // Any other type also falls back to MelmezaMailMgr.
            default:
                return MelmezaMailMgr.getInstance();
        }
    }

    public enum MAIL_MGR_TYPE {
        MELMEZA_SERV,
        MAIL_SERV
    }
}
