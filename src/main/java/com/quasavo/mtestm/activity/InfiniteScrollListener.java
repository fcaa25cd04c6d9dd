package com.quasavo.mtestm.activity;

import android.widget.AbsListView;

public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener {

    private int currentPage = 0;
    private int itemCount = 0;
    private boolean isLoading = true;
    private int bufferItemCount;

    public InfiniteScrollListener(int bufferItemCount) {
        this.bufferItemCount = bufferItemCount;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // A shrunk list was loaded afresh: the baseline restarts, so the rows it shows count as the
        // first page, and an empty one waits for the first load again.
        if(totalItemCount < itemCount) {
            this.itemCount = 0;
            this.currentPage = 0;
            this.isLoading = true;
        }

        if (isLoading && (totalItemCount > this.itemCount)) {
            isLoading = false;
            this.itemCount = totalItemCount;
            currentPage++;
        }

        // Example: 50 items, 10 visible, buffer 5 fires once firstVisibleItem reaches 35 (40 <= 35
        // + 5).
        if (!isLoading && (totalItemCount-visibleItemCount)<=(firstVisibleItem + bufferItemCount)) {
            loadMore(currentPage + 1, totalItemCount);
            isLoading = true;
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public abstract void loadMore(int page, int totalItemsCount);
}
