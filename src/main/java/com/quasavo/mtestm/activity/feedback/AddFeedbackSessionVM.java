/*
 * Holds the state of the add-feedback screen and submits it. onCreate builds the feedback and a
 * new session, prefilled with app and OS details and an optional document attachment, then
 * restores edits after recreation. The setters change the models and raise mIsModified only on a
 * real change. Type, subject and contact info are editable only for a new feedback. doSubmit sends
 * both objects on a worker thread and reports back to whichever view is bound when it finishes.
 */
package com.quasavo.mtestm.activity.feedback;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOFeedback;
import com.quasavo.mtestm.common.MTOFeedbackSession;
import com.quasavo.mtestm.common.MTOFeedbackSessionAttachment;
import com.quasavo.mtestm.common.MTOPrefs;

import eu.inloop.viewmodel.AbstractViewModel;

import java.io.File;

public class AddFeedbackSessionVM extends AbstractViewModel<AddFeedbackSessionInterface> {
	public static final String ARG_SHOW_MY_FEEDBACKS = "ARG_SHOW_MY_FEEDBACKS";
	public static final String ARG_FEEDBACK_INSTANCE = "ARG_FEEDBACK_INSTANCE";
	public static final String ARG_ATTACHMENT_FILE_PATH = "ARG_ATTACHMENT_FILE_PATH";

	/**
	 * Either wraps a handle passed in the arguments or is a fresh feedback; its isNewFeedback
	 * decides which fields the setters may change.
	 */
	MTOFeedback 		mFeedback;
	/**
	 * The message being added; a new session is created on every onCreate.
	 */
	MTOFeedbackSession 	mFeedbackSession;

	boolean 			mIsModified;
	/**
	 * True while a submit is running; doSubmit ignores calls until onPostExecute clears it.
	 */
	boolean 			mLoading;

	boolean				mShowMyFeedbacks;
	String 				mAttachmentFilePath;

	/**
	 * Values read back from savedInstanceState before they are applied to the models.
	 */
	int					mFeedbackType;
	String 				mFeedbackSubject;
	String 				mFeedbackDesc;

	@Override
	public void onCreate(final Bundle arguments, final Bundle savedInstanceState) {
		super.onCreate(arguments, savedInstanceState);

		mIsModified = false;
		mLoading = false;

		mShowMyFeedbacks = false;
		if (arguments != null && arguments.containsKey(ARG_SHOW_MY_FEEDBACKS)) {
			mShowMyFeedbacks = arguments.getBoolean(ARG_SHOW_MY_FEEDBACKS);
		}
		// guests never show their own feedbacks
		if (!Globals.account().isValid()) {
			mShowMyFeedbacks = false;
		}

		mAttachmentFilePath = "";
		if (arguments != null && arguments.containsKey(ARG_ATTACHMENT_FILE_PATH)) {
			mAttachmentFilePath = arguments.getString(ARG_ATTACHMENT_FILE_PATH);
		}

		// The argument is a long handle passed to the MTOFeedback constructor rather than a
		// parcelled object.
		if (arguments != null && arguments.containsKey(ARG_FEEDBACK_INSTANCE)) {
			mFeedback = new MTOFeedback(arguments.getLong(ARG_FEEDBACK_INSTANCE));
			// wrap the passed native instance as a weak reference
			mFeedback.setWeakReference(true);
		}
		else {
			mFeedback = MTOFeedback.newFeedback();
		}

		mFeedbackSession = MTOFeedbackSession.newSession();
		// auto fill in app version, os version and os type
		mFeedbackSession.setAppVersion(Globals.account().appVersion());
		mFeedbackSession.setOSVersion(Globals.account().osVersion());
		mFeedbackSession.setOSType(Globals.account().appOSType());

		// An empty path, the default, skips the attachment step.
		if (mAttachmentFilePath.length() > 0) {
			File coverFile = new File(mAttachmentFilePath);
			if (coverFile.exists()) {
				String fileName = coverFile.getName();
				String fileFullPath = coverFile.getAbsolutePath();
				// The name is lowercased, so "Report.DOCX" matches, while "photo.png" or a missing
				// file adds nothing; a match becomes an attachment of type 3, the same type
				// addAttachment uses.
				if (fileName.toLowerCase().endsWith(".xls") || fileName.toLowerCase().endsWith(".xlsx")
						|| fileName.toLowerCase().endsWith(".doc") || fileName.toLowerCase().endsWith(".docx")
						|| fileName.toLowerCase().endsWith(".zip")) {

					MTOFeedbackSessionAttachment attachment = MTOFeedbackSessionAttachment.newAttachment();
					attachment.setType(3);
					attachment.setFileName(fileName);
					attachment.setLocalFilePath(fileFullPath);
					mFeedbackSession.addAttachment(attachment);
				}
			}
		}

		if (savedInstanceState != null) {
			mFeedbackType = savedInstanceState.getInt("mFeedbackType");
			mFeedbackSubject = savedInstanceState.getString("mFeedbackSubject");
			mFeedbackDesc = savedInstanceState.getString("mFeedbackDesc");

			mIsModified = savedInstanceState.getBoolean("mIsModified");

			// Type and subject are restored only for a new feedback, mirroring the setter guards;
			// the description is always restored because it belongs to the session.
			if (mFeedback.isNewFeedback()) {
				mFeedback.setType(mFeedbackType);
				mFeedback.setSubject(mFeedbackSubject);
			}

			mFeedbackSession.setDescription(mFeedbackDesc);
		}
	}


