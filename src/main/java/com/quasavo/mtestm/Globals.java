/*
 * Holds app-wide static state and helpers: the account, exam manager and contact manager are
 * stored through the setters by MTestMApplication.appInit, and each accessor re-runs appInit
 * whenever its field is still null. Two question-number lists can be written with Java
 * serialization to fixed files in the cache directory and read back later. It also offers dp/px
 * conversion, storage root lookup, a package-installed check, a one-hour free-ad window kept in
 * MTOPrefs, a password strength rule and question-type labels. Every path helper that returns a
 * path ends it with "/", so callers can append file names directly.
 */
package com.quasavo.mtestm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.common.MTOContactManager;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.model.ExamQuestionNo;
import com.quasavo.mtestm.model.UDBQuestionNo;
import com.quasavo.mtestm.util.AbstractAnalyticsHelper;
import com.quasavo.mtestm.util.AbstractFacebookLoginHelper;
import com.quasavo.mtestm.util.AbstractGoogleLoginHelper;
import com.quasavo.mtestm.util.AbstractIDVerifyHelper;
import com.quasavo.mtestm.util.AbstractInAppReviewHelper;
import com.quasavo.mtestm.util.AbstractPayPresentHelper;
import com.quasavo.mtestm.util.AbstractShareHelper;
import com.quasavo.mtestm.util.AbstractStartSplashActivityHelper;
import com.quasavo.mtestm.util.AdPresentHelper;
import com.quasavo.mtestm.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Globals {
    /**
     * Needs MTestMApplication.onCreate to have run, because sContext is only assigned there.
     */
    public static boolean isMTestMCN() {
        return MTestMApplication.sContext.getPackageName().compareTo("com.quasavo.mtestmcn") == 0;
    }

    public static boolean isMTestMEECN() {
        return MTestMApplication.sContext.getPackageName().compareTo("com.quasavo.mtestmeecn") == 0;
    }

    public enum StorageState { NOT_AVAILABLE, WRITEABLE, READ_ONLY }
    /**
     * Shared question-number lists; saveNoes/restoreNoes and saveUDBNoes/restoreUDBNoes persist
     * them across process restarts.
     */
    public static ArrayList<ExamQuestionNo> noes;
    public static ArrayList<UDBQuestionNo> udbNoes;

    /**
     * This class declares these helper references but never assigns them, so callers depend on
     * them being set before use.
     */
    public static AbstractFacebookLoginHelper facebookLoginHelper;
    public static AbstractShareHelper facebookShareHelper;
    public static AbstractGoogleLoginHelper googleLoginHelper;
    public static AbstractPayPresentHelper payPresentHelper;
    public static AbstractAnalyticsHelper analyticsHelper;
    public static AbstractStartSplashActivityHelper startSplashActivityHelper;
    public static AbstractInAppReviewHelper inAppReviewHelper;
    public static AbstractIDVerifyHelper idVerifyHelper;
    public static AdPresentHelper adPresentHelper;
    public static SDKInitHelper sdkInitHelper;
    /**
     * True only once appInit has published both the account and the exam manager; the contact
     * manager is not checked.
     */
    public static boolean isAppInitCalled() {
        return _account != null && _examManager != null;
    }
    private static MTOAccount _account;
    private static MTOExamManager _examManager;
    private static MTOContactManager _contactManager;
    public static void setAccount(MTOAccount account) {
        _account = account;
    }
    /**
     * If the account is unset, this runs the whole appInit on the calling thread (image loader,
     * crash handler, database, native objects) and then returns the account that appInit stored
     * through setAccount.
     */
    public static MTOAccount account() {
        if (_account == null) {
            LogUtil.d("TAG","_account == null call .appInit()");
            MTestMApplication.getInstance().appInit();
        }
        return _account;
    }
    public static void setExamManager(MTOExamManager examManager) {
        _examManager = examManager;
    }
    public static MTOExamManager examManager() {
        if (_examManager == null) {
            LogUtil.d("TAG0121","_examManager is null, call appInit");
            MTestMApplication.getInstance().appInit();
        }
        return _examManager;
    }
    public static void setContactManager(MTOContactManager contactManager) {
        _contactManager = contactManager;
    }
    public static MTOContactManager contactManager() {
        if (_contactManager == null) {
            LogUtil.d("TAG","_contactManager is null, call appInit");
            MTestMApplication.getInstance().appInit();
        }
        return _contactManager;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel, e.g. 10 dp at density 2.75 gives
     * 27.5 + 0.5 = 28 px.
     */
    public static int dpToPx(double dpValue) {
        double d = MTestMApplication.getInstance().getResources().getDisplayMetrics().density;
        return (int) (dpValue * d + 0.5);
    }

    /**
     * The inverse of dpToPx with the same rounding, e.g. 28 px at density 2.75 gives 10.18 + 0.5,
     * truncated to 10 dp.
     */
    public static int pxToDp(int pxValue) {
        final float scale = MTestMApplication.getInstance().getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public static int getColor(int id) {
        return MTestMApplication.getInstance().getResources().getColor(id);
    }

    /**
     * Any state other than mounted or mounted read-only, such as removed or unmounted, maps to
     * NOT_AVAILABLE.
     */
    public static StorageState getExternalStorageState(){
        String sdStatus = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(sdStatus)){
            return StorageState.WRITEABLE;
        } else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdStatus)){
            return StorageState.READ_ONLY;
        }
        return StorageState.NOT_AVAILABLE;
    }

    /**
     * Returns null instead of falling back when external storage is not writable or the app's
     * external directory cannot be obtained.
     */
    public static String getRootPathOnExternal(){
        File root = null;
        if (getExternalStorageState() == StorageState.WRITEABLE) {
            root = MTestMApplication.getInstance().getExternalFilesDir(null);
        }
        if (root == null) {
            return null;
        }
        String path = root.getPath();
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        return path;
    }

    public static String getRootPathOnInternal(){
        File root = MTestMApplication.getInstance().getFilesDir();
        if (root == null) {
            return null;
        }
        String path = root.getPath();
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        return path;
    }


    /**
     * Uses internal storage when internalOnly is true, when external storage is not writable, or
     * when the external directory comes back null.
     */
    public static String getRootPath(boolean internalOnly){
        File root = null;
        if (!internalOnly  &&  getExternalStorageState() == StorageState.WRITEABLE) {
            root = MTestMApplication.getInstance().getExternalFilesDir(null);
        }
        if (root == null) {
            root = MTestMApplication.getInstance().getFilesDir();
        }
        String path = root.getPath();
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        return path;
    }

    public static String getCacheRootPath(){
        String path = MTestMApplication.getInstance().getCacheDir().getPath();
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        return path;
    }

    /**
     * Looks up the platform dimension by name; getIdentifier returns 0 when the name is unknown,
     * and the method then returns 0.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Presence is inferred from getPackageInfo succeeding; NameNotFoundException and any other
     * runtime exception both yield false.
     */
    public static boolean hasInstalledApp(Context context, String appPackageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean ret = false;
        try {
            packageManager.getPackageInfo(appPackageName, PackageManager.GET_GIDS);
            ret = true;
        } catch (PackageManager.NameNotFoundException e) {

        } catch (RuntimeException e) {

        }
        return ret;
    }

    /**
     * A null list deletes the file so a later restore finds nothing, and both paths return true.
     * On any exception the possibly partial file is deleted and false is returned.
     */
    public static boolean saveNoes(Context context)
    {
        File parent = new File(Globals.getCacheRootPath());
        File file = new File(parent, "_noes_saved.dat");
        try {
            if (noes == null) {
                file.delete();
            } else {
                FileOutputStream fileOut = new FileOutputStream(file);
                try {
                    // Closing the object stream flushes its buffer into the file; the finally
                    // block still closes the file stream if writeObject throws.
                    ObjectOutputStream objOut = new ObjectOutputStream(fileOut);
                    objOut.writeObject(noes);
                    objOut.close();
                } finally {
                    fileOut.close();
                }
            }
            return true;
        } catch (Exception e) {
            file.delete();
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A missing file or a failed read leaves noes as it was and returns false; only a full read
     * replaces the list. The cast is unchecked, so element types are not verified here.
     */
    public static boolean restoreNoes(Context context)
    {
        File parent = new File(Globals.getCacheRootPath());
        File file = new File(parent, "_noes_saved.dat");
        if (file.exists()) {
            try {
                FileInputStream fileIn = new FileInputStream(file);
                try {
                    ObjectInputStream objIn = new ObjectInputStream(fileIn);
                    noes = (ArrayList<ExamQuestionNo>)objIn.readObject();
                    objIn.close();
                } finally {
                    fileIn.close();
                }
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Same scheme as saveNoes, but for udbNoes and with its own file name.
     */
    public static boolean saveUDBNoes(Context context)
    {
        File parent = new File(Globals.getCacheRootPath());
        File file = new File(parent, "_udbnoes_saved.dat");
        try {
            if (udbNoes == null) {
                file.delete();
            } else {
                FileOutputStream fileOut = new FileOutputStream(file);
                try {
                    ObjectOutputStream objOut = new ObjectOutputStream(fileOut);
                    objOut.writeObject(udbNoes);
                    objOut.close();
                } finally {
                    fileOut.close();
                }
            }
            return true;
        } catch (Exception e) {
            file.delete();
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same scheme as restoreNoes for udbNoes; on failure the current list is kept.
     */
    public static boolean restoreUDBNoes(Context context)
    {
        File parent = new File(Globals.getCacheRootPath());
        File file = new File(parent, "_udbnoes_saved.dat");
        if (file.exists()) {
            try {
                FileInputStream fileIn = new FileInputStream(file);
                try {
                    ObjectInputStream objIn = new ObjectInputStream(fileIn);
                    udbNoes = (ArrayList<UDBQuestionNo>)objIn.readObject();
                    objIn.close();
                } finally {
                    fileIn.close();
                }
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Elapsed seconds are compared with 3600. If the last ad was 1800 s ago, the result is true;
     * at exactly 3600 s it is false. A stored time in the future gives a negative interval, which
     * also counts as true.
     */
    public static boolean isFreeAdTime() {
        //当前时间 - 上次播放免费查看广告的时间 < 1小时则true，否则false
        Date now = new Date();
        long lastTime = MTOPrefs.getLastFreeAdTime();
        long interval = now.getTime() - lastTime;
        interval = interval / 1000;
        if (interval < 60 * 60) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the one-hour window that isFreeAdTime checks, measured from this moment.
     */
    public static void freeAdStart() {
        Date now = new Date();
        MTOPrefs.setLastFreeAdTime(now.getTime());
    }

    /**
     * Requires at least 8 characters and counts three classes: ASCII digit, ASCII letter and \W,
     * meaning anything that is not a letter, digit or underscore. Underscore falls in no class,
     * and non-ASCII letters count as symbols. Without requireSymbol two classes are enough, so
     * "abcd1234" passes. With requireSymbol all three are needed, so "abcd123!" passes and
     * "abcd1234" fails. A null password throws.
     */
    public static boolean pwdStrengthIsOK(String password, boolean requireSymbol) {
        if (password.length() < 8) {
            return false;
        }
        int charTypeCount = 0; //字符种类数
        boolean hasSymbol = false;
        Matcher matcher = Pattern.compile("\\d").matcher(password);
        boolean hasDigit = matcher.find();
        if (hasDigit) {
            ++charTypeCount;
        }

        matcher = Pattern.compile("[A-Za-z]").matcher(password);
        boolean hasAlphabet = matcher.find();
        if (hasAlphabet) {
            ++charTypeCount;
        }

        matcher = Pattern.compile("\\W").matcher(password);
        hasSymbol = matcher.find();
        if (hasSymbol) {
            ++charTypeCount;
        }

        if (requireSymbol) {
            if (hasSymbol == false) {
                return false;
            }
            if (charTypeCount >= 3) {
                return true;
            }
        } else {
            if (charTypeCount >= 2) {
                return true;
            }
        }

        return false;
    }

    //问题类型转字符串
    public static String questionTypeTitle(Context context, int qtype) {
        // An unknown qtype yields an empty string. Codes 1 and 8, 2 and 9, and 12 and 13 share the
        // same label.
        String ret = "";
        switch (qtype)
        {
            case 0: ret = context.getString(R.string.short_answer); break;
            case 1: ret = context.getString(R.string.single_choice); break;
            case 2: ret = context.getString(R.string.multiple_choice); break;
            case 3: ret = context.getString(R.string.fill_in_blank); break;
            case 4: ret = context.getString(R.string.true_false); break;
            case 5: ret = context.getString(R.string.matching); break;
            case 6: ret = context.getString(R.string.case_sensitive_fill_in_blank); break;
            case 7: ret = context.getString(R.string.essay); break;
            case 8: ret = context.getString(R.string.single_choice); break;
            case 9: ret = context.getString(R.string.multiple_choice); break;
            case 10: ret = context.getString(R.string.unordered_fill_in_blank); break;
            case 11: ret = context.getString(R.string.unordered_case_sensitive_fill_in_blank); break;
            case 12: ret = context.getString(R.string.select_one_more_choices); break;
            case 13: ret = context.getString(R.string.select_one_more_choices); break;
            case 14: ret = context.getString(R.string.question_type_correction); break;
        }
        return ret;

    }
}
