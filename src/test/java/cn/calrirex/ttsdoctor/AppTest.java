package cn.calrirex.ttsdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 4: launch, crash capture, leftover breadcrumb, log reporting. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Application app;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.start();
        new File(Host.dir(), "log-client.jsonl").delete();
    }

    @Test public void launchStartsHtyAppThenLauncherWhichChecksForUpdates() throws Exception {
        // Robolectric builds the application class the manifest names, so the test expects HtyApp
        // already created and registered as the context.
        assertTrue(app instanceof HtyApp);
        assertEquals(app, HtyApp.ctx());
        // A versionCode of 2 is above the running app's 1 (appVer below is 1.0(1)), so the
        // launch-time silent check must open the dialog.
        Host.serve("{\"version\":\"1.1.0\",\"versionCode\":2}");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // settle joins the tts-update threads and then runs what they posted to the main looper,
        // which is where the dialog gets started.
        Host.settle();
        assertTrue(Host.texts(main.getWindow().getDecorView()).contains("检查更新"));
        assertEquals(UpgradeDialogActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("normal", Store.ttsVoice());
    }

    @Test public void crashIsAppendedPostedAndHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before app.onCreate, so HtyApp's handler is set up over this one, and the test
        // expects every crash handed on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        app.onCreate();
        RuntimeException root = new RuntimeException("root"), boom = new RuntimeException("boom", root);
        // Empty stack traces leave no "at" lines, so each throwable in the posted text is just
        // "class: message" plus a blank line.
        root.setStackTrace(new StackTraceElement[0]);
        boom.setStackTrace(new StackTraceElement[0]);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);

        String log = new String(Files.readAllBytes(HtyApp.logFile(app).toPath()), "UTF-8");
        // Two crashes write two "==== 崩溃时间 " headers, and splitting on that header gives 3 pieces:
        // the text before the first and one after each.
        assertEquals(3, log.split("==== 崩溃时间 ").length);
        assertTrue(log.contains("java.lang.RuntimeException: boom"));
        // The second post belongs to the second crash; its message lists boom and then its cause
        // root, each followed by a blank line.
        JSONObject post = Host.posts(2).get(1);
        assertEquals("crash", post.getString("level"));
        assertEquals("app", post.getString("tag"));
        assertEquals("java.lang.RuntimeException: boom\n\njava.lang.RuntimeException: root\n\n", post.getString("msg"));
        // Both crashes reach the earlier handler, boom first, so logging never swallows the
        // throwable.
        assertEquals(2, handedOn.size());
        assertEquals(boom, handedOn.get(0));
    }

    @Test public void leftoverBreadcrumbIsPostedOnceAndDeleted() throws Exception {
        File bread = new File(app.getFilesDir(), "msc_breadcrumb.log");
        // An empty breadcrumb is still deleted but posts nothing; the single post counted below
        // comes from the second, non-empty one.
        Files.write(bread.toPath(), new byte[0]);
        app.onCreate();
        assertFalse(bread.exists());
        Files.write(bread.toPath(), "TTS 初始化".getBytes("UTF-8"));
        app.onCreate();
        assertFalse(bread.exists());
        JSONObject post = Host.posts(1).get(0);
        // The pause lets any extra post arrive, so the size check proves the breadcrumb was
        // reported exactly once.
        Thread.sleep(500);
        assertEquals(1, Host.posts(1).size());
        assertEquals("event", post.getString("level"));
        assertEquals("msc", post.getString("tag"));
        // The message is the fixed prefix followed by the breadcrumb's whole content, "TTS 初始化".
        assertEquals("上次疑似原生崩溃，最后到达步骤：TTS 初始化", post.getString("msg"));
    }

    @Test public void logReportsReachTheConfiguredServerWithTheirFields() throws Exception {
        LogReporter.event("tts", "播报完成");
        JSONObject post = Host.posts(1).get(0);
        assertEquals("event", post.getString("level"));
        assertEquals("播报完成", post.getString("msg"));
        // The expected values are device text containing a parenthesis, os beginning with the
        // Android release and API level, and appVer as versionName(versionCode). ts must be a
        // yyyy-MM-dd HH:mm:ss stamp.
        assertTrue(post.getString("device").contains("("));
        assertTrue(post.getString("os").startsWith("Android 15 API35"));
        assertEquals("1.0(1)", post.getString("appVer"));
        assertTrue(post.getString("ts").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    /** LogReporter.crash from a worker thread, as the crash handler calls it: Android keeps the main thread off the network. */
    private static void crashOffMain(String tag, Throwable e) throws InterruptedException {
        Thread t = new Thread(() -> LogReporter.crash(tag, e));
        t.start();
        t.join();
    }

    @Test public void crashIsCutAt5000AndAddressIsNormalised() throws Exception {
        Store.apiBase(Store.apiBase() + "//");
        StringBuilder big = new StringBuilder();
        while (big.length() < 6000) big.append("长栈");
        crashOffMain("app", new RuntimeException(big.toString()));
        String msg = Host.posts(1).get(0).getString("msg");
        assertEquals(5000, msg.length());
        assertTrue(msg.startsWith("java.lang.RuntimeException: 长栈"));

        Store.apiBase(" ");   // blank: the default address, which the host sends to the stand-in
        crashOffMain("default", new RuntimeException("x"));
        assertEquals("default", Host.posts(2).get(1).getString("tag"));
    }
}
