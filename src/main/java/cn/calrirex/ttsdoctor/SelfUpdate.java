/*
 * Checks a remote version JSON for a newer build, downloads the APK through the system
 * DownloadManager and opens the package installer. checkSilently and checkManually both fetch on a
 * background thread and then switch to the UI thread. When the remote versionCode exceeds the
 * local one, they start UpgradeDialogActivity with version, notes and remoteCode extras. download
 * builds the APK URL from UpgradeDialogActivity.remoteVersion, so that field must be set first. A
 * receiver waits for the matching completion broadcast and calls promptInstall, which rejects a
 * file whose package name or signing certificates differ from the running app.
 */
package cn.calrirex.ttsdoctor;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** 应用内自更新 —— 检查新版本 / 下载 / 安装提示。
 *
 *  远端版本 JSON 中使用的字段：{@code version}、{@code versionCode}、{@code notes}。
 *  比较维度：{@code versionCode} > 本地 packageInfo.versionCode 就提示更新。
 */
public final class SelfUpdate {
    private SelfUpdate() {}

    public static final String VER_URL  = "https://app-server.example/hty/apk/ttsdoctor-version.json";
    private static final String APK_BASE = "https://app-server.example/hty/apk/";
    /**
     * Fixed name, so each download replaces the previous one in the public Download directory.
     */
    private static final String FILE_NAME = "TtsDoctor-latest.apk";   // 本地下载目标文件名（公共 Download 目录）

    /** 当前 versionCode（对比基线）；异常兜底为 0。 */
    private static int localVerCode(Context a) {
        // Falling back to 0 makes any positive remote versionCode count as newer.
        try { return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode; }
        catch (Exception e) { return 0; }
    }

