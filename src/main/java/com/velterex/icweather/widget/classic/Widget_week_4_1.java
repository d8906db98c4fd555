/*
 * Drives a home-screen widget that shows one saved city's multi-day forecast, a clock and day or
 * night artwork, reading rows through the content provider of a separately installed weather app.
 * notifySrcDBChanged and the prev button pick a city and its neighbours, and
 * setSrcDBChangedRemoteview renders that city while caching every shown value in per-widget
 * preferences; onUpdate later redraws purely from that cache. A repeating per-widget alarm sends
 * an update broadcast, and each onUpdate moves the cached clock on by one minute instead of
 * reading the real time. The nested MyService watches the provider for changes and the screen and
 * shutdown broadcasts, stopping the alarms while the screen is off and re-arming them from a saved
 * id list when it comes back on.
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

public class Widget_week_4_1 extends AppWidgetProvider {
	private static final String LOG_TAG = "AppWidgetProvider";
	private static Context context;

	/**
	 * Created with the constructing thread's Looper; the refresh animation frames are posted
	 * through it, so they run on that thread while the worker thread in onReceive only sleeps and
	 * polls.
	 */
	Handler handler = new Handler();
	/**
	 * Used as the scheme of the data URI on every click and alarm intent; this keeps each widget's
	 * PendingIntent distinct, and lets onReceive tell this class's own alarm broadcasts apart from
	 * the system's update broadcasts.
	 */
	public static final String URI_SCHEME = "widget_scheme_week_4_1";
	/**
	 * Preference key under which stopTimer saves the current widget ids as a JSON array, for
	 * startTimer and the boot handler to read back.
	 */
	private static final String pref_name = "widgetId_week_4_1";
	/**
	 * The language code restricted to the seven codes the provider has columns for, with "en" as
	 * fallback; it is spliced into column names such as city_xx.
	 */
	private static String SYS_LANG;
	/**
	 * The raw language preference before restriction, used to pick the display locale.
	 */
	private static String CONTI_LANG;
	/**
	 * Kept statically so onDeleted can stop the same service that onEnabled or MyService.onDestroy
	 * started.
	 */
	private static Intent myServiceIntent;
	/**
	 * Set once the last widget is deleted, so MyService.onDestroy does not restart itself.
	 */
	public static boolean isOnDeleted = false;

	@Override
	public void onEnabled(Context context) {
		this.context = context;
		// Reads the language from the main app's preferences; when this yields null nothing below
		// runs, so the service is not started either.
		CONTI_LANG = SYS_LANG = SYSInfo.readOtherAppPref(context, "pref_lang", "en");
		if (CONTI_LANG != null) {
			// Any code outside the seven listed, for example "es", is shown with "en" column names
			// while CONTI_LANG keeps "es" for the locale.
			if (!SYS_LANG.equals("en") &&
					!SYS_LANG.equals("tw") &&
					!SYS_LANG.equals("cn") &&
					!SYS_LANG.equals("jp") &&
					!SYS_LANG.equals("ko") &&
					!SYS_LANG.equals("de") &&
					!SYS_LANG.equals("fr"))
				SYS_LANG = "en";
			// Both values are copied into this app's own preferences so later calls such as
			// onUpdate can read CONTI_LANG without reaching into the other app.
			SYSInfo.setDefSharedPref(context, "CONTI_LANG", CONTI_LANG);
			SYSInfo.setDefSharedPref(context, "SYS_LANG", SYS_LANG);
			MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);
			// Starting the service registers the provider observer and the screen receiver;
			// without it no database change or screen event reaches the widgets.
			myServiceIntent = new Intent(context, MyService.class);
			context.startService(myServiceIntent);

			super.onEnabled(context);
		}
	}

	/**
	 * Attaches the three click targets (refresh button, previous-city button, whole background) to
	 * the given RemoteViews for one widget and returns the same object, so callers can chain it
	 * before an update.
	 */
	public static RemoteViews registerRemoteviewEvent(Context context, int appWidgetId, AppWidgetManager appWidgetManager, RemoteViews remoteView) {
		// onClick Event ACTION_WIDGET_UPDATE
		Intent resultValue = new Intent();
		resultValue.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_UPDATE");
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Intents that differ only in extras would collapse into one PendingIntent, so the widget
		// id is also put in the data URI to keep one PendingIntent per widget.
		resultValue.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
		// stored widget id always matches the current call.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, resultValue, PendingIntent.FLAG_UPDATE_CURRENT);

		remoteView.setOnClickPendingIntent(R.id.update, pendingIntent);

		// onClick Event ACTION_WIDGET_PREV
		resultValue = new Intent();
		resultValue.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_PREV");
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		resultValue.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
		pendingIntent  = PendingIntent.getBroadcast(context, 1, resultValue, PendingIntent.FLAG_UPDATE_CURRENT);

		remoteView.setOnClickPendingIntent(R.id.btnleft, pendingIntent);

		// onClick Event ACTION_WIDGET_ICWEATHER
		resultValue = new Intent();
		resultValue.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_ICWEATHER");
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		resultValue.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
		pendingIntent = PendingIntent.getBroadcast(context, 3, resultValue, PendingIntent.FLAG_UPDATE_CURRENT);

		remoteView.setOnClickPendingIntent(R.id.widget_bg, pendingIntent);

		return remoteView;
	}

	/**
	 * Scans the cursor from the first row for an "idx" equal to selIdx and returns that row's
	 * position, leaving the cursor on it; -1 for an empty cursor or no match, in which case the
	 * cursor is left past the last row, so callers must reposition it.
	 */
	private static int getCurrentPosition(Cursor cursor, String selIdx) {
		int currPosition = -1;
		if (cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getCount(); i++) {
				String idx = cursor.getString(cursor.getColumnIndex("idx"));
				if (idx.equals(selIdx)) {
					currPosition = cursor.getPosition();
					break;
				}
				cursor.moveToNext();
			}
		} else
			return -1;
		return currPosition;
	}

	/**
	 * Precondition: the cursor is on currPosition, since the first store reads "idx" from the
	 * current row. Neighbours wrap around: with 3 rows, position 2 gives next 0 and prev 1, and
	 * position 0 gives prev 2; with a single row all three keys store the same idx.
	 */
	private static void setCurNextPrevIdx(Context context, int appWidgetId, Cursor cursor, int totalCount, int currPosition) {
		int nextCursorPos;
		if (currPosition == totalCount - 1) {
			nextCursorPos = 0;
		} else {
			nextCursorPos = currPosition + 1;
		}

		int prevCursorPos = currPosition == 0 ? totalCount - 1 : currPosition - 1;
		// starting Idx
		SYSInfo.setDefSharedPref(context, appWidgetId, "gridIdx", cursor.getString(cursor.getColumnIndex("idx")));
		// next Idx
		cursor.moveToPosition(nextCursorPos);
		// The cursor is left on the previous row after this method, so callers move it back to
		// currPosition before reading the city.
		SYSInfo.setDefSharedPref(context, appWidgetId, "gridNextIdx", cursor.getString(cursor.getColumnIndex("idx")));
		// prev Idx
		cursor.moveToPosition(prevCursorPos);
		SYSInfo.setDefSharedPref(context, appWidgetId, "gridPrevIdx", cursor.getString(cursor.getColumnIndex("idx")));
	}

	/**
	 * Renders the city on the current row of preCursor into remoteView: localized name, one column
	 * of day, temperature and icon per forecast row, clock, background, and sunrise and sunset for
	 * the cache. Every shown value is also stored per widget so onUpdate can redraw without a
	 * query. Returns null when the language preference is null.
	 */
	private static RemoteViews setSrcDBChangedRemoteview(Context context, int appWidgetId, RemoteViews remoteView, Cursor preCursor) {
		// Re-read on every render so a language change in the main app shows on the next database
		// change.
		CONTI_LANG = SYS_LANG = SYSInfo.readOtherAppPref(context, "pref_lang", "en");
		if (CONTI_LANG != null) {
			if (!SYS_LANG.equals("en") &&
					!SYS_LANG.equals("tw") &&
					!SYS_LANG.equals("cn") &&
					!SYS_LANG.equals("jp") &&
					!SYS_LANG.equals("ko") &&
					!SYS_LANG.equals("de") &&
					!SYS_LANG.equals("fr"))
				SYS_LANG = "en";
			SYSInfo.setDefSharedPref(context, "CONTI_LANG", CONTI_LANG);
			SYSInfo.setDefSharedPref(context, "SYS_LANG", SYS_LANG);
			MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);

			String AUTHORITY = SYSInfo.getInstdPkgName(context);
			String sql;
			// Expected as "<kind>_<idx>", for example "city_42" giving kind "city" and idx "42";
			// without an underscore no localized name is looked up.
			String state_city_id = preCursor.getString(preCursor.getColumnIndex("state_city_id"));
			String state_city = null, idx = null, city = null;

			if ((state_city_id != null) && (state_city_id.indexOf("_") != -1)) {
				state_city = state_city_id.split("_")[0];
				idx = state_city_id.split("_")[1];

				Cursor cursor_city_lang;
				Cursor cursor_state_lang;
				// Kinds containing "city" are looked up in the city table, anything else in the
				// state table, each joined to country in the restricted language.
				if (state_city.contains("city")) {
					sql = "select city_" + SYS_LANG + ",country_" + SYS_LANG + " from city inner join country on city.countryCode=country.country_code where city.idx='" + idx + "'";
					cursor_city_lang = context.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/globalweather_db/city/1"), null, sql, null, null);
					if (cursor_city_lang.moveToFirst())
						city = cursor_city_lang.getString(cursor_city_lang.getColumnIndex("city_" + SYS_LANG));

					cursor_city_lang.close();
				} else {
					sql = "select state_" + SYS_LANG + ",country_" + SYS_LANG + " from state inner join country on state.countryCode=country.country_code where state.idx='" + idx + "'";
					cursor_state_lang = context.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/globalweather_db/state/1"), null, sql, null, null);
					if (cursor_state_lang.moveToFirst())
						city = cursor_state_lang.getString(cursor_state_lang.getColumnIndex("state_" + SYS_LANG));

					cursor_state_lang.close();
				}
			}

			// A custom city name takes priority. Then the localized name looked up above, where one
			// was found; "N/A" or a null id falls back to the stored city column.
			if (preCursor.getString(preCursor.getColumnIndex("custom_cityName")) == null) {
				if (city != null) {
					remoteView.setTextViewText(R.id.gridCity, city);
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity", city);
				} else {
					remoteView.setTextViewText(R.id.gridCity, preCursor.getString(preCursor.getColumnIndex("city")));
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity", preCursor.getString(preCursor.getColumnIndex("city")));
				}
			} else {
				remoteView.setTextViewText(R.id.gridCity, preCursor.getString(preCursor.getColumnIndex("custom_cityName")));
				SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity", preCursor.getString(preCursor.getColumnIndex("custom_cityName")));
			}

			// The idx of the row being rendered selects the forecast rows below.
			String selIdx = preCursor.getString(preCursor.getColumnIndex("idx"));

			// Unlike the list query in notifySrcDBChanged there is no group by here, so one row
			// comes back per forecast day of the selected city, and their order sets which column
			// each day fills.
			sql = "select a.idx as idx, a.city as city, a.country as country, "
					+ "custom_cityName, sun_rise, sun_set, "
					+ "serverTime, userTimeInMillis, time_zone, contiCode, state_city_id"
					+ ", b.lstTime, d.*"
					+ " from myWeather as a inner join cache_myWeather as b on a.idx=b.myWeather_id"
					+ " inner join myWeather_forecast_day as d on a.idx=d.myWeather_id and a.idx=" + selIdx;

			Cursor wCursor = context.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/myweather_db/myWeather/1"), null, sql, null, null);
			// Column number, starting at 1, used to build per-column view ids and preference keys
			// such as "gridTemp_1".
			int count = 1;
			String sun_rise = null, sun_set = null;
			while (wCursor.moveToNext()) {
				Calendar calendar = Calendar.getInstance();

				String day_date_m = wCursor.getString(wCursor.getColumnIndex("day_date"));
				String[] aryDay_date = day_date_m.split("-");
				// A date split on "-" into three parts is shown as "second/third", so a
				// year-month-day value becomes "month/day"; a value without two dashes throws.
				day_date_m = aryDay_date[1] + "/" + aryDay_date[2];
				remoteView.setTextViewText(Configure_week_4_1.getViewId("gridDay", count), day_date_m);
				SYSInfo.setDefSharedPref(context, appWidgetId, "gridDay_" + count, day_date_m);

				String temp_value = wCursor.getString(wCursor.getColumnIndex("temp_value"));
				// Stored temperatures are rounded Celsius; a stored "21.6" shows as 22 plus the
				// scale sign, or is converted after rounding when the main app is set to
				// Fahrenheit.
				if (temp_value != null) {
					String tempUnit = SYSInfo.readOtherAppPref(context, "pref_temp_unit", MyFunc.TEMPER_SCALE_CELSIUS);
					if (tempUnit.equals(MyFunc.TEMPER_SCALE_FAHRENHEIT))
						temp_value = String.valueOf(MyFunc.converTemp(MyFunc.TEMPER_SCALE_CELSIUS, MyFunc.TEMPER_SCALE_FAHRENHEIT, Math.round(Float.parseFloat(temp_value)))) + MyFunc.TEMPER_SCALE;
					else
						temp_value = String.valueOf(Math.round(Float.parseFloat(temp_value))) + MyFunc.TEMPER_SCALE;
					remoteView.setTextViewText(Configure_week_4_1.getViewId("gridTemp", count), temp_value);
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridTemp_" + count, temp_value);
				}

				String serverTime = wCursor.getString(wCursor.getColumnIndex("serverTime"));
				// Throws if the stored value is null or not a number.
				long userTimeInMillis = Long.parseLong(wCursor.getString(wCursor.getColumnIndex("userTimeInMillis")));
				// Milliseconds since the stored user time.
				long diffTime = System.currentTimeMillis() - userTimeInMillis;
				String timeZoneId = wCursor.getString(wCursor.getColumnIndex("time_zone"));
				String gridFullTime = MyFunc.timeZoneConvert(serverTime, timeZoneId, diffTime);
				// The first row's time fields are cached so updateFullTime can rebuild the clock
				// later without a query.
				if (count == 1) {
					SYSInfo.setDefSharedPref(context, appWidgetId, "serverTime", serverTime);
					SYSInfo.setDefSharedPref(context, appWidgetId, "userTimeInMillis", userTimeInMillis);
					SYSInfo.setDefSharedPref(context, appWidgetId, "timeZoneId", timeZoneId);
				}
				if (timeZoneId != null && gridFullTime != null) {
					calendar.setTime(MyFunc.strToDate(gridFullTime));
					if (count == 1) {
						SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime", gridFullTime);
					}
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
					String gridTime = sdf.format(calendar.getTime());
					// Every row writes the same clock view, so the last row that has a time zone
					// and time decides what is shown.
					remoteView.setTextViewText(R.id.gridTime, gridTime);
					remoteView.setViewVisibility(R.id.gridTime, View.VISIBLE);

				}

				// Sunrise and sunset come from the first row only and stay in the loop variables,
				// so later rows' icons are judged against the same pair.
				if (count == 1) {
					sun_rise = wCursor.getString(wCursor.getColumnIndex("sun_rise"));
					sun_set = wCursor.getString(wCursor.getColumnIndex("sun_set"));
					if (timeZoneId != null && gridFullTime != null) {
						if (sun_rise != null && sun_set != null) {
							sun_rise = MyFunc.convWeaTime(sun_rise);
							sun_set = MyFunc.convWeaTime(sun_set);
							sun_rise = MyFunc.timeZoneConvert(sun_rise, timeZoneId, 0);
							sun_set = MyFunc.timeZoneConvert(sun_set, timeZoneId, 0);
							SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
							sun_rise = sdf.format(MyFunc.strToDate(sun_rise));
							sun_set = sdf.format(MyFunc.strToDate(sun_set));

							SYSInfo.setDefSharedPref(context, appWidgetId, "gridSunrise", sun_rise);
							SYSInfo.setDefSharedPref(context, appWidgetId, "gridSunset", sun_set);
						}
					}
				}

				String gridImg = wCursor.getString(wCursor.getColumnIndex("wea_icon"));
				if (gridImg != null) {
					// Until sunrise and sunset are known the icon is used as stored; calendar
					// holds this row's converted time, or the current time when conversion was
					// skipped.
					if (sun_rise != null && sun_set != null) {
						gridImg = getDayOrNight(calendar, sun_rise, sun_set, gridImg);
					}

					// "w99d" gives the empty background; any other icon name containing "d" picks
					// the day background, otherwise night. Each row overwrites it, so the last row
					// with an icon wins.
					int gridBG = R.drawable.widget_week_4_1_e;
					if (!gridImg.equals("w99d")) {
						if (gridImg.indexOf("d") != -1)
							gridBG = R.drawable.widget_week_4_1_d;
						else
							gridBG = R.drawable.widget_week_4_1_n;
					}

					remoteView.setImageViewResource(R.id.widget_bg, gridBG);
					remoteView.setImageViewBitmap(Configure_week_4_1.getViewId("gridImg", count), MyFunc.setWeaImgRes(context, gridImg));

					SYSInfo.setDefSharedPref(context, appWidgetId, "gridImg_" + count, gridImg);
				}

				count++;
			}//end cursor
			wCursor.close();

			// The existing alarm is cancelled before a new one is set, so the first tick is
			// realigned to the minute of the freshly cached time.
			cancelOneAlarm(context, appWidgetId);
			setAlarm(context, appWidgetId);
			remoteView = registerRemoteviewEvent(context, appWidgetId, AppWidgetManager.getInstance(context), remoteView);
		} else {
			// Reached only when the language preference read returned null.
			Log.e("setLang", "Not found this package");
			remoteView = null;
		}
		return remoteView;
	}

	/**
	 * Compares the clock in calendar against "HH:mm" sunrise and sunset in minutes since midnight.
	 * With sunrise 06:30 (390), sunset 18:45 (1125) and a time of 12:00 (720), the time is inside
	 * the span, so "n" becomes "d"; at 20:00 (1200) every "d" becomes "n". String.replace swaps
	 * every occurrence, not just the first.
	 */
	public static String getDayOrNight(Calendar calendar , String gridSunrise, String gridSunset, String gridImg) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH", MyFunc.CONF_LOCALE);
		int hour = Integer.parseInt(sdf.format(calendar.getTime()));
		SimpleDateFormat sdf1 = new SimpleDateFormat("mm", MyFunc.CONF_LOCALE);
		int min = Integer.parseInt(sdf1.format(calendar.getTime()));

		int total_min = hour*60 + min;
		int total_sunrise_min = 0, total_sunsetmin = 0;
		// A value without a colon leaves its total at 0; a sunset of 0 makes the span empty, so
		// every time counts as night.
		if(gridSunrise.indexOf(":") != -1) {
			String[] sunrise_time = gridSunrise.split(":");
			int sunriseHour = Integer.parseInt(sunrise_time[0]);
			int sunriseMin = Integer.parseInt(sunrise_time[1]);
			total_sunrise_min = sunriseHour*60 + sunriseMin;
		}
		if(gridSunset.indexOf(":") != -1) {
			String[] sunset_time = gridSunset.split(":");
			int setsetHour = Integer.parseInt(sunset_time[0]);
			int sunsetMin = Integer.parseInt(sunset_time[1]);
			total_sunsetmin = setsetHour*60 + sunsetMin;
		}

		// "N/A", the cache default before any sunrise was stored, leaves the icon as stored.
		if(!gridSunrise.equals("N/A")) {
			if(total_min >= total_sunrise_min && total_min < total_sunsetmin) {
				if(gridImg.indexOf("n") != -1) //convert to day image
					gridImg = gridImg.replace("n", "d");
			}else {
				if(gridImg.indexOf("d") != -1) //convert to night image
					gridImg = gridImg.replace("d", "n");
			}
		}
		return gridImg;
	}

	/**
	 * Resets each given widget to "N/A" placeholders and the empty background, removes its cached
	 * values and re-attaches its click intents; used when no city can be found.
	 */
	public static void clearWidgetData(Context context, int[] appWidgetIds) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// One RemoteViews is reused for all widgets; each pass sets the same views, and the click
		// intents of the current widget are set last, so each update carries its own ids.
		RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_week_4_1);

		CONTI_LANG = SYSInfo.getDefSharedPref(context, "CONTI_LANG", "en");
		MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);

		for (int appWidgetId : appWidgetIds) {
			SYSInfo.remBasicDefSharedPref(context, appWidgetId, "Widget_week_4_1");

			remoteView.setTextViewText(R.id.gridCity, "N/A");
			remoteView.setTextViewText(R.id.gridSunrise, "N/A");
			remoteView.setTextViewText(R.id.gridSunset, "N/A");
			remoteView.setImageViewResource(R.id.widget_bg, R.drawable.widget_week_4_1_e);

			// Fills every forecast column up to MyFunc.forecastDay with placeholders and the
			// "w99d" icon.
			for (int count = 1; count <= MyFunc.forecastDay; count++) {
				remoteView.setTextViewText(Configure_week_4_1.getViewId("gridDay", count), "N/A");
				remoteView.setTextViewText(Configure_week_4_1.getViewId("gridTemp", count), "N/A");
				remoteView.setImageViewBitmap(Configure_week_4_1.getViewId("gridImg", count), MyFunc.setWeaImgRes(context, "w99d"));
			}

			remoteView.setViewVisibility(R.id.gridTime, View.GONE);
			remoteView.setFloat(R.id.gridTemp, "setTextSize", 20.0f);
			remoteView = registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);
			appWidgetManager.updateAppWidget(appWidgetId, remoteView);
		}
	}

	/**
	 * Re-renders every widget after the provider's data changed. Cities come one row each, ordered
	 * by continent code and idx, and each widget keeps its stored city when it is still present;
	 * with no cities at all, every widget is cleared.
	 */
	public static void notifySrcDBChanged(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews remoteView;
		int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, Widget_week_4_1.class));
		int currPosition;
		int totalCount;
		String defGridIdx = "";

		String packageName = SYSInfo.getInstdPkgName(context);

		// The group by collapses the forecast rows to one per city, so cursor positions are list
		// positions for next and prev.
		String sql = "select a.idx as idx, a.city as city, a.country as country, "
				+ "custom_cityName, sun_rise, sun_set, "
				+ "serverTime, userTimeInMillis, time_zone, contiCode, state_city_id"
				+ ", b.lstTime, d.*"
				+ " from myWeather as a inner join cache_myWeather as b on a.idx=b.myWeather_id"
				+ " inner join myWeather_forecast_day as d on a.idx=d.myWeather_id group by a.idx"
				+ " order by contiCode,a.idx ASC";
		Cursor wCursor = context.getContentResolver().query(Uri.parse("content://" + packageName + "/myweather_db/myWeather/1"), null, sql, null, null);

		if (wCursor.getCount() != 0) {
			if (wCursor.moveToFirst())
				defGridIdx = wCursor.getString(wCursor.getColumnIndex("idx"));

			for (int appWidgetId : appWidgetIds) {
				String selIdx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridIdx", defGridIdx);
				currPosition = getCurrentPosition(wCursor, selIdx);
				// The stored city was removed: the widget moves on to the stored next city, or to
				// the first city if that is gone too. A widget with a stored but missing city and
				// no stored next city is left untouched.
				if (currPosition == -1) {
					String gridNextIdx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridNextIdx", "");
					if (gridNextIdx.equals(""))
						continue;
					currPosition = getCurrentPosition(wCursor, gridNextIdx);
					if (currPosition == -1) {
						currPosition = 0;
						wCursor.moveToFirst();
					}
				}

				// The cursor is on currPosition here, as setCurNextPrevIdx needs, and is moved
				// back afterwards because setCurNextPrevIdx leaves it on the previous row.
				totalCount = wCursor.getCount();
				setCurNextPrevIdx(context, appWidgetId, wCursor, totalCount, currPosition);
				wCursor.moveToPosition(currPosition);
				remoteView = setSrcDBChangedRemoteview(context, appWidgetId, new RemoteViews(context.getPackageName(), R.layout.widget_week_4_1), wCursor);
				appWidgetManager.updateAppWidget(appWidgetId, remoteView);
			}
			wCursor.close();
		} else {
			wCursor.close();
			clearWidgetData(context, appWidgetIds);
		}
	}

	/**
	 * Stores the list as one JSON array string, for example ids 5 and 9 as ["5","9"]. An empty
	 * list stores null, which SharedPreferences treats as removing the key.
	 */
	public static void setStringArrayPref(Context context, String key, ArrayList<String> values) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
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
	 * Returns the list stored by setStringArrayPref, or an empty list when the key is absent; on
	 * malformed JSON the error is printed and the entries read before it are returned.
	 */
	public static ArrayList<String> getStringArrayPref(Context context, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String json = prefs.getString(key, null);
		ArrayList<String> values = new ArrayList<String>();
		try {
			if (json != null) {
				JSONArray jsonArray = new JSONArray(json);
				for (int i = 0; i < jsonArray.length(); i++) {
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
	 * Parses each string as an int; a non-numeric entry throws NumberFormatException.
	 */
	private static int[] convStrary2Intary(String[] string) {
		int[] number = new int[string.length];
		for (int i = 0; i < string.length; i++) {
			number[i] = Integer.parseInt(string[i]);
		}
		return number;
	}

	/**
	 * Called when the screen turns on or the service restarts: for each widget id saved by
	 * stopTimer it recomputes the clock, re-arms the minute alarm and pushes only the time and
	 * click intents.
	 */
	private static void startTimer(Context context) {
		ArrayList<String> list = getStringArrayPref(context, pref_name);
		if (list != null) {
			String[] appWidgetIds = list.toArray(new String[0]);
			int[] intAppWidgetIds = convStrary2Intary(appWidgetIds);
			for (int appWidgetId : intAppWidgetIds) {
				String gridTime = updateFullTime(context, appWidgetId);
				setAlarm(context, appWidgetId);

				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_week_4_1);
				if (gridTime != null)
					remoteView.setTextViewText(R.id.gridTime, gridTime);
				remoteView = registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);
				// A partial update keeps the forecast already on screen and changes only the views
				// set here.
				appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteView);
			}
		}
	}

	/**
	 * Rebuilds the clock from the cached server time plus the real time elapsed since the cached
	 * user time, stores it as gridFullTime and returns it as "HH:mm", or null if conversion
	 * failed.
	 */
	private static String updateFullTime(Context context, int appWidgetId) {
		String serverTime = SYSInfo.getDefSharedPref(context, appWidgetId, "serverTime", MyFunc.getSysDate());
		long userTimeInMillis = SYSInfo.getDefSharedPref(context, appWidgetId, "userTimeInMillis", 0);
		String timeZoneId = SYSInfo.getDefSharedPref(context, appWidgetId, "timeZoneId", MyFunc.DEF_TIME_ZONE_ID);
		String gridFullTime;
		// A stored user time of 0 means no city was ever rendered, so the device's own date is
		// used instead.
		if (userTimeInMillis > 0) {
			long diffTime = System.currentTimeMillis() - userTimeInMillis;
			gridFullTime = MyFunc.timeZoneConvert(serverTime, timeZoneId, diffTime);
		} else
			gridFullTime = MyFunc.getSysDate();
		String gridTime = null;
		if (gridFullTime != null) {
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime", gridFullTime);
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
			gridTime = sdf.format(MyFunc.strToDate(gridFullTime));
		}
		return gridTime;
	}

	/**
	 * Called on screen off and shutdown: saves the current widget ids for startTimer, then cancels
	 * their alarms. With no widgets the saved list is left unchanged.
	 */
	private static void stopTimer(Context context) {
		int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, Widget_week_4_1.class));
		if (appWidgetIds.length > 0) {
			// Arrays.toString gives for example "[5, 9]"; splitting on the bracket characters
			// yields "" and "5, 9", and splitting the second part on ", " gives "5" and "9".
			String[] ids = Arrays.toString(appWidgetIds).split("[" + "\\[" + "\\]" + "]")[1].split(", ");
			ArrayList<String> list = new ArrayList<>(Arrays.asList(ids));
			setStringArrayPref(context, pref_name, list);
		}

		// With the alarms cancelled no ticks arrive until startTimer re-arms them.
		cancelAlarm(context, appWidgetIds);
	}

	/**
	 * Redraws each widget from the cached values only, with no provider query. Each call is
	 * treated as one minute tick: the cached clock is advanced by one minute, shown, stored back,
	 * and used to switch the icons between day and night.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The locale is set before any text is built, from the copy saved in this app's
		// preferences.
		CONTI_LANG = SYSInfo.getDefSharedPref(context, "CONTI_LANG", "en");
		MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);

		Calendar calendar;
		SimpleDateFormat sdf;
		int count;
		String gridImg = null, gridCity, gridSunrise, gridSunset, gridFullTime, gridTime, gridDay;
		int gridBG;
		int appWidgetId;
		RemoteViews remoteView;

		calendar = Calendar.getInstance();
		for (int i = 0; i < appWidgetIds.length; i++) {
			appWidgetId = appWidgetIds[i];

			remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_week_4_1);

			gridCity = SYSInfo.getDefSharedPref(context, appWidgetId, "gridCity", "N/A");
			remoteView.setTextViewText(R.id.gridCity, gridCity);

			gridSunrise = SYSInfo.getDefSharedPref(context, appWidgetId, "gridSunrise", "N/A");
			gridSunset = SYSInfo.getDefSharedPref(context, appWidgetId, "gridSunset", "N/A");


			//---------------------------------------------------------------------------------------------------------------
			gridFullTime = SYSInfo.getDefSharedPref(context, appWidgetId, "gridFullTime", MyFunc.getSysDate());
			// For example a cached 10:59:30 becomes 11:00:30 and shows as 11:00; the next tick
			// continues from the stored value, not from the real clock.
			calendar.setTime(MyFunc.strToDate(gridFullTime));
			calendar.add(Calendar.MINUTE, 1);
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", MyFunc.CONF_LOCALE);
			gridFullTime = sdf.format(calendar.getTime());

			sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
			gridTime = sdf.format(calendar.getTime());

			remoteView.setTextViewText(R.id.gridTime, gridTime);

			// Columns without a cached value show "N/A" and the "w99d" icon.
			for (count = 1; count <= MyFunc.forecastDay; count++) {
				gridDay = SYSInfo.getDefSharedPref(context, appWidgetId, "gridDay_" + count, "N/A");
				remoteView.setTextViewText(Configure_week_4_1.getViewId("gridDay", count), gridDay);
				String gridTemp = SYSInfo.getDefSharedPref(context, appWidgetId, "gridTemp_" + count, "N/A");
				remoteView.setTextViewText(Configure_week_4_1.getViewId("gridTemp", count), gridTemp);

				gridImg = SYSInfo.getDefSharedPref(context, appWidgetId, "gridImg_" + count, "w99d");
				// The placeholder icon is not converted, so it never becomes a night icon.
				if (!gridImg.equals("w99d")) {
					gridImg = getDayOrNight(calendar, gridSunrise, gridSunset, gridImg);
				}
				remoteView.setImageViewBitmap(Configure_week_4_1.getViewId("gridImg", count), MyFunc.setWeaImgRes(context, gridImg));
			}
			//---------------------------------------------------------------------------------------------------------------
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime", gridFullTime);

			// The clock is hidden while no city has been cached.
			if (gridCity.equals("N/A"))
				remoteView.setViewVisibility(R.id.gridTime, View.GONE);
			else
				remoteView.setViewVisibility(R.id.gridTime, View.VISIBLE);

			// gridImg here is the last column's icon after the loop, so the last forecast day
			// decides the background, as in setSrcDBChangedRemoteview.
			gridBG = R.drawable.widget_week_4_1_e;
			if ((gridImg != null) && (!gridImg.equals("w99d"))) {
				if (gridImg.indexOf("d") != -1)
					gridBG = R.drawable.widget_week_4_1_d;
				else
					gridBG = R.drawable.widget_week_4_1_n;
			}
			remoteView.setImageViewResource(R.id.widget_bg, gridBG);
			remoteView = registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);
			appWidgetManager.updateAppWidget(appWidgetId, remoteView);
		}
	}

	/**
	 * Schedules the repeating update broadcast for one widget. The ids are sent in
	 * EXTRA_APPWIDGET_IDS so that AppWidgetProvider.onReceive passes them to onUpdate, and the
	 * URI_SCHEME data lets onReceive recognise the broadcast as this class's own tick.
	 */
	public static void setAlarm(Context context, int appWidgetId) {
		String gridFullTime = SYSInfo.getDefSharedPref(context, appWidgetId, "gridFullTime", MyFunc.getSysDate());

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(MyFunc.strToDate(gridFullTime));

		Intent widgetUpdate = new Intent();
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
		widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
		// Matching ignores extras but includes action and data, so a second call for the same
		// widget replaces its alarm rather than adding one.
		PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
		// ELAPSED_REALTIME does not wake the device. The first tick waits the rest of the cached
		// minute: at 45 seconds it fires in 15 s, and at 0 seconds in a full 60 s.
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// first tick at the start of the next minute, then every minute
		alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + ((60 - (calendar.get(Calendar.SECOND))) * 1000), MyFunc.oneMins, newPending);
	}

	/**
	 * Cancels the alarm of one widget. The extra differs from setAlarm's, but extras play no part
	 * in matching, so the same action and data URI find setAlarm's PendingIntent.
	 */
	public static void cancelOneAlarm(Context context, int appWidgetId) {
		Intent widgetUpdate = new Intent();
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
		PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(newPending);
	}

	/**
	 * Same matching as cancelOneAlarm, applied to every given widget.
	 */
	public static void cancelAlarm(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			Intent widgetUpdate = new Intent();
			widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
			PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarms.cancel(newPending);
		}
	}

	/**
	 * Cancels the removed widgets' alarms and drops their cached values; once no widget of this
	 * class remains, the flag is set before stopping the service so its onDestroy does not start
	 * it again.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		cancelAlarm(context, appWidgetIds);
		for (int appWidgetId : appWidgetIds) {
			SYSInfo.remBasicDefSharedPref(context, appWidgetId, "Widget_week_4_1");
		}

		int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, Widget_week_4_1.class));
		if (ids.length == 0 && myServiceIntent != null) {
			isOnDeleted = true;
			context.stopService(myServiceIntent);
		}

		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Dispatches this class's own button actions, boot, deletion and update broadcasts; any other
	 * action goes to the base class.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Every broadcast first re-attaches the click intents on all widgets, before the
		// action-specific handling, as a partial update that keeps what each widget shows.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_week_4_1);
		int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, Widget_week_4_1.class));
		for (int appWidgetId : appWidgetIds) {
			remoteView = registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);
			appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteView);
		}

		// Alarms do not survive a reboot, so each saved widget gets its clock rebuilt from the
		// cached server time and its alarm set again.
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			ArrayList<String> list = getStringArrayPref(context, pref_name);
			if (list != null) {
				String[] savedWidgetIds = list.toArray(new String[0]);
				int[] intAppWidgetIds = convStrary2Intary(savedWidgetIds);
				for (int appWidgetId : intAppWidgetIds) {
					updateFullTime(context, appWidgetId);
					cancelOneAlarm(context, appWidgetId);
					setAlarm(context, appWidgetId);
				}
			}
		} else if (intent.getAction().equals("com.velterex.icweather.widget.classic.ACTION_WIDGET_UPDATE")) {
			// Either network check failing shows the error and skips the refresh.
			if (MyFunc.isNetWorkConn(context) == false) {
				Toast.makeText(context, context.getString(R.string.strNetErr), Toast.LENGTH_LONG).show();
				super.onReceive(context, intent);
			} else if (MyFunc.isNetworkAvailable(context) == false) {
				Toast.makeText(context, context.getString(R.string.strNetErr), Toast.LENGTH_LONG).show();
				super.onReceive(context, intent);
			} else {
				appWidgetManager = AppWidgetManager.getInstance(context);
				// The widget id comes from the extra put by registerRemoteviewEvent;
				// INVALID_APPWIDGET_ID if it is missing.
				final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				final String idx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridIdx", "");

				final RemoteViews remoteView1 = new RemoteViews(context.getPackageName(), R.layout.widget_week_4_1);
				// The worker below polls isUpdate on this object once a second and gives up after
				// 10 polls, calling stopReferThread.
				final Widget_update update = new Widget_update(context, idx);
				final AppWidgetManager manager = appWidgetManager;
				// show the refresh animation until the update finishes or 10 seconds pass
				new Thread() {
					@Override
					public void run() {
						// Swaps the refresh button for its animated image until polling ends.
						remoteView1.setViewVisibility(R.id.update, View.GONE);
						remoteView1.setViewVisibility(R.id.update_anim, View.VISIBLE);
						manager.partiallyUpdateAppWidget(appWidgetId, remoteView1);

						// The frames are posted through handler, so they keep running while this
						// thread sleeps.
						AnimateRunnable anim = StartAnimation(context, remoteView1, appWidgetId);

						int count = 0;
						while (update.isUpdate == false) {
							try {
								sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
								interrupt();
							}
							count++;

							// Ten one-second polls give the 10 s limit; the button is restored
							// whether the update finished or timed out.
							if (count == 10) {
								update.stopReferThread();
								break;
							}
						}

						if (anim != null)
							StopAnimation(anim);

						remoteView1.setViewVisibility(R.id.update_anim, View.GONE);
						remoteView1.setViewVisibility(R.id.update, View.VISIBLE);
						manager.partiallyUpdateAppWidget(appWidgetId, remoteView1);
					}
				}.start();
			}
		} else if (intent.getAction().equals("com.velterex.icweather.widget.classic.ACTION_WIDGET_PREV")) {
			// Steps back one city: the stored previous city becomes current and its neighbours are
			// recomputed, so repeated taps walk the list backwards and wrap from the first city to
			// the last.
			int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

			String packageName = SYSInfo.getInstdPkgName(context);

			String sql = "select a.idx as idx, a.city as city, a.country as country, "
					+ "custom_cityName, sun_rise, sun_set, "
					+ "serverTime, userTimeInMillis, time_zone, contiCode, state_city_id"
					+ ", b.lstTime, d.*"
					+ " from myWeather as a inner join cache_myWeather as b on a.idx=b.myWeather_id"
					+ " inner join myWeather_forecast_day as d on a.idx=d.myWeather_id group by a.idx"
					+ " order by contiCode,a.idx ASC";

			Cursor wCursor = context.getContentResolver().query(Uri.parse("content://" + packageName + "/myweather_db/myWeather/1"), null, sql, null, null);
			// A null cursor means the provider could not answer the query.
			if (wCursor == null) {
				Toast.makeText(context, context.getString(R.string.strMissTitle), Toast.LENGTH_SHORT).show();
			} else {
				String gridPrevIdx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridPrevIdx", "");
				// No previous city has been stored yet, so nothing changes.
				if (gridPrevIdx.equals("")) {
					wCursor.close();
					super.onReceive(context, intent);
				} else {
					// If the stored previous city no longer exists, the tap does nothing and waits
					// for the next database change to fix the stored ids.
					int currPosition = getCurrentPosition(wCursor, gridPrevIdx);
					if (currPosition != -1) {
						setCurNextPrevIdx(context, appWidgetId, wCursor, wCursor.getCount(), currPosition);
						if (wCursor.moveToPosition(currPosition)) {
							appWidgetManager = AppWidgetManager.getInstance(context);
							RemoteViews remoteView1 = new RemoteViews(context.getPackageName(), R.layout.widget_week_4_1);
							remoteView1 = setSrcDBChangedRemoteview(context, appWidgetId, remoteView1, wCursor);
							appWidgetManager.updateAppWidget(appWidgetId, remoteView1);
						}
					}
					wCursor.close();
				}
			}
		} else if (intent.getAction().equals("com.velterex.icweather.widget.classic.ACTION_WIDGET_ICWEATHER")) {
			// Opens the main weather app on this widget's city, or starts a download when the app
			// is missing.
			int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			String packageName = SYSInfo.getInstdPkgName(context);
			PackageManager pm = context.getPackageManager();

			// A null package name means no supported weather app is installed.
			if (packageName == null) {
				SYSInfo.downloadNow(context);
			} else {
				float versionName = SYSInfo.getVersionName(pm, packageName);

				if (packageName.equals("com.velterex.globalweather")) {
					// This package below the trial version threshold is treated like a missing
					// app.
					if (versionName < SYSInfo.VERSION_NAME_TRIAL) {
						Log.e("versionName", packageName + ": " + versionName);
						SYSInfo.downloadNow(context);
						return;
					}
				} else {
					packageName.equals("com.velterex.icweather");
				}

				launchMainProgram(context, pm, appWidgetId, packageName);
			}
		} else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
			// Handled here instead of in the base class so a single id is passed to onDeleted,
			// which therefore runs once.
			int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
				onDeleted(context, new int[]{appWidgetId});
		} else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			// System update broadcasts lack this scheme; their widgets get alarms set here, before
			// super.onReceive runs onUpdate and moves the cached time on.
			if (!URI_SCHEME.equals(intent.getScheme())) {
				int[] updateWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				for (int appWidgetId : updateWidgetIds) {
					setAlarm(context, appWidgetId);
				}
			}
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
	 * Looks up the continent code of the widget's city and launches the main app's fragment
	 * activity with it; when the query returns null it opens the main activity, and when the city
	 * is not found it also clears this widget.
	 */
	private void launchMainProgram(Context context, PackageManager pm, int appWidgetId, String packageName) {
		String idx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridIdx", "");
		String sContiCode = null;
		boolean isDBExist = true;
		// The idx is escaped as an SQL string literal before being put in the query.
		String sql = "select contiCode from myWeather where idx=" + DatabaseUtils.sqlEscapeString(idx);
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://" + packageName + "/myweather_db/myWeather/1"), null, sql, null, null);
		if (cursor == null) {
			clearWidgetData(context, new int[]{appWidgetId});
			isDBExist = false;
		} else {
			if (cursor.moveToFirst())
				sContiCode = cursor.getString(cursor.getColumnIndex("contiCode"));
			else
				clearWidgetData(context, new int[]{appWidgetId});

			cursor.close();
		}

		try {
			// Any exception while building or starting the launch intent is logged, and nothing
			// opens.
			if (!isDBExist) {
				Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				launchIntent.setComponent(new ComponentName(packageName, packageName + ".MainActivity"));
				context.startActivity(launchIntent);
			} else {
				Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				launchIntent.setComponent(new ComponentName(packageName, packageName + ".MyFragmentActivity"));
				if (sContiCode != null) {
					Bundle data = new Bundle();
					data.putString("sContiCode", sContiCode);
					launchIntent.putExtras(data);
				}
				context.startActivity(launchIntent);
			}
		} catch (Exception e) {
			Log.e("Exception", "" + e);
		}
	}

	/**
	 * One refresh animation: each run shows the next of four frames on one widget and schedules
	 * itself again 200 ms later while animationFlag is true.
	 */
	public class AnimateRunnable implements Runnable {
		public Context context;
		public RemoteViews remoteViews;
		public int appWidgetId;
		public boolean animationFlag;
		public int frame;
		int[] frames = {R.drawable.widget_update_0, R.drawable.widget_update_1, R.drawable.widget_update_2, R.drawable.widget_update_3};

		@Override
		public void run() {
			if (animationFlag == true) {
				AppWidgetManager ap = AppWidgetManager.getInstance(context);
				remoteViews.setImageViewResource(R.id.update_anim, frames[frame]);
				ap.partiallyUpdateAppWidget(appWidgetId, remoteViews);
				// Frames cycle 0, 1, 2, 3, 0: at frame 3 the increment gives 4, and 4 % 4 is 0.
				frame = ++frame % (frames.length);
				handler.postDelayed(this, 200);
			}
		}
	}

	// Starts cycling the refresh icon frames
	public AnimateRunnable StartAnimation(Context context, RemoteViews remoteViews, int appWidgetId) {
		// The first frame is posted with no delay; keep the returned object, as StopAnimation
		// needs it to remove the callback.
		AnimateRunnable anim = new AnimateRunnable();
		anim.context = context;
		anim.remoteViews = remoteViews;
		anim.appWidgetId = appWidgetId;
		anim.animationFlag = true;
		anim.frame = 0;
		handler.postDelayed(anim, 0);
		return anim;
	}

	// Stops the refresh icon animation
	public void StopAnimation(AnimateRunnable anim) {
		if (handler != null) {
			// Removing queued callbacks and clearing the flag together stop both a pending run and
			// one already running from rescheduling.
			handler.removeCallbacks(anim);
			anim.animationFlag = false;
		}
	}

	/**
	 * Background service that refreshes all widgets when the weather provider's data changes, and
	 * starts or stops the minute alarms as the screen turns on or off. It restarts itself when
	 * destroyed unless every widget was deleted.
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
		public void onStart(Intent intent, int startId) {
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// Each start registers a fresh observer and receiver.
			isShutdown = false;
			registerDBObserver();
			registerScreenOnOff();
			return super.onStartCommand(intent, START_STICKY, startId);
		}

		private void registerDBObserver() {
			contentObserver = new DBObserver(this, new Handler());
			Uri uri = Uri.parse("content://" + SYSInfo.getInstdPkgName(this));
			// notifyForDescendants is true, so a change to any path under the provider's authority
			// triggers onChange.
			getContentResolver().registerContentObserver(uri, true, contentObserver);
		}

		/**
		 * Screen on, screen off and shutdown must be registered at runtime here; the receiver
		 * lives as long as this service.
		 */
		public void registerScreenOnOff() {
			try {
				final IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				filter.addAction(Intent.ACTION_SHUTDOWN);
				filter.setPriority(999);
				mPowerKeyReceiver = new receiverScreen();
				registerReceiver(mPowerKeyReceiver, filter);
			} catch (Exception e) {
				Log.d("main", e.toString());
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			isShutdown = false;
			unregisterDBObserver();
			unregisterScrrenOnOffReceiver();

			// Unless the last widget was deleted, the service restarts itself and refreshes the
			// widgets' clocks and alarms.
			if (!isOnDeleted) {
				myServiceIntent = new Intent(this, MyService.class);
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

		public void unregisterScrrenOnOffReceiver() {
			// On these versions a receiver that was never registered raises
			// IllegalArgumentException, which is caught here.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
				try {
					unregisterReceiver(mPowerKeyReceiver);
				} catch (IllegalArgumentException e) {
					mPowerKeyReceiver = null;
				}
			} else {
				unregisterReceiver(mPowerKeyReceiver);
				mPowerKeyReceiver = null;
			}
		}

		/**
		 * Forwards provider change notifications to notifySrcDBChanged on a new thread, so the
		 * queries do not run on the handler's thread.
		 */
		public class DBObserver extends ContentObserver {
			Handler handler;
			Context context;

			public DBObserver(Context c, Handler h) {
				super(h);
				context = c;
				handler = h;
			}

			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				// Changes during shutdown are ignored, since isShutdown is set by the shutdown
				// broadcast.
				if (isShutdown == false) {
					new Thread() {
						@Override
						public void run() {
							super.run();
							try {
								// The one-second pause comes before the queries; each change still
								// starts its own refresh.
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
		 * Screen off and shutdown save the widget ids and cancel the alarms; screen on restores
		 * them via startTimer. Shutdown also stops further database-driven refreshes.
		 */
		public class receiverScreen extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
					isShutdown = true;
					Widget_week_4_1.stopTimer(context);
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					Widget_week_4_1.startTimer(context);
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					Widget_week_4_1.stopTimer(context);
				}
			}
		}
	}
}
