/*
 * Builds the answer view for a correction question, with one row for each expected correction: a
 * numbered badge, a label showing the original text, an editable field, and a verdict line when
 * scores may be shown. Each field carries a text watcher that diffs the original text against the
 * field's text, or against the question's correct answer when that may be shown. The watcher then
 * redraws the label with deleted runs in red strikethrough and added runs in green. reloadData
 * fills the fields from the stored answer or falls back to the original text, and getAnswers and
 * fillData read the fields back for marking. compareString leaves its results in three fields that
 * the watcher reads straight after the call.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAnswerDesc;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswer;
import com.quasavo.mtestm.common.MTOQuestionDesc;
import com.quasavo.mtestm.model.Range;

import java.util.ArrayList;
import java.util.List;

public class MTOASCCorrectionView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {

    /**
     * Snapshot of the three permission checks, taken in createSubViews so that isStatusChanged can
     * tell when the live values have moved away from what the rows were built for.
     */
    protected boolean                   stCanShowCorrectAnswer;
    protected boolean                   stCanAnswer;
    protected boolean                   stCanShowScore;

    /**
     * One field per row and one original-text label per row, both indexed by blank number i.
     * createSubViews replaces both lists on every rebuild.
     */
    List<EditText>                      mFillInBlankTextFields = null;
    List<TextView>                      mOriginalTextLabels = null;
    /**
     * Set the first time Done is handled on the last field. Nothing in this class clears it, so
     * later Done presses on the same instance are consumed without posting the finish callback
     * again.
     */
    protected boolean                   mEnterKeyProcessed = false;

    /**
     * Outputs of the most recent compareString call. The ranges are start and length offsets into
     * mResultString, not into either input string.
     */
    private ArrayList<Range>            mAddedArray;
    private ArrayList<Range>            mDeletedArray;
    private String                      mResultString;

    /**
     * Rows are built only when isAvailable holds, so an instance for a non-correction item stays
     * empty.
     */
    public MTOASCCorrectionView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath indexPath, T asComponentViewInterface) {
        super(context, asManager, indexPath, asComponentViewInterface);
        if (isAvailable()) {
            createSubViews();
        }
    }

    /**
     * Returns false rather than failing when either the item or the question is missing.
     */
    @Override
    public boolean isAvailable() {
        MTOBaseASItem item = item();
        if (item == null) return false;

        MTOQuestion question = question();
        if (question == null) return false;

        // item type 0 is a question item, question type 14 is a correction question
        return item.type() == MTOAnswerSheetManager.MTBaseASItemType_Question && question.type() == MTOQuestion.MTQuestionType_Correction;
    }

    /**
     * True when any of canShowCorrectAnswer, canAnswer or canShowScore now differs from the value
     * captured by the last createSubViews.
     */
    @Override
    public boolean isStatusChanged() {
        return stCanShowCorrectAnswer != canShowCorrectAnswer() || stCanAnswer != canAnswer() || stCanShowScore != canShowScore();
    }

    /**
     * Rebuilds every row from scratch and captures the permission flags first. It ends by calling
     * reloadData, which needs the complete field list.
     */
    @Override
    public void createSubViews() {
        removeAllViews();
        if (!isAvailable()) {
            return;
        }

        stCanShowCorrectAnswer = canShowCorrectAnswer();
        stCanAnswer = canAnswer();
        stCanShowScore = canShowScore();

        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        this.setPadding(Globals.dpToPx(10.0), Globals.dpToPx(10.0), Globals.dpToPx(10.0), Globals.dpToPx(10.0));

        mFillInBlankTextFields = new ArrayList<>();
        mOriginalTextLabels = new ArrayList<>();

        // The row count comes from the number of correct answers. Row i takes its original text
        // from the option description numbered i + 1.
        int nCorrect = question().correctAnswers().length;
        for (int i = 0; i < nCorrect; i++) {
            LinearLayout mainLayout = new LinearLayout(mContext);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = Globals.dpToPx(12.0);
            mainLayout.setLayoutParams(layoutParams);

// main layout
            LinearLayout mainLayout0 = new LinearLayout(mContext);
            mainLayout0.setOrientation(LinearLayout.HORIZONTAL);
            mainLayout0.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            Button numberBtn = new Button(mContext);
            LinearLayout.LayoutParams leftNumberParams = new LinearLayout.LayoutParams(Globals.dpToPx(32.0), Globals.dpToPx(32.0));
            leftNumberParams.gravity = Gravity.TOP;
            leftNumberParams.topMargin = Globals.dpToPx(6.0);
            numberBtn.setLayoutParams(leftNumberParams);
            numberBtn.setPadding(0, 0, 0, 0);
            mainLayout0.addView(numberBtn);

            LinearLayout mainLayout1 = new LinearLayout(getContext());
            mainLayout1.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams mainLayout1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mainLayout1Params.leftMargin = Globals.dpToPx(6.0);
            mainLayout1.setLayoutParams(mainLayout1Params);
            mainLayout0.addView(mainLayout1);

            // The label starts as plain text. When reloadData sets the field text, the field's
            // watcher replaces it with the coloured diff.
            String originalText = getOriginalText(i);
            TextView marginOriginalTextView = new TextView(getContext());
            marginOriginalTextView.setTextSize((float) (19.0 * mFontSizeRatio));
            marginOriginalTextView.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, Globals.getColor(R.color.mt_text_dark)));
            marginOriginalTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            RelativeLayout.LayoutParams sameOriginalTextViewParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            sameOriginalTextViewParams.topMargin = Globals.dpToPx(0.0);
            marginOriginalTextView.setMinimumHeight(Globals.dpToPx(42.0));
            marginOriginalTextView.setText(originalText);

            mainLayout1.addView(marginOriginalTextView, mainLayout1Params);
            mOriginalTextLabels.add(marginOriginalTextView);

            // The watcher is bound to index i, so edits in this field redraw only label i.
            EditText mFillInBlankTextField = new EditText(mContext);
            LinearLayout.LayoutParams editTextParams = null;
            if (canShowCorrectAnswer()) {
                editTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mFillInBlankTextField.setSingleLine(false);
                mFillInBlankTextField.addTextChangedListener(new AttTextWatcher(i));
            }
            else {
                editTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mFillInBlankTextField.setSingleLine(false);
                mFillInBlankTextField.addTextChangedListener(new AttTextWatcher(i));
            }
            mFillInBlankTextField.setMinimumHeight(Globals.dpToPx(40.0));
            // In view mode the field is hidden, and only the label with its diff stays visible.
            if (asManager.answer().isView()) {
                mFillInBlankTextField.setVisibility(View.GONE);
            }
            editTextParams.gravity = Gravity.TOP;
            editTextParams.leftMargin = Globals.dpToPx(0.0);
            mFillInBlankTextField.setLayoutParams(editTextParams);

            String title = "" + (i + 1);
            numberBtn.setText(title);
            numberBtn.setTextColor(textColorBlue());
            numberBtn.setBackgroundResource(R.mipmap.btn_test_option_unselect);

            mFillInBlankTextField.setTextColor(textColorDark());
            mFillInBlankTextField.setTextSize((float) (19.0 * mFontSizeRatio));
            mFillInBlankTextField.setBackground(getEditTextBackgroundDrawable(MTestMApplication.getInstance().getAttrColor(R.attr.prac_content_stroke, Globals.getColor(R.color.prac_content_stroke))));
            mFillInBlankTextField.setPadding(Globals.dpToPx(5.0), 0, 0, 0);
            // Only the last field offers Done, which finishes the answer. Every earlier field
            // offers Next, which moves focus down one row.
            if (i == nCorrect - 1) {
                mFillInBlankTextField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                mFillInBlankTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                            // The guard lets the finish callback be posted at most once. The
                            // Handler posts it 250 ms later on the looper of the thread handling
                            // the editor action.
                            if (!mEnterKeyProcessed) {
                                mEnterKeyProcessed = true;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mASComponentViewInterface.asComponentViewDidFinishAnswer(MTOASCCorrectionView.this);
                                    }
                                }, 250);
                            }
                            // Returning true consumes the action, so the keyboard's default
                            // handling does not also run.
                            return true;
                        }
                        return false;
                    }
                });
            }
            else {
                mFillInBlankTextField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                mFillInBlankTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_NEXT) {
                            v.clearFocus();
                            // Finds v in the field list and focuses the field after it. With 3
                            // fields, Next on field 0 focuses field 1. The bound i + 1 < size
                            // means the last field can never match, and that field has the Done
                            // listener instead.
                            for (int i = 0; mFillInBlankTextFields != null && i + 1 < mFillInBlankTextFields.size(); i++) {
                                EditText ev = mFillInBlankTextFields.get(i);
                                if (ev == v) {
                                    ev = mFillInBlankTextFields.get(i + 1);
                                    ev.requestFocus();
                                    break;
                                }
                            }
                            return true;
                        }
                        return false;
                    }
                });
            }
            // The Next listener looks fields up when the event arrives, so adding the field after
            // its listener is set up is fine.
            mFillInBlankTextFields.add(mFillInBlankTextField);

            // When correct answers are shown, the field is read-only and the label shows the diff
            // against the correct answer.
            if (canShowCorrectAnswer()) {
                mFillInBlankTextField.setEnabled(false);
            }
            mainLayout1.addView(mFillInBlankTextField);
            mainLayout.addView(mainLayout0);

            // The verdict line says correct when answers()[i] is correct, and otherwise gives one
            // of two wrong notes depending on whether the correct answer is hidden. An unanswered
            // item gets the did-not-answer note. An answered item whose blank is empty, or that
            // has no answers() entry at i, leaves the line empty.
            if (canShowScore()) {
                TextView correctnessTextView = new TextView(mContext);
                correctnessTextView.setTextSize((float) (16.0 * mFontSizeRatio));
                correctnessTextView.setTextColor(textColorDark());

                MTOQuestionAnswer answer = item().answer();
                if (answer != null && answer.isAnswered()) {
                    String strAnswer = "";
                    String[] choiceAnswers = answer.getFillInBlankAnswers();
                    // A stored answer array shorter than the row count leaves later blanks as "",
                    // so those rows get no verdict text.
                    if (i < choiceAnswers.length) {
                        strAnswer = choiceAnswers[i];
                    }

                    MTOAnswerDesc[] kp = answer.answers();
                    if (strAnswer.length() > 0 && kp != null && kp.length > i) {
                        if (kp[i].isCorrect()) {
                            correctnessTextView.setText(mContext.getString(R.string.answer_is_correct));
                            correctnessTextView.setTextColor(answerCorrectColor());
                            mFillInBlankTextField.setBackground(getEditTextBackgroundDrawable(MTestMApplication.getInstance().getAttrColor(R.attr.prac_answer_correct, Globals.getColor(R.color.prac_answer_correct))));
                        }
                        else {
                            // Both wrong cases share the colour and the field background and
                            // differ only in the message.
                            if (isCorrectAnswerHidden()) {
                                correctnessTextView.setText(mContext.getString(R.string.wrong_correct_answer_hidden));
                                correctnessTextView.setTextColor(answerWrongColor());
                                mFillInBlankTextField.setBackground(getEditTextBackgroundDrawable(MTestMApplication.getInstance().getAttrColor(R.attr.prac_answer_wrong, Globals.getColor(R.color.prac_answer_wrong))));
                            }
                            else {
                                correctnessTextView.setText(mContext.getString(R.string.answer_is_wrong));
                                correctnessTextView.setTextColor(answerWrongColor());
                                mFillInBlankTextField.setBackground(getEditTextBackgroundDrawable(MTestMApplication.getInstance().getAttrColor(R.attr.prac_answer_wrong, Globals.getColor(R.color.prac_answer_wrong))));
                            }
                        }
                    }
                }
                else {
                    correctnessTextView.setText(MTestMApplication.sContext.getString(R.string.did_not_answer));
                    correctnessTextView.setTextColor(answerWrongColor());
                    mFillInBlankTextField.setBackground(getEditTextBackgroundDrawable(MTestMApplication.getInstance().getAttrColor(R.attr.prac_answer_wrong, Globals.getColor(R.color.prac_answer_wrong))));
                }

                // The field text is green in every scored row, overriding the dark colour set
                // earlier whatever the verdict.
                mFillInBlankTextField.setTextColor(textColorGreen());

                correctnessTextView.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams correctTextViewParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // 38 dp is the 32 dp badge plus the 6 dp left margin of the label column, so the
                // verdict lines up under the label.
                correctTextViewParam.leftMargin = Globals.dpToPx(38.0);
                correctTextViewParam.bottomMargin = Globals.dpToPx(5.0);
                mainLayout.addView(correctnessTextView, correctTextViewParam);
            }

            this.addView(mainLayout);
        }

        // This runs after the loop because reloadData indexes into mFillInBlankTextFields. Its
        // setText calls fire the watchers, which draw the first diffs.
        reloadData();
    }

    /**
     * Returns null once the answer is confirmed (view mode or handed in), or while correct answers
     * are shown. Otherwise it returns one trimmed string per field.
     */
    public String[] getAnswers() {
        boolean isConfirmed = asManager.answer().isView() || asManager.answer().handedIn();
        if (isConfirmed) {
            return null;
        }
        if (canShowCorrectAnswer()) {
            return null;
        }

        List<String> answerArray = new ArrayList<>();
        for (int i=0; i<mFillInBlankTextFields.size(); i++) {
            EditText mTextField = mFillInBlankTextFields.get(i);

            String answer = mTextField.getText().toString().trim();
            String originalText = getOriginalText(i);
            // Text left equal to the original counts as unanswered. A field holding "He go home "
            // trims to "He go home", and if that matches the original text the result is "".
            if (answer.compareTo(originalText) == 0) {
                answer = "";
            }

            answerArray.add(answer);
        }

        return answerArray.toArray(new String[answerArray.size()]);
    }

    /**
     * Hands the field answers to the question for marking against the item's answer record. It
     * does nothing when the view is unavailable, answering is not allowed, or getAnswers returns
     * null.
     */
    @Override
    public void fillData() {
        if (!isAvailable()) {
            return;
        }

        if (!canAnswer()) {
            return;
        }

        String[] answers = getAnswers();
        if (answers == null) {
            return;
        }

        question().markFillInBlankAnswers(answers, item().answer());
    }

    /**
     * Picks which stored answers to show, fills every field with its original text when there are
     * none, and then writes each stored entry into its field. Each setText fires that field's
     * watcher, which redraws the label.
     */
    public void reloadData() {
        String[] choiceAnswers  = null;

        // With correct answers visible, the stored answer is read only outside view mode. In view
        // mode the fields fall back to the original text, and the watchers still diff against the
        // correct answer.
        if (canShowCorrectAnswer() && !isCorrectAnswerHidden()) {
            if (!asManager.answer().isView()) {
                MTOQuestionAnswer answer = item().answer();
                if (answer != null) {
                    choiceAnswers = answer.getFillInBlankAnswers();
                }
            }

            if (choiceAnswers == null || choiceAnswers.length == 0) {
                for (int i = 0; i<mQuestion.correctAnswers().length; i++) {
                    String originalAnwser = getOriginalText(i);

                    EditText editText = mFillInBlankTextFields.get(i);
                    editText.setText(originalAnwser);
                }
            }
        }
        else {
            MTOQuestionAnswer answer = item().answer();
            if (answer != null) {
                choiceAnswers = answer.getFillInBlankAnswers();
            }

            if (choiceAnswers == null || choiceAnswers.length == 0) {
                for (int i = 0; i<mQuestion.correctAnswers().length; i++) {
                    String originalAnwser = getOriginalText(i);

                    EditText editText = mFillInBlankTextFields.get(i);
                    editText.setText(originalAnwser);
                }
            }
        }

        // Stored entry i goes to field i, so the stored array must not be longer than the field
        // list. An empty entry shows the original text again.
        for (int i=0; choiceAnswers != null && i<choiceAnswers.length; i++) {
            EditText textField = mFillInBlankTextFields.get(i);

            if (choiceAnswers[i].length() == 0) {
                String answer = getOriginalText(i);
                textField.setText(answer);
            }
            else {
                textField.setText(choiceAnswers[i]);
            }
        }
    }

    /**
     * Mirrors the last loop of reloadData for caller-supplied answers. A null array changes
     * nothing, and "" maps back to the original text, reversing what getAnswers does.
     */
    public void setAnswers(String[] answers) {
        for (int i=0; answers != null &&i<answers.length; i++) {
            EditText textField = mFillInBlankTextFields.get(i);

            if (answers[i].length() == 0) {
                String answer = getOriginalText(i);
                textField.setText(answer);
            }
            else {
                textField.setText(answers[i]);
            }
        }
    }

    /**
     * Blank numbers are 0-based but description numbers are 1-based, so blank 0 reads the
     * description with no() == 1. Returns "" when there are no descriptions or no match.
     */
    private String getOriginalText(int no) {
        if (question().optionDescs() == null) {
            return "";
        }

        for (MTOQuestionDesc desc : question().optionDescs()) {
            if (desc.no() == no + 1) {
                return desc.textDesc();
            }
        }

        return "";
    }

    /**
     * Returns the question's expected text for blank no, or "" when there are no answers or the
     * index is past the end.
     */
    private String getCorrectAnswer(int no) {
        String[] answers = question().getFillInBlankAnswers();
        if (answers == null) {
            return "";
        }

        if (no >= answers.length) {
            return "";
        }

        return answers[no];
    }

    /**
     * These accessors return the results of the last compareString call, replaced on every call.
     */
    private ArrayList<Range> getAddedRanges() {
        return mAddedArray;
    }

    private ArrayList<Range> getDeletedRanges() {
        return mDeletedArray;
    }

    private String getResultString() {
        return mResultString;
    }

    // Diffs original against revised, building a merged result string with ranges of deleted and added text
    private void compareString(String original, String revised) {
        ArrayList<Range> addedArray = new ArrayList<>();
        ArrayList<Range> deletedArray = new ArrayList<>();

        // These hold the current run of differences until a matching character, or the end of the
        // input, flushes them into resultString.
        String deletedString = "";
        String addedString = "";
        String resultString = "";

        int i = 0, j = 0;
        // Walks original only, and the loop ends once original is used up. Matching characters are copied
        // through. Each run of differences is written as the deleted original text followed by the
        // added revised text, and ranges record where each run starts in resultString. Example:
        // "abcdef" against "abXdef" gives "abcXdef", with deleted (2,1) for "c" and added (3,1)
        // for "X".
        while (i < original.length()){
            int nextI = i + 1;
            String c1 = original.substring(i, nextI);

            // Once revised runs out, everything left in original counts as deleted.
            if (j >= revised.length()){
                deletedString += original.substring(i);
                break;
            }

            int nextJ = j + 1;
            String c2 = revised.substring(j, nextJ);
            if (c1.compareTo(c2) == 0){
                // Each range is recorded with resultString.length() before the run is appended, so
                // the location is where the run starts in the merged text.
                if (deletedString.length() > 0){
                    Range range = new Range(resultString.length(), deletedString.length());
                    deletedArray.add(range);
                    resultString += deletedString;
                    deletedString = "";
                }
                if (addedString.length() > 0){
                    Range range = new Range(resultString.length(), addedString.length());
                    addedArray.add(range);
                    resultString += addedString;
                    addedString = "";
                }

                resultString += c1;

                i = nextI;
                j = nextJ;
            }
            else{
                // Looks ahead for a point where the strings line up again. It tries up to 10
                // starting offsets in revised, each taking a chunk of at most 5 characters. A chunk
                // is accepted only if it occurs in original no more than 10 characters past i. The
                // last character of revised is never used as a starting offset.
                int k0 = 0;
                boolean bFound = false;
                while (k0 < 10 && j + k0 < revised.length() - 1){
                    // Chunk length is min(5, characters left from j + k0). With revised "abXdef", j 2
                    // and k0 1: 3 + 5 > 6, so the length is 6 - 3 = 3 and the chunk is "def".
                    String findstr = revised.substring(j + k0, (j + k0 + 5 > revised.length() ? revised.length() - (j + k0) : 5) + j + k0);

                    Range range = new Range(0,0);
                    range.location = original.indexOf(findstr, i);
                    range.length = findstr.length();
                    if (range.location != -1 && range.location <= i + 10){
                        // Skipped original text becomes deleted and skipped revised text becomes added,
                        // and the next pass then matches at the realigned point. In the example,
                        // "def" is found at 3, so "c" is deleted, "X" is added and i, j both
                        // become 3.
                        deletedString += original.substring(i, range.location);
                        i += range.location - i;
                        // With k0 0 the chunk starts at j itself, so only original text is
                        // skipped. Original "abXcdef" against revised "abcdef": at i 2 the chunk
                        // "cdef" is found at 3, "X" is deleted, i becomes 3 and j stays 2, giving
                        // "abXcdef" with deleted (2,1).
                        if (k0 > 0){
                            addedString += revised.substring(j, j + k0);
                            j += k0;
                        }
                        bFound = true;
                        break;
                    }

                    k0 ++;
                }

                if (bFound){
                    continue;
                }

                // With no realignment point, one character from each side joins the runs. Original
                // "ab" against revised "xy" gives "abxy", with deleted (0,2) and added (2,2).
                deletedString += c1;
                addedString += c2;
                i ++;
                j ++;
            }
        }
        // Revised text left after original is used up counts as added. Original "ab" against
        // revised "abcd" gives "abcd" with added (2,2).
        if (j < revised.length()){
            addedString += revised.substring(j);
        }

        // Final flush, in the same deleted-then-added order as inside the loop.
        if (deletedString.length() > 0){
            Range range = new Range(resultString.length(), deletedString.length());
            deletedArray.add(range);
            resultString += deletedString;
        }
        if (addedString.length() > 0){
            Range range = new Range(resultString.length(), addedString.length());
            addedArray.add(range);
            resultString += addedString;
        }
        // The three results are replaced together, and the watcher reads them right after the
        // call.
        mAddedArray = addedArray;
        mDeletedArray = deletedArray;
        mResultString = new String(resultString);
    }

    /**
     * Redraws one row's label from its field. Only afterTextChanged does work.
     */
    private class AttTextWatcher implements TextWatcher {
        int no;

        public AttTextWatcher(int no) {
            this.no = no;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The index check keeps a watcher from reaching a label list rebuilt with fewer rows.
            if (no >=0 && mOriginalTextLabels != null && no < mOriginalTextLabels.size()) {
                String original = getOriginalText(no);
                String revised = editable.toString();

                // While correct answers are shown, the label diffs the original against the
                // correct answer, so typed text has no effect on it.
                if (canShowCorrectAnswer() && !isCorrectAnswerHidden()) {
                    revised = getCorrectAnswer(no);
                }

                compareString(original, revised);
                String text = getResultString();
                SpannableString spannableString = new SpannableString(text);

                TextView sameOriginalTextView = mOriginalTextLabels.get(no);
                int i = 0;
                List<Range> addedRangeArray = getAddedRanges();
                List<Range> deletedRangeArray = getDeletedRanges();

                // Added runs get green text, and deleted runs get red text plus strikethrough.
                // Every range comes from the same compareString result as the text, so it stays
                // within bounds.
                for (i=0; addedRangeArray != null && i<addedRangeArray.size(); i++) {
                    Range range = addedRangeArray.get(i);
                    spannableString.setSpan(new ForegroundColorSpan(textColorGreen()), range.location, range.location + range.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                for (i=0; deletedRangeArray != null && i<deletedRangeArray.size(); i++) {
                    Range range = deletedRangeArray.get(i);
                    spannableString.setSpan(new ForegroundColorSpan(textColorRed()), range.location, range.location + range.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new StrikethroughSpan(), range.location, range.location + range.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                sameOriginalTextView.setText(spannableString);

            }
        }
    }

    @Override
    public void layoutViews() {
        super.layoutViews();
    }

    /**
     * The answers are read from the old fields before createSubViews replaces them, then restored.
     * When getAnswers returns null, setAnswers changes nothing and the fields keep what reloadData
     * put in them.
     */
    @Override
    public void recreateSubViews() {
        initData();
        String[] answers = getAnswers();
        createSubViews();
        setAnswers(answers);
    }

}
