package com.calrelio.speedtest;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows R.xml.preferences; the values are stored as strings.
 */
public class SettingsActivity extends PreferenceActivity {

    public static final String KEY_MAXTIME = "pref_speedMaxTime"; // seconds
    public static final String KEY_MAXDOWNLOAD = "pref_speedMaxDownload"; // MB
    /**
     * Values are stored as strings, so SpeedConverter parses this key with Integer.parseInt.
     */
    public static final String KEY_SPEEDUNIT = "pref_speedUnit"; // 1 Kbit/s, 2 KB/s, 3 Mbit/s

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
