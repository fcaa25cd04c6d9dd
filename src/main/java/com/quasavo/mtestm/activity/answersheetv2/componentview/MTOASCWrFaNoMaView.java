/*
 * Builds a horizontal bar of four toggle buttons for one answer-sheet question: wronged,
 * favorited, noted and mastered. The constructor builds the bar only when isAvailable passes.
 * createSubViews then adds an icon-and-label column for each action and calls reloadData to show
 * each icon as on or off from the item's flags. Wronged is always written straight to asManager.
 * Favorited and mastered do the same unless a udbASInterface exists; then they save through
 * Globals.examManager() on a background thread and change local state only on success. Noted opens
 * a note editor with request code 11.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.EditQuestionNoteActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOAnswerQuestionFragment;
import com.quasavo.mtestm.activity.udb.UDBEditQuestionNoteActivity;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamQuestionNo;
import com.quasavo.mtestm.common.MTOUDBQuestionNo;

/**
 * Shows the mark-toggle bar for the question at asIndexPath, reading flags through item() and
 * writing them through asManager, both taken from the base class.
 */
public class MTOASCWrFaNoMaView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {

    /**
     * Kept as fields so reloadData and the click handlers can swap icons later; they stay null
     * until createSubViews runs.
     */
    ImageView wrongedIV;
    ImageView favoritedIV;
    ImageView notedIV;
    ImageView masteredIV;

