/*
 * Keeps a question's highlights in a JSONObject behind a MTOHandleRegistry handle, with three
 * lists, "desc", "answer" and "note", plus a "modified" flag. Add and remove calls pass the target
 * list name and the highlight's JSON to MTOExamLibrary.changeHighlight. Lookups go through
 * MTOExamLibrary.highlights, whose returned handles are each wrapped in a new highlight object.
 * JSON import replaces only the three lists, and export strips the modified flag from its output.
 */
package com.quasavo.mtestm.common;

public class MTOQuestionHighLight {
    /**
     * When true, finalize() leaves the handle registered.
     */
    private boolean weakReference = false;
    private long nativeHandle;

    public MTOQuestionHighLight(long handle) {
        nativeHandle = handle;
    }

    public void setWeakReference(boolean weak) {
        weakReference = weak;
    }

    protected void finalize() {
        if (!weakReference) {
            dispose();
        }
    }

    public long getInstanceHandle() {
        return nativeHandle;
    }

    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }

    public boolean isModified() {
        return MTOExamStore.json(nativeHandle).optBoolean("modified");
    }

    public void setIsModified(boolean isModified) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "modified", isModified);
    }

    protected static long newHandle() {
        // Empty highlight object; the three lists are absent until added or imported, and
        // isModified() reads false.
        return MTOHandleRegistry.put(new org.json.JSONObject());
    }

    public static MTOQuestionHighLight newQuestionHL() {
        long handle = newHandle();
        return new MTOQuestionHighLight(handle);
    }

    protected static long newHandleWithJsonHL(String json) {
        // Parses the text with MTOExamLibrary.highlightOf and registers the result.
        return MTOHandleRegistry.put(MTOExamLibrary.highlightOf(json));
    }

    public static MTOQuestionHighLight newWithJsonHL(String json) {
        long handle = newHandleWithJsonHL(json);
        return new MTOQuestionHighLight(handle);
    }

    public int exportToJson(MTOString json) {
        // Works on a copy so that removing "modified" leaves the live flag intact. The text goes
        // out through json.value, and the return value is always 0.
        org.json.JSONObject copy = MTOExamStore.copy(MTOExamStore.json(nativeHandle));
        copy.remove("modified");
        json.value = copy.toString();
        return 0;
    }

    public int importFromJson(String json) {
        org.json.JSONObject imported = MTOExamLibrary.highlightOf(json);
        // Overwrites only the three lists with the imported ones; "modified" and any other keys
        // keep their values, and the return value is always 0.
        for (String list : new String[]{"desc", "answer", "note"})
            MTOExamStore.put(MTOExamStore.json(nativeHandle), list, MTOExamStore.array(imported, list));
        return 0;
    }

    protected boolean addDescHL(long handle) {
        // The final flag selects adding (true) or removing (false) in the same changeHighlight
        // call; here it targets the "desc" list.
        return MTOExamLibrary.changeHighlight(MTOExamStore.json(nativeHandle), "desc", MTOExamStore.json(handle), true);
    }

    public boolean addDescHL(MTODescHL hl) {
        // A zero handle returns false without calling changeHighlight; every public add and remove
        // method guards the same way.
        if (hl.getInstanceHandle() == 0) {
            return false;
        }
        return addDescHL(hl.getInstanceHandle());
    }

    protected boolean addAnswerHL(long handle) {
        return MTOExamLibrary.changeHighlight(MTOExamStore.json(nativeHandle), "answer", MTOExamStore.json(handle), true);
    }

    public boolean addAnswerHL(MTOAnswerHL hl) {
        if (hl.getInstanceHandle() == 0) {
            return false;
        }
        return addAnswerHL(hl.getInstanceHandle());
    }

    protected boolean addNoteHL(long handle) {
        return MTOExamLibrary.changeHighlight(MTOExamStore.json(nativeHandle), "note", MTOExamStore.json(handle), true);
    }

    public boolean addNoteHL(MTONoteHL hl) {
        if (hl.getInstanceHandle() == 0) {
            return false;
        }
        return addNoteHL(hl.getInstanceHandle());
    }

    protected boolean removeDescHL(long handle) {
        return MTOExamLibrary.changeHighlight(MTOExamStore.json(nativeHandle), "desc", MTOExamStore.json(handle), false);
    }

    public boolean removeDescHL(MTODescHL hl) {
        if (hl.getInstanceHandle() == 0) {
            return false;
        }
        return removeDescHL(hl.getInstanceHandle());
    }

    protected boolean removeAnswerHL(long handle) {
        return MTOExamLibrary.changeHighlight(MTOExamStore.json(nativeHandle), "answer", MTOExamStore.json(handle), false);
    }

    public boolean removeAnswerHL(MTOAnswerHL hl) {
        if (hl.getInstanceHandle() == 0) {
            return false;
        }
        return removeAnswerHL(hl.getInstanceHandle());
    }

    protected boolean removeNoteHL(long handle) {
        return MTOExamLibrary.changeHighlight(MTOExamStore.json(nativeHandle), "note", MTOExamStore.json(handle), false);
    }

    public boolean removeNoteHL(MTONoteHL hl) {
        if (hl.getInstanceHandle() == 0) {
            return false;
        }
        return removeNoteHL(hl.getInstanceHandle());
    }

    protected long[] getDescHLHandles(String descId, int descNo, int descSubNo) {
        // Callers pass (descId, desc no, desc subNo).
        return MTOExamLibrary.highlights(MTOExamStore.json(nativeHandle), "desc", "descId", descId, descNo, descSubNo);
    }

    /**
     * descId, descNo and descSubNo go to native code unchanged. Each returned handle gets a new
     * MTODescHL, and an empty array means no matches.
     */
    public MTODescHL[] getDescHLs(String descId, int descNo, int descSubNo) {
        long[] handles = getDescHLHandles(descId, descNo, descSubNo);
        MTODescHL[] hls = new MTODescHL[handles.length];
        for (int i = 0; i < handles.length; i ++) {
            hls[i] = new MTODescHL(handles[i]);
        }
        return hls;
    }

    protected long[] getAnswerHLHandles(int questionNo) {
        // Passes null for the id key and its value and -1 for subNo, so questionNo is the only
        // value given.
        return MTOExamLibrary.highlights(MTOExamStore.json(nativeHandle), "answer", null, null, questionNo, -1);
    }

    public MTOAnswerHL[] getAnswerHLs(int questionNo) {
        long[] handles = getAnswerHLHandles(questionNo);
        MTOAnswerHL[] hls = new MTOAnswerHL[handles.length];
        for (int i = 0; i < handles.length; i ++) {
            hls[i] = new MTOAnswerHL(handles[i]);
        }
        return hls;
    }

    protected long[] getNoteHLHandles() {
        // Passes null for the id key and value and -1 for both numbers, so no value is given to
        // select notes by.
        return MTOExamLibrary.highlights(MTOExamStore.json(nativeHandle), "note", null, null, -1, -1);
    }

    public MTONoteHL[] getNoteHLs() {
        long[] handles = getNoteHLHandles();
        MTONoteHL[] hls = new MTONoteHL[handles.length];
        for (int i = 0; i < handles.length; i ++) {
            hls[i] = new MTONoteHL(handles[i]);
        }
        return hls;
    }
}
