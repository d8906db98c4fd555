package com.velterex.icweather.widget.classic;

import static com.velterex.icweather.widget.classic.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import companion.Companion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Setting up a widget: the companion's cities listed by Configure_<kind>, one picked. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	private static <T extends Activity> T open(Class<T> screen, int widgetId) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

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
		ListView list = (ListView) open(Configure_1_1.class, place(Widget_1_1.class, 7)).findViewById(R.id.listview);

		assertEquals(4, list.getAdapter().getCount());
		assertEquals("臺北", row(list, 0, R.id.city));
		assertEquals("臺灣", row(list, 0, R.id.country));
		assertEquals("Home", row(list, 1, R.id.city));
		assertEquals("Lonely", row(list, 2, R.id.city));
		assertEquals("XX", row(list, 2, R.id.country));
		assertEquals("加州", row(list, 3, R.id.city));
		assertEquals("美國", row(list, 3, R.id.country));
	}

	@Test
	public void theTrialCompanionOpensTheDownloadPrompt() {
		Companion.installTrial(app());
		open(Configure_1_1.class, place(Widget_1_1.class, 7));
		assertEquals(DownloadDialog.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}
}
