package com.velterex.icweather.widget.classic;

import host.Host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The job tests run in the host with the manifest's receivers under their own intent filters. */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetHostCase {
	@Before
	public void deliverByManifestFilters() {
		Host.registerManifestReceivers(RuntimeEnvironment.getApplication());
	}
}
