/*
 * Supplies pager pages as DocViewFragment instances, one per index, up to a page count that starts
 * at 1 and is changed through setCount. Each page is a new fragment given the owning activity and
 * its index.
 */
package com.melmeza.echat.icbc.docview.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.melmeza.echat.icbc.docview.activity.DocViewActivity;
import com.melmeza.echat.icbc.docview.activity.DocViewFragment;

public class DocViewAdapter extends FragmentStatePagerAdapter
{

    private int count = 1;

    private DocViewActivity activity;

    public DocViewAdapter(FragmentManager fm, DocViewActivity activity)
    {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int i)
    {
        DocViewFragment fragment = DocViewFragment.newInstance();
        fragment.setActivity(activity);
        fragment.setPage(i);
        return fragment;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    @Override
    public int getCount()
    {
        return count;
    }
}
