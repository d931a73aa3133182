/*
 * Runs a download speed test against three regional servers in a fixed order (EU, then US, then
 * Asia) and shows the results on a graph, a progress bar and per-region average and maximum
 * fields. The floating button calls startSpeedTest. That method launches a DownloadFilesTask,
 * which reads the file in the background while its progress callback turns the byte counts into
 * KB/s samples about once a second. When a task finishes, or the user stops it, startNextTest
 * moves on to the next region. After the last region, speedTestComplete resets the run and
 * saveResults stores the overall average and maximum with the connection type. The UI thread and
 * the background loop share the flag blnDownload, which ends a download. The counter
 * testsPerFileExecuted chooses both the graph series and the next region.
 */
package com.calrelio.speedtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Date;

public class SpeedTestActivity extends Activity implements View.OnClickListener {

	/**
	 * 2560 KB/s converts to exactly 20 Mbit/s through KILOBYTETOMBIT (2560 × 0.0078125 = 20),
	 * which is why the progress text reads "/ 20 Mbit/s".
	 */
	private static final int TWENTYMBITINKB = 2560; //to set the maximum value for the progressbar, in Kilobyte

	private static final int UNIT_KBIT = 1; //Kilobit
	private static final int UNIT_KBYTE = 2; // Kilobyte
	private static final int UNIT_MBIT = 3; // Megabit
	
	/**
	 * Equals 8/1024, so it turns a KB value into Mbit: 1280 KB/s × 0.0078125 = 10 Mbit/s.
	 */
	public static final float KILOBYTETOMBIT = 	0.0078125f;

	public static final int REGION_EU = 0;
	public static final int REGION_US = 1;
	public static final int REGION_ASIA = 2;
	public static final int REGIONS = 3;

	/**
	 * Both arrays are indexed by the REGION_ constants; the names only appear in the stop toast.
	 */
	private final String REGION_NAME[] = new String[REGIONS]; //to store names of the content server's
	private final String URL_LOCATION[] = new String[REGIONS]; //to store links to the files, which will be downloaded
	private int CurrentRegion = 0; //index of the region currently being tested

	// Data
	private boolean blnDownload = false;
	/**
	 * Set by the background thread when the download throws, then shown and cleared in
	 * onPostExecute on the UI thread.
	 */
	private boolean blnError = false;
	private boolean blnAdFailed = false;
	/**
	 * Per-region results in KB/s, indexed by CurrentRegion while a download runs and read by
	 * saveResults and the share action.
	 */
	private int kbPerSecMin[] = new int[REGIONS];
	private int kbPerSecMax[] = new int[REGIONS];
	private long kbPerSecAvg[] = new long[REGIONS];
	private int testsPerFile = REGIONS; //we will make 3 measurement of speed
	/**
	 * Counts the regions finished in the current run: 0 while EU runs, 1 for US, 2 for Asia.
	 * addSpeedToGraph uses it to pick a series and startNextTest uses it to pick the next region;
	 * speedTestComplete resets it to 0.
	 */
	private int testsPerFileExecuted = 0; //to calculate how much tests we already done

	//view
	private TeslaXYSeries speedSeriesEU;
	private TeslaXYSeries speedSeriesUS;
	private TeslaXYSeries speedSeriesAsia;
	private XYPlot speedPlot;

	AdView adView;
	FloatingActionButton btnFab;
	
	private Button btnStart;
	private Button btnStop;
	private String errorMsg;
	/**
	 * Chooses how setAverageSpeed and setMaxSpeed format their values; the stored numbers always
	 * stay in KB/s.
	 */
	private int unit = UNIT_KBYTE;
	private ImageView backArrow;
	
	//bool to stop test after the activity is paused
	private boolean isTestingCanceled = false;

	//to have access to connection data
	private ConnectivityManager connManager;
	private NetworkInfo mConnection, mWifi, mMobile;
	/**
	 * The task for the region now downloading; a new one is created for each region.
	 */
	private DownloadFilesTask df;
	
