/*
 * Builds a strip under an answered question that either confirms the question is already in UDB (a
 * check icon and a label) or offers an Add button. The Add button gathers an exam id and question
 * number, or an item index, and launches UDBAddQuestionActivity for a result through the main
 * answer fragment. The view only builds for question items that can no longer be answered and
 * whose correct answer is not hidden. stCanAnswer keeps the canAnswer() value seen at the last
 * build, and isStatusChanged compares it with the current value so the owner can tell when this
 * strip is out of date.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOAnswerQuestionFragment;
import com.quasavo.mtestm.activity.udb.UDBAddQuestionActivity;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOExamQuestionNo;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOString;

//Shows whether the question is added to UDB, with a button to add it.
//Only shown once the question can no longer be answered and the correct answer is not hidden.
public class MTOASCAddToUDBView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {

    /**
     * Snapshot of canAnswer() from the constructor or the last createSubViews call;
     * isStatusChanged compares against it.
     */
    protected boolean stCanAnswer;

    public MTOASCAddToUDBView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath asIndexPath, T asComponentViewInterface) {
        super(context, asManager, asIndexPath, asComponentViewInterface);

        // Taken before the availability check so isStatusChanged has a baseline even when no
        // subviews are built here.
        stCanAnswer = canAnswer();
        if (isAvailable())
        {
            createSubViews();
        }
    }

    @Override
    public boolean isAvailable()
    {
        // True only when the item and its question both exist, the item is a question, canAnswer()
        // is false and isCorrectAnswerHidden() is false; every other case returns false.
        MTOBaseASItem asItem = item();
        if (asItem == null)
        {
            return false;
        }

        if (question() == null)
        {
            return false;
        }

        // Items of any other type never show this strip.
        if (asItem.type() == MTOAnswerSheetManager.MTBaseASItemType_Question)
        {
            if (canAnswer())
            {
                return false;
            }
            else if (isCorrectAnswerHidden())
            {
                return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean isStatusChanged() {
        // A change either way makes this true, for example a question that could be answered at
        // build time and now cannot.
        return stCanAnswer != canAnswer();
    }

    @Override
    public void createSubViews()
    {
        // createSubViews may run again on the same instance, so old children are cleared first to
        // avoid stacking a second strip.
        removeAllViews();

        // The snapshot is refreshed before the availability check, so even a rebuild that ends
        // empty records the current state.
        stCanAnswer = canAnswer();

        if (!isAvailable())
        {
            return;
        }

        setOrientation(LinearLayout.HORIZONTAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout bgLayout = new RelativeLayout(getContext());
        bgLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        bgLayout.setBackgroundColor(tintBackgroundColor());

        // The tinted box is inset 10dp left and right and 5dp from the top inside this full-width
        // row.
        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parentParams.topMargin = Globals.dpToPx(5);
        parentParams.leftMargin = Globals.dpToPx(10);
        parentParams.rightMargin = Globals.dpToPx(10);
        this.addView(bgLayout, parentParams);

        bgLayout.setPadding(Globals.dpToPx(5), Globals.dpToPx(10), Globals.dpToPx(5), Globals.dpToPx(10));

        // The manager decides which of the two layouts is drawn; the choice is fixed until the
        // next createSubViews call.
        if (asManager.isQuestionAddedToUDB(asIndexPath))
        {
            ImageView selectImageView = new ImageView(getContext());
            selectImageView.setImageResource(R.mipmap.icn_simple_select_right);
            RelativeLayout.LayoutParams rightImageParams = new RelativeLayout.LayoutParams(Globals.dpToPx(22), Globals.dpToPx(22));
            selectImageView.setPadding(Globals.dpToPx(4), Globals.dpToPx(4), Globals.dpToPx(4), Globals.dpToPx(4));

            // -1 is RelativeLayout.TRUE, so this is a plain vertical-centre rule.
            rightImageParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            bgLayout.addView(selectImageView, rightImageParams);

            TextView addedLabel = new TextView(getContext());
            addedLabel.setTextSize((float) (this.mFontSizeRatio * 15.0));
            addedLabel.setTextColor(this.textColorLight());
            addedLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            addedLabel.setText(MTestMApplication.sContext.getString(R.string.added_question_to_udb));

            RelativeLayout.LayoutParams addedParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The 30dp left margin clears the 22dp icon at the left edge so the text starts just
            // after it.
            addedParams.leftMargin = Globals.dpToPx(30);
            addedParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            bgLayout.addView(addedLabel, addedParams);
        }
        else
        {
            TextView label = new TextView(getContext());
            label.setTextSize((float) (this.mFontSizeRatio * 15.0));
            label.setTextColor(this.textColorLight());
            label.setText(MTestMApplication.sContext.getString(R.string.not_added_question_to_udb));
            label.setEllipsize(TextUtils.TruncateAt.MIDDLE);

            RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The 85dp right margin keeps the label from running under the Add button, which is
            // right-aligned in the same box.
            labelParams.rightMargin = Globals.dpToPx(85);
            labelParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            bgLayout.addView(label, labelParams);

            Button addButton = new Button(getContext());
            addButton.setText(this.mContext.getString(R.string.add));
            addButton.setTextColor(this.textColorBlue());
            addButton.setTextSize((float) (this.mFontSizeRatio * 15.0));
            addButton.setBackgroundResource(((BaseActivity) this.mContext).getAttrResourceId(R.attr.selector_btn_blue_line));
            addButton.setPadding(Globals.dpToPx(5), Globals.dpToPx(5), Globals.dpToPx(5), Globals.dpToPx(5));

            // Fixed 34dp height with wrap-content width; ALIGN_PARENT_RIGHT pins the button to the
            // box's right edge.
            RelativeLayout.LayoutParams addButtonLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Globals.dpToPx(34));
            addButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            addButtonLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            addButtonLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bgLayout.addView(addButton, addButtonLayout);

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickAddToUDB();
                }
            });

            // Returning false leaves the touch unconsumed, so the click listener above still
            // fires.
            addButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return false;
                }
            });
        }
    }

    /**
     * Picks what to send to UDBAddQuestionActivity. A public-question sheet sends mode 2 with the
     * item index. Otherwise it sends mode 0 with an exam id and question number, taken from the
     * sheet's answer and question and possibly remapped for custom tests or multi-exam sheets.
     */
    protected void onClickAddToUDB() {
        MTOAnswerQuestionFragment answerQuestionFragment = this.mASComponentViewInterface.getMainFragment();

        String examId = null;
        int questionNo = -1;
        // When a public-question interface exists, the index path is used instead of exam id and
        // number, and the method returns before the common launch below.
        if (asManager.publicQuestionASInterface() != null)
        {
            //Go to add question to UDB
            //Go to UDBAddQuestionActivity
            Intent intent = new Intent();
            intent.setClass(getContext(), UDBAddQuestionActivity.class);

            intent.putExtra("ARG_UDB_ADD_MODE", 2);
            intent.putExtra("ARG_PQINDEX", item().index());
            answerQuestionFragment.startActivityForResult(intent, 12);
            return;
        }
        else
        {
            examId = asManager.answer().examId();
            questionNo = question().no();

            // A custom test's question is remapped to the exam and number it was copied from, if
            // the manager finds one.
            if (asManager.singleExamASInterface() != null && asManager.singleExamASInterface().exam().isCustomTest())
            {
                MTOString originExamId = new MTOString();
                MTOInteger originQuestionNo = new MTOInteger();

                // The out holders are used only when the lookup returns 1; otherwise the custom
                // test's own exam id and number are sent.
                if (Globals.examManager().localGetCustomTestOriginQuestionNo(examId, questionNo, originExamId, originQuestionNo) == 1)
                {
                    examId = originExamId.value;
                    questionNo = originQuestionNo.value;
                }
            }
            else if (asManager.multiExamASInterface() != null)
            {
                // In a multi-exam sheet the item key gives the real exam and number; a null result
                // ends the click without launching anything.
                MTOExamQuestionNo examQuestionNo = asManager.multiExamASInterface().getQuestionNoFromKey(item().key());
                if (examQuestionNo == null)
                {
                    return;
                }

                examId = examQuestionNo.examId();
                questionNo = examQuestionNo.questionNo();
            }
        }

        //Go to add question to UDB
        //Go to UDBAddQuestionActivity
        Intent intent = new Intent();
        intent.setClass(getContext(), UDBAddQuestionActivity.class);

        // Mode 0 with examId and questionNo, using whichever values the branches above left in
        // place.
        intent.putExtra("ARG_UDB_ADD_MODE", 0);
        intent.putExtra("ARG_EXAM_ID", examId);
        intent.putExtra("ARG_QUESTION_NO", questionNo);
        answerQuestionFragment.startActivityForResult(intent, 12);
    }

    @Override
    public void layoutViews()
    {
        super.layoutViews();
    }

    /**
     * Does nothing; the strip's content changes only through createSubViews.
     */
    public void reloadData()
    {

    }


}
