/*
 * Lazily created singleton that implements every IMail operation with an empty body: calls return
 * at once, change no data and never invoke the handler or callback passed in.
 */
package com.melmeza.echat.icbc.mail.service;

import android.content.Context;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;

import java.util.Collection;
import java.util.List;

public class ServerMailMgr extends IMail {

    private static ServerMailMgr instance;

    /**
     * The private constructor leaves getInstance as the only way to get an instance.
     */
    private ServerMailMgr(){

    }

    /**
     * Creates the instance on the first call and returns the same one on every later call.
     */
    public static ServerMailMgr getInstance() {
        if(instance == null){
            instance = new ServerMailMgr();
        }
        return instance;
    }

    /**
     * Like each override below, nothing happens here, so a caller waiting for onSuccess or onError
     * receives neither.
     */
    @Override
    public void syncMail(String folderNames, ShortConnHandler handler) {

    }

    @Override
    public void fetchMail(String folderNames, ShortConnHandler handler) {

    }

    @Override
    public void syncOldMail(String folderName, ShortConnHandler handler) {

    }

    @Override
    public void getMailFromRemote(String mailId, ShortConnHandler handler) {

    }

    @Override
    public void sendMail(Bean data, ShortConnHandler handler) {

    }

    @Override
    public void sendMail(Bean data, Context context, String id, int OPERATION_FLAG, CmdCallback cmdCallback) {

    }

    @Override
    public void markOpen(String mailId, boolean isOpen) {

    }

    @Override
    public void markOpen(Collection<String> mailIds, boolean isOpen) {

    }

    @Override
    public void markOpenAll(String folderName) {

    }

    @Override
    public void markOpenAll(List<Bean> list) {

    }

    @Override
    public void delete(CmdCallback callback, String... mailIds) {

    }

    @Override
    public void delete(CmdCallback callback, Collection<String> mailIds) {

    }

    @Override
    public void destroy(CmdCallback callback, String... mailIds) {

    }

    @Override
    public void destroy(CmdCallback callback, Collection<String> mailIds) {

    }

    @Override
    public void revert(CmdCallback callback, String mailId, String folderName) {

    }
}
