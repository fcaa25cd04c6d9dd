/*
 * Describes one page of a paged question view. Every page has a number and can point at a question
 * by index and number, or be marked as a section or level page through toSectionPage or
 * toLevelPage. Those two only raise a flag and store a number; nothing stops both flags from being
 * set, and neither can be cleared. Serialization writes the default fields and then the same
 * values explicitly, and readObject reads them back in the same order.
 */
package com.quasavo.mtestm.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class QuestionPage implements Serializable {
    /**
     * Builds a question page: levelNo and sectionNo start at 0, and both flags stay false until
     * the page is converted.
     */
    public QuestionPage(int pageNo, int questionIndex, int questionNo) {
        mPageNo = pageNo;

        mQuestionIndex = questionIndex;
        mQuestionNo = questionNo;
        mLevelNo = 0;
        mSectionNo = 0;
    }

    /**
     * Builds a page with question index and number both 0, the same values a question page for
     * index 0 and number 0 would hold, so the kind of page cannot be read from those values alone.
     */
    public QuestionPage(int pageNo) {
        mPageNo = pageNo;
        mQuestionIndex = 0;
        mQuestionNo = 0;
        mLevelNo = 0;
        mSectionNo = 0;
    }

    /**
     * Sets only the section flag and number; mIsLevel keeps its current value.
     */
    public void toSectionPage(int sectionNo) {
        mIsSection = true;
        mSectionNo = sectionNo;
    }

    public void toLevelPage(int levelNo) {
        mIsLevel = true;
        mLevelNo = levelNo;
    }

    public boolean isLevel() { return mIsLevel; }
    public boolean isSection() { return mIsSection; }
    public int levelNo() { return mLevelNo; }

    /*Data Properties*/
    public int pageNo() { return mPageNo; }
    public int sectionNo() { return mSectionNo; }
    public int questionIndex() { return mQuestionIndex; }
    public int questionNo() { return mQuestionNo; }
    public String examId() { return mExamId; }
    public void setExamId(String value) { this.mExamId = value; }

    public boolean questionAnswered() { return mQuestionAnswered; }
    public void setQuestionAnswered(boolean value) { this.mQuestionAnswered = value; }

    boolean mIsSection = false;
    boolean mIsLevel = false;
    int mPageNo;
    int mSectionNo;
    int mQuestionIndex;
    int mQuestionNo;
    boolean mQuestionAnswered = false;

    int mLevelNo;
    String mExamId = "";

    /*Serialization*/
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The explicit writes after this call must stay in step with readObject: three booleans,
        // the exam id, then five ints.
        out.defaultWriteObject();

        out.writeBoolean(this.mIsSection);
        out.writeBoolean(this.mIsLevel);
        out.writeBoolean(this.mQuestionAnswered);
        out.writeObject(this.mExamId);

        out.writeInt(this.mPageNo);
        out.writeInt(this.mQuestionIndex);
        out.writeInt(this.mQuestionNo);
        out.writeInt(this.mLevelNo);
        out.writeInt(this.mSectionNo);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Each read below overwrites what defaultReadObject restored, in the exact order
        // writeObject used; a mismatch shifts every later read.
        in.defaultReadObject();

        this.mIsSection = in.readBoolean();
        this.mIsLevel = in.readBoolean();
        this.mQuestionAnswered = in.readBoolean();
        this.mExamId = (String) in.readObject();

        this.mPageNo = in.readInt();
        this.mQuestionIndex = in.readInt();
        this.mQuestionNo = in.readInt();
        this.mLevelNo = in.readInt();
        this.mSectionNo = in.readInt();
    }
}
