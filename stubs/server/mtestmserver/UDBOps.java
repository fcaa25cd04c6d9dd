package mtestmserver;

import org.json.JSONException;
import org.json.JSONObject;

/** Replacement server: the question bank (UDB) operations (part B, question bank). */
final class UDBOps implements MTestMServer.Ops {
    private final MTestMServer server;

    UDBOps(MTestMServer server) {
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
