package com.quasavo.mtestm.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java wrapper around a native answer sheet held in nativeHandle. Each constructor binds it to one
 * kind of answer sheet interface. Afterwards exactly one is* flag is true, and only the matching
 * typed accessor can return non-null.
 */
public class MTOAnswerSheetManager implements Serializable
{
	/**
	 * Item kind codes, kept as plain ints.
	 */
	public static final int MTBaseASItemType_Question = 0;
	public static final int MTBaseASItemType_Section = 1;
	public static final int MTBaseASItemType_Level = 2;
	
	/**
	 * Practice mode codes; setPracticeMode and practiceMode on MTOBaseASAnswerOption take and
	 * return a plain int.
	 */
	public static final int MTBaseASPracticeMode_Default = 0;
	public static final int MTBaseASPracticeMode_Strict = 1;
	
	/**
	 * Duration timer mode codes; MTOBaseASAnswerOption.durationTimerMode works with a plain int.
	 */
	public static final int MTBaseASDurationTimerMode_Default = 0;
	public static final int MTBaseASDurationTimerMode_Continue = 1;
	
	public static final int MTBaseASQuestionAnswerResult_Unanswered = 0;
	public static final int MTBaseASQuestionAnswerResult_Correct = 1;
	public static final int MTBaseASQuestionAnswerResult_Wrong = 2;
		
	private long nativeHandle = 0;
	private boolean weakReference = false;
	private boolean isSingleExamASInterface;
	private boolean isMultiExamASInterface;
	private boolean isDoHomeworkASInterface;
	private boolean isGroupMemberHomeworkASInterface;
	private boolean isLevelExamASInterface;
	private boolean isPublicQuestionASInterface;
	private boolean isUDBASInterfaceHandle;

	/**
	 * initHandles clears every kind flag before the one for this kind is set. The native init then
	 * binds to the interface's handle, so asInterface must be non-null.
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

	/**
	 * Pass true when something else disposes the native sheet, so that finalize leaves it alone.
	 */
	public void setWeakReference(boolean weak) {
		weakReference = weak;
	}

	/**
	 * Only an owning wrapper with a nonzero handle releases the native sheet. Weak wrappers skip
	 * dispose and leave the native object to its owner. A handle still at 0 skips it too.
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
	 * Writes the raw native handle and the kind flags after the default fields. readObject depends
	 * on this exact order, so any new value must be added at the end of both methods together.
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
	}

	/**
	 * Deserialized copies are always weak, so they never dispose the native sheet and ownership
	 * stays with the instance that created the handle. Fields must be read in exactly the order
	 * writeObject writes them.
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
		weakReference = true;
	}
	
	/**
	 * Sets every kind flag to false. Constructors call it first so that exactly one flag ends up
	 * true.
	 */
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
	 * Returns null if the sheet was not built from a single-exam interface, or if the native
	 * handle is 0. The result is weak, so dropping it never disposes the interface this sheet
	 * uses.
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
	 * Same rule as singleExamASInterface: null for any other kind or for handle 0, and a weak
	 * wrapper otherwise.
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
	 * Weak view of this sheet's answer option, or null when the native handle is 0.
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
	 * This wrapper is not marked weak, unlike the other getters here. Returns null when the native
	 * handle is 0.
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
	 * Getters that fill an MTOLong treat only a return of 1 as success. Any other code yields
	 * null, and outHandle.value is not read.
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
	
	/**
	 * p_indexPath must be non-null, because only its native handle is passed on.
	 */
	public boolean removeQuestionAtIndexPath(final MTOBaseASItemIndexPath p_indexPath) {
		MTOBaseASItemIndexPath indexPath = p_indexPath;
		return removeQuestionAtIndexPathHandle(indexPath.getInstanceHandle());
	}
	
	/**
	 * This index path wrapper is not marked weak, unlike the item and question wrappers returned
	 * elsewhere in this class.
	 */
	public MTOBaseASItemIndexPath getCurItemIndexPath() {
		final long handle = getCurItemIndexPathHandle();
		if (handle == 0)
			return null;
		return new MTOBaseASItemIndexPath(handle);
	}
	
