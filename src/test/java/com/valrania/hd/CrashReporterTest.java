package com.valrania.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServers;

/** J1–J5: crash and diagnostic reports reach the report endpoint stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrashReporterTest {
    private static StubServers servers;
    private static String savedUrl;

    private Application app;
    private Thread.UncaughtExceptionHandler savedHandler;
    private final List<Thread> previousHandlerCalls = new ArrayList<>();
    /** Reports before this index came from earlier tests. */
    private int firstReport;

    @BeforeClass
    public static void startEndpoint() throws IOException {
        File dir = Files.createTempDirectory("reports").toFile();
        servers = StubServers.start(0, dir, dir, System.out);
        savedUrl = System.getProperty("gs.report_url");
        System.setProperty("gs.report_url", servers.reportUrl());
    }

    @AfterClass
    public static void stopEndpoint() {
        System.setProperty("gs.report_url", savedUrl);
        servers.stop();
    }

    /**
     * Robolectric keeps statics between tests, so the reporter installed by an earlier test's
     * application is undone and installed again for this test's application.
     */
    @Before
    public void installForThisApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        firstReport = servers.reports.size();
        uninstall();
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previousHandlerCalls.add(t));
        CrashReporter.install(app);
    }

    @After
    public void restore() throws Exception {
        System.setProperty("gs.report_url", servers.reportUrl());
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        uninstall();
    }

    @Test
    public void applicationStartSendsBootEvent() throws Exception {
        // Sent when Robolectric created this test's GSApplication, before installForThisApp.
        firstReport = 0;
        JSONObject boot = awaitReport("boot");
        assertEquals("app_onCreate", boot.getString("stage"));
        assertEquals("Application started", boot.getString("message"));
    }

    @Test
    public void uncaughtExceptionIsSavedSentAndPassedOn() throws Exception {
        Thread worker = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker-7");
        worker.start();
        worker.join();

        JSONObject crash = awaitReport("java_crash");
        assertEquals("thread:worker-7", crash.getString("stage"));
        assertTrue(crash.getString("message").contains("boom"));
        assertTrue(crash.getString("stacktrace").contains("IllegalStateException"));
        awaitGone(new File(app.getFilesDir(), "pending_crash.json"));
        assertEquals(1, previousHandlerCalls.size());
        assertSame(worker, previousHandlerCalls.get(0));
    }

    @Test
    public void leftoverReportsStayWhileEndpointIsDownThenAreSent() throws Exception {
        File pending = new File(app.getFilesDir(), "pending_crash.json");
        File nativeCrash = new File(app.getFilesDir(), "native_crash.txt");
        joinThreads("GSCrashFlush"); // install's own flush, which would send the files below
        PackStorage.writeText(pending, "{\"event_type\":\"java_crash\",\"stage\":\"earlier\"}");
        PackStorage.writeText(nativeCrash, "  SIGSEGV in render\n");

        System.setProperty("gs.report_url", "http://127.0.0.1:" + closedPort() + "/reportes.php");
        CrashReporter.flushPendingAsync(app);
        joinThreads("GSCrashFlush");
        assertTrue(pending.isFile());
        assertTrue(nativeCrash.isFile());

        System.setProperty("gs.report_url", servers.reportUrl());
        CrashReporter.flushPendingAsync(app);
        joinThreads("GSCrashFlush");
        assertEquals("earlier", awaitReport("java_crash").getString("stage"));
        assertEquals("SIGSEGV in render", awaitReport("native_crash").getString("message"));
        assertFalse(pending.exists());
        assertFalse(nativeCrash.exists());
    }

    @Test
    public void diagnosticFrameIsSentAsImageAndBrokenFileDropped() throws Exception {
        File broken = new File(app.getFilesDir(), "diag_cap_0001.gsc");
        Files.write(broken.toPath(), "XXXX0123456789abcdef".getBytes());
        File frame = new File(app.getFilesDir(), "diag_cap_0002.gsc");
        byte[] px = {0x0A, 0x14, 0x1E, 0, (byte) 0xFF, 0, 0, 0, 0, 0, (byte) 0xFF, 0,
                1, 2, 3, 0, 4, 5, 6, 0, 7, 8, 9, 0};
        writeFrame(frame, 3, 2, 7, px);

        JSONObject shot = awaitReport("screenshot_diag");
        assertEquals("cap_7", shot.getString("stage"));
        byte[] png = Base64.decode(shot.getString("screenshot_b64"), Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(3, bmp.getWidth());
        assertEquals(2, bmp.getHeight());
        assertEquals(0xFF0A141E, bmp.getPixel(0, 0));
        assertEquals(0xFFFF0000, bmp.getPixel(1, 0));
        assertEquals(0xFF070809, bmp.getPixel(2, 1));
        awaitGone(frame);
        assertFalse(broken.exists());
        assertEquals(1, reports("screenshot_diag").size());
    }

    @Test
    public void largestFrameIsNotDroppedBySizeBound() throws Exception {
        File frame = new File(app.getFilesDir(), "diag_cap_0003.gsc");
        writeFrame(frame, 2048, 2048, 9, new byte[2048 * 2048 * 4]);

        JSONObject shot = awaitReport("screenshot_diag");
        assertEquals(2048, shot.getJSONObject("extra").getInt("width"));
        assertEquals(2048, shot.getJSONObject("extra").getInt("height"));
    }

    @Test
    public void sendEventReportsIdWithLogTailAndFailures() throws Exception {
        StringBuilder log = new StringBuilder("HEAD-");
        for (int i = 0; i < 60000; i++) log.append((char) ('a' + i % 26));
        PackStorage.writeText(new File(PackStorage.resolveDataDir(app), "registro.txt"), log.toString());

        String[] result = send(app);
        assertEquals("true", result[0]);
        JSONObject sent = new JSONObject(servers.reports.get(Integer.parseInt(result[1]) - 1));
        assertEquals("menu_open", sent.getString("event_type"));
        assertEquals("...[inicio omitido]\n" + log.substring(5), sent.getString("native_log"));
        assertTrue(sent.getString("app_version").contains("("));
        assertEquals(android.os.Build.VERSION.SDK_INT, sent.getInt("sdk_int"));

        System.setProperty("gs.report_url", "http://127.0.0.1:" + closedPort() + "/reportes.php");
        result = send(app);
        assertEquals("false", result[0]);
        assertEquals("sin respuesta del servidor", result[2]);

        uninstall();
        result = send(null);
        assertEquals("false", result[0]);
        assertEquals("no context", result[2]);
    }

    /** Sends one event and waits for its callback: ok, id, error. */
    private static String[] send(Application ctx) throws InterruptedException {
        AtomicReference<String[]> got = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        CrashReporter.sendEvent(ctx, "menu_open", "menu", "opened", null, true, null, (ok, id, error) -> {
            got.set(new String[]{String.valueOf(ok), String.valueOf(id), error});
            done.countDown();
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return got.get();
    }

    /** Written under another name and renamed, so the watcher never sees half a frame. */
    private static void writeFrame(File f, int w, int h, int seq, byte[] pixels) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(16 + pixels.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("GSC1".getBytes()).putInt(w).putInt(h).putInt(seq).put(pixels);
        File tmp = new File(f.getParent(), f.getName() + ".tmp");
        Files.write(tmp.toPath(), b.array());
        assertTrue(tmp.renameTo(f));
    }

    private JSONObject awaitReport(String eventType) throws Exception {
        for (int i = 0; i < 600; i++) {
            List<JSONObject> found = reports(eventType);
            if (!found.isEmpty()) return found.get(0);
            Thread.sleep(50);
        }
        throw new AssertionError("no " + eventType + " report");
    }

    /** This test's reports of one event type, in arrival order. */
    private List<JSONObject> reports(String eventType) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        synchronized (servers.reports) {
            for (String r : servers.reports.subList(firstReport, servers.reports.size())) {
                JSONObject o = new JSONObject(r);
                if (eventType.equals(o.optString("event_type"))) found.add(o);
            }
        }
        return found;
    }

    private static void awaitGone(File f) throws InterruptedException {
        for (int i = 0; i < 100 && f.exists(); i++) Thread.sleep(50);
        assertFalse(f + " still there", f.exists());
    }

    private static void joinThreads(String name) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (name.equals(t.getName())) t.join(20000);
        }
    }

    private static int closedPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Stops earlier capture watchers and clears the reporter's installed state. */
    private static void uninstall() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("GSCapUploader".equals(t.getName())) t.interrupt();
        }
        setStatic("sInstalled", false);
        setStatic("sAppCtx", null);
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field f = CrashReporter.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
