package com.quasavo.mtestm.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A BaseAdapter over a list of items of type L; subclasses supply getView.
 */
public abstract class GenericBaseAdapter<L> extends BaseAdapter {
    protected List<L> list = new ArrayList<L>();

    public void addAll(List<L> items) {
        list.addAll(items);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public L getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
