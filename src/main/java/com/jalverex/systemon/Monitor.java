/*
 * Runs a foreground service that samples CPU, memory and network use and shows them as graphs,
 * text and a drawn bar icon in an ongoing notification and on home-screen widgets. onCreate reads
 * preferences, builds the paints, icon bitmap, RemoteViews and notification, calls
 * startForeground, then starts two looping background tasks. MonitorTask samples every refresh ms
 * through native cpuTimes, ActivityManager and TrafficStats. TopTask lists five processes every
 * topRefresh ms through native pidTimes. Each task hands its results to the main thread through
 * publishProgress, where updateGraphs or updateTop rebuild the views and call updateNotification,
 * which also pushes them to SmallWidget and BigWidget. All shared state is static, and the static
 * go flag ends both loops once onDestroy clears it.
 */
package com.jalverex.systemon;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.regex.Pattern;

public class Monitor extends Service {

	static {
		// The library must be loaded before any native method runs; the static memTotal field
		// below calls one during class initialisation, and static initialisers run in the order
		// written.
		System.loadLibrary("systemon");
	}

	public static final String KEY_PREF_NOTIFICATION_PRIORITY = "pref_key_notification_priority";
	public static final String KEY_PREF_TOP_INTERVAL = "pref_key_top_update_interval";
	public static final String KEY_PREF_GRAPHS_INTERVAL = "pref_key_graphs_update_interval";
	public static final String KEY_PREF_EXPANDED_NOTIFICATIONS = "pref_key_expanded_notifications";
	public static final String KEY_PREF_ICON_HOLO = "pref_key_icon_holo";

	/**
	 * SDK checks: HC picks the executor for the tasks, JB gates the expanded notification view, LP
	 * swaps the yellow used for the network bar.
	 */
	static final boolean HC = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	static final boolean JB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	static final boolean LP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	static RemoteViews contentV;
	static RemoteViews bigContentV;
	static NotificationManager notificationManager;
	static ActivityManager activityManager;
	static Notification notification;
	static PowerManager powerManager;
	static PendingIntent pendingIntent;
	static Intent contentIntent;
	static PackageManager packageManager;
    static Bitmap baseBitmap;
    static Bitmap iconBitmap;
    static Canvas iconCanvas = new Canvas();
    static Context context;
    
    /**
     * Loop flag read by both tasks and by updateNotification; onDestroy sets it false to stop
     * everything.
     */
    static Boolean go = true;
    static String tag;
    
    /**
     * Total memory in MB from native code, read at class initialisation; it is the memory graph's
     * ceiling and the base for used and free memory.
     */
    static int memTotal = memTotal();
    static int cores;
    static Paint cpuPaint;
    static Paint memPaint;
    static Paint netPaint;
    static CharSequence freeMem = "";

    static Graph cpuGraph = new Graph(false,false,100);
    static Graph memGraph = new Graph(true,false,memTotal);
    static Graph netGraph = new Graph(false,true,0);
	
	/**
	 * Maps names like "i123" and "f123" to drawable ids, filled in onCreate for each digit from 1
	 * to 5, giving 125 entries per prefix.
	 */
	static HashMap<String,Integer> res = new HashMap<String,Integer>();
	
	// Items to be put up on the notification
	static String cpuHead, cpuText, memHead, memText, netHead, netText;	
	static String sFree, sCpu, sMem, sNet;
	
	static int liveCores;
	
	static String packageName;
	/**
	 * Whether the screen was on at the previous sample; after a screen-off period, the next
	 * on-screen pass re-renders the graphs from scratch.
	 */
	static boolean wasOn = true;
	/**
	 * Sample intervals in ms; these defaults are overwritten from preferences in onCreate.
	 */
	public static int refresh = 2000;
	public static int topRefresh = 5000;
	public static boolean expanded = true;
	/**
	 * When set, the next on-screen updateGraphs builds a new Notification, forces a full graph
	 * render, then clears the flag.
	 */
	public static boolean rebuild = false;
	public static boolean holo = true;
	
	public static int priority;
	
	/**
	 * Indices into the two-element network arrays: upload first, then download.
	 */
	final static int NET_UP = 0;
	final static int NET_DOWN = 1;
	
	/**
	 * Opaque ARGB colours; onCreate lowers each paint's alpha to 191.
	 */
	static int cBlue = 0xff0000ff;
	static int cGreen = 0xff00ff00;
	static int cYellow = 0xffffff00;
	
