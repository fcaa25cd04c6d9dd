package com.quasavo.mtestm.common;

import com.quasavo.mtestm.Globals;

/**
 * Process-wide instance. Both static accessors guard it with the class lock.
 */
public class MTOContactManager {
	private static MTOContactManager inst;
	
	// constructor
	public MTOContactManager(long hDbUserMgr, long hTaskDB) {
		initialise(hDbUserMgr, hTaskDB);
	}
	
	/**
	 * Always replaces the shared instance, even if one exists. The previous one is dropped and
	 * later finalized.
	 */
	synchronized public static MTOContactManager createInstance(long hDbUserMgr, long hTaskDB) {
		inst = new MTOContactManager(hDbUserMgr, hTaskDB);
		return inst;
	}
	
	/**
	 * The arguments matter only on first creation. Later calls return the existing instance and
	 * ignore them.
	 */
	synchronized public static MTOContactManager getInstance(long hDbUserMgr, long hTaskDB) {
		if (inst == null) {
			inst = new MTOContactManager(hDbUserMgr, hTaskDB);
		}
		return inst;
	}
	
	protected void finalize() {
		this.dispose();
	}
	
	private long nativeHandle;
	
	public void initialise(long hDbUserMgr, long hTaskDB) {
		nativeHandle = MTOHandleRegistry.put(new MTOManagerState(hDbUserMgr, hTaskDB));
	}
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	protected native long[] queryContactHandles(String query, int start, int count);
	/**
	 * Makes one MTOUser per returned handle. An empty handle array gives an empty result.
	 */
	public MTOUser[] queryContacts(String query, int start, int count) {
		long[] handles = queryContactHandles(query, start, count);
		MTOUser[] ret = new MTOUser[handles.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new MTOUser(handles[i]);
		}
		return ret;
	}
	
	protected native long[] localQueryContactHandles(String query, int start, int count);
	public MTOUser[] localQueryContacts(String query, int start, int count) {
		long[] handles = localQueryContactHandles(query, start, count);
		MTOUser[] ret = new MTOUser[handles.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new MTOUser(handles[i]);
		}
		return ret;
	}
	
	protected native int getContactHandleByEmailAddress(String emailAddress, MTOLong hUser);
	/**
	 * Native result 1 means found, with the handle left in hUser.value. Any other result gives
	 * null.
	 */
	public MTOUser getContactByEmailAddress(String emailAddress) {
		MTOLong hUser = new MTOLong();
		int res = getContactHandleByEmailAddress(emailAddress, hUser);
		if (res == 1) {
			return new MTOUser(hUser.value);
		}
		else {
			return null;
		}
	}
	
	protected int localGetContactHandle(String userId, MTOLong hUser) {
		org.json.JSONObject contact = MTOManagerState.of(nativeHandle).store.getRecord("contact", userId);
		if (contact == null)
			return 0;
		hUser.value = MTOHandleRegistry.put(contact);
		return 1;
	}
	/**
	 * Same 1-means-found rule, answered from local data.
	 */
	public MTOUser localGetContact(String userId) {
		MTOLong hUser = new MTOLong();
		int res = localGetContactHandle(userId, hUser);
		if (res == 1) {
			return new MTOUser(hUser.value);
		}
		else {
			return null;
		}
	}
	
	protected native int getContactHandle(String userId, MTOLong hUser);
	public MTOUser getContact(String userId) {
		MTOLong hUser = new MTOLong();
		int res = getContactHandle(userId, hUser);
		if (res == 1) {
			return new MTOUser(hUser.value);
		}
		else {
			return null;
		}
	}

	protected native int addContactHandle(long hUser);
	public int addContact(MTOUser user) {
		return addContactHandle(user.getInstanceHandle());
	}
	
	public native int deleteContacts(String[] userIds);
	
	public native int getContactHideHisShares(String userId, MTOInteger ret);
	public native int getContactDontSendShares(String userId, MTOInteger ret);
	
	public native int updateContactHideHisShares(String userId, boolean newHide);
	public native int updateContactDontSendShares(String userId, boolean newDont);
	public native int updateContactAlias(String userId, String newAlias);
	
	protected native long[] localGetAllInitialGroupedContactIdHandles();
	public MTOGroupedUserId[] localGetAllInitialGroupedContactIds() {
		long[] handles = localGetAllInitialGroupedContactIdHandles();
		MTOGroupedUserId[] ret = new MTOGroupedUserId[handles.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new MTOGroupedUserId(handles[i]);
		}
		return ret;
	}
	
	protected native long[] localGetAllGroupedContactIdHandles();
	public MTOGroupedUserId[] localGetAllGroupedContactIds() {
		long[] handles = localGetAllGroupedContactIdHandles();
		MTOGroupedUserId[] ret = new MTOGroupedUserId[handles.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new MTOGroupedUserId(handles[i]);
		}
		return ret;
	}
	
	public native int syncContacts();
	
	public native String[] localGetAllContactGroupIds();
	protected native int localGetContactGroupHandle(String groupId, MTOLong hUserGrp);
	/**
	 * Same 1-means-found rule as getContact.
	 */
	public MTOUserGroup localGetContactGroup(String groupId) {
		MTOLong hUserGrp = new MTOLong();
		int res = localGetContactGroupHandle(groupId, hUserGrp);
		if (res == 1) {
			return new MTOUserGroup(hUserGrp.value);
		}
		else {
			return null;
		}
	}
	public native int localGetAllContactIds(String[] outRecentIds);
	public native int localGetContactGroupMemberCount(String groupId, MTOInteger ret);
	public native String[] localGetContactGroupMemberIds(String groupId);
	public native boolean localIsContactGroupMember(String groupId, String userId);
	
	protected native int addContactGroupHandle(String groupName, MTOLong hGrp);
	/**
	 * Here success is 0, unlike the lookups above where found is 1.
	 */
	public MTOUserGroup addContactGroup(String groupName) {
		MTOLong hGrp = new MTOLong();
		int ret = addContactGroupHandle(groupName, hGrp);
		if (ret == 0) {
			return new MTOUserGroup(hGrp.value);
		}
		return null;
	}
	public native int deleteContactGroup(String groupId);
	
	protected native int updateContactGroupHandle(long hGrp);
	public int updateContactGroup(MTOUserGroup userGrp) {
		return updateContactGroupHandle(userGrp.getInstanceHandle());
	}
	public native int syncContactGroups();
	public native int addContactGroupMembers(String groupId, String[] userIds);
	public native int deleteContactGroupMembers(String groupId, String[] userIds);
	
	protected long getErrorHandle() {
		return MTOManagerState.of(nativeHandle).errors.handle();
	}
	/**
	 * Returns null when no error is recorded (handle 0).
	 */
	public MTOError getError() {
		long hError = getErrorHandle();
		if (hError == 0) {
			return null;
		}
		return new MTOError(hError);
	}
	
	/**
	 * CN builds use the regional host. userId is inserted as given.
	 */
	public String getThumbnailURL(String userId) {
		String pattern = "https://service.example/user/thumbnail?user_id=%s";
		if (Globals.isMTestMCN() || Globals.isMTestMEECN()) {
			pattern = "https://service-cn.example/user/thumbnail?user_id=%s";
		}
		return String.format(pattern, userId);
	}
	
	public native int localGetThumbnail(String userId, MTOInteger relativeWidth,
			MTOString outSrc);
	public native int getThumbnail(String userId, MTOInteger relativeWidth,
			MTOString outSrc);
}
