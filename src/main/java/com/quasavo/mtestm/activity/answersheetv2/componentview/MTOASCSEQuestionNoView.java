/*
 * Shows a source row with the question's display number. It appears only for question-type items,
 * only while the correct answer may be shown, and only when the item's answer carries a number
 * different from the question's own number. The canShowCorrectAnswer value is recorded at build
 * time so isStatusChanged can report when it flips and the row must be shown or hidden.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;

public class MTOASCSEQuestionNoView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {

    protected TextView textLabel;

    protected boolean stCanShowCorrectAnswer;

    public MTOASCSEQuestionNoView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath indexPath, T mtoasci) {
        super(context, asManager, indexPath, mtoasci);

        if (isAvailable()) {
            createSubViews();
        }
    }

    @Override
    public boolean isAvailable() {

        MTOBaseASItem item = item();
        if (item == null)
            return false;

        if (question() == null)
            return false;

        // All three must hold: the item is a question, correct answers may currently be shown, and
        // the item has an answer.
        if (!((item.type() == MTOAnswerSheetManager.MTBaseASItemType_Question) && canShowCorrectAnswer() && item().answer() != null))
            return false;

        // When the answer's number equals the question's number, the row is hidden; for example,
        // answer no 4 and question no 4 give nothing to show.
        if (item().answer().no() == question().no())
            return false;

        return true;
    }

    @Override
    public boolean isStatusChanged() {
        // Only a change in canShowCorrectAnswer is tracked, since that value decides whether this
        // row is shown at all.
        return stCanShowCorrectAnswer != canShowCorrectAnswer();
    }

    @Override
    public void createSubViews() {

        removeAllViews();

        if (!isAvailable())
            return;

        // Recorded after the availability check, so it reflects the state in which the row was
        // actually built.
        stCanShowCorrectAnswer = canShowCorrectAnswer();

        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        {
            // Both labels are placed in one RelativeLayout, each full width, so the left-aligned
            // source text and the right-aligned number share a single line.
            RelativeLayout llMain = new RelativeLayout(getContext());
            llMain.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            llMain.setBackgroundColor(tintBackgroundColor());
            LayoutParams llParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            llParams.topMargin = Globals.dpToPx(5);
            llParams.leftMargin = Globals.dpToPx(10);
            llParams.rightMargin = Globals.dpToPx(10);
            addView(llMain, llParams);
            // The vertical padding is 10dp, taller than the 5dp used on the sides.
            llMain.setPadding(Globals.dpToPx(5), Globals.dpToPx(10), Globals.dpToPx(5), Globals.dpToPx(10));

            TextView sourceTV = new TextView(getContext());
            sourceTV.setTextSize((float) (17.0 * mFontSizeRatio));
            sourceTV.setTextColor(textColorLight());
            sourceTV.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            sourceTV.setText(MTestMApplication.sContext.getString(R.string.question_source));
            RelativeLayout.LayoutParams sourceTVParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            llMain.addView(sourceTV, sourceTVParams);

            {
                textLabel = new TextView(getContext());
                textLabel.setTextSize((float) (15.0 * mFontSizeRatio));
                textLabel.setTextColor(textColorLight());
                textLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                RelativeLayout.LayoutParams textLabelParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                sourceTVParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                llMain.addView(textLabel, textLabelParams);

            }
        }

        reloadData();
    }

    public void reloadData() {
        // The question number is zero-based, so 1 is added; for example, no 4 is shown as 5. A
        // null question gives empty text.
        String text = question() != null ? String.format(mContext.getString(R.string.question_no_n), question().no() + 1) : "";
        textLabel.setText(text);
    }

    @Override
    public void layoutViews() {
        super.layoutViews();
    }
}
