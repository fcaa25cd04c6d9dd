package mtestmserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Replacement server: the answering operations that need the server: public questions, level-exam ranks, exam ranking, cleared question sets. */
final class AnswerOps implements MTestMServer.Ops {
    private final MTestMServer server;
    /** serverId -> userId -> the user's best handed-in test of that exam. */
    private final Map<String, Map<String, JSONObject>> results = new HashMap<>();
    /** serverId -> userId -> {Id, maxLevelNo, duration (s, summed over the best passes), levels:{no: duration}}. */
    private final Map<String, Map<String, JSONObject>> levelResults = new HashMap<>();

    AnswerOps(MTestMServer server) {
        this.server = server;
    }

    @Override
    public JSONObject answer(String operation, JSONObject request, String token) throws MTestMServer.Failure, JSONException {
        switch (operation) {
            case "exams/rank/submit":
                return submit(server.user(token), request);
            case "exams/rank":
                return rank(server.user(token), request);
            case "levels/rank/submit":
                return submitLevel(server.user(token), request);
            case "levels/rank":
                return levelRank(server.user(token), request);
            case "levels/bestAnswers":
                return bestLevels(server.user(token), request.optString("serverId"));
            case "questionLogs/clear":
                return clearQuestionLogs(server.user(token), request.optString("serverId"), request.optString("flag"));
            default:
                return null;
        }
    }

    /** A cleared wrong / favourite / mastered set: the flag leaves the user's question logs of that exam. */
    private JSONObject clearQuestionLogs(JSONObject user, String serverId, String flag) throws JSONException {
        JSONArray logs = server.questionLogs.get(user.optString("userId"));
        for (int i = 0; logs != null && i < logs.length(); i++)
            if (logs.getJSONObject(i).optString("serverId").equals(serverId))
                logs.getJSONObject(i).put(flag, false);
        return new JSONObject();
    }

    /** Keeps the better of the user's results: the higher score, then the shorter duration. */
    private synchronized JSONObject submit(JSONObject user, JSONObject request) throws JSONException {
        String serverId = request.optString("serverId");
        Map<String, JSONObject> exam = results.computeIfAbsent(serverId, k -> new HashMap<>());
        JSONObject old = exam.get(user.optString("userId"));
        JSONObject result = new JSONObject().put("Id", user.optString("userId"))
                .put("score", request.optDouble("score", 0)).put("questions", request.optInt("questions"))
                .put("corrects", request.optInt("corrects")).put("wrongs", request.optInt("wrongs"))
                .put("duration", request.optInt("duration")).put("handedIn", request.optLong("handedIn"));
        if (old == null || better(result, old, 0))
            exam.put(user.optString("userId"), result);
        return new JSONObject();
    }

    /** orderBy 0: score first; otherwise corrects first, then duration. */
    private static boolean better(JSONObject a, JSONObject b, int orderBy) {
        int first = orderBy == 0 ? Double.compare(a.optDouble("score"), b.optDouble("score"))
                : Integer.compare(a.optInt("corrects"), b.optInt("corrects"));
        if (first == 0 && orderBy != 0)
            first = Double.compare(a.optDouble("score"), b.optDouble("score"));
        return first != 0 ? first > 0 : a.optInt("duration") < b.optInt("duration");
    }

