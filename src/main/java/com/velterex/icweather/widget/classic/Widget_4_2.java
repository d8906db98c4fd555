/*
 * Drives a 4x2 home-screen weather widget that shows one saved city at a time, read from another
 * installed app's content provider whose authority comes from SYSInfo.getInstdPkgName. A full
 * repaint (setSrcDBChangedRemoteview) fills the views from one joined row and copies every shown
 * value into per-widget preferences, so onUpdate can redraw from those preferences alone without
 * querying. A repeating alarm per widget sends ACTION_APPWIDGET_UPDATE about once a minute, and
 * each onUpdate moves the stored clock on by one minute. The nested MyService watches the provider
 * and repaints every widget when its data changes, and it stops alarms while the screen is off and
 * restores them when the screen comes on. Language codes, the service intent and the deletion flag
 * are static, so the provider and the service share them.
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
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("deprecation")
public class Widget_4_2 extends AppWidgetProvider { 
	
	/**
	 * Created on the thread that builds the provider instance. The animation frames are posted to
	 * it, so they run on that thread even though StartAnimation is called from a worker thread.
	 */
	Handler handler = new Handler();
    private static final String LOG_TAG = "AppWidgetProvider";
    /**
     * Both hold the "pref_lang" value from the other app, default "en". SYS_LANG is then limited
     * to seven codes and picks the city_/state_/country_ column suffix. CONTI_LANG is kept as read
     * and picks the mean_ column suffix and the locale.
     */
    private static String CONTI_LANG, SYS_LANG;    
    /**
     * Used as the scheme of the data URI on every intent built here. This gives each widget id its
     * own PendingIntent, because data is part of intent matching. onReceive also uses it to tell
     * this widget's own alarm ticks from system update broadcasts.
     */
    public static final String URI_SCHEME = "widget_scheme_4_2";  
    /**
     * Key in the default shared preferences holding a JSON array of widget ids. stopTimer writes
     * it; startTimer and the boot handler read it.
     */
    private static final String pref_name = "widgetId_4_2";
    private static Context context;    
    /**
     * Set in onEnabled and again when MyService restarts itself. onDeleted only stops the service
     * when this is non-null in the current process.
     */
    private static Intent myServiceIntent; //安裝service
    /**
     * Static, so MyService.onDestroy in the same process sees the value that onDeleted sets when
     * the last widget is removed.
     */
    public static boolean isOnDeleted=false; //如果已經刪除不會啟動service
    
    /**
     * Runs through super.onReceive when the first instance of this widget is placed. If the other
     * app's language preference cannot be read (null), it only logs, and MyService is not started.
     */
    @Override
    public void onEnabled(Context context) { //初始化service   
    	Widget_4_2.context=context;
    	// The chained assignment makes both codes start equal. Only SYS_LANG is narrowed below.
    	CONTI_LANG=SYS_LANG=SYSInfo.readOtherAppPref(context, "pref_lang","en");
    	if(CONTI_LANG==null){
    		Log.e("setLang", "Not found this package");
    	}
    	else{
    		// Any code outside the seven supported ones falls back for SYS_LANG only. For example,
    		// "es" gives SYS_LANG "en" while CONTI_LANG stays "es".
    		if(!SYS_LANG.equals("en") && !SYS_LANG.equals("tw") && 
					!SYS_LANG.equals("cn") && !SYS_LANG.equals("jp") && 
    				!SYS_LANG.equals("ko") && !SYS_LANG.equals("de") && !SYS_LANG.equals("fr"))
				SYS_LANG="en";
			
			// Stored so that onUpdate and clearWidgetData can get the language from this app's own
			// preferences instead of reading the other app's.
			SYSInfo.setDefSharedPref(context, "CONTI_LANG", CONTI_LANG);
	    	SYSInfo.setDefSharedPref(context, "SYS_LANG", SYS_LANG);	        	
	    	MyFunc.NOW_LOCALE=MyFunc.getLocale(CONTI_LANG);	    	
	    	// Starting the service registers the provider observer and the screen receiver, which
	    	// keep the widgets repainted and their alarms running.
	    	myServiceIntent= new Intent(context, MyService.class);        	
	    	context.startService(myServiceIntent);	    	
	    	super.onEnabled(context);      	
    	}    
    }
    
    /**
     * Binds four click targets to broadcasts back to this receiver and returns the same
     * RemoteViews. Each target has its own action and request code (0 to 3), and all of them carry
     * the widget id both as an extra and in the data URI. FLAG_UPDATE_CURRENT refreshes the extras
     * of an existing matching PendingIntent. The alarm in setAlarm also uses request code 0, but
     * it has a different action, so the two never match.
     */
    public static RemoteViews registerRemoteviewEvent(Context context, int appWidgetId, 
    		AppWidgetManager appWidgetManager, final RemoteViews remoteView){    

	    Intent resultValue = new Intent();
		resultValue.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_UPDATE");
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    resultValue.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, resultValue, 
		        PendingIntent.FLAG_UPDATE_CURRENT);
		// The refresh button sends ACTION_WIDGET_UPDATE. onReceive answers by checking the network
		// and running the refresh with the spinning animation.
		remoteView.setOnClickPendingIntent(R.id.update, pendingIntent);
		
		resultValue = new Intent();
		resultValue.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_PREV");
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    resultValue.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
		pendingIntent = PendingIntent.getBroadcast(context, 1, resultValue, 
		        PendingIntent.FLAG_UPDATE_CURRENT);
		// The left arrow sends ACTION_WIDGET_PREV, which moves this widget to its stored previous
		// row.
		remoteView.setOnClickPendingIntent(R.id.btnleft, pendingIntent);
		
		resultValue = new Intent();
		resultValue.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_NEXT");
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    resultValue.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
		pendingIntent = PendingIntent.getBroadcast(context, 2, resultValue, 
		        PendingIntent.FLAG_UPDATE_CURRENT);
		// The right arrow sends ACTION_WIDGET_NEXT, which moves this widget to its stored next
		// row.
		remoteView.setOnClickPendingIntent(R.id.btnright, pendingIntent);
		
		resultValue = new Intent();
		resultValue.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_ICWEATHER");
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    resultValue.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
		pendingIntent = PendingIntent.getBroadcast(context, 3, resultValue, 
		        PendingIntent.FLAG_UPDATE_CURRENT);
		// A tap on the background sends ACTION_WIDGET_ICWEATHER. That opens the other app, or
		// offers its download.
		remoteView.setOnClickPendingIntent(R.id.widget_bg, pendingIntent);
		
		return remoteView;
    }    

    /**
     * Scans linearly from the first row, comparing the "idx" column with selIdx. It returns the
     * position of the first match, or -1 when there is no match or the cursor is empty. For rows
     * with idx "3", "5", "9" and selIdx "5", it returns 1 and leaves the cursor on that row. With
     * no match, the cursor is left past the last row, so callers must reposition it.
     */
    private static int getCurrentPosition(Cursor cursor, String selIdx){
    	int currPosition = -1;
    	if(cursor.moveToFirst()){    		
			for(int i=0;i<cursor.getCount();i++) {		    						
				String idx = cursor.getString(cursor.getColumnIndex("idx"));
				if(idx.equals(selIdx)){					
					currPosition = cursor.getPosition();
					break;					
				}
				cursor.moveToNext();
			} 
			return currPosition;
    	}
    	else
    		return -1;
    }
    
    /**
     * The cursor must be on row currPosition when this is called, because gridIdx is read before
     * the cursor moves. Neighbours wrap around: with 3 rows, position 2 gets next 0 and prev 1,
     * and position 0 gets prev 2. With a single row, current, next and prev are all the same idx.
     * The cursor is left on the prev row.
     */
    private static void setCurNextPrevIdx(Context context, int appWidgetId, Cursor cursor, int totalCount, int currPosition){
    	int nextCursorPos;		
		if(currPosition==totalCount-1) //last -> first
			nextCursorPos = 0;
		else
			nextCursorPos = currPosition + 1;
    
		int prevCursorPos = (currPosition==0?totalCount-1:currPosition-1); //first -> last
		
		SYSInfo.setDefSharedPref(context, appWidgetId, "gridIdx", cursor.getString(cursor.getColumnIndex("idx")));
		cursor.moveToPosition(nextCursorPos);
		
		SYSInfo.setDefSharedPref(context, appWidgetId, "gridNextIdx", cursor.getString(cursor.getColumnIndex("idx")));
		// Moving to prev last means callers must call moveToPosition(currPosition) again before
		// reading the current row.
		cursor.moveToPosition(prevCursorPos);
		
		SYSInfo.setDefSharedPref(context, appWidgetId, "gridPrevIdx", cursor.getString(cursor.getColumnIndex("idx")));		
    }
    
    /**
     * Fills a fresh RemoteViews from the cursor's current row and writes each shown value into the
     * per-widget preference key that onUpdate reads back. The language is resolved first because
     * its code selects the translated columns in the lookups below. It ends by re-arming this
     * widget's minute alarm and attaching the click intents. If the language preference cannot be
     * read, it returns null without filling anything.
     */
    private static RemoteViews setSrcDBChangedRemoteview(Context context, int appWidgetId, RemoteViews remoteView, Cursor wCursor){
    	
    	// Repeated on every repaint so that a language change in the other app shows at the next
    	// data change or page turn.
    	CONTI_LANG=SYS_LANG=SYSInfo.readOtherAppPref(context, "pref_lang","en");
    	if(CONTI_LANG==null){
    		Log.e("setLang", "Not found this package");
    		remoteView=null;
    	}  		
    	else{
    		
    		if(!SYS_LANG.equals("en") && !SYS_LANG.equals("tw") && 
					!SYS_LANG.equals("cn") && !SYS_LANG.equals("jp") && 
    				!SYS_LANG.equals("ko") && !SYS_LANG.equals("de") && !SYS_LANG.equals("fr"))
				SYS_LANG="en";
			
			SYSInfo.setDefSharedPref(context, "CONTI_LANG", CONTI_LANG);
	    	SYSInfo.setDefSharedPref(context, "SYS_LANG", SYS_LANG);	        	
	    	MyFunc.NOW_LOCALE=MyFunc.getLocale(CONTI_LANG);	    	
	    	
	    	
	    	//Start to assign value
	    	String AUTHORITY = SYSInfo.getInstdPkgName(context);  	
	    	
	    	String queryString, city = null;
	    	// Expected as "<kind>_<idx>". For example, "city_123" looks up city idx "123" and
	    	// "state_45" looks up state idx "45". A value without an underscore, or null, skips
	    	// the lookup and leaves city null. Only the second piece of the split is used as idx.
	    	String state_city_id = wCursor.getString(wCursor.getColumnIndex("state_city_id"));
	    	if(state_city_id!=null && state_city_id.indexOf("_")!=-1){
				String state_city = state_city_id.split("_")[0];
				String idx = state_city_id.split("_")[1];
				Cursor cursor_city_lang;
				if(state_city.contains("city")){						
					// The idx is quoted with sqlEscapeString. The column names vary only with
					// SYS_LANG, which is limited to the seven codes above, so only those column
					// suffixes can appear.
					queryString = "select city_" + SYS_LANG + ",country_" + SYS_LANG + " from city " +
							"inner join country on city.countryCode=country.country_code where city.idx="+DatabaseUtils.sqlEscapeString(idx);
					cursor_city_lang = context.getContentResolver().
							query(Uri.parse("content://"+AUTHORITY+"/globalweather_db/city/1"), null,
										queryString, null, null);
					// Only the first row is read. No row leaves city null, so the raw "city"
					// column is shown instead.
					if(cursor_city_lang.moveToFirst()){							
						city = cursor_city_lang.getString(cursor_city_lang.getColumnIndex("city_" + SYS_LANG));
					}
					cursor_city_lang.close();
				}
				else{					
					queryString = "select state_" + SYS_LANG + ",country_" + SYS_LANG + " from state " +
							"inner join country on state.countryCode=country.country_code where state.idx="+DatabaseUtils.sqlEscapeString(idx);
					cursor_city_lang = context.getContentResolver().
							query(Uri.parse("content://"+AUTHORITY+"/globalweather_db/state/1"), null,
										queryString, null, null);
					if(cursor_city_lang.moveToFirst()){							
						city = cursor_city_lang.getString(cursor_city_lang.getColumnIndex("state_" + SYS_LANG));
					}
					cursor_city_lang.close();
				}
			}
	    	
	    	// A custom name wins. Otherwise the translated name is shown, or the raw city column
	    	// when none was found (state_city_id "N/A" or null).
	    	if(wCursor.getString(wCursor.getColumnIndex("custom_cityName"))==null){ 
				if(city != null) {
					remoteView.setTextViewText(R.id.gridCity, city);
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity", city);
				}
				else{
					remoteView.setTextViewText(R.id.gridCity, wCursor.getString(wCursor.getColumnIndex("city")));
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity", wCursor.getString(wCursor.getColumnIndex("city")));
				}
				
			}
			else{
				remoteView.setTextViewText(R.id.gridCity, wCursor.getString(wCursor.getColumnIndex("custom_cityName")));
				SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity", wCursor.getString(wCursor.getColumnIndex("custom_cityName")));
			}
			
			// An empty speed_name shows "N/A". Otherwise the English meaning is matched
			// case-insensitively on both sides, and the mean_ column for CONTI_LANG is shown. If
			// no row matches, the raw speed_name text is shown.
			if(wCursor.getString(wCursor.getColumnIndex("speed_name")).equals("")){
				remoteView.setTextViewText(R.id.gridWind, "N/A");
				SYSInfo.setDefSharedPref(context, appWidgetId, "gridWind", "N/A");
			}
			else{				
				String sql_wind = "select * from weatherConditionCodes where lower(mean_en)="+
						DatabaseUtils.sqlEscapeString(wCursor.getString(wCursor.getColumnIndex("speed_name")).toLowerCase());						   
				Cursor cursor = context.getContentResolver().query(
		    			Uri.parse("content://"+ AUTHORITY + "/globalweather_db/weatherConditionCodes/1"), 
		    			null, sql_wind, null, null);
				if(cursor.moveToFirst()){
					String speed_name = cursor.getString(cursor.getColumnIndex("mean_" + CONTI_LANG));
					remoteView.setTextViewText(R.id.gridWind, speed_name);
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridWind", speed_name);
				}
				else{
					remoteView.setTextViewText(R.id.gridWind, wCursor.getString(wCursor.getColumnIndex("speed_name")));
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridWind", wCursor.getString(wCursor.getColumnIndex("speed_name")));
				}		    			
				cursor.close();
			}				
			
			// The weather number is matched against wid as a quoted string. A null wea_num becomes
			// the text "null" through String.valueOf. When no row matches, gridWeaValue is neither
			// set on the view nor stored, so its preference keeps the earlier value.
			String sql_cloud = "select * from weatherConditionCodes where wid="+DatabaseUtils.sqlEscapeString(String.valueOf(wCursor.getString(wCursor.getColumnIndex("wea_num"))));						   
			Cursor cursor = context.getContentResolver().query(
		    			Uri.parse("content://"+ AUTHORITY + "/globalweather_db/weatherConditionCodes/1"), 
		    			null, sql_cloud, null, null);
			if(cursor.moveToFirst()){
				remoteView.setTextViewText(R.id.gridWeaValue, cursor.getString(cursor.getColumnIndex("mean_" + CONTI_LANG)));
				SYSInfo.setDefSharedPref(context, appWidgetId, "gridWeaValue", cursor.getString(cursor.getColumnIndex("mean_" + CONTI_LANG)));
			}
			cursor.close();
			
			String serverTime = wCursor.getString(wCursor.getColumnIndex("serverTime"));
	    	// A null or non-numeric userTimeInMillis throws NumberFormatException here, which ends
	    	// the whole repaint.
	    	long userTimeInMillis = Long.parseLong(wCursor.getString(wCursor.getColumnIndex("userTimeInMillis")));
	    	// Milliseconds since the row's userTimeInMillis, passed to timeZoneConvert with the
	    	// server time and zone.
	    	long diffTime = System.currentTimeMillis() - userTimeInMillis;
	    	String timeZoneId = wCursor.getString(wCursor.getColumnIndex("time_zone"));
	    	String gridFullTime = MyFunc.timeZoneConvert(serverTime, timeZoneId, diffTime);	    	
	    	// These three values let updateFullTime rebuild the clock later without a cursor, from
	    	// the server time plus the time elapsed since userTimeInMillis.
	    	SYSInfo.setDefSharedPref(context, appWidgetId, "serverTime", serverTime);
	    	SYSInfo.setDefSharedPref(context, appWidgetId, "userTimeInMillis", userTimeInMillis);
	    	SYSInfo.setDefSharedPref(context, appWidgetId, "timeZoneId", timeZoneId);
	
	    	// Starts at the device's current time. If the converted time below is missing,
	    	// getDayOrNight compares against this device time rather than the city's time.
	    	Calendar calendar = Calendar.getInstance();
	    	
	    	// With no time zone or no converted time, the clock and date views keep their layout
	    	// defaults and the gridFullTime preference is left unchanged.
	    	if(timeZoneId!=null && gridFullTime!=null){		    		
				Date date = MyFunc.strToDate(gridFullTime);
				calendar.setTime(date);
				
				remoteView.setTextViewText(R.id.gridFullTime, gridFullTime); //full time
				SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime", gridFullTime);
				
				// Digits are formatted with CONF_LOCALE, while the weekday name below uses
				// NOW_LOCALE, the locale derived from the language. So a city clock of 14:05 shows
				// "14:05" next to a translated day name.
				SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
				String gridTime = sdf.format(calendar.getTime());
				remoteView.setViewVisibility(R.id.gridTime, TextView.VISIBLE);
				remoteView.setTextViewText(R.id.gridTime, gridTime);
				remoteView.setTextViewText(R.id.gridTimeZone, timeZoneId);
				
				sdf = new java.text.SimpleDateFormat("EEEE", MyFunc.NOW_LOCALE);
		    	String week = sdf.format(calendar.getTime());		    		
				
				remoteView.setTextViewText(R.id.gridDate, week + ", " + MyFunc.getDate(gridFullTime));		    		
			}
	    	
	    	String sun_rise = wCursor.getString(wCursor.getColumnIndex("sun_rise"));
			String sun_set = wCursor.getString(wCursor.getColumnIndex("sun_set"));			
			// Sunrise and sunset are converted with MyFunc.convWeaTime, moved into the city's zone
			// with zero offset, then reduced to "HH:mm". That "HH:mm" form is what getDayOrNight
			// splits on ":" later.
			if(timeZoneId!=null && gridFullTime!=null && sun_rise!=null && sun_set!=null){
				
				sun_rise = MyFunc.convWeaTime(sun_rise);
	    		sun_set = MyFunc.convWeaTime(sun_set);
				
				sun_rise = MyFunc.timeZoneConvert(sun_rise, timeZoneId, 0);
				sun_set = MyFunc.timeZoneConvert(sun_set, timeZoneId, 0);
				
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
				sun_rise = sdf.format(MyFunc.strToDate(sun_rise));
				sun_set = sdf.format(MyFunc.strToDate(sun_set));
				
				remoteView.setTextViewText(R.id.gridSunrise, sun_rise);
				remoteView.setTextViewText(R.id.gridSunset, sun_set);
				
				SYSInfo.setDefSharedPref(context, appWidgetId, "gridSunrise", sun_rise);
				SYSInfo.setDefSharedPref(context, appWidgetId, "gridSunset", sun_set);
			}			
			
			// The stored value is treated as Celsius and rounded before any conversion. "21.6"
			// becomes 22 followed by TEMPER_SCALE, or the Fahrenheit conversion of 22 when the
			// other app's unit preference says Fahrenheit.
			String temp_value = wCursor.getString(wCursor.getColumnIndex("temp_value"));
			if(temp_value!=null){
				
				String tempUnit = SYSInfo.readOtherAppPref(context,"pref_temp_unit", MyFunc.TEMPER_SCALE_CELSIUS);									
				
				if(tempUnit.equals(MyFunc.TEMPER_SCALE_FAHRENHEIT))
					temp_value = MyFunc.converTemp(MyFunc.TEMPER_SCALE_CELSIUS, MyFunc.TEMPER_SCALE_FAHRENHEIT, 
							Math.round(Float.parseFloat(temp_value))) + MyFunc.TEMPER_SCALE;
				else
					temp_value = Math.round(Float.parseFloat(temp_value)) + MyFunc.TEMPER_SCALE;
				
				remoteView.setTextViewText(R.id.gridTemp, temp_value);
				// Size 60 is for a real temperature. The "tap me" placeholder uses 20, and
				// onUpdate chooses between the two by comparing with that placeholder string.
				remoteView.setFloat(R.id.gridTemp,"setTextSize", 60);
				
				SYSInfo.setDefSharedPref(context, appWidgetId, "gridTemp", temp_value);
			}			
				
			String wea_icon = wCursor.getString(wCursor.getColumnIndex("wea_icon"));
			if(wea_icon!=null){	

				// The icon's day/night letter is corrected only when both sun times exist. This
				// compares the city clock in calendar with the times formatted just above.
				if(sun_rise!=null && sun_set!=null){
				
					//日夜判斷
		    		wea_icon = getDayOrNight(calendar, sun_rise, sun_set, wea_icon);					    		
				}
				
				// Background rule shared with onUpdate: "w99d" uses the _e drawable. Any other
				// code containing "d" uses the day drawable, and everything else uses the night
				// drawable.
				int gridBG = R.drawable.widget_4_2_e;
	    		if(!wea_icon.equals("w99d")){
	    			if(wea_icon.indexOf("d")!=-1)
	    				gridBG = R.drawable.widget_4_2_d;
	    			else
	    				gridBG = R.drawable.widget_4_2_n;	    			
	    		}
	    		remoteView.setImageViewResource(R.id.widget_bg, gridBG);
	    		remoteView.setImageViewBitmap(R.id.gridImg, MyFunc.setWeaImgRes(context, wea_icon));
				
				// The icon code is stored after the day/night correction, and onUpdate corrects it
				// again on each tick.
				SYSInfo.setDefSharedPref(context, appWidgetId, "gridImg", wea_icon);
			}    		
			
			// Cancelling then re-arming restarts the minute alignment from the new gridFullTime.
			// Extras are not part of PendingIntent matching, so cancelOneAlarm's different extra
			// key still matches setAlarm's intent.
			cancelOneAlarm(context, appWidgetId);
			setAlarm(context, appWidgetId); //更新時間
			// A full updateAppWidget replaces every earlier binding, so the click intents must be
			// attached to this new RemoteViews.
			remoteView=registerRemoteviewEvent(context, appWidgetId, AppWidgetManager.getInstance(context), remoteView);
    	}
    	
        return remoteView;
    	
    }
    
    /**
     * Turns the calendar's time into minutes since midnight and compares it with sunrise and
     * sunset given as "HH:mm". Example: 14:05 gives 845, sunrise "06:10" gives 370 and sunset
     * "18:40" gives 1120. Since 370 <= 845 < 1120, "w01n" becomes "w01d"; at 22:00 (1320), "w01d"
     * becomes "w01n". A time without ":" counts as 0 minutes, and sunrise "N/A" returns the code
     * unchanged. replace swaps every occurrence of the letter.
     */
    public static String getDayOrNight(Calendar calendar, String gridSunrise, String gridSunset, String gridImg){
    	//日夜判斷    	
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("HH", MyFunc.CONF_LOCALE);
    	int hour = Integer.parseInt(sdf.format(calendar.getTime()));

		SimpleDateFormat sdf1;
		sdf1 = new SimpleDateFormat("mm", MyFunc.CONF_LOCALE);
		int min = Integer.parseInt(sdf1.format(calendar.getTime()));
		
		int total_min = hour*60 + min;
		
    	int total_sunrise_min = 0, total_sunsetmin = 0;
    	if(gridSunrise.indexOf(":")!=-1){
    		String[] sunrise_time = gridSunrise.split(":");
			int sunriseHour = Integer.parseInt(sunrise_time[0]);
			int sunriseMin = Integer.parseInt(sunrise_time[1]);	
			total_sunrise_min = sunriseHour*60 + sunriseMin;
    	}
    	if(gridSunset.indexOf(":")!=-1){
    		String[] sunset_time = gridSunset.split(":");
			int setsetHour = Integer.parseInt(sunset_time[0]);
			int sunsetMin = Integer.parseInt(sunset_time[1]);
			total_sunsetmin = setsetHour*60 + sunsetMin;
    	}
		
		if(!gridSunrise.equals("N/A")){
			if(total_min >= total_sunrise_min && total_min < total_sunsetmin){
				if(gridImg.indexOf("n")!=-1)
					gridImg = gridImg.replace("n", "d");		 						
			}
			else{
				if(gridImg.indexOf("d")!=-1)
					gridImg = gridImg.replace("d", "n");		 						
			} 	        			
		}
		
		return gridImg;
    }    
    
    /**
     * Puts the listed widgets into the placeholder state and drops their stored per-widget values.
     * The placeholder shows "N/A" texts, the device time with the default zone and no small clock,
     * "tap me" at size 20, the empty background and the "w99d" icon. One RemoteViews is reused for
     * every widget, and registerRemoteviewEvent rewrites its click intents for each id before that
     * widget is updated.
     */
    public static void clearWidgetData(Context context, int[] appWidgetIds){    	
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    	final RemoteViews remoteView = new RemoteViews(context.getPackageName(),R.layout.widget_4_2);  
    	
    	CONTI_LANG=SYSInfo.getDefSharedPref(context, "CONTI_LANG", "en");     	         
    	MyFunc.NOW_LOCALE=MyFunc.getLocale(CONTI_LANG);
    	
    	for (int appWidgetId : appWidgetIds) {
    		
    		SYSInfo.remBasicDefSharedPref(context, appWidgetId, "Widget_4_2");
    		
    		remoteView.setTextViewText(R.id.gridCity, "N/A");
    		remoteView.setTextViewText(R.id.gridWind, "N/A");
			remoteView.setTextViewText(R.id.gridWeaValue, "N/A");
			
			Calendar calendar = Calendar.getInstance();
			// The device time is rewritten in the same "yyyy-MM-dd HH:mm:ss" pattern that onUpdate
			// stores, so MyFunc.getDate and later ticks read a consistent format.
			Date date = MyFunc.strToDate(MyFunc.getSysDate());
			calendar.setTime(date);
						
			SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", MyFunc.CONF_LOCALE);
			String gridFullTime = sdf.format(calendar.getTime());
			
			remoteView.setTextViewText(R.id.gridFullTime, gridFullTime);
			remoteView.setViewVisibility(R.id.gridTime, TextView.GONE);
			remoteView.setTextViewText(R.id.gridTimeZone, MyFunc.DEF_TIME_ZONE_ID);
			sdf = new java.text.SimpleDateFormat("EEEE", MyFunc.NOW_LOCALE);
	    	String week = sdf.format(calendar.getTime());		    		
			
			remoteView.setTextViewText(R.id.gridDate, week + ", " + MyFunc.getDate(gridFullTime));
    		
			remoteView.setTextViewText(R.id.gridSunrise, "N/A");
			remoteView.setTextViewText(R.id.gridSunset, "N/A");
    		
			remoteView.setTextViewText(R.id.gridTemp, context.getString(R.string.strTapMe));
			remoteView.setFloat(R.id.gridTemp,"setTextSize", 20);			
			remoteView.setImageViewResource(R.id.widget_bg, R.drawable.widget_4_2_e);
    		remoteView.setImageViewBitmap(R.id.gridImg, MyFunc.setWeaImgRes(context, "w99d"));
    		
    		registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);
    		appWidgetManager.updateAppWidget(appWidgetId, remoteView);
    	}
    }
    
    /**
     * Repaints every instance from the provider; MyService's observer calls it on a background
     * thread. Rows are ordered by contiCode then idx, and this order is the sequence that next and
     * prev wrap through. Each widget keeps its stored row if that row still exists, else moves to
     * its stored next row, else to the first row. If the query returns no rows, every widget is
     * cleared.
     */
    public static void notifySrcDBChanged(Context context){
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    	RemoteViews remoteView; 
    	AppWidgetManager gm = AppWidgetManager.getInstance(context);         	
    	ComponentName cn = new ComponentName(context, Widget_4_2.class);         	
    	int[] appWidgetIds = gm.getAppWidgetIds(cn);
    	
    	final String queryString="select a.idx, a.city, custom_cityName, serverTime, " +
    			"userTimeInMillis, time_zone, state_city_id, sun_rise, sun_set, " +
    			"temp_value, speed_name, wea_num, wea_icon from myWeather as a " +
    			"inner join cache_myWeather as b on a.idx=b.myWeather_id order by contiCode,a.idx ASC";
    	
    	Cursor wCursor = context.getContentResolver().query(Uri.parse("content://"+SYSInfo.getInstdPkgName(context) + 
				"/myweather_db/myWeather/1"), null, queryString, null, null);
    	if(wCursor.getCount()!=0){    		    		
    		String defGridIdx = "";
    		if(wCursor.moveToFirst())
    			defGridIdx = wCursor.getString(wCursor.getColumnIndex("idx"));  
    		
    		for(int appWidgetId : appWidgetIds){    			
    			// A widget with no stored selection defaults to the first row's idx, so a newly
    			// placed widget shows the first city.
    			String selIdx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridIdx", defGridIdx);
    			int currPosition = getCurrentPosition(wCursor, selIdx);
    			if(currPosition==-1){ 
    				String gridNextIdx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridNextIdx", ""); //fall back to the next id if the current one is gone
    				if(gridNextIdx.equals("")) continue; //if not any data then continue			    				
    				currPosition = getCurrentPosition(wCursor, gridNextIdx);  			    			
    				if(currPosition==-1) {
    					currPosition = 0;
    					wCursor.moveToFirst(); //if next id also fails, then go to first record.			    					
    				}
    			}    			
    			// setCurNextPrevIdx leaves the cursor on the prev row, so it is moved back before
    			// the current row is read.
    			setCurNextPrevIdx(context, appWidgetId, wCursor, wCursor.getCount(), currPosition);			    		
    			wCursor.moveToPosition(currPosition);
    			// Each widget gets a fresh RemoteViews because the full update replaces everything
    			// it showed before.
    			remoteView=setSrcDBChangedRemoteview(context, appWidgetId, new RemoteViews(context.getPackageName(),R.layout.widget_4_2), wCursor);
        		appWidgetManager.updateAppWidget(appWidgetId, remoteView);        		
    		}
    		wCursor.close();
    	}
    	else{ //no data 
    		wCursor.close();
    		clearWidgetData(context, appWidgetIds);    	
    	}
    }
    
    /**
     * Stores the list as one JSON array string; for example ["12", "15"] is stored as ["12","15"]
     * in JSON. An empty list stores null, which SharedPreferences treats as removing the key.
     * commit writes synchronously before returning.
     */
    public static void setStringArrayPref(Context context, String key, ArrayList<String> values) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();        
        JSONArray jsonArray = new JSONArray();        
        for (int i=0;i<values.size();i++) {
            jsonArray.put(values.get(i));
        }  
        if (!values.isEmpty()){
        	editor.putString(key, jsonArray.toString());
        }
        else {
            editor.putString(key, null);
        }                
        editor.commit(); 
    }    
    
    /**
     * Reverse of setStringArrayPref. A missing key gives an empty list rather than null. Malformed
     * JSON is logged, and whatever was added before the error is returned.
     */
    public static ArrayList<String> getStringArrayPref(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString(key, null);
        ArrayList<String> values = new ArrayList<String>();
        try {
        	if (json!=null) {
        		JSONArray jsonArray = new JSONArray(json);
        		for(int i=0;i<jsonArray.length(); i++) {
        			String value = jsonArray.optString(i);
        			values.add(value);
        		}        	
        	}
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return values;
    }    
    
    /**
     * Any entry that is not a decimal integer throws NumberFormatException, which stops the
     * caller.
     */
    private static int[] convStrary2Intary(String[] string){
    	int number[] = new int[string.length];
    	for (int i=0;i<string.length;i++)    		
    	    number[i] = Integer.parseInt(string[i]);
    	return number;
    }
    
    /**
     * Runs when the screen turns on and when the service restarts itself. For each id saved by the
     * last stopTimer, it rebuilds the clock from the saved server time, re-arms the minute alarm
     * and sends a partial update. The partial update changes only the small clock and the click
     * intents, so the other views keep what they show. If updateFullTime returns null, only the
     * click intents are sent.
     */
    private static void startTimer(Context context){
    	ArrayList<String> appWidgetIdDb = getStringArrayPref(context, pref_name);
    	if(appWidgetIdDb!=null){
    		String[] appWidgetIds = appWidgetIdDb.toArray(new String[0]);
    		int[] intAppWidgetIds = convStrary2Intary(appWidgetIds);
    		for (int appWidgetId : intAppWidgetIds) {    			    		
        		//update full time
        		String gridTime = updateFullTime(context, appWidgetId);        		
        		//setting alarm
        		setAlarm(context, appWidgetId);
        		//setting remoteview
        		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		    	RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_4_2);
		        if(gridTime!=null)
			        remoteView.setTextViewText(R.id.gridTime, gridTime);
		        remoteView=registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);			        
				appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteView);
			}			    		
    	}    	
    }
    
 /**
  * Rebuilds the city clock from stored values rather than from the per-minute increments. With
  * userTimeInMillis above 0, the clock is serverTime converted to the stored zone and moved on by
  * the milliseconds elapsed since then. With 0, meaning nothing was ever fetched, the device time
  * is used. It stores the result as gridFullTime and returns it as "HH:mm" (for example "14:05"),
  * or null when the conversion gave null.
  */
 private static String updateFullTime(Context context, int appWidgetId){

    	//update full time
		String serverTime = SYSInfo.getDefSharedPref(context, appWidgetId, "serverTime", MyFunc.getSysDate());        		
		long userTimeInMillis =SYSInfo.getDefSharedPref(context, appWidgetId, "userTimeInMillis", 0L);
		String timeZoneId = SYSInfo.getDefSharedPref(context, appWidgetId, "timeZoneId", MyFunc.DEF_TIME_ZONE_ID);
		
		String gridFullTime;
		if(userTimeInMillis>0){
			long diffTime = System.currentTimeMillis() - userTimeInMillis;
			gridFullTime = MyFunc.timeZoneConvert(serverTime, timeZoneId, diffTime);
		} 		
		else
			gridFullTime = MyFunc.getSysDate();
		
		String gridTime=null;
		if(gridFullTime!=null){
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime", gridFullTime);
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
			gridTime = sdf.format(MyFunc.strToDate(gridFullTime));
		}
		return gridTime;
    }
    
 /**
  * Saves the current instance ids for startTimer, then cancels their alarms. If there are no
  * instances, the saved list is left as it was.
  */
 private static void stopTimer(Context context){
	AppWidgetManager gm = AppWidgetManager.getInstance(context);         	
 	ComponentName cn = new ComponentName(context, Widget_4_2.class);         	
 	int[] appWidgetIds = gm.getAppWidgetIds(cn);   
 	
 	//將所有的appWidget id值放入
	if(appWidgetIds.length>0){
		// Arrays.toString gives "[3, 7, 12]". Splitting on the brackets gives "" and "3, 7, 12",
		// and splitting the second piece on ", " gives "3", "7", "12".
		String[] ids = Arrays.toString(appWidgetIds).split("[\\[\\]]")[1].split(", ");
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(ids));
		setStringArrayPref(context, pref_name, list);
	}
	
	//all widget stop timer
	cancelAlarm(context, appWidgetIds);
 }

    /**
     * Reached through super.onReceive for every ACTION_APPWIDGET_UPDATE, including each minute
     * tick from setAlarm. It redraws only from per-widget preferences and never queries the
     * provider. Missing keys fall back to the placeholder values. Each call moves the stored full
     * time on by one minute and writes it back, so the next tick continues from there.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
    	
    	CONTI_LANG=SYSInfo.getDefSharedPref(context, "CONTI_LANG", "en");    	
        MyFunc.NOW_LOCALE=MyFunc.getLocale(CONTI_LANG);
    	
    	final int N = appWidgetIds.length;
    	Calendar calendar = Calendar.getInstance();    	    	
    	    	
        for (int i=0; i<N; i++)
        {
        	int appWidgetId = appWidgetIds[i];
        	RemoteViews remoteView = new RemoteViews(context.getPackageName(),R.layout.widget_4_2);
        	
        	String gridCity = SYSInfo.getDefSharedPref(context, appWidgetId, "gridCity", "N/A");
    		String gridWind = SYSInfo.getDefSharedPref(context, appWidgetId, "gridWind", "N/A");
    		String gridWeaValue = SYSInfo.getDefSharedPref(context, appWidgetId, "gridWeaValue", "N/A");
    		
    		remoteView.setTextViewText(R.id.gridCity, gridCity);
			remoteView.setTextViewText(R.id.gridWind, gridWind);
			remoteView.setTextViewText(R.id.gridWeaValue, gridWeaValue);
    		   
			String timeZoneId = SYSInfo.getDefSharedPref(context, appWidgetId, "timeZoneId", MyFunc.DEF_TIME_ZONE_ID);
			String gridFullTime = SYSInfo.getDefSharedPref(context, appWidgetId, "gridFullTime", MyFunc.getSysDate());
			
			// For example, a stored 09:59:30 becomes 10:00:30, is shown as small clock "10:00" and
			// is stored again. The seconds are kept, and setAlarm uses them for alignment.
			Date date = MyFunc.strToDate(gridFullTime);
			calendar.setTime(date); 
			calendar.add(Calendar.MINUTE, 1); 
			
			SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", MyFunc.CONF_LOCALE);
			gridFullTime = sdf.format(calendar.getTime());
			
			// A city still showing "N/A" means the placeholder state, so the small clock is hidden
			// there as in clearWidgetData.
			if(gridCity.equals("N/A")){
				remoteView.setViewVisibility(R.id.gridTime, TextView.GONE);
			}
			else{
				remoteView.setViewVisibility(R.id.gridTime, TextView.VISIBLE);
			}
			remoteView.setTextViewText(R.id.gridFullTime, gridFullTime); //full time
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime", gridFullTime);
			
			sdf = new java.text.SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);			
			String gridTime = sdf.format(calendar.getTime());
			
			remoteView.setTextViewText(R.id.gridTime, gridTime);
			remoteView.setTextViewText(R.id.gridTimeZone, timeZoneId);
			
			
			sdf = new java.text.SimpleDateFormat("EEEE", MyFunc.NOW_LOCALE);
	    	String week = sdf.format(calendar.getTime());		    		
			
			remoteView.setTextViewText(R.id.gridDate, week + ", " + MyFunc.getDate(gridFullTime));
    		
    		String gridSunrise = SYSInfo.getDefSharedPref(context, appWidgetId, "gridSunrise", "N/A"); 
    		String gridSunset = SYSInfo.getDefSharedPref(context, appWidgetId, "gridSunset", "N/A"); 
    		
    		String gridTemp = SYSInfo.getDefSharedPref(context, appWidgetId, "gridTemp", context.getString(R.string.strTapMe));
    		String gridImg = SYSInfo.getDefSharedPref(context, appWidgetId, "gridImg", "w99d"); 
    		remoteView.setTextViewText(R.id.gridSunrise, gridSunrise);
			remoteView.setTextViewText(R.id.gridSunset, gridSunset);
    		remoteView.setTextViewText(R.id.gridTemp, gridTemp);
    		// The placeholder text gets the small size, and any stored temperature gets the large
    		// size used in setSrcDBChangedRemoteview.
    		if(gridTemp.equals(context.getString(R.string.strTapMe)))
    			remoteView.setFloat(R.id.gridTemp,"setTextSize", 20);
    		else
    			remoteView.setFloat(R.id.gridTemp,"setTextSize", 60);
    		
    		int gridBG = R.drawable.widget_4_2_e;
    		// The "w99d" placeholder skips the day/night correction. Any other stored icon is
    		// corrected against the stored sun times and the clock that was just moved on.
    		if(!gridImg.equals("w99d")){
    			gridImg = getDayOrNight(calendar, gridSunrise, gridSunset, gridImg);
    			if(gridImg.indexOf("d")!=-1)
    				gridBG = R.drawable.widget_4_2_d;
    			else
    				gridBG = R.drawable.widget_4_2_n;
    		}
    		remoteView.setImageViewResource(R.id.widget_bg, gridBG);    		
    		remoteView.setImageViewBitmap(R.id.gridImg, MyFunc.setWeaImgRes(context, gridImg));
    		remoteView=registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);
            appWidgetManager.updateAppWidget(appWidgetId, remoteView);
        }    	    	
    }
    
    /**
     * Arms a repeating alarm that sends ACTION_APPWIDGET_UPDATE for this one widget. The first
     * tick lands on the next whole minute of the widget's stored clock: at second 42 it fires (60
     * - 42) * 1000 = 18000 ms from now, then every MyFunc.oneMins. Action, data URI and request
     * code 0 are the same on every call, so AlarmManager replaces this widget's earlier alarm
     * instead of adding a second one.
     */
    public static void setAlarm(Context context, int appWidgetId) {
    	String gridFullTime = SYSInfo.getDefSharedPref(context, appWidgetId, "gridFullTime", MyFunc.getSysDate()); 		    	
    	Calendar calendar = Calendar.getInstance();
		Date date = MyFunc.strToDate(gridFullTime);
		calendar.setTime(date);
				
        Intent widgetUpdate= new Intent();
        widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        // The scheme in the data URI lets onReceive recognise this as its own tick and skip
        // re-arming and the clock reset.
        widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));        
        PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, 
        		PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so ticks that fall due during sleep are
        // delivered when it wakes.
        alarms.setRepeating(AlarmManager.ELAPSED_REALTIME,
        		SystemClock.elapsedRealtime()+(60 - calendar.get(Calendar.SECOND))*1000, 
        		MyFunc.oneMins, newPending);            
    }
    
    /**
     * Rebuilds a PendingIntent with the same action, data URI and request code as setAlarm, which
     * is enough for AlarmManager to find and cancel that widget's alarm. The extra differs, but
     * extras play no part in the match.
     */
    public static void cancelOneAlarm(Context context, int appWidgetId) {    	        
        Intent widgetUpdate= new Intent();
        widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));		    		
        PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, 
        		PendingIntent.FLAG_UPDATE_CURRENT);      
        
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(newPending);             
    }
    
    /**
     * Same cancellation as cancelOneAlarm, applied to each id in turn.
     */
    public static void cancelAlarm(Context context, int[] appWidgetIds) {	    	
    	for (int appWidgetId : appWidgetIds) {   		    		
	        Intent widgetUpdate= new Intent();
	        widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	        widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	        widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));		    		
	        PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, 
	        		PendingIntent.FLAG_UPDATE_CURRENT);      
	        
	        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        alarms.cancel(newPending);    	
    	}
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {    	        	
    	
    	//From users remove widget, cancel alarms, remove appWidgetId data and stop service
    	//AlarmManager cancel
    	cancelAlarm(context, appWidgetIds);     		
		// Removes the stored per-widget values of each removed instance, using "Widget_4_2" as the
		// group name.
		for (int appWidgetId : appWidgetIds){
			SYSInfo.remBasicDefSharedPref(context, appWidgetId, "Widget_4_2");
		}
		AppWidgetManager gm = AppWidgetManager.getInstance(context);         	
    	ComponentName cn = new ComponentName(context, Widget_4_2.class);         	
    	// The ids are read after the removal, so an empty list means no instance of this widget is
    	// left.
    	int[] ids = gm.getAppWidgetIds(cn);    		    	    	    	    	    
    	if(ids.length==0 && myServiceIntent!=null){
    		isOnDeleted=true; //見到這flag, service才會真的關閉
    		context.stopService(myServiceIntent);
    	}	 
    	super.onDeleted(context, appWidgetIds);
	}
    
    /**
     * Every broadcast for this provider arrives here and is dispatched by action. The
     * AppWidgetProvider callbacks (onUpdate, onEnabled and the others) run only in the branches
     * that call super.onReceive. The deletion branch calls onDeleted directly instead.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);    		
    	RemoteViews remoteView = new RemoteViews(context.getPackageName(),R.layout.widget_4_2);
    	
    	AppWidgetManager gm = AppWidgetManager.getInstance(context);         	
    	ComponentName cn = new ComponentName(context, Widget_4_2.class);         	
    	int[] appWidgetIds = gm.getAppWidgetIds(cn);

		// Click intents are attached here, on every broadcast, to every widget, as a partial update
		// that keeps what each widget shows. Every full update attaches them as well.
		for (int appWidgetId : appWidgetIds) {
			remoteView=registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);
			appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteView);			
		}    	
    	
    	// Alarms do not survive a reboot, so each saved widget gets its clock rebuilt and its
    	// alarm armed again. Only ids saved by an earlier stopTimer are restored here.
    	if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
    		//reboot android device: restore time and alarms of saved widgets
    		ArrayList<String> appWidgetIdDb = getStringArrayPref(context, pref_name);
	    	if(appWidgetIdDb!=null){
	    		String[] appWidgetIdStr = appWidgetIdDb.toArray(new String[0]);
	    		int[] intAppWidgetIds = convStrary2Intary(appWidgetIdStr);
	    		for (int appWidgetId : intAppWidgetIds) {    			    		
	        		// Resetting the clock first makes the new alarm align to the rebuilt time
	        		// rather than a stale one.
	        		updateFullTime(context, appWidgetId);
	        		cancelOneAlarm(context, appWidgetId);
	        		setAlarm(context, appWidgetId);
	    		}
	    	}
    		
    	} 
    	else if (intent.getAction().equals("com.velterex.icweather.widget.classic.ACTION_WIDGET_UPDATE")) {    		
    		// Two separate connectivity checks; failing either shows the network error toast and
    		// starts no refresh.
    		if(!MyFunc.isNetWorkConn(context)){
    			Toast.makeText(context, context.getString(R.string.strNetErr), Toast.LENGTH_LONG).show();
				super.onReceive(context, intent);
    		}
    		else
    		if(!MyFunc.isNetworkAvailable(context)){
    			Toast.makeText(context, context.getString(R.string.strNetErr), Toast.LENGTH_LONG).show();
				super.onReceive(context, intent);
    		}  
    		else{    			    		
	    		appWidgetManager = AppWidgetManager.getInstance(context);					
				Bundle extras = intent.getExtras();
				final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	        	// The stored row idx of the tapped widget is what gets refreshed; a widget with no
	        	// stored row passes "".
	        	String idx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridIdx", "");
			        	
				final RemoteViews remoteView1 = new RemoteViews(context.getPackageName(), R.layout.widget_4_2);  					
				final Widget_update update = new Widget_update(context, idx);
				final AppWidgetManager manager=appWidgetManager;

				// The wait runs on a new thread so onReceive returns at once. The thread swaps the
				// refresh button for the animation view, starts the frames, then polls
				// update.isUpdate once a second. After 10 polls it calls stopReferThread and gives
				// up. It then stops the frames and shows the button again.
				new Thread() {        		    			
					public void run() { 
				
						remoteView1.setViewVisibility(R.id.update, View.GONE);
						remoteView1.setViewVisibility(R.id.update_anim, View.VISIBLE);          		 
						manager.partiallyUpdateAppWidget(appWidgetId, remoteView1); //開始更新會看到動畫
				        
						AnimateRunnable anim = StartAnimation(context, remoteView1, appWidgetId);
									
						//wait for the update to finish, at most 10 seconds
						int count = 0;            		
						while(true){
							if(!update.isUpdate){
								try {
									sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
									// interrupt sets the flag again, so every later sleep throws
									// at once. The count still rises, and the loop ends after its
									// remaining passes without waiting.
									interrupt();
								}
								count++;
								if (count==10){
									update.stopReferThread();
									break;
								}
							}else{
								break;
							}
						}
			
						if (anim != null) {
							StopAnimation(anim);   
						}
				
						remoteView1.setViewVisibility(R.id.update_anim, View.GONE);
						remoteView1.setViewVisibility(R.id.update, View.VISIBLE);
						manager.partiallyUpdateAppWidget(appWidgetId, remoteView1); //結束更新畫面回復
					}	        		            			
				}.start();	        	
    		}    		
    	}
    	else if (intent.getAction().equals("com.velterex.icweather.widget.classic.ACTION_WIDGET_NEXT")) {
			// Makes the stored next row current and repaints in full. The same ordered query is
			// used, so positions agree with the neighbours saved earlier. With rows A, B, C and B
			// shown, C becomes current, with next A (wrapped) and prev B. An empty gridNextIdx, or
			// a next row that no longer exists, changes nothing.
			Bundle extras = intent.getExtras();			
			int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    		
			final String queryString="select a.idx, a.city, custom_cityName, serverTime, " +
	    			"userTimeInMillis, time_zone, state_city_id, sun_rise, sun_set, " +
	    			"temp_value, speed_name, wea_num, wea_icon from myWeather as a " +
	    			"inner join cache_myWeather as b on a.idx=b.myWeather_id order by contiCode,a.idx ASC";			
	    	Cursor wCursor = context.getContentResolver().query(Uri.parse("content://"+SYSInfo.getInstdPkgName(context) + 
					"/myweather_db/myWeather/1"), null, queryString, null, null);
	    	
	    	// A null cursor means the provider could not be reached, so only a toast is shown.
	    	if(wCursor==null){
	    		Toast.makeText(context, context.getString(R.string.strMissTitle), Toast.LENGTH_SHORT).show();
	    	}
	    	else{    		
	    		String gridNextIdx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridNextIdx", "");		    		
				if(gridNextIdx.equals("")){
					wCursor.close();
					super.onReceive(context, intent); 				
				}
				else{									
					final int totalCount = wCursor.getCount();					
					int currPosition = getCurrentPosition(wCursor, gridNextIdx);    				
					if(currPosition!=-1){					
						setCurNextPrevIdx(context, appWidgetId, wCursor, totalCount, currPosition);			    		
						if(wCursor.moveToPosition(currPosition)){						
							appWidgetManager = AppWidgetManager.getInstance(context);
							remoteView = new RemoteViews(context.getPackageName(),R.layout.widget_4_2); 
							remoteView=setSrcDBChangedRemoteview(context, appWidgetId, remoteView, wCursor);
			        		appWidgetManager.updateAppWidget(appWidgetId, remoteView);			        		
						}
					}
					wCursor.close();
				}
	    	}		    		
    	}
    	else if (intent.getAction().equals("com.velterex.icweather.widget.classic.ACTION_WIDGET_PREV")) {    		
			// Mirror of the next-row branch, using the stored gridPrevIdx. With rows A, B, C and A
			// shown, C becomes current, with next A and prev B.
			Bundle extras = intent.getExtras();			
			int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    		
			final String queryString="select a.idx, a.city, custom_cityName, serverTime, " +
	    			"userTimeInMillis, time_zone, state_city_id, sun_rise, sun_set, " +
	    			"temp_value, speed_name, wea_num, wea_icon from myWeather as a " +
	    			"inner join cache_myWeather as b on a.idx=b.myWeather_id order by contiCode,a.idx ASC";			
	    	Cursor wCursor = context.getContentResolver().query(Uri.parse("content://"+SYSInfo.getInstdPkgName(context) + 
					"/myweather_db/myWeather/1"), null, queryString, null, null);
	    				    	
	    	if(wCursor==null){
	    		Toast.makeText(context, context.getString(R.string.strMissTitle), Toast.LENGTH_SHORT).show();
	    	}
	    	else{
	    	
				String gridPrevIdx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridPrevIdx", "");		    		
				if(gridPrevIdx.equals("")){
					wCursor.close();
					super.onReceive(context, intent); 				
				}
				else{									
					final int totalCount = wCursor.getCount();					
					int currPosition = getCurrentPosition(wCursor, gridPrevIdx);    				
					if(currPosition!=-1){					
						setCurNextPrevIdx(context, appWidgetId, wCursor, totalCount, currPosition);			    		
						if(wCursor.moveToPosition(currPosition)){						
							appWidgetManager = AppWidgetManager.getInstance(context);
							remoteView = new RemoteViews(context.getPackageName(),R.layout.widget_4_2); 
							remoteView=setSrcDBChangedRemoteview(context, appWidgetId, remoteView, wCursor);
			        		appWidgetManager.updateAppWidget(appWidgetId, remoteView);			        		
						}
					}
					wCursor.close();
				}
			}		
    	}
    	else if (intent.getAction().equals("com.velterex.icweather.widget.classic.ACTION_WIDGET_ICWEATHER")) { 
    		
    		Bundle extras = intent.getExtras();			
			int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			
			// A null package name means the other app is not installed. Otherwise the installed
			// package decides the version check and the launch.
			String packageName = SYSInfo.getInstdPkgName(context);
			PackageManager pm = context.getPackageManager();    
			// With no installed package, the download is offered. An installed
			// com.velterex.globalweather older than SYSInfo.VERSION_NAME_TRIAL also gets only the
			// download.
			if (packageName == null){
				SYSInfo.downloadNow(context);
			}
	        else {		        	
                // The version is compared as a float against SYSInfo.VERSION_NAME_TRIAL. An older
                // version returns before launching.
                float versionName = SYSInfo.getVersionName(pm, packageName);	        
	        	if(packageName.equals("com.velterex.globalweather")){
	        		if(versionName < SYSInfo.VERSION_NAME_TRIAL) { 
	        			Log.e("versionName", packageName + ": " + versionName);
	        			SYSInfo.downloadNow(context);
	        			return;
	        		}        		
	        	}
	        	else if(packageName.equals("com.velterex.icweather")){
	        		
	        	}
	        	
	        	//get city id and launch program.
	        	launchMainProgram(context, pm, appWidgetId, packageName);	        	
	        }
    	}    	
    	else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
    		Bundle extras = intent.getExtras();			
			// Handled by hand rather than through super.onReceive. An intent without a valid id is
			// ignored.
			int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if(appWidgetId!=AppWidgetManager.INVALID_APPWIDGET_ID)
	    		onDeleted(context, new int[]{appWidgetId});
    	}
    	else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {     	    
    		
    		// A system update has no widget scheme. The alarms are armed for the ids it names, so
    		// newly placed or restored widgets start ticking. The widget's own ticks skip this
    		// step, which keeps their alarms from being reset every minute.
    		if (!URI_SCHEME.equals(intent.getScheme())) {	
    	        Bundle extras = intent.getExtras();
    	        int[] updateWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
	    		for (int appWidgetId : updateWidgetIds)
	    			setAlarm(context, appWidgetId);
    		}
    		
    		// Dispatches to onUpdate, which redraws from preferences and moves the stored clock on
    		// by one minute.
    		super.onReceive(context, intent);
    		// The system's update has moved the stored time on as a tick does, so it is set again
    		// from the saved server time, and the next tick moves it on from there.
    		if (!URI_SCHEME.equals(intent.getScheme()))
    			for (int appWidgetId : intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS))
    				updateFullTime(context, appWidgetId);
    	        	        
		} else {  
            super.onReceive(context, intent);
        } 
    }     
    
    /**
     * Looks up the contiCode of the widget's stored row and opens the other app. If the provider
     * cannot be reached, the widget is cleared and MainActivity is opened. If the row is missing,
     * the widget is cleared and MyFragmentActivity opens without extras. If the row is found,
     * MyFragmentActivity opens with "sContiCode". Any exception while launching, including a
     * package without a launch intent, is only logged.
     */
    private void launchMainProgram(Context context, PackageManager pm, int appWidgetId, String packageName){
    	
		//get city id and launch program.
		String idx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridIdx", "");	        		
		String queryString = "select contiCode from myWeather where idx="+DatabaseUtils.sqlEscapeString(idx);										
		Cursor cursor = context.getContentResolver().query(
				Uri.parse("content://"+packageName + "/myweather_db/myWeather/1"), 
				null, queryString, null, null);
		String contiCode = null;
		boolean isDBExist = true;
		if(cursor==null){
			clearWidgetData(context, new int[]{appWidgetId});
			isDBExist = false;
		}
		else{
			if(cursor.moveToFirst()){					
				contiCode = cursor.getString(cursor.getColumnIndex("contiCode"));								
			}
			else {
				clearWidgetData(context, new int[]{appWidgetId});
			}
			cursor.close();
		}
		
		try {
			if(!isDBExist){
				Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// setComponent replaces the launcher component, so the activity named from the
				// package name opens instead of the default launcher activity.
				launchIntent.setComponent(new ComponentName(packageName, packageName+".MainActivity"));
				context.startActivity(launchIntent);
			}
			else{
				Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				launchIntent.setComponent(new ComponentName(packageName, packageName+".MyFragmentActivity"));
	        	if(contiCode!=null){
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
     * Fills a new AnimateRunnable and posts its first frame at once to this provider's handler.
     * The runnable is returned so the caller can pass it to StopAnimation.
     */
    public AnimateRunnable StartAnimation(Context context, RemoteViews remoteViews, int appWidgetId) {
		AnimateRunnable anim = new AnimateRunnable();
    	anim.context = context;
    	anim.remoteViews = remoteViews;
    	anim.appWidgetId = appWidgetId;        	
    	anim.animationFlag = true;
    	anim.frame = 0;    	        	
    	handler.postDelayed(anim, 0);    
    	return anim;
	}
	
    /**
     * Each run shows the current frame through a partial update, steps to the next frame modulo 4
     * and posts itself again after 200 ms while animationFlag is true. The frames go 0, 1, 2, 3, 0
     * and so on, so one cycle takes 800 ms.
     */
    public class AnimateRunnable implements Runnable {

    	int frames[] = { R.drawable.widget_update_0, 
    				     R.drawable.widget_update_1,
    				     R.drawable.widget_update_2,
    				     R.drawable.widget_update_3};

    	public int frame;
    	public Context context;
		public RemoteViews remoteViews;
		public int appWidgetId;
		
    	public boolean animationFlag;

    	@Override
    	public void run() {
    		if (animationFlag) {
            	AppWidgetManager ap = AppWidgetManager.getInstance(context);    	            	    		
            	remoteViews.setImageViewResource(R.id.update_anim, frames[frame]);
            	ap.partiallyUpdateAppWidget(appWidgetId, remoteViews);
            
            	frame = (frame + 1) % frames.length;
            	handler.postDelayed(this, 200);
            }
    	}
	
    }   
	
	/**
	 * Removing the pending post stops the next frame. Clearing the flag stops a run that is
	 * already executing from posting itself again.
	 */
	public void StopAnimation(AnimateRunnable anim) {
    	if (handler != null) {
			handler.removeCallbacks(anim); 
			anim.animationFlag = false;
		}
    }        
	
    /**
     * Started by onEnabled. Each start registers an observer on the other app's provider and a
     * receiver for screen and shutdown broadcasts. onDestroy starts it again unless the last
     * widget was removed.
     */
    public static class MyService extends Service{    	
    	private DBObserver contentObserver=null;
    	private BroadcastReceiver mPowerKeyReceiver = null;    	
    	
    	/**
    	 * Set when the device shuts down, and checked by DBObserver so that provider changes are
    	 * no longer repainted after that point.
    	 */
    	private boolean isShutdown=false;
    	
    	@Override
    	public IBinder onBind(Intent intent) {
    		return null;
    	}
    	
        @SuppressWarnings("deprecation")
		@Override
        public void onStart(Intent intent, int startId) {
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {            
        	isShutdown=false;
    		registerDBObserver();
    		registerScreenOnOff();
            return super.onStartCommand(intent, Service.START_STICKY, startId);
        }
                
        /**
         * Watches the whole authority with descendants included, so a change notified for any path
         * under it calls onChange.
         */
        private void registerDBObserver(){
    		contentObserver = new DBObserver(MyService.this, new Handler());
			Uri uri = Uri.parse("content://"+SYSInfo.getInstdPkgName(MyService.this));
			getContentResolver().registerContentObserver(uri, true, contentObserver); 
		}
        
        /**
         * Screen on and off broadcasts are only delivered to receivers registered at runtime,
         * which is why this receiver is registered from the service.
         */
        public void registerScreenOnOff(){
    		try {
    			IntentFilter filter = new IntentFilter();
    			filter.addAction(Intent.ACTION_SCREEN_ON);
    			filter.addAction(Intent.ACTION_SCREEN_OFF);
    			filter.addAction(Intent.ACTION_SHUTDOWN);
    			filter.addAction(Intent.ACTION_DELETE);
    			filter.setPriority(999);
    			
    			mPowerKeyReceiver = new receiverScreen();

    			registerReceiver(mPowerKeyReceiver, filter);
    		}
    		catch (Exception re) {
    			Log.d("main", re.toString());
    		}

    	}
        
        /**
         * Unregisters both listeners. Unless the last widget was removed, it restarts the service
         * and re-arms the saved widgets, so the observer and receiver come back after the service
         * is destroyed.
         */
        @Override
    	public void onDestroy() {
        	super.onDestroy();
        	isShutdown=false;
    		unregisterDBObserver();
    		
    		unregisterScrrenOnOffReceiver();
        	
    		if(!isOnDeleted){ //判斷不是刪除widget元件而是使用者不主動觸發的		
    			myServiceIntent=new Intent(MyService.this, MyService.class);
    			startService(myServiceIntent);    		
    			startTimer(MyService.this);
    		}    			    				
    	}
        
        public void unregisterDBObserver(){
    		if(contentObserver!=null){
    			getContentResolver().unregisterContentObserver(contentObserver);
    			contentObserver=null;
    		}    		
    	}
        
        /**
         * An IllegalArgumentException from unregistering a receiver that is not registered is
         * caught, and the field is cleared.
         */
        public void unregisterScrrenOnOffReceiver(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1){ 
        	try {  
	             unregisterReceiver(mPowerKeyReceiver);  
	        } 
        	catch (IllegalArgumentException e) {  
        		mPowerKeyReceiver = null;  
        	}
        } 
        else{
	        unregisterReceiver(mPowerKeyReceiver);  
	        mPowerKeyReceiver = null;  
        }
    	}
        
        /**
         * Screen off saves the widget ids and cancels every minute alarm, so no ticks run while
         * the screen is off. Screen on restores them through startTimer. Shutdown also stops the
         * alarms and marks the service as shut down.
         */
        public class receiverScreen extends BroadcastReceiver{
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			if(intent.getAction().equals(Intent.ACTION_SHUTDOWN)){
    				isShutdown=true; //關機之後不再處理DB change訊息
    				stopTimer(context);
    			}	      	
    			else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){ 
    				startTimer(context);     					
    			}
    			else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){ 
    				stopTimer(context);			    				
    			}			        	    	    
    		}
    	}
        
        /**
         * Receives change notifications for the provider on the service's handler. Each
         * notification starts its own thread, which waits one second and then repaints every
         * widget away from the main thread. Several changes in a row therefore repaint several
         * times.
         */
        public class DBObserver extends ContentObserver {
    		Context context;
    		Handler handler;
     
    		public DBObserver(Context c, Handler handler) {
    			super(handler);
    			context = c;
    			this.handler = handler;    
    		}              
    		@Override
    		public void onChange(boolean selfChange) {
    			super.onChange(selfChange);        		
        		if(!isShutdown) {
	    			new Thread() {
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
     }    
}
