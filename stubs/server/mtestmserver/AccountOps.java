package mtestmserver;

import org.json.JSONException;
import org.json.JSONObject;

/** Replacement server: the account, profile, VIP (never paid), notices, feedback, complaints, follows and statistics operations (part A). */
final class AccountOps implements MTestMServer.Ops {
    private final MTestMServer server;

    AccountOps(MTestMServer server) {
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
