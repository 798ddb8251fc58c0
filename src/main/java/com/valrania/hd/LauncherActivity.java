/*
 * The app's start screen: shows the pack download state and starts or pauses DownloadService. It
 * is built in code, with a status line, a progress bar and two buttons.
 */
package com.valrania.hd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrania.hd.produccion.R;

/** Shows download progress and sends start and pause requests to DownloadService. */
public final class LauncherActivity extends Activity {
    private TextView mStatus;
    private ProgressBar mBar;
    private int mStatusColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        mStatus = new TextView(this);
        mStatus.setTextSize(18);
        mStatusColor = mStatus.getCurrentTextColor();
        mBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        mBar.setMax(1000);
        Button start = new Button(this);
        start.setText("Start");
        start.setOnClickListener(v -> startForegroundService(new Intent(this, DownloadService.class)
                .setAction(DownloadService.ACTION_START)
                .putExtra(DownloadService.EXTRA_BASE_URL, getString(R.string.download_base_url))
                .putExtra(DownloadService.EXTRA_DATA_DIR,
                        PackStorage.resolveDataDir(this).getAbsolutePath())));
        Button pause = new Button(this);
        pause.setText("Pause");
        pause.setOnClickListener(v -> startService(new Intent(this, DownloadService.class)
                .setAction(DownloadService.ACTION_PAUSE)));
        root.addView(mStatus);
        root.addView(mBar);
        root.addView(start);
        root.addView(pause);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Progress arrives on the service's threads, so it is shown through the UI thread.
        DownloadService.setListener(p -> runOnUiThread(() -> show(p)));
    }

    @Override
    protected void onPause() {
        DownloadService.setListener(null);
        super.onPause();
    }

    private void show(DownloadService.Progress p) {
        mStatus.setText(p.status);
        mStatus.setTextColor(p.error != null ? Color.RED : mStatusColor);
        mBar.setProgress(p.totalBytes > 0 ? (int) (p.doneBytes * 1000L / p.totalBytes) : 0);
    }
}
