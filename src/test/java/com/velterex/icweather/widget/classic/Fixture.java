/*
 * Static helpers that play both sides of a widget test: they fill the companion's content provider
 * with reference rows and cities carrying cached weather, and they act as the launcher host that
 * binds widget ids, opens setup screens, sends broadcasts and reads what a widget drew. A usual
 * test calls fullCompanion before city, because city writes into the companion's databases and
 * assumes the UTC zone it sets. It then binds an id with place before setUpWidget or
 * notifySrcDBChanged draws into it. recreateViewsOnFullUpdate must come before any drawing that a
 * test means to check as a full redraw. Looper-driven work is flushed with broadcast, and work on
 * other threads is awaited with await.
 */
package com.velterex.icweather.widget.classic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import companion.Companion;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** The companion's rows and the host's part (placing widgets, reading them) for the job tests. */
final class Fixture {
	/**
	 * DAY matches the forecast rows' day_date and FULL matches the "gridFullTime" and "serverTime"
	 * strings; Locale.US keeps the digits ASCII.
	 */
	static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	static final SimpleDateFormat HOUR_MINUTE = new SimpleDateFormat("HH:mm", Locale.US);
	static final SimpleDateFormat FULL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	/**
	 * The seven provider kinds; tests loop over them by index and give each its own widget id from
	 * that index.
	 */
	static final List<Class<? extends AppWidgetProvider>> KINDS = List.of(Widget_1_1.class, Widget_2_2.class,
			Widget_4_2.class, Widget_hour_4_1.class, Widget_time_2_1.class, Widget_weather_2_1.class, Widget_week_4_1.class);

	private Fixture() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The full companion, installed by the test's own call, with names in the given language. */
	static void fullCompanion(String lang) {
		// UTC is also the time_zone that city() stores, so the clock times written here and the
		// ones shown line up.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Companion.installFull(app());
		Companion.setPrefs(app(), lang, MyFunc.TEMPER_SCALE_CELSIUS);
		// Reference rows in alternating column, value form: two countries, one city and one state,
		// each with an English and a Traditional Chinese name.
		insert("globalweather_db", "country", "country_code", "TW", "country_en", "Taiwan", "country_tw", "臺灣");
		insert("globalweather_db", "country", "country_code", "US", "country_en", "United States", "country_tw", "美國");
		insert("globalweather_db", "city", "idx", "1", "countryCode", "TW", "city_en", "Taipei", "city_tw", "臺北");
		insert("globalweather_db", "state", "idx", "2", "countryCode", "US", "state_en", "California", "state_tw", "加州");
		// Condition code 800 is the wea_num that city() caches for every city, so its meaning can
		// be found.
		insert("globalweather_db", "weatherConditionCodes", "wid", "800", "mean_en", "clear sky", "mean_tw", "晴");
		insert("globalweather_db", "weatherConditionCodes", "wid", "801", "mean_en", "light breeze", "mean_tw", "微風");
	}

