/*
 * Covers the refresh button from the parsing and storing it relies on to the full job, its
 * failures and the case with no network. A local WeatherServer is started for each test and closed
 * after it; its request count tells whether a fetch reached it. staleWidget backdates a city's
 * cache and server time so a click must fetch. click sends the button's broadcast, and run or a
 * manual loop drives the main looper while the refresh thread works. Results are read back from
 * the companion's tables through rows.
 */
package com.velterex.icweather.widget.classic;

import static com.velterex.icweather.widget.classic.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import companion.Companion;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import weather.WeatherServer;

/** The refresh button: the parsing and storing it rests on, the job end to end, its failures, and no network. */
public class RefreshTest extends WidgetHostCase {

	private final Context context = app();
	private WeatherServer server;

	@Before
	public void startServer() throws Exception {
		// A fresh server per test keeps each test's request count starting from zero.
		server = new WeatherServer();
	}

	@After
	public void stopServer() {
		server.close();
	}

	/** A widget of the kind showing a city whose cached weather and server time are over ten minutes old. */
	private String staleWidget(Class<? extends AppWidgetProvider> kind, int widgetId) {
		String idx = city("AS", "city_1", "Taipei City", null, "21.6", "01d");
		ContentValues cache = new ContentValues();
		// One second past MyFunc.tenMins in the past, so the cache counts as stale.
		cache.put("lstTime", String.valueOf(System.currentTimeMillis() - MyFunc.tenMins - 1000));
		context.getContentResolver().update(Companion.uri(context, "myweather_db", "cache_myWeather"), cache, "myWeather_id=" + idx, null);
		ContentValues city = new ContentValues();
		// A server time and user time far in the past, so the refresh has to overwrite both.
		city.put("serverTime", "2000-01-01 00:00:00");
		city.put("userTimeInMillis", "0");
		context.getContentResolver().update(Companion.uri(context, "myweather_db", "myWeather"), city, "idx=" + idx, null);
		// Binds the id and points it at the stale city in a single step.
		SYSInfo.setDefSharedPref(context, place(kind, widgetId), "gridIdx", idx);
		return idx;
	}

	/** The broadcast of the widget's refresh button, which the kind's manifest filter takes by its data scheme. */
	private void click(Class<? extends AppWidgetProvider> kind, int widgetId) {
		// The broadcast is only sent here; the caller must drive the looper for the receiver to
		// run.
		context.sendBroadcast(button(kind, widgetId, SYSInfo.ACTION_WIDGET_UPDATE));
	}

	/** Idles the main looper for about this much real time, while the widget's threads run. */
	private static void run(long millis) throws InterruptedException {
		// Each round moves the looper's clock 200 ms and sleeps 20 ms of real time, so run(4000)
		// makes at most 200 rounds, about 40 s on the looper's clock.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Whether the widget shows its refresh button again, the spinner gone. */
	private static boolean buttonBack(int widgetId) {
		return view(widgetId).findViewById(R.id.update_anim).getVisibility() == View.GONE
				&& view(widgetId).findViewById(R.id.update).getVisibility() == View.VISIBLE;
	}

	/**
	 * Builds the selection by concatenation, so idx must be a bare number; each row is copied out
	 * before try-with-resources closes the cursor.
	 */
	private List<ContentValues> rows(String table, String column, String idx) {
		List<ContentValues> rows = new ArrayList<>();
		try (Cursor cursor = context.getContentResolver().query(Companion.uri(context, "myweather_db", table), null,
				column + "=" + idx, null, null)) {
			while (cursor.moveToNext()) {
				ContentValues row = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, row);
				rows.add(row);
			}
		}
		return rows;
	}

