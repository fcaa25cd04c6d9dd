package com.quasavo.mtestm.common;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The last-error slot of one core object. Each thread sees the error of its own last call; other
 * threads (e.g. onPostExecute) see the error of the latest call of any thread, none once a call starts.
 * Errors are MTOError records {retCode, errorCode, message} in the handle registry, one per distinct error.
 */
final class MTOErrorSlot {
    private static final Map<String, Long> errorHandles = new HashMap<>();

    private final ThreadLocal<Long> threadError = new ThreadLocal<>();
    private volatile long lastError;

    /** Forgets the calling thread's error and the latest error of any thread at the start of a call. */
    void clear() {
        threadError.remove();
        lastError = 0;
    }

    /** Records an error and returns retCode, so a call can end with `return errors.fail(...)`. */
    int fail(int retCode, int errorCode, String message) {
        long handle = errorHandle(retCode, errorCode, message);
        threadError.set(handle);
        lastError = handle;
        return retCode;
    }

    void copyFrom(MTOErrorSlot other) {
        long handle = other.handle();
        if (handle != 0) {
            threadError.set(handle);
            lastError = handle;
        }
    }

    long handle() {
        Long handle = threadError.get();
        return handle != null ? handle : lastError;
    }

    private static synchronized long errorHandle(int retCode, int errorCode, String message) {
        String key = retCode + "/" + errorCode + "/" + message;
        Long handle = errorHandles.get(key);
        if (handle == null || MTOHandleRegistry.get(handle) == null) {
            JSONObject error = new JSONObject();
            try {
                error.put("retCode", retCode);
                error.put("errorCode", errorCode);
                error.put("message", message == null ? "" : message);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            handle = MTOHandleRegistry.put(error);
            errorHandles.put(key, handle);
        }
        return handle;
    }

    /** Text of an error that the core itself raises (the server sends its own message). */
    static String localMessage(int retCode, String lang) {
        boolean zh = lang.startsWith("zh");
        if (retCode == MTOError.MTRetCode_No_Internet)
            return zh ? "无法连接服务器，请检查网络。" : "Cannot reach the server. Please check the network connection.";
        if (retCode == MTOError.MTRetCode_No_WiFi)
            return zh ? "没有 Wi-Fi 连接。" : "No Wi-Fi connection.";
        if (retCode == MTOError.MTRetCode_Invalid_RefreshToken || retCode == MTOError.MTRetCode_Http_Not_Authorized)
            return zh ? "请先登录。" : "Please log in first.";
        return zh ? "操作失败 (" + retCode + ")。" : "The operation failed (" + retCode + ").";
    }
}
