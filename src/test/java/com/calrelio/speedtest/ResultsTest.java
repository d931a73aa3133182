/*
 * Robolectric tests of the results screens, the settings screen and the rating prompt. Each seeds
 * rows through SpeedResultsOpenHelper, or values in the shared preferences, then reads back texts,
 * visibilities and icons. The settings test follows a chosen unit and max time into a detail view
 * and a new quick test. The last test walks AppRater through its thresholds and all three dialog
 * buttons. Activities started by a click are built from the intent Robolectric captured.
 */
package com.calrelio.speedtest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built on the application context the activities use, so rows it inserts show up on their
     * screens.
     */
    private final SpeedResultsOpenHelper helper = new SpeedResultsOpenHelper(context);

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void cardsShowResultsNewestFirstAndTestBringsTheQuickTestBack() throws Exception {
        // Arguments are connection type, average and maximum, as the card texts below confirm.
        helper.insertSpeedResult("WIFI", 100, 200);
        helper.insertSpeedResult("MOBILE", 300, 400);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_results).performClick();
        // Lets the fragment change and the card list layout run.
        Steps.runFor(300, 100);

        RecyclerView cards = (RecyclerView) activity.findViewById(R.id.cardList);
        // One card per row, newest first, so the MOBILE row inserted last sits on top.
        assertEquals(2, cards.getChildCount());
        View newest = cards.getChildAt(0);
        assertEquals("Average: 300 KB/s", text(newest, R.id.cardTvAvg));
        assertEquals("Maximum: 400 KB/s", text(newest, R.id.cardTvMax));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.cardConnMobile).getVisibility());
        assertEquals(View.GONE, newest.findViewById(R.id.cardConnWifi).getVisibility());
        View oldest = cards.getChildAt(1);
        assertEquals("Average: 100 KB/s", text(oldest, R.id.cardTvAvg));
        assertEquals(View.VISIBLE, oldest.findViewById(R.id.cardConnWifi).getVisibility());
        assertEquals(View.GONE, oldest.findViewById(R.id.cardConnMobile).getVisibility());
        // The results cards hide the FAB; bringing the quick test back shows it again.
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());

        activity.findViewById(R.id.btn_test2).performClick();
        Steps.runFor(300, 100);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SpeedTestMaterialFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void listRowOpensItsDetailRatedByTheBandsOfItsConnection() throws Exception {
        // Rated on the maximum in Mbit/s (KB/s / 128, rounded), either side of a band edge
        String[][] rows = {{"WIFI", "3072", "Normal"}, {"WIFI", "3200", "Superb"},
                {"MOBILE", "256", "Low"}, {"MOBILE", "384", "Normal"}};
        for (String[] row : rows) {
            // Example: 3072 / 128 = 24 rates WiFi Normal and 3200 / 128 = 25 rates it Superb; for
            // mobile, 256 / 128 = 2 is Low and 384 / 128 = 3 is Normal.
            helper.insertSpeedResult(row[0], 100, Double.parseDouble(row[1]));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // btnResults starts SpeedResultListActivity, which is built from the captured intent.
        main.findViewById(R.id.btnResults).performClick();
        SpeedResultListActivity list = Robolectric.buildActivity(SpeedResultListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Steps.runFor(300, 100);
        ListView listView = (ListView) list.findViewById(R.id.listViewSpeedResults);

        for (int position = 0; position < rows.length; position++) {
            // The list shows the newest row first, so position 0 is the last row inserted.
            String[] row = rows[rows.length - 1 - position];
            listView.performItemClick(listView.getChildAt(position), position, listView.getItemIdAtPosition(position));
            // Each item click starts the detail screen, built here from the captured intent.
            SpeedResultActivity detail = Robolectric.buildActivity(SpeedResultActivity.class,
                    shadowOf(list).getNextStartedActivity()).setup().get();
            View root = detail.getWindow().getDecorView();
            assertEquals(row[1] + " KB/s", text(root, R.id.tvSpeedResultMaxvalue));
            assertEquals(row[2], text(root, R.id.tvSpeedResultRatingvalue));
            boolean wifi = row[0].equals("WIFI");
            // The rating label and the WiFi icon follow the row's connection type.
            assertEquals(wifi ? "WiFi speed rating" : "Mobile Data speed rating", text(root, R.id.tvSpeedResultRatinglbl));
            int wifiIcon = wifi ? R.drawable.indicator_wifi_active : R.drawable.indicator_wifi_notactive;
            Steps.assertIcon(wifiIcon, (ImageView) root.findViewById(R.id.imgSpeedResultConnWifi));
        }
    }

    @Test
    public void settingsScreenSetsTheUnitShownAndTheNextQuickTestsMaxTime() throws Exception {
        // Values are set through the screen's own preferences, so they are stored as a user's
        // choice would be.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListPreference) settings.findPreference(SettingsActivity.KEY_SPEEDUNIT)).setValue("3");
        ((EditTextPreference) settings.findPreference(SettingsActivity.KEY_MAXTIME)).setText("2");

        // Example: with unit 3 chosen, the 1280 KB/s average shows as 1280 / 128 = 10, formatted
        // as "10.00 Mbit/s".
        long id = helper.insertSpeedResult("WIFI", 1280, 3200);
        SpeedResultActivity detail = Robolectric.buildActivity(SpeedResultActivity.class,
                new Intent(context, SpeedResultActivity.class).putExtra("id", (int) id)).setup().get();
        assertEquals("10.00 Mbit/s", ((TextView) detail.findViewById(R.id.tvSpeedResultAvgvalue)).getText().toString());

        ContentServer server = new ContentServer(0, 512);
        server.useAsProxy();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.fab).performClick();
            // With the 2 s max time just set, 3.5 s is enough for the run to end on its own.
            Steps.runFor(3500, 500);
            Steps.assertIcon(R.drawable.ic_play_arrow_white_24dp, (ImageView) main.findViewById(R.id.fab));
            // Two decimals, the Mbit/s format, show that the unit setting reached the quick test
            // too.
            assertTrue(((TextView) main.findViewById(R.id.fragment_tv_max)).getText().toString().matches("\\d+\\.\\d\\d"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void ratingPromptShowsPastItsThresholdsUntilRatedOrRefused() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(AppRater.PREFS_NAME, Context.MODE_PRIVATE);
        long daysAgo = System.currentTimeMillis() - (AppRater.DAYS_UNTIL_PROMPT + 1) * 24L * 60 * 60 * 1000;
        // Three days ago, one day past DAYS_UNTIL_PROMPT, with the count set to 3, two short of
        // its threshold.
        prefs.edit().putLong(AppRater.KEY_FIRSTLAUNCH, daysAgo)
                .putLong(AppRater.KEY_LAUNCHCOUNT, AppRater.LAUNCHES_UNTIL_PROMPT - 2).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View fab = main.findViewById(R.id.fab);
        ContentServer server = new ContentServer(0, 512);
        server.useAsProxy();
        // The first click starts a test, so only the second leads to a call, taking the count to
        // 4.
        fab.performClick();
        fab.performClick(); // stopping a quick test calls the prompt: one call short of it
        server.stop();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Now the next call makes the count 5, but no days have passed.
        prefs.edit().putLong(AppRater.KEY_FIRSTLAUNCH, System.currentTimeMillis()).commit();
        AppRater.app_launched(main); // enough calls, too few days
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Back to three days ago: the call makes the count 6, and both thresholds pass.
        prefs.edit().putLong(AppRater.KEY_FIRSTLAUNCH, daysAgo).commit();
        AppRater.app_launched(main);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Later
        Steps.runFor(100, 100);
        // Later only closed the dialog; nothing was stored, so the next call shows it again.
        assertFalse(dialog.isShowing());

        AppRater.app_launched(main);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Rate
        Steps.runFor(100, 100);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Rate opens the store page for this package.
        assertEquals("market://details?id=com.calrelio.speedtest", store.getDataString());
        // Clears the last dialog so the null check sees only what the next call shows.
        ShadowAlertDialog.reset();
        AppRater.app_launched(main);
        // The flag Rate stored stops any further dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Clearing the flag lets the prompt return so No thanks can be tried.
        prefs.edit().putBoolean(AppRater.KEY_DONTSHOWAGAIN, false).commit();
        AppRater.app_launched(main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // No thanks
        Steps.runFor(100, 100);
        ShadowAlertDialog.reset();
        AppRater.app_launched(main);
        // No thanks stored the flag too, so no dialog follows.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
