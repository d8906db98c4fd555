/*
 * Lets the user pick one of the cities saved by the host weather app for a 2x2 home-screen widget,
 * then fills the widget and schedules its refresh. onCreate checks that the host app is installed
 * and recent enough, copies its language setting and lists the joined myWeather and
 * cache_myWeather rows read through the host's content provider, with names localized through its
 * city or state tables. Tapping a row stores the indices of the rows on either side and starts
 * SetupThread. SetupThread reads the cached weather for the chosen row, draws it into RemoteViews,
 * saves each value with the widget id, pushes the update, arms a per-minute refresh alarm and
 * returns RESULT_OK.
 */
package com.velterex.icweather.widget.classic;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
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

public class Configure_2_2 extends Activity {
	private Context context;
	/**
	 * Id of the widget being configured, taken from the launching extras with INVALID_APPWIDGET_ID
	 * as fallback; a tap only builds the widget when the id differs from that value.
	 */
	private int appWidgetId;
	/**
	 * Rows shown in the list, one map per city with keys gridIdx, gridCity and gridCountry; the
	 * click handler indexes it by list position, so its order must match the adapter's.
	 */
	private ArrayList<Map<String, Object>> data;
	/**
	 * Language suffix used to pick localized name columns such as city_<lang>; limited to a fixed
	 * set of codes, with en as the fallback.
	 */
	private String SYS_LANG = null;
    /**
     * Language code exactly as read from the host app; it selects the mean_<lang> columns of
     * weatherConditionCodes and sets MyFunc.NOW_LOCALE.
     */
    private String CONTI_LANG = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		Intent widgetConfigure = this.getIntent();
        Bundle extras = widgetConfigure.getExtras();
        Intent resultValue = null;		
        if(extras != null){            
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The cancelled result is set first, so leaving the screen by back or through any
            // early finish reports failure, and the host does not place the widget.
            this.setResult(RESULT_CANCELED, resultValue);
            
            // The returned package name also serves as the content provider authority in loadCity
            // and SetupThread; null means no host app is installed.
            String pkgName = SYSInfo.getInstdPkgName(context);
            PackageManager pm = context.getPackageManager();
            if(pkgName != null){
                float version = SYSInfo.getVersionName(pm, pkgName);
                // An installed "com.velterex.globalweather" older than VERSION_NAME_TRIAL is treated
                // the same as no host app at all: the download is offered and the screen closes.
                if(pkgName.equals("com.velterex.globalweather") && version < SYSInfo.VERSION_NAME_TRIAL){
                    SYSInfo.downloadNow(context);
                    this.finish();
                }
            }else{
                SYSInfo.downloadNow(context);
                this.finish();
            }            
            // Must run before loadCity, because the language read here names the columns its
            // queries select.
            setLangFromOther();
        } else {
            this.finish();
        }
        
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.configure_list);
		ListView addListView = (ListView)this.findViewById(R.id.listview);
		data = new ArrayList<Map<String, Object>>();
		data = loadCity(this.context, data);
		// A null list means the provider was unreachable or held no rows. The screen then closes
		// with RESULT_CANCELED and no city is chosen.
		if(data == null){
			this.setResult(RESULT_CANCELED, resultValue);
			this.finish();
		}else{
			// The three keys map in order onto the idx, city and country views of each list row.
			Conf_listAdapter adapter = new Conf_listAdapter(context, data, R.layout.conf_list, 
					new String[]{"gridIdx", "gridCity", "gridCountry"}, 
					new int[]{R.id.idx, R.id.city, R.id.country});
			addListView.setAdapter(adapter);
	        addListView.setOnItemClickListener(new addLvOnItemClickListener());
		}
	}
	
	/**
     * From 'Global Weather'
     */
    private void setLangFromOther(){
        // Reads the host app's pref_lang, defaulting to en. CONTI_LANG keeps the raw code, while
        // SYS_LANG is narrowed to en, tw, cn, jp, ko, de or fr; for example a host value of es
        // leaves CONTI_LANG as es and sets SYS_LANG to en. Both are then saved to the default
        // shared preferences.
        SYS_LANG = SYSInfo.readOtherAppPref(context, "pref_lang", "en");
        CONTI_LANG = SYS_LANG;
        if(CONTI_LANG != null){
            if(!SYS_LANG.equals("en") && !SYS_LANG.equals("tw") && !SYS_LANG.equals("cn")
                    && !SYS_LANG.equals("jp") && !SYS_LANG.equals("ko") && !SYS_LANG.equals("de")
                    && !SYS_LANG.equals("fr"))
                SYS_LANG = "en";
            SYSInfo.setDefSharedPref(context, "CONTI_LANG", CONTI_LANG);
            SYSInfo.setDefSharedPref(context, "SYS_LANG", SYS_LANG);
            MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);
        }
    }	
	
	/**
	 * Queries the host provider for every saved city joined with its cached weather, passing the
	 * whole SQL text as the selection argument, ordered by contiCode then idx. It returns the
	 * given list with one map per row, or null when the cursor is null or has no rows.
	 */
	private ArrayList<Map<String, Object>> loadCity(Context context, ArrayList<Map<String, Object>> data){
		final String AUTHORITY = SYSInfo.getInstdPkgName(context);
		String sql_all = 
				"select a.idx, a.city, a.country, custom_cityName, serverTime, userTimeInMillis, time_zone, state_city_id, sun_rise, sun_set, temp_value, speed_name, wea_num, wea_icon from myWeather as a inner join cache_myWeather as b on a.idx=b.myWeather_id"+
				" order by contiCode,a.idx ASC";
		Cursor wCursor = context.getContentResolver().query(Uri.parse("content://"+AUTHORITY+"/myweather_db/myWeather/1"), 
				null, sql_all, null, null);
		if(wCursor == null){
			data = null;
		}else{
			if(wCursor.moveToFirst()){
				// Walks the rows by count, advancing with moveToNext at the end of each pass.
				for(int i = 0; i < wCursor.getCount(); i++){
					Map<String,Object> item = new HashMap<String, Object>();
					item.put("gridIdx", wCursor.getString(wCursor.getColumnIndex("idx")));
					
					// state_city_id has the form kind_index: a kind containing city is looked up
					// in the city table, any other kind in the state table. For example city_123
					// splits into city and 123 and queries city.idx='123'. An id without an
					// underscore skips the lookup.
					String state_city_id = wCursor.getString(wCursor.getColumnIndex("state_city_id"));
					String state_city = null, city = null, country = null, idx = null;
					if(state_city_id != null && state_city_id.indexOf("_") != -1){
						state_city = state_city_id.split("_")[0];
						idx = state_city_id.split("_")[1];
						if(state_city.contains("city")){
							// sqlEscapeString quotes the index, so it is compared as a string
							// literal; the selected columns carry the SYS_LANG suffix, for example
							// city_de and country_de.
							String sql = "select city_"+SYS_LANG+",country_"+SYS_LANG+" from city inner join country on city.countryCode=country.country_code where city.idx="+DatabaseUtils.sqlEscapeString(idx);
							Cursor cursor_city_lang = getContentResolver().query(Uri.parse("content://"+AUTHORITY+"/globalweather_db/city/1"), null, sql, null, null);
							// When no row matches, city and country stay null, and the values
							// stored on the myWeather row are used below.
							if(cursor_city_lang.moveToFirst()){
								city = cursor_city_lang.getString(cursor_city_lang.getColumnIndex("city_"+SYS_LANG));
								country = cursor_city_lang.getString(cursor_city_lang.getColumnIndex("country_"+SYS_LANG));
							}
							cursor_city_lang.close();
						}else{
							String sql = "select state_"+SYS_LANG+",country_"+SYS_LANG+" from state inner join country on state.countryCode=country.country_code where state.idx="+DatabaseUtils.sqlEscapeString(idx);
							Cursor cursor_state_lang = getContentResolver().query(Uri.parse("content://"+AUTHORITY+"/globalweather_db/state/1"), null, sql, null, null);
							if(cursor_state_lang.moveToFirst()){
								city = cursor_state_lang.getString(cursor_state_lang.getColumnIndex("state_"+SYS_LANG));
								country = cursor_state_lang.getString(cursor_state_lang.getColumnIndex("country_"+SYS_LANG));
							}
							cursor_state_lang.close();
						}
					}

					// A custom name always wins. Otherwise the localized lookup is used when it
					// found a name, and the city and country stored on the row when it did not
					// (always for an "N/A" id).
					if(wCursor.getString(wCursor.getColumnIndex("custom_cityName")) == null){
						if(city != null){
							item.put("gridCity", city);
						} else {
							item.put("gridCity", wCursor.getString(wCursor.getColumnIndex("city")));
						}
					} else {
						item.put("gridCity", wCursor.getString(wCursor.getColumnIndex("custom_cityName")));
					}
					if(country != null){
						item.put("gridCountry", country);
					} else {
						item.put("gridCountry", wCursor.getString(wCursor.getColumnIndex("country")));
					}					
					
					data.add(item);
					wCursor.moveToNext();
				}
				wCursor.close();
			}else{
				wCursor.close();
				data = null;
			}
		}
		
		return data;
	}

	/**
	 * Maps the tapped position back to its row in data and records its neighbours, wrapping at
	 * both ends. With 5 rows, tapping position 4 stores position 0 as next and 3 as previous, and
	 * tapping 0 stores 1 and 4. With a single row, both neighbours are that row itself.
	 */
	public class addLvOnItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			String idx = data.get(position).get("gridIdx").toString();
			String city = data.get(position).get("gridCity").toString();
			data.get(position).get("gridCountry").toString();
			int nextCursorPos, prevCursorPos;
			if(position == data.size() - 1){
	            nextCursorPos = 0;
	        }else{
	            nextCursorPos = position + 1;
	        }			
			if(position == 0){				
	            prevCursorPos = data.size() - 1;
	        }else{
	        	prevCursorPos = position - 1;
			}			
	        SYSInfo.setDefSharedPref(context, appWidgetId, "gridNextIdx", data.get(nextCursorPos).get("gridIdx").toString());
	        SYSInfo.setDefSharedPref(context, appWidgetId, "gridPrevIdx", data.get(prevCursorPos).get("gridIdx").toString());
	        
			// Setup runs on its own thread, so the provider queries and the widget update happen
			// outside the click callback.
			if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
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
	 * The click listener assigns the public fields before start, and only run reads them; as an
	 * inner class it also uses the activity's content resolver, setResult and finish.
	 */
	public class SetupThread extends Thread{
		public Context context;
		public int appWidgetId;
		public String selIdx;
		public String selCity;
		@Override
		public void run() {
			super.run();
			final String AUTHORITY = SYSInfo.getInstdPkgName(context);
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
			// The layout is filled from scratch here, and each value shown is also saved through
			// setDefSharedPref under the widget id.
			RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.widget_2_2);
			
			remoteView.setTextViewText(R.id.gridCity, selCity);
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity", selCity);
	        SYSInfo.setDefSharedPref(context, appWidgetId, "gridIdx", selIdx);
            
	        ComponentName cn = new ComponentName(context, Widget_2_2.class);  
            AppWidgetManager.getInstance(context).getAppWidgetIds(cn);  
            
			/** cache_myWeather*/
        	String sql = "select serverTime, userTimeInMillis, time_zone, state_city_id, sun_rise, sun_set, temp_value, speed_name, wea_num, wea_icon from myWeather as a inner join cache_myWeather as b on a.idx=b.myWeather_id and a.idx="+DatabaseUtils.sqlEscapeString(selIdx);
        	Cursor wCursor = getContentResolver().query(Uri.parse("content://"+AUTHORITY+"/myweather_db/myWeather/1"), null, sql, null, null);
        	if(wCursor.moveToFirst()){
        		// An empty speed_name shows N/A. Otherwise its text is matched case-insensitively
        		// against mean_en and replaced by the mean_<CONTI_LANG> translation, and the raw
        		// text is kept when nothing matches.
        		if(wCursor.getString(wCursor.getColumnIndex("speed_name")).equals("")){
				remoteView.setTextViewText(R.id.gridWind, "N/A");
				SYSInfo.setDefSharedPref(context, appWidgetId, "gridWind", "N/A");
			}else{
				String sql_wind = "select * from weatherConditionCodes where lower(mean_en)="+DatabaseUtils.sqlEscapeString(wCursor.getString(wCursor.getColumnIndex("speed_name")).toLowerCase());
				Cursor cursor_wind = getContentResolver().query(Uri.parse("content://"+AUTHORITY+"/globalweather_db/weatherConditionCodes/1"), null, sql_wind, null, null);
				if(cursor_wind.moveToFirst()){
					String speed_name = cursor_wind.getString(cursor_wind.getColumnIndex("mean_"+CONTI_LANG));
					remoteView.setTextViewText(R.id.gridWind, speed_name);
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridWind", speed_name);
				}else{
					remoteView.setTextViewText(R.id.gridWind, wCursor.getString(wCursor.getColumnIndex("speed_name")));
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridWind", wCursor.getString(wCursor.getColumnIndex("speed_name")));						
				}
				cursor_wind.close();					
			}
				// wea_num selects the condition by wid; when no row matches, gridWeaValue is left
				// unset on the view and in preferences.
				String sql_cloud = "select * from weatherConditionCodes where wid="+DatabaseUtils.sqlEscapeString(String.valueOf(wCursor.getString(wCursor.getColumnIndex("wea_num"))));
				Cursor cursor = getContentResolver().query(Uri.parse("content://"+AUTHORITY+"/globalweather_db/weatherConditionCodes/1"), null, sql_cloud, null, null);
				if(cursor.moveToFirst()){
					remoteView.setTextViewText(R.id.gridWeaValue, cursor.getString(cursor.getColumnIndex("mean_"+CONTI_LANG)));
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridWeaValue", cursor.getString(cursor.getColumnIndex("mean_"+CONTI_LANG)));
				}
				cursor.close();
			
        		String serverTime = wCursor.getString(wCursor.getColumnIndex("serverTime"));
				// diffTime, the device time that has passed since userTimeInMillis, is handed with
				// serverTime and the zone to timeZoneConvert to produce the displayed full time.
				long userTimeInMillis = Long.parseLong(wCursor.getString(wCursor.getColumnIndex("userTimeInMillis")));
				long diffTime = System.currentTimeMillis() - userTimeInMillis;
				String timeZoneId = wCursor.getString(wCursor.getColumnIndex("time_zone"));
				String gridFullTime = MyFunc.timeZoneConvert(serverTime, timeZoneId, diffTime);
				
				SYSInfo.setDefSharedPref(context, appWidgetId, "serverTime", serverTime);
				SYSInfo.setDefSharedPref(context, appWidgetId, "userTimeInMillis", userTimeInMillis);
				SYSInfo.setDefSharedPref(context, appWidgetId, "timeZoneId", timeZoneId);
				// calendar holds the current device time unless a full time is known; it feeds the
				// HH:mm shown, the day or night choice and the alarm's first delay.
				Calendar calendar = Calendar.getInstance();

				if(timeZoneId != null && gridFullTime != null){					
					calendar.setTime(MyFunc.strToDate(gridFullTime));
					remoteView.setTextViewText(R.id.gridFullTime, gridFullTime);
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime", gridFullTime);
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);								
					String gridTime = sdf.format(calendar.getTime());
					remoteView.setTextViewText(R.id.gridTime, gridTime);
					remoteView.setTextViewText(R.id.gridTimeZone, timeZoneId);
				}
				
				String sun_rise = wCursor.getString(wCursor.getColumnIndex("sun_rise"));
				String sun_set = wCursor.getString(wCursor.getColumnIndex("sun_set"));
				// Sunrise and sunset are converted into the city's zone with no offset and reduced
				// to HH:mm. When this block is skipped, the raw column values go on to the icon
				// step, and a null value there skips the icon.
				if(timeZoneId != null && gridFullTime != null && sun_rise != null && sun_set != null){
					sun_rise = MyFunc.timeZoneConvert(MyFunc.convWeaTime(sun_rise), timeZoneId, 0);
					sun_set = MyFunc.timeZoneConvert(MyFunc.convWeaTime(sun_set), timeZoneId, 0);
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
					sun_rise = sdf.format(MyFunc.strToDate(sun_rise));
					sun_set = sdf.format(MyFunc.strToDate(sun_set));
					
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridSunrise", sun_rise);
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridSunset", sun_set);
				}				
				
				String temp_value = wCursor.getString(wCursor.getColumnIndex("temp_value"));
				if(temp_value != null){
					// The host's temperature unit setting decides the scale. The stored value is
					// treated as Celsius and rounded, so 21.6 becomes 22 before the unit is
					// appended; for Fahrenheit the rounded value is converted first.
					String tempUnit = SYSInfo.readOtherAppPref(context, "pref_temp_unit", MyFunc.TEMPER_SCALE_CELSIUS);
					if(tempUnit.equals(MyFunc.TEMPER_SCALE_FAHRENHEIT)){
						temp_value = MyFunc.converTemp(MyFunc.TEMPER_SCALE_CELSIUS, MyFunc.TEMPER_SCALE_FAHRENHEIT, Math.round(Float.parseFloat((temp_value))))+MyFunc.TEMPER_SCALE;
					}else{
						temp_value = Math.round(Float.parseFloat((temp_value)))+MyFunc.TEMPER_SCALE;
					}				
					remoteView.setTextViewText(R.id.gridTemp, temp_value);
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridTemp", temp_value);
					
				}
				
				String wea_icon = wCursor.getString(wCursor.getColumnIndex("wea_icon"));

				if(wea_icon != null && sun_rise != null && sun_set != null){
					// getDayOrNight adjusts the icon code for the calendar time against sunrise
					// and sunset; a code containing n selects the night background, and any other
					// code selects the day one.
					wea_icon = Widget_2_2.getDayOrNight(calendar, sun_rise, sun_set, wea_icon);
					int gridBG;
					if(wea_icon.indexOf("n") != -1){
						gridBG = R.drawable.widget_2_2_n;
					}else{
						gridBG = R.drawable.widget_2_2_d;
					}
					remoteView.setImageViewResource(R.id.widget_bg, gridBG);					
					remoteView.setImageViewBitmap(R.id.gridImg, MyFunc.setWeaImgRes(context, wea_icon));
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridImg", wea_icon);
				}				
								
				wCursor.close();				
			
				// The returned views replace remoteView and are the ones pushed to the widget.
				remoteView = Widget_2_2.registerRemoteviewEvent(context, appWidgetId, widgetManager, remoteView);
				
				widgetManager.updateAppWidget(appWidgetId, remoteView);
				
				// The alarm rebroadcasts the standard update action naming only this widget id;
				// the first run fires after the rest of the current minute, for example 15000 ms
				// when calendar's second is 45.
				Intent widgetUpdate = new Intent()
				.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId})
				.setData(Uri.withAppendedPath(Uri.parse("widget_scheme_2_2://widget/id/"), String.valueOf(appWidgetId)));		

				// Unique pending intents per app widget are distinguished by the intent data.
				PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);				
				
				// gain alarm service
				AlarmManager alarms = (AlarmManager)getSystemService(ALARM_SERVICE);
				
				// first update at the start of the next minute, then every minute
				alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 
						(60-calendar.get(Calendar.SECOND))*1000, 
						MyFunc.oneMins, alarmIntent);
				
				// Reached only when the chosen row was found; RESULT_OK with the widget id tells
				// the host that configuration succeeded.
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				
				Configure_2_2.this.setResult(RESULT_OK, resultValue);
				Configure_2_2.this.finish();
			}else{
				// No cached row matched the chosen idx, so the activity stays open and the earlier
				// cancelled result stands.
				wCursor.close();
			}
		}
	}
}
