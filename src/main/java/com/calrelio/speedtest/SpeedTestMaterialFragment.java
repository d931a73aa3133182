/*
 * Measures download speed by running three downloads in parallel and sampling shared kilobyte
 * counters on a timer. startSpeedTest resets the counters, starts a CountDownTimer that ticks
 * every mUpdateInterval ms, and starts one DownloadFilesTask per entry in URL_LOCATION. Each
 * task's progress callback feeds kilobytes into addDownloadedKBytes, and each tick turns the
 * per-tick and total counts into current, average and maximum speeds for the gauge and text views.
 * onDownloadFinished is the shared stop path: it cancels the timer and the tasks, flips the button
 * state through the host callback, and stores at most one result row per test. The host activity
 * must implement DownloadStatusListener, and onAttach checks this before onViewCreated uses
 * mCallback.
 */
package com.calrelio.speedtest;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class SpeedTestMaterialFragment extends Fragment implements View.OnClickListener {

    public int getContentView() {
        return R.layout.fragment_speed_test_material;
    }

    // Pull to refresh is disabled for this fragment
    public boolean pullToRefreshEnabled() {
        return false;
    }

    // Colors for the pull to refresh progress
    public int[] getPullToRefreshColorResources() {
        return new int[]{R.color.color_primary};
    }

    // Pull to refresh callback (unused)
    public void onRefresh() {
    }


    // Our URL storage
    private final String[] URL_LOCATION = new String[3];

    // Core variables
    private GaugeView mGaugeView; // Gauge view in UI
    private GaugeViewOld mGaugeViewOld1; // Gauge view in UI
    private GaugeViewOld mGaugeViewOld2; // Gauge view in UI

    private ImageView mIVWifi;
    private ImageView mIVMobile;

    private TextView mTvAvgSpeed;
    private TextView mTvAvgSpeedLbl;
    private TextView mTvCurrentSpeed;
    private TextView mTvMaxSpeed;
    private TextView mTvMaxSpeedLbl;

    private Button mBtnStopRestart;
    private Button mBtnResults;

    /**
     * One task per URL_LOCATION entry; new instances are created for every test because an
     * AsyncTask instance can only be executed once.
     */
    private DownloadFilesTask df;
    private DownloadFilesTask df2;
    private DownloadFilesTask df3;

    /**
     * Runs for at most 30000 ms; its tick computes the speeds and also enforces mMaxTestTime.
     */
    private CountDownTimer mTimer;

    /**
     * Cleared on stop; each download loop checks it after every read, so clearing it ends the
     * reads in all three tasks even before cancel takes effect.
     */
    private boolean blnDownload = true;
    /**
     * True while the stop/restart button should start a new test; onClick reads it to choose
     * between startSpeedTest and stopping.
     */
    private boolean blnRestartButton = true;
    private boolean blnJustCreated;
    /**
     * Guards the database insert so that repeated onDownloadFinished calls from the timer, the
     * tasks, onPause and the buttons store a result only once per test; startSpeedTest resets it.
     */
    private boolean blnResultSaved = false;
    private String mConnectionType;
    /**
     * Counts tasks that ended without error; onPostExecute ends the test once it reaches 3.
     */
    private int downloadsFinished = 0;

    /**
     * readPreferences multiplies the stored setting by 1024, so a setting of "10" becomes 10240,
     * which addDownloadedKBytes compares with totalDownloadedKBytes.
     */
    private int mPrefMaxDownload; // Max downloadable during test in KB
    private String mPrefMaxTime; // Max time during test in seconds

    private ConnectivityManager connManager;
    private NetworkInfo mConnection;
    private NetworkInfo mWifi;
    private NetworkInfo mMobile;

    private int kbPerSecMax = 0;
    private long kbPerSecAvg = 0;
    /**
     * Speed of the last tick in KB/s, computed in onTick from tickDownloadedKBytes.
     */
    private double kBytesPerSec;
    private double avgKBytesPerSec; // current average speed in KB
    private double maxKBytesPerSec = 0; // current maximum speed in KB

    private double testStartTime; // start time in ms
    private double testCurrentTime = 0; // current time in ms
    private double timePassed; // time passed since start of test

    /**
     * Grows for the whole test; avgKBytesPerSec is this divided by timePassed.
     */
    private double totalDownloadedKBytes;
    /**
     * Holds only the kilobytes since the last tick that computed a speed; onTick resets it after
     * use.
     */
    private double tickDownloadedKBytes;

    /**
     * Millisecond timestamps of the current and previous tick; tickTimePassed is their gap in
     * seconds.
     */
    private double tickNewTime;
    private double tickOldTime;
    private double tickTimePassed;

    private long mUpdateInterval = 1000; // Interval in ms for updating UI
    /**
     * readPreferences replaces this with the parsed setting; it is compared with timePassed, which
     * is in seconds.
     */
    private long mMaxTestTime = 10000; // Maximum time of speed test in seconds
    /**
     * With 5, a download that completes while timePassed is still at most 5 s ends the whole test;
     * after that the test waits for all three downloads.
     */
    private long mMinTestTime = 5;

    private SpeedConverter mSpeedConverter; // converter (KB to one of () options)
    private SpeedResultsOpenHelper mSpeedResultsOpenHelper; // DB Helper
    AdView adView; // adView

    @Override
    public void onCreate(Bundle savedInstanceState) {super.onCreate(savedInstanceState);}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_speed_test_material, container, false);
    }

    /**
     * Reads preferences, fills the download list, binds views and click listeners, and takes a
     * first snapshot of the network state.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log("OnViewCreated entered");
        // mCallback is already set because onAttach runs before the view is created.
        mCallback.showFab(true);


        // Must run before a test starts, because it sets mMaxTestTime, mPrefMaxDownload and
        // mSpeedConverter.
        readPreferences();

        // Three independent download sources; startSpeedTest starts one task for each index 0 to
        // 2.
        URL_LOCATION[0] = "http://mirror.leaseweb.com/speedtest/100mb.bin";
        URL_LOCATION[1] = "http://speedtest.reliableservers.com/100MBtest.bin";
        URL_LOCATION[2] = "http://mirror.internode.on.net/pub/internode-support/software/miscellaneous/alcatel_thomson_speedtouch_500series_setup_cd.zip";


        mGaugeView = (GaugeView) view.findViewById(R.id.gauge_view_speed_test_material);

        mGaugeViewOld1 = (GaugeViewOld) view.findViewById(R.id.gauge_view1);

        mIVWifi = (ImageView) view.findViewById(R.id.img_wifi);
        mIVMobile = (ImageView) view.findViewById(R.id.img_mobile);

        mTvAvgSpeed = (TextView) view.findViewById(R.id.fragment_tv_avg);
        mTvAvgSpeedLbl = (TextView) view.findViewById(R.id.fragment_tv_avg_lbl);
        mTvCurrentSpeed = (TextView) view.findViewById(R.id.tv_currentSpeed);
        mTvMaxSpeed = (TextView) view.findViewById(R.id.fragment_tv_max);
        mTvMaxSpeedLbl = (TextView) view.findViewById(R.id.fragment_tv_max_lbl);

        mBtnStopRestart = (Button) view.findViewById(R.id.btnStopRestart);
        mBtnResults = (Button) view.findViewById(R.id.btnResults);
        mBtnStopRestart.setOnClickListener(this);
        mBtnResults.setOnClickListener(this);

        // These two buttons swap the fragment shown in the container, as handled at the end of
        // onClick.
        Button btntest = (Button) view.findViewById(R.id.btn_test);
        btntest.setOnClickListener(this);
        Button btnresults = (Button) view.findViewById(R.id.btn_results);
        btnresults.setOnClickListener(this);

        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        mTvAvgSpeed.setTypeface(typeface);
        mTvAvgSpeedLbl.setTypeface(typeface);
        mTvMaxSpeed.setTypeface(typeface);
        mTvMaxSpeedLbl.setTypeface(typeface);

        connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Snapshot taken so that mConnectionType is set before any test; startSpeedTest reads
        // these again.
        mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        setActiveConnection();

        blnJustCreated = true;

        adView = null;

    }

    @Override
    public void onResume() {
        super.onResume();

        if (blnJustCreated) {
            blnJustCreated = false;
        }

        if (adView != null) {
            adView.resume();
        }
    }

    // Container Activity must implement this interface
    DownloadStatusListener mCallback;
    /**
     * setDownloadStatus receives true while a test runs, because switchStartRestart passes the
     * negation of showStart.
     */
    public interface DownloadStatusListener {
        void setDownloadStatus(boolean download);
        void showFab(boolean show);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host without the interface fails here with a message that names the activity,
            // instead of failing later at the first callback.
            mCallback = (DownloadStatusListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DownloadStatusListener");
        }

    }

    // Read the preferences and set the specific parameters
    private void readPreferences() {
        // Set default values for the first time (false below)
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);
        // With false, setDefaultValues writes the defaults from the XML only if they have not been
        // applied before.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Time
        mPrefMaxTime = sharedPref.getString(SettingsActivity.KEY_MAXTIME, getResources().getString(R.string.pref_speedMaxTimeDefault));
        // Integer.parseInt throws NumberFormatException for a non-numeric stored value, and that
        // exception leaves onViewCreated.
        mMaxTestTime = Integer.parseInt(mPrefMaxTime);
        // Download
        mPrefMaxDownload = Integer.parseInt(sharedPref.getString(SettingsActivity.KEY_MAXDOWNLOAD, getResources().getString(R.string.pref_speedMaxDownloadDefault)));
        mPrefMaxDownload = mPrefMaxDownload * 1024; // KB conversion
        // Speed
        mSpeedConverter = new SpeedConverter(getActivity());
    }

    // Runs the task on the thread pool executor where the API supports it
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void startMyTask(AsyncTask<String, Integer, Long> asyncTask, String param) {
        // From Honeycomb on, execute runs tasks one after another on a single background thread,
        // so the thread pool is needed for the three downloads to overlap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{param});
        else
            asyncTask.execute(new String[]{param});
    }

    // Add downloaded KB and compare with max possible downloadable
    protected void addDownloadedKBytes(long kb) {
        // Called from onProgressUpdate; it updates both the whole-test counter and the per-tick
        // counter.
        totalDownloadedKBytes += kb;
        tickDownloadedKBytes += kb;
        // Check max
        if (totalDownloadedKBytes >= mPrefMaxDownload || timePassed >= mMaxTestTime) {
            // Can fire on every later progress update after a limit is reached; the blnResultSaved
            // guard keeps those calls from saving again.
            onDownloadFinished();
        }
    }

    // Check max speed
    protected void checkMaxSpeed(double kBytesPerSec) {
        // Keeps the highest tick speed; startSpeedTest resets it to 0.
        if (kBytesPerSec > maxKBytesPerSec) {
            maxKBytesPerSec = kBytesPerSec;
        }
    }

    public void startSpeedTest() {

        connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no network, and that case shows the same
        // toast as a network that is not connected.
        mConnection = connManager.getActiveNetworkInfo();
        mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mConnection != null) {
            if (mConnection.isConnected()) {
                // Reset vars
                totalDownloadedKBytes=0;
                tickDownloadedKBytes=0;
                kBytesPerSec=0;
                avgKBytesPerSec=0;
                maxKBytesPerSec=0;
                downloadsFinished=0;
                // If both WIFI and MOBILE report connected, MOBILE wins because it is checked
                // last.
                setActiveConnection();
                // Setting the timer
                mTimer = new CountDownTimer(30000, mUpdateInterval) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        testCurrentTime = new Date().getTime();
                        tickNewTime = new Date().getTime();
                        tickTimePassed = ((tickNewTime - tickOldTime) / 1000);
                        // Example: 2048 KB in a 1.0 s tick gives kBytesPerSec 2048, and 10240 KB
                        // total after 5 s gives avgKBytesPerSec 2048.
                        timePassed = ((testCurrentTime - testStartTime) / 1000);
                        tickOldTime = tickNewTime; // Save current time for next time
                        // Skips division by zero; when skipped, tickDownloadedKBytes is kept and
                        // counted in the next tick.
                        if (timePassed > 0 && tickTimePassed > 0) {
                            kBytesPerSec = tickDownloadedKBytes / tickTimePassed;
                            avgKBytesPerSec = totalDownloadedKBytes / timePassed;
                            checkMaxSpeed(kBytesPerSec);
                            tickDownloadedKBytes = 0;
                        }
                        // Also checked here because addDownloadedKBytes checks the time limit only
                        // when data arrives.
                        if (timePassed >= mMaxTestTime) {
                            onDownloadFinished();
                        }
                        try {
                            // The gauge is scaled by the KILOBYTETOMBIT factor, while the text
                            // views use SpeedConverter's unit.
                            mGaugeView.setTargetValue((float) (kBytesPerSec * SpeedTestActivity.KILOBYTETOMBIT));
                            mTvAvgSpeed.setText(mSpeedConverter.getValue(avgKBytesPerSec) + "");
                            mTvMaxSpeed.setText(mSpeedConverter.getValue(maxKBytesPerSec) + "");
                        } catch (Exception e) {
                        }
                        Log.v("UIUPDATE", "UI UPDATE - kBytesPerSec: " + kBytesPerSec);
                        Log.v("UIUPDATE", "UI UPDATE - progressSpeed: " + (int) (kBytesPerSec * SpeedTestActivity.KILOBYTETOMBIT));
                    }
                    public void onFinish() {
                    }
                };
                // Must be true before the tasks start, because their read loops stop as soon as it
                // is false.
                blnDownload = true;
                blnResultSaved = false;
                df = new DownloadFilesTask();
                df2 = new DownloadFilesTask();
                df3 = new DownloadFilesTask();
                mTimer.start();
                testStartTime = new Date().getTime();
                tickOldTime = new Date().getTime();
                startMyTask(df, URL_LOCATION[0]);
                startMyTask(df2, URL_LOCATION[1]);
                startMyTask(df3, URL_LOCATION[2]);
                // Set Button to false
                switchStartRestart(false);
            } else {
                toast("No data connection available");
            }
        } else {
            toast("No data connection available");
        }
    }

    // Set Active Connection
    private void setActiveConnection() {
        // Check wifi
        if (mWifi != null) {
            if (mWifi.isConnected()) {
                mConnectionType = "WIFI";
            }
        }
        // Check mobile
        if (mMobile != null) {
            if (mMobile.isConnected()) {
                mConnectionType = "MOBILE";
            }
        }
    }

    // Switch the Start/Restart to the correct one
    protected void switchStartRestart(boolean showStart) {
        blnRestartButton = showStart;
        mCallback.setDownloadStatus(!showStart);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
        // Leaving the screen stops any running test and saves its result.
        onDownloadFinished();
    }

    // Destroy the Ad (just in case..)
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    // Download finished actions

    protected void onDownloadFinished() {
        Log.v("onDownLoadFinished", "entered onDownloadFinished");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppRater.app_launched(getActivity());
            }
        });
        switchStartRestart(true);
        if (mTimer != null) {
            mTimer.cancel();
        }
        blnDownload = false;
        try {
            // cancel(true) interrupts the task, and the read loop also checks isCancelled;
            // cancelled tasks get no onPostExecute, so downloadsFinished does not grow for them.
            if (df != null) { df.cancel(true); }
            if (df2 != null) {df2.cancel(true); }
            if (df3 != null) {df3.cancel(true); }
        } catch (Exception ex) { }

        if (!blnResultSaved) {
            // Save results in DB
            mSpeedResultsOpenHelper = new SpeedResultsOpenHelper(getActivity());
            // Inserts only with a known connection type and positive speeds; blnResultSaved is
            // still set, so a test with zero speeds stores nothing and later calls do not retry.
            if (mConnectionType != null) {
                if(avgKBytesPerSec > 0 && maxKBytesPerSec > 0)
                    mSpeedResultsOpenHelper.insertSpeedResult(mConnectionType, avgKBytesPerSec, maxKBytesPerSec);
            }
            mSpeedResultsOpenHelper.close();
            blnResultSaved = true;
        }



    }

    protected void toast(String s) {
        Toast.makeText(getActivity().getBaseContext(), s, Toast.LENGTH_SHORT).show();
    }

    // Handles the stop/restart, results and navigation buttons
    @Override
    public void onClick(View v) {
        // Each id is checked on its own, and only one can match a given view.
        if (v.getId() == R.id.btnStopRestart) {
            if (blnRestartButton) {
                startSpeedTest();
            } else {
                // Clears the flag before finishing so that the read loops stop at their next
                // check.
                blnDownload = false;
                onDownloadFinished();
            }
        }

        if (v.getId() == R.id.btnResults) {
            // Stops a running test and saves it before the results list opens.
            onDownloadFinished();
            Intent i = new Intent(getActivity(), SpeedResultListActivity.class);
            startActivity(i);
        }

        // Replaces the container content with a new fragment; R.id.container must exist in the
        // host layout.
        if (v.getId() == R.id.btn_test) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, new SpeedTestMaterialFragment())
                    .commit();
        }

        if (v.getId() == R.id.btn_results) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, new SpeedResultMaterialFragment())
                    .commit();
        }


    }

    private void Log(String s) {
        android.util.Log.v("SpeedTestMaterialFrag", s);
    }

    // Async Task Class
    private class DownloadFilesTask extends AsyncTask<String, Integer, Long> {

        private long lenghtOfFile;
        /**
         * Bytes read so far by this task, sent on as the progress value.
         */
        private long totalSize;
        /**
         * Byte total at the last progress update that was counted; the next counted update uses
         * the difference from it.
         */
        private long totalPrevious;
        private Date newTime;
        private Date startTime;
        private Date oldTime;

        /**
         * Running sum and count of this task's per-update KB/s values.
         */
        private long speedCounts;
        private long speedTotal;

        private boolean firstMeasure = true;
        // Each download keeps its own error, so a failure marks only the task that failed
        private boolean blnError = false;
        private String errorMsg = "";

        @Override
        protected Long doInBackground(String... url) {

            try {
                totalSize = 0;
                totalPrevious = 0;
                speedCounts = 0;
                speedTotal = 0;
                oldTime = new Date();
                startTime = oldTime;
                URL download = new URL(url[0]);
                URLConnection conexion = download.openConnection();
                conexion.connect();
                lenghtOfFile = conexion.getContentLength();
                InputStream input = new BufferedInputStream(conexion.getInputStream(), 8192);
                byte data[] = new byte[8192];
                try {
                    // Loop with read() and publishProgress calls
                    int count;
                    // read runs before the flags are checked, so one more chunk can be read after
                    // a stop.
                    while ((count = input.read(data)) != -1 && blnDownload && !isCancelled()) {
                        totalSize += count;
                        // publishing the progress....
                        publishProgress((int)totalSize);
                    }
                } finally {
                    // The finally block closes the stream also when a read throws.
                    input.close(); // Close input stream, rest doesn't matter
                }

            } catch (Exception e) {
                // Only flag the error; the other downloads keep running
                blnError = true;
                errorMsg = "Connection Error";
            }



            return totalSize;
        }



        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Getting downloaded size
            long currentDownload = progress[0];
            // Gettings times
            newTime = new Date();
            long timeDiff = (newTime.getTime() - oldTime.getTime()) / 1000;
            long timeDiffStart = (newTime.getTime() - startTime.getTime()) / 1000;
            // Check max size and timeout
            if (timeDiffStart >= mMaxTestTime) { // Manually check of max time
            }
            if (timeDiff > 0) {
                long kbDiff = (currentDownload - totalPrevious) / 1024;
                addDownloadedKBytes(kbDiff);
                int kbPerSec = (int) (kbDiff / timeDiff);

                speedCounts++;
                speedTotal += kbPerSec;
                long speedAvgK = speedTotal / speedCounts;

                // Update needed vars
                oldTime = newTime;
                totalPrevious = currentDownload;
            }

        }

        @Override
        protected void onPostExecute(Long result) {
            // A failed task shows its message and does not count toward downloadsFinished.
            if (blnError) {
                toast(errorMsg);
                blnError = false;
                errorMsg = null;
            } else {
                // NORMAL PROCESS
                downloadsFinished++;
                // Example: the first download completing at timePassed 4 ends the test; one
                // completing at 12 only ends it if it is the third.
                if (mMinTestTime >= timePassed || downloadsFinished >= 3) {
                    // Test finished when timePassed <= mMinTestTime  OR  downloadsFinished >= 3
                    onDownloadFinished();
                }
            }
        }
    }



}
