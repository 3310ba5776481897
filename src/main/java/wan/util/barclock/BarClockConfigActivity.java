/*
 * Settings screen for the bar clock, built on the default SharedPreferences that it shares with
 * BarClockService. onCreate applies the stored theme and language, loads the preference XML,
 * registers this activity as the change and click listener, and shows each list's choice as its
 * summary. Three toggles decide whether BarClockService is started or stopped. A launch counter
 * stored under "RUN" drives a rating prompt in onResume. An NTP request posts back through a
 * Handler that stores a clock offset. Static fields let later instances share the ad objects, the
 * context and some preferences.
 */
package wan.util.barclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * Suppresses the deprecation warnings from PreferenceActivity, findPreference,
 * Display.getWidth/getHeight and Date.toLocaleString, all of which this class uses.
 */
@SuppressWarnings("deprecation")
public class BarClockConfigActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener

{

	/**
	 * Assigned at the start of onCreate. The keys "RUN", "NTP", "RATING_DONE" and the sync keys
	 * are read and written through it, so no listener may run before onCreate.
	 */
	SharedPreferences preferences;     //설정값 

	/**
	 * Static and reassigned on every onCreate, so it always points at the preference of the most
	 * recently created instance.
	 */
	static CheckBoxPreference barClockOnPreference;

	CheckBoxPreference barClockSwitchOnPreference;
	static CheckBoxPreference syncOnPreference;
	CheckBoxPreference autoSyncPreference;
	CheckBoxPreference textColorChangePreference;
	CheckBoxPreference backColorChangePreference;
	CheckBoxPreference shakeOnPreference;

	Preference emailPreference;
	Preference sharePreference;
	Preference ratePreference;
	Preference otherPreference;

	ListPreference textColorList;
	ListPreference backColorList;
	ListPreference shakeLevelList;
	ListPreference themeList;
	ListPreference languageTypeList;
	ListPreference syncIntervalList;

	/**
	 * The handler in syncNetworkTime resets this control to 0 whenever a sync succeeds.
	 */
	static BarClockProgressFloat adjustSecondPreference;

    /**
     * Summary texts, indexed by the list value parsed as an int. Each list's stored values must
     * therefore be "0" to "n-1" for its array.
     */
    String []textColorOptions;
    String []backColorOptions;
    String []shakeOptions;
    String []themeOptions;
    String []languageTypeOptions;
    String []autoSyncIntervalOptions;

		
	/**
	 * Set to this in onCreate. openStore and the rating button use it as the context for the store
	 * chooser dialog.
	 */
	public static Context activityContext;

	/**
	 * Static, so they outlive a single instance. They are created only when still null and are
	 * torn down and cleared in onDestroy.
	 */
	private static WanAds wanAds = null;
	private static AdRefreshTimer adRefreshTimer = null;
	private static AdLoader adRefreshTask = null;

	/**
	 * Picks the server that NtpSyncTask queries. It is restored from "NTP" in onCreate and moves
	 * to the next of ntpServerCount servers after each failed sync, so 6 wraps to 0.
	 */
	int ntpIndex = 0;
	int ntpServerCount = 7;

	/**
	 * Mirrors the persisted "RUN" value. It holds 1 only until incrementRunCount in onCreate
	 * reloads it.
	 */
	int runCount = 1;
	/**
	 * Used as the modulus in incrementRunCount, so a stored 16777214 becomes (16777214 + 1) %
	 * 16777215 = 0 instead of growing without bound.
	 */
	int runCountModulus = 16777215;
	
	/**
	 * onResume offers the rating prompt when runCount is a multiple of this. A penalty moves the
	 * count back, so a count of 20 becomes 15, and five more launches reach 20 again.
	 */
	int ratingCheckInterval = 10;      //10번 실행마다 체크
	int ratingRunPenalty = 5;          //네트웍에 연결되지 않았을때 5번만큼 감소 
	int ratingCancelPenalty = 5;       //Cancel했을때 5번만큼 감소
	
	/**
	 * Two back presses within this many milliseconds close the screen. See onBackPressed.
	 */
	private final long backPressIntervalMs = 2000;
	private long lastBackPressTime = 0;

	/**
	 * Cleared at the start of each sync and set only by a successful result.
	 */
	Date syncedTime = null;

