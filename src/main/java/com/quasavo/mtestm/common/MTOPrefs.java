/*
 * Keeps the app's settings, flags, counters and timestamps in one private SharedPreferences file,
 * through static get/set pairs that each own one literal key. Every call looks the file up again
 * through MTestMApplication.sContext, so that context must be set before any method here runs, and
 * the class caches nothing. Getters return a hard-coded default when their key was never written,
 * and setters write one key and commit it synchronously on the calling thread. Lists and arbitrary
 * objects are stored as Java-serialized bytes turned into Base64 text. A few keys are built by
 * appending a caller's string to a prefix, so one method pair can hold many entries.
 */
package com.quasavo.mtestm.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.model.MultiExamItemModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Holds no instance state. Each key string appears once in its getter and once in its setter, so a
 * key must be edited in both places, or the getter will silently fall back to its default.
 */
public class MTOPrefs {
    /**
     * Name of the preference file shared by every accessor. Renaming it starts a fresh, empty
     * file, and every getter then returns its default.
     */
    public static final String PREFS_NAME = "mto_prefs";

    public static boolean getPracticeChoiceRandomization() {
        // A fresh install reads true here, so choice randomization stays on until
        // setPracticeChoiceRandomization(false) is stored.
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean("param-practice-choice-randomization", true);
    }

