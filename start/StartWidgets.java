/*
 * The start: does the host's part, as a launcher and the system would, and no more. It installs the
 * companion weather app as it comes (the trial version), starts the weather stand-in that the
 * weather.serviceURL and weather.timeURL settings point the app at, adds the cities and weather of
 * the input file (start/cities.txt, or the file the start.cities property names), then for each
 * kind places a widget: binds an id to Widget_<kind>, sends APPWIDGET_ENABLED and APPWIDGET_UPDATE,
 * creates the service that onEnabled asks for and opens Configure_<kind> for the id. It prints what
 * each widget shows, the screen that opened and any toast.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velterex.icweather.widget.classic.*;

import companion.Companion;
import host.Host;
import host.HostAppWidgetManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAppWidgetManager.class)
public class StartWidgets {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Collects one block per widget and is printed once, after the last widget.
	 */
	private final StringBuilder report = new StringBuilder("\n=== The widgets as placed ===\n");

	@Test
	public void start() throws Exception {
		// Receivers are registered before any city is added or any widget is placed, so broadcasts
		// sent from here on find them.
		Host.registerManifestReceivers(app);
		Companion.installTrial(app);
		// The server is closed only after the seventh widget, so every widget's fetches happen
		// while it runs.
		try (WeatherServer server = new WeatherServer()) {
			for (String line : Files.readAllLines(Paths.get(System.getProperty("start.cities", "start/cities.txt")))) {
				// Skips lines that start with '#' and blank lines. The split removes the spaces
				// around each '|', so "AS | Taipei | TW" gives "AS", "Taipei" and "TW".
				if (!line.startsWith("#") && !line.isBlank())
					addCity(server, line.split("\\s*\\|\\s*"));
			}
			// Ids 1 to 7, one per kind, placed one after another, so each kind's broadcasts,
			// service and setup are handled before the next kind starts.
			place(1, Widget_1_1.class, Widget_1_1.MyService.class, Configure_1_1.class);
			place(2, Widget_2_2.class, Widget_2_2.MyService.class, Configure_2_2.class);
			place(3, Widget_4_2.class, Widget_4_2.MyService.class, Configure_4_2.class);
			place(4, Widget_hour_4_1.class, Widget_hour_4_1.MyService.class, Configure_hour_4_1.class);
			place(5, Widget_time_2_1.class, Widget_time_2_1.MyService.class, Configure_time_2_1.class);
			place(6, Widget_weather_2_1.class, Widget_weather_2_1.MyService.class, Configure_weather_2_1.class);
			place(7, Widget_week_4_1.class, Widget_week_4_1.MyService.class, Configure_week_4_1.class);
		}
		System.out.println(report);
	}

	/** continent | city | country | time zone | lat | lon | temperature | sky | condition | icon | wind | wind text */
	private void addCity(WeatherServer server, String[] f) {
		// f needs at least 12 fields; a shorter line throws ArrayIndexOutOfBoundsException and
		// stops the run.
		ContentValues city = new ContentValues();
		city.put("contiCode", f[0]);
		city.put("city", f[1]);
		city.put("country", f[2]);
		city.put("time_zone", f[3]);
		city.put("lat", f[4]);
		city.put("lon", f[5]);
		// serverTime and userTimeInMillis record the same moment, the server time in the fixed
		// text pattern with US digits.
		city.put("serverTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
		city.put("userTimeInMillis", String.valueOf(System.currentTimeMillis()));
		ContentValues weather = new ContentValues();
		weather.put("lstTime", "0");
		weather.put("temp_value", f[6]);
		weather.put("wea_num", f[8]);
		weather.put("wea_icon", f[9]);
		weather.put("speed_value", f[10]);
		weather.put("speed_name", f[11]);
		Companion.addCity(app, city, weather);
		// The server gets a minimum and maximum 3 degrees either side of the temperature (20 gives
		// 17 and 23), and sunrise at 06:00 and sunset at 18:00. f[8] must parse as an int and
		// f[10] as a double, or the run stops.
		double temp = Double.parseDouble(f[6]);
		server.setPlace(f[4], f[5], new WeatherServer.Place(temp, temp - 3, temp + 3, f[7], Integer.parseInt(f[8]),
				f[9], 20, f[7], Double.parseDouble(f[10]), f[11], LocalTime.of(6, 0), LocalTime.of(18, 0), 7));
	}

	private void place(int id, Class<? extends AppWidgetProvider> kind, Class<? extends Service> service,
			Class<? extends Activity> screen) {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// bindAppWidgetIdIfAllowed binds only when the host allows binding, so the shadow is told
		// to allow it first.
		shadowOf(manager).setAllowedToBindAppWidgets(true);
		manager.bindAppWidgetIdIfAllowed(id, new ComponentName(app, kind));
		ComponentName provider = new ComponentName(app, kind);
		// ENABLED goes before UPDATE, as when the first widget of a kind appears. Both are sent
		// straight to the provider's component.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		// Runs the queued broadcasts on the main looper, so the provider has handled them before
		// the started service is read.
		ShadowLooper.idleMainLooper();
		// Takes the first pending service start. When the provider asked for none it is null, and
		// no service is created.
		Intent asked = shadowOf(app).getNextStartedService();
		if (asked != null)
			Robolectric.buildService(service, asked).create().startCommand(0, 1);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// setup takes the screen through create, start and resume. The idle that follows runs
		// whatever it posted before the widget is read.
		Robolectric.buildActivity(screen, configure).setup();
		ShadowLooper.idleMainLooper();

		StringBuilder shows = new StringBuilder();
		// The widget's current view, as the shadow manager holds it.
		texts(shadowOf(manager).getViewFor(id), shows);
		// Takes the first activity started since the last read, for example DownloadDialog with
		// the trial companion.
		Intent opened = shadowOf(app).getNextStartedActivity();
		String toast = ShadowToast.getTextOfLatestToast();
		report.append(kind.getSimpleName()).append(" shows:").append(shows)
				.append("\n  service: ").append(asked == null ? "none" : asked.getComponent().getShortClassName())
				.append("\n  setup opened: ").append(opened == null ? "nothing" : opened.getComponent().getShortClassName())
				.append("\n  toast: ").append(toast == null ? "none" : toast).append('\n');
	}

	/** The visible text views of a widget, by id name. */
	private void texts(View view, StringBuilder out) {
		// An invisible view is skipped together with its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Only text views with an id are printed, since getResourceEntryName needs one. Each adds,
		// for example, ` gridCity="Oslo"`.
		if (view instanceof TextView && view.getId() != View.NO_ID)
			out.append(' ').append(app.getResources().getResourceEntryName(view.getId())).append("=\"")
					.append(((TextView) view).getText()).append('"');
		// Groups are walked depth first in child order, so the report follows the layout's order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
