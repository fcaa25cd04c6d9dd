/*
 * Lets the user write or edit an exam review with a star rating and text. Tapping the navigation
 * bar's right button copies both into the view model and asks it to send the review. The view
 * model fills in an existing review through showReview and closes the screen through
 * writeReviewSuccess.
 */
package com.quasavo.mtestm.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.viewinterface.IWriteExamReviewView;
import com.quasavo.mtestm.viewmodel.WriteExamReviewViewModel;

public class WriteExamReviewActivity extends BaseActivity<IWriteExamReviewView, WriteExamReviewViewModel> implements IWriteExamReviewView {
    static final String TAG = "WriteReviewActivity";

    RatingBar mRatingBar;
    EditText mReview;

    TextView mRejectReason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_exam_review);
        ButterKnife.bind(this);

        mRatingBar = (RatingBar)findViewById(R.id.value_rating);
        mReview = (EditText)findViewById(R.id.edit_review);

        mRejectReason = (TextView)findViewById(R.id.tv_reject_reason);

        createNavigationBar(R.layout.actionbar_write_exam_review, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.write_a_review));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getRating returns a float and the cast drops the fraction, so a 3.5-star rating
                // is sent as 3.
                getViewModel().setRating((int)mRatingBar.getRating());
                // The text is trimmed, so a review of only spaces is sent as an empty string.
                getViewModel().setReview(mReview.getText().toString().trim());
                getViewModel().sendReview();
            }
        });

        setModelView(this);
    }

    @Override
    public Class<WriteExamReviewViewModel> getViewModelClass() {
        return WriteExamReviewViewModel.class;
    }

    @Override
    public void showReview(int rating, String review, int status, String rejectReason) {
        mRatingBar.setRating(rating);
        mReview.setText(review);

        // Status 0 leaves the reason label untouched. Any other status shows the reject reason, or
        // the reviewing text when the reason is null or empty; for example, status 1 with "" shows
        // the reviewing text.
        if (status != 0) {
            if (TextUtils.isEmpty(rejectReason)) {
                mRejectReason.setText(getString(R.string.reviewing));
            }
            else {
                mRejectReason.setText(rejectReason);
            }
        }
    }

    @Override
    public void writeReviewSuccess() {
        // No result is set, so the caller receives the default RESULT_CANCELED even after a
        // successful send.
        finish();
    }
}