    public static void setPracticeChoiceRandomization(boolean onOff) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param-practice-choice-randomization", onOff);
        // commit() writes to disk before returning, and its boolean result is dropped, so a failed
        // write goes unnoticed. A call made on the main thread blocks that thread for the length
        // of the write; every setter below behaves the same way.
        editor.commit();
    }

    public static boolean getPracticeAutoPageDown() {
        // Defaults to true when unset, like choice randomization.
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean("param-practice-auto-pagedown", true);
    }

    public static void setPracticeAutoPageDown(boolean onOff) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param-practice-auto-pagedown", onOff);
        editor.commit();
    }

    public static boolean getTestProtected() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Off by default. This flag and the password below use separate keys, so turning
        // protection on does not change the stored password.
        return settings.getBoolean("param-test-protected", false);
    }

    public static void setTestProtected(boolean onOff) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param-test-protected", onOff);
        editor.commit();
    }

    public static String getTestProtectedPassword() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns the literal "1234" until setTestProtectedPassword has stored a value; the setter
        // stores the string as given, with no length or format check.
        return settings.getString("param-test-protected-password", "1234");
    }

    public static void setTestProtectedPassword(String password) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // A null password is treated by the Android editor as removing the key, so the getter goes
        // back to returning "1234".
        editor.putString("param-test-protected-password", password);
        editor.commit();
    }

    public static boolean getSoundEffect() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Sound effects read as enabled until a false is committed.
        return settings.getBoolean("param-sound-effect", true);
    }

    public static void setSoundEffect(boolean onOff) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param-sound-effect", onOff);
        editor.commit();
    }

    public static int getPracticeBatchSize() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to 30 when unset. The setter accepts any int, so a zero or negative size is
        // stored unchanged, and callers must do their own range check.
        return settings.getInt("param-practice-batch-size", 30);
    }

    public static void setPracticeBatchSize(int size) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Stored with putInt; writing this key with any other type would make getInt throw
        // ClassCastException on the next read.
        editor.putInt("param-practice-batch-size", size);
        editor.commit();
    }

    public static String getPushDeviceToken() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // An empty string, not null, is returned when no token has been saved, so callers test
        // with isEmpty() rather than a null check.
        return settings.getString("param-push-device-token", "");
    }

    public static void setPushDeviceToken(String deviceToken) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("param-push-device-token", deviceToken);
        editor.commit();
    }

    public static boolean getFirstLaunch() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Reads true until setFirstLaunch(false) is committed, so anything gated on it runs once
        // per install, or again after the app data is cleared.
        return settings.getBoolean("param-first-launch", true);
    }

    public static void setFirstLaunch(boolean flag) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param-first-launch", flag);
        editor.commit();
    }

    public static int getShareBadge() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Starts at 0. Incrementing takes a get followed by a set, which are two separate
        // operations, so concurrent callers can lose an update.
        return settings.getInt("param-share-badge", 0);
    }

    public static void setShareBadge(int badge) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("param-share-badge", badge);
        editor.commit();
    }

    public static long getCheckVersionTime() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0L means no check time has been recorded. The setter stores whatever long it receives,
        // so only the callers fix the unit and the time base.
        return settings.getLong("param-checkversion-time", 0L);
    }

    public static void setCheckVersionTime(long checkTime) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("param-checkversion-time", checkTime);
        editor.commit();
    }

    public static long getCheckUserIsPaidTime() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Same 0L-means-never convention as the version check time, kept under its own key so the
        // two checks are timed independently.
        return settings.getLong("param-check-userispaid-time", 0L);
    }

    public static void setCheckUserIsPaidTime(long checkTime) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("param-check-userispaid-time", checkTime);
        editor.commit();
    }

    public static boolean getUserIsPaid() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false. This is stored apart from the had-been-paid flag below, so the two
        // can disagree, and each must be set on its own.
        return settings.getBoolean("param-userispaid", false);
    }

    public static void setUserIsPaid(boolean flag) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param-userispaid", flag);
        editor.commit();
    }

    public static boolean getUserHadBeenPaid() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false and is not derived from the current paid flag; only setUserHadBeenPaid
        // changes it.
        return settings.getBoolean("param-userhadbeenpaid", false);
    }

    public static void setUserHadBeenPaid(boolean flag) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param-userhadbeenpaid", flag);
        editor.commit();
    }

    public static boolean getUserIsIndividualVip() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false. Nothing here ties this flag to the expiry time or the days-left count
        // below.
        return settings.getBoolean("param-user-isindividualvip", false);
    }

    public static void setUserIsIndividualVip(boolean vip) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param-user-isindividualvip", vip);
        editor.commit();
    }

    public static long getUserVipExpired() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The int literal 0 widens to 0L, so an unset expiry reads as zero, like the other
        // timestamps.
        return settings.getLong("param-user-vipexpired", 0);
    }

    public static void setUserVipExpired(long time) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("param-user-vipexpired", time);
        editor.commit();
    }

    public static int getUserVipDaysLeft() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to 0. This count is stored on its own and is not recomputed from the expiry
        // time when read.
        return settings.getInt("param-user-vipdaysleft", 0);
    }

    public static void setUserVipDaysLeft(int days) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("param-user-vipdaysleft", days);
        editor.commit();
    }

    // true -> 允许开VIP, false -> 不允许开VIP
    public static boolean getPayVIPUserEnabled() {
        // Defaults to true, so the option stays enabled on a fresh install until a false is
        // stored.
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean("param-payVIPUserEnabled", true);
    }

    // true -> 允许开VIP, false -> 不允许开VIP
    public static void setPayVIPUserEnabled(boolean enabled) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param-payVIPUserEnabled", enabled);
        editor.commit();
    }

    // true -> 允许使用Alipay, false -> 不允许使用Alipay
    public static boolean getPayAlipayEnabled() {
        // Defaults to true like the VIP flag above, but each flag has its own key and setter.
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean("param-payAlipayEnabled", true);
    }

    // true -> 允许使用Alipay, false -> 不允许使用Alipay
    public static void setPayAlipayEnabled(boolean enabled) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param-payAlipayEnabled", enabled);
        editor.commit();
    }

    public static long getLastSplashAdTime() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0L until the first splash ad time is stored.
        return settings.getLong("param-last-splashad-time", 0L);
    }

    public static void setLastSplashAdTime(long time) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("param-last-splashad-time", time);
        editor.commit();
    }

    public static long getLastTableAdTime() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Tracked under a separate key from the splash ad time, so the two ad types are timed
        // independently.
        return settings.getLong("param-last-tablead-time", 0L);
    }

    public static void setLastTableAdTime(long time) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("param-last-tablead-time", time);
        editor.commit();
    }

    public static boolean getCanShowInterstitialWhenAnswer() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Unlike most flags in this file, this one defaults to false.
        return settings.getBoolean("param-can-show-interstitial-when-answer", false);
    }

    public static void setCanShowInterstitialWhenAnswer(boolean canShow) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param-can-show-interstitial-when-answer", canShow);
        editor.commit();
    }

    public static int getARWContCorrectTimes() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to 3 when unset; the setter stores any int without a range check.
        return settings.getInt("param-arw-cont-correct-times", 3);
    }

    public static void setARWContCorrectTimes(int times) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("param-arw-cont-correct-times", times);
        editor.commit();
    }

    public static boolean getIncludeWrongLogs() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so wrong-answer logs are included until a false is stored.
        return settings.getBoolean("param-include-wrong-logs", true);
    }

    public static void setIncludeWrongLogs(boolean includeOrNot) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param-include-wrong-logs", includeOrNot);
        editor.commit();
    }

    public static int getQuestionType() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to 1. The setter's parameter is named qcount, but its value is written to the
        // question-type key.
        return settings.getInt("param-question_type", 1);
    }

    public static void setQuestionType(int qcount) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("param-question_type", qcount);
        editor.commit();
    }

    public static int getQuestionOptionsCount() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to 4 options when nothing has been stored.
        return settings.getInt("param-question_options_count", 4);
    }

    public static void setQuestionOptionsCount(int qcount) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("param-question_options_count", qcount);
        editor.commit();
    }

    public static int getQuestionBlanksCount() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to 1 blank when nothing has been stored.
        return settings.getInt("param-question_blanks_count", 1);
    }

    public static void setQuestionBlanksCount(int qcount) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("param-question_blanks_count", qcount);
        editor.commit();
    }

    public static float getPracticeCorrectInterval() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Read with getFloat, so this key must never be written with another type. Returns 0.5f
        // when unset; the setter's parameter is named seconds.
        return settings.getFloat("param-practice-correct-interval", 0.5f);
    }

    public static void setPracticeCorrectInterval(float seconds) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("param-practice-correct-interval", seconds);
        editor.commit();
    }

    public static float getPracticeWrongInterval() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to 4f, eight times the correct-answer default of 0.5f.
        return settings.getFloat("param-practice-wrong-interval", 4f);
    }

    public static void setPracticeWrongInterval(float seconds) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("param-practice-wrong-interval", seconds);
        editor.commit();
    }

    public static long getLastMTestMSplashAdTime() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Uses a different key from param-last-splashad-time, so the two splash timestamps never
        // overwrite each other.
        return settings.getLong("param-last-mtestm-splashad-time", 0L);
    }

    public static void setLastMTestMSplashAdTime(long time) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("param-last-mtestm-splashad-time", time);
        editor.commit();
    }

    /**
     * Rebuilds the list saved by setMultiExamsCountArray: it reads the Base64 string, decodes it
     * to bytes, and deserializes one object from them. Returns null when the key is absent or
     * empty, and also when any step throws, so a caller cannot tell "never saved" from
     * "unreadable" and must handle null in both cases.
     */
    public static ArrayList<MultiExamItemModel> getMultiExamsCountArray() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {

            // The key repeats the prefix as param-param-. The setter uses the identical string,
            // and the two must stay in step.
            String encodeString = settings.getString("param-param-me-count-array", "");

            if (encodeString != null && !encodeString.equals("")) {
                // Base64.DEFAULT matches the flag used when encoding, so the line breaks the
                // encoder inserts are accepted on decode.
                byte[] base64 = Base64.decode(encodeString.getBytes(), Base64.DEFAULT);
                ByteArrayInputStream baos = new ByteArrayInputStream(base64);
                ObjectInputStream ois = new ObjectInputStream(baos);

                // The cast checks only that the object is an ArrayList. The element type is not
                // checked, so a list of other objects fails later, where its elements are used. If
                // MultiExamItemModel has changed incompatibly since the list was saved, readObject
                // throws, and the catch turns that into null.
                ArrayList<MultiExamItemModel> arr = (ArrayList<MultiExamItemModel>) ois.readObject();

                // Closing in-memory streams releases no system resource; these calls only end the
                // streams' use.
                baos.close();
                ois.close();

                return arr;
            }
        } catch (Exception e) {
            // Every failure is printed and reported as null, including a ClassCastException from
            // the cast above and an IllegalArgumentException from bad Base64.
            e.printStackTrace();
            return null;
        }

        return null;
    }

    /**
     * Serializes the whole list into a byte buffer, encodes it as Base64 text, and stores it under
     * the key the getter reads. The list and each element must be Serializable. Otherwise
     * writeObject throws NotSerializableException, which is an IOException, and the method returns
     * before touching the editor, so the previously stored list stays in place.
     */
    public static void setMultiExamsCountArray(ArrayList<MultiExamItemModel> value) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;

        try {
            oos = new ObjectOutputStream(baos);
            // A null list serializes as a null reference, so the getter later deserializes it back
            // to null.
            oos.writeObject(value);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Base64 output is ASCII, so building the String with the platform charset yields the same
        // text that the getter turns back into bytes with getBytes().
        String encodeString = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));

        try {
            // Errors while closing are only printed. The encoded string already exists at this
            // point, so the write below still happens.
            baos.close();
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        editor.putString("param-param-me-count-array", encodeString);
        editor.commit();
    }

    public static int getPrevAndNextTitleAppearedTimes() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to 0. Callers bump this count with a get followed by a set.
        return settings.getInt("param-prev-next-appeared-times", 0);
    }

    // Prev, Next title appeared times
    public static void setPrevAndNextTitleAppearedTimes(int times) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("param-prev-next-appeared-times", times);
        editor.commit();
    }

    public static int getAutoSaveDraftInterval() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to 5. The value is a bare int, and its unit is whatever the callers schedule
        // with.
        return settings.getInt("param-auto-save-draft-interval", 5);
    }

    public static void setAutoSaveDraftInterval(int interval) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("param-auto-save-draft-interval", interval);
        editor.commit();
    }

    public static boolean getNightMode() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false. This flag is independent of the theme-mode string below; neither
        // setter updates the other.
        return settings.getBoolean("param-night-mode", false);
    }

    public static void setNightMode(boolean nightMode) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param-night-mode", nightMode);
        editor.commit();
    }

    public static String getThemeMode() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A free-form string that falls back to "default". Any string is stored, so callers must
        // match the exact spellings they compare against.
        return settings.getString("param-theme-mode", "default");
    }

    public static void setThemeMode(String themeMode) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("param-theme-mode", themeMode);
        editor.commit();
    }

    public static long getLastRewardAdTime() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0L until a reward ad time is stored; kept apart from the splash, table and free-ad
        // times.
        return settings.getLong("param-last-rewardad-time", 0L);
    }

    public static void setLastRewardAdTime(long time) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("param-last-rewardad-time", time);
        editor.commit();
    }

    /**
     * Turns any object into Base64 text of its Java serialization. Returns null if serialization
     * throws an IOException, such as NotSerializableException for an object, or a member of it,
     * that is not Serializable. The text is taken from the buffer right after writeObject, before
     * the stream is closed.
     */
    private static String Object2String(Object obj) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            String encodeString = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
            oos.close();
            return encodeString;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reverses Object2String. Base64.decode runs outside the try, so text that is not valid Base64
     * throws IllegalArgumentException to the caller instead of returning null. Stream or class
     * errors inside the try return null. A null argument would throw at getBytes(); getObject
     * checks for null before calling.
     */
    private static Object String2Object(String aString) {
        byte[] base64 = Base64.decode(aString.getBytes(), Base64.DEFAULT);
        ByteArrayInputStream baos = new ByteArrayInputStream(base64);
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(baos);
            Object obj = ois.readObject();
            ois.close();
            return obj;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a string stored by setObject and deserializes it, returning null for a missing key
     * without decoding. The key shares its namespace with every typed accessor, so passing a key
     * that holds a boolean, int, long or float makes getString throw ClassCastException.
     */
    public static Object getObject(String key) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String aString = settings.getString(key, null);

        if (aString == null) {
            return null;
        }

        return String2Object(aString);
    }

    /**
     * The caller chooses the key, so reusing one of the literal keys above replaces that setting
     * with Base64 text.
     */
    public static void setObject(String key, Object obj) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // When serialization fails, this is null. The editor treats putString(key, null) as
        // removing the key, so a failed save deletes any earlier value, and getObject then returns
        // null.
        String aString = Object2String(obj);

        editor.putString(key, aString);
        editor.commit();
    }


    public static String getLastPlayedSplashAdId() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // An empty string is returned until an ad id has been stored.
        return settings.getString("param-last-played-splash-id", "");
    }

    public static void setLastPlayedSplashAdId(String adId) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("param-last-played-splash-id", adId);
        editor.commit();
    }

    public static boolean getLastPlayedSplashAdSuccess() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false. The id and this flag live under separate keys, so a caller that
        // changes both makes two separate commits.
        return settings.getBoolean("param-played-splash-success", false);
    }

    public static void setLastPlayedSplashAdSuccess(boolean value) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param-played-splash-success", value);
        editor.commit();
    }

    public static int getPermissionRequests(String permission) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Each permission gets its own counter. Passing "android.permission.CAMERA" reads the key
        // param-permission-android.permission.CAMERA, which returns 0 until it is first set. A
        // null permission concatenates to the text "null", so all null calls share one counter.
        return settings.getInt("param-permission-" + permission, 0);
    }

    public static void setPermissionRequests(String permission, int times) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("param-permission-" + permission, times);
        editor.commit();
    }

    public static long getRequestPhoneStatusTime() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The int literal 0 widens to a long, so an unset request time reads as 0L.
        return settings.getLong("param-request-permission-phone-status", 0);
    }

    public static void setRequestPhoneStatusTime(long time) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("param-request-permission-phone-status", time);
        editor.commit();
    }

    public static long getRequestLocationTime() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Same 0L-means-never convention as the phone-status request time, under its own key.
        return settings.getLong("param-request-permission-location", 0);
    }

    public static void setRequestLocationTime(long time) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("param-request-permission-location", time);
        editor.commit();
    }

    public static boolean getShowGuessYouLike() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so this section shows until a false is stored.
        return settings.getBoolean("param-show-guess-you-like", true);
    }

    public static void setShowGuessYouLike(boolean value) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param-show-guess-you-like", value);
        editor.commit();
    }

    public static String getUpdatedExamId(String oldExamId) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Looks up the replacement recorded for oldExamId. After setUpdatedExamId("a", "b"), this
        // returns "b" for "a". For "b" it returns "", because each mapping is a single hop and is
        // not followed in a chain.
        return settings.getString("param-exam-id-" + oldExamId, "");
    }

    public static void setUpdatedExamId(String oldExamId, String newExamId) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // One key per old id, so recording a second replacement for the same old id overwrites the
        // first.
        editor.putString("param-exam-id-" + oldExamId, newExamId);
        editor.commit();
    }

    public static long getLastEnterBackground() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0 until the first background time is stored.
        return settings.getLong("param-enter-background-time", 0);
    }

    public static void setLastEnterBackground(long time) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("param-enter-background-time", time);
        editor.commit();
    }

    public static long getLastEnterForeground() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Stored separately from the background time; any elapsed-time calculation between the two
        // is left to callers.
        return settings.getLong("param-enter-foreground-time", 0);
    }

    public static void setLastEnterForeground(long time) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("param-enter-foreground-time", time);
        editor.commit();
    }

    public static long getAcceptPolicyTime() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0 means no acceptance time has been recorded.
        return settings.getLong("param-accept-policy-time", 0);
    }

    public static void setAcceptPolicyTime(long time) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("param-accept-policy-time", time);
        editor.commit();
    }

    public static String getPolicyUpdateVersion() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns "" until a version string is stored; the value is kept as text, with no parsing.
        return settings.getString("param-policy-update-version", "");
    }

    public static void setPolicyUpdateVersion(String version) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("param-policy-update-version", version);
        editor.commit();
    }

    public static String getPolicyUpdateNote() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The note is stored independently of the version, so the two are updated by separate
        // commits.
        return settings.getString("param-policy-update-note", "");
    }

    public static void setPolicyUpdateNote(String note) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("param-policy-update-note", note);
        editor.commit();
    }

    public static String getAgreedPolicyUpdateVersion() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Kept under a separate key from the published policy version above. This class never
        // compares the two; that is left to callers.
        return settings.getString("param-agreed-policy-update-version", "");
    }

    public static void setAgreedPolicyUpdateVersion(String version) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("param-agreed-policy-update-version", version);
        editor.commit();
    }

    public static boolean getAllowPersonalizedAd() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true until a false is stored.
        return settings.getBoolean("param-allow-personalized-ad", true);
    }

    public static void setAllowPersonalizedAd(boolean value) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param-allow-personalized-ad", value);
        editor.commit();
    }

    public static long getLastFreeAdTime() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0L until the first free-ad time is stored.
        return settings.getLong("param-last-free-ad-time", 0L);
    }

    public static void setLastFreeAdTime(long time) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("param-last-free-ad-time", time);
        editor.commit();
    }

    public static boolean getWatchAdPromoEnabled() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so the promotion is off until enabled.
        return settings.getBoolean("param-watch-ad-promo-enabled", false);
    }

    public static void setWatchAdPromoEnabled(boolean promoEnabled) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param-watch-ad-promo-enabled", promoEnabled);
        editor.commit();
    }

    public static boolean getMoveDBSuccess() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so a fresh install reads as not yet moved.
        return settings.getBoolean("param-move-db-success", false);
    }

    public static void setMoveDBSuccess(boolean moved) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param-move-db-success", moved);
        editor.commit();
    }

    public static long getFirstUseExternalDB() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0L means no first-use time has been recorded.
        return settings.getLong("param-first-use-external-db", 0L);
    }

    public static void setFirstUseExternalDB(long time) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("param-first-use-external-db", time);
        editor.commit();
    }

    public static long getLastTurnedInTime() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0L until a turned-in time is stored.
        return settings.getLong("param-last-turnedin-time", 0L);
    }

    public static void setLastTurnedInTime(long time) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("param-last-turnedin-time", time);
        editor.commit();
    }

    public static long getLastShowInAppReviewTime() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0L means no review prompt time has been recorded.
        return settings.getLong("param-last-show-inapp-review-time", 0L);
    }

    public static void setLastShowInAppReviewTime(long time) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("param-last-show-inapp-review-time", time);
        editor.commit();
    }

    public static int getShowInAppReviewCount() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Starts at 0 and is changed only through the setter, so callers keep the count in step
        // with the time above.
        return settings.getInt("param-show-inapp-review-count", 0);
    }

    public static void setShowInAppReviewCount(int value) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("param-show-inapp-review-count", value);
        editor.commit();
    }

    public static int getUnreadNoticeCount() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to 0; nothing here links this count to the badge totals.
        return settings.getInt("param-unread-notice-count", 0);
    }

    public static void setUnreadNoticeCount(int value) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("param-unread-notice-count", value);
        editor.commit();
    }

    public static int getTotalBadges() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to 0. This total is stored on its own and is not computed here from the share
        // badge or the unread notice count.
        return settings.getInt("param-total-badges", 0);
    }

    public static void setTotalBadges(int value) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("param-total-badges", value);
        editor.commit();
    }

    public static boolean getIsMourningTime() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // These keys use underscores, unlike the hyphenated ones above. The exact literal is the
        // key, so its spelling must be kept. The setter's parameter is named nightMode, but the
        // setter writes only this key.
        return settings.getBoolean("param_is_mourning_time", false);
    }

    public static void setIsMourningTime(boolean nightMode) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param_is_mourning_time", nightMode);
        editor.commit();
    }

    public static boolean getIsMourningTimeChanged() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false and lives under its own key, separate from the flag above.
        return settings.getBoolean("param_is_mourning_time_changed", false);
    }

    public static void setIsMourningTimeChanged(boolean nightMode) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param_is_mourning_time_changed", nightMode);
        editor.commit();
    }

    public static boolean getIsPublishedExamGuideShowed() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Each guide flag defaults to false, so its guide counts as not yet shown. Changing any
        // character of a key makes every install read false again.
        return settings.getBoolean("param_is_published_exam_guide_showed_202301", false);
    }

    public static void setIsPublishedExamGuideShowed(boolean nightMode) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param_is_published_exam_guide_showed_202301", nightMode);
        editor.commit();
    }

    public static boolean getIsDownloadedExamGuideShowed() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Same default-false behavior as the published-exam guide flag, under its own key.
        return settings.getBoolean("param_is_downloaded_exam_guide_showed_202301", false);
    }

    public static void setIsDownloadedExamGuideShowed(boolean nightMode) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param_is_downloaded_exam_guide_showed_202301", nightMode);
        editor.commit();
    }

    public static boolean getIsMultiExamsDetailGuideShowed() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false until the setter stores true.
        return settings.getBoolean("param_is_multi_exams_detail_guide_showed_202301", false);
    }

    public static void setIsMultiExamsDetailGuideShowed(boolean nightMode) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param_is_multi_exams_detail_guide_showed_202301", nightMode);
        editor.commit();
    }

    public static boolean getIsTakeQuestionGuideShowed() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false until the setter stores true.
        return settings.getBoolean("param_is_take_question_guide_showed_202301", false);
    }

    public static void setIsTakeQuestionGuideShowed(boolean nightMode) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("param_is_take_question_guide_showed_202301", nightMode);
        editor.commit();
    }

    public static String getPracticeShowRest() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Stored as a string with the default "0", so callers compare text, not numbers, and
        // reading this key with getInt would throw ClassCastException.
        return settings.getString("param-practice-show-rest", "0");
    }

    public static void setPracticeShowRest(String value) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("param-practice-show-rest", value);
        editor.commit();
    }

    public static String getPracticeShowAnswerButton() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns the string "bottom" when unset; any other text passed to the setter is stored
        // unchecked.
        return settings.getString("param-practice-show-answer-button", "bottom");
    }

    public static void setPracticeShowAnswerButton(String value) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("param-practice-show-answer-button", value);
        editor.commit();
    }

    public static String getPracticeShowAnswerIfWrong() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A string that defaults to "0", like the show-rest setting.
        return settings.getString("param-practice-show-answer-if-wrong", "0");
    }

    public static void setPracticeShowAnswerIfWrong(String value) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("param-practice-show-answer-if-wrong", value);
        editor.commit();
    }

    public static String getPreviewShowAnswer() {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A string that defaults to "0"; it has its own key, separate from the practice answer
        // settings above.
        return settings.getString("param-preview-show-answer", "0");
    }

    public static void setPreviewShowAnswer(String value) {
        SharedPreferences settings = MTestMApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("param-preview-show-answer", value);
        editor.commit();
    }
}