    public MTOASCWrFaNoMaView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath asIndexPath, T asComponent) {
        super(context, asManager, asIndexPath, asComponent);
        // When the item is unavailable, no child views are built and the four image fields stay
        // null.
        if (isAvailable()) {
            createSubViews();
        }
    }

    /**
     * Returns false when there is no item, when the item is not a question, during an unfinished
     * test, or during an unfinished practice in strict mode. For example, a practice answer not
     * yet handed in is hidden in strict mode but shown in any other mode.
     */
    @Override
    public boolean isAvailable() {
        MTOBaseASItem pvt = item();
        if (pvt == null) {
            return false;
        }
        // only question items (type 0) show this bar
        if (pvt.type() != MTOAnswerSheetManager.MTBaseASItemType_Question) {
            return false;
        }
        // A test answer that is not handed in hides the bar, so marks cannot be toggled before
        // submission.
        if (asManager.answer() != null && asManager.answer().isTest() && !asManager.answer().handedIn()) {
            return false;
        }

        if (asManager.answer() != null && asManager.answer().isPractice() && !asManager.answer().handedIn()
                && asManager.option().practiceMode() == MTOAnswerSheetManager.MTBaseASPracticeMode_Strict) {
            return false;
        }
        return true;
    }

    @Override
    public void createSubViews() {
        // Clearing first means a repeated call does not add a second set of columns, and an
        // unavailable item leaves the bar empty.
        removeAllViews();
        if (!isAvailable()) {
            return;
        }
        setOrientation(LinearLayout.HORIZONTAL);
        // The 56 dp base height goes through calViewHeight before the dp-to-pixel conversion.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(calViewHeight(56)));
        setLayoutParams(params);

        setPadding(Globals.dpToPx(0), Globals.dpToPx(4), Globals.dpToPx(0), 0);
        setBackgroundColor(MTestMApplication.getInstance().getAttrColor(R.attr.prac_nav_bg, Globals.getColor(R.color.prac_nav_bg)));

        // The icon and its label get the same handler, so tapping either one toggles the same
        // flag.
        wrongedIV = new ImageView(getContext());
        TextView wrongedTV = new TextView(getContext());
        wrongedTV.setText(getContext().getString(R.string.error_prone_questions));
        addActionView(wrongedIV, wrongedTV);
        wrongedIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickedWronged();
            }
        });
        wrongedTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickedWronged();
            }
        });

        favoritedIV = new ImageView(getContext());
        TextView favoritedTV = new TextView(getContext());
        favoritedTV.setText(getContext().getString(R.string.favorites_count));
        addActionView(favoritedIV, favoritedTV);
        favoritedIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickedFavorited();
            }
        });
        favoritedTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickedFavorited();
            }
        });

        notedIV = new ImageView(getContext());
        TextView notedTV = new TextView(getContext());
        notedTV.setText(getContext().getString(R.string.notes_count));
        addActionView(notedIV, notedTV);
        notedIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickedNoted();
            }
        });
        notedTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickedNoted();
            }
        });

        masteredIV = new ImageView(getContext());
        TextView masteredTV = new TextView(getContext());
        masteredTV.setText(getContext().getString(R.string.mastered_count));
        addActionView(masteredIV, masteredTV);
        masteredIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickedMastered();
            }
        });
        masteredTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickedMastered();
            }
        });

        // The image views have no image until this call, so it sets the starting on or off icons.
        reloadData();
    }

    /**
     * Picks the on or off icon for each of the four flags of item(). It needs createSubViews to
     * have built the image views first.
     */
    public void reloadData() {
        if (item().wronged()) {
            wrongedIV.setImageResource(R.mipmap.icn_question_wronged_on);
        } else {
            wrongedIV.setImageResource(R.mipmap.icn_question_wronged_off);
        }

        if (item().favorited()) {
            favoritedIV.setImageResource(R.mipmap.icn_question_favorited_on);
        } else {
            favoritedIV.setImageResource(R.mipmap.icn_question_favorited_off);
        }

        if (item().noted()) {
            notedIV.setImageResource(R.mipmap.icn_question_noted_on);
        } else {
            notedIV.setImageResource(R.mipmap.icn_question_noted_off);
        }

        if (item().mastered()) {
            masteredIV.setImageResource(R.mipmap.icn_question_mastered_on);
        } else {
            masteredIV.setImageResource(R.mipmap.icn_question_mastered_off);
        }
    }

    protected void addActionView(ImageView imageView, TextView textView) {
        LinearLayout ll = new LinearLayout(getContext());
        // Each column gets weight 1, so the four columns share the bar's width equally.
        LayoutParams llParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(llParams);

        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setPadding(Globals.dpToPx(4), Globals.dpToPx(4), Globals.dpToPx(4), Globals.dpToPx(4));
        // The icon box is a fixed 28 dp square. With 4 dp padding on each side, FIT_XY stretches
        // the image into the 20 dp left inside.
        LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(Globals.dpToPx(28), Globals.dpToPx(28));
        ivParams.gravity = Gravity.CENTER_HORIZONTAL;
        ll.addView(imageView, ivParams);

        textView.setTextColor(textColorLight());
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        // The 14 base size is scaled by mFontSizeRatio; a ratio of 1.2 gives 16.8, in the default
        // scaled-pixel unit of setTextSize(float).
        textView.setTextSize((float) (mFontSizeRatio * 14.0));
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(28));
        llParams.gravity = Gravity.CENTER_HORIZONTAL;
        ll.addView(textView, tvParams);

        addView(ll);
    }

    /**
     * Inverts the current flag, stores it through asManager and sets the icon directly without
     * calling reloadData. Unlike favorited and mastered, it has no background save path.
     */
    protected void onClickedWronged() {
        boolean newWronged = !item().wronged();
        asManager.setQuestionWronged(asIndexPath, newWronged);
        if (newWronged) {
            wrongedIV.setImageResource(R.mipmap.icn_question_wronged_on);
        } else {
            wrongedIV.setImageResource(R.mipmap.icn_question_wronged_off);
        }
    }

    /**
     * Inverts the favorited flag. When a udbASInterface is present, the change is saved on a
     * background thread, and local state changes only after that save succeeds.
     */
    protected void onClickedFavorited() {
        final boolean newFavorited = !item().favorited();
        if (asManager.udbASInterface() != null) {
            final MTOAnswerQuestionFragment mainFragment = mASComponentViewInterface.getMainFragment();
            // The indicator starts on the UI thread before the task runs. onPostExecute stops it
            // whatever the outcome.
            mainFragment.getMActivity().startIndicatorWithMessage();
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                // These task fields carry the result from the background thread to onPostExecute.
                // A ret of 0 means success, and -1 means no question number matched the item key.
                int ret = 0;
                String errorMessage = "";
                @Override
                protected Void doInBackground(Void... params) {
                    MTOUDBQuestionNo questionNo = asManager.udbASInterface().getQuestionNoFromKey(item().key());
                    if(questionNo==null) {
                        ret = -1;
                        return null;
                    }
                    // Any nonzero return from the exam manager counts as failure, and its error
                    // text is read at once on the same background thread.
                    ret = Globals.examManager().udbSetQuestionFavorited(questionNo.questionId(), newFavorited);
                    if(ret!=0) {
                        errorMessage = Globals.examManager().getError().getLocalizedMessage();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    mainFragment.getMActivity().stopIndicator();
                    // asManager and the icon change only after a successful save, so the bar
                    // matches the saved value. On failure the old flag and icon stay and an alert
                    // is shown.
                    if(ret==0) {
                        asManager.setQuestionFavorited(asIndexPath, newFavorited);
                        if (newFavorited) {
                            favoritedIV.setImageResource(R.mipmap.icn_question_favorited_on);
                        } else {
                            favoritedIV.setImageResource(R.mipmap.icn_question_favorited_off);
                        }
                    }else {
                        // If the question number lookup failed, errorMessage keeps its initial
                        // value because no manager error was read.
                        mainFragment.getMActivity().alertMessage(errorMessage);
                    }
                }
            };
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // waiting on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Returning here keeps the local-only update below from also running on the udb path.
            return;
        }

        // Without a udbASInterface, the flag is set synchronously through asManager with no save
        // step or indicator.
        asManager.setQuestionFavorited(asIndexPath, newFavorited);
        if (newFavorited) {
            favoritedIV.setImageResource(R.mipmap.icn_question_favorited_on);
        } else {
            favoritedIV.setImageResource(R.mipmap.icn_question_favorited_off);
        }
    }

    /**
     * Opens a note editor and does not change the noted flag itself. The udbASInterface is checked
     * first, then the single-exam, homework and level-exam interfaces, then the multi-exam
     * interface. If no exam id can be found, nothing happens.
     */
    protected void onClickedNoted() {
        MTOAnswerQuestionFragment mainFragment = mASComponentViewInterface.getMainFragment();
        String examId = null;
        if(asManager.udbASInterface()!=null) {
            // On the udb path a missing question number ends the click silently. Otherwise the
            // question id and number are passed to the udb note editor.
            MTOUDBQuestionNo questionNo = asManager.udbASInterface().getQuestionNoFromKey(item().key());
            if(questionNo==null) {
                return;
            }
            Intent intent = new Intent();
            intent.setClass(getContext(), UDBEditQuestionNoteActivity.class);
            intent.putExtra("ARG_QUESTION_ID", questionNo.questionId());
            intent.putExtra("ARG_QUESTION_NO", questionNo.questionNo());
            // Request code 11 is sent through the main fragment, so the result comes back to that
            // fragment and not to this view.
            mainFragment.startActivityForResult(intent, 11);
            return;
        }
        // For these three interfaces the exam id comes from the current answer. If there is no
        // answer, examId stays null and the method returns below.
        if (asManager.singleExamASInterface() != null || asManager.doHomeworkASInterface() != null || asManager.levelExamASInterface() != null) {
            if (asManager.answer() != null) {
                examId = asManager.answer().examId();
            }
        } else if (asManager.multiExamASInterface() != null && item().type() == MTOAnswerSheetManager.MTBaseASItemType_Question) {
            MTOExamQuestionNo questionNo = asManager.multiExamASInterface().getQuestionNoFromKey(item().key());
            if (questionNo != null) {
                MTOExam exam = asManager.multiExamASInterface().getExam(questionNo.examId());
                if (exam != null) {
                    examId = exam.Id();
                }
            }
        }
        if (examId == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getContext(), EditQuestionNoteActivity.class);
        intent.putExtra("ARG_EXAM_ID", examId);
        intent.putExtra("ARG_QUESTION_NO", question().no());
        // Only a single-exam sheet with a loaded exam can mark the note as a custom test; every
        // other case passes false.
        if (asManager.singleExamASInterface() != null && asManager.singleExamASInterface().exam() != null) {
            intent.putExtra("ARG_IS_CUSTOM_TEST", asManager.singleExamASInterface().exam().isCustomTest());
        } else {
            intent.putExtra("ARG_IS_CUSTOM_TEST", false);
        }
        mainFragment.startActivityForResult(intent, 11);
    }

    /**
     * Works like onClickedFavorited but for the mastered flag. The udb path saves through
     * udbUpdateQuestionMastered, and asManager and the icon change only after a zero return.
     */
    protected void onClickedMastered() {
        final boolean newMastered = !item().mastered();
        if(asManager.udbASInterface()!=null) {
            final MTOAnswerQuestionFragment mainFragment = mASComponentViewInterface.getMainFragment();
            mainFragment.getMActivity().startIndicatorWithMessage();
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                int ret = 0;
                String errorMessage = "";
                @Override
                protected Void doInBackground(Void... params) {
                    // The key lookup runs on the background thread. A null question number sets
                    // ret to -1, so no save is tried and the alert path runs.
                    MTOUDBQuestionNo questionNo = asManager.udbASInterface().getQuestionNoFromKey(item().key());
                    if(questionNo == null) {
                        ret = -1;
                        return null;
                    }
                    ret = Globals.examManager().udbUpdateQuestionMastered(questionNo.questionId(), newMastered);
                    if(ret!=0) {
                        errorMessage = Globals.examManager().getError().getLocalizedMessage();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    mainFragment.getMActivity().stopIndicator();
                    if(ret==0) {
                        asManager.setQuestionMastered(asIndexPath, newMastered);
                        if (newMastered) {
                            masteredIV.setImageResource(R.mipmap.icn_question_mastered_on);
                        } else {
                            masteredIV.setImageResource(R.mipmap.icn_question_mastered_off);
                        }
                    }else {
                        mainFragment.getMActivity().alertMessage(errorMessage);
                    }
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }
        // Non-udb sheets toggle mastered straight away through asManager.
        asManager.setQuestionMastered(asIndexPath, newMastered);
        if (newMastered) {
            masteredIV.setImageResource(R.mipmap.icn_question_mastered_on);
        } else {
            masteredIV.setImageResource(R.mipmap.icn_question_mastered_off);
        }
    }

    /**
     * Adds no layout of its own; all sizing is set in createSubViews.
     */
    @Override
    public void layoutViews() {
        super.layoutViews();
    }

    /**
     * Always reports that nothing has changed, whatever the bar's toggles do.
     */
    @Override
    public boolean isStatusChanged() {
        return false;
    }
}
