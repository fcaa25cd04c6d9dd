/*
 * Shows the source block for a public question, with the exam title plus version on the left and
 * the question number on the right. The block is built only when the public-question interface,
 * the item and the question all exist, and only when the public question's title is not empty.
 * Tapping the title opens the source exam. If the exam's server id maps to a local exam, the local
 * detail opens; otherwise the server exam detail activity opens, with the server id as an extra.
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
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOPublicQuestion;
import com.quasavo.mtestm.common.MTOString;

public class MTOASCPQQuestionNoView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {

    /**
     * Both labels are created and filled once in createSubViews; reloadData leaves them untouched.
     */
    protected TextView questionNoLabel, examTitleLabel;

    public MTOASCPQQuestionNoView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath indexPath, T mtoasci) {
        super(context, asManager, indexPath, mtoasci);

        // Subviews are built only when every lookup that createSubViews needs succeeds.
        if (isAvailable()) {
            createSubViews();
        }
    }

    @Override
    public boolean isAvailable() {
        if (asManager.publicQuestionASInterface() == null)
            return false;

        if (item() == null)
            return false;

        if (question() == null)
            return false;

        return true;
    }

    @Override
    public void createSubViews() {

        removeAllViews();

        if (!isAvailable())
            return;

        // The public question is looked up by the item's key; its title, version, question number
        // and server id supply everything this block shows.
        final MTOPublicQuestion pq = asManager.publicQuestionASInterface().getPublicQuestion(item().key());
        // An empty title leaves the view empty, because removeAllViews has already run, which
        // hides the whole block.
        if (pq.title().length() == 0) {
            return;
        }

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout llMain = new LinearLayout(getContext());
        llMain.setOrientation(LinearLayout.VERTICAL);
        llMain.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        llMain.setBackgroundColor(tintBackgroundColor());
        // The tinted block sits 5dp below the previous component and is inset 10dp from each side.
        LayoutParams llParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llParams.topMargin = Globals.dpToPx(5);
        llParams.leftMargin = Globals.dpToPx(10);
        llParams.rightMargin = Globals.dpToPx(10);

        addView(llMain, llParams);
        llMain.setPadding(Globals.dpToPx(5), Globals.dpToPx(5), Globals.dpToPx(5), Globals.dpToPx(5));

        {
            TextView textLabel = new TextView(getContext());
            textLabel.setTextSize((float) (17.0 * mFontSizeRatio));
            textLabel.setTextColor(textColorLight());
            textLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            textLabel.setText(MTestMApplication.sContext.getString(R.string.question_source));
            LayoutParams textLabelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            llMain.addView(textLabel, textLabelParams);
        }

        {
            // A RelativeLayout lets the question number hug the right edge while the exam title
            // fills the space to its left.
            RelativeLayout layLayout = new RelativeLayout(getContext());
            layLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            llMain.addView(layLayout,  new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            questionNoLabel = new TextView(getContext());
            // A generated id is needed because the title's LEFT_OF rule below must refer to this
            // label.
            questionNoLabel.setId(generateViewId());
            questionNoLabel.setTextSize((float) (16.0 * mFontSizeRatio));
            questionNoLabel.setTextColor(textColorLight());
            questionNoLabel.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
            questionNoLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layLayout.addView(questionNoLabel, textParams);

            examTitleLabel = new TextView(getContext());
            examTitleLabel.setTextSize((float) (16.0 * mFontSizeRatio));
            examTitleLabel.setTextColor(textColorBlue());
            examTitleLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            examTitleLabel.setLines(1);
            // The title is kept to one line, and a long title is cut in the middle, so its start
            // and the trailing version both stay visible.
            examTitleLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            RelativeLayout.LayoutParams examTitleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            examTitleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // Anchoring the title left of the number stops a long title from running under the
            // number.
            examTitleParams.addRule(RelativeLayout.LEFT_OF, questionNoLabel.getId());
            layLayout.addView(examTitleLabel, examTitleParams);

            examTitleLabel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickOriginExam();
                }
            });
        }

        // For example, a title "Algebra" with version 3 shows as "Algebra V3".
        String examInfo = String.format("%s V%s", pq.title(), pq.version());
        examTitleLabel.setText(examInfo);

        // questionNo is zero-based, so 1 is added for display; for example, a questionNo of 0 is
        // shown as question 1.
        String questionNum = String.format(mContext.getString(R.string.question_no_n), pq.questionNo() + 1);
        questionNoLabel.setText(questionNum);

        reloadData();
    }

    public void onClickOriginExam() {
        final MTOPublicQuestion pq = asManager.publicQuestionASInterface().getPublicQuestion(item().key());
        // If the key no longer maps to a public question, the tap does nothing.
        if (pq == null)
            return;

        MTOAnswerQuestionFragment mainFragment = mASComponentViewInterface.getMainFragment();

        String serverId = pq.serverId();

        MTOString localId = new MTOString();
        // A return value of 1 means the server id matched a local exam and localId was filled in,
        // so the local copy opens instead of the server page.
        if (Globals.examManager().localFindServerId(serverId, localId) == 1) {
            mainFragment.getMActivity().gotoLocalExamDetail(localId.value);
            return;
        }

        // The fallback opens the server-side exam detail, passing the server id under
        // ARG_SERVER_ID.
        Intent intent = new Intent();
        intent.setClass(getContext(), ServerExamDetailActivity.class);
        intent.putExtra("ARG_SERVER_ID", serverId);
        getContext().startActivity(intent);
    }

    /**
     * Left empty because every label gets its text while createSubViews builds it.
     */
    public void reloadData() {
    }

    @Override
    public void layoutViews() {
        super.layoutViews();
    }

    @Override
    public boolean isStatusChanged() {
        return false;
    }
}
