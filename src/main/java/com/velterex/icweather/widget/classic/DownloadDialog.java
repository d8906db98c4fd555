/*
 * Shows one alert without a title bar, with its title and message taken from string resources. The
 * positive button opens a store listing for a fixed package through ACTION_VIEW, and cancelling
 * the dialog finishes the activity.
 */
package com.velterex.icweather.widget.classic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

public class DownloadDialog extends Activity {
	private static final int OK_CANCEL_DIALOG = 0;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before any content view is created, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // showDialog builds the dialog once through onCreateDialog with this id and reuses it
        // afterwards.
        showDialog(OK_CANCEL_DIALOG);
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case OK_CANCEL_DIALOG:
				dialog = new AlertDialog.Builder(DownloadDialog.this)
					.setTitle(getString(R.string.strMissTitle))
    				.setMessage(getString(R.string.strMissMsg)) 
    				.setOnCancelListener(new DialogInterface.OnCancelListener() { 
    		            @Override 
    		            public void onCancel(DialogInterface dialog) { 
    		            	DownloadDialog.this.finish();
    		            } 
    		        }) 
					.setPositiveButton(getString(R.string.strMissGo), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String myUrl = "market://details?id=com.velterex.globalweather";
							Intent intent = new Intent(Intent.ACTION_VIEW);
				            intent.setData(Uri.parse(myUrl));
				            Intent.createChooser(intent, "Warning");
				            // The intent is started directly and is not wrapped in a chooser; the
				            // activity stays open after the button is pressed.
				            DownloadDialog.this.startActivity(intent);
						}
					}).create();
				break;
		}
		return dialog;
	}
}
