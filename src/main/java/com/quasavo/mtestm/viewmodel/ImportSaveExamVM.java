/*
 * Lets the user edit and save one imported exam, looked up by the id in ARG_EXAM_ID. The setters
 * collect title, duration, option number type, random order, description and keywords, which
 * survive recreation through onSaveInstanceState and onCreate. saveImportedExam writes these
 * fields into the exam and updates it locally. The add, add-as-new-version and overwrite methods
 * each call saveImportedExam first, then ask the exam manager to store the exam. Each reports a
 * success or error text to the view and posts update callbacks through MainListener.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.model.ExamLevelDefaultProp;
import com.quasavo.mtestm.viewinterface.IImportSaveExamView;

import eu.inloop.viewmodel.AbstractViewModel;

public class ImportSaveExamVM extends AbstractViewModel<IImportSaveExamView> {

    public static final String ARG_EXAM_ID = "ARG_EXAM_ID";

    String mImportedExamId;
    /**
     * Null when no local exam has the id; the save and add paths return early in that case.
     */
    MTOExam mImportedExam;

    /**
     * Holds the last message shown, success text as well as errors.
     */
    String mErrorMessage;

    String mTitle;
    /**
     * Held in seconds; setDuration converts from minutes.
     */
    int mDuration;
    int mOptionNoType;
    boolean mRandomQuestions;
    String mDesc;
    String mKeywords;

    @Override
    public void onCreate(Bundle params, Bundle savedState) {
        super.onCreate(params, savedState);

        mImportedExamId = params.getString(ARG_EXAM_ID);
        mImportedExam = null;

        mImportedExam = Globals.examManager().localGetExam(mImportedExamId);
        
        // Restores the keys written in onSaveInstanceState; on first creation the fields keep
        // their defaults (null strings, 0, false).
        if(null != savedState) {
            mTitle = savedState.getString("title");
            mDuration = savedState.getInt("duration");
            mOptionNoType = savedState.getInt("option_no_type");
            mRandomQuestions = savedState.getBoolean("random_questions");
            mDesc = savedState.getString("desc");
            mKeywords = savedState.getString("keywords");
        }
        
        // Closes the screen when the exam cannot be found, but only if a view is already bound.
        if(null == mImportedExam && null != getView()) {
            getView().finish();
        }
    }

    @Override
    public void onBindView(IImportSaveExamView view) {
        super.onBindView(view);

        showView();
    }

    void showView() {
        if(null == getView()) {
            return;
        }
        getView().showExam();
    }
    
    public MTOExam getImportedExam() {
        return mImportedExam;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }
    public void setDuration(int duration) {
        // For example, 45 minutes becomes 2700 seconds.
        this.mDuration = duration * 60;//minutes to seconds
    }
    public void setOptionNoType(int optionNoType) {
        this.mOptionNoType = optionNoType;
    }
    public void setRandomQuestions(boolean random) {
        this.mRandomQuestions = random;
    }
    public void setDescription(String desc) {
        this.mDesc = desc;
    }
    public void setKeywords(String keywords) {
        this.mKeywords = keywords;
    }
    
    public void saveImportedExam() {
        // Null title, description and keywords are stored as empty strings.
        if(null == mTitle) {
            mTitle = "";
        }

        if(null == mImportedExam) {
            return;
        }
        
        mImportedExam.setTitle(mTitle);
        mImportedExam.setDuration(mDuration);
        mImportedExam.setRandomQuestions(mRandomQuestions);
        mImportedExam.setOptionNoType(mOptionNoType);
        if(null == mDesc) {
            mDesc = "";
        }
        mImportedExam.setDesc(mDesc);
        if(null == mKeywords) {
            mKeywords = "";
        }
        mImportedExam.setKeywords(mKeywords);

        // The update status is not checked here; the callers check only their own store step.
        Globals.examManager().localUpdateExam(mImportedExam);
    }
    
    public void addImportedExam(String folderId) {

        saveImportedExam();

        if(null == mImportedExam) {
            return;
        }

        // Status 0 means added to the folder; otherwise the text comes from the exam manager's
        // last error.
        int eval = Globals.examManager().localAddImportedExam(mImportedExam, folderId);
        
        if(0 == eval) {
            mErrorMessage = String.format(MTestMApplication.sContext.getString(R.string.exam_created_success),
                                          mImportedExam.title());
            if(null != getView()) {
                getView().successMessage(mErrorMessage);
            }

            MainListener.getInstance().postExamOrFolderUpdatedCallback();

            // Only this path posts the save-exam event, which
            // ImportMainViewModel.onImportSaveExamSuccess uses to record its staged ids as saved.
            MainListener.getInstance().postImportSaveExamSuccess();
        } else {
            mErrorMessage = Globals.examManager().getError().getLocalizedMessage();
            
            if(null != getView()) {
                getView().alertMessage(mErrorMessage);
            }
        }
    }
    
    public String getImportedExamId() {
        return mImportedExamId;
    }

    public boolean isLevelExam() {
        if(null != mImportedExam) {
            return mImportedExam.isLevelExam();
        }
        return false;
    }

    public boolean isMyPublishExam(String examId) {
        MTOExam exam = Globals.examManager().localGetExam(examId);
        if(null == exam) {
            return false;
        }

        // True only with a valid account whose user id is the exam's author id.
        return Globals.account().isValid() && exam.authorIdIs(Globals.account().userId());
    }

    public boolean canOverwriteExam(String examId) {
        MTOInteger pc = new MTOInteger();
        MTOInteger wqc = new MTOInteger();
        MTOInteger sqc = new MTOInteger();
        MTOInteger qqc = new MTOInteger();
        
        // A non-zero status from the count query is treated as a non-level exam and allows
        // overwriting; otherwise overwriting is allowed only when pc + wqc + sqc is at most 0,
        // e.g. 0, 0, 0 gives true and 2, 0, 0 gives false; qqc is not counted.
        boolean isNotLevelExam = 0 != Globals.examManager().localGetUserExamQuestionCount(examId, pc, wqc, sqc, qqc);
        if(isNotLevelExam || (pc.value + wqc.value + sqc.value) <= 0) {
            return true;
        }
        return false;
    }

    public void addImportedExam(String folderId, String overwriteExamId) {

        saveImportedExam();

        MTOExam oldExam = Globals.examManager().localGetExam(overwriteExamId);
        if(null == mImportedExam || null == oldExam) {
            return;
        }

        // Takes the old exam's identity, visibility, expiry, version and author, and marks the
        // exam for upgrade, so it is added as a new version of that exam.
        mImportedExam.setMTestMId(oldExam.mtestmId());
        mImportedExam.setIsPrivate(oldExam.isPrivate());
        mImportedExam.setExpired(oldExam.expired());
        mImportedExam.setVersion(oldExam.version());
        mImportedExam.setAuthor(oldExam.author());
        mImportedExam.setAuthorId(oldExam.authorId());
        mImportedExam.setShouldUpgrade(true);

        int eval = Globals.examManager().localUpdateExam(mImportedExam);
        
        // The add runs only if the update succeeded; both must return 0 for the success message.
        if(0 == eval) {
            eval = Globals.examManager().localAddImportedExam(mImportedExam, folderId);
        }

        if(0 == eval) {
            // The message depends on whether the current account authored the exam being replaced.
            if(isMyPublishExam(overwriteExamId)) {
                mErrorMessage = String.format(MTestMApplication.sContext.getString(R.string.new_version_exam_created_success),
                                              mImportedExam.title());
            } else {
                mErrorMessage = String.format(MTestMApplication.sContext.getString(R.string.exam_created_success),
                                              mImportedExam.title());
            }
            if(null != getView()) {
                getView().successMessage(mErrorMessage);
            }

            MainListener.getInstance().postExamOrFolderUpdatedCallback();
        } else {
            mErrorMessage = Globals.examManager().getError().getLocalizedMessage();
            
            if(null != getView()) {
                getView().alertMessage(mErrorMessage);
            }
        }
    }

    public void overwriteExam(String examId, String folderId) {

        saveImportedExam();

        if(null == mImportedExam) {
            return;
        }

        // Replaces the exam with id examId in the given folder with the imported content.
        int eval = Globals.examManager().localUpdateWithImportedExam(mImportedExam, folderId, examId);
        
        if(0 == eval) {
            mErrorMessage = String.format(MTestMApplication.sContext.getString(R.string.exam_updated_success),
                                          mImportedExam.title());
            if(null != getView()) {
                getView().successMessage(mErrorMessage);
            }

            MainListener.getInstance().postExamOrFolderUpdatedCallback();
        } else {
            mErrorMessage = Globals.examManager().getError().getLocalizedMessage();
            
            if(null != getView()) {
                getView().alertMessage(mErrorMessage);
            }
        }
    }
    
    public void applyExamAllLevelsProp(ExamLevelDefaultProp prop) {
        // Applies the level defaults to the imported exam by id; prop is read without a null
        // check, and the result is shown only when a view is bound.
        int eval = Globals.examManager().localUpdateExamAllLevelsRule(mImportedExamId, prop.answerMode,
                                                                           prop.levelDuration, prop.questionDuration,
                                                                           prop.rankMode);
        
        if(null != getView()) {
            if(0 == eval) {
                getView().alertMessage(MTestMApplication.sContext.getString(R.string.apply_success));
            } else {
                getView().alertMessage(Globals.examManager().getError().getLocalizedMessage());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Keys must match those read back in onCreate.
        state.putString("title", mTitle);
        state.putInt("duration", mDuration);
        state.putInt("option_no_type", mOptionNoType);
        state.putBoolean("random_questions", mRandomQuestions);
        state.putString("desc", mDesc);
        state.putString("keywords", mKeywords);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
