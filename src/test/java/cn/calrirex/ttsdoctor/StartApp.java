package cn.calrirex.ttsdoctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as Android does (HtyApp, then the launcher) against the stand-in server over a
 *  copy of stubs/data, and prints what the screen shows and what the stand-in received.
 *  Run: mvn -B -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        Host.start();
        Path data = Paths.get("stubs/data"), copy = Host.dir().toPath();
        try (Stream<Path> all = Files.walk(data)) {
            for (Path p : (Iterable<Path>) all::iterator) if (!p.equals(data)) Files.copy(p, copy.resolve(data.relativize(p).toString()));
        }
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        System.out.println("屏幕: " + Host.texts(main.getWindow().getDecorView()));
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) {
            System.out.println("打开: " + next.getComponent().getClassName());
            Robolectric.buildActivity(UpgradeDialogActivity.class, next).setup();
            System.out.println("对话框: " + Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("服务器收到:\n" + new String(Files.readAllBytes(new File(Host.dir(), "server.out").toPath()), "UTF-8"));
    }
}
