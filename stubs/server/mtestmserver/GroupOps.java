/*
 * Handles contact, contact-group, group, notice, share and homework requests entirely from
 * in-memory maps. answer resolves the caller from the token through the server, dispatches each
 * operation name to a handler, and returns null for names it does not handle. Records are kept as
 * JSON objects; views are fresh copies with per-viewer counts and flags added. Access goes through
 * canManage (the creator or a joined admin member) and isMember (status 0), and a refused request
 * throws Failure with a code. Contact groups, groups, notices, shares and homeworks all take ids
 * from one counter that rises by one per record.
 */
package mtestmserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Replacement server: the contacts, contact groups, groups (MTGroup), members, notices, shares and homework operations. */
final class GroupOps implements MTestMServer.Ops {
    /** Member status: 0 member, 1 applying to join, 3 rejected or left. */
    static final int MEMBER = 0;
    static final int APPLYING = 1;
    static final int REJECTED = 3;

    private final MTestMServer server;
    /** userId -> contactId -> {alias, dontSendShares}. */
    private final Map<String, Map<String, JSONObject>> contacts = new HashMap<>();
    /** userId -> the users (contacts or not) whose shares the user hides. */
    private final Map<String, Set<String>> hiddenSenders = new HashMap<>();
    /** userId -> contact groups {groupId, groupName, memberIds}. */
    private final Map<String, List<JSONObject>> contactGroups = new HashMap<>();
    /** Groups {groupId, publicId, name, desc, joiningWay, creatorId, created, modified, status}. */
    final List<JSONObject> groups = new ArrayList<>();
    /** groupId -> userId -> {userId, alias, status, isAdmin, verificationMessage, readNotices, readShares, resetScore}. */
    final Map<String, Map<String, JSONObject>> members = new HashMap<>();
    /** groupId -> notices {noticeId, title, body, isTop, created, authorId, readBy}, newest first. */
    private final Map<String, List<JSONObject>> notices = new HashMap<>();
    /** groupId -> shares {threadId, serverId, message, created, authorId}, newest first. */
    private final Map<String, List<JSONObject>> shares = new HashMap<>();
    private int lastId;

    GroupOps(MTestMServer server) {
        this.server = server;
    }

    @Override
    public JSONObject answer(String operation, JSONObject request, String token) throws MTestMServer.Failure, JSONException {
        switch (operation) {
            case "contacts/query":
                return queryUsers(server.user(token), request.optString("query"), request.optInt("offset"), request.optInt("count"));
            case "contacts/list":
                return listContacts(server.user(token));
            case "contacts/get":
                return new JSONObject().put("contact", contact(server.user(token), userById(request.optString("userId"))));
            case "contacts/add":
                return addContact(server.user(token), request.optString("userId"));
            case "contacts/delete":
                return deleteContacts(server.user(token), request.getJSONArray("userIds"));
            case "contacts/update":
                return updateContact(server.user(token), request);
            case "contacts/thumbnail":
                server.user(token);
                return new JSONObject().put("thumbnail", userById(request.optString("userId")).optString("thumbnail"));
            case "contactGroups/list":
                return new JSONObject().put("groups", new JSONArray(contactGroups(server.user(token))));
            case "contactGroups/add":
                return addContactGroup(server.user(token), request.optString("groupName"));
            case "contactGroups/update":
                contactGroup(server.user(token), request.optString("groupId")).put("groupName", request.optString("groupName"));
                return new JSONObject();
            case "contactGroups/delete":
                contactGroups(server.user(token)).remove(contactGroup(server.user(token), request.optString("groupId")));
                return new JSONObject();
            case "contactGroups/addMembers":
            case "contactGroups/deleteMembers":
                return changeContactGroupMembers(server.user(token), request, operation.endsWith("addMembers"));
            case "groups/overview":
                return overview(server.user(token));
            case "groups/create":
                return createGroup(server.user(token), request);
            case "groups/update":
                return updateGroup(server.user(token), request);
            case "groups/get":
                return getGroup(server.user(token), request.optString("groupId"));
            case "groups/forJoining":
                return groupForJoining(request.optString("publicId"));
            case "groups/join":
                return join(server.user(token), request.optString("groupId"), request.optString("message"));
            case "groups/dismiss":
                return dismiss(server.user(token), request.optString("groupId"));
            case "groups/exit":
                return exit(server.user(token), request.optString("groupId"));
            case "groups/approve":
            case "groups/kickOut":
                return approveOrKickOut(server.user(token), request.optString("groupId"), request.optString("memberId"),
                        operation.endsWith("approve"));
            case "groups/setAdmin":
                return setAdmin(server.user(token), request);
            case "groups/alias":
                return alias(server.user(token), request.optString("groupId"), request.optString("alias"));
            case "groups/members":
                return listMembers(server.user(token), request);
            case "groups/notices":
                return listNotices(server.user(token), request.optString("groupId"), request.optInt("offset"), request.optInt("count"));
            case "groups/unreadNotices":
                return unreadNotices(server.user(token), request.optInt("offset"), request.optInt("count"));
            case "groups/createNotice":
                return createNotice(server.user(token), request);
            case "groups/deleteNotice":
                return deleteNotice(server.user(token), request.optString("noticeId"));
            case "groups/readNotice":
                return readNotice(server.user(token), request.optString("noticeId"));
            case "groups/shares":
                return listShares(server.user(token), request.optString("groupId"), request.optInt("offset"), request.optInt("count"));
            case "groups/createShare":
                return createShare(server.user(token), request);
            case "groups/deleteShare":
                return deleteShare(server.user(token), request.optString("groupId"), request.optString("serverId"));
            case "groups/readShares":
                member(group(request.optString("groupId")), server.user(token).optString("userId"))
                        .put("readShares", shares(request.optString("groupId")).size());
                return new JSONObject();
            case "groups/memberScores":
                return groupMemberScores(server.user(token), request);
            case "groups/deleteMemberScores":
                managed(request.optString("groupId"), server.user(token)).put("scoresResetAt", now());
                return new JSONObject();
            case "homework/publish":
                return publishHomework(server.user(token), request);
            case "homework/list":
                return listHomeworks(server.user(token), request);
            case "homework/get":
                return getHomework(server.user(token), request);
            case "homework/read":
                return readHomework(server.user(token), request.optString("homeworkId"));
            case "homework/delete":
                return deleteHomework(server.user(token), request.optString("homeworkId"));
            case "homework/download":
                return downloadHomework(server.user(token), request.optString("homeworkId"));
            case "homework/handIn":
                return handIn(server.user(token), request);
            case "homework/statistics":
                return statistics(server.user(token), request.optString("homeworkId"));
            case "homework/questionStatistics":
                return questionStatistics(server.user(token), request.optString("homeworkId"), request.optInt("questionNo"));
            case "homework/memberScores":
                return memberScores(server.user(token), request);
            case "homework/memberAnswer":
                return memberAnswer(server.user(token), request.optString("homeworkId"), request.optString("memberId"));
            case "homework/uploadMarks":
                return uploadMarks(server.user(token), request);
            case "homework/marks":
                return marks(server.user(token), request.optString("homeworkId"));
            case "homework/markEnd":
                authored(request.optString("homeworkId"), server.user(token)).put("markStatus", 2);
                return new JSONObject();
            default:
                return null;
        }
    }

