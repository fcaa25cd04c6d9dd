/*
 * Edits one section of an exam held as JSON behind a registry handle; the first entry of the items
 * array is the section header that carries its title. sectionNo, examId and serverId come from the
 * top-level record, and items are fetched and replaced by index through MTOExamEditing. The
 * modified state is reported by MTOExamEditing.isModified and cleared through setItemsUnmodified.
 * The handle is released on dispose or finalization unless marked weak.
 */
package com.quasavo.mtestm.common;

import java.io.Serializable;

public class MTOEditExamOneSection implements Serializable {

    private long nativeHandle;
    private boolean weakReference;

    public MTOEditExamOneSection(long nativeHandle) {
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
    public String sectionTitle() {
        // Requires at least one item, because an empty array gives null here and the call on it
        // would throw.
        return MTOExamEditing.items(MTOExamStore.json(nativeHandle)).optJSONObject(0).optString("title");
    }
    public int sectionNo() {
        return MTOExamStore.json(nativeHandle).optInt("sectionNo");
    }
    public boolean isModified() {
        return MTOExamEditing.isModified(nativeHandle);
    }
    public boolean sectionIsModified() {
        return isModified();
    }

    public void setSectionTitle(String val) {
        MTOExamStore.put(MTOExamEditing.items(MTOExamStore.json(nativeHandle)).optJSONObject(0), "title", val);
        // The title change also flags the header item as modified.
        MTOExamStore.put(MTOExamEditing.items(MTOExamStore.json(nativeHandle)).optJSONObject(0), "modified", true);
    }
    public void setIsModified(boolean val) {
        // Sets the top-level modified key, while setSectionIsUnModified clears item flags through
        // MTOExamEditing.
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "modified", val);
    }
    public void setSectionIsUnModified() {
        MTOExamEditing.setItemsUnmodified(nativeHandle);
    }

    protected long getItemHandle(int index) {
        return MTOExamEditing.itemHandle(nativeHandle, index);
    }
    protected void updateItem(long val, int index) {
        // The handle is passed straight through without setting the item's modified flag.
        MTOExamEditing.updateItem(nativeHandle, val, index);
    }
    public void updateItem(MTOEditExamItem val, int index) {
        updateItem(val.getInstanceHandle(), index);
    }
    public MTOEditExamItem getItem(int index) {
        long hdl = getItemHandle(index);
        if (hdl == 0) {
            return null;
        }
        return new MTOEditExamItem(hdl);
    }
}
