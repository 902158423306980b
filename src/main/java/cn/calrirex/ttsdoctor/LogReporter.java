/*
 * Sends log entries to the backend's /log/client endpoint as JSON POSTs. event posts on a new
 * thread and returns at once. crash flattens a throwable and its cause chain into text and posts
 * on the caller's thread. Each post adds the device model, Android release and API level, app
 * version and a local timestamp, resolves the URL from Store.apiBase at call time, and swallows
 * every failure.
 */
package cn.calrirex.ttsdoctor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** 把客户端的运行日志 / 崩溃栈上报到管理后台（POST {@code apiBase()/log/client}）。
 *
 *  event 在新线程里 fire-and-forget；crash 在调用线程上同步发送。失败一律静默忽略。
 */
public final class LogReporter {
    private LogReporter() {}

    /** 业务事件 / 普通日志，level='event'。 */
    public static void event(String tag, String msg) { new Thread(() -> post("event", tag, msg)).start(); }

    /** 崩溃 / 异常栈（含 cause 链，截断到 5000 字符），level='crash'。 */
    public static void crash(String tag, Throwable e) {
        StringBuilder sb = new StringBuilder();
        // Walks from the outer throwable inward, writing each one's class, message and frames,
        // then a blank line.
        for (Throwable t = e; t != null; t = t.getCause()) {
            sb.append(t.getClass().getName()).append(": ").append(t.getMessage()).append("\n");
            for (StackTraceElement el : t.getStackTrace()) sb.append("    at ").append(el).append("\n");
            sb.append("\n");
        }
        // Keeps only the first 5000 chars, so the innermost causes are lost first; a 7200-char
        // trace keeps chars 0–4999.
        String stack = sb.length() > 5000 ? sb.substring(0, 5000) : sb.toString();
        // Posts on the calling thread. The uncaught handler waits for the worker thread that calls
        // it, so it finishes before the previous handler runs.
        post("crash", tag, stack);
    }

    private static String appVer() {
        try {
            PackageInfo pi = ctx().getPackageManager().getPackageInfo(ctx().getPackageName(), 0);
            // Formatted as name(code), e.g. 1.2.0(12).
            return pi.versionName + "(" + pi.versionCode + ")";
        } catch (Exception e) { return "unknown"; }
    }

    private static Context ctx() { return HtyApp.ctx(); }

    /* 上报地址取 Store.apiBase()（为空时用默认地址），去掉末尾斜杠后拼 /log/client；
       读取失败时退回固定的默认上报地址。 */
    private static final String DEFAULT_LOG_URL = "https://app-server.example/hty-api/log/client";
    private static String urlStr() {
        try {
            String base = Store.apiBase();
            // A missing or blank stored base falls back to the same address as
            // Store.DEFAULT_API_BASE.
            if (base == null || base.trim().isEmpty()) base = "https://app-server.example/hty-api/";
            while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            return base + "/log/client";
        } catch (Throwable t) { return DEFAULT_LOG_URL; }
    }

    /**
     * Any exception while building or sending is dropped; finally disconnects whether or not the
     * send succeeded.
     */
    private static void post(String level, String tag, String msg) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr()).openConnection();
            // Bounds each network phase, which also bounds how long the crash handler waits on
            // this call.
            c.setRequestMethod("POST"); c.setConnectTimeout(8000); c.setReadTimeout(10000);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("User-Agent", "Mozilla/5.0 Chrome/126");
            c.setDoOutput(true);
            JSONObject body = new JSONObject();
            body.put("level", level);
            body.put("tag", tag);
            body.put("msg", msg);
            body.put("device", Build.MODEL + " (" + Build.PRODUCT + ")");
            body.put("os",     "Android " + Build.VERSION.RELEASE + " API" + Build.VERSION.SDK_INT);
            body.put("appVer", appVer());
            body.put("ts", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
            try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes("UTF-8")); }
            c.getResponseCode();   // 触发提交；响应码不检查，不重试
        } catch (Exception ignore) { /* 日志上报绝不影响主流程 */ }
        finally { if (c != null) c.disconnect(); }
    }
}
