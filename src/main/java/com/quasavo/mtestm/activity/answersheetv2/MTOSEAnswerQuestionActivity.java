/*
 * Drives the answer screen for one exam. On creation it loads the answer sheet's structure and
 * pages through asManager(), starts answering, moves the pager to the current page and starts a
 * duration timer. moreAction builds a drop-down menu that always offers font size and settings.
 * Depending on the answer's batch type and on whether the exam is local, it also offers clearing a
 * collection, adding all of it to a question bank, or editing the current item. Clearing deletes
 * on the server and then locally in a background task, and closes the screen on success. Edit and
 * bulk-add screens report back through request codes 13, 14 and 16, and each success reloads the
 * current item.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.TakeQuestionGuideView;
import com.quasavo.mtestm.activity.editexam.EditOneQuestionActivity;
import com.quasavo.mtestm.activity.editexam.EditOneSectionActivity;
import com.quasavo.mtestm.activity.udb.UDBBatchAddQuestionsActivity;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOEditExamOneQuestion;
import com.quasavo.mtestm.common.MTOEditExamOneSection;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.listenerinterface.AppBackFrontListener;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;

import java.util.ArrayList;
import java.util.List;

public class MTOSEAnswerQuestionActivity extends MTOAnswerQuestionActivity  implements MTOAnswerQuestionVMInterface, AppBackFrontListener {
    /**
     * Intent extra key read in onCreate; when the key is absent the flag stays false, and
     * hiddenWrFaNoMa() exposes the result.
     */
    public static final String ARG_Hidden_WrFaNoMa = "ARG_Hidden_WrFaNoMa";
    boolean mHiddenWrFaNoMa;
    PopMenu mPopMenu;

    /**
     * Menu positions of the optional entries, each assigned by moreAction as it appends that
     * entry. The click handler tests positions 0 to 2 first, so a field still at 0 can never reach
     * its own branch.
     */
    private int indexClearWrongQuestions = 0;
    private int indexUpdateExamQuestion = 0;
    private int indexClearMasteredQuestions = 0;
    private int indexClearFavoriteQuestions = 0;
    private int indexBatchAddWrongQuestions = 0;
    private int indexBatchAddFavoriteQuestions = 0;
    private int indexBatchAddNoteQuestions = 0;
    /**
     * Guide overlay currently on screen, or null. It is cleared by dismissGuideView and by the
     * overlay's close listener, and onStart and onConfigurationChanged both test it.
     */
    TakeQuestionGuideView mGuideView;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Acts only while the guide is showing. It is dismissed and rebuilt 500 ms later so its
        // highlight rectangle is computed from the new screen size; showGuideView may still
        // decline if its conditions no longer hold.
        if (mGuideView != null) {
            dismissGuideView();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showGuideView();
                }
            }, 500);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place while the base class's
        // creation runs.
        fragmentClass = MTOSEAnswerQuestionFragment.class;
        super.onCreate(savedInstanceState);
        // The base class may have finished the activity during its own setup, in which case
        // nothing below should run.
        if (isFinishing()) {
            return;
        }
        int ret = 0;

        mHiddenWrFaNoMa = false;
        Bundle extras = this.getIntent().getExtras();
        if (extras.containsKey(ARG_Hidden_WrFaNoMa)) {
            mHiddenWrFaNoMa = extras.getBoolean(ARG_Hidden_WrFaNoMa);
        }

        // Structure and pages are loaded only once. If they are already loaded, ret stays 0 and
        // control goes straight to startAnswer. Each later step runs only while every earlier one
        // returned 0.
        if (!asManager().pageIsLoaded()) {
            ret = asManager().loadStruct();
            if (ret == 0) {
                ret = asManager().initPages();
            }
        }
        if (ret == 0) {
            ret = asManager().startAnswer();
        }
        // The adapter is notified before ret is checked, so the pager shows whatever did load even
        // when a step failed.
        mVPQuestion.getAdapter().notifyDataSetChanged();
        if (ret != 0) {
            // On any nonzero result the manager's error is shown, dismissing the dialog closes the
            // activity, and the timer and UI setup below are skipped.
            alertMessage(asManager().getError().getLocalizedMessage(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitAcvitity(true);
                }
            });
            return;
        }

        mVPQuestion.setCurrentItem(getViewModel().asManager().getCurPageNo(), true);

        initDurationDown();
        createDurationTimer();
        // A delay of 0 queues the first run of the duration runnable right away instead of waiting
        // a full interval.
        mDurationTimerHandler.postDelayed(mDurationRunnable, 0);

        this.updateAnswerSheetUI();

        loadBannerAd();
    }

    public boolean hiddenWrFaNoMa() {
        return mHiddenWrFaNoMa;
    }

    @Override
    public void moreAction() {

        // A new menu is built on every call, so its entries always reflect the answer's current
        // batch type and exam.
        mPopMenu = new PopMenu(this);
        List<PopMenuItem> popMenuItemList = new ArrayList<PopMenuItem>();

        popMenuItemList.add(new PopMenuItem(R.mipmap.icn_increase_text, getString(R.string.increase_text)));
        popMenuItemList.add(new PopMenuItem(R.mipmap.icn_decrease_text, getString(R.string.decrease_text)));
        popMenuItemList.add(new PopMenuItem(R.mipmap.icn_detailmore_settings, getString(R.string.more_settings)));

        // Default width in dp; some batch types widen it to 220 or 260, and the final value also
        // sets the horizontal offset of the drop-down.
        int popMenuWidth = Globals.dpToPx(180);

        // Next free menu position after the three fixed entries. For a wrong-question batch on a
        // non-local exam, clear gets 3, bulk add gets 4, and update, if shown, gets 5.
        int count = 3;
        MTOExam localExam = null;
        if (asManager().singleExamASInterface() != null) {
            localExam = asManager().singleExamASInterface().exam();
        }
        boolean isLocalExam;
        // With no exam available the answer is treated as local, which hides every bulk-add entry
        // and allows the update entry.
        if (localExam != null) {
            isLocalExam = localExam.isLocal();
        } else {
            isLocalExam = true;
        }

        // batch type 1: wrong questions collection
        if (asManager().answer() != null && asManager().answer().batchType() == MTOExamAnswer.MTExamAnswerBatchType_Wrong) {
            popMenuItemList.add(new PopMenuItem(R.mipmap.icn_clear_wrong_questions, getString(R.string.clear_wrong_questions)));
            // The clear entry widens the menu only outside the CN build, but the bulk-add entry
            // below always widens it to 260 dp.
            if (!Globals.isMTestMCN()) {
                popMenuWidth = Globals.dpToPx(260);
            }
            indexClearWrongQuestions = count;
            count++;

            if (!isLocalExam) {
                popMenuItemList.add(new PopMenuItem(R.mipmap.icn_batch_add_questions, getString(R.string.add_all_to_my_question_bank)));
                popMenuWidth = Globals.dpToPx(260);
                indexBatchAddWrongQuestions = count;
                count++;
            }
        }

        // batch type 4: mastered questions collection
        if (asManager().answer() != null && asManager().answer().batchType() == MTOExamAnswer.MTExamAnswerBatchType_Mastered) {
            popMenuItemList.add(new PopMenuItem(R.mipmap.icn_clear_wrong_questions, getString(R.string.all_change_to_unmastered)));
            if (Globals.isMTestMCN()) {
                popMenuWidth = Globals.dpToPx(220);
            } else {
                popMenuWidth = Globals.dpToPx(260);
            }
            indexClearMasteredQuestions = count;
            count++;
        }

        // batch type 2: favorite questions collection
        if (asManager().answer() != null && asManager().answer().batchType() == MTOExamAnswer.MTExamAnswerBatchType_Favorite) {
            popMenuItemList.add(new PopMenuItem(R.mipmap.icn_clear_wrong_questions, getString(R.string.clear_favorite_questions)));
            if (Globals.isMTestMCN()) {
                popMenuWidth = Globals.dpToPx(220);
            } else {
                popMenuWidth = Globals.dpToPx(260);
            }
            indexClearFavoriteQuestions = count;
            count++;

            if (!isLocalExam) {
                popMenuItemList.add(new PopMenuItem(R.mipmap.icn_batch_add_questions, getString(R.string.add_all_to_my_question_bank)));
                popMenuWidth = Globals.dpToPx(260);
                indexBatchAddFavoriteQuestions = count;
                count++;
            }
        }

        // batch type 3: note questions collection
        if (asManager().answer() != null && asManager().answer().batchType() == MTOExamAnswer.MTExamAnswerBatchType_Note) {
            // Note collections have no clear entry; only a non-local exam gets the bulk-add entry.
            if (!isLocalExam) {
                popMenuItemList.add(new PopMenuItem(R.mipmap.icn_batch_add_questions, getString(R.string.add_all_to_my_question_bank)));
                popMenuWidth = Globals.dpToPx(260);
                indexBatchAddNoteQuestions = count;
                count++;
            }
        }

        // Editing is offered for local exams, or for a non-local exam whose author is the
        // signed-in user and which is not homework.
        boolean showUpdateQuestion = isLocalExam || (localExam != null &&
                (localExam.authorIdIs(Globals.account().userId()) && (localExam.isHomework() == false)));
        // For a test, editing stays hidden until the answer has been handed in, whatever the check
        // above allowed.
        if (asManager().answer() != null && asManager().answer().isTest()) {
            if (!asManager().answer().handedIn()) {
                showUpdateQuestion = false;
            }
        }
        if (showUpdateQuestion) {
            popMenuItemList.add(new PopMenuItem(R.mipmap.icn_update_exam_question, getString(R.string.update)));
            // Update is always the last entry, so count is not advanced after it.
            indexUpdateExamQuestion = count;
        }

        // Each entry takes 44 dp plus 20 dp of padding; for example 5 entries give 5 * 44 + 20 =
        // 240 dp before conversion to pixels.
        int popMenuHeight = Globals.dpToPx(popMenuItemList.size() * 44 + 20);
        mPopMenu.setHeight(popMenuHeight);
        mPopMenu.setWidth(popMenuWidth);
        mPopMenu.showIcon(true)
                .dimBackground(true)
                .needAnimationStyle(true)
                .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                .addMenuList(popMenuItemList).setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int index) {
                if (index == 0) {
                    if (getViewModel().canIncreaseExamFontSizeRatio()) {
                        getViewModel().increaseExamFontSizeRatio();
                        // After a font ratio change the activity is rebuilt so every page is laid
                        // out at the new size.
                        recreateMe();
                    }
                } else if (index == 1) {
                    if (getViewModel().canDecreaseExamFontSizeRatio()) {
                        getViewModel().decreaseExamFontSizeRatio();
                        recreateMe();
                    }
                } else if (index == 2) {
                    Intent intent = new Intent();
                    intent.setClass(MTOSEAnswerQuestionActivity.this, MTOAQSettingsActivity.class);
                    // The answer sheet manager is handed to the settings screen as an intent
                    // extra.
                    intent.putExtra("ARG_ASMANAGER", getViewModel().asManager());
                    startActivity(intent);
                } else if (index == indexClearWrongQuestions) {
                    alertMessage(getString(R.string.want_to_clear_wrong_questions), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearWrongQuestions();
                        }
                    });
                } else if (index == indexClearMasteredQuestions) {
                    alertMessage(getString(R.string.are_all_change_to_unmastered), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearMasteredQuestions();
                        }
                    });
                } else if (index == indexClearFavoriteQuestions) {
                    alertMessage(getString(R.string.want_to_clear_favorite_questions), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearFavoriteQuestions();
                        }
                    });
                } else if (index == indexUpdateExamQuestion) {
                    updateQuestion();
                } else if (index == indexBatchAddWrongQuestions) {
                    // The three bulk-add branches differ only in mode (1 for wrong, 2 for
                    // favorite, 3 for note). Each requires a non-empty server id and otherwise
                    // does nothing. The result comes back under request code 14.
                    MTOExam localExam = null;
                    if (asManager().singleExamASInterface() != null) {
                        localExam = asManager().singleExamASInterface().exam();
                    }
                    if (localExam != null && localExam.serverId().length() != 0) {
                        Intent intent = new Intent();
                        intent.setClass(MTOSEAnswerQuestionActivity.this, UDBBatchAddQuestionsActivity.class);
                        intent.putExtra("ARG_SERVER_ID", localExam.serverId());
                        intent.putExtra("ARG_UDB_BATCH_ADD_MODE", 1);
                        intent.putExtra("ARG_QUESTIONS_COUNT", asManager().totalQuestions());
                        startActivityForResult(intent, 14);
                    }
                } else if (index == indexBatchAddFavoriteQuestions) {
                    MTOExam localExam = null;
                    if (asManager().singleExamASInterface() != null) {
                        localExam = asManager().singleExamASInterface().exam();
                    }
                    if (localExam != null && localExam.serverId().length() != 0) {
                        Intent intent = new Intent();
                        intent.setClass(MTOSEAnswerQuestionActivity.this, UDBBatchAddQuestionsActivity.class);
                        intent.putExtra("ARG_SERVER_ID", localExam.serverId());
                        intent.putExtra("ARG_UDB_BATCH_ADD_MODE", 2);
                        intent.putExtra("ARG_QUESTIONS_COUNT", asManager().totalQuestions());
                        startActivityForResult(intent, 14);
                    }
                } else if (index == indexBatchAddNoteQuestions) {
                    MTOExam localExam = null;
                    if (asManager().singleExamASInterface() != null) {
                        localExam = asManager().singleExamASInterface().exam();
                    }
                    if (localExam != null && localExam.serverId().length() != 0) {
                        Intent intent = new Intent();
                        intent.setClass(MTOSEAnswerQuestionActivity.this, UDBBatchAddQuestionsActivity.class);
                        intent.putExtra("ARG_SERVER_ID", localExam.serverId());
                        intent.putExtra("ARG_UDB_BATCH_ADD_MODE", 3);
                        intent.putExtra("ARG_QUESTIONS_COUNT", asManager().totalQuestions());
                        startActivityForResult(intent, 14);
                    }
                }
            }
        }).showAsDropDown(mMoreBarArea, -1 * popMenuWidth + Globals.dpToPx(45), 0);

    }

    /**
     * Deletes this exam's wrong-question collection and closes the screen on success. An indicator
     * stays up until the task finishes.
     */
    private void clearWrongQuestions() {
        startIndicatorWithMessage(MTestMApplication.sContext.getString(R.string.processing));
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // ret and localError are written in doInBackground and read in onPostExecute, which
            // runs after it completes.
            int ret;
            MTOError localError = null;
            MTOExam localExam = null;

            @Override
            protected Void doInBackground(Void... params) {
                ret = 0;
                if (asManager().singleExamASInterface() != null) {
                    localExam = asManager().singleExamASInterface().exam();
                }
                // The server delete runs only when the exam has a server id. Otherwise ret stays 0
                // and only the local delete below runs.
                if (localExam != null && localExam.serverId().length() > 0) {
                    ret = Globals.examManager().deleteExamWrongQuestions(localExam.serverId());
                }
                // The local copy is deleted only after the server step succeeded or was skipped,
                // so a server failure leaves local data untouched.
                if (ret == 0 && localExam != null) {
                    ret = Globals.examManager().localDeleteExamWrongQuestions(localExam.Id());
                }
                if (ret != 0) {
                    // The error is taken from the exam manager straight after the failing call,
                    // before anything else can replace it.
                    localError = Globals.examManager().getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the UI thread, so the indicator, the dialog and closing
                // the activity are handled here.
                super.onPostExecute(result);
                stopIndicator();
                if (ret == 0) {
                    exitAcvitity(true);
                } else {
                    alertMessage(localError);
                }
            }
        };
        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of waiting behind other
        // tasks on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same server-then-local sequence as clearWrongQuestions, applied to the mastered collection.
     */
    public void clearMasteredQuestions() {
        startIndicatorWithMessage(MTestMApplication.sContext.getString(R.string.processing));
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            int ret;
            MTOError localError = null;
            MTOExam localExam = null;

            @Override
            protected Void doInBackground(Void... params) {
                ret = 0;
                if (asManager().singleExamASInterface() != null) {
                    localExam = asManager().singleExamASInterface().exam();
                }
                if (localExam != null && localExam.serverId().length() > 0) {
                    ret = Globals.examManager().deleteExamMasteredQuestions(localExam.serverId());
                }
                if (ret == 0 && localExam != null) {
                    ret = Globals.examManager().localDeleteExamMasteredQuestions(localExam.Id());
                }
                if (ret != 0) {
                    localError = Globals.examManager().getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                stopIndicator();
                if (ret == 0) {
                    exitAcvitity(true);
                } else {
                    alertMessage(localError);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same server-then-local sequence as clearWrongQuestions, applied to the favorite collection.
     */
    public void clearFavoriteQuestions() {
        startIndicatorWithMessage(MTestMApplication.sContext.getString(R.string.processing));
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            int ret;
            MTOError localError = null;
            MTOExam localExam = null;

            @Override
            protected Void doInBackground(Void... params) {
                ret = 0;
                if (asManager().singleExamASInterface() != null) {
                    localExam = asManager().singleExamASInterface().exam();
                }
                if (localExam != null && localExam.serverId().length() > 0) {
                    ret = Globals.examManager().deleteExamFavoriteQuestions(localExam.serverId());
                }
                if (ret == 0 && localExam != null) {
                    ret = Globals.examManager().localDeleteExamFavoriteQuestions(localExam.Id());
                }
                if (ret != 0) {
                    localError = Globals.examManager().getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                stopIndicator();
                if (ret == 0) {
                    exitAcvitity(true);
                } else {
                    alertMessage(localError);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the matching editor for the item at the current position. It returns without doing
     * anything when the item, the exam, or the resolved section or question is missing.
     */
    void updateQuestion() {
        MTOBaseASItemIndexPath itemIndexPath = asManager().getCurItemIndexPath();
        MTOBaseASItem item = asManager().getItemAtIndexPath(itemIndexPath);
        if (item == null) {
            return;
        }

        MTOExam localExam = null;
        if (asManager().singleExamASInterface() != null) {
            localExam = asManager().singleExamASInterface().exam();
        }
        if (localExam == null) {
            return;
        }

        // item type 1: section, 0: question
        if (item.type() == MTOAnswerSheetManager.MTBaseASItemType_Section) {
            MTOQuestionSection section = asManager().getQuestionSection(itemIndexPath);
            if (section == null) {
                return;
            }

            MTOEditExamOneSection eos = Globals.examManager().localGetEditExamOneSection(localExam.Id(), section.no());
            eos.setWeakReference(true);

            Intent intent = new Intent();
            intent.setClass(this, EditOneSectionActivity.class);
            // The editor receives the edit object's instance handle rather than the object itself,
            // together with the section number.
            intent.putExtra("ARG_EDIT_SECTION_HANDLE", eos.getInstanceHandle());
            intent.putExtra("ARG_SECTION_NO", section.no());
            // Request code 16 marks a section edit in onActivityResult.
            startActivityForResult(intent, 16);
        } else if (item.type() == MTOAnswerSheetManager.MTBaseASItemType_Question) {
            MTOQuestion question = asManager().getQuestion(itemIndexPath);
            if (question == null) {
                return;
            }

            MTOEditExamOneQuestion eoq = Globals.examManager().localGetEditExamOneQuestion(localExam.Id(), question.no());
            eoq.setWeakReference(true);

            Intent intent = new Intent();
            intent.setClass(this, EditOneQuestionActivity.class);
            intent.putExtra("ARG_EDIT_QUESTION_HANDLE", eoq.getInstanceHandle());
            intent.putExtra("ARG_QUESTION_NO", question.no());
            // Request code 13 marks a question edit in onActivityResult.
            startActivityForResult(intent, 13);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 13) {
            if (resultCode == RESULT_OK) {
                asManager().reloadCurrentItem();
                refresh();
            }
        } else if (requestCode == 16) {
            if (resultCode == RESULT_OK) {
                asManager().reloadCurrentItem();
                refresh();
            }
        } else if (requestCode == 14) {
            if (resultCode == RESULT_OK) {
                asManager().reloadCurrentItem();
                recreateMe();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Handler handler = new Handler();
        // The 500 ms delay gives the layout time to be measured before showGuideView reads view
        // and action bar sizes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped when the activity is closing or a guide is already showing, for example
                // one just rebuilt by onConfigurationChanged.
                if (isFinishing() == false && mGuideView == null) {
                    showGuideView();
                }
            }
        }, 500);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void showGuideView() {
        // The guide appears only when the answer exists, is neither in view mode nor handed in,
        // and has not been marked as shown in preferences.
        boolean needShowAnswerSheet = (asManager().answer() != null && asManager().answer().isView() == false &&
                asManager().answer().handedIn() == false && MTOPrefs.getIsTakeQuestionGuideShowed() == false);
        if (needShowAnswerSheet == false) {
            return;
        }

        // measure(0, 0) passes unspecified measure specs, so the measured width is the button's
        // natural width even if it has not been laid out.
        mAnswerSheetButton.measure(0, 0);
        int gestureFuncButtonWidth = mAnswerSheetButton.getMeasuredWidth();
        int actionBarHeight = getSupportActionBar().getHeight();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // The highlight is centred horizontally with a margin of dpToPx(10) on each side. For a
        // 1080 px screen, a 100 px button and a 30 px margin, rectX = 540 - 50 - 30 = 460 and the
        // right edge = 460 + 100 + 60 = 620.
        int rectX = screenWidth / 2 - gestureFuncButtonWidth / 2 - Globals.dpToPx(10);
        int rectY = 0;

        // Vertically the rectangle runs from the top of the window down to the action bar's
        // height.
        Rect gestureFuncButtonRect = new Rect(rectX, rectY, rectX + gestureFuncButtonWidth + Globals.dpToPx(20), actionBarHeight + rectY);
        LogUtil.d("TAG", "showGuideView screenWidth=" + screenWidth + " screenHeight=" + screenHeight);
        LogUtil.d("TAG", "showGuideView rect.x=" + gestureFuncButtonRect.left + " y=" + gestureFuncButtonRect.top);

        mGuideView = new TakeQuestionGuideView(MTOSEAnswerQuestionActivity.this, gestureFuncButtonRect);
        mGuideView.setOnTakeQuestionGuideViewListener(new TakeQuestionGuideView.OnTakeQuestionGuideViewListener() {
            @Override
            public void onTakeQuestionGuideViewClosed(boolean neverShowAnymore) {
                if (neverShowAnymore) {
                    // The preference is set only when the user chooses never to see the guide
                    // again; otherwise it reappears on the next onStart.
                    MTOPrefs.setIsTakeQuestionGuideShowed(true);
                }
                // Clearing the field lets onStart and onConfigurationChanged show the guide again
                // later.
                mGuideView = null;
            }
        }).show(mMainLayout);

    }

    /**
     * Safe to call when no guide is shown. It also clears the field, so a later showGuideView
     * builds a fresh overlay.
     */
    public void dismissGuideView() {
        if (mGuideView != null) {
            mGuideView.dismiss();
            mGuideView = null;
        }
    }

}
