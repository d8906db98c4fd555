/*
 * Stand-in for a part of the Android system that Robolectric 4.18.1 leaves out, for the tests and
 * the start: the delivery of broadcasts to the manifest's receivers by their intent filters. The
 * host registers each manifest receiver with the actions of all its filters merged and no data, so
 * an intent that carries data (the widgets' buttons and alarms send widget_scheme_<kind>:// URIs)
 * reaches none; and an intent that names its receiver also reaches every other one whose filter
 * matches. This registers the same receivers again under their own manifest filters, data schemes
 * included, each taking an intent that names a receiver only when it is the one named.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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
				app.registerReceiver(new ManifestReceiver(wrapper.broadcastReceiver), filter);
		}
	}

	private static class ManifestReceiver extends BroadcastReceiver {
		private final BroadcastReceiver receiver;

		ManifestReceiver(BroadcastReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			ComponentName named = intent.getComponent();
			// As in Android, an intent that names a component reaches only that receiver, but this
			// compares class names alone and not the package, as the system also does.
			if (named == null || named.getClassName().equals(receiver.getClass().getName()))
				receiver.onReceive(context, intent);
		}
	}
}
