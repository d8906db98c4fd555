/*
 * Checks the prompt shown when the full companion is missing. The test reads the dialog from its
 * title down to its buttons, then presses Go and cancel on the same screen instance.
 */
package com.velterex.icweather.widget.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The download prompt: title and message; Go opens the store page; cancel closes it. */
public class DownloadDialogTest extends WidgetHostCase {

	@Test
	public void goOpensTheStorePageAndCancelCloses() {
		DownloadDialog screen = Robolectric.buildActivity(DownloadDialog.class).setup().get();
		// The activity shows the dialog while it is set up, so the test takes the latest dialog
		// from ShadowDialog instead of from the activity.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.strMissTitle), shadowOf(dialog).getTitle().toString());
		assertEquals(screen.getString(R.string.strMissMsg), shadowOf(dialog).getMessage().toString());
		assertEquals(screen.getString(R.string.strMissGo), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the looper delivers the click, so the startActivity it makes is recorded before
		// it is read.
		ShadowLooper.idleMainLooper();
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.velterex.globalweather", store.getDataString());

		// Cancel rather than dismiss: the screen is expected to finish on cancel.
		dialog.cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(screen.isFinishing());
	}
}