	private SpeedResultsOpenHelper mSpeedResultsOpenHelper;
	private String mConnectionType;
	/**
	 * True means the floating button starts a run; false means it stops the current region.
	 */
	private boolean startButtonEnabled;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_relative_ics);

		REGION_NAME[REGION_EU] = getResources().getString(R.string.txt_regionEU);
		REGION_NAME[REGION_US] = getResources().getString(R.string.txt_regionUS);
		REGION_NAME[REGION_ASIA] = getResources().getString(R.string.txt_regionASIA);

		URL_LOCATION[REGION_EU] = "http://mirror.leaseweb.com/speedtest/10mb.bin";
		URL_LOCATION[REGION_US]	= "http://speedtest.reliableservers.com/10MBtest.bin";
		URL_LOCATION[REGION_ASIA] = "http://mirror.internode.on.net/pub/internode-support/software/antispyware/windows/Ad-AwareInstall.msi";

		speedPlot = (XYPlot) findViewById(R.id.speedPlot);
		speedSeriesEU = new TeslaXYSeries("EU");
		speedSeriesUS = new TeslaXYSeries("USA");
		speedSeriesAsia = new TeslaXYSeries("Asia");

		// setup graph colors and styles
		LineAndPointFormatter euFormatter = new LineAndPointFormatter(Color.rgb(51, 181, 229), null, Color.rgb(0, 145, 194), null); 
		// Alpha 220 of 255 makes each series' fill slightly see-through where the series overlap.
		euFormatter.getFillPaint().setAlpha(220); 
		LineAndPointFormatter usFormatter = new LineAndPointFormatter(Color.rgb(0, 200, 0), null, Color.rgb(0, 80, 0), null);
		usFormatter.getFillPaint().setAlpha(220); 
		LineAndPointFormatter asiaFormatter = new LineAndPointFormatter(Color.rgb(200, 0, 0), null, Color.rgb(80, 0, 0), null);
		asiaFormatter.getFillPaint().setAlpha(220);

		// Series are drawn in this order, so Asia is painted over US and US over EU.
		speedPlot.addSeries(speedSeriesEU, euFormatter);
		speedPlot.addSeries(speedSeriesUS, usFormatter);
		speedPlot.addSeries(speedSeriesAsia, asiaFormatter);

		/** Style general XY plot */

		speedPlot.getGraphWidget().setDomainValueFormat(new DecimalFormat("0"));
		speedPlot.getGraphWidget().setRangeValueFormat(new DecimalFormat("0"));

		// Paint to hide background & borders
		Paint transparentPaint = new Paint();
		transparentPaint.setColor(Color.parseColor("#00000000"));
		
		Paint gridLinePaint = new Paint();
		gridLinePaint.setColor(Color.parseColor("#212121"));
		speedPlot.getGraphWidget().setBackgroundPaint(transparentPaint);
		speedPlot.getGraphWidget().setBorderPaint(transparentPaint);
		speedPlot.getGraphWidget().setGridBackgroundPaint(transparentPaint);
		speedPlot.getGraphWidget().setDomainGridLinePaint(gridLinePaint);
		speedPlot.getGraphWidget().setRangeGridLinePaint(gridLinePaint);
		speedPlot.setBackgroundPaint(transparentPaint);
		speedPlot.setBorderPaint(transparentPaint);
		
		speedPlot.setDomainLabel("Time");
		speedPlot.setTicksPerDomainLabel(3);
		// The domain starts at 0–30 to match the 30-second cap per download, and grows if more
		// samples arrive.
		speedPlot.setDomainBoundaries(0, 30, BoundaryMode.GROW);
		speedPlot.setRangeLabel("Kilobyte");
		speedPlot.setTicksPerRangeLabel(3);
		speedPlot.setRangeLowerBoundary(0, BoundaryMode.GROW);
		speedPlot.setGridPadding(5, 10, 1, 10);

		
		// hide the plot's markup
		speedPlot.setMarkupEnabled(false);

		//start/stop button
		btnFab = (FloatingActionButton) findViewById(R.id.fabBtnAdvanced);
		startButtonEnabled = true;
		
		Button btnKilobit = (Button)findViewById(R.id.btn_kilobit);
		Button btnKilobyte = (Button)findViewById(R.id.btn_kilobyte);
		Button btnMegabit = (Button)findViewById(R.id.btn_megabit);
		ImageButton btnShare = (ImageButton)findViewById(R.id.btn_share);
		ImageButton btnResults = (ImageButton)findViewById(R.id.btn_speedTestResults);
		
		
		// Progress bar
		ProgressBar prgBar = (ProgressBar)findViewById(R.id.progressBarSpeed);
		prgBar.setProgressDrawable(getResources().getDrawable(R.drawable.colored_progressbar));
		
		// Speeds above 2560 KB/s are clamped just below this maximum by addSpeedToGraph and
		// setMaxSpeed.
		prgBar.setMax(TWENTYMBITINKB);

		backArrow = (ImageView) findViewById(R.id.imageView1);

		// Click Event Listener
		backArrow.setOnClickListener(this);
		btnFab.setOnClickListener(this);
		btnKilobit.setOnClickListener(this);
		btnKilobyte.setOnClickListener(this);
		btnMegabit.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		btnResults.setOnClickListener(this);

		// Any exception while setting up ads is swallowed, so the rest of the screen keeps working
		// without ads.
		try {
			if (BuildVariantConfig.adsEnabled) {
				// Look up the AdView as a resource and load a request.
				adView = (AdView) this.findViewById(R.id.adViewBottom);
				AdRequest adRequest = new AdRequest.Builder()
						.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
						.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER")
						.build();
				adView.loadAd(adRequest);
			} else { 
				// A null adView makes the lifecycle methods skip their ad calls.
				adView=null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the flag that onPause set, so a run started after returning can chain through all
		// regions again.
		this.isTestingCanceled = false;
		
		try{
		    // Applies the font to every view under the window's decor view; failures are ignored.
		    ViewGroup godfatherView = (ViewGroup) getWindow().getDecorView();
		    AndroidUtils.setRobotoFont(this, godfatherView);
		}catch(Exception e){}
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		

		super.onPause();

		// A run that is in progress is finished early, so its partial results are saved and the
		// button goes back to start.
		if (blnDownload) {
			speedTestComplete();
		} 
		blnDownload = false;
		// Setting the flag and cancelling the task stops both the background read loop and any
		// further chaining.
		this.isTestingCanceled = true;
		try{
			if( df != null){
				df.cancel(true);
			}			
		}catch(Exception e){
			
		}

	}

	//function to start test
	protected void startSpeedTest(String fileLocation) {
		// Connection state is read fresh for each region rather than cached from an earlier call.
		connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); //to have access to connection data 
		mConnection = connManager.getActiveNetworkInfo(); 
		mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		this.isTestingCanceled = false;
		
		//check type of connection
		if(mWifi!=null)
            if(mWifi.isConnected())
                mConnectionType = "WIFI";
        // Mobile is checked after WiFi, so if both report connected the type becomes "MOBILE". If
        // neither is connected, the type from an earlier run is kept, or stays null.
        if(mMobile!=null)
            if(mMobile.isConnected())
                mConnectionType = "MOBILE";

		
		//if we have connection then make test
		if (mConnection != null) {
			if (mConnection.isConnected()) {
				blnDownload = true;
				// The button changes to stop, and the last run's speeds are cleared, only on the
				// first region. Later regions keep the stop state set by the first one.
				if (testsPerFileExecuted == 0) {
					setStopButton();
					for (int i = 0; i < REGIONS; i++) {
						setAverageSpeed(0, i);
						setMaxSpeed(0, i);
					}
				}
				// An AsyncTask instance can only be executed once, so each region needs a new
				// task.
				df = new DownloadFilesTask();
				blnDownload = true;
				df.execute(fileLocation); 
				//begin downloading file from requested server
			} else {
				toast("No data connection available"); //if no connection then inform user about this
				// A later region with no connection ends the run here: the button goes back to
				// start and the counter resets.
				if (testsPerFileExecuted > 0) {
					setStartButton();
					testsPerFileExecuted = 0;
				}
			}
		} else {
			toast("No data connection available");
			if (testsPerFileExecuted > 0) {
				setStartButton();
				testsPerFileExecuted = 0;
			}
		}
	}

	//function after completing of speedtest
	protected void speedTestComplete() {
		// The counter and button are reset before saving; saveResults only reads the per-region
		// arrays.
		blnDownload = false;
		testsPerFileExecuted = 0;
		setStartButton();
		saveResults();
	}

	//to save results from speedtest to the database
	protected void saveResults() {
		
		// A new helper is opened for each save and closed at the end of this method.
		mSpeedResultsOpenHelper = new SpeedResultsOpenHelper(this);
		
		//check type of connection
		connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		//to store resulting values in kilobytes
		long averageSpeedAllFiles = 0;
		int maxSpeedOfAllFiles = 0;

		//determine max speed
		for(int i = 0; i < REGIONS; i++){
			if(kbPerSecMax[i] > maxSpeedOfAllFiles){
				maxSpeedOfAllFiles = kbPerSecMax[i];
			}
		}

		//determine average speed over the regions that were measured
		int measuredRegions = 0;
		// Regions whose average is 0 are left out of the mean, e.g. EU 800, US 400, Asia 0 gives
		// 1200 / 2 = 600 KB/s.
		for(int i = 0; i < REGIONS; i++){
			if(kbPerSecAvg[i] > 0){
				averageSpeedAllFiles += kbPerSecAvg[i];
				measuredRegions++;
			}
		}
		if(measuredRegions > 0){
			averageSpeedAllFiles = averageSpeedAllFiles / measuredRegions;
		}
		
		//only store measured results with a known connection type
		if(averageSpeedAllFiles > 0 & mConnectionType!=null & maxSpeedOfAllFiles > 0 ){
			mSpeedResultsOpenHelper.insertSpeedResult(mConnectionType, averageSpeedAllFiles, maxSpeedOfAllFiles);
		}
		
		mSpeedResultsOpenHelper.close();
	}
	
	//if user want to start or stop test
	protected void switchStartStop() {
	}
	
	//to set start button
	protected void setStartButton() {
		// The icon and startButtonEnabled change together; the floating button's click branch
		// depends on the flag.
		btnFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
		this.startButtonEnabled = true;
	}
	
	//to set stop button
	protected void setStopButton() {
		btnFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_white_24dp));
		this.startButtonEnabled = false;
	}

	@Override
	public void onClick(View v) {

		// The checks are separate ifs, but each view has its own id, so at most one branch runs
		// per click.
		if (v.getId() == R.id.imageView1) {

			super.onBackPressed();
		}
		
		if (v.getId() == R.id.fabBtnAdvanced) {
			if (this.startButtonEnabled) {
				CurrentRegion = REGION_EU;
				this.startSpeedTest(URL_LOCATION[REGION_EU]);
			} else {
				// Clearing blnDownload ends the read loop and cancel stops the task. A cancelled
				// AsyncTask does not call onPostExecute, so startNextTest is called here directly,
				// and stopping moves on to the next region instead of ending the whole run.
				Toast.makeText(getBaseContext(), "Stopping download from " + REGION_NAME[CurrentRegion] + ", please wait", Toast.LENGTH_SHORT).show();
	
				blnDownload = false;		
				
				if(df != null){
					df.cancel(true);
				}
				startNextTest();
			}
		}
		
		if (v.getId() == R.id.btn_start) {
			CurrentRegion = REGION_EU;
			this.startSpeedTest(URL_LOCATION[REGION_EU]);
		}

		if (v.getId() == R.id.btn_stop) {
			Toast.makeText(getBaseContext(), "Stopping download from " + REGION_NAME[CurrentRegion] + ", please wait", Toast.LENGTH_SHORT).show();

			blnDownload = false;		
			
			if(df != null){
				df.cancel(true);	
			}
			startNextTest();
		}
		

		// Highlights the chosen unit, then passes each stored value back through the setters so
		// all six fields are redrawn in the new unit.
		if (v.getId() == R.id.btn_kilobit) {
			
			Button btnKilobit = (Button)findViewById(R.id.btn_kilobit);
			Button btnKilobyte = (Button)findViewById(R.id.btn_kilobyte);
			Button btnMegabit = (Button)findViewById(R.id.btn_megabit);

			btnKilobit.setTextColor(getResources().getColor(R.color.color_primary));
			btnKilobyte.setTextColor(getResources().getColor(R.color.primary_text));
			btnMegabit.setTextColor(getResources().getColor(R.color.primary_text)); 
			
			unit = UNIT_KBIT;
			
			for(int i = 0; i < REGIONS; i++){
				setAverageSpeed(kbPerSecAvg[i], i);
				setMaxSpeed(kbPerSecMax[i], i);	
			}
			
			TextView tvAvg = (TextView)findViewById(R.id.tv_avg_unit_lbl);
			TextView tvMax = (TextView)findViewById(R.id.tv_max_unit_lbl);
			tvAvg.setText(getResources().getString(R.string.txt_unitKilobit));
			tvMax.setText(getResources().getString(R.string.txt_unitKilobit));
		}

		if (v.getId() == R.id.btn_kilobyte) {
			
			Button btnKilobit = (Button)findViewById(R.id.btn_kilobit);
			Button btnKilobyte = (Button)findViewById(R.id.btn_kilobyte);
			Button btnMegabit = (Button)findViewById(R.id.btn_megabit);
			
			btnKilobit.setTextColor(getResources().getColor(R.color.primary_text));
			btnKilobyte.setTextColor(getResources().getColor(R.color.color_primary));
			btnMegabit.setTextColor(getResources().getColor(R.color.primary_text)); 

			unit = UNIT_KBYTE;
			
			for(int i = 0; i < REGIONS; i++){
				setAverageSpeed(kbPerSecAvg[i], i);
				setMaxSpeed(kbPerSecMax[i], i);	
			}
			
			TextView tvAvg = (TextView)findViewById(R.id.tv_avg_unit_lbl);
			TextView tvMax = (TextView)findViewById(R.id.tv_max_unit_lbl);
			tvAvg.setText(getResources().getString(R.string.txt_unitKilobyte));
			tvMax.setText(getResources().getString(R.string.txt_unitKilobyte));
		}

		if (v.getId() == R.id.btn_megabit) {
			
			Button btnKilobit = (Button)findViewById(R.id.btn_kilobit);
			Button btnKilobyte = (Button)findViewById(R.id.btn_kilobyte);
			Button btnMegabit = (Button)findViewById(R.id.btn_megabit);
			
			btnKilobit.setTextColor(getResources().getColor(R.color.primary_text));
			btnKilobyte.setTextColor(getResources().getColor(R.color.primary_text));
			btnMegabit.setTextColor(getResources().getColor(R.color.color_primary)); 
			
			unit = UNIT_MBIT;
			
			for(int i = 0; i < REGIONS; i++){
				setAverageSpeed(kbPerSecAvg[i], i);
				setMaxSpeed(kbPerSecMax[i], i);	
			}
			
			TextView tvAvg = (TextView)findViewById(R.id.tv_avg_unit_lbl);
			TextView tvMax = (TextView)findViewById(R.id.tv_max_unit_lbl);
			tvAvg.setText(getResources().getString(R.string.txt_unitMegabit));
			tvMax.setText(getResources().getString(R.string.txt_unitMegabit));
		}
		
		
		// The shared figure is the highest maximum over all regions and is always given in
		// kilobytes, whatever unit is selected.
		if (v.getId() == R.id.btn_share){
			int maxSpeedTmp = 0;
			
			for(int i = 0; i < REGIONS; i++){
				if(kbPerSecMax[i] > maxSpeedTmp){
					maxSpeedTmp = kbPerSecMax[i];		
				}
			}			
			
			
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.txt_shareSubject));
			i.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.txt_shareText) + " " + maxSpeedTmp + " " + getString(R.string.txt_unitKilobyte));

			startActivity(Intent.createChooser(i, getString(R.string.txt_shareChooser)));
		}
		
		if (v.getId() == R.id.btn_speedTestResults){

			Intent intent = new Intent(SpeedTestActivity.this, SpeedResultListActivity.class);
		    startActivity(intent);	
		}

	}

	//function to add speed to graph
	public void addSpeedToGraph(int kbPerSec) {
		// The series comes from the finished-region counter, not from CurrentRegion.
		if(testsPerFileExecuted == 0){
			speedSeriesEU.addSpeed(kbPerSec);
			speedPlot.redraw();
		}
		if(testsPerFileExecuted == 1){
			speedSeriesUS.addSpeed(kbPerSec);
			speedPlot.redraw();
		}
		if(testsPerFileExecuted == 2){
			speedSeriesAsia.addSpeed(kbPerSec);
			speedPlot.redraw();
		}

		ProgressBar prgBar = (ProgressBar)findViewById(R.id.progressBarSpeed);
		//check does value of speed bigger then 20 Mbit/s then set progress to the maximum else set value to calculated number
		if (kbPerSec <= TWENTYMBITINKB & kbPerSec >= 0){
			prgBar.setProgress(kbPerSec);
		}
		else {
			prgBar.setProgress(prgBar.getMax() - 1);
		}

		TextView tvProgress = (TextView)findViewById(R.id.tv_progressBar);
		// The label is always in Mbit, e.g. 1280 KB/s shows "10.00 / 20 Mbit/s".
		tvProgress.setText(new DecimalFormat("#0.00").format(kbPerSec * KILOBYTETOMBIT) + " / 20 Mbit/s");
	}

	//function to set values of average speed depending on the current type of unit of measure
	public void setAverageSpeed(long kbPerSecAvgIn, int inRegion) {
		// inRegion must be 0–2; the array write comes before the switch, so an index out of that
		// range throws before the default branch can be reached.
		kbPerSecAvg[inRegion] = kbPerSecAvgIn;
		TextView tv;

		switch(inRegion)
		{
		case REGION_EU : tv = (TextView)findViewById(R.id.tv_avg_eu_txt);
		break;
		case REGION_US : tv = (TextView)findViewById(R.id.tv_avg_us_txt);
		break;
		case REGION_ASIA : tv = (TextView)findViewById(R.id.tv_avg_asia_txt);
		break;
		default : tv = (TextView)findViewById(R.id.tv_avg_eu_txt);
		break;
		}

		switch(this.unit)
		{
		// Kbit is KB times 8. Mbit: 1024 KB/s shows "8.00".
		case UNIT_KBIT : tv.setText(Long.toString(kbPerSecAvg[inRegion] * 8));
		break;
		case UNIT_KBYTE : tv.setText(Long.toString(kbPerSecAvg[inRegion]));
		break;
		// Two decimals, e.g. 320 KB/s × 0.0078125 shows "2.50".
		case UNIT_MBIT : tv.setText(new DecimalFormat("#0.00").format(kbPerSecAvg[inRegion] * KILOBYTETOMBIT));
		break;
		default : tv.setText(Long.toString(kbPerSecAvg[inRegion]));
		}
	}

	//function to set output value of maximum speed depending on type of unit
	public void setMaxSpeed(int kbPerSecMaxIn, int inRegion) {
		kbPerSecMax[inRegion] = kbPerSecMaxIn;
		TextView tv;

		switch(inRegion)
		{
		case REGION_EU : tv = (TextView)findViewById(R.id.tv_max_eu_txt);
		break;
		case REGION_US : tv = (TextView)findViewById(R.id.tv_max_us_txt);
		break;
		case REGION_ASIA : tv = (TextView)findViewById(R.id.tv_max_asia_txt);
		break;
		default : tv = (TextView)findViewById(R.id.tv_max_eu_txt);
		break;
		}

		switch(this.unit)
		{
		case UNIT_KBIT : tv.setText(Long.toString(kbPerSecMax[inRegion] * 8));
		break;
		case UNIT_KBYTE : tv.setText(Long.toString(kbPerSecMax[inRegion]));
		break;
		case UNIT_MBIT : tv.setText(new DecimalFormat("#0.00").format(kbPerSecMax[inRegion] * KILOBYTETOMBIT));
		break;
		default : tv.setText(Long.toString(kbPerSecMax[inRegion]));
		}

		// The secondary progress shows the region's maximum behind the current speed; unlike
		// addSpeedToGraph, there is no lower-bound check here.
		ProgressBar prgBar = (ProgressBar)findViewById(R.id.progressBarSpeed);
		if (kbPerSecMax[inRegion] <= TWENTYMBITINKB){
			prgBar.setSecondaryProgress(kbPerSecMax[inRegion]);
		}
		else {
			prgBar.setSecondaryProgress(prgBar.getMax() - 1);
		}
	}

	public void setMinSpeed(int kbPerSecMinIn) {

	}

	//easiest way to draw toast message to user 
	protected void toast(String txt) {
		Toast.makeText(getBaseContext(), txt, Toast.LENGTH_SHORT).show();
	}


