/*
 * Loads a JSON document, from a local cache file when one exists and otherwise from a URL. A
 * fetched response is cached and parsed into a Bean, which reaches the callback wrapped in an
 * OutBean. queryDoc separately sends the queryDoc action of CC_OPEN_API_TEST through
 * ShortConnection with no parameters.
 */
package com.melmeza.echat.icbc.docview.service;

import android.text.TextUtils;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.Lang;

import java.io.File;
import java.io.FileWriter;

import org.apache.commons.io.IOUtils;

public class DocMgr
{
    private final static String TAG = "DocMgr";

    /**
     * localFile must be non-null. A path that exists but is a directory also counts as a miss and
     * is fetched again. callBack may be null; results are then only cached or logged.
     */
    public static void loadData(final File localFile, String url, final CmdCallback callBack){
        if (!localFile.exists() || !localFile.isFile())
        {
            ShortConnection.getHtmlFromUrl(url, null, new ShortConnHandler()
            {

                @Override
                public void onSuccess(OutBean outBean)
                {
                    String data = (String) outBean.getData();
                    // Only a non-empty response is cached, so an empty one is asked for again
                    // next time. Empty data produces neither onSuccess nor onError.
                    if (!TextUtils.isEmpty(data)){
                        saveFile(localFile, data);
                        Bean rtnBean = JsonUtils.toBean(data);
                        if (callBack != null)
                            callBack.onSuccess(outBean.setData(rtnBean));
                    }
                }

                @Override
                public void onError(OutBean outBean)
                {
                    // Errors are logged and passed on unchanged, and nothing is written to the
                    // cache.
                    EMLog.e(TAG, outBean.getRealErrorMsg());
                    if (callBack != null)
                        callBack.onError(outBean);
                }
            });
        }else{
            // A cached file with empty content produces no callback at all.
            String rtnStr =  Lang.getContentFromLocalFile(localFile);
            if (!TextUtils.isEmpty(rtnStr)){
                Bean rtnBean = JsonUtils.toBean(rtnStr);
                if (callBack != null)
                    callBack.onSuccess(new OutBean().setData(rtnBean));
            }
        }
    }

    /**
     * Overwrites the file with the response text. A write failure is only logged, so the caller
     * still reports success.
     */
    private static void saveFile(final File file, final String data)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                FileWriter fileWriter = null;
                try
                {
                    fileWriter = new FileWriter(file);
                    fileWriter.write(data);
                } catch (Exception e)
                {
                    EMLog.e(TAG, e.toString());
                } finally
                {
                    // Closes the writer even after a failure; closeQuietly accepts the null left
                    // when the FileWriter constructor throws.
                    IOUtils.closeQuietly(fileWriter);
                }
            }
        }).run();
    }

    public static void queryDoc(ShortConnHandler handler){
        ShortConnection.doAct("CC_OPEN_API_TEST", "queryDoc", null, handler);
    }

}
