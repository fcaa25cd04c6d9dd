/*
 * Collects and submits a complaint about an exam, an exam review, a user or a group. onCreate
 * reads the target type and object from the arguments, restores the chosen category index and
 * comment after a restore, and fills the category labels. The view then sets the index and comment
 * through the setters. addComplain copies these into a new MTOComplain along with the target's
 * details and sends it on a pooled background thread. It is sent as a user or guest complaint
 * depending on the account, and the result goes to the view on the main thread.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOComplain;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOGroup;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.model.ExamReview;
import com.quasavo.mtestm.viewinterface.IAddComplainView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class AddComplainViewModel extends AbstractViewModel<IAddComplainView> {
    static final String TAG = "AddComplainViewModel";

    /**
     * Target kinds; the chosen value is stored on the complaint through setType and also picks
     * which target details are filled in.
     */
    public static final int COMPLAIN_TYPE_EXAM = 1;
    public static final int COMPLAIN_TYPE_USER = 2;
    public static final int COMPLAIN_TYPE_EXAM_REVIEW= 3;
    public static final int COMPLAIN_TYPE_GROUP = 4;

    /**
     * Argument keys; the type key decides which of the other keys onCreate reads.
     */
    public static final String ARG_COMPLAIN_TYPE = "ARG_COMPLAIN_TYPE";
    public static final String ARG_COMPLAIN_EXAM_HANDLE = "ARG_COMPLAIN_EXAM_HANDLE";
    public static final String ARG_COMPLAIN_USER_HANDLE = "ARG_COMPLAIN_USER_HANDLE";
    public static final String ARG_COMPLAIN_GROUP_HANDLE = "ARG_COMPLAIN_GROUP_HANDLE";
    public static final String ARG_COMPLAIN_EXAM_REVIEW = "ARG_COMPLAIN_EXAM_REVIEW";

    int mComplainType;
    ArrayList<String> mComplainCategories;
    /**
     * -1 means no category has been chosen; submitButtonEnabled and addComplain both need a
     * non-negative index.
     */
    int mSelectedCategoryIndex;
    MTOExam mExam;
    ExamReview mExamReview;
    MTOUser mUser;
    MTOGroup mGroup;
    String mComment;
    boolean mLoading;


    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mComplainCategories = new ArrayList<>();
        mSelectedCategoryIndex = -1;
        mComment = "";
        mLoading = false;

        // Without arguments the type stays COMPLAIN_TYPE_EXAM, but no exam is loaded.
        mComplainType = COMPLAIN_TYPE_EXAM;
        if (arguments != null) {
            mComplainType = arguments.getInt(ARG_COMPLAIN_TYPE);
            if (mComplainType == COMPLAIN_TYPE_EXAM) {
                // Arguments carry a long handle, which is wrapped in a new MTOExam with
                // setWeakReference(true); the user and group branches do the same.
                final long examHandle = arguments.getLong(ARG_COMPLAIN_EXAM_HANDLE);
                mExam = new MTOExam(examHandle);
                mExam.setWeakReference(true);
            }
            else if (mComplainType == COMPLAIN_TYPE_USER) {
                final long userHandle = arguments.getLong(ARG_COMPLAIN_USER_HANDLE);
                mUser = new MTOUser(userHandle);
                mUser.setWeakReference(true);
            }
            else if (mComplainType == COMPLAIN_TYPE_GROUP) {
                final long groupHandle = arguments.getLong(ARG_COMPLAIN_GROUP_HANDLE);
                mGroup = new MTOGroup(groupHandle);
                mGroup.setWeakReference(true);
            }
            else {
                // Every type other than exam, user or group lands here, including
                // COMPLAIN_TYPE_EXAM_REVIEW, so the review is read as a serialized object rather
                // than from a handle.
                mExamReview = (ExamReview) arguments.getSerializable(ARG_COMPLAIN_EXAM_REVIEW);
            }
        }

        if (savedInstanceState != null) {
            // No submission task survives a restore, so the busy flag always starts cleared.
            mLoading = false;
            // Keys match those written in onSaveInstanceState; a missing comment key yields null
            // from the Bundle.
            mSelectedCategoryIndex = savedInstanceState.getInt("mSelectedCategoryIndex");
            mComment = savedInstanceState.getString("mComment");
        }

        // Labels shared by every type; mSelectedCategoryIndex points into this list.
        mComplainCategories.add("涉黄信息");
        mComplainCategories.add("涉密信息");
        mComplainCategories.add("侵权信息");
        mComplainCategories.add("有害信息");
        mComplainCategories.add("违规营销");

        // Only user complaints get this extra label, so users see 7 entries and other types see 6;
        // the same index can name a different label depending on type.
        if (mComplainType == COMPLAIN_TYPE_USER)
            mComplainCategories.add("头像违规");

        mComplainCategories.add("其它违规违法信息");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(IAddComplainView view) {
        super.onBindView(view);
        showView();
    }


    public int getComplainType() {
        return mComplainType;
    }

    public ArrayList<String> getComplainCategories() {
        return mComplainCategories;
    }

    public int getSelectedCategoryIndex() {
        return mSelectedCategoryIndex;
    }

    public void setSelectedCategoryIndex(int index) {
        mSelectedCategoryIndex = index;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public String getComment() {
        return mComment;
    }

    public boolean submitButtonEnabled() {
        // True once any category is chosen; the comment may stay empty.
        return (mSelectedCategoryIndex >= 0);
    }

    public MTOExam getExam() {
        return mExam;
    }

    public ExamReview getExamReview() {
        return mExamReview;
    }

    public MTOUser getUser() {
        return mUser;
    }

    public MTOGroup getGroup() { return mGroup; }


    public void reloadData() {
        showView();
    }

    void showView() {
        if (getView() == null)
            return;

        getView().showComplain();
    }


    public void addComplain() {
        // Example: with 6 labels, index -1 or 6 returns here without sending; for a user
        // complaint, index 6 is the last of 7 and is accepted.
        if (mSelectedCategoryIndex < 0 || mSelectedCategoryIndex >= mComplainCategories.size())
            return;

        final MTOComplain complain = MTOComplain.newComplain();
        complain.setType(mComplainType);
        complain.setCategory(mComplainCategories.get(mSelectedCategoryIndex));
        // Only the branch for the stored type runs, so the matching target field set in onCreate
        // must be non-null.
        if (mComplainType == COMPLAIN_TYPE_EXAM) {
            complain.setComplainExamInfo(mExam.serverId(), mExam.titleAndVersion(), mExam.desc());
        }
        else if (mComplainType == COMPLAIN_TYPE_EXAM_REVIEW) {
            complain.setComplainExamReviewInfo(mExamReview.serverId(), mExamReview.userId(), mExamReview.review());
        }
        else if (mComplainType == COMPLAIN_TYPE_USER) {
            complain.setComplainUserInfo(mUser.Id(), mUser.userName(), mUser.desc());
        }
        else if (mComplainType == COMPLAIN_TYPE_GROUP) {
            complain.setComplainGroupInfo(mGroup.Id(), mGroup.name(), mGroup.desc());
        }
        complain.setComment(mComment);

        // A second call while a send is running returns here, so only one request is in flight.
        if (mLoading)
            return;
        mLoading = true;

        if (getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                int ret;

                // A valid account sends a user complaint, otherwise a guest complaint; either way
                // a nonzero result stores the manager's error.
                final boolean accountValid = Globals.account().isValid();
                if (accountValid)
                    ret = Globals.examManager().addUserComplain(complain);
                else
                    ret = Globals.examManager().addGuestComplain(complain);
                if (ret != 0)
                    error = Globals.examManager().getError();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null)
                    getView().stopIndicator();

                // Cleared before the view is told, whether or not a view is bound.
                mLoading = false;

                // A null error means the call returned 0.
                if (error != null) {
                    if (getView() != null)
                        getView().alertMessage(error);
                }
                else {
                    if (getView() != null)
                        getView().addComplainCompleted();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("mLoading", mLoading);
        // Read back in onCreate under the same keys, so a recreated screen keeps its chosen
        // category and text.
        outState.putInt("mSelectedCategoryIndex", mSelectedCategoryIndex);
        outState.putString("mComment", mComment);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
