/*
 * Edits a single-question view of an exam held as JSON behind a registry handle. The top-level
 * record carries examId, serverId, questionNo and hasMaterial, and its items array, reached
 * through MTOExamEditing.items, holds the items addressed by index. Item handles are fetched and
 * replaced through MTOExamEditing, the modified state is reported by MTOExamEditing.isModified and
 * cleared by setItemsUnmodified, and the handle is released on dispose or finalization unless
 * marked weak.
 */
package com.quasavo.mtestm.common;

import java.io.Serializable;

public class MTOEditExamOneQuestion implements Serializable {

    private long nativeHandle;
    private boolean weakReference;

    public MTOEditExamOneQuestion(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        this.weakReference = false;
    }

    public void setWeakReference(boolean val) {
        weakReference = val;
    }

    @Override
    protected void finalize() {
        if (weakReference) return; // weak reference
        this.dispose();
    }

    public long getInstanceHandle() {
        return nativeHandle;
    }

    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }
    public String examId() {
        return MTOExamStore.json(nativeHandle).optString("examId");
    }
    public String serverId() {
        return MTOExamStore.json(nativeHandle).optString("serverId");
    }
    public int questionsCount() {
        // Counts every entry of items, with no filtering of sections.
        return MTOExamEditing.items(MTOExamStore.json(nativeHandle)).length();
    }
    public int questionNo() {
        return MTOExamStore.json(nativeHandle).optInt("questionNo");
    }
    public boolean hasMaterial() {
        return MTOExamStore.json(nativeHandle).optBoolean("hasMaterial");
    }
    public boolean isModified() {
        return MTOExamEditing.isModified(nativeHandle);
    }
    public boolean questionIsModified() {
        return isModified();
    }

    public float getQuestionScore(int questionNo) {
        // questionNo is used as a direct index into items rather than converted through a position
        // lookup, and a missing entry scores 0.
        org.json.JSONObject item = MTOExamEditing.items(MTOExamStore.json(nativeHandle)).optJSONObject(questionNo);
        return item == null ? 0 : MTOExamEditing.score(item);
    }

    public void setHasMaterial(boolean val) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "hasMaterial", val);
    }
    public void setIsModified(boolean val) {
        // Sets the top-level modified key, while setQuestionIsUnModified clears item flags through
        // MTOExamEditing.
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "modified", val);
    }
    public void setQuestionIsUnModified() {
        MTOExamEditing.setItemsUnmodified(nativeHandle);
    }

    protected long getItemHandle(int index) {
        return MTOExamEditing.itemHandle(nativeHandle, index);
    }
    protected void updateItem(long val, int index) {
        // The handle is passed straight through, and the item's modified flag is not set here.
        MTOExamEditing.updateItem(nativeHandle, val, index);
    }
    public void updateItem(MTOEditExamItem item, int index) {
        updateItem(item.getInstanceHandle(), index);
    }
    public MTOEditExamItem getItem(int index) {
        long hdl = getItemHandle(index);
        // A zero handle yields null.
        if (hdl == 0) {
            return null;
        }
        return new MTOEditExamItem(hdl);
    }
}
