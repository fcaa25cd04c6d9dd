/*
 * Backs the screen that publishes a locally stored exam. It loads the exam by the id passed in its
 * arguments, holds the form values the view pushes in through its setters, and restores them after
 * recreation. uploadExam checks the required fields, writes the fields into the exam and the local
 * store through saveExam, then runs an upload task on a background thread while feeding its
 * progress to the view. mUploading stops a second upload from starting while one is running. The
 * bound view may be absent at any point, so it is checked for null before each use.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.common.MTOUploadExamTask;
import com.quasavo.mtestm.viewinterface.IUploadExamView;

import eu.inloop.viewmodel.AbstractViewModel;

public class UploadExamViewModel extends AbstractViewModel<IUploadExamView> {

    /**
     * Exam being edited, read from local storage in onCreate; saveExam writes the form values into
     * this same object before storing it.
     */
    MTOExam mExam;
    /**
     * True from the moment uploadExam passes validation until the upload task's onPostExecute
     * runs; while it is set, further uploadExam calls return without effect.
     */
    boolean mUploading;

    /**
     * Form values set by the view. They stay null until set or restored, and saveExam replaces any
     * null string with an empty one.
     */
    String mTitle;
    String mVersion;
    boolean mIsPrivate;
    int mOptionNoType;
    boolean mRandomQuestions;
    String mDesc;
    String mKeywords;
    String mUpdates;
    int mCategoryId;
    String mCategoryTitle;

    /**
     * Id read from ARG_EXAM_ID; it is used both to load the exam and to name it to the upload
     * task.
     */
    String mExamId;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        Context context = MTestMApplication.sContext;

        mExamId = arguments.getString(ARG_EXAM_ID);

        // The exam is looked up before the saved state is applied. The category therefore comes
        // from the exam on first creation and from the saved bundle afterwards.
        mExam = Globals.examManager().localGetExam(mExamId);
        mUploading = false;

        mCategoryId = mExam.categoryId();
        mCategoryTitle = mExam.categoryTitle();
        mIsPrivate = false;

        // Present only after recreation; every form value it holds, including the category chosen
        // on screen, then overrides the defaults set above.
        if (savedInstanceState != null) {
            mUploading = savedInstanceState.getBoolean("uploading");
            mTitle = savedInstanceState.getString("title");
            mVersion = savedInstanceState.getString("version");
            mIsPrivate = savedInstanceState.getBoolean("is_private");
            mOptionNoType = savedInstanceState.getInt("option_no_type");
            mRandomQuestions = savedInstanceState.getBoolean("random_questions");
            mDesc = savedInstanceState.getString("desc");
            mKeywords = savedInstanceState.getString("keywords");
            mUpdates = savedInstanceState.getString("updates");
            mCategoryId = savedInstanceState.getInt("mCategoryId");
            mCategoryTitle = savedInstanceState.getString("mCategoryTitle");
        }
    }

    @Override
    public void onBindView(IUploadExamView view) {
        super.onBindView(view);

        // Showing the exam on each bind lets a recreated view fill itself again from the same exam
        // object.
        showView();
    }

    void showView() {
        if (getView() == null) {
            return;
        }
        getView().showExam(mExam);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public void setIsPrivate(boolean isPrivate) {
        mIsPrivate = isPrivate;
    }

    public void setOptionNoType(int optionNoType) {
        mOptionNoType = optionNoType;
    }

    public void setRandomQuestions(boolean randomQuestions) {
        mRandomQuestions = randomQuestions;
    }

    public void setDescription(String desc) {
        mDesc = desc;
    }

    public void setKeywords(String keywords) {
        mKeywords = keywords;
    }

    public void setUpdates(String updates) {
        mUpdates = updates;
    }

    public void setCategoryId(int categoryId) {
        mCategoryId = categoryId;
    }

    public void setCategoryTitle(String categoryTitle) {
        mCategoryTitle = categoryTitle;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public String getCategoryTitle() {
        return mCategoryTitle;
    }

    /**
     * Copies the form values into the exam and stores it locally. Null strings become empty
     * strings in both the exam and these fields, so a later uploadExam sees them as empty. Only
     * the category id is written, not the category title.
     */
    public void saveExam() {
        if (mTitle == null) {
            mTitle = "";
        }
        mExam.setTitle(mTitle);

        if (mVersion == null) {
            mVersion = "";
        }
        mExam.setVersion(mVersion);

        mExam.setIsPrivate(mIsPrivate);

        mExam.setRandomQuestions(mRandomQuestions);

        mExam.setOptionNoType(mOptionNoType);

        if (mDesc == null) {
            mDesc = "";
        }
        mExam.setDesc(mDesc);

        if (mKeywords == null) {
            mKeywords = "";
        }
        mExam.setKeywords(mKeywords);

        if (mUpdates == null) {
            mUpdates = "";
        }
        mExam.setLastUpdates(mUpdates);

        mExam.setCategoryId(mCategoryId);

        Globals.examManager().localUpdateExam(mExam);
    }

    /**
     * Checks run in the order title, version, description, category. The first failure shows an
     * alert and stops, so each attempt shows at most one message. Validation runs before the
     * mUploading check, so a repeat call during an upload can still show an alert.
     */
    public void uploadExam() {
        if (TextUtils.isEmpty(mTitle)) {
            if (getView() != null) {
                getView().alertMessage(MTestMApplication.sContext.getString(R.string.title_cannot_be_empty));
            }
            return;
        }
        if (TextUtils.isEmpty(mVersion)) {
            if (getView() != null) {
                getView().alertMessage(MTestMApplication.sContext.getString(R.string.version_cannot_be_empty));
            }
            return;
        }
        if (TextUtils.isEmpty(mDesc)) {
            if (getView() != null) {
                getView().alertMessage(MTestMApplication.sContext.getString(R.string.desc_cannot_be_empty));
            }
            return;
        }

        if (Globals.isMTestMCN()) {
            String companyId = Globals.account().getCurrentCompanyId();
            // Category is required only in that build and only when the account has no current
            // company. For example, an empty company id with mCategoryId 0 stops the upload here.
            if ((companyId == null || companyId.length() <= 0) && mCategoryId == 0) {
                if (getView() != null) {
                    getView().alertMessage(MTestMApplication.sContext.getString(R.string.exam_category_cannot_be_empty));
                }
                return;
            }
        }

        if (mUploading) {
            return;
        }

        if (getView() != null) {
            getView().keepScreenOn(true);
        }
        // Set before the task starts, so a tap that arrives before the background work begins is
        // already blocked.
        mUploading = true;

        if (getView() != null) {
            getView().startProgressWithMessage(MTestMApplication.sContext.getString(R.string.uploading));
        }

        new AsyncTask<Void, Integer, Void>() {
            // Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
            // background work completes.
            MTOError error = null;
            int examStatus = 0;

            @Override
            protected Void doInBackground(Void... voids) {
                Context context = MTestMApplication.sContext;

                // Reset first so that a failed attempt does not report the result of an earlier
                // success.
                mSuccess = false;

                // Saving happens on the background thread before the task is created, so the
                // stored exam holds the form values when the task reads it by id.
                saveExam();

                MTOLocalDB db = MTOLocalDB.getInstance();
                MTOUploadExamTask uploadExamTask = new MTOUploadExamTask(db.getInstanceHandle(), Globals.account().getInstanceHandle());
                // Zero means the upload started. Any other value skips the polling and goes
                // straight to reading the error.
                int ret = uploadExamTask.uploadExam(mExamId, mIsPrivate);

                if (ret == 0) {
                    // Publishes progress every 200 ms. The running check comes after the sleep, so
                    // at least one update is sent even if the task finishes at once.
                    while (true) {
                        publishProgress(new Integer[]{uploadExamTask.progress(), uploadExamTask.total()});
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {}
                        if (uploadExamTask.running() == false) {
                            break;
                        }
                    }

                    // Collects the final result once running reports false. A non-zero value is
                    // treated as failure, just like a failed start.
                    ret = uploadExamTask.waitTillFinish();
                    if (ret == 0) {
                        examStatus = uploadExamTask.examStatus();
                    }
                }

                if (ret != 0) {
                    error = uploadExamTask.getError();
                    return null;
                }

                mSuccess = true;

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (getView() != null) {
                    // values holds the progress and then the total, in the order publishProgress
                    // packed them.
                    getView().setProgressWithProgress(values[0]);
                }
                if (getView() != null) {
                    getView().setProgressWithMax(values[1]);
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                mUploading = false;

                if (getView() != null) {
                    getView().keepScreenOn(false);
                }

                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (mSuccess) {
                    String message = MTestMApplication.sContext.getString(R.string.thanks_publishing_exam);
                    // A non-zero status selects the message saying the exam awaits review; zero
                    // gives the plain thanks.
                    if (examStatus != 0) {
                        message = MTestMApplication.sContext.getString(R.string.thanks_publishing_exam_review);
                    }
                    if (getView() != null) {
                        getView().successMessage(message);
                    }
                } else {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Result flag shared between the upload task's background work and its onPostExecute.
     */
    boolean mSuccess;

    /**
     * Saves the form values so that onCreate can restore them after the view model is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("importing", mUploading);
        outState.putString("title", mTitle);
        outState.putString("version", mVersion);
        outState.putBoolean("is_private", mIsPrivate);
        outState.putInt("option_no_type", mOptionNoType);
        outState.putBoolean("random_questions", mRandomQuestions);
        outState.putString("desc", mDesc);
        outState.putString("keywords", mKeywords);
        outState.putString("updates", mUpdates);
        outState.putInt("mCategoryId", mCategoryId);
        outState.putString("mCategoryTitle", mCategoryTitle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Argument key under which callers pass the exam id that onCreate reads.
     */
    public final static String ARG_EXAM_ID = "ARG_EXAM_ID";
}
