/*
 * Builds the row of answer-help buttons shown while a question can still be answered: "give a
 * hint", "see answer", or both side by side. isAvailable decides whether the row can exist at all,
 * and createSubViews then decides each button from the sheet mode, the question's explanations, a
 * note on the item, the question type and the hint option. A hint click flags the item, reloads it
 * through the manager and asks the interface to recreate this view. A see-answer click marks the
 * answer seen between the interface's will-finish and did-finish callbacks.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.view.SeeAnswerButton;

//Show if users can answer the question.
public class MTOASCAnswerButtonsView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {

    /**
     * Set only when both buttons are drawn; the single-button branches use local variables
     * instead.
     */
    private SeeAnswerButton giveHintButton;
    private SeeAnswerButton seeAnswerButton;

    /**
     * Snapshots of canAnswer() and the item's hint flag, taken in createSubViews once availability
     * is confirmed; until then both stay false.
     */
    protected boolean stCanAnswer;
    protected boolean stIsGivenHint;

    public MTOASCAnswerButtonsView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath asIndexPath, T asComponentViewInterface) {
        super(context, asManager, asIndexPath, asComponentViewInterface);

        if (isAvailable())
        {
            createSubViews();
        }
    }

    @Override
    public boolean isAvailable()
    {
        MTOBaseASItem asItem = item();
        if (asItem == null)
        {
            return false;
        }

        if (question() == null)
        {
            return false;
        }

        if (asItem.type() == MTOAnswerSheetManager.MTBaseASItemType_Question)
        {
            // View mode never shows the row, and neither does a question that can no longer be
            // answered.
            if (asManager.answer().isView())
            {
                return false;
            }
            else if (!canAnswer())
            {
                return false;
            }
            else
            {
                // Outside a test the row is always allowed; in a test it needs a non-null option
                // that allows hints.
                if (!asManager.answer().isTest())
                {
                    return true;
                }
                else if (asManager.answer().isTest() && asManager.option() != null && asManager.option().canGiveHint())
                {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isStatusChanged() {
        // A true result means the buttons built earlier no longer match, for example after a hint
        // is given and isGivenHint flips to true.
        return this.stCanAnswer != this.canAnswer() ||
                this.stIsGivenHint != this.item().isGivenHint();
    }

    @Override
    public void createSubViews()
    {
        removeAllViews();

        if (!isAvailable())
        {
            return;
        }

        // Snapshots come after the availability check, so an unavailable build leaves the earlier
        // snapshot in place.
        this.stCanAnswer = canAnswer();
        this.stIsGivenHint = this.item().isGivenHint();

        boolean isDrawSeeAnswerButton = true;
        boolean isDrawGiveHintButton = true;
        // The see-answer button is offered only outside test mode.
        if (!asManager.answer().isTest())
        {
            isDrawSeeAnswerButton = true;
        }
        else
        {
            isDrawSeeAnswerButton = false;
        }

        MTOQuestion question = this.question();
        // A hint button needs either at least one explanation or a note on the item; the checks
        // after this can only turn it off.
        if ((question != null && question.explanationDescs().length > 0) ||
            this.item().noted())
        {
            isDrawGiveHintButton = true;
        }
        else
        {
            isDrawGiveHintButton = false;
        }

        // True/false questions, items that already had a hint, and options that forbid hints all
        // remove the hint button.
        if (question != null && question.type() == MTOQuestion.MTQuestionType_TrueFalse)
        {
            isDrawGiveHintButton = false;
        }

        if (this.item().isGivenHint())
        {
            isDrawGiveHintButton = false;
        }

        if (!asManager.option().canGiveHint())
        {
            isDrawGiveHintButton = false;
        }

        // Neither button qualifies, so the row stays empty with no padding or layout set.
        if (!isDrawSeeAnswerButton && !isDrawGiveHintButton)
        {
            return;
        }

        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The 20dp side padding feeds into the startX calculation below.
        this.setPadding(Globals.dpToPx(20), Globals.dpToPx(10), Globals.dpToPx(20), Globals.dpToPx(10));

        if (isDrawGiveHintButton && isDrawSeeAnswerButton)
        {
            RelativeLayout answerLayout = new RelativeLayout(getContext());
            answerLayout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            this.addView(answerLayout);

            // Button positions are computed from the display width, not this view's measured
            // width.
            Point size = new Point();
            ((Activity) mContext).getWindowManager().getDefaultDisplay().getSize(size);

            int screenWidth = size.x;
            int middleX = screenWidth / 2;

            // startX centres a 140dp button in each half of the padded width. If dpToPx maps 20 to
            // 60 and 140 to 420 on a 1080px screen, middleX is 540 and startX is (540-60-420)/2 =
            // 30, so the hint button spans 30 to 450 inside the 960px padded area.
            int startX = (middleX - Globals.dpToPx(20) - Globals.dpToPx(140))/2;

            // On narrow screens the subtraction goes negative, so the button is pinned to the left
            // edge instead.
            if (startX < 0)
            {
                startX = 0;
            }

            RelativeLayout.LayoutParams giveHintLayout = new RelativeLayout.LayoutParams(Globals.dpToPx(140), Globals.dpToPx(calViewHeight(44)));
            giveHintLayout.leftMargin = startX;
            giveHintLayout.addRule(RelativeLayout.CENTER_VERTICAL, -1);

            giveHintButton = new SeeAnswerButton(mContext);
            giveHintButton.setText(mContext.getString(R.string.give_a_hint));
            giveHintButton.setTextSize((float) (this.mFontSizeRatio * 17.0));
            giveHintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickGiveHintButton();
                }
            });

            // Returning false leaves the touch unconsumed so the click listener still runs.
            giveHintButton.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return false;
                }
            });

            answerLayout.addView(giveHintButton, giveHintLayout);

            RelativeLayout.LayoutParams seeAnswerLayout = new RelativeLayout.LayoutParams(Globals.dpToPx(140), Globals.dpToPx(calViewHeight(44)));
            // Same example: 540 + 30 - 60 = 510, so the see-answer button spans 510 to 930,
            // centred in the right half of the padded width.
            seeAnswerLayout.leftMargin = middleX + startX - Globals.dpToPx(20);
            seeAnswerLayout.addRule(RelativeLayout.CENTER_VERTICAL, -1);

            seeAnswerButton = new SeeAnswerButton(mContext);
            seeAnswerButton.setText(mContext.getString(R.string.see_answer));
            seeAnswerButton.setTextSize((float) (this.mFontSizeRatio * 17.0));
            seeAnswerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickSeeAnswerButton();
                }
            });

            seeAnswerButton.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return false;
                }
            });

            answerLayout.addView(seeAnswerButton, seeAnswerLayout);
        }
        else if (isDrawGiveHintButton)
        {
            RelativeLayout answerLayout = new RelativeLayout(getContext());
            answerLayout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            this.addView(answerLayout);

            RelativeLayout.LayoutParams giveHintLayout = new RelativeLayout.LayoutParams(Globals.dpToPx(140), Globals.dpToPx(calViewHeight(44)));
            // With only one button, it is centred in the row instead of using the half-width
            // maths.
            giveHintLayout.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

            SeeAnswerButton giveHintButton = new SeeAnswerButton(mContext);
            giveHintButton.setText(mContext.getString(R.string.give_a_hint));
            giveHintButton.setTextSize((float) (this.mFontSizeRatio * 17.0));
            giveHintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickGiveHintButton();
                }
            });

            giveHintButton.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return false;
                }
            });

            answerLayout.addView(giveHintButton, giveHintLayout);
        }
        else
        {
            RelativeLayout answerLayout = new RelativeLayout(getContext());
            answerLayout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            this.addView(answerLayout);

            RelativeLayout.LayoutParams seeAnswerLayout = new RelativeLayout.LayoutParams(Globals.dpToPx(140), Globals.dpToPx(calViewHeight(44)));
            seeAnswerLayout.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

            SeeAnswerButton seeAnswerButton = new SeeAnswerButton(mContext);
            seeAnswerButton.setText(mContext.getString(R.string.see_answer));
            seeAnswerButton.setTextSize((float) (this.mFontSizeRatio * 17.0));
            seeAnswerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickSeeAnswerButton();
                }
            });

            seeAnswerButton.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return false;
                }
            });

            answerLayout.addView(seeAnswerButton, seeAnswerLayout);
        }
    }

    protected void clickSeeAnswerButton()
    {
        //Go to see answer in view
        this.mASComponentViewInterface.asComponentViewWillFinishAnswer(this);
        // The seen mark is made between the will-finish and did-finish callbacks, so the interface
        // can act before and after the answer state changes.
        this.item().answer().seenAnswer();
        this.mASComponentViewInterface.asComponentViewDidFinishAnswer(this);
    }

    protected void clickGiveHintButton()
    {
        //Go to give a hint
        this.item().setIsGivenHint(true);
        // The flag is set before the reload and the recreate, so the rebuilt view reads
        // isGivenHint as true and drops the hint button.
        asManager.reloadItem(this.asIndexPath);

        this.mASComponentViewInterface.asComponentViewRecreate(this);
    }

    @Override
    public void layoutViews()
    {
        super.layoutViews();
    }

    /**
     * Does nothing; changes go through createSubViews or a recreate.
     */
    public void reloadData()
    {

    }
}
