package mtestmserver;

import org.json.JSONArray;

/** What the question-mark tests read from the replacement server's question logs. */
public final class QuestionLogServerState {
    private QuestionLogServerState() {
    }

    /** Whether any of the user's uploaded question logs has the flag set. */
    public static boolean flagged(MTestMServer server, String userId, String flag) {
        JSONArray logs = server.questionLogs.get(userId);
        for (int i = 0; logs != null && i < logs.length(); i++)
            if (logs.optJSONObject(i).optBoolean(flag))
                return true;
        return false;
    }
}