	@Override
	public void onBindView(AddFeedbackSessionInterface instance) {
		super.onBindView(instance);
		// Every bind, including a rebind after recreation, redraws the form from the current
		// models.
		showView();
	}


	void showView() {
		if (getView() == null)
			return;

		getView().showUI();
	}


	public boolean isShowMyFeedbacks() {
		return mShowMyFeedbacks;
	}


	public boolean isModified() {
		return mIsModified;
	}


	public boolean isNewFeedback() {
		return mFeedback.isNewFeedback();
	}


	public MTOFeedback getFeedback() {
		return mFeedback;
	}


	public MTOFeedbackSession getFeedbackSession() {
		return mFeedbackSession;
	}


	public void setType(int type) {
		// An existing feedback keeps its type, and setting the current value again does not mark
		// the screen modified.
		if (!mFeedback.isNewFeedback() || type == mFeedback.type())
			return;

		mFeedback.setType(type);
		mIsModified = true;
	}


	public void setSubject(String subject) {
		if (!mFeedback.isNewFeedback() || subject.equals(mFeedback.subject()))
			return;

		mFeedback.setSubject(subject);
		mIsModified = true;
	}


	public void setContactInfo(String contactInfo) {
		if (!mFeedback.isNewFeedback() || contactInfo.equals(mFeedback.contactInfo()))
			return;

		mFeedback.setContactInfo(contactInfo);
		mIsModified = true;
	}


	public void setDesc(String desc) {
		// The description lives on the session, so it stays editable even when replying to an
		// existing feedback.
		if (desc.equals(mFeedbackSession.description()))
			return;

		mFeedbackSession.setDescription(desc);
		mIsModified = true;
	}


	public void addImage(String fileName, String filePath) {
		MTOFeedbackSessionAttachment oAtt = MTOFeedbackSessionAttachment.newAttachment();
		// Images, videos and attachments are tagged 1, 2 and 3 respectively and go into separate
		// session lists.
		oAtt.setType(1);
		oAtt.setFileName(fileName);
		oAtt.setLocalFilePath(filePath);

		mFeedbackSession.addImage(oAtt);
		mIsModified = true;
	}


	public void deleteImage(int imgIdx) {
		// An index at or past the image count is ignored and leaves mIsModified unchanged.
		if (imgIdx < mFeedbackSession.getImagesCount()) {
			mFeedbackSession.removeImage(imgIdx);
			mIsModified = true;
		}
	}


	public void addVideo(String fileName, String filePath) {
		MTOFeedbackSessionAttachment oAtt = MTOFeedbackSessionAttachment.newAttachment();
		oAtt.setType(2);
		oAtt.setFileName(fileName);
		oAtt.setLocalFilePath(filePath);

		mFeedbackSession.addVideo(oAtt);
		mIsModified = true;
	}


	public void deleteVideo(int videoIdx) {
		if (videoIdx < mFeedbackSession.getVideosCount()) {
			mFeedbackSession.removeVideo(videoIdx);
			mIsModified = true;
		}
	}


	public void addAttachment(String fileName, String filePath) {
		MTOFeedbackSessionAttachment oAtt = MTOFeedbackSessionAttachment.newAttachment();
		oAtt.setType(3);
		oAtt.setFileName(fileName);
		oAtt.setLocalFilePath(filePath);

		mFeedbackSession.addAttachment(oAtt);
		mIsModified = true;
	}


	public void deleteAttachment(int attIdx) {
		if (attIdx < mFeedbackSession.getAttachmentsCount()) {
			mFeedbackSession.removeAttachment(attIdx);
			mIsModified = true;
		}
	}


	public void doSubmit() {
		// Repeated taps while a submit is pending return here, so one request runs at a time.
		if (mLoading)
			return;

		mLoading = true;
		if (getView() != null)
			getView().startIndicatorWithMessage();

		// executeOnExecutor runs the task on the shared thread pool instead of the default serial
		// executor.
		new AsyncTask<Void, Void, Void>() {

			int ret = -1;
			MTOError error = null;
			@Override
			protected Void doInBackground(Void... p) {
				Context context = MTestMApplication.sContext;
				String deviceToken = MTOPrefs.getPushDeviceToken();
				// The push token is attached only when one is stored.
				if(!TextUtils.isEmpty(deviceToken)) {
					mFeedbackSession.setDeviceToken(deviceToken);
				}
				// Signed-in accounts and guests use different creation calls; in both cases a ret
				// of 0 is treated as success.
				if (Globals.account().isValid()) {
					ret = Globals.examManager().createFeedbackSession(mFeedback, mFeedbackSession);
				}
				else {
					ret = Globals.examManager().createGuestFeedbackSession(mFeedback, mFeedbackSession);
				}

				// The error is captured right after the failed call and carried over to
				// onPostExecute.
				if (ret != 0)
					error = Globals.examManager().getError();

				return null;
			}

			@Override
			protected void onPostExecute(Void p) {
				super.onPostExecute(p);

				if (getView() != null)
					getView().stopIndicator();
				if (ret == 0) {
					if (getView() != null)
						getView().doSubmitSuccess();
					MainListener.getInstance().postAddFeedbackSessionSuccess();
				}
				else {
					if (getView() != null)
						getView().alertMessage(error);
				}

				// Cleared last, so a new submit is accepted only after the result has been
				// handled.
				mLoading = false;
			}
		}
		.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only these four values go into the bundle, and onCreate reads back the same keys.
		outState.putInt("mFeedbackType", mFeedback.type());
		outState.putString("mFeedbackSubject", mFeedback.subject());
		outState.putString("mFeedbackDesc", mFeedbackSession.description());
		outState.putBoolean("mIsModified", mIsModified);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
