/*
 * Sets up process-wide state at startup: it publishes the application context, initialises Store,
 * reports a breadcrumb file left by the previous run, then installs an uncaught-exception handler.
 * That handler appends the stack trace to a local log, posts it through LogReporter, and then
 * passes the crash to the previously installed handler.
 */
package cn.calrirex.ttsdoctor;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 自定义 Application：崩溃日志写入本地文件，并通过 LogReporter 上报。
 *  日志存到 Android/data/<pkg>/files/hty_crash.log（无外部存储时落到内部 files 目录）。 */
public class HtyApp extends Application {

    public static final String CRASH_FILE = "hty_crash.log";

    /** 全局 Application Context，供非 Activity 代码使用 */
    private static volatile Context appCtx;
    /**
     * Null until onCreate runs; LogReporter reads it for the app version and falls back to
     * "unknown" when it is null.
     */
    public static Context ctx() { return appCtx; }

    /**
     * getExternalFilesDir returns null when external storage is unavailable, so the internal files
     * directory is used instead.
     */
    public static File logFile(Context c) {
        File ext = c.getExternalFilesDir(null);
        File dir = (ext != null) ? ext : c.getFilesDir();
        return new File(dir, CRASH_FILE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appCtx = this;
        // Runs before the breadcrumb report, so LogReporter.event builds its URL from the stored
        // API base.
        Store.init(this);

        // 上次启动残留的 breadcrumb 视为疑似原生崩溃，上报最后到达的步骤
        try {
            File bread = new File(getFilesDir(), "msc_breadcrumb.log");
            if (bread.exists() && bread.length() > 0) {
                byte[] b = new byte[(int) bread.length()];
                try (FileInputStream fis = new FileInputStream(bread)) { fis.read(b); }
                LogReporter.event("msc", "上次疑似原生崩溃，最后到达步骤：" + new String(b, "UTF-8"));
            }
            // Sits outside the if, so an empty breadcrumb file is deleted as well.
            bread.delete();     // 读完即删，避免重复上报
        } catch (Throwable ignore) {}

        // Captured before replacement; when none was set, nothing runs after the local log and
        // report.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String head = "==== 崩溃时间 " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()) + " ====\n";
                // Append mode, so each crash adds another dated block to the same file.
                FileOutputStream fos = new FileOutputStream(logFile(HtyApp.this), true);
                fos.write((head + sw + "\n").getBytes("UTF-8"));
                fos.close();
                // 另起线程同步上报一份（主线程不能联网），等它结束；失败则只保留本地日志
                Thread report = new Thread(() -> LogReporter.crash("app", e));
                report.start();
                // Blocks the crashing thread until the POST completes or its 8 s connect and 10 s
                // read timeouts expire.
                report.join();
            } catch (Throwable ignore) {}
            if (prev != null) prev.uncaughtException(t, e); // 交回默认处理器
        });
    }
}