	/**
	 * Builds one weak MTOBaseASItem per handle, keeping the native order. An empty page gives an
	 * empty array. The native call must not return null, since its length is read directly.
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
		MTOBaseASItemIndexPath indexPath = p_indexPath;
		MTOLong outHandle = new MTOLong();
		if (getItemHandleAtIndexPath(indexPath.getInstanceHandle(), outHandle) != 1)
			return null;

		MTOBaseASItem oItem = new MTOBaseASItem(
				outHandle.value);
		oItem.setWeakReference(true);
		return oItem;
	}
	
	/**
	 * The returned index path is not marked weak. Any native result other than 1 gives null.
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
	 * Like getItemIndexPathAtIndex, but resolved by itemNo through a separate native lookup. The
	 * result is not marked weak.
	 */
	public MTOBaseASItemIndexPath getItemIndexPathAtNo(int itemNo) {
		MTOLong outHandle = new MTOLong();
		if (!(getItemIndexPathHandleAtNo(itemNo, outHandle) == 1))
			return null;

		MTOBaseASItemIndexPath oItemIndexPath = new MTOBaseASItemIndexPath(
				outHandle.value);
		return oItemIndexPath;
	}
	
	/**
	 * Handling of an out-of-range itemIndex is left to the native call. Any result other than 1
	 * gives null.
	 */
	public MTOBaseASItem getItemAtIndex(int itemIndex) {
		MTOLong outHandle = new MTOLong();
		if (getItemHandleAtIndex(itemIndex, outHandle) != 1)
			return null;

		MTOBaseASItem oItem = new MTOBaseASItem(
				outHandle.value);
		oItem.setWeakReference(true);
		return oItem;
	}
	
	/**
	 * p_indexPath must be non-null. The question comes back weak, so dropping it never disposes
	 * the native question.
	 */
	public MTOQuestion getQuestion(final MTOBaseASItemIndexPath p_indexPath) {
		MTOBaseASItemIndexPath indexPath = p_indexPath;
		MTOLong outHandle = new MTOLong();

		if (getQuestionHandle(indexPath.getInstanceHandle(), outHandle) != 1)
			return null;

		MTOQuestion oQuestion = new MTOQuestion(
				outHandle.value);
		oQuestion.setWeakReference(true);
		return oQuestion;
	}
	
	/**
	 * p_item must be non-null. The lookup goes through the item's native handle rather than an
	 * index path.
	 */
	public MTOQuestion getQuestionWithItem(final MTOBaseASItem p_item) {
		MTOBaseASItem item = p_item;
		MTOLong outHandle = new MTOLong();

		if (getQuestionHandleWithItem(item.getInstanceHandle(),
				outHandle) != 1)
			return null;

		MTOQuestion oQuestion = new MTOQuestion(
				outHandle.value);
		oQuestion.setWeakReference(true);
		return oQuestion;
	}
	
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
		MTOBaseASItemIndexPath indexPath = p_indexPath;

