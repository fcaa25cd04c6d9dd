package mtestmserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Replacement server: the public exam operations: discovery, search, publish/update, download, favourites, reviews, rankings, sending exams to users, bundles. */
final class ExamOps implements MTestMServer.Ops {
    /** Exam server status: 0 normal, 10 outdated by a newer version. */
    static final int STATUS_NORMAL = 0;
    static final int STATUS_OUTDATED = 10;
    private static final int MAX_LISTED = 500;
    /** id, title, parent id (0 = top). */
    private static final Object[][] CATEGORIES = {
            {1, "Languages", 0}, {11, "English", 1}, {12, "Other languages", 1},
            {2, "Science", 0}, {21, "Mathematics", 2}, {22, "Physics", 2}, {23, "Chemistry", 2}, {24, "Biology", 2},
            {3, "Professional", 0}, {31, "Computing", 3}, {32, "Medicine", 3}, {33, "Law", 3}, {34, "Finance", 3},
            {4, "Other", 0}};

    private final MTestMServer server;
    /** serverId -> the whole published exam (sections, questions, levels) and its media (file name -> base64). */
    private final Map<String, JSONObject> contents = new HashMap<>();
    private final Map<String, JSONObject> media = new HashMap<>();
    /** userId -> favourited exam server ids / bundle ids. */
    private final Map<String, Set<String>> favorites = new HashMap<>();
    private final Map<String, Set<String>> bundleFavorites = new HashMap<>();
    /** {userId, serverId, firstDownloaded}. */
    private final List<JSONObject> downloads = new ArrayList<>();
    /** {serverId, examTitle, version, userId, userName, rating, review, modified, reply, replyModified, status}. */
    private final List<JSONObject> reviews = new ArrayList<>();
    /** {threadId, senderId, senderName, serverId, message, created, recipientIds}. */
    private final List<JSONObject> shares = new ArrayList<>();
    private int lastExamId;
    private int lastMtestmId;
    private int lastThreadId;
    private int lastBundleId;
    private int lastPayId;
    /** tier id, title, price in cents (no purchase is ever completed: billing is not rebuilt). */
    private static final int PAY_FAILED = 2;
    private static final Object[][] PRICE_TIERS = {{1, "Tier 1", 99}, {2, "Tier 2", 199}, {3, "Tier 3", 499}};

    ExamOps(MTestMServer server) {
        this.server = server;
    }

    @Override
    public JSONObject answer(String operation, JSONObject request, String token) throws MTestMServer.Failure, JSONException {
        switch (operation) {
            case "exams/upload":
                return upload(server.user(token), request);
            case "exams/update":
                return update(server.user(token), request.getJSONObject("exam"));
            case "exams/get":
                JSONObject exam = new JSONObject(visible(request.optString("serverId"), token).toString());
                return new JSONObject().put("exam", exam.putOpt("bundle", bundleOf(exam.optString("serverId"))));
            case "exams/download":
                return download(request.optString("serverId"), token);
            case "exams/content":
                return content(visible(request.optString("serverId"), token), request.optString("part"));
            case "exams/updateContent":
                return updateContent(server.user(token), request);
            case "exams/statistics":
                return new JSONObject().put("statistics", statistics(visible(request.optString("serverId"), token), token));
            case "exams/search":
                return page("exams", search(request.optString("keyword")), request);
            case "exams/all":
                return page("exams", all(request.optInt("orderBy")), request);
            case "exams/searched":
                JSONObject searched = visible(request.optString("serverId"), token);
                searched.put("searched", searched.optInt("searched") + 1);
                return new JSONObject();
            case "exams/favorite":
                return favorite(server.user(token), request.optString("serverId"), request.optBoolean("favorite"));
            case "exams/favorites":
                return page("exams", favoriteExams(server.user(token)), request);
            case "exams/uploaded":
                return page("exams", uploaded(token, request.optString("userId"), request.optBoolean("inTrash"),
                        request.optInt("orderBy")), request);
            case "exams/delete":
                return trash(server.user(token), request.optString("mtestmId"), true);
            case "exams/recover":
                return trash(server.user(token), request.optString("mtestmId"), false);
            case "exams/downloaded":
                return page("exams", downloaded(server.user(token), request.optInt("orderBy")), request);
            case "exams/deleteDownloaded":
                return deleteDownloaded(server.user(token), request.optString("serverId"));
            case "exams/categories":
                return categories(request.optInt("parentId"));
            case "exams/parentCategory":
                return parentCategory(request.optInt("categoryId"));
            case "exams/promotion":
                return promotion(request.optString("promotionId"));
            case "exams/marked":
                return page("exams", marked(server.user(token), request.optString("flag")), request);
            case "questions/preview":
                return publicQuestions(java.util.Collections.singletonList(visible(request.optString("serverId"), token)), "", request);
            case "questions/search":
                return publicQuestions(all(0), request.optString("keyword"), request);
            case "reviews/list":
                return page("reviews", reviewsOf(request.optString("serverId")), request);
            case "reviews/mine":
                return page("reviews", reviewsOfMyExams(server.user(token)), request);
            case "reviews/get":
                return myReview(server.user(token), request.optString("serverId"));
            case "reviews/save":
                return saveReview(server.user(token), request);
            case "reviews/delete":
                return deleteReview(server.user(token), request.optString("serverId"));
            case "reviews/reply":
                return reply(server.user(token), request);
            case "shares/send":
                return send(server.user(token), request);
            case "shares/sent":
                return page("exams", sent(server.user(token)), request);
            case "shares/deleteSent":
                return deleteSent(server.user(token), request.optString("threadId"));
            case "shares/recipients":
                return page("users", recipients(server.user(token), request.optString("threadId")), request);
            case "shares/received":
                return page("exams", received(server.user(token), request.optString("senderId")), request);
            case "bundles/save":
                return saveBundle(server.user(token), request.getJSONObject("bundle"), request.optString("logo"));
            case "bundles/get":
                return new JSONObject().put("bundle", bundleView(bundle(request.optString("bundleId")), token));
            case "bundles/uploaded":
                return page("bundles", bundlesOf(token, request.optString("userId"), request.optInt("orderBy")), request);
            case "bundles/downloaded":
                return page("bundles", downloadedBundles(token, request.optInt("orderBy")), request);
            case "bundles/favorites":
                return page("bundles", favoriteBundles(token, request.optInt("orderBy")), request);
            case "bundles/favorite":
                return favoriteBundle(server.user(token), request.optString("bundleId"), request.optBoolean("favorite"));
            case "bundles/delete":
                return deleteBundle(server.user(token), request.optString("bundleId"));
            case "bundles/availableExams":
                return page("exams", availableExams(server.user(token), request.optInt("orderBy")), request);
            case "bundles/priceTiers":
                return priceTiers();
            case "bundles/payRequest":
                server.user(token);
                bundle(request.optString("bundleId"));
                return new JSONObject().put("payId", "pay-" + (++lastPayId)).put("orderParam", "");
            case "bundles/payResponse":
                server.user(token);
                return new JSONObject().put("status", PAY_FAILED);
            default:
                return null;
        }
    }

