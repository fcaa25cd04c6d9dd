/*
 * Wraps an error record, a JSON object in MTOHandleRegistry, and turns it into a message: a stored
 * message is used as it is, and otherwise a localized text is looked up for the return code. The
 * finalizer only calls the superclass, so the record is released only through dispose.
 */
package com.quasavo.mtestm.common;

import org.json.JSONObject;

import java.util.Locale;

public class MTOError {
    private long nativeHandle;

    public MTOError(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public static final String getCurrentLanguage() {
        String lang = Locale.getDefault().getLanguage();
        // The ISO language code "zh" becomes "zh-Hans", and any other code, such as "en", passes
        // through unchanged.
        if (lang.equalsIgnoreCase("zh")) {
            lang = "zh-Hans";
        }
        return lang;
    }

    public String getLocalizedMessage(String lang) {
        JSONObject error = MTOHandleRegistry.get(nativeHandle);
        String message = error.optString("message");
        // A non-empty stored message wins; an empty or missing one falls back to
        // MTOErrorSlot.localMessage for retCode, which reads as 0 when absent.
        return message.length() > 0 ? message : MTOErrorSlot.localMessage(error.optInt("retCode"), lang);
    }
    public String getLocalizedMessage() {
        return getLocalizedMessage(getCurrentLanguage());
    }

    public int getRetCode() {
        return MTOHandleRegistry.<JSONObject>get(nativeHandle).optInt("retCode");
    }
    public static int MTRetCode_Invalid_RefreshToken = -201;
    public static int MTRetCode_Http_Not_Authorized = -202;
    public static int MTRetCode_Http_Bad_Request = -400;
    public static int MTRetCode_No_Internet = -103;
    public static int MTRetCode_No_WiFi = -104;

    public int getErrorCode() {
        // Read from its own errorCode key, separate from retCode; a missing key gives 0.
        return MTOHandleRegistry.<JSONObject>get(nativeHandle).optInt("errorCode");
    }
    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }
}
