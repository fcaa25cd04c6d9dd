/*
 * Bridges an exam answer sheet to user-database question numbers. The public constructor turns
 * UDBQuestionNo proxies into MTOUDBQuestionNo handles and builds an MTOAnswerSheet.Source around
 * the exam task and answer handles. It attaches an MTOUDBStore.Session to that source and
 * registers the source under nativeHandle. Later lookups fetch the source from the registry on
 * each call and return new wrappers for the option, a question number or its wrong-answer info.
 * When weakReference is set, finalize leaves the source registered.
 */
package com.quasavo.mtestm.common;

import com.quasavo.mtestm.model.UDBQuestionNo;

import java.util.ArrayList;

public class MTOUDBASInterface {
	private long nativeHandle;
	/**
	 * When true, finalize skips dispose and the registered source is left for another owner to
	 * remove.
	 */
	private boolean weakReference;
	
	protected MTOUDBASInterface(long handle)
	{
		nativeHandle = handle;
		weakReference = false;
	}
	
	public void setWeakReference(boolean flag)
	{
		weakReference = flag;
	}
	
	@Override
	protected void finalize()
	{
		if (weakReference) {
			return;
		}
		dispose();
	}
	
	/**
	 * Order matters here. The session is built from the source's manager and option, and
	 * givenQuestions is read from that session, so udb must be set before givenQuestions. Only
	 * after both are set is the source registered and its handle stored.
	 */
	protected void initialise(long asTask, long answer, long[] questionNoHandles) {
		MTOAnswerSheet.Source source = MTOAnswerSheet.Source.questions(asTask, answer, null);
		source.udb = new MTOUDBStore.Session(source.manager, source.option, questionNoHandles);
		source.givenQuestions = source.udb.questions();
		nativeHandle = MTOHandleRegistry.put(source);
	}
	protected long optionHandle() {
		return MTOAnswerSheet.Source.of(nativeHandle).optionHandle;
	}
	/**
	 * Writes the handle for the key's question number into the out parameter and returns whether
	 * the key was found.
	 */
	protected boolean getQuestionNoHandleFromKey(String key, MTOLong questionNoHandle) {
		org.json.JSONObject no = MTOAnswerSheet.Source.of(nativeHandle).udb.questionNo(key);
		questionNoHandle.value = MTOUDBStore.handle(no);
		return no != null;
	}
	protected boolean getQuestionWrongInfoHandle(String key, MTOLong wrongInfoHandle) {
		MTOUDBStore.Session session = MTOAnswerSheet.Source.of(nativeHandle).udb;
		org.json.JSONObject no = session.questionNo(key);
		// A missing key stores 0 and never asks the session for wrong info.
		wrongInfoHandle.value = no == null ? 0 : MTOUDBStore.handle(session.wrongInfo(no));
		return no != null;
	}
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public long getInstanceHandle()
	{
		return nativeHandle;
	}
	
	/**
	 * A null list is treated as empty, giving a session with no question numbers. Each proxy's id
	 * and number become a new MTOUDBQuestionNo, and its handle is collected in list order. The
	 * wrapper objects themselves stay local to this constructor.
	 */
	public MTOUDBASInterface(MTOExamManager examManager, MTOExamAnswer examAnswer, ArrayList<UDBQuestionNo> questionNos)
	{
		if (questionNos == null) {
			questionNos = new ArrayList<UDBQuestionNo>();
		}
		long[] questionNoHandles = new long[questionNos.size()];
		MTOUDBQuestionNo[] questionNoInstances = new MTOUDBQuestionNo[questionNos.size()];
		for (int i = 0; i < questionNoHandles.length; i++) {
			UDBQuestionNo questionNoProxy = questionNos.get(i);
			questionNoInstances[i] = MTOUDBQuestionNo.newUDBQuestionNo(questionNoProxy.questionId(), questionNoProxy.questionNo());
			questionNoHandles[i] = questionNoInstances[i].getInstanceHandle();
		}
		this.initialise(examManager.getInstanceHandle(), examAnswer.getInstanceHandle(), questionNoHandles);
	}
	
	/**
	 * Returns null when the source has no option handle. Otherwise the wrapper is marked weak, so
	 * collecting it does not dispose the option the source still holds.
	 */
	public MTOBaseASInterfaceOption option()
	{
		long handle = optionHandle();
		if (handle != 0) {
			MTOBaseASInterfaceOption option = new MTOBaseASInterfaceOption(handle);
			option.setWeakReference(true);
			return option;
		}
		return null;
	}
	
	/**
	 * Returns null when the key is not found. Each call registers a new handle, so the result
	 * owns it and collecting it disposes that handle.
	 */
	public MTOUDBQuestionNo getQuestionNoFromKey(String key)
	{
		MTOLong questionNoHandle = new MTOLong();
		if (getQuestionNoHandleFromKey(key, questionNoHandle)) {
			MTOUDBQuestionNo questionNo = new MTOUDBQuestionNo(questionNoHandle.value);
			questionNo.setWeakReference(false);
			return questionNo;
		}
		return null;
	}
	
	/**
	 * Same contract as getQuestionNoFromKey: null for an unknown key, otherwise an owning wrapper
	 * around a newly registered wrong-info handle.
	 */
	public MTOUDBQuestionWrongInfo getQuestionWrongInfo(String key)
	{
		MTOLong wrongInfoHandle = new MTOLong();
		if (getQuestionWrongInfoHandle(key, wrongInfoHandle)) {
			MTOUDBQuestionWrongInfo UDBQuestionWrongInfo = new MTOUDBQuestionWrongInfo(wrongInfoHandle.value);
			UDBQuestionWrongInfo.setWeakReference(false);
			return UDBQuestionWrongInfo;
		}
		return null;
	}

}