    private String newId() {
        return String.valueOf(++lastId);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    JSONObject userById(String userId) throws MTestMServer.Failure {
        for (JSONObject user : server.users.values())
            if (user.optString("userId").equals(userId))
                return user;
        throw new MTestMServer.Failure(400, 201, "No such user.");
    }

    private static List<JSONObject> page(List<JSONObject> list, int offset, int count) {
        return new ArrayList<>(list.subList(Math.min(Math.max(offset, 0), list.size()), Math.min(Math.max(offset, 0) + Math.max(count, 0), list.size())));
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++)
            if (value.equals(array.optString(i)))
                return true;
        return false;
    }

    private static JSONArray without(JSONArray array, String value) {
        JSONArray kept = new JSONArray();
        for (int i = 0; array != null && i < array.length(); i++)
            if (!value.equals(array.optString(i)))
                kept.put(array.optString(i));
        return kept;
    }

    // Contacts

    private Map<String, JSONObject> contactsOf(JSONObject user) {
        return contacts.computeIfAbsent(user.optString("userId"), id -> new LinkedHashMap<>());
    }

    /** A user as the viewer sees it: the user record with alias, flags, isMyContact and displayedName. */
    private JSONObject contact(JSONObject viewer, JSONObject user) throws JSONException {
        JSONObject settings = contactsOf(viewer).get(user.optString("userId"));
        JSONObject contact = new JSONObject(user.toString());
        contact.put("isMyContact", settings != null);
        contact.put("alias", settings != null ? settings.optString("alias") : "");
        contact.put("dontSendShares", settings != null && settings.optBoolean("dontSendShares"));
        contact.put("hideHisShares", hidesSharesOf(viewer.optString("userId"), user.optString("userId")));
        String name = contact.optString("alias").isEmpty() ? user.optString("name") : contact.optString("alias");
        contact.put("displayedName", name.isEmpty() ? user.optString("userName") : name);
        return contact;
    }

