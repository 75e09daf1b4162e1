package com.melmeza.echat.icbc.chatui.zxing;

import android.os.Bundle;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;

/**
 * 我的二维码: the title bar over ShowMeBarcodeFragment (the layout holds the fragment).
 */
public class ShowMeBarcodeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout declares ShowMeBarcodeFragment, so the fragment is created here and needs no
        // transaction.
        setContentView(R.layout.activity_show_me_barcode);
        setBarTitle(R.string.my_qrcode);
    }
}
