/*
 * Runs the answer screen for an exam answer sheet that may belong to a level, loading the sheet
 * through asManager() in onCreate and starting the answer and a countdown when an answer is under
 * way. The overflow menu built by moreAction offers font size and settings, then items chosen by
 * the answer's batch type and the exam's owner: batch clear, batch add to the user's bank, and
 * editing of the current question or level. Clearing and level saving run as AsyncTask background
 * work and report back on the UI thread. Child screens opened with request codes 13, 14, 17 and 22
 * are answered in onActivityResult, which reloads the sheet or passes a take-again request back.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.editexam.EditOneLevelActivity;
import com.quasavo.mtestm.activity.editexam.EditOneQuestionActivity;
import com.quasavo.mtestm.activity.udb.UDBBatchAddQuestionsActivity;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOEditExamOneLevel;
import com.quasavo.mtestm.common.MTOEditExamOneQuestion;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamLevel;
import com.quasavo.mtestm.common.MTOExamLevelAnswer;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.listenerinterface.AppBackFrontListener;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on the base class for asManager(), getViewModel(), the pager mVPQuestion, the timer
 * fields and the alert and indicator helpers, and adds the menu actions and a level-specific
 * hand-in path.
 */
public class MTOLEAnswerQuestionActivity extends MTOAnswerQuestionActivity
        implements MTOAnswerQuestionVMInterface, AppBackFrontListener{
    /**
     * A new menu is built on each call to moreAction, so this holds the menu from the latest
     * press.
     */
    PopMenu mPopMenu;
    /**
     * Menu positions of the optional items, set by moreAction as items are appended and read by
     * its click listener. Positions 0 to 2 belong to the fixed items and are tested first, so a
     * field still at 0 never reaches its own branch.
     */
    private int indexClearWrongQuestions = 0;
    private int indexUpdateExamQuestion = 0;
    private int indexClearMasteredQuestions = 0;
    private int indexClearFavoriteQuestions = 0;
    private int indexBatchAddWrongQuestions = 0;
    private int indexBatchAddFavoriteQuestions = 0;
    private int indexBatchAddNoteQuestions = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the fragment type is already set while the base class
        // initialises.
        fragmentClass = MTOLEAnswerQuestionFragment.class;

        super.onCreate(savedInstanceState);
        // The base onCreate may already have ended the activity, and nothing else should be set up
        // then.
        if(isFinishing())
            return;

        // ret uses the zero-means-success convention of the manager calls; each step runs only
        // while the earlier ones returned 0.
        int ret = 0;
        // Structure and pages are loaded once; a manager whose pages are already loaded skips both
        // calls.
        if(!asManager().pageIsLoaded()){
            ret = asManager().loadStruct();
            if(ret == 0)
                ret = asManager().initPages();
        }

        // startAnswer runs when there is no answer yet, when the answer is only being viewed, or
        // when it has already started; other answer states are left as they are.
        if(ret == 0 && (asManager().answer()==null || asManager().answer().isView() || asManager().isAnswerStarted())){
            ret = asManager().startAnswer();
        }

        // The adapter is notified before the error check, so the pager matches whatever the
        // manager now holds.
        mVPQuestion.getAdapter().notifyDataSetChanged();
        if(ret != 0){
            // On any failure the manager's error is shown and the activity exits from the dialog's
            // click; returning here skips page positioning and the timer.
            alertMessage(asManager().getError().getLocalizedMessage(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitAcvitity(true);
                }
            });
            return; //以有意义的方式退出
        }

        // Moves the pager to the page the manager records as current.
        mVPQuestion.setCurrentItem(getViewModel().asManager().getCurPageNo(), true);
        // The countdown runs only for an existing answer in progress; posting with zero delay runs
        // the first tick at once.
        if(asManager().answer() != null && asManager().isAnswerStarted()){
            initDurationDown();
            createDurationTimer();
            mDurationTimerHandler.postDelayed(mDurationRunnable, 0);
        }

        updateAnswerSheetUI();
        loadBannerAd();
    }

    @Override
    public void moreAction(){
        // The first three items always sit at indexes 0, 1 and 2; later items are appended by
        // batch type and ownership, and their positions go into the index fields.
        mPopMenu = new PopMenu(this);
        List<PopMenuItem> popMenuItems = new ArrayList<>();
        popMenuItems.add(new PopMenuItem(R.mipmap.icn_increase_text, getString(R.string.increase_text)));
        popMenuItems.add(new PopMenuItem(R.mipmap.icn_decrease_text, getString(R.string.decrease_text)));
        popMenuItems.add(new PopMenuItem(R.mipmap.icn_detailmore_settings, getString(R.string.more_settings)));

        // itemCount is kept equal to popMenuItems.size() by hand and drives both the recorded
        // indexes and the menu height.
        int itemCount = popMenuItems.size(); //3
        int itemHeight = 44;
        int height;
        int menuWidth = Globals.dpToPx(180.0);


        // With no level exam interface or no exam, the exam counts as the user's own, which hides
        // every add-to-my-bank item.
        MTOExam exam = asManager().levelExamASInterface() != null ? asManager().levelExamASInterface().exam() : null;
        boolean mineExam = (exam != null) ? exam.isLocal() : true;

        // Wrong batch: the clear item lands at index 3 and, for an exam that is not local, the
        // add-to-bank item at index 4.
        if (asManager().answer() != null && asManager().answer().batchType() == MTOExamAnswer.MTExamAnswerBatchType_Wrong)
        {
            popMenuItems.add(new PopMenuItem(R.mipmap.icn_clear_wrong_questions, getString(R.string.clear_wrong_questions)));
            itemCount += 1;
            if (!Globals.isMTestMCN())
            {
                menuWidth = Globals.dpToPx(260);
            }
            indexClearWrongQuestions = itemCount - 1; //3

            if (mineExam == false)
            {
                popMenuItems.add(new PopMenuItem(R.mipmap.icn_batch_add_questions, getString(R.string.add_all_to_my_question_bank)));
                itemCount += 1;
                menuWidth = Globals.dpToPx(260);
                indexBatchAddWrongQuestions = itemCount - 1; //4
            }
        }

        // Mastered batch: a single item at index 3 turns every question back to unmastered; the
        // menu is 220dp wide when Globals.isMTestMCN() is true and 260dp otherwise.
        if (asManager().answer() != null && asManager().answer().batchType() == MTOExamAnswer.MTExamAnswerBatchType_Mastered)
        {
            popMenuItems.add(new PopMenuItem(R.mipmap.icn_clear_wrong_questions, getString(R.string.all_change_to_unmastered)));
            itemCount += 1;
            if (Globals.isMTestMCN())
            {
                menuWidth = Globals.dpToPx(220);
            }
            else
            {
                menuWidth = Globals.dpToPx(260);
            }
            indexClearMasteredQuestions = itemCount - 1;
        }

        // Favorite batch follows the wrong batch layout: clear at index 3 and, for an exam that is
        // not local, add-to-bank at index 4.
        if (asManager().answer() != null && asManager().answer().batchType() == MTOExamAnswer.MTExamAnswerBatchType_Favorite)
        {
            popMenuItems.add(new PopMenuItem(R.mipmap.icn_clear_wrong_questions, getString(R.string.clear_favorite_questions)));
            itemCount += 1;
            if (Globals.isMTestMCN())
            {
                menuWidth = Globals.dpToPx(220);
            }
            else
            {
                menuWidth = Globals.dpToPx(260);
            }
            indexClearFavoriteQuestions = itemCount - 1;

            if (mineExam == false)
            {
                popMenuItems.add(new PopMenuItem(R.mipmap.icn_batch_add_questions, getString(R.string.add_all_to_my_question_bank)));
                itemCount += 1;
                menuWidth = Globals.dpToPx(260);
                indexBatchAddFavoriteQuestions = itemCount - 1; //4
            }
        }

        // Note batch has no clear item; for an exam that is not local the add-to-bank item takes
        // index 3.
        if (asManager().answer() != null && asManager().answer().batchType() == MTOExamAnswer.MTExamAnswerBatchType_Note)
        {
            if (mineExam == false)
            {
                popMenuItems.add(new PopMenuItem(R.mipmap.icn_batch_add_questions, getString(R.string.add_all_to_my_question_bank)));
                itemCount += 1;
                menuWidth = Globals.dpToPx(260);
                indexBatchAddNoteQuestions = itemCount - 1;
            }
        }

        boolean canSaveModifications = false;
        // Editing is offered for a local exam (or when no exam is known) and for a non-homework
        // exam whose author is the signed-in account; a test answer not yet handed in blocks it in
        // every case.
        if (mineExam || (exam != null && exam.authorIdIs(Globals.account().userId()) && exam.isHomework() == false))
            canSaveModifications = true;
        if (asManager().answer() != null && asManager().answer().isTest() && asManager().answer().handedIn() == false)
            canSaveModifications = false;

        if (canSaveModifications)
        {
            //修改试题
            popMenuItems.add(new PopMenuItem(R.mipmap.icn_update_exam_question, getString(R.string.update)));
            itemCount += 1;
            // The update item is appended after all batch items, so it always takes the last
            // position.
            indexUpdateExamQuestion = itemCount - 1;
        }

        // Height is 20dp of padding plus 44dp per item. Example: a wrong batch on a non-local,
        // non-homework exam written by the current user has 3 + 2 + 1 = 6 items, giving dpToPx(20
        // + 6*44) = dpToPx(284).
        height = Globals.dpToPx(20 + itemCount*itemHeight);

        mPopMenu.setHeight(height).setWidth(menuWidth).showIcon(true).dimBackground(true)
                .needAnimationStyle(true).setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                .addMenuList(popMenuItems);
        mPopMenu.setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int index) {
                // A font size change recreates the activity so every page is drawn at the new
                // ratio; at the limit the tap does nothing.
                if(index == 0){
                    if(getViewModel().canIncreaseExamFontSizeRatio()){
                        getViewModel().increaseExamFontSizeRatio();
                        recreateMe();
                    }
                }
                else if(index == 1){
                    if(getViewModel().canDecreaseExamFontSizeRatio()){
                        getViewModel().decreaseExamFontSizeRatio();
                        recreateMe();
                    }
                }
                else if(index == 2){
                    Intent intent = new Intent();
                    intent.setClass(MTOLEAnswerQuestionActivity.this, MTOAQSettingsActivity.class);
                    // The settings screen gets the answer sheet manager itself as an extra.
                    intent.putExtra("ARG_ASMANAGER", getViewModel().asManager());
                    MTOLEAnswerQuestionActivity.this.startActivity(intent);
                }
                else if (index == indexClearWrongQuestions)
                {
                    String message = getString(R.string.want_to_clear_wrong_questions);
                    alertMessage(message, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearWrongQuestions();
                        }
                    });
                }
                else if (index == indexClearMasteredQuestions)
                {
                    String message = getString(R.string.are_all_change_to_unmastered);
                    alertMessage(message, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearMasteredQuestions();
                        }
                    });
                }
                else if (index == indexClearFavoriteQuestions)
                {
                    String message = getString(R.string.want_to_clear_favorite_questions);
                    alertMessage(message, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearFavoriteQuestions();
                        }
                    });
                }
                else if (index == indexUpdateExamQuestion)
                {
                    updateQuestion();
                }
                else if (index == indexBatchAddWrongQuestions) {
                    // Batch add needs an exam with a server id, otherwise the tap is ignored. The
                    // three batch-add branches differ only in the mode extra and share request
                    // code 14, answered in onActivityResult.
                    MTOExam batchExam = (asManager().levelExamASInterface() != null) ? asManager().levelExamASInterface().exam() : null;
                    if (batchExam == null)
                        return;
                    if (batchExam.serverId().length() == 0) //非服务器考试不能使用
                        return;

                    Intent intent = new Intent();
                    intent.setClass(MTOLEAnswerQuestionActivity.this, UDBBatchAddQuestionsActivity.class);
                    intent.putExtra("ARG_SERVER_ID", batchExam.serverId());
                    intent.putExtra("ARG_UDB_BATCH_ADD_MODE", 1); //wrong
                    intent.putExtra("ARG_QUESTIONS_COUNT", asManager().totalQuestions());
                    startActivityForResult(intent, 14);
                }
                else if (index == indexBatchAddFavoriteQuestions) {
                    MTOExam batchExam = (asManager().levelExamASInterface() != null) ? asManager().levelExamASInterface().exam() : null;
                    if (batchExam == null)
                        return;
                    if (batchExam.serverId().length() == 0) //非服务器考试不能使用
                        return;

                    Intent intent = new Intent();
                    intent.setClass(MTOLEAnswerQuestionActivity.this, UDBBatchAddQuestionsActivity.class);
                    intent.putExtra("ARG_SERVER_ID", batchExam.serverId());
                    intent.putExtra("ARG_UDB_BATCH_ADD_MODE", 2);//favorite
                    intent.putExtra("ARG_QUESTIONS_COUNT", asManager().totalQuestions());
                    startActivityForResult(intent, 14);
                }
                else if (index == indexBatchAddNoteQuestions) {
                    MTOExam batchExam = (asManager().levelExamASInterface() != null) ? asManager().levelExamASInterface().exam() : null;
                    if (batchExam == null)
                        return;
                    if (batchExam.serverId().length() == 0) //非服务器考试不能使用
                        return;

                    Intent intent = new Intent();
                    intent.setClass(MTOLEAnswerQuestionActivity.this, UDBBatchAddQuestionsActivity.class);
                    intent.putExtra("ARG_SERVER_ID", batchExam.serverId());
                    intent.putExtra("ARG_UDB_BATCH_ADD_MODE", 3); //note
                    intent.putExtra("ARG_QUESTIONS_COUNT", asManager().totalQuestions());
                    startActivityForResult(intent, 14);
                }
            }
        }).showAsDropDown(mMoreBarArea, -1 * menuWidth + Globals.dpToPx(45), 0);
    }

    /**
     * Deletes the exam's wrong-question records on the server when the exam has a server id, then
     * locally, while a progress indicator shows. The local delete runs only if the server step
     * returned 0. Success closes the screen through exitAcvitity(true); failure shows the
     * manager's error and keeps the screen open.
     */
    private void clearWrongQuestions()
    {
        startIndicatorWithMessage(MTestMApplication.sContext.getString(R.string.processing));
        new AsyncTask<Void, Void, Void>(){
            // These task fields are written in doInBackground and read in onPostExecute, which
            // AsyncTask runs on the UI thread after the background work ends.
            int ret;
            MTOError error = null;
            MTOExam exam = null;

            @Override
            protected Void doInBackground(Void... params) {
                //清空错题
                ret = 0;
                // With no exam both deletes are skipped, ret stays 0 and the screen simply exits.
                exam = (asManager().levelExamASInterface() != null) ? asManager().levelExamASInterface().exam() : null;
                if (exam != null && exam.serverId().length() > 0)
                {
                    ret = Globals.examManager().deleteExamWrongQuestions(exam.serverId());
                }
                if (ret == 0 && exam != null)
                {
                    ret = Globals.examManager().localDeleteExamWrongQuestions(exam.Id());
                }
                if (ret != 0)
                {
                    error = Globals.examManager().getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                stopIndicator();
                if (ret != 0)
                {
                    alertMessage(error);
                }
                else
                {
                    exitAcvitity(true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Same server-then-local order and outcome as clearWrongQuestions, applied to mastered
     * questions.
     */
    public void clearMasteredQuestions()
    {
        startIndicatorWithMessage(MTestMApplication.sContext.getString(R.string.processing));
        new AsyncTask<Void, Void, Void>(){
            int ret;
            MTOError error = null;
            MTOExam exam = null;

            @Override
            protected Void doInBackground(Void... params) {
                //清空已掌握
                ret = 0;
                exam = (asManager().levelExamASInterface() != null) ? asManager().levelExamASInterface().exam() : null;
                if (exam != null && exam.serverId().length() > 0)
                {
                    ret = Globals.examManager().deleteExamMasteredQuestions(exam.serverId());
                }
                if (ret == 0 && exam != null)
                {
                    ret = Globals.examManager().localDeleteExamMasteredQuestions(exam.Id());
                }
                if (ret != 0)
                {
                    error = Globals.examManager().getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                stopIndicator();
                if (ret != 0)
                {
                    alertMessage(error);
                }
                else
                {
                    exitAcvitity(true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Same server-then-local order and outcome as clearWrongQuestions, applied to favorite
     * questions.
     */
    public void clearFavoriteQuestions()
    {
        startIndicatorWithMessage(MTestMApplication.sContext.getString(R.string.processing));
        new AsyncTask<Void, Void, Void>(){
            int ret;
            MTOError error = null;
            MTOExam exam = null;

            @Override
            protected Void doInBackground(Void... params) {
                //清空收藏
                ret = 0;
                exam = (asManager().levelExamASInterface() != null) ? asManager().levelExamASInterface().exam() : null;
                if (exam != null && exam.serverId().length() > 0)
                {
                    ret = Globals.examManager().deleteExamFavoriteQuestions(exam.serverId());
                }
                if (ret == 0 && exam != null) {
                    ret = Globals.examManager().localDeleteExamFavoriteQuestions(exam.Id());
                }
                if (ret != 0)
                {
                    error = Globals.examManager().getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                stopIndicator();
                if (ret != 0)
                {
                    alertMessage(error);
                }
                else
                {
                    exitAcvitity(true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Opens an editor for the item at the current position: a level item opens
     * EditOneLevelActivity with request 17, a question item opens EditOneQuestionActivity with
     * request 13. Any other item type, a missing exam, or a missing level or question returns
     * without action.
     */
    void updateQuestion()
    {
        MTOBaseASItemIndexPath asItemIndexPath = asManager().getCurItemIndexPath();
        MTOBaseASItem asItem = asManager().getItemAtIndexPath(asItemIndexPath);
        if (asItem == null)
            return;

        if (asItem.type() != MTOAnswerSheetManager.MTBaseASItemType_Question && asItem.type() != MTOAnswerSheetManager.MTBaseASItemType_Level)
            return;

        MTOExam exam = (asManager().levelExamASInterface() != null) ? asManager().levelExamASInterface().exam() : null;
        if (exam == null)
        {
            return;
        }

        if (asItem.type() == MTOAnswerSheetManager.MTBaseASItemType_Level)
        {
            MTOExamLevel examLevel = asManager().levelExamASInterface().examLevel();
            if (examLevel == null)
                return;

            // The edit object is loaded from local storage by exam id and level number and handed
            // over by instance handle rather than as an extra value; setWeakReference(true) is
            // called before the handle is taken.
            MTOEditExamOneLevel editExamLevel = Globals.examManager().localGetEditExamOneLevel(exam.Id(), examLevel.no());
            editExamLevel.setWeakReference(true);

            Intent intent = new Intent();
            intent.setClass(MTOLEAnswerQuestionActivity.this, EditOneLevelActivity.class);
            intent.putExtra("ARG_EDIT_LEVEL_HANDLE", editExamLevel.getInstanceHandle());
            intent.putExtra("ARG_LEVEL_NO", examLevel.no());
            startActivityForResult(intent, 17);
        }
        else
        {
            MTOQuestion question = asManager().getQuestion(asItemIndexPath);
            if (question == null)
                return;

            // Same handle hand-off for one question, keyed by exam id and question number.
            MTOEditExamOneQuestion editOneQuestion = Globals.examManager().localGetEditExamOneQuestion(exam.Id(), question.no());
            editOneQuestion.setWeakReference(true);

            Intent intent = new Intent();
            intent.setClass(MTOLEAnswerQuestionActivity.this, EditOneQuestionActivity.class);
            intent.putExtra("ARG_EDIT_QUESTION_HANDLE", editOneQuestion.getInstanceHandle());
            intent.putExtra("ARG_QUESTION_NO", question.no());
            startActivityForResult(intent, 13);
        }
    }

    @Override
    public void doAfterHandedIn(){
        if(asManager().levelExamASInterface().examLevel()== null){
            super.doAfterHandedIn();  //不是level的走原来逻辑
            return;
        }

        startIndicatorWithMessage();
        new AsyncTask<Void, Void, Void>(){
            int ret = 0;
            MTOExamLevelAnswer levelAnswer = MTOExamLevelAnswer.newExamLevelAnswer();
            MTOError error = null;
            @Override
            protected Void doInBackground(Void... params) {
                // Passed to saveExamLevelAnswer and never read afterwards.
                MTOInteger fakeServerId = new MTOInteger();
                // The level answer is filled in on a background thread. The report screen opens
                // afterwards on the UI thread, only if saving succeeded.
                ret = Globals.examManager().saveExamLevelAnswer(asManager().answer(), asManager().levelExamASInterface().examLevel(), levelAnswer, fakeServerId);
                if (ret != 0)
                    error = Globals.examManager().getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                stopIndicator();
                // On failure the report screen is not opened and the user stays on the answer
                // sheet.
                if (ret != 0)
                {
                    alertMessage(error);
                    return;
                }
                levelAnswer.setWeakReference(true);
                Intent intent = new Intent();
                intent.setClass(MTOLEAnswerQuestionActivity.this, MTOLEAnswerReportActivity.class);
                intent.putExtra("ARG_ASMANAGER", asManager());
                intent.putExtra("ARG_EXAM_LEVEL_ANSWER_HANDLE", levelAnswer.getInstanceHandle());
                startActivityForResult(intent, 22);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results for the four request codes are handled here, and each returns
        // early; every other result goes to the base class.
        if (requestCode == 13)
        {
            if (resultCode == RESULT_OK)
            {
                // After a question edit only the current item is reloaded before the refresh, so
                // the page position is kept.
                asManager().reloadCurrentItem();
                refresh();
                return;
            }
        }
        else if (requestCode == 17)
        {
            if (resultCode == RESULT_OK)
            {
                // After a level edit the level is read again from local storage by exam id and
                // level number, and only its title and description are copied into the sheet.
                MTOExamLevel oldExamLevel = asManager().levelExamASInterface().examLevel();
                if (oldExamLevel == null)
                    return;
                MTOExamLevel newExamLevel = Globals.examManager().localGetExamLevel(oldExamLevel.examId(), oldExamLevel.no());
                if (newExamLevel == null)
                    return;
                asManager().levelExamASInterface().updateLevelTitleAndDesc(newExamLevel);
                refresh();
                return;
            }
        }
        else if(requestCode == 14){
            if (resultCode == RESULT_OK)
            {
                // Batch add can change many questions, so the activity is recreated instead of
                // refreshing just the current item.
                asManager().reloadCurrentItem();
                //刷新整页
                recreateMe();
                return;
            }
        }
        else if (requestCode == 22){
            if(resultCode == RESULT_OK){
                Bundle bundle = data.getExtras();
                // A take-again request from the report is passed up: this activity's own launch
                // intent is returned as RESULT_OK with the level number (0 when absent) and the
                // activity finishes.
                if(bundle.containsKey("Action_Take_Again")){
                    int levelNo = bundle.getInt("level_no", 0);
                    Intent intent = getIntent();
                    setResult(RESULT_OK, intent);
                    intent.putExtra("Action_Take_Again", true);
                    intent.putExtra("level_no", levelNo);
                    finish();
                    return;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
