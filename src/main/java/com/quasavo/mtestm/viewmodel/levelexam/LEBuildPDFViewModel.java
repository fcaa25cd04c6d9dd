/*
 * View model for exporting a level exam as PDF. onCreate loads the exam and its full level list by
 * id, and the view model keeps the level selection: either all levels or a 1-based inclusive
 * range. getPDF gathers the selected levels in the background, has the exam manager render them to
 * HTML with localized headings, and hands the HTML, the output path and the exam title to the
 * view, which builds the PDF. isChange records whether the settings changed since the last
 * generation.
 */
package com.quasavo.mtestm.viewmodel.levelexam;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamFullLevel;
import com.quasavo.mtestm.common.MTOExamLevel;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewinterface.levelexam.ILEBuildPDFView;

import eu.inloop.viewmodel.AbstractViewModel;

public class LEBuildPDFViewModel extends AbstractViewModel<ILEBuildPDFView> {
	public static final String ARG_EXAM_ID		= "ARG_EXAM_ID";
	public static final String ARG_AVAILABLE_LEVELS_COUNT	= "ARG_AVAILABLE_LEVELS_COUNT";

	MTOExam					mExam;
	String					mExamId;
	MTOExamFullLevel		mFullLevel;
	String					mTitle;
	boolean					mIsSelectedAllLevels;
	int						mAvailableLevelsCount;
	/**
	 * The range bounds are 1-based and inclusive; they start by covering every available level.
	 */
	int						mRangeFrom;
	int						mRangeTo;
	/**
	 * Starts true, is cleared after each generation and set again through markChanged().
	 */
	boolean					isChange = true;

	@Override
	public void onCreate(Bundle arguments, Bundle savedInstanceState)
	{
		super.onCreate(arguments, savedInstanceState);

		mIsSelectedAllLevels = true;
		
		// Arguments must be present and carry the exam id; the level count defaults to 0 when
		// absent.
		mExamId = arguments.getString(ARG_EXAM_ID);
		mAvailableLevelsCount = arguments.getInt(ARG_AVAILABLE_LEVELS_COUNT);
		
		mRangeFrom = 1;
		mRangeTo = mAvailableLevelsCount;
		
		mExam = Globals.examManager().localGetExam(mExamId);
		mFullLevel = Globals.examManager().localGetExamFullLevel(mExamId);
		// Only the title comes back from saved state; the selection mode and range reset to their
		// defaults.
		if (savedInstanceState != null)
		{
			mTitle = savedInstanceState.getString("title");
		}
	}
	
	public void markChanged() {
		isChange = true;
	}

	public boolean isChanges() {
		return isChange;
	}

	@Override
	public void onBindView(ILEBuildPDFView view)
	{
		super.onBindView(view);
		showView();
	}
	
	public void showView()
	{
		if (getView() == null)
			return;
	
		getView().showExam(mExam, mAvailableLevelsCount, mRangeFrom, mRangeTo);
	}
	
	public boolean getIsSelectedAllLevels()
	{
		return mIsSelectedAllLevels;
	}
	
	public void setIsSelectedAllLevels(boolean isSelected)
	{
		mIsSelectedAllLevels = isSelected;
	}
	
	public int getAvailableLevelsCount()
	{
		return mAvailableLevelsCount;
	}
	
	public int getRangeFrom()
	{
		return mRangeFrom;
	}
	
	public void setRangeFrom(int from)
	{
		mRangeFrom = from;
	}
	
	public int getRangeTo()
	{
		return mRangeTo;
	}
	
	public void setRangeTo(int to)
	{
		mRangeTo = to;
	}
	
	/**
	 * With 5 levels, 2 to 4 is valid, while 0 to 3, 4 to 2 and 3 to 6 are not.
	 */
	public boolean rangeIsValid()
	{
		int from = mRangeFrom;
		int to = mRangeTo;
		
		if (from <= 0 || to <= 0 || from > mAvailableLevelsCount || to > mAvailableLevelsCount || from > to)
			return false;
		
		return true;
	}
	
	public String getFolderPath()
	{
		String folderPath;
		folderPath = Globals.getRootPath(false);
		// The folder name is appended directly, so the root path needs a trailing separator for
		// the result to be a subfolder.
		folderPath = folderPath + "pdf/";
		return folderPath;
	}
	
	public String getFilePath()
	{
		// The file name comes from the exam title, so two exams with the same title write to the
		// same file.
		String path = MTODataConverter.getLegalFileName(mExam.title());
		String folderPath = getFolderPath();
		return folderPath + path + ".pdf";
	}
	
	public String getBasePath()
	{
		return Globals.examManager().localGetExamAttachedFolder(mExam.Id());
	}
	
	public void getPDF(final Context context, final boolean includeCorrectAnswer)
	{
		// The headings are resolved before the task starts, so the background work only gets plain
		// strings.
		final String titleCorrectAnswer = context.getString(R.string.question_correct_answer);
		final String titleExplanation = context.getString(R.string.explanation);
		final String titleNote = context.getString(R.string.question_note);

		getView().startIndicatorWithMessage();
		
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // Filled by localGenLevelExamHtml as an out parameter and read in onPostExecute.
            MTOString htmlStr = new MTOString();
            int ret = 0;
            
            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamLevel selectedLevels[];
                MTOExamManager examManager = Globals.examManager();
                if (mIsSelectedAllLevels) {
                    // In all-levels mode the range fields are ignored.
                    selectedLevels = new MTOExamLevel[mAvailableLevelsCount];
                    for (int i = 0; i < mAvailableLevelsCount; i++)
                        selectedLevels[i] = mFullLevel.getLevel(i);
                    
                } else {
                    // Converts the 1-based inclusive range to a 0-based half-open range, clamped
                    // to the level count; 2 to 4 gives from 1 and to 4, that is levels 1, 2 and 3.
                    int from = mRangeFrom - 1;
                    if (from < 0)
                        from = 0;
                    int to = mRangeTo;
                    if (to > mAvailableLevelsCount)
                        to = mAvailableLevelsCount;
                    selectedLevels = new MTOExamLevel[to - from];
                    for (int i = from; i < to; i++)
                        selectedLevels[i - from] = mFullLevel.getLevel(i);
                }
                
                ret = examManager.localGenLevelExamHtml(mExamId, selectedLevels, includeCorrectAnswer, titleCorrectAnswer, titleExplanation, titleNote, htmlStr);
                
                // Cleared whatever ret is, so a failed generation also counts as up to date until
                // markChanged is called.
                isChange = false;
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                
                if (getView() != null)
                    getView().stopIndicator();
                // ret 0 means the HTML was produced; any other value shows the manager's error
                // instead.
                if (ret == 0) {
                    if (getView() != null)
                        getView().createPDF(htmlStr.value, getFilePath(), mExam.title());
                } else {
                    if (getView() != null)
                        getView().alertMessage(Globals.examManager().getError());
                }
            }
        };
        task.execute();
	}
}
