/*
 * Shows the logged-in user's avatar, name and department, plus a QR code built from
 * ZxingManager.app_location followed by the user's id. The views are looked up in
 * onActivityCreated, after the layout from onCreateView2 has been inflated. The id is read first
 * from the MYUSERID key-value cache. If that is empty, it is fetched from the server with
 * CC_CT_CONTACT/getCtUid, cached, and rendered. Server results come back through callbacks, and
 * all view and toast work runs on the UI thread.
 */
package com.melmeza.echat.icbc.chatui.zxing;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseFragment;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.UserLoginInfo;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.ToastUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

public class ShowMeBarcodeFragment extends BaseFragment {
    /**
     * erweima is the view passed to ZxingManager.createQRImage to receive the generated code.
     */
    private ImageView icon, erweima;
    private TextView name;
    private TextView department;
    private UserLoginInfo currUser;

    @Nullable
    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so container is used only for layout params and the returned view
        // is not added to it here.
        return inflater.inflate(R.layout.erweiima_layout, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These lookups rely on the fragment's view existing, which holds once
        // super.onActivityCreated has run.
        icon = (ImageView) getView().findViewById(R.id.My_icon);
        name = (TextView) getView().findViewById(R.id.my_name_erweima);
        department = (TextView) getView().findViewById(R.id.my_department);
        erweima = (ImageView) getView().findViewById(R.id.da_erweima);

        // 显示头像
        currUser = EMSessionManager.getLoginInfo();
        String uri = ImageUtils.getUserIconUrl(currUser.getCode());
        ImageLoaderService.getInstance().displayImage(uri, icon, ImageUtils.getUserImageOptions(),
                ImageLoaderParam.getIconImageParam());
        // 显示用户名
        name.setText(currUser.getName());
        department.setText(currUser.getDeptName());
        // 生成二维码
        String userid = KeyValueMgr.getValue("MYUSERID");
        // A cached id skips the network request, so the server is asked only when MYUSERID is
        // missing or empty.
        if (StringUtils.isNotEmpty(userid)) {
            ZxingManager.createQRImage(ZxingManager.app_location + userid, erweima);
        } else {
            // The server resolves the id from the user's login name and department code.
            Bean parme = new Bean();
            parme.put("LOGIN_NAME", currUser.getLoginName());
            parme.put("DEPT_CODE", currUser.getDeptCode());
            ShortConnection.doAct("CC_CT_CONTACT", "getCtUid", parme, new ShortConnHandler() {
                @Override
                public void onSuccess(final OutBean outBean) {
                    // The result is handled on the UI thread because it updates views and shows
                    // toasts.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String id = outBean.getStr("CT_UID");
                            if (StringUtils.isNotEmpty(id)) {
                                // Caching the id means later openings render the code without
                                // another request.
                                KeyValueMgr.saveValue("MYUSERID", id);
                                ZxingManager.createQRImage(ZxingManager.app_location + id, erweima);
                            } else {
                                // An empty CT_UID leaves the QR view untouched and shows only an
                                // error toast.
                                ToastUtils.shortMsg(R.string.empty_error);
                            }
                        }
                    });
                }

                @Override
                public void onError(final OutBean outBean) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure nothing is cached, so the next opening tries the request
                            // again.
                            ToastUtils.shortMsg(outBean.getRealErrorMsg());
                        }
                    });
                }

            });
        }
    }


}
