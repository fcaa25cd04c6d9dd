/*
 * Edits one level of an exam held as JSON behind a registry handle; the first entry of the items
 * array carries the level's title. Level metadata such as examId, serverId, levelNo and
 * hasMaterial is read from the top-level record, and items are fetched and replaced by index
 * through MTOExamEditing. The modified state is reported by MTOExamEditing.isModified and cleared
 * through setItemsUnmodified. The handle is released on dispose or finalization unless marked
 * weak.
 */
package com.quasavo.mtestm.common;

import java.io.Serializable;

public class MTOEditExamOneLevel implements Serializable {

    private long nativeHandle;
    private boolean weakReference;

    public MTOEditExamOneLevel(long nativeHandle) {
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
    public String levelTitle() {
        // Requires at least one item, because optJSONObject returns null for an empty array and
        // the call on that null would throw.
        return MTOExamEditing.items(MTOExamStore.json(nativeHandle)).optJSONObject(0).optString("title");
    }
    public int levelNo() {
        return MTOExamStore.json(nativeHandle).optInt("levelNo");
    }
    public boolean hasMaterial() {
        return MTOExamStore.json(nativeHandle).optBoolean("hasMaterial");
    }
    public boolean isModified() {
        // Asks MTOExamEditing for the state instead of reading the record's modified key directly.
        return MTOExamEditing.isModified(nativeHandle);
    }
    public boolean levelIsModified() {
        return isModified();
    }

    public void setLevelTitle(String val) {
        MTOExamStore.put(MTOExamEditing.items(MTOExamStore.json(nativeHandle)).optJSONObject(0), "title", val);
        // The title change also flags item 0 as modified.
        MTOExamStore.put(MTOExamEditing.items(MTOExamStore.json(nativeHandle)).optJSONObject(0), "modified", true);
    }
    public void setHasMaterial(boolean val) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "hasMaterial", val);
    }
    public void setIsModified(boolean val) {
        // Sets the top-level modified key, while setLevelIsUnModified clears item flags through
        // MTOExamEditing.setItemsUnmodified.
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "modified", val);
    }
    public void setLevelIsUnModified() {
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
