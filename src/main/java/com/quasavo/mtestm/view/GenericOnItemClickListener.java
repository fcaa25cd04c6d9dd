/*
 * Callback given a clicked item's position and the item, typed by T.
 */
package com.quasavo.mtestm.view;

public interface GenericOnItemClickListener<T> {
    public void onItemClick(int position, T item);
}
