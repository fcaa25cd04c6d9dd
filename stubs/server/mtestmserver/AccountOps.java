package mtestmserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Replacement server: the account, profile, VIP (never paid), notices, feedback, complaints, follows and statistics operations. */
final class AccountOps implements MTestMServer.Ops {
    static final long STORAGE_QUOTA = 100L * 1024 * 1024;
    static final long MONTH_QUESTIONS_QUOTA = 2000;

    private final MTestMServer server;
    /** Crash logs as sent ({userId, log}), addresses a reset link went to, e-mail codes by user name. */
    final List<JSONObject> crashLogs = new ArrayList<>();
    final List<String> resetMails = new ArrayList<>();
    final Map<String, String> emailCodes = new HashMap<>();
    final Map<String, String> thumbnails = new HashMap<>();
    /** userId -> the userIds that user follows. */
    final Map<String, Set<String>> follows = new HashMap<>();
    /** Notices to everybody ({noticeId, title, body, bodyUrl, noticeType, created}) and who read which. */
    final List<JSONObject> notices = new ArrayList<>();
    final Map<String, Set<String>> readNotices = new HashMap<>();
    /** Feedback threads ({feedbackId, ownerId, type, subject, status, sessions[]}), complaints, VIP orders. */
    final List<JSONObject> feedbacks = new ArrayList<>();
    final Map<String, byte[]> attachments = new HashMap<>();
    final List<JSONObject> complains = new ArrayList<>();
    final List<JSONObject> orders = new ArrayList<>();

    AccountOps(MTestMServer server) {
        this.server = server;
    }

    @Override
    public JSONObject answer(String operation, JSONObject request, String token) throws MTestMServer.Failure, JSONException {
        switch (operation) {
            case "account/resetPassword":
                return resetPassword(request.optString("emailAddress").trim().toLowerCase());
            case "account/createdInfo":
                return createdInfo(server.user(token).optString("userId"));
            case "account/storage":
                return storage(server.user(token));
            case "account/update":
                return update(server.user(token), request);
            case "account/updatePassword":
                checkPassword(server.user(token), request.optString("oldPassword"));
                return setPassword(server.user(token), request.optString("newPassword"));
            case "account/emailCode":
                return emailCode(server.user(token));
            case "account/updatePasswordByEmail":
                return updatePasswordByEmail(server.user(token), request);
            case "account/linkEmail":
                return linkEmail(server.user(token), request);
            case "account/deactivate":
                return deactivate(server.user(token));
            case "account/uploadThumbnail":
                server.user(token).put("hasThumbnail", true);
                thumbnails.put(server.user(token).optString("userId"), request.getString("image"));
                return new JSONObject();
            case "account/deleteThumbnail":
                server.user(token).put("hasThumbnail", false);
                thumbnails.remove(server.user(token).optString("userId"));
                return new JSONObject();
            case "users/thumbnail":
                return thumbnail(request.optString("userId"));
            case "account/hideExamRank":
                server.user(token).put("hideExamRank", request.optBoolean("hideExamRank"));
                return new JSONObject();
            case "account/deviceToken":
                server.user(token).put("deviceToken", request.optString("deviceToken"));
                return new JSONObject();
            case "account/companyInfo":
                server.user(token);
                throw new MTestMServer.Failure(400, 10, "You are not a member of this company.");
            case "account/facebookLogin":
            case "account/googleLogin":
                throw new MTestMServer.Failure(400, 11, "This sign-in service is not available. Please log in with your e-mail address.");
            case "app/crashLog":
                crashLogs.add(new JSONObject().put("userId", server.tokens.containsKey(token) ? server.user(token).optString("userId") : "")
                        .put("log", request.optString("log")));
                return new JSONObject();
            case "users/follow":
            case "users/unfollow":
                return follow(server.user(token), userById(request.optString("userId")), operation.equals("users/follow"));
            case "users/home":
                return new JSONObject().put("user", publicUser(userById(request.optString("userId")), viewerId(token)));
            case "users/basicInfo":
                return new JSONObject().put("user", asContact(publicUser(userById(request.optString("userId")), viewerId(token)), request, token));
            case "users/follows":
                return new JSONObject().put("users", page(followsOf(request.optString("userId")), request, viewerId(token)));
            case "users/followers":
                return new JSONObject().put("users", page(followersOf(request.optString("userId")), request, viewerId(token)));
            case "vip/pageData":
                return vipPageData(request.optString("theme"));
            case "vip/payRequest":
                return payRequest(server.user(token), request);
            case "vip/payResponse":
                return payResponse(server.user(token), request.optString("payId"));
            case "pay/details":
                return payDetails(server.user(token), request);
            case "notices/list":
                return noticeList(server.user(token).optString("userId"), request);
            case "notices/readAll":
                readNotices.computeIfAbsent(server.user(token).optString("userId"), id -> new LinkedHashSet<>())
                        .addAll(noticeIds());
                return new JSONObject().put("unreadNoticeCount", 0);
            case "notices/read":
                return readNotice(server.user(token).optString("userId"), request.optString("noticeId"));
            case "feedback/create":
                return createFeedback(ownerId(token, request), request);
            case "feedback/list":
                return feedbackList(ownerId(token, request), request);
            case "feedback/sessions":
                return feedbackSessions(ownerId(token, request), request);
            case "feedback/attachment":
                return attachment(ownerId(token, request), request);
            case "complain/add":
                complains.add(request.getJSONObject("complain").put("userId", viewerId(token)));
                return new JSONObject();
            default:
                return null;
        }
    }

