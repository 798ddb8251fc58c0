/*
 * The app's start command, not a test (its name keeps it out of the default test run). It plays
 * the part of the Android host with Robolectric: it starts the stand-in servers of stubs/ on port
 * 8765, lets Robolectric create GSApplication from the manifest, launches LauncherActivity, presses
 * its start control, runs the DownloadService that the press started (Robolectric does not run
 * started services by itself), and idles the main looper until the download ends, printing each
 * status line that the launcher shows. Then it prints the installed files and saves a PNG of the
 * launcher screen. Run: mvn -B test -Dtest=LaunchHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.valrania.hd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchHost {
    private static StubServers servers;

    @BeforeClass
    public static void startStandIns() throws IOException {
        // The port that res/values/strings.xml (download_base_url) and the pom's gs.report_url name.
        servers = StubServers.start(8765, new File("stubs/packs"), new File("target/reports"), System.out);
        System.setProperty("gs.report_url", servers.reportUrl());
        System.out.println("stand-in servers on " + servers.baseUrl());
    }

    @AfterClass
    public static void stopStandIns() {
        servers.stop();
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TextView status = (TextView) screen.getChildAt(0);
        System.out.println("launcher: " + status.getText());
        status.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence t, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence t, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable text) {
                System.out.println("launcher: " + text);
            }
        });

        Button start = (Button) screen.getChildAt(2);
        System.out.println("pressing " + start.getText());
        start.performClick();
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);

        long deadline = System.currentTimeMillis() + 120_000;
        boolean running = true;
        while (running && System.currentTimeMillis() < deadline) {
            // Read before idling, so the last progress posted before the run ended is shown too.
            running = DownloadService.isRunning();
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        File dataDir = PackStorage.resolveDataDir(app);
        System.out.println("installed files in " + dataDir + ":");
        try (Stream<Path> files = Files.walk(dataDir.toPath())) {
            files.filter(Files::isRegularFile).sorted().forEach(p -> System.out.println(
                    "  " + dataDir.toPath().relativize(p) + " (" + p.toFile().length() + " bytes)"));
        }

        View window = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File png = new File("target/launcher.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("launcher screen saved to " + png);

        // The boot report is sent on its own thread; give it a moment to arrive.
        for (int i = 0; i < 50 && servers.reports.isEmpty(); i++) Thread.sleep(100);
        System.out.println("reports received: " + servers.reports.size());
    }
}
