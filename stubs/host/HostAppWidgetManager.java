/*
 * Stand-in for a part of the Android system that Robolectric 4.18.1 leaves out, for the tests and
 * the start: AppWidgetManager.partiallyUpdateAppWidget. The system merges a partial update into
 * the views that a widget shows (a widget that shows none yet takes them as its views), where
 * updateAppWidget replaces them whole; Robolectric sends partial updates nowhere. This applies
 * them to the widget's current view.
 */
package host;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class HostAppWidgetManager extends ShadowAppWidgetManager {

	@Implementation
	protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
		View view;
		try {
			view = getViewFor(appWidgetId);
		} catch (NullPointerException unbound) {
			return; // no such widget: the system ignores the update
		}
		if (view == null)
			updateAppWidget(appWidgetId, views);
		else
			views.reapply(RuntimeEnvironment.getApplication(), view);
	}
}