    private JSONObject resetPassword(String emailAddress) throws MTestMServer.Failure {
        for (JSONObject user : server.users.values()) {
            if (user.optString("emailAddress").equalsIgnoreCase(emailAddress)) {
                resetMails.add(emailAddress);
                return new JSONObject();
            }
        }
        throw new MTestMServer.Failure(400, 4, "No account uses this e-mail address.");
    }

    private JSONObject createdInfo(String userId) throws JSONException {
        int exams = 0;
        for (JSONObject exam : server.publishedExams)
            exams += exam.optString("authorId").equals(userId) ? 1 : 0;
        int bundles = 0;
        for (JSONObject bundle : server.bundles)
            bundles += bundle.optString("authorId").equals(userId) ? 1 : 0;
        int groups = 0;
        for (JSONObject group : server.groupOps.groups)
            groups += group.optString("creatorId").equals(userId) ? 1 : 0;
        return new JSONObject().put("exams", exams).put("bundles", bundles).put("groups", groups).put("companies", 0);
    }

    private JSONObject storage(JSONObject user) throws JSONException {
        long used = 0;
        for (JSONObject exam : server.publishedExams)
            used += exam.optString("authorId").equals(user.optString("userId")) ? exam.optLong("storage") : 0;
        return new JSONObject().put("statusId", "").put("usedStorage", used).put("storageQuota", STORAGE_QUOTA)
                .put("monthDownloadQuestions", user.optLong("monthDownloadQuestions"))
                .put("monthQuestionsQuota", MONTH_QUESTIONS_QUOTA).put("signupType", 0)
                .put("hideExamRank", user.optBoolean("hideExamRank"));
    }

    private JSONObject update(JSONObject user, JSONObject request) throws MTestMServer.Failure, JSONException {
        if (request.optString("name").trim().isEmpty())
            throw new MTestMServer.Failure(400, 2, "The name is required.");
        user.put("name", request.optString("name").trim()).put("desc", request.optString("desc"));
        return new JSONObject().put("user", user);
    }

    private void checkPassword(JSONObject user, String password) throws MTestMServer.Failure {
        String key = user.optString("userName").toLowerCase();
        if (!server.passwordHashes.get(key).equals(MTestMServer.hash(key, password)))
            throw new MTestMServer.Failure(400, 3, "The password is wrong.");
    }

    private JSONObject setPassword(JSONObject user, String password) throws MTestMServer.Failure, JSONException {
        if (MTestMServer.passwordStrength(password) < 2)
            throw new MTestMServer.Failure(400, 5, "The new password is too weak.");
        String key = user.optString("userName").toLowerCase();
        server.passwordHashes.put(key, MTestMServer.hash(key, password));
        user.put("pwdStrength", MTestMServer.passwordStrength(password));
        return new JSONObject();
    }

