/*
 * Runs a home-screen clock widget that shows a saved city's name, local time and weekday, read
 * from the content provider of the package SYSInfo.getInstdPkgName reports, and lets the user step
 * through those cities. Per-widget state lives in default SharedPreferences keyed by widget id:
 * current, next and previous row idx, city text, server time, time zone and full time. Every
 * render path reads or rewrites that state. A repeating AlarmManager broadcast per widget arrives
 * as an update, and onUpdate moves the stored time on by one minute; button broadcasts come back
 * through onReceive to step, refresh or open the main app. The nested service keeps a content
 * observer on the provider, which re-renders all widgets on change, and a screen receiver that
 * cancels the alarms on screen off and restores them from a saved id list on screen on.
 */
package com.velterex.icweather.widget.classic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Most members are static, so the nested service, its observer threads and the receivers share
 * them without an instance. The handler and the animation helpers belong to the provider object
 * that received the broadcast.
 */
public class Widget_time_2_1 extends AppWidgetProvider {
	private static final String LOG_TAG = "AppWidgetProvider";
	/**
	 * Scheme of the data URI on every intent built here. Intent equality compares data, so widgets
	 * with different ids get separate PendingIntents and alarms, and onReceive uses the scheme to
	 * tell its own alarm updates from the system's.
	 */
	public static final String URI_SCHEME = "widget_scheme_time_2_1";
    /**
     * SharedPreferences key under which stopTimer saves the JSON list of widget ids that
     * startTimer and the boot branch read back.
     */
    private static final String pref_name = "widgetId_time_2_1";
    /**
     * SYS_LANG ends up as one of seven codes and is used as a column suffix in the localized name
     * queries; CONTI_LANG keeps the raw preference value and feeds MyFunc.getLocale.
     */
    private static String SYS_LANG, CONTI_LANG;
    private static Context context;
    /**
     * Held statically so onDeleted can stop the same service; only onEnabled and the service
     * restarting itself assign it, so in a fresh process it can still be null.
     */
    private static Intent myServiceIntent;
    /**
     * Set when the last widget is deleted; MyService.onDestroy checks it to decide whether to
     * start itself again.
     */
    public static boolean isOnDeleted = false;
    /**
     * Created with the looper of the thread that constructs this provider; the update animation
     * posts its frames here.
     */
    Handler handler = new Handler();

    /**
     * Runs when the first widget of this kind is added: records the language settings, then starts
     * MyService. When the language preference reads back null it returns early and the service is
     * not started.
     */
    @SuppressWarnings("deprecation")
    @Override
	public void onEnabled(Context context) {
    	Widget_time_2_1.context = context;
    	
    	// Set based on the language of country as default
    	CONTI_LANG = SYS_LANG = SYSInfo.readOtherAppPref(context, "pref_lang", "en");
        if(CONTI_LANG == null) {
        	Log.e("setLang", "Not found this package");
        	return;
        } else {
    		// Any value outside the seven codes, for example "es", falls back to "en" for
    		// SYS_LANG, while CONTI_LANG still holds "es".
    		if( !SYS_LANG.equals("en") && !SYS_LANG.equals("tw") && !SYS_LANG.equals("cn") && !SYS_LANG.equals("jp") && !SYS_LANG.equals("ko") && !SYS_LANG.equals("de") && !SYS_LANG.equals("fr") ) { 
    			SYS_LANG = "en"; 
    		}

    	    // Both values are stored so later broadcasts such as onUpdate and clearWidgetData can
    	    // rebuild the locale without reading the other app's preference again.
    	    SYSInfo.setDefSharedPref(context, "CONTI_LANG", CONTI_LANG);
    	    SYSInfo.setDefSharedPref(context, "SYS_LANG", SYS_LANG);

    		MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);
        }
        
