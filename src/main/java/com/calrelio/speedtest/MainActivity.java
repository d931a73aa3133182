/*
 * Hosts a fragment in R.id.container and sends each FAB tap to the quick-test fragment when that
 * fragment is the one shown. The fragments report back through setDownloadStatus and showFab,
 * which keep mDownloading, the FAB icon and its visibility in step. onClick reads mDownloading to
 * either stop the running test or start one. The menu opens the advanced test and the settings as
 * separate activities.
 */
package com.calrelio.speedtest;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * The launcher: hosts the quick test and the result cards in R.id.container, with the FAB that
 * starts and stops the quick test.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        SpeedTestMaterialFragment.DownloadStatusListener, SpeedResultMaterialFragment.DownloadStatusListener {

    private FloatingActionButton mFab;
    /**
     * Holds the last status a fragment reported; it starts false, so the first tap starts a test.
     */
    private boolean mDownloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mFab = (FloatingActionButton) findViewById(R.id.fab);
        mFab.setOnClickListener(this);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // already in the container, and adding another would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new SpeedTestMaterialFragment())
                    .commit();
        }
    }

    @Override
    public void setDownloadStatus(boolean download) {
        mDownloading = download;
        // The icon shows what the next tap will do: pause while downloading, play otherwise.
        mFab.setImageDrawable(getResources().getDrawable(
                download ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp));
    }

    @Override
    public void showFab(boolean show) {
        mFab.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // With any other fragment in the container, the tap does nothing.
        if (fragment instanceof SpeedTestMaterialFragment) {
            if (mDownloading) {
                ((SpeedTestMaterialFragment) fragment).onDownloadFinished();
            } else {
                ((SpeedTestMaterialFragment) fragment).startSpeedTest();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_advanced) {
            startActivity(new Intent(this, SpeedTestActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
