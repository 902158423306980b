package cn.calrirex.ttsdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 to 11: silent and manual update checks, the upgrade dialog, the download, the install prompt. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    /**
     * versionCode 2 is above the installed 1 that the up-to-date toast reports, so this JSON
     * always counts as newer.
     */
    private static final String NEWER = "{\"version\":\"1.1.0\",\"versionCode\":2,\"notes\":\"修复播报中断\"}";
    /**
     * apk() installs this as the app's own signature, so an archive signed with it passes the
     * signer check.
     */
    private static final Signature OWN = new Signature("0a0b0c");
    private Activity main;

    @Before public void setUp() throws Exception {
        Host.start();
        Host.serve(null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
    }

    /**
     * Returns the text of the toast the click produced, or null when none appeared. reset keeps an
     * earlier toast from being read.
     */
    private String manualCheck(String json) throws Exception {
        Host.serve(json);
        ShadowToast.reset();
        ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).performClick();
        Host.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void silentCheckOpensTheDialogOnlyForANewerVersion() throws Exception {
        // Both an equal versionCode and a 404 must stay silent, with no activity and no toast.
        for (String json : new String[] {"{\"version\":\"1.0\",\"versionCode\":1}", null}) {
            Host.serve(json);
            SelfUpdate.checkSilently(main);
            Host.settle();
            assertNull(shadowOf(main).getNextStartedActivity());
            assertNull(ShadowToast.getTextOfLatestToast());
        }
        Host.serve(NEWER);
        SelfUpdate.checkSilently(main);
        Host.settle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeDialogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1.1.0", next.getStringExtra("version"));
        assertEquals("修复播报中断", next.getStringExtra("notes"));
        // remoteCode carries the server's versionCode into the dialog.
        assertEquals(2, next.getIntExtra("remoteCode", 0));
    }

    @Test public void manualCheckButtonOpensTheDialogOrSaysWhy() throws Exception {
        // A newer version opens the dialog with no toast.
        assertNull(manualCheck(NEWER));
        assertEquals(UpgradeDialogActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("当前已是最新版本 v1.0（versionCode 1）", manualCheck("{\"version\":\"1.0\",\"versionCode\":1}"));
        // Without versionCode even "9.0" counts as up to date, so the comparison goes by
        // versionCode and not by the version string.
        assertEquals("当前已是最新版本 v1.0（versionCode 1）", manualCheck("{\"version\":\"9.0\"}"));
        // Both a 404 and truncated JSON end in a toast starting with 检查失败.
        assertTrue(manualCheck(null).startsWith("检查失败"));
        assertTrue(manualCheck("{\"version\":").startsWith("检查失败"));
        // The dialog started by the first check was taken at the line above, so this proves none
        // of the four later checks started anything.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Launches the dialog with the same extras SelfUpdate puts on its intent.
     */
    private Activity dialog(String notes) {
        Intent i = new Intent().putExtra("version", "1.1.0").putExtra("notes", notes).putExtra("remoteCode", 2);
        return Robolectric.buildActivity(UpgradeDialogActivity.class, i).setup().get();
    }

    /**
     * Clicks each touchable button on the latest dialog whose text equals label, then idles the
     * main looper so work posted by the click runs.
     */
    private static void press(String label) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (View v : root.getTouchables()) if (v instanceof android.widget.Button && label.equals(((android.widget.Button) v).getText().toString())) v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test public void upgradeDialogShowsVersionsAndLaterJustCloses() {
        Activity a = dialog("");
        List<String> texts = Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Empty notes show the fallback line 本次为功能更新, and the current version appears as 1.0（v1）.
        assertEquals(List.of("发现新版本", "v1.1.0   （当前 1.0（v1））", "本次为功能更新", "稍后再说", "立即更新"), texts);
        press("稍后再说");
        assertTrue(a.isFinishing());
        // Choosing later closes the activity without enqueueing any download.
        assertEquals(0, downloads().getRequestCount());
    }

    /** Plays the download provider, another app: its completion broadcast reaches exported receivers only. */
    private static void completed(long id) {
        // Calls onReceive directly on each matching exported receiver instead of going through
        // Robolectric's broadcast delivery.
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if ((w.flags & Context.RECEIVER_EXPORTED) != 0 && w.intentFilter.matchAction(done.getAction()))
                w.broadcastReceiver.onReceive(w.context, done);
    }

    @Test public void updateNowDownloadsAndOnlyItsCompletionPromptsInstall() throws Exception {
        File earlier = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TtsDoctor-latest.apk");
        earlier.getParentFile().mkdirs();
        // A stale apk under the target name is laid down here to check that update removes it
        // before enqueueing.
        Files.write(earlier.toPath(), new byte[] {1});
        Activity a = dialog("修复播报中断");
        press("立即更新");
        assertFalse(earlier.exists());   // else the download manager saves the new apk under another name
        assertTrue(a.isFinishing());
        assertEquals(1, downloads().getRequestCount());
        DownloadManager.Request req = downloads().getRequest(0);
        assertEquals("https://app-server.example/hty/apk/语音调试工具-v1.1.0.apk", shadowOf(req).getUri().toString());
        assertTrue(shadowOf(req).getDestination().getPath().endsWith("/Download/TtsDoctor-latest.apk"));

        ShadowToast.reset();
        // Id 99 is not the enqueued download's id, so even after 5 s no install prompt follows.
        completed(99L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(ShadowToast.getTextOfLatestToast());
        // The test relies on 0 being the id the shadow download manager gave the request.
        completed(0L);
        // The prompt is posted with a 1500 ms delay: nothing at 1499 ms, the toast at 1500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // No file exists at the destination, so the prompt ends in the not-found toast.
        assertEquals("未找到下载文件，请到「我的文件 → Download」手动安装", ShadowToast.getTextOfLatestToast());
    }

    /** Plays the package manager: the app's own signer, and what parsing the archive at f gives. */
    private File apk(File dir, String pkg, Signature signer) throws Exception {
        // Keeps the shadow's external storage root in line with the public directories, so
        // FileProvider maps the public Download folder to its public_download name.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // FileProvider caches its path mappings in a static field, and clearing it stops mappings
        // built for an earlier storage root from being reused.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Sets the installed package's signatures to OWN, the reference promptInstall compares the
        // archive's signer against.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).signatures = new Signature[] {OWN};
        File f = new File(dir, "TtsDoctor-latest.apk");
        dir.mkdirs();
        Files.write(f.toPath(), new byte[] {1});
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new Signature[] {signer};
        // Registers what parsing the archive at this path returns: the given package name and
        // signer.
        shadowOf(main.getPackageManager()).setPackageArchiveInfo(f.getPath(), info);
        return f;
    }

    /**
     * Resets toasts, runs the install prompt and returns the started intent, or null when nothing
     * was started.
     */
    private Intent install() {
        ShadowToast.reset();
        SelfUpdate.promptInstall(main);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test public void installPromptOpensTheInstallerFromEitherDownloadDir() throws Exception {
        apk(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), main.getPackageName(), OWN);
        Intent i = install();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The URI uses the fileprovider authority and the public_download path name for the public
        // Download folder.
        assertEquals("content://cn.calrirex.ttsdoctor.fileprovider/public_download/TtsDoctor-latest.apk", i.getData().toString());
        // The flags must be exactly a new task and a read grant on the URI, nothing more.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, i.getFlags());

        // With the first file still in the public folder, the copy in the app's own Download
        // folder is the one offered.
        apk(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), main.getPackageName(), OWN);
        assertEquals("content://cn.calrirex.ttsdoctor.fileprovider/app_download/TtsDoctor-latest.apk", install().getData().toString());
    }

    @Test public void installPromptRefusesAForeignApk() throws Exception {
        File dir = main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The right package with a foreign signer is refused with the re-download toast and no
        // installer.
        apk(dir, main.getPackageName(), new Signature("0d0e0f"));
        assertNull(install());
        assertEquals("安装包校验失败，请重新下载", ShadowToast.getTextOfLatestToast());
        // The own signer on another package name is refused in the same way.
        apk(dir, "com.other.app", OWN);
        assertNull(install());
        assertEquals("安装包校验失败，请重新下载", ShadowToast.getTextOfLatestToast());
    }
}
