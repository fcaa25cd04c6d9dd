/*
 * Shows an answer sheet built from the user's own question database and lets the user edit or
 * delete questions from it. onCreate loads the sheet structure and pages if needed, starts
 * answering, then starts the duration timer, or shows an error and exits. moreAction builds a pop
 * menu whose entries depend on the answer mode and batch type, and records each entry's position
 * in the mIndex fields that its click listener later compares against. Deletions run the database
 * call on a background AsyncTask, then on the UI thread announce the change through MainListener
 * and either refresh or leave. Edits go out through startActivityForResult and are reloaded in
 * onActivityResult.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.editexam.EditUDBQuestionActivity;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOUDBEditQuestion;
import com.quasavo.mtestm.common.MTOUDBQuestionNo;
import com.quasavo.mtestm.listenerinterface.AppBackFrontListener;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer-question screen for user-database questions; the answer-sheet work is delegated to
 * asManager() and Globals.examManager(), which report success as a return value of 0 and failure
 * details through getError().
 */
public class MTOUDBAnswerQuestionActivity extends MTOAnswerQuestionActivity implements MTOAnswerQuestionVMInterface, AppBackFrontListener {
    /**
     * Request code for the edit screen; onActivityResult reloads only when both this code and
     * RESULT_OK come back.
     */
    public static final int REQUEST_EDIT_QUESTION = 13;

    /**
     * Replaced with a new instance on every moreAction call.
     */
    PopMenu mPopMenu;

    // positions of the pop menu entries; -1 when the entry is not shown
    private int mIndexIncTextSize;
    private int mIndexDecTextSize;
    private int mIndexMoreSettings;
    private int mIndexEditQuestion;
    private int mIndexDeleteQuestion;
    /**
     * The batch types are exclusive branches, so at most one of these three batch entries gets a
     * non-negative position per menu build.
     */
    private int mIndexDeleteMastered;
    private int mIndexClearWrongs;
    private int mIndexClearFavorites;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set while the base class's
        // onCreate runs.
        fragmentClass = MTOUDBAnswerQuestionFragment.class;

        super.onCreate(savedInstanceState);

        // The base onCreate may already have finished the activity; nothing below should run in
        // that case.
        if(isFinishing()) return;

        // Status chain where 0 means success: any non-zero code stops the later steps, e.g.
        // loadStruct returning 3 skips initPages and startAnswer and leaves retAnswerInit at 3.
        int retPageInit = 0;
        // If pages are already loaded, retPageInit stays 0 and the code goes straight to
        // startAnswer.
        if (!asManager().pageIsLoaded()) {
            int retStruct = asManager().loadStruct();
            if (retStruct != 0)
                retPageInit = retStruct;
            else {
                retPageInit = asManager().initPages();
            }
        }
        int retAnswerInit = retPageInit;

        if (retPageInit == 0) {
            retAnswerInit = asManager().startAnswer();
        }


        // The adapter is notified before the error check, so the pager reflects whatever loaded
        // even when startup failed.
        mVPQuestion.getAdapter().notifyDataSetChanged();

