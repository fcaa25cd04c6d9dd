package com.quasavo.mtestm.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The local store behind MTOLocalDB: one SQLite file in the folder given to open(dir).
 * Settings are key/value text; records are JSON rows of a kind, in the same shape as the server
 * sends them, with an id and an optional parent id. Kinds read so far (parent in brackets):
 * exam (folder), examAnswer (exam), questionMark (exam; wronged, favorited, noted, mastered),
 * udbQuestion, customTest (completed, passed), contact, questionLog, contactGroup, memberAnswer (homework),
 * homeworkMark (homework), homeworkUpload, homeworkRedo, folder (parent folder), draft (edited exam).
 */
final class MTOLocalStore {
    static final String FILE_NAME = "mtestm.db";
    static final int VERSION = 1;

    private SQLiteDatabase db;
    private String folder;

    static MTOLocalStore of(long localDBHandle) {
        return MTOHandleRegistry.get(localDBHandle);
    }

    synchronized int open(String dir) {
        File root = new File(dir);
        root.mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(new File(root, FILE_NAME), null);
        folder = root.getPath();
        if (db.getVersion() < VERSION) {
            db.execSQL("CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS records (kind TEXT NOT NULL, id TEXT NOT NULL, parentId TEXT,"
                    + " json TEXT NOT NULL, modified INTEGER NOT NULL, PRIMARY KEY (kind, id))");
            db.execSQL("CREATE INDEX IF NOT EXISTS records_parent ON records (kind, parentId)");
            db.setVersion(VERSION);
        }
        return 0;
    }

    synchronized void close() {
        if (db != null)
            db.close();
        db = null;
    }

    String folder() {
        return folder;
    }

    int version() {
        return db.getVersion();
    }

    /** 0 when the integrity check passes after rebuilding the indexes. */
    int repair() {
        db.execSQL("REINDEX");
        try (Cursor c = db.rawQuery("PRAGMA integrity_check", null)) {
            return c.moveToFirst() && "ok".equals(c.getString(0)) ? 0 : -1;
        }
    }

    String getSetting(String key) {
        try (Cursor c = db.rawQuery("SELECT value FROM settings WHERE key = ?", new String[]{key})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    void setSetting(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    JSONObject getJsonSetting(String key) {
        String value = getSetting(key);
        return value == null ? new JSONObject() : toJson(value);
    }

    void putRecord(String kind, String id, String parentId, JSONObject json) {
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("id", id);
        values.put("parentId", parentId);
        values.put("json", json.toString());
        values.put("modified", System.currentTimeMillis());
        db.insertWithOnConflict("records", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    JSONObject getRecord(String kind, String id) {
        try (Cursor c = db.rawQuery("SELECT json FROM records WHERE kind = ? AND id = ?", new String[]{kind, id})) {
            return c.moveToFirst() ? toJson(c.getString(0)) : null;
        }
    }

    /** Records of a kind (of one parent when parentId is not null), the latest modified first. */
    List<JSONObject> records(String kind, String parentId, int limit) {
        List<JSONObject> list = new ArrayList<>();
        String sql = "SELECT json FROM records WHERE kind = ?" + (parentId != null ? " AND parentId = ?" : "")
                + " ORDER BY modified DESC, rowid DESC LIMIT " + limit;
        String[] args = parentId != null ? new String[]{kind, parentId} : new String[]{kind};
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext())
                list.add(toJson(c.getString(0)));
        }
        return list;
    }

    List<String> ids(String kind, String parentId, int limit) {
        List<String> list = new ArrayList<>();
        String sql = "SELECT id FROM records WHERE kind = ?" + (parentId != null ? " AND parentId = ?" : "")
                + " ORDER BY modified DESC, rowid DESC LIMIT " + limit;
        String[] args = parentId != null ? new String[]{kind, parentId} : new String[]{kind};
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext())
                list.add(c.getString(0));
        }
        return list;
    }

    /** How many records of a kind (of one parent when parentId is not null) have json[flag] true. */
    int countFlagged(String kind, String parentId, String flag) {
        int n = 0;
        for (JSONObject record : records(kind, parentId, Integer.MAX_VALUE))
            n += record.optBoolean(flag) ? 1 : 0;
        return n;
    }

    int count(String kind, String parentId) {
        String sql = "SELECT COUNT(*) FROM records WHERE kind = ?" + (parentId != null ? " AND parentId = ?" : "");
        String[] args = parentId != null ? new String[]{kind, parentId} : new String[]{kind};
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    void deleteRecord(String kind, String id) {
        db.delete("records", "kind = ? AND id = ?", new String[]{kind, id});
    }

    static JSONObject toJson(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
