package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOFeedback {

	/**
	 * Suggestion is 99, apart from the issue codes 1 to 5. setType() takes a plain int and checks
	 * neither.
	 */
	public final static int MTFeedbackType_Suggestion = 99;
	public final static int MTFeedbackType_ImportIssue = 1;
	public final static int MTFeedbackType_AccountIssue = 2;
	public final static int MTFeedbackType_PaymentIssue = 3;
	public final static int MTFeedbackType_AdsIssue = 4;
	public final static int MTFeedbackType_OtherIssue = 5;

	/**
	 * Status codes. setStatus() takes a plain int and does not check it against them.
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
	 * The returned wrapper owns the new handle and disposes it when finalized, unless
	 * setWeakReference(true) is called.
	 */
	public static MTOFeedback newFeedback()
	{
		long handle = newHandle();
		return new MTOFeedback(handle);
	}
	protected static native long newHandle();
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
	protected native long modifiedSeconds();
	/**
	 * No zero check here: 0 seconds gives the epoch date, not null.
	 */
	public Date modified()
	{
		long seconds = modifiedSeconds();
		Date date = new Date(seconds*1000);
		return date;
	}
	public native String feedbackId();
	public native int type();
	public native String subject();
	public native int status();
	public native String contactInfo();
	public native String mobile();
	public native String emailaddress();
	public native int unreadReplies();

	public native void setFeedbackId(String feedbackId);
	public native void setType(int type);
	public native void setSubject(String subject);
	public native void setStatus(int status);
	public native void setContactInfo(String contactInfo);
	public native void setMobile(String mobile);
	public native void setEmailaddress(String emailaddress);
	public native void setUnreadReplies(int unreadReplies);

	public native boolean isNewFeedback();

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

}
