/*
 * Builds an answer-sheet source over question numbers drawn from several exams, registers it under
 * a handle, and answers lookups by exam id or by position key. Both constructors copy each
 * incoming question number into a new MTOExamQuestionNo, pass the copies' handles to initialise,
 * and treat a null collection as empty. Lookups register a fresh handle for each result and return
 * an owning wrapper. option returns a weak wrapper over a handle the source holds.
 */
package com.quasavo.mtestm.common;

import java.util.ArrayList;

public class MTOMultiExamASInterface {

	private long nativeHandle;
	private boolean weakReference;
	
	protected MTOMultiExamASInterface(long nativeHandle) {
		super();
		this.nativeHandle = nativeHandle;
	}
	
	public void setWeakReference(boolean weak) {
		weakReference = weak;
	}
	
	@Override
	protected void finalize() {
		if (weakReference)
			return;
		dispose();
	}

	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	public MTOMultiExamASInterface(MTOExamManager examManager, MTOExamAnswer examAnswer, ArrayList<MTOExamQuestionNo> examQuestionNos) {
		super();
		
		if (examQuestionNos == null) 
			examQuestionNos = new ArrayList<MTOExamQuestionNo>();
		
		long[] pHandles = new long[examQuestionNos.size()];
		// examQuestionNoArray keeps the copies reachable until initialise has taken their handles.
		MTOExamQuestionNo[] examQuestionNoArray = new MTOExamQuestionNo[examQuestionNos.size()];
		for (int i = 0; i < examQuestionNoArray.length; i++) {
			MTOExamQuestionNo obj = examQuestionNos.get(i);
			// Copies through examId and questionNo, so the source receives new handles rather than
			// the caller's.
			MTOExamQuestionNo newObj = MTOExamQuestionNo.newExamQuestionNo(obj.examId(), obj.questionNo());
			examQuestionNoArray[i] = newObj;
			pHandles[i] = newObj.getInstanceHandle();
		}
		
		initialise(examManager.getInstanceHandle(), examAnswer.getInstanceHandle(), pHandles);
	}
	
	public MTOMultiExamASInterface(MTOExamManager examManager, MTOExamAnswer examAnswer, MTOExamQuestionNo[] examQuestionNos) {
		super();
		
		if (examQuestionNos == null) 
			examQuestionNos = new MTOExamQuestionNo[0];
		
		long[] pHandles = new long[examQuestionNos.length];
		MTOExamQuestionNo[] examQuestionNoArray = new MTOExamQuestionNo[examQuestionNos.length];
		for (int i = 0; i < examQuestionNoArray.length; i++) {
			MTOExamQuestionNo obj = examQuestionNos[i];
			// Uses the same copy-per-element step as the list constructor.
			MTOExamQuestionNo newObj = MTOExamQuestionNo.newExamQuestionNo(obj.examId(), obj.questionNo());
			examQuestionNoArray[i] = newObj;
			pHandles[i] = newObj.getInstanceHandle();
		}
		
		initialise(examManager.getInstanceHandle(), examAnswer.getInstanceHandle(), pHandles);
	}
	
	protected void initialise(long examManagerHandle, long examAnswerHandle, long[] examQuestionNoHandles) {
	    nativeHandle = MTOHandleRegistry.put(MTOAnswerSheet.Source.multi(examManagerHandle, examAnswerHandle, examQuestionNoHandles));
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	protected long optionHandle() {
	    return MTOAnswerSheet.Source.of(nativeHandle).optionHandle;
	}
	
	public MTOBaseASInterfaceOption option() {
		long handle = optionHandle();
		if (handle == 0)
			return null;
		
		// Weak, so this wrapper never disposes the source's option handle; a zero handle yields
		// null.
		MTOBaseASInterfaceOption obj = new MTOBaseASInterfaceOption(handle);
		obj.setWeakReference(true);
		return obj;
	}
	
	protected boolean getExamHandle(String examId, MTOLong examHandle) {
	    // Looks the exam up by id in the source's exams map. A hit is registered anew on each
	    // call, and a miss leaves value at 0 and returns false.
	    org.json.JSONObject exam = MTOAnswerSheet.Source.of(nativeHandle).exams.get(examId);
	    examHandle.value = exam == null ? 0 : MTOHandleRegistry.put(exam);
	    return exam != null;
	}
	
	/**
	 * The native call fills the MTOLong out-parameter and returns false when no exam matches
	 * examId, which is reported as null. The result owns its freshly registered handle.
	 */
	public MTOExam getExam(String examId) {
		MTOLong nativeExamHandle = new MTOLong();
		boolean result = getExamHandle(examId, nativeExamHandle);
		if (!result)
			return null;
		MTOExam obj = new MTOExam(nativeExamHandle.value);
		obj.setWeakReference(false);
		return obj;
	}
	
	protected boolean getQuestionNoHandleFromKey(String key, MTOLong examQuestionNoHandle) {
	    java.util.List<org.json.JSONObject> pairs = MTOAnswerSheet.Source.of(nativeHandle).examQuestionNoes;
	    int index = MTOAnswerMarking.parseInt(key);
	    // key must be the plain decimal form of an index inside the list. With three pairs, "2"
	    // finds pairs.get(2), while "02" or "+2" fail the round-trip check and "3" fails the range
	    // check; each failure leaves value at 0.
	    boolean found = key.equals(String.valueOf(index)) && index >= 0 && index < pairs.size();
	    examQuestionNoHandle.value = found ? MTOHandleRegistry.put(pairs.get(index)) : 0;
	    return found;
	}
	
	/**
	 * Same out-parameter pattern as getExam. A false result returns null, and a found question
	 * number's wrapper owns its freshly registered handle.
	 */
	public MTOExamQuestionNo getQuestionNoFromKey(String key) {
		MTOLong nativeExamQuestionNoHandle = new MTOLong();
		boolean bResult = getQuestionNoHandleFromKey(key, nativeExamQuestionNoHandle);
		if (!bResult)
			return null;
		MTOExamQuestionNo obj = new MTOExamQuestionNo(nativeExamQuestionNoHandle.value);
		obj.setWeakReference(false);
		return obj;
	}
}
