/*
 * Lists the user's feedbacks with paged loading and opens a feedback's sessions screen when an
 * item is tapped. The activity binds to UserFeedbacksViewModel. When the list asks for more rows,
 * onLoadMore calls the model's loadMore, and the model answers with loadMoreCompleted for appended
 * pages or showFeedbacks for a full reload. After each answer the model's noMoreData flag decides
 * whether further loading stays enabled. The right bar button opens AddFeedbackSessionActivity
 * with no extras, to start a new feedback.
 */
package com.quasavo.mtestm.activity.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.common.MTOFeedback;

import java.util.ArrayList;

public class UserFeedbacksActivity extends BaseActivity<UserFeedbacksViewInterface, UserFeedbacksViewModel> implements UserFeedbacksViewInterface {

    ListView        mListView;
    UserFeedbackAdapter mAdapter;


    @Override
    public Class<UserFeedbacksViewModel> getViewModelClass() {
        return UserFeedbacksViewModel.class;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_feedbacks);

        ActionBar actionBar = actionBar();
        createNavigationBar(R.layout.actionbar_back_title_right, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_textview, getString(R.string.my_feedbacks));

        // The right button is looked up in the custom view that createNavigationBar installs on
        // the action bar, so the bar must be created first.
        final TextView rightButton = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_right_textview);

        rightButton.setText(getString(R.string.new_feedback));
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(UserFeedbacksActivity.this, AddFeedbackSessionActivity.class);
                startActivity(intent);
            }
        });

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        mListView = (ListView) findViewById(R.id.list_view);
        mAdapter = new UserFeedbackAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getFeedback returns null for any position past the loaded list, so such taps are
                // ignored.
                MTOFeedback feedback = getViewModel().getFeedback(position);
                if (feedback == null)
                    return;

                Intent intent = new Intent();
                intent.setClass(UserFeedbacksActivity.this, UserFeedbackSessionsActivity.class);
                // Only the feedback id is passed; UserFeedbackSessionsVM reads it in onCreate and
                // loads the sessions itself.
                intent.putExtra(UserFeedbackSessionsVM.ARG_FEEDBACK_ID, feedback.feedbackId());
                startActivity(intent);
            }
        });

        loadMoreInit(mListView);

        setModelView(this);
    }

    /**
     * A null list is shown as a failed load. Otherwise the whole adapter list is replaced and
     * further loading is enabled unless the model reports no more data.
     */
    @Override
    public void showFeedbacks(ArrayList<MTOFeedback> feedbacks) {
        if (feedbacks == null) {
            loadMoreShowFail();
            return;
        }

        mAdapter.setItems(feedbacks);

        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        }
        else {
            loadMoreShowSuccess(true);
        }
    }

    /**
     * Each load-more request goes to the model, which ignores it while another load is running.
     */
    @Override
    public void onLoadMore() {
        super.onLoadMore();
        getViewModel().loadMore();
    }

    /**
     * Receives only the newly fetched page. Null means the fetch failed, so nothing is appended.
     */
    @Override
    public void loadMoreCompleted(MTOFeedback[] feedbacks) {
        if (feedbacks == null) {
            loadMoreShowFail();
            return;
        }

        mAdapter.addItems(feedbacks);

        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        }
        else {
            loadMoreShowSuccess(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

}
