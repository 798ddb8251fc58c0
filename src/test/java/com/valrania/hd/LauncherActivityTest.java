/*
 * Drives LauncherActivity through Robolectric. It clicks the start and pause buttons and checks
 * the service intent that each click records on the shadow application. It then hands a Progress
 * to the listener the screen registered and checks that the status text, its colour and the bar
 * follow once the main looper runs.
 */
package com.valrania.hd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** J6: the launcher screen starts and pauses the download and shows its progress. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Kept in a field so that tearDown can take the activity through the rest of its lifecycle
     * after the test.
     */
    private ActivityController<LauncherActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void startAndPauseSendIntentsAndProgressIsShown() throws Exception {
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity activity = controller.get();
        Application app = RuntimeEnvironment.getApplication();
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        // The children are found by position (status, bar, start, pause), so a change to the order
        // of the layout's views breaks these casts.
        ViewGroup screen = (ViewGroup) root.getChildAt(0);
        TextView status = (TextView) screen.getChildAt(0);
        ProgressBar bar = (ProgressBar) screen.getChildAt(1);
        Button start = (Button) screen.getChildAt(2);
        Button pause = (Button) screen.getChildAt(3);
        // Drops any service starts recorded during setup, so the next getNextStartedService
        // returns the intent from the start click.
        shadowOf(app).clearStartedServices();

        start.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.ACTION_START, started.getAction());
        assertEquals("http://127.0.0.1:8765", started.getStringExtra(DownloadService.EXTRA_BASE_URL));
        assertEquals(app.getFilesDir().getAbsolutePath(),
                started.getStringExtra(DownloadService.EXTRA_DATA_DIR));
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());

        pause.performClick();
        assertEquals(DownloadService.ACTION_PAUSE, shadowOf(app).getNextStartedService().getAction());

        // Progress comes on a service thread; the screen shows it through the UI thread.
        DownloadService.Progress p = new DownloadService.Progress(false, false, false, "Disk full",
                "Error: Disk full", 250, 1000, 1, 4, 0, "1.0");
        DownloadService.Listener listener = listener();
        // Calling the listener from another thread checks that the screen posts its updates to the
        // main thread rather than touching the views directly.
        Thread worker = new Thread(() -> listener.onProgress(p));
        worker.start();
        worker.join();
        // Runs the posted update; without this idle the status would still show its earlier text.
        ShadowLooper.idleMainLooper();
        assertEquals("Error: Disk full", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        assertEquals(250, bar.getProgress());
    }

    /** The listener the shown screen registered with DownloadService.setListener. */
    private static DownloadService.Listener listener() throws Exception {
        // Read by reflection because the field is private; it holds whichever listener was set
        // last, here the one the shown screen set.
        Field f = DownloadService.class.getDeclaredField("sListener");
        f.setAccessible(true);
        return (DownloadService.Listener) f.get(null);
    }
}
