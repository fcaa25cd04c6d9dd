/*
 * Builds a vertical panel of read-only properties for one question, looked up from the interface
 * by question number: a title row, then difficulty, category and an original yes/no line, then a
 * link that loads details of the exam the question came from. Three rows for source exam, question
 * number and author start hidden, and showOriginExam fills and reveals them. That happens at
 * construction when examTitle is already non-empty for origin types 3 or 4, or later when the
 * interface's callback supplies the exam fields. mProp is shared state: the callback writes into
 * it, and the click handlers read examServerId and examAuthorId from it. With no properties, the
 * panel holds only a blank spacer.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.model.UDBQuestionProperty;

public class QuestionUDBPropertyView<T extends IQuestionView> extends BaseQuestionView<T> {
    /**
     * Stays null when the interface has no properties for this question; then only a spacer is
     * added and the TextView fields below are never created.
     */
    private UDBQuestionProperty mProp;
    /**
     * Rows whose visibility showOriginExam switches: the link is hidden and the other three are
     * revealed.
     */
    private TextView mClickView, mSourceView, mQuestionNoView, mAuthorView;

    public QuestionUDBPropertyView(Context context, int viewMode, MTOQuestion q, T qvInterface) {
        super(context, viewMode, q, qvInterface);
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setPadding(Globals.dpToPx(0), Globals.dpToPx(5), Globals.dpToPx(0), Globals.dpToPx(5));

        mProp = mQVInterface.getQuestionUDBProperties(mQuestion.no());
        if (mProp == null) {
            // A 10dp-tall empty TextView keeps vertical spacing. The return comes before any
            // listener is attached, so nothing can reach showOriginExam on this path.
            addView(new TextView(getContext()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Globals.dpToPx(10)));
            return;
        }

        TextView titleView = new TextView(getContext());
        titleView.setTextSize(19 * mTextSizeRatio);
        titleView.setTextColor(textColorLight());
        titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        titleView.setText(context.getString(R.string.udb_properties));
        titleView.setBackgroundColor(titleBackgroundColor());
        titleView.setPadding(Globals.dpToPx(10), Globals.dpToPx(0), Globals.dpToPx(10), Globals.dpToPx(0));
        addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Globals.dpToPx(calViewHeight(40))));

        // Row height in dp comes from the title's base size 19, not the rows' 15, rounded to the
        // nearest integer. For example, a ratio of 1.2 gives 22.8 + 0.5 = 23.3, cast to 23dp.
        int textFieldHeight = (int)(19 * mTextSizeRatio + 0.5);
        TextView textView = new TextView(getContext());
        textView.setTextSize(15 * mTextSizeRatio);
        textView.setTextColor(textColorLight());
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setText(String.format(context.getString(R.string.difficult_level_label_value), mProp.difficultLevel));
        textView.setPadding(Globals.dpToPx(10), Globals.dpToPx(0), Globals.dpToPx(10), Globals.dpToPx(0));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Globals.dpToPx(textFieldHeight));
        // Only the first row gets this 2dp top margin, which separates it from the title bar.
        params.topMargin = Globals.dpToPx(2);
        addView(textView, params);

        textView = new TextView(getContext());
        textView.setTextSize(15 * mTextSizeRatio);
        textView.setTextColor(textColorLight());
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setText(String.format(context.getString(R.string.category_label_value), mProp.category));
        textView.setPadding(Globals.dpToPx(10), Globals.dpToPx(0), Globals.dpToPx(10), Globals.dpToPx(0));
        addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Globals.dpToPx(textFieldHeight)));

        textView = new TextView(getContext());
        textView.setTextSize(15 * mTextSizeRatio);
        textView.setTextColor(textColorLight());
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Defaults to the "no" string and is replaced only when isMine is set.
        String text = context.getString(R.string.original_no);
        if (mProp.isMine) {
            text = context.getString(R.string.original_yes);
        }
        textView.setText(text);
        textView.setPadding(Globals.dpToPx(10), Globals.dpToPx(0), Globals.dpToPx(10), Globals.dpToPx(0));
        addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Globals.dpToPx(textFieldHeight)));

        // Visible from the start; it is removed with GONE for origin types other than 3 and 4, or
        // by showOriginExam once details are on screen.
        mClickView = new TextView(getContext());
        mClickView.setTextSize(15 * mTextSizeRatio);
        mClickView.setTextColor(textColorBlue());
        mClickView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mClickView.setText(context.getString(R.string.click_see_source));
        mClickView.setPadding(Globals.dpToPx(10), Globals.dpToPx(0), Globals.dpToPx(10), Globals.dpToPx(0));
        addView(mClickView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Globals.dpToPx(textFieldHeight)));
        mClickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the success callback is handled. Its four values are stored in mProp so the
                // author click handler can later read examAuthorId from it.
                mQVInterface.getQuestionUDBOriginExam(mProp.examServerId, new OnGetQuestionUDBOriginExamListener() {
                    @Override
                    public void onGetQuestionUDBOriginExamSuccess(String examTitle, String examVersion, String examAuthorId, String examAuthor) {
                        mProp.examTitle = examTitle;
                        mProp.examVersion = examVersion;
                        mProp.examAuthorId = examAuthorId;
                        mProp.examAuthor = examAuthor;
                        showOriginExam();
                    }
                });
            }
        });

        mSourceView = new TextView(getContext());
        mSourceView.setTextSize(15 * mTextSizeRatio);
        mSourceView.setTextColor(textColorBlue());
        mSourceView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mSourceView.setPadding(Globals.dpToPx(10), Globals.dpToPx(0), Globals.dpToPx(10), Globals.dpToPx(0));
        addView(mSourceView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Globals.dpToPx(textFieldHeight)));
        // INVISIBLE rather than GONE keeps the row's height reserved, so revealing it later does
        // not resize the panel.
        mSourceView.setVisibility(INVISIBLE);
        mSourceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mQVInterface.questionViewOnClickExam(mProp.examServerId);
            }
        });
        
        mQuestionNoView = new TextView(getContext());
        mQuestionNoView.setTextSize(15 * mTextSizeRatio);
        mQuestionNoView.setTextColor(textColorLight());
        mQuestionNoView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mQuestionNoView.setPadding(Globals.dpToPx(10), Globals.dpToPx(0), Globals.dpToPx(10), Globals.dpToPx(0));
        addView(mQuestionNoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Globals.dpToPx(textFieldHeight)));
        mQuestionNoView.setVisibility(INVISIBLE);

        mAuthorView = new TextView(getContext());
        mAuthorView.setTextSize(15 * mTextSizeRatio);
        mAuthorView.setTextColor(textColorBlue());
        mAuthorView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mAuthorView.setPadding(Globals.dpToPx(10), Globals.dpToPx(0), Globals.dpToPx(10), Globals.dpToPx(0));
        addView(mAuthorView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Globals.dpToPx(textFieldHeight)));
        mAuthorView.setVisibility(INVISIBLE);
        mAuthorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mQVInterface.questionViewOnClickUser(mProp.examAuthorId);
            }
        });

        // For origin types 3 and 4, preloaded details (non-empty examTitle) are shown at once. An
        // empty title leaves the link for the user to fetch them. Any other type drops the link,
        // while the three hidden rows keep their space.
        if (mProp.originType == 3 || mProp.originType == 4) {
            if (mProp.examTitle.length() > 0) {
                showOriginExam();
            }
        } else {
            mClickView.setVisibility(GONE);
        }
    }

    /**
     * Formats source, author and question-number text from mProp, then swaps the link for the
     * three detail rows. It is called from the constructor or from the fetch callback, after
     * mProp's exam fields are set.
     */
    private void showOriginExam() {
        Context context = getContext();
        String text = String.format(context.getString(R.string.from_exam_label_value), mProp.examTitle, mProp.examVersion);
        mSourceView.setText(text);
        text = String.format(context.getString(R.string.author_label_value), mProp.examAuthor);
        mAuthorView.setText(text);
        // The number is shown one-based: examQuestionNo 4 displays 5. The updated label is passed
        // the same one-based value.
        text = String.format(context.getString(R.string.question_no_label_value), mProp.examQuestionNo + 1);
        // Replaces the text built just above with the updated-question wording.
        if (mProp.isUpdated) {
            text = String.format(context.getString(R.string.question_no_update_label_value), mProp.examQuestionNo + 1);
        }
        mQuestionNoView.setText(text);

        // Hiding the link once details are shown stops further taps from starting another fetch.
        mClickView.setVisibility(GONE);
        mSourceView.setVisibility(VISIBLE);
        mAuthorView.setVisibility(VISIBLE);
        mQuestionNoView.setVisibility(VISIBLE);
    }
}
