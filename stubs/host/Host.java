/*
 * Stand-in for a part of the Android system that Robolectric 4.18.1 leaves out, for the tests and
 * the start: the delivery of broadcasts to the manifest's receivers by their intent filters. The
 * host registers each manifest receiver with the actions of all its filters merged and no data, so
 * an intent that carries data (the widgets' buttons and alarms send widget_scheme_<kind>:// URIs)
 * reaches none. This registers the same receivers again under their own manifest filters, data
 * schemes included.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowApplication;

public final class Host {
	private Host() {
	}

	public static void registerManifestReceivers(Application app) {
		for (ShadowApplication.Wrapper wrapper : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
			List<IntentFilter> filters = shadowOf(app.getPackageManager())
					.getIntentFiltersForReceiver(new ComponentName(app, wrapper.broadcastReceiver.getClass()));
			if (filters.isEmpty())
				continue;
			app.unregisterReceiver(wrapper.broadcastReceiver);
			for (IntentFilter filter : filters)
				app.registerReceiver(wrapper.broadcastReceiver, filter);
		}
	}
}
