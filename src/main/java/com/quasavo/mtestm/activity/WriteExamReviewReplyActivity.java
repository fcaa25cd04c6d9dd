/*
 * Lets the user write a reply to an exam review. Tapping the navigation bar's right button hands
 * the trimmed text to the view model and asks it to save. The view model fills in an earlier reply
 * through showReview and closes the screen through writeReviewReplySuccess.
 */
package com.quasavo.mtestm.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.viewinterface.IWriteExamReviewReplyView;
import com.quasavo.mtestm.viewmodel.WriteExamReviewReplyViewModel;

public class WriteExamReviewReplyActivity extends BaseActivity<IWriteExamReviewReplyView, WriteExamReviewReplyViewModel> implements IWriteExamReviewReplyView {
    static final String TAG = "WriteReviewReplyActivity";

    EditText mReply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_exam_reivew_reply);
        ButterKnife.bind(this);

        mReply = (EditText)findViewById(R.id.edit_reply);

        createNavigationBar(R.layout.actionbar_write_exam_review_reply, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.review_response));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means a reply of only spaces reaches the view model as an empty string.
                getViewModel().setReviewReply(mReply.getText().toString().trim());
                getViewModel().saveReply();
            }
        });

        setModelView(this);
    }

    @Override
    public Class<WriteExamReviewReplyViewModel> getViewModelClass() {
        return WriteExamReviewReplyViewModel.class;
    }

    @Override
    public void showReview(String reply) {
        // Replaces whatever the user has already typed with the reply supplied by the view model.
        mReply.setText(reply);
    }

    @Override
    public void writeReviewReplySuccess() {
        // Closes without setting a result, so the caller receives the default RESULT_CANCELED.
        finish();
    }
}
