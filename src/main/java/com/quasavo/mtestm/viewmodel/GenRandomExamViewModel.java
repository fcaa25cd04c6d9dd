/*
 * Prepares and runs generation of a random exam from a locally stored exam given by ARG_EXAM_ID.
 * On bind, reloadData turns the exam's question sections into Section rows, or into one untitled
 * row for the whole exam when it has none, and sends them to the view. The view hands edited rows
 * back through refreshView, and showView sums their extractNum counts. genRandomExam then calls
 * the exam manager in the background with either full counts (state 0) or the chosen counts (state
 * 1), and reports an error, a message or the new exam id.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.model.Section;
import com.quasavo.mtestm.viewinterface.IGenRandomExamView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class GenRandomExamViewModel extends AbstractViewModel<IGenRandomExamView> {
	public static final String ARG_EXAM_ID = "ARG_EXAMID";
	String mExamId;
	boolean mLoading = false;
	String mTitle;
	int mRandomNum;
	int mState;
	/**
	 * Set false whenever a generation request is sent, and true again by markChanged or by an
	 * empty single-row pick; isChanges exposes it to the view.
	 */
	boolean isChange = true;
	boolean isSection = false;
	ArrayList<Section> list;
	/**
	 * Out parameter filled by localGetExamSections; its value serves as the whole-exam count for
	 * the no-section row and for state 0 requests.
	 */
	final MTOInteger mLength = new MTOInteger();
	MTOExam mExam;
	
	
	@Override
	public void onCreate(Bundle arguments, Bundle savedInstanceState) {
		super.onCreate(arguments, savedInstanceState);
		
		if (arguments != null) {
			mExamId = arguments.getString(ARG_EXAM_ID);
		}
		
		mTitle = "";
		mState = 0;
		isSection = false;
		list=new ArrayList<Section>();
		// mExamId is null when no arguments were passed; if no local exam is found, the title
		// stays empty.
		mExam = Globals.examManager().localGetExam(mExamId);
		if (mExam != null) {
			mTitle = mExam.title();
		}
	}
	
	public String getTitle(){
		return mTitle;
	}
	
	public int getState(){
		return mState;
	}
	
	public void setState(int state){
		mState = state;
	}
	
	public void markChanged(){
		isChange = true;
	}
	public boolean isChanges(){
		return isChange;
	}
	
	public int getSumLength() {
		return mLength.value;
	}
	
	@Override
	public void onBindView(IGenRandomExamView view) {
		super.onBindView(view);
		
		reloadData();
	}
	
	public void refreshView(ArrayList<Section> list) {
		this.list = list;
		showView();			
	}
	
	public void showView(){
		if (getView() == null) return;
		
		// Recomputed from scratch on each call: rows picking 3 and 5 questions give 8, and
		// genRandomExam refuses a state 1 request while this is 0.
		mRandomNum = 0;
		for (int i = 0; i < list.size(); i++) {
			mRandomNum += list.get(i).extractNum;
		}
		getView().showExam(mRandomNum);
		
	}

	public void reloadData() {
		// A rebind keeps the sections and the counts already picked.
		if (!list.isEmpty()) {
			if (getView() != null) {
				getView().showSection(list);
			}
			return;
		}
		MTOExamManager examManager = Globals.examManager();
		
		// Also fills mLength, which the no-section branch below reads.
		MTOQuestionSection[] sections = examManager.localGetExamSections(mExamId, mLength);
		
		if (sections.length != 0) {
			isSection = true;
			for(int i = 0; i < sections.length; i ++){
				Section section = new Section();
				section.title = sections[i].sectionTitle();
				section.total = sections[i].questionsCount();
				section.extractNum = 0;
				list.add(section);
				
			}
		} else {
			// No sections: one untitled row stands for the whole exam, and genRandomExam then
			// sends an empty per-section array.
			isSection = false;
			Section section = new Section();
			section.title = "";
			section.total = mLength.value;
			section.extractNum = 0;
			list.add(section);
		}
		if (getView() != null) {
			getView().showSection(list);
		}
	}
	
	public void genRandomExam() {
		if(mLoading){
			return;
		}
		mLoading = true;
		if (getView() != null) {
			getView().startIndicatorWithMessage();
		}
		
		new AsyncTask<Void, Void, Void>() {
			MTOError error = null;
			MTOString newExamId = new MTOString();
			String errorMessage = "";
			
			@Override
			protected Void doInBackground(Void... params) {
				int ret = 0;
				MTOExamManager examManager = Globals.examManager();
				// State 0 asks for every question: mLength.value in total and, with sections, each
				// section's full count.
				if ( mState == 0){
					if( !isSection){
						int[] eachSectionCounts = new int[0];
						ret = examManager.localGenRandomExam(mExamId, mLength.value, eachSectionCounts, newExamId);
						isChange = false;
					}else{
						int eachSectionCounts[] = new int[list.size()];
						for(int i = 0; i < list.size(); i ++) {
							eachSectionCounts[i] = list.get(i).total;
						}
						
						ret = examManager.localGenRandomExam(mExamId, mLength.value, eachSectionCounts, newExamId);
						isChange = false;
					}	
				} else if ( mState == 1){
					// mRandomNum holds the sum from the last showView; a zero total becomes a
					// localized message instead of a manager call.
					if(mRandomNum == 0) {
						errorMessage = MTestMApplication.sContext.getString(R.string.invalid_question_number);
						return null;
					}
					if(!isSection){
						if(list.get(0).extractNum == 0){
							isChange = true;
						}else{
							int[] eachSectionCounts = new int[0];
							ret = examManager.localGenRandomExam(mExamId, list.get(0).extractNum, eachSectionCounts, newExamId);
							isChange = false;
						}
					}else{
						boolean all = true;
						int eachSectionCounts[] = new int[list.size()];
						for(int i = 0; i < list.size(); i++) {
							eachSectionCounts[i] = list.get(i).extractNum;
							if(list.get(i).extractNum != 0) {
								all = false;
							}
						}
						if(!all){
							// With sections the total argument is 0 and the per-section counts
							// carry the selection; when every count is 0, no call is made and ret
							// stays 0.
							ret = examManager.localGenRandomExam(mExamId, 0, eachSectionCounts, newExamId);
							isChange = false;
						}
					} 
				} 
				// Any nonzero return is treated as a failure, and the error is read from the
				// manager.
				if(ret != 0 ){
					error = examManager.getError();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// A manager error takes precedence over the local message; only when neither is
				// set is the new exam id passed to the view.
				mLoading = false;
				if(getView() != null){
					getView().stopIndicator();
				}
				
				if (error != null) {
					if (getView() != null) {
						getView().alertMessage(error);
					}
				}
				else if(!errorMessage.isEmpty()) {
					if(getView() != null) {
						getView().alertMessage(errorMessage);
					}
				}
				else {
					if (getView() != null) {
						getView().genExamSuccess(newExamId.value);
					}
				}
				
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
