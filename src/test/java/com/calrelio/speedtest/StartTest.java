/*
 * Checks under Robolectric that the launcher entry opens MainActivity showing the quick test
 * fragment, its gauge and a play button, and that the advanced and settings menu items start
 * activities that build their screens. One test walks this path in order: launch, inspect, click
 * each item, then build the started activity from the captured intent.
 */
package com.calrelio.speedtest;

import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsQuickTestAndMenuOpensAdvancedTestAndSettings() {
        // Resolving through the manifest's launcher filter checks the manifest rather than naming
        // MainActivity directly.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.calrelio.speedtest");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, so the fragment is attached and views exist
        // before the checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SpeedTestMaterialFragment);
        assertNotNull(activity.findViewById(R.id.gauge_view_speed_test_material));
        FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // The shadow records which resource the drawable was loaded from, so the icon is checked
        // without comparing bitmaps.
        assertEquals(R.drawable.ic_play_arrow_white_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());

        shadowOf(activity).clickMenuItem(R.id.action_advanced);
        // getNextStartedActivity removes the intent from the queue, so each click's intent is read
        // before the next click.
        Intent advanced = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpeedTestActivity.class.getName(), advanced.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(SpeedTestActivity.class, advanced).setup().get().findViewById(R.id.speedPlot));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(SettingsActivity.class, settings).setup().get()
                .findPreference(SettingsActivity.KEY_MAXTIME));
    }
}
