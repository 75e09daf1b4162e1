/*
 * Lets the user replace the moments cover. A camera or album photo is cropped to a square, scaled
 * and uploaded, and the returned file id is sent to MomentsServices.changeCover. Control runs from
 * openCamera or openAlbum to onActivityResult, which starts the crop. The crop result then calls
 * uploadCover, and a successful upload ends in backToMomentsActivity, which finishes with the
 * local scaled path. Both crop requests write to the same CameraHelper.getCropPhoto file.
 */
package com.melmeza.echat.icbc.chatui.moments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.HttpPostProgressHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.moments.MomentsServices;
import com.melmeza.echat.icbc.utils.CameraHelper;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.List;

/**
 * 更换图片
 */
public class ChangeCoverActivity extends BaseActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_changecover);
        setBarTitle(R.string.changeCover);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera, album or crop step leaves the screen as it is. Result codes other
        // than OK, cancelled and the crop error are also ignored.
        if(resultCode == RESULT_CANCELED){
            return;
        }
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request code 1111 crops the file at CameraHelper's camera path, while 1112
                // resolves the album pick from the returned intent. Both start the cropper, whose
                // result comes back here under Crop.REQUEST_CROP.
                case 1111:
                    Uri origin = Uri.fromFile(new File(CameraHelper.getCameraFilePath()));
                    Uri desc = Uri.fromFile(CameraHelper.getCropPhoto());
                    Crop.of(origin, desc).asSquare().start(this);
                    break;
                case 1112:
                    origin = Uri.fromFile(new File(CameraHelper.getAlbumFilePath(this,data)));
                    desc = Uri.fromFile(CameraHelper.getCropPhoto());
                    Crop.of(origin, desc).asSquare().start(this);
                    break;
                case Crop.REQUEST_CROP:
                    // The crop destination is a file URI, so getPath yields a filesystem path that
                    // can be scaled and uploaded.
                    uploadCover(Crop.getOutput(data).getPath());
                    break;
            }
        }else if (resultCode == Crop.RESULT_ERROR) {
            showLongMsg(Crop.getError(data).getMessage());
        }
    }

    /**
     * 上传封面，并修改
     */
    private void uploadCover(final String filePath) {
        // The scaled copy is uploaded, and the same path is handed back to the caller to show
        // once the upload succeeds.
        final String file800=ImageUtils.getScaledImage(filePath);
        ShortConnection.uploadFile(file800, null, new HttpPostProgressHandler() {
            @Override
            public void onProgress(long totalSize) {}
            @Override
            public void onSuccess(OutBean outBean) {
                List<Bean> list = outBean.getDataList();
                // With no returned entries there is no file id, so the activity stays open and
                // shows no message.
                if (list.isEmpty()) {
                    return;
                }
                String fileId = list.get(0).getStr("FILE_ID");
                new MomentsServices(ChangeCoverActivity.this.getBaseContext()).changeCover(fileId,null);
                // The local scaled file is handed to the image loader together with the server URL
                // built from the file id, using the moments image parameters.
                ImageUtils.copyFileToImageLoader(ImageUtils.getImageUrl(fileId), file800, ImageLoaderParam.getMomentsImageParam());
                backToMomentsActivity(file800);
            }
            @Override
            public void onError(OutBean outBean) {
                showLongMsg("上传失败");
            }
        });
    }

    /**
     * 回到朋友圈首页
     */
    private void backToMomentsActivity(String filePath) {
        Intent intent=new Intent();
        intent.putExtra("file",filePath);
        // The caller receives result code 94, with the shown file path in the extra "file".
        setResult(94,intent);
        finish();
    }

    public void openCamera(View view) {
        CameraHelper.openCamera(this);
    }

    public void openAlbum(View view) {
        CameraHelper.openAlbum(this);
    }
}
