/*
 * Keeps an answer sheet in MTOHandleRegistry and exposes it to callers through the long key stored
 * in nativeHandle. Each constructor clears the seven source-kind flags, sets the one that matches
 * its argument, and registers a new MTOAnswerSheet built from the argument's handle. Most later
 * calls fetch that sheet with MTOAnswerSheet.of(nativeHandle) and then read its pages, items,
 * curPage, option and answer data, or hand the work to the sheet. Public methods that take index
 * paths or items unwrap them to handles and call protected overloads. Those overloads return 1 on
 * success and 0 on failure, and write their results into MTOLong, MTOBoolean or MTOInteger
 * out-parameters. Most returned wrappers are marked weak so that their finalizers leave the shared
 * registry entries alone.
 */
package com.quasavo.mtestm.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MTOAnswerSheetManager implements Serializable
{
	/**
	 * Item type codes, compared against Item.type; for example, totalSections counts items whose
	 * type equals MTBaseASItemType_Section.
	 */
	public static final int MTBaseASItemType_Question = 0;
	public static final int MTBaseASItemType_Section = 1;
	public static final int MTBaseASItemType_Level = 2;
	
	public static final int MTBaseASPracticeMode_Default = 0;
	public static final int MTBaseASPracticeMode_Strict = 1;
	
	public static final int MTBaseASDurationTimerMode_Default = 0;
	public static final int MTBaseASDurationTimerMode_Continue = 1;
	
	/**
	 * Answer result codes, passed to the sheet's filter and count methods by the filter* and get*
	 * counter methods below.
	 */
	public static final int MTBaseASQuestionAnswerResult_Unanswered = 0;
	public static final int MTBaseASQuestionAnswerResult_Correct = 1;
	public static final int MTBaseASQuestionAnswerResult_Wrong = 2;
		
	/**
	 * Registry key of this manager's MTOAnswerSheet. A value of 0 makes finalize skip disposal.
	 */
	private long nativeHandle = 0;
	/**
	 * When true, finalize leaves the registry entry alone; readObject sets it so that a
	 * deserialized copy never removes the entry.
	 */
	private boolean weakReference = false;
	/**
	 * Records which constructor built this manager. initHandles clears all seven flags and each
	 * constructor then sets one, so only the accessor for that kind returns a wrapper.
	 */
	private boolean isSingleExamASInterface;
	private boolean isMultiExamASInterface;
	private boolean isDoHomeworkASInterface;
	private boolean isGroupMemberHomeworkASInterface;
	private boolean isLevelExamASInterface;
	private boolean isPublicQuestionASInterface;
	private boolean isUDBASInterfaceHandle;

	/**
	 * Clears the kind flags, marks the homework source, then registers a sheet sourced from the
	 * interface's handle. The other constructors follow the same three steps for their own kind.
	 */
	public MTOAnswerSheetManager(MTODoHomeworkASInterface asInterface) {
		initHandles();
		isDoHomeworkASInterface = true;
		initWithDoHomeworkASInterface(asInterface.getInstanceHandle());
	}

	public MTOAnswerSheetManager(MTOGroupMemberHomeworkASInterface asInterface) {
		initHandles();
		isGroupMemberHomeworkASInterface = true;
		initWithGroupMemberHomeWorkASInterface(asInterface.getInstanceHandle());
	}

	public MTOAnswerSheetManager(MTOLevelExamASInterface asInterface) {
		initHandles();
		isLevelExamASInterface = true;
		initWithLevelExamASInterface(asInterface.getInstanceHandle());
	}
	
	public MTOAnswerSheetManager(MTOMultiExamASInterface asInterface) {
		initHandles();
		isMultiExamASInterface = true;
		initWithMultiExamASInterface(asInterface.getInstanceHandle());
	}	
	
	public MTOAnswerSheetManager(MTOPublicQuestionASInterface asInterface) {
		initHandles();
		isPublicQuestionASInterface = true;
		initWithPublicQuestionASInterface(asInterface.getInstanceHandle());
	}

	public MTOAnswerSheetManager(MTOSingleExamASInterface asInterface) {
		initHandles();
		isSingleExamASInterface = true;
		initWithSingleExamASInterface(asInterface.getInstanceHandle());
	}

	public MTOAnswerSheetManager(MTOUDBASInterface asInterface) {
		initHandles();
		isUDBASInterfaceHandle = true;
		initWithUDBASInterface(asInterface.getInstanceHandle());
	}

	public void setWeakReference(boolean weak) {
		weakReference = weak;
	}

	/**
	 * Releases the registry entry only for a strong manager whose handle is non-zero.
	 */
	@Override
	protected void finalize() {
		if (weakReference)
			return;

		if (nativeHandle == 0)
			return;

		dispose();
	}

	/**
	 * Writes the handle and then the seven flags in a fixed order, with level exam last, which
	 * differs from the field order. readObject must read them back in exactly this order.
	 */
	private void writeObject(ObjectOutputStream out)
			throws IOException {
		out.defaultWriteObject();
		out.writeLong(nativeHandle);
		out.writeBoolean(isSingleExamASInterface);
		out.writeBoolean(isMultiExamASInterface);
		out.writeBoolean(isDoHomeworkASInterface);
		out.writeBoolean(isGroupMemberHomeworkASInterface);
		out.writeBoolean(isPublicQuestionASInterface);
		out.writeBoolean(isUDBASInterfaceHandle);
		out.writeBoolean(isLevelExamASInterface);
	}

	/**
	 * The restored handle names the same registry entry as the original, so the copy is forced
	 * weak and its finalizer will not remove that entry.
	 */
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		nativeHandle = in.readLong();
		isSingleExamASInterface = in.readBoolean();
		isMultiExamASInterface = in.readBoolean();
		isDoHomeworkASInterface = in.readBoolean();
		isGroupMemberHomeworkASInterface = in.readBoolean();
		isPublicQuestionASInterface = in.readBoolean();
		isUDBASInterfaceHandle = in.readBoolean();
		isLevelExamASInterface = in.readBoolean();
		weakReference = true;
	}
	
	protected void initHandles() {
		isSingleExamASInterface = false;
		isMultiExamASInterface = false;
		isDoHomeworkASInterface = false;
		isGroupMemberHomeworkASInterface = false;
		isLevelExamASInterface = false;
		isPublicQuestionASInterface = false;
		isUDBASInterfaceHandle = false;
	}

	/**
	 * Returns null if the manager was built from another kind or if the sheet's source handle is
	 * 0. Otherwise it wraps the source handle in a weak wrapper, so the caller's object never
	 * releases it.
	 */
	public MTOSingleExamASInterface singleExamASInterface() {
		if (!isSingleExamASInterface)
			return null;
		long handle = asInterfaceHandle();
		if (handle == 0)
			return null;
		MTOSingleExamASInterface oSingleExamASInterface = new MTOSingleExamASInterface(
				handle);
		oSingleExamASInterface.setWeakReference(true);
		return oSingleExamASInterface;
	}
	
	/**
	 * Follows the same pattern as singleExamASInterface: check the kind flag, reject a 0 source
	 * handle, and return a weak wrapper.
	 */
	public MTOMultiExamASInterface multiExamASInterface() {
		if (!isMultiExamASInterface)
			return null;
		long handle = asInterfaceHandle();
		if (handle == 0)
			return null;
		MTOMultiExamASInterface oMultiExamASInterface = new MTOMultiExamASInterface(
				handle);
		oMultiExamASInterface.setWeakReference(true);
		return oMultiExamASInterface;
	}

	public MTODoHomeworkASInterface doHomeworkASInterface() {
		if (!isDoHomeworkASInterface)
			return null;
		long handle = asInterfaceHandle();
		if (handle == 0)
			return null;
		MTODoHomeworkASInterface oDoHomeworkASInterface = new MTODoHomeworkASInterface(
				handle);
		oDoHomeworkASInterface.setWeakReference(true);
		return oDoHomeworkASInterface;
	}

	public MTOGroupMemberHomeworkASInterface groupMemberHomeworkASInterface() {
		if (!isGroupMemberHomeworkASInterface)
			return null;
		long handle = asInterfaceHandle();
		if (handle == 0)
			return null;
		MTOGroupMemberHomeworkASInterface oGroupMemberHomeworkASInterface = new MTOGroupMemberHomeworkASInterface(
				handle);
		oGroupMemberHomeworkASInterface.setWeakReference(true);
		return oGroupMemberHomeworkASInterface;
	}
	
	public MTOLevelExamASInterface levelExamASInterface() {
		if (!isLevelExamASInterface)
			return null;
		long handle = asInterfaceHandle();
		if (handle == 0)
			return null;
		MTOLevelExamASInterface oLevelExamASInterface = new MTOLevelExamASInterface(
				handle);
		oLevelExamASInterface.setWeakReference(true);
		return oLevelExamASInterface;
	}

	public MTOPublicQuestionASInterface publicQuestionASInterface() {
		if (!isPublicQuestionASInterface)
			return null;
		long handle = asInterfaceHandle();
		if (handle == 0)
			return null;
		MTOPublicQuestionASInterface oPublicQuestionASInterface = new MTOPublicQuestionASInterface(
				handle);
		oPublicQuestionASInterface.setWeakReference(true);
		return oPublicQuestionASInterface;
	}

	public MTOUDBASInterface udbASInterface() {
		if (!isUDBASInterfaceHandle)
			return null;
		long handle = asInterfaceHandle();
		if (handle == 0)
			return null;
		MTOUDBASInterface oUDBASInterface = new MTOUDBASInterface(
				handle);
		oUDBASInterface.setWeakReference(true);
		return oUDBASInterface;
	}
	
	/**
	 * Wraps the sheet's option handle weakly, so changes made through the returned object go to
	 * the sheet's own option record.
	 */
	public MTOBaseASAnswerOption option() {
		long handle = optionHandle();
		if (handle == 0)
			return null;
		MTOBaseASAnswerOption oAnswerOption = new MTOBaseASAnswerOption(handle);
		oAnswerOption.setWeakReference(true);
		return oAnswerOption;
	}

	/**
	 * Unlike the neighbouring accessors, this method does not mark the returned MTOError weak.
	 */
	public MTOError getError() {
		long handle = getErrorHandle();
		if (handle == 0)
			return null;
		return new MTOError(handle);
	}
	
	public MTOExamAnswer answer() {
		long handle = answerHandle();
		if (handle == 0)
			return null;
		MTOExamAnswer oAnswer = new MTOExamAnswer(handle);
		oAnswer.setWeakReference(true);
		return oAnswer;
	}

	/**
	 * The section number counts only Section-type items, starting at 0; see getItemSectionHandle.
	 * Any result other than 1 yields null.
	 */
	public MTOBaseASItemSection getItemSection(int itemSectionNo) {

		MTOLong outHandle = new MTOLong();
		if (!(getItemSectionHandle(itemSectionNo, outHandle) == 1))
			return null;

		MTOBaseASItemSection oItemSection = new MTOBaseASItemSection(
				outHandle.value);
		oItemSection.setWeakReference(true);
		return oItemSection;
	}
	
	public boolean removeQuestionAtIndexPath(final MTOBaseASItemIndexPath p_indexPath) {
		return removeQuestionAtIndexPathHandle(p_indexPath.getInstanceHandle());
	}
	
	/**
	 * The handle is 0 when there is no current item. The returned index path is not marked weak.
	 */
	public MTOBaseASItemIndexPath getCurItemIndexPath() {
		final long handle = getCurItemIndexPathHandle();
		if (handle == 0)
			return null;
		return new MTOBaseASItemIndexPath(handle);
	}
	
	/**
	 * getCurPageItemHandles yields at most one handle, so the array holds 0 or 1 items.
	 */
	public MTOBaseASItem[] getCurPageItems() {
		long[] itemHandles = getCurPageItemHandles();
		int itemsCount = itemHandles.length;
		MTOBaseASItem[] items = new MTOBaseASItem[itemsCount];
		for (int i = 0; i < itemsCount; i++) {
			items[i] = new MTOBaseASItem(itemHandles[i]);
			items[i].setWeakReference(true);
		}
		return items;
	}
	
	public MTOBaseASItem getItemAtIndexPath(final MTOBaseASItemIndexPath p_indexPath) {
		MTOLong outHandle = new MTOLong();
		if (getItemHandleAtIndexPath(p_indexPath.getInstanceHandle(), outHandle) != 1)
			return null;

		MTOBaseASItem oItem = new MTOBaseASItem(
				outHandle.value);
		oItem.setWeakReference(true);
		return oItem;
	}
	
	/**
	 * Finds the page that shows the given item index. The path handle is built from that page
	 * number, not from the item index.
	 */
	public MTOBaseASItemIndexPath getItemIndexPathAtIndex(int itemIndex) {
		MTOLong outHandle = new MTOLong();
		if (!(getItemIndexPathAtIndex(itemIndex, outHandle) == 1))
			return null;

		MTOBaseASItemIndexPath oItemIndexPath = new MTOBaseASItemIndexPath(
				outHandle.value);
		return oItemIndexPath;

	}
	
	/**
	 * Here itemNo is treated as a page number and must lie in the range 0 to pageCount-1.
	 */
	public MTOBaseASItemIndexPath getItemIndexPathAtNo(int itemNo) {
		MTOLong outHandle = new MTOLong();
		if (!(getItemIndexPathHandleAtNo(itemNo, outHandle) == 1))
			return null;

		MTOBaseASItemIndexPath oItemIndexPath = new MTOBaseASItemIndexPath(
				outHandle.value);
		return oItemIndexPath;
	}
	
	public MTOBaseASItem getItemAtIndex(int itemIndex) {
		MTOLong outHandle = new MTOLong();
		if (getItemHandleAtIndex(itemIndex, outHandle) != 1)
			return null;

		MTOBaseASItem oItem = new MTOBaseASItem(
				outHandle.value);
		oItem.setWeakReference(true);
		return oItem;
	}
	
	public MTOQuestion getQuestion(final MTOBaseASItemIndexPath p_indexPath) {
		MTOLong outHandle = new MTOLong();

		if (getQuestionHandle(p_indexPath.getInstanceHandle(), outHandle) != 1)
			return null;

		MTOQuestion oQuestion = new MTOQuestion(
				outHandle.value);
		oQuestion.setWeakReference(true);
		return oQuestion;
	}
	
	public MTOQuestion getQuestionWithItem(final MTOBaseASItem p_item) {
		MTOLong outHandle = new MTOLong();

		if (getQuestionHandleWithItem(p_item.getInstanceHandle(),
				outHandle) != 1)
			return null;

		MTOQuestion oQuestion = new MTOQuestion(
				outHandle.value);
		oQuestion.setWeakReference(true);
		return oQuestion;
	}
	
	/**
	 * Fails for an out-of-range index, and also when the item exists but its questionHandle is 0.
	 */
	public MTOQuestion getQuestionWithItemIndex(int itemIndex) {

		MTOLong outHandle = new MTOLong();
		if (!(getQuestionHandleWithItemIndex(itemIndex, outHandle) == 1))
			return null;

		MTOQuestion oQuestion = new MTOQuestion(
				outHandle.value);
		oQuestion.setWeakReference(true);
		return oQuestion;
	}
	
	public boolean isQuestionAddedToUDB(final MTOBaseASItemIndexPath p_indexPath) {
		return isQuestionAddedToUDB(p_indexPath.getInstanceHandle());
	}
	
	/**
	 * Joins p_consultantId onto the media folder of the item at the given path.
	 */
	public String getAttachedFilePath(final MTOBaseASItemIndexPath p_indexPath, final String p_consultantId) {
		return getAttachedFilePath(p_indexPath.getInstanceHandle(), p_consultantId);
	}
	
	public String getAnswerMMFilePath(final MTOBaseASItemIndexPath p_indexPath, final String p_fileName) {

		return getAnswerMMFilePath(p_indexPath.getInstanceHandle(), p_fileName);
	}
	
	/**
	 * Copies the file at p_filePath through the sheet and reports the stored name in outFileName.
	 */
	public int saveAnswerMMFile(final MTOBaseASItemIndexPath p_indexPath, final String p_filePath, final int p_fileFlag, final MTOString outFileName) {
		return saveAnswerMMFile(p_indexPath.getInstanceHandle(), p_filePath, p_fileFlag, outFileName);
	}

	public int deleteAnswerMMFile(final MTOBaseASItemIndexPath p_indexPath, final String p_fileName) {
		return deleteAnswerMMFile(p_indexPath.getInstanceHandle(), p_fileName);
	}
	
	public MTOQuestionSection getQuestionSection(final MTOBaseASItemIndexPath p_indexPath) {
		MTOLong outHandle = new MTOLong();
		if (getQuestionSection(p_indexPath.getInstanceHandle(), outHandle) != 1)
			return null;

		MTOQuestionSection oQuestionSection = new MTOQuestionSection(
				outHandle.value);
		oQuestionSection.setWeakReference(true);
		return oQuestionSection;
	}
	
	public MTOQuestionSection getQuestionSectionWithItemIndex(int itemIndex) {

		MTOLong outHandle = new MTOLong();
		if (getQuestionSectionWithItemIndex(itemIndex, outHandle) != 1)
			return null;

		MTOQuestionSection oQuestionSection = new MTOQuestionSection(
				outHandle.value);
		oQuestionSection.setWeakReference(true);
		return oQuestionSection;

	}
	
	public int setQuestionWronged(final MTOBaseASItemIndexPath p_indexPath, final boolean wronged) {
		return setQuestionWronged(p_indexPath.getInstanceHandle(), wronged);
	}
	
	public int setQuestionFavorited(final MTOBaseASItemIndexPath p_indexPath, final boolean favorited) {
		return setQuestionFavorited(p_indexPath.getInstanceHandle(), favorited);
	}
	
	public int setQuestionMastered(final MTOBaseASItemIndexPath p_indexPath, final boolean mastered) {
		return setQuestionMastered(p_indexPath.getInstanceHandle(), mastered);
	}
	
	public int loadQuestionNoted(final MTOBaseASItemIndexPath p_indexPath) {
		return loadQuestionNoted(p_indexPath.getInstanceHandle());
	}
	
	public int reloadItem(final MTOBaseASItemIndexPath p_indexPath) {
		return reloadItem(p_indexPath.getInstanceHandle());
	}
	
	/**
	 * Saves the answer of the item at the path; the answered flag is returned through the
	 * MTOBoolean.
	 */
	public int saveQuestionAnswer(final MTOBaseASItemIndexPath p_indexPath, final MTOBoolean answered) {
		return saveQuestionAnswer(p_indexPath.getInstanceHandle(), answered);
	}
	
	public int saveQuestionAnswerWithItem(final MTOBaseASItem p_item, final MTOBoolean answered) {
		return saveQuestionAnswerWithItem(p_item.getInstanceHandle(), answered);
	}
	
	public int saveQuestionAnswerMM(final MTOBaseASItemIndexPath p_indexPath, final String[] p_mmFiles, final String[] p_cloudIds) {
		return saveQuestionAnswerMM(p_indexPath.getInstanceHandle(), p_mmFiles, p_cloudIds);
	}

	/**
	 * All seven init methods do the same thing: they register a sheet whose Source comes from the
	 * given handle. The source kind is kept only in the flags.
	 */
	protected void initWithUDBASInterface(long udbASInterfaceHandle) {
	    nativeHandle = MTOHandleRegistry.put(new MTOAnswerSheet(MTOAnswerSheet.Source.of(udbASInterfaceHandle)));
	}
	
	protected void initWithPublicQuestionASInterface(long publicQuestionASInterfaceHandle) {
	    nativeHandle = MTOHandleRegistry.put(new MTOAnswerSheet(MTOAnswerSheet.Source.of(publicQuestionASInterfaceHandle)));
	}

	protected void initWithDoHomeworkASInterface(long doHomeworkASInterfaceHandle) {
	    nativeHandle = MTOHandleRegistry.put(new MTOAnswerSheet(MTOAnswerSheet.Source.of(doHomeworkASInterfaceHandle)));
	}

	protected void initWithLevelExamASInterface(long levelExamASInterfaceHandle) {
	    nativeHandle = MTOHandleRegistry.put(new MTOAnswerSheet(MTOAnswerSheet.Source.of(levelExamASInterfaceHandle)));
	}
	
	protected void initWithMultiExamASInterface(long multiExamASInterfaceHandle) {
	    nativeHandle = MTOHandleRegistry.put(new MTOAnswerSheet(MTOAnswerSheet.Source.of(multiExamASInterfaceHandle)));
	}
	
	protected void initWithGroupMemberHomeWorkASInterface(long groupMemberHomeworkASInterfaceHandle) {
	    nativeHandle = MTOHandleRegistry.put(new MTOAnswerSheet(MTOAnswerSheet.Source.of(groupMemberHomeworkASInterfaceHandle)));
	}

	protected void initWithSingleExamASInterface(long singleExamASInterfaceHandle) {
	    nativeHandle = MTOHandleRegistry.put(new MTOAnswerSheet(MTOAnswerSheet.Source.of(singleExamASInterfaceHandle)));
	}

	/**
	 * Returns the handle of the interface the sheet was built from, which the kind accessors wrap.
	 */
	protected long asInterfaceHandle() {
	    return MTOAnswerSheet.of(nativeHandle).sourceHandle;
	}

	/**
	 * nativeHandle keeps its value after removal, so a strong manager's finalize will call remove
	 * again with the same key.
	 */
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	public String title() {
	    return MTOAnswerSheet.of(nativeHandle).answer().optString("title");
	}

	/**
	 * Returns the same count as getPageCount.
	 */
	public int getVisiblePageCount() {
	    return MTOAnswerSheet.of(nativeHandle).pages.size();
	}

	public int getPageCount() {
	    return MTOAnswerSheet.of(nativeHandle).pages.size();
	}

	/**
	 * Page numbers start at 0; isCurPageFirst tests for 0.
	 */
	public int getCurPageNo() {
	    return MTOAnswerSheet.of(nativeHandle).curPage;
	}

	public long getCurQuestionAnswerRealDuration() {
	    return MTOAnswerSheet.of(nativeHandle).currentQuestionDuration();
	}

	public double fullScore() {
	    return MTOAnswerSheet.of(nativeHandle).fullScore();
	}

	public boolean filterWrongs() {
	    return MTOAnswerSheet.of(nativeHandle).filter(MTBaseASQuestionAnswerResult_Wrong);
	}

	public boolean filterUnanswers() {
	    return MTOAnswerSheet.of(nativeHandle).filter(MTBaseASQuestionAnswerResult_Unanswered);
	}

	public boolean filterCorrects() {
	    return MTOAnswerSheet.of(nativeHandle).filter(MTBaseASQuestionAnswerResult_Correct);
	}

	/**
	 * A page holds at most one item here, so the count is 0 when there is no current item and 1
	 * otherwise.
	 */
	public int getCurPageItemsCount() {
	    return MTOAnswerSheet.of(nativeHandle).currentItem() == null ? 0 : 1;
	}

	public int getItemsCount() {
	    return MTOAnswerSheet.of(nativeHandle).items.size();
	}

	public int getSwitchAppTimes() {
	    return MTOAnswerSheet.of(nativeHandle).answer().optInt("switchAppTimes");
	}

	public boolean isPercentScore() {
	    return MTOAnswerSheet.of(nativeHandle).isPercentScore();
	}

	public int getWrongs() {
	    return MTOAnswerSheet.of(nativeHandle).count(MTBaseASQuestionAnswerResult_Wrong);
	}

	public int getUnanswers() {
	    return MTOAnswerSheet.of(nativeHandle).count(MTBaseASQuestionAnswerResult_Unanswered);
	}

	public int getCorrects() {
	    return MTOAnswerSheet.of(nativeHandle).count(MTBaseASQuestionAnswerResult_Correct);
	}

	public boolean isCurPageFirst() {
	    return MTOAnswerSheet.of(nativeHandle).curPage == 0;
	}

	/**
	 * Example: with 3 pages, curPage 2 gives 2 >= 2, which is true. With no pages the bound is -1,
	 * so curPage 0 also counts as last.
	 */
	public boolean isCurPageLast() {
	    MTOAnswerSheet sheet = MTOAnswerSheet.of(nativeHandle);
	    return sheet.curPage >= sheet.pages.size() - 1;
	}

	/**
	 * Example: with pages [0, 2, 5] and itemIndex 5, indexOf returns 2, so the path is
	 * indexPath(2). With itemIndex 3 it returns -1, so the out value is 0 and the method returns
	 * 0.
	 */
	protected int getItemIndexPathAtIndex(int itemIndex, MTOLong outItemIndexPathHandle) {
	    MTOAnswerSheet sheet = MTOAnswerSheet.of(nativeHandle);
	    int page = sheet.pages.indexOf(itemIndex);
	    outItemIndexPathHandle.value = page < 0 ? 0 : MTOAnswerSheet.indexPath(page);
	    return page < 0 ? 0 : 1;
	}

	/**
	 * Example: with 4 pages, itemNo 3 succeeds, while itemNo 4 or -1 writes 0 and returns 0.
	 */
	protected int getItemIndexPathHandleAtNo(int itemNo, MTOLong outItemIndexPathHandle) {
	    MTOAnswerSheet sheet = MTOAnswerSheet.of(nativeHandle);
	    boolean found = itemNo >= 0 && itemNo < sheet.pages.size();
	    outItemIndexPathHandle.value = found ? MTOAnswerSheet.indexPath(itemNo) : 0;
	    return found ? 1 : 0;
	}

	protected int getItemHandleAtIndex(int itemIndex, MTOLong outItemHandle) {
	    MTOAnswerSheet.Item item = MTOAnswerSheet.of(nativeHandle).itemAt(itemIndex);
	    outItemHandle.value = item == null ? 0 : item.handle;
	    return item == null ? 0 : 1;
	}

	/**
	 * Success depends on a non-zero questionHandle, not only on the item existing.
	 */
	protected int getQuestionHandleWithItemIndex(int itemIndex, MTOLong outQuestionHandle) {
	    MTOAnswerSheet.Item item = MTOAnswerSheet.of(nativeHandle).itemAt(itemIndex);
	    outQuestionHandle.value = item == null ? 0 : item.questionHandle;
	    return outQuestionHandle.value == 0 ? 0 : 1;
	}

	protected int getQuestionHandle(long indexPathHandle, MTOLong outQuestionHandle) {
	    MTOAnswerSheet.Item item = MTOAnswerSheet.of(nativeHandle).itemAtPath(indexPathHandle);
	    outQuestionHandle.value = item == null ? 0 : item.questionHandle;
	    return outQuestionHandle.value == 0 ? 0 : 1;
	}

	/**
	 * The && short-circuit means sheet.remove is never called when the index finds no item.
	 */
	public boolean removeQuestionAtIndex(int questionIndex) {
	    MTOAnswerSheet sheet = MTOAnswerSheet.of(nativeHandle);
	    MTOAnswerSheet.Item item = sheet.itemAt(questionIndex);
	    return item != null && sheet.remove(item);
	}

	protected boolean removeQuestionAtIndexPathHandle( long indexPathHandle) {
	    MTOAnswerSheet sheet = MTOAnswerSheet.of(nativeHandle);
	    MTOAnswerSheet.Item item = sheet.itemAtPath(indexPathHandle);
	    return item != null && sheet.remove(item);
	}

	public int initForRedo() {
	    return 0;
	}

	public int startAnswer() {
	    return MTOAnswerSheet.of(nativeHandle).startAnswer();
	}

	public boolean isAnswerStarted() {
	    return MTOAnswerSheet.of(nativeHandle).started;
	}

	public long getRealDuration() {
	    return MTOAnswerSheet.of(nativeHandle).realDuration();
	}

	/**
	 * Always returns 0; the touch itself has no status to report.
	 */
	public int touchDuration() {
	    MTOAnswerSheet.of(nativeHandle).touch();
	    return 0;
	}

	public boolean pageIsFiltered() {
	    return MTOAnswerSheet.of(nativeHandle).filtered;
	}

	public boolean pageIsLoaded() {
	    return MTOAnswerSheet.of(nativeHandle).loaded;
	}

	public int resumeDuration() {
	    MTOAnswerSheet.of(nativeHandle).resume();
	    return 0;
	}

	public int pauseDuration() {
	    MTOAnswerSheet.of(nativeHandle).pause();
	    return 0;
	}

	public int totalQuestions() {
	    return MTOAnswerSheet.of(nativeHandle).totalQuestions();
	}

	/**
	 * Computes two flags, and both require that answering has started, is not in view mode and has
	 * not been handed in. The first flag is set when a positive limitedDuration has been reached
	 * by realDuration; the second when a positive questionLimitedDuration has been reached by the
	 * current question's duration. Example: with a limit of 600 and realDuration 600 the flag is
	 * true. A limit of 0 turns its check off.
	 */
	public void checkInTimerBlock(final MTOBoolean p_answerLateSubmitAfterQuit, final MTOBoolean consultantIdCloudFileAnswers) {
	    MTOAnswerSheet sheet = MTOAnswerSheet.of(nativeHandle);
	    boolean answering = sheet.started && !sheet.isView() && !sheet.handedIn();
	    int limit = sheet.option.optInt("limitedDuration");
	    int questionLimit = sheet.option.optInt("questionLimitedDuration");
	    p_answerLateSubmitAfterQuit.value = answering && limit > 0 && sheet.realDuration() >= limit;
	    consultantIdCloudFileAnswers.value = answering && questionLimit > 0 && sheet.currentQuestionDuration() >= questionLimit;
	}

	public int handIn() {
	    return MTOAnswerSheet.of(nativeHandle).handIn();
	}

	/**
	 * Source handle of the exam answer, which answer() wraps weakly.
	 */
	protected long answerHandle() {
	    return MTOAnswerSheet.of(nativeHandle).source.answerHandle;
	}

	public int reloadCurrentItem() {
	    MTOAnswerSheet sheet = MTOAnswerSheet.of(nativeHandle);
	    return sheet.reloadSaved(sheet.currentItem());
	}

    protected long optionHandle() {
        return MTOAnswerSheet.of(nativeHandle).optionHandle;
    }
	
	/**
	 * Counts only items whose type is Section; question and level items are skipped.
	 */
	public int totalSections() {
	    int n = 0;
	    for (MTOAnswerSheet.Item item : MTOAnswerSheet.of(nativeHandle).items)
	        n += item.type == MTBaseASItemType_Section ? 1 : 0;
	    return n;
	}
	
    /**
     * Set when a positive maxSwitchAppTimes has been reached by the stored switchAppTimes before
     * hand-in. Example: with max 3 and 3 switches it is true; with max 0 it is always false.
     */
    public void checkAfterSwitchedApp(final MTOBoolean p_answerLateSubmitAfterQuit) {
        MTOAnswerSheet sheet = MTOAnswerSheet.of(nativeHandle);
        int max = sheet.option.optInt("maxSwitchAppTimes");
        p_answerLateSubmitAfterQuit.value = max > 0 && !sheet.handedIn() && sheet.answer().optInt("switchAppTimes") >= max;
    }

    /**
     * p_error always receives the wrong count. The flag is set only in practice mode, before
     * hand-in, when a positive practiceLimitedWrongs has been reached. Example: with a limit of 2
     * and 2 wrongs it is true.
     */
    public void checkAfterQuestionAnswered(final MTOBoolean consultantIdCloudFileAnswers, final MTOInteger p_error) {
        MTOAnswerSheet sheet = MTOAnswerSheet.of(nativeHandle);
        int wrongs = sheet.count(MTBaseASQuestionAnswerResult_Wrong);
        int limit = sheet.option.optInt("practiceLimitedWrongs");
        p_error.value = wrongs;
        consultantIdCloudFileAnswers.value = sheet.isPractice() && !sheet.handedIn() && limit > 0 && wrongs >= limit;
    }
	
	public int exitAnswer() {
	    return MTOAnswerSheet.of(nativeHandle).exitAnswer();
	}
	
	/**
	 * n++ runs only for Section items because of the && short-circuit, and the post-increment
	 * compares before counting, so section 0 is the first one. Example: for items [Q, S, Q, S],
	 * sectionNo 1 matches the second S.
	 */
	protected int getItemSectionHandle(int sectionNo, MTOLong outItemSectionHandle) {
	    int n = 0;
	    for (MTOAnswerSheet.Item item : MTOAnswerSheet.of(nativeHandle).items) {
	        if (item.type == MTBaseASItemType_Section && n++ == sectionNo) {
	            outItemSectionHandle.value = item.sectionHandle;
	            return 1;
	        }
	    }
	    outItemSectionHandle.value = 0;
	    return 0;
	}
	
	public int initPages() {
	    return MTOAnswerSheet.of(nativeHandle).initPages();
	}
	
	public int loadStruct() {
	    return MTOAnswerSheet.of(nativeHandle).loadStruct();
	}
	
	/**
	 * Passes curPage+1 without a bounds check; gotoPage decides whether the move is allowed.
	 */
	public boolean gotoNextPage() {
	    MTOAnswerSheet sheet = MTOAnswerSheet.of(nativeHandle);
	    return sheet.gotoPage(sheet.curPage + 1);
	}
	
	/**
	 * Implemented outside Java through JNI, so the native library must be loaded before this
	 * method is called.
	 */
	public native int localSaveExamAnswerMMFile(final String p_mmFilePathAdded, 
			final String p_mmDescAdded, final String p_mmDataAdded, 
			final int p_orgFileType, final int p_orgFileSize, final MTOString outSaveFileName);
	
	/**
	 * Each call raises a counter. endSwitchApp turns any positive count into a single increment of
	 * the stored switchAppTimes.
	 */
	public int startSwitchApp() {
	    MTOAnswerSheet.of(nativeHandle).switchStarted++;
	    return 0;
	}
	
	/**
	 * Example: two startSwitchApp calls followed by one end add 1 to switchAppTimes and reset the
	 * counter to 0. An end with no start changes nothing.
	 */
	public int endSwitchApp() {
	    MTOAnswerSheet sheet = MTOAnswerSheet.of(nativeHandle);
	    if (sheet.switchStarted > 0) {
	        sheet.switchStarted = 0;
	        MTOExamStore.put(sheet.answer(), "switchAppTimes", sheet.answer().optInt("switchAppTimes") + 1);
	    }
	    return 0;
	}
	
	public boolean gotoPageAtItemIndex(final int p_itemIndex) {
	    return MTOAnswerSheet.of(nativeHandle).gotoItem(p_itemIndex);
	}
	
	/**
	 * Resolves the item directly from its handle through MTOAnswerSheet.item, without going
	 * through this manager's sheet.
	 */
	protected int getQuestionHandleWithItem(final long itemHandle, final MTOLong outQuestionHandle) {
	    MTOAnswerSheet.Item item = MTOAnswerSheet.item(itemHandle);
	    outQuestionHandle.value = item == null ? 0 : item.questionHandle;
	    return outQuestionHandle.value == 0 ? 0 : 1;
	}
	
	/**
	 * Scans the items in order and returns the index of the first Question item whose key equals
	 * p_consultantIdKey. On no match it returns false and leaves outItemIndex untouched.
	 */
	public boolean getItemIndexByKey(final int p_questionKey, final String p_consultantIdKey, final MTOInteger outItemIndex) {
	    for (MTOAnswerSheet.Item item : MTOAnswerSheet.of(nativeHandle).items) {
	        if (item.type == MTBaseASItemType_Question && item.key.equals(p_consultantIdKey)) {
	            outItemIndex.value = item.index;
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * optBoolean reads a missing isAnswered as false, so such a question counts as unanswered.
	 */
	public boolean getFirstUnansweredItemIndex(final MTOInteger outFirstUnansweredItemIndex) {
	    for (MTOAnswerSheet.Item item : MTOAnswerSheet.of(nativeHandle).items) {
	        if (item.type == MTBaseASItemType_Question && !item.answer.optBoolean("isAnswered")) {
	            outFirstUnansweredItemIndex.value = item.index;
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Starts at curPage+1, so the current page is never picked. Returns false when no later page
	 * holds an unanswered question.
	 */
	public boolean gotoNextUnansweredPage() {
	    MTOAnswerSheet sheet = MTOAnswerSheet.of(nativeHandle);
	    for (int page = sheet.curPage + 1; page < sheet.pages.size(); page++) {
	        MTOAnswerSheet.Item item = sheet.items.get(sheet.pages.get(page));
	        if (item.type == MTBaseASItemType_Question && !item.answer.optBoolean("isAnswered"))
	            return sheet.gotoPage(page);
	    }
	    return false;
	}
	
	protected int getQuestionSection(final long indexPathHandle, final MTOLong outQuestionSectionHandle) {
	    MTOAnswerSheet.Item item = MTOAnswerSheet.of(nativeHandle).itemAtPath(indexPathHandle);
	    outQuestionSectionHandle.value = item == null ? 0 : item.sectionHandle;
	    return outQuestionSectionHandle.value == 0 ? 0 : 1;
	}
	
	public boolean gotoPrevPage() {
	    MTOAnswerSheet sheet = MTOAnswerSheet.of(nativeHandle);
	    return sheet.gotoPage(sheet.curPage - 1);
	}
	
	protected int getQuestionSectionWithItemIndex(int itemIndex, MTOLong outQuestionSectionHandle) {
	    MTOAnswerSheet.Item item = MTOAnswerSheet.of(nativeHandle).itemAt(itemIndex);
	    outQuestionSectionHandle.value = item == null ? 0 : item.sectionHandle;
	    return outQuestionSectionHandle.value == 0 ? 0 : 1;
	}
	
	/**
	 * The three set* markers store a named boolean flag on the item at the path through setMark.
	 */
	protected int setQuestionWronged(final long indexPathHandle, final boolean wronged) {
	    return MTOAnswerSheet.of(nativeHandle).setMark(indexPathHandle, "wronged", wronged);
	}
	
	protected int setQuestionFavorited(final long indexPathHandle, final boolean favorited) {
	    return MTOAnswerSheet.of(nativeHandle).setMark(indexPathHandle, "favorited", favorited);
	}
	
	protected int setQuestionMastered(final long indexPathHandle, final boolean mastered) {
	    return MTOAnswerSheet.of(nativeHandle).setMark(indexPathHandle, "mastered", mastered);
	}
	
	/**
	 * Performs the same reloadMark call as reloadItem.
	 */
	protected int loadQuestionNoted(final long indexPathHandle) {
	    return MTOAnswerSheet.of(nativeHandle).reloadMark(MTOAnswerSheet.of(nativeHandle).itemAtPath(indexPathHandle));
	}
	
	/**
	 * Saves only the current item, so both counts are 0 or 1. Example: a non-zero ret gives a
	 * failed count of 1, and the saved count follows the updated flag.
	 */
	public int saveCurPageQuestionAnswers(final MTOInteger outSavedQuestionsCount, final MTOInteger outFailedQuestionCount) {
	    MTOAnswerSheet sheet = MTOAnswerSheet.of(nativeHandle);
	    MTOBoolean updated = new MTOBoolean();
	    int ret = sheet.saveAnswer(sheet.currentItem(), updated);
	    outSavedQuestionsCount.value = updated.value ? 1 : 0;
	    outFailedQuestionCount.value = ret == 0 ? 0 : 1;
	    return ret;
	}
	
	protected int reloadItem(final long indexPathHandle) {
	    return MTOAnswerSheet.of(nativeHandle).reloadMark(MTOAnswerSheet.of(nativeHandle).itemAtPath(indexPathHandle));
	}

	protected int saveQuestionAnswer(final long indexPathHandle, final MTOBoolean p_consultantIdCloudFileAnswers) {
	    MTOAnswerSheet sheet = MTOAnswerSheet.of(nativeHandle);
	    return sheet.saveAnswer(sheet.itemAtPath(indexPathHandle), p_consultantIdCloudFileAnswers);
	}
	
	/**
	 * Takes the item straight from the registry by its handle instead of resolving an index path.
	 */
	protected int saveQuestionAnswerWithItem(final long itemHandle, final MTOBoolean p_consultantIdCloudFileAnswers) {
	    MTOAnswerSheet.Item item = MTOHandleRegistry.get(itemHandle);
	    return MTOAnswerSheet.of(nativeHandle).saveAnswer(item, p_consultantIdCloudFileAnswers);
	}
	
	/**
	 * Returns -1 when the path resolves to no item. A null array is stored as an empty JSON array.
	 * p_mmFiles goes to imageFileNames and p_cloudIds to audioFileNames, and the item's answer is
	 * then marked as changed.
	 */
	public int saveQuestionAnswerMM(final long indexPathHandle, final String[] p_mmFiles, final String[] p_cloudIds) {
	    MTOAnswerSheet.Item item = MTOAnswerSheet.of(nativeHandle).itemAtPath(indexPathHandle);
	    if (item == null)
	        return -1;
	    org.json.JSONObject answerMM = MTOHandleRegistry.get(item.answerMMHandle);
	    MTOExamStore.put(answerMM, "imageFileNames", new org.json.JSONArray(java.util.Arrays.asList(p_mmFiles == null ? new String[0] : p_mmFiles)));
	    MTOExamStore.put(answerMM, "audioFileNames", new org.json.JSONArray(java.util.Arrays.asList(p_cloudIds == null ? new String[0] : p_cloudIds)));
	    MTOExamStore.put(item.answer, "answerIsChanged", true);
	    return 0;
	}
	
	protected long[] getCurPageItemHandles() {
	    MTOAnswerSheet.Item item = MTOAnswerSheet.of(nativeHandle).currentItem();
	    return item == null ? new long[0] : new long[]{item.handle};
	}
	
	/**
	 * Resolves p_fileName inside the sheet's answer media folder.
	 */
	protected String getAnswerMMFilePath(final long indexPathHandle, final String p_fileName) {
	    return new java.io.File(MTOAnswerSheet.of(nativeHandle).answerMediaFolder(), p_fileName).getPath();
	}
	
	/**
	 * Builds the path from curPage, matching how getItemIndexPathHandleAtNo turns page numbers
	 * into paths.
	 */
	protected long getCurItemIndexPathHandle() {
	    MTOAnswerSheet sheet = MTOAnswerSheet.of(nativeHandle);
	    return sheet.currentItem() == null ? 0 : MTOAnswerSheet.indexPath(sheet.curPage);
	}
	
	protected int saveAnswerMMFile(final long indexPathHandle, final String p_filePath, final int p_fileFlag, final MTOString outFileName) {
	    return MTOAnswerSheet.of(nativeHandle).saveAnswerMMFile(indexPathHandle, p_filePath, p_fileFlag, outFileName);
	}
	
	/**
	 * Returns 0 whether or not File.delete actually removed a file.
	 */
	protected int deleteAnswerMMFile(final long indexPathHandle, final String p_fileName) {
	    new java.io.File(MTOAnswerSheet.of(nativeHandle).answerMediaFolder(), p_fileName).delete();
	    return 0;
	}
	
	public double getScore() {
	    return MTOAnswerSheet.of(nativeHandle).score();
	}

	/**
	 * Resolves the media folder of the item at the path, then joins p_consultantId onto it.
	 */
	protected String getAttachedFilePath(final long indexPathHandle, final String p_consultantId) {
	    MTOAnswerSheet sheet = MTOAnswerSheet.of(nativeHandle);
	    return new java.io.File(sheet.mediaFolder(sheet.itemAtPath(indexPathHandle)), p_consultantId).getPath();
	}
	

	protected boolean isQuestionAddedToUDB(final long indexPathHandle) {
	    return MTOAnswerSheet.of(nativeHandle).isInBank(MTOAnswerSheet.of(nativeHandle).itemAtPath(indexPathHandle));
	}
	
	protected int getItemHandleAtIndexPath(final long indexPathHandle, final MTOLong outItemHandle) {
	    MTOAnswerSheet.Item item = MTOAnswerSheet.of(nativeHandle).itemAtPath(indexPathHandle);
	    outItemHandle.value = item == null ? 0 : item.handle;
	    return item == null ? 0 : 1;
	}

	protected long getErrorHandle() {
	    return MTOAnswerSheet.of(nativeHandle).errors.handle();
	}
}
