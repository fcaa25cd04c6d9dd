package com.quasavo.mtestm.common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a manager's handle (MTOExamManager, MTOContactManager) stands for: the local store, the
 * account whose server client and token it uses, its last-error slot, and the last answer of each
 * server operation whose parts the UI reads one by one (e.g. getDiscoveryHome, then the hot exams).
 */
final class MTOManagerState {
    final MTOLocalStore store;
    final MTOAccountState account;
    final MTOErrorSlot errors = new MTOErrorSlot();
    final Map<String, JSONObject> lastResponses = new ConcurrentHashMap<>();
    volatile boolean stopUploading;

    MTOManagerState(long localDBHandle, long accountHandle) {
        store = MTOLocalStore.of(localDBHandle);
        account = MTOAccountState.of(accountHandle);
    }

    static MTOManagerState of(long managerHandle) {
        return MTOHandleRegistry.get(managerHandle);
    }

    /** Runs a server operation and keeps its answer; returns 0 or the error's retCode. */
    int fetch(String operation, JSONObject request) {
        JSONObject response = account.call(operation, request, errors);
        if (response == null)
            return new MTOError(errors.handle()).getRetCode();
        lastResponses.put(operation, response);
        return 0;
    }

    JSONObject last(String operation) {
        JSONObject response = lastResponses.get(operation);
        return response != null ? response : new JSONObject();
    }

    /** One registry handle per record of the array (none for a missing array). */
    static long[] handles(JSONArray records) {
        long[] handles = new long[records == null ? 0 : records.length()];
        for (int i = 0; i < handles.length; i++)
            handles[i] = MTOHandleRegistry.put(records.optJSONObject(i));
        return handles;
    }
}
