/*
 * Robolectric tests of SpeedTestActivity, whose downloads run through a ContentServer set as proxy
 * at a chosen rate in KB/s. Each test presses the FAB or other buttons and advances time with
 * Steps.runFor. It then checks texts, toasts, the FAB icon and the rows read back with
 * Steps.savedResults. start must run before anything that touches activity or fab, and stopServer
 * stops whatever server the field holds at the end. The last test exercises TeslaXYSeries on its
 * own.
 */
package com.calrelio.speedtest;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.FloatingActionButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import contentserver.ContentServer;

import static com.calrelio.speedtest.SpeedResultsOpenHelper.KEY_MAXSPEED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvancedTestTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ContentServer server;
    private ActivityController<SpeedTestActivity> controller;
    private SpeedTestActivity activity;
    private FloatingActionButton fab;

    /**
     * The server is set up before the activity, so its first download already goes through it.
     */
    private void start(int rateKBytesPerSec) throws Exception {
        server = new ContentServer(0, rateKBytesPerSec);
        server.useAsProxy();
        controller = Robolectric.buildActivity(SpeedTestActivity.class).setup();
        activity = controller.get();
        fab = (FloatingActionButton) activity.findViewById(R.id.fabBtnAdvanced);
    }

    @After
    public void stopServer() {
        // Null when a test never calls start, as the series test does.
        if (server != null) {
            server.stop();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void runOverTheThreeRegionsSavesOneRowAndTheNextRunStartsFromZero() throws Exception {
        start(4096);
        fab.performClick();
        // Whole-second steps: each sample must count all the bytes since the one before.
        Steps.runFor(14000, 1000);

        // After 14 s all three regions have run and the FAB is back to play, with no average or
        // maximum left at "0".
        Steps.assertIcon(R.drawable.ic_play_arrow_white_24dp, fab);
        for (int id : new int[]{R.id.tv_avg_eu_txt, R.id.tv_avg_us_txt, R.id.tv_avg_asia_txt,
                R.id.tv_max_eu_txt, R.id.tv_max_us_txt, R.id.tv_max_asia_txt}) {
            assertNotEquals("0", text(id));
        }
        // Rows are read only after pause, which, as the FAB test shows, ends a run.
        controller.pause();
        Cursor saved = Steps.savedResults(context);
        assertEquals(1, saved.getCount());
        saved.moveToFirst();
        // The maximum must beat half the 4096 KB/s server rate.
        assertTrue(saved.getDouble(saved.getColumnIndexOrThrow(KEY_MAXSPEED)) > 2048);

        // A slower second run starts from zero and saves its own maximum, not the first run's.
        controller.resume();
        // Replacing the field keeps stopServer pointed at the new, slower server.
        server.stop();
        server = new ContentServer(0, 512);
        server.useAsProxy();
        fab.performClick();
        // Checked before any time passes: the click alone resets the Asia maximum to "0".
        assertEquals("0", text(R.id.tv_max_asia_txt));
        Steps.runFor(2000, 500);
        controller.pause();
        saved = Steps.savedResults(context);
        saved.moveToFirst();
        // Under 1024 KB/s, so the first row read back is not the first run's maximum of over 2048.
        assertTrue(saved.getDouble(saved.getColumnIndexOrThrow(KEY_MAXSPEED)) < 1024);
    }

    @Test
    public void fabDuringEuMovesToUsAndPausingSavesWhatWasMeasured() throws Exception {
        start(512);
        fab.performClick();
        Steps.runFor(2000, 500);
        fab.performClick();
        // A second tap during the Europe download stops it, and the run goes on to the US.
        assertEquals("Stopping download from Europe, please wait", ShadowToast.getTextOfLatestToast());
        Steps.runFor(2000, 500);

        assertNotEquals("0", text(R.id.tv_avg_us_txt));
        assertEquals("0", text(R.id.tv_avg_asia_txt));
        // Still in the pause state, since the run continues after Europe is cut short.
        Steps.assertIcon(R.drawable.ic_pause_white_24dp, fab);

        controller.pause();
        Steps.assertIcon(R.drawable.ic_play_arrow_white_24dp, fab);
        assertEquals(1, Steps.savedResults(context).getCount());
    }

    @Test
    public void downloadErrorsToastAndTheRunStillEnds() throws Exception {
        start(512);
        server.stop();
        fab.performClick();
        Steps.runFor(2000, 500);

        assertEquals("Connection Error", ShadowToast.getTextOfLatestToast());
        // Exactly three toasts, the last of them the connection error, and the run still ends.
        assertEquals(3, ShadowToast.shownToastCount());
        Steps.assertIcon(R.drawable.ic_play_arrow_white_24dp, fab);
        // A run in which every download failed saves no row.
        assertEquals(0, Steps.savedResults(context).getCount());
    }

    @Test
    public void unitButtonsRedrawStoredSpeedsAndShareCarriesTheBestMaximum() throws Exception {
        start(512);
        // Maxima are set directly in KB/s, without a download.
        activity.setMaxSpeed(700, SpeedTestActivity.REGION_EU);
        activity.setMaxSpeed(1024, SpeedTestActivity.REGION_US);

        activity.findViewById(R.id.btn_kilobit).performClick();
        // 1024 KB/s shows as 1024 × 8 = 8192 Kbit/s, then as 8.00 Mbit/s, then as 1024 KB/s again,
        // with each unit button redrawing from the stored value.
        assertEquals("8192", text(R.id.tv_max_us_txt));
        assertEquals("Kbit/s", text(R.id.tv_max_unit_lbl));
        activity.findViewById(R.id.btn_megabit).performClick();
        assertEquals("8.00", text(R.id.tv_max_us_txt));
        activity.findViewById(R.id.btn_kilobyte).performClick();
        assertEquals("1024", text(R.id.tv_max_us_txt));
        assertEquals("KB/s", text(R.id.tv_avg_unit_lbl));

        activity.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the larger maximum: 1024 from the US rather than 700 from
        // Europe.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" 1024 KB/s"));

        activity.findViewById(R.id.btn_speedTestResults).performClick();
        assertEquals(SpeedResultListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.imageView1).performClick();
        // imageView1 closes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void graphSeriesRejectsIndexPastItsHistory() {
        TeslaXYSeries series = new TeslaXYSeries("EU");
        for (int i = 0; i <= 31; i++) {
            // Speeds 0 to 31 go in; index 30 reads back 31, the newest, and index 31 is rejected.
            series.addSpeed(i);
        }
        assertEquals(31, series.getY(30));
        try {
            series.getY(31);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
