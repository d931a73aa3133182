/*
 * Shows one stored speed-test result. onCreate reads the row whose id came with the launching
 * intent, then fills in the date, average and maximum. It also lights the WiFi or mobile icon,
 * rates the maximum against that connection's thresholds and moves the gauge to it. The database
 * helper is closed in a finally block right after the read, and the cursor and helper are closed
 * again in onDestroy. A banner ad is loaded afterward and follows the activity's resume, pause and
 * destroy.
 */
package com.calrelio.speedtest;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SpeedResultActivity extends Activity{
    private int id;
    private Cursor cursor;
    /**
     * Rating labels indexed by band: 0 is below the lower threshold, 1 is between the thresholds,
     * and 2 is at or above the upper threshold.
     */
    private String[] resultType = { "Low", "Normal", "Superb" };
    private SpeedResultsOpenHelper mSpeedResultsOpenHelper;
    private GaugeViewOld gaugeView;
    private SpeedConverter mSpeedConverter;
    AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_result);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // With no extras at all, id keeps its field default of 0. With extras but no "id" key,
            // it defaults to 1.
            id = extras.getInt("id", 1);
        }
        mSpeedConverter = new SpeedConverter(this);

        gaugeView = (GaugeViewOld)findViewById(R.id.speedResultGaugeView);

        Float avg,max;
        Long date;
        String connType;
        try{
            mSpeedResultsOpenHelper = new SpeedResultsOpenHelper(this);
            // The selection is on the primary key, so the cursor holds at most one row.
            cursor = mSpeedResultsOpenHelper.getSpeedResult(id);

            // If no row matches, nothing below runs and every view keeps what the layout gave it.
            if (cursor.moveToFirst())
            {
                // The timestamp was stored as milliseconds from Date.getTime, so the long goes
                // straight to DateUtils.formatDateTime.
                date = cursor.getLong(cursor.getColumnIndexOrThrow(SpeedResultsOpenHelper.KEY_TIMESTAMP));
                avg = cursor.getFloat(cursor.getColumnIndexOrThrow(SpeedResultsOpenHelper.KEY_AVGSPEED));
                max = cursor.getFloat(cursor.getColumnIndexOrThrow(SpeedResultsOpenHelper.KEY_MAXSPEED));
                connType = cursor.getString(cursor.getColumnIndexOrThrow(SpeedResultsOpenHelper.KEY_CONNTYPE));

                TextView tvDate =  (TextView) findViewById(R.id.tvSpeedResultDatevalue);
                if (date != null) {
                    tvDate.setText(DateUtils.formatDateTime(this, date, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
                }

                TextView tvAvg =  (TextView) findViewById(R.id.tvSpeedResultAvgvalue);
                if(avg != null){
                    // Average and maximum are formatted by SpeedConverter.getFullString from the
                    // values as insertSpeedResult stored them.
                    tvAvg.setText(mSpeedConverter.getFullString(avg));
                }

                TextView tvMax =  (TextView) findViewById(R.id.tvSpeedResultMaxvalue);
                if(avg != null){
                    tvMax.setText(mSpeedConverter.getFullString(max));
                }

                ImageView imageWifi = (ImageView) findViewById(R.id.imgSpeedResultConnWifi);
                ImageView imageMobile = (ImageView) findViewById(R.id.imgSpeedResultConnMobile);
                TextView tvRating =  (TextView) findViewById(R.id.tvSpeedResultRatingvalue);
                TextView tvRatingLabel =  (TextView) findViewById(R.id.tvSpeedResultRatinglbl);
                // KILOBYTETOMBIT is 1/128, so the stored max is divided by 128 before rounding; a max
                // of 3200 gives 25, which is the lowest "Superb" value for WiFi.
                int speedResult = Math.round(max * SpeedTestActivity.KILOBYTETOMBIT);
                // These defaults are shown when connType is null or is neither "WIFI" nor
                // "MOBILE".
                String ratingLabel = "Speed rating: ";
                String ratingString = "N/A";

                if (connType != null)
                {
                    if (connType.equals("WIFI"))
                    {
                        imageWifi.setImageDrawable(getResources().getDrawable(R.drawable.indicator_wifi_active));
                        imageMobile.setImageDrawable(getResources().getDrawable(R.drawable.indicator_mobile_notactive));
                        ratingLabel = "WiFi speed rating";
                        // WiFi bands on the rounded value: 0 to 4 is Low, 5 to 24 is Normal, and
                        // 25 and up is Superb. A negative value matches no band and keeps "N/A".
                        if (speedResult >= 0 && speedResult < 5)
                            ratingString = resultType[0];
                        if (speedResult >= 5 && speedResult < 25)
                            ratingString = resultType[1];
                        if (speedResult >= 25)
                            ratingString = resultType[2];
                    }


                    if (connType.equals("MOBILE"))
                    {
                        imageWifi.setImageDrawable(getResources().getDrawable(R.drawable.indicator_wifi_notactive));
                        imageMobile.setImageDrawable(getResources().getDrawable(R.drawable.indicator_mobile_active));
                        ratingLabel = "Mobile Data speed rating";
                        // Mobile uses lower bands: 0 to 2 is Low, 3 to 14 is Normal, and 15 and up
                        // is Superb. For example, a stored max of 1920 gives 15 and rates Superb
                        // here, but only Normal on WiFi.
                        if (speedResult >= 0 && speedResult < 3)
                            ratingString = resultType[0];
                        if (speedResult >= 3 && speedResult < 15)
                            ratingString = resultType[1];
                        if (speedResult >= 15)
                            ratingString = resultType[2];
                    }
                }

                tvRatingLabel.setText(ratingLabel);
                tvRating.setText(ratingString);
                // The gauge gets the unrounded product, so it can show a fraction that the
                // rating's rounding drops.
                gaugeView.setTargetValue(max * SpeedTestActivity.KILOBYTETOMBIT);
            }
        }catch (Exception e){

        }finally{
            // The helper is closed whether or not the read succeeded. The cursor is only closed in
            // onDestroy.
            if (mSpeedResultsOpenHelper != null)
                mSpeedResultsOpenHelper.close();
        }

        try {
            // Look up the AdView as a resource and load a request.
            adView = (AdView) this.findViewById(R.id.adViewBottomResult);
            // The emulator and one listed device receive test ads instead of live ones.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("6BCFE19A2F9FD9BBB81F4EC5B833315D")
                    .build();
            // A failure finding or loading the ad view is caught, so the result views above are
            // unaffected.
            adView.loadAd(adRequest);
        }catch (Exception ex){

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(adView != null){adView.resume();}
    }

    @Override
    protected void onPause() {
        // The ad is paused before super.onPause and destroyed before super.onDestroy, mirroring
        // resume after super.onResume.
        if(adView != null){adView.pause();}
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(adView != null){adView.destroy();}
        super.onDestroy();
        // Exceptions while closing the cursor or helper are ignored.
        try{
            if(cursor != null){cursor.close();}
            if(mSpeedResultsOpenHelper != null){mSpeedResultsOpenHelper.close();}
        }catch (Exception e){}
    }
}
