/*
 * Drives each widget kind's setup screen with the Fixture helpers: fullCompanion and city fill the
 * companion, place binds a widget id to a provider, and open starts the matching Configure screen
 * on it. Tests check the rows the list adapter builds, the cancel path when no cities are saved,
 * and the trial companion's redirect to DownloadDialog. Through pick they also check what a chosen
 * city leaves behind: the result intent, the drawn texts and the repeating update alarm. Tests
 * that depend on the time read the clock both before and after setup, so a rollover during setup
 * still passes.
 */
package com.velterex.icweather.widget.classic;

import static com.velterex.icweather.widget.classic.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import companion.Companion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Setting up a widget: the companion's cities listed by Configure_<kind>, one picked. */
public class SetupTest extends WidgetHostCase {

	/**
	 * Builds a fresh row view from the adapter at the position and reads one of its TextViews. The
	 * cast fails if viewId names some other kind of view.
	 */
	private static String row(ListView list, int position, int viewId) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
	}

	@Test
	public void listsTheCompanionsCitiesInItsLanguage() {
		fullCompanion("tw");
		city("NA", "state_2", "Sacramento", null, "30", "01d");
		city("AS", "city_1", "Taipei City", null, "21.6", "01d");
		city("AS", "city_1", "Taipei City", "Home", "21.6", "01d");
		city("EU", "N/A", "Lonely", null, "5", "01d");
		// The list is read from the setup screen that was opened for widget id 7.
		ListView list = (ListView) open(Configure_1_1.class, place(Widget_1_1.class, 7)).findViewById(R.id.listview);

		// Cities added as NA, AS, AS, EU are asserted in continent order AS, AS, EU, NA, not in
		// the order they were added.
		assertEquals(4, list.getAdapter().getCount());
		// Under "tw" the names come from the localized rows that state_2 and city_1 point at.
		assertEquals("臺北", row(list, 0, R.id.city));
		assertEquals("臺灣", row(list, 0, R.id.country));
		// The custom name "Home" stands in place of the localized city name.
		assertEquals("Home", row(list, 1, R.id.city));
		// A city whose id is "N/A" keeps its own name, with "XX" as its country.
		assertEquals("Lonely", row(list, 2, R.id.city));
		assertEquals("XX", row(list, 2, R.id.country));
		assertEquals("加州", row(list, 3, R.id.city));
		assertEquals("美國", row(list, 3, R.id.country));
	}

	/** Each kind's setup screen and widget provider. */
	private static final Class<?>[][] KINDS = {
			{ Configure_1_1.class, Widget_1_1.class }, { Configure_2_2.class, Widget_2_2.class },
			{ Configure_4_2.class, Widget_4_2.class }, { Configure_hour_4_1.class, Widget_hour_4_1.class },
			{ Configure_time_2_1.class, Widget_time_2_1.class },
			{ Configure_weather_2_1.class, Widget_weather_2_1.class },
			{ Configure_week_4_1.class, Widget_week_4_1.class } };

	private static Activity openKind(Class<?>[] kind, int id) {
		// kind[0] must be the screen and kind[1] the provider, as KINDS pairs them; asSubclass
		// throws ClassCastException if a pair is swapped.
		return open(kind[0].asSubclass(Activity.class), place(kind[1].asSubclass(AppWidgetProvider.class), id));
	}

	/**
	 * A city without a state/city id and one whose id names no localized row are listed by their
	 * own names on every kind's setup screen, and picking the second sets the widget up.
	 */
	@Test
	public void listsCitiesWithoutALocalizedNameByTheirOwn() throws InterruptedException {
		fullCompanion("en");
		city("AS", null, "Hsinchu", null, "20", "01d");
		city("EU", "city_99", "Bergen", null, "4", "01d");
		for (int k = 0; k < KINDS.length; k++) {
			// The ids 20 + k give each kind a widget id of its own, from 20 to 26.
			Activity activity = openKind(KINDS[k], 20 + k);
			ListView list = (ListView) activity.findViewById(R.id.listview);
			assertEquals("Hsinchu", row(list, 0, R.id.city));
			assertEquals("XX", row(list, 0, R.id.country));
			assertEquals("Bergen", row(list, 1, R.id.city));
			assertEquals("XX", row(list, 1, R.id.country));
			// Position 1 is Bergen, whose city_99 has no localized row, so this picks the harder
			// of the two cases.
			list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
			// The screen finishes asynchronously after the click, so the test waits before reading
			// the result code.
			await(activity::isFinishing);
			// The screen's class name is the assertion message, so a failure names the kind.
			assertEquals(KINDS[k][0].getName(), Activity.RESULT_OK, shadowOf(activity).getResultCode());
		}
	}

	/** With no cities saved, every kind's setup screen closes and tells the host it was cancelled. */
	@Test
	public void noCitiesCancelsTheSetup() {
		fullCompanion("en");
		for (int k = 0; k < KINDS.length; k++) {
			Activity activity = openKind(KINDS[k], 20 + k);
			assertTrue(activity.isFinishing());
			assertEquals(KINDS[k][0].getName(), Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		}
	}

	@Test
	public void theTrialCompanionOpensTheDownloadPrompt() {
		// Only the trial companion is installed here, without fullCompanion.
		Companion.installTrial(app());
		open(Configure_1_1.class, place(Widget_1_1.class, 7));
		assertEquals(DownloadDialog.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Picks the second city on the kind's setup screen: the widget is drawn and its repeating alarm
	 * armed, and the screen finishes with RESULT_OK and the widget id.
	 */
	private static int pick(Class<? extends Activity> screen, Class<? extends AppWidgetProvider> kind, long minutes)
			throws InterruptedException {
		// Widget id 9 is used for every kind; each test starts in a fresh Robolectric environment.
		int id = place(kind, 9);
		Activity activity = setUpWidget(screen, id);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals("Oslo", text(id, R.id.gridCity));
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The interval is the kind's minutes times 60000 ms: 30 minutes gives 1800000.
		assertEquals(minutes * 60000, alarm.getIntervalMs());
		Intent tick = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, tick.getAction());
		// The update alarm's data ends in the widget id, which ties the repeating tick to this one
		// widget.
		assertTrue(tick.getDataString().endsWith("://widget/id/" + id));
		return id;
	}

	@Test
	public void setsUp1x1() throws InterruptedException {
		// The 1x1 and weather kinds repeat every 30 minutes, and the others every minute.
		int id = pick(Configure_1_1.class, Widget_1_1.class, 30);
		assertEquals("-3°", text(id, R.id.gridTemp));
	}

	@Test
	public void setsUp2x2() throws InterruptedException {
		int id = pick(Configure_2_2.class, Widget_2_2.class, 1);
		assertEquals("-3°", text(id, R.id.gridTemp));
		assertEquals("clear sky", text(id, R.id.gridWeaValue));
		assertEquals("light breeze", text(id, R.id.gridWind));
	}

	@Test
	public void setsUp4x2() throws InterruptedException {
		int id = pick(Configure_4_2.class, Widget_4_2.class, 1);
		assertEquals("-3°", text(id, R.id.gridTemp));
		assertEquals("06:00", text(id, R.id.gridSunrise));
		assertEquals("18:00", text(id, R.id.gridSunset));
	}

	/**
	 * The labels of Fixture.city's forecast from now on, in the order it wrote them: every step
	 * of the calendar field, cut from the fixture's stored text.
	 */
	private static List<String> written(int field, int step, int count, SimpleDateFormat format, int from, int to) {
		List<String> labels = new ArrayList<>();
		// Starts from the current time and adds step of field once per label. For hours, 3 on
		// HOUR_OF_DAY gives labels for now, now + 3 h, now + 6 h and so on.
		Calendar slot = Calendar.getInstance();
		for (int i = 0; i < count; i++, slot.add(field, step))
			labels.add(format.format(slot.getTime()).substring(from, to).replace('-', '/'));
		return labels;
	}

	/** The forecast labels that the widget shows, slot by slot. */
	private static List<String> shown(int id, String tag, int count) {
		List<String> labels = new ArrayList<>();
		for (int i = 1; i <= count; i++)
			labels.add(text(id, app().getResources().getIdentifier(tag + "_" + i, "id", app().getPackageName())));
		return labels;
	}

	@Test
	public void setsUpHoursInTheirOrder() throws InterruptedException {
		// A Supplier so that the expected labels can be built both before and after setup.
		Supplier<List<String>> written = () -> written(Calendar.HOUR_OF_DAY, 3, MyFunc.time_section, FULL, 11, 13);
		List<String> before = written.get();
		int id = pick(Configure_hour_4_1.class, Widget_hour_4_1.class, 1);
		assertEquals("29°", text(id, R.id.gridTemp_1));
		assertEquals("22°", text(id, R.id.gridTemp_8));
		List<String> hours = shown(id, "gridHour", MyFunc.time_section);
		// Either list is accepted, because the clock can cross into another 3-hour slot while the
		// widget is set up.
		assertTrue(hours.toString(), hours.equals(before) || hours.equals(written.get()));
	}

	@Test
	public void setsUpTime() throws InterruptedException {
		String before = HOUR_MINUTE.format(new Date());
		int id = pick(Configure_time_2_1.class, Widget_time_2_1.class, 1);
		String shown = text(id, R.id.gridTime);
		// Either minute is accepted, because the clock can turn over while the widget is set up.
		assertTrue(shown, shown.equals(before) || shown.equals(HOUR_MINUTE.format(new Date())));
	}

	@Test
	public void setsUpWeather() throws InterruptedException {
		int id = pick(Configure_weather_2_1.class, Widget_weather_2_1.class, 30);
		assertEquals("-3°", text(id, R.id.gridTemp));
	}

	@Test
	public void setsUpWeekInItsOrder() throws InterruptedException {
		// Days step by one DATE from today, and forecastDay labels are built, cut from the DAY
		// format and with '-' turned into '/'.
		Supplier<List<String>> written = () -> written(Calendar.DATE, 1, MyFunc.forecastDay, DAY, 5, 10);
		List<String> before = written.get();
		int id = pick(Configure_week_4_1.class, Widget_week_4_1.class, 1);
		assertEquals("19°", text(id, R.id.gridTemp_1));
		assertEquals("13°", text(id, R.id.gridTemp_7));
		List<String> days = shown(id, "gridDay", MyFunc.forecastDay);
		assertTrue(days.toString(), days.equals(before) || days.equals(written.get()));
	}
}