    /** Listed in discovery and search: public, not in the trash, the latest version. */
    static boolean listed(JSONObject exam) {
        return !exam.optBoolean("isPrivate") && !exam.optBoolean("inTrash") && exam.optInt("status") == STATUS_NORMAL;
    }

    /** Publishes the exams of the operator's set-up, which its banners and promotions open, as its author's public exams. */
    void publishOperatorExams(JSONObject author, JSONArray exams) throws MTestMServer.Failure, JSONException {
        for (int i = 0; i < exams.length(); i++)
            upload(author, new JSONObject().put("exam", exams.getJSONObject(i)));
    }

    private JSONObject upload(JSONObject user, JSONObject request) throws MTestMServer.Failure, JSONException {
        JSONObject exam = new JSONObject(request.getJSONObject("exam").toString());
        if (exam.optString("title").trim().isEmpty())
            throw new MTestMServer.Failure(400, 10, "The exam needs a title.");
        JSONArray questions = exam.optJSONArray("questions");
        if ((questions == null || questions.length() == 0) && !exam.optBoolean("isLevelExam"))
            throw new MTestMServer.Failure(400, 11, "The exam has no questions.");
        String userId = user.optString("userId");
        String mtestmId = exam.optString("mtestmId");
        List<JSONObject> earlier = versions(userId, mtestmId);
        if (earlier.isEmpty())
            mtestmId = "m" + (++lastMtestmId);
        String serverId = String.valueOf(++lastExamId);
        long now = System.currentTimeMillis() / 1000;
        for (JSONObject version : earlier)
            version.put("status", STATUS_OUTDATED).put("latestServerId", serverId);
        exam.remove("id");
        exam.remove("folderId");
        exam.put("serverId", serverId).put("latestServerId", serverId).put("mtestmId", mtestmId)
                .put("authorId", userId).put("author", displayName(user))
                .put("isPrivate", request.optBoolean("isPrivate")).put("status", STATUS_NORMAL)
                .put("categoryTitle", categoryTitle(exam.optInt("categoryId")))
                .put("downloaded", 0).put("favorited", 0).put("created", now).put("modified", now)
                .put("inTrash", false);
        JSONObject files = request.optJSONObject("media");
        long storage = 0;
        for (Iterator<String> names = files == null ? null : files.keys(); names != null && names.hasNext(); )
            storage += files.optString(names.next()).length() * 3L / 4;
        exam.put("storage", storage);
        contents.put(serverId, exam);
        media.put(serverId, files != null ? files : new JSONObject());
        JSONObject header = header(exam);
        server.publishedExams.add(header);
        return new JSONObject().put("serverId", serverId).put("mtestmId", mtestmId).put("status", header.optInt("status"))
                .put("exam", header);
    }

    /** The exam's summary: no sections, questions or levels, but the number of levels. */
    private static JSONObject header(JSONObject exam) throws JSONException {
        JSONObject header = new JSONObject(exam.toString());
        header.put("levelsCount", exam.optJSONArray("levels") != null ? exam.optJSONArray("levels").length() : 0);
        header.remove("sections");
        header.remove("questions");
        header.remove("levels");
        return header;
    }

