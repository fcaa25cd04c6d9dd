/*
 * Serializable pairing of a question id with its question number, both set at construction and
 * exposed only through getters.
 */
package com.quasavo.mtestm.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class UDBQuestionNo implements Serializable {
	int mQuestionId;
	int mQuestionNo;
	
	public UDBQuestionNo(int questionId, int questionNo) {
		mQuestionId = questionId;
		mQuestionNo = questionNo;
	}
	
	public int questionId() {
		return mQuestionId;
	}	
	
	public int questionNo() {
		return mQuestionNo;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
	    out.defaultWriteObject();
	    out.writeInt(mQuestionId);
	    out.writeInt(mQuestionNo);
	}

	/**
	 * Must read the two ints in the order writeObject writes them, id first then number, or the
	 * values come back swapped.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		mQuestionId = in.readInt();
		mQuestionNo = in.readInt();
	}
}
