package com.quasavo.mtestm.common;

import com.quasavo.mtestm.model.GroupHomework;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * Serializable, but only the raw handle crosses the boundary, so a deserialized object points at
 * the same native homework as the sender.
 */
public class MTOGroupHomework implements Serializable {

	public static final int MTGroupHomeworkRedoMode_No = 0;
	public static final int MTGroupHomeworkRedoMode_Yes = 1;
	public static final int MTGroupHomeworkRedoMode_Unpassed = 2;

	
	private long nativeHandle;
	private boolean weakReference;
	
	public MTOGroupHomework(long nativeHandle_) {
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
	
	/**
	 * The handle is written after the default fields, and readObject must read them back in this
	 * same order.
	 */
	private void writeObject(ObjectOutputStream ou) throws IOException {
		ou.defaultWriteObject();
		ou.writeLong(nativeHandle);
	}
	
	/**
	 * The copy shares the sender's handle, so it is forced weak and never disposes the native
	 * homework the original still owns.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		nativeHandle = in.readLong();
		weakReference = true;
	}

	
	/**
	 * The returned wrapper is not weak, so it disposes the handle from copyFromHandle
	 * independently of the source homework.
	 */
	public static MTOGroupHomework copyFrom(MTOGroupHomework homework) {
		long h = copyFromHandle(homework.getInstanceHandle());
		return new MTOGroupHomework(h);
	}
	
	public static native long copyFromHandle(long homeworkHandle);
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public native String Id();

	public native String groupId();
	
	public native String title();
	
	public native String authorId();
	
	public native String authorName();
	
	protected native long endedSeconds();

	protected native long startedSeconds();
	
	protected native long answerEndedSeconds();
	
	public native String examServerId();
	
	public native boolean isStarted();
	
	public native boolean isEnded();
	
	public native boolean isHandedIn();
	
	public native int handedNo();
	
	public native boolean isRedoing();
	
	public native boolean localIsHandedIn();
	
	public native int total();
	
	public native int totalMarked();
	
	public native int countPassed();
	
	public native float passScore();
	
	public native int totalHandedIn();
	
	public native int totalQuestionsCount();
	
	public native int answeredQuestionsCount();
	
	public native float score();
	
	public native float scoreTotal();
	
	public native float scoreHighest();
	
	public native float scoreLowest();
	
	public native boolean statisticsCompleted();
	
	public native boolean cannotHalfwayQuit();
	
	public native int maxSwitchAppTimes();
	
	public native int oneSwitchDuration();
	
	public native boolean hideCorrectAnswer();

	public native boolean randomQuestions();
	
	public native void setRandomQuestions(boolean randomQuestions);
	
	public native int redoMode();
	
	public native boolean redoCanGiveHint();
	
	public native boolean seeResultAfterEnd();
	
	public native void setSeeResultAfterEnd(boolean seeResultAfterEnd);
	
	public native int markStatus();

	public native boolean rankExcluded();
	
	public native void setScore(float score);
	
	public native void setIsHandedIn(boolean handedIn);
	
	public native void setLocalIsHandedIn(boolean handedIn);
	
	public native void setIsRedoing(boolean redoing);
	
	public native boolean isRead();
	
	public native void setIsRead(boolean isRead);
	
	/**
	 * Each date converts native seconds to Date milliseconds: 10 becomes 10000.
	 */
	public Date started() {
		return new Date(startedSeconds() * 1000);
	}

	public Date ended() {
		return new Date(endedSeconds() * 1000);
	}
	
	public Date answerEnded() {
		return new Date(answerEndedSeconds() * 1000);	
	}
	
	/**
	 * Redo rule: Yes always allows it, and Unpassed allows it only when ownScore is strictly below
	 * passScore (59 vs 60 yes, 60 vs 60 no). No, or any other mode, returns false.
	 */
	public boolean canRedo(float ownScore) {
		boolean canRedo = false;
		if(redoMode() == MTOGroupHomework.MTGroupHomeworkRedoMode_Yes) {
			canRedo = true;
		}
		else if(redoMode() == MTOGroupHomework.MTGroupHomeworkRedoMode_Unpassed) {
			if(ownScore < passScore()) {
				canRedo = true;
			}
		}
		return canRedo;
	}
		
	/**
	 * Copies only these four status flags from the model into the native homework. No other field
	 * is touched.
	 */
	public void updateHomework(GroupHomework homework) {
		setIsHandedIn(homework.isHandedIn());
		setLocalIsHandedIn(homework.localIsHandedIn());
		setIsRead(homework.isRead());
		setIsRedoing(homework.isRedoing());
	}
}
