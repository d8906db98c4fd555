/*
 * Drives a one-cell home-screen weather widget that shows a saved location's name, temperature,
 * weather icon and a day or night background, all read from another installed app's content
 * provider. A background service watches that provider. On any change it re-queries the saved
 * locations and redraws every widget, caching the shown values per widget in default shared
 * preferences. onUpdate then redraws from those cached values alone, moving the cached local time
 * on thirty minutes per call, and per-widget repeating alarms drive those calls. Screen-off and
 * shutdown save the widget ids and cancel the alarms, and screen-on or a service restart re-arms
 * them from the saved ids. onReceive routes the click broadcasts bound by registerRemoteviewEvent:
 * an animated refresh, opening the other app, and re-arming after boot.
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

public class Widget_1_1 extends AppWidgetProvider {
	private static final String LOG_TAG = "AppWidgetProvider";
	/**
	 * Set by onEnabled and again by the service's onDestroy when it restarts itself; onDeleted
	 * stops the service only while this is non-null.
	 */
	private static Intent myServiceIntent;
	/**
	 * CONTI_LANG keeps the other app's language setting as read and sets the shared locale.
	 * SYS_LANG is the same code narrowed to the seven listed ones, falling back to "en", and
	 * supplies the suffix of the localized column names in the city and state queries.
	 */
	private static String SYS_LANG,CONTI_LANG;
	/**
	 * Set when the last widget of this kind is removed, so that the service's onDestroy does not
	 * start itself again; nothing in this class sets it back to false.
	 */
	public static boolean isOnDeleted = false;
	public final static String URI_SCHEME = "widget_scheme_1_1";
	/**
	 * Key under which stopTimer saves the placed widget ids as a JSON array, read back by
	 * startTimer and by the boot branch of onReceive.
	 */
	private static final String pref_name = "widgetId_1_1";
	/**
	 * Bound to the thread that created this provider instance; animation frames are posted to it,
	 * and StopAnimation removes them from it.
	 */
	Handler handler = new Handler();	
	/**
	 * Static copy written by onEnabled; no other code in this class reads it.
	 */
	private static Context context;

	/**
	 * Runs when the first widget of this kind is placed. It stores both language values, sets the
	 * shared locale and starts MyService. If the language read returns null, the service is not
	 * started and super.onEnabled is not called.
	 */
	@Override
    public void onEnabled(Context context) {
		Widget_1_1.context = context;
        // set default & system language
        CONTI_LANG = SYS_LANG = SYSInfo.readOtherAppPref(context, "pref_lang", "en");		
		if (CONTI_LANG != null)
		{
			// Only SYS_LANG is narrowed. For example "es" stays in CONTI_LANG and reaches
			// getLocale, while the queries use the "_en" columns.
			if(!SYS_LANG.equals("en") && !SYS_LANG.equals("tw") && !SYS_LANG.equals("cn") && !SYS_LANG.equals("jp") && 
	                !SYS_LANG.equals("ko") && !SYS_LANG.equals("de") && !SYS_LANG.equals("fr"))
		        SYS_LANG = "en";       

			SYSInfo.setDefSharedPref(context, "CONTI_LANG", CONTI_LANG);
	        SYSInfo.setDefSharedPref(context, "SYS_LANG", SYS_LANG);        
			MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);
			
	        myServiceIntent = new Intent(context, MyService.class);
	        context.startService(myServiceIntent);
	    	super.onEnabled(context);			
		}

    }       

	/**
	 * Binds four click targets to broadcasts that onReceive handles. Each PendingIntent has its
	 * own request code (0 to 3) and the per-widget URI, so the buttons of one widget do not
	 * replace each other or those of another widget. FLAG_UPDATE_CURRENT refreshes the extras of
	 * an existing match. The RemoteViews passed in is returned after it has been modified.
	 */
	public static RemoteViews registerRemoteviewEvent(Context context, int appWidgetId, AppWidgetManager appWidgetManager, RemoteViews remoteView) 
	{	    
		// Intent-ACTION_WIDGET_UPDATE
	    Intent resultValue = new Intent();
	    resultValue.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_UPDATE");
	    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);	    
        resultValue.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));                   
	    // setAlarm also uses request code 0, but with a different action, so that alarm and this
	    // click intent stay separate PendingIntents.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, resultValue, PendingIntent.FLAG_UPDATE_CURRENT);
	    remoteView.setOnClickPendingIntent(R.id.update, pendingIntent);

		// Intent-ACTION_WIDGET_PREV
	    resultValue = new Intent();
	    resultValue.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_PREV");
	    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        resultValue.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));                   
        pendingIntent = PendingIntent.getBroadcast(context, 1, resultValue, PendingIntent.FLAG_UPDATE_CURRENT);
	    remoteView.setOnClickPendingIntent(R.id.btnleft, pendingIntent);

	    // Intent-ACTION_WIDGET_NEXT
	    resultValue = new Intent();
	    resultValue.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_NEXT");
	    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        resultValue.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));                   
	    pendingIntent = PendingIntent.getBroadcast(context, 2, resultValue, PendingIntent.FLAG_UPDATE_CURRENT);
	    remoteView.setOnClickPendingIntent(R.id.btnright, pendingIntent);

	    // Intent-ACTION_WIDGET_ICWEATHER
	    resultValue = new Intent();
	    resultValue.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_ICWEATHER");
	    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        resultValue.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));                   
	    pendingIntent = PendingIntent.getBroadcast(context, 3, resultValue, PendingIntent.FLAG_UPDATE_CURRENT);
	    remoteView.setOnClickPendingIntent(R.id.widget_bg, pendingIntent);

	    return remoteView;
	}
	
	/**
	 * Scans the idx column for selIdx and returns its 0-based row position, or -1 when the cursor
	 * is empty or has no match. On a match the cursor is left on that row; on a miss it is left
	 * past the last row, so callers must move it before reading.
	 */
	private static int getCurrentPosition(Cursor cursor, String selIdx) {
		int currPosition = -1;
		
		if (cursor.moveToFirst()) {
			do {
				String idx = cursor.getString(cursor
						.getColumnIndex("idx"));
				if (idx.equals(selIdx)) {
					currPosition = cursor.getPosition();
					break;
				}
			} while (cursor.moveToNext());
		}
		return currPosition;
	}		

	/**
	 * Stores the idx of the current row and of its two neighbours, wrapping at both ends. With 5
	 * rows and current 4, next is 0 and previous is 3; with current 0, previous is 4; with a
	 * single row, all three are the same idx. The cursor must already be on the current row,
	 * because the first read takes whatever row it is on. Afterwards the cursor is left on the
	 * previous row.
	 */
	private static void setCurNextPrevIdx(Context context, int appWidgetId, Cursor cursor, int totalCount, int currPosition) {
		int nextCursorPos;
		if (currPosition == totalCount - 1)
			nextCursorPos = 0;
		else
			nextCursorPos = currPosition + 1;

		int prevCursorPos;
		if (currPosition == 0)
			prevCursorPos = totalCount - 1;
		else
			prevCursorPos = currPosition - 1;

		// current index
		SYSInfo.setDefSharedPref(context, appWidgetId, "gridIdx", cursor.getString(cursor.getColumnIndex("idx")));

		// next row's index
		cursor.moveToPosition(nextCursorPos);
		SYSInfo.setDefSharedPref(context, appWidgetId, "gridNextIdx", cursor.getString(cursor.getColumnIndex("idx")));

		// previous row's index
		cursor.moveToPosition(prevCursorPos);
		SYSInfo.setDefSharedPref(context, appWidgetId, "gridPrevIdx", cursor.getString(cursor.getColumnIndex("idx")));
	}	
	
	/**
	 * Fills one widget's views from the current row of wCursor and caches each shown value in that
	 * widget's preferences, so onUpdate can redraw without a query. It returns null when the
	 * language setting is null. Otherwise it ends by replacing the widget's alarm and binding its
	 * click handlers.
	 */
	private static RemoteViews setSrcDBChangedRemoteview(Context context, int appWidgetId, RemoteViews remoteView, Cursor wCursor)
	{
		CONTI_LANG = SYS_LANG = SYSInfo.readOtherAppPref(context, "pref_lang", "en");
		if (CONTI_LANG == null)
			return null;
		
		if(!SYS_LANG.equals("en") && !SYS_LANG.equals("tw") && !SYS_LANG.equals("cn") && !SYS_LANG.equals("jp") && 
                !SYS_LANG.equals("ko") && !SYS_LANG.equals("de") && !SYS_LANG.equals("fr"))
	        SYS_LANG = "en";

		SYSInfo.setDefSharedPref(context, "CONTI_LANG", CONTI_LANG);
        SYSInfo.setDefSharedPref(context, "SYS_LANG", SYS_LANG);        
		MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);			
		
		// Package name of the installed data app, used as the content provider authority.
		String AUTHORITY = SYSInfo.getInstdPkgName(context);
        String state_city_id = wCursor.getString(wCursor
                .getColumnIndex("state_city_id"));
		String city = null;
		
		// The id has the form "<kind>_<idx>". Part 0 picks the table, city when it contains "city"
		// and state otherwise, and part 1 is the row idx; for example "city_42" looks up city row
		// '42'. Any parts after a second underscore are ignored.
		if (state_city_id != null && state_city_id.indexOf("_") != -1) // city or state is not N/A
		{
			String state_city = state_city_id.split("_")[0];
			String idx = state_city_id.split("_")[1];	
			String sql;
			Cursor cursor_city_lang;
			Cursor cursor_state_lang;
						
			if (state_city.contains("city"))
			{
				// The whole SQL statement is passed as the selection argument, and the URI path
				// chooses the database. The column names come from SYS_LANG, for example city_jp,
				// so they exist only for the narrowed codes.
				sql = "select city_" + SYS_LANG + ",country_" + SYS_LANG + " from city inner join country" + 
					" on city.countryCode=country.country_code where city.idx='" + idx + "'";
			
				cursor_city_lang = context.getContentResolver().query(
						Uri.parse("content://" + AUTHORITY + "/globalweather_db/city/1"), 
					    null, sql, null, null);
			
			    // If no row matches, city stays null and the name falls back to the row's own city
			    // column below.
			    if (cursor_city_lang.moveToFirst()) 
			    	city = cursor_city_lang.getString(cursor_city_lang.getColumnIndex("city_" + SYS_LANG));
			    
			    cursor_city_lang.close();
			}
			else
			{
		        sql = "select state_" + SYS_LANG + ",country_" + SYS_LANG + " from state inner join country" + 
			        	" on state.countryCode=country.country_code where state.idx='" + idx + "'";
		        		
		        cursor_state_lang = context.getContentResolver().query(
						Uri.parse("content://" + AUTHORITY + "/globalweather_db/state/1"), 
						null, sql, null, null);
		        
			    if (cursor_state_lang.moveToFirst()) 
			    	city = cursor_state_lang.getString(cursor_state_lang.getColumnIndex("state_" + SYS_LANG));
				
			    cursor_state_lang.close();	
			}
	
		}
		
		// Name priority: custom_cityName first, then the localized city or state name where one was
		// found (never for "N/A" or a null id), then the raw city column.
		if (wCursor.getString(wCursor
				.getColumnIndex("custom_cityName")) == null) 
		{
			if(city != null)
			{
				remoteView.setTextViewText(R.id.gridCity, city);
				SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity", city);
			}
			else
			{
				remoteView.setTextViewText(R.id.gridCity, wCursor.getString(wCursor.getColumnIndex("city")));
				SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity", 
						wCursor.getString(wCursor.getColumnIndex("city")));
			}					
		} else 
		 {
			remoteView.setTextViewText(R.id.gridCity, wCursor
			  .getString(wCursor
					 .getColumnIndex("custom_cityName")));	
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity", 
				     wCursor.getString(wCursor.getColumnIndex("custom_cityName")));
		 }
		
		String serverTime = wCursor.getString(wCursor
			.getColumnIndex("serverTime"));
		// diffTime is the number of milliseconds since userTimeInMillis. timeZoneConvert uses it
		// to move serverTime forward, so the shown time is the current local time in the city's
		// zone.
		long userTimeInMillis = Long.parseLong(wCursor.getString(wCursor
				.getColumnIndex("userTimeInMillis")));
		long diffTime = System.currentTimeMillis() - userTimeInMillis;
		String timeZoneId = wCursor.getString(wCursor
				.getColumnIndex("time_zone"));
		String gridFullTime = MyFunc.timeZoneConvert(serverTime, timeZoneId, diffTime);
		
		// These raw values are cached so that updateFullTime can later rebuild gridFullTime the
		// same way without the cursor.
		SYSInfo.setDefSharedPref(context, appWidgetId, "serverTime", serverTime);
		SYSInfo.setDefSharedPref(context, appWidgetId, "userTimeInMillis", userTimeInMillis);
		SYSInfo.setDefSharedPref(context, appWidgetId, "timeZoneId", timeZoneId);
		
		Calendar calendar = Calendar.getInstance();
		// If the zone or the converted time is null, calendar keeps the device's current time, and
		// the day/night check below uses that.
		if (timeZoneId != null && gridFullTime != null)
		{
			calendar.setTime(MyFunc.strToDate(gridFullTime));
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime", gridFullTime);
		}
		
		String sun_rise = wCursor.getString(wCursor
				.getColumnIndex("sun_rise"));
		String sun_set = wCursor.getString(wCursor
				.getColumnIndex("sun_set"));
		
        // The times are converted into the city's zone with zero offset and cut to "HH:mm", the
        // form getDayOrNight parses. If any input is null, the raw values are used for the icon
        // check and are not cached, so earlier cached sunrise and sunset values remain.
        if (timeZoneId != null && gridFullTime != null && sun_rise != null && sun_set != null) // convert to the city's time zone
        {
        	sun_rise = MyFunc.timeZoneConvert(MyFunc.convWeaTime(sun_rise), timeZoneId, 0);
        	sun_set = MyFunc.timeZoneConvert(MyFunc.convWeaTime(sun_set), timeZoneId, 0);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
            sun_rise = sdf.format(MyFunc.strToDate(sun_rise));
            sun_set = sdf.format(MyFunc.strToDate(sun_set));
            
            SYSInfo.setDefSharedPref(context, appWidgetId, "gridSunrise", sun_rise);
            SYSInfo.setDefSharedPref(context, appWidgetId, "gridSunset", sun_set);           
        }			
		
		String temp_value = wCursor.getString(wCursor
			    .getColumnIndex("temp_value"));	
		
		// The stored value is treated as Celsius. It is rounded first and then converted if the
		// other app's unit is Fahrenheit; for example "21.6" becomes 22 followed by TEMPER_SCALE
		// in Celsius mode. Size 25 replaces the size 8 used by the "tap me" placeholder.
		if (temp_value != null)
		{
			// temperature display in the chosen unit
			String tempUnit = SYSInfo.readOtherAppPref(context, "pref_temp_unit",
					MyFunc.TEMPER_SCALE_CELSIUS);
			if (tempUnit.equals(MyFunc.TEMPER_SCALE_FAHRENHEIT)){
			   temp_value = String.valueOf(MyFunc.converTemp(
					MyFunc.TEMPER_SCALE_CELSIUS,MyFunc.TEMPER_SCALE_FAHRENHEIT,
					Math.round(Float.parseFloat(temp_value))))+MyFunc.TEMPER_SCALE;
			}
			else
				temp_value = String.valueOf(Math.round(Float.parseFloat(temp_value)))+MyFunc.TEMPER_SCALE;
			
		   remoteView.setTextViewText(R.id.gridTemp, temp_value);
		   remoteView.setFloat(R.id.gridTemp, "setTextSize", 25);
		   
		   SYSInfo.setDefSharedPref(context, appWidgetId, "gridTemp", temp_value);
		}		
		
		String wea_icon = wCursor.getString(wCursor
				.getColumnIndex("wea_icon"));
		
        if (wea_icon != null)
        {
        	if (sun_rise != null && sun_set != null) // reset day and night
        		wea_icon = getDayOrNight(calendar, sun_rise, sun_set, wea_icon);
        					
        	// The empty background stays for "w99d". Otherwise any "d" in the code gives the day
        	// background and anything else gives night, after getDayOrNight may have swapped the
        	// letter.
        	int gridBG = R.drawable.widget_1_1_e;
		
        	if (wea_icon.equals("w99d")) // none
				;
        	else if (wea_icon.indexOf("d") != -1) // morning
		         gridBG = R.drawable.widget_1_1_d;
		
            else   // night
		         gridBG = R.drawable.widget_1_1_n;
		
            remoteView.setImageViewResource(R.id.widget_bg, gridBG);
            remoteView.setImageViewBitmap(R.id.gridImg, MyFunc.setWeaImgRes(context, wea_icon));
            
            SYSInfo.setDefSharedPref(context, appWidgetId, "gridImg", wea_icon);
        }
        
        // cancelOneAlarm puts EXTRA_APPWIDGET_ID and setAlarm puts EXTRA_APPWIDGET_IDS, but
        // PendingIntent matching ignores extras, so the shared action, data and request code 0
        // make them refer to the same alarm.
        cancelOneAlarm(context, appWidgetId);		
        setAlarm(context, appWidgetId);        
         
        return registerRemoteviewEvent(context, appWidgetId, AppWidgetManager.getInstance(context), remoteView);        
	}	
	
	/**
	 * Compares the calendar's minute of the day with sunrise and sunset given as "HH:mm" and swaps
	 * the icon's 'd' and 'n'. For example 18:30 is 1110; with sunrise "06:10" (370) and sunset
	 * "18:05" (1085) it lies outside [370, 1085), so "w01d" becomes "w01n". replace changes every
	 * occurrence of the letter. A value without a colon counts as minute 0.
	 */
	public static String getDayOrNight(Calendar calendar, String gridSunrise, String gridSunset, 
			String gridImg)
	{		   
		SimpleDateFormat sdf = new SimpleDateFormat("HH", MyFunc.CONF_LOCALE);
    	int hour = Integer.parseInt(sdf.format(calendar.getTime()));

		sdf = new SimpleDateFormat("mm", MyFunc.CONF_LOCALE);
    	int min = Integer.parseInt(sdf.format(calendar.getTime()));
			   
		int total_min = hour*60+min;
		   
		int total_sunrise_min = 0;
		int total_sunsetmin = 0;
		   
		if (gridSunrise.indexOf(":") != -1)
		{
			String[] sunrise_time = gridSunrise.split(":");
			int sunriseHour = Integer.parseInt(sunrise_time[0]);
			int sunriseMin = Integer.parseInt(sunrise_time[1]);
			   
			total_sunrise_min = sunriseHour*60+sunriseMin;
		}
		   
		if (gridSunset.indexOf(":") != -1)
		{
			String[] sunset_time = gridSunset.split(":");
			int setsetHour = Integer.parseInt(sunset_time[0]);
			int sunsetMin = Integer.parseInt(sunset_time[1]);
			   
			total_sunsetmin = setsetHour*60+sunsetMin;
		}
		
		// Only the sunrise string is tested against "N/A"; when it is "N/A" the icon is returned
		// unchanged.
		if (!gridSunrise.equals("N/A"))
		{ 
			if (total_min >= total_sunrise_min &&
			         total_min < total_sunsetmin)
	        {
			     if (gridImg.indexOf("n") != -1)     		  
			         gridImg = gridImg.replace("n","d");
	        }
	        else
	        {  
		          if (gridImg.indexOf("d") != -1)     		  
		            gridImg = gridImg.replace("d","n");
	        }
		}
		
		return gridImg;				
	}	
	
	/**
	 * Resets each given widget to the placeholder: its cached preferences are removed, the city
	 * shows "N/A", the "tap me" text appears at size 8, and the empty background and "w99d" image
	 * are set, then the click handlers are bound again. One RemoteViews is reused for all widgets,
	 * because every pass sets the same fields.
	 */
	public static void clearWidgetData(Context context, int[] appWidgetIds)
	{
       AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
       RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_1_1);				
		
       CONTI_LANG = SYSInfo.getDefSharedPref(context, "CONTI_LANG", "en");                 		
       MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);       		
		
       for (int appWidgetId : appWidgetIds)
       {        	   
    	  SYSInfo.remBasicDefSharedPref(context, appWidgetId, "Widget_1_1");    		  
    	
	      remoteView.setTextViewText(R.id.gridCity, "N/A");
	   
	      Calendar calendar = Calendar.getInstance(); 				
          calendar.setTime(MyFunc.strToDate(MyFunc.getSysDate()));
		    	   
		  remoteView.setTextViewText(R.id.gridTemp, context.getString(R.string.strTapMe));
		  remoteView.setFloat(R.id.gridTemp, "setTextSize", 8);    		  
	   
		  remoteView.setImageViewResource(R.id.widget_bg, R.drawable.widget_1_1_e);
		  remoteView.setImageViewBitmap(R.id.gridImg, MyFunc.setWeaImgRes(context, "w99d"));
       		        	
		  remoteView = registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);
       	  appWidgetManager.updateAppWidget(appWidgetId, remoteView);    			   
       } 		
	}	
	
	/**
	 * Called from the service's observer thread after a data change. It runs a single query that
	 * joins saved locations with their cached weather, ordered by contiCode and then idx. For each
	 * placed widget it picks a row: the cached gridIdx, or the cached gridNextIdx when that row
	 * has gone, or the first row. A widget with no cached gridIdx defaults to the first row's idx.
	 * When the query returns no rows, every widget is cleared.
	 */
	public static void notifySrcDBChanged(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews remoteView;
		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, Widget_1_1.class);
		int[] appWidgetIds = gm.getAppWidgetIds(cn);				
	
	    String sql = "select a.idx, a.city, custom_cityName, serverTime, userTimeInMillis, time_zone, state_city_id, " +
		"sun_rise, sun_set, temp_value, speed_name, wea_num, wea_icon" +
		" from myWeather as a inner join cache_myWeather as b" +
		" on a.idx=b.myWeather_id" +
		" order by contiCode,a.idx ASC";
		
		final String AUTHORITY = SYSInfo.getInstdPkgName(context);
		final String CONTENT_URI = "content://" + AUTHORITY + "/myweather_db/myWeather/1";
		
		Cursor wCursor = context.getContentResolver().query(
				Uri.parse(CONTENT_URI), null, sql, null, null);	
					
	    int currPosition, totalCount;
	    String selIdx, defGridIdx = "";	    
	    
	    if (wCursor.getCount() != 0)
	    {    	
	       if (wCursor.moveToFirst()) 
		      defGridIdx = wCursor.getString(wCursor
				.getColumnIndex("idx"));
		
	       for (int appWidgetId : appWidgetIds)
	       {        	  	    	
	            selIdx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridIdx", defGridIdx);                		
	            currPosition = getCurrentPosition(wCursor, selIdx);
	    
	            if (currPosition == -1) // current grid may be deleted, so move to next grid
	            {
                  String gridNextIdx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridNextIdx", "");
		          // A widget whose row has gone and which has no cached next idx is skipped, so it
		          // keeps its old views and cached values.
		          if(gridNextIdx.equals("")) 
			          continue;            
                  currPosition = getCurrentPosition(wCursor, gridNextIdx);
		          if(currPosition == -1)  
		          {
		          	 currPosition = 0; // if next grid has been deleted, move to first   		  
		          	 wCursor.moveToFirst();
		          }
	            }

	            totalCount = wCursor.getCount();
	            setCurNextPrevIdx(context, appWidgetId, wCursor, totalCount, currPosition);
	            
	            // Needed because setCurNextPrevIdx leaves the cursor on the previous row.
	            wCursor.moveToPosition(currPosition);									            
	            remoteView = setSrcDBChangedRemoteview(context, appWidgetId, new RemoteViews(context.getPackageName(), R.layout.widget_1_1), wCursor);
	            appWidgetManager.updateAppWidget(appWidgetId, remoteView);
	       }    	
	
	       wCursor.close();			
	    }
	    else // source has clear all
	    {
	    	wCursor.close();
	    	clearWidgetData(context, appWidgetIds);		   
	    }
	}		
	
	/**
	 * Saves the list as JSON text, for example ["12","15"]. An empty list stores null, which
	 * removes the key, so getStringArrayPref then returns an empty list. commit writes
	 * synchronously.
	 */
	public static void setStringArrayPref(Context context, String key, ArrayList<String> values) 
	{
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    JSONArray jsonArray = new JSONArray();
	    for (int i = 0; i < values.size(); i++) 
	    {
	        jsonArray.put(values.get(i));
	    }
	    
	    if (!values.isEmpty()) 
	        editor.putString(key, jsonArray.toString());
	    else 
	        editor.putString(key, null);
	    
	    editor.commit();
	}

	/**
	 * Never returns null. A missing key or unparsable JSON gives an empty list, and each element
	 * is read with optString.
	 */
	public static ArrayList<String> getStringArrayPref(Context context, String key) 
	{
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    String json = prefs.getString(key, null);
	    ArrayList<String> values = new ArrayList<String>();
	    try 
	    {
	        if (json != null) 
	        {
	            JSONArray jsonArray = new JSONArray(json);
	            for (int i = 0; i < jsonArray.length(); i++) 
	            {
	                String value = jsonArray.optString(i);
	                values.add(value);
	            }
	        }
	    } 
	    catch (JSONException e) 
	    {
	        e.printStackTrace();
	    }
	    return values;
    }	
	
    /**
     * Parses each string with Integer.parseInt, so any non-numeric element throws
     * NumberFormatException.
     */
    private static int[] convStrary2Intary(String[] strArray){
        int[] number = new int[strArray.length];

        for(int i = 0;i < strArray.length;i++){
                number[i] = Integer.parseInt(strArray[i]);
        }

        return number;
    }	
	
	/**
	 * Runs on screen-on and when the service restarts. For every id saved by stopTimer it rebuilds
	 * gridFullTime, arms the alarm again (replacing any alarm with the same PendingIntent) and
	 * binds the click handlers through a partial update, which leaves the shown content in place.
	 * The saved list is not cleared here.
	 */
	private static void startTimer(Context context)
	{
		String[] appWidgetIds;
		int[] intAppWidgetIds;

	    ArrayList<String> strAppWidgetIds = getStringArrayPref(context, pref_name);
	    if (strAppWidgetIds != null)
	    {
	        appWidgetIds = strAppWidgetIds.toArray(new String[0]);	    	
		    intAppWidgetIds = convStrary2Intary(appWidgetIds);		    
		    
		    for (int appWidgetId : intAppWidgetIds) {
		    	updateFullTime(context, appWidgetId);
		          setAlarm(context, appWidgetId);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_1_1);        
                remoteView = registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);
		        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteView);
		    }				    
	    }	
	}
	
	/**
	 * Rebuilds gridFullTime as the cached serverTime converted to the cached zone and moved on by
	 * the time since userTimeInMillis. If no userTimeInMillis is cached (default 0), it stores the
	 * device's current date string from getSysDate.
	 */
	private static void updateFullTime(Context context, int appWidgetId)
	{
		String serverTime = SYSInfo.getDefSharedPref(context, appWidgetId, "serverTime", MyFunc.getSysDate());
		long userTimeInMillis = SYSInfo.getDefSharedPref(context, appWidgetId, "userTimeInMillis", 0);
		String timeZoneId = SYSInfo.getDefSharedPref(context, appWidgetId, "timeZoneId", MyFunc.DEF_TIME_ZONE_ID);
		
		if (userTimeInMillis > 0)
		{	
			long diffTime = System.currentTimeMillis() - userTimeInMillis;
	        String gridFullTime = MyFunc.timeZoneConvert(serverTime, timeZoneId, diffTime);
	        
	        SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime", gridFullTime);
		}	
		else
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime", MyFunc.getSysDate());			
	}
	

	/**
	 * Saves the ids of the placed widgets and then cancels their alarms. Arrays.toString gives
	 * "[1, 2, 3]"; splitting on the brackets gives {"", "1, 2, 3"}, and element 1 split on ", "
	 * gives the ids. With no widgets placed, nothing is saved and the earlier list stays.
	 */
	private static void stopTimer(Context context) 
	{   
		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, Widget_1_1.class);
		int[] appWidgetIds = gm.getAppWidgetIds(cn);				

		if (appWidgetIds.length > 0){
			// "[1, 2, 3]" -> {"1", "2", "3"}
			String result = Arrays.toString(appWidgetIds);
			String[] splitted = result.split("[\\[\\]]");
			result = splitted[1];
			splitted = result.split(", ");

	       ArrayList<String> strAppWidgetIds = new ArrayList<String>(Arrays.asList(splitted));        
	       setStringArrayPref(context, pref_name, strAppWidgetIds);			
		}
		cancelAlarm(context, appWidgetIds);
	}
	

	/**
	 * Redraws each widget from its cached preferences without a query. Every call moves the cached
	 * gridFullTime on 30 minutes and stores it, so each alarm tick moves the widget's clock
	 * forward by one interval, and that moved time drives the day/night choice. Missing values
	 * give the "N/A", "tap me" and "w99d" placeholders.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		CONTI_LANG = SYSInfo.getDefSharedPref(context, "CONTI_LANG", "en");                 		
		MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);    
		
		Calendar calendar = Calendar.getInstance();
		
        for (int appWidgetId : appWidgetIds)
        {
		  RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_1_1);
		
	      String gridCity = SYSInfo.getDefSharedPref(context, appWidgetId, "gridCity", "N/A");	
		  remoteView.setTextViewText(R.id.gridCity, gridCity);
		
	  	  String gridFullTime = SYSInfo.getDefSharedPref(context, appWidgetId, "gridFullTime", MyFunc.getSysDate());
	      calendar.setTime(MyFunc.strToDate(gridFullTime));
	      calendar.add(Calendar.MINUTE, 30);
	     
		  // The moved time is written back in "yyyy-MM-dd HH:mm:ss" form, and the next call reads
		  // it through strToDate.
		  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", MyFunc.CONF_LOCALE);
          gridFullTime = sdf.format(calendar.getTime());	      
        
          SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime", gridFullTime);
          
          String gridSunrise = SYSInfo.getDefSharedPref(context, appWidgetId, "gridSunrise", "N/A");	
          String gridSunset = SYSInfo.getDefSharedPref(context, appWidgetId, "gridSunset", "N/A");	
     
	      String gridTemp = SYSInfo.getDefSharedPref(context, appWidgetId, "gridTemp", context.getString(R.string.strTapMe));	
	      String gridImg = SYSInfo.getDefSharedPref(context, appWidgetId, "gridImg", "w99d");                 
         
	      remoteView.setTextViewText(R.id.gridTemp, gridTemp);	
		  // The placeholder is recognised by comparing the text with the "tap me" string, and only
		  // it gets the small size.
		  if (gridTemp.equals(context.getString(R.string.strTapMe)))
		     remoteView.setFloat(R.id.gridTemp, "setTextSize", 8);
		  else
			 remoteView.setFloat(R.id.gridTemp, "setTextSize", 25);
		  
		  int gridBG = R.drawable.widget_1_1_e;
		
		  // For "w99d" the icon is left unchanged and the empty background is kept.
		  if (!gridImg.equals("w99d")) // not null, get daytime or night
		  {
		     gridImg = getDayOrNight(calendar, gridSunrise, gridSunset, gridImg);
		  
		     if (gridImg.indexOf("d") != -1)
		         gridBG = R.drawable.widget_1_1_d;
		     else
		         gridBG = R.drawable.widget_1_1_n;
		  }
		
		  remoteView.setImageViewResource(R.id.widget_bg, gridBG);		
          remoteView.setImageViewBitmap(R.id.gridImg, MyFunc.setWeaImgRes(context, gridImg));  	

          remoteView = registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);
          appWidgetManager.updateAppWidget(appWidgetId, remoteView);
        }
	}
	
	/**
	 * Schedules a repeating ACTION_APPWIDGET_UPDATE for this one widget. The id goes in
	 * EXTRA_APPWIDGET_IDS, which the base class passes to onUpdate. The per-widget URI makes
	 * onReceive see this class's scheme and skip arming the alarm again. Only the seconds field of
	 * the cached gridFullTime affects the first delay.
	 */
	public static void setAlarm(Context context, int appWidgetId) 
	{
		String gridFullTime = SYSInfo.getDefSharedPref(context, appWidgetId, "gridFullTime", MyFunc.getSysDate());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(MyFunc.strToDate(gridFullTime));

	    // repeat every 30 mins, starting at the full minute thirty minutes on
		Intent widgetUpdate = new Intent();
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    	//convert appWidgetId to an int array
    	widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
        widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));                   
    	// Request code 0 together with the per-widget data gives one alarm per widget; calling
    	// this again replaces that widget's alarm.
    	PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT); 	
    	
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first fire comes at the whole minute of the stored time thirty minutes on, when
        // onUpdate's 30-minute step meets it: with seconds at 45 the delay is 15 s plus 29 minutes,
        // and with seconds at 0 it is a full 30 minutes. ELAPSED_REALTIME does not wake the
        // device, so fires that fall while it sleeps wait until it wakes.
        alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() +
        		(60 - calendar.get(Calendar.SECOND))*1000 + MyFunc.thirtyMins - MyFunc.oneMins, MyFunc.thirtyMins, newPending); 
	}		
	
	/**
	 * Builds a PendingIntent that matches setAlarm's (same action, data and request code; the
	 * extras differ but are not compared), so cancel removes that widget's repeating alarm.
	 * FLAG_UPDATE_CURRENT creates the PendingIntent if it does not exist yet, so the call is
	 * harmless when no alarm is set.
	 */
	public static void cancelOneAlarm(Context context, int appWidgetId) {
		Intent widgetUpdate = new Intent();
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));                   
		
    	PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, 
    			PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(newPending);		
	}	
	
	/**
	 * Does the same as cancelOneAlarm for each id; an empty array does nothing.
	 */
	public static void cancelAlarm(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds){
			Intent widgetUpdate = new Intent();
			widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	        widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));                   
			
	    	PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, 
	    			PendingIntent.FLAG_UPDATE_CURRENT);
	        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        alarms.cancel(newPending);
		}
	}
    
	/**
	 * Cancels the alarms and removes the cached preferences of the removed ids. When no widget of
	 * this kind remains and the service intent is known, it sets isOnDeleted before stopService,
	 * because onDestroy reads that flag to decide whether to restart.
	 */
	@Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    	cancelAlarm(context, appWidgetIds);
    	for (int appWidgetId : appWidgetIds)
    	    SYSInfo.remBasicDefSharedPref(context, appWidgetId, "Widget_1_1");    		
    	
    	int[] widgetIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, Widget_1_1.class)); 

        if (widgetIds.length == 0 && myServiceIntent != null)
        {        	
        	isOnDeleted = true;
    	    context.stopService(myServiceIntent);    		        	
        }
        
        super.onDeleted(context, appWidgetIds);
    }	
	
	/**
	 * Handles every broadcast. Only the system-update branch, the two failed network checks and
	 * the final else reach super.onReceive, so enabling goes through the base class, while
	 * deletion is handled directly here.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// register click events on every widget
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Click handlers are rebound for every widget on every broadcast, so they are in place
		// again after the process restarts. A partial update keeps what each widget shows.
		RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_1_1);
		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, Widget_1_1.class);
		int[] appWidgetIds = gm.getAppWidgetIds(cn);
		for (int appWidgetId : appWidgetIds){
                remoteView = registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);
		       appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteView);
		}	

		// Alarms do not survive a reboot, so each id saved by the last stopTimer gets its time
		// rebuilt and its alarm armed again.
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) { 
		    ArrayList<String> strAppWidgetIds = getStringArrayPref(context, pref_name);
		    if (strAppWidgetIds != null)
		    {
		        String[] savedWidgetIds = strAppWidgetIds.toArray(new String[0]);	    	
			    int[] intAppWidgetIds = convStrary2Intary(savedWidgetIds);		    
			    
			    for (int appWidgetId : intAppWidgetIds){
			    	updateFullTime(context, appWidgetId);
			    	cancelOneAlarm(context, appWidgetId); // cancel first
			        setAlarm(context, appWidgetId);
			    }				    
		    }
		}
		else if (intent.getAction().equals("com.velterex.icweather.widget.classic.ACTION_WIDGET_UPDATE")) {
			// Both failed checks show the same toast and pass the intent to the base class, which
			// takes no action for this custom action.
			if (!MyFunc.isNetWorkConn(context)){
    			Toast.makeText(context, context.getString(R.string.strNetErr), Toast.LENGTH_LONG).show();
    			super.onReceive(context, intent);
			}
			else if (!MyFunc.isNetworkAvailable(context)){
				Toast.makeText(context, context.getString(R.string.strNetErr), Toast.LENGTH_LONG).show();
    	       	super.onReceive(context, intent);
			}
			else {
	            appWidgetManager = AppWidgetManager.getInstance(context);
		        // The worker thread below polls update.isUpdate once a second. If the update has
		        // not finished after 10 checks, it calls stopReferThread and gives up.
		        final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		        String idx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridIdx", "");	
				final RemoteViews remoteView1 = new RemoteViews(context.getPackageName(), R.layout.widget_1_1);
				final Widget_update update = new Widget_update(context, idx);
				final AppWidgetManager manager = appWidgetManager;
				final Context appContext = context;

				new Thread() {
					@Override
					public void run() {
						int count = 0;
						// The button is hidden and the animation view shown while the update runs;
						// both are swapped back after the loop. The same RemoteViews is also used
						// by the animation runnable.
						remoteView1.setViewVisibility(R.id.update, View.GONE);
    	    	        remoteView1.setViewVisibility(R.id.update_anim, View.VISIBLE);
						manager.partiallyUpdateAppWidget(appWidgetId, remoteView1);
						// The frames run on the handler's thread, not on this worker thread.
						AnimateRunnable anim = StartAnimation(appContext, remoteView1, appWidgetId);
										
						// wait up to 10 seconds for the update to finish
						while (true) {				
							if (update.isUpdate){				
	    						break;
							}
							try {
								sleep(1000);
									
							} catch (InterruptedException e) {
								e.printStackTrace();
								interrupt();
							}
								
							count++;
							if (count == 10) {
								update.stopReferThread();
								break;
							}
						}
						
				    	// StopAnimation removes the pending frame and clears the flag, so a frame
				    	// that is already running does not post another.
				    	if (anim != null) StopAnimation(anim);    			    		
						
						remoteView1.setViewVisibility(R.id.update_anim, View.GONE);
		    	        remoteView1.setViewVisibility(R.id.update, View.VISIBLE);
						manager.partiallyUpdateAppWidget(appWidgetId, remoteView1);
					}
				}.start();
			}			
		}
		else if (intent.getAction().equals("com.velterex.icweather.widget.classic.ACTION_WIDGET_NEXT") ||
			intent.getAction().equals("com.velterex.icweather.widget.classic.ACTION_WIDGET_PREV")){
			// prev and next are not handled by this widget
		}
		else if (intent.getAction().equals("com.velterex.icweather.widget.classic.ACTION_WIDGET_ICWEATHER")){ // to iCWeather
	   		       // Opens the data app. If no package is installed, or if one of the two checked
	   		       // package names reports a version below VERSION_NAME_TRIAL, downloadNow runs
	   		       // instead and nothing is launched. Any other installed package goes on to
	   		       // launchMainProgram.
	   		       int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);					
		           String AUTHORITY = SYSInfo.getInstdPkgName(context);
		           PackageManager pm = context.getPackageManager();
		
	   		       if (AUTHORITY == null) // no iCWeather package installed
	   		           SYSInfo.downloadNow(context);
	   		       else
	   		       {
	   			       float versionName = SYSInfo.getVersionName(pm, AUTHORITY);
		   			   if (AUTHORITY.equals("com.velterex.globalweather"))
		   			   {
		   		           if (versionName < SYSInfo.VERSION_NAME_TRIAL) // trial pkg	
		   				   {
		   		               SYSInfo.downloadNow(context);
		   		               return;
		   				   }
		   			   }
		   			   else if (AUTHORITY.equals("com.velterex.icweather"))
	                       ;
		       
	                   launchMainProgram(context, pm, appWidgetId, AUTHORITY);   
	   		       }
		}
	   	else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) // delete widget
	   	{		 		
		    // The deleted widget's id is read from EXTRA_APPWIDGET_ID; an invalid id is ignored.
		    int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);					
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
		        onDeleted(context, new int[]{appWidgetId});
	   	}	   	
		else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) { 
			// An update intent without this class's scheme comes from outside setAlarm, so each
			// listed widget gets its alarm armed. The alarm's own broadcasts skip this step,
			// because that alarm already repeats.
			if (!(URI_SCHEME).equals(intent.getScheme())){
				int[] widgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				for (int appWidgetId : widgetIds){
				    setAlarm(context, appWidgetId);
				}
			}
			
		    super.onReceive(context, intent);
		    // The system's update has moved the stored time on as a tick does, so it is set again
		    // from the saved server time, and the next tick moves it on from there.
		    if (!(URI_SCHEME).equals(intent.getScheme()))
		    	for (int appWidgetId : intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS))
		    		updateFullTime(context, appWidgetId);
		}
		else {
		    super.onReceive(context, intent);
		}
	}

	/**
	 * Looks up the widget's contiCode through its cached gridIdx, which is escaped with
	 * sqlEscapeString, and then opens the data app. If the query returns a null cursor, this
	 * widget is cleared and MainActivity is opened. Otherwise MyFragmentActivity is opened, with
	 * "sContiCode" added when a row was found. When no row matches, the widget is cleared but the
	 * activity still opens without the extra. Any exception while launching, such as a null launch
	 * intent, is logged and swallowed.
	 */
	private void launchMainProgram(Context context, PackageManager pm, int appWidgetId, String AUTHORITY){
   		       String idx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridIdx", "");			  	
	   		   String sql = "select contiCode from myWeather where idx=" + DatabaseUtils.sqlEscapeString(idx);
	
	   		   Cursor cursor = context.getContentResolver().query(
	   				  Uri.parse("content://" + AUTHORITY + "/myweather_db/myWeather/1"), null, 
			            sql, null, null);
	   		   	
	   		   String conti_code = null;	   		         			   	 			    
	          
	   		   boolean isDBExist = true;
	   		   if (cursor == null) // app has clear data
	   		   {
	   			   clearWidgetData(context, new int[]{appWidgetId});
	   			   isDBExist = false;
	   		   }
			   else
			   {
                  if (cursor.moveToFirst()) 
 			         conti_code = cursor.getString(cursor.getColumnIndex("contiCode"));
                  else
                  {
                	 clearWidgetData(context, new int[]{appWidgetId});			     
			     }
			     
			     cursor.close();
			   }
	        			   
               try
               {
            	   if (!isDBExist) // pkg has clear database
            	   {
            		   Intent launchIntent = pm.getLaunchIntentForPackage(AUTHORITY);	   						        	
			   	       launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			   	       // setComponent replaces the component of the package's launch intent, so a
			   	       // fixed activity name inside the package is opened.
			   	       launchIntent.setComponent(new ComponentName(AUTHORITY, AUTHORITY + ".MainActivity"));			            		   
			   	       context.startActivity(launchIntent);
            	   }
            	   else
            	   {		            	     		   					        	            	   				        	   			     
		               Intent launchIntent = pm.getLaunchIntentForPackage(AUTHORITY);	   						        	
            		   launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            		   launchIntent.setComponent(new ComponentName(AUTHORITY, AUTHORITY + ".MyFragmentActivity"));			            		   
	                   if (conti_code != null)
	                   {
	                	   Bundle data = new Bundle();                        
			   	       	   data.putString("sContiCode", conti_code);	                        
	                       launchIntent.putExtras(data);
	                   }
	                   context.startActivity(launchIntent);	        				        
	                }	   				                
               }
               catch (Exception e) 
               { 
            	   Log.e("Exception", "" + e);
               }    			   
	}	
	

	/**
	 * Posts the first frame at once; each run then posts itself again every 200 ms while
	 * animationFlag stays true. The returned runnable is what StopAnimation needs.
	 */
	public AnimateRunnable StartAnimation(Context context, RemoteViews remoteView, int appWidgetId){
		AnimateRunnable runnable = new AnimateRunnable();
		runnable.context = context;
		runnable.remoteViews = remoteView;
		runnable.appWidgetId = appWidgetId;
		runnable.animationFlag = true;
		runnable.frame = 0;
		
		handler.postDelayed(runnable, 0);
		
		return runnable;
	}	
	
	public void StopAnimation(AnimateRunnable runnable){
		if (handler != null) {
		    handler.removeCallbacks(runnable);
		    runnable.animationFlag = false;
		}
	}	
	
	/**
	 * Shows frames 0 to 3 in a cycle; after frame 3 the index wraps to 0. It reads the outer
	 * instance's handler and shares the RemoteViews with the refresh thread.
	 */
	public class AnimateRunnable implements Runnable {
		public Context context;
		public RemoteViews remoteViews;
		public int appWidgetId;
		public boolean animationFlag;
		public int frame;
		
		int[] frames = new int[]{R.drawable.widget_update_0, R.drawable.widget_update_1,
				R.drawable.widget_update_2, R.drawable.widget_update_3};	

		@Override
		public void run() {
			if (animationFlag){
	            AppWidgetManager ap = AppWidgetManager.getInstance(context);
	            remoteViews.setImageViewResource(R.id.update_anim, frames[frame]);
	            ap.partiallyUpdateAppWidget(appWidgetId, remoteViews);
	            
	            frame = (++frame) % frames.length;
	            handler.postDelayed(this, 200);
			}
		}
	};  	
    
    /**
     * Keeps watching the data source while widgets exist. Each start registers the content
     * observer and the screen receiver, and clears isShutdown.
     */
    public static class MyService extends Service { 
    	private DBObserver contentObserver = null;
    	private BroadcastReceiver mPowerKeyReceiver = null; 
        private boolean isShutdown = false;

    	@Override
    	public IBinder onBind(Intent intent) {
    		return null;
    	}
	    
	    @Override
	    public void onStart(Intent intent, int startId)
	    {
	    }
	    
	    @Override
    	public int onStartCommand(Intent intent, int flags, int startId) {
    	    flags = START_STICKY;
    	    isShutdown = false;
    	    registerDBObserver();
    	    registerScreenOnOff(); 
    		
	    	return super.onStartCommand(intent, flags, startId);
    	}
	    
	    /**
	     * onChange runs on the handler's thread. It starts a thread that waits 1 s and then
	     * re-queries and redraws every widget, so the query does not run on the handler's thread.
	     * Changes are ignored once a shutdown broadcast has arrived.
	     */
	    public class DBObserver extends ContentObserver{
	    	Context context = null;
	    	Handler handler = null;
	    	
	    	public DBObserver(Context context, Handler handler) {
	    		super(handler);
	    		this.context = context;
	    		this.handler = handler;
	    	}
	    
	    	@Override
	    	public void onChange(boolean selfChange) {
	    		super.onChange(selfChange);
	    		
	            if (!isShutdown) // skip updates while the device is shutting down
	            {	    		
	        		new Thread(){
						public void run() {
							super.run();
							
								try {
									sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
						    notifySrcDBChanged(context);
						}
	        		}.start();		
				}
	    	}
	    }
	    
	    /**
	     * Registers on the bare authority URI with descendants included, so a change under any
	     * path of the data app's provider triggers a redraw.
	     */
	    private void registerDBObserver() {	    	
	    	contentObserver = new DBObserver(this, new Handler());
	    	
			Uri uri = Uri.parse("content://" + SYSInfo.getInstdPkgName(this));
			
			getContentResolver().registerContentObserver(uri, true, contentObserver);
	    }   
	    
		/**
		 * Shares the enclosing service's isShutdown. Screen-off and shutdown save the ids and
		 * cancel the alarms; screen-on restores them. After a shutdown, isShutdown stays true
		 * until the next onStartCommand or onDestroy.
		 */
		public class receiverScreen extends BroadcastReceiver {
	    	@Override
	    	public void onReceive(Context context, Intent intent) {  
				if (intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")) {            
		            isShutdown = true;
		            stopTimer(context);
		        }
		        else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) { //ACTION_SCREEN_ON
		        	startTimer(context);
		        }	        
		        else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
		        	stopTimer(context);
		        }		        
	    	}	    
	    }
	   
	    /**
	     * Screen on and off broadcasts reach only receivers registered at runtime, so the running
	     * service must hold this receiver. Priority 999 orders it among receivers of ordered
	     * broadcasts. A failure to register is only logged.
	     */
	    public void registerScreenOnOff(){
	    	try {
	    		IntentFilter filter = new IntentFilter();  
	    		filter.addAction("android.intent.action.SCREEN_ON");  
	    		filter.addAction("android.intent.action.SCREEN_OFF");	  
	    		
	            filter.addAction("android.intent.action.ACTION_SHUTDOWN");	    		
	    		
	    		filter.setPriority(999);	   
	    		mPowerKeyReceiver = new receiverScreen();
	    		
	    		registerReceiver(mPowerKeyReceiver, filter);   
	    		}   
	    	catch (Exception e) 
			{    
	    		Log.d("main",e.toString());   
	    	} 
	    }   
	    
	    /**
	     * Unregisters both listeners. Unless the last widget was deleted, it starts the service
	     * again and calls startTimer, so the saved widgets get their alarms back.
	     */
	    @Override
        public void onDestroy() {
	    	super.onDestroy();
        	isShutdown = false;	    	
            unregisterDBObserver();
	    	unregisterScrrenOnOffReceiver();
	    	
	    		if (!isOnDeleted) // restart unless the last widget was deleted
	        	{
	        		myServiceIntent =  new Intent(this, MyService.class);
	        		startService(myServiceIntent);
	        		startTimer(this);
	        	}
        }    	
	    
	    private void unregisterDBObserver() {
	    	if (contentObserver != null) {
	    		getContentResolver().unregisterContentObserver(contentObserver);
	    		contentObserver = null;
	    	}
	    }
	    
	    /**
	     * On newer releases, an IllegalArgumentException (receiver not registered) is caught and
	     * the field is cleared. On older releases the call is made without a catch and the field
	     * is then cleared.
	     */
	    public void unregisterScrrenOnOffReceiver(){
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1){
	    		try {
					unregisterReceiver(mPowerKeyReceiver);
				} catch (IllegalArgumentException e) {
					mPowerKeyReceiver = null;
				}
	    	}else{
	    		unregisterReceiver(mPowerKeyReceiver);
	    		mPowerKeyReceiver = null;
	    	}
	    }
	}		
}
