/*
 * Acts as the process-wide context and tracks every live activity in creation order through
 * lifecycle callbacks. It derives foreground and background transitions from a count of started
 * activities, recording each transition's time in MTOPrefs and notifying MainListener. appInit
 * builds the service objects in dependency order: image loader, crash handler, local database,
 * host selection, CA file copy, JNI callback, account, then the exam and contact managers built
 * from the database and account handles. It finally publishes them into Globals, whose accessors
 * also call appInit when a field is still null. It also reports version and device data and checks
 * the signing certificate's SHA-1.
 */
package com.quasavo.mtestm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.multidex.MultiDexApplication;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.common.MTOContactManager;
import com.quasavo.mtestm.common.MTOEditExam;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOJNICallback;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MTestMApplication extends MultiDexApplication {

    /**
     * Assigned in onCreate; getInstance casts it, so calls made before onCreate get null.
     */
    public static Context sContext;
    public static final int STATE_BACK_TO_FRONT = 1;
    public static final int STATE_FRONT_TO_BACK = 2;
    public static final int STATE_NORMAL = 0;
    /**
     * Starts as FRONT_TO_BACK so that the very first activity start is treated as entering the
     * foreground.
     */
    public static int sAppState = STATE_FRONT_TO_BACK; //应用APP状态
    public MTOEditExam sExam;
    /**
     * Ordered by creation: index 0 is the oldest (root) and the last entry is the newest created.
     * Entries are removed when an activity is destroyed.
     */
    public  ArrayList<Activity> mActivities = new ArrayList<>();
    /**
     * Count of started but not yet stopped activities; 0 means no activity is visible.
     */
    private int mVisibleActivityCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;

        registerActivityListener();
    }

    public static MTestMApplication getInstance() {
        return ((MTestMApplication)sContext);
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceBrand() {
        return Build.BRAND;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Falls back to 1 if the package lookup fails.
     */
    public int getAppVersionCode(Context context) {
        int versionCode = 1;
        try {
            System.out.println( "context getAppVersionCode" + this);
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public String getAppVersionName(Context context) {
        String versionName = "1.0.0";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Takes the SHA-1 of the first signing certificate, formats it as uppercase colon-separated
     * hex and compares it case-insensitively with the stored fingerprint. It returns false on
     * lookup or algorithm failure.
     */
    public boolean validateApplicationSha1(Context context) {
        String release_sha1 = "BB:94:AB:DF:E5:DA:B0:7B:06:94:BC:02:40:09:D4:D1:30:C9:69:49";

        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            byte[] cert = signatures[0].toByteArray();
            MessageDigest digester = MessageDigest.getInstance("SHA1");
            byte[] digest = digester.digest(cert);
            StringBuffer keyBuffer = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF stops negative bytes from sign-extending into eight hex
                // digits, and one-digit results are zero-padded, e.g. 0x0A becomes "0A".
                String s = Integer.toHexString(digest[i] & 0xFF).toUpperCase(Locale.US);
                if (s.length() == 1) {
                    keyBuffer.append("0");
                }
                keyBuffer.append(s);
                keyBuffer.append(":");
            }
            String hashPubKey = keyBuffer.toString();
            // The loop appends ":" after every byte, so the trailing colon is dropped; 20 digest
            // bytes give 59 characters.
            if (release_sha1.equalsIgnoreCase(hashPubKey.substring(0, hashPubKey.length() - 1))) {
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the most recently created activity that is still alive, which is not necessarily the
     * visible one.
     */
    public Activity getCurrentActivity(){
        if (mActivities == null) {
            return null;
        }

        if (mActivities.size() == 0) {
            return null;
        }

        return mActivities.get(mActivities.size() - 1);
    }

    /**
     * finish() does not remove entries immediately (removal happens later in onActivityDestroyed),
     * so the index loop sees a stable list.
     */
    public void closeAllActivities() {
        if (mActivities == null) {
            return;
        }

        if (mActivities.size() == 0) {
            return;
        }

        for (int i=mActivities.size()-1; i>=0; --i) {
            if (mActivities.get(i) != null) {
                LogUtil.d("TAG", "finish activity " + mActivities.get(i).getLocalClassName());
                mActivities.get(i).finish();
            }
        }
    }

    /**
     * For each activity it walks the class and its superclasses for a declared method named
     * getStatusString and calls it with no arguments. Any reflection failure leaves the status
     * empty. Array order matches mActivities, oldest first, even though the loop runs backwards.
     */
    public String[] getAllActivityNames() {
        if (mActivities == null) {
            return null;
        }

        if (mActivities.size() == 0) {
            return null;
        }

        String ret[] = new String[mActivities.size()];

        for (int i=mActivities.size()-1; i>=0; --i) {
            if (mActivities.get(i) == null) {
                ret[i] = "";
                continue;
            }

            boolean passed = false;
            String status = "";
            try {
                Class cls = mActivities.get(i).getClass();
                while (!Object.class.equals(cls)) {
                    for(Method m : cls.getDeclaredMethods()) {
                        if(m.getName().equals("getStatusString")) {
                            passed = true;
                            status = (String) m.invoke(mActivities.get(i));
                            break;
                        }
                    }
                    if (passed) {
                        break;
                    }

                    cls = cls.getSuperclass();
                }

            } catch (Exception e) {
            }
            ret[i] = mActivities.get(i).getLocalClassName() + " " + status;
        }

        return ret;
    }

    /**
     * getMethod throws NoSuchMethodException when the newest activity lacks a public
     * getAttrColor(int), and that case falls through to defaultColor.
     */
    public int getAttrColor(int attr, int defaultColor) {
        if (mActivities == null) {
            return defaultColor;
        }

        if (mActivities.size() == 0) {
            return defaultColor;
        }

        Activity activity = mActivities.get(mActivities.size() - 1);
        try {
            if (activity.getClass().getMethod("getAttrColor", int.class) != null) {
                return ((BaseActivity)activity).getAttrColor(attr);
            }
        } catch (NoSuchMethodException e) {
        }

        return defaultColor;
    }

    /**
     * Recreates every tracked activity, newest first, e.g. so a changed theme or locale takes
     * effect.
     */
    public void restartAllActivities() {
        if (mActivities == null) {
            return;
        }

        if (mActivities.size() == 0) {
            return;
        }

        for (int i=mActivities.size()-1; i>=0; --i) {
            if (mActivities.get(i) != null) {
                mActivities.get(i).recreate();
            }
        }
    }

    /**
     * Checks the fully qualified class name of the oldest tracked activity.
     */
    public boolean rootActivityIsMainActivity() {
        if (mActivities == null) {
            return false;
        }

        if (mActivities.size() < 1) {
            return false;
        }

        return "com.quasavo.mtestm.MainActivity".equals(mActivities.get(0).getClass().getName());
    }

    private void registerActivityListener() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                mActivities.add(activity);
            }

            // A start that makes the count 1 while the state is FRONT_TO_BACK is a return to the
            // foreground: the time is saved, the callback is posted, then the state becomes
            // BACK_TO_FRONT. Any other start sets NORMAL, e.g. activity B starting while A is
            // still started gives a count of 2.
            @Override public void onActivityStarted(Activity activity) {
                mVisibleActivityCount++;
                if (mVisibleActivityCount == 1 && sAppState == STATE_FRONT_TO_BACK) {
                    /** 后台返回前台*/
                    LogUtil.d("TAG", "从后台进入前台");
                    MTOPrefs.setLastEnterForeground(new Date().getTime());
                    MainListener.getInstance().postFromBackToFrontCallback();
                    sAppState = STATE_BACK_TO_FRONT;
                } else {
                    sAppState = STATE_NORMAL;
                }
            }

            @Override public void onActivityResumed(Activity activity) {}

            @Override public void onActivityPaused(Activity activity) {}

            // When the count drops to 0, the state is set to FRONT_TO_BACK before the callback is
            // posted, and the next start then counts as a return to the foreground.
            @Override public void onActivityStopped(Activity activity) {
                mVisibleActivityCount--;
                if (mVisibleActivityCount == 0) {
                    /** 前台进入后台*/
                    LogUtil.d("TAG", "从前台进入后台");
                    MTOPrefs.setLastEnterBackground(new Date().getTime());
                    sAppState = STATE_FRONT_TO_BACK;
                    MainListener.getInstance().postFromFrontToBackCallback();
                } else {
                    sAppState = STATE_NORMAL;
                }
            }

            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            // Dropping destroyed activities keeps getCurrentActivity, the root check and the bulk
            // operations limited to live instances.
            @Override public void onActivityDestroyed(Activity activity) {
                if (mActivities == null && mActivities.isEmpty()) {
                    return;
                }
                if (mActivities.contains(activity)) {
                    mActivities.remove(activity);
                }
            }
        });
    }


    /**
     * Stores the same timestamp under both splash-ad preference keys.
     */
    public void refreshLastSplashAdTime() {
        Date now = new Date();
        MTOPrefs.setLastSplashAdTime(now.getTime());

        MTOPrefs.setLastMTestMSplashAdTime(now.getTime());
    }

    /**
     * Always returns false, so appInit always installs the crash handler.
     */
    public static boolean isApkInDebug(Context context) {
        return false;
    }

    /**
     * 用户协议同意后, 调用此方法, 进行配置.
     */
    public void appInit() {
        LogUtil.release_d("TAG", "MTestMApplication appInit 应在用户同意隐私协议后调用");

        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // 5 MB LRU memory cache, 80 MB disk cache with MD5 file names, 3 loader threads and LIFO
        // order so the newest requests load first. ImageLoader must be initialised before any
        // display call.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(sContext)
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(3)
        .threadPriority(3)
        .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(5 * 1024 * 1024))
        .memoryCacheSize(5*1024*1024)
        .diskCacheSize(80*1024*1024)
        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCacheFileCount(1000) // 硬盘缓存文件数
        .imageDownloader(new BaseImageDownloader(sContext, 5 * 1000, 30 * 1000)) // connectTimeout (5 s),
                                                                                   // readTimeout (30 s)
        .defaultDisplayImageOptions(imageOptions) // 默认options
        .build();
        ImageLoader.getInstance().init(config);

        // Routes uncaught exceptions on every thread to CrashHandler.
        if (!isApkInDebug(this)) {
            CrashHandler crashHandler = CrashHandler.getInstance();
            crashHandler.init(this);
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }


        // The database handle is passed to the account and both managers, so the database must be
        // opened in the internal files directory before they are created.
        MTOLocalDB db = MTOLocalDB.createInstance();
        String internalPath = Globals.getRootPathOnInternal();
        Globals.getRootPathOnExternal();
        db.open(internalPath);

        // The host is picked by package id: a default host, one for the CN package and one for the
        // EE-CN package; the CN choice is revisited after the account exists.
        String host_url = "https://intl-host.example:8001";
        if (Globals.isMTestMCN()) {
            host_url = "https://cn-host.example:8001";
        } else if (Globals.isMTestMEECN()) {
            host_url = "https://app.cn-host.example:8005";
        }

        String cafilepath = "";
        // Copies the bundled CA certificate from assets into internal storage so the account can
        // be given its absolute file path; on any failure cafilepath stays empty.
        try {
            File localCert = new File(Globals.getRootPath(true), "ca-new.crt");
            InputStream is = sContext.getAssets().open("ca-new.crt");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            FileOutputStream fos = new FileOutputStream(localCert);
            fos.write(buffer);
            fos.close();
            cafilepath = localCert.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The JNI callback environment is set up before any native-backed account or manager is
        // constructed.
        MTOJNICallback jniCallback = new MTOJNICallback();
        jniCallback.setJNIEnv();


        MTOAccount account = new MTOAccount(db.getInstanceHandle(),
                host_url,
                "YOUR_CLIENT_ID",
                "YOUR_CLIENT_SECRET",
                cafilepath);

        // For the CN package, a stored company id switches the host to the second CN host;
        // otherwise the first is used. The account has to exist first so its company id can be
        // read.
        if (Globals.isMTestMCN()) {
            String companyId = account.getCurrentCompanyId();
            if (companyId != null && companyId.length() > 0) {
                account.changeHostUrl("https://app.cn-host.example:8005");
            } else {
                account.changeHostUrl("https://cn-host.example:8001");
            }
        }

        account.setClientApp(getInstance().getOSVersion(),
                getInstance().getAppVersionName(sContext),
                getInstance().getDeviceBrand(),
                getInstance().getDeviceModel());
        MTOJNICallback.setContext(sContext);

        // The device's ANDROID_ID is passed to the account as its UUID.
        String uuid = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        account.setUUID(uuid);
        LogUtil.d("TAG", "uuid=" + uuid);

        MTOExamManager examManager = MTOExamManager.createInstance(db.getInstanceHandle(),
                account.getInstanceHandle());

        MTOContactManager contactManager = MTOContactManager.createInstance(
                db.getInstanceHandle(), account.getInstanceHandle());


        // Publishing last keeps isAppInitCalled false until everything is built; a repeat appInit
        // builds fresh objects and replaces these.
        Globals.setAccount(account);
        Globals.setExamManager(examManager);
        Globals.setContactManager(contactManager);

    }
}
