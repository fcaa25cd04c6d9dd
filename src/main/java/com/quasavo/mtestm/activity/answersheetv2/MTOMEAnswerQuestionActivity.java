/*
 * Runs the answer-sheet screen for a question set that spans several exams, on top of the shared
 * answering activity, and shows its pages with MTOMEAnswerQuestionFragment. Startup loads the
 * answer-sheet structure and pages only if they are not already loaded, then starts answering,
 * then starts the duration timer. Any failure shows the manager's error and leaves the screen. The
 * "more" menu gives text-size and settings actions, and it adds an update action only when the
 * current question's exam may be edited. After the editor returns with success, the current item
 * is reloaded.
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
import com.quasavo.mtestm.common.MTOExamQuestionNo;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.listenerinterface.AppBackFrontListener;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;

import java.util.ArrayList;
import java.util.List;

public class MTOMEAnswerQuestionActivity extends MTOAnswerQuestionActivity implements MTOAnswerQuestionVMInterface, AppBackFrontListener {

    PopMenu mPopMenu;
    /**
     * Menu position that opens the question editor; it is set to 3 only when the update entry is
     * appended. Position 0 is tested first in the click handler, so the initial 0 never reaches
     * updateQuestion.
     */
    private int indexUpdateExamQuestion = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the page fragment type is already set while the base
        // onCreate runs.
        fragmentClass = MTOMEAnswerQuestionFragment.class;
        super.onCreate(savedInstanceState);
        if (this.isFinishing()) return;

        // Each manager step returns 0 on success, and a nonzero result skips every later step. An
        // already loaded sheet skips loading the structure and the pages, and goes straight to
        // startAnswer.
        int ret = 0;
        if(!asManager().pageIsLoaded()) {
            ret = asManager().loadStruct();
            if (ret == 0) {
                ret = asManager().initPages();
            }
        }
        if(ret == 0)
            ret = asManager().startAnswer();
        // The pager adapter is refreshed even when a step failed, before the error is shown.
        mVPQuestion.getAdapter().notifyDataSetChanged();
        // On failure the error dialog's button closes the activity, and the return keeps the timer
        // and ads from starting.
        if (ret != 0) {
            alertMessage(asManager().getError().getLocalizedMessage(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitAcvitity(true);
                }
            });
            return;
        }

        // The pager jumps to the page number the manager holds as current.
        mVPQuestion.setCurrentItem(this.getViewModel().asManager().getCurPageNo(), true);
        initDurationDown();
        createDurationTimer();
        // A zero delay queues the first timer tick right after onCreate, instead of waiting one
        // interval.
        this.mDurationTimerHandler.postDelayed(mDurationRunnable, 0);

        updateAnswerSheetUI();
        loadBannerAd();
    }

    @Override
    public void moreAction() {
        // The popup is built on every call. The early returns below leave it unshown when the
        // current item, the multi-exam lookup, or its question number is missing.
        mPopMenu = new PopMenu(this);
        List<PopMenuItem> listMenuItem = new ArrayList<PopMenuItem>();
        listMenuItem.add(new PopMenuItem(R.mipmap.icn_increase_text, getString(R.string.increase_text)));
        listMenuItem.add(new PopMenuItem(R.mipmap.icn_decrease_text, getString(R.string.decrease_text)));
        listMenuItem.add(new PopMenuItem(R.mipmap.icn_detailmore_settings, getString(R.string.more_settings)));
        int popWidth = Globals.dpToPx(180);
        MTOBaseASItemIndexPath itemIndexPath = asManager().getCurItemIndexPath();
        MTOBaseASItem asItem = asManager().getItemAtIndexPath(itemIndexPath);
        if(asItem == null) return;

        if(asManager().multiExamASInterface() == null) return;
        MTOExamQuestionNo examQuestionNo = asManager().multiExamASInterface().getQuestionNoFromKey(asItem.key());
        if(examQuestionNo == null) return;
        MTOExam exam = asManager().multiExamASInterface().getExam(examQuestionNo.examId());

        boolean canUpdate = false;
        // Editing is allowed when the exam is not found, when it is local, or when the current
        // user wrote it and it is not homework.
        if(exam == null || exam.isLocal()) canUpdate = true;
        else if(exam != null && exam.authorIdIs(Globals.account().userId()) && !exam.isHomework()) canUpdate = true;
        // An answer that is a test and not yet handed in turns editing off, whatever the exam
        // checks found.
        if(this.asManager().answer() != null && this.asManager().answer().isTest() && !this.asManager().answer().handedIn()) canUpdate = false;
        if(canUpdate){
            listMenuItem.add(new PopMenuItem(R.mipmap.icn_update_exam_question, getString(R.string.update)));
            indexUpdateExamQuestion = 3;
        }

        // Each entry takes 44dp plus 20dp padding, so 3 entries give 152dp and 4 give 196dp.
        int popHeight = Globals.dpToPx(20 + listMenuItem.size() * 44);
        // The x offset of -180dp + 45dp = -135dp moves the 180dp popup left, so it ends near the
        // right edge of the more-button area.
        mPopMenu.setHeight(popHeight)
                .setWidth(popWidth)
                .showIcon(true)
                .dimBackground(true)
                .needAnimationStyle(true)
                .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                .addMenuList(listMenuItem)
                .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position) {
                        if (position == 0) {
                            if (getViewModel().canIncreaseExamFontSizeRatio()) {
                                getViewModel().increaseExamFontSizeRatio();
                                recreateMe();
                            }
                        }
                        else if (position == 1) {
                            if (getViewModel().canDecreaseExamFontSizeRatio()) {
                                getViewModel().decreaseExamFontSizeRatio();
                                recreateMe();
                            }
                        }
                        else if (position == 2) {
                            Intent intent = new Intent();
                            intent.setClass(MTOMEAnswerQuestionActivity.this, MTOAQSettingsActivity.class);
                            intent.putExtra("ARG_ASMANAGER", getViewModel().asManager());
                            startActivity(intent);
                        } else if (position == indexUpdateExamQuestion) {
                            updateQuestion();
                        }
                    }
                })
                .showAsDropDown(mMoreBarArea, -popWidth + Globals.dpToPx(45), 0);
    }

    /**
     * Opens the single-question editor for the current item. It silently does nothing unless the
     * item, its exam, and its question can all be resolved.
     */
    void updateQuestion() {
        MTOBaseASItemIndexPath itemIndexPath = asManager().getCurItemIndexPath();
        MTOBaseASItem asItem = asManager().getItemAtIndexPath(itemIndexPath);
        if(asItem == null) return;
        // only question items can be edited
        if(asItem.type() != MTOAnswerSheetManager.MTBaseASItemType_Question) return;
        if(asManager().multiExamASInterface() == null) return;
        MTOExamQuestionNo examQuestionNo = asManager().multiExamASInterface().getQuestionNoFromKey(asItem.key());
        if(examQuestionNo == null) return;
        MTOExam exam = asManager().multiExamASInterface().getExam(examQuestionNo.examId());
        if(exam == null) return;
        MTOQuestion question = asManager().getQuestion(itemIndexPath);
        if(question == null) return;
        MTOEditExamOneQuestion editOneQuestion = Globals.examManager().localGetEditExamOneQuestion(exam.Id(), question.no());
        // The edit object goes to the editor as a handle, not as a parcel.
        editOneQuestion.setWeakReference(true);
        Intent intent = new Intent();
        intent.setClass(this, EditOneQuestionActivity.class);
        intent.putExtra("ARG_EDIT_QUESTION_HANDLE", editOneQuestion.getInstanceHandle());
        intent.putExtra("ARG_QUESTION_NO", question.no());
        // Request code 13 ties this launch to the check in onActivityResult.
        startActivityForResult(intent, 13);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the editor launch reloads the current item and refreshes
        // the screen, and a cancel leaves the page unchanged.
        if(requestCode == 13 && resultCode == RESULT_OK) {
            asManager().reloadCurrentItem();
            refresh();
        }
    }


}
