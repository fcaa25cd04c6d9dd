/*
 * Shows one exam review with its user, date, rating, version and text, plus an optional reply, and
 * lets the user add, edit or delete that reply. Add and Edit both open
 * WriteExamReviewReplyActivity with the current review. Delete asks for confirmation and then
 * calls the view model. showExamReview fills the views and uses the view model's noreply() to
 * choose between showing the reply section with Edit and Delete, or only the Add button.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.model.ExamReview;
import com.quasavo.mtestm.viewinterface.IEditExamReviewView;
import com.quasavo.mtestm.viewmodel.EditExamReviewViewModel;

public class EditExamReviewActivity extends BaseActivity<IEditExamReviewView, EditExamReviewViewModel> implements IEditExamReviewView {

    final static String TAG = "EditExamReviewActivity";

    /**
     * These are separate request codes for the add and edit launches, so a result can be matched
     * to the action that started it.
     */
    final static int REQUEST_ADD_RESPONSE = 1001;
    final static int REQUEST_EDIT_RESPONSE = 1002;

    TextView mUserView;
    TextView mModifiedView;

    RatingBar mRatingBar;

    TextView mVersionView;

    TextView mReviewView;

    TextView mReplyModifiedView;
    TextView mReplyView;
    View mReplyLayout;

    TextView mAddButton;
    TextView mEditButton;
    TextView mDeleteButton;

    @Override
    public Class<EditExamReviewViewModel> getViewModelClass() {
        return EditExamReviewViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_exam_review);
        ButterKnife.bind(this);

        mUserView = (TextView)findViewById(R.id.value_username);
        mModifiedView = (TextView)findViewById(R.id.value_modified);

        mRatingBar = (RatingBar)findViewById(R.id.value_rating);

        mVersionView = (TextView)findViewById(R.id.value_version);

        mReviewView = (TextView)findViewById(R.id.value_review);

        mReplyModifiedView = (TextView)findViewById(R.id.value_reply_modified);
        mReplyView = (TextView)findViewById(R.id.value_reply);
        mReplyLayout = findViewById(R.id.layout_reply);

        mAddButton = (TextView)findViewById(R.id.btn_add_response);
        mEditButton = (TextView)findViewById(R.id.btn_edit_response);
        mDeleteButton = (TextView)findViewById(R.id.btn_delete_response);

        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(EditExamReviewActivity.this, WriteExamReviewReplyActivity.class);
                // Add and Edit pass the same review under "ARG_EXAM_REVIEW". Only the request code
                // tells the two flows apart.
                intent.putExtra("ARG_EXAM_REVIEW",
                        EditExamReviewActivity.this.getViewModel().getExamReview());
                startActivityForResult(intent, REQUEST_ADD_RESPONSE);
            }
        });

        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(EditExamReviewActivity.this, WriteExamReviewReplyActivity.class);
                intent.putExtra("ARG_EXAM_REVIEW",
                        EditExamReviewActivity.this.getViewModel().getExamReview());
                startActivityForResult(intent, REQUEST_EDIT_RESPONSE);
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation uses yes/no labels, and the listener passed in calls
                // deleteReply on the view model.
                EditExamReviewActivity.this.alertMessage(getString(R.string.want_delete_this_response),
                        getString(R.string.yes),
                        getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EditExamReviewActivity.this.getViewModel().deleteReply();
                            }
                        });
            }
        });


        // The left area closes the screen. No handler is set for the right view here.
        createNavigationBar(R.layout.actionbar_back_title,
                R.id.navigation_titleview,
                R.id.navigation_left_touch_area,
                R.id.navigation_right_textview,
                getString(R.string.exam_review));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setModelView(this);
    }

    @Override
    public void showExamReview(ExamReview examReview){
        // A null review leaves every view showing whatever it held before.
        if ( examReview == null )
            return;

        hideKeyboard();

        mUserView.setText(examReview.userName());
        // The modified value is turned into a display string by
        // MTODataConverter.localizedDateFrom; the reply date below is formatted the same way.
        mModifiedView.setText(MTODataConverter.localizedDateFrom(examReview.modified()));

        mRatingBar.setRating(examReview.rating());

        mVersionView.setText(examReview.version());

        mReviewView.setText(examReview.review());

        // Reply visibility comes from the view model's noreply(), not from examReview.reply().
        // Both blocks read the same flag, so the reply section and the buttons always agree.
        if (getViewModel().noreply()) {
            mReplyView.setVisibility(View.GONE);
            mReplyLayout.setVisibility(View.GONE);
        } else {
            mReplyView.setVisibility(View.VISIBLE);
            mReplyLayout.setVisibility(View.VISIBLE);
            mReplyView.setText(examReview.reply());
            mReplyModifiedView.setText(MTODataConverter.localizedDateFrom(examReview.replyModified()));
        }

        // With no reply, only Add is offered. With a reply, Edit and Delete are shown and Add is
        // hidden, so at most one reply is managed at a time.
        if (getViewModel().noreply()) {
            mAddButton.setVisibility(View.VISIBLE);
            mEditButton.setVisibility(View.GONE);
            mDeleteButton.setVisibility(View.GONE);
        } else {
            mAddButton.setVisibility(View.GONE);
            mEditButton.setVisibility(View.VISIBLE);
            mDeleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void deleteReviewReplySuccess() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
