/*
 * Edits a whole exam held as JSON. The exam record is fetched through MTOExamStore.json on each
 * call, and its items array from MTOExamEditing.items holds questions and section headers in one
 * sequence, told apart by isSection. Question and section numbers are converted to and from
 * positions in that array through MTOExamEditing.position and count. newQuestion and newSection
 * register new items as separate handles, which join the exam only when passed to addItem or an
 * insert method. The exam handle is released on dispose or finalization unless the instance is
 * weak, which a deserialized copy always is.
 */
package com.quasavo.mtestm.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;

public class MTOEditExam implements Serializable {

    private long nativeHandle;
    /**
     * Set by setWeakReference and by readObject; when true, finalize leaves the registry entry
     * alone.
     */
    private boolean weakReference;

    public MTOEditExam(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        this.weakReference = false;
    }

    public void setWeakReference(boolean val) {
        weakReference = val;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // A deserialized copy shares the handle with the original, so it must not dispose it.
        weakReference = true;
    }

    public long getInstanceHandle() {
        return nativeHandle;
    }

    @Override
    protected void finalize() {
        if (weakReference) return; // weak reference
        this.dispose();
    }

    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }
    public String Id() {
        return MTOExamStore.json(nativeHandle).optString("id");
    }
    public String existExamId() {
        return MTOExamStore.json(nativeHandle).optString("existExamId");
    }
    protected long createdSeconds() {
        return MTOExamStore.json(nativeHandle).optLong("created");
    }
    public Date created() {
        return new Date(createdSeconds()*1000);
    }
    public String title() {
        return MTOExamStore.json(nativeHandle).optString("title");
    }
    public String desc() {
        return MTOExamStore.json(nativeHandle).optString("desc");
    }
    public int duration() {
        return MTOExamStore.json(nativeHandle).optInt("duration");
    }
    public int questionsCount() {
        // Counts question (non-section) items, using the whole array length as the bound.
        return MTOExamEditing.count(MTOExamStore.json(nativeHandle), false, MTOExamEditing.items(MTOExamStore.json(nativeHandle)).length());
    }
    public float totalScore() {
        org.json.JSONArray items = MTOExamEditing.items(MTOExamStore.json(nativeHandle));
        float total = 0;
        // Section headers add nothing; for example, [section, question scored 2, question scored
        // 3] totals 5.
        for (int i = 0; i < items.length(); i++)
            total += items.optJSONObject(i).optBoolean("isSection") ? 0 : MTOExamEditing.score(items.optJSONObject(i));
        return total;
    }
    public long totalStorage() {
        // Measures the media folder in the editing store that belongs to this exam's id.
        return MTOExamStore.storage(MTOExamStore.mediaFolder(MTOExamEditing.store(), Id()));
    }
    public boolean hasScore() {
        // Defaults to true when the key is absent, unlike hasSection, which defaults to false.
        return MTOExamStore.json(nativeHandle).optBoolean("hasScore", true);
    }
    public boolean hasSection() {
        return MTOExamStore.json(nativeHandle).optBoolean("hasSection");
    }
    public int optionNoType() {
        return MTOExamStore.json(nativeHandle).optInt("optionNoType");
    }
    public String stringOfOptionNo(int optionNo) {
        return MTOExamStore.optionLabel(optionNoType(), optionNo);
    }
    public int questionsCountInSection(int section) {
        // A section's questions are the items that follow its header up to the next header. For
        // example, in [S0, q, q, S1, q], section 0 sits at position 0 and the loop counts
        // positions 1 and 2, giving 2. An unknown section gives position -1, which stops the loop
        // at once and returns 0.
        int position = MTOExamEditing.position(MTOExamStore.json(nativeHandle), true, section);
        int n = 0;
        org.json.JSONArray items = MTOExamEditing.items(MTOExamStore.json(nativeHandle));
        for (int i = position + 1; position >= 0 && i < items.length() && !items.optJSONObject(i).optBoolean("isSection"); i++)
            n++;
        return n;
    }
    public int sectionsCount() {
        return MTOExamEditing.count(MTOExamStore.json(nativeHandle), true, MTOExamEditing.items(MTOExamStore.json(nativeHandle)).length());
    }
    public int getQuestionPosition(int questionNo) {
        return MTOExamEditing.position(MTOExamStore.json(nativeHandle), false, questionNo);
    }
    public int getSectionPosition(int questionNo) {
        return MTOExamEditing.position(MTOExamStore.json(nativeHandle), true, questionNo);
    }
    public int getSectionQuestionPosition(int sectionNo, int questionNo) {
        int position = MTOExamEditing.position(MTOExamStore.json(nativeHandle), true, sectionNo);
        // Treats the section's questions as directly following its header; for example, a header
        // at 3 and questionNo 1 give position 5. The result is not checked against the next header
        // or the array length.
        return position < 0 ? -1 : position + 1 + questionNo;
    }
    public int getQuestionNo(int questionPosition) {
        // Subtracting one makes the number zero-based, so a count of 1 gives question 0 and a
        // count of 0 gives -1.
        return MTOExamEditing.count(MTOExamStore.json(nativeHandle), false, questionPosition) - 1;
    }
    public int getSectionNo(int tmpQue) {
        return MTOExamEditing.count(MTOExamStore.json(nativeHandle), true, tmpQue) - 1;
    }
    public float getQuestionScore(int questionNo) {
        int position = MTOExamEditing.position(MTOExamStore.json(nativeHandle), false, questionNo);
        // An unknown question number scores 0 rather than failing.
        return position < 0 ? 0 : MTOExamEditing.score(MTOExamEditing.items(MTOExamStore.json(nativeHandle)).optJSONObject(position));
    }
    public void setTitle(String val) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "title", val);
    }
    public void setDesc(String val) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "desc", val);
    }
    public void setDuration(int val) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "duration", val);
    }
    public void setOptionNoType(int val) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "optionNoType", val);
    }
    public void setHasScore(boolean val) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "hasScore", val);
    }
    public void setHasSection(boolean val) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "hasSection", val);
    }

    protected long getItemHandle(int index) {
        return MTOExamEditing.itemHandle(nativeHandle, index);
    }
    protected long newQuestionHandle() {
        // The new item is registered in MTOHandleRegistry on its own and is not yet in the exam's
        // items array.
        return MTOHandleRegistry.put(MTOExamEditing.newItem(MTOExamStore.json(nativeHandle), false));
    }
    protected long newSectionHandle() {
        return MTOHandleRegistry.put(MTOExamEditing.newItem(MTOExamStore.json(nativeHandle), true));
    }
    protected void updateItem(long val, int index) {
        // The item is flagged modified before it replaces the entry at index.
        MTOExamStore.put(MTOExamStore.json(val), "modified", true);
        MTOExamEditing.updateItem(nativeHandle, val, index);
    }
    public void updateItem(MTOEditExamItem item, int index) {
        updateItem(item.getInstanceHandle(), index);
    }
    protected void insertItemBefore(int index, long val, MTOInteger newNo) {
        // newNo is passed through unchanged to MTOExamEditing.insert.
        MTOExamEditing.insert(MTOExamStore.json(nativeHandle), index, MTOExamStore.json(val), newNo);
    }
    public void insertItemBefore(int index, MTOEditExamItem item, MTOInteger newNo) {
        insertItemBefore(index, item.getInstanceHandle(), newNo);
    }
    public void insertItemAfter(int index, long val, MTOInteger newNo) {
        // Inserting at index + 1 places the item right after the one at index; for example, index
        // 2 puts it at position 3.
        MTOExamEditing.insert(MTOExamStore.json(nativeHandle), index + 1, MTOExamStore.json(val), newNo);
    }
    public void insertItemAfter(int index, MTOEditExamItem item, MTOInteger newNo) {
        insertItemAfter(index, item.getInstanceHandle(), newNo);
    }
    protected void addItem(long val, MTOInteger newNo) {
        // Inserting at the array length appends the item at the end.
        MTOExamEditing.insert(MTOExamStore.json(nativeHandle), MTOExamEditing.items(MTOExamStore.json(nativeHandle)).length(), MTOExamStore.json(val), newNo);
    }
    public void addItem(MTOEditExamItem item, MTOInteger newNo) {
        addItem(item.getInstanceHandle(), newNo);
    }
    public void removeItem(int index) {
        // org.json's JSONArray.remove shifts later items down by one and does nothing for an index
        // outside the array, so any positions a caller holds past index no longer match.
        MTOExamEditing.items(MTOExamStore.json(nativeHandle)).remove(index);
    }
    public boolean setItemMainDescMode(int mode, int index) {
        // Callers pass (mode, item position).
        org.json.JSONObject item = MTOExamEditing.items(MTOExamStore.json(nativeHandle)).optJSONObject(index);
        // A position with no item, or a section header, is refused with false.
        if (item == null || item.optBoolean("isSection"))
            return false;
        // The mode and the modified flag are written on the item inside the exam's array, not on a
        // separate item handle.
        MTOExamStore.put(item, "mainDescMode", mode);
        MTOExamStore.put(item, "modified", true);
        return true;
    }
    public MTOEditExamItem getItem(int index) {
        long hdl = getItemHandle(index);
        // A zero handle from MTOExamEditing.itemHandle yields null.
        if (hdl == 0) {
            return null;
        }
        return new MTOEditExamItem(hdl);
    }
    public MTOEditExamItem newQuestion() {
        // The returned item owns a fresh registry handle, and MTOEditExamItem's finalizer does not
        // remove it, so only dispose releases it.
        long hdl = newQuestionHandle();
        return new MTOEditExamItem(hdl);
    }
    public MTOEditExamItem newSection() {
        long hdl = newSectionHandle();
        return new MTOEditExamItem(hdl);
    }
}