    private JSONObject emailCode(JSONObject user) throws MTestMServer.Failure {
        if (user.optString("emailAddress").isEmpty())
            throw new MTestMServer.Failure(400, 6, "No e-mail address is linked to this account.");
        emailCodes.put(user.optString("userName").toLowerCase(), String.format("%06d", (int) (Math.random() * 1000000)));
        return new JSONObject();
    }

    private JSONObject updatePasswordByEmail(JSONObject user, JSONObject request) throws MTestMServer.Failure, JSONException {
        String code = emailCodes.get(user.optString("userName").toLowerCase());
        if (code == null || !code.equals(request.optString("code")))
            throw new MTestMServer.Failure(400, 7, "The verification code is wrong.");
        emailCodes.remove(user.optString("userName").toLowerCase());
        return setPassword(user, request.optString("newPassword"));
    }

    private JSONObject linkEmail(JSONObject user, JSONObject request) throws MTestMServer.Failure, JSONException {
        checkPassword(user, request.optString("password"));
        String emailAddress = request.optString("emailAddress").trim();
        if (!emailAddress.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new MTestMServer.Failure(400, 8, "The e-mail address is not valid.");
        for (JSONObject other : server.users.values())
            if (other != user && other.optString("emailAddress").equalsIgnoreCase(emailAddress))
                throw new MTestMServer.Failure(400, 9, "This e-mail address is used by another account.");
        user.put("emailAddress", emailAddress);
        return new JSONObject();
    }

    private JSONObject deactivate(JSONObject user) {
        String key = user.optString("userName").toLowerCase();
        server.users.remove(key);
        server.passwordHashes.remove(key);
        server.tokens.values().removeIf(key::equals);
        return new JSONObject();
    }

    private JSONObject thumbnail(String userId) throws MTestMServer.Failure, JSONException {
        String image = thumbnails.get(userId);
        if (image == null)
            throw new MTestMServer.Failure(400, 12, "This user has no picture.");
        return new JSONObject().put("image", image);
    }

    private String viewerId(String token) {
        String userName = server.tokens.get(token);
        return userName == null ? "" : server.users.get(userName).optString("userId");
    }

    JSONObject userById(String userId) throws MTestMServer.Failure {
        for (JSONObject user : server.users.values())
            if (user.optString("userId").equals(userId))
                return user;
        throw new MTestMServer.Failure(400, 13, "This user does not exist.");
    }

    private List<JSONObject> followsOf(String userId) throws MTestMServer.Failure {
        List<JSONObject> users = new ArrayList<>();
        for (String id : follows.getOrDefault(userId, new LinkedHashSet<>()))
            users.add(userById(id));
        return users;
    }

    private List<JSONObject> followersOf(String userId) {
        List<JSONObject> users = new ArrayList<>();
        for (JSONObject user : server.users.values())
            if (follows.getOrDefault(user.optString("userId"), new LinkedHashSet<>()).contains(userId))
                users.add(user);
        return users;
    }

    private JSONObject follow(JSONObject user, JSONObject followed, boolean add) throws MTestMServer.Failure, JSONException {
        if (user == followed)
            throw new MTestMServer.Failure(400, 14, "You cannot follow yourself.");
        Set<String> ids = follows.computeIfAbsent(user.optString("userId"), id -> new LinkedHashSet<>());
        if (add)
            ids.add(followed.optString("userId"));
        else
            ids.remove(followed.optString("userId"));
        user.put("followCount", ids.size());
        followed.put("followerCount", followersOf(followed.optString("userId")).size());
        return new JSONObject();
    }

    /** What others see of a user: no e-mail, mobile or tokens; counts and whether the viewer follows. */
    private JSONObject publicUser(JSONObject user, String viewerId) throws JSONException {
        String userId = user.optString("userId");
        int exams = 0;
        long downloads = 0;
        int favorites = 0;
        int reviews = 0;
        for (JSONObject exam : server.publishedExams) {
            if (exam.optString("authorId").equals(userId)) {
                exams++;
                downloads += exam.optLong("downloaded");
                favorites += exam.optInt("favorited");
                reviews += server.examOps.reviewsOf(exam.optString("serverId")).size();
            }
        }
        return new JSONObject().put("userId", userId).put("userName", user.optString("userName"))
                .put("name", user.optString("name")).put("displayedName", user.optString("name"))
                .put("desc", user.optString("desc")).put("hasThumbnail", user.optBoolean("hasThumbnail"))
                .put("isPartner", false).put("isPaid", false).put("created", user.optLong("created"))
                .put("examCount", exams).put("examDownloads", downloads).put("examFavorites", favorites).put("examReviews", reviews)
                .putOpt("thumbnailUrl", user.optBoolean("hasThumbnail") ? "http://" + server.host + "/thumbnails/" + userId : null)
                .put("followCount", follows.getOrDefault(userId, new LinkedHashSet<>()).size())
                .put("followerCount", followersOf(userId).size())
                .put("isMyFollow", follows.getOrDefault(viewerId, new LinkedHashSet<>()).contains(userId))
                .put("popularBundles", popularBundles(userId));
    }

    /** The signed-in viewer's contact settings of the user (isMyContact, alias, dontSendShares, hideHisShares), as the contact view answers them. */
    private JSONObject asContact(JSONObject user, JSONObject request, String token) throws MTestMServer.Failure, JSONException {
        if (!server.tokens.containsKey(token))
            return user;
        JSONObject contact = server.groupOps.answer("contacts/get", request, token).getJSONObject("contact");
        for (String key : new String[]{"isMyContact", "alias", "dontSendShares", "hideHisShares", "displayedName"})
            user.put(key, contact.get(key));
        return user;
    }

    private JSONArray popularBundles(String userId) {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject bundle : server.bundles)
            if (bundle.optString("authorId").equals(userId))
                mine.add(bundle);
        mine.sort((a, b) -> Long.compare(b.optLong("downloaded"), a.optLong("downloaded")));
        return new JSONArray(mine.subList(0, Math.min(3, mine.size())));
    }