    private JSONObject queryUsers(JSONObject viewer, String query, int offset, int count) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        String q = query.trim().toLowerCase();
        for (JSONObject user : server.users.values())
            if (!q.isEmpty() && !user.optString("userId").equals(viewer.optString("userId"))
                    && (user.optString("userName").toLowerCase().contains(q) || user.optString("name").toLowerCase().contains(q)))
                found.add(contact(viewer, user));
        found.sort((a, b) -> a.optString("userName").compareTo(b.optString("userName")));
        return new JSONObject().put("users", new JSONArray(page(found, offset, count)));
    }

    private JSONObject listContacts(JSONObject viewer) throws MTestMServer.Failure, JSONException {
        JSONArray list = new JSONArray();
        for (String contactId : contactsOf(viewer).keySet())
            list.put(contact(viewer, userById(contactId)));
        return new JSONObject().put("contacts", list);
    }

    private JSONObject addContact(JSONObject viewer, String userId) throws MTestMServer.Failure, JSONException {
        JSONObject user = userById(userId);
        if (userId.equals(viewer.optString("userId")))
            throw new MTestMServer.Failure(400, 202, "You cannot add yourself.");
        contactsOf(viewer).putIfAbsent(userId, new JSONObject());
        return new JSONObject().put("contact", contact(viewer, user));
    }

    private JSONObject deleteContacts(JSONObject viewer, JSONArray userIds) throws JSONException {
        for (int i = 0; i < userIds.length(); i++) {
            contactsOf(viewer).remove(userIds.optString(i));
            for (JSONObject group : contactGroups(viewer))
                group.put("memberIds", without(group.optJSONArray("memberIds"), userIds.optString(i)));
        }
        return new JSONObject();
    }

    /** Alias and don't-send are a contact's; hide-his-shares is kept for any user, without making them a contact. */
    private JSONObject updateContact(JSONObject viewer, JSONObject request) throws MTestMServer.Failure, JSONException {
        String userId = request.optString("userId");
        JSONObject settings = contactsOf(viewer).get(userId);
        if (settings == null && (request.has("alias") || request.has("dontSendShares")))
            throw new MTestMServer.Failure(400, 203, "Not a contact.");
        for (String key : new String[]{"alias", "dontSendShares"})
            if (request.has(key))
                settings.put(key, request.get(key));
        if (request.has("hideHisShares")) {
            Set<String> hidden = hiddenSenders.computeIfAbsent(viewer.optString("userId"), id -> new HashSet<>());
            if (request.optBoolean("hideHisShares"))
                hidden.add(userId);
            else
                hidden.remove(userId);
        }
        return new JSONObject();
    }

    /** Whether the user hides the shares that the sender sends. */
    boolean hidesSharesOf(String userId, String senderId) {
        Set<String> hidden = hiddenSenders.get(userId);
        return hidden != null && hidden.contains(senderId);
    }

    /** Whether the sender has set "don't send my exams" for the recipient. */
    boolean dontSendTo(String senderId, String recipientId) {
        Map<String, JSONObject> contactsOfSender = contacts.get(senderId);
        JSONObject settings = contactsOfSender == null ? null : contactsOfSender.get(recipientId);
        return settings != null && settings.optBoolean("dontSendShares");
    }

    private List<JSONObject> contactGroups(JSONObject viewer) {
        return contactGroups.computeIfAbsent(viewer.optString("userId"), id -> new ArrayList<>());
    }

    private JSONObject contactGroup(JSONObject viewer, String groupId) throws MTestMServer.Failure {
        for (JSONObject group : contactGroups(viewer))
            if (group.optString("groupId").equals(groupId))
                return group;
        throw new MTestMServer.Failure(400, 204, "No such contact group.");
    }

    private JSONObject addContactGroup(JSONObject viewer, String groupName) throws MTestMServer.Failure, JSONException {
        if (groupName.trim().isEmpty())
            throw new MTestMServer.Failure(400, 205, "The group name is required.");
        JSONObject group = new JSONObject().put("groupId", newId()).put("groupName", groupName.trim()).put("memberIds", new JSONArray());
        contactGroups(viewer).add(group);
        return new JSONObject().put("group", group);
    }

    private JSONObject changeContactGroupMembers(JSONObject viewer, JSONObject request, boolean add) throws MTestMServer.Failure, JSONException {
        JSONObject group = contactGroup(viewer, request.optString("groupId"));
        JSONArray userIds = request.getJSONArray("userIds");
        for (int i = 0; i < userIds.length(); i++) {
            String userId = userIds.optString(i);
            if (add && !contactsOf(viewer).containsKey(userId))
                throw new MTestMServer.Failure(400, 203, "Not a contact.");
            JSONArray kept = without(group.optJSONArray("memberIds"), userId);
            group.put("memberIds", add ? kept.put(userId) : kept);
        }
        return new JSONObject();
    }

    // Groups

    JSONObject group(String groupId) throws MTestMServer.Failure {
        for (JSONObject group : groups)
            if (group.optString("groupId").equals(groupId))
                return group;
        throw new MTestMServer.Failure(400, 301, "No such group.");
    }

    Map<String, JSONObject> members(String groupId) {
        return members.computeIfAbsent(groupId, id -> new LinkedHashMap<>());
    }

    /** The caller's membership record (any status), else 400. */
    JSONObject member(JSONObject group, String userId) throws MTestMServer.Failure {
        JSONObject member = members(group.optString("groupId")).get(userId);
        if (member == null)
            throw new MTestMServer.Failure(400, 302, "You are not a member of this group.");
        return member;
    }

    boolean isMember(JSONObject group, String userId) {
        JSONObject member = members(group.optString("groupId")).get(userId);
        return member != null && member.optInt("status") == MEMBER;
    }

    /** The creator, or a member made administrator. */
    boolean canManage(JSONObject group, String userId) {
        JSONObject member = members(group.optString("groupId")).get(userId);
        return group.optString("creatorId").equals(userId) || member != null && member.optInt("status") == MEMBER && member.optBoolean("isAdmin");
    }

    JSONObject managed(String groupId, JSONObject user) throws MTestMServer.Failure {
        JSONObject group = group(groupId);
        if (!canManage(group, user.optString("userId")))
            throw new MTestMServer.Failure(400, 303, "Only the group's creator or administrators may do this.");
        return group;
    }

    private String memberName(JSONObject group, String userId) throws MTestMServer.Failure {
        JSONObject member = members(group.optString("groupId")).get(userId);
        JSONObject user = userById(userId);
        String alias = member != null ? member.optString("alias") : "";
        return !alias.isEmpty() ? alias : !user.optString("name").isEmpty() ? user.optString("name") : user.optString("userName");
    }

    /** A group as the viewer sees it, with counts and its own membership fields. */
    JSONObject view(JSONObject group, JSONObject viewer) throws MTestMServer.Failure, JSONException {
        String groupId = group.optString("groupId");
        String userId = viewer.optString("userId");
        JSONObject me = members(groupId).get(userId);
        JSONObject view = new JSONObject(group.toString());
        int joined = 0;
        for (JSONObject member : members(groupId).values())
            joined += member.optInt("status") == MEMBER ? 1 : 0;
        String adminId = canManage(group, userId) ? userId : group.optString("creatorId");
        int unreadNotices = 0;
        for (JSONObject notice : notices(groupId))
            unreadNotices += contains(notice.optJSONArray("readBy"), userId) ? 0 : 1;
        List<JSONObject> homeworks = homeworksOf(groupId);
        int unreadHomeworks = 0;
        for (JSONObject homework : homeworks)
            unreadHomeworks += contains(homework.optJSONArray("readBy"), userId) ? 0 : 1;
        boolean creator = group.optString("creatorId").equals(userId);
        view.put("creatorName", memberName(group, group.optString("creatorId")))
                .put("adminId", adminId).put("adminName", memberName(group, adminId))
                .put("isAdmin", !creator && me != null && me.optBoolean("isAdmin"))
                .put("memberCount", joined).put("joinedMemberCount", joined)
                .put("noticesCount", notices(groupId).size()).put("unreadNoticesCount", creator ? 0 : unreadNotices)
                .put("homeworkCount", homeworks.size()).put("unreadHomeworkCount", creator ? 0 : unreadHomeworks)
                .put("sharesCount", shares(groupId).size())
                .put("unreadShareCount", me == null ? 0 : Math.max(0, shares(groupId).size() - me.optInt("readShares")))
                .put("memberAlias", me != null ? me.optString("alias") : "")
                .put("rejected", me != null && me.optInt("status") == REJECTED)
                .put("orgId", "").put("orgName", "").put("orgLogoUrl", "");
        return view;
    }

    List<JSONObject> homeworksOf(String groupId) {
        return homeworks.getOrDefault(groupId, new ArrayList<>());
    }

    /** groupId -> homework records, newest first. */
    final Map<String, List<JSONObject>> homeworks = new HashMap<>();

    private JSONObject overview(JSONObject user) throws MTestMServer.Failure, JSONException {
        String userId = user.optString("userId");
        JSONArray created = new JSONArray();
        JSONArray joined = new JSONArray();
        int unreadShares = 0;
        for (JSONObject group : groups) {
            if (group.optInt("status") != 0)
                continue;
            JSONObject me = members(group.optString("groupId")).get(userId);
            if (canManage(group, userId))
                created.put(view(group, user));
            else if (me != null && me.optInt("status") != APPLYING) {
                JSONObject view = view(group, user);
                unreadShares += view.optInt("unreadShareCount");
                joined.put(view);
            }
        }
        return new JSONObject().put("created", created).put("joined", joined)
                .put("createdHomeworks", homeworkViews(user, true, "", 0, 20)).put("recentHomeworks", homeworkViews(user, false, "", 0, 20))
                .put("unreadShareCount", unreadShares);
    }

    private static void checkGroupFields(JSONObject request) throws MTestMServer.Failure {
        String name = request.optString("name").trim();
        if (name.length() < 2 || name.length() > 32)
            throw new MTestMServer.Failure(400, 304, "The group name must have 2 to 32 characters.");
        int joiningWay = request.optInt("joiningWay");
        if (joiningWay < 0 || joiningWay > 2)
            throw new MTestMServer.Failure(400, 305, "Unknown joining way.");
    }

    private JSONObject createGroup(JSONObject user, JSONObject request) throws MTestMServer.Failure, JSONException {
        checkGroupFields(request);
        String publicId;
        do {
            publicId = String.valueOf(100000 + (int) (Math.random() * 900000));
        } while (publicIdTaken(publicId));
        JSONObject group = new JSONObject().put("groupId", newId()).put("publicId", publicId)
                .put("name", request.optString("name").trim()).put("desc", request.optString("desc"))
                .put("joiningWay", request.optInt("joiningWay")).put("creatorId", user.optString("userId"))
                .put("created", now()).put("modified", now()).put("status", 0);
        groups.add(group);
        members(group.optString("groupId")).put(user.optString("userId"), new JSONObject().put("userId", user.optString("userId"))
                .put("alias", user.optString("name")).put("status", MEMBER).put("isAdmin", false).put("joined", now()));
        return new JSONObject().put("groupId", group.optString("groupId")).put("publicId", publicId);
    }

    private boolean publicIdTaken(String publicId) {
        for (JSONObject group : groups)
            if (group.optString("publicId").equals(publicId))
                return true;
        return false;
    }

    private JSONObject updateGroup(JSONObject user, JSONObject request) throws MTestMServer.Failure, JSONException {
        JSONObject group = managed(request.optString("groupId"), user);
        checkGroupFields(request);
        group.put("name", request.optString("name").trim()).put("desc", request.optString("desc"))
                .put("joiningWay", request.optInt("joiningWay")).put("modified", now());
        return new JSONObject();
    }

    private JSONObject getGroup(JSONObject user, String groupId) throws MTestMServer.Failure, JSONException {
        JSONObject group = group(groupId);
        if (!canManage(group, user.optString("userId")))
            member(group, user.optString("userId"));
        return new JSONObject().put("group", view(group, user));
    }

    private JSONObject groupForJoining(String publicId) throws MTestMServer.Failure, JSONException {
        for (JSONObject group : groups)
            if (group.optString("publicId").equals(publicId.trim()) && group.optInt("status") == 0)
                return new JSONObject().put("group", new JSONObject(group.toString())
                        .put("orgId", "").put("orgName", "").put("orgLogoUrl", ""));
        throw new MTestMServer.Failure(400, 306, "No group has this ID.");
    }

    private JSONObject join(JSONObject user, String groupId, String message) throws MTestMServer.Failure, JSONException {
        JSONObject group = group(groupId);
        String userId = user.optString("userId");
        if (group.optInt("status") != 0)
            throw new MTestMServer.Failure(400, 307, "This group is closed.");
        if (group.optInt("joiningWay") == 2)
            throw new MTestMServer.Failure(400, 308, "This group does not accept new members.");
        if (isMember(group, userId))
            throw new MTestMServer.Failure(400, 309, "You are already a member of this group.");
        int status = group.optInt("joiningWay") == 0 ? MEMBER : APPLYING;
        members(groupId).put(userId, new JSONObject().put("userId", userId).put("alias", user.optString("name"))
                .put("status", status).put("isAdmin", false).put("verificationMessage", message).put("joined", now())
                .put("readShares", 0));
        return new JSONObject().put("status", status);
    }

    private JSONObject dismiss(JSONObject user, String groupId) throws MTestMServer.Failure, JSONException {
        JSONObject group = group(groupId);
        if (!group.optString("creatorId").equals(user.optString("userId")))
            throw new MTestMServer.Failure(400, 310, "Only the group's creator may dismiss it.");
        group.put("status", 9).put("modified", now());
        return new JSONObject();
    }

    private JSONObject exit(JSONObject user, String groupId) throws MTestMServer.Failure {
        JSONObject group = group(groupId);
        if (group.optString("creatorId").equals(user.optString("userId")))
            throw new MTestMServer.Failure(400, 311, "The creator cannot leave the group; dismiss it instead.");
        member(group, user.optString("userId"));
        members(groupId).remove(user.optString("userId"));
        return new JSONObject();
    }

    private JSONObject approveOrKickOut(JSONObject user, String groupId, String memberId, boolean approve) throws MTestMServer.Failure, JSONException {
        JSONObject group = managed(groupId, user);
        JSONObject member = member(group, memberId);
        if (approve) {
            if (member.optInt("status") != APPLYING)
                throw new MTestMServer.Failure(400, 312, "This user has not applied to join.");
            member.put("status", MEMBER);
        } else {
            if (group.optString("creatorId").equals(memberId))
                throw new MTestMServer.Failure(400, 313, "The creator cannot be removed.");
            if (member.optInt("status") == APPLYING)
                member.put("status", REJECTED);
            else
                members(groupId).remove(memberId);
        }
        return new JSONObject();
    }

    private JSONObject setAdmin(JSONObject user, JSONObject request) throws MTestMServer.Failure, JSONException {
        JSONObject group = group(request.optString("groupId"));
        if (!group.optString("creatorId").equals(user.optString("userId")))
            throw new MTestMServer.Failure(400, 310, "Only the group's creator may choose administrators.");
        JSONObject member = member(group, request.optString("memberId"));
        if (member.optInt("status") != MEMBER || group.optString("creatorId").equals(request.optString("memberId")))
            throw new MTestMServer.Failure(400, 314, "Only a member can be an administrator.");
        member.put("isAdmin", request.optBoolean("isAdmin"));
        return new JSONObject();
    }

    private JSONObject alias(JSONObject user, String groupId, String alias) throws MTestMServer.Failure, JSONException {
        if (alias.trim().isEmpty())
            throw new MTestMServer.Failure(400, 315, "The alias is required.");
        member(group(groupId), user.optString("userId")).put("alias", alias.trim());
        return new JSONObject();
    }

    /** A member row: userId, name (alias), isAdmin, status, hasThumbnail, verificationMessage. */
    JSONObject memberRow(JSONObject group, JSONObject member) throws MTestMServer.Failure, JSONException {
        String userId = member.optString("userId");
        return new JSONObject().put("userId", userId).put("name", memberName(group, userId))
                .put("isAdmin", member.optBoolean("isAdmin") || group.optString("creatorId").equals(userId))
                .put("status", member.optInt("status")).put("hasThumbnail", userById(userId).optBoolean("hasThumbnail"))
                .put("verificationMessage", member.optString("verificationMessage"));
    }

    private JSONObject listMembers(JSONObject user, JSONObject request) throws MTestMServer.Failure, JSONException {
        JSONObject group = group(request.optString("groupId"));
        boolean manager = canManage(group, user.optString("userId"));
        if (!manager && !isMember(group, user.optString("userId")))
            throw new MTestMServer.Failure(400, 302, "You are not a member of this group.");
        String keyword = request.optString("keyword").trim().toLowerCase();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject member : members(group.optString("groupId")).values()) {
            if (member.optInt("status") == REJECTED || !manager && member.optInt("status") != MEMBER)
                continue;
            JSONObject row = memberRow(group, member);
            if (keyword.isEmpty() || row.optString("name").toLowerCase().contains(keyword))
                rows.add(row);
        }
        rows.sort((a, b) -> Integer.compare(b.optInt("status"), a.optInt("status")));
        return new JSONObject().put("members", new JSONArray(page(rows, request.optInt("offset"), request.optInt("count"))));
    }

    // Notices

    private List<JSONObject> notices(String groupId) {
        return notices.computeIfAbsent(groupId, id -> new ArrayList<>());
    }

    private JSONObject noticeView(JSONObject group, JSONObject notice, String userId) throws MTestMServer.Failure, JSONException {
        JSONObject view = new JSONObject(notice.toString());
        view.remove("readBy");
        JSONArray readBy = notice.optJSONArray("readBy");
        return view.put("groupName", group.optString("name")).put("authorName", memberName(group, notice.optString("authorId")))
                .put("isRead", contains(readBy, userId)).put("readCount", readBy == null ? 0 : readBy.length());
    }

    private JSONObject listNotices(JSONObject user, String groupId, int offset, int count) throws MTestMServer.Failure, JSONException {
        JSONObject group = group(groupId);
        String userId = user.optString("userId");
        if (!canManage(group, userId) && !isMember(group, userId))
            throw new MTestMServer.Failure(400, 302, "You are not a member of this group.");
        List<JSONObject> sorted = new ArrayList<>(notices(groupId));
        sorted.sort((a, b) -> Boolean.compare(b.optBoolean("isTop"), a.optBoolean("isTop")));
        JSONArray list = new JSONArray();
        for (JSONObject notice : page(sorted, offset, count))
            list.put(noticeView(group, notice, userId));
        return new JSONObject().put("notices", list);
    }

    private JSONObject unreadNotices(JSONObject user, int offset, int count) throws MTestMServer.Failure, JSONException {
        String userId = user.optString("userId");
        List<JSONObject> unread = new ArrayList<>();
        for (JSONObject group : groups)
            if (group.optInt("status") == 0 && isMember(group, userId) && !group.optString("creatorId").equals(userId))
                for (JSONObject notice : notices(group.optString("groupId")))
                    if (!contains(notice.optJSONArray("readBy"), userId))
                        unread.add(noticeView(group, notice, userId));
        return new JSONObject().put("notices", new JSONArray(page(unread, offset, count)));
    }

    private JSONObject createNotice(JSONObject user, JSONObject request) throws MTestMServer.Failure, JSONException {
        JSONObject group = managed(request.optString("groupId"), user);
        if (request.optString("title").trim().isEmpty() || request.optString("body").trim().isEmpty())
            throw new MTestMServer.Failure(400, 316, "The title and the text are required.");
        JSONObject notice = new JSONObject().put("noticeId", newId()).put("groupId", group.optString("groupId"))
                .put("title", request.optString("title").trim()).put("body", request.optString("body"))
                .put("isTop", request.optBoolean("isTop")).put("created", now())
                .put("authorId", user.optString("userId")).put("readBy", new JSONArray());
        notices(group.optString("groupId")).add(0, notice);
        return new JSONObject().put("noticeId", notice.optString("noticeId"));
    }

    private JSONObject findNotice(String noticeId) throws MTestMServer.Failure {
        for (List<JSONObject> list : notices.values())
            for (JSONObject notice : list)
                if (notice.optString("noticeId").equals(noticeId))
                    return notice;
        throw new MTestMServer.Failure(400, 317, "No such notice.");
    }

    private JSONObject deleteNotice(JSONObject user, String noticeId) throws MTestMServer.Failure {
        JSONObject notice = findNotice(noticeId);
        managed(notice.optString("groupId"), user);
        notices(notice.optString("groupId")).remove(notice);
        return new JSONObject();
    }

    private JSONObject readNotice(JSONObject user, String noticeId) throws MTestMServer.Failure, JSONException {
        JSONObject notice = findNotice(noticeId);
        String userId = user.optString("userId");
        if (!contains(notice.optJSONArray("readBy"), userId))
            notice.getJSONArray("readBy").put(userId);
        return new JSONObject();
    }

    // Shares

    private List<JSONObject> shares(String groupId) {
        return shares.computeIfAbsent(groupId, id -> new ArrayList<>());
    }

    private JSONObject publishedExam(String serverId) throws MTestMServer.Failure {
        for (JSONObject exam : server.publishedExams)
            if (exam.optString("serverId").equals(serverId))
                return exam;
        throw new MTestMServer.Failure(400, 318, "No such exam on the server.");
    }

    private JSONObject createShare(JSONObject user, JSONObject request) throws MTestMServer.Failure, JSONException {
        JSONArray groupIds = request.getJSONArray("groupIds");
        if (groupIds.length() == 0)
            throw new MTestMServer.Failure(400, 319, "Choose at least one group.");
        publishedExam(request.optString("serverId"));
        for (int i = 0; i < groupIds.length(); i++)
            managed(groupIds.optString(i), user);
        for (int i = 0; i < groupIds.length(); i++) {
            List<JSONObject> list = shares(groupIds.optString(i));
            list.removeIf(share -> share.optString("serverId").equals(request.optString("serverId")));
            list.add(0, new JSONObject().put("threadId", newId()).put("serverId", request.optString("serverId"))
                    .put("message", request.optString("message")).put("created", now()).put("authorId", user.optString("userId")));
        }
        return new JSONObject();
    }

    /** Shares as SentExam rows: threadId, serverId, title, version, created, downloaded, favorited, message, author*. */
    private JSONObject listShares(JSONObject user, String groupId, int offset, int count) throws MTestMServer.Failure, JSONException {
        JSONObject group = group(groupId);
        String userId = user.optString("userId");
        if (!canManage(group, userId) && !isMember(group, userId))
            throw new MTestMServer.Failure(400, 302, "You are not a member of this group.");
        JSONArray list = new JSONArray();
        for (JSONObject share : page(shares(groupId), offset, count)) {
            JSONObject exam = publishedExam(share.optString("serverId"));
            JSONObject author = userById(exam.optString("authorId", share.optString("authorId")));
            list.put(new JSONObject(share.toString()).put("title", exam.optString("title")).put("version", exam.optString("version"))
                    .put("downloaded", exam.optInt("downloaded")).put("favorited", exam.optInt("favorited"))
                    .put("authorId", author.optString("userId")).put("author", author.optString("name"))
                    .put("authorHasThumbnail", author.optBoolean("hasThumbnail")));
        }
        return new JSONObject().put("shares", list);
    }

    private JSONObject deleteShare(JSONObject user, String groupId, String serverId) throws MTestMServer.Failure {
        managed(groupId, user);
        if (!shares(groupId).removeIf(share -> share.optString("serverId").equals(serverId)))
            throw new MTestMServer.Failure(400, 320, "This exam is not shared in the group.");
        return new JSONObject();
    }

    // Homework

    /** examServerId -> {exam, media, markingOptions (question no -> {allowAnswer, ...})} of a homework's exam. */
    private final Map<String, JSONObject> homeworkExams = new HashMap<>();
    /** homeworkId -> memberId -> {answer, questionAnswers, handedIn, handedNo (redos: 0 for the first hand-in), marks, markerComment, marked}. */
    private final Map<String, Map<String, JSONObject>> answers = new HashMap<>();

    private Map<String, JSONObject> answersOf(String homeworkId) {
        return answers.computeIfAbsent(homeworkId, id -> new LinkedHashMap<>());
    }

    JSONObject homework(String homeworkId) throws MTestMServer.Failure {
        for (List<JSONObject> list : homeworks.values())
            for (JSONObject homework : list)
                if (homework.optString("homeworkId").equals(homeworkId))
                    return homework;
        throw new MTestMServer.Failure(400, 401, "No such homework.");
    }

    private JSONObject authored(String homeworkId, JSONObject user) throws MTestMServer.Failure {
        JSONObject homework = homework(homeworkId);
        managed(homework.optString("groupId"), user);
        return homework;
    }

    private static JSONArray questionsOf(JSONObject exam) {
        JSONArray questions = exam.optJSONArray("questions");
        return questions != null ? questions : new JSONArray();
    }

    private JSONObject publishHomework(JSONObject user, JSONObject request) throws MTestMServer.Failure, JSONException {
        JSONArray groupIds = request.getJSONArray("groupIds");
        JSONObject exam = request.getJSONObject("exam");
        if (request.optString("title").trim().isEmpty())
            throw new MTestMServer.Failure(400, 402, "The homework needs a title.");
        if (groupIds.length() == 0)
            throw new MTestMServer.Failure(400, 319, "Choose at least one group.");
        if (request.optLong("ended") <= request.optLong("started"))
            throw new MTestMServer.Failure(400, 403, "The end must be later than the start.");
        if (questionsOf(exam).length() == 0)
            throw new MTestMServer.Failure(400, 11, "The exam has no questions.");
        for (int i = 0; i < groupIds.length(); i++)
            managed(groupIds.optString(i), user);
        String examServerId = "hw" + newId();
        double maximum = 0;
        // markStatus: 0 nothing to mark; 1 a short answer or essay takes a marked answer, being marked until markEnd; 2 marked.
        int toMark = 0;
        JSONObject options = request.optJSONObject("markingOptions");
        for (int i = 0; i < questionsOf(exam).length(); i++) {
            JSONObject question = questionsOf(exam).optJSONObject(i);
            maximum += question.optDouble("score", 0);
            JSONObject option = options == null ? null : options.optJSONObject(String.valueOf(question.optInt("no")));
            toMark += (question.optInt("type") == 0 || question.optInt("type") == 7) && option != null && option.optBoolean("allowAnswer") ? 1 : 0;
        }
        exam = new JSONObject(exam.toString());
        exam.remove("id");
        exam.remove("folderId");
        exam.put("serverId", examServerId).put("latestServerId", examServerId).put("isHomework", true).put("isPrivate", true)
                .put("authorId", user.optString("userId")).put("author", memberName(group(groupIds.optString(0)), user.optString("userId")))
                .put("title", request.optString("title").trim()).put("desc", request.optString("desc"))
                .put("optionNoType", request.optInt("optionNoType")).put("duration", request.optInt("duration"))
                .put("randomQuestions", request.optBoolean("randomQuestions"));
        homeworkExams.put(examServerId, new JSONObject().put("exam", exam).put("media", request.optJSONObject("media"))
                .put("markingOptions", options));
        JSONArray ids = new JSONArray();
        for (int i = 0; i < groupIds.length(); i++) {
            JSONObject homework = new JSONObject().put("homeworkId", newId()).put("groupId", groupIds.optString(i))
                    .put("examServerId", examServerId).put("authorId", user.optString("userId"))
                    .put("title", request.optString("title").trim()).put("desc", request.optString("desc"))
                    .put("started", request.optLong("started")).put("ended", request.optLong("ended"))
                    .put("answerEnded", request.optLong("ended")).put("created", now())
                    .put("totalQuestionsCount", questionsOf(exam).length()).put("fullScore", maximum)
                    .put("markStatus", toMark > 0 ? 1 : 0).put("totalMarkCount", toMark).put("readBy", new JSONArray()).put("deletedBy", new JSONArray());
            for (String key : new String[]{"passScore", "duration", "seeResultAfterEnd", "randomQuestions", "redoMode", "rankExcluded",
                    "hideCorrectAnswer", "redoCanGiveHint", "cannotHalfwayQuit", "maxSwitchAppTimes", "oneSwitchDuration"})
                homework.put(key, request.opt(key) != null ? request.opt(key) : 0);
            homeworks.computeIfAbsent(groupIds.optString(i), id -> new ArrayList<>()).add(0, homework);
            group(groupIds.optString(i)).put("modified", now());
            ids.put(homework.optString("homeworkId"));
        }
        return new JSONObject().put("examServerId", examServerId).put("homeworkIds", ids);
    }

    /** A homework as a member sees it (that member's own fields), with the group's totals. */
    private JSONObject homeworkView(JSONObject homework, String viewerId, String memberId) throws MTestMServer.Failure, JSONException {
        JSONObject group = group(homework.optString("groupId"));
        JSONObject view = new JSONObject(homework.toString());
        view.remove("readBy");
        view.remove("deletedBy");
        long now = now();
        JSONObject mine = answersOf(homework.optString("homeworkId")).get(memberId);
        int total = 0;
        for (JSONObject member : members(group.optString("groupId")).values())
            total += member.optInt("status") == MEMBER && !canManage(group, member.optString("userId")) ? 1 : 0;
        int handedIn = 0;
        int passed = 0;
        int marked = 0;
        double sum = 0;
        double highest = 0;
        double lowest = 0;
        for (JSONObject answer : answersOf(homework.optString("homeworkId")).values()) {
            double score = answer.optDouble("score", 0);
            handedIn++;
            sum += score;
            highest = handedIn == 1 ? score : Math.max(highest, score);
            lowest = handedIn == 1 ? score : Math.min(lowest, score);
            passed += score >= homework.optDouble("passScore", 0) ? 1 : 0;
            marked += answer.optBoolean("marked") ? 1 : 0;
        }
        view.put("groupName", group.optString("name")).put("authorName", memberName(group, homework.optString("authorId")))
                .put("isStarted", now >= homework.optLong("started")).put("isEnded", now > homework.optLong("ended"))
                .put("isHandedIn", mine != null).put("handedNo", mine == null ? 0 : mine.optInt("handedNo"))
                .put("score", mine == null ? 0 : mine.optDouble("score", 0))
                .put("answeredQuestionsCount", mine == null ? 0 : mine.optJSONObject("answer").optInt("questions")
                        - mine.optJSONObject("answer").optInt("unanswers"))
                .put("isRead", contains(homework.optJSONArray("readBy"), viewerId))
                .put("total", total).put("totalHandedIn", handedIn).put("countPassed", passed).put("totalMarked", marked)
                .put("scoreTotal", sum).put("scoreHighest", highest).put("scoreLowest", lowest).put("statisticsCompleted", true)
                .put("isRedoing", false);
        return view;
    }

    /** Created (authored or managed groups) or received (joined groups) homeworks, newest first. */
    private JSONArray homeworkViews(JSONObject user, boolean created, String groupId, int offset, int count) throws MTestMServer.Failure, JSONException {
        String userId = user.optString("userId");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject group : groups) {
            if (group.optInt("status") != 0 || !groupId.isEmpty() && !group.optString("groupId").equals(groupId))
                continue;
            boolean manages = canManage(group, userId);
            if (created ? !manages : manages || !isMember(group, userId))
                continue;
            for (JSONObject homework : homeworksOf(group.optString("groupId")))
                if (!contains(homework.optJSONArray("deletedBy"), userId))
                    list.add(homework);
        }
        list.sort((a, b) -> Long.compare(b.optLong("created"), a.optLong("created")));
        JSONArray views = new JSONArray();
        for (JSONObject homework : page(list, offset, count))
            views.put(homeworkView(homework, userId, userId));
        return views;
    }

    private JSONObject listHomeworks(JSONObject user, JSONObject request) throws MTestMServer.Failure, JSONException {
        String examServerId = request.optString("examServerId");
        String memberId = request.optString("memberId");
        if (!memberId.isEmpty()) {
            JSONObject group = managed(request.optString("groupId"), user);
            JSONArray list = new JSONArray();
            for (JSONObject homework : page(homeworksOf(group.optString("groupId")), request.optInt("offset"), request.optInt("count")))
                list.put(homeworkView(homework, user.optString("userId"), memberId));
            return new JSONObject().put("homeworks", list);
        }
        if (!examServerId.isEmpty()) {
            JSONArray list = new JSONArray();
            JSONArray mine = homeworkViews(user, false, "", 0, Integer.MAX_VALUE);
            for (int i = 0; i < mine.length(); i++)
                if (mine.optJSONObject(i).optString("examServerId").equals(examServerId))
                    list.put(mine.optJSONObject(i));
            return new JSONObject().put("homeworks", list);
        }
        return new JSONObject().put("homeworks", homeworkViews(user, request.optBoolean("created"), request.optString("groupId"),
                request.optInt("offset"), request.optInt("count")));
    }

    /** The viewer's own homework, or (for a group manager) one member's. */
    private JSONObject getHomework(JSONObject user, JSONObject request) throws MTestMServer.Failure, JSONException {
        JSONObject homework = homework(request.optString("homeworkId"));
        JSONObject group = group(homework.optString("groupId"));
        String userId = user.optString("userId");
        String memberId = request.optString("memberId", userId);
        if (memberId.isEmpty())
            memberId = userId;
        if (!canManage(group, userId) && !(isMember(group, userId) && memberId.equals(userId)))
            throw new MTestMServer.Failure(400, 302, "You are not a member of this group.");
        return new JSONObject().put("homework", homeworkView(homework, userId, memberId));
    }

    private JSONObject readHomework(JSONObject user, String homeworkId) throws MTestMServer.Failure, JSONException {
        JSONObject homework = homework(homeworkId);
        if (!contains(homework.optJSONArray("readBy"), user.optString("userId")))
            homework.getJSONArray("readBy").put(user.optString("userId"));
        return new JSONObject();
    }

    /** The author (or a manager) deletes the homework; a member only hides it from own lists. */
    private JSONObject deleteHomework(JSONObject user, String homeworkId) throws MTestMServer.Failure, JSONException {
        JSONObject homework = homework(homeworkId);
        JSONObject group = group(homework.optString("groupId"));
        if (canManage(group, user.optString("userId"))) {
            homeworksOf(group.optString("groupId")).remove(homework);
            answers.remove(homeworkId);
        } else
            homework.getJSONArray("deletedBy").put(user.optString("userId"));
        return new JSONObject();
    }

    private JSONObject downloadHomework(JSONObject user, String homeworkId) throws MTestMServer.Failure, JSONException {
        JSONObject homework = homework(homeworkId);
        JSONObject group = group(homework.optString("groupId"));
        String userId = user.optString("userId");
        if (!canManage(group, userId) && !isMember(group, userId))
            throw new MTestMServer.Failure(400, 302, "You are not a member of this group.");
        JSONObject stored = homeworkExams.get(homework.optString("examServerId"));
        return new JSONObject().put("exam", stored.getJSONObject("exam")).put("media", stored.optJSONObject("media"))
                .put("markingOptions", stored.optJSONObject("markingOptions")).put("homework", homeworkView(homework, userId, userId));
    }

    private JSONObject handIn(JSONObject user, JSONObject request) throws MTestMServer.Failure, JSONException {
        JSONObject homework = homework(request.optString("homeworkId"));
        JSONObject group = group(homework.optString("groupId"));
        String userId = user.optString("userId");
        if (!isMember(group, userId) || canManage(group, userId))
            throw new MTestMServer.Failure(400, 302, "Only the group's members hand in homework.");
        if (now() < homework.optLong("started"))
            throw new MTestMServer.Failure(400, 404, "This homework has not started yet.");
        if (now() > homework.optLong("answerEnded"))
            throw new MTestMServer.Failure(400, 405, "This homework has ended.");
        JSONObject earlier = answersOf(homework.optString("homeworkId")).get(userId);
        if (earlier != null && homework.optInt("redoMode") == 0)
            throw new MTestMServer.Failure(400, 406, "This homework can be handed in once.");
        JSONObject answer = request.getJSONObject("answer");
        JSONObject handed = new JSONObject().put("memberId", userId).put("answer", answer)
                .put("questionAnswers", request.optJSONArray("questionAnswers")).put("handedIn", now())
                .put("handedNo", earlier == null ? 0 : earlier.optInt("handedNo") + 1)
                .put("score", answer.optDouble("score", 0)).put("duration", answer.optInt("duration"))
                .put("marks", new JSONObject()).put("marked", false);
        answersOf(homework.optString("homeworkId")).put(userId, handed);
        return new JSONObject().put("homework", homeworkView(homework, userId, userId));
    }

    private static JSONObject questionAnswer(JSONObject handed, int questionNo) {
        JSONArray list = handed.optJSONArray("questionAnswers");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject questionAnswer = list.optJSONObject(i);
            if (questionAnswer.optInt("questionNo", questionAnswer.optInt("no")) == questionNo)
                return questionAnswer;
        }
        return null;
    }

    /** A question answer's given answer: its units' answers joined by ","; a choice by the options' own numbers (shown shuffled). */
    private static String answerText(JSONObject questionAnswer) {
        JSONArray units = questionAnswer.optJSONArray("answers");
        String[] order = questionAnswer.optString("choiceOptionNoes").split(",");
        List<String> texts = new ArrayList<>();
        for (int i = 0; units != null && i < units.length(); i++) {
            String text = units.optJSONObject(i).optString("answer");
            int shown = text.matches("\\d+") ? Integer.parseInt(text) : 0;
            texts.add(shown >= 1 && shown <= order.length && !order[shown - 1].isEmpty() ? order[shown - 1] : text);
        }
        return String.join(",", texts);
    }

    /** A question answer's score: the marker's when marked, else the sheet's. */
    private static double questionScore(JSONObject handed, JSONObject questionAnswer, int questionNo) {
        JSONObject mark = handed.optJSONObject("marks") == null ? null : handed.optJSONObject("marks").optJSONObject(String.valueOf(questionNo));
        return mark != null ? mark.optDouble("score", 0) : questionAnswer == null ? 0 : questionAnswer.optDouble("score", 0);
    }

    private JSONObject statistics(JSONObject user, String homeworkId) throws MTestMServer.Failure, JSONException {
        JSONObject homework = authored(homeworkId, user);
        int questions = homework.optInt("totalQuestionsCount");
        JSONArray rates = new JSONArray();
        for (int no = 0; no < questions; no++) {
            int corrects = 0;
            for (JSONObject handed : answersOf(homeworkId).values()) {
                JSONObject questionAnswer = questionAnswer(handed, no);
                corrects += questionAnswer != null && questionAnswer.optBoolean("isCorrect") ? 1 : 0;
            }
            rates.put(answersOf(homeworkId).isEmpty() ? 0 : corrects * 100.0 / answersOf(homeworkId).size());
        }
        return new JSONObject().put("homework", homeworkView(homework, user.optString("userId"), user.optString("userId")))
                .put("correctRates", rates);
    }

    private JSONObject questionStatistics(JSONObject user, String homeworkId, int questionNo) throws MTestMServer.Failure, JSONException {
        authored(homeworkId, user);
        int corrects = 0;
        int wrongs = 0;
        int unanswers = 0;
        double total = 0;
        Map<String, Integer> byAnswer = new LinkedHashMap<>();
        Map<String, Integer> byScore = new LinkedHashMap<>();
        for (JSONObject handed : answersOf(homeworkId).values()) {
            JSONObject questionAnswer = questionAnswer(handed, questionNo);
            double score = questionScore(handed, questionAnswer, questionNo);
            total += score;
            byScore.merge(String.valueOf(score), 1, Integer::sum);
            if (questionAnswer == null || !questionAnswer.optBoolean("isAnswered")) {
                unanswers++;
                continue;
            }
            if (questionAnswer.optBoolean("isCorrect")) {
                corrects++;
                continue;
            }
            wrongs++;
            byAnswer.merge(answerText(questionAnswer), 1, Integer::sum);
        }
        int handedIn = Math.max(1, answersOf(homeworkId).size());
        JSONArray details = new JSONArray();
        for (Map.Entry<String, Integer> entry : byAnswer.entrySet())
            details.put(new JSONObject().put("answer", entry.getKey()).put("rate", entry.getValue() * 100.0 / handedIn));
        JSONArray scoreDetails = new JSONArray();
        for (Map.Entry<String, Integer> entry : byScore.entrySet())
            scoreDetails.put(new JSONObject().put("score", Double.parseDouble(entry.getKey())).put("rate", entry.getValue() * 100.0 / handedIn));
        JSONObject stat = new JSONObject().put("no", questionNo).put("answerNo", 0).put("rate", corrects * 100.0 / handedIn)
                .put("totalScore", total).put("corrects", corrects).put("wrongs", wrongs).put("unanswers", unanswers)
                .put("details", details).put("scoreDetails", scoreDetails);
        return new JSONObject().put("statistics", new JSONArray().put(stat));
    }

    /** Rows of a homework's members: score, duration, hand-in, marks; or of one question (a questionNo given, from 0). */
    private JSONObject memberScores(JSONObject user, JSONObject request) throws MTestMServer.Failure, JSONException {
        String homeworkId = request.optString("homeworkId");
        JSONObject homework = authored(homeworkId, user);
        JSONObject group = group(homework.optString("groupId"));
        int questionNo = request.optInt("questionNo");
        String keyword = request.optString("keyword").trim().toLowerCase();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject member : members(group.optString("groupId")).values()) {
            String memberId = member.optString("userId");
            if (member.optInt("status") != MEMBER || canManage(group, memberId))
                continue;
            JSONObject row = memberRow(group, member);
            if (!keyword.isEmpty() && !row.optString("name").toLowerCase().contains(keyword))
                continue;
            JSONObject handed = answersOf(homeworkId).get(memberId);
            JSONObject questionAnswer = handed == null ? null : questionAnswer(handed, questionNo);
            row.put("isHandedIn", handed != null).put("handedIn", handed == null ? 0 : handed.optLong("handedIn"))
                    .put("handedNo", handed == null ? 0 : handed.optInt("handedNo"))
                    .put("score", handed == null ? 0 : request.has("questionNo") ? questionScore(handed, questionAnswer, questionNo) : handed.optDouble("score", 0))
                    .put("duration", handed == null ? 0 : handed.optInt("duration"))
                    .put("isUnanswered", questionAnswer == null || !questionAnswer.optBoolean("isAnswered"))
                    .put("isCorrect", questionAnswer != null && questionAnswer.optBoolean("isCorrect"))
                    .put("markedCount", handed == null ? 0 : handed.optJSONObject("marks").length())
                    .put("totalMarkCount", handed == null ? 0 : homework.optInt("totalMarkCount"))
                    .put("markerComment", handed == null ? "" : handed.optString("markerComment"));
            rows.add(row);
        }
        rows.sort((a, b) -> Double.compare(b.optDouble("score"), a.optDouble("score")));
        return new JSONObject().put("members", new JSONArray(page(rows, request.optInt("offset"), request.optInt("count"))));
    }

    private JSONObject memberAnswer(JSONObject user, String homeworkId, String memberId) throws MTestMServer.Failure, JSONException {
        JSONObject homework = homework(homeworkId);
        if (!memberId.equals(user.optString("userId")))
            authored(homeworkId, user);
        JSONObject handed = answersOf(homework.optString("homeworkId")).get(memberId);
        if (handed == null)
            throw new MTestMServer.Failure(400, 407, "This member has not handed in.");
        return new JSONObject().put("answer", handed);
    }

    /** Marks {memberId, no, score, corrected, marked, markerComment}: per question scores set by a manager. */
    private JSONObject uploadMarks(JSONObject user, JSONObject request) throws MTestMServer.Failure, JSONException {
        String homeworkId = request.optString("homeworkId");
        JSONObject homework = authored(homeworkId, user);
        JSONArray marks = request.getJSONArray("marks");
        for (int i = 0; i < marks.length(); i++) {
            JSONObject mark = marks.getJSONObject(i);
            JSONObject handed = answersOf(homeworkId).get(mark.optString("memberId"));
            if (handed == null)
                throw new MTestMServer.Failure(400, 407, "This member has not handed in.");
            handed.getJSONObject("marks").put(String.valueOf(mark.optInt("no")), new JSONObject(mark.toString())
                    .put("markerId", user.optString("userId")));
            handed.put("markerComment", mark.optString("markerComment", handed.optString("markerComment")));
            double score = 0;
            JSONArray questionAnswers = handed.optJSONArray("questionAnswers");
            for (int q = 0; questionAnswers != null && q < questionAnswers.length(); q++) {
                int no = questionAnswers.optJSONObject(q).optInt("questionNo", questionAnswers.optJSONObject(q).optInt("no"));
                score += questionScore(handed, questionAnswers.optJSONObject(q), no);
            }
            handed.put("score", score).put("marked", handed.getJSONObject("marks").length() >= homework.optInt("totalMarkCount"));
        }
        return new JSONObject();
    }

    private JSONObject marks(JSONObject user, String homeworkId) throws MTestMServer.Failure, JSONException {
        authored(homeworkId, user);
        JSONArray list = new JSONArray();
        for (JSONObject handed : answersOf(homeworkId).values())
            for (java.util.Iterator<String> keys = handed.getJSONObject("marks").keys(); keys.hasNext(); )
                list.put(handed.getJSONObject("marks").getJSONObject(keys.next()));
        return new JSONObject().put("marks", list);
    }

    /** The group's rank: each member's total score and hand-ins since the last reset. */
    private JSONObject groupMemberScores(JSONObject user, JSONObject request) throws MTestMServer.Failure, JSONException {
        JSONObject group = managed(request.optString("groupId"), user);
        String keyword = request.optString("keyword").trim().toLowerCase();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject member : members(group.optString("groupId")).values()) {
            String memberId = member.optString("userId");
            if (member.optInt("status") != MEMBER || canManage(group, memberId))
                continue;
            JSONObject row = memberRow(group, member);
            if (!keyword.isEmpty() && !row.optString("name").toLowerCase().contains(keyword))
                continue;
            double total = 0;
            int count = 0;
            for (JSONObject homework : homeworksOf(group.optString("groupId"))) {
                JSONObject handed = answersOf(homework.optString("homeworkId")).get(memberId);
                if (handed != null && !homework.optBoolean("rankExcluded") && handed.optLong("handedIn") >= group.optLong("scoresResetAt")) {
                    total += handed.optDouble("score", 0);
                    count++;
                }
            }
            rows.add(row.put("totalScore", total).put("handedInCount", count));
        }
        rows.sort((a, b) -> request.optInt("order") == 1 ? Double.compare(b.optDouble("totalScore"), a.optDouble("totalScore"))
                : a.optString("name").compareTo(b.optString("name")));
        return new JSONObject().put("members", new JSONArray(page(rows, request.optInt("offset"), request.optInt("count"))));
    }
}
