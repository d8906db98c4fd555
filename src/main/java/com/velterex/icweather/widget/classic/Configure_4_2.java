/*
 * Configuration screen for a 4x2 weather widget that lists the cities saved by a companion weather
 * package and binds the chosen one to the widget. onCreate reads the widget id from the launch
 * extras and checks that the companion package is installed and recent enough. It then copies that
 * package's language preference through setLangFromOther and fills the list through loadCity,
 * which must run after it because SYS_LANG picks the localized column names. A tap stores the
 * neighbouring cities' ids and starts SetupThread. SetupThread reads the city's cached weather,
 * fills the widget views, saves each shown value per widget id, schedules a repeating update
 * broadcast and returns RESULT_OK. The list in data, appWidgetId and the two language fields are
 * shared between these steps.
 */
package com.velterex.icweather.widget.classic;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Configure_4_2 extends Activity {

	/**
	 * Holds INVALID_APPWIDGET_ID when the launch extras lack an id; otherwise it keys every
	 * per-widget preference, the result intents and the update alarm.
	 */
	private int appWidgetId;
	
    /**
     * One map per saved city under the keys gridIdx, gridCity and gridCountry, in the same order
     * as the ListView rows, so a click position indexes it directly.
     */
    private ArrayList<Map<String, Object>> data;
    
    private Context context;
    
    /**
     * SYS_LANG is the suffix for the localized city, state and country columns and is limited to
     * seven codes; CONTI_LANG keeps the raw preference and suffixes the mean_ columns of
     * weatherConditionCodes.
     */
    private String SYS_LANG 	= null;
    private String CONTI_LANG 	= null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		
		final Intent intent = getIntent();

	    Bundle extras = intent.getExtras();
	    Intent cancelResultValue = null;
	    if (extras != null) {
	        appWidgetId 	= extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	        cancelResultValue = new Intent();
	        cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	        // The result is set to cancelled up front, so leaving the screen by any path other
	        // than a finished setup reports the configuration as cancelled.
	        setResult(RESULT_CANCELED, cancelResultValue);
	        
	        String packageName = SYSInfo.getInstdPkgName(context);
			PackageManager packageManager = context.getPackageManager();
			if (packageName == null) {
				SYSInfo.downloadNow(context);
				finish();
			} else {
				// For that one companion package only, a version below VERSION_NAME_TRIAL is
				// handled the same way as a missing package: prompt a download and close.
				float versionName = SYSInfo.getVersionName(packageManager, packageName);
				if (packageName.equals("com.velterex.globalweather")
						&& versionName < SYSInfo.VERSION_NAME_TRIAL) {
					Log.e("versionName", packageName+": "+versionName);
					SYSInfo.downloadNow(context);
					finish();
				}
			}
	        
	        setLangFromOther();
	    } else {
	        finish();
	    }
	    
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        setContentView(R.layout.configure_list);
        ListView addListView = (ListView)findViewById(R.id.listview);

        data = new ArrayList<Map<String, Object>>();
        data = loadCity(context, data);
        // loadCity returns null when the provider gives no cursor or no rows; in that case the
        // list gets no adapter.
        if(data == null) {
        	setResult(RESULT_CANCELED, cancelResultValue);
            finish();
        } else {
            // The key array and the view-id array pair up by position: gridIdx goes to idx,
            // gridCity to city and gridCountry to country.
            Conf_listAdapter adapter = new Conf_listAdapter(
        			this, data,
                    R.layout.conf_list,
                    new String[] {"gridIdx", "gridCity", "gridCountry"},
                    new int[] {R.id.idx, R.id.city, R.id.country}
        	);

            addListView.setAdapter(adapter);
            addListView.setOnItemClickListener(new addLvOnItemClickListener());
        }
	}
	
	private void setLangFromOther() {
		// Both fields start from the same value. CONTI_LANG keeps it as read, while SYS_LANG falls
		// back to "en" for unsupported codes. For example, "es" leaves CONTI_LANG at "es" but sets
		// SYS_LANG to "en", so names come from the _en columns while weather text uses mean_es.
		CONTI_LANG = SYS_LANG = SYSInfo.readOtherAppPref(context, "pref_lang", "en"); 
    	if (CONTI_LANG == null) {
    		Log.e("setLang", "Not found this package");
    	} else {
    		if (!SYS_LANG.equals("en") 
    				&& !SYS_LANG.equals("tw") 
    				&& !SYS_LANG.equals("cn") 
    				&& !SYS_LANG.equals("jp")
    				&& !SYS_LANG.equals("ko")
    				&& !SYS_LANG.equals("de")
    				&& !SYS_LANG.equals("fr")) {
    			SYS_LANG = "en";
    		}
    		// Both values are saved to the default shared preferences, where code outside this
    		// activity can read them.
    		SYSInfo.setDefSharedPref(context, "CONTI_LANG", CONTI_LANG);
    		SYSInfo.setDefSharedPref(context, "SYS_LANG", SYS_LANG);
    		
    		// NOW_LOCALE is a static field; SetupThread later uses it to format the weekday name.
    		MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);
        }
	}
	
 	private ArrayList<Map<String, Object>> loadCity(Context context, ArrayList<Map<String, Object>> data) {
 		
		// The installed package name doubles as the content provider authority for every query in
		// this class.
		final String AUTHORITY = SYSInfo.getInstdPkgName(context);
		
		// The whole statement goes in the selection argument of the query. Rows are ordered by
		// contiCode and then idx, and this order becomes the list order and the order used for
		// wrap-around neighbours.
		String sql_all = "select a.idx, a.city, a.country, custom_cityName, serverTime, userTimeInMillis, time_zone, state_city_id," +
				" sun_rise, sun_set, temp_value, speed_name, wea_num, wea_icon from myWeather as a" +
				" inner join cache_myWeather as b on a.idx=b.myWeather_id order by contiCode,a.idx ASC";
			
		Cursor wCursor = context.getContentResolver().query(Uri.parse("content://"+AUTHORITY+"/myweather_db/myWeather/1"), null, sql_all, null, null);
		if(wCursor == null) {
			data = null;
		} else {
			if(wCursor.moveToFirst()) {
			
        		// Iterates exactly getCount rows; the moveToNext at the end of each pass advances
        		// the cursor.
        		for(int i=0; i<wCursor.getCount(); i++) {
	        		Map<String, Object> item = new HashMap<String, Object>();
	        		item.put("gridIdx", wCursor.getString(wCursor.getColumnIndex("idx")));
	        		
	        		String city = null;
	        		String country = null;
	        		String state_city_id = wCursor.getString(wCursor.getColumnIndex("state_city_id"));
	        		// state_city_id has the form "<kind>_<idx>". A first part containing "city"
	        		// reads the city table, and anything else reads the state table. For example,
	        		// "city_1234" with SYS_LANG "de" selects city_de and country_de for city.idx
	        		// '1234'.
	        		if(state_city_id != null && state_city_id.indexOf("_") != -1) {
	        			String state_city = state_city_id.split("_")[0];
	        			String idx = state_city_id.split("_")[1];
	        			if(state_city.contains("city")) {
	        				// Only idx comes from row data and is quoted by sqlEscapeString; the
	        				// column names are built from SYS_LANG.
	        				String sql = "select city_" + SYS_LANG + ",country_"+ SYS_LANG +" from city inner join country on city.countryCode=country.country_code where city.idx=" + DatabaseUtils.sqlEscapeString(idx);
	        				Cursor cursor_city_lang = getContentResolver().query(Uri.parse("content://"+AUTHORITY+"/globalweather_db/city/1"), null, sql, null, null);
	    			 	  	// When no row matches, city and country stay null and the row's own
	    			 	  	// columns are used below.
	    			 	  	if(cursor_city_lang.moveToFirst()) {
	    			 	  		city = cursor_city_lang.getString(cursor_city_lang.getColumnIndex("city_" + SYS_LANG));
	    			 	  		country = cursor_city_lang.getString(cursor_city_lang.getColumnIndex("country_"+ SYS_LANG));
	    			 	  	}
	    			 	  	cursor_city_lang.close();
	        			} else {
	        				String sql = "select state_" + SYS_LANG + ",country_"+ SYS_LANG +" from state inner join country on state.countryCode=country.country_code where state.idx=" + DatabaseUtils.sqlEscapeString(idx);
	        				Cursor cursor_state_lang = getContentResolver().query(Uri.parse("content://"+AUTHORITY+"/globalweather_db/state/1"), null, sql, null, null);
	    			 	  	if(cursor_state_lang.moveToFirst()) {
	    			 	  		city = cursor_state_lang.getString(cursor_state_lang.getColumnIndex("state_" + SYS_LANG));
	    			 	  		country = cursor_state_lang.getString(cursor_state_lang.getColumnIndex("country_"+ SYS_LANG));
	    			 	  	}
	    			 	  	cursor_state_lang.close();
	        			}
	        		}
	        		
	        		// A custom name always wins. Without a localized name (always for the "N/A"
	        		// marker) the name comes from the myWeather columns, not the language tables.
	        		if(wCursor.getString(wCursor.getColumnIndex("custom_cityName")) == null) {
	        			if(city != null) {
	        				item.put("gridCity", city);
	        			} else {
	        				item.put("gridCity", wCursor.getString(wCursor.getColumnIndex("city")));
	        			}
	        		} else {
	        			item.put("gridCity", wCursor.getString(wCursor.getColumnIndex("custom_cityName")));
	        		}
	        		
	        		// The country follows the same rule as the city name, minus the custom
	        		// override: localized first, else the myWeather column.
	        		if(country != null) {
	        			item.put("gridCountry", country);
	        		} else {
	        			item.put("gridCountry", wCursor.getString(wCursor.getColumnIndex("country")));
	        		}
	        		
	        		data.add(item);
					wCursor.moveToNext();
				}
	        	wCursor.close();
	        	
	 		} else {
	 			wCursor.close();
	 			data = null;
	 		}
		}
		return data;
	}
 	
 	/**
 	 * Runs on the UI thread; all database work and widget building are left to SetupThread.
 	 */
 	public class addLvOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			String idx 		= data.get(position).get("gridIdx").toString();
			String city 	= data.get(position).get("gridCity").toString();
			String country 	= data.get(position).get("gridCountry").toString();
			
			// Neighbours wrap around the list. With three rows, position 2 gives next 0 and prev
			// 1, and position 0 gives prev 2. With a single row, both neighbours are the row
			// itself.
			int nextCursorPos;
			if(position == data.size()-1) {
				nextCursorPos = 0;
			} else {
				nextCursorPos = position+1;
			}
			int prevCursorPos;
			if(position == 0) { 
				prevCursorPos = data.size()-1;
			} else {
				prevCursorPos = position-1;
			}
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridNextIdx", data.get(nextCursorPos).get("gridIdx").toString());
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridPrevIdx", data.get(prevCursorPos).get("gridIdx").toString());
			
			// The neighbour ids are saved even when the id is invalid, but the widget is only
			// built for a valid id.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				SetupThread setupThread = new SetupThread();
				setupThread.context = context;
				setupThread.appWidgetId = appWidgetId;
				setupThread.selIdx = idx;
				setupThread.selCity = city;
				setupThread.start();
	        }
		}
	}
 	
 	/**
 	 * The listener sets the public fields before start(); run() reads them and the outer
 	 * activity's CONTI_LANG.
 	 */
 	public class SetupThread extends Thread {
 		
 		public Context context;
 		public int appWidgetId;
 		public String selIdx;
 		public String selCity;
		public void run() {
			super.run();
			final String AUTHORITY = SYSInfo.getInstdPkgName(context);
			
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.widget_4_2);
			
			remoteView.setTextViewText(R.id.gridCity, selCity);
			// The city name and idx are stored under the widget id so that later code can work
			// without this screen.
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity", selCity);
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridIdx", selIdx);
			
			// The idx filter sits in the join condition, so only the chosen city's cached row
			// comes back.
			String sql = "select serverTime, userTimeInMillis, time_zone, state_city_id, sun_rise, sun_set, temp_value, speed_name, wea_num," +
					" wea_icon from myWeather as a" +
					" inner join cache_myWeather as b on a.idx=b.myWeather_id" +
					" and a.idx=" + DatabaseUtils.sqlEscapeString(selIdx);
			Cursor wCursor = Configure_4_2.this.getContentResolver().query(Uri.parse("content://"+AUTHORITY+"/myweather_db/myWeather/1"), null, sql, null, null);
			if(wCursor.moveToFirst()) {
				
				// An empty speed_name shows and stores "N/A". Otherwise the English text is
				// matched case-insensitively against mean_en and replaced by its mean_<CONTI_LANG>
				// translation, or kept as is when no code row matches.
				if(wCursor.getString(wCursor.getColumnIndex("speed_name")).equals("")) {
					remoteView.setTextViewText(R.id.gridWind, "N/A");
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridWind", "N/A");
				} else {
					String sql_wind = "select * from weatherConditionCodes where lower(mean_en)="+DatabaseUtils.sqlEscapeString(wCursor.getString(wCursor.getColumnIndex("speed_name")).toLowerCase());
					Cursor cursor_wind = Configure_4_2.this.getContentResolver().query(Uri.parse("content://"+AUTHORITY+"/globalweather_db/weatherConditionCodes/1"), null, sql_wind, null, null);
		        	if(cursor_wind.moveToFirst()) {
		        		String speed_name = cursor_wind.getString(cursor_wind.getColumnIndex("mean_"+CONTI_LANG));
		        		remoteView.setTextViewText(R.id.gridWind, speed_name);
		        		SYSInfo.setDefSharedPref(context, appWidgetId, "gridWind", speed_name);
		        	} else {
		        		remoteView.setTextViewText(R.id.gridWind, wCursor.getString(wCursor.getColumnIndex("speed_name")));
		        		SYSInfo.setDefSharedPref(context, appWidgetId, "gridWind", wCursor.getString(wCursor.getColumnIndex("speed_name")));
		        	}
		        	cursor_wind.close();
				}
				
				// With no matching wid, gridWeaValue is neither set on the view nor stored.
				String sql_cloud = "select * from weatherConditionCodes where wid="+DatabaseUtils.sqlEscapeString(String.valueOf(wCursor.getString(wCursor.getColumnIndex("wea_num"))));
				Cursor cursor = Configure_4_2.this.getContentResolver().query(Uri.parse("content://"+AUTHORITY+"/globalweather_db/weatherConditionCodes/1"), null, sql_cloud, null, null);
	        	if(cursor.moveToFirst()) {
	        		remoteView.setTextViewText(R.id.gridWeaValue, cursor.getString(cursor.getColumnIndex("mean_"+CONTI_LANG)));
	        		SYSInfo.setDefSharedPref(context, appWidgetId, "gridWeaValue", cursor.getString(cursor.getColumnIndex("mean_"+CONTI_LANG)));
	        	}
	        	cursor.close();
				
				String serverTime = wCursor.getString(wCursor.getColumnIndex("serverTime"));
				long userTimeInMillis = Long.parseLong(wCursor.getString(wCursor.getColumnIndex("userTimeInMillis")));
				// diffTime is the time elapsed since userTimeInMillis was recorded. For example, a
				// value stored 90 s ago gives 90000, which timeZoneConvert receives together with
				// serverTime and the zone.
				long diffTime = System.currentTimeMillis() - userTimeInMillis;
				
				String timeZoneId = wCursor.getString(wCursor.getColumnIndex("time_zone"));
				String gridFullTime = MyFunc.timeZoneConvert(serverTime, timeZoneId, diffTime);
				
				SYSInfo.setDefSharedPref(context, appWidgetId, "serverTime", serverTime);
				SYSInfo.setDefSharedPref(context, appWidgetId, "userTimeInMillis", userTimeInMillis);
				SYSInfo.setDefSharedPref(context, appWidgetId, "timeZoneId", timeZoneId);
				
				// The calendar starts at the device's current time and is moved to the converted
				// local time only when both the zone and the converted time exist. Its seconds
				// later set the first alarm, and it also feeds the day or night choice.
				Calendar calendar = Calendar.getInstance();
				
				if(timeZoneId != null && gridFullTime != null) {
					calendar.setTime(MyFunc.strToDate(gridFullTime));
					
					remoteView.setTextViewText(R.id.gridFullTime, gridFullTime);
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime", gridFullTime);
					// The clock uses CONF_LOCALE, while the weekday name uses NOW_LOCALE from
					// setLangFromOther.
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
					String gridTime = sdf.format(calendar.getTime());
					remoteView.setTextViewText(R.id.gridTime, gridTime);
					remoteView.setTextViewText(R.id.gridTimeZone, timeZoneId);
					
					SimpleDateFormat sdf1 = new SimpleDateFormat("EEEE", MyFunc.NOW_LOCALE);
					String week = sdf1.format(calendar.getTime());
					remoteView.setTextViewText(R.id.gridDate, week+", "+MyFunc.getDate(gridFullTime));
				}
				
				String sun_rise = wCursor.getString(wCursor.getColumnIndex("sun_rise"));
				String sun_set = wCursor.getString(wCursor.getColumnIndex("sun_set"));
				// When this guard fails, sun_rise and sun_set keep their raw column values, and
				// those are what getDayOrNight receives below.
				if(timeZoneId != null && gridFullTime != null && sun_rise != null && sun_set != null) {
					
					// An offset of zero is passed because these are fixed event times, not a
					// running clock.
					sun_rise = MyFunc.timeZoneConvert(MyFunc.convWeaTime(sun_rise), timeZoneId, 0);
					sun_set = MyFunc.timeZoneConvert(MyFunc.convWeaTime(sun_set), timeZoneId, 0);
					
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
					sun_rise = sdf.format(MyFunc.strToDate(sun_rise)); 
					sun_set = sdf.format(MyFunc.strToDate(sun_set));
					remoteView.setTextViewText(R.id.gridSunrise, sun_rise);
					remoteView.setTextViewText(R.id.gridSunset, sun_set);
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridSunrise", sun_rise);
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridSunset", sun_set);
				}
				
				String temp_value = wCursor.getString(wCursor.getColumnIndex("temp_value"));
				if(temp_value != null) {
					String tempUnit = SYSInfo.readOtherAppPref(context, "pref_temp_unit", MyFunc.TEMPER_SCALE_CELSIUS);
					if(tempUnit.equals(MyFunc.TEMPER_SCALE_FAHRENHEIT)) {
						// The value is rounded before any conversion. For example, "21.6" becomes
						// 22, which is either converted from Celsius to Fahrenheit or shown as 22
						// followed by TEMPER_SCALE.
						temp_value = MyFunc.converTemp(MyFunc.TEMPER_SCALE_CELSIUS, MyFunc.TEMPER_SCALE_FAHRENHEIT, Math.round(Float.parseFloat(temp_value))) + MyFunc.TEMPER_SCALE;
					} else {
						temp_value = Math.round(Float.parseFloat(temp_value)) + MyFunc.TEMPER_SCALE;
					}
					remoteView.setTextViewText(R.id.gridTemp, temp_value);
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridTemp", temp_value);
				}
				
				String wea_icon = wCursor.getString(wCursor.getColumnIndex("wea_icon"));
				if(wea_icon != null && sun_rise != null && sun_set != null) {
					
					wea_icon = Widget_4_2.getDayOrNight(calendar, sun_rise, sun_set, wea_icon);
					
					int gridBG = 0;
					// Any "n" in the icon name returned by getDayOrNight picks the night
					// background; otherwise the day background is used.
					if(wea_icon.indexOf("n") != -1) {
						gridBG = R.drawable.widget_4_2_n;
					} else {
						gridBG = R.drawable.widget_4_2_d;
					}
					remoteView.setImageViewResource(R.id.widget_bg, gridBG);
					remoteView.setImageViewBitmap(R.id.gridImg, MyFunc.setWeaImgRes(context, wea_icon));
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridImg", wea_icon);
				}
				
				
				wCursor.close();
				
				
		        // The returned views replace remoteView, so they carry whatever
		        // registerRemoteviewEvent attached before the update is pushed.
		        remoteView = Widget_4_2.registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);
		        appWidgetManager.updateAppWidget(appWidgetId, remoteView);
		        
		        Intent widgetUpdate = new Intent();
		        widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE); 
		        widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId }); 
		        // Intents differing only in extras count as equal for PendingIntent matching; the
		        // per-widget data URI keeps each widget's broadcast separate even though every one
		        // uses request code 0.
		        widgetUpdate.setData(Uri.withAppendedPath(Uri.parse("widget_scheme_4_2://widget/id/"), String.valueOf(appWidgetId)));
		       
		        // first update at the start of the next minute, then once a minute
		        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
		        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		        // For example, a calendar second of 45 schedules the first broadcast 15000 ms from
		        // now. ELAPSED_REALTIME does not wake a sleeping device, so updates wait until it
		        // is awake.
		        alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + (60-calendar.get(Calendar.SECOND))*1000, 
		       MyFunc.oneMins, alarmIntent);
		        
		        Intent resultValue = new Intent();
	            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	            // RESULT_OK with the widget id tells the host to keep the new widget.
	            setResult(RESULT_OK, resultValue);
	            finish();
			} else {
				// When the city has no cached row, nothing is pushed and the activity stays open
				// with the cancelled result set in onCreate.
				wCursor.close();
			}
		}
 	}
}
