/*
 * Lets the user choose one saved location for a 2x1 weather widget, then fills the widget from
 * another installed app's content provider. onCreate checks that app's package and calls
 * SYSInfo.downloadNow and finishes when it is absent, or when one specific package is below
 * SYSInfo.VERSION_NAME_TRIAL. It then copies that app's language setting, and loadCity joins the
 * saved locations with their cached weather to build the list. A tap records the neighbouring rows
 * for previous and next, then starts SetupThread. SetupThread saves the chosen row's weather per
 * widget id in shared preferences, pushes the RemoteViews, schedules repeating update broadcasts
 * and returns RESULT_OK.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Configure_weather_2_1 extends Activity {
	/**
	 * Rows shown in the list, each a map with gridIdx, gridCity and gridCountry; the click
	 * listener reads it by list position, so its order must match the adapter's.
	 */
	private ArrayList<Map<String, Object>> data;
	private Context context;
	private int appWidgetId;
	/**
	 * SYS_LANG picks the localized city, state and country columns and is limited to seven
	 * supported codes; CONTI_LANG keeps the unmodified value read from the other app.
	 */
	private String SYS_LANG = null;
	private String CONTI_LANG = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		Intent cancelResultValue = null;
		if (extras != null) {
			appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			// 讓後續使用者按下返回鍵時，可以回傳 appwidget id，且組件返回失敗之值 RESULT_CANCELED
			cancelResultValue = new Intent();
			cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			// Set before any early finish() so that leaving at any later point reports a cancel
			// carrying this widget id.
			setResult(RESULT_CANCELED, cancelResultValue);

			String packageName = SYSInfo.getInstdPkgName(context);
			PackageManager pm = context.getPackageManager();
			if (packageName == null) {
				SYSInfo.downloadNow(context);
				// finish() only asks for the activity to close; onCreate keeps running, so the
				// layout and list below are still built.
				finish();
			} else {
				float versionName = SYSInfo.getVersionName(pm, packageName);
				if(packageName.equals("com.velterex.globalweather") && (versionName < SYSInfo.VERSION_NAME_TRIAL)) {
					Log.e("versionName", packageName + ": " + versionName);
					SYSInfo.downloadNow(context);
					finish();
				}
			}

			// 設定由其他程式取得的變數值
			setLangFromOther();
		} else {
			// 沒有 extras 時直接結束
			finish();
		}

		// 隱藏狀態列
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.configure_list);
		ListView addListView = (ListView) findViewById(R.id.listview);

		data = new ArrayList<Map<String, Object>>();

		// loadCity returns null when the provider gives no cursor or no rows; in that case the
		// activity cancels instead of showing a list.
		data = loadCity(context, data);
		if(data == null) {
			setResult(RESULT_CANCELED, cancelResultValue);
			finish();
		} else {
			Conf_listAdapter adapter = new Conf_listAdapter(
					context, data, R.layout.conf_list,
					new String[] { "gridIdx", "gridCity", "gridCountry"},
					new int[] { R.id.idx, R.id.city, R.id.country });
			addListView.setAdapter(adapter);
			addListView.setOnItemClickListener(new addLvOnItemClickListener());
		}
	}

	/**
	 * The value is read with default "en"; a null result means the other app's preferences were
	 * not found, and both fields stay null.
	 */
	private void setLangFromOther() {
		// 取得其他程式設定的語言別
		CONTI_LANG = SYS_LANG = SYSInfo.readOtherAppPref(context, "pref_lang", "en");
		if(CONTI_LANG == null) {	// 找不到其他程式時，僅記錄錯誤
			Log.e("setLang", "Not found this package");
		} else {
			// 不支援的語系改以英文呈現
			if( !SYS_LANG.equals("en") && !SYS_LANG.equals("tw") && !SYS_LANG.equals("cn") && !SYS_LANG.equals("jp") &&
					!SYS_LANG.equals("ko") && !SYS_LANG.equals("de") && !SYS_LANG.equals("fr") )
				SYS_LANG = "en";

			// Both values go into default shared preferences. For example, "es" is stored as
			// CONTI_LANG "es" and SYS_LANG "en", and CONTI_LANG still sets MyFunc.NOW_LOCALE.
			SYSInfo.setDefSharedPref(context, "CONTI_LANG", CONTI_LANG);
			SYSInfo.setDefSharedPref(context, "SYS_LANG", SYS_LANG);

			MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);
		}
	}

	/**
	 * Builds one list row per location that has a cache entry, filling the given list and
	 * returning it. It returns null when the query gives no cursor or no rows. Names come from a
	 * custom name, a localized lookup, or the provider's own columns, in that order.
	 */
	private ArrayList<Map<String, Object>> loadCity(Context context, ArrayList<Map<String, Object>> data) {
		String AUTHORITY = SYSInfo.getInstdPkgName(context);

		// Ordering by contiCode and then idx fixes the list order, and with it the previous and
		// next neighbours recorded on a tap.
		String sql_all = "select a.idx, a.city, a.country, custom_cityName, serverTime, userTimeInMillis, time_zone," +
				" state_city_id, sun_rise, sun_set, temp_value, speed_name, wea_num, wea_icon " +
				"from myWeather as a inner join cache_myWeather as b on a.idx=b.myWeather_id order by contiCode,a.idx ASC";

		Cursor wCursor = context.getContentResolver().query(
				Uri.parse("content://"+ AUTHORITY +"/myweather_db/myWeather/1"),
				null, sql_all, null, null);
		if(wCursor == null) return null;
		else if(wCursor.moveToFirst()) {
			// Each pass reads the current row and calls moveToNext at its end, so exactly getCount
			// rows are read.
			for(int i=0; i<wCursor.getCount(); i++) {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("gridIdx", wCursor.getString(wCursor.getColumnIndex("idx")));

				String city = null;
				String country = null;
				String state_city_id = wCursor.getString(wCursor.getColumnIndex("state_city_id"));
				// state_city_id is split at "_" into a kind and an index. "city_123" looks up city
				// idx 123; any other kind, such as "state_45", uses the state table. Values
				// without "_" skip the lookup and leave city and country null.
				if(state_city_id != null && state_city_id.indexOf("_") != -1) {
					String state_city = state_city_id.split("_")[0];
					String idx = state_city_id.split("_")[1];

					if(state_city.contains("city")) {
						// The column names are built from SYS_LANG; for example "tw" selects
						// city_tw and country_tw. This is why unsupported codes are mapped to "en"
						// first.
						String sql = "select city_"+ SYS_LANG +",country_"+ SYS_LANG +
								" from city inner join country on city.countryCode=country.country_code where city.idx='"+ idx +"'";
						Cursor cursor_city_lang = getContentResolver().query(
								Uri.parse("content://" + AUTHORITY + "/globalweather_db/city/1"),
								null, sql, null, null);
						if(cursor_city_lang.moveToFirst()) {
							city = cursor_city_lang.getString(cursor_city_lang.getColumnIndex("city_"+ SYS_LANG));
							country = cursor_city_lang.getString(cursor_city_lang.getColumnIndex("country_"+ SYS_LANG));
						}
						cursor_city_lang.close();
					} else {
						String sql = "select state_"+ SYS_LANG +",country_"+ SYS_LANG +
								" from state inner join country on state.countryCode=country.country_code where state.idx='"+ idx +"'";
						Cursor cursor_state_lang = getContentResolver().query(
								Uri.parse("content://" + AUTHORITY + "/globalweather_db/state/1"),
								null, sql, null, null);
						if(cursor_state_lang.moveToFirst()) {
							city = cursor_state_lang.getString(cursor_state_lang.getColumnIndex("state_"+ SYS_LANG));
							country = cursor_state_lang.getString(cursor_state_lang.getColumnIndex("country_"+ SYS_LANG));
						}
						cursor_state_lang.close();
					}
				}
				// A custom name always wins. Otherwise the localized name is used, except when
				// none was found (always for "N/A"), where the provider's own columns are used.
				if(wCursor.getString(wCursor.getColumnIndex("custom_cityName")) == null) {
					if(city != null)
						item.put("gridCity", city);
					else
						item.put("gridCity", wCursor.getString(wCursor.getColumnIndex("city")));
				} else
					item.put("gridCity", wCursor.getString(wCursor.getColumnIndex("custom_cityName")));

				// The country does not depend on the custom name: the localized country is used
				// when found, otherwise the provider's column.
				if(country != null)
					item.put("gridCountry", country);
				else
					item.put("gridCountry", wCursor.getString(wCursor.getColumnIndex("country")));

				data.add(item);
				wCursor.moveToNext();
			}

			wCursor.close();
			return data;
		} else {
			wCursor.close();
			return null;
		}
	}

	/**
	 * Worker that fills one widget from the selected location. Its public fields must be set
	 * before start(). It calls the enclosing activity's getPackageName, getContentResolver,
	 * setResult and finish.
	 */
	public class SetupThread extends Thread {
		public Context context;
		public int appWidgetId;
		public String selIdx, selCity;

		@Override
		public void run() {
			super.run();

			String AUTHORITY = SYSInfo.getInstdPkgName(context);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// A new RemoteViews is built each time, so only the fields set below, from values that
			// are present, get content.
			RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.widget_weather_2_1);
			// 打印出勾選之內容
			remoteView.setTextViewText(R.id.gridCity, selCity);
			// 將目前勾選的城市寫入 sharePref 檔
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity", selCity);
			// 將所選之 IDX 寫入 sharePref 檔
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridIdx", selIdx);

			// The inner join returns a row only if the chosen location has a cache entry.
			String sql = "select serverTime, userTimeInMillis, time_zone, state_city_id, sun_rise, sun_set, temp_value, speed_name, wea_num, wea_icon " +
					"from myWeather as a inner join cache_myWeather as b on a.idx=b.myWeather_id and a.idx="+ selIdx;
			Cursor wCursor = getContentResolver().query(
					Uri.parse("content://" + AUTHORITY + "/myweather_db/myWeather/1"),
					null, sql, null, null);

			// Without a row, the cursor is closed and nothing is returned, so the cancel result
			// set in onCreate stays.
			if(wCursor.moveToFirst()) {
				String serverTime = wCursor.getString(wCursor.getColumnIndex("serverTime"));
				// diffTime is the time elapsed since userTimeInMillis; timeZoneConvert gets it
				// together with the zone id.
				long userTimeInMillis = Long.parseLong(wCursor.getString(wCursor.getColumnIndex("userTimeInMillis")));
				long diffTime = new Date().getTime() - userTimeInMillis;
				String timeZoneId = wCursor.getString(wCursor.getColumnIndex("time_zone"));
				String gridFullTime = MyFunc.timeZoneConvert(serverTime, timeZoneId, diffTime);

				// 將時區 serverTime 與 userTimeInMillis 寫入 sharePref 檔
				SYSInfo.setDefSharedPref(context, appWidgetId, "serverTime", serverTime);
				SYSInfo.setDefSharedPref(context, appWidgetId, "userTimeInMillis", userTimeInMillis);
				SYSInfo.setDefSharedPref(context, appWidgetId, "timeZoneId", timeZoneId);

				Calendar calendar = Calendar.getInstance();
				// When gridFullTime is null the calendar keeps the current time, which is then
				// used for the day or night choice and for the alarm's seconds.
				if(gridFullTime != null) {
					calendar.setTime(MyFunc.strToDate(gridFullTime));
					// 將完整日期寫入 sharePref 檔
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime", gridFullTime);
				}

				String sun_rise = wCursor.getString(wCursor.getColumnIndex("sun_rise"));
				String sun_set = wCursor.getString(wCursor.getColumnIndex("sun_set"));
				// Sunrise and sunset are converted only when zone and both times are present;
				// otherwise the raw strings go to getDayOrNight.
				if(timeZoneId != null && sun_rise != null && sun_set != null) {
					sun_rise = MyFunc.timeZoneConvert(MyFunc.convWeaTime(sun_rise), timeZoneId, 0);
					sun_set = MyFunc.timeZoneConvert(MyFunc.convWeaTime(sun_set), timeZoneId, 0);

					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
					sun_rise = sdf.format(MyFunc.strToDate(sun_rise));
					sun_set = sdf.format(MyFunc.strToDate(sun_set));

					SYSInfo.setDefSharedPref(context, appWidgetId, "gridSunrise", sun_rise);
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridSunset", sun_set);
				}

				String temp_value = wCursor.getString(wCursor.getColumnIndex("temp_value"));
				if(temp_value != null) {
					String tempUnit = SYSInfo.readOtherAppPref(context, "pref_temp_unit", MyFunc.TEMPER_SCALE_CELSIUS);
					// The value is rounded before any conversion: "21.6" becomes 22, which is
					// converted only when the other app's unit is Fahrenheit.
					if(tempUnit.equals(MyFunc.TEMPER_SCALE_FAHRENHEIT))
						temp_value = MyFunc.converTemp(MyFunc.TEMPER_SCALE_CELSIUS, MyFunc.TEMPER_SCALE_FAHRENHEIT, Math.round(Float.parseFloat(temp_value))) +MyFunc.TEMPER_SCALE;
					else
						temp_value = Math.round(Float.parseFloat(temp_value)) +MyFunc.TEMPER_SCALE;
					remoteView.setTextViewText(R.id.gridTemp, temp_value);

					SYSInfo.setDefSharedPref(context, appWidgetId, "gridTemp", temp_value);
				}

				String wea_icon = wCursor.getString(wCursor.getColumnIndex("wea_icon"));
				if(wea_icon != null) {
					// Replaces the icon code with its day or night form, chosen from the calendar
					// time and the sun times.
					wea_icon = Widget_weather_2_1.getDayOrNight(calendar, sun_rise, sun_set, wea_icon);

					remoteView.setImageViewBitmap(R.id.gridImg, MyFunc.setWeaImgRes(context, wea_icon));
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridImg", wea_icon);
				}

				wCursor.close();

				// Event handlers are attached before updateAppWidget so the pushed views include
				// them.
				remoteView = Widget_weather_2_1.registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);
				appWidgetManager.updateAppWidget(appWidgetId, remoteView);	// 更新 remoteView 之內容

				Intent widgetUpdate = new Intent();
				widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
				// The per-widget data URI makes each widget's intent distinct under
				// Intent.filterEquals, so request code 0 with FLAG_UPDATE_CURRENT does not replace
				// another widget's broadcast.
				widgetUpdate.setData(Uri.withAppendedPath(Uri.parse("widget_scheme_weather_2_1://widget/id/"), String.valueOf(appWidgetId)));

				PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
				// ELAPSED_REALTIME alarms do not wake the device; they are delivered once it is
				// awake.
				AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
				long elapsedRealtime = SystemClock.elapsedRealtime();
				// The first update fires at the whole minute thirty minutes on, when the widget's
				// 30-minute step meets it, then every MyFunc.thirtyMins. At second 45 the delay is
				// (60-45)*1000 = 15000 ms plus 29 minutes. The seconds come from gridFullTime when
				// it was parsed, otherwise from the current time.
				alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, elapsedRealtime + (60-calendar.get(Calendar.SECOND))*1000 + MyFunc.thirtyMins - MyFunc.oneMins, MyFunc.thirtyMins, alarmIntent);

				// RESULT_OK is sent only after the widget has been updated and its alarm set.
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				setResult(RESULT_OK, resultValue);	// 設定完成後回傳至 Widget 中
				finish();
			} else
				wCursor.close();
		}
	}

	/**
	 * Handles a tap on a row: records the circular previous and next rows, then fills the widget
	 * on a worker thread.
	 */
	public class addLvOnItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			String idx = data.get(position).get("gridIdx").toString();
			String city = data.get(position).get("gridCity").toString();
			String country = data.get(position).get("gridCountry").toString();

			int nextCursorPos = 0;
			int prevCursorPos = 0;

			// The indexes wrap around the list. With three rows, position 0 gives next 1 and
			// previous 2; with one row, both point to that row.
			if(position == data.size()-1)
				nextCursorPos = 0;
			else
				nextCursorPos = position+1;

			if(position != 0)
				prevCursorPos = position-1;
			else
				prevCursorPos = data.size()-1;

			SYSInfo.setDefSharedPref(context, appWidgetId, "gridNextIdx", data.get(nextCursorPos).get("gridIdx").toString());
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridPrevIdx", data.get(prevCursorPos).get("gridIdx").toString());

			// Setup runs only for a valid widget id; the neighbour indexes above are written
			// either way.
			if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				// 非同步執行緒，於被點選時執行，等同於重新讀一次資料庫並更新打印資料。
				SetupThread setupThread = new SetupThread();
				setupThread.context = context;
				setupThread.appWidgetId=appWidgetId;
				setupThread.selIdx=idx;
				setupThread.selCity=city;
				setupThread.start();
			}
		}
	}
}
