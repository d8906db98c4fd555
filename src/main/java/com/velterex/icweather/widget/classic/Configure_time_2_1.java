/*
 * Sets up a 2x1 time widget and lets the user pick its city. onCreate reads the widget id and
 * presets a cancelled result. It checks the installed weather package, sending the user to a
 * download when it is missing or when one specific package is below the trial version. It then
 * loads the language and fills a ListView from that package's content provider. A tap stores the
 * chosen city's neighbours and starts SetupThread, which reads the city's cached time data, fills
 * the RemoteViews, schedules a repeating update broadcast and returns RESULT_OK. The listener and
 * the thread share data and appWidgetId, and setLangFromOther must set SYS_LANG before loadCity
 * builds its column names.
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

public class Configure_time_2_1 extends Activity {

	/**
	 * Always one of seven codes ("en", "tw", "cn", "jp", "ko", "de", "fr") once setLangFromOther
	 * succeeds, because loadCity pastes it into column names such as city_<lang>.
	 */
	private String SYS_LANG = null;
	/**
	 * The language read from the other app, with no fallback applied; it drives MyFunc.NOW_LOCALE.
	 */
	private String CONTI_LANG = null;
	private Context context;
	/**
	 * One map per listed city with keys gridIdx, gridCity and gridCountry. The click listener
	 * indexes it by list position, so its order must match the adapter's.
	 */
	private ArrayList<Map<String, Object>> data;
	/**
	 * Holds INVALID_APPWIDGET_ID when the launching intent carries no id; SetupThread is then
	 * never started.
	 */
	private int appWidgetId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		Intent intent = getIntent(); // 拿到 Intent
		Bundle extras = intent.getExtras();
		Intent resultValue = null;
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			// With the result preset to cancelled, leaving the screen before a city is picked
			// hands the host RESULT_CANCELED for this widget id.
			setResult(RESULT_CANCELED, resultValue);
			String pkgName = SYSInfo.getInstdPkgName(context);

			PackageManager packageManager = context.getPackageManager();
			if (pkgName == null) {
				SYSInfo.downloadNow(context);
				finish();
			} else {
				// The version is read for any installed package, but only the one package checked
				// below is compared against the trial threshold.
				float versionName=SYSInfo.getVersionName(packageManager, pkgName);
				if (pkgName.equals("com.velterex.globalweather")) {
					if(versionName<SYSInfo.VERSION_NAME_TRIAL)
					{
						Log.e("versionName", pkgName+": "+versionName);
						SYSInfo.downloadNow(context);
						finish();
					}
				}
			}
			// This has to run before loadCity, which reads SYS_LANG to pick the localized name
			// columns.
			setLangFromOther();
		} else
			finish();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.configure_list);
		ListView lv = (ListView) findViewById(R.id.listview);
		data = new ArrayList<Map<String, Object>>();
		data = loadCity(context, data);
		// loadCity returns null both when the provider gives no cursor and when it has no cities;
		// either way the configuration ends with RESULT_CANCELED.
		if (data == null) {
			setResult(RESULT_CANCELED, resultValue);
			finish();
		} else {
			Conf_listAdapter adapter = new Conf_listAdapter(context, data,
					R.layout.conf_list, new String[] { "gridIdx", "gridCity",
							"gridCountry" }, new int[] { R.id.idx, R.id.city,
							R.id.country });
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new addLvOnItemClickListener());
		}

	}

	public class addLvOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String idx = data.get(position).get(
					"gridIdx").toString();
			String city = data.get(position).get(
					"gridCity").toString();
			String country = data.get(position).get(
					"gridCountry").toString();
			// The neighbours wrap around. With 3 cities, position 2 gives next 0 and prev 1, and
			// position 0 gives prev 2. With a single city both are 0.
			int nextPosition=(position==data.size()-1)?0:position+1;
			int prevPosition=(position==0)?data.size()-1:position-1;
	
			// Neighbour indexes are kept per widget id, next to the gridIdx that SetupThread
			// stores for the chosen city.
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridNextIdx", data.get(nextPosition).get("gridIdx").toString());
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridPrevIdx", data.get(prevPosition).get("gridIdx").toString());
			Log.e("next city",""+data.get(nextPosition));
			Log.e("prev city",""+data.get(prevPosition));
			Log.e("addLvOnItemClickListener", idx+" "+city+" "+country);
			Log.e("position",position+"");
			Log.e("id",id+"");
			// With an invalid id only the neighbour prefs are written and the activity stays open.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {// valid
				// id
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
	 * The caller must set all four public fields before start(). run() does the provider query,
	 * the widget update and the alarm setup away from the UI thread.
	 */
	public class SetupThread extends Thread {
		public int appWidgetId;
		public Context context;
		public String selIdx;
		public String selCity;

		@Override
		public void run() {
			super.run();
			// The authority is the installed package's name, the same one loadCity queries.
			String AUTHORITY = SYSInfo.getInstdPkgName(context);
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			// 更新遠端介面 RemoteViews
			RemoteViews remoteView = new RemoteViews(getPackageName(),
					R.layout.widget_time_2_1);
			
			remoteView.setTextViewText(R.id.gridCity, selCity);
			
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity",
					selCity);
			SYSInfo
					.setDefSharedPref(context, appWidgetId, "gridIdx", selIdx);
			AppWidgetManager gm = AppWidgetManager.getInstance(context);
			int[] ids = gm.getAppWidgetIds(new ComponentName(context,
					Widget_time_2_1.class));
			
			Log.e("Number of widgets: ", ids.length+"");
			Log.e("mAppWidgetId: ", appWidgetId+"");
			
			// selIdx is the chosen row's idx, pasted into the selection string that goes to the
			// provider.
			String sql = "select serverTime, userTimeInMillis, time_zone, state_city_id, sun_rise, sun_set, temp_value, speed_name, wea_num, wea_icon from myWeather as a inner join cache_myWeather as b on a.idx=b.myWeather_id and a.idx="
					+ selIdx;
			Cursor wCursor = getContentResolver().query(
					Uri.parse("content://" + AUTHORITY
							+ "/myweather_db/myWeather/1"), null, sql, null,
					null);
			// Without a cached row for the city, the cursor is only closed. The activity stays
			// open and the result stays RESULT_CANCELED.
			if (wCursor.moveToFirst()) {//當設定好此Widget的base city 與 timezone才註冊
				String serverTime = wCursor.getString(wCursor
								.getColumnIndex("serverTime"));
				long userTimeInMillis = Long.parseLong(wCursor
								.getString(wCursor
										.getColumnIndex("userTimeInMillis")));
				// The time passed since userTimeInMillis was recorded. If it was saved 90,000 ms
				// ago, diffTime is 90000, and it goes with serverTime and the zone id into
				// timeZoneConvert.
				long diffTime = System.currentTimeMillis() - userTimeInMillis;		
				String timeZoneId = wCursor
						.getString(wCursor.getColumnIndex("time_zone"));
				String gridFullTime = MyFunc.timeZoneConvert(serverTime,
						timeZoneId, diffTime);
				SYSInfo.setDefSharedPref(context, appWidgetId, "serverTime", serverTime);
				SYSInfo.setDefSharedPref(context, appWidgetId, "userTimeInMillis", userTimeInMillis);
				SYSInfo.setDefSharedPref(context, appWidgetId, "timeZoneId", timeZoneId);
				
		    	// When the zone id or converted time is missing, the calendar keeps the device's
		    	// current time. The time and date views are then left unset, but the alarm wait
		    	// below still uses this calendar.
		    	Calendar calendar = Calendar.getInstance();
		    	if(timeZoneId != null && gridFullTime != null)
		    	{
		        	calendar.setTime(MyFunc.strToDate(gridFullTime));    	
		        	SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime", gridFullTime);
		        	
		        	// The clock text uses MyFunc.CONF_LOCALE, while the weekday uses NOW_LOCALE,
		        	// which setLangFromOther set from CONTI_LANG.
		        	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",MyFunc.CONF_LOCALE);
		    		String gridTime = sdf.format(calendar.getTime());
		    		remoteView.setTextViewText(R.id.gridTime, gridTime);
		            SimpleDateFormat sdf1=new SimpleDateFormat("EEEE",MyFunc.NOW_LOCALE);
		            String week=sdf1.format(calendar.getTime());
		    		remoteView.setTextViewText(R.id.gridDate, week+", "+MyFunc.getDate(gridFullTime));
		    	}
				wCursor.close();
				// registerRemoteviewEvent returns the views that are pushed next, so its result
				// replaces remoteView.
				remoteView = Widget_time_2_1.registerRemoteviewEvent(context, appWidgetId, appWidgetManager,remoteView);
				appWidgetManager.updateAppWidget(appWidgetId, remoteView);
				Intent widgetUpdate = new Intent();
				widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				// Set the widget ID to the extra.
				widgetUpdate.putExtra(
						AppWidgetManager.EXTRA_APPWIDGET_IDS,
						new int[] { appWidgetId });
				// 需要指定一个唯一的Data给Intent，否则Intent会以为它没有变化而不会执行更新操作. 
				// Set the widget ID to the data as well.	
				widgetUpdate.setData(Uri.withAppendedPath(Uri
						.parse("widget_scheme_time_2_1" + "://widget/id/"), String
						.valueOf(appWidgetId)));
				// Every widget uses request code 0, so the per-widget data URI set above is what
				// keeps each widget's PendingIntent apart. FLAG_UPDATE_CURRENT reuses a matching
				// one and replaces its extras.
				PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
						0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
				long systemTime=SystemClock.elapsedRealtime();  //创建闹钟 	
				// millisecond : second
				int wait=MyFunc.oneMins-calendar.get(Calendar.SECOND)*1000;
				// ELAPSED_REALTIME counts from boot and does not wake the device. Later broadcasts
				// repeat every oneMins after the first.
				alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, systemTime+wait, MyFunc.oneMins, alarmIntent);// 每分鐘更新時間
				Intent resultValue = new Intent();
				// put extra on the intent to return
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						appWidgetId);
				setResult(RESULT_OK, resultValue); // return OK while resultValue
													// on it
				finish(); // close this activity
			} else
				wCursor.close();
		}
	}
			
	/**
	 * Reads "pref_lang" from the other app's preferences, with "en" as the default. An unsupported
	 * code such as "es" leaves CONTI_LANG "es", sets SYS_LANG to "en", and stores both.
	 */
	private void setLangFromOther() {
		CONTI_LANG = SYS_LANG = SYSInfo.readOtherAppPref(context, "pref_lang",
				"en");
		// If the read still returns null, nothing is stored and SYS_LANG stays null.
		if (CONTI_LANG == null)
			Log.e("setLang", "Not found this package");
		else {
			if (!SYS_LANG.equals("en") && !SYS_LANG.equals("tw")
					&& !SYS_LANG.equals("cn") && !SYS_LANG.equals("jp")
					&& !SYS_LANG.equals("ko") && !SYS_LANG.equals("de")
					&& !SYS_LANG.equals("fr"))
				SYS_LANG = "en";
			SYSInfo.setDefSharedPref(context, "CONTI_LANG", CONTI_LANG);
			SYSInfo.setDefSharedPref(context, "SYS_LANG", SYS_LANG);
			MyFunc.NOW_LOCALE=MyFunc.getLocale(CONTI_LANG);
		}		
	}
	
	/**
	 * Queries every saved city joined with its cache row, ordered by contiCode and then idx, and
	 * appends one map per row to the given list. It returns that list, or null when there is no
	 * cursor or no rows.
	 */
	private ArrayList<Map<String, Object>> loadCity(Context context,
			ArrayList<Map<String, Object>> data) {
		String AUTHORITY = SYSInfo.getInstdPkgName(context);
		String sql_all = "select a.idx, a.city, a.country, custom_cityName, serverTime, userTimeInMillis, time_zone, state_city_id," +
				" sun_rise, sun_set, temp_value, speed_name, wea_num, wea_icon from myWeather as a" +
				" inner join cache_myWeather as b" +
				" on a.idx=b.myWeather_id" +
				" order by contiCode,a.idx ASC";

		Cursor wCursor = context.getContentResolver().query(
				Uri.parse("content://" + AUTHORITY
						+ "/myweather_db/myWeather/1"), null, sql_all, null,
				null);
		if (wCursor == null) {
			return null;
		} else {
			
			if(wCursor.moveToFirst())
			{
				// The loop runs getCount() times and moves the cursor with moveToNext at the end
				// of each pass, so each row is read once.
				for(int i = 0; i < wCursor.getCount(); i++) {
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("gridIdx", wCursor.getString(wCursor
								.getColumnIndex("idx")));
						String state_city_id = wCursor.getString(wCursor
								.getColumnIndex("state_city_id"));
						String city=null;
						String country=null;						
						// state_city_id is split at "_": "city_123" gives prefix "city" and idx
						// "123" and looks in the city table, while any other prefix uses the state
						// table. A value without "_", such as "N/A", skips the lookup.
						if ((state_city_id != null)&&(state_city_id.indexOf("_")!=-1)) {
							String state_city=state_city_id.split("_")[0];
							String idx=state_city_id.split("_")[1];
							if(state_city.contains("city"))
							{
								// The column names follow SYS_LANG, so "ko" selects city_ko and
								// country_ko. If no row matches, city and country stay null.
								String sql="select city_"+SYS_LANG+",country_"+SYS_LANG+" from city inner join country on city.countryCode=country.country_code where city.idx='"+idx+"'";
								Cursor cursor_city_lang = getContentResolver().query(
										Uri.parse("content://" + AUTHORITY
												+ "/globalweather_db/city/1"), null, sql, null,
										null);
								
								if (cursor_city_lang.moveToFirst()) {
									city=cursor_city_lang.getString(cursor_city_lang.getColumnIndex("city_"+SYS_LANG));
									country=cursor_city_lang.getString(cursor_city_lang.getColumnIndex("country_"+SYS_LANG));
								}
								cursor_city_lang.close();
							}
							else
							{
								String sql="select state_"+SYS_LANG+",country_"+SYS_LANG+" from state inner join country on state.countryCode=country.country_code where state.idx='"+idx+"'";
								Cursor cursor_state_lang = getContentResolver().query(
										Uri.parse("content://" + AUTHORITY
												+ "/globalweather_db/state/1"), null, sql, null,
										null);
								
								if (cursor_state_lang.moveToFirst()) {
									city=cursor_state_lang.getString(cursor_state_lang.getColumnIndex("state_"+SYS_LANG));
									country=cursor_state_lang.getString(cursor_state_lang.getColumnIndex("country_"+SYS_LANG));
								}
								cursor_state_lang.close();
							}
						}
						// The display name comes first from custom_cityName, then from the
						// localized name. The stored city and country are used when no localized
						// name was found, as always for state_city_id "N/A".
						if(wCursor
								.getString(wCursor
										.getColumnIndex("custom_cityName"))==null)
							if (city != null)
								item.put("gridCity", city);
							else
								item.put("gridCity", wCursor.getString(wCursor
										.getColumnIndex("city")));
						else
							item.put("gridCity", wCursor.getString(wCursor
									.getColumnIndex("custom_cityName")));
						// The country is chosen on its own, so a custom city name still shows the
						// localized country when one was found.
						if (country != null)
							item.put("gridCountry", country);
						else
							item.put("gridCountry", wCursor.getString(wCursor
									.getColumnIndex("country")));
						
						data.add(item);						
						wCursor.moveToNext();						
		            }
				wCursor.close();
				return data;
			}
			else {
				wCursor.close();
				return null;
			}
		}
	}
	

}