	/**
	 * The shadow keeps the list of scheduled alarms that tests read, fire and expect to be
	 * emptied.
	 */
	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** Sends a broadcast and lets the main looper deliver it. */
	static void broadcast(Intent intent) {
		app().sendBroadcast(intent);
		// Idling runs the receivers the broadcast queued on the main looper, so the caller sees
		// their effects when this returns.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Pairs alternate between column and value, for example ("wid", "800", "mean_en", "clear sky")
	 * makes two columns; an odd count makes pairs[i + 1] throw ArrayIndexOutOfBoundsException.
	 */
	static void insert(String db, String table, String... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			values.put(pairs[i], pairs[i + 1]);
		app().getContentResolver().insert(Companion.uri(app(), db, table), values);
	}

	/**
	 * Adds a city in the UTC zone with its cached weather fetched now, seven days and eight
	 * 3-hour slots whose temperatures fall from 19° and 29° (a cold front); sunrise 06:00 and
	 * sunset 18:00. Returns its idx.
	 */
	static String city(String contiCode, String stateCityId, String city, String customName, String temp, String icon) {
		ContentValues myWeather = new ContentValues();
		myWeather.put("city", city);
		myWeather.put("country", "XX");
		myWeather.put("contiCode", contiCode);
		myWeather.put("state_city_id", stateCityId);
		myWeather.put("custom_cityName", customName);
		// Every city gets the same coordinates, which is the place RefreshTest's server answers
		// for.
		myWeather.put("lat", "25.05");
		myWeather.put("lon", "121.53");
		myWeather.put("time_zone", "UTC");
		// A server time and user time of now make the cached weather count as freshly fetched;
		// RefreshTest backdates both to make a city stale.
		myWeather.put("serverTime", FULL.format(new Date()));
		myWeather.put("userTimeInMillis", String.valueOf(System.currentTimeMillis()));
		String today = DAY.format(new Date());
		ContentValues cache = new ContentValues();
		cache.put("lstTime", String.valueOf(System.currentTimeMillis()));
		// Sunrise and sunset use today's date with a "T" separator, for example "...T06:00:00".
		cache.put("sun_rise", today + "T06:00:00");
		cache.put("sun_set", today + "T18:00:00");
		cache.put("temp_value", temp);
		cache.put("wea_icon", icon);
		cache.put("wea_num", "800");
		cache.put("speed_name", "Light breeze");
		// addCity stores both rows and returns the new city's idx, which the forecast rows below
		// point to.
		String idx = Companion.addCity(app(), myWeather, cache);
		Calendar day = Calendar.getInstance();
		// Days run from today, one a day, with temperatures 19, 18, 17 and so on (20 - i).
		for (int i = 1; i <= MyFunc.forecastDay; i++) {
			insert("myweather_db", "myWeather_forecast_day", "myWeather_id", idx, "day_date", DAY.format(day.getTime()),
					"temp_value", String.valueOf(20 - i), "wea_icon", icon);
			day.add(Calendar.DATE, 1);
		}
		Calendar slot = Calendar.getInstance();
		// Slots start now and are 3 hours apart, with temperatures 29, 28 and so on (30 - i); the
		// space in the FULL format becomes "T" to match the time_from form.
		for (int i = 1; i <= MyFunc.time_section; i++) {
			insert("myweather_db", "myWeather_forecast_hour", "myWeather_id", idx, "time_from",
					FULL.format(slot.getTime()).replace(' ', 'T'), "temp_value", String.valueOf(30 - i), "wea_icon", icon);
			slot.add(Calendar.HOUR_OF_DAY, 3);
		}
		return idx;
	}

	/** The launcher's part: binds a new widget id to the kind's provider. */
	static int place(Class<? extends AppWidgetProvider> kind, int id) {
		AppWidgetManager manager = AppWidgetManager.getInstance(app());
		// Without this permission the shadow would refuse the bind below.
		shadowOf(manager).setAllowedToBindAppWidgets(true);
		manager.bindAppWidgetIdIfAllowed(id, new ComponentName(app(), kind));
		// The caller picks the id and gets it back unchanged, so place can be nested inside other
		// calls.
		return id;
	}

	/**
	 * Opens the kind's setup screen as the launcher would: a configure intent with the widget id,
	 * run through create, start and resume.
	 */
	static <T extends Activity> T open(Class<T> screen, int widgetId) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * With the full companion holding Taipei and then Oslo (UTC, -3.2°, 13n), picks Oslo on the
	 * kind's setup screen and waits for the screen to finish.
	 */
	static Activity setUpWidget(Class<? extends Activity> screen, int widgetId) throws InterruptedException {
		fullCompanion("en");
		city("AS", "city_1", "Taipei City", null, "21.6", "01d");
		city("EU", "N/A", "Oslo", null, "-3.2", "13n");
		Activity activity = open(screen, widgetId);
		ListView list = (ListView) activity.findViewById(R.id.listview);
		// Item 1 is Oslo, the second city added; clicking the adapter's own view goes through the
		// screen's item listener.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// Setup ends when the screen finishes itself after the choice.
		await(activity::isFinishing);
		return activity;
	}

	/** The host keeps only the views of a widget's last full update, as the system does. */
	static void recreateViewsOnFullUpdate() {
		shadowOf(AppWidgetManager.getInstance(app())).setAlwaysRecreateViewsDuringUpdate(true);
	}

	/** The kind's redraw on data change, as its MyService observer calls it. */
	static void notifySrcDBChanged(Class<? extends AppWidgetProvider> kind) throws ReflectiveOperationException {
		// Each kind declares its own static notifySrcDBChanged(Context) with no shared type, so it
		// is found by reflection and invoked with a null target. A kind without it throws
		// NoSuchMethodException.
		kind.getMethod("notifySrcDBChanged", Context.class).invoke(null, app());
	}

	/** What a widget's button sends: its action, with the kind's data scheme and the widget's id. */
	static Intent button(Class<? extends AppWidgetProvider> kind, int widgetId, String action) {
		String scheme = "widget_scheme_" + kind.getSimpleName().substring("Widget_".length());
		return new Intent(action, Uri.parse(scheme + "://widget/id/" + widgetId))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	}

	static View view(int widgetId) {
		// The view the shadow host last built for this id; with recreation on, that is the last
		// full update's.
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
	}

	static String text(int widgetId, int viewId) {
		// The view id must name a TextView in the widget's layout, otherwise the cast throws.
		return ((TextView) view(widgetId).findViewById(viewId)).getText().toString();
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of a 50 ms sleep, about ten seconds: each round runs the looper's
		// queued work, and the sleep lets other threads move on.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		// The check is repeated so that a condition that became true during the last round still
		// passes.
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}
}
