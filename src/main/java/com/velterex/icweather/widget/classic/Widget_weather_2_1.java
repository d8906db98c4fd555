/*
 * Keeps a home-screen weather widget in step with the weather data of another installed app, whose
 * content provider is found through SYSInfo.getInstdPkgName. When that provider changes,
 * MyService's observer calls notifySrcDBChanged. It picks each widget's saved row, draws it
 * through setSrcDBChangedRemoteview, and saves the shown values and server time in per-widget
 * shared preferences. A repeating alarm per widget then broadcasts APPWIDGET_UPDATE every
 * MyFunc.thirtyMins, and onUpdate redraws from those preferences and moves the stored time on by
 * thirty minutes. Screen-off and shutdown save the widget ids and cancel alarms, and screen-on
 * re-arms them; taps refresh the widget or open the data app.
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

public class Widget_weather_2_1 extends AppWidgetProvider {
	private static Context context;
	private static final String LOG_TAG = "AppWidgetProvider";
	/**
	 * Intent that started MyService; onDeleted needs it to stop the service, so it stays null
	 * until onEnabled or MyService.onDestroy sets it.
	 */
	private static Intent myServiceIntent;
	/**
	 * Default-preferences key under which stopTimer saves the placed widget ids as a JSON array,
	 * read back by startTimer and by the boot handler.
	 */
	private static final String pref_name = "widgetId_weather_2_1";
	/**
	 * CONTI_LANG is the raw language preference read from the data app and drives the locale;
	 * SYS_LANG is the same value narrowed to the seven codes used to pick localized name columns,
	 * else "en".
	 */
	private static String SYS_LANG, CONTI_LANG;
	/**
	 * Scheme of the data URI on every click and alarm intent; a distinct URI per widget id keeps
	 * their PendingIntents apart, and onReceive uses the scheme to tell its own alarm broadcasts
	 * from others.
	 */
	public static final String URI_SCHEME = "widget_scheme_weather_2_1";
	/**
	 * Set by onDeleted once no widget remains so that MyService.onDestroy does not start the
	 * service again; no code here sets it back to false.
	 */
	public static boolean isOnDeleted = false;
	/**
	 * Bound to the looper of the thread that constructs this provider; the refresh animation posts
	 * its frames here, not on the refresh thread.
	 */
	Handler handler = new Handler();


	/**
	 * Runs when the first widget of this provider is placed: reads the data app's language, saves
	 * the raw and narrowed values, sets the locale and starts MyService. When readOtherAppPref
	 * yields null, only a log line is written; no preference, locale or service is set and
	 * super.onEnabled is not called.
	 */
	@Override
	public void onEnabled(Context context) {
		Widget_weather_2_1.context = context;

		CONTI_LANG = SYS_LANG = SYSInfo.readOtherAppPref(
				context, "pref_lang", "en");
		if (CONTI_LANG == null) {
			Log.e("setLang", "Not found this package");
		} else {
			// Example: "es" is not in the list, so SYS_LANG becomes "en" while CONTI_LANG stays
			// "es" and still picks the locale below.
			if (SYS_LANG.equals("en")
					|| SYS_LANG.equals("tw")
					|| SYS_LANG.equals("cn")
					|| SYS_LANG.equals("jp") || SYS_LANG.equals("ko")
					|| SYS_LANG.equals("de") || SYS_LANG.equals("fr")
					) {
			} else {
				SYS_LANG = "en";
			}

			SYSInfo.setDefSharedPref(context, "CONTI_LANG", CONTI_LANG);
			SYSInfo.setDefSharedPref(context, "SYS_LANG", SYS_LANG);

			MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);

			myServiceIntent = new Intent(context, MyService.class);
			context.startService(myServiceIntent);

			super.onEnabled(context);
		}
	}

	public static RemoteViews registerRemoteviewEvent(Context context,
			int appWidgetId, AppWidgetManager appWidgetManager,
			RemoteViews remoteView) {

		// 定義更新按鈕
		Intent resultValue = new Intent();
		resultValue
		.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_UPDATE");
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		resultValue.setData(Uri.withAppendedPath(
				Uri.parse(Widget_weather_2_1.URI_SCHEME + "://widget/id/"),
				String.valueOf(appWidgetId)));
		// Request code 0 is also used by the alarm PendingIntent, but the different action keeps
		// the two apart.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				resultValue, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteView.setOnClickPendingIntent(R.id.update, pendingIntent);

		Intent resultValue3 = new Intent();
		resultValue3
		.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_ICWEATHER");
		resultValue3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		resultValue3.setData(Uri.withAppendedPath(
				Uri.parse(Widget_weather_2_1.URI_SCHEME + "://widget/id/"),
				String.valueOf(appWidgetId)));
		PendingIntent pendingIntent3 = PendingIntent.getBroadcast(context, 3,
				resultValue3, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteView.setOnClickPendingIntent(R.id.widget_bg, pendingIntent3);
		return remoteView;
	}

	/**
	 * Scans from the first row for the row whose idx equals selIdx and returns its position,
	 * leaving the cursor on it. An empty cursor or no match returns -1 with the cursor past the
	 * last row. Example: rows with idx "4", "7", "9" and selIdx "7" give 1.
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
		}
		return currPosition;
	}

	/**
	 * Saves for this widget the idx of the current row and of its wrap-around neighbours. The
	 * cursor must already sit on currPosition, because gridIdx is read before any move; it is left
	 * on the previous row. Example: with 3 rows and currPosition 2, next is 0 and previous is 1;
	 * with a single row all three keys get the same idx.
	 */
	private static void setCurNextPrevIdx(Context context, int appWidgetId,
			Cursor cursor, int totalCount, int currPosition) {
		int nextCursorPos = 0;
		if (currPosition == totalCount - 1) {
			nextCursorPos = 0;
		} else {
			nextCursorPos = currPosition + 1;
		}

		int prevCursorPos = 0;
		if (currPosition == 0) {
			prevCursorPos = totalCount - 1;
		} else {
			prevCursorPos = currPosition - 1;
		}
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
	 * Fills remoteView from the wCursor row it is positioned on and saves per widget the city
	 * name, server time and zone, sunrise and sunset, temperature and icon name. It then replaces
	 * the widget's alarm and binds the click intents. Returns null when the data app's language
	 * reads as null, and in that case nothing is saved.
	 */
	private static RemoteViews setSrcDBChangedRemoteview(Context context,
			int appWidgetId, RemoteViews remoteView, Cursor wCursor) {

		CONTI_LANG = SYS_LANG = SYSInfo.readOtherAppPref(context, "pref_lang",
				"en");
		if (CONTI_LANG == null) {
			Log.e("setLang", "Not found this package");
			remoteView = null;
		} else {
			if (SYS_LANG.equals("en")
					|| SYS_LANG.equals("tw")
					|| SYS_LANG.equals("cn")
					|| SYS_LANG.equals("jp")
					|| SYS_LANG.equals("ko")
					|| SYS_LANG.equals("de")
					|| SYS_LANG.equals("fr")
					) {
			} else {
				SYS_LANG = "en";
			}

			SYSInfo.setDefSharedPref(context, "CONTI_LANG", CONTI_LANG);
			SYSInfo.setDefSharedPref(context, "SYS_LANG", SYS_LANG);

			MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);

			// Authority of the data app's provider; the localized city and state names are queried
			// from it.
			String AUTHORITY = SYSInfo.getInstdPkgName(context);

			String state_city_id = wCursor.getString(wCursor
					.getColumnIndex("state_city_id"));

			String city = null;

			// state_city_id has the form kind_idx, e.g. "city_123": a kind containing "city"
			// queries the city table, any other kind the state table, both joined to country, and
			// the column for SYS_LANG supplies the name. An id without "_" or a query with no row
			// leaves city null.
			if (state_city_id != null) {
				if (state_city_id.indexOf("_") != -1) {
					String state_city = state_city_id.split("_")[0];
					String idx = state_city_id.split("_")[1];

					// sqlEscapeString wraps idx in single quotes and doubles any quote inside, so
					// "123" becomes '123'.
					String sql;
					if (state_city.contains("city")) {
						sql = "select city_" + SYS_LANG + ",country_"
								+ SYS_LANG
								+ " from city inner join country "
								+ "on city.countryCode=country.country_code where city.idx="
								+ DatabaseUtils.sqlEscapeString(idx);

						Cursor cursor_city_lang = context
								.getContentResolver()
								.query(Uri.parse("content://" + AUTHORITY
										+ "/globalweather_db/city/1"), null, sql, null,
										null);

						if (cursor_city_lang.moveToFirst()) {
							city = cursor_city_lang.getString(cursor_city_lang
									.getColumnIndex("city_" + SYS_LANG));
						}
						cursor_city_lang.close();
					} else {
						sql = "select state_" + SYS_LANG + ",country_"
								+ SYS_LANG
								+ " from state inner join country "
								+ "on state.countryCode=country.country_code where state.idx="
								+ DatabaseUtils.sqlEscapeString(idx);

						Cursor cursor_state_lang = context
								.getContentResolver()
								.query(Uri.parse("content://" + AUTHORITY
										+ "/globalweather_db/state/1"), null, sql, null,
										null);

						if (cursor_state_lang.moveToFirst()) {
							city = cursor_state_lang.getString(cursor_state_lang
									.getColumnIndex("state_" + SYS_LANG));
						}
						cursor_state_lang.close();
					}
				}
			}

			// City: the localized name where one was found, else (state_city_id "N/A" or null) the
			// city column.
			if (wCursor.getString(wCursor.getColumnIndex("custom_cityName")) == null) {
				if (city != null) {
					remoteView.setTextViewText(R.id.gridCity, city);
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity",
							city);
				} else {
					remoteView.setTextViewText(R.id.gridCity,
							wCursor.getString(wCursor.getColumnIndex("city")));
					SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity",
							wCursor.getString(wCursor.getColumnIndex("city")));
				}
			} else {
				remoteView
				.setTextViewText(
						R.id.gridCity,
						wCursor.getString(wCursor
								.getColumnIndex("custom_cityName")));
				SYSInfo.setDefSharedPref(
						context,
						appWidgetId,
						"gridCity",
						wCursor.getString(wCursor
								.getColumnIndex("custom_cityName")));
			}

			// 日期、時間
			String serverTime = wCursor.getString(wCursor
					.getColumnIndex("serverTime"));
			// Stored as text; a null or non-numeric value makes Long.parseLong throw
			// NumberFormatException here.
			long userTimeInMillis = Long
					.parseLong(wCursor.getString(wCursor
							.getColumnIndex("userTimeInMillis")));
			// Milliseconds since userTimeInMillis was stored.
			long diffTime = System.currentTimeMillis() - userTimeInMillis;
			String timeZoneId = wCursor.getString(wCursor
					.getColumnIndex("time_zone"));

			// MyFunc.timeZoneConvert gets the server time, the zone and the elapsed diffTime; its
			// result seeds the calendar used later for the day or night choice.
			String gridFullTime = MyFunc.timeZoneConvert(serverTime,
					timeZoneId, diffTime);

			// These three values let updateFullTime recompute gridFullTime later without a cursor.
			SYSInfo.setDefSharedPref(context, appWidgetId, "serverTime",
					serverTime);
			SYSInfo.setDefSharedPref(context, appWidgetId, "userTimeInMillis",
					userTimeInMillis);
			SYSInfo.setDefSharedPref(context, appWidgetId, "timeZoneId",
					timeZoneId);

			// Holds the device's current time unless both a zone and a converted time exist.
			Calendar calendar = Calendar.getInstance();

			if (timeZoneId != null) {
				if (gridFullTime != null) {
					calendar.setTime(MyFunc.strToDate(gridFullTime));
					SYSInfo.setDefSharedPref(context, appWidgetId,
							"gridFullTime", gridFullTime);
				}
			}

			String sun_rise = wCursor.getString(wCursor
					.getColumnIndex("sun_rise"));
			String sun_set = wCursor
					.getString(wCursor.getColumnIndex("sun_set"));

			// 日出、日落
			if (timeZoneId != null) {
				// Sunrise and sunset become HH:mm in the city's zone only when the zone and both
				// times exist; otherwise the raw strings pass on to getDayOrNight unchanged.
				if (sun_rise != null) {
					if (sun_set != null) {
						sun_rise = MyFunc.timeZoneConvert(
								MyFunc.convWeaTime(sun_rise), timeZoneId, 0);
						sun_set = MyFunc.timeZoneConvert(
								MyFunc.convWeaTime(sun_set), timeZoneId, 0);

						// 24-hour HH:mm such as 06:42, the form getDayOrNight splits on ':'.
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",
								MyFunc.CONF_LOCALE);

						sun_rise = sdf.format(MyFunc.strToDate(sun_rise));
						sun_set = sdf.format(MyFunc.strToDate(sun_set));

						SYSInfo.setDefSharedPref(context, appWidgetId,
								"gridSunrise", sun_rise);
						SYSInfo.setDefSharedPref(context, appWidgetId,
								"gridSunset", sun_set);
					}
				}
			}

			// 溫度單位
			String temp_value = wCursor.getString(wCursor
					.getColumnIndex("temp_value"));

			// The stored value is taken as Celsius and rounded first; when the data app's
			// pref_temp_unit is Fahrenheit the rounded value is converted. Example: "21.6" rounds
			// to 22 and shows as 22 plus MyFunc.TEMPER_SCALE, or as the Fahrenheit result for 22.
			// A null value leaves the view and the saved gridTemp as they were.
			if (temp_value != null) {
				String tempUnit = SYSInfo.readOtherAppPref(context, "pref_temp_unit", MyFunc.TEMPER_SCALE_CELSIUS);

				if (tempUnit.equals(MyFunc.TEMPER_SCALE_FAHRENHEIT)) {
					temp_value = String.valueOf(MyFunc.converTemp(MyFunc.TEMPER_SCALE_CELSIUS, MyFunc.TEMPER_SCALE_FAHRENHEIT, Math.round(Float.parseFloat(temp_value))))
							+ MyFunc.TEMPER_SCALE;
				} else {
					temp_value = String.valueOf(Math.round(Float.parseFloat(temp_value))) + MyFunc.TEMPER_SCALE;
				}

				remoteView.setTextViewText(R.id.gridTemp, temp_value);
				SYSInfo.setDefSharedPref(context, appWidgetId, "gridTemp",
						temp_value);
			}

			// 天氣Icon
			String wea_icon = wCursor.getString(wCursor
					.getColumnIndex("wea_icon"));

			// Without both sunrise and sunset the icon name is used unchanged; the chosen name is
			// saved so onUpdate can redraw it.
			if (wea_icon != null) {
				if (sun_rise != null) {
					if (sun_set != null) {
						wea_icon = getDayOrNight(calendar, sun_rise, sun_set,
								wea_icon);
					}
				}

				remoteView.setImageViewBitmap(R.id.gridImg,
						MyFunc.setWeaImgRes(context, wea_icon));
				SYSInfo.setDefSharedPref(context, appWidgetId, "gridImg",
						wea_icon);
			}

			// Replaces the widget's repeating alarm so its first trigger is worked out from the
			// gridFullTime now stored.
			cancelOneAlarm(context, appWidgetId);
			setAlarm(context, appWidgetId);
			remoteView = registerRemoteviewEvent(context, appWidgetId,
					AppWidgetManager.getInstance(context), remoteView);
		}
		return remoteView;
	}

	/**
	 * Chooses the day or night variant of an icon name by comparing the calendar's time with
	 * sunrise and sunset in minutes of the day. Inside [sunrise, sunset) every 'n' becomes 'd';
	 * outside, every 'd' becomes 'n'; a sunrise of "N/A" leaves the name as it is. Example: 18:30
	 * is 1110 minutes; with 06:00 and 18:00 (360 and 1080) that is night, so "w01d" becomes
	 * "w01n".
	 */
	public static String getDayOrNight(Calendar calendar, String gridSunrise,
			String gridSunset, String gridImg) {
		// HH runs 0 to 23, so midnight is minute 0.
		SimpleDateFormat sdf = new SimpleDateFormat("HH", MyFunc.CONF_LOCALE);
		int hour = Integer.parseInt(sdf.format(calendar.getTime()));

		SimpleDateFormat sdf1 = new SimpleDateFormat("mm", MyFunc.CONF_LOCALE);
		int min = Integer.parseInt(sdf1.format(calendar.getTime()));

		int total_min = (hour * 60) + min;
		int total_sunrise_min = 0;
		int total_sunsetmin = 0;

		if (gridSunrise.indexOf(":") != -1) {
			String[] sunrise_time = gridSunrise.split(":");
			int sunriseHour = Integer.parseInt(sunrise_time[0]);
			int sunriseMin = Integer.parseInt(sunrise_time[1]);
			total_sunrise_min = (sunriseHour * 60) + sunriseMin;
		}

		if (gridSunset.indexOf(":") != -1) {
			String[] sunset_time = gridSunset.split(":");
			int setsetHour = Integer.parseInt(sunset_time[0]);
			int sunsetMin = Integer.parseInt(sunset_time[1]);
			total_sunsetmin = (setsetHour * 60) + sunsetMin;
		}

		// A sunset without ':' leaves its total at 0, so the range is empty and every time counts
		// as night.
		if (!gridSunrise.equals("N/A")) {
			if ((total_min >= total_sunrise_min)
					&& (total_min < total_sunsetmin)) {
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
	 * Resets each given widget to a placeholder: removes its saved preferences through
	 * remBasicDefSharedPref, shows "N/A" for city and temperature with the "w99d" icon, and
	 * rebinds its click intents. One RemoteViews is reused for all widgets, each pass setting the
	 * same values before its update.
	 */
	public static void clearWidgetData(Context context, int[] appWidgetIds) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				R.layout.widget_weather_2_1);

		CONTI_LANG = SYSInfo.getDefSharedPref(context, "CONTI_LANG",
				"en");
		MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);

		for (int appWidgetId : appWidgetIds) {
			SYSInfo.remBasicDefSharedPref(context, appWidgetId,
					"Widget_weather_2_1");

			remoteView.setTextViewText(R.id.gridCity, "N/A");
			remoteView.setTextViewText(R.id.gridTemp, "N/A");
			remoteView.setImageViewBitmap(R.id.gridImg,
					MyFunc.setWeaImgRes(context, "w99d"));

			remoteView = registerRemoteviewEvent(context, appWidgetId,
					appWidgetManager, remoteView);
			appWidgetManager.updateAppWidget(appWidgetId, remoteView);
		}
	}

	/**
	 * Redraws every placed widget from the data app's saved locations, ordered by contiCode then
	 * idx. No rows clears all widgets. Otherwise each widget's saved gridIdx selects its row, and
	 * a widget with none saved gets the first row's idx. A vanished row falls back to the saved
	 * next idx, then to the first row. One cursor serves all widgets and is repositioned for each.
	 */
	public static void notifySrcDBChanged(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		RemoteViews remoteView;

		int[] appWidgetIds = AppWidgetManager.getInstance(context)
				.getAppWidgetIds(
						new ComponentName(context, Widget_weather_2_1.class));

		String sql = "select a.idx, a.city, custom_cityName, serverTime, userTimeInMillis, time_zone, "
				+ "state_city_id, sun_rise, sun_set, temp_value, speed_name, wea_num, wea_icon from "
				+ "myWeather as a inner join cache_myWeather as b on a.idx=b.myWeather_id "
				+ "order by contiCode,a.idx ASC";

		Cursor wCursor = context.getContentResolver().query(
				Uri.parse("content://"
						+ SYSInfo.getInstdPkgName(context)
						+ "/myweather_db/myWeather/1"), null, sql, null, null);

		String defGridIdx = "";
		if (wCursor.getCount() == 0) {
			wCursor.close();
			clearWidgetData(context, appWidgetIds);
		} else {
			if (wCursor.moveToFirst()) {
				defGridIdx = wCursor.getString(wCursor.getColumnIndex("idx"));
			}

			for (int appWidgetId : appWidgetIds) {
				String selIdx = SYSInfo.getDefSharedPref(context, appWidgetId,
						"gridIdx", defGridIdx);

				// Example: rows "3", "5", "8" and a saved gridIdx "5" give position 1; if "5" was
				// deleted the rows are "3" and "8", and the saved next idx "8" is found at
				// position 1, so the widget moves on to the following location.
				int currPosition = getCurrentPosition(wCursor, selIdx);

				// 若找不到刪了

				if (currPosition == -1) {
					String gridNextIdx = SYSInfo.getDefSharedPref(context,
							appWidgetId, "gridNextIdx", "");

					// Reached only when a saved gridIdx no longer exists; without a saved next idx
					// the widget is left as it is.
					if (gridNextIdx.equals("")) {
						continue;
					} else {
						currPosition = getCurrentPosition(wCursor, gridNextIdx);

						if (currPosition == -1) {
							currPosition = 0;
							wCursor.moveToFirst();
						}
					}
				}

				setCurNextPrevIdx(context, appWidgetId, wCursor,
						wCursor.getCount(), currPosition);

				// setCurNextPrevIdx leaves the cursor on the previous row, so it is moved back
				// before the row is read.
				wCursor.moveToPosition(currPosition);

				// A fresh RemoteViews for each widget keeps one widget's values out of the next
				// widget's full update.
				remoteView = setSrcDBChangedRemoteview(context, appWidgetId,
						new RemoteViews(context.getPackageName(), R.layout.widget_weather_2_1), wCursor);

				appWidgetManager.updateAppWidget(appWidgetId, remoteView);
			}
			wCursor.close();
		}
	}

	/**
	 * Saves the list as a JSON array string under key, e.g. ["12","15"]; an empty list stores
	 * null, which SharedPreferences treats as removing the key. commit writes synchronously before
	 * returning.
	 */
	public static void setStringArrayPref(Context context, String key,
			ArrayList<String> values) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		JSONArray array = new JSONArray();
		for (int i = 0; i < values.size(); i++) {
			array.put(values.get(i));
		}
		if (!values.isEmpty()) {
			editor.putString(key, array.toString());
		} else {
			editor.putString(key, null);
		}
		editor.commit();
	}

	/**
	 * Reads back a list written by setStringArrayPref; a missing key or unparsable JSON gives an
	 * empty list, never null.
	 */
	public static ArrayList<String> getStringArrayPref(Context context,
			String key) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String json = prefs.getString(key, null);
		ArrayList<String> values = new ArrayList<String>();
		try {
			if (json != null) {
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length(); i++) {
					String value = array.optString(i);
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
	 * Parses each string as a decimal int in the same order; a non-numeric entry throws
	 * NumberFormatException.
	 */
	private static int[] convStrary2Intary(String[] string) {
		int[] number = new int[string.length];
		for (int i = 0; i < string.length; i++) {
			number[i] = Integer.parseInt(string[i]);
		}
		return number;
	}

	/**
	 * Restores timing for the widget ids saved by stopTimer: recomputes each widget's
	 * gridFullTime, re-arms its alarm and sends a partial update with only the click intents, so
	 * the shown text and icon stay. An empty saved list does nothing.
	 */
	private static void startTimer(Context context) {
		ArrayList<String> list = getStringArrayPref(context, pref_name);

		int[] intAppWidgetIds;
		if (list != null) {
			String[] appWidgetIds = list.toArray(new String[0]);
			intAppWidgetIds = convStrary2Intary(appWidgetIds);

			for (int appWidgetId : intAppWidgetIds) {
				// 戴入時間
				updateFullTime(context, appWidgetId);
				// Runs after updateFullTime because the alarm's first trigger is derived from the
				// gridFullTime it just stored.
				setAlarm(context, appWidgetId);

				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(context);
				RemoteViews remoteView = new RemoteViews(
						context.getPackageName(),
						R.layout.widget_weather_2_1);

				remoteView = registerRemoteviewEvent(context, appWidgetId,
						appWidgetManager, remoteView);

				appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteView);
			}
		}
	}

	/**
	 * Recomputes and stores the widget's gridFullTime from the saved server time, the time elapsed
	 * since userTimeInMillis and the saved zone. Example: a server time saved 45 minutes ago gives
	 * diffTime 2,700,000 ms. With no saved userTimeInMillis (0) the device's current date from
	 * MyFunc.getSysDate is stored instead.
	 */
	private static void updateFullTime(Context context, int appWidgetId) {
		String serverTime = SYSInfo.getDefSharedPref(context, appWidgetId,
				"serverTime", MyFunc.getSysDate());
		long userTimeInMillis = SYSInfo.getDefSharedPref(context, appWidgetId,
				"userTimeInMillis", 0);
		String timeZoneId = SYSInfo.getDefSharedPref(context, appWidgetId,
				"timeZoneId", MyFunc.DEF_TIME_ZONE_ID);

		String gridFullTime;
		if (userTimeInMillis > 0) {
			long diffTime = System.currentTimeMillis() - userTimeInMillis;

			gridFullTime = MyFunc.timeZoneConvert(serverTime, timeZoneId,
					diffTime);

			SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime",
					gridFullTime);
		} else {
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime",
					MyFunc.getSysDate());
		}
	}

	/**
	 * Saves the ids of all placed widgets under pref_name and cancels their alarms.
	 * Arrays.toString gives "[12, 15]", splitting on the brackets gives "" and "12, 15", and the
	 * second part splits on ", " into "12" and "15". With no widgets the saved list keeps its old
	 * value.
	 */
	private static void stopTimer(Context context) {
		int[] appWidgetIds = AppWidgetManager.getInstance(context)
				.getAppWidgetIds(
						new ComponentName(context, Widget_weather_2_1.class));
		if (appWidgetIds.length > 0) {
			String idsText = Arrays.toString(appWidgetIds);
			String[] bracketParts = idsText.split("[\\[\\]]");
			String[] ids = bracketParts[1].split(", ");
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(ids));
			setStringArrayPref(context, pref_name, list);
		}
		cancelAlarm(context, appWidgetIds);
	}

	/**
	 * Handles the system's periodic updates and this widget's own alarm broadcasts. Redraws each
	 * widget from saved values only, with no data query, defaulting to "N/A" and the "w99d" icon.
	 * It moves the stored gridFullTime on by thirty minutes, one alarm interval, so the time used
	 * by the next alarm keeps pace.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		CONTI_LANG = SYSInfo.getDefSharedPref(context, "CONTI_LANG",
				"en");
		MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);

		RemoteViews remoteView;

		// One Calendar serves all widgets; each pass sets its time before adding.
		Calendar calendar = Calendar.getInstance();
		for (int appWidgetId : appWidgetIds) {
			remoteView = new RemoteViews(context.getPackageName(),
					R.layout.widget_weather_2_1);

			// 取得上次儲存的城市名稱
			String gridCity = SYSInfo.getDefSharedPref(context, appWidgetId,
					"gridCity", "N/A");
			remoteView.setTextViewText(R.id.gridCity, gridCity);

			// 將上次儲存的時間往後推三十分鐘
			String gridFullTime = SYSInfo.getDefSharedPref(context,
					appWidgetId, "gridFullTime", MyFunc.getSysDate());
			calendar.setTime(MyFunc.strToDate(gridFullTime));
			calendar.add(Calendar.MINUTE, 30);
			// Example: a stored time of 10:15:40 is written back as 10:45:40 in yyyy-MM-dd
			// HH:mm:ss form.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					MyFunc.CONF_LOCALE);
			gridFullTime = sdf.format(calendar.getTime());
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime",
					gridFullTime);

			// 取得上次儲存的溫度
			String gridTemp = SYSInfo.getDefSharedPref(context, appWidgetId,
					"gridTemp", "N/A");

			// 取得上次儲存的天氣圖
			String gridImg = SYSInfo.getDefSharedPref(context, appWidgetId,
					"gridImg", "w99d");

			remoteView.setTextViewText(R.id.gridTemp, gridTemp);
			remoteView.setImageViewBitmap(R.id.gridImg,
					MyFunc.setWeaImgRes(context, gridImg));

			remoteView = registerRemoteviewEvent(context, appWidgetId,
					appWidgetManager, remoteView);
			appWidgetManager.updateAppWidget(appWidgetId, remoteView);
		}
	}

	/**
	 * Arms one repeating alarm per widget that broadcasts ACTION_APPWIDGET_UPDATE for that widget
	 * id. Its PendingIntent has the same action, data URI and request code as those built by
	 * cancelOneAlarm and cancelAlarm; matching ignores extras, so those calls cancel it, and a
	 * second setAlarm replaces it.
	 */
	public static void setAlarm(Context context, int appWidgetId) {
		// 取得當前時間
		String gridFullTime = SYSInfo.getDefSharedPref(context, appWidgetId,
				"gridFullTime", MyFunc.getSysDate());

		// Only the seconds field of this calendar is used below.
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(MyFunc.strToDate(gridFullTime));

		Intent widgetUpdate = new Intent();
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
				new int[] { appWidgetId });
		widgetUpdate.setData(Uri.withAppendedPath(
				Uri.parse(Widget_weather_2_1.URI_SCHEME + "://widget/id/"),
				String.valueOf(appWidgetId)));
		PendingIntent newPending = PendingIntent.getBroadcast(context, 0,
				widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarms = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// The first trigger lands on the whole minute of the stored gridFullTime thirty minutes
		// on, when onUpdate's 30-minute step meets it. For example, second 45 gives
		// (60 - 45) * 1000 + 29 minutes from now. After that it repeats every MyFunc.thirtyMins.
		// ELAPSED_REALTIME does not wake the device.
		alarms.setRepeating(AlarmManager.ELAPSED_REALTIME,
				(SystemClock.elapsedRealtime())
				+ ((60 - calendar.get(Calendar.SECOND)) * 1000) + MyFunc.thirtyMins - MyFunc.oneMins,
				MyFunc.thirtyMins, newPending);
	}

	/**
	 * Cancels the alarm setAlarm armed for one widget; the extra differs from setAlarm's, but the
	 * same action, URI and request code 0 match it.
	 */
	public static void cancelOneAlarm(Context context, int appWidgetId) {
		Intent widgetUpdate = new Intent();
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		widgetUpdate.setData(Uri.withAppendedPath(
				Uri.parse(Widget_weather_2_1.URI_SCHEME + "://widget/id/"),
				String.valueOf(appWidgetId)));
		PendingIntent newPending = PendingIntent.getBroadcast(context, 0,
				widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarms = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(newPending);
	}

	/**
	 * Cancels the alarm of each given id as cancelOneAlarm does; an empty array does nothing.
	 */
	public static void cancelAlarm(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			Intent widgetUpdate = new Intent();
			widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			widgetUpdate.setData(Uri.withAppendedPath(
					Uri.parse(Widget_weather_2_1.URI_SCHEME + "://widget/id/"),
					String.valueOf(appWidgetId)));
			PendingIntent newPending = PendingIntent.getBroadcast(context, 0,
					widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarms = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			alarms.cancel(newPending);
		}
	}

	/**
	 * Cancels the removed widgets' alarms and clears their saved preferences. When no widget of
	 * this provider remains and myServiceIntent is set, it flags isOnDeleted before stopping
	 * MyService, so the service's onDestroy does not start it again.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		cancelAlarm(context, appWidgetIds);

		for (int appWidgetId : appWidgetIds) {
			SYSInfo.remBasicDefSharedPref(context, appWidgetId,
					"Widget_weather_2_1");
		}

		int[] ids = AppWidgetManager.getInstance(context)
				.getAppWidgetIds(
						new ComponentName(context, Widget_weather_2_1.class));

		if (ids.length == 0 && myServiceIntent != null) {
			isOnDeleted = true;
			context.stopService(myServiceIntent);
		}
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Dispatches each broadcast by action: boot restores timing, the update button starts a
	 * refresh, the background opens the data app, and deletion and update broadcasts go to
	 * onDeleted, alarm handling and the base class.
	 */
	@Override
	public void onReceive(Context context, final Intent intent) {

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);

		RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				R.layout.widget_weather_2_1);

		int[] appWidgetIds = AppWidgetManager.getInstance(context)
				.getAppWidgetIds(
						new ComponentName(context, Widget_weather_2_1.class));

		// Every broadcast first rebinds the click intents of all widgets, as a partial update that
		// keeps what each widget shows.
		for (int appWidgetId : appWidgetIds) {
			remoteView = registerRemoteviewEvent(context, appWidgetId,
					appWidgetManager, remoteView);

			appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteView);
		}

		// Alarms do not survive a reboot, so each widget saved by stopTimer gets its time
		// recomputed and its alarm armed again.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {// 開機回復時間
			ArrayList<String> list = getStringArrayPref(context, pref_name);
			if (list != null) {
				String[] savedWidgetIds = list.toArray(new String[0]);

				int[] intAppWidgetIds = convStrary2Intary(savedWidgetIds);

				for (int appWidgetId : intAppWidgetIds) {
					// 戴入時間
					updateFullTime(context, appWidgetId);

					cancelOneAlarm(context, appWidgetId);

					setAlarm(context, appWidgetId);
				}
			}
		} else if (intent.getAction().equals(
				"com.velterex.icweather.widget.classic.ACTION_WIDGET_UPDATE")) {
			// If either network check fails, strNetErr is shown, the intent goes to the base
			// class, and no refresh starts.
			if (!MyFunc.isNetWorkConn(context)) {
				Toast.makeText(context, context.getString(R.string.strNetErr),
						Toast.LENGTH_LONG).show();
				super.onReceive(context, intent);
			} else if (!MyFunc.isNetworkAvailable(context)) {
				Toast.makeText(context, context.getString(R.string.strNetErr),
						Toast.LENGTH_LONG).show();
				super.onReceive(context, intent);
			} else {

				appWidgetManager = AppWidgetManager.getInstance(context);

				final Bundle extras = intent.getExtras();
				// Read from the extra registerRemoteviewEvent put on the update intent.
				final int appWidgetId = extras.getInt(
						AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);

				final String idx = SYSInfo.getDefSharedPref(context,
						appWidgetId, "gridIdx", "");
				final RemoteViews remoteView1 = new RemoteViews(
						context.getPackageName(),
						R.layout.widget_weather_2_1);

				// Built with the widget's saved row idx; the thread below polls its isUpdate flag.
				final Widget_update update = new Widget_update(context, idx);

				final AppWidgetManager manager = appWidgetManager;

				// The wait runs off the receiver's thread: it swaps the update button for the
				// animated view, polls isUpdate once a second for up to ten passes, calls
				// stopReferThread at the limit, then stops the animation and restores the button.
				new Thread() {
					@Override
					public void run() {
						// 執行更新工作
						int count = 0;

						remoteView1.setViewVisibility(R.id.update, View.GONE);
						remoteView1.setViewVisibility(R.id.update_anim,
								View.VISIBLE);

						manager.partiallyUpdateAppWidget(appWidgetId, remoteView1);

						AnimateRunnable anim = null;
						// start animation
						anim = StartAnimation(context, remoteView1,
								appWidgetId);

						while (update.isUpdate != true) {
							try {
								sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
								// sleep has cleared the interrupt flag; setting it again makes
								// every later sleep throw at once, so the loop runs through its
								// ten passes without waiting.
								interrupt();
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

						remoteView1.setViewVisibility(R.id.update_anim,
								View.GONE);
						remoteView1.setViewVisibility(R.id.update,
								View.VISIBLE);

						manager.partiallyUpdateAppWidget(appWidgetId, remoteView1);
					}
				}.start();
			}
		} else if (intent.getAction().equals(
				"com.velterex.icweather.widget.classic.ACTION_WIDGET_NEXT")) {

		} else if (intent.getAction().equals(
				"com.velterex.icweather.widget.classic.ACTION_WIDGET_PREV")) {

		} else if (intent.getAction().equals(
				"com.velterex.icweather.widget.classic.ACTION_WIDGET_ICWEATHER")) {

			final Bundle extras = intent.getExtras();
			int appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			String packageName = SYSInfo.getInstdPkgName(context);

			PackageManager pm = context.getPackageManager();

			// A null package name from getInstdPkgName leads to SYSInfo.downloadNow instead of a
			// launch.
			if (packageName == null) {
				SYSInfo.downloadNow(context);
			} else {
				float versionName = SYSInfo.getVersionName(pm, packageName);

				// An installed com.velterex.globalweather older than VERSION_NAME_TRIAL sends the
				// user to download instead of opening it.
				if (packageName.equals("com.velterex.globalweather")) {
					if (versionName < SYSInfo.VERSION_NAME_TRIAL) {
						Log.e("versionName", packageName + ": "
								+ versionName);
						SYSInfo.downloadNow(context);
						return;
					}
				} else if (packageName.equals("com.velterex.icweather")) {

				}

				launchMainProgram(context, pm, appWidgetId, packageName);
			}

		} else if (intent.getAction().equals(
				"android.appwidget.action.APPWIDGET_DELETED")) {
			final Bundle extras = intent.getExtras();
			int appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			// The widget is removed through onDeleted with its single id; an intent without the id
			// extra is ignored.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				onDeleted(context, new int[] { appWidgetId });
			}
		} else if (intent.getAction().equals(
				"android.appwidget.action.APPWIDGET_UPDATE")) {

			// Broadcasts without this widget's scheme are not its own alarms; each listed widget
			// gets an alarm armed before the base class runs onUpdate.
			if (!URI_SCHEME.equals(intent.getScheme())) {
				int[] updateWidgetIds = intent.getExtras().getIntArray(
						AppWidgetManager.EXTRA_APPWIDGET_IDS);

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
	 * Opens the data app for the widget's saved row. The row's contiCode is looked up in its
	 * myWeather table: a found row opens MyFragmentActivity with sContiCode, a missing row clears
	 * the widget and opens MyFragmentActivity without it, and a null cursor clears the widget and
	 * opens MainActivity. Any exception, such as one from a null launch intent, is only logged.
	 */
	private void launchMainProgram(Context context, PackageManager pm,
			int appWidgetId, String packageName) {
		String idx = SYSInfo.getDefSharedPref(context, appWidgetId, "gridIdx",
				"");

		String contiCode = null;

		boolean isDBExist = true;
		String sql = "select contiCode from myWeather where idx="
				+ DatabaseUtils.sqlEscapeString(idx);
		Cursor cursor = context.getContentResolver().query(
				Uri.parse("content://" + packageName
						+ "/myweather_db/myWeather/1"), null, sql, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contiCode = cursor.getString(cursor.getColumnIndex("contiCode"));
			} else {
				clearWidgetData(context, new int[] { appWidgetId });
			}
			cursor.close();
		} else {
			clearWidgetData(context, new int[] { appWidgetId });
			isDBExist = false;
		}
		try {
			if (!isDBExist) {
				Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

				launchIntent
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				launchIntent
				.setComponent(new ComponentName(packageName, packageName
						+ ".MainActivity"));
				context.startActivity(launchIntent);
			} else {
				Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

				launchIntent
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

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
			Log.e("Exception", e + "");
		}
	}

	/**
	 * Creates an AnimateRunnable for the widget and posts it at once to the provider's handler,
	 * where it reposts itself every 200 ms until StopAnimation. Called from the refresh thread, so
	 * frames run on the handler's thread.
	 */
	public AnimateRunnable StartAnimation(Context context,
			RemoteViews remoteViews, int appWidgetId) {

		AnimateRunnable anim = new AnimateRunnable();

		// start
		anim.context = context;
		anim.remoteViews = remoteViews;
		anim.appWidgetId = appWidgetId;
		anim.animationFlag = true;
		anim.frame = 0;

		handler.postDelayed(anim, 0);

		return anim;
	}

	/**
	 * Removes any pending frame and clears animationFlag, which makes run do nothing if it is
	 * still called.
	 */
	public void StopAnimation(AnimateRunnable anim) {
		// stop

		if (handler != null) {
			handler.removeCallbacks(anim);
			anim.animationFlag = false;
		}
	}

	/**
	 * Cycles the update_anim image of one widget through four frames by partial updates; each run
	 * shows frames[frame], advances frame and reposts itself after 200 ms while animationFlag is
	 * set.
	 */
	public class AnimateRunnable implements Runnable {
		/**
		 * These fields are filled by StartAnimation before the first post.
		 */
		public RemoteViews remoteViews;
		public int appWidgetId;
		public Context context;
		int[] frames = { R.drawable.widget_update_0,
				R.drawable.widget_update_1,
				R.drawable.widget_update_2,
				R.drawable.widget_update_3, };

		public int frame;
		public boolean animationFlag;

		public AnimateRunnable() {
			super();
		}

		@Override
		public void run() {
			if (animationFlag) {
				AppWidgetManager ap = AppWidgetManager
						.getInstance(this.context);

				remoteViews.setImageViewResource(R.id.update_anim,
						frames[frame]);
				ap.partiallyUpdateAppWidget(appWidgetId, remoteViews);

				// ++frame increments first and the modulo result is then assigned, so 3 becomes 4
				// and then 0, giving 0, 1, 2, 3, 0.
				frame = ++frame % frames.length;

				handler.postDelayed(this, 200);
			}
		}
	}

	/**
	 * Watches the data app's provider and the screen state for all widgets. Each onStartCommand
	 * registers a DBObserver and a screen and shutdown receiver. onDestroy unregisters both, and
	 * unless onDeleted set isOnDeleted, it starts the service again and restores timing.
	 */
	public static class MyService extends Service {
		private DBObserver contentObserver = null;

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onStart(Intent intent, int startId) {
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// Cleared on each start so a service started after a shutdown broadcast reacts to data
			// changes again.
			isShutdown = false;
			registerDBObserver();
			registerScreenOnOff();

			return super.onStartCommand(intent, Service.START_STICKY,
					startId);
		}

		/**
		 * notifyForDescendants is true, so a change under any path of the data app's authority,
		 * such as myweather_db, triggers onChange.
		 */
		private void registerDBObserver() {
			contentObserver = new DBObserver(this, new Handler());
			Uri uri = Uri.parse("content://" + SYSInfo.getInstdPkgName(this));
			getContentResolver().registerContentObserver(uri, true,
					contentObserver);
		}

		private BroadcastReceiver mPowerKeyReceiver = null;

		public void registerScreenOnOff() {
			try {
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.intent.action.SCREEN_ON");
				filter.addAction("android.intent.action.SCREEN_OFF");
				filter.addAction(Intent.ACTION_SHUTDOWN);
				// Priority orders this receiver only among receivers of ordered broadcasts;
				// SCREEN_ON and SCREEN_OFF reach only receivers registered in code, as this one
				// is.
				filter.setPriority(999);

				mPowerKeyReceiver = new receiverScreen();
				registerReceiver(mPowerKeyReceiver, filter);
			} catch (Exception e) {
				Log.d("main", e.toString());
			}

		}

		/**
		 * Set by ACTION_SHUTDOWN so DBObserver stops redrawing while the device powers off.
		 */
		private boolean isShutdown = false;

		public class receiverScreen extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				// SCREEN_OFF and SHUTDOWN save the widget ids and cancel their alarms. SCREEN_ON
				// reloads those saved ids and re-arms their alarms.
				if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
					isShutdown = true;

					stopTimer(context);
				} else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
					startTimer(context);
				} else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
					stopTimer(context);
				}
			}
		}

		/**
		 * Unregisters both listeners, then starts the service again and restores timing unless
		 * every widget has been deleted; stopService from onDeleted sets isOnDeleted first, so
		 * that path ends here.
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			isShutdown = false;

			unregisterDBObserver();
			unregisterScrrenOnOffReceiver();

			if (isOnDeleted) {
				// onDeleted
			} else {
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

		/**
		 * Unregistering a receiver that is not registered throws IllegalArgumentException; from
		 * API 7 on it is caught and the field cleared.
		 */
		public void unregisterScrrenOnOffReceiver() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
				try {
					this.unregisterReceiver(mPowerKeyReceiver);
				} catch (IllegalArgumentException e) {
					mPowerKeyReceiver = null;
				}
			} else {
				this.unregisterReceiver(mPowerKeyReceiver);
				mPowerKeyReceiver = null;
			}
		}

		/**
		 * Gets onChange on the thread of the Handler it was built with and moves the redraw to a
		 * new thread.
		 */
		public class DBObserver extends ContentObserver {
			Context context;
			Handler handler;

			public DBObserver(Context c, Handler handler) {
				super(handler);
				this.context = c;
				this.handler = handler;
			}

			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);

				if (!isShutdown) {
					new Thread() {
						@Override
						public void run() {
							super.run();

							try {
								// Each change waits one second before the query runs; a burst of
								// changes starts one thread and one redraw per change.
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