	@Test
	public void refreshFetchesStaleWeatherIntoTheCompanionWhileTheSpinnerRuns() throws Exception {
		fullCompanion("en");
		// Adds condition 501, the server's code for this place, so its English meaning can be
		// looked up when it is drawn.
		insert("globalweather_db", "weatherConditionCodes", "wid", "501", "mean_en", "moderate rain");
		// Fixture.city puts its cities at 25.05, 121.53, with clear sky (800) and a light breeze cached.
		server.setPlace("25.05", "121.53", new WeatherServer.Place(27.5, 24, 31, "moderate rain", 501, "10d",
				90, "overcast clouds", 5.5, "Gentle Breeze", LocalTime.of(21, 30), LocalTime.of(10, 20), MyFunc.forecastDay));
		// The services of the kinds that show the weather text and wind redraw them on the companion's change.
		Robolectric.buildService(Widget_2_2.MyService.class).create().startCommand(0, 1);
		// Only these two services run, and only these two kinds are checked for the weather text
		// and wind below.
		Robolectric.buildService(Widget_4_2.MyService.class).create().startCommand(0, 1);
		for (int k = 0; k < KINDS.size(); k++) {
			String kind = KINDS.get(k).getSimpleName();
			// Ids 10 to 16, one for each kind.
			int widgetId = 10 + k;
			String idx = staleWidget(KINDS.get(k), widgetId);
			// The count before the click, so the request check applies to this kind's refresh
			// alone.
			int requests = server.requests();
			long start = System.currentTimeMillis();
			click(KINDS.get(k), widgetId);

			// At most 750 rounds of 200 ms on the main looper's clock and 20 ms of real time. The
			// button's thread redraws the widget while this reads it, so only the end state (spinner
			// gone, button back, the last redraw's last two steps) ends the wait.
			Set<Integer> frames = new HashSet<>();
			for (int i = 0; i < 750; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				ImageView spinner = view(widgetId).findViewById(R.id.update_anim);
				// Each visible spinner image records the resource it came from; more than one
				// distinct resource means the animation changed frames.
				if (spinner.getVisibility() == View.VISIBLE && spinner.getDrawable() != null)
					frames.add(shadowOf(spinner.getDrawable()).getCreatedFromResId());
				else if (!frames.isEmpty() && spinner.getVisibility() == View.GONE
						&& view(widgetId).findViewById(R.id.update).getVisibility() == View.VISIBLE)
					break;
				Thread.sleep(20);
			}
			// More than one frame shows the spinner animated while the fetch ran.
			assertTrue(kind + " " + frames, frames.size() > 1);
			assertEquals(kind, View.GONE, view(widgetId).findViewById(R.id.update_anim).getVisibility());
			assertEquals(kind, View.VISIBLE, view(widgetId).findViewById(R.id.update).getVisibility());
			// One refresh is expected to make exactly four requests.
			assertEquals(kind, requests + 4, server.requests());

			ContentValues cache = rows("cache_myWeather", "myWeather_id", idx).get(0);
			// The server's 27.5 is stored with two decimals.
			assertEquals(kind, "27.50", cache.get("temp_value"));
			assertEquals(kind, "10d", cache.get("wea_icon"));
			assertEquals(kind, "501", cache.get("wea_num"));
			assertEquals(kind, "Gentle Breeze", cache.get("speed_name"));
			if (kind.equals("Widget_2_2") || kind.equals("Widget_4_2")) {
				await(() -> "moderate rain".equals(text(widgetId, R.id.gridWeaValue)));
				assertEquals(kind, "Gentle Breeze", text(widgetId, R.id.gridWind));
			}
			// The server's 21:30 sunrise replaces the cached 06:00.
			assertTrue(kind, cache.getAsString("sun_rise").endsWith("T21:30:00"));
			List<ContentValues> days = rows("myWeather_forecast_day", "myWeather_id", idx);
			assertEquals(kind, MyFunc.forecastDay, days.size());
			for (int i = 0; i < days.size(); i++) {
				// Day rows must be consecutive dates counted from the first row.
				assertEquals(kind, LocalDate.parse(days.get(0).getAsString("day_date")).plusDays(i).toString(), days.get(i).get("day_date"));
				assertEquals(kind, "27.50", days.get(i).get("temp_value"));
			}
			List<ContentValues> hours = rows("myWeather_forecast_hour", "myWeather_id", idx);
			assertEquals(kind, MyFunc.time_section, hours.size());
			LocalDateTime first = LocalDateTime.parse(hours.get(0).getAsString("time_from"));
			for (int i = 0; i < hours.size(); i++) {
				// Hour slots must be 3 hours apart from the first one, for example 00:00, 03:00,
				// 06:00.
				assertEquals(kind, first.plusHours(3 * i), LocalDateTime.parse(hours.get(i).getAsString("time_from")));
				assertEquals(kind, "10d", hours.get(i).get("wea_icon"));
			}
			ContentValues city = rows("myWeather", "idx", idx).get(0);
			// serverTime is read as UTC and must lie within a minute of the click;
			// userTimeInMillis must not be earlier than the click.
			long serverTime = LocalDateTime.parse(city.getAsString("serverTime").replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli();
			assertTrue(kind, Math.abs(serverTime - start) < 60000);
			assertTrue(kind, Long.parseLong(city.getAsString("userTimeInMillis")) >= start);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void refreshParseKeepsAtMostTheSlotsAndStoresTheForecastSkyUnderCurrentNames() throws Exception {
		// Two days of forecast: fewer days than asked for, more 3-hour slots than kept.
		server.setPlace("25.03", "121.56", new WeatherServer.Place(21.5, 18, 25, "light rain", 500, "10d",
				75, "broken clouds", 3.6, "Gentle Breeze", LocalTime.of(5, 40), LocalTime.of(18, 10), 2));
		// A refresh request for idx "3" at the server's second place, asking for metric units in
		// XML.
		APISetting api = new APISetting();
		api.lang = "en";
		api.mode = "xml";
		api.units = "metric";
		api.isFromRefresh = true;
		api.idx = "3";
		api.lat = "25.03";
		api.lon = "121.56";
		DataReceiveNParse parse = new DataReceiveNParse(context, api);
		Bundle[] result = new Bundle[1];
		// The parse reports on the main looper; an assertion that fails here is thrown while await
		// idles the looper, so it fails the test.
		parse.mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				assertEquals(1, msg.what);
				result[0] = msg.getData();
			}
		};
		parse.start();
		// await idles the main looper, which lets the message reach the handler above.
		await(() -> result[0] != null);
		List<?> all = result[0].getParcelableArrayList("tStatus");
		// Three lists: current weather, days and hours.
		assertEquals(3, all.size());

		Map<String, Object> current = ((List<Map<String, Object>>) all.get(0)).get(0);
		assertEquals("3", current.get("API_idx"));
		assertEquals("21.50", current.get("temp_value"));
		assertEquals("75", current.get("cloud_value"));
		assertEquals("broken clouds", current.get("cloud_name"));

		List<Map<String, Object>> days = (List<Map<String, Object>>) all.get(1);
		// Index 0 plus one entry for each day asked for; the server sends two days, so only
		// entries 1 and 2 carry values.
		assertEquals(MyFunc.forecastDay + 1, days.size());
		// The second day is the first day plus one.
		assertEquals(LocalDate.parse((String) days.get(1).get("day_date")).plusDays(1).toString(), days.get(2).get("day_date"));
		// Both forecast days take the current weather's values for the sky and cloud keys.
		for (int i = 1; i <= 2; i++) {
			assertEquals("10d", days.get(i).get("wea_icon"));
			assertEquals("light rain", days.get(i).get("wea_value"));
			assertEquals("75", days.get(i).get("cloud_value"));
			assertEquals("broken clouds", days.get(i).get("cloud_name"));
		}
		for (int i = 3; i <= MyFunc.forecastDay; i++) {
			// Days the server did not send stay as empty maps instead of being dropped.
			assertTrue("day " + i, days.get(i).isEmpty());
		}

		List<Map<String, Object>> hours = (List<Map<String, Object>>) all.get(2);
		// One entry more than time_section, and slots past time_section are not kept: the last one
		// ends time_section slots of 3 hours after the first, 24 hours if time_section is 8.
		assertEquals(MyFunc.time_section + 1, hours.size());
		LocalDateTime first = LocalDateTime.parse((String) hours.get(1).get("time_from"));
		assertEquals(first.plusHours(3 * MyFunc.time_section), LocalDateTime.parse((String) hours.get(MyFunc.time_section).get("time_to")));
		assertEquals("10d", hours.get(MyFunc.time_section).get("wea_icon"));
		assertEquals("75", hours.get(MyFunc.time_section).get("cloud_value"));
	}

	@Test
	public void refreshWithoutNetworkShowsNetErrAndFetchesNothing() throws Exception {
		fullCompanion("en");
		// With no active network the click shows a toast instead of fetching.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		for (int k = 0; k < KINDS.size(); k++) {
			staleWidget(KINDS.get(k), 10 + k);
			click(KINDS.get(k), 10 + k);
			// Idling delivers the broadcast, and each click must add exactly one toast, k + 1
			// after the k-th kind.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(KINDS.get(k).getSimpleName(), k + 1, ShadowToast.shownToastCount());
			assertEquals(context.getString(R.string.strNetErr), ShadowToast.getTextOfLatestToast());
		}
		Thread.sleep(1000); // a fetch, had one started, would have reached the server by now
		// Not one request reached the server for any kind.
		assertEquals(0, server.requests());
	}

