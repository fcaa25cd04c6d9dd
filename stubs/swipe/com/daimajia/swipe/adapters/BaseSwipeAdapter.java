// Stand-in for com.daimajia.swipe.adapters.BaseSwipeAdapter (AndroidSwipeLayout library): list adapter whose rows
// hold a SwipeLayout; rows opened by code stay open when rebound, any other row is shown closed.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;

import java.util.HashSet;
import java.util.Set;

/**
 * Open rows come only from openItem and closeItem, and any number can be open at once. The
 * library's adapter defaults to a single open row and also remembers rows swiped open by hand.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {
    private final Set<Integer> mOpenPositions = new HashSet<>();

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = generateView(position, parent);
        }
        fillValues(position, view);
        View swipeLayout = view.findViewById(getSwipeLayoutResourceId(position));
        if (swipeLayout instanceof SwipeLayout) {
            if (mOpenPositions.contains(position)) {
                ((SwipeLayout) swipeLayout).open();
            } else {
                ((SwipeLayout) swipeLayout).close();
            }
        }
        return view;
    }

    public void openItem(int position) {
        mOpenPositions.add(position);
        notifyDataSetChanged();
    }

    public void closeItem(int position) {
        mOpenPositions.remove(position);
        notifyDataSetChanged();
    }
}
