/*
 * Holds each user's question bank in memory, found through server.user(token) and keyed by its
 * userId, and answers only operations starting with "udb/", giving null for any other name.
 * Category and question ids come from per-bank counters that only grow, so a deleted id is not
 * handed out again, and a categoryId or parentId of 0 is taken as the top level without any
 * lookup. Saving a question without an id adds it with default marks. Saving with an id replaces
 * it, keeping the old marks and answer results unless the request sends them, and merging the new
 * media over the old. Bad input throws Failure with status 400 and code 1 for a missing category,
 * 2 for a blank title, 3 for a question with no sub questions and 4 for a missing question.
 */
package mtestmserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Replacement server: the question bank (UDB) operations. */
final class UDBOps implements MTestMServer.Ops {
    /** One user's bank: categories {id, parentId, title, orderNo}, questions (udbQuestion shape) with their media. */
    static final class Bank {
        final Map<Integer, JSONObject> categories = new LinkedHashMap<>();
        final Map<Integer, JSONObject> questions = new LinkedHashMap<>();
        JSONObject param = new JSONObject();
        int lastCategoryId;
        int lastQuestionId;
    }

    private final MTestMServer server;
    /** userId -> bank. */
    final Map<String, Bank> banks = new HashMap<>();

    UDBOps(MTestMServer server) {
        this.server = server;
    }

    Bank bank(JSONObject user) {
        return banks.computeIfAbsent(user.optString("userId"), id -> new Bank());
    }

