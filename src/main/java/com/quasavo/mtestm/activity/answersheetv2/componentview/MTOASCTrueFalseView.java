/*
 * Draws a true/false question as two tappable rows, True first and False second, each with a
 * checkbox-style button, plus a score panel when scores may be shown. createSubViews rebuilds
 * everything from three flags and snapshots them for isStatusChanged, then calls reloadData to
 * mark the selection. The selection lives in the buttons' selected state. clickOption keeps at
 * most one button selected and notifies the owner 250 ms later. getAnswers reads the selection
 * back as "T" or "F", and fillData writes it into the item's answer through the question.
 * setAnswers and reloadData go the other way, from stored or correct answers to button state.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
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
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswer;
import com.quasavo.mtestm.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MTOASCTrueFalseView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {
    /**
     * Index 0 is the True button and index 1 the False button; getAnswers and setAnswers both rely
     * on this order.
     */
    private List<Button> choiceOptionButtons;
    protected boolean stCanShowCorrectAnswer=false;
    protected boolean stCanAnswer=false;
    protected boolean stCanShowScore=false;

    /**
     * Both checkboxes get this id. Lookups are done per row, so each row finds its own button.
     */
    static final int CheckBoxId=0x0002; //the checkbox id

    public MTOASCTrueFalseView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath indexPath, T asComponentView) {
        super(context, asManager, indexPath, asComponentView);

        if (isAvailable()) {
            createSubViews();
        }
    }

    //status changed
    public boolean isStatusChanged(){
        // True when any of the three flags differs from the value captured the last time
        // createSubViews built the views.
        return stCanShowCorrectAnswer!= canShowCorrectAnswer()
                || stCanAnswer!=canAnswer()
                ||stCanShowScore!=canShowScore();
    }
    //returns YES if the subview should be loaded to show.
    public boolean isAvailable(){
        MTOBaseASItem item = item();
        if(item==null) return false;
        MTOQuestion question = question();
        if(question==null) return false;
        return item.type() == MTOAnswerSheetManager.MTBaseASItemType_Question && question.isTrueFalseQuestion();
    }
    public void fillData() {
        // Writes the on-screen choice only when answering is allowed. getAnswers returns null in
        // view, handed-in or show-correct states, and then nothing is written.
        if(false==isAvailable()) return;
        //answer
        if(!canAnswer()) return;
        String[] answers=getAnswers();
        if(answers==null) return;
        question().markTrueFalseAnswers(answers, item().answer());
    }

    //create and configure subviews
    public void createSubViews(){
        removeAllViews();
        if(false==isAvailable()) return;
        stCanShowCorrectAnswer=canShowCorrectAnswer();
        stCanAnswer=canAnswer();
        stCanShowScore=canShowScore();

        setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        setPadding(Globals.dpToPx(10.0), Globals.dpToPx(10.0), Globals.dpToPx(10.0), 0);

        choiceOptionButtons=new ArrayList<Button>();
        // This order fixes the mapping: loop index 0 builds the True row and index 1 the False
        // row, matching the button list.
        boolean isTrueOptionSet[]={true, false};
        for(int questionOptionControlId=0;questionOptionControlId<isTrueOptionSet.length;++questionOptionControlId) {
            boolean isTrueOption=isTrueOptionSet[questionOptionControlId];

            //choice row
            LinearLayout rowView=new LinearLayout(mContext);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            rowView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            {
                LinearLayout.LayoutParams layoutParams4Row = (LinearLayout.LayoutParams) rowView.getLayoutParams();
                layoutParams4Row.bottomMargin=Globals.dpToPx(12.0);
            }

            if(canAnswer()) { //can answer
                // The whole row is clickable only while answering; a tap anywhere on it is routed
                // to the row's checkbox.
                rowView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickHiddenButton(view);
                    }
                });
            }
            //checkbox button
            Button checkbox = new Button(mContext);
            checkbox.setBackgroundResource(android.R.color.transparent);
            checkbox.setPadding(0, 0, 0, 0);
            // When both the correct answer and the score are visible, markTrueFalseAnswer decides
            // for each option whether it is drawn as correct or as excluded. Otherwise the
            // selector background lets the selected state drive the look.
            if(canShowCorrectAnswer() && canShowScore()){
                if(question().markTrueFalseAnswer(isTrueOption)){
                    checkbox.setBackgroundResource(R.mipmap.btn_test_option_correct);
                    checkbox.setTextColor(textColorWhite());
                }
                else {
                    checkbox.setBackgroundResource(R.mipmap.btn_test_option_exclude);
                    checkbox.setTextColor(textColorBlue());
                }
            }
            else {
                checkbox.setBackgroundResource(R.drawable.checkbox_choice_bg_selector);
                checkbox.setTextColor(getResources().getColorStateList(R.color.checkbox_choice_text_color));
            }
            checkbox.setGravity(Gravity.CENTER);
            checkbox.setText("");
            choiceOptionButtons.add(checkbox);
            checkbox.setId(CheckBoxId);
            if(canAnswer()) { //can answer
                checkbox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickOption(view);
                    }
                });
            }
            {
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(Globals.dpToPx(42.0), Globals.dpToPx(42.0));
                params.gravity=Gravity.CENTER_VERTICAL;
                rowView.addView(checkbox, params);
            }
            //choice
            TextView choiceLabel=new TextView(getContext());
            choiceLabel.setTextSize((float) (18 * mFontSizeRatio));
            if(isTrueOption) choiceLabel.setText(mContext.getString(R.string._true));
            else choiceLabel.setText(mContext.getString(R.string._false));
            choiceLabel.setTextColor(textColorDark());
            choiceLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams layoutParams4label = (LinearLayout.LayoutParams) choiceLabel.getLayoutParams();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            choiceLabel.setMinimumHeight(Globals.dpToPx(42.0));
            {
                params.leftMargin=Globals.dpToPx(10.0);
            }
            rowView.addView(choiceLabel, params);

            addView(rowView);

        }
        // The score panel holds a result line and a "your score" line, on a tinted background.
        if(canShowScore()) { //can show score
            LinearLayout scoreView=new LinearLayout(getContext());
            scoreView.setOrientation(LinearLayout.VERTICAL);
            scoreView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            scoreView.setBackgroundColor(tintBackgroundColor());
            {
                LinearLayout.LayoutParams params;
                //layout the views
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                scoreView.setPadding(Globals.dpToPx(5.0), Globals.dpToPx(5.0), Globals.dpToPx(5.0), Globals.dpToPx(5.0));
                addView(scoreView, params);
            }

            //score view
            TextView scoreLabel=new TextView(mContext);
            scoreLabel.setTextSize((float) (16*mFontSizeRatio));
            scoreLabel.setTextColor(textColorDark());
            if(!item().answer().isCorrect()) {
                scoreLabel.setTextColor(textColorRed());
            }
            scoreLabel.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            //answer
            MTOQuestionAnswer answer = item().answer();
            // A missing or unanswered answer shows the not-answered text in the wrong-answer
            // colour.
            if(answer!=null&& answer.isAnswered()) {
                if (answer.isCorrect()) {
                    scoreLabel.setText(mContext.getString(R.string.answer_is_correct));
                    scoreLabel.setTextColor(answerCorrectColor());
                } else {
                    scoreLabel.setText(mContext.getString(R.string.answer_is_wrong));
                    scoreLabel.setTextColor(answerWrongColor());
                }
            }
            else{
                scoreLabel.setText(MTestMApplication.sContext.getString(R.string.did_not_answer));
                scoreLabel.setTextColor(answerWrongColor());
            }
            scoreView.addView(scoreLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            //your score
            do {
                MTOQuestion question=question();
                if(question==null) break;
                String tempStr=null, scoreStr=null, fullScoreStr=null;
                float totalScore=question.getScore();
                scoreStr=StringUtil.scoreToString(answer.getScore());
                fullScoreStr=StringUtil.scoreToString(totalScore);
                tempStr=String.format(Locale.US, MTestMApplication.sContext.getString(R.string.your_score_is), scoreStr, fullScoreStr);

                TextView textLabel=new TextView(getContext());
                textLabel.setTextSize((float) (16*mFontSizeRatio));
                textLabel.setTextColor(textColorLight());
                textLabel.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                textLabel.setText(tempStr);

                // indexOf finds the first match, so the highlight lands on the earliest occurrence
                // of the score text. A match at position 0, or no match, leaves the text plain.
                int pos=tempStr.indexOf(scoreStr);
                if(pos>0){
                    Spannable spannable = new SpannableString(tempStr);
                    spannable.setSpan(new AbsoluteSizeSpan((int) (Globals.dpToPx(19.0) * mFontSizeRatio)), pos, pos+scoreStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(answerCorrectColor()), pos, pos + scoreStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textLabel.setText(spannable);
                }

                LinearLayout.LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.topMargin=Globals.dpToPx(0.0);
                scoreView.addView(textLabel, params);
            }while(false);
        }

        // Applies the stored or correct answer to the freshly created buttons.
        reloadData();
    }

    @Override
    public void layoutViews() {
        super.layoutViews();
    }

    //retrieve the selected answers.
    //null is returned when answers cannot be selected.
    public String[] getAnswers(){
        String[] answers;
        // No selection is reported in view mode or after handing in, so callers treat null as
        // nothing to save.
        if(asManager.answer().isView()||asManager.answer().handedIn())
            return null;
        if(canShowCorrectAnswer()) return null; //the answer sheet is viewing, answers cannot be selected
        List<String> options=new ArrayList<String>();
        for(int questionOptionControlId=0;questionOptionControlId<choiceOptionButtons.size();++questionOptionControlId) {
            if(choiceOptionButtons.get(questionOptionControlId).isSelected()){
                // Maps position to letter: a selected True button gives {"T"}, and nothing
                // selected gives an empty array, not null.
                if(questionOptionControlId==0)
                    options.add("T");
                else
                    options.add("F");
            }
        }
        answers=options.toArray(new String[options.size()]);
        return answers;
    }
    //set answers: selects the true or the false button
    public void setAnswers(String[] answers) {
        int letterIndex = -1;

        if (answers != null && answers.length > 0){
            String letter=answers[0];
            // Only the first element is used. "t" or "T" selects True, and any other non-empty
            // letter selects False: {"F"} gives letterIndex 1. An empty string, or a null or empty
            // array, leaves letterIndex at -1 and selects nothing.
            if(letter.length()>0) {
                if (letter.compareToIgnoreCase("T") == 0)
                    letterIndex = 0;
                else
                    letterIndex = 1; //F
            }
        }
        //always check all the buttons
        for(int questionOptionControlId=0;questionOptionControlId<2;questionOptionControlId++){
            // Only the matching button is changed and the other keeps its state, so callers clear
            // the selection first when needed.
            if(letterIndex==questionOptionControlId) {
                Button button = choiceOptionButtons.get(letterIndex);
                button.setSelected(true);
                // In show-correct mode the chosen option is drawn as correct instead of as
                // selected.
                if(canShowCorrectAnswer()) { //can show correct answer
                    button.setBackgroundResource(R.mipmap.btn_test_option_correct);
                }
                else {
                    button.setBackgroundResource(R.mipmap.btn_test_option_selected);
                }
                button.setTextColor(textColorWhite());
            }
        }
    }

    //reload the data to refresh the ui
    public void reloadData(){
        //clear data
        for(int questionOptionControlId=0;questionOptionControlId<choiceOptionButtons.size();++questionOptionControlId) {
            //clear selected flag
            Button checkbox=choiceOptionButtons.get(questionOptionControlId);
            // Selection is cleared first because setAnswers only sets and never unsets.
            checkbox.setSelected(false);
        }

        {
            String[] answers=null;
            // The correct answer takes priority over the user's answer when showing correct
            // answers is allowed.
            if(canShowCorrectAnswer()) { //can show answer
                answers = question().getTrueFalseAnswers();
            }
            else if(item().answer()!=null){
                answers = item().answer().getTrueFalseAnswers();
            }
            setAnswers(answers);
        }
    }

    //recreate subviews
    @Override
    public void recreateSubViews(){
        initData();
        // Read before createSubViews, which replaces the button list and would otherwise lose the
        // in-progress choice.
        String[] answers=getAnswers();
        createSubViews();
        // With an in-progress choice, the buttons are reset to the neutral selector look, so the
        // choice replaces what reloadData drew. With null or an empty array this is skipped and
        // setAnswers changes nothing, so reloadData's state stays.
        if(answers!=null && answers.length>0) {
            for (Button aButton : choiceOptionButtons) {
                aButton.setSelected(false);
                aButton.setBackgroundResource(R.drawable.checkbox_choice_bg_selector);
                aButton.setTextColor(getResources().getColorStateList(R.color.checkbox_choice_text_color));
            }
        }
        setAnswers(answers);
    }

    //perform selecting
    private void clickOption(View view){
        Button checkbox = (Button) view;
        // Toggles the button: tapping the selected one deselects it and leaves no answer.
        boolean isChecked = !checkbox.isSelected();
        checkbox.setSelected(isChecked);
        if(checkbox.isSelected()) {
            checkbox.setBackgroundResource(R.mipmap.btn_test_option_selected);
            checkbox.setTextColor(textColorWhite());
        }
        else {
            checkbox.setBackgroundResource(R.mipmap.btn_test_option_unselect);
            checkbox.setTextColor(textColorBlue());
        }

        //clear all other answers
        for (Button aButton : choiceOptionButtons) {
            if(aButton==view) continue;
            aButton.setSelected(false);
            aButton.setBackgroundResource(R.mipmap.btn_test_option_unselect);
            aButton.setTextColor(textColorBlue());
        }
        //notify after 0.25s
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mASComponentViewInterface.asComponentViewDidFinishAnswer(MTOASCTrueFalseView.this);
            }
        }, 250);
    }

    private void clickHiddenButton(View view) {
        // Searches only inside the tapped row, so the shared CheckBoxId resolves to that row's
        // button and not the other row's.
        Button button = (Button) view.findViewById(CheckBoxId);
        if(button!=null) {
            clickOption(button);
        }
    }

}
