/*
 * Collects crash and diagnostic events, packs each as JSON with device and app details plus the
 * tail of a native log, and posts it to a report endpoint. install registers a default
 * uncaught-exception handler that saves a crash to a pending file before trying to send it, then
 * starts a flush of earlier leftovers and a background watcher that uploads frame capture files.
 * sendEvent and flushPendingAsync let other code report events or retry on demand. All network
 * work goes through postPayload, which returns a server id or 0, and report files are deleted only
 * when that id is positive.
 */
package com.valrania.hd;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

public final class CrashReporter {
    /**
     * Called on the worker thread, not the caller's; ok is true only for a positive server id, and
     * error is null in that case.
     */
    public interface Callback {
        void onDone(boolean ok, int id, String error);
    }

    private static final String REPORT_URL = "https://crash-reports.example/reportes.php";
    private static final String PENDING_FILE = "pending_crash.json";
    private static final String NATIVE_CRASH_FILE = "native_crash.txt";

    /**
     * Makes later install calls return early; sAppCtx holds the application context that the
     * background threads use and that sendEvent falls back to when given null.
     */
    private static volatile boolean sInstalled;
    private static volatile Context sAppCtx;

    private CrashReporter() {}

    public static void install(Context ctx) {
        if (sInstalled || ctx == null) return;
        sInstalled = true;
        sAppCtx = ctx.getApplicationContext();

        // The earlier handler is kept and called after reporting, so the crash handling that was
        // already in place still runs.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            try {
                String name = "thread:" + thread.getName();
                String msg = ex.toString();
                String trace = stackTraceOf(ex);
                String log = readNativeLogTail(sAppCtx, 40000);
                JSONObject payload = buildPayload(sAppCtx, "java_crash", name, msg, trace, log, null);

                // Saved before any network attempt so the report survives if the process dies
                // mid-upload; flushPending resends it on a later start.
                PackStorage.writeText(new File(sAppCtx.getFilesDir(), PENDING_FILE), payload.toString());

                Thread send = new Thread(() -> {
                    int id = postPayload(payload.toString());
                    if (id > 0) new File(sAppCtx.getFilesDir(), PENDING_FILE).delete();
                }, "GSCrashSend");
                send.start();
                // Waits at most 1500 ms for the upload, then moves on to the previous handler even
                // if sending is still running.
                try { send.join(1500); } catch (InterruptedException ignored) {}
            } catch (Throwable ignored) {
            }
            // Reached even when reporting threw, because that failure is swallowed above.
            if (previous != null) previous.uncaughtException(thread, ex);
        });

        // Retries any pending Java crash report and native crash note left by an earlier run.
        new Thread(() -> flushPending(sAppCtx), "GSCrashFlush").start();

        // Vigilante dos frames .gsc nativos: sobe as capturas ao servidor,
        // consultando o diretorio a cada ~1500ms.
        Thread vigilante = new Thread(() -> runCaptureWatcher(sAppCtx), "GSCapUploader");
        // A daemon thread, so this endless loop does not keep the process alive.
        vigilante.setDaemon(true);
        vigilante.setPriority(Thread.MIN_PRIORITY);
        vigilante.start();
    }

    private static void runCaptureWatcher(Context ctx) {
        // Each pass uploads every matching file in name order; uploadRawCapture always deletes the
        // file, so each capture is attempted once.
        final FilenameFilter flt = (dir, name) -> name.startsWith("diag_cap_") && name.endsWith(".gsc");
        while (true) {
            try {
                File[] fs = ctx.getFilesDir().listFiles(flt);
                if (fs != null && fs.length > 0) {
                    Arrays.sort(fs); // ordem por nome
                    for (File f : fs) uploadRawCapture(ctx, f);
                }
                Thread.sleep(1500); // consulta o diretorio a cada 1500ms
            } catch (InterruptedException e) {
                // An interrupt ends the watcher; any other error waits 2000 ms before the loop
                // resumes.
                return;
            } catch (Throwable ignored) {
                try { Thread.sleep(2000); } catch (InterruptedException ie) { return; }
            }
        }
    }

    /** Converte um frame bruto do jogo (.gsc) em PNG (ou JPEG, se grande demais) e o sobe a PHP. */
    private static void uploadRawCapture(Context ctx, File gsc) {
        try {
            long len = gsc.length();
            // Rejects files too small for the 16-byte header or larger than the header plus the
            // largest frame, 2048x2048 pixels of 4 bytes; the finally block still deletes them.
            if (len < 16 || len > 16 + 2048 * 2048 * 4) { gsc.delete(); return; }
            byte[] buf = new byte[(int) len];
            int got = 0;
            try (FileInputStream fin = new FileInputStream(gsc)) {
                while (got < buf.length) {
                    int n = fin.read(buf, got, buf.length - got);
                    // A short read leaves the rest of buf as zeros, since later size checks use
                    // the buffer length, not the bytes read.
                    if (n <= 0) break;
                    got += n;
                }
            }
            // The first four bytes must be GSC1; width, height and sequence follow as
            // little-endian 32-bit ints at offsets 4, 8 and 12, and pixels start at offset 16.
            if (buf[0] != 'G' || buf[1] != 'S' || buf[2] != 'C' || buf[3] != '1') {
                gsc.delete(); return;
            }
            ByteBuffer hdr = ByteBuffer.wrap(buf, 4, 12).order(ByteOrder.LITTLE_ENDIAN);
            int w = hdr.getInt(), h = hdr.getInt(), seq = hdr.getInt();
            // Each pixel takes 4 bytes, so a 640x480 frame needs 16 + 640*480*4 = 1,228,816 bytes;
            // the 2048 caps keep w*h*4 at most 16,777,216, inside int range.
            if (w <= 0 || h <= 0 || w > 2048 || h > 2048 || buf.length < 16 + w * h * 4) {
                gsc.delete(); return;
            }
            int[] px = new int[w * h];
            int p = 16;
            for (int i = 0; i < px.length; i++, p += 4) {
                // Only the first three bytes of each pixel are used, as red, green and blue; the
                // fourth is skipped and alpha forced opaque, so bytes 0A 14 1E xx become
                // 0xFF0A141E.
                px[i] = 0xFF000000                  // alfa opaco
                      | ((buf[p] & 0xFF) << 16)
                      | ((buf[p + 1] & 0xFF) << 8)
                      | (buf[p + 2] & 0xFF);
            }
            Bitmap bmp = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG ignores the quality value; 90 matters only for the JPEG fallback below.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, bos);
            bmp.recycle();
            byte[] img = bos.toByteArray();
            if (img.length > 1_400_000) {            // PNG grande demais: recodifica como JPEG
                // The first bitmap is already recycled, so a new one is built from the same pixel
                // array for the JPEG pass.
                bmp = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
                bos.reset();
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                bmp.recycle();
                img = bos.toByteArray();
            }
            // NO_WRAP keeps the encoding on one line so it sits in a single JSON string.
            String b64 = Base64.encodeToString(img, Base64.NO_WRAP);

            JSONObject extraCap = new JSONObject();
            extraCap.put("capture_seq", seq);
            extraCap.put("width", w);
            extraCap.put("height", h);
            extraCap.put("file", gsc.getName());
            JSONObject payload = buildPayload(ctx, "screenshot_diag", "cap_" + seq,
                    "Captura diagnostica #" + seq + " (" + w + "x" + h + ")", "",
                    readNativeLogTail(ctx, 20000), extraCap);
            payload.put("screenshot_b64", b64);
            // The result is not checked: the file is deleted in finally either way, so a failed
            // capture is never retried.
            postPayload(payload.toString()); // chamador em background, entao e seguro ser bloqueante
        } catch (Throwable ignored) {
        } finally {
            gsc.delete();
        }
    }

    public static void sendEvent(final Context ctx, final String eventType, final String stage,
                                 final String message, final Throwable ex,
                                 final boolean includeLogTail, final JSONObject extra,
                                 final Callback cb) {
        // Falls back to the context saved by install; with neither, the callback is told at once
        // on the caller's thread and nothing is sent.
        final Context appCtx = ctx != null ? ctx.getApplicationContext() : sAppCtx;
        if (appCtx == null) {
            if (cb != null) cb.onDone(false, 0, "no context");
            return;
        }
        // Runs on a new thread so callers never block on the network; the callback therefore
        // arrives on this worker thread.
        new Thread(() -> {
            try {
                String trace = ex != null ? stackTraceOf(ex) : "";
                String log = includeLogTail ? readNativeLogTail(appCtx, 60000) : "";
                JSONObject payload = buildPayload(appCtx, eventType, stage, message, trace, log, extra);
                int id = postPayload(payload.toString());
                // A reply without ok true, or any HTTP or parse failure inside postPayload, comes
                // back as id 0 and is reported as failure.
                if (cb != null) cb.onDone(id > 0, id, id > 0 ? null : "sin respuesta del servidor");
            } catch (Exception e) {
                if (cb != null) cb.onDone(false, 0, e.getClass().getSimpleName());
            }
        }, "GSReportEvent").start();
    }

    public static void flushPendingAsync(Context ctx) {
        final Context appCtx = ctx != null ? ctx.getApplicationContext() : sAppCtx;
        if (appCtx == null) return;
        new Thread(() -> flushPending(appCtx), "GSCrashFlush").start();
    }

    /**
     * The two files are handled in separate try blocks so a failure with the first still lets the
     * second be sent; each is deleted only after a positive id, so an unreachable server leaves
     * both for the next flush.
     */
    private static void flushPending(Context ctx) {
        try {
            File pending = new File(ctx.getFilesDir(), PENDING_FILE);
            if (pending.isFile() && pending.length() > 0) {
                int id = postPayload(PackStorage.readText(pending));
                if (id > 0) pending.delete();
            }
        } catch (Exception ignored) {}

        try {
            File nativeCrash = new File(ctx.getFilesDir(), NATIVE_CRASH_FILE);
            if (nativeCrash.isFile() && nativeCrash.length() > 0) {
                // The trimmed text becomes the message of a native_crash event, sent with the
                // largest log tail used here, 80000 characters.
                String detail = PackStorage.readText(nativeCrash).trim();
                String log = readNativeLogTail(ctx, 80000);
                JSONObject payload = buildPayload(ctx, "native_crash", "signal", detail, "", log, null);
                int id = postPayload(payload.toString());
                if (id > 0) nativeCrash.delete();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Null arguments become defaults, "event" for the type and empty text otherwise, so every
     * payload carries the same keys; extra is added only when given.
     */
    private static JSONObject buildPayload(Context ctx, String eventType, String stage,
                                           String message, String stack, String log,
                                           JSONObject extra) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("app_version", getAppVersion(ctx));
        payload.put("device", Build.MANUFACTURER + " / " + Build.DEVICE);
        payload.put("model", Build.MODEL);
        payload.put("android_ver", Build.VERSION.RELEASE);
        payload.put("sdk_int", Build.VERSION.SDK_INT);
        payload.put("abi", Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0
                ? Build.SUPPORTED_ABIS[0] : "");
        payload.put("event_type", eventType == null ? "event" : eventType);
        payload.put("stage", stage == null ? "" : stage);
        payload.put("message", message == null ? "" : message);
        payload.put("stacktrace", stack == null ? "" : stack);
        payload.put("native_log", log == null ? "" : log);
        if (extra != null) payload.put("extra", extra);
        return payload;
    }

    private static String getAppVersion(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Yields text such as "1.2 (12)"; any lookup failure gives "unknown".
            return info.versionName + " (" + info.versionCode + ")";
        } catch (Exception e) {
            return "unknown";
        }
    }

    private static String stackTraceOf(Throwable ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Keeps only the last maxChars characters of registro.txt, marked when cut: a 100000-character
     * log with maxChars 40000 returns the marker plus characters 60000 onward. A missing or empty
     * file or any error gives an empty string.
     */
    public static String readNativeLogTail(Context ctx, int maxChars) {
        try {
            File data = PackStorage.resolveDataDir(ctx);
            File log = new File(data, "registro.txt");
            if (!log.isFile() || log.length() == 0) return "";
            String full = PackStorage.readText(log);
            if (full.length() <= maxChars) return full;
            return "...[inicio omitido]\n" + full.substring(full.length() - maxChars);
        } catch (Exception e) {
            return "";
        }
    }

    private static int postPayload(String jsonBody) {
        HttpURLConnection conn = null;
        try {
            // The gs.report_url system property points reports elsewhere (a test endpoint).
            URL url = new URL(System.getProperty("gs.report_url", REPORT_URL));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("X-GS-Report", "1");
            conn.setRequestProperty("User-Agent", "GoldenSunHD-Android");

            byte[] body = jsonBody.getBytes(StandardCharsets.UTF_8);
            // Sends the exact body length up front instead of letting the connection buffer the
            // whole request.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }

            int code = conn.getResponseCode();
            // A non-2xx status counts as failure without the body being read.
            if (code < 200 || code >= 300) return 0;

            InputStream in = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder resp = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) resp.append(line);
            JSONObject json = new JSONObject(resp.toString());
            // A reply with ok true but no id still returns 1, so callers treat it as delivered.
            if (json.optBoolean("ok", false)) return json.optInt("id", 1);
            return 0;
        } catch (Exception e) {
            return 0;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
