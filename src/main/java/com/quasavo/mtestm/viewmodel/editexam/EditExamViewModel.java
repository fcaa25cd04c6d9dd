/*
 * View model for an exam editor screen. onCreate decides from the arguments whether a new exam or
 * an existing one named by ARG_EXAM_ID is edited, and after a rotation rewraps a saved native
 * handle for a new exam instead of creating another. onBindView either loads the exam on a worker
 * thread through the global exam manager or shows the exam already held. Getters and setters
 * forward to the held MTOEditExam, converting duration between minutes and seconds, and the add
 * methods insert items and return their positions. Draft save, preview, final save and unsave call
 * the manager off the UI thread and report back in onPostExecute, while mSavingExam keeps save,
 * draft and preview from overlapping.
 */
package com.quasavo.mtestm.viewmodel.editexam;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOEditExam;
import com.quasavo.mtestm.common.MTOEditExamItem;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.viewinterface.editexam.IEditExamView;

import eu.inloop.viewmodel.AbstractViewModel;

public class EditExamViewModel extends AbstractViewModel<IEditExamView> {

    /**
     * Argument key whose presence marks an existing exam to edit; without it a new exam is
     * created.
     */
    public static final String ARG_EXAM_ID = "ARG_EXAM_ID";

    String mExamId;
    Boolean mIsNewExam;
    Boolean mSavingExam;
    /**
     * Native instance handle of mExam, persisted in onSaveInstanceState so a new exam being edited
     * can be rewrapped after a configuration change; 0 means no exam has been loaded yet.
     */
    long mExamHandle;
    MTOEditExam mExam;

    String mExamTitle;
    int mExamDuration;
    int mExamOptionNoType;
    String mExamDescription;
    boolean mExamHasSection;
    /**
     * Set in onCreate when the exam is flagged as existing but no id is available; views read it
     * through getIsDataAbnormal.
     */
    boolean mIsDataAbnormal = false;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        LogUtil.d("EditExamVM TAG", "onCreate");

        Context context = MTestMApplication.sContext;

        // Defaults before arguments and saved state are applied: a new exam, no save running, no
        // handle.
        mIsNewExam = true;
        mSavingExam = false;
        mExamHandle = 0;

