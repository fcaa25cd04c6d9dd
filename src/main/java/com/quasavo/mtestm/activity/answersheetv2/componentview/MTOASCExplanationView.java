/*
 * Builds the explanation block shown under a question on an answer sheet. The block has an
 * optional full/partial score line and, when the question has explanation content, an explanation
 * heading followed by a description view. isAvailable decides whether the block appears at all.
 * createSubViews rebuilds the children from scratch and records the display flags it used, and
 * isStatusChanged compares those recorded flags with the live ones so a caller can tell when a
 * rebuild is due. The constructor builds children only when the block is available.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.util.StringUtil;

import java.util.Locale;

public class MTOASCExplanationView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {
    /**
     * Snapshots of the display flags taken in createSubViews; isStatusChanged compares each of
     * them against its live value, so all four must be refreshed together whenever the children
     * are rebuilt.
     */
    protected boolean stCanShowCorrectAnswer;
    protected boolean stIsGivenHint;
    protected boolean stCanShowScore;
    protected boolean stIsCorrectAnswerHidden;

    public MTOASCExplanationView(Context aContext, MTOAnswerSheetManager aManager, MTOBaseASItemIndexPath aIndexPath, T anASItem) {
        super(aContext, aManager, aIndexPath, anASItem);
        if (isAvailable()) {
            createSubViews();
        }
    }

    @Override
    public boolean isAvailable() {
        // The block shows only for question items, and among those only when correct answers are
        // allowed and not hidden, or when a hint has already been given to the item; a null item
        // or question gives false.
        MTOBaseASItem item = item();
        if (item == null) return false;
        if (question() == null) return false;

        // type 0 is a question item
        if (item.type() == MTOAnswerSheetManager.MTBaseASItemType_Question) {
            if (this.canShowCorrectAnswer() && !this.isCorrectAnswerHidden()) return true;
            else if (item.isGivenHint()) return true;
        }
        return false;
    }

    @Override
    public boolean isStatusChanged() {
        if (stCanShowCorrectAnswer != this.canShowCorrectAnswer()) return true;
        if (stCanShowScore != this.canShowScore()) return true;
        if (stIsGivenHint != item().isGivenHint()) return true;
        if (stIsCorrectAnswerHidden != this.isCorrectAnswerHidden()) return true;
        return false;
    }

    @Override
    public void createSubViews() {
        // Children are cleared first so repeated calls rebuild instead of stacking views; an
        // unavailable item leaves the view empty and keeps the previous snapshots, because the
        // early return comes before they are updated.
        removeAllViews();
        if (!isAvailable()) return;

        // Recording the flags before building means isStatusChanged stays false until one of them
        // actually changes afterwards.
        stCanShowCorrectAnswer = this.canShowCorrectAnswer();
        stIsGivenHint = item().isGivenHint();
        stCanShowScore = this.canShowScore();
        stIsCorrectAnswerHidden = this.isCorrectAnswerHidden();

        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        MTOQuestion aQuestion = this.question();
        item().answer();
        float score = aQuestion.getScore();
        float partScore = aQuestion.getPartScore();

        // ---- Score view (no desc creation, pure text via spans) ----
        if (aQuestion == null || !this.canShowCorrectAnswer() || !this.asManager.answer().isView() || !(score > 0.0f)) {
            // skip
        } else {
            // The score line is built only when correct answers may be shown, the sheet's answer
            // is in view mode, and the full score is positive.
            LinearLayout containView = new LinearLayout(getContext());
            containView.setOrientation(LinearLayout.VERTICAL);
            containView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            containView.setBackgroundColor(tintBackgroundColor());
            LayoutParams cvcLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            cvcLP.topMargin = Globals.dpToPx(5);
            cvcLP.leftMargin = Globals.dpToPx(10);
            cvcLP.rightMargin = Globals.dpToPx(10);
            this.addView(containView, cvcLP);
            containView.setPadding(Globals.dpToPx(5), Globals.dpToPx(5), Globals.dpToPx(5), Globals.dpToPx(5));

            TextView descView = new TextView(getContext());
            descView.setTextSize((float) (16 * mFontSizeRatio));
            descView.setTextColor(textColorLight());
            descView.setGravity(Gravity.LEFT);
            String fullScore = StringUtil.scoreToString(score);
            String partScoreStr = StringUtil.scoreToString(partScore);
            // When both the full and the partial score are positive, the two-value format is used;
            // with only a positive full score, the single-value one.
            if (score > 0.0f && partScore > 0.0f) {
                String descStr = String.format(
                        Locale.US,
                        MTestMApplication.sContext.getString(R.string.full_score_part_score),
                        fullScore, partScoreStr);
                descView.setText(descStr);
                // Each number is located by searching for a space followed by the number, and the
                // partial score is searched only after the full score. If the text were "Full 10
                // Part 5", p1 = 4; the search then runs on substring(7) = " Part 5", finds " 5" at
                // 5, and gives p2 = 5 + 2 + 4 + 1 = 12.
                int p1 = descStr.indexOf(" " + fullScore);
                int p2 = -1;
                if (p1 > 0) {
                    int start2 = descStr.substring(fullScore.length() + p1 + 1).indexOf(" " + partScoreStr);
                    if (start2 > 0) p2 = start2 + fullScore.length() + p1 + 1;
                }
                if (p1 > 0 && p2 > 0) {
                    Spannable sp = new SpannableString(descStr);
                    // Each span covers the leading space plus the digits, hence the length + 1, so
                    // the example gives spans [4,7) and [12,14). If either position was not found
                    // after index 0, the plain text set above stays.
                    sp.setSpan(new AbsoluteSizeSpan((int)(Globals.dpToPx(19) * mFontSizeRatio)), p1, p1 + fullScore.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp.setSpan(new ForegroundColorSpan(answerCorrectColor()), p1, p1 + fullScore.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp.setSpan(new AbsoluteSizeSpan((int)(Globals.dpToPx(19) * mFontSizeRatio)), p2, p2 + partScoreStr.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp.setSpan(new ForegroundColorSpan(answerCorrectColor()), p2, p2 + partScoreStr.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    descView.setText(sp);
                }
            } else if (score > 0.0f) {
                String descStr = String.format(Locale.US, MTestMApplication.sContext.getString(R.string.full_score_is), fullScore);
                descView.setText(descStr);
                // Same lookup with a single number; when " " plus the score is not found after
                // index 0, the unstyled text stays.
                int p1 = descStr.indexOf(" " + fullScore);
                if (p1 > 0) {
                    Spannable sp = new SpannableString(descStr);
                    sp.setSpan(new AbsoluteSizeSpan((int)(Globals.dpToPx(19) * mFontSizeRatio)), p1, p1 + fullScore.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp.setSpan(new ForegroundColorSpan(answerCorrectColor()), p1, p1 + fullScore.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    descView.setText(sp);
                }
            }
            containView.addView(descView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        // ---- Explanation view ----
        if (aQuestion != null && aQuestion.explanationDescs() != null && aQuestion.explanationDescs().length != 0) {
            // The explanation part depends only on the question having at least one explanation
            // description, independent of whether the score line was built.
            LinearLayout containView = new LinearLayout(getContext());
            containView.setOrientation(LinearLayout.VERTICAL);
            containView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            containView.setBackgroundColor(tintBackgroundColor());
            LayoutParams cvcLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            cvcLP.topMargin = Globals.dpToPx(5);
            cvcLP.leftMargin = Globals.dpToPx(10);
            cvcLP.rightMargin = Globals.dpToPx(10);
            this.addView(containView, cvcLP);
            containView.setPadding(Globals.dpToPx(5), Globals.dpToPx(5), Globals.dpToPx(5), Globals.dpToPx(5));

            TextView descView = new TextView(getContext());
            descView.setTextSize((float) (17 * mFontSizeRatio));
            descView.setTextColor(textColorDark());
            descView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            descView.setText(MTestMApplication.sContext.getString(R.string.explanation));
            containView.addView(descView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            View explView = createDescViewWith(aQuestion.explDescId(), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, mQuestion.explanationDescs(), true, -1);
            containView.addView(explView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void layoutViews() {
        super.layoutViews();
    }

    /**
     * The block holds no editable state here, so any refresh has to go through createSubViews.
     */
    public void reloadData() {
        // no-op
    }
}
