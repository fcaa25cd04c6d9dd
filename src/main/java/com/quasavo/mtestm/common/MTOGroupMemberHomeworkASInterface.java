/*
 * Wraps a member's answer sheet for a group homework. The public constructors pass the manager,
 * answer and homework handles with a member id, and optionally a nos array, to
 * MTOGroupCalls.memberSheet. The sheet handle that call returns is stored in nativeHandle. The
 * exam and homework accessors return null when the handle they read from the sheet is 0, and
 * otherwise wrap it weakly, so collecting those wrappers never disposes the handles.
 */
package com.quasavo.mtestm.common;

public class MTOGroupMemberHomeworkASInterface {
	
	private long nativeHandle;
	/**
	 * Left false by every constructor, so a sheet made here is disposed on collection unless
	 * marked weak.
	 */
	private boolean weakReference;
	
	protected MTOGroupMemberHomeworkASInterface(long nativeHandle_) {
		nativeHandle = nativeHandle_;
		weakReference = false;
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
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	public MTOGroupMemberHomeworkASInterface(MTOExamManager manager, MTOExamAnswer answer, MTOGroupHomework homework, String groupMemberId){
		initialise(manager.getInstanceHandle(), answer.getInstanceHandle(), homework.getInstanceHandle(), groupMemberId);
	}
	
	/**
	 * Same as the four-argument constructor, but passes nos to memberSheet instead of null.
	 */
	public MTOGroupMemberHomeworkASInterface(MTOExamManager manager, MTOExamAnswer answer, MTOGroupHomework homework, String groupMemberId, int nos[]){
		initialiseWithNoes(manager.getInstanceHandle(), answer.getInstanceHandle(), homework.getInstanceHandle(), groupMemberId, nos);
	}
	
	public MTOExam exam(){
		long handle = examHandle();
		if(handle == 0){
			return null;
		}
		MTOExam exam = new MTOExam(handle);
		exam.setWeakReference(true);
		return exam;
	}
	
	public MTOGroupHomework homework(){
		long handle = homeworkHandle();
		if(handle == 0){
			return null;
		}
		MTOGroupHomework gh = new MTOGroupHomework(handle);
		gh.setWeakReference(true);
		return gh;
	}
	
	public String homeworkId() {
		return MTOGroupCalls.sheet(nativeHandle).homeworkId;
	}
	
	public String memberId() {
		return MTOGroupCalls.sheet(nativeHandle).memberId;
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	protected long examHandle() {
		return MTOAnswerSheet.Source.of(nativeHandle).examHandle;
	}
	
	protected long homeworkHandle() {
		return MTOGroupCalls.sheet(nativeHandle).homeworkHandle;
	}
	
	protected void initialise(long managerHandle, long answerHandle, long homeworkHandle, String memberId) {
		nativeHandle = MTOGroupCalls.memberSheet(managerHandle, answerHandle, homeworkHandle, memberId, null);
	}
	
	protected void initialiseWithNoes(long managerHandle, long answerHandle, long homeworkHandle, String memberId, int nos[]) {
		nativeHandle = MTOGroupCalls.memberSheet(managerHandle, answerHandle, homeworkHandle, memberId, nos);
	}

}
