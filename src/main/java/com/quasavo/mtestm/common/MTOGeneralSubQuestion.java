/*
 * Read-mostly view of one sub-question group, giving its type, the size of its "filtered" list,
 * its answer count and its scores from its MTOExamStore record. Only the two per-item scores can
 * be written.
 */
package com.quasavo.mtestm.common;

/**
 * One sub-question group inside a material question. Instances from MTOGeneralQuestion.getSubs own
 * their handles and dispose them on collection.
 */
public class MTOGeneralSubQuestion {
	private long nativeHandle;
	private boolean weakReference;
	
	protected MTOGeneralSubQuestion(long nativeHandle_) {
		nativeHandle = nativeHandle_;
		weakReference = false;
	}
		
	public long getInstanceHandle() {
		return nativeHandle;
	}

	public void setWeakReference(boolean weak) {
		weakReference = weak;
	}

	@Override
	protected void finalize() {
		if(weakReference) {
			return;
		}
		dispose();
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public int type() {
		return MTOExamStore.json(nativeHandle).optInt("type");
	}
	
	/**
	 * Counts the "filtered" array rather than reading a stored number; MTOGeneralQuestion.title()
	 * shows this value for each sub.
	 */
	public int count() {
		return MTOExamStore.array(MTOExamStore.json(nativeHandle), "filtered").length();
	}
	
	public int answerCount() {
		return MTOExamStore.json(nativeHandle).optInt("answerCount");
	}
	
	/**
	 * Score getters fall back to 0 when the key is absent.
	 */
	public float questionScore() {
		return (float) MTOExamStore.json(nativeHandle).optDouble("questionScore", 0);
	}
	
	public float eachScore() {
		return (float) MTOExamStore.json(nativeHandle).optDouble("eachScore", 0);
	}
	
	public float eachPartScore() {
		return (float) MTOExamStore.json(nativeHandle).optDouble("eachPartScore", 0);
	}
	
	public void setEachScore(float score) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "eachScore", score);
	}
	
	public void setEachPartScore(float score) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "eachPartScore", score);
	}
}
