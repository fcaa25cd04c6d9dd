/*
 * Shows the user's note for an answer-sheet item as a tinted block, with a heading and the note
 * body drawn by createDescViewWith. When it builds, it records whether hints were given and
 * whether the score and correct answer may be shown. isStatusChanged compares those recorded
 * values with the current ones, so a caller can tell when this view is out of date. A null or
 * empty note body leaves only the empty vertical container.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOQuestionDesc;

public class MTOASCQuestionNoteView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {

    /**
     * These hold the state recorded at the last createSubViews, for isStatusChanged to compare
     * against.
     */
    protected boolean stIsGivenHint, stCanShowScore, stCanShowCorrectAnswer;

    public MTOASCQuestionNoteView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath indexPath, T mtoasci) {
        super(context, asManager, indexPath, mtoasci);

        if (isAvailable()) {
            createSubViews();
        }
    }

    @Override
    public boolean isAvailable() {

        // Availability depends only on the base view's isNoteAvailable check.
        return isNoteAvailable();
    }

    @Override
    public boolean isStatusChanged() {
        // Reports a change as soon as any one of the three values differs from its recorded value;
        // for example, a hint given after the build makes this true.
        return stCanShowCorrectAnswer != canShowCorrectAnswer() || stCanShowScore != canShowScore() || stIsGivenHint != item().isGivenHint();
    }

    @Override
    public void createSubViews() {

        removeAllViews();

        if (!isAvailable())
            return;

        // The values are recorded before the empty-note return below, so even an empty view keeps
        // current state and does not report a change on every check.
        stCanShowCorrectAnswer = canShowCorrectAnswer();
        stIsGivenHint = item().isGivenHint();
        stCanShowScore = canShowScore();

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        item().noted();
        String itemBody = item().noteBody();
        // With no note text, no heading or body is added.
        if (itemBody == null || itemBody.length() == 0)
            return;
        {

            LinearLayout llMain = new LinearLayout(getContext());
            llMain.setOrientation(LinearLayout.VERTICAL);
            llMain.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            llMain.setBackgroundColor(tintBackgroundColor());
            LayoutParams llParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            llParams.topMargin = Globals.dpToPx(5);
            llParams.leftMargin = Globals.dpToPx(10);
            llParams.rightMargin = Globals.dpToPx(10);

            addView(llMain, llParams);
            llMain.setPadding(Globals.dpToPx(5), Globals.dpToPx(5), Globals.dpToPx(5), Globals.dpToPx(5));

            {
                TextView textLabel = new TextView(getContext());
                textLabel.setTextSize((float) (17.0 * mFontSizeRatio));
                textLabel.setTextColor(textColorDark());
                textLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                textLabel.setText(mContext.getString(R.string.question_note));
                LayoutParams textLabelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                llMain.addView(textLabel, textLabelParams);
            }

            // The note text is wrapped as a one-element desc array, because createDescViewWith
            // takes an array of descs.
            MTOQuestionDesc[] itemArr = new MTOQuestionDesc[]{MTOQuestionDesc.createFromText(itemBody)};
            llMain.addView(createDescViewWith("", LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, itemArr, true, -1), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        }
    }

    public void reloadData() {
    }

    @Override
    public void layoutViews() {
        super.layoutViews();
    }
}
