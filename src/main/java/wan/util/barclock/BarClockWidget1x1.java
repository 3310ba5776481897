/*
 * Runs a 1x1 home-screen widget that toggles the bar clock on or off. A click broadcasts
 * ACTION_CLICK back to this provider, which flips the stored preference, starts or stops
 * BarClockService as needed, and redraws every widget instance. The same broadcast is sent by the
 * service's notification toggle, so both controls share one handler.
 */
package wan.util.barclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class BarClockWidget1x1 extends AppWidgetProvider {
	String clickAction = "wan.util.barclock.ACTION_CLICK";

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // Other actions, including the standard widget updates, are handled by super.onReceive.
        if (intent.getAction().equals(clickAction))
        {
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    		SharedPreferences.Editor editor = prefs.edit();
    		boolean isOn = prefs.getBoolean("key_barclock_on", true);
    		
    		if (isOn)
    		{
    			editor.putBoolean("key_barclock_on", false);
    			editor.commit();
    			if (BarClockConfigActivity.barClockOnPreference != null)
    			    BarClockConfigActivity.barClockOnPreference.setChecked(false);
    			
    			// Turning off stops the service only when neither shake nor switch is enabled,
    			// since those options both run through the service.
    			if (!prefs.getBoolean("key_barclock_shake_on", false) && !prefs.getBoolean("key_barclock_switch_on", false))
    				context.stopService(new Intent(context, BarClockService.class));
    		}
    		else
    		{
    			editor.putBoolean("key_barclock_on", true);
    			editor.commit();
    			if (BarClockConfigActivity.barClockOnPreference != null)
    			    BarClockConfigActivity.barClockOnPreference.setChecked(true);

    			// A null appContext means no service instance is alive, so this avoids starting a
    			// second one.
    			if (BarClockService.appContext == null)
                    context.startService(new Intent(context, BarClockService.class));
    		}

    		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    		ComponentName componentName = new ComponentName(context, BarClockWidget1x1.class);
    		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

    		// refresh all widgets
    		onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
        }	
	}
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	// One RemoteViews is shared by all widgets; every widget gets the same icon because the
    	// preference is the same for each.
    	RemoteViews  remoteViews = new RemoteViews(context.getPackageName(), R.layout.barclock_widget1x1);

    	Intent intent = new Intent(clickAction);
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	remoteViews.setOnClickPendingIntent(R.id.icon, pendingIntent);
    	
        for (int widgetId : appWidgetIds) {
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    		boolean isOn = prefs.getBoolean("key_barclock_on", true);
    		
    		if (isOn)
    			remoteViews.setImageViewResource(R.id.icon, R.drawable.icon_on);
    		else
    			remoteViews.setImageViewResource(R.id.icon, R.drawable.icon_off);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }
}
