/*
 * Lets the user pick one saved city for a week-forecast home-screen widget, then fills that widget
 * with the city's daily forecast. onCreate marks the result as cancelled and checks the package
 * that SYSInfo reports. If that package is missing or too old, it starts a download and finishes;
 * otherwise it copies the package's language preference. loadCity then queries that package's
 * content provider to build the list rows. A row click stores the neighbouring cities for the
 * widget and starts SetupThread, which draws the forecast, saves each shown value under the widget
 * id, schedules a repeating update broadcast and returns RESULT_OK.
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

public class Configure_week_4_1 extends Activity {
	/**
	 * Widget id read from the launch extras. The click handler does nothing past saving the
	 * neighbours when this equals INVALID_APPWIDGET_ID.
	 */
	private int appWidgetId;
	private Context context;
	/**
	 * Rows built by loadCity, each a map with the keys gridIdx, gridCity and gridCountry. List
	 * positions match ListView positions, so the click handler indexes it directly.
	 */
	private ArrayList<Map<String, Object>> data;
	/**
	 * SYS_LANG is CONTI_LANG narrowed to seven accepted codes and picks the localized name columns
	 * in loadCity. CONTI_LANG keeps the raw preference value.
	 */
	private String SYS_LANG = null, CONTI_LANG = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        context = Configure_week_4_1.this;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        Intent resultValue = null;
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_CANCELED, resultValue); //就算按back也會正確Return
            
            //Download APP
            String instdPkgName = SYSInfo.getInstdPkgName(context);
            PackageManager pkgManager = context.getPackageManager();
            // A null package name means no provider package is installed, so the download flow
            // starts instead of the picker.
            if(instdPkgName==null) {
            	SYSInfo.downloadNow(context);
            	finish();
            } else{
        		float verName = SYSInfo.getVersionName(pkgManager, instdPkgName);
        		// Only this one package name is version-checked. An installed version below
        		// SYSInfo.VERSION_NAME_TRIAL is handled like a missing install.
        		if(instdPkgName.equals("com.velterex.globalweather") && verName<SYSInfo.VERSION_NAME_TRIAL){
        			Log.e("versionName", instdPkgName+": "+verName);
        			SYSInfo.downloadNow(context);
        			finish();
        		}
    		}
            
            //全球天氣有無支援的語言
            setLangFromOther();
        } else {
        	finish();
        }
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	setContentView(R.layout.configure_list);
    	ListView addListView = (ListView)findViewById(R.id.listview);
    	
        //Load Data
    	data = new ArrayList<Map<String,Object>>();
    	// The result is reassigned because loadCity may return null instead of the list it was
    	// given.
    	data = loadCity(context, data);
    	// A null list means the query failed or found no city. The setup is then cancelled,
    	// without showing the picker.
    	if(data==null) {
    		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            setResult(RESULT_CANCELED, resultValue);
            finish();
    	} else {
    		// The key array and the view-id array pair up by position: gridIdx to idx, gridCity to
    		// city, gridCountry to country.
    		Conf_listAdapter adapter = new Conf_listAdapter(
                context, 
                data, 
                R.layout.conf_list, 
                new String[] { "gridIdx", "gridCity", "gridCountry"}, 
                new int[] { R.id.idx, R.id.city, R.id.country}
            );             
        	addListView.setAdapter(adapter); 
        	addListView.setOnItemClickListener(new addLvOnItemClickListener());
    	}
    }
    
    /**
     * Reads "pref_lang" from the other app's preferences with "en" as the default. A null result
     * is only logged, and both fields stay null. Otherwise any code outside the seven accepted
     * ones falls back to "en" for SYS_LANG only; for example "es" leaves CONTI_LANG "es" and
     * SYS_LANG "en".
     */
    private void setLangFromOther() {
		// Get Pref Data
		CONTI_LANG = SYSInfo.readOtherAppPref(context, "pref_lang", "en");
		SYS_LANG = CONTI_LANG;
		if(CONTI_LANG==null) {
			Log.e("setLang", "Not found this package");
		} else {
			if(!SYS_LANG.equals("en") && !SYS_LANG.equals("tw") && !SYS_LANG.equals("cn")
					&& !SYS_LANG.equals("jp") && !SYS_LANG.equals("ko") && !SYS_LANG.equals("de") 
					&& !SYS_LANG.equals("fr") ) {
				SYS_LANG = "en";
			}
			
			SYSInfo.setDefSharedPref(context, "CONTI_LANG", CONTI_LANG);
			SYSInfo.setDefSharedPref(context, "SYS_LANG", SYS_LANG);
			// The locale is built from the unnarrowed CONTI_LANG, while the name columns use
			// SYS_LANG.
			MyFunc.NOW_LOCALE=MyFunc.getLocale(CONTI_LANG);
		}
    }
	
	// Handles the selection of a city from the list
	public class addLvOnItemClickListener implements ListView.OnItemClickListener {
		/**
		 * Neighbours wrap around the list. With 3 rows, position 2 gives next 0 and previous 1,
		 * and position 0 gives previous 2. With a single row, both point at the row itself. They
		 * are saved before the widget-id check, so they are written even for an invalid id.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
	        String idx = data.get(position).get("gridIdx").toString();
	        String city = data.get(position).get("gridCity").toString();
	        String country = data.get(position).get("gridCountry").toString();
	        
	        int gridNextPos = position==(data.size()-1) ? 0 : (position+1);
	        int gridPrevPos= position==0 ? (data.size()-1) : (position-1);
	        
	        SYSInfo.setDefSharedPref(context, appWidgetId, "gridNextIdx", data.get(gridNextPos).get("gridIdx").toString());
	        SYSInfo.setDefSharedPref(context, appWidgetId, "gridPrevIdx", data.get(gridPrevPos).get("gridIdx").toString());
	        
	        // Start the response Thread
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return;
            else {
            	// The fields must be set before start(), because run() reads them on the new
            	// thread, off the UI thread, where the provider queries happen.
            	SetupThread setupThread = new SetupThread();
            	setupThread.context = context;
            	setupThread.appWidgetId = appWidgetId; 
            	setupThread.selIdx = idx;
            	setupThread.selCity = city;
            	setupThread.start();
        	}
        }
    }
	
	// Builds the widget for the selected city and schedules its updates
    public class SetupThread extends Thread  {
    	public int appWidgetId;
    	public Context context;
    	public String selIdx, selCity;
    	
    	@Override
        public void run() {
        	super.run();
        	
        	// The installed package name doubles as the content-provider authority for the
        	// forecast query.
        	String AUTHORITY = SYSInfo.getInstdPkgName(context);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.widget_week_4_1);
            
            remoteView.setTextViewText(R.id.gridCity, selCity);
            // The city name and index are saved under this widget id next to the values drawn
            // below.
            SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity", selCity);
            SYSInfo.setDefSharedPref(context, appWidgetId, "gridIdx", selIdx);
            
         // Query data from db
            String sql = "select a.idx as idx, a.city as city, a.country as country, custom_cityName, " +
            				"sun_rise, sun_set, serverTime, userTimeInMillis, time_zone, contiCode, state_city_id, " +
            				"b.lstTime, d.* " + 
        					"from myWeather as a " +
        					"inner join cache_myWeather as b " +
        					"on a.idx=b.myWeather_id " +
        					"inner join myWeather_forecast_day as d " +
        					"on a.idx=d.myWeather_id " +
        					"and a.idx="+selIdx;
        	
        	// The whole SELECT is passed as the query's selection string. The join yields one row
        	// per forecast day of the selected city, and selIdx comes from that row's gridIdx.
        	Cursor wCursor = getContentResolver().query(Uri.parse("content://"+AUTHORITY+"/myweather_db/myWeather/1"), null, sql, null, null);
        	// The 1-based day slot. getViewId maps slots 1 to 7 to views and returns 0 for any
        	// later slot.
        	int count = 1;
    		// Read only from the first row, then reused by every later row to decide day or night
    		// for its icon.
    		String sun_rise = null, sun_set = null;
    		// Set from each row's converted time when one exists. The same object later supplies
    		// the seconds for the alarm start.
    		Calendar calendar = Calendar.getInstance();
    		while(wCursor.moveToNext()){
    			// day_date
            	String day_date = wCursor.getString(wCursor.getColumnIndex("day_date"));
            	// The value is split on dashes, and the second and third parts are kept, so parts
            	// y-m-d become "m/d". A value with fewer than three parts fails here.
            	String[] aryDay_date= day_date.split("-");
            	day_date = aryDay_date[1]+"/"+aryDay_date[2];
            	remoteView.setTextViewText(getViewId("gridDay", count), day_date);
            	SYSInfo.setDefSharedPref(context, appWidgetId, "gridDay_"+count, day_date);
            	
            	// temp_value
            	String temp_value = wCursor.getString(wCursor.getColumnIndex("temp_value"));
            	// The stored value is taken as Celsius and rounded first. For example, "21.6"
            	// becomes 22 plus TEMPER_SCALE, and in Fahrenheit mode the rounded 22 is what gets
            	// converted.
            	if(temp_value!=null) {
            		String tempUnit = SYSInfo.readOtherAppPref(context, "pref_temp_unit", MyFunc.TEMPER_SCALE_CELSIUS);
            		if(tempUnit.equals(MyFunc.TEMPER_SCALE_FAHRENHEIT)) 
            			temp_value = MyFunc.converTemp(MyFunc.TEMPER_SCALE_CELSIUS, MyFunc.TEMPER_SCALE_FAHRENHEIT, Math.round(Float.parseFloat(temp_value))) + MyFunc.TEMPER_SCALE;
            		else
            			temp_value = Math.round(Float.parseFloat(temp_value)) + MyFunc.TEMPER_SCALE;
            		remoteView.setTextViewText(getViewId("gridTemp", count), temp_value);
            		SYSInfo.setDefSharedPref(context, appWidgetId, "gridTemp_"+count, temp_value);
            	}
            	
            	// server time and time zone
            	String serverTime = wCursor.getString(wCursor.getColumnIndex("serverTime"));
            	// diffTime is the time in milliseconds since userTimeInMillis. timeZoneConvert
            	// uses it together with serverTime and the zone to build the row's local time
            	// string.
            	long userTimeInMillis= Long.parseLong(wCursor.getString(wCursor.getColumnIndex("userTimeInMillis")));
            	long diffTime = System.currentTimeMillis() - userTimeInMillis;
            	String timeZoneId = wCursor.getString(wCursor.getColumnIndex("time_zone"));
            	String gridFullTime = MyFunc.timeZoneConvert(serverTime, timeZoneId, diffTime);
            	// The time inputs are saved from the first row only.
            	if(count==1) {
            		SYSInfo.setDefSharedPref(context, appWidgetId, "serverTime", serverTime);
            		SYSInfo.setDefSharedPref(context, appWidgetId, "userTimeInMillis", userTimeInMillis);
            		SYSInfo.setDefSharedPref(context, appWidgetId, "timeZoneId", timeZoneId);
            	}
            	
            	// gridTime
            	if(timeZoneId!=null && gridFullTime!=null){
            		calendar.setTime(MyFunc.strToDate(gridFullTime));
            		if(count==1) SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime", gridFullTime);
            		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
            		String gridTime = sdf.format(calendar.getTime()); 
            		remoteView.setTextViewText(R.id.gridTime, gridTime);
            	}
            	
            	// sun_rise sun_set
            	if(count==1){
            		sun_rise = wCursor.getString(wCursor.getColumnIndex("sun_rise"));
            		sun_set = wCursor.getString(wCursor.getColumnIndex("sun_set"));
            		// Both times are converted with offset 0 and reformatted as HH:mm. If any
            		// input is null, the raw column strings are kept as they are.
            		if(timeZoneId!=null && gridFullTime!=null && sun_rise!=null && sun_set!=null){
            			sun_rise = MyFunc.timeZoneConvert(MyFunc.convWeaTime(sun_rise), timeZoneId, 0);
            			sun_set = MyFunc.timeZoneConvert(MyFunc.convWeaTime(sun_set), timeZoneId, 0);
            			
            			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
            			sun_rise = sdf.format(MyFunc.strToDate(sun_rise)); 
            			sun_set = sdf.format(MyFunc.strToDate(sun_set)); 
            	    	SYSInfo.setDefSharedPref(context, appWidgetId, "gridSunrise", sun_rise);
                    	SYSInfo.setDefSharedPref(context, appWidgetId, "gridSunset", sun_set);
            		}
            	}
            	
            	// wea_icon
            	String wea_icon = wCursor.getString(wCursor.getColumnIndex("wea_icon"));
            	// getDayOrNight returns the icon name for the calendar's time. A name without "n"
            	// selects the day background; this is set on every row, so the last drawn row
            	// decides it.
            	if(wea_icon!=null && sun_rise!=null && sun_set!=null){
            		wea_icon = Widget_week_4_1.getDayOrNight(calendar, sun_rise, sun_set, wea_icon);
            		
            		int gridBG = wea_icon.indexOf("n")==-1 ? R.drawable.widget_week_4_1_d : R.drawable.widget_week_4_1_n;
            		remoteView.setImageViewResource(R.id.widget_bg, gridBG);
            		
            		remoteView.setImageViewBitmap(getViewId("gridImg", count), MyFunc.setWeaImgRes(context, wea_icon));
            		SYSInfo.setDefSharedPref(context, appWidgetId, "gridImg_"+count, wea_icon);
            	}
            	
            	count++;
            }
    		wCursor.close();
    		
    		// Register the click event to the widget
    		remoteView = Widget_week_4_1.registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);			
    		appWidgetManager.updateAppWidget(appWidgetId, remoteView);
    		
    		// Repeat the widget update every minute, starting at the next full minute
    		Intent widgetUpdate = new Intent(); 
            widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            // The per-widget data URI keeps each widget's PendingIntent distinct. Intents that
            // differ only in extras would match, and FLAG_UPDATE_CURRENT would then overwrite
            // another widget's alarm.
            widgetUpdate.setData(Uri.withAppendedPath(Uri.parse("widget_scheme_week_4_1" + "://widget/id/"), String.valueOf(appWidgetId)));
            PendingIntent alarmIntent 	= PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarms 		= (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            long elapsedRealtime 		= SystemClock.elapsedRealtime() ;
            // This is the delay to the next full minute, taken from the calendar's seconds. At
            // second 45 it is (60-45)*1000 = 15000 ms, and at second 0 it is a full 60000 ms.
            int zeroSec = (60-calendar.get(Calendar.SECOND))*1000;
            // ELAPSED_REALTIME alarms do not wake the device. The broadcast repeats every
            // MyFunc.oneMins after the first run.
            alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, (elapsedRealtime+zeroSec), MyFunc.oneMins, alarmIntent);
            
			// Finished and back to the LauncherActivity
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Replaces the RESULT_CANCELED set in onCreate, so the host keeps the widget.
            setResult(RESULT_OK, resultValue);
            finish();
        }
    }
    
    // Load the saved cities into the list data
    private ArrayList<Map<String, Object>> loadCity(Context context, ArrayList<Map<String, Object>> data){
    	String AUTHORITY = SYSInfo.getInstdPkgName(context);
    	
    	// Query data from db
        String sql_all = "select a.idx as idx, a.city as city, a.country as country, custom_cityName, " +
        				"sun_rise, sun_set, serverTime, userTimeInMillis, time_zone, contiCode, state_city_id, " +
        				"b.lstTime, d.* " + 
    					"from myWeather as a " +
    					"inner join cache_myWeather as b " +
    					"on a.idx=b.myWeather_id " +
    					"inner join myWeather_forecast_day as d " +
    					"on a.idx=d.myWeather_id group by a.idx " +
    					"order by contiCode,a.idx ASC";
        
        Cursor wCursor = context.getContentResolver().query(Uri.parse("content://"+AUTHORITY+"/myweather_db/myWeather/1"), null, sql_all, null, null);
        if(wCursor==null) {
        	data = null; 
        } else {
        	if(wCursor.moveToFirst()){
        	 	String sql_city_lang = "", sql_state_lang = "";
            	// The loop runs getCount() times and advances with moveToNext at its end.
            	for(int i=0; i<wCursor.getCount(); i++) {
            		Map<String, Object> map = new HashMap<String, Object>();
            		map.put("gridIdx",wCursor.getString(wCursor.getColumnIndex("idx")));
                	
                	String city=null, country=null;
                	String state_city_id = wCursor.getString(wCursor.getColumnIndex("state_city_id"));
                	// The part before "_" picks the table: the city table when it contains "city",
                	// the state table otherwise. The part after it is that table's idx, so
                	// "city_42" looks up row 42 of the city table.
                	if(state_city_id!=null && state_city_id.indexOf("_")!=-1){ // LBS
                		String state_city = state_city_id.split("_")[0];
                		String idx	= state_city_id.split("_")[1];
                		
                		if(state_city.contains("city")) {
                			// The column names are built from SYS_LANG, which is why it is
                			// narrowed to the accepted codes. The idx is quoted with
                			// sqlEscapeString.
                			sql_city_lang = "select city_"+SYS_LANG+",country_"+SYS_LANG+" from city " +
            						"inner join country on city.countryCode=country.country_code " +
    								"where city.idx="+DatabaseUtils.sqlEscapeString(idx);
	    					Cursor cursor_city_lang= getContentResolver().query(Uri.parse("content://"+AUTHORITY+"/globalweather_db/city/1"), null, sql_city_lang, null, null);
	                		// When no row matches, city and country stay null and the stored
	                		// columns are used below.
	                		if(cursor_city_lang.moveToFirst()){
	                			city = cursor_city_lang.getString(cursor_city_lang.getColumnIndex("city_"+SYS_LANG));
	                			country = cursor_city_lang.getString(cursor_city_lang.getColumnIndex("country_"+SYS_LANG));
	                		}
	                		cursor_city_lang.close();
                		}else{
                			sql_state_lang = "select state_"+SYS_LANG+",country_"+SYS_LANG+" from state " +
            						"inner join country on state.countryCode=country.country_code " +
    								"where state.idx="+DatabaseUtils.sqlEscapeString(idx);
	    					Cursor cursor_state_lang= getContentResolver().query(Uri.parse("content://"+AUTHORITY+"/globalweather_db/state/1"), null, sql_state_lang, null, null);
	    					if(cursor_state_lang.moveToFirst()){
	                			city = cursor_state_lang.getString(cursor_state_lang.getColumnIndex("state_"+SYS_LANG));
	                			country = cursor_state_lang.getString(cursor_state_lang.getColumnIndex("country_"+SYS_LANG));
	                		}
	                		cursor_state_lang.close();
                		}
                		
                	}
                	
                	// gridCity
                	if(wCursor.getString(wCursor.getColumnIndex("custom_cityName"))==null) {
                		// "N/A" means no localized lookup, so the stored city column is shown; so
                		// it is when the lookup found no row and the city stays null.
                		if(city != null)
                			map.put("gridCity", city);
                		else
                			map.put("gridCity",wCursor.getString(wCursor.getColumnIndex("city")));
                	} else
                		map.put("gridCity",wCursor.getString(wCursor.getColumnIndex("custom_cityName")));
                	
                	// gridCountry
                	if(country != null)
                		map.put("gridCountry", country);
                	else
                		map.put("gridCountry",wCursor.getString(wCursor.getColumnIndex("country")));
                	
                	// A custom name, when present, replaces any localized or stored city name.
                	data.add(map);
                	wCursor.moveToNext();
            	}
            	wCursor.close();
        	}	else {
        		wCursor.close();
        		data=null;
        	}
        }
    	return data;
	}
    
    /**
     * Maps a view tag and a day slot to a layout id. An unknown tag or a count outside 1 to 7
     * returns 0.
     */
    public static int getViewId(String tag, int count) {
    	int viewId = 0;
    	switch (count) {
    		case 1:
    			if(tag.equals("gridTemp")) 
    				viewId = R.id.gridTemp_1;
    			else if(tag.equals("gridImg")) 
    				viewId = R.id.gridImg_1;
    			else if(tag.equals("gridDay")) 
    				viewId = R.id.gridDay_1;
    			break;
    		case 2:
    			if(tag.equals("gridTemp")) 
    				viewId = R.id.gridTemp_2;
    			else if(tag.equals("gridImg")) 
    				viewId = R.id.gridImg_2;
    			else if(tag.equals("gridDay")) 
    				viewId = R.id.gridDay_2;
    			break;
    		case 3:
    			if(tag.equals("gridTemp")) 
    				viewId = R.id.gridTemp_3;
    			else if(tag.equals("gridImg")) 
    				viewId = R.id.gridImg_3;
    			else if(tag.equals("gridDay")) 
    				viewId = R.id.gridDay_3;
    			break;
    		case 4:
    			if(tag.equals("gridTemp")) 
    				viewId = R.id.gridTemp_4;
    			else if(tag.equals("gridImg")) 
    				viewId = R.id.gridImg_4;
    			else if(tag.equals("gridDay")) 
    				viewId = R.id.gridDay_4;
    			break;
    		case 5:
    			if(tag.equals("gridTemp")) 
    				viewId = R.id.gridTemp_5;
    			else if(tag.equals("gridImg")) 
    				viewId = R.id.gridImg_5;
    			else if(tag.equals("gridDay")) 
    				viewId = R.id.gridDay_5;
    			break;
    		case 6:
    			if(tag.equals("gridTemp")) 
    				viewId = R.id.gridTemp_6;
    			else if(tag.equals("gridImg")) 
    				viewId = R.id.gridImg_6;
    			else if(tag.equals("gridDay")) 
    				viewId = R.id.gridDay_6;
    			break;
    		case 7:
    			if(tag.equals("gridTemp")) 
    				viewId = R.id.gridTemp_7;
    			else if(tag.equals("gridImg")) 
    				viewId = R.id.gridImg_7;
    			else if(tag.equals("gridDay")) 
    				viewId = R.id.gridDay_7;
    			break;
    	}
    	return viewId;
	}
}