    private synchronized JSONObject rank(JSONObject user, JSONObject request) throws JSONException, MTestMServer.Failure {
        int orderBy = request.optInt("orderBy");
        List<JSONObject> rows = new ArrayList<>(results.getOrDefault(request.optString("serverId"), new HashMap<>()).values());
        rows.sort((a, b) -> better(a, b, orderBy) ? -1 : better(b, a, orderBy) ? 1 : 0);
        JSONArray page = new JSONArray();
        JSONObject myRank = new JSONObject().put("Id", user.optString("userId")).put("rank", 0);
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = withUser(new JSONObject(rows.get(i).toString()), i + 1);
            if (i >= request.optInt("offset") && page.length() < request.optInt("count"))
                page.put(row);
            if (row.optString("Id").equals(user.optString("userId")))
                myRank = row;
        }
        return new JSONObject().put("users", page).put("myRank", withUser(myRank, myRank.optInt("rank")));
    }

    private JSONObject withUser(JSONObject row, int rank) throws JSONException, MTestMServer.Failure {
        JSONObject user = server.accountOps.userById(row.optString("Id"));
        return row.put("rank", rank).put("name", user == null ? "" : user.optString("name"))
                .put("hasThumbnail", user != null && user.optBoolean("hasThumbnail"));
    }

    /** A passed level: the user's fastest pass of each level counts; returns the level's and the total rank. */
    private synchronized JSONObject submitLevel(JSONObject user, JSONObject request) throws JSONException, MTestMServer.Failure {
        Map<String, JSONObject> exam = levelResults.computeIfAbsent(request.optString("serverId"), k -> new HashMap<>());
        JSONObject mine = exam.computeIfAbsent(user.optString("userId"), k -> new JSONObject());
        JSONObject levels = mine.optJSONObject("levels") != null ? mine.optJSONObject("levels") : new JSONObject();
        String levelNo = String.valueOf(request.optInt("levelNo"));
        boolean isNew = !levels.has(levelNo) || request.optInt("duration") < levels.optInt(levelNo);
        if (isNew) {
            levels.put(levelNo, request.optInt("duration"));
            mine.put("modified", System.currentTimeMillis() / 1000);
        }
        int maxLevelNo = -1, duration = 0;
        for (java.util.Iterator<String> keys = levels.keys(); keys.hasNext(); ) {
            String key = keys.next();
            maxLevelNo = Math.max(maxLevelNo, Integer.parseInt(key));
            duration += levels.optInt(key);
        }
        mine.put("Id", user.optString("userId")).put("levels", levels).put("maxLevelNo", maxLevelNo).put("duration", duration);
        int levelRank = 1;
        for (JSONObject other : exam.values()) {
            JSONObject otherLevels = other.optJSONObject("levels");
            if (other != mine && otherLevels != null && otherLevels.has(levelNo) && otherLevels.optInt(levelNo) < levels.optInt(levelNo))
                levelRank++;
        }
        return new JSONObject().put("levelRank", levelRank).put("totalRank", sortedLevels(exam).indexOf(mine) + 1)
                .put("isNewRank", isNew).put("maxLevelNo", maxLevelNo);
    }

    /** When the user's passed levels of the exam last changed (0 for none or a guest). */
    synchronized long levelAnswerModified(String serverId, String userId) {
        JSONObject mine = levelResults.getOrDefault(serverId, new HashMap<>()).get(userId);
        return mine == null ? 0 : mine.optLong("modified");
    }

    /** The user's passed levels of the exam: level number -> best duration. */
    private synchronized JSONObject bestLevels(JSONObject user, String serverId) throws JSONException {
        JSONObject mine = levelResults.getOrDefault(serverId, new HashMap<>()).get(user.optString("userId"));
        JSONObject levels = mine == null ? null : mine.optJSONObject("levels");
        return new JSONObject().put("levels", levels != null ? levels : new JSONObject());
    }

    private static List<JSONObject> sortedLevels(Map<String, JSONObject> exam) {
        List<JSONObject> rows = new ArrayList<>(exam.values());
        rows.sort((a, b) -> a.optInt("maxLevelNo") != b.optInt("maxLevelNo") ? b.optInt("maxLevelNo") - a.optInt("maxLevelNo")
                : a.optInt("duration") - b.optInt("duration"));
        return rows;
    }

    /** The user's place in a level exam's ranking as the exam's statistics carry it: totalLevelRank (0 unranked), maxLevelNo. */
    synchronized JSONObject levelStanding(JSONObject statistics, String serverId, String userId) throws JSONException {
        List<JSONObject> rows = sortedLevels(levelResults.getOrDefault(serverId, new HashMap<>()));
        statistics.put("totalLevelRank", 0).put("maxLevelNo", -1);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).optString("Id").equals(userId))
                statistics.put("totalLevelRank", i + 1).put("maxLevelNo", rows.get(i).optInt("maxLevelNo"));
        return statistics;
    }

    /** Users by the highest level passed, then the shorter time. */
    private synchronized JSONObject levelRank(JSONObject user, JSONObject request) throws JSONException, MTestMServer.Failure {
        List<JSONObject> rows = sortedLevels(levelResults.getOrDefault(request.optString("serverId"), new HashMap<>()));
        JSONArray page = new JSONArray();
        JSONObject myRank = new JSONObject().put("Id", user.optString("userId")).put("rank", 0).put("maxLevelNo", -1);
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = withUser(new JSONObject(rows.get(i).toString()), i + 1);
            row.remove("levels");
            if (i >= request.optInt("offset") && page.length() < request.optInt("count"))
                page.put(row);
            if (row.optString("Id").equals(user.optString("userId")))
                myRank = row;
        }
        return new JSONObject().put("users", page).put("myRank", withUser(myRank, myRank.optInt("rank")));
    }
}
