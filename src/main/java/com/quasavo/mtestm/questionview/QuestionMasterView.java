/*
 * Shows a "mastered" toggle for one question: a 32dp icon and a label in a centred horizontal row.
 * The constructor reads the question's mastered flag from the delegate, mQVInterface, and picks
 * the icon and label colour from it. A tap asks the delegate to store the opposite value. Only
 * after the delegate reports success does the view read the flag again and redraw, so the delegate
 * stays the only holder of the mastered state.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOQuestion;

public class QuestionMasterView<T extends IQuestionView> extends BaseQuestionView<T> {
    ImageView mImageView;
    TextView mMasteredLabel;

    /**
     * The delegate must already know this question number, because the constructor queries it for
     * the starting state before any user action.
     */
    public QuestionMasterView(Context context, int no, MTOQuestion question, final T qvDelegat) {
        super(context, no, question, qvDelegat);

        final boolean questionMastered;

        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The inner row carries the 10dp top and bottom margins and the click listener, so taps
        // anywhere on the icon or the label toggle the state.
        LinearLayout masterView = new LinearLayout(context);
        masterView.setOrientation(LinearLayout.HORIZONTAL);
        masterView.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = Globals.dpToPx(10);
        layoutParams.bottomMargin = Globals.dpToPx(10);
        masterView.setLayoutParams(layoutParams);

        mImageView = new ImageView(getContext());
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mImageView.setPadding(Globals.dpToPx(4), Globals.dpToPx(4), Globals.dpToPx(4), Globals.dpToPx(4));

        // Read once here only for the first render; the click handler reads it again, so this
        // local value never goes stale.
        questionMastered = mQVInterface.getQuestionMastered(mQuestion.no());
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(Globals.dpToPx(32), Globals.dpToPx(32));
        imageLayoutParams.leftMargin = Globals.dpToPx(2);
        imageLayoutParams.topMargin = Globals.dpToPx(2);
        imageLayoutParams.rightMargin = Globals.dpToPx(2);
        imageLayoutParams.bottomMargin = Globals.dpToPx(2);
        masterView.addView(mImageView, imageLayoutParams);

        mMasteredLabel = new TextView(getContext());
        mMasteredLabel.setTextSize(15.0f * mTextSizeRatio);
        // A mastered question gets the true icon and green text, any other gets the false icon and
        // light text; the success callback below repeats this same pairing.
        if(questionMastered) {
            mImageView.setImageResource(R.mipmap.icn_mastered_true);
            mMasteredLabel.setTextColor(textColorGreen());
        } else {
            mImageView.setImageResource(R.mipmap.icn_mastered_false);
            mMasteredLabel.setTextColor(textColorLight());
        }
        mMasteredLabel.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);
        mMasteredLabel.setText(getContext().getString(R.string.mastered));
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Globals.dpToPx(32));
        textLayoutParams.leftMargin = Globals.dpToPx(2);
        textLayoutParams.topMargin = Globals.dpToPx(2);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        masterView.addView(mMasteredLabel, textLayoutParams);

        addView(masterView);

        masterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current flag is fetched at tap time, not taken from the constructor, so
                // repeated taps keep alternating: true asks for false, then false asks for true.
                boolean questionMastered = mQVInterface.getQuestionMastered(mQuestion.no());
                mQVInterface.updateQuestionMastered(mQuestion.no(), !questionMastered, new OnUpdateQuestionMasteredListener() {
                    @Override
                    public void onUpdateQuestionMasteredSuccess() {
                        if(mQVInterface.getQuestionMastered(mQuestion.no())) {
                            mImageView.setImageResource(R.mipmap.icn_mastered_true);
                            mMasteredLabel.setTextColor(textColorGreen());
                        } else {
                            mImageView.setImageResource(R.mipmap.icn_mastered_false);
                            mMasteredLabel.setTextColor(textColorLight());
                        }
                    }
                });
            }
        });
        masterView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the click listener above still
                // receives the tap.
                return false;
            }
        });
    }
}
