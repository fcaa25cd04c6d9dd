/*
 * Replaces the process-wide uncaught-exception handler with one shared instance, and init must run
 * first so that the context and the previous handler are stored. On a crash it shows a toast from
 * a new looper thread and writes a report (version, OS, device, activity names, stack trace) to a
 * log file under Globals.getRootPath(true), which the account is then asked to upload. It then
 * waits one second, starts the splash screen if a helper is set, closes all activities and kills
 * the process. The previous handler runs only when the throwable is null.
 */
package com.quasavo.mtestm;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CrashHandler implements Thread.UncaughtExceptionHandler 
{  
    private static final String TAG = "CrashHandler";  
    private static CrashHandler INSTANCE = new CrashHandler();  
  
    private Context mContext;
  
    /**
     * Holds the handler that was installed before init, kept so it can still be called.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;  
    private final String CRASH_LOG = "mtestm_crash.log";
    public static CrashHandler getInstance() 
    {  
        return INSTANCE;  
    }  
  
    /**
     * Must be called before any crash; until then mContext is null when the toast and log code use
     * it.
     */
    public void init(Context context) 
    {  
        mContext = context;  
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();  
        Thread.setDefaultUncaughtExceptionHandler(this);  
    }  
  
    @Override  
    public void uncaughtException(Thread thread, Throwable e)
    {  
    	LogUtil.d("TAG", "CrashHandler uncaughtException");
        if (!handleException(e)) 
        {  
        	if (mDefaultHandler!=null) {
				LogUtil.d("TAG", "CrashHandler 调用系统默认的UncaughtException");
				mDefaultHandler.uncaughtException(thread, e);
        	}
        } else 
        {
			LogUtil.d("TAG", "CrashHandler 1秒后重启");
        	try
			{
            	// Pauses one second before restarting; an interrupt during the sleep is swallowed
            	// and the restart goes on.
            	Thread.sleep(1000);  
        	} catch (Exception error)
			{

			}
			// The splash restart is requested before activities are closed and the process is
			// killed; if no helper is set, the app just exits.
			if (Globals.startSplashActivityHelper!=null) {
				LogUtil.d("TAG", "CrashHandler 启动SplashActivity");
				Globals.startSplashActivityHelper.startSplashActivity();
			}

			LogUtil.d("TAG", "CrashHandler closeAllActivities");
			MTestMApplication.getInstance().closeAllActivities();

			LogUtil.d("TAG", "CrashHandler 调用exitApp");
        	exitApp();

		}  
    }

    // 返回true 已经处理 false 未处理
    private boolean handleException(Throwable ex) 
    {  
        if (ex == null) 
        {  
        	return false;  
        }  
        LogUtil.d("TAG", "CrashHandler 使用Toast来显示异常信息");
        // A toast needs a thread with a Looper, so a new thread prepares one and loops; loop()
        // does not return, so that thread lives until the process is killed.
        new Thread() 
        {  
            @Override  
            public void run() 
            {  
                Looper.prepare();
                Toast.makeText(mContext.getApplicationContext(), MTestMApplication.sContext.getString(R.string.crashexit), Toast.LENGTH_LONG).show(); 
                Looper.loop();  
            }  
        }.start();
        
        LogUtil.d("TAG", "CrashHandler 保存日志文件");
        saveLog(mContext, ex); 
        LogUtil.d("TAG", "CrashHandler 保存日志文件结束");
        // Returns true for every non-null throwable, so in all those cases the previous handler is
        // bypassed.
        return true;  
    }  
      
    private void exitApp() 
    {  
    	LogUtil.d("TAG", "CrashHandler 退出程序");
        // killProcess ends the current process, and System.exit(0) follows as a second exit path.
        android.os.Process.killProcess(android.os.Process.myPid());  
        System.exit(0);  
    }  
  
    private void saveLog(Context context,Throwable ex) {  

        StringBuffer crashLog = new StringBuffer();  
        crashLog.append(getExceptionInfo(ex));
        LogUtil.e("TAG", crashLog.toString());  
        
        // Only one log file is kept: an earlier report is deleted and replaced.
        File file = new File(Globals.getRootPath(true), CRASH_LOG);  

        if (file.exists()) 
        {
            file.delete();
        }  
        FileOutputStream fos = null;
        try 
        {  
            fos = new FileOutputStream(file);  
            fos.write(crashLog.toString().getBytes()); 
            fos.flush(); 
        } catch (Exception e)
        {  
            e.printStackTrace();  
            // If opening or writing fails, the method returns here, so no upload is attempted.
            return;
        } finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                } catch (Exception closeError)
                {
                    closeError.printStackTrace();
                }
            }
        }

        // Reached only after the write succeeded.
        Globals.account().uploadCrashLog(file.getAbsolutePath());
    }  
  
    private String getExceptionInfo(Throwable ex) 
    {  
        String ver = MTestMApplication.getInstance().getAppVersionName(MTestMApplication.sContext);
        String os = MTestMApplication.getInstance().getOSVersion();
		String dev = MTestMApplication.getInstance().getDeviceModel();

		MTOAccount account = Globals.account();

		account.userId();
        account.userName();

        StringWriter writer = new StringWriter();  
        PrintWriter printWriter = new PrintWriter(writer);  
        ex.printStackTrace(printWriter);  
        StringBuffer info = new StringBuffer();  
        info.append("---------Crash Log Begin---------" + "\n");  
        info.append("Date:" + formatTime(System.currentTimeMillis()) + "\n");  
        info.append("DeviceModel:" + dev + " (" + os + ")" + "\n");  
        info.append("AppVersion:" + ver + "\n");  
        // activities stack info
        info.append("Activities:" + "\n");
        String[] activitiesInfo = MTestMApplication.getInstance().getAllActivityNames();
        for (int i=0; activitiesInfo!=null && i<activitiesInfo.length; i++) {
         info.append(activitiesInfo[i] + "\n");
        }
        
        info.append(writer.toString() + "\n");  
        info.append("---------Crash Log End---------" + "\n");  
        return info.toString();  
    }

	private String formatTime(long milliseconds) 
    { 
        // Sets the JVM default time zone to Asia/Shanghai for the whole process, so the stamp is
        // in that zone; for example, 0 ms formats as 1970-01-01 08:00:00.
        System.setProperty("user.timezone", "Asia/Shanghai");  
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));  
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
        return format.format(new Date(milliseconds)); 
    }

    /**
     * Asks ActivityManager for one running task and loads the class of its top activity by name,
     * returning null if that class cannot be found.
     */
    public Class<?> getTopActivity() {
         ActivityManager manager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
         List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
         ComponentName component = runningTasks.get(0).topActivity;
         Class<?> clz = null;
         try {
                clz = Class.forName(component.getClassName());
         } catch (ClassNotFoundException e) {
                e.printStackTrace();
         }

         return clz;
     }
}