	@Test
	public void refreshWithNothingToFetchOrTheServiceDownGivesTheButtonBackBeforeTheTenSecondWait() throws Exception {
		fullCompanion("en");
		// Weather fetched just now: there is nothing to fetch.
		String idx = city("AS", "city_1", "Taipei City", null, "21.6", "01d");
		// The city was fetched just now, so the click finds nothing stale.
		SYSInfo.setDefSharedPref(context, place(Widget_2_2.class, 10), "gridIdx", idx);
		click(Widget_2_2.class, 10);
		run(4000);
		// Four seconds is less than the ten-second wait, so a button that is back proves the
		// refresh ended early.
		assertTrue(buttonBack(10));
		assertEquals(0, server.requests());

		// Stale weather, and the service cannot be reached: the fetch fails at once.
		staleWidget(Widget_week_4_1.class, 11);
		// Closing the server makes it unreachable, so the stale widget's fetch fails.
		server.close();
		click(Widget_week_4_1.class, 11);
		run(4000);
		assertTrue(buttonBack(11));
	}

	@Test
	public void refreshWhoseForecastsTheServiceRefusesStopsAskingWhenTheButtonGivesUp() throws Exception {
		fullCompanion("en");
		server.setPlace("25.05", "121.53", new WeatherServer.Place(27.5, 24, 31, "moderate rain", 501, "10d",
				90, "overcast clouds", 5.5, "Gentle Breeze", LocalTime.of(21, 30), LocalTime.of(10, 20), MyFunc.forecastDay));
		staleWidget(Widget_4_2.class, 12);
		// The key's rate runs out after the current weather, so both forecasts answer 429.
		server.allowCalls(1);
		click(Widget_4_2.class, 12);
		run(12000); // the button's thread gives up after ten seconds
		assertTrue(buttonBack(12));
		// The count once the button is back; no further request may come in the next three
		// seconds.
		int requests = server.requests();
		run(3000);
		assertEquals(requests, server.requests());
	}

