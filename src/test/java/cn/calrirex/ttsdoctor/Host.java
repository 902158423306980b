package cn.calrirex.ttsdoctor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The host's part for tests and the start run: the stand-in server of stubs/ on a free port of
 *  127.0.0.1, with https://app-server.example/... sent there, and the log address pointed at it. Like Android,
 *  it refuses network use on the main thread. */
final class Host {
    private Host() {}

    /** Starts stubs/AppServer.java over a new temp folder, once per JVM (statics are per Robolectric sandbox). */
    static void start() throws Exception {
        if (System.getProperty("stub.port") == null) {
            File folder = Files.createTempDirectory("app-server").toFile();
            int port;
            try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AppServer.java",
                String.valueOf(port), folder.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(folder, "server.out")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) { break; }
                catch (IOException e) { if (i > 300) throw e; Thread.sleep(100); }
            }
            System.setProperty("stub.port", String.valueOf(port));
            System.setProperty("stub.dir", folder.getPath());
            final URL jdkHttp = new URL("http://localhost/"), jdkHttps = new URL("https://localhost/");   // the JDK's own handlers
            URL.setURLStreamHandlerFactory(proto -> !proto.matches("https?") ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    // As on Android, the main thread may not go on the network.
                    if (Looper.getMainLooper().isCurrentThread()) throw new NetworkOnMainThreadException();
                    if (!"app-server.example".equals(u.getHost())) return new URL("http".equals(u.getProtocol()) ? jdkHttp : jdkHttps, u.toString()).openConnection();
                    return new URL(jdkHttp, "http://127.0.0.1:" + System.getProperty("stub.port") + u.getFile()).openConnection();
                }
            });
        }
        Store.apiBase("http://127.0.0.1:" + System.getProperty("stub.port") + "/hty-api/");
    }

    static File dir() { return new File(System.getProperty("stub.dir")); }

    /** What the stand-in answers for the version JSON; null: 404. */
    static void serve(String json) throws IOException {
        File f = new File(dir(), "hty/apk/ttsdoctor-version.json");
        f.getParentFile().mkdirs();
        if (json == null) f.delete(); else Files.write(f.toPath(), json.getBytes("UTF-8"));
    }

    /** Lets the update-check threads finish, then runs what they posted to the main thread. */
    static void settle() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("tts-update")) t.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The log bodies the stand-in has recorded, waiting until there are at least n. */
    static List<JSONObject> posts(int n) throws Exception {
        File f = new File(dir(), "log-client.jsonl");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < 200 && out.size() < n; i++) {
            if (i > 0) Thread.sleep(50);
            out.clear();
            if (f.exists()) for (String l : Files.readAllLines(f.toPath())) out.add(new JSONObject(l));
        }
        return out;
    }

    /** Every text a view tree shows, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && ((TextView) v).length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
