/*
 * Shows an answer-statistics panel for a question item on the answer sheet: a title, an optional
 * strip of colored blocks built from the item's answer-result string, and a line with the correct
 * and wrong counts. isAvailable gates construction on the user-database interface, a question item
 * and the show-correct-answer setting. createSubViews rebuilds everything from scratch and records
 * that setting, so isStatusChanged can tell the owner when a rebuild is due. All shown data comes
 * from the wrong-info record looked up by the item's key.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOUDBQuestionWrongInfo;

public class MTOASCUDBAnswerStatisView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {
    /**
     * Value of canShowCorrectAnswer captured by the last createSubViews that got past isAvailable;
     * isStatusChanged compares against it.
     */
    protected boolean stCanShowCorrectAnswer;

    /**
     * Subviews are built right away only when available; otherwise the view starts empty.
     */
    public MTOASCUDBAnswerStatisView(Context context, MTOAnswerSheetManager manager, MTOBaseASItemIndexPath indexPath, T asComponentInterface) {
        super(context, manager, indexPath, asComponentInterface);
        if (isAvailable()) {
            createSubViews();
        }
    }

    @Override
    public boolean isAvailable() {
        // Each check fails closed: a missing interface, item or question, a non-question item, or
        // hidden correct answers all leave the view without content.
        if (asManager.udbASInterface() == null) {
            return false;
        }
        MTOBaseASItem item = this.item();
        if (item == null) {
            return false;
        }
        if (this.question() == null) {
            return false;
        }
        // only question items
        if (item.type() != MTOAnswerSheetManager.MTBaseASItemType_Question) {
            return false;
        }

        if (!this.canShowCorrectAnswer()) {
            return false;
        }

        return true;
    }

    @Override
    public boolean isStatusChanged() {
        // True when the show-correct-answer setting has flipped since the last build, signalling
        // that createSubViews should run again.
        return (this.stCanShowCorrectAnswer != this.canShowCorrectAnswer());
    }

    @Override
    public void createSubViews() {
        // Old children are cleared first, so every rebuild starts empty and an unavailable item
        // ends with no content.
        this.removeAllViews();

        if (!this.isAvailable()) {
            return;
        }

        // The snapshot is taken before the lookup below, so even when no wrong-info record exists
        // the status is recorded and isStatusChanged stops reporting a change.
        this.stCanShowCorrectAnswer = this.canShowCorrectAnswer();

        MTOUDBQuestionWrongInfo questionWrongInfo = this.asManager.udbASInterface().getQuestionWrongInfo(this.item().key());
        // Without a wrong-info record nothing is added, leaving the view empty.
        if (questionWrongInfo == null) {
            return;
        }

        this.setOrientation(LinearLayout.VERTICAL);
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(param);

        LinearLayout infoContainer = new LinearLayout(this.getContext());
        infoContainer.setOrientation(LinearLayout.VERTICAL);
        param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        infoContainer.setLayoutParams(param);
        // The inner container carries the tinted background and 10dp side margins, so the panel is
        // inset from this view's edges.
        infoContainer.setBackgroundColor(this.tintBackgroundColor());
        LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParam.topMargin = Globals.dpToPx(5);
        linearParam.leftMargin = Globals.dpToPx(10);
        linearParam.rightMargin = Globals.dpToPx(10);
        this.addView(infoContainer, linearParam);
        infoContainer.setPadding(Globals.dpToPx(5), Globals.dpToPx(5), Globals.dpToPx(5), Globals.dpToPx(5));

        TextView textView = new TextView(this.getContext());
        textView.setTextSize((float) (17 * mFontSizeRatio));
        textView.setTextColor(this.textColorDark());
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textView.setText(mContext.getString(R.string.question_answer_statistics));
        linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        infoContainer.addView(textView, linearParam);

        // An empty result string skips the strip entirely; the title and the counts line still
        // appear.
        if (questionWrongInfo.answerResult().length() > 0) {
            // one colored block per answer ('0' = correct), showing at most the last 30 answers
            LinearLayout xxxContainer = new LinearLayout(mContext);
            xxxContainer.setOrientation(LinearLayout.HORIZONTAL);
            param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            xxxContainer.setLayoutParams(param);
            linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            linearParam.topMargin = Globals.dpToPx(5);
            infoContainer.addView(xxxContainer, linearParam);

            String shownString = questionWrongInfo.answerResult();

            // Blocks get weight 1 and the strip's total weight is maxLen: 20 slots while there are
            // at most 20 answers, 30 once there are more. Example: 12 answers give 12 blocks and a
            // filler of weight 8, each block a twentieth of the width; 25 answers give a filler of
            // weight 5; 40 answers are cut to the last 30 with no filler.
            int NOTATE_LEN = 30;
            int PASTE_LEN = 20;

            int maxLen = PASTE_LEN;

            if (shownString.length() > PASTE_LEN) {
                maxLen = NOTATE_LEN;
            }

            if (shownString.length() > NOTATE_LEN) {
                shownString = shownString.substring(shownString.length() - NOTATE_LEN);
            }

            char[] shownChar = shownString.toCharArray();
            for (int i = 0; i < shownChar.length; i++) {

                if (i > 0) {
                    LinearLayout interval = new LinearLayout(mContext);
                    interval.setOrientation(LinearLayout.HORIZONTAL);
                    // A 0.5dp spacer goes only between neighbouring blocks, never before the
                    // first; with a fixed width and no weight it reduces the space the weighted
                    // blocks share instead of taking a share.
                    LayoutParams intervalParam = new LayoutParams(Globals.dpToPx(0.5), LayoutParams.MATCH_PARENT);
                    interval.setLayoutParams(intervalParam);
                    xxxContainer.addView(interval);
                }

                // Any character other than '0' is drawn as a wrong answer.
                if (shownChar[i] == '0') {
                    TextView unitView = new TextView(mContext);
                    unitView.setTextSize((float) (19 * mFontSizeRatio));
                    unitView.setBackgroundColor(this.getResources().getColor(R.color.answer_correct__bg));
                    // Zero width with weight 1 lets the horizontal LinearLayout split the width
                    // evenly across blocks; the block has no text, so the text size only sets its
                    // height.
                    LayoutParams unitLayoutParam = new LayoutParams(Globals.dpToPx(0), LayoutParams.WRAP_CONTENT);
                    unitLayoutParam.weight = 1;
                    unitView.setLayoutParams(unitLayoutParam);
                    xxxContainer.addView(unitView);
                }
                else {
                    TextView unitView = new TextView(mContext);
                    unitView.setTextSize((float) (19 * mFontSizeRatio));
                    unitView.setBackgroundColor(this.getResources().getColor(R.color.answer_wrong__bg));
                    LayoutParams unitLayoutParam = new LayoutParams(Globals.dpToPx(0), LayoutParams.WRAP_CONTENT);
                    unitLayoutParam.weight = 1;
                    unitView.setLayoutParams(unitLayoutParam);
                    xxxContainer.addView(unitView);
                }
            }

            // An invisible filler takes the unused slots, so blocks keep the same width as the
            // history grows toward maxLen.
            if (shownChar.length < maxLen) {
                TextView emptyUnit = new TextView(mContext);
                emptyUnit.setTextSize((float) (19 * mFontSizeRatio));
                LayoutParams unitLayoutParam = new LayoutParams(Globals.dpToPx(0), LayoutParams.WRAP_CONTENT);
                unitLayoutParam.weight = maxLen - shownChar.length;
                emptyUnit.setLayoutParams(unitLayoutParam);
                xxxContainer.addView(emptyUnit);
            }
        }

        textView = new TextView(this.getContext());
        textView.setTextSize((float) (15 * mFontSizeRatio));
        textView.setTextColor(this.textColorLight());
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Format arguments go correct count first, then wrong count, so the string resource's
        // placeholders must follow that order.
        textView.setText(String.format(mContext.getString(R.string.n_tmimes_correct_n_times_wrong)
                , questionWrongInfo.correctTimes(), questionWrongInfo.wrongTimes()));
        linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParam.topMargin = Globals.dpToPx(5);
        infoContainer.addView(textView, linearParam);
    }

    @Override
    public void layoutViews() {
        super.layoutViews();
    }

    public void reloadData() {

    }

}
