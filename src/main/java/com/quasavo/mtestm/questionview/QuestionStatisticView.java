/*
 * Builds a read-only statistics panel for one homework question from the statistic records fetched
 * for the group homework and question number. For each record it shows a correct/not-correct bar
 * with a rate, a score breakdown and a breakdown of the submitted answers with their rates. The
 * constructor fetches the records once and creates three column layouts. It then loops over the
 * records so that answerStatistic, scoreStatistic and errorStatistic each append record i's row to
 * their own column, numbered i + 1. Only after the loop are a header and its column added for each
 * section. When the fetch returns no records nothing is added, and getHasStatisticView reports
 * false so the caller can decide whether to show the view.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOExamUtil;
import com.quasavo.mtestm.common.MTOHomeworkQuestionStat;
import com.quasavo.mtestm.common.MTOHomeworkQuestionStatDetail;
import com.quasavo.mtestm.common.MTOHomeworkQuestionStatScoreDetail;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.model.GroupHomework;

public class QuestionStatisticView<T extends IQuestionView> extends BaseQuestionView<T> {

    /**
     * The three columns that the per-record rows are appended to; they stay null when there are no
     * records, so the row builders must only run after the constructor has created them.
     */
    LinearLayout answerLayout;
    LinearLayout scoreLayout;
    LinearLayout errorLayout;
    Context mContext;

    /**
     * Set by the constructor to whether any statistic record was returned; false also means the
     * view has no children.
     */
    boolean mHasStatistic = false;
    public boolean getHasStatisticView() {
        return mHasStatistic;
    }

    public QuestionStatisticView(Context context, int qvNo, MTOQuestion question, GroupHomework gh,
                                 T qvInterface) {
        super(context, qvNo, question, qvInterface);
        mContext = context;
        super.setOrientation(LinearLayout.VERTICAL);
        super.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        super.setPadding(Globals.dpToPx(10), 0, Globals.dpToPx(10), 0);
        // An empty array leads to the else branch; each record here becomes one row in each of the
        // three sections.
        MTOHomeworkQuestionStat[] mto = Globals.examManager().getMTGroupHomeworkQuestionStatistics(gh.Id(), question.no());
        if (mto.length > 0) {
            mHasStatistic = true;
            answerLayout = new LinearLayout(mContext);
            answerLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            answerLayout.setLayoutParams(params1);

            scoreLayout = new LinearLayout(mContext);
            scoreLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            scoreLayout.setLayoutParams(params2);

            errorLayout = new LinearLayout(mContext);
            errorLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            errorLayout.setLayoutParams(params3);

            // One pass fills all three columns in record order, so row k of each section refers to
            // the same record and carries the same number k.
            for (int i = 0; i < mto.length; i++) {
                answerStatistic(mto[i], i + 1);
                scoreStatistic(mto[i], i + 1);
                errorStatistic(mto[i], i + 1);
            }

            // Headers are added after the columns were filled; the order of these addView calls
            // sets the on-screen order of the sections.
            TextView notice = new TextView(mContext);
            notice.setTextSize(19 * super.mTextSizeRatio);
            notice.setTextColor(textColorLight());
            notice.setGravity(Gravity.CENTER_VERTICAL);
            notice.setText(MTestMApplication.sContext.getString(R.string.homework_statistics));
            notice.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(30)));
            addView(notice);
            addView(answerLayout);

            TextView notice2 = new TextView(mContext);
            notice2.setTextSize(19 * super.mTextSizeRatio);
            notice2.setTextColor(textColorLight());
            notice2.setGravity(Gravity.CENTER_VERTICAL);
            notice2.setText(MTestMApplication.sContext.getString(R.string.homework_score_statistics));
            notice2.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(30)));
            addView(notice2);
            addView(scoreLayout);

            TextView notice3 = new TextView(mContext);
            notice3.setTextSize(19 * super.mTextSizeRatio);
            notice3.setTextColor(textColorLight());
            notice3.setGravity(Gravity.CENTER_VERTICAL);
            notice3.setText(MTestMApplication.sContext.getString(R.string.homework_wrongs_statistics));
            notice3.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(30)));
            addView(notice3);
            addView(errorLayout);

        } else {
            mHasStatistic = false;
        }
    }

    /**
     * Appends one 44 dp row to answerLayout: a number badge, a fixed 100 dp bar split between the
     * correct and not-correct counts, and a text that shows mto.rate() through the
     * homework_correct_rate format and takes the remaining width by weight 1.
     */
    void answerStatistic(MTOHomeworkQuestionStat mto, int no) {

        LinearLayout contentLayout = new LinearLayout(mContext);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(44)));

        // Badge showing the 1-based record number; no click handler is attached to it.
        Button no_button = new Button(mContext);
        no_button.setBackgroundResource(android.R.color.transparent);
        no_button.setPadding(0, 0, 0, 0);
        no_button.setBackgroundResource(R.mipmap.btn_test_option_unselect);
        no_button.setTextColor(textColorBlue());
        no_button.setGravity(Gravity.CENTER);
        no_button.setText("" + no);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(Globals.dpToPx(30), Globals.dpToPx(30));
        buttonParams.gravity = Gravity.CENTER_VERTICAL;
        contentLayout.addView(no_button, buttonParams);

        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Globals.dpToPx(100), LayoutParams.MATCH_PARENT);
        params.leftMargin = Globals.dpToPx(8);
        layout.setPadding(0, Globals.dpToPx(5), 0, Globals.dpToPx(5));
        layout.setLayoutParams(params);

        TextView correct = new TextView(mContext);
        correct.setTextSize(19 * super.mTextSizeRatio);
        correct.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white,R.color.white));
        correct.setBackgroundColor(getResources().getColor(R.color.answer_correct__bg));
        correct.setGravity(Gravity.CENTER);
        correct.setText("" + mto.corrects());
        TextView wrong = new TextView(mContext);
        wrong.setTextSize(19 * super.mTextSizeRatio);
        wrong.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white,R.color.white));
        wrong.setBackgroundColor(getResources().getColor(R.color.answer_wrong__bg));
        wrong.setGravity(Gravity.CENTER);
        // Unanswered attempts are counted with the wrong ones, so the second segment holds
        // everything that was not correct.
        wrong.setText("" + (mto.wrongs() + mto.unanswers()));

        // The count is cast to float before dividing so the share is fractional: 3 correct, 1
        // wrong and 1 unanswered give 3 / 5 = 0.6 rather than integer 0.
        float n = (float) mto.corrects();
        n = n / (mto.corrects() + mto.wrongs() + mto.unanswers());
        // Both segments have zero width and split the 100 dp bar by weight, so with n = 0.6 the
        // correct segment takes 60% and the other gets 1 - 0.6, which is 40%.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(Globals.dpToPx(0), LayoutParams.MATCH_PARENT);
        params1.weight = n;
        correct.setLayoutParams(params1);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(Globals.dpToPx(0), LayoutParams.MATCH_PARENT);
        params2.weight = 1-n;
        wrong.setLayoutParams(params2);

        layout.addView(correct);
        layout.addView(wrong);
        contentLayout.addView(layout);

        TextView rate = new TextView(mContext);
        rate.setTextSize(19 * super.mTextSizeRatio);
        rate.setTextColor(textColorDark());
        rate.setText(String.format(MTestMApplication.sContext.getString(R.string.homework_correct_rate), mto.rate()));
        rate.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(Globals.dpToPx(0), LayoutParams.MATCH_PARENT);
        params3.leftMargin=Globals.dpToPx(8);
        params3.weight=1;
        rate.setLayoutParams(params3);
        contentLayout.addView(rate);

        answerLayout.addView(contentLayout);

    }

    /**
     * Appends one row to errorLayout: a number badge beside a vertical column holding one 44 dp
     * line per answer detail of the record, each built by errorStatisticView.
     */
    void errorStatistic(MTOHomeworkQuestionStat mto, int no) {
        LinearLayout contentLayout = new LinearLayout(mContext);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(params);

        Button no_button = new Button(mContext);
        no_button.setBackgroundResource(android.R.color.transparent);
        no_button.setPadding(0, 0, 0, 0);
        no_button.setBackgroundResource(R.mipmap.btn_test_option_unselect);
        no_button.setTextColor(textColorBlue());
        no_button.setGravity(Gravity.CENTER);
        no_button.setText("" + no);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(Globals.dpToPx(30), Globals.dpToPx(30));
        // A top margin rather than vertical centring keeps the badge level with the first line
        // when the column holds several lines.
        buttonParams.topMargin = Globals.dpToPx(7);
        contentLayout.addView(no_button, buttonParams);

        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(Globals.dpToPx(0), LayoutParams.WRAP_CONTENT);
        params1.weight=1;
        params1.leftMargin=Globals.dpToPx(8);
        layout.setLayoutParams(params1);

        // With no details a single placeholder line is still added by passing null, so every
        // record keeps a row in this section.
        if(mto.details().length==0) {
            LinearLayout ll=errorStatisticView(null);
            layout.addView(ll);
        } else {
            for (int j = 0; j < mto.details().length; j++) {
                LinearLayout ll = errorStatisticView(mto.details()[j]);
                layout.addView(ll);
            }
        }

        contentLayout.addView(layout);

        errorLayout.addView(contentLayout);

    }

    /**
     * Builds one 44 dp line of text for an answer detail. Null gives the no_answered text, and a
     * null or empty answer gives question_unanswered. Otherwise the answer is turned into display
     * text according to mQuestion's type and followed by its rate.
     */
    LinearLayout errorStatisticView(MTOHomeworkQuestionStatDetail detail) {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(44)));

        TextView tv=new TextView(mContext);
        tv.setTextSize(19 * super.mTextSizeRatio);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setTextColor(textColorDark());
        tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layout.addView(tv);
        if(detail==null) {
            String text = MTestMApplication.sContext.getString(R.string.no_answered);
            tv.setText(text);
            return layout;
        }

        String ans = detail.answer();
        String ansString = "";
        if(ans==null || ans.length()==0) {
            ansString = MTestMApplication.sContext.getString(R.string.question_unanswered);
        } else {
            // single choice types
            if (super.mQuestion.type() == MTOQuestion.MTQuestionType_SingleChoice
                    || super.mQuestion.type() == MTOQuestion.MTQuestionType_FixedSingleChoice) {
                // Single and multiple choice answers go through the same MTOExamUtil conversion;
                // only the grouping of the type checks differs.
                MTOExamUtil exam = new MTOExamUtil();
                ansString = exam.stringOfChoiceAnswer(detail.answer());
            // multiple choice and select-choice types
            } else if (super.mQuestion.type() == MTOQuestion.MTQuestionType_FixedMultipleChoice
                    || super.mQuestion.type() == MTOQuestion.MTQuestionType_MultipleChoice
                    || super.mQuestion.type() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                    || super.mQuestion.type() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore) {
                MTOExamUtil exam = new MTOExamUtil();
                ansString = exam.stringOfChoiceAnswer(detail.answer());
            // true / false
            } else if (super.mQuestion.type() == MTOQuestion.MTQuestionType_TrueFalse) {
                // Any answer other than a case-insensitive "T" is shown as false: "t" shows as
                // true, while "F" or "X" show as false.
                if (detail.answer().compareToIgnoreCase("T") == 0)
                    ansString = mContext.getString(R.string._true);
                else
                    ansString = mContext.getString(R.string._false);
            // matching
            } else if (super.mQuestion.type() == MTOQuestion.MTQuestionType_Matching) {
                // A numeric matching answer is turned into option text by the question view
                // interface; if it does not parse as an integer the raw answer is shown instead.
                try {
                    int no = Integer.parseInt(detail.answer());
                    ansString = super.mQVInterface.stringOfOptionNo(no);
                } catch (NumberFormatException e) {
                    ansString = detail.answer();
                }
            } else {
                ansString = detail.answer();
            }

        }
        // The rate is printed with no decimals and %% yields a literal percent sign, so answer
        // text X with rate 66.7 becomes "X 67%".
        tv.setText(String.format("%s %.0f%%", ansString, detail.rate()));
        return layout;
    }

    /**
     * Appends one row to scoreLayout with the same badge-and-column layout as errorStatistic,
     * holding one line per score detail, or a single no_answered line when the record has none.
     */
    void scoreStatistic(MTOHomeworkQuestionStat mto, int no) {
        LinearLayout contentLayout = new LinearLayout(mContext);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(params);

        Button no_button = new Button(mContext);
        no_button.setBackgroundResource(android.R.color.transparent);
        no_button.setPadding(0, 0, 0, 0);
        no_button.setBackgroundResource(R.mipmap.btn_test_option_unselect);
        no_button.setTextColor(textColorBlue());
        no_button.setGravity(Gravity.CENTER);
        no_button.setText("" + no);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(Globals.dpToPx(30), Globals.dpToPx(30));
        buttonParams.topMargin = Globals.dpToPx(7);
        contentLayout.addView(no_button, buttonParams);

        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(Globals.dpToPx(0), LayoutParams.WRAP_CONTENT);
        params1.weight=1;
        params1.leftMargin=Globals.dpToPx(8);
        layout.setLayoutParams(params1);

        if(mto.scoreDetails().length==0) {
            LinearLayout ll=scoreStatisticView(null);
            layout.addView(ll);
        } else {
            for (int j = 0; j < mto.scoreDetails().length; j++) {
                LinearLayout ll = scoreStatisticView(mto.scoreDetails()[j]);
                layout.addView(ll);
            }
        }

        contentLayout.addView(layout);

        scoreLayout.addView(contentLayout);
    }

    /**
     * Builds one 44 dp text line for a score detail; null gives the no_answered text, otherwise
     * the score and rate are passed in that order to the score_and_rate format string.
     */
    LinearLayout scoreStatisticView(MTOHomeworkQuestionStatScoreDetail detail) {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(44)));

        TextView tv=new TextView(mContext);
        tv.setTextSize(19 * super.mTextSizeRatio);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setTextColor(textColorDark());
        tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layout.addView(tv);
        if(detail==null) {
            String text = MTestMApplication.sContext.getString(R.string.no_answered);
            tv.setText(text);
            return layout;
        }
        String text= MTestMApplication.sContext.getString(R.string.score_and_rate);
        tv.setText(String.format(text, detail.score(), detail.rate()));
        return layout;
    }
}
