/*
 * Describes one exam taken into a combined selection: fixed identity data (id, title, version,
 * question count) plus choice settings that can be changed. The constructor starts with mode 0, a
 * chosen count of 0 and a score of 0. Custom serialization writes the default fields first and
 * then every field again explicitly, and readObject reads them back in the same order.
 */
package com.quasavo.mtestm.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MultiExamItemModel implements Serializable {
    public MultiExamItemModel(String examId, String title, String version, int count){
        this.mExamId = examId;
        this.mTitle = title;
        this.mVersion = version;
        this.mQuestionsCount = count;

        this.mChooseMode = 0;
        this.mChosenCount = 0;
        this.mChosenTotalScore = 0f;
        this.mContainerSetting = "";
    }

    /*Data Properties*/
    public String examId() { return mExamId; }
    public String title() { return mTitle; }
    public String version() { return mVersion; }
    public int questionsCount() { return mQuestionsCount; }

    public void setChooseMode(int chooseMode) { this.mChooseMode = chooseMode; }
    public int chooseMode() { return mChooseMode; }

    public void setChosenTotalScore(float value) { mChosenTotalScore = value; }
    public float chosenTotalScore() { return mChosenTotalScore; }

    public void setChosenCount(int value) { this.mChosenCount = value; }
    public int chosenCount() { return mChosenCount; }

    public void setContainerSetting(String value) { mContainerSetting = value; }
    public String containerSetting() { return mContainerSetting; }

    String mExamId;
    String mTitle;
    String mVersion;
    int mQuestionsCount;
    int mChooseMode; //0 依本地考试设置, 1 自定义
    int mChosenCount;
    float mChosenTotalScore;
    String mContainerSetting;

    /*Serialization*/
    private void writeObject(ObjectOutputStream out) throws IOException {
        // This call already covers the non-transient fields; the explicit writes that follow add
        // the same values after it, and their order must match readObject, because the stream
        // holds no names for them.
        out.defaultWriteObject();

        out.writeObject(mExamId);
        out.writeObject(mTitle);
        out.writeObject(mVersion);
        out.writeInt(mQuestionsCount);

        out.writeInt(mChooseMode);
        out.writeInt(mChosenCount);
        out.writeFloat(mChosenTotalScore);
        out.writeObject(mContainerSetting);
    }

    /**
     * Reads the default fields, then overwrites each one from the explicit values in write order:
     * three strings, the question count, the mode, the chosen count, the score and the container
     * setting. Reordering one method without the other makes readInt or readObject take the wrong
     * bytes, which fails or yields wrong values.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        this.mExamId = (String) in.readObject();
        this.mTitle = (String) in.readObject();
        this.mVersion = (String) in.readObject();
        this.mQuestionsCount = in.readInt();

        this.mChooseMode = in.readInt();
        this.mChosenCount = in.readInt();
        this.mChosenTotalScore = in.readFloat();
        this.mContainerSetting = (String) in.readObject();
    }
}
