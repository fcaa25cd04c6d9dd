/*
 * Wraps one group homework record stored in MTOHandleRegistry, exposing its schedule, scores,
 * hand-in flags and settings as JSON keys. Setters cover a few local flags and settings. It can be
 * serialised by writing the raw handle, and copyFrom clones the record under a new handle. canRedo
 * decides from the redo mode and pass score whether a member may answer again. updateHomework
 * copies the local state flags from a GroupHomework model object into the record.
 */
package com.quasavo.mtestm.common;

import com.quasavo.mtestm.model.GroupHomework;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class MTOGroupHomework implements Serializable {

	/**
	 * Values of "redoMode" read by canRedo; an absent key reads as 0, the same as No.
	 */
	public static final int MTGroupHomeworkRedoMode_No = 0;
	public static final int MTGroupHomeworkRedoMode_Yes = 1;
	public static final int MTGroupHomeworkRedoMode_Unpassed = 2;

	
	private long nativeHandle;
	/**
	 * When true, finalize skips dispose; readObject sets it so copies made by deserialisation
	 * never remove the handle.
	 */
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
	 * Writes the handle after the default fields; readObject reads them back in this same order.
	 */
	private void writeObject(ObjectOutputStream ou) throws IOException {
		ou.defaultWriteObject();
		ou.writeLong(nativeHandle);
	}
	
	/**
	 * Only the handle number crosses serialisation, so the result points at the same registry
	 * entry and is meaningful only where that entry exists.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		nativeHandle = in.readLong();
		// Marked weak so that collecting the deserialised copy leaves the entry registered for the
		// wrapper it came from.
		weakReference = true;
	}

	
	/**
	 * The copy is a strong wrapper over its own new handle, so it releases that handle when
	 * collected.
	 */
	public static MTOGroupHomework copyFrom(MTOGroupHomework homework) {
		long h = copyFromHandle(homework.getInstanceHandle());
		return new MTOGroupHomework(h);
	}
	
	public static long copyFromHandle(long homeworkHandle) {
		// Turns the source record into JSON text and builds a record from that text through
		// MTOLocalStore.toJson before registering the result under a fresh handle.
		return MTOHandleRegistry.put(MTOLocalStore.toJson(MTOHandleRegistry.get(homeworkHandle).toString()));
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public String Id() {
		return json().optString("homeworkId");
	}

	public String groupId() {
		return json().optString("groupId");
	}
	
	public String title() {
		return json().optString("title");
	}
	
	public String authorId() {
		return json().optString("authorId");
	}
	
	public String authorName() {
		return json().optString("authorName");
	}
	
	/**
	 * Raw seconds behind ended(); startedSeconds and answerEndedSeconds follow the same pattern.
	 */
	protected long endedSeconds() {
		return json().optLong("ended");
	}

	protected long startedSeconds() {
		return json().optLong("started");
	}
	
	protected long answerEndedSeconds() {
		return json().optLong("answerEnded");
	}
	
	public String examServerId() {
		return json().optString("examServerId");
	}
	
	public boolean isStarted() {
		return json().optBoolean("isStarted");
	}
	
	public boolean isEnded() {
		return json().optBoolean("isEnded");
	}
	
	public boolean isHandedIn() {
		return json().optBoolean("isHandedIn");
	}
	
	public int handedNo() {
		return json().optInt("handedNo");
	}
	
	public boolean isRedoing() {
		return json().optBoolean("isRedoing");
	}
	
	public boolean localIsHandedIn() {
		return json().optBoolean("localIsHandedIn");
	}
	
	public int total() {
		return json().optInt("total");
	}
	
	public int totalMarked() {
		return json().optInt("totalMarked");
	}
	
	public int countPassed() {
		return json().optInt("countPassed");
	}
	
	/**
	 * Read by canRedo; an absent key gives 0.
	 */
	public float passScore() {
		return (float) json().optDouble("passScore", 0);
	}
	
	public int totalHandedIn() {
		return json().optInt("totalHandedIn");
	}
	
	public int totalQuestionsCount() {
		return json().optInt("totalQuestionsCount");
	}
	
	public int answeredQuestionsCount() {
		return json().optInt("answeredQuestionsCount");
	}
	
	public float score() {
		return (float) json().optDouble("score", 0);
	}
	
	public float scoreTotal() {
		return (float) json().optDouble("scoreTotal", 0);
	}
	
	public float scoreHighest() {
		return (float) json().optDouble("scoreHighest", 0);
	}
	
	public float scoreLowest() {
		return (float) json().optDouble("scoreLowest", 0);
	}
	
	public boolean statisticsCompleted() {
		return json().optBoolean("statisticsCompleted");
	}
	
	public boolean cannotHalfwayQuit() {
		return json().optBoolean("cannotHalfwayQuit");
	}
	
	public int maxSwitchAppTimes() {
		return json().optInt("maxSwitchAppTimes");
	}
	
	public int oneSwitchDuration() {
		return json().optInt("oneSwitchDuration");
	}
	
	public boolean hideCorrectAnswer() {
		return json().optBoolean("hideCorrectAnswer");
	}

	public boolean randomQuestions() {
		return json().optBoolean("randomQuestions");
	}
	
	/**
	 * JSONException from put is rethrown as IllegalStateException; the other setters here do the
	 * same.
	 */
	public void setRandomQuestions(boolean randomQuestions) {
		try {
			json().put("randomQuestions", randomQuestions);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public int redoMode() {
		return json().optInt("redoMode");
	}
	
	public boolean redoCanGiveHint() {
		return json().optBoolean("redoCanGiveHint");
	}
	
	public boolean seeResultAfterEnd() {
		return json().optBoolean("seeResultAfterEnd");
	}
	
	public void setSeeResultAfterEnd(boolean seeResultAfterEnd) {
		try {
			json().put("seeResultAfterEnd", seeResultAfterEnd);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public int markStatus() {
		return json().optInt("markStatus");
	}

	public boolean rankExcluded() {
		return json().optBoolean("rankExcluded");
	}
	
	public void setScore(float score) {
		try {
			json().put("score", score);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public void setIsHandedIn(boolean handedIn) {
		try {
			json().put("isHandedIn", handedIn);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public void setLocalIsHandedIn(boolean handedIn) {
		try {
			json().put("localIsHandedIn", handedIn);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public void setIsRedoing(boolean redoing) {
		try {
			json().put("isRedoing", redoing);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public boolean isRead() {
		return json().optBoolean("isRead");
	}
	
	public void setIsRead(boolean isRead) {
		try {
			json().put("isRead", isRead);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Seconds times 1000, e.g. 90 gives 90000 ms; a missing key gives the epoch.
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
	 * Yes always allows a redo. Unpassed allows one only when ownScore is strictly below
	 * passScore: with a pass score of 60, 59.5 can redo and 60 cannot. No or any other mode gives
	 * false.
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
	 * Copies only the four local state flags from the model; scores and all other fields are left
	 * as they are.
	 */
	public void updateHomework(GroupHomework homework) {
		setIsHandedIn(homework.isHandedIn());
		setLocalIsHandedIn(homework.localIsHandedIn());
		setIsRead(homework.isRead());
		setIsRedoing(homework.isRedoing());
	}

	private org.json.JSONObject json() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
