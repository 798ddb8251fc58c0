/*
 * Runs a foreground Android service that reads ultima.json and then a manifest from a server,
 * works out which listed parts are missing or invalid on disk, and checks free space. It then
 * downloads the pending parts on a small thread pool, using HTTP range resume, SHA-256 checks and
 * retries. A start intent launches one coordinator thread running runDownload, which submits
 * downloadPart tasks; each task goes through downloadAndInstallPart and downloadWithRange and
 * reports through emit. The shared mCancel flag is how a pause intent, onDestroy or a first worker
 * failure stops every loop; only a pause ends as paused, a worker failure ends as an error.
 * Static sLastProgress and sListener carry state to the UI without binding.
 */
package com.valrania.hd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads Golden Sun HD data packs from the configured server.
 *
 * <ul>
 *   <li>Foreground service: the download keeps running while the app is in the background.</li>
 *   <li>Resume: {@code .part} files + byte-range HTTP requests.</li>
 *   <li>Integrity: per-file SHA-256 checksums; bad files are discarded.</li>
 *   <li>Parallel: up to {@value #CONCURRENCY} parts downloaded simultaneously.</li>
 *   <li>Disk guard: free space is verified before downloading (256 MB margin).</li>
 *   <li>Pause: {@link #ACTION_PAUSE} stops the workers and keeps the {@code .part}
 *       files for resuming.</li>
 * </ul>
 *
 * Progress is observed with {@link #setListener(Listener)}.
 */
public final class DownloadService extends Service {

  /**
   * Start intents must carry EXTRA_BASE_URL and EXTRA_DATA_DIR; a pause intent needs no extras and
   * only raises the cancel flag.
   */
  public static final String ACTION_START = "com.valrania.hd.ACTION_START_DOWNLOAD";
  public static final String ACTION_PAUSE = "com.valrania.hd.ACTION_PAUSE_DOWNLOAD";
  public static final String EXTRA_BASE_URL = "base_url";
  public static final String EXTRA_DATA_DIR = "data_dir";

  /**
   * One id is reused, so each progress update replaces the foreground notification instead of
   * stacking new ones.
   */
  private static final int NOTIF_ID = 7001;
  private static final String CHANNEL_ID = "gs_hd_download";
  /**
   * Attempts per part in downloadAndInstallPart, with sleeps of 1, 2 and then 3 seconds between
   * them and none after the last.
   */
  private static final int MAX_RETRIES = 4;
  /**
   * Size of the fixed thread pool, so at most this many parts transfer at once while the rest wait
   * in the executor queue.
   */
  private static final int CONCURRENCY = 3;
  /** Keep 256 MB of margin free on top of the requirement. */
  private static final long SPACE_MARGIN = 256L * 1024 * 1024;

  // --- Observable state (single-process, no framework) ---
  public interface Listener { void onProgress(Progress p); }

  /**
   * Immutable snapshot; a new one is built for each event, so listeners on any thread can read it
   * without locking. Only the success event sets finished, and paused and error appear only with
   * running false.
   */
  public static final class Progress {
    public final boolean running;
    public final boolean paused;
    public final boolean finished;
    public final String error;        // nullable
    public final String status;
    public final long doneBytes;
    public final long totalBytes;
    public final int doneParts;
    public final int totalParts;
    /**
     * Rate for this session only, excluding bytes already on disk at start; zero in terminal
     * events.
     */
    public final double bytesPerSec;
    public final String version;

    public Progress(boolean running, boolean paused, boolean finished, String error,
             String status, long doneBytes, long totalBytes, int doneParts,
             int totalParts, double bytesPerSec, String version) {
      this.running = running; this.paused = paused; this.finished = finished;
      this.error = error; this.status = status; this.doneBytes = doneBytes;
      this.totalBytes = totalBytes; this.doneParts = doneParts;
      this.totalParts = totalParts; this.bytesPerSec = bytesPerSec;
      this.version = version;
    }
  }

  /**
   * Written from the caller's thread and read by workers inside emit, hence volatile; only one
   * listener is held and a new one replaces the old.
   */
  private static volatile Listener sListener;
  /**
   * Starts as an idle Ready snapshot so setListener always has something to replay, and keeps the
   * last state after the service stops.
   */
  private static volatile Progress sLastProgress =
      new Progress(false, false, false, null, "Ready", 0, 0, 0, 0, 0, "");

  /**
   * Set in onCreate and cleared in onDestroy, so isRunning reports false whenever no instance
   * exists.
   */
  private static volatile DownloadService sInstance;

  /**
   * Replays the latest snapshot at once, so a screen attaching mid-download or after it ended
   * shows current state without waiting for the next event. Passing null detaches.
   */
  public static void setListener(Listener l) {
    sListener = l;
    if (l != null) l.onProgress(sLastProgress);
  }

  public static Progress getLastProgress() { return sLastProgress; }

  /**
   * Copies the volatile into a local first so the null check and the flag read see the same
   * instance.
   */
  public static boolean isRunning() {
    DownloadService s = sInstance;
    return s != null && s.mRunning.get();
  }

  // --- Instance state ---
  private final AtomicBoolean mCancel = new AtomicBoolean(false);
  /**
   * Claimed with getAndSet in onStartCommand and cleared only in runDownload's finally block, so
   * one download runs per service instance.
   */
  private final AtomicBoolean mRunning = new AtomicBoolean(false);
  private Thread mCoordinator;
  private NotificationManager mNotifMgr;
  private PowerManager.WakeLock mWakeLock;
  private WifiManager.WifiLock mWifiLock;
  /**
   * Time of the last posted notification; emit keeps unforced updates at least 600 ms apart.
   */
  private long mLastNotifMs;

  @Override
  public void onCreate() {
    super.onCreate();
    sInstance = this;
    mNotifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel must exist before any notification is built for CHANNEL_ID.
    createChannel();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    // Pause only raises the flag; coordinator and workers notice it at their next check, keep what
    // they wrote, and the coordinator then stops the service.
    if (ACTION_PAUSE.equals(action)) {
      mCancel.set(true);
      return START_NOT_STICKY;
    }
    if (ACTION_START.equals(action)) {
      // getAndSet claims the run atomically, so a second start intent during an active download is
      // ignored rather than spawning another coordinator.
      if (mRunning.getAndSet(true)) {
        return START_NOT_STICKY; // a download is already in progress
      }
      // Cleared before the thread starts so a pause from an earlier run cannot stop this one at
      // its first check.
      mCancel.set(false);
      String baseUrl = intent.getStringExtra(EXTRA_BASE_URL);
      String dataDir = intent.getStringExtra(EXTRA_DATA_DIR);
      // The service goes to the foreground before any work, with an indeterminate bar until the
      // total size is known.
      startForegroundCompat(buildNotification("Connecting to server...", 0, true));
      acquireLocks();
      mCoordinator = new Thread(() -> runDownload(baseUrl, new File(dataDir)), "GSDownloader");
      mCoordinator.start();
    }
    // START_NOT_STICKY: a killed process is not restarted by the system; resuming relies on the
    // next explicit start and the .part files.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }

  @Override
  public void onDestroy() {
    // Signal any running workers to stop.
    mCancel.set(true);
    // Locks are also released in runDownload's finally; releaseLocks nulls its fields, so the
    // second call does nothing.
    releaseLocks();
    sInstance = null;
    super.onDestroy();
  }

  // ---------- Notifications ----------

  private void createChannel() {
    NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "HD Data Download",
        NotificationManager.IMPORTANCE_LOW);
    ch.setDescription("Download progress for Golden Sun HD textures and audio");
    ch.setShowBadge(false);
    if (mNotifMgr != null) mNotifMgr.createNotificationChannel(ch);
  }

  private void startForegroundCompat(Notification n) {
    // From API 29 the foreground type is passed explicitly as data sync; older releases use the
    // two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIF_ID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
      startForeground(NOTIF_ID, n);
    }
  }

  /**
   * progressPermille is in tenths of a percent, 0 to 1000, and is clamped so out-of-range values
   * cannot break the bar.
   */
  private Notification buildNotification(String text, int progressPermille, boolean indeterminate) {
    // Tapping the notification brings the app back to the foreground.
    Intent open = new Intent(this, LauncherActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pi = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    // Ongoing keeps it from being swiped away during the transfer, and alert-once stops each
    // refresh from making sound or vibration.
    return new Notification.Builder(this, CHANNEL_ID).setContentTitle("Golden Sun HD")
        .setContentText(text)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(pi)
        .setProgress(1000, Math.max(0, Math.min(1000, progressPermille)), indeterminate)
        .build();
  }

  // ---------- Wake/Wi-Fi locks ----------

  private void acquireLocks() {
    // Each lock has its own try, so failing to get one neither blocks the other nor stops the
    // download.
    try {
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      if (pm != null) {
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GoldenSunHD:Download");
        // 4 * 60 * 60 * 1000 = 14,400,000 ms; after that the system drops the lock even if
        // releaseLocks never runs.
        mWakeLock.acquire(4 * 60 * 60 * 1000L); // cap at 4h as a safety net
      }
    } catch (Exception ignored) {}
    try {
      WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wm != null) {
        // From API 29 the low-latency Wi-Fi mode is used; earlier releases get the
        // high-performance mode.
        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
        mWifiLock = wm.createWifiLock(mode, "GoldenSunHD:DownloadWifi");
        mWifiLock.acquire();
      }
    } catch (Exception ignored) {}
  }

  /**
   * isHeld is checked first because releasing a lock that is not held throws.
   */
  private void releaseLocks() {
    try {
      if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
    } catch (Exception ignored) {}
    mWakeLock = null;
    try {
      if (mWifiLock != null && mWifiLock.isHeld()) mWifiLock.release();
    } catch (Exception ignored) {}
    mWifiLock = null;
  }

  // ---------- Progress and notifications ----------

  /**
   * Publishes progress to the listener; notification updates are limited to one
   * every 600 ms unless forced.
   */
  private void emit(Progress p, boolean force) {
    // Stored before anything else, so runDownload's catch block and late listeners see the newest
    // values.
    sLastProgress = p;
    Listener l = sListener;
    // Called on whichever thread emits, often a pool worker, so the listener has to move UI work
    // to the main thread itself.
    if (l != null) l.onProgress(p);

    long now = System.currentTimeMillis();
    // Terminal snapshots (paused, error, done) skip the notification, which runDownload's finally
    // removes right after.
    if (!p.running) {
      return;
    }
    // Forced events bypass the 600 ms throttle, so phase changes and part completions always reach
    // the notification.
    if (!force && now - mLastNotifMs < 600) return;
    mLastNotifMs = now;

    // Per-mille progress: 300 MB done of 1,200 MB gives 300 * 1000 / 1200 = 250, shown as 25% and
    // as 250 on the 0 to 1000 bar.
    int permille = p.totalBytes > 0 ? (int) (p.doneBytes * 1000L / p.totalBytes) : 0;
    String text;
    if (p.totalBytes > 0) {
      String speed = p.bytesPerSec > 0
          ? String.format(Locale.US, " · %.1f MB/s", p.bytesPerSec / 1048576.0) : "";
      text = String.format(Locale.US, "%d%% (%s / %s)%s", permille / 10,
          PackStorage.formatBytes(p.doneBytes), PackStorage.formatBytes(p.totalBytes), speed);
    } else {
      // With no total yet, such as while reading the manifest, the status line is shown and the
      // bar stays indeterminate.
      text = p.status;
    }
    if (mNotifMgr != null) {
      mNotifMgr.notify(NOTIF_ID, buildNotification(text, permille, p.totalBytes <= 0));
    }
  }

  // ---------- Main download flow ----------

  /** One concrete part of the manifest. */
  static final class PartSpec {
    final String id, tipo, destino, nombre, sha256;
    final long bytes;
    final java.util.Set<String> conservar;

    /**
     * Missing keys fall back to defaults: tipo pak, destino GoldenSun/paquetes, bytes 0, and empty
     * strings elsewhere.
     */
    PartSpec(org.json.JSONObject o) {
      this.id = o.optString("id", "");
      this.tipo = o.optString("tipo", "pak");
      this.destino = o.optString("destino", "GoldenSun/paquetes");
      this.nombre = o.optString("nombre", "");
      // Lowercased so it compares directly with the lowercase hex from sha256File.
      this.sha256 = o.optString("sha256", "").toLowerCase(Locale.US);
      this.bytes = o.optLong("bytes", 0);
      this.conservar = new java.util.HashSet<>();
      org.json.JSONArray c = o.optJSONArray("conservar");
      if (c != null) {
        // conservar holds ZIP entry paths that extractConfigZip leaves alone when the file already
        // exists.
        for (int i = 0; i < c.length(); i++) conservar.add(c.optString(i, ""));
      }
    }
  }

  /**
   * Coordinator body: every exit, including pause and errors, ends in the finally block that stops
   * the service.
   */
  private void runDownload(String baseUrlInput, File dataDir) {
    ExecutorService pool = null;
    // Declared here so the catch below can tell a worker's failure from a user's pause.
    Throwable firstError = null;
    try {
      if (baseUrlInput == null || baseUrlInput.trim().isEmpty()) {
        throw new IOException("No server URL configured.");
      }
      final String baseUrl = PackStorage.trimTrailingSlash(baseUrlInput.trim());

      // 1) Read ultima.json (version, format and manifest path).
      emit(new Progress(true, false, false, null, "Checking version on server...", 0, 0, 0, 0, 0, ""), true);
      // ultima.json is the fixed entry point; the manifest location comes from its manifiesto
      // field and is resolved against the same base URL.
      String ultimaJson = fetchString(baseUrl + "/ultima.json");
      org.json.JSONObject ultima = new org.json.JSONObject(ultimaJson);
      int formato = ultima.optInt("formato", 1);
      // A missing formato defaults to 1 and is rejected too, so only format 2 servers are
      // accepted.
      if (formato != 2) {
        throw new IOException("Server publishes format " + formato + " (expected format 2 .pak).");
      }
      String manifestPath = ultima.optString("manifiesto", "");
      if (manifestPath.isEmpty()) throw new IOException("ultima.json is missing the manifest path.");

      // 2) Read the manifest.
      String manifestJson = fetchString(baseUrl + "/" + manifestPath);
      org.json.JSONObject manifest = new org.json.JSONObject(manifestJson);
      // The manifest's own version wins, ultima.json's is the fallback, and the result may be
      // empty.
      String version = manifest.optString("version", ultima.optString("version", ""));
      // getJSONArray throws if partes is absent, which ends as an error event.
      org.json.JSONArray partsArr = manifest.getJSONArray("partes");

      List<PartSpec> parts = new ArrayList<>(partsArr.length());
      long totalBytes = 0;
      for (int i = 0; i < partsArr.length(); i++) {
        PartSpec ps = new PartSpec(partsArr.getJSONObject(i));
        parts.add(ps);
        // totalBytes includes parts already installed, so the bar covers the whole set and starts
        // at the share already present.
        totalBytes += ps.bytes;
      }

      File paquetes = new File(dataDir, "GoldenSun/paquetes");
      if (!paquetes.exists() && !paquetes.mkdirs()) {
        throw new IOException("Could not create " + paquetes.getAbsolutePath());
      }

      // 3) Local state: already-installed parts (by installed-version manifest).
      Map<String, String> installedSha = new HashMap<>();
      // Maps nombre to lowercased sha256 from the installed record; for duplicate names the last
      // entry wins.
      org.json.JSONObject installedManifest = PackStorage.readInstalledManifest(dataDir);
      if (installedManifest != null) {
        org.json.JSONArray installedParts = installedManifest.optJSONArray("partes");
        if (installedParts != null) {
          for (int i = 0; i < installedParts.length(); i++) {
            org.json.JSONObject o = installedParts.getJSONObject(i);
            installedSha.put(o.optString("nombre"), o.optString("sha256").toLowerCase(Locale.US));
          }
        }
      }

      // 4) Pending list and free-space estimate.
      List<PartSpec> pending = new ArrayList<>();
      long alreadyDone = 0;
      long requiredFreeSpace = 0;
      int alreadyDoneParts = 0;
      for (PartSpec ps : parts) {
        if ("pak".equals(ps.tipo)) {
          File finalFile = new File(dataDir, ps.destino + "/" + ps.nombre);
          // Rejects manifest paths that would resolve outside dataDir before the file is touched.
          requireInside(dataDir, finalFile);
          // Already verified and in place?
          if (finalFile.isFile() && finalFile.length() == ps.bytes) {
            // The installed-record match is tried first, and the slow full-file hash runs only
            // when that lookup fails.
            if (ps.sha256.equals(installedSha.get(ps.nombre)) || ps.sha256.equals(sha256File(finalFile))) {
              alreadyDone += ps.bytes;
              alreadyDoneParts++;
              continue;
            }
            // Corrupt file with the right size: discard it and download it again.
            //noinspection ResultOfMethodCallIgnored
            finalFile.delete();
          }
          File part = new File(finalFile.getAbsolutePath() + ".part");
          // Example: a 500 MB part with 200 MB in .part adds 200 MB to alreadyDone and 300 MB to
          // the space requirement.
          long partLen = leftoverPartLength(part, ps.bytes);
          alreadyDone += partLen;
          requiredFreeSpace += Math.max(0, ps.bytes - partLen);
          pending.add(ps);
        } else {
          // ZIP config: downloaded again unless the installed version and checksum match.
          boolean ok = version.equals(installedManifest != null
              ? installedManifest.optString("version", "") : "")
              && ps.sha256.equals(installedSha.get(ps.nombre));
          // A zip part counts as done only when the installed version equals the manifest version
          // and its checksum matches the installed record; its extracted files are not checked on
          // disk.
          if (ok) {
            alreadyDone += ps.bytes;
            alreadyDoneParts++;
          } else {
            // A leftover .part is counted as for a pak, since the worker resumes it the same way.
            File part = new File(dataDir, ps.destino + "/" + ps.nombre + ".part");
            requireInside(dataDir, part);
            alreadyDone += leftoverPartLength(part, ps.bytes);
            requiredFreeSpace += ps.bytes * 2; // ZIP plus transient .tmp
            pending.add(ps);
          }
        }
      }
      long free = PackStorage.getAvailableBytes(dataDir);
      // A reading of zero or less skips the guard. Example: 1 GB still to fetch needs 1 GB + 256
      // MB free.
      if (free > 0 && free < requiredFreeSpace + SPACE_MARGIN) {
        throw new IOException(String.format(Locale.US,
            "Not enough storage: need %s free (available: %s).",
            PackStorage.formatBytes(requiredFreeSpace + SPACE_MARGIN),
            PackStorage.formatBytes(free)));
      }

      // 5) Parallel download with aggregate progress.
      final AtomicLong doneCounter = new AtomicLong(alreadyDone);
      // Counters start from work already on disk so progress resumes where it left off; workers
      // add to them concurrently.
      final AtomicInteger donePartsCounter = new AtomicInteger(alreadyDoneParts);
      final int totalParts = parts.size();
      final long tStart = System.currentTimeMillis();
      // Subtracted in speed calculations so resumed data does not inflate the rate.
      final long doneBytesAtStart = alreadyDone;
      // Time of the last throttled progress event.
      final AtomicLong lastEmitMs = new AtomicLong(0);

      emit(new Progress(true, false, false, null,
          String.format(Locale.US, "Downloading %d pending packs...", pending.size()),
          doneCounter.get(), totalBytes, donePartsCounter.get(), totalParts, 0, version), true);

      pool = Executors.newFixedThreadPool(CONCURRENCY);
      // totalBytes is reassigned in the loop above, so the task lambdas need this final copy.
      final long finalTotalBytes = totalBytes;
      List<java.util.concurrent.Future<?>> futures = new ArrayList<>();
      for (PartSpec ps : pending) {
        // Returning null makes the lambda a Callable, so checked exceptions from downloadPart
        // reach Future.get.
        futures.add(pool.submit(() -> {
          downloadPart(baseUrl, dataDir, ps, doneCounter, lastEmitMs, tStart, doneBytesAtStart,
              donePartsCounter, totalParts, finalTotalBytes, version);
          return null;
        }));
      }

      // Waits on every task in submission order. The first failure sets mCancel, so the remaining
      // workers stop at their next check; their own errors are ignored once firstError is set.
      for (java.util.concurrent.Future<?> f : futures) {
        try {
          f.get();
        } catch (Exception e) {
          // Future.get wraps task failures in ExecutionException, so the real cause is unwrapped.
          Throwable cause = (e.getCause() != null) ? e.getCause() : e;
          if (firstError == null) firstError = cause;
          mCancel.set(true); // stop the rest on the first failure
        }
      }

      // A pause: the flag is set and every task either returned normally or stopped on the flag
      // (InterruptedException). A worker's real failure is rethrown below and ends as an error.
      if (mCancel.get() && (firstError == null || firstError instanceof InterruptedException)) {
        emit(new Progress(false, true, false, null, "Download paused (progress saved).",
            doneCounter.get(), totalBytes, donePartsCounter.get(), totalParts, 0, version), true);
        return;
      }
      if (firstError != null) {
        // Non-IO failures are rewrapped as IOException so the catch builds the message the same
        // way.
        throw firstError instanceof IOException ? (IOException) firstError
            : new IOException(firstError.getMessage() != null ? firstError.getMessage()
            : firstError.toString());
      }

      // 6) Remove .pak and .part files directly inside paquetes/ that are not
      //    parts of the manifest.
      java.util.Set<String> keep = new java.util.HashSet<>();
      // Only pak names are kept; .part names never match them, so every .part left directly in
      // paquetes is removed.
      for (PartSpec ps : parts) {
        if ("pak".equals(ps.tipo)) keep.add(ps.nombre);
      }
      // Not recursive, so files under other destino folders are untouched; a null result from an
      // I/O error skips cleanup.
      File[] leftovers = paquetes.listFiles((dir, name) ->
          name.endsWith(".pak") || name.endsWith(".part"));
      if (leftovers != null) {
        for (File f : leftovers) {
          if (!keep.contains(f.getName())) f.delete();
        }
      }

      // 7) Mark as installed.
      org.json.JSONObject installedJson = new org.json.JSONObject();
      installedJson.put("formato", 2);
      installedJson.put("version", version);
      installedJson.put("bytes", totalBytes);
      // Stores the server's partes array as-is, giving nombre and sha256 pairs in the shape step 3
      // reads.
      installedJson.put("partes", partsArr);
      PackStorage.writeText(new File(dataDir, "version_instalada.json"), installedJson.toString(1));
      PackStorage.saveDataDirPointer(this, dataDir);

      // The only event with finished set; bytes and parts are forced to their totals.
      emit(new Progress(false, false, true, null, "Download complete (" + version + "). Ready to play!",
          totalBytes, totalBytes, totalParts, totalParts, 0, version), true);

    } catch (Exception e) {
      // A pause raised before any worker failed (firstError still null) is reported as paused, with
      // counters from the last emitted snapshot; a rethrown worker failure is an error even though
      // the futures loop raised the flag.
      if (mCancel.get() && firstError == null) {
        emit(new Progress(false, true, false, null, "Download paused (progress saved).",
            sLastProgress.doneBytes, sLastProgress.totalBytes, sLastProgress.doneParts,
            sLastProgress.totalParts, 0, sLastProgress.version), true);
      } else {
        final String raw = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        // Passed through sanitizeError so hosts and URLs stay out of the UI and notification.
        final String msg = sanitizeError(raw, baseUrlInput);
        emit(new Progress(false, false, false, msg, "Error: " + msg,
            sLastProgress.doneBytes, sLastProgress.totalBytes, sLastProgress.doneParts,
            sLastProgress.totalParts, 0, sLastProgress.version), true);
      }
    } finally {
      // shutdownNow interrupts workers still running, such as after an exception before all
      // futures were awaited.
      if (pool != null) pool.shutdownNow();
      // Cleared before stopSelf, so a start intent arriving from now on can begin a new run.
      mRunning.set(false);
      releaseLocks();
      // Removes the notification with foreground state, so terminal events show only through the
      // listener.
      stopForeground(true);
      stopSelf();
    }
  }

  /**
   * Maps raw network/IO error messages that may reveal the server URL or host
   * to a generic, user-friendly line that is safe to show on screen or put in a
   * notification.
   */
  private static String sanitizeError(String raw, String baseUrl) {
    if (raw == null || raw.isEmpty()) return "Connection error during download.";
    String lower = raw.toLowerCase(Locale.ROOT);
    // Messages that mention URLs or hosts.
    boolean leaksHost = lower.contains("http://") || lower.contains("https://")
        || lower.contains("unable to resolve host") || lower.contains("failed to connect")
        || lower.contains("hostname");
    // Also hide messages that literally contain our configured host.
    if (!leaksHost && baseUrl != null && !baseUrl.isEmpty()) {
      try {
        String host = new URL(baseUrl).getHost();
        if (host != null && !host.isEmpty() && lower.contains(host.toLowerCase(Locale.ROOT))) {
          leaksHost = true;
        }
      } catch (Exception ignore) {}
    }
    if (!leaksHost) return raw;
    return "Connection error with download server. Check your network and try again.";
  }

  /** Downloads, verifies, and installs a single part, reporting progress as it goes. */
  private void downloadPart(String baseUrl, File dataDir, PartSpec ps,
                            AtomicLong doneBytes, AtomicLong lastEmitMs, long tStart,
                            long doneBytesAtStart, AtomicInteger donePartsCounter, int totalParts,
                            long totalBytes, String version) throws Exception {
    // The Runnable runs after every chunk on this worker thread; all workers share its throttle
    // through lastEmitMs.
    downloadAndInstallPart(baseUrl, dataDir, ps, doneBytes, () -> {
      // Throttle progress events to one every 250 ms.
      long now = System.currentTimeMillis();
      long last = lastEmitMs.get();
      // compareAndSet lets one worker win each 250 ms window. These events are unforced, so emit
      // still limits the notification to one update per 600 ms while the listener gets each.
      if (now - last >= 250 && lastEmitMs.compareAndSet(last, now)) {
        long dt = Math.max(1, now - tStart);
        // Example: 30 MB this session in 10,000 ms gives 31,457,280 * 1000 / 10,000 = 3,145,728
        // B/s, shown as 3.0 MB/s; dt of at least 1 ms avoids division by zero.
        double bps = Math.max(0, doneBytes.get() - doneBytesAtStart) * 1000.0 / dt;
        emit(new Progress(true, false, false, null,
            String.format(Locale.US, "Downloading packs (%d/%d)...", donePartsCounter.get(), totalParts),
            doneBytes.get(), totalBytes, donePartsCounter.get(), totalParts, bps, version), false);
      }
    });
    // Incremented only after the part is verified and installed.
    int parts = donePartsCounter.incrementAndGet();
    long dt = Math.max(1, System.currentTimeMillis() - tStart);
    double bps = Math.max(0, doneBytes.get() - doneBytesAtStart) * 1000.0 / dt;
    // Forced, so each completed part updates the notification regardless of the throttle.
    emit(new Progress(true, false, false, null,
        String.format(Locale.US, "Verified %s (%d/%d)", ps.nombre, parts, totalParts),
        doneBytes.get(), totalBytes, parts, totalParts, bps, version), true);
  }

  private void downloadAndInstallPart(String baseUrl, File dataDir, PartSpec ps,
                                      AtomicLong downloadedBytes, Runnable onChunk) throws Exception {
    // destino "." installs into dataDir itself.
    File destDir = ".".equals(ps.destino) ? dataDir : new File(dataDir, ps.destino);
    File finalFile = new File(destDir, ps.nombre);
    File partFile = new File(destDir, ps.nombre + ".part");
    // Both names are checked so nombre cannot escape dataDir through the final or the .part path.
    requireInside(dataDir, finalFile);
    requireInside(dataDir, partFile);
    if (!destDir.exists()) destDir.mkdirs();
    String url = baseUrl + "/partes/" + ps.nombre;

    IOException lastError = null;
    for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
      // Checked before each attempt so a pause between retries stops at once.
      if (mCancel.get()) throw new InterruptedException("Paused");
      try {
        // How much is already there to resume from.
        long resumeFrom = (partFile.isFile() && partFile.length() <= ps.bytes)
            ? partFile.length() : 0;
        // An oversized .part cannot be resumed; its length comes off the shared counter and the
        // file is discarded.
        if (partFile.isFile() && partFile.length() > ps.bytes) {
          // Oversized .part: start over.
          downloadedBytes.addAndGet(-partFile.length());
          //noinspection ResultOfMethodCallIgnored
          partFile.delete();
          resumeFrom = 0;
        }

        // A full-size .part skips the network and goes straight to verification.
        if (resumeFrom < ps.bytes) {
          downloadWithRange(url, partFile, resumeFrom, ps.bytes, downloadedBytes, onChunk);
        }
        // The transfer may have stopped early on pause; a partial file must not be hashed or
        // installed.
        if (mCancel.get()) throw new InterruptedException("Paused");

        // Verify integrity before installing anything.
        String got = sha256File(partFile);
        // A mismatch deletes the .part and takes its length off the counter, so the retry starts
        // from zero without counting bad bytes twice.
        if (!ps.sha256.equalsIgnoreCase(got)) {
          long bad = partFile.length();
          //noinspection ResultOfMethodCallIgnored
          partFile.delete();
          downloadedBytes.addAndGet(-bad);
          throw new IOException("SHA-256 mismatch on " + ps.nombre);
        }

        if ("zip".equals(ps.tipo)) {
          // Extracted straight from the .part, which is then deleted; zip parts leave no final
          // file.
          extractConfigZip(partFile, dataDir, ps.conservar);
          //noinspection ResultOfMethodCallIgnored
          partFile.delete();
        } else {
          // Removed first because File.renameTo can fail when the target exists on some file
          // systems.
          if (finalFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            finalFile.delete();
          }
          if (!partFile.renameTo(finalFile)) {
            throw new IOException("Could not save " + finalFile.getName());
          }
        }
        return; // success
      } catch (InterruptedException ie) {
        // A pause is not retried; it leaves the loop at once and the .part stays.
        throw ie; // pause: keep the .part for the next resume
      } catch (IOException ioe) {
        lastError = ioe;
        // No sleep after the last attempt or once cancelled; the wait is 1 s after attempt 1, 2 s
        // after 2, 3 s after 3.
        if (attempt < MAX_RETRIES && !mCancel.get()) {
          Thread.sleep(1000L * attempt); // small backoff
        }
      }
    }
    // lastError holds the final attempt's IOException.
    throw lastError != null ? lastError : new IOException("Failed downloading " + ps.nombre);
  }

  /**
   * Downloads {@code url} onto {@code part}, resuming from {@code resumeFrom} if
   * it already has data. Updates the aggregate counter and signals progress.
   */
  private void downloadWithRange(String url, File part, long resumeFrom, long expectedTotal,
                                 AtomicLong downloadedBytes, Runnable onChunk)
      throws IOException, InterruptedException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(30000);
    conn.setRequestProperty("User-Agent", "GoldenSunHD-Android/2");
    // Range asks for bytes from resumeFrom to the end, and is sent only when resuming.
    if (resumeFrom > 0) conn.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
    try {
      int code = conn.getResponseCode();
      boolean append;
      // 206 on a ranged request means only the missing tail is coming, so data is appended to the
      // .part.
      if (resumeFrom > 0 && code == HttpURLConnection.HTTP_PARTIAL) {
        append = true; // server honored the Range continuation
      } else if (code == HttpURLConnection.HTTP_OK) {
        append = false; // full download (server ignored or there was no Range)
        // Bytes counted earlier for the .part are taken back since the file is overwritten from
        // byte zero.
        if (resumeFrom > 0) downloadedBytes.addAndGet(-resumeFrom); // we are starting from scratch
      } else if (code == 416 && resumeFrom == expectedTotal) {
        return; // .part already complete
      } else {
        // Any other status, including 416 when the .part is not exactly full, fails this attempt
        // and lets the caller retry.
        throw new IOException("HTTP " + code + " downloading " + part.getName());
      }

      byte[] buf = new byte[65536];
      try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream(), 65536);
           BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(part, append), 65536)) {
        int n;
        while ((n = in.read(buf)) > 0) {
          // Checked per chunk; the flush keeps what was written on disk so the next run resumes
          // from the .part length.
          if (mCancel.get()) {
            out.flush();
            throw new InterruptedException("Paused");
          }
          out.write(buf, 0, n);
          // The counter grows before onChunk so the callback reports the bytes just written.
          downloadedBytes.addAndGet(n);
          onChunk.run();
        }
        out.flush();
      }
    } finally {
      conn.disconnect();
    }
  }

  /**
   * Extracts the config ZIP into dataDir, skipping files listed in
   * {@code conservar} that already exist.
   */
  private static void extractConfigZip(File zip, File dataDir, java.util.Set<String> conservar)
      throws IOException {
    // The separator is appended so a sibling folder whose name starts with dataDir's name fails
    // the prefix check.
    String root = dataDir.getCanonicalPath() + File.separator;
    byte[] buf = new byte[16384];
    try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
      ZipEntry e;
      while ((e = zin.getNextEntry()) != null) {
        String nombre = e.getName().replace('\\', '/');
        // Directory entries are skipped, since parents are made per file. A name containing ".."
        // is dropped silently, while one that still resolves outside root aborts the extraction.
        if (e.isDirectory() || nombre.contains("..")) continue;
        File out = new File(dataDir, nombre);
        if (!out.getCanonicalPath().startsWith(root)) {
          throw new IOException("Unsafe path in ZIP: " + nombre);
        }
        // Keep existing files listed in conservar.
        if (conservar.contains(nombre) && out.isFile()) continue;
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        // Writing to .tmp first means a failure mid-entry leaves the previous file in place
        // instead of a truncated one.
        File tmp = new File(out.getAbsolutePath() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
          int n;
          while ((n = zin.read(buf)) > 0) fos.write(buf, 0, n);
        }
        if (out.exists()) //noinspection ResultOfMethodCallIgnored
          out.delete();
        if (!tmp.renameTo(out)) throw new IOException("Could not write " + nombre);
      }
    }
  }

  // ---------- Helpers ----------

  /** Ensures that {@code f} resolves to a location strictly below {@code base}. */
  private static void requireInside(File base, File f) throws IOException {
    // Example: base /data/app gives root /data/app/, so /data/app2/x and /data/app itself fail
    // while /data/app/x passes; canonical paths resolve .. and symlinks first.
    String root = base.getCanonicalPath();
    if (!root.endsWith(File.separator)) root += File.separator;
    if (!f.getCanonicalPath().startsWith(root)) {
      throw new IOException("Invalid path in manifest: " + f.getName());
    }
  }

  /**
   * Length of a leftover .part as the worker will treat it: an oversized one is deleted, as the
   * worker starts it over, and a full-size one counts, as the worker only verifies it.
   */
  private static long leftoverPartLength(File part, long bytes) {
    if (part.isFile() && part.length() > bytes) part.delete();
    return part.isFile() ? part.length() : 0;
  }

  /** Fetches a small text resource (JSON) from the server. */
  public static String fetchString(String urlStr) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
    conn.setConnectTimeout(8000);
    conn.setReadTimeout(15000);
    conn.setRequestProperty("User-Agent", "GoldenSunHD-Android/2");
    try {
      int code = conn.getResponseCode();
      // Only 200 is accepted; other statuses throw an IOException naming the URL.
      if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " on " + urlStr);
      try (InputStream in = conn.getInputStream()) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        // Decoded as UTF-8 whatever the response headers say.
        return new String(bos.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
      }
    } finally {
      conn.disconnect();
    }
  }

  /** SHA-256 of a file as lowercase hex. */
  private static String sha256File(File f) throws Exception {
    java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
    byte[] buf = new byte[65536];
    try (InputStream in = new BufferedInputStream(new FileInputStream(f), 65536)) {
      int n;
      while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
    }
    byte[] d = md.digest();
    StringBuilder sb = new StringBuilder(d.length * 2);
    // b & 0xff maps a negative byte to 0 to 255, so (byte) -1 prints as ff; the result is always
    // 64 characters.
    for (byte b : d) sb.append(String.format(Locale.US, "%02x", b & 0xff));
    return sb.toString();
  }
}
