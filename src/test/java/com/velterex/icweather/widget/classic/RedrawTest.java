/*
 * Checks that a widget follows writes to the companion's myWeather table while its kind's service
 * observes it. redraws sets a widget up on Oslo with Taipei before it, adds Lima and Quito, starts
 * the service, and then renames and deletes cities through the notifying URI. After each write it
 * waits for the city text the widget should move to. The second test checks, without the service,
 * that two widgets of a kind each draw only their own city's weather.
 */
package com.velterex.icweather.widget.classic;

import static com.velterex.icweather.widget.classic.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.net.Uri;

import companion.Companion;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Redraw on data change: the kind's MyService observes the companion, and a notifying write makes
 * notifySrcDBChanged redraw the widget, buttons included; a deleted city moves on to the next (one
 * with no state or city id shows its own name), then the first; with no cities left the
 * placeholder shows.
 */
public class RedrawTest extends WidgetHostCase {

	private static Uri myWeather() {
		// Every write in redraws goes through this URI with notify=true, the form of write the
		// service's observer is expected to react to.
		return Uri.parse(Companion.uri(app(), "myweather_db", "myWeather") + "?notify=true");
	}

	private static void redraws(Class<? extends Activity> screen, Class<? extends AppWidgetProvider> kind,
			Class<? extends Service> service) throws InterruptedException {
		recreateViewsOnFullUpdate();
		int id = place(kind, 4);
		setUpWidget(screen, id);
		// The idx that the setup screen stored for the chosen Oslo.
		String oslo = SYSInfo.getDefSharedPref(app(), id, "gridIdx", "");
		// Lima has no state or city id and Quito has "N/A"; both are added after Oslo, so Lima is
		// the city that follows it.
		String lima = city("SA", null, "Lima", null, "18", "02d");
		String quito = city("SA", "N/A", "Quito", null, "14", "03d");
		// The service starts after the cities are added, so its observer only sees the writes
		// below.
		Robolectric.buildService(service).create().startCommand(0, 1);

		ContentValues rename = new ContentValues();
		rename.put("custom_cityName", "Oslo Centre");
		// Sets a custom name on Oslo's row only; the widget is expected to show it in place of the
		// stored city name.
		app().getContentResolver().update(myWeather(), rename, "idx=?", new String[] { oslo });
		await(() -> "Oslo Centre".equals(text(id, R.id.gridCity)));
		assertTrue(view(id).findViewById(R.id.update).hasOnClickListeners());

		app().getContentResolver().delete(myWeather(), "idx=?", new String[] { oslo });
		// Deleting the widget's city moves it to the next city, Lima, which shows its own stored
		// name.
		await(() -> "Lima".equals(text(id, R.id.gridCity)));

		app().getContentResolver().delete(myWeather(), "idx in (?, ?)", new String[] { lima, quito });
		// With only Taipei left, the widget falls back to the first city and shows "Taipei", the
		// city_en of the idx 1 city row from fullCompanion, not the stored "Taipei City".
		await(() -> "Taipei".equals(text(id, R.id.gridCity)));

		app().getContentResolver().delete(myWeather(), null, null);
		// A delete with no selection empties the table, leaving the placeholder text.
		await(() -> "N/A".equals(text(id, R.id.gridCity)));
	}

	/** Two widgets of a kind, the second on a city with no temperature cached: it shows none. */
	@Test
	public void eachWidgetShowsOnlyItsOwnCitysWeather() throws ReflectiveOperationException {
		recreateViewsOnFullUpdate();
		fullCompanion("en");
		String oslo = city("EU", "N/A", "Oslo", null, "-3.2", "13n");
		// Lima's cached temperature is null, so its widget has no temperature to show.
		String lima = city("SA", "N/A", "Lima", null, null, "02d");
		for (Class<? extends AppWidgetProvider> kind : KINDS) {
			if (kind == Widget_time_2_1.class)
				continue; // shows no temperature
			// Ids 30 and 31 are bound again for each kind, and each is pointed at a city directly
			// through gridIdx instead of through a setup screen.
			SYSInfo.setDefSharedPref(app(), place(kind, 30), "gridIdx", oslo);
			SYSInfo.setDefSharedPref(app(), place(kind, 31), "gridIdx", lima);
			notifySrcDBChanged(kind);
			assertEquals(kind.getSimpleName(), "Lima", text(31, R.id.gridCity));
			// An empty temperature on Lima's widget shows that Oslo's -3.2 did not carry over from
			// the widget drawn just before it.
			assertEquals(kind.getSimpleName(), "", text(31, R.id.gridTemp));
		}
	}

	@Test
	public void redraws1x1() throws InterruptedException {
		redraws(Configure_1_1.class, Widget_1_1.class, Widget_1_1.MyService.class);
	}

	@Test
	public void redraws2x2() throws InterruptedException {
		redraws(Configure_2_2.class, Widget_2_2.class, Widget_2_2.MyService.class);
	}

	@Test
	public void redraws4x2() throws InterruptedException {
		redraws(Configure_4_2.class, Widget_4_2.class, Widget_4_2.MyService.class);
	}

	@Test
	public void redrawsHours() throws InterruptedException {
		redraws(Configure_hour_4_1.class, Widget_hour_4_1.class, Widget_hour_4_1.MyService.class);
	}

	@Test
	public void redrawsTime() throws InterruptedException {
		redraws(Configure_time_2_1.class, Widget_time_2_1.class, Widget_time_2_1.MyService.class);
	}

	@Test
	public void redrawsWeather() throws InterruptedException {
		redraws(Configure_weather_2_1.class, Widget_weather_2_1.class, Widget_weather_2_1.MyService.class);
	}

	@Test
	public void redrawsWeek() throws InterruptedException {
		redraws(Configure_week_4_1.class, Widget_week_4_1.class, Widget_week_4_1.MyService.class);
	}
}
