package com.ixlafen.base;

public final class R {
    public static final class attr {
        /**  背景 
         */
        public static final int ebdpBackground = 0x7f010009;
        /**  Navbar背景 
         */
        public static final int ebdpBackground_NavBar = 0x7f01000a;
        /**  分享界面背景、文字 
         */
        public static final int ebdpBackground_Shr = 0x7f01000b;
        /**  按钮背景样式 
         */
        public static final int ebdpButtonBackground = 0x7f01000c;
        /**  NavBar左边按钮背景样式 
         */
        public static final int ebdpButtonBackground_NavBarLeftBtn = 0x7f01000d;
        /**  NavBar左边按钮箭头样式 
         */
        public static final int ebdpButtonDrawableLeft_NavBarLeftBtn = 0x7f01000e;
        /**  按钮字体颜色 
         */
        public static final int ebdpButtonTextColor = 0x7f01000f;
        /**  NavBar左边按钮字体颜色 
         */
        public static final int ebdpButtonTextColor_NavBarLeftBtn = 0x7f010010;
        /**  各类Divider颜色 
         */
        public static final int ebdpDividerColor = 0x7f010011;
        /**  EditText样式  
         */
        public static final int ebdpEditTextBackground = 0x7f010012;
        /**  EditText HintTextColor  
         */
        public static final int ebdpEditTextHintTextColor = 0x7f010013;
        /**  EditText 字体颜色  
         */
        public static final int ebdpEditTextTextColor = 0x7f010014;
        /**  GridView背景、文字 
         */
        public static final int ebdpGridViewBackground_Shr = 0x7f010015;
        /**  ListViewItem bg颜色设置 
         */
        public static final int ebdpListViewBackground = 0x7f010016;
        /**  各类ListView分割线颜色 
         */
        public static final int ebdpListViewDividerColor = 0x7f010017;
        /**  各类ListView右箭头图片 
         */
        public static final int ebdpListViewRightArrow = 0x7f010018;
        /**  各类ListView 文字颜色 
         */
        public static final int ebdpListViewTextColor = 0x7f010019;
        /**  TextView字体颜色 
         */
        public static final int ebdpTextViewTextColor = 0x7f01001a;
        /**  AbtTextView显示提示属性字体颜色 
         */
        public static final int ebdpTextViewTextColor_AbtNotice = 0x7f01001b;
        /**  分享界面点击Close文字样式设置 
         */
        public static final int ebdpTextViewTextColor_AbtQrcodeClose = 0x7f01001c;
        /**  分享界面点击二维码下文字样式设置  
         */
        public static final int ebdpTextViewTextColor_AbtQrcodeNormal = 0x7f01001d;
        /**  ABT关于界面> 版本号标签和内容字体颜色 
         */
        public static final int ebdpTextViewTextColor_AbtVersion = 0x7f01001e;
        /**  版权信息字体颜色  
         */
        public static final int ebdpTextViewTextColor_Copyright = 0x7f01001f;
        /**  TextView Hint字体颜色 
         */
        public static final int ebdpTextViewTextColor_Hint = 0x7f010020;
        /**  NavBarTitle字体颜色 
         */
        public static final int ebdpTextViewTextColor_NavBarTitle = 0x7f010021;
        /**  分享界面点击Cancel文字样式设置 
         */
        public static final int ebdpTextViewTextColor_ShrCancel = 0x7f010022;
        /**  分享界面点击图标下文字样式设置 
         */
        public static final int ebdpTextViewTextColor_ShrNormal = 0x7f010023;
    };
    public static final class color {
        /**  ListViewItem bg颜色设置 
         */
        public static final int ebdpabt_listview_item_bg = 0x7f0d0066;
        /**  ListViewItem bg颜色设置 
         */
        public static final int ebdpabt_listview_item_bg_night = 0x7f0d0067;
        /**  ListViewItem选中bg颜色设置  
         */
        public static final int ebdpabt_listview_item_bg_selected = 0x7f0d0068;
        /**  ListViewItem选中bg颜色设置 
         */
        public static final int ebdpabt_listview_item_bg_selected_night = 0x7f0d0069;
    };
    public static final class drawable {
        /**  ListViewItem selector设置  
         */
        public static final int ebdp_listview_item_selector_bg = 0x7f020120;
        /**  ListViewItem selector设置 
         */
        public static final int ebdp_listview_item_selector_bg_night = 0x7f020121;
        /**  listview right arrow icon 
         */
        public static final int ebdp_listview_right_arrow = 0x7f020122;
        /**  listview right arrow icon 
         */
        public static final int ebdp_listview_right_arrow_night = 0x7f020123;
        /**  NavBarLeftButton 向左箭头  
         */
        public static final int ebdp_new_navbar_btn_arrow = 0x7f020124;
        /**  NavBarLeftButton触发时向左箭头  
         */
        public static final int ebdp_new_navbar_btn_arrow_press = 0x7f020125;
        /**  NavBar左边按钮图标selector  
         */
        public static final int ebdp_new_selector_navbar_btn_arrow = 0x7f020126;
        /**  NavBar左边按钮文字selector  
         */
        public static final int ebdp_new_selector_navbar_text = 0x7f020127;
        /**  NavBar背景   
         */
        public static final int ebdp_new_shape_navbar_bg = 0x7f020128;
        /**  ebdp应用中空白元素，如UIImageView的占位图片  
         */
        public static final int ebdp_placeholder_icon = 0x7f020129;
        /**  TODO 删 
         */
        public static final int ebdpabt_navbar_btn_arrow = 0x7f02012a;
        /**  TODO 删 
         */
        public static final int ebdpabt_navbar_btn_arrow_press = 0x7f02012b;
        /**  TODO 删 
         */
        public static final int ebdpabt_selector_navbar_btn_arrow = 0x7f02012c;
        /**  TODO 删 
         */
        public static final int ebdpabt_selector_navbar_text = 0x7f02012d;
        /**  TODO 删 
         */
        public static final int ebdpabt_shape_navbar_bg = 0x7f02012e;
        /**  TODO 删 
         */
        public static final int ebdpabt_shape_navbar_bg_night = 0x7f02012f;
    };
    public static final class style {
        /**  AbtNavBar左边按钮样式 
         */
        public static final int EbdpAbtNavBarLeftBtnSample = 0x7f0c00a6;
        /**  AbtNavBar右边按钮样式 
         */
        public static final int EbdpAbtNavBarRightBtnSample = 0x7f0c00a7;
        /**  AbtNavBar样式 
         */
        public static final int EbdpAbtNavBarSample = 0x7f0c00a8;
        /**  AbtNavBar Title样式 
         */
        public static final int EbdpAbtNavBarTitleSample = 0x7f0c00a9;
        /**  各类普通Divider样式  
         */
        public static final int EbdpDivider = 0x7f0c00aa;
        /**  listviewitem右边箭头imageview样式  
         */
        public static final int EbdpListViewImageSample = 0x7f0c00ab;
        /**  listviewitem文字样式  
         */
        public static final int EbdpListViewTextSample = 0x7f0c00ac;
        /**  NavBar左边按钮样式 
         */
        public static final int EbdpNewNavBarLeftBtnSample = 0x7f0c00ad;
        /**  NavBar样式 
         */
        public static final int EbdpNewNavBarSample = 0x7f0c00ae;
        /**  NavBar Title样式 
         */
        public static final int EbdpNewNavBarTitleSample = 0x7f0c00af;
    };
}
