/*
 * Holds one group homework record as a mutable, serializable value object. The constructor fills
 * every field from an MTOGroupHomework, updateHomework later overwrites the same fields from
 * another GroupHomework, and setters change single values in between. All state sits in
 * package-private String, Date, int, float and boolean fields, so default Java serialization
 * writes every one of them. Apart from canRedo, which judges a redo from mRedoMode and mPassScore,
 * no method derives one field from another, so flags such as mIsStarted and the started Date stay
 * consistent only if callers keep them so.
 */
package com.quasavo.mtestm.model;

import com.quasavo.mtestm.common.MTOGroupHomework;

import java.io.Serializable;
import java.util.Date;

public class GroupHomework
    implements Serializable {

  /**
   * Copies all 37 values one to one from the accessors of localModel, and a null localModel throws
   * NullPointerException on the first call. A field added to this class must also be added here
   * and in updateHomework, or it keeps its Java default (null, 0 or false).
   */
  public GroupHomework(MTOGroupHomework localModel) {
    mId = localModel.Id();
    mExamServerId = localModel.examServerId();
    mGroupId = localModel.groupId();
    mTitle = localModel.title();
    mStarted = localModel.started();
    mEnded = localModel.ended();
    mIsStarted = localModel.isStarted();
    mIsEnded = localModel.isEnded();
    mTotal = localModel.total();
    mTotalHandedIn = localModel.totalHandedIn();
    mScore = localModel.score();
    mIsHandedIn = localModel.isHandedIn();
    mSeeResultAfterEnd = localModel.seeResultAfterEnd();
    mRandomQuestions = localModel.randomQuestions();
    mScoreHighest = localModel.scoreHighest();
    mScoreLowest = localModel.scoreLowest();
    mScoreTotal = localModel.scoreTotal();
    mCountPassed = localModel.countPassed();
    mStatisticsCompleted = localModel.statisticsCompleted();
    mLocalIsHandedIn = localModel.localIsHandedIn();
    mAnsweredQuestionsCount = localModel.answeredQuestionsCount();
    mTotalQuestionsCount = localModel.totalQuestionsCount();
    mIsRead = localModel.isRead();
    mAuthorId = localModel.authorId();
    mAuthorName = localModel.authorName();
    mMarkStatus = localModel.markStatus();
    mTotalMarked = localModel.totalMarked();
    mRedoMode = localModel.redoMode();
    mPassScore = localModel.passScore();
    mRankExcluded = localModel.rankExcluded();
    mHideCorrectAnswer = localModel.hideCorrectAnswer();
    mHandedNo = localModel.handedNo();
    mRedoCanGiveHint = localModel.redoCanGiveHint();
    mIsRedoing = localModel.isRedoing();
    mCannotHalfwayQuit = localModel.cannotHalfwayQuit();
    mMaxSwitchAppTimes = localModel.maxSwitchAppTimes();
    mOneSwitchDuration = localModel.oneSwitchDuration();
  }

  /**
   * Overwrites every field with the values of other, mId included, so afterwards this object
   * carries other's identity as well as its data. Nothing is merged, and a null other throws
   * NullPointerException.
   */
  public void updateHomework(GroupHomework other) {
    mId = other.Id();
    mExamServerId = other.examServerId();
    mGroupId = other.groupId();
    mTitle = other.title();
    // The Date getters return the stored reference, so after these two assignments both objects
    // share the same started and ended Date instances, and a setTime on one shows up in the other.
    mStarted = other.started();
    mEnded = other.ended();
    mIsStarted = other.isStarted();
    mIsEnded = other.isEnded();
    mTotal = other.total();
    mTotalHandedIn = other.totalHandedIn();
    mScore = other.score();
    mIsHandedIn = other.isHandedIn();
    mSeeResultAfterEnd = other.seeResultAfterEnd();
    mRandomQuestions = other.randomQuestions();
    mScoreHighest = other.scoreHighest();
    mScoreLowest = other.scoreLowest();
    mScoreTotal = other.scoreTotal();
    mCountPassed = other.countPassed();
    mStatisticsCompleted = other.statisticsCompleted();
    mLocalIsHandedIn = other.localIsHandedIn();
    mAnsweredQuestionsCount = other.answeredQuestionsCount();
    mTotalQuestionsCount = other.totalQuestionsCount();
    mIsRead = other.isRead();
    mAuthorId = other.authorId();
    mAuthorName = other.authorName();
    mMarkStatus = other.markStatus();
    mTotalMarked = other.totalMarked();
    mRedoMode = other.redoMode();
    mPassScore = other.passScore();
    mRankExcluded = other.rankExcluded();
    mHideCorrectAnswer = other.hideCorrectAnswer();
    mHandedNo = other.handedNo();
    mRedoCanGiveHint = other.redoCanGiveHint();
    mIsRedoing = other.isRedoing();
    mCannotHalfwayQuit = other.cannotHalfwayQuit();
    mMaxSwitchAppTimes = other.maxSwitchAppTimes();
    mOneSwitchDuration = other.oneSwitchDuration();
  }

  /* Data Properties */
  public String Id() {
    return mId;
  }
  public void setId(String id) {
    mId = id;
  }

  public String examServerId() {
    return mExamServerId;
  }
  public void setExamServerId(String examServerId) {
    mExamServerId = examServerId;
  }

  public String groupId() {
    return mGroupId;
  }
  public void setGroupId(String groupId) {
    mGroupId = groupId;
  }

  public String title() {
    return mTitle;
  }
  public void setTitle(String title) {
    mTitle = title;
  }

  public Date started() {
    return mStarted;
  }
  /**
   * Stores the given Date reference as is, without copying it.
   */
  public void setStarted(Date started) {
    mStarted = started;
  }

  public Date ended() {
    return mEnded;
  }
  /**
   * The parameter shadows the field, so the this. prefix is what makes the value reach the field;
   * without it the parameter would be assigned to itself and mEnded would stay unchanged.
   */
  public void setEnded(Date mEnded) {
    this.mEnded = mEnded;
  }

  /**
   * Returns the stored flag, which is set only by the constructor, updateHomework, setIsStarted or
   * a direct write, and is never computed from started().
   */
  public boolean isStarted() {
    return mIsStarted;
  }
  public void setIsStarted(boolean isStarted) {
    mIsStarted = isStarted;
  }

  public boolean isEnded() {
    return mIsEnded;
  }
  public void setIsEnded(boolean isEnded) {
    mIsEnded = isEnded;
  }

  public int total() {
    return mTotal;
  }
  public void setTotal(int total) {
    mTotal = total;
  }

  public int totalHandedIn() {
    return mTotalHandedIn;
  }
  public int totalMarked() { return mTotalMarked; }
  public void setTotalHandedIn(int totalHandedIn) {
    mTotalHandedIn = totalHandedIn;
  }

  public float score() {
    return mScore;
  }
  public void setScore(float score) {
    mScore = score;
  }

  /**
   * Kept apart from localIsHandedIn; the two can disagree, and nothing in this class reconciles
   * them.
   */
  public boolean isHandedIn() {
    return mIsHandedIn;
  }
  public void setIsHandedIn(boolean isHandedIn) {
    mIsHandedIn = isHandedIn;
  }

  public boolean seeResultAfterEnd() {
    return mSeeResultAfterEnd;
  }
  public void setSeeResultAfterEnd(boolean seeResultAfterEnd) { mSeeResultAfterEnd = seeResultAfterEnd; }

  public boolean randomQuestions() {
    return mRandomQuestions;
  }
  public void setRandomQuestions(boolean randomQuestions) { mRandomQuestions = randomQuestions; }

  public float scoreHighest() {
    return mScoreHighest;
  }
  public void setScoreHighest(float scoreHighest) { mScoreHighest = scoreHighest; }

  public float scoreLowest() {
    return mScoreLowest;
  }
  public void setScoreLowest(float scoreLowest) { mScoreLowest = scoreLowest; }

  public float scoreTotal() {
    return mScoreTotal;
  }
  public void setScoreTotal(float scoreTotal) { mScoreTotal = scoreTotal; }

  public int countPassed() { return mCountPassed; }
  public void setCountPassed(int countPassed) { mCountPassed = countPassed; }

  public boolean statisticsCompleted() { return mStatisticsCompleted; }
  public void setStatisticsCompleted(boolean statisticsCompleted) {
    mStatisticsCompleted = statisticsCompleted;
  }

  public boolean localIsHandedIn() { return mLocalIsHandedIn; }
  public void setLocalIsHandedIn(boolean localIsHandedIn) { mLocalIsHandedIn = localIsHandedIn; }

  public int answeredQuestionsCount() { return mAnsweredQuestionsCount; }
  public void setAnsweredQuestionsCount(int answeredQuestionsCount) {
    mAnsweredQuestionsCount = answeredQuestionsCount;
  }

  public int totalQuestionsCount() { return mTotalQuestionsCount; }
  public void setTotalQuestionsCount(int totalQuestionsCount) {
    mTotalQuestionsCount = totalQuestionsCount;
  }

  public boolean isRead() { return mIsRead; }
  public void setIsRead(boolean isRead) { mIsRead = isRead; }

  /**
   * Of the getters from here down to oneSwitchDuration, only redoMode, passScore, rankExcluded and
   * isRedoing have setters. The other fields, and mTotalMarked, change only through the
   * constructor, updateHomework or direct writes from this package.
   */
  public String authorId() { return mAuthorId; }

  public String authorName() { return mAuthorName; }

  public int markStatus() { return mMarkStatus; }

  public int redoMode() { return mRedoMode; }
  public void setRedoMode(int redoMode) { mRedoMode = redoMode; }

  public float passScore() { return mPassScore; }
  public void setPassScore(float passScore) { mPassScore = passScore; }

  public boolean rankExcluded() { return mRankExcluded; }
  public void setRankExcluded(boolean rankExcluded) { mRankExcluded = rankExcluded; }

  public boolean hideCorrectAnswer() { return mHideCorrectAnswer; }

  public int handedNo() { return mHandedNo; }

  public boolean redoCanGiveHint() { return mRedoCanGiveHint; }

  public boolean isRedoing() { return mIsRedoing; }
  public void setIsRedoing(boolean isRedoing) { mIsRedoing = isRedoing; }

  public boolean cannotHalfwayQuit() { return mCannotHalfwayQuit; }

  public int maxSwitchAppTimes() { return mMaxSwitchAppTimes; }

  public int oneSwitchDuration() { return mOneSwitchDuration; }

  /**
   * Judges whether a redo is allowed for the score passed in, which need not be mScore. Mode Yes
   * always allows it. Mode Unpassed allows it only when score is strictly below mPassScore: with a
   * pass score of 60, 59.5 returns true and 60 returns false. Any other mode returns false, and so
   * does a NaN score in Unpassed mode, because every comparison with NaN is false.
   */
  public boolean canRedo(float score) {
    if (mRedoMode == MTOGroupHomework.MTGroupHomeworkRedoMode_Yes) { return true; }
    else if (mRedoMode == MTOGroupHomework.MTGroupHomeworkRedoMode_Unpassed) { return score < mPassScore; }
    return false;
  }

  /* Data Properties */
  String mId;
  String mExamServerId;
  String mGroupId;
  String mTitle;
  Date mStarted;
  Date mEnded;
  boolean mIsStarted;
  boolean mIsEnded;
  int mTotal;
  int mTotalHandedIn;
  float mScore;
  boolean mIsHandedIn;
  boolean mSeeResultAfterEnd;
  boolean mRandomQuestions;
  float mScoreHighest;
  float mScoreLowest;
  float mScoreTotal;
  int mCountPassed;
  boolean mStatisticsCompleted;
  boolean mLocalIsHandedIn;
  int mAnsweredQuestionsCount;
  int mTotalQuestionsCount;
  boolean mIsRead;
  String mAuthorId;
  String mAuthorName;
  int mMarkStatus; //0--Not need mark(No question need mark), 1--Not marked, 2--Marked
  int mTotalMarked;
  /**
   * canRedo compares this against the MTOGroupHomework redo mode constants; a value that matches
   * neither one forbids a redo.
   */
  int mRedoMode;
  /**
   * Threshold canRedo uses in Unpassed mode; a score exactly equal to it counts as passed.
   */
  float mPassScore;
  boolean mRankExcluded;
  boolean mHideCorrectAnswer;
  int mHandedNo;
  boolean mRedoCanGiveHint;
  boolean mIsRedoing;
  boolean mCannotHalfwayQuit;
  int mMaxSwitchAppTimes;
  int mOneSwitchDuration;
}
