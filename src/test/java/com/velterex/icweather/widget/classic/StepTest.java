/*
 * Checks the widgets' previous and next buttons. Each test sets a widget up on Oslo with
 * setUpWidget, clicks a button in the widget's drawn view, then waits until the city text becomes
 * the expected one. stepsBothWays goes right, then left twice. stepsBack also checks the stored
 * gridNextIdx and gridPrevIdx, and that a city added after setup is reached.
 */
package com.velterex.icweather.widget.classic;

import static com.velterex.icweather.widget.classic.Fixture.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.appwidget.AppWidgetProvider;

import org.junit.Test;

/**
 * Previous and next city, pressed on the widget itself: with Taipei, Oslo and Lima, a widget set
 * up on Oslo steps through them in the companion's order, wrapping at the ends.
 */
public class StepTest extends WidgetHostCase {

	private static int onOslo(Class<? extends Activity> screen, Class<? extends AppWidgetProvider> kind)
			throws InterruptedException {
		// Uses widget id 6. onOslo returns only the id, since the tests work on the drawn view.
		int id = place(kind, 6);
		setUpWidget(screen, id);
		return id;
	}

	private static void press(int id, int button, String city) throws InterruptedException {
		view(id).findViewById(button).performClick();
		// The redraw after a click is asynchronous, so this waits for the text instead of reading
		// it at once.
		await(() -> city.equals(text(id, R.id.gridCity)));
	}

	private static void stepsBothWays(Class<? extends Activity> screen, Class<? extends AppWidgetProvider> kind)
			throws InterruptedException {
		int id = onOslo(screen, kind);
		// Right, then left, returns to Oslo. A second left reaches Taipei, the same city that the
		// right press gave.
		press(id, R.id.btnright, "Taipei");
		press(id, R.id.btnleft, "Oslo");
		press(id, R.id.btnleft, "Taipei");
	}

	/** Previous only: the neighbours stored for the next step are those of the city shown. */
	private static void stepsBack(Class<? extends Activity> screen, Class<? extends AppWidgetProvider> kind)
			throws InterruptedException {
		int id = onOslo(screen, kind);
		// The idx of Oslo, read before Lima exists.
		String oslo = SYSInfo.getDefSharedPref(app(), id, "gridIdx", "");
		// Lima is added only after setup, so it can appear as a neighbour only if a press works
		// out the neighbours again.
		String lima = city("SA", "N/A", "Lima", null, "18", "02d");
		press(id, R.id.btnleft, "Taipei");
		assertEquals(oslo, SYSInfo.getDefSharedPref(app(), id, "gridNextIdx", ""));
		assertEquals(lima, SYSInfo.getDefSharedPref(app(), id, "gridPrevIdx", ""));
		// The second back press reaches the late city, through the gridPrevIdx stored by the first
		// press.
		press(id, R.id.btnleft, "Lima");
	}

	@Test
	public void steps2x2() throws InterruptedException {
		stepsBothWays(Configure_2_2.class, Widget_2_2.class);
	}

	@Test
	public void steps4x2() throws InterruptedException {
		stepsBothWays(Configure_4_2.class, Widget_4_2.class);
	}

	@Test
	public void stepsTime() throws InterruptedException {
		stepsBothWays(Configure_time_2_1.class, Widget_time_2_1.class);
	}

	@Test
	public void stepsBackHours() throws InterruptedException {
		stepsBack(Configure_hour_4_1.class, Widget_hour_4_1.class);
	}

	@Test
	public void stepsBackWeek() throws InterruptedException {
		stepsBack(Configure_week_4_1.class, Widget_week_4_1.class);
	}
}
