/*
 * Runs one exam upload or download as an MTOLongTask and leaves the results in volatile fields for
 * other threads to read. upload Base64-encodes each media file into a name-to-content object,
 * sends it with the exam to "exams/upload", then copies the published fields back and saves the
 * exam. download sets the setting "uncompletedExamDownload" before calling "exams/download" and
 * clears it after a save or a bad request. It then writes the media under a fresh local id and
 * files the exam in folder STAGED. Progress totals are the media file count plus one, with
 * stopped() checked before each file.
 */
package com.quasavo.mtestm.common;

import android.util.Base64;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * What MTOUploadExamTask's and MTODownloadExamTask's handles stand for: publishing a local exam
 * with its media files, or bringing a published one into the local store (staged in folder
 * "#download" until localAddImportedExam files it). Progress counts the media files plus the call.
 */
final class MTOExamTransfer extends MTOLongTask {
    static final String STAGED = "#download";

    final MTOLocalStore store;
    final MTOAccountState account;
    /**
     * volatile makes values written by the task thread visible to readers on other threads.
     */
    volatile int examStatus;
    volatile String examId = "";
    volatile String serverId = "";

    MTOExamTransfer(long localDBHandle, long accountHandle) {
        store = MTOLocalStore.of(localDBHandle);
        account = MTOAccountState.of(accountHandle);
    }

    static MTOExamTransfer of(long taskHandle) {
        return MTOHandleRegistry.get(taskHandle);
    }

    int upload(String localExamId, boolean isPrivate) {
        JSONObject exam = MTOExamStore.exam(store, localExamId);
        if (exam == null)
            return errors.fail(-1, 0, "The exam was not found.");
        File[] files = MTOExamStore.mediaFolder(store, localExamId).listFiles();
        // For example, 3 files give a total of 4: each file advances progress by one, and the
        // final step sets 4/4.
        int total = (files == null ? 0 : files.length) + 1;
        JSONObject media = new JSONObject();
        for (int i = 0; files != null && i < files.length; i++) {
            if (stopped())
                return errors.fail(-1, 0, "Stopped.");
            try {
                // Each file is read whole into memory, and NO_WRAP keeps the Base64 text free of
                // line breaks.
                MTOExamStore.put(media, files[i].getName(), Base64.encodeToString(Files.readAllBytes(files[i].toPath()), Base64.NO_WRAP));
            } catch (IOException e) {
                return errors.fail(-1, 0, e.getMessage());
            }
            setProgress(i + 1, total);
        }
        // Cleared before sending, so both the published copy and the local save carry false.
        MTOExamStore.put(exam, "shouldUpgrade", false);
        JSONObject answer = account.call("exams/upload",
                MTOAccountState.json("exam", exam, "media", media, "isPrivate", isPrivate), errors);
        // A null answer means the call failed, and the return code is read from the error handle.
        if (answer == null)
            return new MTOError(errors.handle()).getRetCode();
        JSONObject published = answer.optJSONObject("exam");
        for (String key : new String[]{"serverId", "latestServerId", "mtestmId", "authorId", "author", "isPrivate", "categoryTitle"})
            MTOExamStore.put(exam, key, published.opt(key));
        MTOExamStore.put(exam, "serverStatus", published.optInt("status"));
        MTOExamStore.put(exam, "sourceType", MTOExamManager.MTExamSourceType_MyPublished);
        MTOExamStore.saveExam(store, exam);
        serverId = published.optString("serverId");
        examStatus = answer.optInt("status");
        setProgress(total, total);
        return 0;
    }

    int download(String examServerId) {
        // The setting is written before the call so that an interrupted download leaves the server
        // id recorded.
        serverId = examServerId;
        store.setSetting("uncompletedExamDownload", examServerId);
        JSONObject answer = account.call("exams/download", MTOAccountState.json("serverId", examServerId), errors);
        if (answer == null) {
            int retCode = new MTOError(errors.handle()).getRetCode();
            // Only a bad request clears the marker, and any other failure keeps it.
            if (retCode == MTOError.MTRetCode_Http_Bad_Request)
                store.setSetting("uncompletedExamDownload", "");
            return retCode;
        }
        JSONObject exam = answer.optJSONObject("exam");
        JSONObject media = answer.optJSONObject("media");
        // The fresh id names both the new record and its media folder.
        String id = MTOExamStore.newId();
        File folder = MTOExamStore.mediaFolder(store, id);
        int total = (media == null ? 0 : media.length()) + 1;
        // The finished call counts as the first step: with 2 media files progress goes 1/3, 2/3,
        // then 3/3.
        int done = 1;
        setProgress(done, total);
        for (Iterator<String> names = media == null ? null : media.keys(); names != null && names.hasNext(); ) {
            if (stopped()) {
                // Files already written are removed when the task stops or a write fails.
                MTOExamStore.deleteFiles(folder);
                return errors.fail(-1, 0, "Stopped.");
            }
            String name = names.next();
            folder.mkdirs();
            // getName strips any directory part of the server's name, so every file lands directly
            // in the folder.
            try (OutputStream out = new FileOutputStream(new File(folder, new File(name).getName()))) {
                out.write(Base64.decode(media.optString(name), Base64.NO_WRAP));
            } catch (IOException e) {
                MTOExamStore.deleteFiles(folder);
                return errors.fail(-1, 0, e.getMessage());
            }
            setProgress(++done, total);
        }
        String userId = account.user().optString("userId");
        MTOExamStore.put(exam, "id", id);
        MTOExamStore.put(exam, "folderId", STAGED);
        MTOExamStore.put(exam, "serverStatus", exam.optInt("status"));
        // MyPublished is used only when a non-empty user id equals the exam's authorId.
        MTOExamStore.put(exam, "sourceType", !userId.isEmpty() && userId.equals(exam.optString("authorId"))
                ? MTOExamManager.MTExamSourceType_MyPublished : MTOExamManager.MTExamSourceType_OtherPublished);
        MTOExamStore.saveExam(store, exam);
        examId = id;
        // Cleared only after the exam is saved.
        store.setSetting("uncompletedExamDownload", "");
        return 0;
    }
}
