/*
 * Gives account tests static access to the fields of an MTestMServer: its users and tokens maps
 * and the collections held by its accountOps. Each list getter returns the server's own list
 * object rather than a new one, so a test sees later additions. addNotice writes a new notice
 * straight into that state.
 */
package mtestmserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** What the account tests read from (or add to) the replacement server's state. */
public final class AccountServerState {
    private AccountServerState() {
    }

    public static JSONObject user(MTestMServer server, String userName) {
        return server.users.get(userName);
    }

    public static int signedInTokens(MTestMServer server) {
        return server.tokens.size();
    }

    public static boolean hasThumbnail(MTestMServer server, String userId) {
        return server.accountOps.thumbnails.containsKey(userId);
    }

    public static List<String> resetMails(MTestMServer server) {
        return server.accountOps.resetMails;
    }

    public static List<JSONObject> crashLogs(MTestMServer server) {
        return server.accountOps.crashLogs;
    }

    public static List<JSONObject> complains(MTestMServer server) {
        return server.accountOps.complains;
    }

    public static List<JSONObject> orders(MTestMServer server) {
        return server.accountOps.orders;
    }

    public static String emailCode(MTestMServer server, String userName) {
        return server.accountOps.emailCodes.get(userName);
    }

    public static void addNotice(MTestMServer server, String title, String body) throws JSONException {
        // The id is the count before adding plus one, so a third notice gets "3"; created is in
        // whole seconds, not milliseconds.
        server.accountOps.notices.add(new JSONObject().put("noticeId", String.valueOf(server.accountOps.notices.size() + 1))
                .put("title", title).put("body", body).put("bodyUrl", "").put("noticeType", 1)
                .put("created", System.currentTimeMillis() / 1000));
    }
}
