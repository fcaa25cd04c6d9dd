package mtestmserver;

import org.json.JSONException;
import org.json.JSONObject;

/** Replacement server: the answering operations that need the server: public questions, level-exam ranks, exam ranking (part C). */
final class AnswerOps implements MTestMServer.Ops {
    private final MTestMServer server;

    AnswerOps(MTestMServer server) {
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