    /**
     * Five lines for the top processes, written by TopTask in the order pidTimes returns them and
     * read by both update methods.
     */
    static SpannableString[] topProcs = new SpannableString[] {new SpannableString(""),new SpannableString(""),new SpannableString(""),
    														   new SpannableString(""),new SpannableString("")};
    static SpannableString topProc;
	
	/**
	 * Started-only service; binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate() {
		cores = getNumCores();
		tag = getClass().getName();
        Log.w(tag, "Cores: " + cores);
        
		packageName = getPackageName();
		context = getBaseContext();
		
        sFree = getString(R.string.free);
        sCpu = getString(R.string.cpu);
        sMem = getString(R.string.mem);
        sNet = getString(R.string.net);
        // From Lollipop on, the network bar uses a softer yellow.
        if (LP) cYellow = Color.parseColor("#F0E68C");
		
		Toast.makeText(context, this.getString(R.string.starting_monitor), Toast.LENGTH_SHORT).show();
		// go is static and outlives a destroyed instance in the same process, so it is reset
		// before the tasks start.
		go = true;
    	
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// refresh is used both as the sleep time and as a divisor in readNet, and parseInt throws
		// on a non-numeric string.
		refresh = Integer.parseInt(sharedPref.getString(KEY_PREF_GRAPHS_INTERVAL, "2000"));
		topRefresh = Integer.parseInt(sharedPref.getString(KEY_PREF_TOP_INTERVAL, "5000"));
		expanded = sharedPref.getBoolean(KEY_PREF_EXPANDED_NOTIFICATIONS, true);
		holo = sharedPref.getBoolean(KEY_PREF_ICON_HOLO, true);
		// An unmatched string leaves priority at its previous value, which starts as 0, equal to
		// PRIORITY_DEFAULT.
		String priorityString = sharedPref.getString(KEY_PREF_NOTIFICATION_PRIORITY,"DEFAULT");
		if (priorityString.equals("MAX")) priority = Notification.PRIORITY_MAX;
		if (priorityString.equals("HIGH")) priority = Notification.PRIORITY_HIGH;
		if (priorityString.equals("DEFAULT")) priority = Notification.PRIORITY_DEFAULT;
		if (priorityString.equals("LOW")) priority = Notification.PRIORITY_LOW;
		if (priorityString.equals("MIN")) priority = Notification.PRIORITY_MIN;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Unscaled decoding keeps the pixel size that the fixed rectangle coordinates in
		// updateGraphs rely on (bars up to x 81, y 79).
		options.inScaled = false;
	    baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.i000, options);
        // Decoded resources are immutable, and a Canvas needs a mutable bitmap, so drawing goes
        // onto a copy.
        iconBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
		
        iconCanvas.setBitmap(iconBitmap);
		
		cpuPaint = new Paint();
		cpuPaint.setColor(cBlue);
		cpuPaint.setAlpha(191);		
		memPaint = new Paint();
		memPaint.setColor(cGreen);
		memPaint.setAlpha(191);
		netPaint = new Paint();
		netPaint.setColor(cYellow);
		netPaint.setAlpha(191);
		
		contentV = new RemoteViews(packageName, R.layout.notification);
		if (JB)
		bigContentV = new RemoteViews(packageName, R.layout.bignotification);

		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		packageManager = getPackageManager();
		
		// Registers drawables i111 through i555 and f111 through f555, one digit per metric,
		// matching the 1..5 levels computed in updateGraphs.
		for (int x = 1; x<6; x++) {
			for (int y = 1; y<6; y++) {
				for (int z = 1; z < 6 ; z++) {
					res.put("i" + x + y + z,  getResources().getIdentifier("drawable/i" + x + y + z, null, packageName));
					res.put("f" + x + y + z,  getResources().getIdentifier("drawable/f" + x + y + z, null, packageName));
				}
			}						
		}

		contentV.setImageViewResource(R.id.icon,R.drawable.i000);
		// renderBitmap(true) requests a full first render, before any samples exist.
		contentV.setImageViewBitmap(R.id.cpuGraph,cpuGraph.renderBitmap(true));
		contentV.setImageViewBitmap(R.id.memGraph,memGraph.renderBitmap(true));
		contentV.setImageViewBitmap(R.id.netGraph,netGraph.renderBitmap(true));
		if (JB && expanded) {
			bigContentV.setImageViewResource(R.id.icon,R.drawable.i000);
			bigContentV.setImageViewBitmap(R.id.cpuGraph,cpuGraph.getBitmap());
			bigContentV.setImageViewBitmap(R.id.memGraph,memGraph.getBitmap());
			bigContentV.setImageViewBitmap(R.id.netGraph,netGraph.getBitmap());
		}
		contentIntent = new Intent(this, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Tapping the notification opens SettingsActivity; FLAG_ACTIVITY_NEW_TASK is needed
		// because it is started from a non-activity context.
		pendingIntent = PendingIntent.getActivity(context, 0, contentIntent, 0);		
		notification = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.icon_levels)
			.setContentIntent(pendingIntent)
			.setContent(contentV)
			.setPriority(priority)
			.setOngoing(true)
			.build();
		if (JB && expanded) notification.bigContentView = bigContentV;
		// Id 1337 is the one notify and cancel use elsewhere, so they all refer to this
		// notification.
		startForeground(1337,notification);
		
		// From Honeycomb on, plain execute runs tasks one at a time on a single thread. Both tasks
		// loop until go is false, so the second would never start; they go onto the thread pool
		// instead.
		if (HC) {
			startHC();
		}else{
			new MonitorTask().execute();
			new TopTask().execute();
		}

	}

	@SuppressLint("NewApi")
	public void startHC() {
		new TopTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new MonitorTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Named values for the reset flag of renderBitmap and for the first-sample flag of the read
	 * methods.
	 */
	static final boolean FIRST = true;
	static final boolean NOTFIRST = false;

