/*
 * Wraps one private SharedPreferences file as static getters and setters with defaults. It covers
 * the auth token, operator, phone, settings password, API base, voice options, settings JSON,
 * config version, serial port settings and an offline queue. init must run first, because every
 * accessor dereferences the static sp. Setters use apply, so the value is visible to readers at
 * once and reaches disk asynchronously.
 */
package cn.calrirex.ttsdoctor;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** 设备配置与 token 持久化（SharedPreferences）。 */
public class Store {
    private static final String SP = "hty_scale";
    public static final String DEFAULT_API_BASE = "https://app-server.example/hty-api/";
    /**
     * Assigned once by init; null before it.
     */
    private static SharedPreferences sp;

    /**
     * Uses the application context, so the preferences do not hold on to an activity.
     */
    public static void init(Context c) { sp = c.getApplicationContext().getSharedPreferences(SP, Context.MODE_PRIVATE); }

    /**
     * Returns an empty string, not null, when no token has been saved.
     */
    public static String token() { return sp.getString("token", ""); }
    public static void token(String t) { sp.edit().putString("token", t).apply(); }

    public static String operator() { return sp.getString("operator", ""); }
    public static void operator(String o) { sp.edit().putString("operator", o).apply(); }

    public static String phone() { return sp.getString("phone", ""); }
    public static void phone(String p) { sp.edit().putString("phone", p).apply(); }

    /** 设置锁密码。 */
    public static String settingsPwd() { return sp.getString("settingsPwd", ""); }
    public static void settingsPwd(String p) { sp.edit().putString("settingsPwd", p).apply(); }
    /** 解锁设置时实际比对的密码 —— 优先 settingsPwd，为空时回退到 phone 字段。 */
    public static String settingsPwdEffective() {
        String v = settingsPwd();
        // An empty settingsPwd with phone "1234" makes "1234" the password; if both are empty, the
        // effective password is "".
        return (v == null || v.isEmpty()) ? phone() : v;
    }

    /**
     * The default applies only when the key is absent; a stored empty string is returned as is,
     * and LogReporter treats blank as the default.
     */
    public static String apiBase() { return sp.getString("apiBase", DEFAULT_API_BASE); }
    public static void apiBase(String u) { sp.edit().putString("apiBase", u).apply(); }

    public static boolean voiceOn() { return sp.getBoolean("voiceOn", true); }
    public static void voiceOn(boolean v) { sp.edit().putBoolean("voiceOn", v).apply(); }

    /** 语音档位，默认 normal；旧取值 xiaoyan / xiaofeng 分别映射为 normal / slow。 */
    public static String ttsVoice() {
        String v = sp.getString("ttsVoice", "normal");
        if ("xiaoyan".equals(v)) return "normal";
        if ("xiaofeng".equals(v)) return "slow";
        // Any other stored value passes through unchanged.
        return v;
    }
    public static void ttsVoice(String v) { sp.edit().putString("ttsVoice", v).apply(); }

    /** 设置项 JSON，默认 "{}"。 */
    public static String settingsJson() { return sp.getString("settings", "{}"); }
    public static void settingsJson(String s) { sp.edit().putString("settings", s).apply(); }

    /** 本地配置版本号，默认 0。 */
    public static int configVer() { return sp.getInt("configVer", 0); }
    public static void configVer(int v) { sp.edit().putInt("configVer", v).apply(); }

    /** 串口设备路径，默认 /dev/ttyS4。 */
    public static String serialPath() { return sp.getString("serialPath", "/dev/ttyS4"); }
    public static void serialPath(String p) { sp.edit().putString("serialPath", p).apply(); }
    /** 串口波特率，默认 9600。 */
    public static int serialBaud() { return sp.getInt("serialBaud", 9600); }
    public static void serialBaud(int b) { sp.edit().putInt("serialBaud", b).apply(); }

    /** 离线队列，JSONArray 串 */
    public static JSONArray queue() {
        // Unparsable stored JSON yields an empty array rather than an error.
        try { return new JSONArray(sp.getString("queue", "[]")); } catch (Exception e) { return new JSONArray(); }
    }
    public static void enqueue(JSONObject o) {
        // Rewrites the whole serialised array on each call, so the cost grows with queue length.
        JSONArray a = queue(); a.put(o);
        sp.edit().putString("queue", a.toString()).apply();
    }
    /**
     * Resets to an empty array rather than removing the key; queue() reads both the same way.
     */
    public static void clearQueue() { sp.edit().putString("queue", "[]").apply(); }
}
