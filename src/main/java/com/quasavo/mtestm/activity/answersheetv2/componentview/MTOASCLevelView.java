/*
 * Builds the intro panel for a level item of a level exam: exam title, level header, level
 * description, and three numbered rule lines derived from the level's settings. The constructor
 * builds it only for level-type items. createSubViews leaves the view empty if the level
 * interface, the level or the exam is missing. A start button appears only outside view mode and
 * before the answer has started. Tapping it either starts the answer through asManager and reports
 * the start to the component interface, or reports a finish.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamLevel;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestionDesc;
import com.quasavo.mtestm.view.ExamThumbView;

public class MTOASCLevelView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {
    /**
     * These labels are created in createSubViews, and their text is set at the end, after all
     * views are added.
     */
    protected TextView examTitleLabel;
    protected TextView levelNoLabel;

    public MTOASCLevelView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath itemPath, T asComponentViewInterface) {
        super(context, asManager, itemPath, asComponentViewInterface);
        if (isAvailable()) {
            this.createSubViews();
        }
    }

    @Override
    public boolean isAvailable() {
        // Only level-type items are shown; a missing item counts as unavailable.
        MTOBaseASItem item = item();
        if (item == null) return false;
        return (item.type() == MTOAnswerSheetManager.MTBaseASItemType_Level);
    }

    @Override
    public void createSubViews() {
        // Clearing first makes rebuilding repeatable. Each early return below leaves the view
        // empty, with orientation and padding not yet set.
        this.removeAllViews();
        if (!isAvailable()) return;
        if (asManager.levelExamASInterface() == null) return;
        MTOExamLevel examLevel = asManager.levelExamASInterface().examLevel();
        if (examLevel == null) return;
        MTOExam exam = asManager.levelExamASInterface().exam();
        if (exam == null) return;

        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setPadding(Globals.dpToPx(10), 0, Globals.dpToPx(10), 0);

        //<editor-fold desc="examTitleLabel">
        examTitleLabel = new TextView(this.getContext());
        examTitleLabel.setTextSize((float) (28.0 * mFontSizeRatio));
        examTitleLabel.setTextColor(textColorDark());
        examTitleLabel.setGravity(Gravity.CENTER);
        examTitleLabel.setPadding(Globals.dpToPx(0), Globals.dpToPx(20), Globals.dpToPx(0), Globals.dpToPx(20));
        LayoutParams titleLabelLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.addView(examTitleLabel, titleLabelLayoutParams);
        //</editor-fold>

        //<editor-fold desc="levelNoLabel">
        levelNoLabel = new TextView(this.getContext());
        levelNoLabel.setTextSize((float) (20.0 * mFontSizeRatio));
        levelNoLabel.setTextColor(textColorDark());
        levelNoLabel.setGravity(Gravity.CENTER);
        levelNoLabel.setPadding(Globals.dpToPx(0), Globals.dpToPx(5), Globals.dpToPx(0), Globals.dpToPx(10));
        LayoutParams levelNoLabelLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.addView(levelNoLabel, levelNoLabelLayoutParams);
        //</editor-fold>

        //<editor-fold desc="levelDescTitle">
        TextView levelDescTitleLabel = new TextView(this.getContext());
        levelDescTitleLabel.setTextSize((float) (17.0 * mFontSizeRatio));
        levelDescTitleLabel.setTextColor(textColorLight());
        levelDescTitleLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        levelDescTitleLabel.setPadding(Globals.dpToPx(0), Globals.dpToPx(20), Globals.dpToPx(0), Globals.dpToPx(5));
        levelDescTitleLabel.setText(MTestMApplication.sContext.getString(R.string.level_description_title));
        LayoutParams levelDescTitleLabelLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.addView(levelDescTitleLabel, levelDescTitleLabelLayoutParams);
        //</editor-fold>

        //<editor-fold desc="levelDescView">
        View descView = this.createDescViewWith("", LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, examLevel.descs(), true, -1);
        this.addView(descView);
        //</editor-fold>

        //<editor-fold desc="examDescTitle">
        TextView examDescTitleLabel = new TextView(this.getContext());
        examDescTitleLabel.setTextSize((float) (17.0 * mFontSizeRatio));
        examDescTitleLabel.setTextColor(textColorLight());
        examDescTitleLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        examDescTitleLabel.setPadding(Globals.dpToPx(0), Globals.dpToPx(20), Globals.dpToPx(0), Globals.dpToPx(5));
        examDescTitleLabel.setText(MTestMApplication.sContext.getString(R.string.level_rule_explanation));
        LayoutParams examDescTitleLabelLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.addView(examDescTitleLabel, examDescTitleLabelLayoutParams);
        //</editor-fold>

        //<editor-fold desc="descStrings">
        String[] descStrings = new String[3];

        // Answer mode 0 describes a time limit for the whole test; any other mode describes a
        // limit per question.
        if (examLevel.answerMode() == 0) {
            if (examLevel.levelDuration() > 0) {
                // Integer division by 60 truncates, so 150 gives 2 and 59 gives 0.
                int minutes = examLevel.levelDuration() / 60;
                descStrings[0] = String.format(MTestMApplication.sContext.getString(R.string.test_mode_time_limit), minutes);
            }
            else descStrings[0] = MTestMApplication.sContext.getString(R.string.test_mode_no_time_limit);
        } else {
            if (examLevel.questionDuration() > 0) {
                // The per-question duration is passed to the format string unconverted.
                descStrings[0] = String.format(MTestMApplication.sContext.getString(R.string.question_mode_time_limit), examLevel.questionDuration());
            }
            else descStrings[0] = MTestMApplication.sContext.getString(R.string.question_mode_no_time_limit);
        }
        // A max-wrongs value of 0 selects the all-correct text; any other value is also passed
        // into the max-wrongs text.
        if (examLevel.getRuleMaxWrongs() == 0) {
            descStrings[1] = String.format(MTestMApplication.sContext.getString(R.string.total_choose_all_correct), examLevel.questionsCount(), examLevel.selectedQuestionsCount());
        } else {
            descStrings[1] = String.format(MTestMApplication.sContext.getString(R.string.total_choose_max_wrongs), examLevel.questionsCount(), examLevel.selectedQuestionsCount(), examLevel.getRuleMaxWrongs());
        }

        String rankStr;
        // Rank mode 0 ranks by the first score; any other value ranks by the best score.
        if (examLevel.rankMode() == 0) {
            rankStr = MTestMApplication.sContext.getString(R.string.first_score_as_ranking);
        }
        else {
            rankStr = MTestMApplication.sContext.getString(R.string.best_score_as_ranking);
        }
        descStrings[2] = rankStr;
        // The three lines are numbered 1 to 3, separated by newlines, and wrapped as a single text
        // description so they render like the level description above.
        String descString = String.format("1. %s\n2. %s\n3. %s", descStrings[0], descStrings[1], descStrings[2]);
        View descStringView = this.createDescViewWith("", LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, new MTOQuestionDesc[]{MTOQuestionDesc.createFromText(descString)}, true, -1);
        this.addView(descStringView);
        //</editor-fold>

        if (!(asManager.answer().isView()) && !(asManager.isAnswerStarted())) {
            Button startBtn = new Button(mContext);
            startBtn.setText(mContext.getString(R.string.start));
            startBtn.setPadding(ExamThumbView.dp2px(MTestMApplication.sContext, 8.0f), 0, ExamThumbView.dp2px(MTestMApplication.sContext, 8.0f), 0);
            String themeMode = MTOPrefs.getThemeMode();
            // "night" and "eyecare" get their own button backgrounds; any other theme mode uses
            // the default one.
            if (themeMode.compareTo("night") == 0) {
                startBtn.setBackgroundResource(R.drawable.selector_green_corners_button_night);
            } else if (themeMode.compareTo("eyecare") == 0) {
                startBtn.setBackgroundResource(R.drawable.selector_green_corners_button_eyecare);
            } else {
                startBtn.setBackgroundResource(R.drawable.selector_green_corners_button);
            }
            startBtn.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
            startBtn.setTextSize((float) (17.0*mFontSizeRatio));
            LayoutParams startBtnLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, ExamThumbView.dp2px(MTestMApplication.sContext, 40.0f));
            // The button is 40dp high, with 40dp margins above and below.
            startBtnLayoutParams.setMargins(0, ExamThumbView.dp2px(MTestMApplication.sContext, 40.0f), 0, ExamThumbView.dp2px(MTestMApplication.sContext, 40.0f));
            this.addView(startBtn, startBtnLayoutParams);
            startBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickStartButton();
                }
            });
        }

        examTitleLabel.setText(exam.title());
        // examLevel.no() is zero-based, so level 0 is shown as 1, followed by the level title.
        levelNoLabel.setText(String.format(MTestMApplication.sContext.getString(R.string.level_no_and_title), examLevel.no() + 1, examLevel.levelTitle()));
        reloadData();
    }

    /**
     * The first tap, before the answer has started, calls startAnswer and then reports the start.
     * A later tap, once asManager reports the answer as started, reports a finish instead and does
     * not start again.
     */
    protected void clickStartButton() {
        if (!(this.asManager.isAnswerStarted())) {
            this.asManager.startAnswer();
            this.mASComponentViewInterface.asComponentViewDidStartAnswer(this);
        } else {
            this.mASComponentViewInterface.asComponentViewDidFinishAnswer(this);
        }
    }

    @Override
    public boolean isStatusChanged() {
        // Always false, because this panel holds no answer state of its own.
        return false;
    }

    @Override
    public void layoutViews() {
        super.layoutViews();
    }

    public void reloadData() {

    }
}
