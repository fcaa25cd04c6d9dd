/*
 * Binds a view model to a fragment through ViewModelHelper, passes progress, alert and keyboard
 * requests on to the hosting BaseActivity, and runs a paged load-more footer under a ListView. The
 * lifecycle overrides forward to the helper: create, start, stop and save-state run after super,
 * while destroy-view and destroy run before it. The load-more code keeps two flags that the scroll
 * listener and the footer tap both read and write. A page is requested only when the previous
 * request has finished and more data remains. The subclass reports each outcome through
 * loadMoreShowSuccess or loadMoreShowFail, which allows the next request.
 */
package com.quasavo.mtestm.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.InfiniteScrollListener;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.view.SFProgrssDialog;

import eu.inloop.viewmodel.AbstractViewModel;
import eu.inloop.viewmodel.IView;
import eu.inloop.viewmodel.ViewModelHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * T is the view interface the view model drives, and R is the view model type named by
 * getViewModelClass().
 */
public abstract class BaseFragment<T extends IView, R extends AbstractViewModel<T>> extends Fragment implements IView {
    /**
     * Owns the view model binding, and each lifecycle override below forwards to it.
     */
    private final ViewModelHelper<T, R> mViewModeHelper = new ViewModelHelper<>();
    private ProgressDialog mWaitDialog = null;
    private SFProgrssDialog mWaitDialog2 = null;
    private View mLoadMoreFooterView;
    private ProgressBar mLoadMoreProgress;
    private TextView mLoadMoreTextview;
    /**
     * Set once a page reports no more data, which stops further loads until
     * loadMoreShowSuccess(true) or loadMoreInit clears it.
     */
    private boolean mLoadMoreNoMoreData;
    /**
     * False while a load is in flight; it is set false when a load starts and set back to true by
     * either result method.
     */
    private boolean mLoadMoreFinished;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and needs the subclass to supply getViewModelClass().
        mViewModeHelper.onCreate(getActivity(), savedInstanceState, getViewModelClass(), getArguments());
    }

    public abstract Class<R> getViewModelClass();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mViewModeHelper.onSaveInstanceState(outState);
    }

    protected void setModelView(T view) {
        // Binds the view that the view model drives, through the same helper that getViewModel()
        // reads.
        mViewModeHelper.setView(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        mViewModeHelper.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mViewModeHelper.onStop();
    }

    @Override
    public void onDestroyView() {
        // Forwarded before super, the reverse of the create and start callbacks, which forward
        // after super.
        mViewModeHelper.onDestroyView(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mViewModeHelper.onDestroy(this);
        super.onDestroy();
    }

    public R getViewModel() {
        return mViewModeHelper.getViewModel();
    }


    /*Progress dialog stuff*/
    public final void startIndicatorWithMessage(String message) {
        // Throws ClassCastException if the host is not a BaseActivity, and NullPointerException
        // once the fragment is detached and getActivity() returns null; every delegate below
        // shares this.
        BaseActivity activity = (BaseActivity) getActivity();
        activity.startIndicatorWithMessage(message);
    }

    public final void startIndicatorWithMessage() {
        // Uses the processing string resource as the default message.
        startIndicatorWithMessage(getString(com.quasavo.mtestm.R.string.processing));
    }

    public final void cancelIndicator() {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.cancelIndicator();
    }

    public final void stopIndicator() {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.stopIndicator();
    }

    public final void startProgressWithMessage(String message) {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.startProgressWithMessage(message);
    }

    public final void startProgressWithMessage(String message, final DialogInterface.OnClickListener listener) {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.startProgressWithMessage(message, listener);
    }

    public final void setProgressWithMax(int max) {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.setProgressWithMax(max);
    }

    public final void setProgressWithProgress(int progress) {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.setProgressWithProgress(progress);
    }

    /*Alert window*/
    public void alertMessage(String s) {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.alertMessage(s);
    }

    public void alertMessage(String s, DialogInterface.OnClickListener listener) {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.alertMessage(s, listener);
    }

    public void alertMessage(MTOError error) {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.alertMessage(error);
    }

    public void alertMessage(String title, String s, String negative, final DialogInterface.OnClickListener listener) {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.alertMessage(title, s, negative, listener);
    }

    public void alertMessage(String title, String s, String positive, String negative, final DialogInterface.OnClickListener positive_listener, final DialogInterface.OnClickListener negative_listener) {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.alertMessage(title, s, positive, negative, positive_listener, negative_listener);
    }


    /*Toast*/
    public void toastMessage(String toastText) {
        // Uses the application context rather than the activity, but getActivity() must still be
        // non-null to reach it.
        Toast.makeText(getActivity().getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
    }

    public void toastLongMessage(String toastText) {
        Toast.makeText(getActivity().getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
    }


    /*Keyboard*/
    public void hideKeyboard() {

        // hideSoftInputFromWindow needs the focused view's window token, so there is nothing to
        // hide without a focused view.
        if (getActivity().getCurrentFocus() == null) return;//no focus.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void showKeyboard(final EditText editText) {
        // Delays the request by 100 ms so the EditText can settle before the keyboard is
        // requested; the one-shot timer cancels itself after it runs.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
                timer.cancel();
            }
        }, 100);
    }


    /*Load More*/
    public void onLoadMore() {
    }

    public void finish() {
    }

    /**
     * Adds a hidden footer and a scroll listener to listView, resets both paging flags, and, when
     * swipeRefreshLayout is non-null, allows pull-to-refresh only while the list sits at its very
     * top.
     */
    public void loadMoreInit(final ListView listView, final SwipeRefreshLayout swipeRefreshLayout) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent; the list supplies the layout params when the view is added as
        // a footer.
        mLoadMoreFooterView = inflater.inflate(com.quasavo.mtestm.R.layout.listview_footer, null);
        mLoadMoreProgress = (ProgressBar) mLoadMoreFooterView.findViewById(com.quasavo.mtestm.R.id.progress);
        mLoadMoreTextview = (TextView) mLoadMoreFooterView.findViewById(com.quasavo.mtestm.R.id.textview_tips);
        // Stays hidden until a result method shows it.
        mLoadMoreFooterView.setVisibility(View.GONE);
        listView.addFooterView(mLoadMoreFooterView);

        mLoadMoreNoMoreData = false;
        // Starts idle so that the first loadMore trigger can fire.
        mLoadMoreFinished = true;

        listView.setOnScrollListener(new InfiniteScrollListener(5) {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

                // Without a swipe layout, only the paging behaviour applies.
                if (swipeRefreshLayout == null) return;


                // Top offset of the first child view, or 0 for an empty list. For example,
                // firstVisibleItem 0 with top -12 means the first row is partly scrolled away, so
                // refresh stays disabled; a top of 0 enables it.
                int top = (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
                swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && top >= 0);
            }

            @Override
            public void loadMore(int page, int totalItemsCount) {

                // Ignores triggers while a load is running or after the last page. Clearing
                // mLoadMoreFinished before the call means repeated scroll events during one load
                // start it only once.
                if (mLoadMoreNoMoreData || !mLoadMoreFinished) return;
                mLoadMoreFinished = false;
                BaseFragment.this.onLoadMore();
            }
        });
    }

    public void loadMoreInit(final ListView listView) {
        loadMoreInit(listView, null);
    }

    /**
     * Called by the subclass when a page arrives. tellmemore true keeps paging on with the spinner
     * visible, and false marks the end, hiding the spinner and showing the no-more-data text.
     */
    public void loadMoreShowSuccess(boolean tellmemore) {
        mLoadMoreFinished = true;
        if (tellmemore) {
            mLoadMoreNoMoreData = false;
            mLoadMoreProgress.setVisibility(View.VISIBLE);
            mLoadMoreFooterView.setVisibility(View.VISIBLE);
            mLoadMoreTextview.setText(getString(com.quasavo.mtestm.R.string.click_to_load_more));
        } else {
            mLoadMoreNoMoreData = true;
            mLoadMoreProgress.setVisibility(View.GONE);
            mLoadMoreFooterView.setVisibility(View.VISIBLE);
            mLoadMoreTextview.setText(getString(com.quasavo.mtestm.R.string.no_more_data));
        }
    }

    /**
     * Reports a failed page: it clears the in-flight state, hides the spinner and shows the
     * tap-to-load text, so the user can retry from the footer.
     */
    public void loadMoreShowFail() {
        mLoadMoreFinished = true;
        mLoadMoreProgress.setVisibility(View.GONE);
        mLoadMoreFooterView.setVisibility(View.VISIBLE);
        mLoadMoreTextview.setText(getString(com.quasavo.mtestm.R.string.click_to_load_more));

        // A footer tap runs the same guarded load as the scroll path; the listener stays set
        // after later results.
        View.OnClickListener onceMoreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLoadMoreNoMoreData || !mLoadMoreFinished) return;
                mLoadMoreFinished = false;
                onLoadMore();
            }
        };
        mLoadMoreFooterView.setOnClickListener(onceMoreClickListener);
    }

    public void keepScreenOn(boolean bKeepOn) {
        // Does nothing when the fragment is detached or has no window; otherwise it sets or clears
        // the keep-screen-on flag on the activity's window.
        if (getActivity() != null && getActivity().getWindow() != null) {
            if (bKeepOn) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

}