	/**
	 * Returns true if either the mobile or the Wi‑Fi network reports connected. Only those two
	 * types are checked. A missing ConnectivityManager or any exception gives false.
	 */
	public static final boolean isNetworkAvailable( Context context ) {     //네트웍 연결상태 체크 

	    try {

	        ConnectivityManager connectivityManager =
	                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

	        if ( connectivityManager != null) {

	            NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo( ConnectivityManager.TYPE_MOBILE);
	            NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );

	            boolean isAvailable = false;

	            if ( mobileNetwork != null )
	                isAvailable = mobileNetwork.isConnected();

	            // The OR keeps a connected mobile result even when Wi‑Fi is down.
	            if ( wifiNetwork != null )
	                isAvailable = isAvailable || wifiNetwork.isConnected();

	            return isAvailable;
	        }
	    } catch ( Exception e ) {
	    }

	    return false;
	}


	/**
	 * Sends a support mail through a chooser. The body wraps the localized message and then the
	 * package, app version, Android release, device model and screen size between star rules. If
	 * the package lookup fails, those two lines stay empty. A chooser failure is swallowed.
	 */
	private void sendEmail() {         //메일보내기 
		
		Intent email_intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
		final String subject = getResources().getString(R.string.str_config_etc_email_subject);     //메일제목
		final String message = getResources().getString(R.string.str_config_etc_email_message);     //메일내용
		final String chooser = getResources().getString(R.string.str_config_etc_email);             // message to show in the chooser dialog.
		
		int width = getWindowManager().getDefaultDisplay().getWidth();
		
		// Written as height x width, in that order.
		String PSize = "Screen Size : " + getWindowManager().getDefaultDisplay().getHeight() + " x " + width + "\n" ;
		String PackageName = "";
		String appVersion = "";
		
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			PackageName = "Package : " + packageInfo.packageName + "\n";
			appVersion = "App Version : " + packageInfo.versionName + "\n";
		} catch (PackageManager.NameNotFoundException e1) {
		}

		String myVersion = "Android Version : " + Build.VERSION.RELEASE + "\n";     //안드로이드 버전
		String phoneModel = "Device : " + Build.MODEL + "\n";     
		
		email_intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		email_intent.putExtra(Intent.EXTRA_TEXT, "\n************************\n" + message + PackageName + appVersion + myVersion + phoneModel + PSize + "************************\n" );        

		try {
			startActivity(Intent.createChooser(email_intent, chooser));
		} catch (Exception e) {
		}
	}


	/**
	 * Shares a plain-text message through a chooser. Its first text line is one of two store URLs,
	 * picked by BarClockService.initialized.
	 */
	private void shareApp() {         //App공유
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		String message1 = BarClockService.initialized?getResources().getString(R.string.str_config_etc_tstore_url)+"\n": getResources().getString(R.string.str_config_etc_google_url)+"\n";
		final String email_sender = getResources().getString(R.string.str_app_name);
		final String subject = getResources().getString(R.string.str_config_etc_share_subject);     //공유 제목
		final String message = getResources().getString(R.string.str_config_etc_share_message);     //공유 내용
		final String chooser = getResources().getString(R.string.str_config_etc_share);             //share intent


		intent.putExtra(Intent.EXTRA_SUBJECT, "[" + email_sender + "] "+ subject);
		intent.putExtra(Intent.EXTRA_TEXT, "[" + email_sender + "]\n" + message1 + message );

		try {
			startActivity(Intent.createChooser(intent, chooser));
		} catch (Exception e) {
		}

	}

	/**
	 * Shows the three-button rating dialog. The cancel listener subtracts ratingCancelPenalty from
	 * runCount and persists it. "Later" and "done" both call dialog.cancel(), which fires that
	 * listener, so both move the count back; "done" also sets RATING_DONE, which stops future
	 * prompts. The rate button opens a store instead.
	 */
	public void showRateDialog() {       //RATE Dialog 보여주기 

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// Here we set a cancel listener on the alert dialog builder, which
		// triggers a call to the onCancelListener when the dialog is canceled
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {   //휴대폰의 CANCEL 키나 다른곳을 눌러서 Cancel시키면 
			public void onCancel(DialogInterface dialog) {
				// At a count of 20 this stores 15, so the prompt comes back five launches later.
				runCount = runCount - ratingCancelPenalty;
				SharedPreferences.Editor editor = preferences.edit();
		  		editor.putInt("RUN", runCount);
		  		editor.commit();
			}
		});
		alert.setTitle( getResources().getString(R.string.str_rate_title));
		alert.setMessage(getResources().getString(R.string.str_rate_msg));

		alert.setNegativeButton( getResources().getString(R.string.str_rate_stars), new DialogInterface.OnClickListener() {     //Rate stars
			public void onClick(DialogInterface dialog, int which) {
				// openStore calls incrementRunCount after a store opens, which moves the count off
				// the multiple of ten (20 becomes 21). Returning to this screen then does not
				// prompt again.
				openStore( activityContext, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
			}
		});    
		
		alert.setPositiveButton( getResources().getString(R.string.str_rate_later), new DialogInterface.OnClickListener() {    //Maybe later
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();	               
			}
		});
		
		alert.setNeutralButton( getResources().getString(R.string.str_rate_done), new DialogInterface.OnClickListener() {    //Already done
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				SharedPreferences.Editor editor = preferences.edit();
		  		editor.putBoolean("RATING_DONE", true);
		  		editor.commit();				               
			}
		});
		alert.show();
  }

	/**
	 * Opens a store page by string-resource id. When BarClockService.initialized is false, it
	 * tries googleUrlId and then deviceUrlId with no dialog. Otherwise a two-button dialog tries
	 * googleUrlId then deviceUrlId, or otherUrlId then googleUrlId then deviceUrlId. Every
	 * successful launch bumps the run count. If no target can be started, nothing happens.
	 */
	public void openStore( Context context, final int googleUrlId, final int deviceUrlId, final int otherUrlId) {
		if ( !BarClockService.initialized ) {     // 다른장터는 쓰이지 않는다. 
			String url = getResources().getString(googleUrlId);
			
			// Using URI scheme for device thingy
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

			// startActivity throws when no app can handle the URI. The catch then moves on to the
			// next id.
			try {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity (intent); 
				// Runs only when startActivity did not throw, so the run count is bumped only for
				// a page that actually opened.
				incrementRunCount( getBaseContext() );		        		        
			} catch (Exception ex) {
				// if unfortunately device store not yet installed or any other error occurred, redirect it to Google Play
				url = getResources().getString(deviceUrlId);
	        	Intent googleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        	try {
	            	googleIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	            	startActivity( googleIntent );
	            	incrementRunCount( getBaseContext() );
	            } 
	        	catch  (Exception e) {
	        		// not show any store, just ignore
	            }
				
			}
	    }
	    else {
      	      	
	       AlertDialog.Builder builder = new AlertDialog.Builder(context);
	 	   builder.setOnCancelListener(new DialogInterface.OnCancelListener() {    //휴대폰의 Cancel키나 다른곳을 눌러서 취소한 경우   아무것도 진행하지 않는다. 
				public void onCancel(DialogInterface dialog) {
				    dialog.cancel();     	   
				}
			});
	        builder.setTitle(context.getResources().getString(R.string.str_select));       //Please select an store

	        //Google Play	
	        builder.setNegativeButton(context.getResources().getString(R.string.str_google_play),new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
                	// Each button's chain stops at the first URI that starts. dialog.cancel() here
                	// does not touch the run count, because this dialog's cancel listener only
                	// cancels.
                	String url = getResources().getString(googleUrlId);
                	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                	try {
                    	intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    	startActivity( intent );
                    	dialog.cancel();
                    	incrementRunCount( getBaseContext() );
                    } 
                	catch  (Exception e) {
                		// redirect to try the Google Play web page
                		url = getResources().getString(deviceUrlId);
                        Intent googleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                        	googleIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                        	startActivity( googleIntent );
                        	dialog.cancel();
                        	incrementRunCount( getBaseContext() );
                        } 
                	    catch  (Exception e1) {
    	                	// not show any store, Just ignore
                	    }
                    }
	                // Runs whether or not a store opened, so the dialog always closes.
	                dialog.dismiss();		               
      	        }
	        });

	        //One Store
	        builder.setPositiveButton(context.getResources().getString(R.string.str_one_store),new DialogInterface.OnClickListener() {   
	        	public void onClick(DialogInterface dialog, int which) {
                	String url = getResources().getString(otherUrlId);
                	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                	try {
                    	intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    	startActivity( intent );
                    	dialog.cancel();
                    	incrementRunCount( getBaseContext() );
                    } catch  (Exception e) {
                    	// redirect to try Google Play
                		url = getResources().getString(googleUrlId);
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                        	marketIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                        	startActivity( marketIntent );
                        	dialog.cancel();
                        	incrementRunCount( getBaseContext() );
                        } 
                        catch  (Exception e1) {
                        	// redirect to try the Google Play web page
                        	url = getResources().getString(deviceUrlId);
                        	Intent googleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        	try {
                        		googleIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                        		startActivity( googleIntent );
                        		dialog.cancel();
                        		incrementRunCount( getBaseContext() );
                        	}
                        	catch  (Exception e2) {
                        		// not show any store, Just ignore
                        	}
                        }
                    }
	                dialog.dismiss();     	                
      	        }
	        });
	        builder.show();           
		}
  	}

	/**
	 * Does nothing while wanAds is null: when BarClockService.paused was set at onCreate, or after
	 * onDestroy.
	 */
	public void showAd(){         //광고보여주기 
		if ( wanAds != null ) 
			wanAds.showAds(activityContext);
	}

	/**
	 * Reloads "RUN" from preferences (default 1) rather than trusting the field, adds one with
	 * wrap-around and commits. A stored 9 becomes 10, and the onResume after onCreate then reaches
	 * the rating check.
	 */
	public void incrementRunCount( Context context ){     //run count증가시키기 
		runCount = preferences.getInt("RUN", 1);
        runCount =  (runCount + 1) % runCountModulus;
        
  	  	SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("RUN", runCount);
        editor.commit();
	}


	/**
	 * Starts an NTP request on a worker and handles the reply in a Handler. The Handler is created
	 * on the calling thread, so the reply can update the preference UI. A reply with what == 0
	 * carries the network Date in obj. Any other value counts as a failure.
	 */
	public void syncNetworkTime() {      //네트웍 시간 가져와서 동기화하기 

		syncedTime = null;

		Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				// The system time is read when the reply is handled, so the offset measures the
				// network time against the local clock at that moment.
				Calendar c = Calendar.getInstance();

				Date now = c.getTime();
				
				String networkStr = getResources().getString( R.string.str_barclock_network);
				String systemStr = getResources().getString( R.string.str_barclock_system);
				String syncStr = getResources().getString( R.string.str_barclock_synchronization);
				String connFailStr = getResources().getString( R.string.str_barclock_connction_fail);

				if ( msg.what == 0 ) {     //동기화에 성공한 경우 
					syncedTime = (Date) msg.obj;

					long syncedTimeMillis = syncedTime.getTime();
					long systemTimeMillis = c.getTimeInMillis();
					long diff = syncedTimeMillis - systemTimeMillis;   //nettime - systemtime
					long diffRemain = diff % 1000;
					// Rounds the difference toward zero to a multiple of 500 ms and adds 500. For
					// example 1234 gives 1234 - 234 + 500 = 1500, 1780 gives 1780 - 280 + 500 =
					// 2000, and -1234 gives -1234 + 234 + 500 = -500.
					long compensation = diff - (diffRemain - (diffRemain/500)*500) + 500;

					SharedPreferences.Editor editor = preferences.edit();
			        // The offset is saved and also copied straight into
			        // BarClockService.syncOffset, and the manual adjust-second is reset to 0 in
			        // both preferences and the control. A fresh sync therefore replaces any
			        // earlier hand adjustment.
			        editor.putLong("key_barclock_sync_sec", compensation);
			        BarClockService.syncOffset = compensation;
					editor.putInt("key_barclock_adjust_second", 0);
			        editor.commit();

					adjustSecondPreference.setProgress(0);

					// The summary shows network time, system time and the synced time on three
					// lines.
					syncOnPreference.setSummary(networkStr+":"+syncedTime.toLocaleString()+"\n"+systemStr+":"+now.toLocaleString()+"\n"+syncStr+":"+syncedTime.toLocaleString());    
					
					Toast.makeText(getApplicationContext(), syncStr+":"+syncedTime.toLocaleString(), Toast.LENGTH_LONG).show();
				} 				
				else {
					
					syncOnPreference.setSummary(networkStr+":"+connFailStr+"\n"+systemStr+":"+now.toLocaleString());
					// After a failure the next request, in this session or after a restart since
					// the index is persisted, goes to the next server. The stored offset is left
					// as it was.
					ntpIndex = (ntpIndex+1)%ntpServerCount;     //ntp servercount가 7이다. 
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("NTP", ntpIndex);
			        editor.commit();
				}
			}
		};

		NtpSyncTask ntpTask = new NtpSyncTask( handler, 5000, ntpIndex);
		ntpTask.start();				
	}

	/**
	 * The first press only records the time and shows a toast. A second press 0 to 2000 ms later
	 * closes the screen. A negative gap, when the clock moved back, counts as a first press.
	 */
	@Override
	public void onBackPressed() {
		long currentTime = System.currentTimeMillis();
		long gapTime = currentTime - lastBackPressTime;

		if ( 0 <= gapTime && backPressIntervalMs >= gapTime ) {
			super.onBackPressed();
		} else {
			lastBackPressTime = currentTime;
			Toast.makeText(getApplicationContext(), getResources().getString( R.string.str_press_back_to_close), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Theme and language are read and applied before super.onCreate and setContentView so the
	 * views are built with them. Both stored values must parse as ints. A theme other than 0 or 1
	 * keeps the manifest theme.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {		

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		String theme_id = preferences.getString("key_barclock_theme", "0");        //내부테마 가져와서 적용. 
		int theme = Integer.parseInt(theme_id);
		
		String language_type = preferences.getString("config_language_type", "0");        //언어가져와서 적용  
		BarClockLanguage.setLanguage( getApplicationContext(), Integer.parseInt(language_type));
		
		switch (theme){
		case 0:
			setTheme(R.style.MyWhiteTheme);
			break;
		case 1:
			setTheme(R.style.MyBlackTheme);
			break;
		default:
			break;
		}
		
		super.onCreate(savedInstanceState);

		activityContext = this;    //Activity 컨텍스트
		
		setContentView( R.layout.barclock_config);

		addPreferencesFromResource(R.xml.config);

		// Every creation counts as a run, including the recreate() after a theme or language
		// change.
		incrementRunCount(this);
		

		// Restored before the possible syncNetworkTime below, so a sync queries the server last
		// rotated to.
		ntpIndex = preferences.getInt("NTP", 0);

		// Ads are created only while the service is not paused. Otherwise the ad image view is
		// hidden.
		if ( !BarClockService.paused ) {
			if ( wanAds == null )
				wanAds = new WanAds(this);
		}
		else {
			this.findViewById(R.id.ImageViewAds).setVisibility( ImageView.GONE );
		}		

		// The loader and timer are shared across instances until onDestroy. A later onCreate
		// resumes the existing timer instead of starting another.
		if ( adRefreshTask == null )
			adRefreshTask = new AdLoader( this );

		// A new timer is built and started only when none survives from an earlier instance.
		if ( adRefreshTimer == null ) {
			adRefreshTimer = new AdRefreshTimer( adRefreshTask, 20000 );
			adRefreshTimer.start();
		} else
			adRefreshTimer.resumeTimer();
// 설정
		barClockOnPreference = (CheckBoxPreference) findPreference("key_barclock_on");
		// Each key must exist in R.xml.config with the matching type, or the cast or the listener
		// call fails here.
		barClockOnPreference.setOnPreferenceChangeListener(this);

		shakeOnPreference = (CheckBoxPreference) findPreference("key_barclock_shake_on");
		shakeOnPreference.setOnPreferenceChangeListener(this);
		
		barClockSwitchOnPreference = (CheckBoxPreference) findPreference("key_barclock_switch_on");
		barClockSwitchOnPreference.setOnPreferenceChangeListener(this);
		
		emailPreference = findPreference("config_etc_email");
		emailPreference.setOnPreferenceClickListener(this);

		sharePreference = findPreference("config_etc_share");
		sharePreference.setOnPreferenceClickListener(this);

		ratePreference = findPreference("config_etc_rate");
		ratePreference.setOnPreferenceClickListener(this);

		otherPreference = findPreference("config_etc_other");
		otherPreference.setOnPreferenceClickListener(this);

		autoSyncPreference = (CheckBoxPreference) findPreference("key_auto_sync_on");
		autoSyncPreference.setOnPreferenceChangeListener(this);

		textColorList = (ListPreference) findPreference("key_barclock_text_color");
		backColorList = (ListPreference) findPreference("key_barclock_back_color");
		shakeLevelList = (ListPreference) findPreference("key_barclock_shake_level");
		themeList = (ListPreference) findPreference("key_barclock_theme");
		languageTypeList = (ListPreference) findPreference("config_language_type");
		syncIntervalList = (ListPreference) findPreference("key_auto_sync_interval");

		textColorList.setOnPreferenceChangeListener(this);
		backColorList.setOnPreferenceChangeListener(this);
		shakeLevelList.setOnPreferenceChangeListener(this);
		themeList.setOnPreferenceChangeListener(this);
		languageTypeList.setOnPreferenceChangeListener(this);
		syncIntervalList.setOnPreferenceChangeListener(this);

		textColorOptions = getResources().getStringArray(R.array.str_array_text_color_options); 
		backColorOptions = getResources().getStringArray(R.array.str_array_back_color_options); 
		shakeOptions = getResources().getStringArray(R.array.str_array_shake_options); 
		themeOptions = getResources().getStringArray(R.array.str_array_theme_options); 
		languageTypeOptions = getResources().getStringArray(R.array.str_language_type_options); 
		autoSyncIntervalOptions = getResources().getStringArray(R.array.str_array_auto_sync_interval_options);

		// Unguarded: each stored value must be a numeric index inside its array, or onCreate
		// throws. Only the language summary is wrapped, so a bad language value just leaves that
		// summary unset.
		textColorList.setSummary(textColorOptions[Integer.parseInt(textColorList.getValue())]);
		backColorList.setSummary(backColorOptions[Integer.parseInt(backColorList.getValue())]);
		shakeLevelList.setSummary(shakeOptions[Integer.parseInt(shakeLevelList.getValue())]);
		themeList.setSummary(themeOptions[Integer.parseInt(themeList.getValue())]);
		syncIntervalList.setSummary(autoSyncIntervalOptions[Integer.parseInt(syncIntervalList.getValue())]);

		try{
			languageTypeList.setSummary(languageTypeOptions[Integer.parseInt(languageTypeList.getValue())]);
		} catch(Exception e){
			
		}

		textColorChangePreference = (CheckBoxPreference) findPreference("key_barclock_text_color_change");
		textColorChangePreference.setOnPreferenceChangeListener( this );

		// While colors change automatically, the fixed color choice is disabled.
		// onPreferenceChange keeps this in step afterwards.
		if ( textColorChangePreference.isChecked() )
			textColorList.setEnabled(false);

		backColorChangePreference = (CheckBoxPreference) findPreference("key_barclock_back_color_change");
		backColorChangePreference.setOnPreferenceChangeListener( this );

		if ( backColorChangePreference.isChecked() )
			backColorList.setEnabled(false);
		
		syncOnPreference = (CheckBoxPreference) findPreference("key_barclock_sync_on");
	
		syncOnPreference.setOnPreferenceChangeListener(this);

		// Syncs at every creation while sync is on, so the offset is recomputed each time the
		// screen is opened.
		if ( syncOnPreference.isChecked() )
			syncNetworkTime();

		adjustSecondPreference = (BarClockProgressFloat) findPreference("key_barclock_adjust_second");

		// Below API 16 the switch toggle is taken off the screen. Its field and listener remain,
		// and its saved checked state is still read below.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){     //API 16 미만이면 switch적용안하기 
			
			PreferenceScreen rootPrefScreen = (PreferenceScreen) findPreference("config_top_screen");
			CheckBoxPreference switchOnPreference = (CheckBoxPreference) findPreference("key_barclock_switch_on");
			rootPrefScreen.removePreference(switchOnPreference);
		}
		
		PackageManager manager = getPackageManager();
		// Without an accelerometer, both shake entries are removed. The locals shadow the fields
		// but refer to the same objects, so the checks below still work.
		if ( !manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER ) ) {
			
			PreferenceCategory shakeCategory = (PreferenceCategory) findPreference("config_background_service");
			CheckBoxPreference shakeOnPreference = (CheckBoxPreference) findPreference("key_barclock_shake_on");
			ListPreference   shakeLevelPreference = (ListPreference) findPreference("key_barclock_shake_level");
			shakeCategory.removePreference(shakeOnPreference);
			shakeCategory.removePreference(shakeLevelPreference);
		}
		
		// Starts the service if any of the three toggles is on.
		if ( barClockOnPreference.isChecked() || shakeOnPreference.isChecked() || barClockSwitchOnPreference.isChecked() )     //하나라도 켜져있으면 SERVICE실행시키기 
			startService(new Intent(BarClockConfigActivity.this, BarClockService.class));
	}

	/**
	 * Cancels the shared timer and clears the statics so the next onCreate builds fresh ones, then
	 * destroys the ads.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if ( adRefreshTimer != null ) {
			adRefreshTimer.cancelTimer();
			adRefreshTimer = null;
		}
		adRefreshTask = null;

		if ( wanAds != null ) {     //광고 min일때 돌아가는거 멈추기 
			wanAds.destroy();
			wanAds = null;
		}
	}

	/**
	 * Pauses the ad timer while the screen is hidden. onResume resumes it.
	 */
	@Override
	public void onPause(){
		super.onPause();
		if ( adRefreshTimer != null ) {
			adRefreshTimer.pauseTimer();     //타이머 멈추기 
		}
	}

	/**
	 * Runs before the new value is saved, so preference reads give the old values. For the service
	 * toggles, reading the other two keys is still current. Returning true lets the value be
	 * saved. Unknown keys return false, which rejects the change.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {    //설정값을 바꾸게 되면 
		boolean suc = true;
		
		if (preference.getKey().equals("key_barclock_on")) {    //바크락만 ON한것이고 
			if ( (Boolean) newValue) {    
				// A null appContext is treated as the service not running. Only then is it started
				// and the widget refreshed.
				if ( BarClockService.appContext == null ) {     //앱 컨텍스트가 없으므로 SERVICE실행시키기 
					startService(new Intent(this, BarClockService.class));
					BarClockService.updateWidget(this, true);
				}
			} else {      //끄고싶으면 
				// The service is stopped only when neither of the other two toggles is on.
				if ( preferences.getBoolean("key_barclock_shake_on", false) == false && preferences.getBoolean("key_barclock_switch_on", false) == false) {     //나머지도 꺼져 있으면 SERVICE 중지시키기 
					stopService(new Intent(this, BarClockService.class));
				}
			}
		} else if (preference.getKey().equals("key_barclock_switch_on")) {   //스위치만 ON한것이고 .
			if ( (Boolean) newValue) {     //켜는 경우 
				if ( BarClockService.appContext == null ) {    //실행을 시켜야 한다. 
					startService(new Intent(this, BarClockService.class));
				}
			} else {
				if ( preferences.getBoolean("key_barclock_on", false) == false && preferences.getBoolean("key_barclock_shake_on", false) == false) {     //나머지도 꺼져 있으면 SERVICE 중지
					stopService(new Intent(this, BarClockService.class));
				}
			}
		} else if (preference.getKey().equals("key_barclock_shake_on")) {   //쉐이크 ON한것이고 .
			if ( (Boolean) newValue) {     //켜는 경우 
				if ( BarClockService.appContext == null ) {    //실행을 시켜야 한다. 
					startService(new Intent(this, BarClockService.class));
				}
			} else {
				if ( preferences.getBoolean("key_barclock_on", false) == false && preferences.getBoolean("key_barclock_switch_on", false) == false) {     //나머지도 꺼져 있으면 SERVICE 중지
					stopService(new Intent(this, BarClockService.class));
				}
			}
		} else if (preference.getKey().equals("key_barclock_sync_on")) {
			// Turning sync on runs a sync now. Turning it off zeroes the stored offset and clears
			// the summary.
			if ( (Boolean) newValue ) {
				syncNetworkTime();
			} else {
				SharedPreferences.Editor editor = preferences.edit();
		        editor.putLong("key_barclock_sync_sec", 0);
				editor.commit();
				syncOnPreference.setSummary("");
			}
		} else if (preference.getKey().equals("key_barclock_text_color")) {
			int textColorIndex = Integer.parseInt(newValue.toString());
			textColorList.setSummary(textColorOptions[textColorIndex]);
		} else if (preference.getKey().equals("key_barclock_back_color")) {
			int backColorIndex = Integer.parseInt(newValue.toString());
			backColorList.setSummary(backColorOptions[backColorIndex]);	
		} else if (preference.getKey().equals("key_barclock_shake_level")) {
			int shakeLevelIndex = Integer.parseInt(newValue.toString());
			shakeLevelList.setSummary(shakeOptions[shakeLevelIndex]);	
		}else if (preference.getKey().equals("key_barclock_theme")) {     //테마 바꾸는데 테마가 바뀐게 (예를들면 화이트에서 블랙으로) 변경되었을때 
			// getValue still holds the old theme here. recreate() runs only on a real change, so
			// onCreate applies the new style.
			int prevTheme = Integer.parseInt(themeList.getValue());
			int newTheme = Integer.parseInt(newValue.toString());
			if(prevTheme != newTheme){
				themeList.setSummary(themeOptions[newTheme]);
				recreate();
			}
		} else if (preference.getKey().equals("key_barclock_text_color_change")) {
			if ( (Boolean) newValue )     //시간이바뀔때마다 글자색이 바뀌게 되는 경우 .
				textColorList.setEnabled(false);
			else
				textColorList.setEnabled(true);
		} else if (preference.getKey().equals("key_barclock_back_color_change")) {
			if ( (Boolean) newValue )    //시간이바뀔때마다 배경색이 바뀌게 되는 경우 .
				backColorList.setEnabled(false);
			else
				backColorList.setEnabled(true);
		}else if (preference.getKey().equals("config_language_type")) {   //언어타입 선택한 경우에 
			// Restarts the service and the activity so both pick up the new language. The activity
			// applies it in onCreate through BarClockLanguage.setLanguage.
			int languageIndex = Integer.parseInt(newValue.toString());
			languageTypeList.setSummary(languageTypeOptions[languageIndex]);       //SUMMARY내용 바꿔주고 
			
			// 클릭한 언어를 그대로 적용하고 다시 실행하기 
			stopService(new Intent(this, BarClockService.class));
			startService(new Intent(this, BarClockService.class));
			recreate();
		} else if (preference.getKey().equals("key_auto_sync_on")) {
		} else if (preference.getKey().equals("key_auto_sync_interval")) {
			int syncIntervalIndex = Integer.parseInt(newValue.toString());
			syncIntervalList.setSummary(autoSyncIntervalOptions[syncIntervalIndex]);	
		} else {
			suc = false;
		}
		return suc; 
	}

	/**
	 * Returning true marks the click as handled. Unknown keys return false.
	 */
	public boolean onPreferenceClick(Preference preference) {
		boolean suc = true;
		if (preference.getKey().equals("config_etc_email")) {
			sendEmail();
		} else if (preference.getKey().equals("config_etc_share")) {
			shareApp();
		} else if (preference.getKey().equals("config_etc_rate")) {
			// Both store entries use openStore with different id triples. The first id in each
			// triple is tried first.
			openStore( activityContext, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
		} else if (preference.getKey().equals("config_etc_other")) {
			openStore( activityContext, R.string.str_config_etc_market_other_url, R.string.str_config_etc_google_other_url, R.string.str_config_etc_tstore_other_url);
		} else {
			suc = false;
		}
		return suc;  
	}
	
	/**
	 * Brings the on/off checkbox in line with the stored "key_barclock_on" value, calling
	 * setChecked only when they differ.
	 */
	@Override
	public void onResume() {
		super.onResume();
		boolean barclockOn = preferences.getBoolean("key_barclock_on", false);
		if (barclockOn) {
	        if ( !barClockOnPreference.isChecked() ) {
	        	barClockOnPreference.setChecked(true);
	        }
		} else {
	        if ( barClockOnPreference.isChecked() ) {
	        	barClockOnPreference.setChecked(false);
	        }			
		}

		// Resumes the timer paused in onPause and shows ads again.
		if ( adRefreshTimer != null ) {     //화면에 다시 진입할때 마다 광고날리기 
			adRefreshTimer.resumeTimer();
		}

		if ( wanAds != null ){
			wanAds.showAds(this);
		}
		// ratingCheckInterval회 앱이 실행되면 rating check
		if (runCount % ratingCheckInterval == 0) {
			// 네트웍 서비스가 가능한 상태인 경우
			if( isNetworkAvailable( this ) ) {
		    	// 아직 rating하지 않은 경우
		        if ( !preferences.getBoolean("RATING_DONE", false)) {
		        	// Shown at every tenth count while online and not yet rated. With runCount 20,
		        	// for example, the prompt appears on each resume until a button or a store
		        	// launch changes the count.
		        	showRateDialog();  		    	
		        }
		    }
		    // 네트웍 서비스가 연결되지 않은 경우, penalty를 주고 다음 기회를 돌린다.
		    else {
		    	// Offline at a check moves 20 back to 15, so the next check comes after five more
		    	// launches.
		    	runCount = runCount - ratingRunPenalty;    //5정도 감소시킨다. 
		  		SharedPreferences.Editor editor = preferences.edit();
		  		editor.putInt("RUN", runCount);
		  		editor.commit();
		    }
		}
	}
}
