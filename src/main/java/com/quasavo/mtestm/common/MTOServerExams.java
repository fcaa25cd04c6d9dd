package com.quasavo.mtestm.common;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The exam manager's calls on published exams: each runs one server operation on the
 * manager's account and turns its answer into record handles or out-values.
 */
final class MTOServerExams {
    private MTOServerExams() {
    }

    static int retCode(long manager) {
        return new MTOError(MTOManagerState.of(manager).errors.handle()).getRetCode();
    }

    static int run(long manager, String operation, Object... keysAndValues) {
        return MTOManagerState.of(manager).fetch(operation, MTOAccountState.json(keysAndValues));
    }

    /** The answer of a successful operation, or null after recording its error. */
    static JSONObject answer(long manager, String operation, Object... keysAndValues) {
        MTOManagerState state = MTOManagerState.of(manager);
        return state.fetch(operation, MTOAccountState.json(keysAndValues)) == 0 ? state.last(operation) : null;
    }

    /** One handle per record of the answer's list (none after an error). */
    static long[] list(long manager, String operation, String key, Object... keysAndValues) {
        JSONObject answer = answer(manager, operation, keysAndValues);
        return MTOManagerState.handles(answer == null ? null : answer.optJSONArray(key));
    }

    static long[] page(long manager, String operation, String key, int offset, int count, Object... keysAndValues) {
        Object[] request = Arrays.copyOf(keysAndValues, keysAndValues.length + 4);
        request[keysAndValues.length] = "offset";
        request[keysAndValues.length + 1] = offset;
        request[keysAndValues.length + 2] = "count";
        request[keysAndValues.length + 3] = count;
        return list(manager, operation, key, request);
    }

    /** A server exam as an exam record: mine when I published it, else a downloaded one. */
    static long serverExam(long manager, JSONObject exam) {
        String userId = MTOManagerState.of(manager).account.user().optString("userId");
        MTOExamStore.put(exam, "sourceType", !userId.isEmpty() && userId.equals(exam.optString("authorId"))
                ? MTOExamManager.MTExamSourceType_MyPublished : MTOExamManager.MTExamSourceType_OtherPublished);
        return MTOHandleRegistry.put(exam);
    }

    static int getExam(long manager, String serverId, MTOLong outHandle) {
        JSONObject answer = answer(manager, "exams/get", "serverId", serverId);
        outHandle.value = answer == null ? 0 : serverExam(manager, answer.optJSONObject("exam"));
        return answer == null ? 0 : 1;
    }

    static int statistics(long manager, String serverId, MTOLong outHandle) {
        JSONObject answer = answer(manager, "exams/statistics", "serverId", serverId);
        outHandle.value = answer == null ? 0 : MTOHandleRegistry.put(answer.optJSONObject("statistics"));
        return answer == null ? 0 : 1;
    }

    /** Sends the bundle with its logo image (base64) and keeps the id the server gives a new one. */
    static int saveBundle(long manager, long bundleHandle, String logoFilePath) {
        String logo = "";
        if (logoFilePath != null && !logoFilePath.isEmpty()) {
            try {
                logo = Base64.encodeToString(Files.readAllBytes(new File(logoFilePath).toPath()), Base64.NO_WRAP);
            } catch (IOException e) {
                return MTOManagerState.of(manager).errors.fail(-1, 0, e.getMessage());
            }
        }
        JSONObject bundle = MTOExamStore.json(bundleHandle);
        JSONObject answer = answer(manager, "bundles/save", "bundle", bundle, "logo", logo);
        if (answer == null)
            return retCode(manager);
        MTOExamStore.put(bundle, "id", answer.optString("bundleId"));
        return 0;
    }

    /**
     * Public questions of a search or an exam preview, kept in the manager: offset 0 starts the list
     * again, a later page is added to it. out gets the total the server knows.
     */
    static int publicQuestions(long manager, String operation, int offset, int count, MTOInteger out, Object... keysAndValues) {
        MTOManagerState state = MTOManagerState.of(manager);
        Object[] request = Arrays.copyOf(keysAndValues, keysAndValues.length + 4);
        request[keysAndValues.length] = "offset";
        request[keysAndValues.length + 1] = offset;
        request[keysAndValues.length + 2] = "count";
        request[keysAndValues.length + 3] = count;
        JSONObject answer = answer(manager, operation, request);
        out.value = answer == null ? 0 : answer.optInt("total");
        if (answer == null)
            return retCode(manager);
        JSONArray questions = offset == 0 ? new JSONArray() : publicQuestions(state);
        JSONArray page = answer.optJSONArray("questions");
        for (int i = 0; page != null && i < page.length(); i++)
            questions.put(page.optJSONObject(i));
        state.lastResponses.put("publicQuestions", MTOAccountState.json("questions", questions));
        return 0;
    }

    static JSONArray publicQuestions(MTOManagerState state) {
        JSONArray questions = state.last("publicQuestions").optJSONArray("questions");
        return questions != null ? questions : new JSONArray();
    }

    static JSONArray array(String[] values) {
        return new JSONArray(Arrays.asList(values == null ? new String[0] : values));
    }
}
