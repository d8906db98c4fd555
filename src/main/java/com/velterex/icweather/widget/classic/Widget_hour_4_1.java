/*
 * Runs a home-screen widget that shows an hourly forecast for one saved city at a time, reading
 * all weather data through the content provider whose authority SYSInfo.getInstdPkgName returns.
 * MyService watches that provider; on a change notifySrcDBChanged lists the cities and picks each
 * widget's city by its stored idx. It then hands the row to setSrcDBChangedRemoteview, which fills
 * the views and copies what it shows into per-widget preferences. onUpdate redraws only from those
 * preferences and moves the stored clock on by one minute per call; a per-widget repeating alarm
 * whose intent carries URI_SCHEME data drives those calls. Screen and shutdown broadcasts stop and
 * restart the alarms, and three click intents refresh, step back through the cities, or open the
 * app.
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

public class Widget_hour_4_1 extends AppWidgetProvider {
	/**
	 * Key in the default shared preferences under which stopTimer saves the widget ids as a JSON
	 * string array, read back by startTimer and by the boot handler.
	 */
	private static final String pref_name = "widgetId_hour_4_1";
	/**
	 * Shared by the provider and MyService: it is set whenever the service is started, and
	 * onDeleted stops the service only while it is non-null.
	 */
	private static Intent myServiceIntent;
	private static String SYS_LANG; // tw,cn,jp,ko,en,de,fr
	private static String CONTI_LANG;
	private static Context context;
	private static final String LOG_TAG = "AppWidgetProvider";
	/**
	 * Scheme of the data URI on every intent this class builds, with the widget id as the last
	 * path segment; it keeps each widget's PendingIntents apart, and onReceive uses it to tell its
	 * own alarm ticks from system update broadcasts.
	 */
	public static final String URI_SCHEME = "widget_scheme_hour_4_1";
	/**
	 * Set when the last widget is removed; MyService.onDestroy reads it to decide whether to start
	 * itself again.
	 */
	public static boolean isOnDeleted = false;
	/**
	 * Bound to the looper of the thread that creates this provider instance; StartAnimation and
	 * AnimateRunnable post animation frames through it.
	 */
	Handler handler = new Handler();

	@Override
	public void onEnabled(Context context) {
		Widget_hour_4_1.context = context;
		// CONTI_LANG keeps the language as read, while SYS_LANG is narrowed to the seven values
		// used to build the city_ and state_ column names; for example, a stored "es" leaves
		// CONTI_LANG "es" and sets SYS_LANG to "en".
		CONTI_LANG = SYS_LANG = SYSInfo.readOtherAppPref(context, "pref_lang",
				"en");

		if (CONTI_LANG != null) {
			if (!SYS_LANG.equals("en") && !SYS_LANG.equals("tw")
					&& !SYS_LANG.equals("cn") && !SYS_LANG.equals("jp")
					&& !SYS_LANG.equals("ko") && !SYS_LANG.equals("de")
					&& !SYS_LANG.equals("fr")) {
				SYS_LANG = "en";
			}

			// Both values are saved so that onUpdate and clearWidgetData can rebuild the locale
			// without reading the other app's preference again.
			SYSInfo.setDefSharedPref(context, "CONTI_LANG", CONTI_LANG);
			SYSInfo.setDefSharedPref(context, "SYS_LANG", SYS_LANG);

			MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);
			// onEnabled runs when the first widget of this provider is added, so this is where the
			// observing service first starts.
			myServiceIntent = new Intent(context, MyService.class);
			context.startService(myServiceIntent);
		} else {
			// A null language skips the service start and also the super call.
			return;
		}

		super.onEnabled(context);
	}

	/**
	 * Attaches the three click actions to remoteView and returns the same object. Each
	 * PendingIntent carries the widget id as an extra and as the data URI's last segment; because
	 * extras play no part in PendingIntent matching, the URI is what keeps FLAG_UPDATE_CURRENT
	 * from merging all widgets into one intent whose extra names the last widget registered.
	 */
	public static RemoteViews registerRemoteviewEvent(Context context,
			int appWidgetId, AppWidgetManager appWidgetManager,
			RemoteViews remoteView) {
		Intent resultValue;
		PendingIntent pendingIntent;

		// 更新天氣的Broadcast Receiver
		resultValue = new Intent();
		resultValue.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_UPDATE");
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		resultValue.setData(Uri.withAppendedPath(
				Uri.parse(URI_SCHEME + "://widget/id/"),
				String.valueOf(appWidgetId)));
		// Request codes 0, 1 and 3 go with the refresh, previous-city and open-app intents; their
		// distinct actions also keep them apart.
		pendingIntent = PendingIntent
				.getBroadcast(context, 0, resultValue,
						PendingIntent.FLAG_UPDATE_CURRENT);
		remoteView.setOnClickPendingIntent(R.id.update, pendingIntent);

		// 向前鍵的Broadcast Receiver
		resultValue = new Intent();
		resultValue.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_PREV");
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		resultValue.setData(Uri.withAppendedPath(
				Uri.parse(URI_SCHEME + "://widget/id/"),
				String.valueOf(appWidgetId)));
		pendingIntent = PendingIntent
				.getBroadcast(context, 1, resultValue,
						PendingIntent.FLAG_UPDATE_CURRENT);
		remoteView.setOnClickPendingIntent(R.id.btnleft, pendingIntent);

		// 打開ICWEATHER的Broadcast Receiver
		resultValue = new Intent();
		resultValue
				.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_ICWEATHER");
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		resultValue.setData(Uri.withAppendedPath(
				Uri.parse(URI_SCHEME + "://widget/id/"),
				String.valueOf(appWidgetId)));
		pendingIntent = PendingIntent
				.getBroadcast(context, 3, resultValue,
						PendingIntent.FLAG_UPDATE_CURRENT);
		remoteView.setOnClickPendingIntent(R.id.widget_bg, pendingIntent);

		return remoteView;
	}

	/**
	 * Scans from the first row for the row whose idx equals selIdx and returns its position,
	 * leaving the cursor on that row, which setCurNextPrevIdx relies on. With no match, or an
	 * empty cursor, it returns -1, and in the no-match case the cursor has been moved past the
	 * last row.
	 */
	private static int getCurrentPosition(Cursor cursor, String selIdx) {
		int currPosition = -1;

		if (cursor.moveToFirst() == true) {
			for (int i = 0; i < cursor.getCount(); i++) {
				String idx = cursor.getString(cursor.getColumnIndex("idx"));
				if (idx.equals(selIdx)) {
					currPosition = cursor.getPosition();
					break;
				} else {
					cursor.moveToNext();
				}
			}
		} else {
			currPosition = -1;
		}

		return currPosition;
	}

	/**
	 * Stores the idx of the current, next and previous rows for the widget; the previous button
	 * and the deleted-city fallback in notifySrcDBChanged read them later. The cursor must already
	 * be on currPosition, because gridIdx is read from the current row; afterwards it is left on
	 * the previous row, so callers move it back before using the row.
	 */
	private static void setCurNextPrevIdx(Context context, int appWidgetId,
			Cursor cursor, int totalCount, int currPosition) {
		// Neighbours wrap around: with 3 cities, position 2 gives next 0 and prev 1, and position
		// 0 gives next 1 and prev 2; with a single city all three keys hold the same idx.
		int nextCursorPos = (currPosition == (totalCount - 1)) ? 0
				: currPosition + 1;
		int prevCursorPos = (currPosition == 0) ? (totalCount - 1)
				: currPosition - 1;

		SYSInfo.setDefSharedPref(context, appWidgetId, "gridIdx",
				cursor.getString(cursor.getColumnIndex("idx")));

		cursor.moveToPosition(nextCursorPos);
		SYSInfo.setDefSharedPref(context, appWidgetId, "gridNextIdx",
				cursor.getString(cursor.getColumnIndex("idx")));

		cursor.moveToPosition(prevCursorPos);
		SYSInfo.setDefSharedPref(context, appWidgetId, "gridPrevIdx",
				cursor.getString(cursor.getColumnIndex("idx")));
	}

	/**
	 * Builds the full view of one city for one widget; preCursor must sit on that city's row of
	 * the grouped city list. It refreshes the language, resolves a translated city name, sets the
	 * title, and queries every hourly forecast row of the city to fill the numbered hour,
	 * temperature and icon views. It saves what it shows as per-widget preferences for onUpdate,
	 * restarts the widget's clock alarm and attaches the click intents. It returns null when the
	 * language cannot be read.
	 */
	private static RemoteViews setSrcDBChangedRemoteview(Context context,
			int appWidgetId, RemoteViews remoteView, Cursor preCursor) {
		CONTI_LANG = SYS_LANG = SYSInfo.readOtherAppPref(context, "pref_lang",
				"en");

		if (CONTI_LANG != null) {
			if (!SYS_LANG.equals("en") && !SYS_LANG.equals("tw")
					&& !SYS_LANG.equals("cn") && !SYS_LANG.equals("jp")
					&& !SYS_LANG.equals("ko") && !SYS_LANG.equals("de")
					&& !SYS_LANG.equals("fr")) {
				SYS_LANG = "en";
			}

			SYSInfo.setDefSharedPref(context, "CONTI_LANG", CONTI_LANG);
			SYSInfo.setDefSharedPref(context, "SYS_LANG", SYS_LANG);
			MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);
		} else {
			Log.e("setLang", "Not found this package");
			return null;
		}

		String city;
		String AUTHORITY = SYSInfo.getInstdPkgName(context);
		String sql;

		// state custom
		Cursor cursor_city_lang, cursor_state_lang;
		// state_city_id holds a kind and an idx joined by an underscore: "city_123" is looked up
		// in the city table with idx 123, and a kind without "city" goes to the state table; a
		// value without "_" leaves city null.
		String state_city_id = preCursor.getString(preCursor
				.getColumnIndex("state_city_id"));
		city = null;
		if ((state_city_id != null) && (state_city_id.indexOf("_") != -1)) {
			String state_city = (state_city_id.split("_"))[0];
			String idx = (state_city_id.split("_"))[1];

			if (state_city.contains("city")) {
				sql = "select city_" + SYS_LANG + ",country_" + SYS_LANG
						+ " from city inner join country on "
						+ "city.countryCode=country.country_code where city.idx='"
						+ idx + "'";
				cursor_city_lang = context.getContentResolver().query(
						Uri.parse("content://" + AUTHORITY
								+ "/globalweather_db/city/1"), null, sql, null,
						null);
				if (cursor_city_lang.moveToFirst()) {
					city = cursor_city_lang.getString(cursor_city_lang
							.getColumnIndex("city_" + SYS_LANG));
				}

				cursor_city_lang.close();
			} else {
				sql = "select state_" + SYS_LANG + ",country_" + SYS_LANG
						+ " from state inner join country on "
						+ "state.countryCode=country.country_code where state.idx='"
						+ idx + "'";
				cursor_state_lang = context.getContentResolver()
						.query(Uri.parse("content://" + AUTHORITY
								+ "/globalweather_db/state/1"), null, sql,
								null, null);
				if (cursor_state_lang.moveToFirst()) {
					city = cursor_state_lang.getString(cursor_state_lang
							.getColumnIndex("state_" + SYS_LANG));
				}

				cursor_state_lang.close();
			}
		}

		// Title setting
		if (preCursor.getString(preCursor.getColumnIndex("custom_cityName")) == null) {
			// With no name found ("N/A", a null id or no row), the stored city column is used.
			if (city != null) {
				remoteView.setTextViewText(R.id.gridCity, city);
				SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity", city);
			} else {
				remoteView.setTextViewText(R.id.gridCity, preCursor
						.getString(preCursor.getColumnIndex("city")));
				SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity",
						preCursor
						.getString(preCursor.getColumnIndex("city")));
			}
		} else {
			// A non-null custom_cityName takes precedence over both the translated and the stored
			// city name, and it is also what gridCity keeps for onUpdate.
			remoteView
			.setTextViewText(
					R.id.gridCity,
					preCursor.getString(preCursor
							.getColumnIndex("custom_cityName")));
			SYSInfo.setDefSharedPref(
					context,
					appWidgetId,
					"gridCity",
					preCursor.getString(preCursor
							.getColumnIndex("custom_cityName")));
		}

		String selIdx = preCursor.getString(preCursor.getColumnIndex("idx"));
		// Unlike the list query in notifySrcDBChanged, this one has no group by, so it yields one
		// row per hourly forecast entry of the selected city; the city filter is appended to the
		// forecast join condition.
		sql = "select a.idx as idx, a.city as city, a.country as country, custom_cityName, sun_rise, sun_set, serverTime, "
				+ "userTimeInMillis, time_zone, contiCode, state_city_id, b.lstTime, d.* "
				+ "from myWeather as a "
				+ "inner join cache_myWeather as b on a.idx=b.myWeather_id "
				+ "inner join myWeather_forecast_hour as d on a.idx=d.myWeather_id "
				+ "and a.idx=" + selIdx;
		Cursor wCursor = context.getContentResolver().query(
				Uri.parse("content://" + AUTHORITY
						+ "/myweather_db/myWeather/1"), null, sql, null, null);

		SimpleDateFormat sdf;
		Calendar calendar;
		int count = 1;
		String gridImg = null;
		String sun_rise = null, sun_set = null;
		// count numbers the forecast slots from 1 in the order the rows come back; it selects the
		// matching gridHour, gridTemp and gridImg views through Configure_hour_4_1.getViewId, and
		// the same suffix names the saved preferences.
		while (wCursor.moveToNext()) {
			calendar = Calendar.getInstance();
			calendar.setTime(MyFunc.strToDate(MyFunc.convWeaTime(wCursor
					.getString(wCursor.getColumnIndex("time_from")))));
			sdf = new SimpleDateFormat("HH", MyFunc.CONF_LOCALE);
			// The hour is formatted, parsed and padded again, so a 7 o'clock slot is shown and
			// saved as "07".
			int fromHour = Integer.parseInt(sdf.format(calendar.getTime()));
			String strfromHour = (fromHour < 10) ? "0" + fromHour : fromHour
					+ "";
			remoteView.setTextViewText(Configure_hour_4_1.getViewId("gridHour", count),
					strfromHour);
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridHour_" + count,
					strfromHour);

			String temp_value = wCursor.getString(wCursor
					.getColumnIndex("temp_value"));
			// Temperatures are rounded first: "21.6" becomes 22 followed by MyFunc.TEMPER_SCALE,
			// and with the Fahrenheit preference the rounded 22 is what converTemp receives. A
			// null temperature leaves that slot's saved preference untouched.
			if (temp_value != null) {
				String tempUnit = SYSInfo.readOtherAppPref(context,
						"pref_temp_unit", MyFunc.TEMPER_SCALE_CELSIUS);
				if (tempUnit.equals(MyFunc.TEMPER_SCALE_FAHRENHEIT)) {
					temp_value = (MyFunc.converTemp(
							MyFunc.TEMPER_SCALE_CELSIUS,
							MyFunc.TEMPER_SCALE_FAHRENHEIT,
							Math.round(Float.parseFloat(temp_value))) + MyFunc.TEMPER_SCALE);
				} else {
					temp_value = (Math
							.round(Float.parseFloat(temp_value)))
							+ MyFunc.TEMPER_SCALE;
				}
				remoteView.setTextViewText(Configure_hour_4_1.getViewId("gridTemp", count),
						temp_value);
				SYSInfo.setDefSharedPref(context, appWidgetId, "gridTemp_"
						+ count, temp_value);
			}

			String serverTime = wCursor.getString(wCursor
					.getColumnIndex("serverTime"));
			long userTimeInMillis = Long
					.parseLong(wCursor.getString(wCursor
							.getColumnIndex("userTimeInMillis")));
			// diffTime is the time passed since userTimeInMillis; it goes to timeZoneConvert with
			// serverTime and the zone id, and the result becomes the clock shown in gridTime and
			// the value onUpdate later moves on.
			long diffTime = System.currentTimeMillis() - userTimeInMillis;
			String timeZoneId = wCursor.getString(wCursor
					.getColumnIndex("time_zone"));

			// 出現時間(timeZone)
			String gridFullTime = MyFunc.timeZoneConvert(serverTime, timeZoneId,
					diffTime);

			// Only the first row's clock inputs are saved; updateFullTime later recomputes the
			// time from them without a query.
			if (count == 1) {
				SYSInfo.setDefSharedPref(context, appWidgetId, "serverTime",
						serverTime);
				SYSInfo.setDefSharedPref(context, appWidgetId,
						"userTimeInMillis", userTimeInMillis);
				SYSInfo.setDefSharedPref(context, appWidgetId, "timeZoneId",
						timeZoneId);
			}

			// When both the zone and the converted time exist, calendar is switched from the
			// slot's start time to the city's current time, so getDayOrNight then judges each slot
			// by the current time; otherwise it uses the slot's own start time.
			if (timeZoneId != null && gridFullTime != null) {
				calendar.setTime(MyFunc.strToDate(gridFullTime));
				if (count == 1) {
					SYSInfo.setDefSharedPref(context, appWidgetId,
							"gridFullTime", gridFullTime);
				}
				sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
				String gridTime = sdf.format(calendar.getTime());
				remoteView.setTextViewText(R.id.gridTime, gridTime);
				remoteView.setViewVisibility(R.id.gridTime,
						View.VISIBLE);
			}

			// Sunrise and sunset are read from the first row only and kept for the later rows;
			// they are converted and saved only when the zone and converted time exist, and
			// otherwise the raw column values reach getDayOrNight.
			if (count == 1) {
				sun_rise = wCursor.getString(wCursor
						.getColumnIndex("sun_rise"));
				sun_set = wCursor.getString(wCursor.getColumnIndex("sun_set"));
				if (timeZoneId != null && gridFullTime != null) {
					if ((sun_rise != null) && (sun_set != null)) {
						sun_rise = MyFunc.timeZoneConvert(
								MyFunc.convWeaTime(sun_rise), timeZoneId, 0);
						sun_set = MyFunc.timeZoneConvert(
								MyFunc.convWeaTime(sun_set), timeZoneId, 0);
						sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
						sun_rise = sdf.format(MyFunc.strToDate(sun_rise));
						sun_set = sdf.format(MyFunc.strToDate(sun_set));
						SYSInfo.setDefSharedPref(context, appWidgetId,
								"gridSunrise", sun_rise);
						SYSInfo.setDefSharedPref(context, appWidgetId,
								"gridSunset", sun_set);
					}
				}
			}

			// Each slot with an icon sets widget_bg again, so the last forecast row chooses the
			// background: "w99d" gives the empty one, any other code containing "d" the day one,
			// and the rest the night one.
			gridImg = wCursor.getString(wCursor
					.getColumnIndex("wea_icon"));
			if (gridImg != null) {
				if (sun_rise != null && sun_set != null) {
					gridImg = getDayOrNight(calendar, sun_rise, sun_set,
							gridImg);
				}

				int gridBG = R.drawable.widget_hour_4_1_e;
				if (!gridImg.equals("w99d")) {
					if (gridImg.indexOf("d") != -1) {
						gridBG = R.drawable.widget_hour_4_1_d;
					} else {
						gridBG = R.drawable.widget_hour_4_1_n;
					}
				}
				remoteView.setImageViewResource(R.id.widget_bg, gridBG);
				remoteView
						.setImageViewBitmap(
								Configure_hour_4_1.getViewId("gridImg", count),
								MyFunc.setWeaImgRes(context,
										gridImg));
				SYSInfo.setDefSharedPref(context, appWidgetId, "gridImg_"
						+ count, gridImg);
			}
			count++;
		}

		wCursor.close();

		// The alarm is set again from the gridFullTime just saved, so its first tick falls on that
		// time's next whole minute.
		cancelOneAlarm(context, appWidgetId);
		setAlarm(context, appWidgetId);

		return registerRemoteviewEvent(context, appWidgetId, AppWidgetManager.getInstance(context), remoteView);
	}

	/**
	 * Gives an icon code its day or night form by minutes of the day. At 18:30 (1110), with
	 * sunrise "06:00" (360) and sunset "18:15" (1095), the time lies outside [sunrise, sunset), so
	 * "w01d" becomes "w01n"; at 12:00 (720), "w01n" becomes "w01d". replace swaps every n or d in
	 * the code. A sunrise of "N/A" returns the code unchanged, and a sunrise or sunset without a
	 * colon counts as 0 minutes.
	 */
	public static String getDayOrNight(Calendar calendar, String gridSunrise,
			String gridSunset, String gridImg) {
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("HH", MyFunc.CONF_LOCALE);
		int hour = Integer.parseInt(sdf.format(calendar.getTime()));
		sdf = new SimpleDateFormat("mm", MyFunc.CONF_LOCALE);
		int min = Integer.parseInt(sdf.format(calendar.getTime()));
		int total_min = hour * 60 + min;
		int total_sunrise_min = 0, total_sunsetmin = 0;
		String[] sunrise_time, sunset_time;
		int sunriseHour, sunriseMin, setsetHour, sunsetMin;

		if (gridSunrise.indexOf(":") != -1) {
			sunrise_time = gridSunrise.split(":");
			sunriseHour = Integer.parseInt(sunrise_time[0]);
			sunriseMin = Integer.parseInt(sunrise_time[1]);
			total_sunrise_min = sunriseHour * 60 + sunriseMin;
		}

		if (gridSunset.indexOf(":") != -1) {
			sunset_time = gridSunset.split(":");
			setsetHour = Integer.parseInt(sunset_time[0]);
			sunsetMin = Integer.parseInt(sunset_time[1]);
			total_sunsetmin = setsetHour * 60 + sunsetMin;
		}

		if (!gridSunrise.equals("N/A")) {
			if (total_min >= total_sunrise_min && total_min < total_sunsetmin) {
				if (gridImg.indexOf("n") != -1) {
					gridImg = gridImg.replace("n", "d");
				}
			} else {
				if (gridImg.indexOf("d") != -1) {
					gridImg = gridImg.replace("d", "n");
				}
			}
		}

		return gridImg;
	}

	/**
	 * Resets each listed widget to its empty state. It removes the widget's saved preferences,
	 * shows "N/A" in the title, sunrise, sunset and each of the MyFunc.time_section slots with the
	 * "w99d" icon, hides the clock and attaches the click intents again. With the preferences
	 * gone, a later onUpdate also draws these defaults and keeps the clock hidden.
	 */
	public static void clearWidgetData(Context context, int[] appWidgetIds) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				R.layout.widget_hour_4_1);
		CONTI_LANG = SYSInfo.getDefSharedPref(context, "CONTI_LANG", "en");
		MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);

		for (int appWidgetId : appWidgetIds) {
			SYSInfo.remBasicDefSharedPref(context, appWidgetId,
					"Widget_hour_4_1");

			// Title Clear
			remoteView.setTextViewText(R.id.gridCity, "N/A");
			remoteView.setTextViewText(R.id.gridSunrise, "N/A");
			remoteView.setTextViewText(R.id.gridSunset, "N/A");
			remoteView.setImageViewResource(R.id.widget_bg,
					R.drawable.widget_hour_4_1_e);

			for (int count = 1; count <= MyFunc.time_section; count++) {
				remoteView.setTextViewText(Configure_hour_4_1.getViewId("gridHour", count), "N/A");
				remoteView.setTextViewText(Configure_hour_4_1.getViewId("gridTemp", count), "N/A");
				remoteView.setImageViewBitmap(Configure_hour_4_1.getViewId("gridImg", count),
						MyFunc.setWeaImgRes(context, "w99d"));
			}

			remoteView.setViewVisibility(R.id.gridTime, View.GONE);
			remoteView.setFloat(R.id.gridTemp, "setTextSize", 20);
			remoteView = registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);
			appWidgetManager.updateAppWidget(appWidgetId, remoteView);
		}
	}

	/**
	 * Run by MyService's observer after provider data changes; redraws every widget of this
	 * provider from a fresh city list.
	 */
	public static void notifySrcDBChanged(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		RemoteViews remoteView;
		int[] appWidgetIds = AppWidgetManager.getInstance(context)
				.getAppWidgetIds(
						new ComponentName(context, Widget_hour_4_1.class));

		// One row per saved city, ordered by contiCode then idx; this order is the cycle the
		// previous button walks, and the ACTION_WIDGET_PREV branch runs the same query so that
		// positions agree.
		String sql = "select a.idx as idx, a.city as city, a.country as country, custom_cityName, sun_rise, sun_set, serverTime, "
				+ "userTimeInMillis, time_zone, contiCode, state_city_id, b.lstTime, d.* "
				+ "from myWeather as a "
				+ "inner join cache_myWeather as b on a.idx=b.myWeather_id "
				+ "inner join myWeather_forecast_hour as d on a.idx=d.myWeather_id "
				+ "group by a.idx order by contiCode,a.idx ASC";
		Cursor wCursor = context.getContentResolver().query(
				Uri.parse("content://" + SYSInfo.getInstdPkgName(context)
						+ "/myweather_db/myWeather/1"), null, sql, null, null);

		// With no city rows left, every widget is reset by clearWidgetData.
		if (wCursor.getCount() == 0) {
			wCursor.close();
			clearWidgetData(context, appWidgetIds);
		} else {
			// A widget with no stored gridIdx starts on the first city of the list.
			String defGridIdx = "";
			if (wCursor.moveToFirst() == true) {
				defGridIdx = wCursor.getString(wCursor.getColumnIndex("idx"));
			}

			for (int appWidgetId : appWidgetIds) {
				String selIdx = SYSInfo.getDefSharedPref(context, appWidgetId,
						"gridIdx", defGridIdx);
				int currPosition = getCurrentPosition(wCursor, selIdx);
				// The widget's city is no longer listed, so the widget moves to the city that
				// followed it, or to the first city if that one is gone too; a widget with no
				// stored gridNextIdx is skipped and keeps its current view.
				if (currPosition == -1) {
					String gridNextIdx = SYSInfo.getDefSharedPref(context,
							appWidgetId, "gridNextIdx", "");
					if (gridNextIdx.equals("")) {
						continue;
					}

					currPosition = getCurrentPosition(wCursor, gridNextIdx);
					if (currPosition == -1) {
						currPosition = 0;
						wCursor.moveToFirst();
					}
				}

				// Neighbours are stored first and the cursor moved back afterwards, because
				// setCurNextPrevIdx leaves it on the previous row and setSrcDBChangedRemoteview
				// reads the current row.
				setCurNextPrevIdx(context, appWidgetId, wCursor,
						wCursor.getCount(), currPosition);
				wCursor.moveToPosition(currPosition);
				remoteView = setSrcDBChangedRemoteview(context, appWidgetId,
						new RemoteViews(context.getPackageName(), R.layout.widget_hour_4_1), wCursor);
				appWidgetManager.updateAppWidget(appWidgetId, remoteView);
			}

			wCursor.close();
		}
	}

	/**
	 * Saves the list as one JSON array string; an empty list stores null, which the editor treats
	 * as removing the key. commit writes synchronously.
	 */
	public static void setStringArrayPref(Context context, String key,
			ArrayList<String> values) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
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
	 * Reads back what setStringArrayPref stored; a missing key or unparsable JSON yields an empty
	 * list, and the result is never null.
	 */
	public static ArrayList<String> getStringArrayPref(Context context,
			String key) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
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
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return values;
	}

	/**
	 * Parses each string with Integer.parseInt; an entry that is not a number throws
	 * NumberFormatException to the caller.
	 */
	private static int[] convStrary2Intary(String[] string) {
		int[] number = new int[string.length];

		for (int i = 0; i < string.length; i++) {
			number[i] = Integer.parseInt(string[i]);
		}

		return number;
	}

	/**
	 * Restarts the clock of every widget id saved by stopTimer. It recomputes the current city
	 * time from the saved server time and sets the repeating alarm again; AlarmManager replaces an
	 * alarm that uses an equal PendingIntent. A partial update then puts the new HH:mm text and
	 * the click intents on the widget without replacing its other views.
	 */
	private static void startTimer(Context context) {
		ArrayList<String> list = getStringArrayPref(context, pref_name);
		if (list != null) {
			String[] appWidgetIds = list.toArray(new String[0]);
			int[] intAppWidgetIds = convStrary2Intary(appWidgetIds);
			for (int appWidgetId : intAppWidgetIds) {
				String gridTime = updateFullTime(context, appWidgetId);

				setAlarm(context, appWidgetId);
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(context);
				RemoteViews remoteView = new RemoteViews(
						context.getPackageName(), R.layout.widget_hour_4_1);
				if (gridTime != null) {
					remoteView.setTextViewText(R.id.gridTime, gridTime);
				}
				remoteView = registerRemoteviewEvent(context, appWidgetId,
						appWidgetManager, remoteView);
				appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteView);
			}
		}
	}

	/**
	 * Recomputes the widget's current city time from the serverTime, userTimeInMillis and
	 * timeZoneId saved by setSrcDBChangedRemoteview. It saves the result as gridFullTime and
	 * returns it as HH:mm, or null when there is no time. With no saved userTimeInMillis (0),
	 * MyFunc.getSysDate is used instead.
	 */
	private static String updateFullTime(Context context, int appWidgetId) {
		SimpleDateFormat sdf;
		String serverTime = SYSInfo.getDefSharedPref(context, appWidgetId,
				"serverTime", MyFunc.getSysDate());
		long userTimeInMillis = SYSInfo.getDefSharedPref(context, appWidgetId,
				"userTimeInMillis", 0);
		String timeZoneId = SYSInfo.getDefSharedPref(context, appWidgetId,
				"timeZoneId", MyFunc.DEF_TIME_ZONE_ID);
		String gridFullTime = null;

		if (userTimeInMillis > 0) {
			long diffTime = System.currentTimeMillis() - userTimeInMillis;
			gridFullTime = MyFunc.timeZoneConvert(serverTime, timeZoneId, diffTime);
		} else {
			gridFullTime = MyFunc.getSysDate();
		}

		String gridTime = null;
		if (gridFullTime != null) {
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime",
					gridFullTime);
			sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
			gridTime = sdf.format(MyFunc.strToDate(gridFullTime));
		}

		return gridTime;
	}

	/**
	 * Runs on screen off and shutdown: saves the ids of all current widgets for startTimer and the
	 * boot handler, then cancels their alarms.
	 */
	private static void stopTimer(Context context) {
		int[] appWidgetIds = AppWidgetManager.getInstance(context)
				.getAppWidgetIds(
						new ComponentName(context, Widget_hour_4_1.class));
		if (appWidgetIds.length > 0) {
			// Arrays.toString gives, for example, "[12, 34]"; splitting on the brackets leaves
			// "12, 34" at index 1, which splits into "12" and "34". An empty id array is not
			// saved, so the previous list stays.
			String[] ids = Arrays.toString(appWidgetIds).split("[\\[\\]]")[1]
					.split(", ");
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(ids));
			setStringArrayPref(context, pref_name, list);
		}

		cancelAlarm(context, appWidgetIds);
	}

	/**
	 * Redraws each widget from its saved preferences alone, without querying the provider; each
	 * call moves the widget's clock on by one minute.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		String gridCity, gridHour, gridTemp, gridImg, gridTime;
		CONTI_LANG = SYSInfo.getDefSharedPref(context, "CONTI_LANG", "en");
		MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);

		SimpleDateFormat sdf;
		Calendar calendar = Calendar.getInstance();
		String gridSunrise, gridSunset, gridFullTime;

		for (int appWidgetId : appWidgetIds) {
			RemoteViews remoteView = new RemoteViews(context.getPackageName(),
					R.layout.widget_hour_4_1);

			gridCity = SYSInfo.getDefSharedPref(context, appWidgetId,
					"gridCity", "N/A");
			remoteView.setTextViewText(R.id.gridCity, gridCity);

			gridSunrise = SYSInfo.getDefSharedPref(context, appWidgetId,
					"gridSunrise", "N/A");
			gridSunset = SYSInfo
					.getDefSharedPref(context, appWidgetId, "gridSunset", "N/A");
			gridFullTime = SYSInfo.getDefSharedPref(context, appWidgetId,
					"gridFullTime", MyFunc.getSysDate());
			// The saved time is moved on by one minute and saved back, so the clock advances with
			// each alarm tick instead of following the device: a saved "10:15:40" is shown as
			// 10:16 and saved as 10:16:40. Sunrise and sunset default to "N/A", which makes
			// getDayOrNight keep the stored icons.
			calendar.setTime(MyFunc.strToDate(gridFullTime));

			// 當整分需多一分鐘
			calendar.add(Calendar.MINUTE, 1);
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					MyFunc.CONF_LOCALE);
			gridFullTime = sdf.format(calendar.getTime());

			sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
			gridTime = sdf.format(calendar.getTime());
			remoteView.setTextViewText(R.id.gridTime, gridTime);

			gridImg = null;
			for (int count = 1; count <= MyFunc.time_section; count++) {
				gridHour = SYSInfo.getDefSharedPref(context, appWidgetId,
						"gridHour_" + count, "N/A");
				remoteView.setTextViewText(
						Configure_hour_4_1.getViewId("gridHour", count), gridHour);

				gridTemp = SYSInfo.getDefSharedPref(context, appWidgetId,
						"gridTemp_" + count, "N/A");
				remoteView
						.setTextViewText(
								Configure_hour_4_1.getViewId("gridTemp", count),
								gridTemp);

				gridImg = SYSInfo.getDefSharedPref(context, appWidgetId,
						"gridImg_" + count, "w99d");
				// Each stored icon is judged again as day or night against the advanced clock and
				// the saved sunrise and sunset, so an icon can flip at sunrise or sunset without a
				// new query; "w99d" marks a slot with no data and is left alone.
				if (!gridImg.equals("w99d")) {
					gridImg = getDayOrNight(calendar, gridSunrise, gridSunset,
							gridImg);
				}
				remoteView.setImageViewBitmap(Configure_hour_4_1.getViewId("gridImg", count),
						MyFunc.setWeaImgRes(context, gridImg));
			}

			SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime",
					gridFullTime);

			// A title of "N/A", the default when no city is saved, hides the clock.
			if (gridCity.equals("N/A")) {
				remoteView.setViewVisibility(R.id.gridTime, View.GONE);
			} else {
				remoteView.setViewVisibility(R.id.gridTime, View.VISIBLE);
			}

			// As in setSrcDBChangedRemoteview, the last slot's icon picks the background: empty
			// for "w99d" or when no slot ran, day if the code contains "d", night otherwise.
			int gridBG = R.drawable.widget_hour_4_1_e;
			if (gridImg != null) {
				if (gridImg.equals("w99d")) {
					gridBG = R.drawable.widget_hour_4_1_e;
				} else {
					if (gridImg.indexOf("d") != -1) {
						gridBG = R.drawable.widget_hour_4_1_d;
					} else {
						gridBG = R.drawable.widget_hour_4_1_n;
					}
				}
			}
			remoteView.setImageViewResource(R.id.widget_bg, gridBG);
			remoteView = registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);
			appWidgetManager.updateAppWidget(appWidgetId, remoteView);
		}
	}

	/**
	 * Schedules the widget's clock tick: an APPWIDGET_UPDATE broadcast for this one id, which
	 * onReceive passes on to onUpdate. The URI_SCHEME data both keeps each widget's alarm separate
	 * and marks the broadcast as a tick in onReceive.
	 */
	public static void setAlarm(Context context, int appWidgetId) {
		String gridFullTime = SYSInfo.getDefSharedPref(context, appWidgetId,
				"gridFullTime", MyFunc.getSysDate());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(MyFunc.strToDate(gridFullTime));

		Intent widgetUpdate = new Intent();
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
				new int[] { appWidgetId });
		widgetUpdate.setData(Uri
				.withAppendedPath(
						Uri.parse(URI_SCHEME + "://widget/id/"),
						String.valueOf(appWidgetId)));
		PendingIntent newPending = PendingIntent.getBroadcast(context, 0,
				widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarms = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME counts from boot and does not wake the device. The first tick comes at
		// the next whole minute of the saved time: at 40 seconds it fires after (60 - 40) * 1000 =
		// 20000 ms, and later ticks repeat every MyFunc.oneMins milliseconds.
		alarms.setRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime()
						+ ((60 - calendar.get(Calendar.SECOND)) * 1000),
						MyFunc.oneMins, newPending);
	}

	/**
	 * Cancels the alarm that setAlarm set for one widget. The id goes under EXTRA_APPWIDGET_ID,
	 * not the IDS key setAlarm uses, but extras are ignored when PendingIntents are matched, so
	 * the same action, data URI and request code 0 are enough to find the alarm.
	 */
	public static void cancelOneAlarm(Context context, int appWidgetId) {
		Intent widgetUpdate = new Intent();
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		widgetUpdate.setData(Uri
				.withAppendedPath(
						Uri.parse(URI_SCHEME + "://widget/id/"),
						String.valueOf(appWidgetId)));
		PendingIntent newPending = PendingIntent.getBroadcast(context, 0,
				widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarms = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(newPending);
	}

	/**
	 * Uses the same matching as cancelOneAlarm, applied to each id in turn.
	 */
	public static void cancelAlarm(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			Intent widgetUpdate = new Intent();
			widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			widgetUpdate
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			widgetUpdate.setData(Uri.withAppendedPath(
					Uri.parse(URI_SCHEME + "://widget/id/"),
					String.valueOf(appWidgetId)));
			PendingIntent newPending = PendingIntent.getBroadcast(context, 0,
					widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarms = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarms.cancel(newPending);
		}
	}

	/**
	 * Cancels the removed widgets' alarms and drops their preferences. When no widget of this
	 * provider is left, isOnDeleted is set before the service is stopped, so MyService.onDestroy
	 * does not start it again.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		cancelAlarm(context, appWidgetIds);

		for (int appWidgetId : appWidgetIds) {
			SYSInfo.remBasicDefSharedPref(context, appWidgetId,
					"Widget_hour_4_1");
		}

		int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
				new ComponentName(context, Widget_hour_4_1.class));
		if ((ids.length == 0) && myServiceIntent != null) {
			isOnDeleted = true;
			context.stopService(myServiceIntent);
		}

		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Before the action is handled, every widget gets its click intents attached again, as a
	 * partial update that keeps what each widget shows.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				R.layout.widget_hour_4_1);
		int[] appWidgetIds = AppWidgetManager.getInstance(context)
				.getAppWidgetIds(
						new ComponentName(context, Widget_hour_4_1.class));
		for (int appWidgetId : appWidgetIds) {
			remoteView = registerRemoteviewEvent(context, appWidgetId,
					appWidgetManager, remoteView);
			appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteView);
		}

		// Alarms do not survive a reboot, so the clocks of the widgets saved by stopTimer are
		// recomputed and their alarms set again.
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
		} else if (intent.getAction().equals(
				"com.velterex.icweather.widget.classic.ACTION_WIDGET_UPDATE")) {
			// Both network checks show the same toast and return before any refresh starts.
			if (!MyFunc.isNetWorkConn(context)) {
				Toast.makeText(context, context.getString(R.string.strNetErr),
						Toast.LENGTH_LONG).show();
				super.onReceive(context, intent);
				return;
			}

			if (!MyFunc.isNetworkAvailable(context)) {
				Toast.makeText(context, context.getString(R.string.strNetErr),
						Toast.LENGTH_LONG).show();
				super.onReceive(context, intent);
				return;
			}

			final AppWidgetManager manager = AppWidgetManager.getInstance(context);
			Bundle extras = intent.getExtras();
			// The widget id comes from the extra set in registerRemoteviewEvent, and the widget's
			// gridIdx names the city handed to Widget_update.
			final int appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			String idx = SYSInfo.getDefSharedPref(context, appWidgetId,
					"gridIdx", "");
			final RemoteViews remoteView1 = new RemoteViews(
					context.getPackageName(), R.layout.widget_hour_4_1);
			final Widget_update update = new Widget_update(context, idx);

			// A separate thread swaps the refresh button for the animation and then polls
			// update.isUpdate once a second; after 10 checks, about 10 seconds, it calls
			// stopReferThread and gives up. Either way the animation stops and the button is shown
			// again.
			Thread thread = new Thread() {
				@Override
				public void run() {
					remoteView1.setViewVisibility(R.id.update, View.GONE);
					remoteView1.setViewVisibility(R.id.update_anim,
							View.VISIBLE);
					manager.partiallyUpdateAppWidget(appWidgetId, remoteView1);

					AnimateRunnable anim = StartAnimation(context, remoteView1,
							appWidgetId);
					int count = 0;
					while (!update.isUpdate) {
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
							this.interrupt();
						}

						count++;
						if (count == 10) {
							update.stopReferThread();
							break;
						}
					}

					if (anim != null) {
						StopAnimation(anim);
					}

					remoteView1.setViewVisibility(R.id.update_anim, View.GONE);
					remoteView1.setViewVisibility(R.id.update, View.VISIBLE);
					manager.partiallyUpdateAppWidget(appWidgetId, remoteView1);
				}
			};
			thread.start();
		} else if (intent.getAction().equals(
				"com.velterex.icweather.widget.classic.ACTION_WIDGET_PREV")) {
			// Steps the widget one city back in the grouped list, ordered as in
			// notifySrcDBChanged: gridPrevIdx becomes the current city and its own neighbours are
			// stored. Nothing changes when no gridPrevIdx was stored or that city is no longer
			// listed.
			Bundle extras = intent.getExtras();
			int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			String sql = "select a.idx as idx, a.city as city, a.country as country, custom_cityName, sun_rise, sun_set, serverTime, "
					+ "userTimeInMillis, time_zone, contiCode, state_city_id, b.lstTime, d.* "
					+ "from myWeather as a "
					+ "inner join cache_myWeather as b on a.idx=b.myWeather_id "
					+ "inner join myWeather_forecast_hour as d on a.idx=d.myWeather_id "
					+ "group by a.idx order by contiCode,a.idx ASC";
			Cursor wCursor = context.getContentResolver().query(
					Uri.parse("content://" + SYSInfo.getInstdPkgName(context)
							+ "/myweather_db/myWeather/1"), null, sql, null,
							null);
			if (wCursor == null) {
				Toast.makeText(context, context.getString(R.string.strMissTitle),
						Toast.LENGTH_SHORT).show();
				return;
			}

			String gridPrevIdx = SYSInfo.getDefSharedPref(context, appWidgetId,
					"gridPrevIdx", "");
			if (gridPrevIdx.equals("")) {
				wCursor.close();
				super.onReceive(context, intent);
				return;
			}

			// Example with cities A, B and C and B shown: gridPrevIdx is A, found at 0, so A is
			// drawn, gridNextIdx becomes B and gridPrevIdx wraps to C.
			int currPosition = getCurrentPosition(wCursor, gridPrevIdx);
			if (currPosition != -1) {
				setCurNextPrevIdx(context, appWidgetId, wCursor,
						wCursor.getCount(), currPosition);
				// setCurNextPrevIdx left the cursor on the previous row, so it is moved back
				// before the view is built.
				if (wCursor.moveToPosition(currPosition)) {
					appWidgetManager = AppWidgetManager
							.getInstance(context);
					remoteView = new RemoteViews(
							context.getPackageName(),
							R.layout.widget_hour_4_1);
					remoteView = setSrcDBChangedRemoteview(context,
							appWidgetId, remoteView, wCursor);
					appWidgetManager.updateAppWidget(appWidgetId,
							remoteView);
				}
			}

			wCursor.close();
		} else if (intent.getAction().equals(
				"com.velterex.icweather.widget.classic.ACTION_WIDGET_ICWEATHER")) {
			// Opens the provider's app on the widget's city. When no provider package is found, or
			// when the one checked package is below SYSInfo.VERSION_NAME_TRIAL,
			// SYSInfo.downloadNow runs instead.
			Bundle extras = intent.getExtras();
			int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			String packageName = SYSInfo.getInstdPkgName(context);
			PackageManager pm = context.getPackageManager();

			if (packageName == null) {
				SYSInfo.downloadNow(context);
				return;
			} else {
				float versionName = SYSInfo.getVersionName(pm, packageName);

				if (packageName.equals("com.velterex.globalweather")) {
					if (versionName < SYSInfo.VERSION_NAME_TRIAL) {
						Log.e("versionName", packageName + ": " + versionName);
						SYSInfo.downloadNow(context);
						return;
					}
				} else if (packageName.equals("com.velterex.icweather")) {
				}

				launchMainProgram(context, pm, appWidgetId, packageName);
			}
		} else if (intent.getAction().equals(
				"android.appwidget.action.APPWIDGET_DELETED")) {
			// A single deleted id goes straight to onDeleted, and this branch does not call super,
			// so the removal is handled once, here.
			Bundle extras = intent.getExtras();
			int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else if (intent.getAction().equals(
				"android.appwidget.action.APPWIDGET_UPDATE")) {
			// A broadcast without URI_SCHEME data comes from the system, for example when a widget
			// is placed, so an alarm is started for each listed id; the widget's own ticks carry
			// the scheme and already have one.
			if (URI_SCHEME.equals(intent.getScheme()) == false) {
				Bundle extras = intent.getExtras();
				int[] updateWidgetIds = extras
						.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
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
	 * Looks up the contiCode of the widget's city and starts an activity of the provider package.
	 * A null cursor clears the widget and opens packageName + ".MainActivity". A found row opens
	 * ".MyFragmentActivity" with sContiCode in the extras, and no row clears the widget but still
	 * opens ".MyFragmentActivity" without the extra. Any exception while building or starting the
	 * intent is only logged.
	 */
	private void launchMainProgram(Context context, PackageManager pm,
			int appWidgetId, String packageName) {
		String idx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridIdx",
				"");
		String contiCode = null;
		String sql;
		boolean isDBExist = true;

		sql = "select contiCode from myWeather where idx=" + DatabaseUtils.sqlEscapeString(idx);
		Cursor cursor = context
				.getContentResolver()
				.query(Uri.parse("content://" + packageName
						+ "/myweather_db/myWeather/1"), null, sql, null, null);
		if (cursor == null) {
			clearWidgetData(context, new int[] { appWidgetId });
			isDBExist = false;
		} else {
			if (cursor.moveToFirst()) {
				contiCode = cursor.getString(cursor.getColumnIndex("contiCode"));
			} else {
				clearWidgetData(context, new int[] { appWidgetId });
			}

			cursor.close();
		}

		try {
			Intent launchIntent;
			if (!isDBExist) {
				launchIntent = pm.getLaunchIntentForPackage(packageName);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				launchIntent.setComponent(new ComponentName(packageName,
						packageName + ".MainActivity"));
				context.startActivity(launchIntent);
			} else {
				launchIntent = pm.getLaunchIntentForPackage(packageName);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				launchIntent.setComponent(new ComponentName(packageName,
						packageName + ".MyFragmentActivity"));
				if (contiCode != null) {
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
	 * Starts the refresh animation for one widget: the runnable is posted at once on handler and
	 * keeps posting itself until StopAnimation removes it and clears animationFlag.
	 */
	public AnimateRunnable StartAnimation(Context context,
			RemoteViews remoteView, int appWidgetId) {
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
	 * Removing the callback drops the pending frame, and with animationFlag cleared any later run
	 * of the runnable does nothing.
	 */
	public void StopAnimation(AnimateRunnable anim) {
		if (handler != null) {
			handler.removeCallbacks(anim);
			anim.animationFlag = false;
		}
	}

	/**
	 * Service that owns the content observer and the screen receiver. While it runs, it redraws
	 * the widgets on provider changes and starts or stops the clock alarms with the screen; when
	 * destroyed, it starts itself and the timers again unless isOnDeleted is set.
	 */
	public static class MyService extends Service {
		private DBObserver contentObserver = null;
		private BroadcastReceiver mPowerKeyReceiver = null;
		/**
		 * Set on ACTION_SHUTDOWN so that provider changes are ignored while the device shuts down;
		 * each start command clears it.
		 */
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
			isShutdown = false;
			registerDBObserver();
			registerScreenOnOff();

			return super.onStartCommand(intent, Service.START_STICKY, startId);
		}

		private void registerDBObserver() {
			contentObserver = new DBObserver(this, new Handler());
			Uri uri = Uri.parse("content://" + SYSInfo.getInstdPkgName(this));
			// notifyForDescendants is true, so a change to any URI under the provider's authority
			// triggers the observer.
			getContentResolver().registerContentObserver(uri, true,
					contentObserver);
		}

		/**
		 * Registers receiverScreen for screen on, screen off and shutdown; any exception during
		 * registration is only logged.
		 */
		public void registerScreenOnOff() {
			try {
				IntentFilter filter = new IntentFilter();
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
			// Unless onDeleted set isOnDeleted, a new start is requested and the clock alarms are
			// restarted right away.
			if (!isOnDeleted) {
				myServiceIntent = new Intent(this, MyService.class);
				startService(myServiceIntent);
				startTimer(this);
			}
		}

		private void unregisterDBObserver() {
			if (contentObserver != null) {
				getContentResolver().unregisterContentObserver(
						contentObserver);
				contentObserver = null;
			}
		}

		/**
		 * On API level 7 and above, an IllegalArgumentException for a receiver that is not
		 * registered is caught and the field cleared.
		 */
		public void unregisterScrrenOnOffReceiver() {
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

		public class DBObserver extends ContentObserver {
			Context context = null;
			Handler handler;

			public DBObserver(Context ctx, Handler handler) {
				super(handler);
				this.context = ctx;
				this.handler = handler;
			}

			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				if (!isShutdown) {
					// Each change starts a new thread that waits one second and then redraws all
					// widgets off the handler's thread, so several quick changes lead to several
					// redraws.
					new Thread() {
						@Override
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
		 * Screen off and shutdown call stopTimer, which saves the widget ids and cancels the clock
		 * alarms; screen on calls startTimer, which recomputes the clocks and sets the alarms
		 * again. Shutdown also sets isShutdown.
		 */
		public class receiverScreen extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, final Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
					isShutdown = true;
					stopTimer(context);
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					startTimer(context);
				} else if (intent.getAction()
						.equals(Intent.ACTION_SCREEN_OFF)) {
					stopTimer(context);
				}
			}
		}
	}

	/**
	 * One frame step of the refresh animation; StartAnimation fills in context, remoteViews,
	 * appWidgetId and the flag, and the runnable posts itself through the enclosing provider's
	 * handler.
	 */
	public class AnimateRunnable implements Runnable {
		public Context context;
		public RemoteViews remoteViews;
		public int appWidgetId;
		public boolean animationFlag;
		public int frame;

		int[] frames = { R.drawable.widget_update_0,
				R.drawable.widget_update_1, R.drawable.widget_update_2,
				R.drawable.widget_update_3 };

		@Override
		public void run() {
			if (animationFlag) {
				AppWidgetManager ap = AppWidgetManager.getInstance(context);
				remoteViews.setImageViewResource(R.id.update_anim,
						frames[frame]);
				ap.partiallyUpdateAppWidget(appWidgetId, remoteViews);
				// frame runs 0, 1, 2, 3 and wraps back to 0, so one of the four drawables is shown
				// every 200 ms while animationFlag stays set.
				frame = ++frame % frames.length;
				handler.postDelayed(this, 200);
			}
		}
	}
}