	@Test
	public void refreshStoresEachForecastRowWithOnlyItsOwnValues() {
		fullCompanion("en");
		ArrayList<Map<String, Object>> days = new ArrayList<>();
		ArrayList<Map<String, Object>> hours = new ArrayList<>();
		// Index 0 of each list carries only lstTime, which each stored row is expected to receive.
		days.add(Map.of("lstTime", "1"));
		hours.add(Map.of("lstTime", "1"));
		// Rain on the first day and in the first slot only: dry ones come with no precipitation value.
		days.add(Map.of("day_date", "2026-03-01", "prec_value", "2.5"));
		hours.add(Map.of("time_from", "2026-03-01T00:00:00", "prec_value", "0.4"));
		for (int i = 2; i < MyFunc.forecastDay; i++)
			days.add(Map.of("day_date", "2026-03-0" + i));
		days.add(Map.of()); // the service sent one day fewer than asked: that day stores no row
		for (int i = 2; i <= MyFunc.time_section; i++)
			hours.add(Map.of("time_from", "2026-03-01T0" + i + ":00:00"));
		SQL_CONTENT_REC db = new SQL_CONTENT_REC(context);
		// Both forecast lists are stored for city idx "9", which exists in no myWeather row.
		db.insertMyWeaForecastDay(days, "9");
		db.insertMyWeaForecastHour(hours, "9");
		for (String table : new String[] { "myWeather_forecast_day", "myWeather_forecast_hour" }) {
			List<ContentValues> stored = rows(table, "myWeather_id", "9");
			// Stored row 0 holds the first day or slot with its own rain value.
			assertEquals(table, table.endsWith("day") ? "2.5" : "0.4", stored.get(0).get("prec_value"));
			// The second row has no rain value, so nothing from the first row carries over.
			assertNull(table, stored.get(1).get("prec_value"));
			assertEquals(table, "1", stored.get(1).get("lstTime"));
			// The empty day map stores no row, so days give forecastDay - 1 rows and hours give
			// time_section rows.
			assertEquals(table, table.endsWith("day") ? MyFunc.forecastDay - 1 : MyFunc.time_section, stored.size());
		}
	}
}