    /** offset counts from 0: the screens send the count they already have. */
    private JSONArray page(List<JSONObject> users, JSONObject request, String viewerId) throws JSONException {
        String keyword = request.optString("keyword").toLowerCase();
        JSONArray page = new JSONArray();
        int skip = Math.max(0, request.optInt("offset"));
        for (JSONObject user : users) {
            if (!keyword.isEmpty() && !user.optString("name").toLowerCase().contains(keyword))
                continue;
            if (skip-- > 0)
                continue;
            if (page.length() == request.optInt("count"))
                break;
            page.put(publicUser(user, viewerId));
        }
        return page;
    }

    private JSONObject vipPageData(String theme) throws JSONException {
        JSONArray packages = new JSONArray()
                .put(new JSONObject().put("id", "1").put("title", "1 month").put("months", 1).put("price", 299)
                        .put("originalPrice", 399).put("productId", "vip_1_month"))
                .put(new JSONObject().put("id", "2").put("title", "12 months").put("months", 12).put("price", 2499)
                        .put("originalPrice", 4788).put("productId", "vip_12_months"));
        String colour = "night".equals(theme) ? "#dddddd" : "#333333";
        return new JSONObject().put("packages", packages).put("html", "<html><body style=\"color:" + colour
                + "\"><ul><li>No ads</li><li>Larger question bank</li><li>Larger custom tests</li></ul></body></html>");
    }

    private JSONObject payRequest(JSONObject user, JSONObject request) throws JSONException {
        String payId = UUID.randomUUID().toString();
        orders.add(new JSONObject().put("payId", payId).put("userId", user.optString("userId"))
                .put("months", request.optInt("months")).put("amount", request.optInt("amount"))
                .put("reason", request.optString("reason")).put("status", 0)
                .put("payMethod", request.optInt("payMethod")).put("price", request.optString("price")).put("created", System.currentTimeMillis() / 1000));
        return new JSONObject().put("payId", payId).put("orderParam", "");
    }

