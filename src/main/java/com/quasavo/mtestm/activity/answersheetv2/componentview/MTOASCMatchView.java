/*
 * Renders one matching question on an answer sheet and records which matching option the user
 * pairs with each choice option. createSubViews builds the layout from top to bottom: a row per
 * choice option with a tappable slot button, a responses header, a row per matching option with a
 * disabled letter badge, and a score section when scores may be shown. Slot state lives in two
 * parallel lists, matchingOptionButtons and matchingOptions, indexed by each button's tag, where 0
 * means an empty slot. Tapping a slot opens a popup of candidates, and picking one writes into
 * that slot. reloadData and setAnswers paint the slots from the answer key or from the stored
 * answer, and fillData hands the current picks back to the question.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOExamUtil;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswer;
import com.quasavo.mtestm.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MTOASCMatchView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {

    /**
     * Slot buttons, one per choice option, in the order createSubViews builds them; index i pairs
     * with index i of matchingOptions and with the button's tag.
     */
    List<Button> matchingOptionButtons = new ArrayList<Button>();
    /**
     * Matching option number picked for each slot, with 0 meaning empty; createSubViews refills it
     * with zeros on every rebuild.
     */
    List<Integer> matchingOptions = new ArrayList<Integer>();
    /**
     * Created on the first tap and then reused; only its content view is swapped for each slot
     * that is tapped.
     */
    PopupWindow popupWindow = null;
    /**
     * Slot whose popup is open; clickMatchingOption sets it before the popup appears, and
     * matchingChooseAction writes the pick into this slot.
     */
    int matchingOptionIndex;
    /**
     * Snapshot of canAnswer taken in createSubViews, compared by isStatusChanged together with the
     * two flags below.
     */
    protected boolean stCanAnswer;
    protected boolean stCanShowCorrectAnswer;
    protected boolean stCanShowScore;

    public MTOASCMatchView(Context context, MTOAnswerSheetManager manager, MTOBaseASItemIndexPath indexPath, T mtoasc) {
        super(context, manager, indexPath, mtoasc);

        // When the item is not a matching question, the view stays empty and no lists are filled.
        if (isAvailable()) {
            createSubViews();
        }
    }

    @Override
    public boolean isAvailable() {
        // Returns true only when an item and a question both exist, the item is of question type,
        // and the question is of matching type; every build and fill path checks this first.
        MTOBaseASItem item = item();
        if (item == null) {
            return false;
        }

        MTOQuestion question = question();
        if (question == null) {
            return false;
        }

        // item type 0 with a matching question (type 5)
        if (item.type() == MTOAnswerSheetManager.MTBaseASItemType_Question &&
                question.type() == MTOQuestion.MTQuestionType_Matching) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isStatusChanged() {
        // A difference in any one of the three flags from the last createSubViews snapshot reports
        // that the view needs rebuilding.
        if (this.stCanShowCorrectAnswer != canShowCorrectAnswer() ||
                this.stCanAnswer != canAnswer() ||
                this.stCanShowScore != canShowScore()) {
            return true;
        }
        return false;
    }

    @Override
    public void fillData() {
        if (!isAvailable()) {
            return;
        }
        // Nothing is written back when the user may not answer.
        if (!canAnswer()) {
            return;
        }

        // getAnswers yields null while viewing, after hand-in, or while correct answers are shown,
        // so no marking happens in those states.
        String[] answers = getAnswers();
        if (answers == null) {
            return;
        } else {
            int[] intAnswers = new int[answers.length];
            for (int i = 0; i < answers.length; i++) {
                // Each entry comes from String.valueOf on a slot value, so parsing succeeds; for
                // example ["2","0","1"] becomes {2,0,1}, with 0 keeping the second slot empty.
                intAnswers[i] = Integer.parseInt(answers[i]);
            }
            question().markMatchingAnswers(intAnswers, item().answer());
        }
    }

    @Override
    public void createSubViews() {
        // Old children are cleared first so that repeated builds do not stack duplicate rows; an
        // unavailable item leaves the view blank.
        this.removeAllViews();
        if (!isAvailable()) {
            return;
        }

        // Snapshot the flags this layout was built for, so isStatusChanged can detect when they
        // differ later.
        this.stCanShowCorrectAnswer = canShowCorrectAnswer();
        this.stCanAnswer = canAnswer();
        this.stCanShowScore = canShowScore();

        // Fresh lists drop buttons from an earlier build; every slot starts at 0 until reloadData
        // runs at the end.
        this.matchingOptionButtons = new ArrayList<Button>();
        this.matchingOptions = new ArrayList<Integer>();

        MTOExamUtil util = new MTOExamUtil();

        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setPadding(Globals.dpToPx(10.0), 0, Globals.dpToPx(10.0), 0);

        int matchingIndex = 0;

        // One row per choice option number; the i-th number here belongs to slot i.
        int[] tmpchoiceOption = question().getAllOptionNoes();
        for (int choiceOptionNo : tmpchoiceOption) {
            LinearLayout itemView = new LinearLayout(mContext);
            itemView.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams linearLayoutParamsMatching = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            linearLayoutParamsMatching.bottomMargin = Globals.dpToPx(12.0);
            itemView.setLayoutParams(linearLayoutParamsMatching);

            Button matchingSign = new Button(mContext);
            matchingSign.setBackgroundResource(R.mipmap.btn_test_match_unanswer);
            matchingSign.setGravity(Gravity.CENTER);
            // The tag is the slot index, counting up from 0, and clickMatchingOption reads it back
            // to find the slot.
            matchingSign.setTag(matchingIndex++);

            matchingSign.setTextSize((float) (mFontSizeRatio * 17.0));
            // Slots are tappable only while correct answers are hidden; clickMatchingOption
            // repeats the check as well.
            if (!canShowCorrectAnswer())
                matchingSign.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        clickMatchingOption(v);
                    }
                });
            matchingSign.setTextColor(textColorWhite());
            matchingSign.setPadding(0, 0, 0, 0);

            LayoutParams lps = new LayoutParams(Globals.dpToPx(42.0), Globals.dpToPx(42.0));
            lps.gravity = Gravity.CENTER_VERTICAL;
            itemView.addView(matchingSign, lps);

            this.matchingOptionButtons.add(matchingSign);
            // Each new slot begins empty.
            this.matchingOptions.add(new Integer(0));

            String desc = question().optionDescId();
            // The description is looked up by the option number, not by the slot index.
            View optionDescView = createDescViewWith(desc, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, question().optionDescs(), choiceOptionNo);
            LinearLayout.LayoutParams descViewLayoutParams = (LinearLayout.LayoutParams) optionDescView.getLayoutParams();
            LinearLayout.LayoutParams descViewLayoutParams1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            optionDescView.setMinimumHeight(Globals.dpToPx(42.0));
            descViewLayoutParams1.leftMargin = Globals.dpToPx(10.0);
            itemView.addView(optionDescView, descViewLayoutParams1);

            this.addView(itemView);
        }

        // Header band between the choice rows and the candidate rows, its height taken from
        // calViewHeight(40).
        LinearLayout answerSection = new LinearLayout(mContext);
        {
            answerSection.setOrientation(LinearLayout.VERTICAL);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(calViewHeight(40)));
            params.bottomMargin = Globals.dpToPx(12.0);
            answerSection.setLayoutParams(params);
            answerSection.setBackgroundColor(sectionBackgroundColor());
            answerSection.setPadding(Globals.dpToPx(10.0), 0, Globals.dpToPx(10.0), 0);

            TextView responseTitle = new TextView(this.getContext());
            responseTitle.setTextSize((float) (mFontSizeRatio * 19.0));
            responseTitle.setTextColor(textColorLight());
            responseTitle.setGravity(Gravity.LEFT | Gravity.CENTER);
            responseTitle.setText(mContext.getString(R.string.responses));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            lp.weight = 1.0f;
            answerSection.addView(responseTitle, lp);

            this.addView(answerSection);

        }

        // Candidate rows: each badge is disabled and only shows the letter that stringOfOptionNo
        // gives for the matching number.
        for (int matchingOptionNo : mQuestion.getAllMatchingNoes()) {

            LinearLayout itemView = new LinearLayout(mContext);
            itemView.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams linearLayoutParamsMatching = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            linearLayoutParamsMatching.bottomMargin = Globals.dpToPx(12.0);
            itemView.setLayoutParams(linearLayoutParamsMatching);
            itemView.setPadding(Globals.dpToPx(10.0), 0, Globals.dpToPx(10.0), 0);

            Button matchingSign = new Button(mContext);
            matchingSign.setBackgroundResource(R.mipmap.btn_test_option_unselect);
            matchingSign.setGravity(Gravity.CENTER);
            matchingSign.setEnabled(false);
            matchingSign.setPadding(0, 0, 0, 0);
            matchingSign.setText(util.stringOfOptionNo(matchingOptionNo));
            matchingSign.setTextColor(textColorBlue());
            matchingSign.setTextSize((float) (mFontSizeRatio * 17.0));

            LayoutParams lps = new LayoutParams(Globals.dpToPx(42.0), Globals.dpToPx(42.0));
            lps.gravity = Gravity.CENTER_VERTICAL;
            itemView.addView(matchingSign, lps);


            // The description is fetched with the number that getActualChoiceOptionNo maps from
            // the matching number, not with the matching number itself.
            int mappingOptionNo = mQuestion.getActualChoiceOptionNo(matchingOptionNo);
            View matchDescView = createDescViewWith(question().matchDescId(), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, mQuestion.matchingDescs(), mappingOptionNo);
            LinearLayout.LayoutParams descViewLayoutParams = (LinearLayout.LayoutParams) matchDescView.getLayoutParams();
            LinearLayout.LayoutParams descViewLayoutParams1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            matchDescView.setMinimumHeight(Globals.dpToPx(42.0));
            descViewLayoutParams1.leftMargin = Globals.dpToPx(10.0);
            itemView.addView(matchDescView, descViewLayoutParams1);

            this.addView(itemView);

        }
        // Result and score lines appear only when canShowScore is true.
        if (canShowScore()) {
            LinearLayout tintSectionLayout = new LinearLayout(getContext());
            tintSectionLayout.setOrientation(LinearLayout.VERTICAL);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            tintSectionLayout.setLayoutParams(layoutParams);
            tintSectionLayout.setBackgroundColor(tintBackgroundColor());
            LayoutParams layoutParams2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            tintSectionLayout.setPadding(Globals.dpToPx(5.0), Globals.dpToPx(5.0), Globals.dpToPx(5.0), Globals.dpToPx(5.0));
            this.addView(tintSectionLayout, layoutParams2);

            TextView answerScoreResultText = new TextView(mContext);
            {
                answerScoreResultText.setTextSize((float) (mFontSizeRatio * 16.0));
                answerScoreResultText.setTextColor(textColorLight());

                String answerScoreResultString = "";
                MTOQuestionAnswer answer = item().answer();
                // Three outcomes: correct, wrong, or not answered, where a null answer counts as
                // not answered.
                if (answer != null && answer.isAnswered()) {
                    if (answer.isCorrect()) {
                        answerScoreResultString = mContext.getString(R.string.answer_is_correct);
                        answerScoreResultText.setText(answerScoreResultString);
                        answerScoreResultText.setTextColor(answerCorrectColor());
                    } else {
                        // When the key is hidden, a wrong answer gets a fixed message and the
                        // correct options are not shown.
                        if (this.isCorrectAnswerHidden()) {
                            answerScoreResultText.setText(mContext.getString(R.string.wrong_correct_answer_hidden));
                            answerScoreResultText.setTextColor(answerWrongColor());
                        } else {

                            int[] matchingAnswer = question().getMatchingAnswers();
                            int[] yourMatchingAnswer = answer.getMatchingAnswers();

                            String correctAnswerOptions = util.stringOfOptionNoes(matchingAnswer);
                            String yourAnswerOptions = util.stringOfOptionNoes(yourMatchingAnswer);
                            // The template receives the correct options first and the user's
                            // options second, and the span search below depends on that order.
                            String answerResultString = String.format(mContext.getString(R.string.correct_is_your_answer_is), correctAnswerOptions, yourAnswerOptions);

                            answerScoreResultText.setText(answerResultString);
                            answerScoreResultText.setTextColor(textColorLight());

                            // Worked offsets: if the correct string starts at 12 and is 3
                            // characters long, the search resumes at 15, and a hit at 5 in the
                            // remainder becomes absolute position 20.
                            int locationOfAnswer = answerResultString.indexOf(correctAnswerOptions);
                            int locationOfYourAnswer = -1;
                            int offset = locationOfAnswer;
                            // Searching only after the correct string keeps identical strings from
                            // both landing on the same span.
                            if (locationOfAnswer > 0) {
                                // search for the user's answer only after the correct answer
                                String subAnswerString = answerResultString.substring(locationOfAnswer + correctAnswerOptions.length());
                                locationOfYourAnswer = subAnswerString.indexOf(yourAnswerOptions);
                                if (locationOfYourAnswer > 0) {
                                    locationOfYourAnswer += locationOfAnswer + correctAnswerOptions.length();
                                }
                            }

                            // Spans are applied only when both positions are found past index 0;
                            // otherwise the plain text set above stays.
                            if (locationOfAnswer > 0 && locationOfYourAnswer > 0) {

                                Spannable spanText = new SpannableString(answerResultString);
                                // Both strings are enlarged to 19dp scaled by mFontSizeRatio; the
                                // correct one gets the correct colour and the user's the wrong
                                // colour.
                                spanText.setSpan(new AbsoluteSizeSpan((int) (Globals.dpToPx(19.0) * mFontSizeRatio)), offset, offset + correctAnswerOptions.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spanText.setSpan(new ForegroundColorSpan(answerCorrectColor()), offset, offset + correctAnswerOptions.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spanText.setSpan(new AbsoluteSizeSpan((int) (Globals.dpToPx(19.0) * mFontSizeRatio)), locationOfYourAnswer, locationOfYourAnswer + yourAnswerOptions.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spanText.setSpan(new ForegroundColorSpan(answerWrongColor()), locationOfYourAnswer, locationOfYourAnswer + yourAnswerOptions.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                answerScoreResultText.setText(spanText);
                            }

                        }
                    }
                } else {
                    answerScoreResultText.setText(MTestMApplication.sContext.getString(R.string.did_not_answer));
                    answerScoreResultText.setTextColor(answerWrongColor());
                }
                answerScoreResultText.setGravity(Gravity.CENTER_VERTICAL);

                {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
                    tintSectionLayout.addView(answerScoreResultText, lp);
                }

                MTOQuestion question = question();
                if (question != null) {
                    // A missing answer shows a score of 0.
                    float yourScore = answer != null ? answer.getScore() : 0;
                    float currentQuestionScore = question.getScore();
                    String yourScoreStr = StringUtil.scoreToString(yourScore);
                    String currentQuestionStr = StringUtil.scoreToString(currentQuestionScore);
                    String answerScoreTemplate = MTestMApplication.sContext.getString(R.string.your_score_is);

                    // Locale.US keeps the number formatting the same whatever the device locale.
                    String answerScore = String.format(Locale.US, answerScoreTemplate, yourScoreStr, currentQuestionStr);

                    TextView answerScoreText = new TextView(this.getContext());

                    answerScoreText.setTextSize((float) (mFontSizeRatio * 16.0));
                    answerScoreText.setTextColor(textColorLight());
                    answerScoreText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                    answerScoreText.setText(answerScore);

                    // Only the user's score is highlighted, at its first occurrence; if it is
                    // absent or at index 0, the text stays plain.
                    int locationOfAnswer = answerScore.indexOf(yourScoreStr);
                    if (locationOfAnswer > 0) {
                        Spannable spanText = new SpannableString(answerScore);

                        spanText.setSpan(new AbsoluteSizeSpan((int) (Globals.dpToPx(19.0) * mFontSizeRatio)), locationOfAnswer, locationOfAnswer + yourScoreStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanText.setSpan(new ForegroundColorSpan(answerCorrectColor()), locationOfAnswer, locationOfAnswer + yourScoreStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        answerScoreText.setText(spanText);

                    }

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
                    lp.topMargin = Globals.dpToPx(0.0);

                    tintSectionLayout.addView(answerScoreText, lp);

                }

            }

        }


        // Paints the freshly zeroed slots from the key or the stored answer.
        reloadData();
    }

    public String[] getAnswers() {

        // Returns null in read-only states, so callers skip saving or restoring.
        if (asManager.answer().isView() || asManager.answer().handedIn()) {
            return null;
        } else if (canShowCorrectAnswer()) {
            return null;
        } else {

            // One decimal string per slot in slot order, with "0" for empty slots; for example
            // slots {3,0} give ["3","0"].
            List<Integer> qAnswers = new ArrayList<Integer>();
            for (int i = 0; i < this.matchingOptions.size(); i++) {
                qAnswers.add(this.matchingOptions.get(i));
            }

            String[] aAnswers = new String[qAnswers.size()];
            for (int i = 0; i < qAnswers.size(); i++) {
                aAnswers[i] = String.valueOf(qAnswers.get(i));
            }


            return aAnswers;
        }

    }

    public void reloadData() {

        String[] answers = null;

        int[] qAnswers = null;
        // Uses the key when correct answers are shown and not hidden, otherwise the stored answer;
        // a null or empty result leaves the buttons as they were built.
        if (canShowCorrectAnswer() && !isCorrectAnswerHidden()) {
            qAnswers = mQuestion.getMatchingAnswers();
        } else {
            MTOQuestionAnswer answer = item().answer();
            if (answer != null) {
                qAnswers = answer.getMatchingAnswers();
            }

        }
        if (qAnswers == null || qAnswers.length == 0) {
            answers = null;
        } else {
            answers = new String[qAnswers.length];
            for (int i = 0; i < qAnswers.length; i++) {
                answers[i] = String.valueOf(qAnswers[i]);
            }
        }


        this.setAnswers(answers);
    }

    public void setAnswers(String[] ansIds) {

        // Copies up to the shorter of the two lengths: extra entries are ignored, and slots past
        // ansIds.length keep their current value. Each entry must be a decimal integer string, or
        // new Integer throws NumberFormatException.
        for (int i = 0; ansIds != null && i < matchingOptions.size(); i++) {
            if (i < ansIds.length) {
                matchingOptions.set(i, new Integer(ansIds[i]));
            }
        }

        // With no answers, nothing is repainted and the slots keep their built look.
        if (ansIds == null || ansIds.length == 0) {
            // do nothing
        } else {
            for (int i = 0; i < matchingOptions.size(); i++) {
                int answer = matchingOptions.get(i).intValue();
                Button matchingOptionButton = this.matchingOptionButtons.get(i);
                // A value of 0 restores the empty-slot image and clears the text.
                if (answer == 0) {
                    matchingOptionButton.setBackgroundResource(R.mipmap.btn_test_match_unanswer);
                    matchingOptionButton.setTextColor(textColorBlue());
                    matchingOptionButton.setText("");
                } else {
                    String answerStr = new MTOExamUtil().stringOfOptionNo(answer);

                    // While the score is shown, a picked slot gets the correct-style image only
                    // when it matches the key for that slot.
                    int[] keyAnswers = mQuestion.getMatchingAnswers();
                    // For example, with key {2,1} and slot 0 holding 2, slot 0 gets the correct
                    // image, while slot 1 holding 3 gets the plain selected image.
                    if (canShowScore() && keyAnswers != null && i < keyAnswers.length && keyAnswers[i] == answer) {
                        matchingOptionButton.setBackgroundResource(R.mipmap.btn_test_option_correct);
                    } else {
                        matchingOptionButton.setBackgroundResource(R.mipmap.btn_test_option_selected);
                    }
                    matchingOptionButton.setTextColor(textColorWhite());
                    matchingOptionButton.setText(answerStr);
                }
            }
        }
    }

    private void clickMatchingOption(View view) {
        // Taps are ignored while correct answers are shown.
        if (canShowCorrectAnswer()) {
            return;
        }

        Button button = (Button) view;

        // The tag is the slot index set in createSubViews, stored for matchingChooseAction.
        matchingOptionIndex = (int) button.getTag();
        if (matchingOptionIndex < 0) {
            return;
        } else {
            int currentAnswer = matchingOptions.get(matchingOptionIndex);
            List<Integer> options = new ArrayList<Integer>();
            // Clearing (0) is offered first, and only when the slot is already filled.
            if (currentAnswer != 0) {
                options.add(new Integer(0));
            }

            // Every matching number except the slot's current one is offered, even if another slot
            // already holds it. For numbers {1,2,3} with current value 2, the list is [0,1,3];
            // with an empty slot it is [1,2,3].
            int[] tmpoption = mQuestion.getAllMatchingNoes();
            for (int i : tmpoption) {
                Integer integer = Integer.valueOf(i);
                boolean selected = false;
                for (Integer integer1 : matchingOptions) {
                    if (integer1.intValue() == integer.intValue()) {
                        selected = true;
                        break;
                    }
                }
                if (currentAnswer != integer.intValue()) {
                    options.add(integer);
                }
            }

            View matchingOptionsView = getMatchingView(options, button);
            popUpView(button, matchingOptionsView);
        }
    }

    private void popUpView(View v, View view) {

        // Built once, not focusable; outside touches close it, with a background drawable set
        // alongside that setting.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        }
        popupWindow.setContentView(view);
        // Shown under the tapped slot, 12dp lower.
        popupWindow.showAsDropDown(v, 0, Globals.dpToPx(12.0));

    }

    private View getMatchingView(List<Integer> options, Button button) {

        // Horizontal row of 40dp candidate buttons, wrapped in a HorizontalScrollView below so
        // that long lists can scroll.
        LinearLayout matchingOptionsLayout = new LinearLayout(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        matchingOptionsLayout.setOrientation(LinearLayout.HORIZONTAL);
        matchingOptionsLayout.setBackgroundResource(R.drawable.btn_see_answer);
        matchingOptionsLayout.setPadding(0, Globals.dpToPx(10.0), 0, Globals.dpToPx(10.0));
        matchingOptionsLayout.setLayoutParams(layoutParams);

        for (int i = 0; i < options.size(); i++) {
            Button matchingOption = new Button(getContext());
            matchingOption.setBackgroundResource(R.mipmap.btn_test_option_unselect);
            matchingOption.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams ltp = new LinearLayout.LayoutParams(Globals.dpToPx(40.0), Globals.dpToPx(40.0));
            ltp.leftMargin = Globals.dpToPx(15.0);
            ltp.rightMargin = Globals.dpToPx(15.0);
            ltp.topMargin = Globals.dpToPx(10.0);
            ltp.bottomMargin = Globals.dpToPx(10.0);
            matchingOptionsLayout.addView(matchingOption, ltp);
            // Candidate 0 shows the empty-slot image with no text, and every other candidate shows
            // its letter.
            if (options.get(i).intValue() == 0) {
                matchingOption.setBackgroundResource(R.mipmap.btn_test_match_unanswer);
            } else {

                MTOExamUtil util = new MTOExamUtil();
                matchingOption.setText(util.stringOfOptionNo(options.get(i).intValue()));
            }
            // The tag holds the option number itself, which matchingChooseAction reads back.
            matchingOption.setTag(options.get(i).intValue());
            matchingOption.setPadding(0, 0, 0, 0);
            matchingOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    matchingChooseAction(v);
                }
            });
        }

        HorizontalScrollView itemScroll = new HorizontalScrollView(getContext());
        itemScroll.setHorizontalScrollBarEnabled(false);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        itemScroll.setLayoutParams(params);

        itemScroll.setMinimumHeight(Globals.dpToPx(60.0));
        itemScroll.addView(matchingOptionsLayout);

        return itemScroll;
    }

    private void matchingChooseAction(View view) {
        // The tag is the picked number; it goes into the slot chosen by the last
        // clickMatchingOption, and 0 empties that slot.
        int selectedOption = ((int) view.getTag());
        Button button = this.matchingOptionButtons.get(matchingOptionIndex);
        if (selectedOption == 0) {
            button.setBackgroundResource(R.mipmap.btn_test_match_unanswer);
            button.setText("");
        } else {
            MTOExamUtil util = new MTOExamUtil();
            button.setBackgroundResource(R.mipmap.btn_test_option_selected);
            button.setText(util.stringOfOptionNo(selectedOption));
            button.setTextColor(textColorWhite());
        }
        // Updating the model here makes the pick visible to getAnswers and fillData.
        matchingOptions.set(matchingOptionIndex, selectedOption);

        // Closes the popup once a choice is made.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void layoutViews() {
        super.layoutViews();
    }

    @Override
    public void recreateSubViews() {
        // Picks are read before the rebuild because createSubViews resets every slot to 0 and
        // reloadData repaints from stored data; setAnswers then restores the in-progress picks,
        // and a null from getAnswers leaves what reloadData painted.
        this.initData();
        String[] answers = this.getAnswers();
        this.createSubViews();
        this.setAnswers(answers);
    }
}
