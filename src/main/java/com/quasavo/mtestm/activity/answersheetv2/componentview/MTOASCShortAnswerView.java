/*
 * Shows the reference-answer area for essay and short-answer questions and passes the item's
 * answer to the question for marking. createSubViews first records canAnswer, canShowScore and
 * canShowCorrectAnswer. It then shows the first case that applies: a not-supported note, a
 * hidden-answer note, or a tinted box with a label and the question's answer text. isStatusChanged
 * compares those recorded flags with the current ones, and fillData passes the item's answer to
 * markShortAnswer when answering is allowed.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.util.TextUtil;

//================================================================================================================
public class MTOASCShortAnswerView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {

    public MTOASCShortAnswerView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath indexPath, T asComponentInterface) {
        super(context, asManager, indexPath, asComponentInterface);

        // Builds content only for essay or short-answer question items; any other item leaves the
        // view empty.
        if (isAvailable()) {
            createSubViews();
        }
    }

    //--------------------------------------------------------------------------------------------
    protected boolean stCanAnswer, stCanShowScore, stCanShowCorrectAnswer;
    //--------------------------------------------------------------------------------------------

    @Override
    public boolean isAvailable() {
        // Needs a non-null item and question, an item of question type, and a question of essay or
        // short-answer type.
        MTOBaseASItem asItem = item();
        if (asItem == null) {
            return false;
        }

        MTOQuestion q = this.question();
        if (q == null) {
            return false;
        }

        if (asItem.type() != MTOAnswerSheetManager.MTBaseASItemType_Question) {
            return false;
        }

        if (q.type() != MTOQuestion.MTQuestionType_Essay && q.type() != MTOQuestion.MTQuestionType_ShortAnswer) {
            return false;
        }

        return true;
    }

    @Override
    public boolean isStatusChanged() {
        // True when any flag recorded at the last build differs from the current one. For example,
        // canShowCorrectAnswer false at build time and true now gives true.
        return (stCanShowCorrectAnswer != canShowCorrectAnswer() || stCanAnswer != canAnswer() || stCanShowScore != canShowScore());
    }

    @Override
    public void fillData() {
        // Does nothing unless the view applies and answering is allowed. In that case the item's
        // answer goes to markShortAnswer with an empty first argument and false.
        if (!isAvailable()) {
            return;
        }

        if (!canAnswer()) {
            return;
        }

        question().markShortAnswer("", item().answer(), false);
    }

    @Override
    public void createSubViews() {
        this.removeAllViews();

        if (!isAvailable()) {
            return;
        }

        // Recorded before the early returns below, so even the note-only layouts give
        // isStatusChanged a baseline.
        stCanShowCorrectAnswer = canShowCorrectAnswer();
        stCanAnswer = canAnswer();
        stCanShowScore = canShowScore();

        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The checks run in order and the first match returns, so the hidden-answer note appears
        // only when the correct answer may be shown.
        if (!canShowCorrectAnswer()) {
            TextView tv = new TextView(getContext());
            tv.setTextSize((float) (17 * mFontSizeRatio));
            tv.setTextColor(textColorLight());
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            tv.setText(mContext.getString(R.string.not_support_to_answer_question));
            tv.setPadding(Globals.dpToPx(10), Globals.dpToPx(10), Globals.dpToPx(10), Globals.dpToPx(10));

            LinearLayout.LayoutParams ll = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.weight = 1;

            this.addView(tv, ll);

            return;
        }

        if (isCorrectAnswerHidden()) {
            TextView tv = new TextView(getContext());
            tv.setTextSize((float) (17 * mFontSizeRatio));
            tv.setTextColor(textColorLight());
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            tv.setText(mContext.getString(R.string.correct_answer_hidden));
            tv.setPadding(Globals.dpToPx(10), Globals.dpToPx(10), Globals.dpToPx(10), Globals.dpToPx(10));

            LinearLayout.LayoutParams ll = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.weight = 1;

            this.addView(tv, ll);

            return;
        }

        // If the question has no answer text, nothing is added after the flags are recorded, and
        // the view stays empty.
        if (!TextUtil.isEmpty(question().getAnswer())) {
            LinearLayout vl = new LinearLayout(getContext());

            vl.setOrientation(LinearLayout.VERTICAL);
            vl.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // Tinted box inset 10 dp at the sides and 5 dp on top, with 5 dp padding, holding the
            // label and then the answer text.
            vl.setBackgroundColor(tintBackgroundColor());

            LinearLayout.LayoutParams vlLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            vlLP.topMargin = Globals.dpToPx(5);
            vlLP.leftMargin = Globals.dpToPx(10);
            vlLP.rightMargin = Globals.dpToPx(10);

            addView(vl, vlLP);

            vl.setPadding(Globals.dpToPx(5), Globals.dpToPx(5), Globals.dpToPx(5), Globals.dpToPx(5));

            TextView tv = new TextView(getContext());
            tv.setTextSize((float) (17 * mFontSizeRatio));
            tv.setTextColor(textColorDark());
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            tv.setText(mContext.getString(R.string.reference_answer));

            LinearLayout.LayoutParams tvLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            vl.addView(tv, tvLP);

            tv = new TextView(getContext());
            tv.setTextSize((float) (17 * mFontSizeRatio));

            tv.setTextColor(Globals.getColor(R.color.mt_text_dark));
            tv.setGravity(Gravity.LEFT);

            tv.setText(mQuestion.getAnswer());

            tvLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            vl.addView(tv, tvLP);
        }
    }

    @Override
    public void layoutViews() {
        super.layoutViews();

    }


    /**
     * Empty body; nothing needs to be refreshed after the build.
     */
    public void reloadData() {
    }
}
