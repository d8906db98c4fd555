package com.velterex.icweather.widget.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import weather.WeatherServer;

/** The refresh button: the parsing it rests on, the job end to end, and no network. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
	private static final String[] KINDS = {"1_1", "2_2", "4_2", "hour_4_1", "time_2_1", "weather_2_1", "week_4_1"};

	private final Context context = RuntimeEnvironment.getApplication();
	private WeatherServer server;

	@Before
	public void startServer() throws Exception {
		server = new WeatherServer();
	}

	@After
	public void stopServer() {
		server.close();
	}

	/** Runs the main looper until done holds, for at most the given seconds. */
	private static void idleUntil(java.util.function.BooleanSupplier done, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 50 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void refreshParseKeepsAtMostTheSlotsAndStoresTheForecastSkyUnderCurrentNames() throws Exception {
		// Two days of forecast: fewer days than asked for, more 3-hour slots than kept.
		server.setPlace("25.03", "121.56", new WeatherServer.Place(21.5, 18, 25, "light rain", "10d",
				75, "broken clouds", LocalTime.of(5, 40), LocalTime.of(18, 10), 2));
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
		parse.mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				assertEquals(1, msg.what);
				result[0] = msg.getData();
			}
		};
		parse.start();
		idleUntil(() -> result[0] != null, 10);
		assertNotNull(result[0]);
		List<?> all = result[0].getParcelableArrayList("tStatus");
		assertEquals(3, all.size());

		Map<String, Object> current = ((List<Map<String, Object>>) all.get(0)).get(0);
		assertEquals("3", current.get("API_idx"));
		assertEquals("21.50", current.get("temp_value"));
		assertEquals("75", current.get("cloud_value"));
		assertEquals("broken clouds", current.get("cloud_name"));

		List<Map<String, Object>> days = (List<Map<String, Object>>) all.get(1);
		assertEquals(MyFunc.forecastDay + 1, days.size());
		assertEquals(LocalDate.parse((String) days.get(1).get("day_date")).plusDays(1).toString(), days.get(2).get("day_date"));
		for (int i = 1; i <= 2; i++) {
			assertEquals("10d", days.get(i).get("wea_icon"));
			assertEquals("light rain", days.get(i).get("wea_value"));
			assertEquals("75", days.get(i).get("cloud_value"));
			assertEquals("broken clouds", days.get(i).get("cloud_name"));
		}
		for (int i = 3; i <= MyFunc.forecastDay; i++) {
			assertTrue("day " + i, days.get(i).isEmpty());
		}

		List<Map<String, Object>> hours = (List<Map<String, Object>>) all.get(2);
		assertEquals(MyFunc.time_section + 1, hours.size());
		LocalDateTime first = LocalDateTime.parse((String) hours.get(1).get("time_from"));
		assertEquals(first.plusHours(3 * MyFunc.time_section), LocalDateTime.parse((String) hours.get(MyFunc.time_section).get("time_to")));
		assertEquals("10d", hours.get(MyFunc.time_section).get("wea_icon"));
		assertEquals("75", hours.get(MyFunc.time_section).get("cloud_value"));
	}

	@Test
	public void refreshWithoutNetworkShowsNetErrAndFetchesNothing() throws Exception {
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		for (int i = 0; i < KINDS.length; i++) {
			Intent click = new Intent(SYSInfo.ACTION_WIDGET_UPDATE, Uri.parse("widget_scheme_" + KINDS[i] + "://widget/id/1"))
					.setClassName(context, "com.velterex.icweather.widget.classic.Widget_" + KINDS[i]);
			click.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
			context.sendBroadcast(click);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(KINDS[i], i + 1, ShadowToast.shownToastCount());
			assertEquals(context.getString(R.string.strNetErr), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(0, server.requests());
	}
}
