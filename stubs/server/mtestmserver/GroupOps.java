package mtestmserver;

import org.json.JSONException;
import org.json.JSONObject;

/** Replacement server: the contacts, contact groups, groups (MTGroup), members, notices, shares and homework operations (part D, social). */
final class GroupOps implements MTestMServer.Ops {
    private final MTestMServer server;

    GroupOps(MTestMServer server) {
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
