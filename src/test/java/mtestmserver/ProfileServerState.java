package mtestmserver;

import org.json.JSONObject;

import java.util.List;

/** What the profile, contact, feedback and payment tests read from (or add to) the replacement server's state. */
public final class ProfileServerState {
    private ProfileServerState() {
    }

    /** The avatar as uploaded (Base64 of the image file). */
    public static String thumbnail(MTestMServer server, String userId) {
        return server.accountOps.thumbnails.get(userId);
    }

    public static List<JSONObject> feedbacks(MTestMServer server) {
        return server.accountOps.feedbacks;
    }
}
