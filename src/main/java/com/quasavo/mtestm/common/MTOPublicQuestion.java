/*
 * Wraps a shared question's JSON record under a handle. Plain fields come straight from that
 * record. Highlight, note, favorited and noted come from a mark that
 * MTOAnswerRecords.publicQuestionMark derives from the record and the MTOLocalDB singleton's
 * store, so those getters query it on every call. question registers a new handle for the nested
 * question object on each call.
 */
package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOPublicQuestion {

	private long nativeHandle;
	private boolean weakReference;
	
	protected MTOPublicQuestion(long nativeHandle) {
		super();
		this.nativeHandle = nativeHandle;
		this.weakReference = false;
	}
	
	public void setWeakReference(boolean weak) {
		weakReference = weak;
	}
	
	@Override
	protected void finalize() {
		// weakReference starts false, so by default this wrapper disposes its handle when
		// finalized.
		if (weakReference)
			return;
		dispose();
	}

	public String title() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("title");
	}
	public int type() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("type");
	}
	public String highlightedText() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("highlightedText");
	}
	public String jsonHL() {
	    // getInstance creates the singleton store if none exists, so this lookup never sees a null
	    // MTOLocalDB.
	    return MTOAnswerRecords.publicQuestionMark(MTOLocalStore.of(MTOLocalDB.getInstance().getInstanceHandle()), MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle)).optString("highlight");
	}
	public String note() {
	    return MTOAnswerRecords.publicQuestionMark(MTOLocalStore.of(MTOLocalDB.getInstance().getInstanceHandle()), MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle)).optString("note");
	}
	public String authorId() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("authorId");
	}
	public String authorName() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("authorName");
	}
	public String version() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("version");
	}
	public String serverId() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("serverId");
	}
	public int downloaded() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("downloaded");
	}
	public int favorited() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("favorited");
	}
	protected long questionHandle() {
	    // A missing or non-object question entry is replaced by an empty object, so a handle is
	    // registered either way.
	    org.json.JSONObject question = MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optJSONObject("question");
	    return MTOHandleRegistry.put(question != null ? question : new org.json.JSONObject());
	}
	public MTOQuestion question() {
		// MTOQuestion takes the freshly registered handle, and each call creates a separate one.
		return new MTOQuestion(questionHandle());
	}
	public int questionsCount() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("questionsCount");
	}
	public int questionNo() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("questionNo");
	}
	public boolean isFavorited() {
	    return MTOAnswerRecords.publicQuestionMark(MTOLocalStore.of(MTOLocalDB.getInstance().getInstanceHandle()), MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle)).optBoolean("favorited");
	}
	public boolean isNoted() {
	    return MTOAnswerRecords.publicQuestionMark(MTOLocalStore.of(MTOLocalDB.getInstance().getInstanceHandle()), MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle)).optBoolean("noted");
	}
	protected long createdSeconds() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optLong("created");
	}
	public Date created() {
		long seconds = createdSeconds();
		// created is whole seconds, and multiplying the long by 1000 gives Date its milliseconds.
		return new Date(seconds * 1000);
	}
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