		return isQuestionAddedToUDB(indexPath.getInstanceHandle());
	}
	
	public String getAttachedFilePath(final MTOBaseASItemIndexPath p_indexPath, final String p_consultantId) {
		MTOBaseASItemIndexPath indexPath = p_indexPath;
		
		return getAttachedFilePath(indexPath.getInstanceHandle(), p_consultantId);
	}
	
	public String getAnswerMMFilePath(final MTOBaseASItemIndexPath p_indexPath, final String p_fileName) {

		MTOBaseASItemIndexPath indexPath = p_indexPath;

		return getAnswerMMFilePath(indexPath.getInstanceHandle(), p_fileName);
	}
	
	/**
	 * Returns the native status code unchanged. outFileName is passed straight to the native call.
	 */
	public int saveAnswerMMFile(final MTOBaseASItemIndexPath p_indexPath, final String p_filePath, final int p_fileFlag, final MTOString outFileName) {
		MTOBaseASItemIndexPath indexPath = p_indexPath;
		
		return saveAnswerMMFile(indexPath.getInstanceHandle(), p_filePath, p_fileFlag, outFileName);
	}

	public int deleteAnswerMMFile(final MTOBaseASItemIndexPath p_indexPath, final String p_fileName) {
		MTOBaseASItemIndexPath indexPath = p_indexPath;
		
		return deleteAnswerMMFile(indexPath.getInstanceHandle(), p_fileName);
	}
	
	public MTOQuestionSection getQuestionSection(final MTOBaseASItemIndexPath p_indexPath) {
		MTOBaseASItemIndexPath indexPath = p_indexPath;

		MTOLong outHandle = new MTOLong();
		if (getQuestionSection(indexPath.getInstanceHandle(), outHandle) != 1)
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
	
	/**
	 * The favorite and mastered setters follow this same pattern. Each passes the native int
	 * status back without checking it, so callers must interpret it.
	 */
	public int setQuestionWronged(final MTOBaseASItemIndexPath p_indexPath, final boolean wronged) {
		MTOBaseASItemIndexPath indexPath = p_indexPath;
		return setQuestionWronged(indexPath.getInstanceHandle(), wronged);
	}
	
	public int setQuestionFavorited(final MTOBaseASItemIndexPath p_indexPath, final boolean favorited) {
		MTOBaseASItemIndexPath indexPath = p_indexPath;
		return setQuestionFavorited(indexPath.getInstanceHandle(), favorited);
	}
	
	public int setQuestionMastered(final MTOBaseASItemIndexPath p_indexPath, final boolean mastered) {
		MTOBaseASItemIndexPath indexPath = p_indexPath;
		return setQuestionMastered(indexPath.getInstanceHandle(), mastered);
	}
	
	public int loadQuestionNoted(final MTOBaseASItemIndexPath p_indexPath) {
		MTOBaseASItemIndexPath indexPath = p_indexPath;
		return loadQuestionNoted(indexPath.getInstanceHandle());
	}
	
	public int reloadItem(final MTOBaseASItemIndexPath p_indexPath) {
		MTOBaseASItemIndexPath indexPath = p_indexPath;
		
		return reloadItem(indexPath.getInstanceHandle());
	}
	
	/**
	 * The MTOBoolean goes straight to the native call, and the native status code is returned as
	 * is.
	 */
	public int saveQuestionAnswer(final MTOBaseASItemIndexPath p_indexPath, final MTOBoolean answered) {
		MTOBaseASItemIndexPath indexPath = p_indexPath;
		
		return saveQuestionAnswer(indexPath.getInstanceHandle(), answered);
	}
	
	public int saveQuestionAnswerWithItem(final MTOBaseASItem p_item, final MTOBoolean answered) {
		MTOBaseASItem item = p_item;
		
		return saveQuestionAnswerWithItem(item.getInstanceHandle(), answered);
	}
	
	public int saveQuestionAnswerMM(final MTOBaseASItemIndexPath p_indexPath, final String[] p_mmFiles, final String[] p_cloudIds) {
		MTOBaseASItemIndexPath indexPath = p_indexPath;
		
		return saveQuestionAnswerMM(indexPath.getInstanceHandle(), p_mmFiles, p_cloudIds);
	}

	/**
	 * One native initializer per source kind. Each receives the source interface's handle, and a
	 * constructor calls exactly one of them.
	 */
	protected native void initWithUDBASInterface(long udbASInterfaceHandle);
	
	protected native void initWithPublicQuestionASInterface(long publicQuestionASInterfaceHandle);

	protected native void initWithDoHomeworkASInterface(long doHomeworkASInterfaceHandle);

	protected native void initWithLevelExamASInterface(long levelExamASInterfaceHandle);
	
	protected native void initWithMultiExamASInterface(long multiExamASInterfaceHandle);
	
	protected native void initWithGroupMemberHomeWorkASInterface(long groupMemberHomeworkASInterfaceHandle);

	protected native void initWithSingleExamASInterface(long singleExamASInterfaceHandle);

	/**
	 * Handle of the interface this sheet was built from. When it is 0, every typed accessor
	 * returns null.
	 */
	protected native long asInterfaceHandle();

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	public native String title();

	public native int getVisiblePageCount();

	public native int getPageCount();

	public native int getCurPageNo();

	public native long getCurQuestionAnswerRealDuration();

	public native double fullScore();

	public native boolean filterWrongs();

	public native boolean filterUnanswers();

	public native boolean filterCorrects();

	public native int getCurPageItemsCount();

	public native int getItemsCount();

	public native int getSwitchAppTimes();

	public native boolean isPercentScore();

	public native int getWrongs();

	public native int getUnanswers();

	public native int getCorrects();

	public native boolean isCurPageFirst();

	public native boolean isCurPageLast();

	protected native int getItemIndexPathAtIndex(int itemIndex,
			MTOLong outItemIndexPathHandle);

	protected native int getItemIndexPathHandleAtNo(int itemNo,
			MTOLong outItemIndexPathHandle);

	protected native int getItemHandleAtIndex(int itemIndex,
			MTOLong outItemHandle);

	protected native int getQuestionHandleWithItemIndex(int itemIndex,
			MTOLong outQuestionHandle);

	protected native int getQuestionHandle(long indexPathHandle,
			MTOLong outQuestionHandle);

	/**
	 * Takes a flat index directly, whereas removeQuestionAtIndexPath takes an index path wrapper.
	 */
	public native boolean removeQuestionAtIndex(int questionIndex);

	protected native boolean removeQuestionAtIndexPathHandle(
			long indexPathHandle);

	public native int initForRedo();

	public native int startAnswer();

	public native boolean isAnswerStarted();

	public native long getRealDuration();

	public native int touchDuration();

	public native boolean pageIsFiltered();

	public native boolean pageIsLoaded();

	public native int resumeDuration();

	public native int pauseDuration();

	public native int totalQuestions();

	public native void checkInTimerBlock(final MTOBoolean p_answerLateSubmitAfterQuit, 
			final MTOBoolean consultantIdCloudFileAnswers);

	public native int handIn();

	protected native long answerHandle();

	public native int reloadCurrentItem();

    protected native long optionHandle();
	
	public native int totalSections();
	
    public native void checkAfterSwitchedApp(final MTOBoolean p_answerLateSubmitAfterQuit);

    public native void checkAfterQuestionAnswered(final MTOBoolean consultantIdCloudFileAnswers, 
    		final MTOInteger p_error);
	
	public native int exitAnswer();
	
	protected native int getItemSectionHandle(int sectionNo, MTOLong outItemSectionHandle);
	
	public native int initPages();
	
	public native int loadStruct();
	
	public native boolean gotoNextPage();
	
	public native int localSaveExamAnswerMMFile(final String p_mmFilePathAdded, 
			final String p_mmDescAdded, final String p_mmDataAdded, 
			final int p_orgFileType, final int p_orgFileSize, final MTOString outSaveFileName);
	
	public native int startSwitchApp();
	
	public native int endSwitchApp();
	
	public native boolean gotoPageAtItemIndex(final int p_itemIndex);
	
	protected native int getQuestionHandleWithItem(final long itemHandle, 
			final MTOLong outQuestionHandle);
	
	public native boolean getItemIndexByKey(final int p_questionKey, 
			final String p_consultantIdKey, final MTOInteger outItemIndex);
	
	public native boolean getFirstUnansweredItemIndex(final MTOInteger outFirstUnansweredItemIndex);
	
	public native boolean gotoNextUnansweredPage();
	
	protected native int getQuestionSection(final long indexPathHandle, final MTOLong outQuestionSectionHandle);
	
	public native boolean gotoPrevPage();
	
	protected native int getQuestionSectionWithItemIndex(int itemIndex,
			MTOLong outQuestionSectionHandle);
	
	protected native int setQuestionWronged(final long indexPathHandle, final boolean wronged);
	
	protected native int setQuestionFavorited(final long indexPathHandle, final boolean favorited);
	
	protected native int setQuestionMastered(final long indexPathHandle, final boolean mastered);
	
	protected native int loadQuestionNoted(final long indexPathHandle);
	
	public native int saveCurPageQuestionAnswers(final MTOInteger outSavedQuestionsCount, 
			final MTOInteger outFailedQuestionCount);
	
	protected native int reloadItem(final long indexPathHandle);

	protected native int saveQuestionAnswer(final long indexPathHandle, 
			final MTOBoolean p_consultantIdCloudFileAnswers);
	
	protected native int saveQuestionAnswerWithItem(final long itemHandle, 
			final MTOBoolean p_consultantIdCloudFileAnswers);
	
	/**
	 * Public raw-handle form. The overload that takes an index path wrapper delegates to it.
	 */
	public native int saveQuestionAnswerMM(final long indexPathHandle, final String[] p_mmFiles, 
			final String[] p_cloudIds);
	
	protected native long[] getCurPageItemHandles();
	
	protected native String getAnswerMMFilePath(final long indexPathHandle, 
			final String p_fileName);
	
	protected native long getCurItemIndexPathHandle();
	
	protected native int saveAnswerMMFile(final long indexPathHandle, final String p_filePath, 
			final int p_fileFlag, final MTOString outFileName);
	
	protected native int deleteAnswerMMFile(final long indexPathHandle, final String p_fileName);
	
	public native double getScore();

	protected native String getAttachedFilePath(final long indexPathHandle, 
			final String p_consultantId);
	

	protected native boolean isQuestionAddedToUDB(final long indexPathHandle);
	
	protected native int getItemHandleAtIndexPath(final long indexPathHandle, 
			final MTOLong outItemHandle);

	protected native long getErrorHandle();
}