    private List<JSONObject> versions(String authorId, String mtestmId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject exam : server.publishedExams)
            if (!mtestmId.isEmpty() && exam.optString("mtestmId").equals(mtestmId) && exam.optString("authorId").equals(authorId))
                list.add(exam);
        return list;
    }

    /** The published exam, which only its author may change. */
    private JSONObject authorsExam(JSONObject user, String serverId) throws MTestMServer.Failure {
        JSONObject exam = find(serverId);
        if (!exam.optString("authorId").equals(user.optString("userId")))
            throw new MTestMServer.Failure(400, 12, "Only the author can change this exam.");
        return exam;
    }

    private JSONObject update(JSONObject user, JSONObject edited) throws MTestMServer.Failure, JSONException {
        JSONObject exam = authorsExam(user, edited.optString("serverId"));
        for (String key : new String[]{"title", "version", "desc", "keywords", "lastUpdates", "isPrivate", "categoryId",
                "optionNoType", "randomQuestions", "duration"}) {
            if (edited.has(key)) {
                exam.put(key, edited.get(key));
                contents.get(exam.optString("serverId")).put(key, edited.get(key));
            }
        }
        exam.put("categoryTitle", categoryTitle(exam.optInt("categoryId")));
        exam.put("modified", System.currentTimeMillis() / 1000);
        exam.put("revision", exam.optInt("revision") + 1);
        contents.get(exam.optString("serverId")).put("revision", exam.optInt("revision"));
        return new JSONObject().put("status", exam.optInt("status"));
    }

    private JSONObject find(String serverId) throws MTestMServer.Failure {
        for (JSONObject exam : server.publishedExams)
            if (exam.optString("serverId").equals(serverId))
                return exam;
        throw new MTestMServer.Failure(400, 96, "This exam is not on the server.");
    }

    private String userIdOf(String token) {
        String userName = server.tokens.get(token);
        return userName == null ? "" : server.users.get(userName).optString("userId");
    }

    /** The exam when the caller may see it: public ones, the author's, and those shared with the caller; one in its
     *  author's trash only to the author. */
    private JSONObject visible(String serverId, String token) throws MTestMServer.Failure {
        JSONObject exam = find(serverId);
        String userId = userIdOf(token);
        if (exam.optBoolean("inTrash") && !exam.optString("authorId").equals(userId))
            throw new MTestMServer.Failure(400, 96, "This exam is not on the server.");
        if (exam.optBoolean("isPrivate") && !exam.optString("authorId").equals(userId) && !sharedWith(serverId, userId))
            throw new MTestMServer.Failure(400, 21, "This exam is private.");
        return exam;
    }

    private boolean sharedWith(String serverId, String userId) {
        for (JSONObject share : shares)
            if (share.optString("serverId").equals(serverId) && contains(share.optJSONArray("recipientIds"), userId))
                return true;
        return false;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++)
            if (value.equals(array.optString(i)))
                return true;
        return false;
    }

    private JSONObject download(String serverId, String token) throws MTestMServer.Failure, JSONException {
        JSONObject exam = visible(serverId, token);
        String userId = userIdOf(token);
        if (!userId.isEmpty()) {
            boolean first = true;
            for (JSONObject download : downloads)
                if (download.optString("userId").equals(userId) && download.optString("serverId").equals(serverId)) {
                    first = false;
                    download.put("deleted", false);
                }
            if (first)
                downloads.add(new JSONObject().put("userId", userId).put("serverId", serverId)
                        .put("firstDownloaded", System.currentTimeMillis() / 1000));
        }
        exam.put("downloaded", exam.optInt("downloaded") + 1);
        JSONObject whole = new JSONObject(contents.get(serverId).toString());
        for (String key : new String[]{"title", "version", "desc", "keywords", "lastUpdates", "isPrivate", "categoryId",
                "categoryTitle", "status", "latestServerId", "modified", "downloaded", "favorited"})
            whole.put(key, exam.opt(key));
        return new JSONObject().put("exam", whole).put("media", media.get(serverId));
    }

    private JSONObject statistics(JSONObject exam, String token) throws JSONException {
        String serverId = exam.optString("serverId");
        Set<String> mine = favorites.get(userIdOf(token));
        List<JSONObject> examReviews = reviewsOf(serverId);
        float rating = 0;
        for (JSONObject review : examReviews)
            rating += review.optInt("rating");
        JSONObject statistics = new JSONObject();
        for (String key : new String[]{"serverId", "latestServerId", "isPrivate", "downloaded", "favorited", "isLevelExam",
                "status", "revision", "questionRevision", "sectionRevision", "levelRevision", "levelSectionRevision"})
            statistics.put(key, exam.opt(key));
        long logged = 0;
        for (JSONObject log : latestLogs(server.users.get(server.tokens.get(token)), serverId))
            logged = Math.max(logged, log.optLong("time"));
        statistics.put("wrongModified", logged).put("favoriteModified", logged).put("noteModified", logged)
                .put("masteredModified", logged)
                .put("levelAnswerModified", server.answerOps.levelAnswerModified(serverId, userIdOf(token)));
        server.answerOps.levelStanding(statistics, serverId, userIdOf(token));
        return statistics.put("myFavorited", mine != null && mine.contains(serverId))
                .put("totalReviews", examReviews.size())
                .put("averageRating", examReviews.isEmpty() ? 0 : rating / examReviews.size());
    }

    /** One part ("questions", "sections" or "levels") of a published exam with its revisions and media files. */
    private JSONObject content(JSONObject exam, String part) throws JSONException {
        JSONObject whole = contents.get(exam.optString("serverId"));
        JSONObject answer = new JSONObject().put(part, whole.optJSONArray(part) != null ? whole.optJSONArray(part) : new JSONArray());
        for (String key : new String[]{"questionRevision", "sectionRevision", "levelRevision", "levelSectionRevision"})
            answer.put(key, exam.optInt(key));
        return answer.put("media", media.get(exam.optString("serverId")));
    }

    /** The author's edited questions, sections or levels (by no) and their media files replace the published exam's,
     *  and that part's revision goes up; status 0: nothing waits for review. */
    private JSONObject updateContent(JSONObject user, JSONObject request) throws MTestMServer.Failure, JSONException {
        JSONObject exam = authorsExam(user, request.optString("serverId"));
        String part = request.optString("part");
        JSONObject whole = contents.get(exam.optString("serverId"));
        JSONArray items = whole.optJSONArray(part) != null ? whole.optJSONArray(part) : new JSONArray();
        JSONArray records = request.getJSONArray(part);
        for (int r = 0; r < records.length(); r++) {
            int i = 0;
            while (i < items.length() && items.getJSONObject(i).optInt("no") != records.getJSONObject(r).optInt("no"))
                i++;
            items.put(i, records.getJSONObject(r));
        }
        whole.put(part, items);
        JSONObject files = request.optJSONObject("media");
        for (Iterator<String> names = files == null ? null : files.keys(); names != null && names.hasNext(); ) {
            String name = names.next();
            media.get(exam.optString("serverId")).put(name, files.getString(name));
        }
        String revision = part.equals("questions") ? "questionRevision" : part.equals("sections") ? "sectionRevision" : "levelRevision";
        exam.put(revision, exam.optInt(revision) + 1);
        whole.put(revision, exam.optInt(revision));
        return new JSONObject().put("status", STATUS_NORMAL);
    }

    /** The user's latest uploaded question log of each question of the exam (none for a guest). */
    private List<JSONObject> latestLogs(JSONObject user, String serverId) {
        JSONArray logs = user == null ? null : server.questionLogs.get(user.optString("userId"));
        Map<Integer, JSONObject> latest = new HashMap<>();
        for (int i = 0; logs != null && i < logs.length(); i++) {
            JSONObject log = logs.optJSONObject(i);
            if (log != null && log.optString("serverId").equals(serverId))
                latest.put(log.optInt("questionNo"), log);
        }
        return new ArrayList<>(latest.values());
    }

    /** Public exams with the word in title, description, keywords or author; most downloaded or opened from a search first. */
    private List<JSONObject> search(String keyword) {
        String word = keyword.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject exam : server.publishedExams) {
            String text = (exam.optString("title") + "\n" + exam.optString("desc") + "\n" + exam.optString("keywords")
                    + "\n" + exam.optString("author")).toLowerCase(Locale.ROOT);
            if (listed(exam) && !word.isEmpty() && text.contains(word))
                found.add(exam);
        }
        found.sort(Comparator.comparingLong((JSONObject exam) -> exam.optLong("downloaded") + exam.optLong("searched")).reversed());
        return found;
    }

    /** orderBy 0: most downloaded first (top), 1: newest first (latest); at most 500; ties newest first. */
    private List<JSONObject> all(int orderBy) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject exam : server.publishedExams)
            if (listed(exam))
                list.add(0, exam);
        list.sort(Comparator.comparingLong((JSONObject exam) -> exam.optLong(orderBy == 0 ? "downloaded" : "created")).reversed());
        return list.size() > MAX_LISTED ? list.subList(0, MAX_LISTED) : list;
    }

    private JSONObject favorite(JSONObject user, String serverId, boolean favorite) throws MTestMServer.Failure, JSONException {
        JSONObject exam = find(serverId);
        Set<String> mine = favorites.computeIfAbsent(user.optString("userId"), id -> new LinkedHashSet<>());
        boolean changed = favorite ? mine.add(serverId) : mine.remove(serverId);
        if (changed)
            exam.put("favorited", exam.optInt("favorited") + (favorite ? 1 : -1));
        return new JSONObject();
    }

    private List<JSONObject> favoriteExams(JSONObject user) throws MTestMServer.Failure {
        List<JSONObject> list = new ArrayList<>();
        for (String serverId : favorites.getOrDefault(user.optString("userId"), new LinkedHashSet<>()))
            list.add(0, find(serverId));
        return list;
    }

    /** The latest version of each exam of a user; others see only public ones outside the trash. */
    private List<JSONObject> uploaded(String token, String userId, boolean inTrash, int orderBy) {
        boolean own = userId.equals(userIdOf(token));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject exam : server.publishedExams)
            if (exam.optString("authorId").equals(userId) && exam.optInt("status") != STATUS_OUTDATED
                    && exam.optBoolean("inTrash") == inTrash && (own || listed(exam)))
                list.add(exam);
        sort(list, orderBy);
        return list;
    }

    /** orderBy 0: title A-Z, 1: title Z-A, 2: modified oldest first, 3: modified newest first. */
    private static void sort(List<JSONObject> list, int orderBy) {
        Comparator<JSONObject> order = orderBy < 2
                ? Comparator.comparing((JSONObject exam) -> exam.optString("title").toLowerCase(Locale.ROOT))
                : Comparator.comparingLong((JSONObject exam) -> exam.optLong("modified"));
        list.sort(orderBy == 1 || orderBy == 3 ? order.reversed() : order);
    }

    private JSONObject trash(JSONObject user, String mtestmId, boolean inTrash) throws MTestMServer.Failure, JSONException {
        List<JSONObject> list = versions(user.optString("userId"), mtestmId);
        if (list.isEmpty())
            throw new MTestMServer.Failure(400, 96, "This exam is not on the server.");
        for (JSONObject exam : list)
            exam.put("inTrash", inTrash).put("modified", System.currentTimeMillis() / 1000);
        return new JSONObject();
    }

    private List<JSONObject> downloaded(JSONObject user, int orderBy) throws MTestMServer.Failure, JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject download : downloads)
            if (download.optString("userId").equals(user.optString("userId")) && !download.optBoolean("deleted"))
                list.add(new JSONObject(find(download.optString("serverId")).toString())
                        .put("firstDownloaded", download.optLong("firstDownloaded")));
        sort(list, orderBy);
        return list;
    }

    private JSONObject deleteDownloaded(JSONObject user, String serverId) throws JSONException {
        for (JSONObject download : downloads)
            if (download.optString("userId").equals(user.optString("userId")) && download.optString("serverId").equals(serverId))
                download.put("deleted", true);
        return new JSONObject();
    }

    private static String categoryTitle(int id) {
        for (Object[] category : CATEGORIES)
            if ((int) category[0] == id)
                return (String) category[1];
        return "";
    }

    private static int parentOf(int id) {
        for (Object[] category : CATEGORIES)
            if ((int) category[0] == id)
                return (int) category[2];
        return 0;
    }

    private JSONObject categories(int parentId) throws JSONException {
        JSONArray list = new JSONArray();
        for (Object[] category : CATEGORIES) {
            if ((int) category[2] != parentId)
                continue;
            boolean hasSub = false;
            for (Object[] other : CATEGORIES)
                hasSub |= (int) other[2] == (int) category[0];
            list.put(new JSONObject().put("id", category[0]).put("title", category[1]).put("hasSub", hasSub));
        }
        int parentParentId = parentOf(parentId);
        return new JSONObject().put("categories", list).put("parentParentId", parentParentId)
                .put("parentParentTitle", categoryTitle(parentParentId));
    }

    private JSONObject parentCategory(int categoryId) throws JSONException {
        int parentId = parentOf(categoryId);
        return new JSONObject().put("parentId", parentId).put("parentTitle", categoryTitle(parentId));
    }

    /** A promotion of the operator's set-up with its exams, else a category's page: its public exams, most downloaded first. */
    private JSONObject promotion(String promotionId) throws MTestMServer.Failure, JSONException {
        JSONArray promotions = server.onSite(server.setUp.getJSONArray("promotions"));
        for (int i = 0; i < promotions.length(); i++)
            if (promotions.getJSONObject(i).optString("promotionId").equals(promotionId)) {
                JSONObject promotion = promotions.getJSONObject(i);
                JSONArray serverIds = (JSONArray) promotion.remove("exams");
                JSONArray exams = new JSONArray();
                for (int j = 0; j < serverIds.length(); j++)
                    exams.put(find(serverIds.getString(j)));
                return new JSONObject().put("promotion", promotion).put("exams", exams);
            }
        int categoryId;
        try {
            categoryId = Integer.parseInt(promotionId);
        } catch (NumberFormatException e) {
            categoryId = 0;
        }
        String title = categoryTitle(categoryId);
        if (title.isEmpty())
            throw new MTestMServer.Failure(400, 22, "This promotion has ended.");
        List<JSONObject> exams = new ArrayList<>();
        for (JSONObject exam : all(0))
            if (exam.optInt("categoryId") == categoryId || parentOf(exam.optInt("categoryId")) == categoryId)
                exams.add(exam);
        JSONObject promotion = new JSONObject().put("promotionId", promotionId).put("title", title)
                .put("description", exams.size() + " exams").put("backgroundColor", "FFFFFF")
                .put("darkTextColor", "212121").put("lightTextColor", "757575").put("dividerLineColor", "E0E0E0")
                .put("bannerUrl", "");
        return new JSONObject().put("promotion", promotion).put("exams", new JSONArray(exams));
    }

    /**
     * The published exams in which the user's uploaded question logs ({serverId, questionNo, wronged,
     * favorited, noted}; the latest per question counts) flag questions: wronged, favorited or noted.
     */
    private List<JSONObject> marked(JSONObject user, String flag) throws MTestMServer.Failure, JSONException {
        JSONArray logs = server.questionLogs.get(user.optString("userId"));
        Map<String, JSONObject> latest = new HashMap<>();
        for (int i = 0; logs != null && i < logs.length(); i++) {
            JSONObject log = logs.optJSONObject(i);
            if (log != null && !log.optString("serverId").isEmpty())
                latest.put(log.optString("serverId") + "#" + log.optInt("questionNo"), log);
        }
        String countKey = flag.equals("wronged") ? "wrongs" : flag.equals("favorited") ? "favorites" : "notes";
        Map<String, JSONObject> rows = new HashMap<>();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject log : latest.values()) {
            if (!log.optBoolean(flag))
                continue;
            JSONObject row = rows.get(log.optString("serverId"));
            if (row == null) {
                JSONObject exam = find(log.optString("serverId"));
                row = new JSONObject().put("serverId", exam.optString("serverId")).put("title", exam.optString("title"))
                        .put("version", exam.optString("version")).put("author", exam.optString("author"))
                        .put("total", exam.optInt("questionsCount")).put("created", exam.optLong("created"));
                rows.put(exam.optString("serverId"), row);
                list.add(row);
            }
            row.put(countKey, row.optInt(countKey) + 1);
        }
        list.sort(Comparator.comparing((JSONObject row) -> row.optString("title")));
        return list;
    }

    /**
     * The questions of the exams whose stem text holds the keyword ("" = all): public question rows
     * { questionId, serverId, title (exam), version, authorId, authorName, questionsCount, questionNo,
     * type, highlightedText (stem text), downloaded, favorited, created, question }, and their total.
     */
    private JSONObject publicQuestions(List<JSONObject> exams, String keyword, JSONObject request) throws JSONException {
        String word = keyword.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject exam : exams) {
            JSONArray questions = contents.get(exam.optString("serverId")).optJSONArray("questions");
            for (int i = 0; questions != null && i < questions.length(); i++) {
                JSONObject question = questions.optJSONObject(i);
                StringBuilder text = new StringBuilder();
                JSONArray descs = question.optJSONArray("descs");
                for (int d = 0; descs != null && d < descs.length(); d++)
                    text.append(descs.optJSONObject(d).optString("text")).append(' ');
                if (!word.isEmpty() && !text.toString().toLowerCase(Locale.ROOT).contains(word))
                    continue;
                found.add(new JSONObject().put("questionId", Integer.parseInt(exam.optString("serverId")) * 10000 + question.optInt("no"))
                        .put("serverId", exam.optString("serverId")).put("title", exam.optString("title"))
                        .put("version", exam.optString("version")).put("authorId", exam.optString("authorId"))
                        .put("authorName", exam.optString("author")).put("questionsCount", exam.optInt("questionsCount"))
                        .put("questionNo", question.optInt("no")).put("type", question.optInt("type"))
                        .put("highlightedText", text.toString().trim()).put("downloaded", exam.optInt("downloaded"))
                        .put("favorited", exam.optInt("favorited")).put("created", exam.optLong("created"))
                        .put("question", question));
            }
        }
        return page("questions", found, request).put("total", found.size());
    }

    List<JSONObject> reviewsOf(String serverId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject review : reviews)
            if (review.optString("serverId").equals(serverId))
                list.add(0, review);
        return list;
    }

    private List<JSONObject> reviewsOfMyExams(JSONObject user) throws MTestMServer.Failure {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject review : reviews)
            if (find(review.optString("serverId")).optString("authorId").equals(user.optString("userId")))
                list.add(0, review);
        return list;
    }

    private JSONObject reviewOf(String serverId, String userId) {
        for (JSONObject review : reviews)
            if (review.optString("serverId").equals(serverId) && review.optString("userId").equals(userId))
                return review;
        return null;
    }

    private JSONObject myReview(JSONObject user, String serverId) throws JSONException {
        JSONObject review = reviewOf(serverId, user.optString("userId"));
        return review != null ? review : new JSONObject().put("rating", 0).put("review", "").put("status", 0);
    }

    private JSONObject saveReview(JSONObject user, JSONObject request) throws MTestMServer.Failure, JSONException {
        String serverId = request.optString("serverId");
        JSONObject exam = find(serverId);
        int rating = request.optInt("rating");
        if (rating < 1 || rating > 5)
            throw new MTestMServer.Failure(400, 30, "Please give the exam one to five stars.");
        JSONObject review = reviewOf(serverId, user.optString("userId"));
        if (review == null) {
            review = new JSONObject().put("serverId", serverId).put("userId", user.optString("userId"))
                    .put("reply", "").put("replyModified", 0);
            reviews.add(review);
        }
        review.put("userName", displayName(user)).put("examTitle", exam.optString("title"))
                .put("version", exam.optString("version")).put("rating", rating)
                .put("review", request.optString("review")).put("status", 0)
                .put("modified", System.currentTimeMillis() / 1000);
        return new JSONObject();
    }

    private JSONObject deleteReview(JSONObject user, String serverId) {
        reviews.remove(reviewOf(serverId, user.optString("userId")));
        return new JSONObject();
    }

    private JSONObject reply(JSONObject user, JSONObject request) throws MTestMServer.Failure, JSONException {
        String serverId = request.optString("serverId");
        if (!find(serverId).optString("authorId").equals(user.optString("userId")))
            throw new MTestMServer.Failure(400, 31, "Only the author of the exam can reply.");
        JSONObject review = reviewOf(serverId, request.optString("reviewerId"));
        if (review == null)
            throw new MTestMServer.Failure(400, 32, "This review was deleted.");
        review.put("reply", request.optString("reply")).put("replyModified", System.currentTimeMillis() / 1000);
        return new JSONObject();
    }

    private JSONObject send(JSONObject user, JSONObject request) throws MTestMServer.Failure, JSONException {
        String serverId = request.optString("serverId");
        JSONObject exam = find(serverId);
        if (exam.optBoolean("isPrivate") && !exam.optString("authorId").equals(user.optString("userId")))
            throw new MTestMServer.Failure(400, 21, "This exam is private.");
        JSONArray recipientIds = request.optJSONArray("recipientIds");
        if (recipientIds == null || recipientIds.length() == 0)
            throw new MTestMServer.Failure(400, 40, "Please choose whom to send the exam to.");
        JSONArray reached = new JSONArray();
        for (int i = 0; i < recipientIds.length(); i++) {
            if (userById(recipientIds.optString(i)) == null)
                throw new MTestMServer.Failure(400, 41, "Unknown recipient.");
            if (!server.groupOps.dontSendTo(user.optString("userId"), recipientIds.optString(i)))
                reached.put(recipientIds.optString(i));
        }
        if (reached.length() == 0)
            return new JSONObject();
        String threadId = String.valueOf(++lastThreadId);
        shares.add(new JSONObject().put("threadId", threadId).put("senderId", user.optString("userId"))
                .put("senderName", displayName(user)).put("serverId", serverId)
                .put("message", request.optString("message")).put("created", System.currentTimeMillis() / 1000)
                .put("recipientIds", reached));
        return new JSONObject().put("threadId", threadId);
    }

    private JSONObject userById(String userId) {
        for (JSONObject user : server.users.values())
            if (user.optString("userId").equals(userId))
                return user;
        return null;
    }

    private static String displayName(JSONObject user) {
        String name = user.optString("name");
        return name.isEmpty() ? user.optString("userName") : name;
    }

    /** A share row: the exam's header with the share's thread, message, time and sender. */
    private JSONObject shareRow(JSONObject share) throws MTestMServer.Failure, JSONException {
        JSONObject row = header(find(share.optString("serverId")));
        JSONObject sender = userById(share.optString("senderId"));
        JSONObject author = userById(row.optString("authorId"));
        return row.put("threadId", share.optString("threadId")).put("message", share.optString("message"))
                .put("created", share.optLong("created")).put("senderId", share.optString("senderId"))
                .put("senderName", share.optString("senderName"))
                .put("senderHasThumbnail", sender != null && sender.optBoolean("hasThumbnail"))
                .put("authorHasThumbnail", author != null && author.optBoolean("hasThumbnail"));
    }

    private List<JSONObject> sent(JSONObject user) throws MTestMServer.Failure, JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject share : shares)
            if (share.optString("senderId").equals(user.optString("userId")) && !share.optBoolean("deletedBySender"))
                list.add(0, shareRow(share));
        return list;
    }

    private JSONObject deleteSent(JSONObject user, String threadId) throws JSONException {
        for (JSONObject share : shares)
            if (share.optString("threadId").equals(threadId) && share.optString("senderId").equals(user.optString("userId")))
                share.put("deletedBySender", true);
        return new JSONObject();
    }

    private List<JSONObject> recipients(JSONObject user, String threadId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject share : shares) {
            if (!share.optString("threadId").equals(threadId) || !share.optString("senderId").equals(user.optString("userId")))
                continue;
            JSONArray ids = share.optJSONArray("recipientIds");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject recipient = userById(ids.optString(i));
                if (recipient != null)
                    list.add(recipient);
            }
        }
        return list;
    }

    private List<JSONObject> received(JSONObject user, String senderId) throws MTestMServer.Failure, JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject share : shares)
            if (contains(share.optJSONArray("recipientIds"), user.optString("userId"))
                    && (senderId.isEmpty() || share.optString("senderId").equals(senderId))
                    && !server.groupOps.hidesSharesOf(user.optString("userId"), share.optString("senderId")))
                list.add(0, shareRow(share));
        return list;
    }

    private JSONObject bundle(String bundleId) throws MTestMServer.Failure {
        for (JSONObject bundle : server.bundles)
            if (bundle.optString("id").equals(bundleId) && !bundle.optBoolean("deleted"))
                return bundle;
        throw new MTestMServer.Failure(400, 50, "This bundle is not on the server.");
    }

    /** A bundle as the caller sees it: favourite flag, and downloadable when free or the caller's own. */
    private JSONObject bundleView(JSONObject bundle, String token) throws JSONException {
        String userId = userIdOf(token);
        boolean own = bundle.optString("authorId").equals(userId);
        Set<String> mine = bundleFavorites.get(userId);
        return new JSONObject(bundle.toString()).put("myFavorited", mine != null && mine.contains(bundle.optString("id")))
                .put("purchased", false).put("canDownload", own || bundle.optInt("priceTierId") == 0)
                .put("isEditing", own);
    }

    private JSONObject saveBundle(JSONObject user, JSONObject edited, String logo) throws MTestMServer.Failure, JSONException {
        String userId = user.optString("userId");
        JSONArray exams = edited.optJSONArray("exams");
        if (edited.optString("title").trim().isEmpty())
            throw new MTestMServer.Failure(400, 51, "The bundle needs a title.");
        if (exams == null || exams.length() == 0)
            throw new MTestMServer.Failure(400, 52, "The bundle has no exams.");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < exams.length(); i++) {
            JSONObject exam = find(exams.optJSONObject(i).optString("serverId"));
            if (!exam.optString("authorId").equals(userId))
                throw new MTestMServer.Failure(400, 53, "Only your own exams can go into your bundle.");
            JSONObject row = new JSONObject();
            for (String key : new String[]{"serverId", "mtestmId", "title", "version", "storage", "created", "isPrivate",
                    "status", "favorited", "downloaded", "questionsCount"})
                row.put(key, exam.opt(key));
            rows.put(row.put("isFree", exams.optJSONObject(i).optBoolean("isFree")));
        }
        long now = System.currentTimeMillis() / 1000;
        JSONObject bundle;
        if (edited.optString("id").isEmpty()) {
            if (logo.isEmpty())
                throw new MTestMServer.Failure(400, 55, "The bundle needs a logo.");
            bundle = new JSONObject().put("id", "b" + (++lastBundleId)).put("authorId", userId).put("author", displayName(user))
                    .put("created", now).put("status", 0).put("favorited", 0).put("downloaded", 0).put("logoUrl", "");
            server.bundles.add(bundle);
        } else {
            bundle = bundle(edited.optString("id"));
            if (!bundle.optString("authorId").equals(userId))
                throw new MTestMServer.Failure(400, 54, "Only the author can change this bundle.");
        }
        for (String key : new String[]{"title", "desc", "keywords", "categoryId", "countryCode", "priceTierId", "priceTitle",
                "isVipFree", "isPrivate"})
            bundle.put(key, edited.opt(key));
        bundle.put("categoryTitle", categoryTitle(edited.optInt("categoryId"))).put("exams", rows).put("modified", now);
        return new JSONObject().put("bundleId", bundle.optString("id"));
    }

    /** The bundle (id, title, desc, logoUrl, created) an exam belongs to, or null. */
    private JSONObject bundleOf(String serverId) throws JSONException {
        for (JSONObject bundle : server.bundles) {
            JSONArray exams = bundle.optJSONArray("exams");
            for (int i = 0; !bundle.optBoolean("deleted") && exams != null && i < exams.length(); i++)
                if (exams.optJSONObject(i).optString("serverId").equals(serverId))
                    return new JSONObject().put("id", bundle.optString("id")).put("title", bundle.optString("title"))
                            .put("desc", bundle.optString("desc")).put("logoUrl", bundle.optString("logoUrl"))
                            .put("created", bundle.optLong("created"));
        }
        return null;
    }

    private List<JSONObject> bundlesOf(String token, String userId, int orderBy) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject bundle : server.bundles)
            if (bundle.optString("authorId").equals(userId) && !bundle.optBoolean("deleted"))
                list.add(bundleView(bundle, token));
        sort(list, orderBy);
        return list;
    }

    /** Bundles with an exam the caller downloaded. */
    private List<JSONObject> downloadedBundles(String token, int orderBy) throws MTestMServer.Failure, JSONException {
        String userId = server.user(token).optString("userId");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject download : downloads) {
            JSONObject of = download.optString("userId").equals(userId) ? bundleOf(download.optString("serverId")) : null;
            boolean listed = false;
            for (JSONObject bundle : list)
                listed |= of != null && bundle.optString("id").equals(of.optString("id"));
            if (of != null && !listed)
                list.add(bundleView(bundle(of.optString("id")), token));
        }
        sort(list, orderBy);
        return list;
    }

    private List<JSONObject> favoriteBundles(String token, int orderBy) throws MTestMServer.Failure, JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (String bundleId : bundleFavorites.getOrDefault(server.user(token).optString("userId"), new LinkedHashSet<>()))
            list.add(bundleView(bundle(bundleId), token));
        sort(list, orderBy);
        return list;
    }

    private JSONObject favoriteBundle(JSONObject user, String bundleId, boolean favorite) throws MTestMServer.Failure, JSONException {
        JSONObject bundle = bundle(bundleId);
        Set<String> mine = bundleFavorites.computeIfAbsent(user.optString("userId"), id -> new LinkedHashSet<>());
        if (favorite ? mine.add(bundleId) : mine.remove(bundleId))
            bundle.put("favorited", bundle.optInt("favorited") + (favorite ? 1 : -1));
        return new JSONObject();
    }

    private JSONObject deleteBundle(JSONObject user, String bundleId) throws MTestMServer.Failure, JSONException {
        JSONObject bundle = bundle(bundleId);
        if (!bundle.optString("authorId").equals(user.optString("userId")))
            throw new MTestMServer.Failure(400, 54, "Only the author can change this bundle.");
        bundle.put("deleted", true);
        return new JSONObject();
    }

    /** The caller's latest published exams, as bundle exam rows. */
    private List<JSONObject> availableExams(JSONObject user, int orderBy) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject exam : server.publishedExams)
            if (exam.optString("authorId").equals(user.optString("userId")) && exam.optInt("status") != STATUS_OUTDATED
                    && !exam.optBoolean("inTrash"))
                list.add(header(exam).put("isFree", false));
        sort(list, orderBy);
        return list;
    }

    private JSONObject priceTiers() throws JSONException {
        JSONArray tiers = new JSONArray();
        for (Object[] tier : PRICE_TIERS)
            tiers.put(new JSONObject().put("tierId", tier[0]).put("title", tier[1]).put("price", tier[2]));
        return new JSONObject().put("tiers", tiers);
    }

    /** The page [offset, offset + count) of a list under key. */
    private static JSONObject page(String key, List<JSONObject> list, JSONObject request) throws JSONException {
        int offset = Math.max(0, request.optInt("offset"));
        int count = request.has("count") ? request.optInt("count") : list.size();
        JSONArray page = new JSONArray();
        for (int i = offset; i < list.size() && page.length() < count; i++)
            page.put(list.get(i));
        return new JSONObject().put(key, page);
    }
}