@Override
protected void onDestroy() {

	// Destroys the ad before the activity is torn down; skipped when ads were disabled.
	if (adView != null) {
		adView.destroy();
	}
	super.onDestroy();

}

/**
 * One instance downloads one region's file, so its counters and firstMeasure start fresh for each
 * region.
 */
private class DownloadFilesTask extends AsyncTask<String, Integer, Long> {
	/**
	 * Running count and sum of the per-sample KB/s values, used for the average.
	 */
	private long speedCounts;
	private long speedTotal;
	private boolean firstMeasure = true;
	private Date oldTime;
	private Date newTime;
	private Date startTime;

	/**
	 * Cumulative byte count at the last sample; the next sample's speed is the bytes downloaded
	 * since this point.
	 */
	private long totalPrevious;
	private long totalSize;
	private long lenghtOfFile;

	@Override
	protected Long doInBackground(String... url) {
		try {

			// These fields are reset here on the background thread before the first progress
			// update can read them.
			totalSize = 0;
			totalPrevious = 0;
			speedCounts = 0;
			speedTotal = 0;
			oldTime = new Date();
			startTime = oldTime;

			URL url1 = new URL(url[0]);

			URLConnection conexion = url1.openConnection();
			conexion.connect();

			// might be -1: server did not report the length
			lenghtOfFile = conexion.getContentLength();
			// download the file
			InputStream input = new BufferedInputStream(conexion.getInputStream(), 8192);
			byte bytes[] = new byte[8192];
			try {
				int count = 0;
				// The loop ends at end of stream, when blnDownload is cleared (by the 30-second
				// cap or the stop button), or when the task is cancelled.
				while ((count = input.read(bytes)) != -1 && blnDownload == true && !isCancelled())
				{
					// The cumulative total, not the chunk size, is published, so onProgressUpdate
					// can take differences between samples.
					totalSize += count;
					// publishing the progress....
					publishProgress((int) totalSize);
				}
			} finally {
				input.close();
			}

		} catch (Exception e) {
			blnError = true;
			errorMsg = "Connection Error";
		}
		return totalSize;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Runs on the UI thread once for each chunk that is read, but only produces a sample once
		// a whole second has passed.
		long totalDownloaded = progress[0];

		newTime = new Date();

		// Integer division truncates to whole seconds; e.g. 3,145,728 bytes over 2.3 s gives 2 s
		// and 3072 KB, so 1536 KB/s.
		long timeDifference = (newTime.getTime() - oldTime.getTime()) / 1000;
		long totalDuration = (newTime.getTime() - startTime.getTime()) / 1000;

		// stop downloading after 30 seconds
		if (totalDuration >= 30)
		{
			blnDownload = false;
		}

		if (timeDifference >= 1) {

			long newSpeed = totalDownloaded - totalPrevious;

			newSpeed = newSpeed / 1024; // bytes to KB
			int iKiloBytesPerSec = (int) (newSpeed / timeDifference);

			speedCounts += 1;
			speedTotal += iKiloBytesPerSec;

			// The average is the mean of the per-sample integer speeds; speedCounts is at least 1
			// here, so no division by zero.
			long kbPerSecAvgCalc = speedTotal / speedCounts;

			// Get the largest
			if (iKiloBytesPerSec > kbPerSecMax[CurrentRegion]) {
				kbPerSecMax[CurrentRegion] = iKiloBytesPerSec;
			}

			// Set minimum
			if (firstMeasure && totalSize > 2048) {
				kbPerSecMin[CurrentRegion] = iKiloBytesPerSec;
				firstMeasure = false;
			}

			if (iKiloBytesPerSec < kbPerSecMin[CurrentRegion]) {
				if (!firstMeasure) {
					kbPerSecMin[CurrentRegion] = iKiloBytesPerSec;
				}
			}

			// Set starting values for the next measurement
			oldTime = newTime;
			totalPrevious = totalDownloaded;

			//add speed to graphic
			addSpeedToGraph(iKiloBytesPerSec);
			setAverageSpeed(kbPerSecAvgCalc, CurrentRegion);
			setMaxSpeed(kbPerSecMax[CurrentRegion], CurrentRegion);

		}

	}

	@Override
	protected void onPostExecute(Long result) {
		// Reached only when the read loop ends without cancellation; the error toast comes first,
		// then the chain continues.
		if (blnError) {
			toast(errorMsg);
			blnError = false;
			errorMsg = null;
		}
		startNextTest();
	}
}

//function to progress next test
public void startNextTest(){
	// After an increment, 1 with region EU starts US and 2 with region US starts Asia. Any other
	// count, e.g. 3 after Asia, or a cancelled run, calls speedTestComplete.
	testsPerFileExecuted = testsPerFileExecuted + 1;
	
	if (testsPerFileExecuted == 1 & this.isTestingCanceled==false){
		if(CurrentRegion == REGION_EU){
			CurrentRegion = REGION_US;
			this.startSpeedTest(URL_LOCATION[REGION_US]);
		}
	}
	else {
		if (testsPerFileExecuted == 2 & this.isTestingCanceled==false){
			if(CurrentRegion == REGION_US){
				CurrentRegion = REGION_ASIA;
				this.startSpeedTest(URL_LOCATION[REGION_ASIA]);
			}
		}
		else{
				speedTestComplete();
		}	
	}
}

}
