/*
 * Shows the details of a public question in two rows: title with version and question number on
 * top, author and creation date below. The data comes from the exam manager's public-question
 * lookup by this view's number; if nothing is found, only a 10dp spacer is added. Tapping the
 * title asks the delegate to open the exam by the question's server id. The text views are created
 * empty and filled at the end, once both rows are in place.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOPublicQuestion;
import com.quasavo.mtestm.common.MTOQuestion;

public class QuestionPQPropertyView<T extends IQuestionView> extends BaseQuestionView<T> {
    private TextView mQuestionNoView;
    private TextView mSourceView;
    private TextView mAuthorView;
    private TextView mCreatedView;

    public QuestionPQPropertyView(Context context, int no, MTOQuestion question, final T qvDelegat) {
        super(context, no, question, qvDelegat);

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setPadding(Globals.dpToPx(0), Globals.dpToPx(5), Globals.dpToPx(0), Globals.dpToPx(5));

        // Looked up by mNo, not by question number; a null result means this is not a known public
        // question, so the details section is skipped.
        final MTOPublicQuestion publicQuestion =  Globals.examManager().pqManagerGetQuestion(mNo);
        if(publicQuestion == null) {
            addView(new TextView(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(10)));
            return;
        }

        // The scaled font size, rounded, is reused as each row's height in dp: a ratio of 1.0
        // gives 19.5, truncated to 19dp.
        int textHeightSp = (int) (19.0f * mTextSizeRatio + 0.5);

        RelativeLayout topView = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams;
        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(textHeightSp));
        layoutParams.topMargin = Globals.dpToPx(10);
        layoutParams.bottomMargin = Globals.dpToPx(0);
        layoutParams.leftMargin = Globals.dpToPx(5);
        layoutParams.rightMargin = Globals.dpToPx(5);
        topView.setLayoutParams(layoutParams);


        mSourceView = new TextView(getContext());
        mSourceView.setTextSize(15.0f * mTextSizeRatio);
        mSourceView.setTextColor(textColorBlue());
        mSourceView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams textViewParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The 100dp right margin keeps the title clear of the 95dp question-number view pinned to
        // the right edge.
        textViewParam.rightMargin = Globals.dpToPx(100);
        textViewParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        textViewParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        topView.addView(mSourceView, textViewParam);
        mSourceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // serverId comes from the looked-up public question, captured as final, so the tap
                // handler always refers to that same object.
                mQVInterface.questionViewOnClickExam(publicQuestion.serverId());
            }
        });

        mQuestionNoView = new TextView(getContext());
        mQuestionNoView.setTextSize(15.0f * mTextSizeRatio);
        mQuestionNoView.setTextColor(textColorLight());
        mQuestionNoView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        textViewParam = new RelativeLayout.LayoutParams(Globals.dpToPx(95), LayoutParams.MATCH_PARENT);
        textViewParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        textViewParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        topView.addView(mQuestionNoView, textViewParam);

        addView(topView);

        RelativeLayout bottomView = new RelativeLayout(context);
        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(textHeightSp));
        layoutParams.bottomMargin = Globals.dpToPx(20);
        layoutParams.leftMargin = Globals.dpToPx(5);
        layoutParams.rightMargin = Globals.dpToPx(5);
        bottomView.setLayoutParams(layoutParams);

        mAuthorView = new TextView(getContext());
        mAuthorView.setTextSize(15.0f * mTextSizeRatio);
        mAuthorView.setTextColor(textColorLight());
        mAuthorView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textViewParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The 120dp right margin leaves room for the 115dp date view on the right.
        textViewParam.rightMargin = Globals.dpToPx(120);
        textViewParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        textViewParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        bottomView.addView(mAuthorView, textViewParam);

        mCreatedView = new TextView(getContext());
        mCreatedView.setTextSize(15.0f * mTextSizeRatio);
        mCreatedView.setTextColor(textColorLight());
        mCreatedView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        textViewParam = new RelativeLayout.LayoutParams(Globals.dpToPx(115), LayoutParams.MATCH_PARENT);
        textViewParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        textViewParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        bottomView.addView(mCreatedView, textViewParam);

        addView(bottomView);

        mSourceView.setText(String.format("%s V%s", publicQuestion.title(), publicQuestion.version()));
        mAuthorView.setText(publicQuestion.authorName());
        // questionNo is zero-based here, so 1 is added: stored 0 is shown as question 1.
        mQuestionNoView.setText(String.format(mContext.getString(R.string.question_no_n), publicQuestion.questionNo() + 1));
        // The creation date is formatted for the device locale through the data converter.
        mCreatedView.setText(MTODataConverter.localizedDateFrom(publicQuestion.created()));
    }
}