        mExam = null;
        if (arguments != null) {
            if (arguments.containsKey(ARG_EXAM_ID)) {
                mExamId = arguments.getString(ARG_EXAM_ID);
                mIsNewExam = false;
            }
        }

//      Reload Exam when the Screen is Rotated.
        if (savedInstanceState != null) {
            // Saved state overrides the arguments, restoring the id, the new-exam flag and the
            // handle written by onSaveInstanceState.
            mExamId = savedInstanceState.getString("exam_id");
            mIsNewExam = savedInstanceState.getBoolean("is_new_exam");
            mExamHandle = savedInstanceState.getLong("mExamHandle");

            LogUtil.d("EditExamVM", "onCreate, savedInstanceState != null, mExamHandle = " + mExamHandle);

            // Only a new exam with a known handle is rewrapped; an existing exam leaves mExam
            // null, so onBindView reloads it from mExamId.
            if (mIsNewExam && mExamHandle > 0) {
                LogUtil.d("EditExamVM TAG", "onCreate mExamHandle > 0");

                mExam = new MTOEditExam(mExamHandle);
                mExam.setWeakReference(true);
            }
        }
        mIsDataAbnormal = false;
        // Example: ARG_EXAM_ID present but mapped to null gives mIsNewExam false with mExamId
        // null, so the flag is raised.
        if (mIsNewExam == false && mExamId == null) {
            mIsDataAbnormal = true;
        }
    }

    @Override
    public void onBindView(IEditExamView iViewInterface) {
        super.onBindView(iViewInterface);

        // A null exam means nothing is loaded yet (first bind, or an existing exam after
        // rotation), so it is fetched asynchronously; otherwise the held exam is shown at once.
        if (mExam == null) {
            LogUtil.d("EditExamVM TAG", "onBindView mExam == null");

            reloadData();
        }
        else {
            LogUtil.d("EditExamVM TAG", "onBindView mExam != null");

            showView();
        }
    }

    public boolean getIsDataAbnormal(){
        return mIsDataAbnormal;
    }

    /**
     * Does nothing while no view is bound; the next onBindView shows the exam because mExam is
     * then non-null.
     */
    void showView() {
        if (getView() == null) {
            return;
        }

        getView().showExam(mExam);
    }

    public MTOEditExam getExam() {
        return mExam;
    }

    /**
     * Reads the handle from the exam itself, not from mExamHandle; like most accessors here it
     * dereferences mExam directly, so reloadData must already have produced an exam.
     */
    public long getExamHandle() {
        return mExam.getInstanceHandle();
    }

    public void setTitle(String title) {
        mExam.setTitle(title);
    }

    public String getTitle() {
        return mExam.title();
    }

    /**
     * Duration is stored in seconds and exposed in whole minutes: setDuration(90) stores 5400, and
     * getDuration on 5430 seconds returns 90 by integer division.
     */
    public void setDuration(int duration) {
        mExam.setDuration(duration * 60);
    }

    public int getDuration() {
        return mExam.duration() / 60;
    }

    public void setOptionNoType(int optionNoType) {
        mExam.setOptionNoType(optionNoType);
    }

    public int getOptionNoType() {
        return mExam.optionNoType();
    }

    public void setDescription(String desc) {
        mExam.setDesc(desc);
    }

    public String getDescription() {
        return mExam.desc();
    }

    /**
     * Unlike the plain setters this checks for a loaded exam, and turning sections on also makes
     * sure the first item is a section.
     */
    public void setHasSection(Boolean hasSection) {
        if (mExam != null) {
            mExam.setHasSection(hasSection);
            onHasSection();
        }
    }

    public float fullScore(){
        return mExam.totalScore();
    }

    public Boolean getHasSection() {
        return mExam.hasSection();
    }

    public void setHasScore(Boolean hasScore) {
        if (mExam != null) {
            mExam.setHasScore(hasScore);
            mExam.hasScore();
        }
    }

    public Boolean getHasScore() {
        return mExam.hasScore();
    }

    /**
     * Keeps an exam with sections starting with a section item: an empty exam gets one appended,
     * and an exam whose first item is not a section gets one inserted at index 0. Nothing is
     * removed when sections are off. It runs after each load and after setHasSection.
     */
    void onHasSection() {
        if (mExam.hasSection()) {
            MTOEditExamItem item0 = mExam.getItem(0);
            if (item0 == null) {
                MTOEditExamItem sectionItem = mExam.newSection();
                MTOInteger index = new MTOInteger();
                mExam.addItem(sectionItem, index);
            } else {
                if (!item0.isSection()) {
                    MTOEditExamItem sectionItem = mExam.newSection();
                    MTOInteger index = new MTOInteger();
                    mExam.insertItemBefore(0, sectionItem, index);
                }
            }

        }
    }

    /**
     * Shows the busy indicator, loads the exam on the thread pool, then either shows it or alerts
     * and closes the screen.
     */
    public void reloadData() {
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        final Void unused = null;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... stringsDummy) {
                final MTOExamManager mgr = Globals.examManager();
                // The manager either creates a new editable exam or opens the existing one by id;
                // on success the handle is recorded so onSaveInstanceState can persist it.
                if (mIsNewExam) {
                    mExam = mgr.localEditNewExam();
                }
                else {
                    mExam = mgr.localEditExistExam(mExamId);
                }

                if (mExam == null) {
                    return unused;
                }
                mExamHandle = mExam.getInstanceHandle();

                LogUtil.d("EditExamVM", "reloadData, mExamHandle = " + mExamHandle);

                // Runs on the worker thread before onPostExecute, so the view is first shown an
                // exam whose first item is already normalized.
                onHasSection();

                return unused;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                // Load failed: the manager's error text is shown if it has one, otherwise a
                // generic not-found message; dismissing the alert finishes the screen.
                if (mExam == null) {
                    if (Globals.examManager().getError() != null) {
                        if (getView() != null) {
                            getView().alertMessage(Globals.examManager().getError().getLocalizedMessage(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getView().finish();
                                        }
                                    });
                        }
                    } else {
                        if (getView() != null) {
                            Context context = MTestMApplication.sContext;
                            getView().alertMessage(context.getString(R.string.not_found_exam_local),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getView().finish();
                                        }
                                    });
                        }
                    }

                    return;
                }

                showView();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
    /**
     * Saves current edits as a draft; isSilent suppresses both the error alert and the success
     * toast, leaving only the busy indicator.
     */
    public void saveDraft(final boolean isSilent) {
        // A call while any save, draft or preview is running is ignored; the flag is cleared in
        // onPostExecute on the UI thread.
        if (mSavingExam) {
            return;
        }
        mSavingExam = true;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            // Manager result code; 0 means success.
            int ret;

            @Override
            protected Void doInBackground(Void... stringsDummy) {
                final MTOExamManager mgr = Globals.examManager();
                mExam.hasScore();
                ret = mgr.localSaveEditExamDraft(mExam);
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);

                if (getView() != null) {
                    getView().stopIndicator();
                }
                mSavingExam = false;

                // On a nonzero result an alert appears only when the manager exposes an error
                // object; otherwise nothing is shown.
                if (ret != 0) {
                    if (Globals.examManager().getError() != null) {
                        if (getView() != null && !isSilent) {
                            getView().alertMessage(Globals.examManager().getError());
                        }
                    }
                }
                else {
                    if (getView() != null && !isSilent) {
                        Context context = MTestMApplication.sContext;
                        getView().toastMessage(context.getString(R.string.draft_save_success));
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Saves a draft the same way, then asks the view to preview the exam by its id; it shares the
     * mSavingExam guard.
     */
    public void willPreview() {
        if (mSavingExam) {
            return;
        }
        mSavingExam = true;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            int ret;

            @Override
            protected Void doInBackground(Void... stringsDummy) {
                final MTOExamManager mgr = Globals.examManager();
                ret = mgr.localSaveEditExamDraft(mExam);
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);

                if (getView() != null) {
                    getView().stopIndicator();
                }
                mSavingExam = false;

                if (ret != 0) {
                    if (Globals.examManager().getError() != null) {
                        if (getView() != null) {
                            getView().alertMessage(Globals.examManager().getError());
                        }
                    }
                } else {
                    if (getView() != null ) {
                        getView().didPreview(mExam.Id());
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public void save() {
        String errMsg = null;
        Context context = MTestMApplication.sContext;
        // Validation runs before the busy check: an empty title is reported first, then a duration
        // under 60 seconds, so 59 seconds is rejected and 60 (one minute) passes.
        if (mExam.title().length() == 0) {
            errMsg = context.getString(R.string.title_cannot_be_empty);
        } else if (mExam.duration() < 60) {
            errMsg = context.getString(R.string.duration_less_than_1_mins);
        }

        if (errMsg != null) {
            if (getView() != null) {
                getView().alertMessage(errMsg);
            }
            return;
        }

        if (mSavingExam) {
            return;
        }
        mSavingExam = true;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            int ret;

            @Override
            protected Void doInBackground(Void... stringsDummy) {
                final MTOExamManager mgr = Globals.examManager();
                mExam.hasScore();
                ret = mgr.localSaveEditExam(mExam);
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);

                if (getView() != null) {
                    getView().stopIndicator();
                }
                mSavingExam = false;

                if (ret != 0) {
                    if (Globals.examManager().getError() != null) {
                        if (getView() != null) {
                            getView().alertMessage(Globals.examManager().getError());
                        }
                    }
                } else {
                    // On success MainListener is given the existing exam id and the edited exam id
                    // before the view is told the save finished; both happen only while a view is
                    // bound.
                    if (getView() != null) {
                        MainListener l = MainListener.getInstance();
                        l.postEditExamSavedCallback(mExam.existExamId(), mExam.Id());

                        getView().didSave();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * The new question takes its type and counts from stored preferences, the matching count
     * reusing the option count, and is appended; the item index written into index is turned into
     * a question position for the caller.
     */
    public int addQuestion() {
        MTOEditExamItem item = mExam.newQuestion();
        item.setQuestionType(MTOPrefs.getQuestionType());
        item.setOptionCount(MTOPrefs.getQuestionOptionsCount());
        item.setMatchingCount(MTOPrefs.getQuestionOptionsCount());
        item.setFillInBlankCount(MTOPrefs.getQuestionBlanksCount());

        MTOInteger index = new MTOInteger();
        mExam.addItem(item, index);
        return mExam.getQuestionPosition(index.value);
    }

    public int addQuestionInSection(int sectionIdx) {
        MTOEditExamItem item = mExam.newQuestion();
        item.setQuestionType(MTOPrefs.getQuestionType());
        item.setOptionCount(MTOPrefs.getQuestionOptionsCount());
        item.setMatchingCount(MTOPrefs.getQuestionOptionsCount());
        item.setFillInBlankCount(MTOPrefs.getQuestionBlanksCount());

        // Looks up the item index of the section after sectionIdx so the question is inserted just
        // before it, ending up last in sectionIdx; when that index is not positive the question is
        // appended at the end.
        int itemIdx = mExam.getSectionPosition(sectionIdx + 1);

        MTOInteger index = new MTOInteger();
        if (itemIdx > 0) {
            mExam.insertItemBefore(itemIdx, item, index);
        }
        else {
            mExam.addItem(item, index);
        }

        return mExam.getQuestionPosition(index.value);
    }

    /**
     * Discards the edits through the manager; didUnsave is called whatever result code comes back.
     */
    public void unsave() {
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            int ret;

            @Override
            protected Void doInBackground(Void... stringsDummy) {
                final MTOExamManager mgr = Globals.examManager();
                ret = mgr.localUnsaveEditExam(mExam);
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (getView() != null) {
                    getView().didUnsave();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Appends a new section and returns its section position derived from the item index.
     */
    public int addSection() {
        MTOEditExamItem item = mExam.newSection();

        MTOInteger index = new MTOInteger();
        mExam.addItem(item, index);
        return mExam.getSectionPosition(index.value);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read back in onCreate.
        outState.putString("exam_id", mExamId);
        outState.putBoolean("is_new_exam", mIsNewExam);
        outState.putLong("mExamHandle", mExamHandle);

        LogUtil.d("EditExamVM", "onSaveInstanceState, mExamHandle = " + mExamHandle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
