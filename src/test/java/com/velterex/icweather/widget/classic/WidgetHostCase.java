/*
 * Base for the widget tests. It runs them under Robolectric with HostAppWidgetManager as a shadow
 * and, before each test, registers the manifest's receivers on the application so that broadcasts
 * reach the providers.
 */
package com.velterex.icweather.widget.classic;

import host.Host;
import host.HostAppWidgetManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The job tests run in the host with the manifest's receivers under their own intent filters, and
 * with widgets that take partial updates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAppWidgetManager.class)
public abstract class WidgetHostCase {
	@Before
	public void deliverByManifestFilters() {
		Host.registerManifestReceivers(RuntimeEnvironment.getApplication());
	}
}