    @Override
    public JSONObject answer(String operation, JSONObject request, String token) throws MTestMServer.Failure, JSONException {
        if (!operation.startsWith("udb/"))
            return null;
        Bank bank = bank(server.user(token));
        switch (operation) {
            case "udb/download":
                return new JSONObject().put("categories", new JSONArray(bank.categories.values()))
                        .put("questions", new JSONArray(bank.questions.values())).put("param", bank.param);
            case "udb/categories":
                return new JSONObject().put("categories", new JSONArray(bank.categories.values()));
            case "udb/addCategory":
                return addCategory(bank, request.optInt("parentId"), request.optString("title").trim());
            case "udb/updateCategories":
                return updateCategories(bank, request.getJSONArray("categories"));
            case "udb/deleteCategory":
                return deleteCategory(bank, request.optInt("id"), request.optBoolean("deleteSubCategories"));
            case "udb/saveQuestion":
                return new JSONObject().put("question", saveQuestion(bank, request.getJSONObject("question")));
            case "udb/deleteQuestions":
                JSONArray ids = request.getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++)
                    bank.questions.remove(ids.optInt(i));
                return new JSONObject();
            case "udb/setMarks":
                return new JSONObject().put("question", setMarks(bank, request));
            case "udb/clearWrongs":
                for (JSONObject question : bank.questions.values())
                    question.remove("wrongs");
                return new JSONObject();
            case "udb/clearFavorites":
                for (JSONObject question : bank.questions.values())
                    question.put("favorited", false);
                return new JSONObject();
            case "udb/uploadWrongs":
                JSONArray uploaded = request.getJSONArray("questions");
                for (int i = 0; i < uploaded.length(); i++) {
                    JSONObject question = bank.questions.get(uploaded.getJSONObject(i).optInt("id"));
                    if (question != null)
                        question.put("wrongs", uploaded.getJSONObject(i).optJSONObject("wrongs"));
                }
                return new JSONObject();
            case "udb/setSettings":
                bank.param = request.getJSONObject("param");
                return new JSONObject();
            default:
                return null;
        }
    }

    private static JSONObject category(Bank bank, int id) throws MTestMServer.Failure {
        JSONObject category = bank.categories.get(id);
        if (category == null)
            throw new MTestMServer.Failure(400, 1, "No such category.");
        return category;
    }

    private JSONObject addCategory(Bank bank, int parentId, String title) throws MTestMServer.Failure, JSONException {
        if (title.isEmpty())
            throw new MTestMServer.Failure(400, 2, "The category title is required.");
        if (parentId != 0)
            category(bank, parentId);
        int orderNo = 0;
        for (JSONObject category : bank.categories.values())
            if (category.optInt("parentId") == parentId)
                orderNo = Math.max(orderNo, category.optInt("orderNo") + 1);
        JSONObject category = new JSONObject().put("id", ++bank.lastCategoryId).put("parentId", parentId)
                .put("title", title).put("orderNo", orderNo);
        bank.categories.put(category.getInt("id"), category);
        return new JSONObject().put("category", category);
    }

    private JSONObject updateCategories(Bank bank, JSONArray categories) throws MTestMServer.Failure, JSONException {
        for (int i = 0; i < categories.length(); i++)
            category(bank, categories.getJSONObject(i).optInt("id"));
        for (int i = 0; i < categories.length(); i++) {
            JSONObject update = categories.getJSONObject(i);
            if (update.optString("title").trim().isEmpty())
                throw new MTestMServer.Failure(400, 2, "The category title is required.");
            category(bank, update.optInt("id")).put("title", update.optString("title").trim())
                    .put("orderNo", update.optInt("orderNo"));
        }
        return new JSONObject();
    }

    /** Deletes the category with its questions; its sub categories go with it or move up a level. */
    private JSONObject deleteCategory(Bank bank, int id, boolean deleteSubCategories) throws MTestMServer.Failure {
        JSONObject deleted = category(bank, id);
        Set<Integer> ids = new HashSet<>();
        ids.add(id);
        boolean grown = deleteSubCategories;
        while (grown) {
            grown = false;
            for (JSONObject category : bank.categories.values())
                if (ids.contains(category.optInt("parentId")) && ids.add(category.optInt("id")))
                    grown = true;
        }
        for (JSONObject category : bank.categories.values())
            if (category.optInt("parentId") == id && !ids.contains(category.optInt("id")))
                putQuietly(category, "parentId", deleted.optInt("parentId"));
        bank.categories.keySet().removeAll(ids);
        List<Integer> questions = new ArrayList<>();
        for (JSONObject question : bank.questions.values())
            if (ids.contains(question.optInt("categoryId")))
                questions.add(question.optInt("id"));
        bank.questions.keySet().removeAll(questions);
        return new JSONObject();
    }

    /** Adds (no id) or replaces a question; marks and answer results of a replaced one are kept. */
    private JSONObject saveQuestion(Bank bank, JSONObject question) throws MTestMServer.Failure, JSONException {
        if (question.optInt("categoryId") != 0)
            category(bank, question.optInt("categoryId"));
        JSONArray subs = question.optJSONArray("questions");
        if (subs == null || subs.length() == 0)
            throw new MTestMServer.Failure(400, 3, "The question is empty.");
        int id = question.optInt("id");
        JSONObject old = id == 0 ? null : bank.questions.get(id);
        if (id != 0 && old == null)
            throw new MTestMServer.Failure(400, 4, "No such question.");
        long now = System.currentTimeMillis() / 1000;
        if (old == null) {
            question.put("id", ++bank.lastQuestionId).put("created", now).put("favorited", false)
                    .put("mastered", false).put("noted", false).put("note", "").put("highlight", "");
        } else {
            for (String key : new String[]{"created", "favorited", "mastered", "noted", "note", "highlight", "wrongs", "origin", "originType"})
                if (old.has(key) && !question.has(key))
                    question.put(key, old.get(key));
            JSONObject media = old.optJSONObject("media") != null ? old.getJSONObject("media") : new JSONObject();
            JSONObject added = question.optJSONObject("media");
            for (int i = 0; added != null && added.names() != null && i < added.names().length(); i++)
                media.put(added.names().getString(i), added.get(added.names().getString(i)));
            question.put("media", media);
        }
        question.remove("wrongsDirty");
        question.put("modified", now);
        bank.questions.put(question.getInt("id"), question);
        return question;
    }

    private JSONObject setMarks(Bank bank, JSONObject request) throws MTestMServer.Failure, JSONException {
        JSONObject question = bank.questions.get(request.optInt("id"));
        if (question == null)
            throw new MTestMServer.Failure(400, 4, "No such question.");
        for (String key : new String[]{"favorited", "mastered", "noted", "note", "highlight"})
            if (request.has(key))
                question.put(key, request.get(key));
        question.put("modified", System.currentTimeMillis() / 1000);
        return question;
    }

    private static void putQuietly(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
