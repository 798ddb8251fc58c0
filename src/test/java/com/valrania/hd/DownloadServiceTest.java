package com.valrania.hd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import stubs.StubServers;

/** J7–J10: DownloadService, started as the launcher starts it, against the pack server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private StubServers servers;
    private File packs;
    private File dataDir;
    /** The service that the latest start created. */
    private DownloadService service;

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        packs = tmp.newFolder("packs");
        dataDir = tmp.newFolder("data");
        servers = StubServers.start(0, packs, tmp.newFolder("reports"), System.out);
        DownloadService.setListener(null);
    }

    @After
    public void stopServer() {
        DownloadService.setListener(null);
        servers.stop();
    }

    @Test
    public void fullInstallThenNothingToFetch() throws Exception {
        byte[] tex = bytes(300_000, 1), aud = bytes(200_000, 2);
        byte[] zip = zip("config/ajustes.ini", "server", "config/teclas.ini", "A=1", "../escape.txt", "x");
        JSONObject cfg = part("config.zip", zip, "zip").put("destino", ".")
                .put("conservar", new JSONArray().put("config/ajustes.ini"));
        publish(2, "1.2.0", part("texturas.pak", tex, "pak"), part("audio.pak", aud, "pak"), cfg);
        File paquetes = new File(dataDir, "GoldenSun/paquetes");
        PackStorage.writeText(new File(paquetes, "viejo.pak"), "stray");
        PackStorage.writeText(new File(dataDir, "config/ajustes.ini"), "mine");

        DownloadService.Progress p = run();
        assertTrue(p.finished);
        assertTrue(p.status, p.status.endsWith("Ready to play!"));
        assertArrayEquals(tex, Files.readAllBytes(new File(paquetes, "texturas.pak").toPath()));
        assertArrayEquals(aud, Files.readAllBytes(new File(paquetes, "audio.pak").toPath()));
        assertFalse(new File(paquetes, "viejo.pak").exists());
        assertEquals("mine", PackStorage.readText(new File(dataDir, "config/ajustes.ini")));
        assertEquals("A=1", PackStorage.readText(new File(dataDir, "config/teclas.ini")));
        assertFalse(new File(dataDir.getParentFile(), "escape.txt").exists());
        assertEquals("1.2.0", PackStorage.readInstalledManifest(dataDir).getString("version"));
        assertEquals(dataDir, PackStorage.resolveDataDir(app));

        servers.gets.clear();
        assertTrue(run().finished);
        for (String get : servers.gets) assertFalse(get, get.startsWith("/partes/"));
    }

    @Test
    public void pauseKeepsPartsAndNextStartResumesWithRange() throws Exception {
        byte[][] data = {bytes(3 << 20, 3), bytes(3 << 20, 4), bytes(3 << 20, 5)};
        publish(2, "2.0.0", part("a.pak", data[0], "pak"), part("b.pak", data[1], "pak"),
                part("c.pak", data[2], "pak"));
        // The pause arrives as the launcher sends it, on the first progress of the transfer.
        DownloadService.setListener(p -> {
            if (p.status.startsWith("Downloading packs (")) {
                DownloadService.setListener(null);
                service.onStartCommand(new Intent(DownloadService.ACTION_PAUSE), 0, 2);
            }
        });
        DownloadService.Progress p = run();
        assertTrue(p.paused);
        assertNull(p.error);
        File paquetes = new File(dataDir, "GoldenSun/paquetes");
        assertTrue(paquetes.list((d, n) -> n.endsWith(".part")).length > 0);

        assertTrue(run().finished);
        assertTrue(servers.gets.toString(), servers.gets.stream().anyMatch(g -> g.contains(" from=")));
        for (int i = 0; i < 3; i++) {
            File f = new File(paquetes, (char) ('a' + i) + ".pak");
            assertArrayEquals(data[i], Files.readAllBytes(f.toPath()));
        }
    }

    @Test
    public void leftoverPartsFromAnEarlierRunCountOnceInProgress() throws Exception {
        byte[] a = bytes(1000, 8), b = bytes(1000, 9), zip = zip("config/teclas.ini", "A=1");
        publish(2, "2.1.0", part("a.pak", a, "pak"), part("b.pak", b, "pak"),
                part("config.zip", zip, "zip").put("destino", "."));
        File paquetes = new File(dataDir, "GoldenSun/paquetes");
        paquetes.mkdirs();
        // A complete .part is only verified; oversized ones are fetched again.
        Files.write(new File(paquetes, "a.pak.part").toPath(), a);
        Files.write(new File(paquetes, "b.pak.part").toPath(), bytes(1500, 10));
        Files.write(new File(dataDir, "config.zip.part").toPath(), bytes(zip.length + 500, 11));
        List<DownloadService.Progress> got = new CopyOnWriteArrayList<>();
        DownloadService.setListener(got::add);
        assertTrue(run().finished);
        assertArrayEquals(b, Files.readAllBytes(new File(paquetes, "b.pak").toPath()));
        for (DownloadService.Progress p : got) {
            assertTrue(p.status + " " + p.doneBytes, p.doneBytes >= 0);
            if (p.running && p.doneParts == 3) assertEquals(p.status, 2000 + zip.length, p.doneBytes);
        }
    }

    @Test
    public void badServerDataAndEnvironmentEndInErrors() throws Exception {
        publish(1, "1.0.0", part("a.pak", bytes(1000, 6), "pak"));
        assertError("format 1");

        Files.writeString(new File(packs, "ultima.json").toPath(), "{\"formato\":2}");
        assertError("manifest path");

        publish(2, "1.0.0", part("a.pak", bytes(1000, 6), "pak").put("sha256", sha256(new byte[1])));
        assertError("SHA-256 mismatch on a.pak");

        publish(2, "1.0.0", part("a.pak", bytes(1000, 6), "pak").put("destino", "../fuera"));
        assertError("Invalid path");

        publish(2, "1.0.0", part("a.pak", bytes(1000, 6), "pak"));
        ShadowStatFs.registerStats(dataDir, 1000, 10, 10);
        assertError("Not enough storage");
        ShadowStatFs.unregisterStats(dataDir);

        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        String error = run("http://127.0.0.1:" + closedPort).error;
        assertNotNull(error);
        assertFalse(error, error.contains("127.0.0.1"));
    }

    @Test
    public void progressReachesListenerNotificationAndRunState() throws Exception {
        publish(2, "3.0.0", part("a.pak", bytes(1000, 7), "pak"));
        CountDownLatch release = new CountDownLatch(1);
        // Holds the download thread at its first event, so the running state can be looked at.
        DownloadService.setListener(p -> {
            if (p.running) {
                try { release.await(20, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            }
        });
        start(servers.baseUrl());
        assertTrue(DownloadService.isRunning());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Connecting to server...", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), tap.getComponent().getClassName());
        release.countDown();
        DownloadService.Progress last = await();
        assertFalse(DownloadService.isRunning());

        List<DownloadService.Progress> got = new ArrayList<>();
        DownloadService.setListener(got::add);
        assertEquals(1, got.size());
        assertSame(last, got.get(0));
        assertTrue(last.finished);
    }

    private void assertError(String expected) throws Exception {
        DownloadService.Progress p = run();
        assertFalse(p.paused);
        assertNotNull(p.status, p.error);
        assertTrue(p.error, p.error.contains(expected));
    }

    private DownloadService.Progress run() throws Exception {
        return run(servers.baseUrl());
    }

    private DownloadService.Progress run(String baseUrl) throws Exception {
        start(baseUrl);
        return await();
    }

    /** Sends the start intent that LauncherActivity sends, to a service created for it. */
    private void start(String baseUrl) {
        Intent start = new Intent(app, DownloadService.class)
                .setAction(DownloadService.ACTION_START)
                .putExtra(DownloadService.EXTRA_BASE_URL, baseUrl)
                .putExtra(DownloadService.EXTRA_DATA_DIR, dataDir.getAbsolutePath());
        ServiceController<DownloadService> controller =
                Robolectric.buildService(DownloadService.class, start).create();
        service = controller.get(); // set before the download thread starts, which reads it
        controller.startCommand(0, 1);
    }

    private static DownloadService.Progress await() throws InterruptedException {
        for (int i = 0; i < 1200 && DownloadService.isRunning(); i++) Thread.sleep(50);
        assertFalse("download still running", DownloadService.isRunning());
        return DownloadService.getLastProgress();
    }

    /** Writes ultima.json and the manifest it names, listing the given parts. */
    private void publish(int formato, String version, JSONObject... parts) throws Exception {
        JSONObject manifest = new JSONObject().put("version", version).put("partes", new JSONArray(parts));
        PackStorage.writeText(new File(packs, "manifiestos/" + version + ".json"), manifest.toString());
        JSONObject ultima = new JSONObject().put("formato", formato).put("version", version)
                .put("manifiesto", "manifiestos/" + version + ".json");
        PackStorage.writeText(new File(packs, "ultima.json"), ultima.toString());
    }

    /** Serves data under partes/ and describes it with its real size and sha256. */
    private JSONObject part(String nombre, byte[] data, String tipo) throws Exception {
        File f = new File(packs, "partes/" + nombre);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return new JSONObject().put("id", nombre).put("nombre", nombre).put("tipo", tipo)
                .put("bytes", data.length).put("sha256", sha256(data));
    }

    private static byte[] bytes(int n, long seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    /** A zip of name and text pairs. */
    private static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (int i = 0; i < entries.length; i += 2) {
                zos.putNextEntry(new ZipEntry(entries[i]));
                zos.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bos.toByteArray();
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
