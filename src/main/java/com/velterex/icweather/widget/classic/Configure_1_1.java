/*
 * Widget configuration activity that lists the weather locations stored by the package
 * SYSInfo.getInstdPkgName names. It binds the tapped one to the widget from that location's cached
 * weather row. onCreate sets a cancelled result first, checks the package and its version, and
 * copies its language setting. loadCity then queries that package's content provider for the rows
 * and localizes each name through its city or state tables. A tap stores the keys of the
 * neighbouring rows and hands the choice to SetupThread. SetupThread stores derived values under
 * the widget ID, pushes RemoteViews, schedules repeating update broadcasts and finishes with
 * RESULT_OK.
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

public class Configure_1_1 extends Activity {
	/**
	 * Suffix for the localized column names in loadCity, limited to seven codes; any other value
	 * becomes "en".
	 */
	private String SYS_LANG 					= null;
	/**
	 * Keeps the language preference as read, unnormalized, and is used to pick the locale.
	 */
	private String CONTI_LANG					= null;

	private Context context;
	/**
	 * Taken from the launch extras, and 0 (INVALID_APPWIDGET_ID) when the extra is missing.
	 */
	private int appWidgetId;
	/**
	 * Rows from loadCity with the keys gridIdx, gridCity and gridCountry, shared by the adapter
	 * and the click listener.
	 */
	private ArrayList<Map<String, Object>> data;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent cancelResultValue = null;
		context = this;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			
			// The cancelled result is set before anything else, so backing out or any early finish
			// tells the host not to keep the widget.
			cancelResultValue = new Intent();
			cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(RESULT_CANCELED, cancelResultValue);
			
			String packageName = SYSInfo.getInstdPkgName(context);
			PackageManager pm = context.getPackageManager();
			if (packageName == null) {
				SYSInfo.downloadNow(context);
				finish();
			} else {
				float versionName = SYSInfo.getVersionName(pm, packageName);
				// Only this package name has its version compared with VERSION_NAME_TRIAL; any
				// other installed package skips the check.
				if (packageName.equals("com.velterex.globalweather")) {
					if (versionName < SYSInfo.VERSION_NAME_TRIAL) {
						Log.e("versionName", packageName+": "+versionName);
						SYSInfo.downloadNow(context);
						finish();
					}
				}
			}
			// Must run before loadCity, which builds its column names from SYS_LANG.
			setLangFromOther();
		} else
			finish();
		
		
		// 去除状态栏（全屏）
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.configure_list);
		
		ListView addListView = (ListView) findViewById(R.id.listview);
		
		data = new ArrayList<Map<String, Object>>();
		// loadCity fills the passed list and returns it, or returns null when the provider gives
		// no cursor or no rows; null ends the activity still cancelled.
		data = loadCity(context, data);
		if (data == null) {
			setResult(RESULT_CANCELED, cancelResultValue);
			finish();
		} else {
			// The key order and ID order must match: index 0 is the index, 1 the city, 2 the
			// country.
			Conf_listAdapter adapter = new Conf_listAdapter(
					context, data, R.layout.conf_list,
					new String[] { "gridIdx", "gridCity", "gridCountry" },
					new int[] { R.id.idx, R.id.city, R.id.country });
			addListView.setAdapter(adapter);
			addListView.setOnItemClickListener(new addLvOnItemClickListener());
		}
	}
	
	private void setLangFromOther() {
		// Both fields take the same value, and only SYS_LANG is normalized. For example, "es"
		// leaves CONTI_LANG "es" and makes SYS_LANG "en".
		CONTI_LANG = SYS_LANG
				= SYSInfo.readOtherAppPref(context, "pref_lang", "en");
		// A null result is only logged, and nothing is saved to the shared preferences.
		if (CONTI_LANG == null) {
			Log.e("setLang", "Not found this package");
		} else {
			if (!SYS_LANG.equals("en") && !SYS_LANG.equals("tw")
					&& !SYS_LANG.equals("cn") && !SYS_LANG.equals("jp")
					&& !SYS_LANG.equals("ko") && !SYS_LANG.equals("de")
					&& !SYS_LANG.equals("fr")) {
				SYS_LANG = "en";
			}
			SYSInfo.setDefSharedPref(context, "CONTI_LANG", CONTI_LANG);
			SYSInfo.setDefSharedPref(context, "SYS_LANG", SYS_LANG);
			// The locale comes from the raw value, so a language without localized columns can
			// still set the locale.
			MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);
		}
	}
	
	public class addLvOnItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String idx = data.get(position).get("gridIdx").toString();
			String city = data.get(position).get("gridCity").toString();
			data.get(position).get("gridCountry").toString();
			// Neighbours wrap around. With 4 rows, tapping row 3 gives next 0 and prev 2, and
			// tapping row 0 gives prev 3. With a single row, both are 0.
			int p_next = (position == data.size() - 1) ? 0 : position + 1;
			int p_prev = (position == 0) ? data.size() - 1 : position - 1;
			
			// Stored per widget, so each widget keeps its own neighbouring rows.
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridNextIdx", data
					.get(p_next).get("gridIdx").toString());
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridPrevIdx", data
					.get(p_prev).get("gridIdx").toString());
			
			// Setup runs only for a real widget ID and off the UI thread, because it queries a
			// content provider.
			if (appWidgetId != 0) {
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
	 * Its public fields must all be set before start(), since run reads them without checks.
	 */
	public class SetupThread extends Thread {
		public int appWidgetId;
		public String selIdx;
		public String selCity;
		public Context context;
		
		public void run() {
			super.run();
			
			// The installed package name serves as the content provider authority.
			String AUTHORITY = SYSInfo.getInstdPkgName(context);

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.widget_1_1);

			remoteView.setTextViewText(R.id.gridCity, selCity);
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity", selCity);
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridIdx", selIdx);
			
			Cursor wCursor = null;
			// The whole statement is passed as the selection argument; sqlEscapeString quotes
			// selIdx as an SQL string literal.
			wCursor = getContentResolver().query(
					Uri.parse("content://" + AUTHORITY + "/myweather_db/myWeather/1"),
					null,
					"select serverTime, userTimeInMillis, time_zone, state_city_id, sun_rise, sun_set, temp_value, speed_name, wea_num, wea_icon from myWeather as a inner join cache_myWeather as b on a.idx=b.myWeather_id and a.idx="+DatabaseUtils.sqlEscapeString(selIdx),
					null, null);
			// With no cached row, the cursor is closed and the activity stays open with its
			// cancelled result.
			if (wCursor.moveToFirst()) {
				String serverTime = wCursor.getString(wCursor.getColumnIndex("serverTime"));
				long userTimeInMillis = Long.parseLong(wCursor.getString(wCursor.getColumnIndex("userTimeInMillis")));
				// Milliseconds elapsed since the stored user time, passed to timeZoneConvert
				// together with the server time. For example, a time stored 90000 ms ago gives
				// 90000.
				long diffTime = System.currentTimeMillis() - userTimeInMillis;
				String timeZoneId = wCursor.getString(wCursor.getColumnIndex("time_zone"));
				String gridFullTime = MyFunc.timeZoneConvert(serverTime, timeZoneId, diffTime);
				SYSInfo.setDefSharedPref(context, appWidgetId, "serverTime", serverTime);
				SYSInfo.setDefSharedPref(context, appWidgetId, "userTimeInMillis", userTimeInMillis);
				SYSInfo.setDefSharedPref(context, appWidgetId, "timeZoneId", timeZoneId);
				
				// Stays at the current device time unless both the time zone and the converted
				// time exist. It is used later for day or night and for the alarm's second offset.
				Calendar calendar = Calendar.getInstance();
				if (timeZoneId != null && gridFullTime != null) {
					calendar.setTime(MyFunc.strToDate(gridFullTime));

					SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime", gridFullTime);
				}

				String sun_rise = wCursor.getString(wCursor.getColumnIndex("sun_rise"));
				String sun_set = wCursor.getString(wCursor.getColumnIndex("sun_set"));
				// When this guard fails, sun_rise and sun_set keep the raw column values, and
				// those raw values reach getDayOrNight below.
				if (timeZoneId != null && gridFullTime != null && sun_rise != null && sun_set != null) {
					// The sun times are converted with a zero offset and then cut to HH:mm, for
					// example a converted time at 06:42 becomes "06:42".
					sun_rise = MyFunc.timeZoneConvert(MyFunc.convWeaTime(sun_rise), timeZoneId, 0);
					sun_set = MyFunc.timeZoneConvert(MyFunc.convWeaTime(sun_set), timeZoneId, 0);
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
					sun_rise = sdf.format(MyFunc.strToDate(sun_rise));
					sun_set = sdf.format(MyFunc.strToDate(sun_set));
					
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridSunrise", sun_rise);
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridSunset", sun_set);
				}
				
				String temp_value = wCursor.getString(wCursor.getColumnIndex("temp_value"));
				if (temp_value != null) {
					// The temperature is rounded before any conversion. For example, "21.6"
					// becomes 22, which is converted when Fahrenheit is chosen and otherwise shown
					// as "22" plus the scale suffix.
					String tempUnit = SYSInfo.readOtherAppPref(context, "pref_temp_unit", MyFunc.TEMPER_SCALE_CELSIUS);
					if (tempUnit.equals(MyFunc.TEMPER_SCALE_FAHRENHEIT)) {
						temp_value = MyFunc.converTemp(MyFunc.TEMPER_SCALE_CELSIUS, MyFunc.TEMPER_SCALE_FAHRENHEIT, Math.round(Float.parseFloat(temp_value)))+MyFunc.TEMPER_SCALE;
					} else {
						temp_value = Math.round(Float.parseFloat(temp_value))+MyFunc.TEMPER_SCALE;
					}
					remoteView.setTextViewText(R.id.gridTemp, temp_value);
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridTemp", temp_value);
				}

				String wea_icon = wCursor.getString(wCursor.getColumnIndex("wea_icon"));
				if (wea_icon != null && sun_rise != null && sun_set != null) {
					wea_icon = Widget_1_1.getDayOrNight(calendar, sun_rise, sun_set, wea_icon);
					// The night background is chosen whenever the returned icon code contains an
					// "n" anywhere.
					int gridBG = (wea_icon.indexOf("n") == -1) ? R.drawable.widget_1_1_d : R.drawable.widget_1_1_n;
					remoteView.setImageViewResource(R.id.widget_bg, gridBG);
					remoteView.setImageViewBitmap(R.id.gridImg, MyFunc.setWeaImgRes(context, wea_icon));
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridImg", wea_icon);
				}
				wCursor.close();
				
				// The returned views replace remoteView, so the pushed update carries whatever
				// registerRemoteviewEvent set on them.
				remoteView = Widget_1_1.registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);
				appWidgetManager.updateAppWidget(appWidgetId, remoteView);
				
				Intent widgetUpdate = new Intent();
				widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				widgetUpdate
						.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
								new int[] { appWidgetId });
				// The per-widget data URI makes each widget's intent distinct. As a result,
				// request code 0 with FLAG_UPDATE_CURRENT does not merge alarms across widgets.
				widgetUpdate.setData(Uri.withAppendedPath(Uri
						.parse("widget_scheme_1_1://widget/id/"),
						String.valueOf(appWidgetId)));
				
				PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
				long now = SystemClock.elapsedRealtime();
				// The first alarm lands on the minute boundary thirty minutes on, when the widget's
				// 30-minute step meets it; at second 45 that is 15000 ms plus 29 minutes away.
				// After that it repeats every thirtyMins. ELAPSED_REALTIME does not wake the
				// device.
				alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, now+(60-calendar.get(Calendar.SECOND))*1000+MyFunc.thirtyMins-MyFunc.oneMins, MyFunc.thirtyMins, alarmIntent);

				// RESULT_OK with the ID tells the host that configuration succeeded, and finish is
				// called from this worker thread.
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				setResult(RESULT_OK, resultValue);
				finish();
			} else
				wCursor.close();
		}
	}
	
	/**
	 * Rows are ordered by contiCode and then idx, and each cached row becomes one map. Its display
	 * names come from a second, language-specific query when state_city_id allows one.
	 */
	private ArrayList<Map<String, Object>> loadCity(Context context, ArrayList<Map<String, Object>> list) {
		String AUTHORITY = SYSInfo.getInstdPkgName(context);

		String sql_all = "select a.idx, a.city, a.country, custom_cityName, serverTime, userTimeInMillis, time_zone, "
				+ "state_city_id, sun_rise, sun_set, temp_value, speed_name, wea_num, wea_icon from myWeather as a inner join "
				+ "cache_myWeather as b on a.idx=b.myWeather_id order by contiCode,a.idx ASC";
		Cursor wCursor = context.getContentResolver().query(
				Uri.parse("content://" + AUTHORITY + "/myweather_db/myWeather/1"),
				null, sql_all, null, null);
		if (wCursor == null) {
			list = null;
		} else {
			if (wCursor.moveToFirst()) {
				// The loop runs getCount times and advances the cursor once per pass at its end.
				for (int i = 0; i < wCursor.getCount(); i++) {
					
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("gridIdx", wCursor.getString(wCursor.getColumnIndex("idx")));
					String city = null, country = null;
					String state_city_id = wCursor.getString(wCursor.getColumnIndex("state_city_id"));

					// The id is split on "_". Part 0 picks the table: "city_123" queries the city
					// table with idx "123", and any prefix without "city" queries the state table.
					// Parts past the second are ignored.
					if (state_city_id != null && state_city_id.indexOf("_") != -1) {
						String state_city = state_city_id.split("_")[0];
						String idx = state_city_id.split("_")[1];
						if (state_city.contains("city")) {
							// The column names are built from SYS_LANG, so "en" reads city_en and
							// country_en.
							String sql_city_lang = "select city_"+SYS_LANG+",country_"+SYS_LANG+" from "
									+ "city inner join country on city.countryCode=country.country_code "
									+ "where city.idx=" + DatabaseUtils.sqlEscapeString(idx);
							Cursor cursor_city_lang = getContentResolver().query(
									Uri.parse("content://" + AUTHORITY + "/globalweather_db/city/1"),
									null, sql_city_lang, null, null);
							if (cursor_city_lang.moveToFirst()) {
								city = cursor_city_lang.getString(cursor_city_lang.getColumnIndex("city_" + SYS_LANG));
								country = cursor_city_lang.getString(cursor_city_lang.getColumnIndex("country_" + SYS_LANG));
							}
							cursor_city_lang.close();
						} else {
							String sql_state_lang = "select state_"+SYS_LANG+",country_"+SYS_LANG+" from "
									+ "state inner join country on state.countryCode=country.country_code "
									+ "where state.idx=" + DatabaseUtils.sqlEscapeString(idx);
							Cursor cursor_state_lang = getContentResolver().query(
									Uri.parse("content://" + AUTHORITY + "/globalweather_db/state/1"),
									null, sql_state_lang, null, null);
							if (cursor_state_lang.moveToFirst()) {
								city = cursor_state_lang.getString(cursor_state_lang.getColumnIndex("state_" + SYS_LANG));
								country = cursor_state_lang.getString(cursor_state_lang.getColumnIndex("country_" + SYS_LANG));
							}
							cursor_state_lang.close();
						}
					}
					// A custom name always wins. Otherwise the localized name is used when the
					// lookup found one, or else the row's own city and country (always for "N/A").
					if (wCursor.getString(wCursor.getColumnIndex("custom_cityName")) == null) {
						if (city != null)
							item.put("gridCity", city);
						else
							item.put("gridCity", wCursor.getString(wCursor.getColumnIndex("city")));
					} else {
						item.put("gridCity", wCursor.getString(wCursor.getColumnIndex("custom_cityName")));
					}
					// The custom name affects only the city, so the country is the localized one
					// when found and otherwise the row's own.
					if (country != null)
						item.put("gridCountry", country);
					else
						item.put("gridCountry", wCursor.getString(wCursor.getColumnIndex("country")));
					list.add(item);
					wCursor.moveToNext();
				}
				wCursor.close();
			} else {
				// Zero rows give null, so onCreate treats an empty location list like a failed
				// query.
				wCursor.close();
				list = null;
			}
		}
		
		return list;
	}
}
