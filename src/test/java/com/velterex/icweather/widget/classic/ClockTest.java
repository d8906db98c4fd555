/*
 * Checks that a widget's own alarm moves its stored clock on and redraws the whole widget, and
 * that the system's own update does not move it. Each per-kind test goes through tick, which
 * configures a widget on Oslo, fires the next scheduled alarm and waits for the "gridFullTime"
 * preference to reach the old value plus that kind's step. The step is 30 minutes for the 1x1 and
 * weather kinds and 1 minute for the others. Each test then checks one or two fields that only a
 * full redraw would fill.
 */
package com.velterex.icweather.widget.classic;

import static com.velterex.icweather.widget.classic.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;

import java.util.Date;

import org.junit.Test;

/**
 * The clock tick: the widget's alarm sends APPWIDGET_UPDATE with its data URI; onUpdate redraws,
 * buttons included.
 */
public class ClockTest extends WidgetHostCase {

	/** Sets a widget up, fires its alarm, and returns the id once the stored time has moved on. */
	private static int tick(Class<? extends Activity> screen, Class<? extends AppWidgetProvider> kind, int minutes)
			throws Exception {
		// With views rebuilt on every full update, the city text and the click listener checked
		// below can only come from the redraw the alarm caused.
		recreateViewsOnFullUpdate();
		int id = place(kind, 5);
		setUpWidget(screen, id);
		String before = SYSInfo.getDefSharedPref(app(), id, "gridFullTime", "");
		// The expected value is the stored time plus the step, in milliseconds; the long literal
		// keeps minutes * 60000 in long arithmetic. For example, 12:00:00 with minutes 30 gives
		// 12:30:00.
		String expected = FULL.format(new Date(FULL.parse(before).getTime() + minutes * 60000L));
		// Fires whichever alarm is due first; in this test the only widget is the one set up
		// above.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		// The redraw can finish after the alarm's delivery returns, so this polls and fails with
		// "timed out" after ten seconds.
		await(() -> expected.equals(SYSInfo.getDefSharedPref(app(), id, "gridFullTime", "")));
		assertEquals("Oslo", text(id, R.id.gridCity));
		// A listener on the refresh button shows that the redraw bound the buttons again, not only
		// the texts.
		assertTrue(view(id).findViewById(R.id.update).hasOnClickListeners());
		return id;
	}

	/** The system's own update (on placement, after boot or an app update) moves no clock on. */
	@Test
	public void aSystemUpdateLeavesEachClockOnTheCitysTime() throws Exception {
		// Each kind gets its own id, 20 to 26, and is drawn once through notifySrcDBChanged before
		// the system update arrives.
		fullCompanion("en");
		city("EU", "N/A", "Oslo", null, "-3.2", "13n");
		for (int k = 0; k < KINDS.size(); k++) {
			int id = place(KINDS.get(k), 20 + k);
			notifySrcDBChanged(KINDS.get(k));
			long drawn = FULL.parse(SYSInfo.getDefSharedPref(app(), id, "gridFullTime", "")).getTime();
			broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
					.setComponent(new ComponentName(app(), KINDS.get(k)))
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
			// Only the real time spent between the two reads may separate the values; a tick of
			// one minute or more would fail the 30000 ms bound.
			long moved = FULL.parse(SYSInfo.getDefSharedPref(app(), id, "gridFullTime", "")).getTime() - drawn;
			assertTrue(KINDS.get(k).getSimpleName() + " " + moved, moved < 30000);
		}
	}

	/**
	 * Cuts the stored full time to hours and minutes, for example 12:31:05 to "12:31", the form
	 * the gridTime view shows.
	 */
	private static String shownTime(int id) throws Exception {
		return HOUR_MINUTE.format(FULL.parse(SYSInfo.getDefSharedPref(app(), id, "gridFullTime", "")));
	}

	@Test
	public void ticks1x1() throws Exception {
		int id = tick(Configure_1_1.class, Widget_1_1.class, 30);
		// Oslo's cached "-3.2" is shown as "-3°".
		assertEquals("-3°", text(id, R.id.gridTemp));
	}

	@Test
	public void ticks2x2() throws Exception {
		int id = tick(Configure_2_2.class, Widget_2_2.class, 1);
		assertEquals(shownTime(id), text(id, R.id.gridTime));
		assertEquals("-3°", text(id, R.id.gridTemp));
	}

	@Test
	public void ticks4x2() throws Exception {
		int id = tick(Configure_4_2.class, Widget_4_2.class, 1);
		assertEquals(shownTime(id), text(id, R.id.gridTime));
		// The 06:00 sunrise that Fixture.city caches for every city.
		assertEquals("06:00", text(id, R.id.gridSunrise));
	}

	@Test
	public void ticksHours() throws Exception {
		int id = tick(Configure_hour_4_1.class, Widget_hour_4_1.class, 1);
		assertEquals(shownTime(id), text(id, R.id.gridTime));
		// The first hourly slot, 30 - 1 in Fixture.city's hour loop.
		assertEquals("29°", text(id, R.id.gridTemp_1));
	}

	@Test
	public void ticksTime() throws Exception {
		int id = tick(Configure_time_2_1.class, Widget_time_2_1.class, 1);
		assertEquals(shownTime(id), text(id, R.id.gridTime));
	}

	@Test
	public void ticksWeather() throws Exception {
		int id = tick(Configure_weather_2_1.class, Widget_weather_2_1.class, 30);
		assertEquals("-3°", text(id, R.id.gridTemp));
	}

	@Test
	public void ticksWeek() throws Exception {
		int id = tick(Configure_week_4_1.class, Widget_week_4_1.class, 1);
		assertEquals(shownTime(id), text(id, R.id.gridTime));
		// The first forecast day, 20 - 1 in Fixture.city's day loop.
		assertEquals("19°", text(id, R.id.gridTemp_1));
	}
}
