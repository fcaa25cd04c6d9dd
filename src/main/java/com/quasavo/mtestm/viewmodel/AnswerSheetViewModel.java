/*
 * Backs an answer sheet for one exam attempt: it loads the exam and its answer record, works out
 * per-question progress and correctness off the main thread, and feeds them to a grid in which
 * each section, outside the batch modes, adds one header cell before its questions. Binding a view
 * starts reloadData, whose results are copied into the fields on the main thread and then shown as
 * answered, correct and unanswered counts. turnIn works out counts, duration and score for the
 * attempt and saves it in the background, and updateHomework uploads the saved answer for a group
 * homework. Results reach the screen through IAnswerSheetView callbacks.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOFloat;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswer;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.model.GroupHomework;
import com.quasavo.mtestm.model.QuestionCategory;
import com.quasavo.mtestm.viewinterface.IAnswerSheetView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.Date;

public class AnswerSheetViewModel extends AbstractViewModel<IAnswerSheetView> {

	public static final String ARG_EXAM_ID = "ARG_EXAM_ID";
	public static final String ARG_ANSWER_MODE_TYPE = "ARG_ANSWER_MODE_TYPE";
	public static final String ARG_EXAM_ANSWER_ID = "ARG_EXAM_ANSWER_ID";
	public static final String ARG_QUESTION_NOES = "ARG_QUESTION_NOES";
	public static final String ARG_FIRST_POSITION = "ARG_FIRST_POSITION";
	
	String mExamId;
	int mFirstPosition;
	int mAnswerModeType;
	String mExamAnswerId;
	/**
	 * Question numbers used in the two batch modes; position i on the sheet stands for question
	 * mQuestionNoes[i].
	 */
	int[] mQuestionNoes;
	
	/**
	 * Set while updateHomework's upload runs, so a second call returns at once instead of starting
	 * another upload.
	 */
	boolean mLoading;
	
	/**
	 * One entry per question shown: the answer's progress, 0 with no answer or in viewing mode,
	 * and -1 for questions counted as unsupported.
	 */
	float mProgresses[];
	boolean mCorrected[];
	
	MTOExam mExam;
	MTOExamAnswer mExamAnswer;
	int mAnswered;
	int mAnswerUnsupported;
	int mAnswerCorreted;
	
	/**
	 * Null in the batch modes, which have no section headers; otherwise a list, empty when the
	 * exam has no sections.
	 */
	ArrayList<QuestionCategory> mSections;
	boolean mExistingUnanswered;
	
	GroupHomework mHomework;
	
	@Override
	public void onCreate(Bundle args, Bundle savedState) {
		super.onCreate(args, savedState);
		
		mQuestionNoes = null;
		mFirstPosition = 0;
		
		// Arguments win: savedState is read only when args is null, and it restores neither the
		// homework nor the first position.
		if (args != null) {
			mExamId = args.getString(ARG_EXAM_ID);
			mAnswerModeType = args.getInt(ARG_ANSWER_MODE_TYPE);
			mExamAnswerId = args.getString(ARG_EXAM_ANSWER_ID);
			mQuestionNoes = args.getIntArray(ARG_QUESTION_NOES);
			mHomework = (GroupHomework) args.getSerializable("ARG_HOMEWORK");
			mFirstPosition = args.getInt(ARG_FIRST_POSITION);
		} else if (savedState != null) {
			mAnswerModeType = savedState.getInt("answer_mode_type");
			mExamId = savedState.getString("exam_id");
			mExamAnswerId = savedState.getString("answer_answer_id");
			mQuestionNoes = savedState.getIntArray("question_noes");
		}
		
		MTOExamManager manager = Globals.examManager();
		
		// Loaded synchronously, so mExam is set before any count query or reload needs it.
		mExam = manager.localGetExam(mExamId);
		if (mExamAnswerId != null)
			mExamAnswer = manager.localGetExamAnswer(mExamAnswerId);
	}
	
	public String getExamAnswerId() {
		return mExamAnswerId;
	}
	
	public int getFirstPosition() {
		return mFirstPosition;
	}
	
	public int getAnswerModeType() {
		return mAnswerModeType;
	}
	
	public GroupHomework getHomework() {
		return mHomework;
	}
	
	public int getQuestionNo(int questionIndex) {
		// Outside batch practicing, or past the end of the array, the position itself is used as
		// the question number.
		if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing && questionIndex < mQuestionNoes.length)
			return mQuestionNoes[questionIndex];
		else
			return questionIndex;
	}
	
	void reloadData() {
		new AsyncTask<Void, Void, Void>() {
			// Results are built in these fields and copied to the view model on the main thread.
			float mProgresses[];
			boolean mCorrected[];
			int mAnswered;
			int mAnswerUnsupported;
			int mAnswerCorreted;
			ArrayList<QuestionCategory> mSections;
			boolean mExistingUnanswered;
			
			@Override
			protected Void doInBackground(Void... arg0) {
				mAnswerUnsupported = 0;
				mAnswered = 0;
				mAnswerCorreted = 0;
				
				if (mAnswerModeType==TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing
						|| mAnswerModeType==TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing) {
					mSections = null;
					// With no question numbers the task stops here, leaving mProgresses null and
					// mExistingUnanswered false, and onPostExecute copies them as they are.
					if (mQuestionNoes==null || mQuestionNoes.length==0)
						return null;
					mProgresses = new float[mQuestionNoes.length];
					mCorrected = new boolean[mQuestionNoes.length];
					for (int idx=0;idx<mQuestionNoes.length;idx++) {
						MTOQuestion question = Globals.examManager().localGetExamQuestion(mExam.Id(), mQuestionNoes[idx]);
						mCorrected[idx] = false;
						MTOQuestionAnswer answer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswerId, mQuestionNoes[idx]);
						int progress;
						// Short-answer and essay questions get -1 and count as unsupported, so
						// they fall out of both the answered and the unanswered totals.
						if (question.type()==MTOQuestion.MTQuestionType_ShortAnswer || question.type()==MTOQuestion.MTQuestionType_Essay) {
							progress = -1;
							++mAnswerUnsupported;
						} else {
							if (answer!=null && answer.isAnswered()) {
								if (answer.isCorrect()) {
									mCorrected[idx] = true;
									++mAnswerCorreted;
								}
								++mAnswered;
							}	
							
							if (answer != null) {
								progress = answer.answerProgress();
							} else {
								progress = 0;
							}
						}
						mProgresses[idx] = progress;
					}
				} else {
					mSections = new ArrayList<QuestionCategory>();
					MTOInteger sectionsCount = new MTOInteger();
					MTOQuestionSection sections[] = Globals.examManager().localGetExamSectionsNatural(mExamId, sectionsCount);
					if (sections==null || sections.length==0) {
						mSections = new ArrayList<QuestionCategory>();
					} else {
						// Sections take consecutive ranges; with sections of 3 and 2 questions the
						// categories start at 0 and 3.
						int startNo = 0;
						for (int idx=0;idx<sections.length;idx++) {
							QuestionCategory category = new QuestionCategory(sections[idx].sectionTitle(), startNo, sections[idx].questionsCount());
							mSections.add(category);
							startNo += sections[idx].questionsCount();
						}
					}
					mProgresses = new float[mExam.questionsCount()];
					mCorrected = new boolean[mExam.questionsCount()];
					for (int qno=0;qno<mExam.questionsCount();qno++) {
						int progress;
						// Viewing mode looks up no answers, so every progress is 0 and all
						// counters stay 0.
						if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing) {
							progress = 0;
						} else {
							MTOQuestion question;
							// In testing mode qno is a position in the virtual order, so
							// question.no() is the number used below to look up marking and the
							// answer.
							if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing)
								question = Globals.examManager().localGetExamQuestionFromVirtualNo(mExamId, qno);
							else
								question = Globals.examManager().localGetExamQuestion(mExam.Id(), qno);
							boolean allowAnswer = Globals.examManager().localGetQuestionManualMarking(mExamId, question.no()).allowAnswer();
							MTOQuestionAnswer answer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswerId, question.no());
							// Unlike the batch branch, short-answer and essay questions count as
							// unsupported only when manual marking does not allow answering them.
							if (!allowAnswer && (question.type()==MTOQuestion.MTQuestionType_ShortAnswer || question.type()==MTOQuestion.MTQuestionType_Essay)) {
								progress = -1;
								++mAnswerUnsupported;
							} else {
								if (answer!=null && answer.isAnswered()) {
									if (answer.isCorrect()) {
										mCorrected[qno] = true;
										++mAnswerCorreted;
									}
									++mAnswered;
								}	
								
								if (answer != null) {
									progress = answer.answerProgress();
								} else {
									progress = 0;
								}
							}
						}
						mProgresses[qno] = progress;
					}
				}
				
				// This becomes false only when answered plus unsupported equals the number of
				// questions shown.
				mExistingUnanswered = true;
				if (mProgresses.length-mAnswered-mAnswerUnsupported==0)
					mExistingUnanswered = false;
				return null;
			}
			
			protected void onPostExecute(Void v) {
				super.onPostExecute(v);
				
				// Copying happens here on the main thread, so readers of these fields never see a
				// half-built result.
				AnswerSheetViewModel.this.mProgresses = mProgresses;
				AnswerSheetViewModel.this.mCorrected = mCorrected;
				AnswerSheetViewModel.this.mAnswered = mAnswered;
				AnswerSheetViewModel.this.mAnswerUnsupported = mAnswerUnsupported;
				AnswerSheetViewModel.this.mAnswerCorreted = mAnswerCorreted;
				AnswerSheetViewModel.this.mSections = mSections;
				AnswerSheetViewModel.this.mExistingUnanswered = mExistingUnanswered;
				
				showView();
				
				// In plain practicing mode the attempt is turned in automatically once every
				// question is answered or unsupported.
				if (mAnswerModeType==TakeQuestionViewModel.MTOQuestionAnswerModeType_Practicing && !mExistingUnanswered) {
					turnIn();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Maps a grid cell to a flat question index by taking one off for each section header passed.
	 * With sections (0,3) and (3,2), cell 5 becomes 4, which is not below 3, then 3, which is
	 * below 5, so question 3. Header cells should be detected first with gridSectionNo.
	 */
	public int gridGetQuestionNo(int gridIndex) {
		if (mSections == null) {
			return gridIndex;
		}
		for (QuestionCategory category : mSections) {
			gridIndex--;
			if (gridIndex < (category.startQuestionNo + category.questionCount)) {
				break;
			}
		}
		return gridIndex;
	}
	
	/**
	 * Returns the section whose header sits at this cell, else -1. With sections (0,3) and (3,2),
	 * cell 4 drops to 3 after the first header and equals the second start, giving section 1; cell
	 * 5 reaches 3 inside section 1 and returns -1.
	 */
	public int gridSectionNo(int gridIndex) {
		if (mSections == null) {
			return -1;
		}
		int sectionNo = 0;
		for (QuestionCategory category : mSections) {
			if (gridIndex == category.startQuestionNo) {
				return sectionNo;
			}
			sectionNo++;
			gridIndex--;
			if (gridIndex < (category.startQuestionNo + category.questionCount)) {
				break;
			}
		}
		return -1;
	}

	/**
	 * Before reloadData finishes only the questions are counted; afterwards each section adds one
	 * header cell.
	 */
	public int gridTotalCount() {
		if (mProgresses == null) {
			if (mAnswerModeType==TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing
					|| mAnswerModeType==TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing) {
				return mQuestionNoes.length;
			}
			return mExam.questionsCount();
		}
		if (mSections == null) {
			return mProgresses.length; 
		}
		return mProgresses.length + mSections.size();
	}
	
	/**
	 * Turns a section and a position inside it into the flat index used by getProgress and
	 * answerIsCorrect.
	 */
	public int getIndex(int sectionNo, int questionNo) {
		if (mSections == null) {
			return questionNo;
		}
		QuestionCategory category = mSections.get(sectionNo);
		return category.startQuestionNo + questionNo;
	}
	
	public String sectionTitle(int sectionNo) {
		if (mSections == null) {
			return "";
		}
		return mSections.get(sectionNo).title;
	}
	
	public int sectionsCount() {
		if (mSections == null) {
			return 0;
		}
		return mSections.size();
	}
	
	public boolean hasSections() {
		return (mSections!=null);
	}
	
	public int questionsCount() {
		if (mProgresses == null) {
			return 0;
		}
		return mProgresses.length;
	}
	
	public int questionsCount(int sectionNo) {
		if (mSections == null) {
			return questionsCount();
		}
		QuestionCategory category = mSections.get(sectionNo);
		return category.questionCount;
	}
	
	/**
	 * Out-of-range indexes and a not yet loaded sheet both read as 0, so callers cannot tell them
	 * from an unstarted answer.
	 */
	public float getProgress(int index) {
		if (mProgresses == null) {
			return 0;
		}
		if (index < 0 || index >= mProgresses.length) {
			return 0;
		}
		return mProgresses[index];
	}
	
	public boolean answerIsCorrect(int index) {
		if (mCorrected==null)
			return false;
		if (index<0 || index>=mCorrected.length)
			return false;
		return mCorrected[index];
	}
	
	@Override
	public void onBindView(IAnswerSheetView view) {
		super.onBindView(view);
		Log.d("TAG", "onBindView");
		// Data is recomputed on every bind, so a view bound again after answers change gets fresh
		// counts.
		reloadData();
		Log.d("TAG", "onBindView End");
	}
	
	void showView() {
		if (getView() == null)
			return;
		
		Context context = MTestMApplication.sContext;
		
		int totalcount;
		// Before loading, batch practicing counts its question numbers and every other mode uses
		// the exam's question count.
		if (mProgresses==null) {
			
			if (mAnswerModeType==TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing) {
				totalcount = mQuestionNoes.length;
			} else {
				totalcount = mExam.questionsCount();
			}
		} else {
			totalcount = mProgresses.length;
		}
		// The third value is the unanswered count: total minus answered minus unsupported.
		getView().showTitle(mAnswered, mAnswerCorreted, totalcount-mAnswered-mAnswerUnsupported);
	}
	
	public boolean existingUnanswered() {
		return mExistingUnanswered;
	}
	
	/**
	 * Relies on mProgresses having been filled by reloadData, since its length serves as the
	 * question count for unanswered and the default score.
	 */
	public void turnIn() {
		// save to local db
		
		if (mExamAnswer == null)
			mExamAnswer = Globals.examManager().localGetExamAnswer(mExamAnswerId);
		
		mExamAnswer.setHandedIn(true);
		mExamAnswer.setEnded(new Date());

		// calculate score
		MTOInteger unsupportedCount = new MTOInteger();
		MTOInteger total = new MTOInteger();
		MTOInteger wrongs = new MTOInteger();
		MTOInteger corrects = new MTOInteger();
		MTOFloat score = new MTOFloat();
		Globals.examManager().localGetExamAnswerTotal(mExamAnswer.Id(), total, wrongs, corrects, score);
		Globals.examManager().localGetExamAnswerUnsupportedCount(mExamId, unsupportedCount);
		
		mExamAnswer.setCorrects(corrects.value);
		mExamAnswer.setWrongs(wrongs.value);
		// Unanswered is whatever is neither correct, wrong nor unsupported; with 10 questions, 6
		// correct, 2 wrong and 1 unsupported it is 1.
		mExamAnswer.setUnanswers(mProgresses.length-corrects.value-wrongs.value-unsupportedCount.value);
		
		// Seconds since the attempt started; in testing mode pauses are taken off and the result
		// is capped, so 1200 s with 300 s paused gives 900, or 600 if the exam duration is 600.
		long duration = (new Date().getTime()-mExamAnswer.started().getTime())/1000;
		MTOInteger pauseduration = new MTOInteger();
		if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing) {
			Globals.examManager().localGetAnswerPauseDuration(mExamId, mExamAnswer.Id(), pauseduration);
			
			duration -= pauseduration.value;
			
			if (duration > mExam.duration())
				duration = mExam.duration();
					
		}
		// The pause record is deleted in every mode, not only in testing mode where it was read.
		Globals.examManager().localDeleteAnswerPauseDuration(mExamId, mExamAnswer.Id());
		mExamAnswer.setDuration((int)duration);
		
		// With no maximum score the score is a percentage of correct answers: 8 correct out of 10
		// gives 80.0.
		if (mExam.maximumScore()==0) {
			mExamAnswer.setScore((float)(100.0*((double)corrects.value)/mProgresses.length));
		} else {
			mExamAnswer.setScore(score.value);
		}
		
		if (getView() != null)
			getView().startIndicatorWithMessage();
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				Globals.examManager().localSaveExamAnswer(mExamAnswer, MTOPrefs.getARWContCorrectTimes());
				return null;
			}
			
			protected void onPostExecute(Void v) {
				super.onPostExecute(v);
				
                // The id is taken from the saved record, which covers the case where it was built
                // without a known id.
                mExamAnswerId = mExamAnswer.Id();
                if (getView() != null) {
	                getView().stopIndicator();
	                getView().turnInFinished();
                }
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Needs mHomework from the ARG_HOMEWORK argument; the answer is first marked as not uploaded,
	 * so it stays queued if the upload fails.
	 */
	public void updateHomework() {
        if (mLoading)
            return;
        mLoading = true;
        
        if (getView() != null)
	        getView().startIndicatorWithMessage();
        
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            @Override
            protected Void doInBackground(Void... arg0) {
                MTOExamManager manager = Globals.examManager();
                manager.localSaveHomeworkExamAnswerUnUploaded(mHomework.Id(), mExamAnswerId);

                int code = manager.uploadMTGroupHomeworkAnswer(mHomework.Id());
                // A non-zero code means failure, and the manager's last error is kept for the
                // retry prompt.
                if (code != 0) {
                	error = manager.getError();
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                mLoading = false;
                if (getView() != null)
                	getView().stopIndicator();

                if (error != null) {
                	if (getView() != null)
                		getView().reUploadHomework(error.getLocalizedMessage());
                } else {
                	if (getView() != null)
                		getView().toastMessage(MTestMApplication.sContext.getString(R.string.success_upload_scores));
                    // Only after a successful upload is the homework marked handed in locally and
                    // its redo ended, before listeners and the view are told.
                    mHomework.setIsHandedIn(true);
                    Globals.examManager().localMTRedoGroupHomeworkEnd(mHomework.Id());

                    MainListener.getInstance().postHomeworkHandedInSuccessCallback();

                    if (getView() != null)
                    	getView().uploadHomeworkSuccess();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones onCreate reads back when it gets no arguments.
        outState.putInt("answer_mode_type", mAnswerModeType);
        outState.putString("exam_id", mExamId);
        outState.putString("answer_answer_id", mExamAnswerId);
        outState.putIntArray("question_noes", mQuestionNoes);
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