        if(retAnswerInit != 0) {
            // The message comes from whichever of loadStruct, initPages or startAnswer failed
            // last; closing the dialog leaves the screen.
            alertMessage(asManager().getError().getLocalizedMessage(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitAcvitity(true);
                }
            });
            return;
        }

        // Jumps to the page the manager holds as current, with a scroll animation.
        mVPQuestion.setCurrentItem(getViewModel().asManager().getCurPageNo(), true);

        // Timer state is initialised before the runnable is posted; a delay of 0 runs it on the
        // next pass of the main message loop rather than inside onCreate.
        initDurationDown();
        createDurationTimer();
        mDurationTimerHandler.postDelayed(mDurationRunnable, 0);

        this.updateAnswerSheetUI();

        loadBannerAd();


    }

    @Override
    public void moreAction() {
        mPopMenu = new PopMenu(this);
        List<PopMenuItem> menuList = new ArrayList<>();

        // Item height is in dp and is converted only when the total height is set, while menuWidth
        // is already in pixels.
        int menuItemHeight = 44;
        int menuWidth = Globals.dpToPx(180.0);
        int menuHeight = 0;

        // Default layout when the answer is neither a view nor a practice: only the text-size and
        // settings entries, at positions 0 to 2, with the rest disabled by -1.
        mIndexIncTextSize = 0;
        mIndexDecTextSize = 1;
        mIndexMoreSettings = 2;
        mIndexEditQuestion = -1;
        mIndexDeleteQuestion = -1;
        mIndexDeleteMastered = -1;
        mIndexClearWrongs = -1;
        mIndexClearFavorites = -1;

        // Width used when a batch-specific entry is added; narrower when Globals.isMTestMCN() is
        // true.
        int batchWidthDp = 290;

        if (Globals.isMTestMCN()) {
            batchWidthDp = 240;
        }

        // View mode puts edit and delete at positions 0 and 1, so the three common entries shift
        // to 2 to 4.
        if (asManager().answer().isView()) {
            menuList.add(new PopMenuItem(R.mipmap.icn_detailmore_edit, getString(R.string.edit_question)));
            menuList.add(new PopMenuItem(R.mipmap.icn_delete, getString(R.string.delete_question)));

            mIndexEditQuestion = 0;
            mIndexDeleteQuestion = 1;

            mIndexIncTextSize = 2;
            mIndexDecTextSize = 3;
            mIndexMoreSettings = 4;

            // Each batch branch inserts one extra entry at position 2 and pushes the common
            // entries to 3 to 5, so these numbers must match the order of the add calls.
            if (asManager().answer().batchType() == MTOExamAnswer.MTExamAnswerBatchType_Mastered) {
                menuList.add(new PopMenuItem(R.mipmap.icn_delete, getString(R.string.deleted_all_mastered_questions)));

                mIndexEditQuestion = 0;
                mIndexDeleteQuestion = 1;
                mIndexDeleteMastered = 2;

                mIndexIncTextSize = 3;
                mIndexDecTextSize = 4;
                mIndexMoreSettings = 5;

                menuWidth = Globals.dpToPx(batchWidthDp);

            } else if (asManager().answer().batchType() == MTOExamAnswer.MTExamAnswerBatchType_Wrong) {
                menuList.add(new PopMenuItem(R.mipmap.icn_delete, getString(R.string.clear_error_prone_questions)));

                mIndexEditQuestion = 0;
                mIndexDeleteQuestion = 1;
                mIndexClearWrongs = 2;

                mIndexIncTextSize = 3;
                mIndexDecTextSize = 4;
                mIndexMoreSettings = 5;

                menuWidth = Globals.dpToPx(batchWidthDp);

            } else if (asManager().answer().batchType() == MTOExamAnswer.MTExamAnswerBatchType_Favorite) {
                menuList.add(new PopMenuItem(R.mipmap.icn_delete, getString(R.string.clear_favorite_questions)));

                mIndexEditQuestion = 0;
                mIndexDeleteQuestion = 1;
                mIndexClearFavorites = 2;

                mIndexIncTextSize = 3;
                mIndexDecTextSize = 4;
                mIndexMoreSettings = 5;

                menuWidth = Globals.dpToPx(batchWidthDp);

            }

        } else if (asManager().answer().isPractice()) {
            menuList.add(new PopMenuItem(R.mipmap.icn_detailmore_edit, getString(R.string.edit_question)));

            mIndexEditQuestion = 0;
            mIndexIncTextSize = 1;
            mIndexDecTextSize = 2;
            mIndexMoreSettings = 3;

            if (asManager().answer().batchType() == MTOExamAnswer.MTExamAnswerBatchType_Mastered) {
                menuList.add(new PopMenuItem(R.mipmap.icn_delete, getString(R.string.deleted_all_mastered_questions)));

                mIndexEditQuestion = 0;
                mIndexDeleteMastered = 1;
                mIndexIncTextSize = 2;
                mIndexDecTextSize = 3;
                mIndexMoreSettings = 4;

                menuWidth = Globals.dpToPx(batchWidthDp);

            } else if (asManager().answer().batchType() == MTOExamAnswer.MTExamAnswerBatchType_Wrong) {
                menuList.add(new PopMenuItem(R.mipmap.icn_delete, getString(R.string.clear_error_prone_questions)));

                mIndexEditQuestion = 0;
                mIndexClearWrongs = 1;
                mIndexIncTextSize = 2;
                mIndexDecTextSize = 3;
                mIndexMoreSettings = 4;

                menuWidth = Globals.dpToPx(batchWidthDp);

            } else if (asManager().answer().batchType() == MTOExamAnswer.MTExamAnswerBatchType_Favorite) {
                menuList.add(new PopMenuItem(R.mipmap.icn_delete, getString(R.string.clear_favorite_questions)));

                mIndexEditQuestion = 0;
                mIndexClearFavorites = 1;
                mIndexIncTextSize = 2;
                mIndexDecTextSize = 3;
                mIndexMoreSettings = 4;

                menuWidth = Globals.dpToPx(batchWidthDp);

            }
        }

        // The common entries are always appended last; their recorded indices must equal their
        // positions here, e.g. view mode with the Wrong batch gives edit 0, delete 1, clear 2,
        // increase 3, decrease 4, settings 5.
        menuList.add(new PopMenuItem(R.mipmap.icn_increase_text, getString(R.string.increase_text)));
        menuList.add(new PopMenuItem(R.mipmap.icn_decrease_text, getString(R.string.decrease_text)));
        menuList.add(new PopMenuItem(R.mipmap.icn_detailmore_settings, getString(R.string.more_settings)));

        // Height grows with the entry count plus 20 dp, e.g. six entries give 44 * 6 + 20 = 284
        // dp.
        menuHeight = menuItemHeight * menuList.size() + 20;

        mPopMenu.setHeight(Globals.dpToPx(menuHeight)).setWidth(menuWidth).showIcon(true).dimBackground(true).needAnimationStyle(true)
                .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                .addMenuList(menuList)
                .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position) {
                        // Positions are matched against the fields set above; entries left at -1
                        // match no list position.
                        if (position == mIndexEditQuestion) {
                            updateQuestion();
                        } else if (position == mIndexDeleteQuestion) {
                            String strConfirm = MTOUDBAnswerQuestionActivity.this.getString(R.string.confirm_delete_question);

                            // Destructive actions first show a yes/no dialog; the work starts from
                            // the dialog's listener, not directly from the menu click.
                            alertMessage(strConfirm, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteQuestion();
                                }
                            });
                        } else if (position == mIndexDeleteMastered) {
                            String strConfirm = MTOUDBAnswerQuestionActivity.this.getString(R.string.confirm_delete_all_mastered_questions);

                            alertMessage(strConfirm, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteAllMasteredQuestions();
                                }
                            });
                        } else if (position == mIndexClearWrongs) {
                            String strConfirm = MTOUDBAnswerQuestionActivity.this.getString(R.string.want_to_clear_error_prone_questions);

                            alertMessage(strConfirm, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteAllWrongedQuestions();
                                }
                            });
                        } else if (position == mIndexClearFavorites) {
                            String strConfirm = MTOUDBAnswerQuestionActivity.this.getString(R.string.want_to_clear_favorite_questions);

                            alertMessage(strConfirm, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteAllFavoritedQuestions();
                                }
                            });

                        } else if (position == mIndexIncTextSize) {
                            // After the ratio changes, the activity is recreated so the pages lay
                            // out again with the new font size; at the limit, the click does
                            // nothing.
                            if (getViewModel().canIncreaseExamFontSizeRatio()) {
                                getViewModel().increaseExamFontSizeRatio();
                                recreateMe();
                            }
                        } else if (position == mIndexDecTextSize) {
                            if (getViewModel().canDecreaseExamFontSizeRatio()) {
                                getViewModel().decreaseExamFontSizeRatio();
                                recreateMe();
                            }
                        } else if (position == mIndexMoreSettings) {
                            Intent intent = new Intent();
                            intent.setClass(MTOUDBAnswerQuestionActivity.this, MTOAQSettingsActivity.class);
                            // The current answer-sheet manager goes to the settings screen as an
                            // Intent extra.
                            intent.putExtra("ARG_ASMANAGER", MTOUDBAnswerQuestionActivity.this.getViewModel().asManager());
                            startActivity(intent);
                        }
                    }
                })
                .showAsDropDown(mMoreBarArea, menuWidth * -1 + Globals.dpToPx(45.0), 0);
    }

    /**
     * Resolves the current sheet item to a database question through udbASInterface and opens the
     * editor; it returns silently when the item is missing, is not a question, or has no mapping.
     */
    void updateQuestion() {

        MTOBaseASItemIndexPath curItemIndexPath = asManager().getCurItemIndexPath();
        MTOBaseASItem item = asManager().getItemAtIndexPath(curItemIndexPath);
        if (null == item) return;
        if (item.type() != MTOAnswerSheetManager.MTBaseASItemType_Question) return;

        if (null == asManager().udbASInterface()) return;
        MTOUDBQuestionNo questionNoObj = asManager().udbASInterface().getQuestionNoFromKey(item.key());
        if (null == questionNoObj) return;

        MTOUDBEditQuestion _editQuestion = Globals.examManager().udbLocalGetEditQuestion(questionNoObj.questionId());
        _editQuestion.setWeakReference(true);

        Intent intent = new Intent();
        intent.setClass(this, EditUDBQuestionActivity.class);

        // The edit question is passed as an instance handle plus its question number, not as the
        // object itself.
        intent.putExtra("ARG_EDIT_QUESTION_HANDLE", _editQuestion.getInstanceHandle());
        intent.putExtra("ARG_QUESTION_POSITION", questionNoObj.questionNo());
        startActivityForResult(intent, REQUEST_EDIT_QUESTION);



    }

    /**
     * Deletes the current question from the database and then from the answer sheet, with a
     * progress indicator shown for the duration.
     */
    void deleteQuestion() {

        startIndicatorWithMessage();
        new AsyncTask<Void, Void, Void>() {
            // Fields shared between the background step and onPostExecute; -1 and an empty message
            // are the values left if nothing is assigned.
            int ret = -1;
            String errorMessage = "";
            @Override
            protected Void doInBackground(Void... voids) {


                // Set to 0 before the lookups, so an early return below leaves 0 and onPostExecute
                // takes the success path, posting the change and refreshing.
                ret = 0;

                MTOBaseASItemIndexPath curItemIndexPath = asManager().getCurItemIndexPath();
                MTOBaseASItem item = asManager().getItemAtIndexPath(curItemIndexPath);
                if (null == item) return null;
                if (item.type() != MTOAnswerSheetManager.MTBaseASItemType_Question) return null;

                if (null == asManager().udbASInterface()) return null;
                MTOUDBQuestionNo questionNoObj = asManager().udbASInterface().getQuestionNoFromKey(item.key());
                if (null == questionNoObj) return null;

                // The sheet entry is removed only after the database delete returns 0, so the
                // sheet and database change together.
                ret = Globals.examManager().udbDeleteQuestion(questionNoObj.questionId());
                if (ret == 0) {
                    asManager().removeQuestionAtIndexPath(curItemIndexPath);

                } else {
                    // The error text is read on the background thread right after the failure and
                    // kept in a field for the UI thread.
                    errorMessage = Globals.examManager().getError().getLocalizedMessage();

                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                stopIndicator();

                if (ret == 0) {
                    MainListener.getInstance().postUDBQuestionChangedCallback();

                    // Removing the last question leaves nothing to show, so the screen exits;
                    // otherwise it refreshes in place.
                    if (asManager().totalQuestions() == 0) {
                        exitAcvitity(true);

                    } else {
                        refresh();
                    }

                } else {
                    // Failures without a message text show no dialog; only the indicator is
                    // stopped.
                    if (errorMessage.length() > 0) {
                        alertMessage(errorMessage);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Deletes every mastered question in the database on a background thread; on success it exits
     * the screen instead of refreshing.
     */
    void deleteAllMasteredQuestions() {

        startIndicatorWithMessage();
        new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            String errorMessage = "";
            @Override
            protected Void doInBackground(Void... voids) {
                ret = Globals.examManager().udbDeleteMasteredQuestions();
                if (ret != 0) {
                    errorMessage = Globals.examManager().getError().getLocalizedMessage();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                stopIndicator();

                if (ret == 0) {
                    MainListener.getInstance().postUDBQuestionChangedCallback();

                    exitAcvitity(true);

                } else {
                    if (errorMessage.length() > 0) {
                        alertMessage(errorMessage);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Clears the wrong-answer records in the database on a background thread; on success it exits
     * the screen, as the mastered delete does.
     */
    void deleteAllWrongedQuestions() {

        startIndicatorWithMessage();
        new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            String errorMessage = "";
            @Override
            protected Void doInBackground(Void... voids) {
                ret = Globals.examManager().udbClearQuestionWrongs();
                if (ret != 0) {
                    errorMessage = Globals.examManager().getError().getLocalizedMessage();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                stopIndicator();

                if (ret == 0) {
                    MainListener.getInstance().postUDBQuestionChangedCallback();

                    exitAcvitity(true);

                } else {
                    if (errorMessage.length() > 0) {
                        alertMessage(errorMessage);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
    /**
     * Clears the favorite marks in the database on a background thread; on success it exits the
     * screen, following the same pattern as the other batch actions.
     */
    void deleteAllFavoritedQuestions() {

        startIndicatorWithMessage();
        new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            String errorMessage = "";
            @Override
            protected Void doInBackground(Void... voids) {
                ret = Globals.examManager().udbClearQuestionFavorites();
                if (ret != 0) {
                    errorMessage = Globals.examManager().getError().getLocalizedMessage();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                stopIndicator();

                if (ret == 0) {
                    MainListener.getInstance().postUDBQuestionChangedCallback();

                    exitAcvitity(true);

                } else {
                    if (errorMessage.length() > 0) {
                        alertMessage(errorMessage);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled edit or another request code leaves the sheet untouched.
        if (requestCode == REQUEST_EDIT_QUESTION && resultCode == RESULT_OK) {
            MainListener.getInstance().postUDBQuestionChangedCallback();

            // The current item is reloaded before refresh so the refreshed page shows the edited
            // content.
            asManager().reloadCurrentItem();

            refresh();
        }
    }
}
