/*
 * Hosts answer-sheet pages built by MTOSQSAnswerQuestionFragment. onCreate loads the sheet
 * structure and pages if they are not loaded yet, then starts answering. On failure it shows the
 * manager's error and exits; on success it moves the pager to the manager's current page. A popup
 * menu changes the font size, opens settings, or opens the current question in an editor, and a
 * successful edit (request 13) reloads that item. mDataIsModified is sent back to the caller in
 * the result intent when the activity finishes.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.editexam.EditOneQuestionActivity;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOEditExamOneQuestion;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.listenerinterface.AppBackFrontListener;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;

import java.util.ArrayList;
import java.util.List;

public class MTOSQSAnswerQuestionActivity extends MTOAnswerQuestionActivity
        implements MTOAnswerQuestionVMInterface, AppBackFrontListener {

    PopMenu mPopMenu;
    boolean mDataIsModified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fragmentClass = MTOSQSAnswerQuestionFragment.class;
        super.onCreate(savedInstanceState);

        // The base onCreate may already have finished the activity, in which case no loading is
        // done.
        if ( isFinishing() == true ) {
            return;
        }

        int retErr = 0;

        mDataIsModified = false;

        // loadStruct, initPages and startAnswer run in order, and the first non-zero code skips
        // the rest. If pages are already loaded, only startAnswer runs.
        if ( !asManager().pageIsLoaded() ) {
            retErr = asManager().loadStruct();
            if ( retErr == 0 ) {
                retErr = asManager().initPages();
            }
        }

        if ( retErr == 0 ) {
            retErr = asManager().startAnswer();
        }

        // The adapter is notified even when an error occurred, before the dialog is shown.
        mVPQuestion.getAdapter().notifyDataSetChanged();

        if ( retErr != 0 ) {
            alertMessage(asManager().getError().getLocalizedMessage(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Exiting through exitAcvitity also fills data for the current page first.
                    exitAcvitity(true);
                }
            });

            return;
        }

        mVPQuestion.setCurrentItem(getViewModel().asManager().getCurPageNo(), true);

        updateAnswerSheetUI();
    }

    /**
     * Read only in doBeforeFinish, where it becomes the "data_is_modified" result extra.
     */
    public void setDataIsModified( boolean modified ) {
        mDataIsModified = modified;
    }

    @Override
    public void moreAction() {

        mPopMenu = new PopMenu(this);
        List<PopMenuItem> list = new ArrayList<>();
        list.add(new PopMenuItem(R.mipmap.icn_increase_text, getString(R.string.increase_text)));
        list.add(new PopMenuItem(R.mipmap.icn_decrease_text, getString(R.string.decrease_text)));
        list.add(new PopMenuItem(R.mipmap.icn_detailmore_settings, getString(R.string.more_settings)));
        list.add(new PopMenuItem(R.mipmap.icn_update_exam_question, getString(R.string.update)));

        int width = Globals.dpToPx(180);
        // 44 dp per item plus 20 dp; with the four items here that is dpToPx(196).
        int height = Globals.dpToPx(44 * list.size() + 20);

        // The x offset of -width + 45 dp shifts the menu left from the anchor; with width 180 dp,
        // it starts 135 dp left of mMoreBarArea.
        mPopMenu.setHeight(height)
                .setWidth(width)
                .showIcon(true)
                .dimBackground(true)
                .needAnimationStyle(true)
                .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                .addMenuList(list).
                setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                    public void onMenuItemClick(int position) {

                        // Positions follow the order the items were added to the list above.
                        if ( position == 0 ) {
                            if (getViewModel().canIncreaseExamFontSizeRatio()) {
                                getViewModel().increaseExamFontSizeRatio();
                                // The activity is recreated so the pages are rebuilt at the new
                                // font size ratio.
                                recreateMe();
                            }
                        }
                        else if ( position == 1 ) {
                            if (getViewModel().canDecreaseExamFontSizeRatio()) {
                                getViewModel().decreaseExamFontSizeRatio();
                                recreateMe();
                            }
                        }
                        else if ( position == 2 ) {
                            Intent moreSettingsIntent = new Intent();
                            moreSettingsIntent.setClass(MTOSQSAnswerQuestionActivity.this, MTOAQSettingsActivity.class);
                            moreSettingsIntent.putExtra("ARG_ASMANAGER", getViewModel().asManager());
                            startActivity(moreSettingsIntent);
                        }
                        else if ( position == 3 ) {
                            updateQuestion();
                        }

                    }
                }).showAsDropDown(mMoreBarArea, -width+Globals.dpToPx(45), 0);
    }



    /**
     * Works only for a question item when the manager has a single-exam interface with an exam.
     * Otherwise it returns without doing anything.
     */
    void updateQuestion() {
        MTOBaseASItemIndexPath itemIndexPath = asManager().getCurItemIndexPath();
        MTOBaseASItem mBaseASItem = asManager().getItemAtIndexPath(itemIndexPath);
        if (mBaseASItem == null) {
            return;
        }

        if (mBaseASItem.type() != MTOAnswerSheetManager.MTBaseASItemType_Question) {
            return;
        }

        MTOExam mExam = null;
        if (asManager().singleExamASInterface() != null) {
            mExam = asManager().singleExamASInterface().exam();
        }
        if (mExam == null) {
            return;
        }

        MTOQuestion mQuestion = asManager().getQuestion(itemIndexPath);
        if (mQuestion == null) {
            return;
        }

        MTOEditExamOneQuestion mEditExamOneQuestion;
        mEditExamOneQuestion = Globals.examManager().localGetEditExamOneQuestion(mExam.Id(), mQuestion.no());
        // mEditExamOneQuestion is weak-referenced

        mEditExamOneQuestion.setWeakReference(true);
        // The editor receives a handle to the edit object, not the object itself. Request code 13
        // is matched in onActivityResult.
        Intent editQuestionIntent = new Intent();
        editQuestionIntent.setClass(this, EditOneQuestionActivity.class);
        editQuestionIntent.putExtra("ARG_EDIT_QUESTION_HANDLE", mEditExamOneQuestion.getInstanceHandle());
        editQuestionIntent.putExtra("ARG_QUESTION_NO", mQuestion.no());
        startActivityForResult(editQuestionIntent, 13);
    }

    @Override
    public void exitAcvitity(boolean doConfirm) {
        // Data for the current page is filled before the base exit logic runs.
        fillData(asManager().getCurPageNo());
        super.exitAcvitity(doConfirm);
    }

    @Override
    public void doBeforeFinish() {
        // The launching intent is reused as the result. The extra added after setResult is still
        // included, because the same Intent object is passed.
        Intent data = getIntent();
        setResult(RESULT_OK, data);

        data.putExtra("data_is_modified", mDataIsModified);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the editor reloads the current item and refreshes; a
        // cancel leaves the page as it was.
        if (requestCode == 13) {
            if (resultCode == RESULT_OK) {
                asManager().reloadCurrentItem();
                refresh();
            }
        }
    }
}