    @SuppressLint("NewApi")
	public static void updateGraphs(Integer[] cpu, Integer mem, Integer[] net) {
    	  	
		// Icon level: hundreds = cpu, tens = mem, units = net (plus 1000 for the non-holo set)
		int iLevel = (holo) ? 0 : 1000;
		
		// The graphs are fed even while the screen is off, so their history stays continuous.
		cpuGraph.add(cpu);
		memGraph.add(new Integer[] { mem });
		netGraph.add(new Integer[] { net[NET_UP] + net[NET_DOWN], net[NET_UP], net[NET_DOWN] }); 
    	
		// The views are redrawn only while the screen is on; wasOn set false below makes the next
		// on-screen pass a full reset.
		if (powerManager.isScreenOn()) {
			
			boolean reset = (!wasOn) ? FIRST : NOTFIRST;
			
			if (rebuild) {
				reset = FIRST;
				notification = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.icon_levels,iLevel)
					.setContentIntent(pendingIntent)
					.setContent(contentV)
					.setPriority(priority)
					.setOngoing(true)
					.build();
				rebuild = false;
			}
			
			// A RemoteViews records every set call as a queued action, so a new one each pass
			// stops the list from growing.
			contentV = new RemoteViews(packageName, R.layout.notification);
			contentV.setImageViewBitmap(R.id.cpuGraph,cpuGraph.renderBitmap(reset));
			contentV.setImageViewBitmap(R.id.memGraph,memGraph.renderBitmap(reset));
			contentV.setImageViewBitmap(R.id.netGraph,netGraph.renderBitmap(reset));
			
			cpuHead = sCpu; 
	    	cpuText = cpu[0] + "%";
			// Per-core values follow, with the first core always shown and cores 2 to 4 only when
			// non-zero; e.g. cpu {37,50,24,0,0} gives "37%(50|24)".
			if	(cores > 1) cpuText += "(" + cpu[1] + ((cpu[2]>0) ? "|"+cpu[2] : "") +  ((cpu[3]>0) ? "|"+cpu[3] : "") + ((cpu[4]>0) ? "|"+cpu[4] : "") + ")";
	    	if (cpuGraph.use<1) cpuGraph.use=1;
	    	if (cpuGraph.use >100) cpuGraph.use=100;
	    	// Clamping use to 1..100 keeps each digit 1..5, matching the i/f drawables keyed in
	    	// onCreate. Example: use 45 gives (45+19)/20 = 3, so 300.
	    	iLevel += ((cpuGraph.use + 19) / 20) * 100;
	    	
			memHead = sMem; 
	    	memText = mem + "/" + memTotal + "MB";
	    	if (memGraph.use<1) memGraph.use=1;
	    	if (memGraph.use >100) memGraph.use=100;
	    	iLevel += ((memGraph.use + 19) / 20) * 10;
	    	
			netHead = sNet;
			netText = net[NET_UP] + "▲/" + net[NET_DOWN] + "▼KB";
			if (netGraph.use<1) netGraph.use=1;
			if (netGraph.use>100) netGraph.use=100;
			iLevel += (netGraph.use + 19) / 20;
			
			freeMem = TextUtils.concat(sFree + (memTotal-mem) + "MB");
	    	
		    // Starting from a fresh copy of the base icon removes the previous pass's bars.
		    iconBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
		    iconCanvas.setBitmap(iconBitmap);		    	
	    	// Bar tops run from y 10 at use 100 to y 78 at use 1, with the bottom fixed at 79; use
	    	// 50 gives 10 + 50*69/100 = 44.
	    	iconCanvas.drawRect(14, 10+(100-cpuGraph.use)*69/100, 32, 79, cpuPaint);
	    	iconCanvas.drawRect(38, 10+(100-memGraph.use)*69/100, 56, 79, memPaint);
	    	iconCanvas.drawRect(63, 10+(100-netGraph.use)*69/100, 81, 79, netPaint);

	    	contentV.setTextViewText(R.id.cpuHead, cpuHead);
	    	contentV.setTextViewText(R.id.cpuText, cpuText);
	    	contentV.setTextViewText(R.id.memHead, memHead);
	    	contentV.setTextViewText(R.id.memText, memText);
	    	contentV.setTextViewText(R.id.netHead, netHead);
	    	contentV.setTextViewText(R.id.netText, netText);
	    	// topProcs entries are checked for null before use.
	    	contentV.setTextViewText(R.id.topText, TextUtils.concat(freeMem + " - Top:",((topProcs[0] == null) ? "" : topProcs[0])));
	    	contentV.setImageViewBitmap(R.id.icon,iconBitmap);
	    	
	    	if (JB) {
				if (expanded) {
		    		bigContentV = new RemoteViews(packageName, R.layout.bignotification);
		    		bigContentV.setTextViewText(R.id.cpuHead, cpuHead);
		    		bigContentV.setTextViewText(R.id.cpuText, cpuText);
		    		bigContentV.setTextViewText(R.id.memHead, memHead);
		    		bigContentV.setTextViewText(R.id.memText, memText);
		    		bigContentV.setTextViewText(R.id.netHead, netHead);
		    		bigContentV.setTextViewText(R.id.netText, netText);
			    	bigContentV.setImageViewBitmap(R.id.cpuGraph,cpuGraph.getBitmap());
			    	bigContentV.setImageViewBitmap(R.id.memGraph,memGraph.getBitmap());
			    	bigContentV.setImageViewBitmap(R.id.netGraph,netGraph.getBitmap());
			    	bigContentV.setTextViewText(R.id.freeMem, freeMem);
			    	bigContentV.setImageViewBitmap(R.id.icon,iconBitmap);
			    	// The fresh expanded view gets the current top lines too, or they vanish until
			    	// the next top pass.
			    	int[] topTexts = {R.id.topText1, R.id.topText2, R.id.topText3, R.id.topText4, R.id.topText5};
			    	for (int i = 0; i < 5; i++) bigContentV.setTextViewText(topTexts[i], (topProcs[i] == null) ? "" : topProcs[i]);
					notification.bigContentView = bigContentV;
				} else {
					notification.bigContentView = null;
				}
			}
	    	
	    	notification.contentView = contentV;
	    	// iconLevel selects the matching level from the small icon icon_levels; e.g. holo with
	    	// levels 3, 2 and 1 gives 321.
	    	notification.iconLevel = iLevel;
	    	updateNotification();
	    	wasOn = true;
		}else{
			wasOn = false;
		}
		// If go was cleared during this pass, the notify above was skipped, and cancelling here
		// stops the notification from lingering.
		if (!go) notificationManager.cancel(1337);  
    }    
    
    @SuppressLint("NewApi")
	public static void updateTop() {

    	// Edits the current views in place; the next updateGraphs replaces them and writes the top
    	// lines again.
    	contentV.setTextViewText(R.id.topText, TextUtils.concat(freeMem + " - Top:",((topProcs[0] == null) ? "" : topProcs[0])));
    	if (JB) {
			if (expanded) {
		    	bigContentV.setTextViewText(R.id.topText1, (topProcs[0] == null) ? "" : topProcs[0]);
		    	bigContentV.setTextViewText(R.id.topText2, (topProcs[1] == null) ? "" : topProcs[1]);
		    	bigContentV.setTextViewText(R.id.topText3, (topProcs[2] == null) ? "" : topProcs[2]);
		    	bigContentV.setTextViewText(R.id.topText4, (topProcs[3] == null) ? "" : topProcs[3]);
		    	bigContentV.setTextViewText(R.id.topText5, (topProcs[4] == null) ? "" : topProcs[4]);
				notification.bigContentView = bigContentV;
			} else {
				notification.bigContentView = null;
			}
		}
    	updateNotification();
    	
    }
    

    
    public static void updateNotification() {
    	// Notifying only while go holds keeps a stopping service from re-posting a cancelled
    	// notification; widgets still get updated.
    	if (go) notificationManager.notify(1337,notification);
    	updateWidgets();    	
    }
    
    public static void updateWidgets() {
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);    	
    	ComponentName thisWidget = new ComponentName(context, SmallWidget.class);
    	
    	// The expanded view while it is made, else the compact one
    	RemoteViews tallViews = (JB && expanded) ? bigContentV : contentV;
    	int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
    	for (int widgetId : allWidgetIds) {
    		// getAppWidgetOptions needs API 16; the min height comes from the Bundle value as a
    		// string and is parsed.
    		int appWidgetMinHeight = Integer.parseInt(appWidgetManager.getAppWidgetOptions(widgetId).get(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT).toString());
    		// Widgets 64 or less tall get the compact layout, taller ones tallViews.
    		if (appWidgetMinHeight<=64) appWidgetManager.updateAppWidget(widgetId, contentV); else appWidgetManager.updateAppWidget(widgetId, tallViews);
    	}
    	// BigWidget instances always get the tall views, whatever their size.
    	for (int widgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, BigWidget.class)))
    		appWidgetManager.updateAppWidget(widgetId, tallViews);
    }    
  
    @Override
	public void onDestroy() {
    	Log.w(this.getClass().getName(), "onDestroy");
    	// The tasks see this only after their current sleep, so each may make one more pass before
    	// its loop ends.
    	go = false;
    	notificationManager.cancel(1337);
	}
    
    private int getNumCores() {
        // Pattern.matches needs a full match, so names like cpufreq or cpuidle are not counted.
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                if(Pattern.matches("cpu[0-9]", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFilter());
            return files.length;
        } catch(Exception e) {
            e.printStackTrace();
            // An unreadable directory makes listFiles return null, and the resulting exception
            // falls back to a single core.
            return 1;
        }
    }	
    
    /**
     * As used here, cpuTimes fills a usage array and returns the live core count, pidTimes fills
     * pid, usage and name arrays for five processes and returns a tick total, and memTotal returns
     * MB.
     */
    public static final native int cpuTimes(int[] a);
    public static final native int pidTimes(int[] a,int[] b,String[] c);
	public static final native int memTotal();

    public static class MonitorTask extends AsyncTask<Void, Void, Void> {
    	
        /**
         * Static so that onProgressUpdate passes the latest sample to updateGraphs; last holds the
         * previous cumulative upload and download totals in KB.
         */
        static Integer mMem;
        static Integer[] mCpu = {0,0,0,0,0,0,0,0,0};
        static Integer[] mNet = {0,0};
        static Integer[] last = {0,0};
	
		@Override
		protected Void doInBackground(Void... nothing) {
			
			// The first pass only sets baselines: readMem does nothing and readNet records totals.
			// mMem therefore stays null until the loop, but publishProgress is first called only
			// after a full read.
			readCpu(FIRST);
			readMem(FIRST);
			readNet(FIRST);
			SystemClock.sleep(refresh);
			
			do {
				readCpu(NOTFIRST);
				readMem(NOTFIRST);
				readNet(NOTFIRST);
				publishProgress();
				SystemClock.sleep(refresh);
			} while(go);
			// Removes the notification once the loop exits, on top of the cancel in onDestroy.
			notificationManager.cancel(1337);
			return null;	
		}
		
		@Override
	    protected void onProgressUpdate(Void... nothing) {
	    	    	    
	    	// AsyncTask calls this on the main thread, where the notification and widgets are
	    	// updated.
	    	updateGraphs(mCpu,mMem,mNet);
		}

	    private void readCpu(boolean firsttime) {
	    	int[] tCpu = {0,0,0,0,0,0,0,0,0};
	    	
	        mCpu = new Integer[]{0,0,0,0,0,0,0,0,0};
        	liveCores = cpuTimes(tCpu);
        	// Copies entries 0..liveCores inclusive. Entries past that stay 0, so they are hidden
        	// in updateGraphs.
        	for (int i=0; i<=liveCores; i++) mCpu[i] = tCpu[i];    	
	    }
	    
	    private void readMem(boolean firsttime) {
			if (firsttime == false) {
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(mi);
				// availMem is in bytes; dividing by 1048576 gives MB, and subtracting from
				// memTotal gives MB in use.
				mMem = (int) (memTotal - (mi.availMem / 1048576L));				
			}
	    }
	    
	    private void readNet(boolean firsttime) {
			if (firsttime) {
		    	last[NET_UP] = (int) (TrafficStats.getTotalTxBytes() / 1024L);
		    	last[NET_DOWN]  = (int) (TrafficStats.getTotalRxBytes() / 1024L);				
			}else{
				mNet = new Integer[]{0,0};
		    	// The deltas are in KB since the last sample; adding them to last moves the
		    	// baseline to the current total without a second read.
		    	mNet[NET_UP] = (int) (TrafficStats.getTotalTxBytes() / 1024L - last[NET_UP]);
		    	mNet[NET_DOWN] = (int) (TrafficStats.getTotalRxBytes() / 1024L - last[NET_DOWN]);
		    	last[NET_UP] += mNet[NET_UP];
		    	last[NET_DOWN] += mNet[NET_DOWN];
		    	// This turns KB per interval into KB per second: 300 KB over refresh 2000 gives
		    	// 300*1000/2000 = 150.
		    	mNet[NET_UP] = mNet[NET_UP] * 1000 / refresh;
		    	mNet[NET_DOWN] = mNet[NET_DOWN] * 1000 / refresh;
			}
	    }	         

    }

    /**
     * Non-static, so it can call getString on the enclosing service.
     */
    public class TopTask extends AsyncTask<Void, Void, Void> {
        
        String notAnApp = getString(R.string.not_an_app);
        
        int Now = 0;
    	int	Then = 0;
    	int	Ticks = 0;

    	int[] Pids = new int[5];
    	int[] Uses = new int[5];
    	String[] Procs = new String[5];
    	
		/**
		 * Caches each package name's label or the not-an-app text, so each package is looked up
		 * once.
		 */
		HashMap<String,String> processes = new HashMap<String,String>();
    	String processName = "";
    	String packageName = "";
    	int colonPos;

		@Override
		protected Void doInBackground(Void... nothing) {
			return newTop();
		}
		
		@Override
	    protected void onProgressUpdate(Void... nothing) {
			updateTop();
		}
		
		private Void newTop() {
			do {
				Now = pidTimes(Pids,Uses,Procs);
				// On the first pass Then is 0, so Ticks equals the whole total returned by
				// pidTimes.
				Ticks = Now - Then;
				Then = Now;
				for (int i=0; i<5; i++) {

					packageName = Procs[i];
					colonPos = packageName.indexOf(":");
					// Strips a ":suffix" from process names like "pkg:remote" so the package can
					// be looked up; a leading colon (position 0) is left alone.
					if (colonPos>0) packageName=packageName.substring(0, colonPos);
					processName = processes.get(packageName);
					if (processName == null) {
						try {
							ApplicationInfo aInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
							processName = (String) packageManager.getApplicationLabel(aInfo);
						} catch (Exception e) {}
						// A lookup that fails or throws falls back to notAnApp, which is cached
						// too so it is not retried.
						if (processName == null) processName = notAnApp;
						processes.put(packageName,processName);
					}

                    // Usage is padded to width 6: Uses 12 over Ticks 400 gives "  3.00% ▶Label
                    // (pkg)".
                    SpannableString topLine = new SpannableString(
                                    String.format("%6.2f", Uses[i] * 100f / Ticks) + "% ▶" +
                                    processName + " (" +
                                    packageName + ")");

                    topLine.setSpan(new TypefaceSpan("monospace"), 0, 6, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    // The label starts at index 9, after six number characters, "%", a space and
                    // "▶", so the bold span covers exactly the label.
                    topLine.setSpan(new StyleSpan(Typeface.BOLD), 9, processName.length() + 9, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    topProcs[i] = topLine;
				}
	    		
	    		publishProgress();
				// topRefresh is read on every pass, so a changed value takes effect after the
				// current sleep.
				SystemClock.sleep(topRefresh);
				
			} while (go);
			
			return null;	
		}
    }
}