    /** 当前 versionName（给 Toast 展示）；异常兜底为 "?"。 */
    private static String localVerName(Context a) {
        try { return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    /** 后台线程查远端版本，比本地高就弹 UpgradeDialogActivity；失败时不提示。 */
    public static void checkSilently(Activity act) {
        new Thread(() -> {
            JSONObject j = fetch();
            act.runOnUiThread(() -> {
                // A failed fetch is silent here, whereas checkManually shows a Toast.
                if (j == null) return;
                // A missing or non-numeric versionCode reads as 0, which is never greater than a
                // non-negative local code.
                int remote = j.optInt("versionCode", 0);
                // Remote 15 against local 14 opens the dialog; 14 against 14 does nothing.
                if (remote > localVerCode(act)) {
                    act.startActivity(new Intent(act, UpgradeDialogActivity.class)
                        .putExtra("version",  j.optString("version"))
                        .putExtra("notes",   j.optString("notes"))
                        .putExtra("remoteCode", remote));
                }
            });
        }, "tts-update-check").start();
    }

    /** 手动点"检查更新"按钮：有新版弹对话框；已是最新弹 Toast；网络异常弹 Toast。 */
    public static void checkManually(Activity act) {
        new Thread(() -> {
            JSONObject j = fetch();
            // Values are extracted on the worker thread, so the UI lambda only branches on them.
            int remote = j != null ? j.optInt("versionCode", 0) : 0;
            String v = j == null ? "" : j.optString("version");
            String notes = j != null ? j.optString("notes") : "";
            act.runOnUiThread(() -> {
                if (j == null) {
                    Toast.makeText(act, "检查失败：请确认设备能访问 app-server.example", Toast.LENGTH_LONG).show();
                    return;
                }
                if (remote > localVerCode(act)) {
                    act.startActivity(new Intent(act, UpgradeDialogActivity.class)
                        .putExtra("version", v).putExtra("notes", notes).putExtra("remoteCode", remote));
                } else {
                    Toast.makeText(act, "当前已是最新版本 v" + localVerName(act) + "（versionCode " + localVerCode(act) + "）", Toast.LENGTH_LONG).show();
                }
            });
        }, "tts-update-manual").start();
    }

    private static JSONObject fetch() {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(VER_URL).openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(6000);
            c.setReadTimeout(8000);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 Chrome/126");
            c.setRequestProperty("Referer", "https://app-server.example/hty/");
            // Any status other than 200 yields null, which callers treat as a failed check.
            if (c.getResponseCode() != 200) return null;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                // Reads until read returns 0 or -1, buffering the whole body in memory.
                byte[] buf = new byte[2048]; int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            }
            // A body that is not a JSON object throws and also ends up as null.
            return new JSONObject(bo.toString("UTF-8"));
        } catch (Throwable t) {
            // Catches Throwable, so URL, network and parse errors all become null.
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** 用 DownloadManager 下载 APK 到公共 Download 目录，下载完成后提示安装。 */
    public static void download(Activity act) {
        try {
            // For remoteVersion "1.3.0", the URL is APK_BASE followed by "语音调试工具-v1.3.0.apk".
            String url = APK_BASE + "语音调试工具-v" + UpgradeDialogActivity.remoteVersion + ".apk";
            DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle("语音调试工具新版本");
            req.setDescription("正在下载 v" + UpgradeDialogActivity.remoteVersion);
            // An apk left by an earlier update would make the download manager save under another name.
            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FILE_NAME).delete();
            // promptInstall later looks here when the app-specific Download directory has no such
            // file.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, FILE_NAME);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setAllowedOverMetered(true);    // 手机流量也放行
            req.setAllowedOverRoaming(true);
            // The id is kept so the receiver can ignore completions of unrelated downloads.
            final long id = dm.enqueue(req);
            Toast.makeText(act, "开始下载…下载完成后会提示安装", Toast.LENGTH_LONG).show();
            /* 下载完成后延迟 1.5 秒唤起安装 */
            // The receiver hangs on the application, so it outlives the finishing dialog page, and is
            // exported because the completion broadcast comes from the download provider, another app.
            act.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context ctx, Intent i) {
                    if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(i.getAction())) return;
                    long finished = i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // A broadcast for another download returns early and leaves the receiver
                    // registered.
                    if (finished != id) return;
                    // Unregisters on the first matching broadcast so the install prompt fires only
                    // once.
                    try { ctx.unregisterReceiver(this); } catch (Throwable ignore) {}
                    // Posted to act's main looper because promptInstall shows Toasts and starts an
                    // activity.
                    new Handler(act.getMainLooper()).postDelayed(() -> promptInstall(act), 1500);
                }
            }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        } catch (Throwable e) {
            // Shows the exception message, e.g. when the download service or the public Download
            // directory cannot be used.
            Toast.makeText(act, "下载失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** 用原生 ACTION_VIEW 喊起 APK 安装器。FileProvider 必须已在 Manifest 声明。
     *  查找顺序：getExternalFilesDir(Download) → 公共 Download 目录。 */
    public static void promptInstall(Activity act) {
        try {
            // 应用专属外部存储的 Download 目录
            File f = new File(act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), FILE_NAME);
            // download() writes to the public directory, so this fallback is normally the path
            // taken.
            if (!f.exists()) {
                // 兜底：公共下载目录（DownloadManager 的下载目标）
                f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FILE_NAME);
            }
            if (!f.exists()) {
                Toast.makeText(act, "未找到下载文件，请到「我的文件 → Download」手动安装", Toast.LENGTH_LONG).show();
                return;
            }
            // On mismatch the file is never handed to the installer, and the user is asked to
            // download again.
            if (!sameSigner(act, f)) {
                Toast.makeText(act, "安装包校验失败，请重新下载", Toast.LENGTH_LONG).show();
                return;
            }
            // The authority is the package name plus ".fileprovider"; if no provider matches,
            // getUriForFile throws and the catch below shows a Toast.
            Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", f);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK lets the installer start in its own task; the read grant lets it open the
            // content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(intent);
        } catch (Throwable e) {
            Toast.makeText(act, "无法唤起安装：" + e.getMessage() +
                "\n请到「设置 → 应用 → 允许安装未知应用」后重试", Toast.LENGTH_LONG).show();
        }
    }

    /** 下载的 APK 须与当前应用包名相同、签名证书一致。 */
    private static boolean sameSigner(Context a, File f) {
        try {
            PackageManager pm = a.getPackageManager();
            // Parses the archive without installing it; returns null when the file is not a
            // readable APK.
            PackageInfo apk = pm.getPackageArchiveInfo(f.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo self = pm.getPackageInfo(a.getPackageName(), PackageManager.GET_SIGNATURES);
            // An empty certificate list on either side counts as a mismatch.
            if (apk == null || apk.signatures == null || apk.signatures.length == 0
                    || self.signatures == null || self.signatures.length == 0) return false;
            if (!a.getPackageName().equals(apk.packageName)) return false;
            // Compares element by element in order, so both sides need the same certificates in
            // the same order.
            return java.util.Arrays.equals(apk.signatures, self.signatures);
        } catch (Exception e) {
            return false;
        }
    }
}
