/*
 * Reads the speed-unit preference once, in the constructor, and formats KB/s values in that unit,
 * with getFullString adding the matching label. A changed setting takes effect only in a new
 * instance.
 */
package com.calrelio.speedtest;

import android.content.Context;
import android.preference.PreferenceManager;

import java.text.DecimalFormat;

/**
 * Converts a speed in KB/s to the unit chosen in the settings, as SpeedTestActivity converts:
 * Kbit = KB x 8, KB, Mbit = KB x 0.0078125.
 */
public class SpeedConverter {

    private static final int UNIT_KBIT = 1;
    private static final int UNIT_MBIT = 3;

    private final int mUnit;
    private final String mUnitLabel;

    public SpeedConverter(Context context) {
        // The preference is stored as a string, so it is parsed here; a value that is not a number
        // throws NumberFormatException.
        mUnit = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SettingsActivity.KEY_SPEEDUNIT, context.getString(R.string.pref_speedUnitDefault)));
        int label = mUnit == UNIT_KBIT ? R.string.txt_unitKilobit
                : mUnit == UNIT_MBIT ? R.string.txt_unitMegabit : R.string.txt_unitKilobyte;
        mUnitLabel = context.getString(label);
    }

    public String getValue(double kBytesPerSec) {
        switch (mUnit) {
            // Example: 1024 KB/s gives "8192". Units other than 1 and 3 fall to the default
            // branch, which prints the KB/s value unchanged.
            case UNIT_KBIT: return new DecimalFormat("#0").format(kBytesPerSec * 8);
            case UNIT_MBIT: return new DecimalFormat("#0.00").format(kBytesPerSec * SpeedTestActivity.KILOBYTETOMBIT);
            default: return new DecimalFormat("#0").format(kBytesPerSec);
        }
    }

    public String getFullString(double kBytesPerSec) {
        return getValue(kBytesPerSec) + " " + mUnitLabel;
    }
}
