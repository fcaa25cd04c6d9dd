/*
 * Shows a paged list of payment details. onCreate sets up the back button, the list with its
 * adapter and the load-more footer, then attaches this view to the view model. The view model
 * delivers the first page through showDetails, which replaces the list, and later pages through
 * loadMoreCompleted, which appends. In both, null means the load failed and noMoreData decides
 * whether the footer offers more.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.PayDetailAdapter;
import com.quasavo.mtestm.model.PayDetail;
import com.quasavo.mtestm.viewinterface.IPayDetailsView;
import com.quasavo.mtestm.viewmodel.PayDetailsViewModel;

import java.util.ArrayList;

public class PayDetailsActivity extends BaseActivity<IPayDetailsView, PayDetailsViewModel> implements IPayDetailsView {
    // region UI components
    ListView mListView;
    // endregion

    // region Adapter
    PayDetailAdapter mAdapter;
    // endregion

    @Override
    public Class<PayDetailsViewModel> getViewModelClass() {
        return PayDetailsViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        setContentView(R.layout.activity_pay_details);

        getIntent();

        createNavigationBar(R.layout.actionbar_back_title,
                            R.id.navigation_titleview,
                            R.id.navigation_left_touch_area,
                            0,
                            getString(R.string.pay_details));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The adapter must exist before setModelView, because showDetails and loadMoreCompleted
        // write straight into mAdapter.
        mListView = (ListView)findViewById(R.id.list_view_details);
        mAdapter = new PayDetailAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        loadMoreInit(mListView);
        setModelView(this);
    }

    @Override
    public void showDetails(ArrayList<PayDetail> items) {
        // Null is treated as a failed load. Otherwise the items replace the adapter's contents.
        if (items == null) {
            loadMoreShowFail();
        } else {
            mAdapter.setItems(items);
            // Passes true only while the view model reports more pages remain.
            if (getViewModel().noMoreData()) {
                loadMoreShowSuccess(false);
            } else {
                loadMoreShowSuccess(true);
            }
        }
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // Asks the view model for the next page; the result comes back through loadMoreCompleted.
        getViewModel().loadMore();
    }

    @Override
    public void loadMoreCompleted(PayDetail[] details) {
        if (details == null) {
            loadMoreShowFail();
        } else {
            // Adds the page to the end of the current list instead of replacing it.
            mAdapter.addItems(details);
            if (getViewModel().noMoreData()) {
                loadMoreShowSuccess(false);
            } else {
                loadMoreShowSuccess(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes without setting a result.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