    /** Billing is not rebuilt: no purchase can be verified, so an order never becomes paid. */
    private JSONObject payResponse(JSONObject user, String payId) throws MTestMServer.Failure, JSONException {
        for (JSONObject order : orders)
            if (order.optString("payId").equals(payId) && order.optString("userId").equals(user.optString("userId")))
                return new JSONObject().put("payStatus", order.optInt("status")).put("vipExpired", 0).put("vipDaysLeft", 0);
        throw new MTestMServer.Failure(400, 15, "This order does not exist.");
    }

    /** The user's VIP orders, newest first, as the payment history rows read them; billing never pays, so they stay unpaid. */
    private JSONObject payDetails(JSONObject user, JSONObject request) throws JSONException {
        JSONArray page = new JSONArray();
        int skip = Math.max(0, request.optInt("offset"));
        for (int i = orders.size() - 1; i >= 0 && page.length() < request.optInt("count"); i--) {
            JSONObject order = orders.get(i);
            if (!order.optString("userId").equals(user.optString("userId")) || skip-- > 0)
                continue;
            page.put(new JSONObject().put("id", order.optString("payId"))
                    .put("summary", "VIP " + order.optInt("months") + (order.optInt("months") == 1 ? " month" : " months")
                            + (order.optInt("status") == 0 ? " (unpaid)" : ""))
                    .put("amount", order.optInt("amount")).put("payMethod", order.optInt("payMethod")).put("tradeType", 1)
                    .put("osType", 1).put("localizedAmount", !order.optString("price").isEmpty() ? order.optString("price")
                            : String.format(java.util.Locale.US, "%.2f", order.optInt("amount") / 100.0)).put("created", order.optLong("created")));
        }
        return new JSONObject().put("payDetails", page);
    }

    private List<String> noticeIds() {
        List<String> ids = new ArrayList<>();
        for (JSONObject notice : notices)
            ids.add(notice.optString("noticeId"));
        return ids;
    }

    int unreadNoticeCount(String userId) {
        Set<String> read = readNotices.getOrDefault(userId, new LinkedHashSet<>());
        int unread = 0;
        for (JSONObject notice : notices)
            unread += read.contains(notice.optString("noticeId")) ? 0 : 1;
        return unread;
    }

    private JSONObject noticeList(String userId, JSONObject request) throws JSONException {
        Set<String> read = readNotices.getOrDefault(userId, new LinkedHashSet<>());
        JSONArray page = new JSONArray();
        int skip = Math.max(0, request.optInt("offset"));
        for (int i = notices.size() - 1; i >= 0 && page.length() < request.optInt("count"); i--) {
            if (skip-- > 0)
                continue;
            page.put(new JSONObject(notices.get(i).toString()).put("isRead", read.contains(notices.get(i).optString("noticeId"))));
        }
        return new JSONObject().put("notices", page).put("unreadNoticeCount", unreadNoticeCount(userId));
    }

    private JSONObject readNotice(String userId, String noticeId) throws JSONException {
        readNotices.computeIfAbsent(userId, id -> new LinkedHashSet<>()).add(noticeId);
        return new JSONObject().put("unreadNoticeCount", unreadNoticeCount(userId));
    }

    /** A signed-in user's id, else the guest's device id ("guest:<uuid>"). */
    private String ownerId(String token, JSONObject request) throws MTestMServer.Failure {
        if (server.tokens.containsKey(token))
            return server.user(token).optString("userId");
        if (request.optString("uuid").isEmpty())
            throw new MTestMServer.Failure(401, 0, "Please log in.");
        return "guest:" + request.optString("uuid");
    }

    private JSONObject feedbackOf(String ownerId, String feedbackId) throws MTestMServer.Failure {
        for (JSONObject feedback : feedbacks)
            if (feedback.optString("feedbackId").equals(feedbackId) && feedback.optString("ownerId").equals(ownerId))
                return feedback;
        throw new MTestMServer.Failure(400, 16, "This feedback does not exist.");
    }

