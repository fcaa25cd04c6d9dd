/*
 * Serializable pair of an exam id and a question number. The constructor sets both values and two
 * getters read them.
 */
package com.quasavo.mtestm.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ExamQuestionNo implements Serializable {

    String mExamId;
    int mQuestionNo;

    public ExamQuestionNo(String examId, int questionNo) {
        mExamId = examId;
        mQuestionNo = questionNo;
    }

    public String examId() {
        return mExamId;
    }

    public int questionNo() {
        return mQuestionNo;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {

        out.defaultWriteObject();
        out.writeObject(mExamId);
        out.writeInt(mQuestionNo);
    }

    /**
     * Consumes the string before the int, matching writeObject; changing one method without the
     * other misreads the stream.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        in.defaultReadObject();
        mExamId = (String) in.readObject();
        mQuestionNo = in.readInt();
    }
}
