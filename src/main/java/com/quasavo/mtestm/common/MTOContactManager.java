/*
 * Manages contacts and contact groups by pairing server calls with a local record store. Every
 * operation goes through the MTOManagerState registered under this object's handle: fetch(path,
 * params) returns 0 on success, and last(path) then gives that call's response. After a successful
 * call, the matching "contact" or "contactGroup" records in the store are written or removed. The
 * Java local... methods read only the store, sorted case-insensitively by displayed name or group
 * name. Single-record lookups report a hit with 1, while server operations return the fetch
 * result.
 */
package com.quasavo.mtestm.common;

import android.util.Base64;

import com.quasavo.mtestm.Globals;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MTOContactManager {
	/**
	 * Shared instance, set by createInstance or getInstance; both methods hold the class lock
	 * while they touch it.
	 */
	private static MTOContactManager inst;
	
	// constructor
	public MTOContactManager(long hDbUserMgr, long hTaskDB) {
		initialise(hDbUserMgr, hTaskDB);
	}
	
	/**
	 * Always builds a new manager and replaces the shared one. getInstance builds one only when
	 * none exists, and ignores its arguments after that.
	 */
	synchronized public static MTOContactManager createInstance(long hDbUserMgr, long hTaskDB) {
		inst = new MTOContactManager(hDbUserMgr, hTaskDB);
		return inst;
	}
	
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
	
	/**
	 * Registers a new MTOManagerState for the two given handles; every other method finds that
	 * state again through nativeHandle.
	 */
	public void initialise(long hDbUserMgr, long hTaskDB) {
		nativeHandle = MTOHandleRegistry.put(new MTOManagerState(hDbUserMgr, hTaskDB));
	}
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	/**
	 * A failed fetch gives an empty array rather than null, so queryContacts returns an empty
	 * result both on failure and when nothing matches.
	 */
	protected long[] queryContactHandles(String query, int start, int count) {
		MTOManagerState manager = MTOManagerState.of(nativeHandle);
		if (manager.fetch("contacts/query", MTOAccountState.json("query", query, "offset", start, "count", count)) != 0)
			return new long[0];
		return MTOManagerState.handles(manager.last("contacts/query").optJSONArray("users"));
	}
	public MTOUser[] queryContacts(String query, int start, int count) {
		long[] handles = queryContactHandles(query, start, count);
		MTOUser[] ret = new MTOUser[handles.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new MTOUser(handles[i]);
		}
		return ret;
	}
	
	/**
	 * Filtering runs before paging, over contacts sorted by displayed name. The query is trimmed,
	 * lowercased and matched as a substring of displayedName, userName or name, so an empty query
	 * matches everyone; query must not be null. Example: 25 matches with start 20 and count 10
	 * give matches 20 to 24, which is five users.
	 */
	protected long[] localQueryContactHandles(String query, int start, int count) {
		String q = query.trim().toLowerCase();
		JSONArray found = new JSONArray();
		for (JSONObject contact : sortedContacts()) {
			if (contact.optString("displayedName").toLowerCase().contains(q) || contact.optString("userName").toLowerCase().contains(q)
					|| contact.optString("name").toLowerCase().contains(q))
				found.put(contact);
		}
		JSONArray page = new JSONArray();
		for (int i = start; i < found.length() && i < start + count; i++)
			page.put(found.opt(i));
		return MTOManagerState.handles(page);
	}
	public MTOUser[] localQueryContacts(String query, int start, int count) {
		long[] handles = localQueryContactHandles(query, start, count);
		MTOUser[] ret = new MTOUser[handles.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new MTOUser(handles[i]);
		}
		return ret;
	}
	
	protected native int getContactHandleByEmailAddress(String emailAddress, MTOLong hUser);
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
	
	/**
	 * Returns 1 and a new handle for the stored record, or returns 0 and leaves hUser untouched
	 * when no contact has that id.
	 */
	protected int localGetContactHandle(String userId, MTOLong hUser) {
		JSONObject contact = MTOManagerState.of(nativeHandle).store.getRecord("contact", userId);
		if (contact == null)
			return 0;
		hUser.value = MTOHandleRegistry.put(contact);
		return 1;
	}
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
	
	/**
	 * Unlike the local lookup, this asks the server and does not write the answer into the store.
	 */
	protected int getContactHandle(String userId, MTOLong hUser) {
		MTOManagerState manager = MTOManagerState.of(nativeHandle);
		if (manager.fetch("contacts/get", MTOAccountState.json("userId", userId)) != 0)
			return 0;
		hUser.value = MTOHandleRegistry.put(manager.last("contacts/get").optJSONObject("contact"));
		return 1;
	}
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

	/**
	 * The user id is read from the given user's JSON. The server's returned contact is saved
	 * locally under that id only when the call succeeds.
	 */
	protected int addContactHandle(long hUser) {
		MTOManagerState manager = MTOManagerState.of(nativeHandle);
		String userId = MTOHandleRegistry.<JSONObject>get(hUser).optString("userId");
		int ret = manager.fetch("contacts/add", MTOAccountState.json("userId", userId));
		if (ret == 0)
			manager.store.putRecord("contact", userId, null, manager.last("contacts/add").optJSONObject("contact"));
		return ret;
	}
	public int addContact(MTOUser user) {
		return addContactHandle(user.getInstanceHandle());
	}
	
	/**
	 * On success, each id is dropped from the local contacts and from the member list of every
	 * stored group, so no group keeps listing a deleted contact.
	 */
	public int deleteContacts(String[] userIds) {
		MTOManagerState manager = MTOManagerState.of(nativeHandle);
		int ret = manager.fetch("contacts/delete", MTOAccountState.json("userIds", new JSONArray(Arrays.asList(userIds))));
		if (ret == 0) {
			for (String userId : userIds)
				manager.store.deleteRecord("contact", userId);
			for (JSONObject group : manager.store.records("contactGroup", null, Integer.MAX_VALUE))
				saveContactGroupMembers(manager, group, memberIds(group), userIds, false);
		}
		return ret;
	}
	
	public native int getContactHideHisShares(String userId, MTOInteger ret);
	public native int getContactDontSendShares(String userId, MTOInteger ret);
	
	public int updateContactHideHisShares(String userId, boolean newHide) {
		return updateContact(userId, "hideHisShares", newHide);
	}
	public int updateContactDontSendShares(String userId, boolean newDont) {
		return updateContact(userId, "dontSendShares", newDont);
	}
	public int updateContactAlias(String userId, String newAlias) {
		return updateContact(userId, "alias", newAlias);
	}
	
	/** Contacts grouped by the initial letter of their displayed name (A-Z, then "#"). */
	protected long[] localGetAllInitialGroupedContactIdHandles() {
		// The comparator orders letters naturally and places "#" after all of them. An empty
		// displayed name, or one whose trimmed, uppercased first character is outside A to Z, goes
		// under "#": "alice" goes under "A" and "Émile" under "#". Groups exist only for initials
		// that occur, and within each group the ids keep the sorted-contacts order.
		TreeMap<String, JSONArray> groups = new TreeMap<>((a, b) -> a.equals("#") ? (b.equals("#") ? 0 : 1) : b.equals("#") ? -1 : a.compareTo(b));
		for (JSONObject contact : sortedContacts()) {
			String name = contact.optString("displayedName").trim().toUpperCase();
			String initial = !name.isEmpty() && name.charAt(0) >= 'A' && name.charAt(0) <= 'Z' ? name.substring(0, 1) : "#";
			groups.computeIfAbsent(initial, key -> new JSONArray()).put(contact.optString("userId"));
		}
		JSONArray list = new JSONArray();
		for (Map.Entry<String, JSONArray> group : groups.entrySet())
			list.put(MTOAccountState.json("id", group.getKey(), "name", group.getKey(), "ids", group.getValue()));
		return MTOManagerState.handles(list);
	}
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
	
	/**
	 * A failed fetch returns its code and leaves the local contacts as they were. Success replaces
	 * all of them with the server's list.
	 */
	public int syncContacts() {
		MTOManagerState manager = MTOManagerState.of(nativeHandle);
		int ret = manager.fetch("contacts/list", new JSONObject());
		if (ret != 0)
			return ret;
		replaceLocal(manager.store, "contact", "userId", manager.last("contacts/list").optJSONArray("contacts"));
		return 0;
	}

	/** Puts the server's list (null: none) in place of the local records of a kind, each under its idKey. */
	static void replaceLocal(MTOLocalStore store, String kind, String idKey, JSONArray list) {
		// All existing records are deleted first, so any id missing from the server's list does
		// not survive.
		for (String id : store.ids(kind, null, Integer.MAX_VALUE))
			store.deleteRecord(kind, id);
		for (int i = 0; list != null && i < list.length(); i++)
			store.putRecord(kind, list.optJSONObject(i).optString(idKey), null, list.optJSONObject(i));
	}
	
	public String[] localGetAllContactGroupIds() {
		List<JSONObject> groups = contactGroups();
		String[] ids = new String[groups.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = groups.get(i).optString("groupId");
		return ids;
	}
	protected int localGetContactGroupHandle(String groupId, MTOLong hUserGrp) {
		JSONObject group = MTOManagerState.of(nativeHandle).store.getRecord("contactGroup", groupId);
		if (group == null)
			return 0;
		hUserGrp.value = MTOHandleRegistry.put(group);
		return 1;
	}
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
	/**
	 * Always returns 0; a group missing from the store counts as 0 members.
	 */
	public int localGetContactGroupMemberCount(String groupId, MTOInteger ret) {
		ret.value = localGetContactGroupMemberIds(groupId).length;
		return 0;
	}
	public String[] localGetContactGroupMemberIds(String groupId) {
		JSONObject group = MTOManagerState.of(nativeHandle).store.getRecord("contactGroup", groupId);
		return group == null ? new String[0] : memberIds(group).toArray(new String[0]);
	}
	public boolean localIsContactGroupMember(String groupId, String userId) {
		return Arrays.asList(localGetContactGroupMemberIds(groupId)).contains(userId);
	}
	
	/**
	 * Returns the fetch code. Only on success is the server's group stored locally and a handle to
	 * it placed in hGrp.
	 */
	protected int addContactGroupHandle(String groupName, MTOLong hGrp) {
		MTOManagerState manager = MTOManagerState.of(nativeHandle);
		int ret = manager.fetch("contactGroups/add", MTOAccountState.json("groupName", groupName));
		if (ret == 0) {
			JSONObject group = manager.last("contactGroups/add").optJSONObject("group");
			manager.store.putRecord("contactGroup", group.optString("groupId"), null, group);
			hGrp.value = MTOHandleRegistry.put(group);
		}
		return ret;
	}
	public MTOUserGroup addContactGroup(String groupName) {
		MTOLong hGrp = new MTOLong();
		int ret = addContactGroupHandle(groupName, hGrp);
		if (ret == 0) {
			return new MTOUserGroup(hGrp.value);
		}
		return null;
	}
	public int deleteContactGroup(String groupId) {
		MTOManagerState manager = MTOManagerState.of(nativeHandle);
		int ret = manager.fetch("contactGroups/delete", MTOAccountState.json("groupId", groupId));
		if (ret == 0)
			manager.store.deleteRecord("contactGroup", groupId);
		return ret;
	}
	
	/**
	 * The new name comes from the wrapper's JSON. The local record is rewritten with that name and
	 * its existing memberIds, but only when the fetch succeeded and the group is already stored.
	 */
	protected int updateContactGroupHandle(long hGrp) {
		MTOManagerState manager = MTOManagerState.of(nativeHandle);
		JSONObject changed = MTOHandleRegistry.get(hGrp);
		String groupId = changed.optString("groupId");
		int ret = manager.fetch("contactGroups/update", MTOAccountState.json("groupId", groupId, "groupName", changed.optString("groupName")));
		JSONObject group = manager.store.getRecord("contactGroup", groupId);
		if (ret == 0 && group != null)
			manager.store.putRecord("contactGroup", groupId, null, MTOAccountState.json("groupId", groupId,
					"groupName", changed.optString("groupName"), "memberIds", group.optJSONArray("memberIds")));
		return ret;
	}
	public int updateContactGroup(MTOUserGroup userGrp) {
		return updateContactGroupHandle(userGrp.getInstanceHandle());
	}
	public int syncContactGroups() {
		MTOManagerState manager = MTOManagerState.of(nativeHandle);
		int ret = manager.fetch("contactGroups/list", new JSONObject());
		if (ret != 0)
			return ret;
		replaceLocal(manager.store, "contactGroup", "groupId", manager.last("contactGroups/list").optJSONArray("groups"));
		return 0;
	}
	public int addContactGroupMembers(String groupId, String[] userIds) {
		return changeContactGroupMembers(groupId, userIds, true);
	}
	public int deleteContactGroupMembers(String groupId, String[] userIds) {
		return changeContactGroupMembers(groupId, userIds, false);
	}

	/**
	 * One path serves both adding and removing members. The local group is updated only when the
	 * server call succeeds and the group exists in the store.
	 */
	private int changeContactGroupMembers(String groupId, String[] userIds, boolean add) {
		MTOManagerState manager = MTOManagerState.of(nativeHandle);
		int ret = manager.fetch(add ? "contactGroups/addMembers" : "contactGroups/deleteMembers",
				MTOAccountState.json("groupId", groupId, "userIds", new JSONArray(Arrays.asList(userIds))));
		JSONObject group = manager.store.getRecord("contactGroup", groupId);
		if (ret == 0 && group != null)
			saveContactGroupMembers(manager, group, memberIds(group), userIds, add);
		return ret;
	}

	/**
	 * The given ids are removed first and appended back only when adding, so an id already present
	 * is not added twice and a re-added id moves to the end. Example: [a,b,c] plus [b,d] gives
	 * [a,c,b,d], and removing [b] from [a,b,c] gives [a,c]. The record is rewritten with only
	 * groupId, groupName and memberIds.
	 */
	private static void saveContactGroupMembers(MTOManagerState manager, JSONObject group, List<String> memberIds, String[] userIds, boolean add) {
		memberIds.removeAll(Arrays.asList(userIds));
		if (add)
			memberIds.addAll(Arrays.asList(userIds));
		manager.store.putRecord("contactGroup", group.optString("groupId"), null, MTOAccountState.json("groupId", group.optString("groupId"),
				"groupName", group.optString("groupName"), "memberIds", new JSONArray(memberIds)));
	}

	/**
	 * Returns a new mutable list, empty when the group has no memberIds array, which
	 * saveContactGroupMembers then edits in place.
	 */
	private static List<String> memberIds(JSONObject group) {
		List<String> ids = new ArrayList<>();
		JSONArray array = group.optJSONArray("memberIds");
		for (int i = 0; array != null && i < array.length(); i++)
			ids.add(array.optString(i));
		return ids;
	}

	private List<JSONObject> contactGroups() {
		List<JSONObject> groups = MTOManagerState.of(nativeHandle).store.records("contactGroup", null, Integer.MAX_VALUE);
		groups.sort((a, b) -> a.optString("groupName").compareToIgnoreCase(b.optString("groupName")));
		return groups;
	}

	private List<JSONObject> sortedContacts() {
		List<JSONObject> contacts = MTOManagerState.of(nativeHandle).store.records("contact", null, Integer.MAX_VALUE);
		contacts.sort((a, b) -> a.optString("displayedName").compareToIgnoreCase(b.optString("displayedName")));
		return contacts;
	}

	/**
	 * Sends a change to one field. On success the whole contact list is synced again so the local
	 * record picks up the server's version, and the result becomes that of syncContacts.
	 */
	private int updateContact(String userId, String key, Object value) {
		MTOManagerState manager = MTOManagerState.of(nativeHandle);
		int ret = manager.fetch("contacts/update", MTOAccountState.json("userId", userId, key, value));
		if (ret == 0)
			ret = syncContacts();
		return ret;
	}
	
	/**
	 * A handle of 0 means no error is recorded, and getError then returns null.
	 */
	protected long getErrorHandle() {
		return MTOManagerState.of(nativeHandle).errors.handle();
	}
	public MTOError getError() {
		long hError = getErrorHandle();
		if (hError == 0) {
			return null;
		}
		return new MTOError(hError);
	}
	
	/**
	 * Fills the user id into one of two URL patterns; the second pattern is chosen when either
	 * Globals check holds.
	 */
	public String getThumbnailURL(String userId) {
		String pattern = "https://service.example/user/thumbnail?user_id=%s";
		if (Globals.isMTestMCN() || Globals.isMTestMEECN()) {
			pattern = "https://service-cn.example/user/thumbnail?user_id=%s";
		}
		return String.format(pattern, userId);
	}
	
	/** 1 when the thumbnail is known locally: relativeWidth.value 1 and its file in outSrc, or 0 when the user has none. */
	public int localGetThumbnail(String userId, MTOInteger relativeWidth,
			MTOString outSrc) {
		MTOManagerState manager = MTOManagerState.of(nativeHandle);
		File file = new File(manager.store.folder(), "thumbnails/" + userId + ".jpg");
		JSONObject contact = manager.store.getRecord("contact", userId);
		// An existing file always wins. Without one, the method returns 1 (with width 0 and outSrc
		// untouched) only when the stored contact has hasThumbnail set to false. An unknown
		// contact, or one expected to have a thumbnail, gives 0, which tells the caller to fetch
		// it with getThumbnail.
		if (file.exists()) {
			relativeWidth.value = 1;
			outSrc.value = file.getPath();
			return 1;
		}
		relativeWidth.value = 0;
		return contact != null && !contact.optBoolean("hasThumbnail") ? 1 : 0;
	}
	/** Fetches a user's thumbnail into the local store's thumbnails folder; 1 when answered. */
	public int getThumbnail(String userId, MTOInteger relativeWidth,
			MTOString outSrc) {
		MTOManagerState manager = MTOManagerState.of(nativeHandle);
		relativeWidth.value = 0;
		if (manager.fetch("contacts/thumbnail", MTOAccountState.json("userId", userId)) != 0)
			return 0;
		String data = manager.last("contacts/thumbnail").optString("thumbnail");
		// An empty thumbnail means the user has none, so the method returns 1 with relativeWidth 0
		// and writes no file.
		if (data.isEmpty())
			return 1;
		// The file is saved at the path localGetThumbnail checks, and the thumbnails folder is
		// created if needed. A write failure returns 0.
		File file = new File(manager.store.folder(), "thumbnails/" + userId + ".jpg");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(Base64.decode(data, Base64.DEFAULT));
		} catch (IOException e) {
			return 0;
		}
		relativeWidth.value = 1;
		outSrc.value = file.getPath();
		return 1;
	}
}
