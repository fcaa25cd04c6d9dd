/*
 * Runs the homework answering screen: it prepares the answer sheet, drives the question pager and
 * duration timer, and offers a pop-up menu for text size and settings. onCreate loads the
 * answer-sheet structure and pages when needed and starts the answer. On failure it shows the
 * error and exits. On success it jumps to the current page and starts the timer. After hand-in,
 * doAfterHandedIn calls updateHomework, which saves and uploads the answer in the background when
 * needed. It then either exits or opens the answer report. mUpdating keeps a second hand-in from
 * starting while one is still running.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.listenerinterface.AppBackFrontListener;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;

import java.util.ArrayList;
import java.util.List;

public class MTOHWAnswerQuestionActivity extends MTOAnswerQuestionActivity implements MTOAnswerQuestionVMInterface, AppBackFrontListener{
    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Assigned before super.onCreate so the fragment class is already set during that call.
        fragmentClass = MTOHWAnswerQuestionFragment.class;
        super.onCreate(savedInstanceState);
        // Stops here if the base class has already decided to finish the activity.
        if(isFinishing()) return;

        int errCode;
        mUpdating = false;
        errCode = 0;
        // Structure and pages are loaded only on the first entry. Each step runs only while the
        // previous one returned 0, and startAnswer runs only if everything before it succeeded.
        if (!asManager().pageIsLoaded()) {
            errCode = asManager().loadStruct();
            if (errCode == 0) {
                errCode = asManager().initPages();
            }
        }
        if (errCode == 0) {
            errCode = asManager().startAnswer();
        }
        // The pager adapter is refreshed even on failure, before the error alert is shown.
        mVPQuestion.getAdapter().notifyDataSetChanged();
        if(errCode != 0){
            alertMessage(asManager().getError().getLocalizedMessage(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismissing the error alert leaves the activity, so the pager is never
                    // positioned and the timer never starts.
                    exitAcvitity(true);
                }
            });
            return;
        }

        mVPQuestion.setCurrentItem(getViewModel().asManager().getCurPageNo(), true);
        initDurationDown();
        createDurationTimer();
        // A delay of 0 runs the duration runnable on the handler's next pass instead of inline.
        mDurationTimerHandler.postDelayed(mDurationRunnable, 0);
        updateAnswerSheetUI();
        loadBannerAd();
    }

    //region moreAction
    PopMenu mPopMenu;
    @Override
    public void moreAction() {
        mPopMenu = new PopMenu(MTOHWAnswerQuestionActivity.this);

        List<PopMenuItem> popMenuItemList = new ArrayList<>();
        popMenuItemList.add(new PopMenuItem(R.mipmap.icn_increase_text, MTOHWAnswerQuestionActivity.this.getString(R.string.increase_text)));
        popMenuItemList.add(new PopMenuItem(R.mipmap.icn_decrease_text, MTOHWAnswerQuestionActivity.this.getString(R.string.decrease_text)));
        popMenuItemList.add(new PopMenuItem(R.mipmap.icn_detailmore_settings, MTOHWAnswerQuestionActivity.this.getString(R.string.more_settings)));
        int popMenuWidth = Globals.dpToPx(180);
        // 44dp per item plus 20dp of padding; with the three items above this gives 3 * 44 + 20 =
        // 152dp.
        int popMenuHeight = Globals.dpToPx(popMenuItemList.size() * 44 + 20);

        mPopMenu.setHeight(popMenuHeight)
                .setWidth(popMenuWidth)
                .showIcon(true)
                .dimBackground(true)
                .needAnimationStyle(true)
                .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                .addMenuList(popMenuItemList)
                .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int index) {
                        // Indices follow the order of popMenuItemList. A font change is applied
                        // only when the view model allows it, and is followed by recreateMe.
                        if (index == 0) { //increase text
                            if (getViewModel().canIncreaseExamFontSizeRatio()) {
                                getViewModel().increaseExamFontSizeRatio();
                                recreateMe();
                            }
                        } else {
                            if (index == 1) { //decrease text
                                if (getViewModel().canDecreaseExamFontSizeRatio()) {
                                    getViewModel().decreaseExamFontSizeRatio();
                                    recreateMe();
                                }
                            }
                            else {
                                if(index == 2) { //more settings
                                    Intent intent = new Intent();
                                    intent.setClass(MTOHWAnswerQuestionActivity.this, MTOAQSettingsActivity.class);
                                    // The answer-sheet manager is handed to the settings screen
                                    // through the intent extra "ARG_ASMANAGER".
                                    intent.putExtra("ARG_ASMANAGER", getViewModel().asManager());
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                });
        // The x offset is -180dp + 45dp = -135dp, which shifts the menu left of the more-bar
        // anchor.
        mPopMenu.showAsDropDown(mMoreBarArea, -1*popMenuWidth + Globals.dpToPx(45), 0);
    }
    //endregion

    //region update homework
    boolean mUpdating;

    @Override
    public void doAfterHandedIn() {
        // Blocks re-entry while an upload is in progress. The flag is cleared both here in the
        // callback and in onPostExecute.
        if(mUpdating) return;
        mUpdating = true;
        updateHomework(new updateHomeworkCallback() {
            @Override
            public void onUpdateHomeworkCompleted(boolean success) {
                mUpdating = false;
                MTOGroupHomework homework = asManager().doHomeworkASInterface().homework();
                // If the homework is not yet ended and its results are meant to be seen only after
                // the end, the activity closes without opening the report.
                if(homework != null  && !homework.isEnded() && homework.seeResultAfterEnd()) { //not ended, don't goto answer report
                    exitAcvitity(true);
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(MTOHWAnswerQuestionActivity.this, MTOAnswerReportActivity.class);
                intent.putExtra("ARG_ASMANAGER", asManager());
                // The report is opened with request code 22. onActivityResult below only delegates
                // to the superclass.
                startActivityForResult(intent, 22);
            }
        });
    }

    protected interface updateHomeworkCallback {
        public void onUpdateHomeworkCompleted(boolean success);
    }

    /**
     * Completes with false when there is no homework. When the homework is already handed in and
     * not being redone, it completes with true at once, with no upload.
     */
    protected void updateHomework(final updateHomeworkCallback callback){
        final MTOGroupHomework homework = asManager().doHomeworkASInterface().homework();
        if(homework == null) {
            callback.onUpdateHomeworkCompleted(false);
            return;
        }
        boolean isRedoing = Globals.examManager().localIsMTGroupHomeworkRedoing(homework.Id());
        if(!homework.isHandedIn() || isRedoing) {
            final String homeworkId = homework.Id();
            startIndicatorWithMessage();
            new AsyncTask<Void, Void, Void>() {
                MTOError error;
                @Override
                protected Void doInBackground(Void... params){
                    error = null;
                    MTOExamManager examManager = Globals.examManager();
                    // The current answer is saved before the upload so that
                    // uploadMTGroupHomeworkAnswer sends the latest state.
                    examManager.localSaveHomeworkExamAnswerUnUploaded(homeworkId, asManager().answer().Id()); //save current answer first before upload
                    int errCode = examManager.uploadMTGroupHomeworkAnswer(homeworkId);
                    if(errCode != 0) {
                        error = examManager.getError();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result){
                    mUpdating = false;
                    stopIndicator();
                    if(error != null) {
                        String alertMsg = String.format(getString(R.string.failed_upload_scores), error.getLocalizedMessage());
                        // Retry calls updateHomework again with the same callback, so one success
                        // or cancel still ends in a single callback call. Cancel reports false.
                        alertMessage("", alertMsg, getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateHomework(callback);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onUpdateHomeworkCompleted(false);
                            }
                        });
                        return;
                    }
                    toastMessage(MTestMApplication.sContext.getString(R.string.success_upload_scores));
                    // After a successful upload, the homework is marked handed in, its redo state
                    // is ended and the success callback is posted, before the caller is told true.
                    homework.setIsHandedIn(true);
                    Globals.examManager().localMTRedoGroupHomeworkEnd(homeworkId);
                    MainListener.getInstance().postHomeworkHandedInSuccessCallback();
                    callback.onUpdateHomeworkCompleted(true);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }
        callback.onUpdateHomeworkCompleted(true);
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
