package com.quasavo.mtestm.common;

/**
 * Wraps a handle made elsewhere. The protected constructor limits wrapping to this package and
 * subclasses.
 */
public class MTOAnswerDesc {
	private long nativeHandle = 0;
	public long getInstanceHandle() { return nativeHandle; }
	protected MTOAnswerDesc(long _instanceHandle) { nativeHandle = _instanceHandle; }
	/**
	 * Native state is released by dispose when the object is collected.
	 */
	protected void finalize()
	{
		dispose();
	}

	public native int type();
	public native String answer();
	public native void setType(String type);
	public native void setAnswer(String answer);
	
	public native float score();
	public native void setScore(float score); 

	public native boolean isCorrect();
	public native void setIsCorrect(boolean isCorrect); 
	
	public native int progress();
	public native void setProgress(int progress); 
	
	public native boolean isMarked();
	public native void setIsMarked(boolean isMarked); 
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
