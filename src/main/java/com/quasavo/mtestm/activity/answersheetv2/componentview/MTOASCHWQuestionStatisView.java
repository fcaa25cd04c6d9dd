/*
 * Builds a read-only panel of homework statistics for one question item of an answer sheet. The
 * constructor stores the homework id and then calls createSubViews, which uses that id and the
 * question number to fetch an array of stat entries from Globals.examManager(). For each entry,
 * createSubViews adds one numbered row to each of three containers: a correct/wrong bar with a
 * rate, a list of score lines, and a list of answer lines. It then adds a title and the matching
 * container for each section, in that order. mHasStatistic records whether any entries came back,
 * and a "detail" label opens HWQuestionMemberScoreActivity for the homework and question.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.HWQuestionMemberScoreActivity;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOExamUtil;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOHomeworkQuestionStat;
import com.quasavo.mtestm.common.MTOHomeworkQuestionStatDetail;
import com.quasavo.mtestm.common.MTOHomeworkQuestionStatScoreDetail;
import com.quasavo.mtestm.common.MTOQuestion;

public class MTOASCHWQuestionStatisView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {
    /**
     * Must be set before createSubViews runs, because the statistics query is keyed by this id.
     */
    String mHomeworkId;
    /**
     * True only when the last createSubViews found at least one stat entry; read through
     * getHasStatisticView.
     */
    boolean mHasStatistic = false;
    /**
     * Containers for the three sections. Each is rebuilt on every createSubViews call and filled
     * with rows before being added under its title.
     */
    LinearLayout mAnswerLayout;
    LinearLayout mScoreLayout;
    LinearLayout mErrorLayout;
    public MTOASCHWQuestionStatisView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath itemPath, T asComponentViewInterface) {
        super(context, asManager, itemPath, asComponentViewInterface);
        if (isAvailable()) {
            // Assigned before createSubViews because that method reads it to fetch the stats.
            mHomeworkId = this.asManager.groupMemberHomeworkASInterface().homeworkId();
            this.createSubViews();

        }
    }

    @Override
    public boolean isAvailable() {
        // Only question-type items get a statistics panel; a missing item counts as unavailable.
        MTOBaseASItem item = item();
        if (item == null) return false;
        return (item.type() == MTOAnswerSheetManager.MTBaseASItemType_Question);
    }

    @Override
    public void createSubViews() {
        // Clearing first lets createSubViews be called again without duplicating views. An
        // unavailable item then ends up with no children.
        this.removeAllViews();
        if (!isAvailable()) return;
        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setPadding(Globals.dpToPx(10), 0, Globals.dpToPx(10), 0);

        // The entries are fetched for this homework and this question's number; the array length
        // alone decides whether any section is built.
        MTOHomeworkQuestionStat[] questionStats = Globals.examManager().getMTGroupHomeworkQuestionStatistics(mHomeworkId, this.question().no());
        // With an empty array, no title or container is added, so the view keeps only its padding
        // and mHasStatistic stays false.
        if (questionStats.length > 0) {
            mHasStatistic = true;

            mAnswerLayout = new LinearLayout(mContext);
            mAnswerLayout.setOrientation(LinearLayout.VERTICAL);
            LayoutParams answerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            mAnswerLayout.setLayoutParams(answerLayoutParams);

            mScoreLayout = new LinearLayout(mContext);
            mScoreLayout.setOrientation(LinearLayout.VERTICAL);
            LayoutParams scoreLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            mScoreLayout.setLayoutParams(scoreLayoutParams);

            mErrorLayout = new LinearLayout(mContext);
            mErrorLayout.setOrientation(LinearLayout.VERTICAL);
            LayoutParams errorLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            mErrorLayout.setLayoutParams(errorLayoutParams);

            // Each entry gets order n+1, starting at 1. The same order number labels its row in
            // all three sections, so rows for one entry can be matched across sections.
            for (int n=0; n<questionStats.length; n++) {
                MTOHomeworkQuestionStat stat = questionStats[n];
                answerStatistic(stat, n+1);
                scoreStatistic(stat, n+1);
                errorStatistic(stat, n+1);
            }

            // Titles and containers are added only after the loop, so each container already holds
            // its rows when it is attached.
            TextView answerTitleLabel = new TextView(mContext);
            answerTitleLabel.setTextSize((float) (19.0 * mFontSizeRatio));
            answerTitleLabel.setTextColor(textColorLight());
            answerTitleLabel.setGravity(Gravity.CENTER_VERTICAL);
            answerTitleLabel.setText(MTestMApplication.sContext.getString(R.string.homework_statistics));
            LayoutParams answerTitleLabelLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(30));
            answerTitleLabel.setLayoutParams(answerTitleLabelLayoutParams);
            this.addView(answerTitleLabel);

            this.addView(mAnswerLayout);

            LinearLayout scoreTitleLayout = new LinearLayout(mContext);
            scoreTitleLayout.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams scoreTitleLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            scoreTitleLayout.setLayoutParams(scoreTitleLayoutParams);
            this.addView(scoreTitleLayout);

            TextView scoreTitleLabel = new TextView(mContext);
            scoreTitleLabel.setTextSize((float) (19.0 * mFontSizeRatio));
            scoreTitleLabel.setTextColor(textColorLight());
            scoreTitleLabel.setGravity(Gravity.CENTER_VERTICAL);
            scoreTitleLabel.setText(MTestMApplication.sContext.getString(R.string.homework_score_statistics));
            // The title gets a fixed 200dp. The detail label's MATCH_PARENT then takes the
            // remaining row width, and its end alignment pushes the text to the right edge.
            LayoutParams scoreTitleLabelLayoutParams = new LayoutParams(Globals.dpToPx(200), Globals.dpToPx(30));
            scoreTitleLabel.setLayoutParams(scoreTitleLabelLayoutParams);
            scoreTitleLayout.addView(scoreTitleLabel);

            TextView scoreDetailButton = new TextView(mContext);
            scoreDetailButton.setTextSize((float) (19.0 * mFontSizeRatio));
            scoreDetailButton.setTextColor(textColorBlue());
            scoreDetailButton.setGravity(Gravity.CENTER_VERTICAL);
            scoreDetailButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            scoreDetailButton.setText(MTestMApplication.sContext.getString(R.string.detail));
            ViewGroup.LayoutParams scoreDetailButtonLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Globals.dpToPx(30));
            scoreDetailButton.setLayoutParams(scoreDetailButtonLayoutParams);
            scoreTitleLayout.addView(scoreDetailButton);

            scoreDetailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickScoreDetail();
                }
            });

            this.addView(mScoreLayout);

            TextView errorTitleLabel = new TextView(mContext);
            errorTitleLabel.setTextSize((float) (19.0 * mFontSizeRatio));
            errorTitleLabel.setTextColor(textColorLight());
            errorTitleLabel.setGravity(Gravity.CENTER_VERTICAL);
            errorTitleLabel.setText(MTestMApplication.sContext.getString(R.string.homework_wrongs_statistics));
            LayoutParams errorTitleLabelLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(30));
            errorTitleLabel.setLayoutParams(errorTitleLabelLayoutParams);
            this.addView(errorTitleLabel);

            this.addView(mErrorLayout);
        }
        else mHasStatistic = false;
        reloadData();
    }

    /**
     * Does nothing if the member homework is not loaded. Otherwise it passes the homework's
     * instance handle and this question's number as extras under the two ARG_ keys.
     */
    protected void onClickScoreDetail() {
        MTOGroupHomework homework = this.asManager.groupMemberHomeworkASInterface().homework();
        if (homework == null) return;
        int questionNo = this.question().no();
        Intent intent = new Intent();
        intent.setClass(this.getContext(), HWQuestionMemberScoreActivity.class);
        intent.putExtra("ARG_HOMEWORK_HANDLE", homework.getInstanceHandle());
        intent.putExtra("ARG_QUESTION_NO", questionNo);
        this.getContext().startActivity(intent);
    }

    /**
     * Reflects only the most recent createSubViews call; it is false until one finds stat entries.
     */
    public boolean getHasStatisticView() {
        return mHasStatistic;
    }

    @Override
    public boolean isStatusChanged() {
        // Always false, because this panel shows statistics and holds no answer state of its own.
        return false;
    }

    @Override
    public void layoutViews() {
        super.layoutViews();
    }

    public void reloadData() {

    }

    /**
     * Adds one 44dp-high row to mAnswerLayout: an order badge, a 100dp bar split into correct and
     * wrong parts by weight, and a label showing the rate that fills the rest of the row.
     */
    void answerStatistic(MTOHomeworkQuestionStat stat, int order) {
        LinearLayout mainLayout = new LinearLayout(mContext);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(44)));

        Button answerSerialBtn = new Button(mContext);
        answerSerialBtn.setBackgroundResource(android.R.color.transparent);
        answerSerialBtn.setPadding(0, 0, 0, 0);
        // This replaces the transparent background set two lines above, so the badge shows the
        // unselected-option image.
        answerSerialBtn.setBackgroundResource(R.mipmap.btn_test_option_unselect);
        answerSerialBtn.setTextColor(textColorBlue());

        answerSerialBtn.setGravity(Gravity.CENTER);
        answerSerialBtn.setText("" + order);
        LayoutParams answerSerialBtnLayoutParams = new LayoutParams(Globals.dpToPx(30), Globals.dpToPx(30));
        answerSerialBtnLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        mainLayout.addView(answerSerialBtn, answerSerialBtnLayoutParams);

        LinearLayout barLayout = new LinearLayout(mContext);
        barLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams barLayoutParams = new LayoutParams(Globals.dpToPx(100), ViewGroup.LayoutParams.MATCH_PARENT);
        barLayoutParams.leftMargin = Globals.dpToPx(8);
        barLayout.setPadding(0, Globals.dpToPx(5), 0, Globals.dpToPx(5));
        barLayout.setLayoutParams(barLayoutParams);

        TextView labelCorrect = new TextView(mContext);
        labelCorrect.setTextSize((float) (19.0 * mFontSizeRatio));
        labelCorrect.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
        labelCorrect.setBackgroundColor(getResources().getColor(R.color.answer_correct__bg));
        labelCorrect.setGravity(Gravity.CENTER);
        labelCorrect.setText("" + stat.corrects());

        TextView labelWrong = new TextView(mContext);
        labelWrong.setTextSize((float) (19.0 * mFontSizeRatio));
        labelWrong.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
        labelWrong.setBackgroundColor(getResources().getColor(R.color.answer_wrong__bg));
        labelWrong.setGravity(Gravity.CENTER);
        // The wrong part counts unanswered members as well as wrong ones.
        labelWrong.setText("" + (stat.wrongs() + stat.unanswers()));

        // Example: 3 correct, 1 wrong and 1 unanswered give answerCount 5 and correctRate 0.6. The
        // correct part then gets weight 0.6 and the wrong part 0.4, splitting the 100dp bar into
        // 60dp and 40dp. With no answers at all, correctRate is 0, so the wrong part fills the
        // whole bar.
        int answerCount = stat.corrects() + stat.wrongs() + stat.unanswers();
        float correctRate = answerCount == 0 ? 0f : stat.corrects() * 1.0f / answerCount;
        // A zero width lets the weights alone divide the bar's width.
        LayoutParams labelCorrectLayoutParams = new LayoutParams(Globals.dpToPx(0), ViewGroup.LayoutParams.MATCH_PARENT);
        labelCorrectLayoutParams.weight = correctRate;
        labelCorrect.setLayoutParams(labelCorrectLayoutParams);
        LayoutParams labelWrongLayoutParams = new LayoutParams(Globals.dpToPx(0), ViewGroup.LayoutParams.MATCH_PARENT);
        labelWrongLayoutParams.weight = 1 - correctRate;
        labelWrong.setLayoutParams(labelWrongLayoutParams);
        barLayout.addView(labelCorrect);
        barLayout.addView(labelWrong);

        mainLayout.addView(barLayout);

        TextView rateLabel = new TextView(mContext);
        rateLabel.setTextSize((float) (19.0 * mFontSizeRatio));
        rateLabel.setTextColor(textColorDark());
        // The text comes from stat.rate() as supplied with the entry, not from correctRate
        // computed above.
        rateLabel.setText(String.format(MTestMApplication.sContext.getString(R.string.homework_correct_rate), stat.rate()));
        rateLabel.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams rateLabelLayoutParams = new LayoutParams(Globals.dpToPx(0), ViewGroup.LayoutParams.MATCH_PARENT);
        rateLabelLayoutParams.leftMargin = Globals.dpToPx(8);
        // Weight 1 gives this label whatever width is left after the 30dp badge and the 100dp bar
        // with its margins.
        rateLabelLayoutParams.weight = 1;
        rateLabel.setLayoutParams(rateLabelLayoutParams);
        mainLayout.addView(rateLabel);

        mAnswerLayout.addView(mainLayout);
    }

    /**
     * Adds one row to mErrorLayout: an order badge, and beside it one answer line per detail of
     * the entry, stacked vertically.
     */
    void errorStatistic(MTOHomeworkQuestionStat stat, int order) {
        LinearLayout mainLayout = new LinearLayout(mContext);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Button answerSerialBtn = new Button(mContext);
        answerSerialBtn.setBackgroundResource(android.R.color.transparent);
        answerSerialBtn.setPadding(0, 0, 0, 0);
        answerSerialBtn.setBackgroundResource(R.mipmap.btn_test_option_unselect);
        answerSerialBtn.setTextColor(textColorBlue());

        answerSerialBtn.setGravity(Gravity.CENTER);
        answerSerialBtn.setText("" + order);
        LayoutParams answerSerialBtnLayoutParams = new LayoutParams(Globals.dpToPx(30), Globals.dpToPx(30));
        // A 7dp top margin centres the 30dp badge against the first 44dp line, since (44 - 30) / 2
        // = 7.
        answerSerialBtnLayoutParams.topMargin = Globals.dpToPx(7);
        mainLayout.addView(answerSerialBtn, answerSerialBtnLayoutParams);

        LinearLayout contentLayout = new LinearLayout(mContext);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams contentLayoutLayoutParams = new LayoutParams(Globals.dpToPx(0), LayoutParams.WRAP_CONTENT);
        contentLayoutLayoutParams.weight = 1;
        contentLayoutLayoutParams.leftMargin = Globals.dpToPx(8);
        contentLayout.setLayoutParams(contentLayoutLayoutParams);
        mainLayout.addView(contentLayout);

        // With no details, a single placeholder line is shown so the row still has content beside
        // its badge.
        if (stat.details().length == 0) {
            LinearLayout errorLayout = errorStatisticView(null);
            contentLayout.addView(errorLayout);
        } else {
            for (int m=0; m<stat.details().length; m++) {
                MTOHomeworkQuestionStatDetail questionDetail = stat.details()[m];
                LinearLayout errorLayout = errorStatisticView(questionDetail);
                contentLayout.addView(errorLayout);
            }
        }
        mErrorLayout.addView(mainLayout);
    }

    /**
     * Builds one 44dp line showing an answer and its share. A null detail shows the no-answer
     * text. A null or empty answer shows the unanswered text. Otherwise the answer is converted by
     * mQuestion's type, and any other question type shows the raw answer string.
     */
    LinearLayout errorStatisticView(MTOHomeworkQuestionStatDetail stat) {
        LinearLayout mainLayout = new LinearLayout(mContext);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(44)));

        TextView label = new TextView(mContext);
        label.setTextSize((float) (19.0 * mFontSizeRatio));
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setTextColor(textColorDark());
        label.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mainLayout.addView(label);

        MTOExamUtil examUtil = new MTOExamUtil();
        if (stat == null) {
            label.setText(MTestMApplication.sContext.getString(R.string.no_answered));
        }
        else {
            String answerStr = stat.answer();
            if (answerStr == null || answerStr.length() == 0) {
                answerStr = MTestMApplication.sContext.getString(R.string.question_unanswered);

            } else {
                // Single-choice and multiple-choice types both go through stringOfChoiceAnswer;
                // only true/false and matching are converted differently.
                if (mQuestion.type() == MTOQuestion.MTQuestionType_SingleChoice || mQuestion.type() == MTOQuestion.MTQuestionType_FixedSingleChoice) {
                    answerStr = examUtil.stringOfChoiceAnswer(stat.answer());
                } else if (mQuestion.type() == MTOQuestion.MTQuestionType_FixedMultipleChoice
                        || mQuestion.type() == MTOQuestion.MTQuestionType_MultipleChoice
                        || mQuestion.type() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                        || mQuestion.type() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore) {
                    answerStr = examUtil.stringOfChoiceAnswer(stat.answer());
                } else if (mQuestion.type() == MTOQuestion.MTQuestionType_TrueFalse) {
                    // The match ignores case, so "t" or "T" shows the true text, and any other
                    // value, such as "F", shows the false text.
                    if (stat.answer().compareToIgnoreCase("T") == 0) {
                        answerStr = this.mContext.getString(R.string._true);
                    } else {
                        answerStr = this.mContext.getString(R.string._false);
                    }
                } else if (mQuestion.type() == MTOQuestion.MTQuestionType_Matching) {
                    // answer is an option number; on a parse failure the raw answer is shown
                    try {
                        int ansInt = Integer.parseInt(stat.answer());
                        answerStr = examUtil.stringOfOptionNo(ansInt);
                    } catch (NumberFormatException ex) {

                    }
                }
            }

            // The rate is printed rounded to no decimals and followed by a percent sign; for
            // example, answer "A" with rate 66.7 gives "A 67%".
            String rateStr = String.format("%s %.0f%%", answerStr, stat.rate());
            label.setText(rateStr);
        }

        return mainLayout;
    }

    /**
     * Mirrors errorStatistic, but lists the entry's score details and adds its row to
     * mScoreLayout.
     */
    void scoreStatistic(MTOHomeworkQuestionStat stat, int order) {
        LinearLayout mainLayout = new LinearLayout(mContext);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Button answerSerialBtn = new Button(mContext);
        answerSerialBtn.setBackgroundResource(android.R.color.transparent);
        answerSerialBtn.setPadding(0, 0, 0, 0);
        answerSerialBtn.setBackgroundResource(R.mipmap.btn_test_option_unselect);
        answerSerialBtn.setTextColor(textColorBlue());

        answerSerialBtn.setGravity(Gravity.CENTER);
        answerSerialBtn.setText("" + order);
        // The 30dp badge with a 7dp top margin lines up with the first 44dp score line, as in
        // errorStatistic.
        LayoutParams answerSerialBtnLayoutParams = new LayoutParams(Globals.dpToPx(30), Globals.dpToPx(30));
        answerSerialBtnLayoutParams.topMargin = Globals.dpToPx(7);
        mainLayout.addView(answerSerialBtn, answerSerialBtnLayoutParams);

        LinearLayout contentLayout = new LinearLayout(mContext);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams contentLayoutLayoutParams = new LayoutParams(Globals.dpToPx(0), LayoutParams.WRAP_CONTENT);
        contentLayoutLayoutParams.weight = 1;
        contentLayoutLayoutParams.leftMargin = Globals.dpToPx(8);
        contentLayout.setLayoutParams(contentLayoutLayoutParams);
        mainLayout.addView(contentLayout);

        // With no score details, one placeholder line keeps the row non-empty.
        if (stat.scoreDetails().length == 0) {
            LinearLayout scoreStatisticLayout = scoreStatisticView(null);
            contentLayout.addView(scoreStatisticLayout);
        } else {
            for (int m=0; m<stat.scoreDetails().length; m++) {
                MTOHomeworkQuestionStatScoreDetail scoreDetail = stat.scoreDetails()[m];
                LinearLayout scoreStatisticLayout = scoreStatisticView(scoreDetail);
                contentLayout.addView(scoreStatisticLayout);
            }
        }

        mScoreLayout.addView(mainLayout);
    }

    /**
     * Builds one 44dp score line. A null detail shows the no-answer text; otherwise the score and
     * rate are inserted into the score_and_rate format string.
     */
    LinearLayout scoreStatisticView(MTOHomeworkQuestionStatScoreDetail scoreDetail) {
        LinearLayout mainLayout = new LinearLayout(mContext);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(44)));

        TextView label = new TextView(mContext);
        label.setTextSize((float) (19.0 * mFontSizeRatio));
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setTextColor(textColorDark());
        label.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mainLayout.addView(label);

        if (scoreDetail == null) {
            label.setText(MTestMApplication.sContext.getString(R.string.no_answered));
        }
        else {
            String rateStr = String.format(MTestMApplication.sContext.getString(R.string.score_and_rate), scoreDetail.score(), scoreDetail.rate());
            label.setText(rateStr);
        }

        return mainLayout;
    }
}
