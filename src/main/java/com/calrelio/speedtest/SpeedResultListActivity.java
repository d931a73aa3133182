/*
 * Lists up to 100 recent results in a ListView through SpeedResultAdapter. Tapping a row opens
 * SpeedResultActivity with that row's id as the "id" extra. The cursor and helper stay open while
 * the list is shown and are closed in onDestroy. A banner ad follows the activity's resume, pause
 * and destroy.
 */
package com.calrelio.speedtest;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SpeedResultListActivity extends Activity  {
    private ListView lv;
    private Cursor c;
    private SpeedResultsOpenHelper mSpeedResultsOpenHelper;
    AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_result_list);
        // Any exception while opening the database or wiring the list is caught and ignored, and
        // the ad setup below still runs.
        try{
            mSpeedResultsOpenHelper = new SpeedResultsOpenHelper(this);
            lv = (ListView) findViewById(R.id.listViewSpeedResults);
            // The adapter reads this cursor on every bind, so it is only closed in onDestroy.
            c = mSpeedResultsOpenHelper.getSpeedResults();

            // From cursor to listview
            SpeedResultAdapter sra = new SpeedResultAdapter(this, c);
            lv.setAdapter(sra);
            lv.setClickable(true);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long rowId){
                    // The id comes from the text bindView wrote into the row's id view, not from
                    // the rowId argument.
                    TextView tvId = (TextView) v.findViewById(R.id.listItemId);
                    int id = Integer.parseInt(tvId.getText().toString());
                    // The intent carries only the id, and the detail screen queries the row again
                    // itself.
                    Intent i = new Intent(getApplicationContext(), SpeedResultActivity.class);
                    i.putExtra("id", id);
                    startActivity(i);
                }
            });
        }catch (Exception e){

        }
        // The emulator and one listed device get test ads. Failures are caught so the list is
        // unaffected.
        try {
            // Look up the AdView as a resource and load a request.
            adView = (AdView) this.findViewById(R.id.adViewBottomResult);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("6BCFE19A2F9FD9BBB81F4EC5B833315D")
                    .build();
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
        if(adView != null){adView.pause();}
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(adView != null){adView.destroy();}
        super.onDestroy();
        try{
            if(c != null){c.close();}
            if(mSpeedResultsOpenHelper != null){mSpeedResultsOpenHelper.close();}
        }catch (Exception e){}
    }
}
