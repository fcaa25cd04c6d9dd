/*
 * Holds one feedback record, either built empty by newFeedback or wrapped from an existing handle.
 * The record is read through MTOAccountState.record and written through MTOAccountState.put, keyed
 * by the handle. type() and status() carry the type and status constants, and isNewFeedback treats
 * a record without a feedback id as new. Finalize disposes the handle through MTOHandleRegistry
 * unless the instance is marked weak.
 */
package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOFeedback {

	/**
	 * Suggestion is 99, apart from the issue types 1 to 5, so an unset type (optInt gives 0)
	 * matches no constant.
	 */
	public final static int MTFeedbackType_Suggestion = 99;
	public final static int MTFeedbackType_ImportIssue = 1;
	public final static int MTFeedbackType_AccountIssue = 2;
	public final static int MTFeedbackType_PaymentIssue = 3;
	public final static int MTFeedbackType_AdsIssue = 4;
	public final static int MTFeedbackType_OtherIssue = 5;

	/**
	 * Likewise, an unset status reads as 0, which is neither Processing nor Closed.
	 */
	public final static int MTFeedbackStatus_Processing = 1;
	public final static int MTFeedbackStatus_Closed = 2;


	public MTOFeedback(long instanceHandle)
	{
		nativeHandle = instanceHandle;
	}
	public long getInstanceHandle()
	{
		return nativeHandle;
	}
	/**
	 * Registers an empty JSONObject, so isNewFeedback() is true until setFeedbackId stores an id.
	 */
	public static MTOFeedback newFeedback()
	{
		long handle = newHandle();
		return new MTOFeedback(handle);
	}
	protected static long newHandle() {
		return MTOHandleRegistry.put(new org.json.JSONObject());
	}
	public void setWeakReference(boolean weakReference)
	{
		this.weakReference = weakReference;
	}
	private long nativeHandle;
	private boolean weakReference = false;
	protected void finalize() {
		if(weakReference)
			return;

		dispose();
	}
	protected long modifiedSeconds() {
		return MTOAccountState.record(nativeHandle).optLong("modified");
	}
	/**
	 * There is no zero check: a missing "modified" gives Date(0).
	 */
	public Date modified()
	{
		long seconds = modifiedSeconds();
		return new Date(seconds*1000);
	}
	public String feedbackId() {
		return MTOAccountState.record(nativeHandle).optString("feedbackId");
	}
	public int type() {
		return MTOAccountState.record(nativeHandle).optInt("type");
	}
	public String subject() {
		return MTOAccountState.record(nativeHandle).optString("subject");
	}
	public int status() {
		return MTOAccountState.record(nativeHandle).optInt("status");
	}
	public String contactInfo() {
		return MTOAccountState.record(nativeHandle).optString("contactInfo");
	}
	public String mobile() {
		return MTOAccountState.record(nativeHandle).optString("mobile");
	}
	public String emailaddress() {
		return MTOAccountState.record(nativeHandle).optString("emailaddress");
	}
	public int unreadReplies() {
		return MTOAccountState.record(nativeHandle).optInt("unreadReplies");
	}

	public void setFeedbackId(String feedbackId) {
		MTOAccountState.put(nativeHandle, "feedbackId", feedbackId);
	}
	public void setType(int type) {
		MTOAccountState.put(nativeHandle, "type", type);
	}
	public void setSubject(String subject) {
		MTOAccountState.put(nativeHandle, "subject", subject);
	}
	public void setStatus(int status) {
		MTOAccountState.put(nativeHandle, "status", status);
	}
	public void setContactInfo(String contactInfo) {
		MTOAccountState.put(nativeHandle, "contactInfo", contactInfo);
	}
	public void setMobile(String mobile) {
		MTOAccountState.put(nativeHandle, "mobile", mobile);
	}
	public void setEmailaddress(String emailaddress) {
		MTOAccountState.put(nativeHandle, "emailaddress", emailaddress);
	}
	public void setUnreadReplies(int unreadReplies) {
		MTOAccountState.put(nativeHandle, "unreadReplies", unreadReplies);
	}

	/**
	 * True when "feedbackId" is missing or stored empty, because optString returns "" for a
	 * missing key.
	 */
	public boolean isNewFeedback() {
		return feedbackId().isEmpty();
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

}
