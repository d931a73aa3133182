/*
 * Robolectric tests of the quick test on MainActivity. Its downloads go through a ContentServer at
 * 512 KB/s that startServer and stopServer open and close around every test. launch stores the
 * max-time and max-download settings before building the activity, so each run starts with them.
 * The tests then tap the FAB or btnStopRestart, advance time with Steps.runFor, and check the FAB
 * icon, toasts and saved rows.
 */
package com.calrelio.speedtest;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.FloatingActionButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import contentserver.ContentServer;

import static com.calrelio.speedtest.SpeedResultsOpenHelper.KEY_AVGSPEED;
import static com.calrelio.speedtest.SpeedResultsOpenHelper.KEY_CONNTYPE;
import static com.calrelio.speedtest.SpeedResultsOpenHelper.KEY_MAXSPEED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickTestTest {

    private static final int RATE_KB = 512; // per connection; the quick test opens three
    private final Context context = RuntimeEnvironment.getApplication();
    private ContentServer server;
    private MainActivity activity;
    private FloatingActionButton fab;

    @Before
    public void startServer() throws Exception {
        server = new ContentServer(0, RATE_KB);
        server.useAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void launch(String maxTimeSeconds, String maxDownloadMB) {
        // Stored as strings, the form in which SettingsActivity keeps them.
        Steps.setting(context, SettingsActivity.KEY_MAXTIME, maxTimeSeconds);
        Steps.setting(context, SettingsActivity.KEY_MAXDOWNLOAD, maxDownloadMB);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fab = (FloatingActionButton) activity.findViewById(R.id.fab);
    }

    @Test
    public void runEndsAtMaxTimeAndSavesWhatItMeasured() throws Exception {
        launch("3", "100");
        fab.performClick();
        // The icon turns to pause at once, before any time passes.
        Steps.assertIcon(R.drawable.ic_pause_white_24dp, fab);

        // Whole-second steps: each batch of progress updates must count all the bytes it covers.
        Steps.runFor(5000, 1000);

        Steps.assertIcon(R.drawable.ic_play_arrow_white_24dp, fab);
        Cursor saved = Steps.savedResults(context);
        assertEquals(1, saved.getCount());
        saved.moveToFirst();
        double avg = saved.getDouble(saved.getColumnIndexOrThrow(KEY_AVGSPEED));
        // Robolectric's active network here is mobile, and that is the type saved.
        assertEquals("MOBILE", saved.getString(saved.getColumnIndexOrThrow(KEY_CONNTYPE)));
        // Above one connection's 512 KB/s, so more than one connection's bytes were counted, yet
        // never above the saved maximum.
        assertTrue("average " + avg, avg > RATE_KB);
        assertTrue(avg <= saved.getDouble(saved.getColumnIndexOrThrow(KEY_MAXSPEED)));
    }

    @Test
    public void runEndsAtMaxDownload() throws Exception {
        // Three connections at 512 KB/s bring about 1536 KB/s, so 1 MB is reached within the 3 s
        // run, long before the 60 s limit.
        launch("60", "1");
        fab.performClick();
        Steps.runFor(3000, 500);

        Steps.assertIcon(R.drawable.ic_play_arrow_white_24dp, fab);
        assertEquals(1, Steps.savedResults(context).getCount());
    }

    @Test
    public void stopRestartButtonAndFabStopARunningTestAndSave() throws Exception {
        launch("60", "100");
        activity.findViewById(R.id.btnStopRestart).performClick();
        Steps.runFor(2000, 500);
        Steps.assertIcon(R.drawable.ic_pause_white_24dp, fab);

        // A second press stops the run and saves at once, before any time passes.
        activity.findViewById(R.id.btnStopRestart).performClick();
        Steps.assertIcon(R.drawable.ic_play_arrow_white_24dp, fab);
        assertEquals(1, Steps.savedResults(context).getCount());

        // A third press starts a new run, which the FAB then stops, saving a second row.
        activity.findViewById(R.id.btnStopRestart).performClick();
        Steps.runFor(2000, 500);
        fab.performClick();
        Steps.runFor(1000, 500);
        Steps.assertIcon(R.drawable.ic_play_arrow_white_24dp, fab);
        assertEquals(2, Steps.savedResults(context).getCount());
    }

    @Test
    public void noNetworkOrUnreachableMirrorsToastAndSaveNothing() throws Exception {
        launch("2", "100");
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        // The connected network is kept so it can be restored; with none active, the click only
        // toasts and never starts a download.
        shadowOf(manager).setActiveNetworkInfo(null);
        fab.performClick();

        assertEquals("No data connection available", ShadowToast.getTextOfLatestToast());
        Steps.assertIcon(R.drawable.ic_play_arrow_white_24dp, fab);

        // Every download fails: each one says so, and the test still ends at the max time.
        shadowOf(manager).setActiveNetworkInfo(connected);
        server.stop();
        fab.performClick();
        Steps.runFor(3000, 500);
        assertEquals("Connection Error", ShadowToast.getTextOfLatestToast());
        // The count covers the whole test, so the no-connection toast is one of the four.
        assertEquals(4, ShadowToast.shownToastCount());
        Steps.assertIcon(R.drawable.ic_play_arrow_white_24dp, fab);
        // Neither the refused start nor the failed run saved a row.
        assertEquals(0, Steps.savedResults(context).getCount());
    }
}
