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

    /** A reply from the server side (a session of type 1) added to the feedback thread. */
    public static void reply(MTestMServer server, String feedbackId, String text) throws org.json.JSONException {
        for (JSONObject feedback : server.accountOps.feedbacks) {
            if (feedback.optString("feedbackId").equals(feedbackId)) {
                org.json.JSONArray sessions = feedback.getJSONArray("sessions");
                sessions.put(new JSONObject().put("sessionId", feedbackId + "-" + (sessions.length() + 1)).put("feedbackId", feedbackId)
                        .put("type", 1).put("description", text).put("replyIsRead", false)
                        .put("created", System.currentTimeMillis() / 1000));
                feedback.put("unreadReplies", feedback.optInt("unreadReplies") + 1);
            }
        }
    }
}
