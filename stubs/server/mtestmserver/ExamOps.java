package mtestmserver;

import org.json.JSONException;
import org.json.JSONObject;

/** Replacement server: the public exam operations: discovery, search, publish/update, download, favourites, reviews, rankings, sending exams to users, bundles (part D, exams). */
final class ExamOps implements MTestMServer.Ops {
    private final MTestMServer server;

    ExamOps(MTestMServer server) {
        this.server = server;
    }

    @Override
    public JSONObject answer(String operation, JSONObject request, String token) throws MTestMServer.Failure, JSONException {
        switch (operation) {
            default:
                return null;
        }
    }
}
