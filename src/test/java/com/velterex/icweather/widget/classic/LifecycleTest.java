/*
 * Drives a widget through the broadcasts and taps the system sends over its life. Taps are routed
 * to the companion on the widget's city, or to the download prompt when the full companion is
 * absent. The first widget copies the language and starts the kind's service, and the last one
 * removed cancels its alarm, drops its state and stops that service. Screen off and shutdown
 * cancel alarms, and screen on and boot rearm them. Outcomes are read from the started and stopped
 * activities and services that Robolectric records and from the shadow alarm list.
 */
package com.velterex.icweather.widget.classic;

import static com.velterex.icweather.widget.classic.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.RemoteViews;

import companion.Companion;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Tap to open, first widget, removal, screen off and on, shutdown and boot. */
public class LifecycleTest extends WidgetHostCase {

	/** What the system sends to one provider. */
	private static void send(Class<? extends AppWidgetProvider> kind, Intent intent) {
		// Setting the component makes the broadcast explicit, so only that kind's provider
		// receives it.
		broadcast(intent.setComponent(new ComponentName(app(), kind)));
	}

	private static Intent tap(int id) {
		// Clicks the background of the widget as drawn, lets the looper run its pending intent,
		// and returns the activity it started.
		view(id).findViewById(R.id.widget_bg).performClick();
		ShadowLooper.idleMainLooper();
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void tapOpensTheCompanionOnTheWidgetsCity() throws InterruptedException {
		int id = place(Widget_2_2.class, 8);
		setUpWidget(Configure_2_2.class, id);

		Intent open = tap(id);
		assertEquals(Companion.FULL + ".MyFragmentActivity", open.getComponent().getClassName());
		// Oslo's continent code, passed so that the companion opens on the widget's city.
		assertEquals("EU", open.getStringExtra("sContiCode"));

		// Once the companion's data is cleared, the same tap opens the companion's main screen and
		// the city text reads "N/A".
		Companion.clearData();
		assertEquals(Companion.FULL + ".MainActivity", tap(id).getComponent().getClassName());
		assertEquals("N/A", text(id, R.id.gridCity));
	}

	@Test
	public void tapWithoutTheFullCompanionOpensTheDownloadPrompt() {
		int id = place(Widget_2_2.class, 8);
		AppWidgetManager manager = AppWidgetManager.getInstance(app());
		// No companion is installed, so the widget is drawn directly: registerRemoteviewEvent
		// binds the click handlers on a bare 2x2 layout.
		manager.updateAppWidget(id, Widget_2_2.registerRemoteviewEvent(app(), id, manager,
				new RemoteViews(app().getPackageName(), R.layout.widget_2_2)));
		assertEquals(DownloadDialog.class.getName(), tap(id).getComponent().getClassName());

		// A trial install still leads to the prompt: only the full companion counts.
		Companion.installTrial(app());
		assertEquals(DownloadDialog.class.getName(), tap(id).getComponent().getClassName());
	}

	@Test
	public void tapOnAWidgetWithNoCityYetOpensTheCompanion() {
		fullCompanion("en");
		for (int k = 0; k < KINDS.size(); k++) {
			// No gridIdx is stored for the id, so each kind's open button has no city; id 20 is
			// bound again to each kind in turn.
			broadcast(button(KINDS.get(k), place(KINDS.get(k), 20), SYSInfo.ACTION_WIDGET_ICWEATHER));
			assertEquals(KINDS.get(k).getSimpleName(), Companion.FULL + ".MyFragmentActivity",
					shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** Boot redraws nothing, and every widget keeps what it shows. */
	@Test
	public void aBroadcastLeavesWhatEachWidgetShows() throws ReflectiveOperationException {
		recreateViewsOnFullUpdate();
		fullCompanion("en");
		city("EU", "N/A", "Oslo", null, "-3.2", "13n");
		for (int k = 0; k < KINDS.size(); k++) {
			place(KINDS.get(k), 20 + k);
			// Each widget is drawn on Oslo before boot, so anything the boot broadcast redrew
			// would replace what it shows.
			notifySrcDBChanged(KINDS.get(k));
		}
		// Sent without a component, so every receiver of the action gets it.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		for (int k = 0; k < KINDS.size(); k++)
			assertEquals(KINDS.get(k).getSimpleName(), "Oslo", text(20 + k, R.id.gridCity));
	}

	@Test
	public void firstWidgetCopiesTheLanguageAndStartsTheService() {
		Companion.installFull(app());
		Companion.setPrefs(app(), "es", MyFunc.TEMPER_SCALE_CELSIUS);
		send(Widget_4_2.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));

		// The companion's "es" is copied into CONTI_LANG, while SYS_LANG is expected to read "en",
		// so the two are stored apart.
		assertEquals("es", SYSInfo.getDefSharedPref(app(), "CONTI_LANG", ""));
		assertEquals("en", SYSInfo.getDefSharedPref(app(), "SYS_LANG", ""));
		assertEquals(Widget_4_2.MyService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void removingTheLastWidgetCancelsItsAlarmDropsItsStateAndStopsTheService() {
		Companion.installFull(app());
		send(Widget_1_1.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		int id = 12; // already unbound by the host, as when the system sends APPWIDGET_DELETED
		// Gives the removed widget an alarm and a stored value, so the delete can be seen to clear
		// both.
		Widget_1_1.setAlarm(app(), id);
		SYSInfo.setDefSharedPref(app(), id, "gridCity", "Oslo");

		send(Widget_1_1.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// Every scheduled alarm is gone, and the per-widget value is read back as the default "".
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals("", SYSInfo.getDefSharedPref(app(), id, "gridCity", ""));
		assertEquals(Widget_1_1.MyService.class.getName(),
				shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}

	/** A widget of the kind set up, its service running: screen off, on, then shutdown. */
	private static void screenOffOnAndShutdown(Class<? extends AppWidgetProvider> kind, Class<? extends Service> service,
			Class<? extends Activity> screen) throws InterruptedException {
		String name = kind.getSimpleName();
		int id = place(kind, 3);
		setUpWidget(screen, id);
		// Starts the service the way the system would, with flags 0 and start id 1.
		Robolectric.buildService(service).create().startCommand(0, 1);

		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(name, alarms().getScheduledAlarms().isEmpty());
		// The saved ids are a JSON array of strings under "widgetId_" plus the kind's suffix; for
		// Widget_week_4_1 with id 3 that is key "widgetId_week_4_1" and value ["3"].
		assertEquals("[\"" + id + "\"]", SYSInfo.getDefSharedPref(app(), name.replace("Widget_", "widgetId_"), ""));

		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Exactly one alarm comes back for the one widget.
		assertEquals(name, 1, alarms().getScheduledAlarms().size());

		broadcast(new Intent(Intent.ACTION_SHUTDOWN));
		assertTrue(name, alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void screenOffSavesAndCancelsScreenOnRearms() throws InterruptedException {
		screenOffOnAndShutdown(Widget_week_4_1.class, Widget_week_4_1.MyService.class, Configure_week_4_1.class);
	}

	@Test
	public void screenOnRearmsTheHalfHourlyWeather2x1() throws InterruptedException {
		// The weather 2x1 kind runs on the 30-minute step that ClockTest ticks it by, so rearming
		// is checked for it as well.
		screenOffOnAndShutdown(Widget_weather_2_1.class, Widget_weather_2_1.MyService.class, Configure_weather_2_1.class);
	}

	@Test
	public void bootRearmsTheSavedWidgetsAlarmWhichTicksItsClock() throws Exception {
		int id = place(Widget_hour_4_1.class, 2);
		setUpWidget(Configure_hour_4_1.class, id);
		Robolectric.buildService(Widget_hour_4_1.MyService.class).create().startCommand(0, 1);
		broadcast(new Intent(Intent.ACTION_SHUTDOWN));
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		// Boot must rearm the widget saved before shutdown; the clock value read right after boot
		// is the base for the next tick.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		String booted = SYSInfo.getDefSharedPref(app(), id, "gridFullTime", "");
		// The hour kind steps one minute, for example 08:15:00 to 08:16:00.
		String ticked = FULL.format(new Date(FULL.parse(booted).getTime() + 60000L));
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		await(() -> ticked.equals(SYSInfo.getDefSharedPref(app(), id, "gridFullTime", "")));
		assertEquals(HOUR_MINUTE.format(FULL.parse(ticked)), text(id, R.id.gridTime));
	}
}
