/*
 * Base for org-address pickers: holds the id sets the host assigns and requires subclasses to
 * provide back navigation (hasHistory, back) and a redraw hook.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.annotation.SuppressLint;

import com.melmeza.echat.icbc.chatui.activity.BaseFragment;

import java.util.ArrayList;
import java.util.HashSet;

@SuppressLint("ValidFragment")
public abstract class SelectOrgAddressFrameAbs extends BaseFragment {
    public HashSet<String> selectedIds = null;
    public HashSet<String> disabledIds = null;
    public ArrayList<String> ids = null;
    public ArrayList<String> names = null;

    public abstract boolean hasHistory();

    public abstract void back();

    public abstract void notifyDataSetChanged();
}
