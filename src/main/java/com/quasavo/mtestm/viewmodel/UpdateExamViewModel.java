/*
 * Edits the settings of one exam that is looked up by id in the exam manager's local store. The
 * view pushes field values through the setters, saveExam copies them onto the cached MTOExam, and
 * updateExam sends that exam on a pool thread and reports the outcome. Edited values survive
 * recreation through the instance-state Bundle, and the exam id also survives through a preference
 * slot. As an EditExamListener registered in onCreate and removed in onDestroy, it follows the
 * exam to a new id when an edit is saved elsewhere, then reloads it.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.listenerinterface.EditExamListener;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.viewinterface.IUpdateExamView;

import eu.inloop.viewmodel.AbstractViewModel;

public class UpdateExamViewModel extends AbstractViewModel<IUpdateExamView>
        implements EditExamListener {

    public static final String ARG_EXAM_ID = "ARG_EXAM_ID";

    /**
     * Can change after onEditExamSaved, so a value read earlier through getExamId may be stale.
     */
    String mExamId;

    /**
     * Guards updateExam against a second request while one is running.
     */
    boolean mUpdating;

    MTOExam mExam;

    /**
     * Edited values are kept apart from mExam until saveExam copies them in; mDuration is in
     * minutes.
     */
    String mTitle;
    int mDuration;
    int mOptionNoType;
    boolean mRandomQuestions;
    String mDesc;
    String mUpdates;
    boolean mIsPrivate;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        Context context = MTestMApplication.sContext;
        mExamId = arguments.getString(ARG_EXAM_ID);
        LogUtil.d("TAG", "UpdateExamViewModel onCreate mExamId = " + mExamId);

        mUpdating = false;

        if (savedInstanceState != null) {
            // Restoration order: the saved id overrides the argument, and a non-empty id recorded
            // by onEditExamSaved overrides both.
            mExamId = savedInstanceState.getString("exam_id");

            String updatedExamId = MTOPrefs.getUpdatedExamId("__UpdateExamVM_ExamId__");
            if (!TextUtils.isEmpty(updatedExamId))
                mExamId = updatedExamId;
            LogUtil.d("TAG", "UpdateExamViewModel savedInstanceState != null mExamId = " + mExamId);

            mTitle = savedInstanceState.getString("title");
            mDuration = savedInstanceState.getInt("duration");
            mOptionNoType = savedInstanceState.getInt("option_no_type");
            mRandomQuestions = savedInstanceState.getBoolean("random_questions");
            mDesc = savedInstanceState.getString("desc");
            mUpdates = savedInstanceState.getString("updates");
        }

        mExam = Globals.examManager().localGetExam(mExamId);

        // Cleared on every create, so a stored id is read back at most once, and a later fresh
        // screen starts from its argument.
        MTOPrefs.setUpdatedExamId("__UpdateExamVM_ExamId__", "");

        MainListener.getInstance().registEditExamListener(this);
    }

    @Override
    public void onBindView(IUpdateExamView view) {
        super.onBindView(view);
        showView();
    }

    /**
     * Ignores saves for other exams. For this one it switches to newId, records it in the
     * preference slot so a recreation keeps it, and reloads from the local store.
     */
    public void onEditExamSaved(String oldId, String newId) {
        if (oldId == null || !oldId.equals(mExamId))
            return;

        mExamId = newId;
        MTOPrefs.setUpdatedExamId("__UpdateExamVM_ExamId__", newId);
        LogUtil.d("TAG", "UpdateExamViewModel onEditExamSaved mExamId = " + mExamId);

        reloadData();
    }

    public void reloadData() {
        mExam = Globals.examManager().localGetExam(mExamId);
        showView();
    }

    void showView() {
        if (getView() == null)
            return;

        // An id missing from the local store brings up an alert whose button closes the view.
        if (mExam == null) {
            if (getView() != null) {
                getView().alertMessage(MTestMApplication.sContext.getString(R.string.not_found_exam_local),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getView().finish();
                            }
                        });
            }
            return;
        }

        getView().showExam(mExam);
    }

    /**
     * Like the canEdit and save methods, this dereferences mExam, so it needs an exam that was
     * found locally.
     */
    public boolean isLevelExam() {
        return mExam.isLevelExam();
    }

    public int getExamLevelsCount() {
        return mExam.levelsCount();
    }

    public String getExamId() {
        return mExamId;
    }

    public void setTitle(String s) {
        mTitle = s;
    }

    public void setDuration(int minutes) {
        mDuration = minutes;
    }

    public void setOptionNoType(int type) {
        mOptionNoType = type;
    }

    public void setRandomQuestions(boolean isRandom) {
        mRandomQuestions = isRandom;
    }

    public void setDescription(String s) {
        mDesc = s;
    }

    public void setUpdates(String s) {
        mUpdates = s;
    }

    public void setIsPrivate(boolean priv) {
        mIsPrivate = priv;
    }

    /**
     * canEditTitle and canEditShareType are exact opposites: a local exam, or one needing upgrade,
     * allows title edits only, and any other exam allows share-type edits only.
     */
    public boolean canEditTitle() {
        return mExam.isLocal() || mExam.shouldUpgrade();
    }

    public boolean canEditShareType() {
        return !mExam.isLocal() && !mExam.shouldUpgrade();
    }

    public boolean canEditDuration() {
        return true;
    }

    public boolean canEditOptionNoType() {
        return true;
    }

    public boolean canEditRandomQuestions() {
        return true;
    }

    public boolean canEditDesc() {
        return true;
    }

    public boolean canEditLastUpdates() {
        return true;
    }

    /**
     * Copies the edited fields onto mExam and turns null strings into empty ones; updateExam runs
     * it inside its background task before the manager call.
     */
    public void saveExam() {
        if (mTitle == null) {
            mTitle = "";
        }
        mExam.setTitle(mTitle);

        // Minutes become seconds: a 45-minute entry is stored as 2700.
        mExam.setDuration(mDuration * 60);
        mExam.setRandomQuestions(mRandomQuestions);
        mExam.setOptionNoType(mOptionNoType);
        if (mDesc == null) {
            mDesc = "";
        }
        mExam.setDesc(mDesc);

        if (mUpdates == null)
            mUpdates = "";
        mExam.setLastUpdates(mUpdates);
        mExam.setIsPrivate(mIsPrivate);
    }

    /**
     * Only local exams can ask for confirmation. It is true when any of the four question counts
     * is positive, e.g. 0, 3, 0, 0 gives true; a failed count query returns false, so no
     * confirmation is asked.
     */
    public boolean needConfirmUpdateExamQuestions() {
        if (!mExam.isLocal())
            return false;

        MTOInteger localPrivate = new MTOInteger();
        MTOInteger userPrivate = new MTOInteger();
        MTOInteger localPublic = new MTOInteger();
        MTOInteger userPublic = new MTOInteger();
        int ret = Globals.examManager().localGetUserExamQuestionCount(
                mExamId, localPrivate, userPrivate, localPublic, userPublic);
        if (ret != 0) {
            return false;
        }

        return localPrivate.value + userPrivate.value + localPublic.value + userPublic.value > 0;
    }

    public void updateExam() {

        // TextUtils.isEmpty rejects both a null and an empty title before the busy flag is set, so
        // a rejected attempt never blocks later ones.
        if (TextUtils.isEmpty(mTitle)) {
            if (getView() != null) {
                getView().alertMessage(MTestMApplication.sContext.getString(R.string.title_cannot_be_empty));
            }
            return;
        }

        if (mUpdating)
            return;
        mUpdating = true;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            int ret;
            MTOError error = null;

            protected Void doInBackground(Void... params) {
                Context context = MTestMApplication.sContext;
                saveExam();
                // A return of 0 means success; any other value makes the task fetch the manager's
                // error so it can be shown.
                ret = Globals.examManager().updateExam(mExam);
                if (ret != 0) {
                    error = Globals.examManager().getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Cleared before any view callback, so a new update is allowed even when no view
                // is bound.
                mUpdating = false;

                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (ret == 0) {
                    if (getView() != null) {
                        getView().successMessage(MTestMApplication.sContext.
                                getString(R.string.update_exam_success));
                    }
                    // Posted even with no view bound, and it carries the id that is current when
                    // the task finishes.
                    MainListener.getInstance().postExamUpdatedCallback(mExamId);
                } else {
                    if (getView() != null) {
                        getView().alertMessage(error);

                    }
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("exam_id", mExamId);
        outState.putBoolean("updating", mUpdating);
        outState.putString("title", mTitle);
        outState.putInt("duration", mDuration);
        outState.putInt("option_no_type", mOptionNoType);
        outState.putBoolean("random_questions", mRandomQuestions);
        outState.putString("desc", mDesc);
        outState.putString("updates", mUpdates);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so the shared MainListener no longer calls this model after it is destroyed.
        MainListener.getInstance().unRegistEditExamListener(this);
    }
}