    private JSONObject createFeedback(String ownerId, JSONObject request) throws MTestMServer.Failure, JSONException {
        JSONObject sent = request.getJSONObject("feedback");
        JSONObject session = request.getJSONObject("session");
        if (session.optString("description").trim().isEmpty())
            throw new MTestMServer.Failure(400, 17, "Please describe the problem.");
        JSONObject feedback;
        if (sent.optString("feedbackId").isEmpty()) {
            if (sent.optString("subject").trim().isEmpty())
                throw new MTestMServer.Failure(400, 18, "Please enter a subject.");
            feedback = new JSONObject().put("feedbackId", String.valueOf(feedbacks.size() + 1)).put("ownerId", ownerId)
                    .put("type", sent.optInt("type")).put("subject", sent.optString("subject"))
                    .put("contactInfo", sent.optString("contactInfo")).put("mobile", sent.optString("mobile"))
                    .put("emailaddress", sent.optString("emailaddress")).put("status", 1)
                    .put("unreadReplies", 0).put("sessions", new JSONArray());
            feedbacks.add(feedback);
        } else {
            feedback = feedbackOf(ownerId, sent.optString("feedbackId"));
        }
        JSONArray sessions = feedback.getJSONArray("sessions");
        String sessionId = feedback.optString("feedbackId") + "-" + (sessions.length() + 1);
        JSONObject kept = new JSONObject().put("sessionId", sessionId).put("feedbackId", feedback.optString("feedbackId"))
                .put("type", 0).put("description", session.optString("description"))
                .put("osType", session.optInt("osType")).put("osVersion", session.optString("osVersion"))
                .put("appVersion", session.optString("appVersion")).put("replyIsRead", true)
                .put("created", System.currentTimeMillis() / 1000);
        for (String list : new String[]{"images", "videos", "attachments"}) {
            JSONArray files = session.optJSONArray(list);
            JSONArray keptFiles = new JSONArray();
            for (int i = 0; files != null && i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                String attachmentId = sessionId + "-" + list + "-" + (i + 1);
                attachments.put(attachmentId, java.util.Base64.getDecoder().decode(file.optString("content")));
                keptFiles.put(new JSONObject().put("attachmentId", attachmentId).put("type", file.optInt("type"))
                        .put("fileName", file.optString("fileName")));
            }
            kept.put(list, keptFiles);
        }
        sessions.put(kept);
        feedback.put("modified", System.currentTimeMillis() / 1000);
        return new JSONObject().put("feedback", summary(feedback));
    }

    private static JSONObject summary(JSONObject feedback) throws JSONException {
        JSONObject summary = new JSONObject(feedback.toString());
        summary.remove("sessions");
        summary.remove("ownerId");
        return summary;
    }

    private JSONObject feedbackList(String ownerId, JSONObject request) throws JSONException {
        JSONArray page = new JSONArray();
        int skip = Math.max(0, request.optInt("offset"));
        for (int i = feedbacks.size() - 1; i >= 0 && page.length() < request.optInt("count"); i--) {
            JSONObject feedback = feedbacks.get(i);
            if (!feedback.optString("ownerId").equals(ownerId) || skip-- > 0)
                continue;
            page.put(summary(feedback));
        }
        return new JSONObject().put("feedbacks", page);
    }

    private JSONObject feedbackSessions(String ownerId, JSONObject request) throws MTestMServer.Failure, JSONException {
        JSONObject feedback = feedbackOf(ownerId, request.optString("feedbackId"));
        feedback.put("unreadReplies", 0);
        JSONArray sessions = feedback.getJSONArray("sessions");
        JSONArray page = new JSONArray();
        for (int i = Math.max(0, request.optInt("offset")); i < sessions.length() && page.length() < request.optInt("count"); i++)
            page.put(sessions.get(i));
        return new JSONObject().put("feedback", summary(feedback)).put("sessions", page);
    }

    private JSONObject attachment(String ownerId, JSONObject request) throws MTestMServer.Failure, JSONException {
        feedbackOf(ownerId, request.optString("feedbackId"));
        byte[] content = attachments.get(request.optString("attachmentId"));
        if (content == null || !request.optString("attachmentId").startsWith(request.optString("sessionId") + "-"))
            throw new MTestMServer.Failure(400, 19, "This attachment does not exist.");
        return new JSONObject().put("content", java.util.Base64.getEncoder().encodeToString(content));
    }
}
