/*
 * Holds one exam's id, title, version and question count, plus four int arrays that callers fill
 * directly through public fields, and serializes all of it by hand. The constructor sets only the
 * four scalar values, so the arrays stay null until assigned. The array getters return the stored
 * arrays themselves, so changes made through them change this object.
 */
package com.quasavo.mtestm.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MEExam implements Serializable
{
	String mExamId;
	String mTitle;
	String mVersion;
	int mQuestionsCount;
	
	public int[] mQuestionNoes;
	public int[] mCountArray;
	public int[] mFromArray;
	public int[] mToArray;
	
	public MEExam(String examID,String title,String version,int count)
	{
		this.mExamId = examID;
		this.mTitle = title;
		this.mVersion = version;
		this.mQuestionsCount = count;
	}
	
	public String examId()
	{
		return mExamId;
	}
	
	public String title()
	{
		return mTitle;
	}
	
	public String version()
	{
		return mVersion;
	}
	
	public int questionsCount()
	{
		return mQuestionsCount;
	}
	
	public int[] questionNoes()
	{
		return mQuestionNoes;
	}
	
	public int[] countArray()
	{
		return mCountArray;
	}
	
	public int[] fromArray()
	{
		return mFromArray;
	}
	
	public int[] toArray()
	{
		return mToArray;
	}
	
    /**
     * After the default field data, writes each field again in a fixed order: three strings, the
     * count as a raw int, then the four arrays. readObject must read them back in exactly this
     * order, so a new field has to go at the same position in both methods.
     */
    private void writeObject(ObjectOutputStream o) throws IOException {  
          
        o.defaultWriteObject();  
          
        o.writeObject(this.mExamId);  
        o.writeObject(this.mTitle);
        o.writeObject(this.mVersion);
        o.writeInt(this.mQuestionsCount);
        o.writeObject(this.mQuestionNoes);
        o.writeObject(this.mCountArray);
        o.writeObject(this.mFromArray);
        o.writeObject(this.mToArray);
    }   
      
	@SuppressWarnings("unchecked")
private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException {          
        o.defaultReadObject();  
        
        mExamId = (String)o.readObject();
        mTitle = (String)o.readObject();
        mVersion = (String)o.readObject();
        mQuestionsCount = o.readInt();
        mQuestionNoes = (int[])(int[]) o.readObject();   
        mCountArray = (int[])(int[])o.readObject();  
        mFromArray = (int[])(int[])o.readObject();   
        mToArray = (int[])(int[])o.readObject(); 	
    }

   
}
