/*
 * Collects PDF export options for one exam and turns them into HTML that the view renders into a
 * PDF file. onCreate reads the exam from the extras and starts with every question chosen,
 * sections on, and answers, notes and random order off; the view changes these through the
 * setters. getPDF builds the exam's question container from the stored setting in a background
 * task, picks question numbers, asks the exam manager for the HTML, and hands the result to the
 * view with the output path and title.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamGeneralQuestionContainer;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewinterface.IBuildPDFView;

import eu.inloop.viewmodel.AbstractViewModel;

public class BuildPDFViewModel extends AbstractViewModel<IBuildPDFView> {
	public static final String ARG_EXAM_ID = "ARG_EXAM_ID";

	MTOExam mExam;
	String mExamId;
	/**
	 * Nothing here sets this to true; getPDF clears it once the HTML is built.
	 */
	boolean mIsChanged;

	// chosen parameters
	boolean mIsExportCorrectAnswers;
	boolean mIsExportNotes;
	boolean mIsExportSections;
	boolean mIsRandomQuestions;
	/**
	 * In getPDF, mChooseMode 0 calls genRandomChosenQuestionNoes and any other value calls
	 * genSeqChosenQuestionNoes; mChosenCount equal to mTotalCount makes getPDF request all
	 * questions.
	 */
	int mChosenCount, mTotalCount, mChooseMode;
	String mContainerSetting;

	@Override
	public void onCreate(Bundle intentExtras, Bundle savedInstanceState) {
		super.onCreate(intentExtras, savedInstanceState);
		Context context = MTestMApplication.sContext;
		// Requires extras and an exam the manager can find, since both are used without a null
		// check.
		mExamId = intentExtras.getString(ARG_EXAM_ID);
		mExam = Globals.examManager().localGetExam(mExamId);
		mTotalCount = mExam.questionsCount();
		mChosenCount = mTotalCount;

		mIsChanged = false;
		mIsExportCorrectAnswers = false;
		mIsExportNotes = false;
		mIsExportSections = true;
		mIsRandomQuestions = false;
		mChooseMode = 0;
		mContainerSetting = "";
	}

	public boolean isChanged() { return mIsChanged; }
	public String examId() { return mExamId; }

	public boolean isExportCorrectAnswers() { return mIsExportCorrectAnswers; }
	public void setIsExportCorrectAnswers(boolean isExportCorrectAnswers) { mIsExportCorrectAnswers = isExportCorrectAnswers; }

	public boolean isExportNotes() { return mIsExportNotes; }
	public void setIsExportNotes(boolean isExportNotes) { mIsExportNotes = isExportNotes; }

	public boolean isExportSections() { return mIsExportSections; }
	public void setIsExportSections(boolean isExportSections) { this.mIsExportSections = isExportSections; }

	public boolean isRandomQuestions() { return mIsRandomQuestions; }
	public void setIsRandomQuestions(boolean isRandomQuestions) { this.mIsRandomQuestions = isRandomQuestions; }

	public String containerSetting() { return mContainerSetting; }
	public void setContainerSetting(String containerSetting) { this.mContainerSetting = containerSetting; }

	public int totalCount() { return mTotalCount; }
	public void setTotalCount(int count) { this.mTotalCount = count; }

	public int chooseMode() { return mChooseMode; }
	public void setChooseMode(int chooseMode) { this.mChooseMode = chooseMode;}

	public int chosenCount() { return mChosenCount; }
	public void setChosenCount(int chosenCount) {this.mChosenCount = chosenCount;}

	@Override
	public void onBindView(IBuildPDFView view) {
		super.onBindView(view);
		showView();
	}

	public void showView() {
		if (getView() == null) {
			return;
		}
		getView().showExam();
	}

    public String getFolderPath() {
		return Globals.getRootPath(false) + "pdf/";
	}

	public String getFilePath() {
		// Gives the root path plus pdf/, then the exam title passed through getLegalFileName, then
		// .pdf.
		String filename = MTODataConverter.getLegalFileName(mExam.title());
		return getFolderPath() + filename + ".pdf";
	}
	public String getBasePath() {
		return  Globals.examManager().localGetExamAttachedFolder(mExam.Id());
	}

	public void getPDF(final Context context) {
		// Resource strings are read on the calling thread with the given context and captured by
		// the task. getView is used below without a check, so a view must be bound when this is
		// called.
		String strTitleC = context.getString(R.string.question_correct_answer);
		String strTitleD = context.getString(R.string.explanation);
		String strTitleN = context.getString(R.string.question_note);

		getView().startIndicatorWithMessage();

		new AsyncTask<Void, Void, Void>() {

			MTOString mResultHtml;

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				if (getView() == null) {
					return;
				}
				if (mResultHtml != null) {
					getView().createPDF(mResultHtml.value, getFilePath(), mExam.title());
				}
				getView().stopIndicator();
			}

			@Override
			protected Void doInBackground(Void... voids) {
				// The container is fetched and configured inside the task on each export. If none
				// exists, the task ends with mResultHtml null and onPostExecute only stops the
				// indicator.
				MTOExamGeneralQuestionContainer container = Globals.examManager().localGetExamGeneralQuestionContainer(mExamId, 0);
				if (container == null) {
					return null;
				}
				container.importSetting(mContainerSetting);
				container.doFilterr();
				int[] choseQnos;
				if (mChooseMode == 0) {
					choseQnos = container.genRandomChosenQuestionNoes(mIsRandomQuestions, mIsExportSections);
				} else {
					choseQnos = container.genSeqChosenQuestionNoes(mIsRandomQuestions, mIsExportSections);
				}
				// For example, 40 chosen of 40 gives true, while 30 of 40 gives false.
				boolean chooseAll = (mTotalCount == mChosenCount);
				MTOString html = new MTOString();
				Globals.examManager().localGenExamHtml(mExamId, chooseAll, choseQnos, mIsExportSections, mIsRandomQuestions, mIsExportCorrectAnswers, mIsExportNotes, strTitleC, strTitleD, strTitleN, html);
				// Handed to the view on the main thread in onPostExecute.
				mResultHtml = html;
				mIsChanged = false;
				return null;
			}
		}.execute();

	}
}
