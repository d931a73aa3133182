package com.calrelio.speedtest;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: real time and the main looper advance together, as the downloads
 * time themselves with new Date() and the timers with SystemClock.
 */
final class Steps {

    /**
     * Sleeping and idling alternate so wall-clock timing and looper timers move together; the last
     * step can run past millis, e.g. runFor(250, 100) runs 300 ms.
     */
    static void runFor(long millis, long stepMillis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += stepMillis) {
            Thread.sleep(stepMillis);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
        }
    }

    /**
     * commit() rather than apply(), so the value is stored before the next step reads it.
     */
    static void setting(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    static Cursor savedResults(Context context) {
        return new SpeedResultsOpenHelper(context).getSpeedResults();
    }

    static void assertIcon(int drawable, ImageView view) {
        assertEquals(drawable, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
