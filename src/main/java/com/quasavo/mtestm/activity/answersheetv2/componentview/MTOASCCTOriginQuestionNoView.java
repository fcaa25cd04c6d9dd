/*
 * Shows, for a question in a custom test, the exam and question number it was copied from. The
 * exam title can be tapped to open that exam's details. The constructor looks up the origin once,
 * only when the correct answer can be shown, and stores it in fields that isAvailable and
 * createSubViews read. The view builds only for question items with a found origin. A tap opens
 * the local copy when the server id maps to a local exam or only a local id exists; otherwise it
 * opens the server detail screen.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.ServerExamDetailActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOAnswerQuestionFragment;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOString;

public class MTOASCCTOriginQuestionNoView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {

    /**
     * Filled only by the constructor lookup; a null mOriginExamId keeps isAvailable false for the
     * life of this instance.
     */
    private String mOriginExamId = null;
    private String mOriginServerId = null;
    private String mOriginExamTitle;
    private String mOriginExamVersion;
    private int mOriginQuestionNo;

    protected TextView examTitleLabel;
    protected TextView questionNoLabel;

    /**
     * Snapshot of canShowCorrectAnswer() from the last successful build; isStatusChanged compares
     * against it.
     */
    protected boolean stCanShowCorrectAnswer;

    public MTOASCCTOriginQuestionNoView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath asIndexPath, T asComponentViewInterface) {
        super(context, asManager, asIndexPath, asComponentViewInterface);

        // The lookup must run before isAvailable, which needs mOriginExamId. If the answer cannot
        // be shown at construction, the origin is never fetched for this instance.
        if (this.canShowCorrectAnswer())
        {
            MTOString originExamId = new MTOString();
            MTOString originExamTitle = new MTOString();
            MTOString originExamVersion = new MTOString();
            MTOString originServerId = new MTOString();
            MTOInteger isFromCustomTest = new MTOInteger();
            MTOInteger originQuestionNo = new MTOInteger();

            // A return of 1 means the origin was found and the out holders are copied into the
            // fields; any other result leaves them unset.
            if (Globals.examManager().localGetCustomTestOriginQuestionDetail(this.question().examId(), this.question().no(),
                    originExamId, originExamTitle, originExamVersion, isFromCustomTest, originServerId, originQuestionNo) == 1)
            {
                mOriginExamId = originExamId.value;
                mOriginServerId = originServerId.value;
                mOriginExamTitle = originExamTitle.value;
                mOriginExamVersion = originExamVersion.value;
                mOriginQuestionNo = originQuestionNo.value;
            }
        }

        if (isAvailable())
        {
            createSubViews();
        }
    }

    @Override
    public boolean isAvailable() {
        MTOBaseASItem asItem = item();
        if (asItem == null)
        {
            return false;
        }

        if (question() == null)
        {
            return false;
        }

        // Needs a question item, a showable correct answer and a found origin; missing any one
        // gives false.
        if (asItem.type() == MTOAnswerSheetManager.MTBaseASItemType_Question && this.canShowCorrectAnswer() && mOriginExamId != null)
        {
            return true;
        }

        return false;
    }

    @Override
    public boolean isStatusChanged() {
        // Only the show-correct-answer state is tracked; the origin data is never reloaded.
        return this.stCanShowCorrectAnswer != this.canShowCorrectAnswer();
    }

    @Override
    public void createSubViews()
    {
        removeAllViews();

        if (!isAvailable())
        {
            return;
        }

        this.stCanShowCorrectAnswer = this.canShowCorrectAnswer();

        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout bgLayout = new LinearLayout(getContext());
        bgLayout.setOrientation(LinearLayout.VERTICAL);
        bgLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        bgLayout.setBackgroundColor(this.tintBackgroundColor());

        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parentParams.topMargin = Globals.dpToPx(5);
        parentParams.leftMargin = Globals.dpToPx(10);
        parentParams.rightMargin = Globals.dpToPx(10);
        this.addView(bgLayout, parentParams);

        bgLayout.setPadding(Globals.dpToPx(5), Globals.dpToPx(5), Globals.dpToPx(5), Globals.dpToPx(5));

        TextView sourceLabel = new TextView(getContext());
        sourceLabel.setTextSize((float) (this.mFontSizeRatio * 17.0));
        sourceLabel.setTextColor(this.textColorLight());
        sourceLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        String sourceTitle = MTestMApplication.sContext.getString(R.string.question_source);
        sourceLabel.setText(sourceTitle);

        LinearLayout.LayoutParams sourceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bgLayout.addView(sourceLabel, sourceParams);

        RelativeLayout titleLayout = new RelativeLayout(getContext());
        titleLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bgLayout.addView(titleLayout, titleLayoutParams);

        questionNoLabel = new TextView(getContext());
        // A generated id lets the title's LEFT_OF rule refer to this label.
        questionNoLabel.setId(View.generateViewId());
        questionNoLabel.setTextSize((float) (this.mFontSizeRatio * 16.0));
        questionNoLabel.setTextColor(this.textColorLight());

        questionNoLabel.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        questionNoLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        titleLayout.addView(questionNoLabel, labelParams);

        examTitleLabel = new TextView(getContext());
        examTitleLabel.setTextSize((float) (this.mFontSizeRatio * 16.0));
        examTitleLabel.setTextColor(this.textColorBlue());
        examTitleLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // One line with middle ellipsis keeps long titles from pushing into the number label on
        // the right.
        examTitleLabel.setLines(1);
        examTitleLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.rightMargin = Globals.dpToPx(5);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Anchored between the left edge and the number label, the title takes whatever width the
        // number leaves.
        titleParams.addRule(RelativeLayout.LEFT_OF, questionNoLabel.getId());
        titleLayout.addView(examTitleLabel, titleParams);

        examTitleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOriginExam();
            }
        });

        String examSource;
        // A non-empty version is appended with a V prefix, so title "Math" with version "2" shows
        // "Math V2"; an empty version shows the title alone.
        if (mOriginExamVersion.length() > 0)
        {
            examSource = String.format("%s V%s", mOriginExamTitle, mOriginExamVersion);
        }
        else
        {
            examSource = mOriginExamTitle;
        }
        examTitleLabel.setText(examSource);

        // The stored number is shown plus one, so 0 is displayed as question 1.
        String noStr = String.format(this.mContext.getString(R.string.question_no_n), (this.mOriginQuestionNo + 1));
        questionNoLabel.setText(noStr);
    }

    /**
     * Chooses a destination. A server id is preferred and resolved to a local exam when possible,
     * otherwise the server detail screen opens. Without a server id, a local exam id is used if
     * the exam still exists locally.
     */
    public void onClickOriginExam() {
        MTOAnswerQuestionFragment answerQuestionFragment = this.mASComponentViewInterface.getMainFragment();
        String examId = mOriginServerId;
        if (examId != null && examId.length() != 0)
        {
            MTOString retId = new MTOString();
            // A return of 1 means a local exam matches this server id, so its local detail opens
            // instead of the server screen.
            if (Globals.examManager().localFindServerId(examId, retId) == 1)
            {
                answerQuestionFragment.getMActivity().gotoLocalExamDetail(retId.value);
                return;
            }

            // No local match, so the server detail screen gets the server id.
            Intent intent = new Intent();
            intent.setClass(getContext(), ServerExamDetailActivity.class);
            intent.putExtra("ARG_SERVER_ID", examId);
            getContext().startActivity(intent);
        }
        else if (mOriginExamId != null && mOriginExamId.length() > 0)
        {
            examId = mOriginExamId;
            // A local id whose exam is no longer found shows an alert instead of navigating.
            if (Globals.examManager().localGetExam(examId) == null)
            {
                answerQuestionFragment.getMActivity().alertMessage(mContext.getString(R.string.not_found_exam));
                return;
            }

            answerQuestionFragment.getMActivity().gotoLocalExamDetail(examId);
        }
    }


    @Override
    public void layoutViews()
    {
        super.layoutViews();
    }

    /**
     * Does nothing; content is built only in createSubViews.
     */
    public void reloadData()
    {

    }


}