    	myServiceIntent = new Intent(context, MyService.class);
        context.startService(myServiceIntent);
		super.onEnabled(context);
	}

    public static RemoteViews registerRemoteviewEvent(Context context, int appWidgetId, AppWidgetManager appWidgetManager, RemoteViews remoteView) {
        // Register an onClickListener for [update]
        Intent resultValue = new Intent();
        resultValue.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_UPDATE");
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Without this data URI, intents for different widgets would differ only in extras, which
        // PendingIntent matching ignores, and all widgets would share one intent per button.
        resultValue.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, resultValue, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.update, pendingIntent);
        
        // Register an onClickListener for [left]
        resultValue = new Intent();
        resultValue.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_PREV");
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        resultValue.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, 1, resultValue, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.btnleft, pendingIntent1);

        // Register an onClickListener for [right]
        resultValue = new Intent();
        resultValue.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_NEXT");
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        resultValue.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 2, resultValue, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.btnright, pendingIntent2);

        // Register an onClickListener for [myWeather]
        resultValue = new Intent();
        resultValue.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_ICWEATHER");
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        resultValue.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
        PendingIntent pendingIntent3 = PendingIntent.getBroadcast(context, 3, resultValue, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.widget_bg, pendingIntent3);

        return remoteView;
	}

    /**
     * Scans from the first row and returns the position of the first row whose idx equals selIdx,
     * leaving the cursor on that row. It returns -1 for an empty cursor or no match, and in that
     * case the cursor has moved past the last row. Example: idx values "3","5","8" with selIdx "5"
     * give 1.
     */
    private static int getCurrentPosition(Cursor cursor, String selIdx) {
    	String idx;
    	int currPosition = -1;

    	if (cursor.moveToFirst()) {
    		// Move Cursor to specific position
    		for (int index = 0; index < cursor.getCount(); index++) {
    			idx = cursor.getString(cursor.getColumnIndex("idx"));
    			if (idx.equals(selIdx)) {
    				currPosition = cursor.getPosition();
    				break;
    			} else {
    				// Advancing only on a miss keeps the cursor parked on the matched row for the
    				// caller.
    				cursor.moveToNext();
    			}
    		}

    		return currPosition;
    	} else {
    		return currPosition;
    	}
    }
    
    /**
     * Saves the current row's idx as gridIdx and its wrapped neighbours as gridNextIdx and
     * gridPrevIdx. The cursor must already sit on currPosition, because the current idx is read
     * before any move. Afterwards it is left on the previous row, so callers move it back before
     * reading the row again.
     */
    private static void setCurNextPrevIdx(Context context, int appWidgetId, Cursor cursor, int totalCount, int currPosition) {
		int nextCursorPos, prevCursorPos;
		
		// Wrap-around: with 3 rows, position 2 has next 0 and previous 1, and position 0 has
		// previous 2; with a single row both neighbours are that row itself.
		if (currPosition == totalCount - 1) {
			nextCursorPos = 0;
		} else {
			nextCursorPos = currPosition + 1;
		}
		if (currPosition == 0) {
			prevCursorPos = totalCount - 1;
		} else {
			prevCursorPos = currPosition - 1; 
		}
		
		// Set current gridIdx
		SYSInfo.setDefSharedPref(context, appWidgetId, "gridIdx", cursor.getString(cursor.getColumnIndex("idx")));
		// Set next gridIdx
		cursor.moveToPosition(nextCursorPos);
		SYSInfo.setDefSharedPref(context, appWidgetId, "gridNextIdx", cursor.getString(cursor.getColumnIndex("idx")));
		// Set prev gridIdx
		cursor.moveToPosition(prevCursorPos);
		SYSInfo.setDefSharedPref(context, appWidgetId, "gridPrevIdx", cursor.getString(cursor.getColumnIndex("idx")));
    }

	/**
	 * Renders one widget from the row the cursor is on: language setup, city name, local time and
	 * weekday, then alarm reset and click intents. It also stores serverTime, userTimeInMillis,
	 * timeZoneId, gridCity and gridFullTime for the widget, which updateFullTime and onUpdate read
	 * later instead of querying again. Returns null, without touching the views, when the language
	 * preference reads back null.
	 */
	private static RemoteViews setSrcDBChangedRemoteview(Context context, int appWidgetId, RemoteViews remoteView, Cursor wCursor) {
		// Set based on the language of country as default
		CONTI_LANG = SYS_LANG = SYSInfo.readOtherAppPref(context, "pref_lang", "en");
        if(CONTI_LANG == null) {
    		Log.e("setLang", "Not found this package");
    		return null;
        } else {
            if( !SYS_LANG.equals("en") && !SYS_LANG.equals("tw") && !SYS_LANG.equals("cn") && !SYS_LANG.equals("jp") && !SYS_LANG.equals("ko") && !SYS_LANG.equals("de") && !SYS_LANG.equals("fr") ) { 
            	SYS_LANG = "en"; 
            }
            
    	    SYSInfo.setDefSharedPref(context, "CONTI_LANG", CONTI_LANG);
    	    SYSInfo.setDefSharedPref(context, "SYS_LANG", SYS_LANG);
    	    
        	MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);
        }

        // ** localized city or state name ** 
        String AUTHORITY = SYSInfo.getInstdPkgName(context);
        // state_city_id is expected as kind, underscore, idx: "city_12" queries the city table and
        // any other kind, for example "state_7", the state table, with SYS_LANG choosing the
        // column such as city_en. A value with no underscore, or null, skips the lookup and leaves
        // city null.
        String state_city_id = wCursor.getString(wCursor.getColumnIndex("state_city_id"));
        String city = null;
        if(state_city_id != null && state_city_id.indexOf("_") != -1) {
        	String state_city = state_city_id.split("_")[0];
        	// Only the second underscore-separated piece is used as the idx.
        	String idx = state_city_id.split("_")[1];

        	if(state_city.contains("city")) {
        		// The country column is selected too, but only the localized city or state column
        		// is read from the result.
        		String sql = "select city_" + SYS_LANG + "," + "country_" + SYS_LANG + " " + 
		                 	 "from city inner join country on city.countryCode=country.country_code " + 
		                 	 "where city.idx=" + "'" + idx + "'";

        		Cursor cursor_city_lang = context.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/globalweather_db/city/1"), null, sql, null, null);
       	    	// When no row matches, city stays null and the fallback below shows the raw city
       	    	// column of the widget row.
       	    	if (cursor_city_lang.moveToFirst()) {
       	    		city = cursor_city_lang.getString(cursor_city_lang.getColumnIndex("city_" + SYS_LANG));
       	    	}
	    	    cursor_city_lang.close();
        	} else {
				String sql = "select state_" + SYS_LANG + "," + "country_" + SYS_LANG + " " + 
						 	 "from state inner join country on state.countryCode=country.country_code " + 
						 	 "where state.idx=" + "'" + idx + "'";

				Cursor cursor_state_lang = context.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/globalweather_db/state/1"), null, sql, null, null);
				if (cursor_state_lang.moveToFirst()) {
					city = cursor_state_lang.getString(cursor_state_lang.getColumnIndex("state_" + SYS_LANG));
				}
				cursor_state_lang.close();
        	}
        }
        
        // A custom name takes precedence. Otherwise the localized name is used for DB entries, or
        // the raw city column when none was found (state_city_id "N/A" or null).
        if(wCursor.getString(wCursor.getColumnIndex("custom_cityName")) == null) {
            if(city != null) {	// DB's myWeather
            	// Set the city
            	remoteView.setTextViewText(R.id.gridCity, city);

            	// save in shared preferences
            	SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity", city);
            } else {		// Default myWeather
            	// Set the city
            	remoteView.setTextViewText(R.id.gridCity, wCursor.getString(wCursor.getColumnIndex("city")));
            	
            	// save in shared preferences
            	SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity", wCursor.getString(wCursor.getColumnIndex("city")));
            }
    	} else {
    		// Set the city
    		remoteView.setTextViewText(R.id.gridCity, wCursor.getString(wCursor.getColumnIndex("custom_cityName")));
    		
    		// Save in shared preferences
    		SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity", wCursor.getString(wCursor.getColumnIndex("custom_cityName")));
    	}

        // set the new time
    	String serverTime = wCursor.getString(wCursor.getColumnIndex("serverTime"));
    	// userTimeInMillis is held as text in the row and parsed here; a non-numeric value throws
    	// NumberFormatException.
    	long userTimeInMillis = Long.parseLong(wCursor.getString(wCursor.getColumnIndex("userTimeInMillis")));
    	// Milliseconds since the stored user time.
    	long diffTime = System.currentTimeMillis() - userTimeInMillis;
    	String timeZoneId = wCursor.getString(wCursor.getColumnIndex("time_zone"));
    	// timeZoneConvert gets the server time, the zone and the elapsed milliseconds. A null
    	// result leaves time and date unset in this RemoteViews, and nothing is stored under
    	// gridFullTime.
    	String gridFullTime = MyFunc.timeZoneConvert(serverTime, timeZoneId, diffTime);

    	// These three values let updateFullTime recompute the time later without a cursor.
    	SYSInfo.setDefSharedPref(context, appWidgetId, "serverTime", serverTime);
    	SYSInfo.setDefSharedPref(context, appWidgetId, "userTimeInMillis", userTimeInMillis);
    	SYSInfo.setDefSharedPref(context, appWidgetId, "timeZoneId", timeZoneId);

        Calendar cal = Calendar.getInstance();

    	if(timeZoneId != null && gridFullTime != null) {
            cal.setTime(MyFunc.strToDate(gridFullTime));

    		SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime", gridFullTime);
    		
            // Set the time
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
            String gridTime = sdf.format(cal.getTime());
        	remoteView.setTextViewText(R.id.gridTime, gridTime);
    	  
            // Set the date
            String week;
            SimpleDateFormat sdf1 = new SimpleDateFormat("EEEE", MyFunc.NOW_LOCALE);
            week = sdf1.format(cal.getTime());
            remoteView.setTextViewText(R.id.gridDate, week + ", " + MyFunc.getDate(gridFullTime));	// Set the date
    	}
    	
        // update the time using alarmManager
        cancelOneAlarm(context, appWidgetId);
        setAlarm(context, appWidgetId);
		
		// A full update replaces all click intents, so they are attached again before returning.
		return registerRemoteviewEvent(context, appWidgetId, AppWidgetManager.getInstance(context), remoteView);
	}
    
    /**
     * Resets each given widget to a placeholder. It removes the widget's stored prefs, shows "N/A"
     * for city and time, and shows the current system weekday and date, then pushes a full update
     * with click intents. One RemoteViews is reused across the ids, and each pass sets the same
     * views again.
     */
    public static void clearWidgetData(Context context, int[] appWidgetIds) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_time_2_1);
        // Reads the language stored by onEnabled, defaulting to "en", so the weekday name follows
        // it.
        CONTI_LANG = SYSInfo.getDefSharedPref(context, "CONTI_LANG", "en");
		MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);
        for (int appWidgetId : appWidgetIds) {
            // Set the city
        	SYSInfo.remBasicDefSharedPref(context, appWidgetId, "Widget_time_2_1");
        	remoteView.setTextViewText(R.id.gridCity, "N/A");

        	// set the default time
        	Calendar cal = Calendar.getInstance();
        	// The system date is parsed and reformatted as "yyyy-MM-dd HH:mm:ss", the string
        	// handed to MyFunc.getDate below.
        	cal.setTime(MyFunc.strToDate(MyFunc.getSysDate()));
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", MyFunc.CONF_LOCALE);
        	String gridFullTime = sdf.format(cal.getTime());
            remoteView.setTextViewText(R.id.gridTime, "N/A");
            
            String week;
            SimpleDateFormat sdf1 = new SimpleDateFormat("EEEE", MyFunc.NOW_LOCALE);
            week = sdf1.format(cal.getTime());
            remoteView.setTextViewText(R.id.gridDate, week + ", " + MyFunc.getDate(gridFullTime));	// Set the date
            
            remoteView = registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);
            appWidgetManager.updateAppWidget(appWidgetId, remoteView);
		}
    }

    /**
     * Re-renders every widget of this provider after the source database changes. Rows of
     * myWeather joined with cache_myWeather are read in contiCode, idx order, the same order the
     * NEXT and PREV buttons step through. Each widget keeps its saved row if it still exists, else
     * moves to its saved next row, else to the first row. A widget whose saved row is gone and
     * that has no saved next row is skipped, and with no rows at all every widget is cleared to
     * placeholders.
     */
    public static void notifySrcDBChanged(Context context) {
    	int currPosition;
    	int totalCount;
    	String selIdx;	
    	String gridNextIdx;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews remoteView;
        ComponentName componentName = new ComponentName(context, Widget_time_2_1.class); 
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);

        String sql = "select " +
		 	 		 "a.idx, a.city, custom_cityName, serverTime, userTimeInMillis, time_zone, state_city_id, " +
		 	 		 "sun_rise, sun_set, temp_value, speed_name, wea_num, wea_icon " +
                     "from " + 
                     "myWeather as a " + "inner join " + 
                     "cache_myWeather as b" + " " + 
                     "on " + 
                     "a.idx=b.myWeather_id " + 
                     "order by contiCode,a.idx ASC";

        Cursor wCursor = context.getContentResolver().query(Uri.parse("content://" + SYSInfo.getInstdPkgName(context) + "/myweather_db/myWeather/1"), null, sql, null, null);
        String defGridIdx = "";
        if(wCursor.getCount() != 0) {
        	if (wCursor.moveToFirst()) {
        		defGridIdx = wCursor.getString(wCursor.getColumnIndex("idx"));
        	}

        	for (int appWidgetId : appWidgetIds) {
        	    // A widget that never stored a gridIdx defaults to the first row's idx.
        	    selIdx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridIdx", defGridIdx);

        	    currPosition = getCurrentPosition(wCursor, selIdx);

        	    // Example: a widget showing idx "5" whose row was deleted, with "8" saved as next,
        	    // now shows "8"; if "8" is gone too it falls back to position 0.
        	    if(currPosition == -1) {	// not found
        	    	gridNextIdx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridNextIdx", "");
    	    		if(gridNextIdx.equals("")) {	// Never swipe and does not exist idx
    	    			continue;
    	    		} else {
    	    			currPosition = getCurrentPosition(wCursor, gridNextIdx);	// get the latest idx pos
	        			if(currPosition == -1) {	// there are no idx in existed cursor position
	        				currPosition = 0;
	        				wCursor.moveToFirst();
	        			}
        	    	}
        	    }

        	    totalCount = wCursor.getCount();
        	    setCurNextPrevIdx(context, appWidgetId, wCursor, totalCount, currPosition);

        	    // setCurNextPrevIdx left the cursor on the previous row, so it is moved back to
        	    // the current row before rendering.
        	    wCursor.moveToPosition(currPosition);
        	    
        		remoteView = setSrcDBChangedRemoteview(context, appWidgetId, new RemoteViews(context.getPackageName(), R.layout.widget_time_2_1), wCursor);

                appWidgetManager.updateAppWidget(appWidgetId, remoteView);
        	}
        	
            // One cursor serves every widget in the loop and is closed only after the last one.
            wCursor.close();
        } else {
        	wCursor.close();
        	clearWidgetData(context, appWidgetIds);
    	}
    }
    
    /**
     * Stores the list as one JSON array string; for ids 3 and 17 the text is ["3","17"]. An empty
     * list stores null, which SharedPreferences treats as removing the key. commit writes
     * synchronously, so a read right after sees the new value.
     */
    public static void setStringArrayPref(Context context, String key, ArrayList<String> values) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < values.size(); i++) {
            jsonArray.put(values.get(i));
        }
        if (!values.isEmpty()) {
            editor.putString(key, jsonArray.toString());
        } else {
            editor.putString(key, null);
        }
        editor.commit();
    }
    
    /**
     * Parses the JSON array stored by setStringArrayPref. It always returns a list, never null:
     * the list is empty when the key is missing or its text is not a JSON array.
     */
    public static ArrayList<String> getStringArrayPref(Context context, String key) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString(key, null);
        ArrayList<String> values = new ArrayList<String>();
        try {
	        if (json != null) {
	                JSONArray jsonArray = new JSONArray(json);
	                for (int i = 0; i < jsonArray.length(); i++) {
		                String value = jsonArray.optString(i);
		                values.add(value);
	                }

	                return values;
	        }
        } catch (JSONException e) { e.printStackTrace(); }
        
        return values;
    }
    
    /**
     * Parses each string as an int; a non-numeric entry throws NumberFormatException and stops the
     * conversion.
     */
    private static int[] convStrary2Intary(String[] string) {
        int[] number = new int[string.length];
        for (int i = 0; i < string.length; i++) {
            number[i] = Integer.parseInt(string[i]);
        }
        return number;
    }
    
	/**
	 * Resumes the clocks after screen on or a service restart, using the id list saved by
	 * stopTimer rather than asking AppWidgetManager. For each saved id it recomputes the time,
	 * registers the minute alarm again and pushes just the new time text.
	 */
	private static void startTimer(Context context) {
		String gridTime;
		ArrayList<String> list = getStringArrayPref(context, pref_name);
	    if (list != null) {
	        // Getting appWidgetIds from the latest AppWidget broadcast 
	        String[] appWidgetIds = list.toArray(new String[0]);
	        int[] intAppWidgetIds = convStrary2Intary(appWidgetIds);
	
	        for (int appWidgetId : intAppWidgetIds) {
	        	// setAlarm reads the gridFullTime that updateFullTime has just stored, so this
	        	// call must come first for the alarm to align with the new seconds.
	        	gridTime = updateFullTime(context, appWidgetId);
	    	    
	           // update the time using alarmManager
	           setAlarm(context, appWidgetId);
	           
	           AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	           RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_time_2_1);
	           
	   		   // Update the time
	 		   if(gridTime != null) {
	 			   remoteView.setTextViewText(R.id.gridTime, gridTime);
	 		   }
	   		
	   		   // The click intents are set again, and it is pushed as a partial update that keeps
	   		   // the rest of what the widget shows.
	   		   remoteView = registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);	// Register remote view event
	   		   appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteView);

	       }
	    }
	}

	/**
	 * Recomputes a widget's full time from the values setSrcDBChangedRemoteview stored, saves it
	 * as gridFullTime and returns it as "HH:mm", or null when the conversion gives null. A widget
	 * that never stored userTimeInMillis, read as 0 by default, falls back to the system date and
	 * time.
	 */
	private static String updateFullTime(Context context, int appWidgetId) {
		// set the new time
		String serverTime = SYSInfo.getDefSharedPref(context, appWidgetId, "serverTime", MyFunc.getSysDate());
		long userTimeInMillis = SYSInfo.getDefSharedPref(context, appWidgetId, "userTimeInMillis", 0);
	    String timeZoneId = SYSInfo.getDefSharedPref(context, appWidgetId, "timeZoneId", MyFunc.DEF_TIME_ZONE_ID);
		String gridFullTime;
		if(userTimeInMillis > 0) {
			// The same elapsed-time calculation as in setSrcDBChangedRemoteview, now taken against
			// the current clock.
			long diffTime = System.currentTimeMillis() - userTimeInMillis;
	    	gridFullTime = MyFunc.timeZoneConvert(serverTime, timeZoneId, diffTime);
		} else {
			gridFullTime = MyFunc.getSysDate();
		}
	    
	    /* set the new time */
	    String gridTime = null;
	    if(gridFullTime != null) {
    		SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime", gridFullTime);
    		
		    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
		    gridTime = sdf.format(MyFunc.strToDate(gridFullTime));
    	}
	    
	    return gridTime;
	}
	
	/**
	 * Pauses the clocks: saves the ids of all current widgets, then cancels their minute alarms.
	 * The saved list is what startTimer and the boot branch read later; with no widgets the
	 * previously saved list stays in place.
	 */
	private static void stopTimer(Context context) {
		// Register AppWidgetProvider to get appWidgetIds
		ComponentName componentName = new ComponentName(context, Widget_time_2_1.class); 
		int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);

		// Save the id of all widgets as a string in default SharedPreferences
		if(appWidgetIds.length > 0) {
			// Example: Arrays.toString of {3, 17} is "[3, 17]". Splitting on the brackets gives ""
			// and "3, 17", and splitting piece 1 on ", " gives "3" and "17". With no widgets, "[]"
			// yields a single piece, which is why the length check guards this line.
			String[] ids = Arrays.toString(appWidgetIds).split("[\\[\\]]")[1].split(", ");
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(ids));
			setStringArrayPref(context, pref_name, list);
		}
		
		// Cancel the timers
		cancelAlarm(context, appWidgetIds);
	}  
	  
	/**
	 * Handles each minute tick and any system update. For each widget it reads the saved city and
	 * gridFullTime, moves the time on by one minute, saves it back and redraws city, time and
	 * weekday with a full update. Example: a stored time of 10:59:30 becomes 11:00:30 and shows
	 * 11:00, and at 23:59 the weekday rolls over too. A widget whose city is "N/A" shows "N/A" for
	 * the time but still advances and stores it.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		CONTI_LANG = SYSInfo.getDefSharedPref(context, "CONTI_LANG", "en");
		MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);
	    
		// One Calendar is reused across widgets; each pass sets its time again before use.
		Calendar cal = Calendar.getInstance();
		
	    for (int appWidgetId : appWidgetIds) {
			RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_time_2_1);

			// Set the city
	    	String gridCity = SYSInfo.getDefSharedPref(context, appWidgetId, "gridCity", "N/A");
	    	remoteView.setTextViewText(R.id.gridCity, gridCity);

            // Set the time
			String gridFullTime = SYSInfo.getDefSharedPref(context, appWidgetId, "gridFullTime", MyFunc.getSysDate());
		 	cal.setTime(MyFunc.strToDate(gridFullTime));
		 	cal.add(Calendar.MINUTE, 1);

		 	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", MyFunc.CONF_LOCALE);
		 	gridFullTime = sdf.format(cal.getTime());
		 	if(gridCity.equals("N/A")) {
		 		remoteView.setTextViewText(R.id.gridTime, "N/A");
		 	} else {
		 		SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
		 		String gridTime = sdf1.format(cal.getTime());
		 		remoteView.setTextViewText(R.id.gridTime, gridTime);
		 	}
	 	  
            // save to shared preferences
            SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime", gridFullTime);

			// Set the date
			String week;
			SimpleDateFormat sdf1 = new SimpleDateFormat("EEEE", MyFunc.NOW_LOCALE);
			week = sdf1.format(cal.getTime());
			remoteView.setTextViewText(R.id.gridDate, week + ", " + MyFunc.getDate(gridFullTime));	// Set the date
	 		
	 		// Tell the AppWidgetManager to perform an update on the current app widget
		    remoteView = registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);
		    appWidgetManager.updateAppWidget(appWidgetId, remoteView);
	 	}
	}

	/**
	 * Schedules the per-widget minute tick: a repeating ELAPSED_REALTIME alarm that sends
	 * ACTION_APPWIDGET_UPDATE with this widget's id and the URI_SCHEME data, so onReceive treats
	 * it as its own tick. The first trigger comes when the stored gridFullTime would reach its
	 * next whole minute: seconds 45 give 15 s, seconds 0 a full 60 s. Repeats use MyFunc.oneMins,
	 * and setting an alarm with an equal PendingIntent replaces the earlier one.
	 */
	public static void setAlarm(Context context, int appWidgetId) {
		// Obtain a calendar object
        String gridFullTime = SYSInfo.getDefSharedPref(context, appWidgetId, "gridFullTime", MyFunc.getSysDate());
     	Calendar cal = Calendar.getInstance();
     	cal.setTime(MyFunc.strToDate(gridFullTime));

	    Intent widgetUpdate = new Intent();
	    widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	    // Extras do not count in PendingIntent matching, so cancelOneAlarm and cancelAlarm still
	    // find this alarm though they put EXTRA_APPWIDGET_ID instead.
	    widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId } );
	    widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));

	    // Fire the widget update broadcast at the start of the next minute
	    PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT );
	    AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    
	    // Register alarmManager
	    alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, 
					    	SystemClock.elapsedRealtime() + (60 - cal.get(Calendar.SECOND))*1000, 
					    	MyFunc.oneMins, newPending );
	}

	/**
	 * Cancels one widget's minute alarm by rebuilding a PendingIntent with the same action, data
	 * URI and request code as setAlarm.
	 */
	public static void cancelOneAlarm(Context context, int appWidgetId) {
		Intent widgetUpdate = new Intent();
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));

	    // cancel alarmManager
		PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT );
		AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(newPending);
	}
	
	/**
	 * Does what cancelOneAlarm does for each id in turn; an empty array cancels nothing.
	 */
	public static void cancelAlarm(Context context, int[] appWidgetIds) {
	    // cancel alarmManager
		for (int appWidgetId : appWidgetIds) {
			Intent widgetUpdate = new Intent();
			widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));

			PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT );
			AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			alarms.cancel(newPending);
		}
	}
	
	/**
	 * Cancels the alarms and removes the stored prefs of the deleted widgets. When none of this
	 * provider's widgets remain and the service intent is known, it sets isOnDeleted before
	 * stopping MyService, which keeps MyService.onDestroy from starting the service again.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
	    cancelAlarm(context, appWidgetIds);

	    // clear all widget shared preferences when these widgets are deleted
	    for (int appWidgetId : appWidgetIds) {
			// Clear the data
        	SYSInfo.remBasicDefSharedPref(context, appWidgetId, "Widget_time_2_1");
		}

	    ComponentName componentName = new ComponentName(context, Widget_time_2_1.class); 
		int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);
	    if (ids.length == 0 && myServiceIntent != null) {
	        // No widgets left, so stop the service
	    	isOnDeleted = true;
	    	context.stopService(myServiceIntent);
	    }
	    
	    super.onDeleted(context, appWidgetIds);
    }
	
    /**
     * Entry point for every broadcast to this provider. It first re-attaches click intents to all
     * widgets, then dispatches on the action: boot, the four button actions, widget deletion and
     * widget update. Any other action goes straight to the superclass.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_time_2_1);
        
        // Get all ids
        ComponentName componentName = new ComponentName(context, Widget_time_2_1.class); 
        int [] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
			// Every broadcast re-attaches the four click intents to all widgets, as a partial update
			// that keeps what each widget shows.
			remoteView = registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);	// Register remote view event
	        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteView);
		}
        
        // Alarms do not survive a reboot, so they are registered again for the ids saved by
        // stopTimer, which the shutdown receiver calls. updateFullTime runs before setAlarm so
        // each alarm aligns to freshly computed seconds.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
        	// set an alarm every minute for updating time 
        	// update the time using alarmManager
        	ArrayList<String> list = getStringArrayPref(context, pref_name);
    	    if (list != null) {
    	        // Getting appWidgetIds from the latest AppWidget broadcast 
    	        String[] appWidgetIdsStr = list.toArray(new String[0]);
    	        int[] intAppWidgetIds = convStrary2Intary(appWidgetIdsStr);
    	        
    	        for (int appWidgetId : intAppWidgetIds) {
    	        	updateFullTime(context, appWidgetId);
    	        	cancelOneAlarm(context, appWidgetId);
    	        	setAlarm(context, appWidgetId);
    	        }
    	    }

        } else if(intent.getAction().equals("com.velterex.icweather.widget.classic.ACTION_WIDGET_UPDATE")) {
        	// Both MyFunc network checks must pass; either failing shows the network error toast
        	// and skips the refresh.
        	if(!MyFunc.isNetWorkConn(context)) {
        		Toast.makeText(context, context.getString(R.string.strNetErr), Toast.LENGTH_LONG).show();
        		super.onReceive(context, intent);
        		return;
        	}

        	if(!MyFunc.isNetworkAvailable(context)) {	// Try and see it server valid
        		Toast.makeText(context, context.getString(R.string.strNetErr), Toast.LENGTH_LONG).show();
        		super.onReceive(context, intent);
        		return;
        	}

        	appWidgetManager = AppWidgetManager.getInstance(context);
        	
        	// The widget id comes from the extra that registerRemoteviewEvent put on the refresh
        	// intent.
        	int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            String idx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridIdx", "");
            
            RemoteViews remoteView1 = new RemoteViews(context.getPackageName(), R.layout.widget_time_2_1);
            // Widget_update gets the widget's current row idx; its isUpdate field is polled below
            // to end the animation.
            Widget_update update = new Widget_update(context, idx);

            final AppWidgetManager manager = appWidgetManager;

            // Show the update animation until the refresh finishes or times out
            Thread thread = new Thread() {
                public void run() {
                	remoteView1.setViewVisibility(R.id.update, View.GONE);
    				remoteView1.setViewVisibility(R.id.update_anim, View.VISIBLE);

    				// Instruct the widget manager to update the widget
        		    manager.partiallyUpdateAppWidget(appWidgetId, remoteView1);
        		    
                    // StartAnimation posts the first frame at once; each frame reposts itself
                    // every 200 ms until StopAnimation runs.
                    AnimateRunnable anim = StartAnimation(context, remoteView1, appWidgetId);	// Start animation

                    int count = 0;
                    while (!update.isUpdate) {
                    	try {
                    		Thread.sleep(1000);// sleep for 1 second
                    	} catch (InterruptedException e) {
                    		e.printStackTrace();
                            this.interrupt();
                        }

                    	// Ten one-second sleeps put the timeout at about 10 s.
                    	count++;
                    	if(count == 10) {
                    		// Timeout, and stop the refer thread
                    		update.stopReferThread();
                    		break;
                    	}
                    }

                    if(anim != null) { StopAnimation(anim); }	// Stop animation

                    remoteView1.setViewVisibility(R.id.update_anim, View.GONE);
     				remoteView1.setViewVisibility(R.id.update, View.VISIBLE);

    				// Instruct the widget manager to update the widget
        		    manager.partiallyUpdateAppWidget(appWidgetId, remoteView1);
                }
            };
            thread.start();
        } else if(intent.getAction().equals("com.velterex.icweather.widget.classic.ACTION_WIDGET_NEXT")) {
        	int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        	
            int currPosition;	
            int totalCount;
            String gridNextIdx;
            String selIdx;
            
            String sql = "select " +
     	 		 		 "a.idx, a.city, custom_cityName, serverTime, userTimeInMillis, time_zone, state_city_id, " +
     	 		 		 "sun_rise, sun_set, temp_value, speed_name, wea_num, wea_icon " +
                         "from " + 
                         "myWeather as a " + "inner join " + 
                         "cache_myWeather as b" + " " + 
                         "on " + 
                         "a.idx=b.myWeather_id " + 
                         "order by contiCode,a.idx ASC";

            Cursor cursor = context.getContentResolver().query(Uri.parse("content://" + SYSInfo.getInstdPkgName(context) + "/myweather_db/myWeather/1"), null, sql, null, null);
            
            if (cursor == null) { 
            	Toast.makeText(context, context.getString(R.string.strMissTitle), Toast.LENGTH_SHORT).show();
    	    	return;
    	    }
            
        	// An empty value means setCurNextPrevIdx never ran for this widget, so there is
        	// nothing to step to.
        	gridNextIdx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridNextIdx", "");
    		if(gridNextIdx.equals("")) {	// Never swipe and does not exist idx
    			cursor.close();
    			super.onReceive(context, intent);
		        return;
    		} else {
    			selIdx = gridNextIdx;
    		}
    		
    		// Get current position
    		currPosition = getCurrentPosition(cursor, selIdx);
    		if(currPosition != -1) {	// Found
	    	    // save current and prev gridIdx
	    	    totalCount = cursor.getCount();
	    	    setCurNextPrevIdx(context, appWidgetId, cursor, totalCount, currPosition);

	        	// move to position
	    		if(cursor.moveToPosition(currPosition)) {
	    			appWidgetManager = AppWidgetManager.getInstance(context);
	    	        remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_time_2_1);
	    	        remoteView = setSrcDBChangedRemoteview(context, appWidgetId, remoteView, cursor);
	    			appWidgetManager.updateAppWidget(appWidgetId, remoteView);
	    		}
    		}
    	    cursor.close();
        } else if(intent.getAction().equals("com.velterex.icweather.widget.classic.ACTION_WIDGET_PREV")) {
        	int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        	
            int currPosition;
            int totalCount;
            String gridPrevIdx;
            String selIdx;
        
            String sql = "select " +
    	 		 		 "a.idx, a.city, custom_cityName, serverTime, userTimeInMillis, time_zone, state_city_id, " +
    	 		 		 "sun_rise, sun_set, temp_value, speed_name, wea_num, wea_icon " +
                         "from " + 
                         "myWeather as a " + "inner join " + 
                         "cache_myWeather as b" + " " + 
                         "on " + 
                         "a.idx=b.myWeather_id " + 
                         "order by contiCode,a.idx ASC";

            Cursor cursor = context.getContentResolver().query(Uri.parse("content://" + SYSInfo.getInstdPkgName(context) + "/myweather_db/myWeather/1"), null, sql, null, null);
            
            if (cursor == null) { 
            	Toast.makeText(context, context.getString(R.string.strMissTitle), Toast.LENGTH_SHORT).show();
    	    	return;
    	    }

        	gridPrevIdx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridPrevIdx", "");
    		if(gridPrevIdx.equals("")) {	// Never swipe and does not exist idx
    			cursor.close();
    			super.onReceive(context, intent);
		        return;
    		} else {
    			selIdx = gridPrevIdx;
    		}
    		
    		// Get current position
    		currPosition = getCurrentPosition(cursor, selIdx);
    		if(currPosition != -1) {	// Found
	    	    // save current and next gridIdx
	    	    totalCount = cursor.getCount();
	    	    setCurNextPrevIdx(context, appWidgetId, cursor, totalCount, currPosition);
	    		
	        	// move to position
	    		if(cursor.moveToPosition(currPosition)) {
	    			appWidgetManager = AppWidgetManager.getInstance(context);
	    	        remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_time_2_1);
	    	        remoteView = setSrcDBChangedRemoteview(context, appWidgetId, remoteView, cursor);
	    			appWidgetManager.updateAppWidget(appWidgetId, remoteView);
	    		}
    		}
    	    cursor.close();
        } else if(intent.getAction().equals("com.velterex.icweather.widget.classic.ACTION_WIDGET_ICWEATHER")) {
        	int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        	String packageName = SYSInfo.getInstdPkgName(context);
	        PackageManager pm = context.getPackageManager();

	        if(packageName != null) {
		        float versionName = SYSInfo.getVersionName(pm, packageName);
		        if(packageName.equals("com.velterex.globalweather")) {
		        	if(versionName < SYSInfo.VERSION_NAME_TRIAL) {
		        		// Download the apk file
		        		SYSInfo.downloadNow(context);
		        		return;
		        	}
		        }
		        
		        launchMainProgram(context, pm, appWidgetId, packageName);
	        } else {
	        	SYSInfo.downloadNow(context);
	        }
			
		} else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED) ) {
            // The single-id delete broadcast is forwarded to onDeleted; super is not called here,
            // so onDeleted runs once for it.
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                onDeleted(context, new int[]{appWidgetId});
            }
        } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) ) {
        	// Only updates not sent by this widget's own alarm re-register the alarm
        	if(!URI_SCHEME.equals(intent.getScheme())) {
        		// System update broadcasts carry EXTRA_APPWIDGET_IDS; each listed widget gets its
        		// minute alarm scheduled.
        		int[] updateWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        		for (int appWidgetId : updateWidgetIds) {
        			setAlarm(context, appWidgetId);
        		}
        	}
        	
            // The superclass hands the ids to onUpdate; for this widget's own alarm ticks that is
            // the whole handling.
            super.onReceive(context, intent);
            // The system's update has moved the stored time on as a tick does, so it is set again
            // from the saved server time, and the next tick moves it on from there.
            if (!URI_SCHEME.equals(intent.getScheme()))
                for (int appWidgetId : intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS))
                    updateFullTime(context, appWidgetId);
		} else {
    		// Other actions get the superclass handling; ACTION_APPWIDGET_ENABLED reaches
    		// onEnabled through this path.
    		super.onReceive(context, intent);
    		return;
    	}
    }

    /**
     * Looks up the contiCode of the widget's current row and starts the main app on it. With no
     * cursor from the provider, the widget is cleared and the package's MainActivity is started.
     * Otherwise MyFragmentActivity is started, with contiCode as the "sContiCode" extra when the
     * row was found; when it was not, the widget is cleared first. Any exception while building or
     * starting the intent is logged and swallowed.
     */
    private void launchMainProgram(Context context, PackageManager pm, int appWidgetId, String packageName) {
    	String contiCode = null;
        String selIdx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridIdx", "");
    	boolean isDBExist = true;

        String sql = "select " +
        			 "contiCode " + 
		             "from " + 
		             "myWeather " +
		             "where " +
		             "idx=" + DatabaseUtils.sqlEscapeString(selIdx);
    	Cursor cursor = context.getContentResolver().query(Uri.parse("content://" + packageName + "/myweather_db/myWeather/1"), null, sql, null, null);

		// Reset the all caches & data
    	if (cursor == null) { 
			// clear all widget shared preferences
    		int[] appWidgetIds = {appWidgetId};
			clearWidgetData(context, appWidgetIds);
    		
    		isDBExist = false;
    	} else {
	    	if (cursor.moveToFirst()) {
	    		contiCode = cursor.getString(cursor.getColumnIndex("contiCode"));
	    	} else {	// Not found
    			int[] appWidgetIds = {appWidgetId};
    			clearWidgetData(context, appWidgetIds);
	    	}
	    	
			cursor.close();
    	}

		try {
			    Intent launchIntent;

			    if(!isDBExist) {	// DB is not available
			    	launchIntent = pm.getLaunchIntentForPackage(packageName);
				    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// setComponent overrides the activity the launch intent pointed at, while
					// keeping the flags added above.
					launchIntent.setComponent(new ComponentName(packageName, packageName + "." + "MainActivity"));
					context.startActivity(launchIntent);
			    } else {	// DB is available
			    	launchIntent = pm.getLaunchIntentForPackage(packageName);
			    	launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	launchIntent.setComponent(new ComponentName(packageName, packageName + "." + "MyFragmentActivity"));
			    	if(contiCode != null) {
		    			Bundle data = new Bundle();
		    			data.putString("sContiCode", contiCode);
		    			launchIntent.putExtras(data);
			    	}
					context.startActivity(launchIntent);
			    }
		} catch (Exception e) {
		    Log.e("Exception", "" + e);
		}
    }
    
	/**
	 * Long-running helper started by onEnabled, which starts itself again from its own onDestroy
	 * unless isOnDeleted is set. While running it watches the provider for data changes and
	 * listens for screen on, screen off and shutdown to pause and resume the minute alarms.
	 */
	public static class MyService extends Service {
		private DBObserver contentObserver = null;
		private BroadcastReceiver mPowerKeyReceiver = null;
		/**
		 * Set by the shutdown broadcast; while it is true, DBObserver ignores changes.
		 * onStartCommand and onDestroy reset it.
		 */
		private boolean isShutdown = false;

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onStart(Intent intent, int startid) {
		}

		/**
		 * On each start it clears the shutdown flag, registers the observer and the screen
		 * receiver, and returns the superclass's result.
		 */
		@Override
		public int onStartCommand(Intent intent, int flags, int startid) {
			isShutdown = false;
			registerDBObserver();	// Register DB Observer
			registerScreenOnOff();
			return super.onStartCommand(intent, Service.START_STICKY, startid);
		}

	    /**
	     * Observes the root URI of the provider authority with notifyForDescendants true, so a
	     * change under any path of that authority triggers onChange.
	     */
	    private void registerDBObserver() {
	    	contentObserver = new DBObserver(MyService.this, new Handler());
	        Uri uri = Uri.parse("content://" + SYSInfo.getInstdPkgName(MyService.this));
	        getContentResolver().registerContentObserver(uri, true, contentObserver);
	    }
		
	    // Listen for screen on/off and shutdown
	    public void registerScreenOnOff(){
	    	try{
	    		// 1. 註冊一个 IntentFilter。
	    		IntentFilter filter = new IntentFilter(); 		    
	    		// 2. 加入此IntentFilter可接受的 Action。亮屏廣播
	    		// BroadcastReceiver只能動態註冊。
	    		filter.addAction(Intent.ACTION_SCREEN_ON);
	    		filter.addAction(Intent.ACTION_SCREEN_OFF);
	    		filter.addAction(Intent.ACTION_SHUTDOWN);
	    		filter.setPriority(999);
	    		// The receiver is an inner instance, so it can set this service's isShutdown.
	    		mPowerKeyReceiver = new receiverScreen();
	    		// 3. 註冊這個BroadcastReceiver。
	    		registerReceiver(mPowerKeyReceiver, filter);
			} catch(Exception e) {
				Log.d("main",e.toString());
	    	}
		}
		
		/**
		 * Unregisters both listeners, then, unless the last widget was deleted, starts the service
		 * again and resumes the clocks from the saved id list.
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();

			isShutdown = false;

			// Clear & Unregister DB Observer
			unregisterDBObserver();

			// Unregister Screen receiver
			unregisterScrrenOnOffReceiver();
			
			if(!isOnDeleted) {
				// Restart self
				myServiceIntent = new Intent(this, MyService.class);
				startService(myServiceIntent);

				startTimer(this);
			}
		}

	    private void unregisterDBObserver() {
	    	if(contentObserver != null) {
				getContentResolver().unregisterContentObserver(contentObserver);
				contentObserver = null;
			}
	    }
	    
	    public void unregisterScrrenOnOffReceiver() {
	    	
	    	// From ECLAIR_MR1 on, an IllegalArgumentException from unregisterReceiver, thrown for
	    	// a receiver that is not registered, is caught and clears the field; on older versions
	    	// it propagates.
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
				try {
					unregisterReceiver(mPowerKeyReceiver);
                } catch(IllegalArgumentException e) {
                	mPowerKeyReceiver = null;
                }
			} else {
				unregisterReceiver(mPowerKeyReceiver);
				mPowerKeyReceiver = null;
			}
	    }
	    
	    /**
	     * Shutdown pauses the clocks and sets isShutdown; screen off pauses them too, saving the
	     * widget ids; screen on resumes them from that saved list.
	     */
	    public class receiverScreen extends BroadcastReceiver {
	    	// implement method onReceive
	    	@Override
			public void onReceive(Context context, Intent intent) {		
	    		if(intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
		    		isShutdown = true;
		    		// stop this widget
		            stopTimer(context);
	     		} else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
	     			startTimer(context);
	     		} else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {		
					stopTimer(context);
				}
	    	}
	    }

		/**
		 * Each change notification starts a new thread that waits one second and then re-renders
		 * all widgets through notifySrcDBChanged. Notifications are not merged, so a burst of
		 * changes gives one re-render per notification.
		 */
		public class DBObserver extends ContentObserver {
			Context context;
            Handler handler;

			public DBObserver(Context c, Handler handler) {
				super(handler);

				this.context = c;
                this.handler = handler;
			}

			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				
				if(isShutdown) {
					return;
				}

				Thread thread = new Thread() {
	                @Override
	                public void run() {
	                    super.run();
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

	                    // Refresh the widgets from the changed DB
						notifySrcDBChanged(context);
	                }//run
	            };
	            thread.start();
			}
		}
	}

	/**
	 * One animation run: while animationFlag is true, each run shows the next of four frames on
	 * update_anim with a partial update and reposts itself on the outer handler 200 ms later. It
	 * is an inner class, so it uses the handler of the provider instance that started it.
	 */
	public class AnimateRunnable implements Runnable
	{
	     public boolean animationFlag;
	     public Context context;
	     public RemoteViews remoteViews;
	     public int appWidgetId;
	     public int frame;

	     int frames[] = {R.drawable.widget_update_0, R.drawable.widget_update_1, R.drawable.widget_update_2, R.drawable.widget_update_3};

	     @Override
	     public void run() 
	     {
	         if ( animationFlag )
	         {
	             final AppWidgetManager ap = AppWidgetManager.getInstance(context);
	             remoteViews.setImageViewResource(R.id.update_anim, frames[frame]);
	             ap.partiallyUpdateAppWidget(appWidgetId, remoteViews);
	             // The frame index cycles 0, 1, 2, 3, 0: from 3 it becomes 4 % 4 = 0.
	             frame = ++frame % frames.length;
	             
	             handler.postDelayed(this, 200);
	         }
	     }
	}

    /**
     * Prepares a runnable for one widget, starting at frame 0, and posts it with no delay; the
     * returned object is what StopAnimation needs.
     */
    public AnimateRunnable StartAnimation(Context context, RemoteViews remoteView, int appWidgetId)
    {

    	AnimateRunnable anim = new AnimateRunnable();

        anim.context = context;
        anim.remoteViews = remoteView;
        anim.appWidgetId = appWidgetId;
        anim.animationFlag = true;
        anim.frame = 0;

        handler.postDelayed(anim, 0);

        return anim;
    }

    /**
     * Removes any pending frame and clears the flag, so a frame already running when this is
     * called does not post another.
     */
    public void StopAnimation(AnimateRunnable anim)
    {
        if ( handler != null )
        {
            handler.removeCallbacks(anim);
            anim.animationFlag = false;
        }
    }
 
}
