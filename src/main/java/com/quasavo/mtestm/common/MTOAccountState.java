package com.quasavo.mtestm.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What MTOAccount's handle stands for: the signed-in user (the server's user record), its token,
 * the profile being typed in before registration or login, the client app details and the
 * server client. The session is kept in the local store, so it outlives the process; so are the
 * account's contacts and contact groups, loaded at sign-in and dropped at sign-out.
 */
final class MTOAccountState {
    private static final String SETTING = "account";

    final MTOLocalStore store;
    final MTOServerClient client;
    final MTOErrorSlot errors = new MTOErrorSlot();
    /** token, loginType, currentCompanyId, user, companies and the typed profile fields. */
    final JSONObject session;
    private final JSONObject clientApp = new JSONObject();

    MTOAccountState(MTOLocalStore store, String hostUrl, String caCertPath) {
        this.store = store;
        this.client = new MTOServerClient(hostUrl, caCertPath);
        this.session = store.getJsonSetting(SETTING);
        client.setToken(session.optString("token"));
    }

    static MTOAccountState of(long accountHandle) {
        return MTOHandleRegistry.get(accountHandle);
    }

    /** The device and app details sent with login (app version, language, screen size, ...). */
    synchronized void setClientApp(String key, Object value) {
        try {
            clientApp.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized JSONObject clientApp() {
        try {
            return new JSONObject(clientApp.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized String sessionString(String key) {
        return session.optString(key);
    }

    synchronized int sessionInt(String key) {
        return session.optInt(key);
    }

    synchronized JSONArray companies() {
        JSONArray companies = session.optJSONArray("companies");
        return companies != null ? companies : new JSONArray();
    }

    synchronized boolean signedIn() {
        return session.optString("token").length() > 0;
    }

    synchronized JSONObject user() {
        JSONObject user = session.optJSONObject("user");
        return user != null ? user : new JSONObject();
    }

    /** A user field when signed in, else the one typed in (setName, setUserName, ...). */
    synchronized String profileString(String key) {
        return signedIn() ? user().optString(key) : session.optString(key);
    }

    /** Sets a user field when signed in (kept until sent by update), else a typed-in one. */
    synchronized void setProfile(String key, String value) {
        if (!signedIn()) {
            set(key, value);
            return;
        }
        try {
            set("user", new JSONObject(user().toString()).put(key, value));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void set(String key, Object value) {
        try {
            session.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        store.setSetting(SETTING, session.toString());
    }

    synchronized void signIn(JSONObject response, int loginType) {
        set("token", response.optString("token"));
        set("user", response.optJSONObject("user"));
        set("companies", response.has("companies") ? response.optJSONArray("companies") : new JSONArray());
        set("loginType", loginType);
        set("userName", response.optJSONObject("user").optString("userName"));
        client.setToken(session.optString("token"));
        JSONObject contacts = client.call("contacts/list", new JSONObject(), new MTOErrorSlot());
        JSONObject groups = client.call("contactGroups/list", new JSONObject(), new MTOErrorSlot());
        MTOContactManager.replaceLocal(store, "contact", "userId", contacts == null ? null : contacts.optJSONArray("contacts"));
        MTOContactManager.replaceLocal(store, "contactGroup", "groupId", groups == null ? null : groups.optJSONArray("groups"));
    }

    synchronized void signOut() {
        session.remove("token");
        session.remove("user");
        session.remove("companies");
        set("currentCompanyId", "");
        client.setToken("");
        MTOContactManager.replaceLocal(store, "contact", "userId", null);
        MTOContactManager.replaceLocal(store, "contactGroup", "groupId", null);
    }

    /** A server call whose errors go to the given slot; a refused token ends the local session. */
    JSONObject call(String operation, JSONObject request, MTOErrorSlot slot) {
        slot.clear();
        JSONObject response = client.call(operation, request, slot);
        if (response == null && signedIn()) {
            MTOError error = new MTOError(slot.handle());
            if (error.getRetCode() == MTOError.MTRetCode_Http_Not_Authorized
                    || error.getRetCode() == MTOError.MTRetCode_Invalid_RefreshToken)
                signOut();
        }
        return response;
    }

    /** The JSON record behind a record wrapper's handle (an empty one for none). */
    static JSONObject record(long handle) {
        JSONObject record = MTOHandleRegistry.get(handle);
        return record != null ? record : new JSONObject();
    }

    static void put(long handle, String key, Object value) {
        JSONObject record = record(handle);
        synchronized (record) {
            try {
                record.put(key, value);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A server call whose answer only tells success: 0 or the error's retCode. */
    int run(String operation, JSONObject request) {
        return retCode(call(operation, request, errors));
    }

    int retCode(JSONObject response) {
        return response != null ? 0 : new MTOError(errors.handle()).getRetCode();
    }

    static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2)
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
