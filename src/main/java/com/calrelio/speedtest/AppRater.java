/*
 * Counts calls to app_launched in private shared preferences and remembers when the first call
 * happened. Once both the count and the elapsed time reach their thresholds, it shows the rating
 * dialog. A Rate or No thanks tap stores the flag that makes every later call return at once,
 * while Later stores nothing.
 */
package com.calrelio.speedtest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts finished tests and, after enough of them and enough days since the first, asks the user
 * to rate the app: Rate opens the store page, Later closes the prompt, No thanks never asks again.
 */
public class AppRater {

    static final String PREFS_NAME = "apprater";
    static final String KEY_DONTSHOWAGAIN = "dontshowagain";
    static final String KEY_LAUNCHCOUNT = "launch_count";
    static final String KEY_FIRSTLAUNCH = "date_firstlaunch";
    static final int LAUNCHES_UNTIL_PROMPT = 5;
    static final int DAYS_UNTIL_PROMPT = 2;

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONTSHOWAGAIN, false)) {
            return;
        }
        long launchCount = prefs.getLong(KEY_LAUNCHCOUNT, 0) + 1;
        long firstLaunch = prefs.getLong(KEY_FIRSTLAUNCH, 0);
        // A stored 0 means no first call was recorded yet, so this call's time becomes the first
        // launch.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
        }
        // Saved before the threshold check, so the new count stays stored even when the dialog
        // opens on this call.
        prefs.edit().putLong(KEY_LAUNCHCOUNT, launchCount).putLong(KEY_FIRSTLAUNCH, firstLaunch).apply();

        // With the defaults, the fifth call prompts only if at least 2 × 86,400,000 = 172,800,000
        // ms have passed since the first; the 24L keeps the product in long arithmetic.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONTSHOWAGAIN, true).apply();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONTSHOWAGAIN, true).apply();
                    }
                })
                .show();
    }
}
