/*
 * Lists what a question view needs from its host: font scale, attachment and media file paths,
 * recording and reading answers per question number, scoring and visibility checks, the
 * wrong-question list, and UDB question properties. BaseQuestionView reads getFontSizeRatio once
 * when it is built and resolves description media paths through both getAttachedFilePath forms.
 * Most methods address a question by its int no, often together with the MTOQuestion itself.
 */
package com.quasavo.mtestm.questionview;

import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.model.UDBQuestionProperty;

public interface IQuestionView {
	// basic methods for context
	public int getQuestionsCount();
	public int getQuestionIndex(int no);
	public void nextQuestion();
	/**
	 * BaseQuestionView reads this double and casts it to float; 1.0 leaves its 16px HTML and 18sp
	 * text sizes unscaled.
	 */
	public double getFontSizeRatio();
	public int answerModeType();
	/**
	 * BaseQuestionView uses this form for audio and video paths, and the numbered form below for
	 * image paths.
	 */
	public String getAttachedFilePath(String filePath);

	// basic methods for question
	public void setMainDescHeight(int no, String descId, float height);
	public float getMainDescHeight(int no, String descId);
	public String getAttachedFilePath(int no, String filePath);
	public String stringOfOptionNo(int optionNo);
	
	// score methods
	public void seeAnswer(int no, MTOQuestion question);
	public void onAnswerEvent(int no, MTOQuestion question);
	public boolean isCorrect(int no, MTOQuestion question);
	public boolean isCorrect(int no, MTOQuestion question, int optionNo);
	public boolean isAnswered(int no, MTOQuestion question);
	public boolean isChoiceAnswered(int no, MTOQuestion question, int optionNo);
	public void canAnswer(int no);
	public boolean getCanAnswer(int no);
	public boolean canSeeResult(int no);
	public boolean canSeeCorrectAnswer(int no);
	
	public String answerResult(int no, MTOQuestion question);
	public String answerResult(int no, MTOQuestion question, int row);

	public void questionViewSetScore(MTOQuestion question, boolean asAnswered);

	/**
	 * Each answer kind has a mark/get pair keyed by question number: choice and matching answers
	 * are int option numbers, while true/false and fill-in-blank answers are string arrays.
	 */
	public void markMatchingAnswers(int no, MTOQuestion question, int[] optionNos);
	public int [] getMatchingAnswers(int no, MTOQuestion question);
	
	public void markChoiceAnswers(int no, MTOQuestion question, int[] optionNos);
	public int [] getChoiceAnswers(int no, MTOQuestion question);
    
	public void markShortAnswer(int no, MTOQuestion question, String content, boolean rich);
	public String getAnswerId();
	
	public void markTrueFalseAnswers(int no, MTOQuestion question, String[] trueFalseAnswers);
	public String[] getTrueFalseAnswers(int no, MTOQuestion question);
	
	public String[] getFillInBlankAnswers(int no, MTOQuestion question);
	public void markFillInBlankAnswers(int no, MTOQuestion question, String[] answers);


	public String scoreMessage(int no, MTOQuestion question);

	public void addToWrongs(MTOQuestion question);
	public void removeFromWrongs(MTOQuestion question);
	public boolean isWrongQuestion(MTOQuestion question);
	public boolean isWrongPractice();

	// for UDB question
	public void getQuestionUDBOriginExam(String oid, BaseQuestionView.OnGetQuestionUDBOriginExamListener onGetQuestionUDBOriginExamListener);
	public void questionAddToUDB(int no);
	public String questionExamTitle();

	// for UDB question properties
	public boolean questionIsUDBQuestion(int no);
	public UDBQuestionProperty getQuestionUDBProperties(int no);
	public boolean getQuestionMastered(int no);
	/**
	 * Reports through a single success method on a listener declared in BaseQuestionView.
	 */
	public void updateQuestionMastered(int no, boolean mastered, BaseQuestionView.OnUpdateQuestionMasteredListener onUpdateQuestionMasteredListener);
	public void getQuestionNoted(int no, MTOInteger notedDrawableId, MTOString notesString);
	public void saveExamAnswerImageFile(String filePath, int no, MTOString savedFileName);
	public void saveExamAnswerAudioFile(String filePath, int no, MTOString savedFileName);
	
	public void questionViewOnClickExam(String oid);
	public void questionViewOnClickUser(String openId);
	
	public String getAnswerMMFilePath(String fileName);
	
}
