/*
 * Keeps a clock running in the status bar as a foreground notification whose small icon shows the
 * current second. A shared repeating timer drives ticks through a ClockTickListener, and
 * buildNotification computes the displayed time from the system clock, an NTP offset and a manual
 * half-second adjustment. Preferences are read once in onCreate and then re-read per key through
 * onSharedPreferenceChanged; most changes end in updateForegroundState, which decides whether the
 * notification is shown. Screen, unlock and accelerometer events pause the timer, resume it or
 * toggle the on/off preference. A network time sync stores its offset back into preferences.
 */
package wan.util.barclock;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BarClockService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {
	/**
	 * Formats the static currentTime, so the result reflects the moment last set by
	 * buildNotification rather than now. The default locale's language "ko" selects the Korean
	 * patterns, and the system 12/24-hour setting picks the variant. Only formatType 0 to 3
	 * selects a pattern; formatType 2 with a 12-hour setting gives "h:mm:ss aa".
	 */
	@SuppressWarnings("deprecation")
	public static String formatClock(Context context, int formatType) {
		String formatString = null;
		
		Calendar currentCal = Calendar.getInstance();
		
		currentCal.setTime(currentTime); 
		
		if (Locale.getDefault().getLanguage().equals("ko"))
		{
			switch (formatType)
			{
			case 0:
				formatString = DateFormat.is24HourFormat(context) ? koreanDate24h : koreanDate12h;
				break;
			case 1:
				formatString = DateFormat.is24HourFormat(context) ? koreanDayTime24h : koreanDayTime12h;
				break;
			case 2:
				formatString = DateFormat.is24HourFormat(context) ? koreanTime24h : koreanTime12h;
				break;
			case 3:
				formatString = DateFormat.is24HourFormat(context) ? koreanTimeShort24h : koreanTimeShort12h;
				break;
			}
		}
		else
		{
			switch (formatType)
			{
			case 0:
				formatString = DateFormat.is24HourFormat(context) ? dateLong24h : dateLong12h;
				break;
			case 1:
				formatString = DateFormat.is24HourFormat(context) ? dayTime24h : dayTime12h;
				break;
			case 2:
				formatString = DateFormat.is24HourFormat(context) ? time24h : time12h;
				break;
			case 3:
				formatString = DateFormat.is24HourFormat(context) ? timeShort24h : timeShort12h;
				break;
			}
		}
		return (String) DateFormat.format(formatString, currentCal);
	}
	
	/**
	 * Redraws every 1x1 widget with a click action that broadcasts the same ACTION_CLICK the
	 * widget handles. The icon shows "on" when the preference is on or when force is true, so
	 * force overrides a stored "off".
	 */
	public static void updateWidget(Context context, boolean force) {
        Intent intent = new Intent("wan.util.barclock.ACTION_CLICK");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews  views = new RemoteViews(context.getPackageName(), R.layout.barclock_widget1x1);
        views.setOnClickPendingIntent(R.id.icon, pendingIntent);

        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_barclock_on", true) || force)
            views.setImageViewResource(R.id.icon, R.drawable.icon_on);
        else
            views.setImageViewResource(R.id.icon, R.drawable.icon_off);

        ComponentName componentName = new ComponentName(context, BarClockWidget1x1.class);
        appWidgetManager.updateAppWidget(componentName, views);
	}
	
	/**
	 * Looks up the system sensor service and attaches this service as listener to the first
	 * accelerometer found; nothing is registered when the device reports none.
	 */
	void registerShakeSensor()
	{
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (sensorManager != null)
		{
			List<Sensor> accelerometers = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			
			if (!accelerometers.isEmpty())
			{
				Sensor accelerometer = accelerometers.get(0);
				sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
				sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);			
			}
		}
	}
	
    /**
     * Uses reflection to attach a MiuiNotification object with customizedIcon set to true to the
     * notification's extraNotification field. Where that class or field does not exist, the
     * reflection throws, the exception is ignored and the notification is left as built.
     */
    void setMiuiNotificationFlag(Notification notification) {
        try {
            Object miuiNotification = Class.forName("android.app.MiuiNotification").newInstance();
            Field field = miuiNotification.getClass().getDeclaredField("customizedIcon");
            field.setAccessible(true);
            field.set(miuiNotification, true);
            Field extraNotificationField = notification.getClass().getField("extraNotification");
            extraNotificationField.setAccessible(true);
            extraNotificationField.set(notification, miuiNotification);
        } catch (Exception ignored) {
        }
    }
	
	/**
	 * Registers on the application context so the receiver outlives this service's own context;
	 * onDestroy unregisters it from the same context.
	 */
	void registerUserPresentReceiver(Context context) {
		context.getApplicationContext().registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));	
	}
	
	/**
	 * Clearing sensorManager makes a second call a no-op and lets registerShakeSensor fetch it
	 * again.
	 */
	void unregisterShakeSensor()
	{
		if (sensorManager != null)
		{
			sensorManager.unregisterListener(this);
			sensorManager = null;
		}
	}
	
	/**
	 * One receiver handles both screen actions and branches on the action inside onReceive.
	 */
	void registerScreenReceiver(Context context)
	{
		context.getApplicationContext().registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		context.getApplicationContext().registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}
	
	/**
	 * Set in onCreate and cleared in onDestroy; the widget treats null as "no service running"
	 * when deciding whether to start one.
	 */
	static Context appContext = null; 
	static boolean initialized = false;
	static boolean paused = false;
	/**
	 * Static so one timer survives across service instances; onCreate creates it only when absent
	 * and otherwise resumes it.
	 */
	static AdRefreshTimer timer = null;
	static ClockTickListener tickListener = null;

	/**
	 * Index of the NTP server to try, persisted under "NTP"; each failed sync advances it and
	 * wraps at ntpServerCount.
	 */
	int ntpServerIndex = 0;
	int ntpServerCount = 7;

	/**
	 * Milliseconds added to the system clock when sync is enabled, written by a successful
	 * syncTime.
	 */
	static long syncOffset;

	static int adjustSecond;

    /**
     * After the user unlocks, the keyguard state is re-read so updateForegroundState can show the
     * notification again even when lockOn is false.
     */
    BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
            {
            	keyguardLocked = keyguardManager.inKeyguardRestrictedInputMode();
                updateForegroundState();
            }
        }
    };

	BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen on only resumes ticking; the notification itself is restored by a later
			// updateForegroundState.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
				screenOn = true;
				keyguardLocked = keyguardManager.inKeyguardRestrictedInputMode();
				
				if (timer != null)
					timer.resumeTimer();
			}
			
			// Screen off removes every notification from this app, leaves foreground and pauses
			// the timer so no ticks run while the screen is dark.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
                notificationManager.cancelAll();
				stopForeground(true);

				screenOn = false;
				keyguardLocked = keyguardManager.inKeyguardRestrictedInputMode();

				if (timer != null)
					timer.pauseTimer();
			}
		}
	};

	boolean enabled = true;
	boolean restartOn = true;

	boolean shakeOn = false;
	boolean switchOn = false;

	static String dateLong12h = "dd E h:mm:ss aa";
	static String dateLong24h = "dd E kk:mm:ss";

	static String koreanDate12h = "M/d(E) aa h:mm:ss";
	static String koreanDate24h = "M/d(E) kk:mm:ss";

	static String dayTime12h = "E h:mm:ss aa";
	static String dayTime24h = "E kk:mm:ss";

	static String koreanDayTime12h = "(E) aa h:mm:ss";
	static String koreanDayTime24h = "(E) kk:mm:ss";

	static String time12h = "h:mm:ss aa";
	static String time24h = "kk:mm:ss";

	static String koreanTime12h = "aa h:mm:ss";
	static String koreanTime24h = "kk:mm:ss";
	
	static String timeShort12h = "h:mm:ss";
	static String timeShort24h = "kk:mm:ss";

	static String koreanTimeShort12h = "h:mm:ss";
	static String koreanTimeShort24h = "kk:mm:ss";

	/**
	 * Icon size digit used in the drawable name, stored as 4 minus the preference value.
	 */
	int fontSize;
	int textColor = 5;
	int backColor = 0;
	int shakeLevel = 2;
	int textColorIndex = 0;
	int backColorIndex = 0;
	/**
	 * lastSecond and second hold the seconds field of the last time built into a notification.
	 */
	int lastSecond;
	int second;
	boolean syncEnabled;
	boolean textColorChanging;
	boolean backColorChanging;
	boolean screenOn = true;
	boolean lockOn = false;
	/**
	 * Starts true, so until the keyguard is first queried the service behaves as if the screen
	 * were locked.
	 */
	boolean keyguardLocked = true;
	boolean autoSyncOn = false;
	int autoSyncInterval = 6;
	/**
	 * Seconds-of-day value at which the last auto sync ran, so the same second never triggers two
	 * syncs; -1 means none yet.
	 */
	int lastAutoSyncSecond = -1;
	
	static Date currentTime = new Date();
	
	NotificationManager notificationManager;
	
	String notificationTitle;
	String notificationText;
	
	SharedPreferences prefs;
	static KeyguardManager keyguardManager;

	int formatType = 0;
	
	/**
	 * Order matters only in that applyEnabled runs first and may pause or resume an existing
	 * timer; the remaining loaders just copy preferences into fields.
	 */
	public void loadPreferences()
	{
		applyEnabled();
		loadSync();
		loadFontSize();
		loadTextColor();
		loadBackColor();
		loadTextColorChange();
		loadBackColorChange();
		loadRestartOn();
		loadLockOn();
		loadShakeOn();
		loadSwitchOn();
		loadShakeLevel();
		loadAdjustSecond();
		loadAutoSync();
		loadAutoSyncInterval();
	}

	/**
	 * Pausing rather than stopping the timer keeps it available for a later resume when the
	 * preference turns back on.
	 */
	public void applyEnabled()
	{
		enabled = prefs.getBoolean("key_barclock_on", true);

		if (enabled == false)
		{
			if (timer != null)
			   timer.pauseTimer();
		}
		else
		{
			if (timer != null)
			   timer.resumeTimer();
		}
	}

	public void loadSwitchOn()
	{
		switchOn = prefs.getBoolean("key_barclock_switch_on", false);
	}

	/**
	 * Hides the notification while locked unless lockOn allows it; otherwise shows it when either
	 * the clock or the toggle switch is on. With switchOn but the clock off, the notification
	 * stays visible with a toggle while applyEnabled keeps the timer paused.
	 */
	public void updateForegroundState()
	{
        if (keyguardLocked && !lockOn) {
            stopForeground(true);
        } else if (switchOn || enabled) {
            startForeground(1, buildNotification());
        } else {
            stopForeground(true);
        }

		if (switchOn && !enabled)
		{
			applyEnabled();
		}

		// Counts seconds within the 12-hour cycle (Calendar.HOUR runs 0 to 11). At 1:02:30 the
		// total is 3600+120+30=3750; with an interval of 6, 3750 % 6 is 0, so one sync runs and
		// 3750 is stored to block repeats in that second.
		if (autoSyncOn && syncEnabled)
		{
			Calendar cal = Calendar.getInstance();
			int hour = cal.get(Calendar.HOUR);
			int min = cal.get(Calendar.MINUTE);
			int sec = cal.get(Calendar.SECOND);

			int totalSecond = hour * 3600 + min * 60 + sec;
			
			if (totalSecond % autoSyncInterval == 0 && lastAutoSyncSecond != totalSecond)
			{
				syncTime();
				lastAutoSyncSecond = totalSecond;
			}
		}
	}

	public void loadRestartOn()
	{
		restartOn = prefs.getBoolean("key_barclock_restart_on", true);
	}
	
	public void loadLockOn()
	{
		lockOn = prefs.getBoolean("key_barclock_lock_on", true);
	}
	
	public void loadShakeOn()
	{
		// Registers or unregisters the accelerometer listener as the option changes.
		shakeOn = prefs.getBoolean("key_barclock_shake_on", false);
		if (shakeOn)
		    registerShakeSensor();
		else
		    unregisterShakeSensor();
	}
	
	public void loadFontSize()
	{
		// The default preference value of 2 gives fontSize 2; a preference of 0 gives 4.
		fontSize = 4 - prefs.getInt("key_barclock_font_size", 2);
	}

	public void loadTextColor()
	{
		// Color preferences are stored as strings and parsed; the result indexes the color letter
		// arrays in buildNotification.
		textColor = Integer.parseInt(prefs.getString("key_barclock_text_color", "5"));
	}
	
	public void loadBackColor()
	{
		backColor = Integer.parseInt(prefs.getString("key_barclock_back_color", "0"));
	}

	public void loadShakeLevel()
	{
		// Indexes shakeThresholds, so it must lie between 0 and 4 or onSensorChanged throws on the
		// lookup.
		shakeLevel = Integer.parseInt(prefs.getString("key_barclock_shake_level", "2"));
	}
	
	public void loadTextColorChange()
	{
		textColorChanging = prefs.getBoolean("key_barclock_text_color_change", false);
	}

	public void loadBackColorChange()
	{
		backColorChanging = prefs.getBoolean("key_barclock_back_color_change", false);
	}
	
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
    /**
     * The static appContext is set before anything reads it; loadPreferences, the timer and the
     * receivers all depend on it.
     */
    @Override
	public void onCreate() {
        super.onCreate();
        
		BarClockService.appContext = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		prefs.registerOnSharedPreferenceChangeListener(this);

		// prepare translation
    	BarClockLanguage.setLanguage(appContext, Integer.parseInt(prefs.getString("config_language_type", "0")));
		
		// Resumes the server rotation from where the last failed sync left it.
		ntpServerIndex = prefs.getInt("NTP", 0);
		
		loadPreferences();
		if (syncEnabled)
		   syncTime();
		
		// The first instance creates and starts a one-second timer; later instances resume the
		// static one left by a previous instance.
		if (timer == null)
		{
			tickListener = new ClockTickListener(appContext);
			timer = new AdRefreshTimer(tickListener, 1000);
			timer.start();
		}
		else
		{
			timer.resumeTimer();
		}
		
        // Fetched before updateForegroundState and the receivers, which all query it for the lock
        // state.
        keyguardManager = (KeyguardManager)
        		appContext.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
       
		registerScreenReceiver(appContext);
        registerUserPresentReceiver(appContext);
		registerShakeSensor();
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// With the clock off nothing is shown until a preference change or unlock calls
		// updateForegroundState.
		if (enabled) 
			updateForegroundState();
	}

	@Override
	public void onDestroy() {
	   // The restart broadcast goes out before teardown and only while the clock is enabled.
	   if (enabled) 
		   sendBroadcast(new Intent("BarClockRestartEvent"));
	   
       super.onDestroy();

       // An exception from any call here skips the remaining calls in this block and is ignored.
       try {
    	   prefs.unregisterOnSharedPreferenceChangeListener(this);
    	   // the receivers were registered on the application context
    	   getApplicationContext().unregisterReceiver(screenReceiver);
           getApplicationContext().unregisterReceiver(userPresentReceiver);
    	   unregisterShakeSensor();
       } catch (Exception ignored) { }

       // Clearing the static timer and listener makes the next onCreate build fresh ones instead
       // of resuming a stopped timer.
       if (timer != null)
       {
    	   try {
    		   timer.stopTimer();
    		   timer = null;
    		   tickListener = null;
    	   } catch (Exception ignored) { }
       }
       
       appContext = null;

       stopForeground(true);
       notificationManager.cancelAll();
	}
 

	/**
	 * shakeForce and the prev/accel values feed onSensorChanged; lastShakeTime enforces the gap
	 * between accepted shakes.
	 */
	private float shakeForce;
	private long lastShakeTime;
	private float prevX, prevY, prevZ;
	private float accelX, accelY, accelZ;
	/**
	 * Thresholds for shakeLevel 0 to 4; a higher level needs a harder shake.
	 */
	private final int[] shakeThresholds = {500, 700, 1000, 1500, 2500};
	private final int stateIdle = 0;
	private final int stateSyncing = 1;
	private final int stateDone = 2;
	private SensorManager sensorManager = null;

	@Override
	public void onSensorChanged(SensorEvent event) {
		  // The force is the change in the sum of the three axes times 50. A change of 12 gives
		  // 600, enough for level 0 (500) but not level 1 (700). Shakes less than 700 ms after the
		  // last accepted one are ignored. Accepted shakes flip "key_barclock_on", which reaches
		  // onSharedPreferenceChanged, and the config screen checkbox is updated if that screen is
		  // open.
		  if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {  
		     synchronized (this) {
		        long curTime = System.currentTimeMillis();
		        long shakeTime = curTime  - lastShakeTime;
		        accelX = event.values[0] ; accelY = event.values[1] ; accelZ = event.values[2];
                shakeForce = Math.abs(accelX + accelY + accelZ - prevX - prevY - prevZ) * 50;
				
		        if (shakeForce > shakeThresholds[shakeLevel] && shakeTime > 700) 
		        {
		        	lastShakeTime = curTime;
        		    if (shakeOn)
        		    {
        		    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
           		    	if (enabled)
        		    	{
        		    		editor.putBoolean("key_barclock_on", false);
        		    		if (BarClockConfigActivity.barClockOnPreference != null)
        		    			BarClockConfigActivity.barClockOnPreference.setChecked(false);
        		    	}
        		    	else
        		    	{
        		    		editor.putBoolean("key_barclock_on", true);
        		    		if (BarClockConfigActivity.barClockOnPreference != null)
        		    			BarClockConfigActivity.barClockOnPreference.setChecked(true);
        		    	}
        		    	editor.commit();
        		    }
		        }

		        // The previous reading is saved after each event, accepted or not, so every event
		        // is compared with the one just before it.
		        prevX = event.values[0]; prevY = event.values[1]; prevZ = event.values[2];
		     }
		  }
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each recognised key reloads only its own field, except the on/off key, which also pauses
		// or resumes the timer and redraws the widget. Keys not listed here, including
		// "key_barclock_sync_sec", fall straight through to updateForegroundState.
		if(key.equals("key_barclock_on"))
		{
			applyEnabled();
			BarClockService.updateWidget(this, false);
		}
		else if(key.equals("key_barclock_font_size"))
		{
			loadFontSize();
		}
		else if(key.equals("key_barclock_text_color"))
		{
			loadTextColor();
		}
		else if(key.equals("key_barclock_back_color"))
		{
			loadBackColor();
		}
		else if (key.equals("key_barclock_text_color_change"))
		{
			loadTextColorChange();
		}
		else if (key.equals("key_barclock_back_color_change"))
		{
			loadBackColorChange();
		}
		else if (key.equals("key_barclock_restart_on"))
		{
			loadRestartOn();
		}
		else if (key.equals("key_barclock_lock_on"))
		{
			loadLockOn();
		}
		else if (key.equals("key_barclock_shake_on"))
		{
			loadShakeOn();
		}
		else if (key.equals("key_barclock_shake_level"))
		{
			loadShakeLevel();
		}
		else if (key.equals("key_barclock_switch_on"))
		{
			loadSwitchOn();
		}
		else if (key.equals("key_barclock_sync_on"))
		{
			loadSync();
		}
		else if (key.equals("key_barclock_adjust_second"))
		{
			loadAdjustSecond();
		}
		else if (key.equals("key_auto_sync_on"))
		{
			loadAutoSync();			
		}
		else if (key.equals("key_auto_sync_interval"))
		{
			loadAutoSyncInterval();
		}
		
		updateForegroundState();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		keyguardLocked = keyguardManager.inKeyguardRestrictedInputMode();
		
		startForeground(1, buildNotification());

		return START_STICKY;
	}

	public void loadSync() {
		syncEnabled = prefs.getBoolean("key_barclock_sync_on", false);
		syncOffset = prefs.getLong("key_barclock_sync_sec", 0);
	}

	public void loadAutoSync() {
		autoSyncOn = prefs.getBoolean("key_auto_sync_on", false);
	}

	public void loadAutoSyncInterval() {
		// The stored preference is an index into a resource string array, and the chosen entry is
		// parsed as the interval in seconds; the default index "6" must exist in that array.
		autoSyncInterval = Integer.parseInt(getResources().getStringArray(R.array.str_array_auto_sync_interval_options_times)[Integer.parseInt(prefs.getString("key_auto_sync_interval", "6"))]); 
	}

	public void loadAdjustSecond() {
		adjustSecond = prefs.getInt("key_barclock_adjust_second", 0);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public Notification buildNotification()
	{
		if (adjustSecond == 0)
		{
			if (syncEnabled)
				currentTime.setTime(System.currentTimeMillis() + syncOffset);
			else
				currentTime.setTime(System.currentTimeMillis());
		}
		else
		{
			if (syncEnabled)
				currentTime.setTime(System.currentTimeMillis() + adjustSecond * 500 + syncOffset);
			else
				currentTime.setTime(System.currentTimeMillis() + adjustSecond * 500);
		}
		
		second = currentTime.getSeconds();

		lastSecond = second;

		notificationTitle = appContext.getResources().getString(R.string.str_app_name);
		notificationText = formatClock(appContext, formatType);
		
		// Letters form the icon drawable name; the background list has an extra leading entry, so
		// the same palette index is one higher there. backColor 0, textColor 5, fontSize 2 and
		// second 7 give "sec_t_c_2_07".
		char [] colors = {'k', 'w', 'r', 'g', 'b', 'c', 'y', 'm'};
		char [] backColors = {'t', 'k', 'w', 'r', 'g', 'b', 'c', 'y', 'm'};
		
		int [] colorIdxList = {2, 6, 3, 5, 4, 7};
		int [] backColorIdxList = {3, 7, 4, 6, 5, 8};

        int idxColor = textColor;
        int idxBackColor = backColor;

		// Color cycling ignores the chosen color and steps through six palette entries, one per
		// notification, wrapping back to the start after the sixth.
		if (textColorChanging)
		{
			idxColor = colorIdxList[textColorIndex];
			++textColorIndex;
			textColorIndex %= colorIdxList.length;
		}

		if (backColorChanging)
		{
			idxBackColor = backColorIdxList[backColorIndex];
			++backColorIndex;
			backColorIndex %= backColorIdxList.length;
		}
		
		String iconName = String.format("sec_%c_%c_%d_%02d", backColors[idxBackColor], colors[idxColor], fontSize, second);
		
		Notification notification = null;

		Intent intent = new Intent(appContext, BarClockConfigActivity.class);
		PendingIntent appIntent = PendingIntent.getActivity(appContext, 0, intent, 0);
		
		// The on/off state is re-read here so the icon matches the stored preference even when
		// applyEnabled has not yet run.
		enabled = prefs.getBoolean("key_barclock_on", true);

		// On older releases a disabled clock gets an empty Notification with no icon or text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			if (enabled)
			{
				notification = new NotificationCompat.Builder(appContext)
		        .setSmallIcon(appContext.getResources().getIdentifier(iconName, "drawable", appContext.getPackageName()))
	            .setContentIntent(appIntent)
	            .setContentTitle(notificationTitle)
	            .setContentText(notificationText)
	            .setWhen(0L)
	            .setPriority(NotificationCompat.PRIORITY_MAX)
	            .build();
			}
			else
			{
				notification = new NotificationCompat.Builder(appContext)
		        .setSmallIcon(R.drawable.icon)
	            .setContentIntent(appIntent)
	            .setContentTitle(notificationTitle)
	            .setContentText(notificationText)
	            .setWhen(0L)
	            .setPriority(NotificationCompat.PRIORITY_MAX)
	            .build();
			}
		}
		else
		{
			if (enabled)
			{
				notification = new NotificationCompat.Builder(appContext)
		        .setSmallIcon(appContext.getResources().getIdentifier(iconName, "drawable", appContext.getPackageName()))
	            .setContentIntent(appIntent)
	            .setContentTitle(notificationTitle)
	            .setContentText(notificationText)
	            .setWhen(0L)
	            .setPriority(NotificationCompat.PRIORITY_MAX)
	            .build();
			}
			else
			{
				notification = new Notification();
			}
	    }

		// With the switch option, a custom layout replaces the content view, and its toggle sends
		// the broadcast that BarClockWidget1x1 uses to flip the on/off preference.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && switchOn)
		{
	        Intent actionIntent = new Intent("wan.util.barclock.ACTION_CLICK");
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			RemoteViews contentView = new RemoteViews(appContext.getPackageName(), R.layout.barclock_notibar);
			contentView.setOnClickPendingIntent(R.id.imageToggle, pendingIntent);

			if (enabled)
			{
				contentView.setImageViewResource(R.id.custom_noti_icon, appContext.getResources().getIdentifier(iconName, "drawable", appContext.getPackageName()));
				contentView.setImageViewResource(R.id.imageToggle, R.drawable.toggle_on);
				contentView.setTextViewText(R.id.textTitle, notificationTitle);
				contentView.setTextViewText(R.id.textContent, notificationText);
			}
			else
			{
				contentView.setImageViewResource(R.id.custom_noti_icon, R.drawable.icon);
				contentView.setImageViewResource(R.id.imageToggle, R.drawable.toggle_off);
				contentView.setTextViewText(R.id.textTitle, notificationTitle);
				contentView.setTextViewText(R.id.textContent, "");
			}

			notification.contentView = contentView; 
		}

        setMiuiNotificationFlag(notification);
		
		return notification;
	}

	Date syncedTime = null;

	/**
	 * The handler binds to the calling thread's Looper and treats what 0 as success with a Date in
	 * obj; any other value counts as failure. NtpSyncTask receives a 5000 value and the current
	 * server index.
	 */
	public void syncTime() {
		syncedTime = null;

		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Calendar cal = Calendar.getInstance();
				Date sysTime = cal.getTime();

				String strNetworkTime = getResources().getString(R.string.str_barclock_network);
				String strSysTime = getResources().getString(R.string.str_barclock_system); 		
				String strSyncTime = getResources().getString(R.string.str_barclock_synchronization); 
				String strConnectionFail = getResources().getString(R.string.str_barclock_connction_fail);

				if(msg.what == 0)
				{
					syncedTime = (Date)msg.obj;
					
					// The offset is truncated toward zero to a multiple of 500 ms and then has 500
					// added. An interval of 12345 ms gives offset 345 and a result of 12500; 12750
					// gives offset 750, which drops 250, giving 13000.
					long systemTime = cal.getTimeInMillis();
					long interval = syncedTime.getTime() - systemTime;

					long offset = interval % 1000;

					long finalSync = interval - (offset - offset / 500 * 500) + 500;

					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("key_barclock_sync_sec", finalSync);
					// Set directly because the preference listener does not react to
					// "key_barclock_sync_sec"; writing adjust second 0 does reach it and clears
					// adjustSecond.
					syncOffset = finalSync;

					editor.putInt("key_barclock_adjust_second", 0);
					editor.commit();

					if (BarClockConfigActivity.adjustSecondPreference != null)
						BarClockConfigActivity.adjustSecondPreference.setValue(0);

					if (BarClockConfigActivity.syncOnPreference != null)
						BarClockConfigActivity.syncOnPreference.setSummary(strNetworkTime
							+ ":" + syncedTime.toLocaleString()
							+ "\n" + strSysTime + ":" + sysTime.toLocaleString()
							+ "\n" + strSyncTime + ":" + syncedTime.toLocaleString());

					Toast.makeText(getApplicationContext(), 
							strSyncTime + ":" + syncedTime.toLocaleString(), Toast.LENGTH_LONG).show();					
				}
				else
				{
					if (BarClockConfigActivity.syncOnPreference != null)
						BarClockConfigActivity.syncOnPreference.setSummary(strNetworkTime
							+ ":" + strConnectionFail + "\n" + strSysTime + ":" + sysTime.toLocaleString());

					// A failure moves to the next server and persists the index, so the next
					// attempt, even after a restart, uses a different server.
					ntpServerIndex = (ntpServerIndex + 1) % ntpServerCount;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("NTP", ntpServerIndex);
					editor.commit();
				}
			}
		};

		NtpSyncTask ntpSync = new NtpSyncTask(handler, 5000, ntpServerIndex);
		ntpSync.start();
	}
}
