/*
 * Drives a 2x2 home-screen weather widget whose data comes from a content provider of a separately
 * installed package. notifySrcDBChanged and the next/previous clicks pick a row from the joined
 * weather query, and setSrcDBChangedRemoteview renders it and caches each shown value in default
 * shared preferences keyed by widget id. onUpdate later redraws only from that cache. A repeating
 * per-widget alarm sends an update broadcast each minute so onUpdate can move the cached clock on.
 * MyService watches the provider for changes and cancels the alarms while the screen is off,
 * restoring them when it turns on; the static language fields, the saved widget-id list and the
 * per-widget "gridIdx", "gridNextIdx" and "gridPrevIdx" keys are the state these paths share.
 */
package com.velterex.icweather.widget.classic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Manifest broadcast receivers get a fresh instance per broadcast, so the instance handler lives
 * only as long as one onReceive call and the threads it starts. State that must last longer is
 * kept static or in shared preferences.
 */
public class Widget_2_2 extends AppWidgetProvider {
	private static final String LOG_TAG = "AppWidgetProvider";
	public static final String URI_SCHEME = "widget_scheme_2_2";
	private static final String pref_name = "widgetId_2_2";
	/**
	 * CONTI_LANG holds the raw "pref_lang" value read from the other package and selects the
	 * "mean_" column of weatherConditionCodes. SYS_LANG starts as the same value, is narrowed
	 * below, and selects the city_, state_ and country_ columns. Example: "es" leaves CONTI_LANG
	 * "es" and makes SYS_LANG "en".
	 */
	private static String CONTI_LANG, SYS_LANG;
	private static Context context;
	/**
	 * Set in onEnabled and whenever the service restarts itself; onDeleted can stop the service
	 * only while this is non-null in the current process.
	 */
	private static Intent myServiceIntent;
	/**
	 * Only onDeleted sets this, once no widget of this class remains, and that keeps
	 * MyService.onDestroy from starting the service again.
	 */
	public static boolean isOnDeleted = false;
	/**
	 * Created on the thread that builds the provider, so animation frames posted from the refresh
	 * thread run on that thread's looper.
	 */
	Handler handler = new Handler();

	/**
	 * Cycles the refresh icon through the four update frames, sends each one as a partial update
	 * and reposts itself every 200 ms while animationFlag stays true.
	 */
	public class AnimateRunnable implements Runnable {
		public boolean animationFlag;
		public int appWidgetId;
		public int frame;
		public RemoteViews remoteViews;
		public Context context;

		int[] frames = { R.drawable.widget_update_0,
				R.drawable.widget_update_1, R.drawable.widget_update_2,
				R.drawable.widget_update_3 };

		public void run() {
			if (animationFlag) {
				AppWidgetManager ap = AppWidgetManager.getInstance(context);
				remoteViews.setImageViewResource(R.id.update_anim,
						frames[frame]);
				ap.partiallyUpdateAppWidget(appWidgetId, remoteViews);
				// Wraps after the last frame: from frame 3 the next is 4 % 4 = 0.
				frame = ++frame % frames.length;
				handler.postDelayed(this, 200);
			}
		}
	}

	/**
	 * Posts the first frame at once and returns the runnable for StopAnimation. Every frame
	 * mutates the RemoteViews passed in, so all earlier actions on it are sent again with each
	 * frame.
	 */
	public AnimateRunnable StartAnimation(Context context,
			RemoteViews remoteViews, int appWidgetId) {
		AnimateRunnable anim = new AnimateRunnable();
		anim.context = context;
		anim.remoteViews = remoteViews;
		anim.appWidgetId = appWidgetId;
		anim.animationFlag = true;
		anim.frame = 0;
		handler.postDelayed(anim, 0);
		return anim;
	}

	/**
	 * Removes any pending frame and also clears the flag, so a frame already running does not post
	 * another one.
	 */
	public void StopAnimation(AnimateRunnable anim) {
		if (handler != null) {
			handler.removeCallbacks(anim);
			anim.animationFlag = false;
		}
	}

	/**
	 * Runs when the first widget of this class is placed. It copies the other package's language
	 * choice into this app's default preferences, sets the formatting locale and starts MyService.
	 * If the language comes back null, none of this happens and the base call is skipped too.
	 */
	@Override
	public void onEnabled(Context context) {
		Widget_2_2.context = context;
		SYS_LANG = CONTI_LANG = SYSInfo.readOtherAppPref(context,
				"pref_lang", "en");

		if (CONTI_LANG != null) {
			// SYS_LANG becomes the suffix of the name columns queried in
			// setSrcDBChangedRemoteview, so any code other than these seven falls back to "en".
			if (!(SYS_LANG.equals("en") || SYS_LANG.equals("tw")
					|| SYS_LANG.equals("cn") || SYS_LANG.equals("jp")
					|| SYS_LANG.equals("ko") || SYS_LANG.equals("de") || SYS_LANG
						.equals("fr")))
				SYS_LANG = "en";

			SYSInfo.setDefSharedPref(context, "CONTI_LANG", CONTI_LANG);
			SYSInfo.setDefSharedPref(context, "SYS_LANG", SYS_LANG);
			MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);

			myServiceIntent = new Intent(context, MyService.class);
			context.startService(myServiceIntent);

			super.onEnabled(context);
		}
	}

	/**
	 * Service that stays alive while widgets exist. A content observer on the provider authority
	 * triggers a full widget reload on data changes, and a receiver registered at run time turns
	 * the per-minute alarms off and on with the screen.
	 */
	public static class MyService extends Service {
		private DBObserver contentObserver = null;
		private BroadcastReceiver mPowerKeyReceiver = null;
		private boolean isShutdown = false;

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onStart(Intent intent, int startId) {
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// Each start command clears the shutdown mark and registers both listeners again.
			isShutdown = false;
			registerDBObserver();
			registerScreenOnOff();
			return super.onStartCommand(intent, START_STICKY, startId);
		}

		/**
		 * Watches the whole authority of the installed weather package with descendants included,
		 * so a change to any table under it reaches DBObserver.onChange.
		 */
		private void registerDBObserver() {
			contentObserver = new DBObserver(this, new Handler());
			Uri uri = Uri.parse("content://"
					+ SYSInfo.getInstdPkgName(MyService.this));
			getContentResolver().registerContentObserver(uri, true,
					contentObserver);
		}

		/**
		 * Screen on and off broadcasts reach only receivers registered at run time, so the
		 * receiver is registered here. A failure is only logged, which leaves the screen-driven
		 * alarm handling inactive.
		 */
		public void registerScreenOnOff() {
			try {
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				filter.addAction(Intent.ACTION_SHUTDOWN);

				filter.setPriority(999);

				mPowerKeyReceiver = new receiverScreen();
				registerReceiver(mPowerKeyReceiver, filter);
			} catch (Exception e) {
				Log.d("main", e.toString());
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			isShutdown = false;
			unregisterDBObserver();
			unregisterScrrenOnOffReceiver();
			// restart the service unless the last widget was removed
			if (!isOnDeleted) {
				myServiceIntent = new Intent(this, MyService.class);
				startService(myServiceIntent);
				// startTimer redraws the clocks of the widget ids saved at the last screen off and
				// re-arms their alarms.
				startTimer(MyService.this);
			}
		}

		private void unregisterDBObserver() {
			if (contentObserver != null) {
				getContentResolver().unregisterContentObserver(contentObserver);
				contentObserver = null;
			}
		}

		/**
		 * unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
		 * From ECLAIR_MR1 on that case is caught and the field cleared; on older releases the call
		 * is made unguarded.
		 */
		public void unregisterScrrenOnOffReceiver() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
				try {
					unregisterReceiver(mPowerKeyReceiver);
				} catch (IllegalArgumentException e) {
					mPowerKeyReceiver = null;
				}
			} else {
				unregisterReceiver(mPowerKeyReceiver);
				mPowerKeyReceiver = null;
			}
		}

		/**
		 * The Handler given to the base class decides which thread onChange runs on, here the
		 * thread that called onStartCommand.
		 */
		public class DBObserver extends ContentObserver {
			Context context;
			Handler handler;

			public DBObserver(Context context, Handler handler) {
				super(handler);
				this.context = context;
				this.handler = handler;
			}

			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				// Changes arriving after a shutdown broadcast are ignored, so no widget rebuild
				// starts while the device powers off.
				if (!isShutdown) {
					// Each notification starts its own thread, which waits one second before
					// reloading every widget. Several changes close together therefore trigger
					// separate reloads.
					new Thread() {

						@Override
						public void run() {
							super.run();
							try {
								sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// notifySrcDBChanged runs on this worker thread, so its provider
							// queries and widget updates happen off the main thread.
							notifySrcDBChanged(context);
						}

					}.start();
				}
			}
		}

		/**
		 * Screen off and shutdown save the widget ids and cancel their alarms through stopTimer;
		 * screen on restores them through startTimer. Shutdown also sets isShutdown so DBObserver
		 * stops reacting.
		 */
		public class receiverScreen extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
					isShutdown = true;
					stopTimer(context);
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
					startTimer(context);
				else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
					stopTimer(context);
			}
		}
	}

	public static RemoteViews registerRemoteviewEvent(Context context,
			int appWidgetId, AppWidgetManager appWidgetManager,
			RemoteViews remoteView) {
		Intent resultValue = new Intent();
		resultValue.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_UPDATE");
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		resultValue.setData(Uri.withAppendedPath(
				Uri.parse(URI_SCHEME + "://widget/id/"),
				String.valueOf(appWidgetId)));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				resultValue, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteView.setOnClickPendingIntent(R.id.update, pendingIntent);

		resultValue = new Intent();
		resultValue.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_PREV");
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		resultValue.setData(Uri.withAppendedPath(
				Uri.parse(URI_SCHEME + "://widget/id/"),
				String.valueOf(appWidgetId)));
		pendingIntent = PendingIntent.getBroadcast(context, 1, resultValue,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteView.setOnClickPendingIntent(R.id.btnleft, pendingIntent);

		resultValue = new Intent();
		resultValue.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_NEXT");
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		resultValue.setData(Uri.withAppendedPath(
				Uri.parse(URI_SCHEME + "://widget/id/"),
				String.valueOf(appWidgetId)));
		pendingIntent = PendingIntent.getBroadcast(context, 2, resultValue,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteView.setOnClickPendingIntent(R.id.btnright, pendingIntent);

		resultValue = new Intent();
		resultValue.setAction("com.velterex.icweather.widget.classic.ACTION_WIDGET_ICWEATHER");
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		resultValue.setData(Uri.withAppendedPath(
				Uri.parse(URI_SCHEME + "://widget/id/"),
				String.valueOf(appWidgetId)));
		pendingIntent = PendingIntent.getBroadcast(context, 3, resultValue,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteView.setOnClickPendingIntent(R.id.widget_bg, pendingIntent);

		return remoteView;
	}

	/**
	 * Scans from the first row for a row whose "idx" equals selIdx and returns its position,
	 * leaving the cursor on that row. It returns -1 for an empty cursor or when nothing matches,
	 * and in that case the cursor ends past the last row. Example: rows "4", "9", "12" with selIdx
	 * "9" return 1.
	 */
	private static int getCurrentPosition(Cursor cursor, String selIdx) {
		String idx;
		int currPosition = -1, i;

		if (cursor.moveToFirst()) {
			for (i = 0; i < cursor.getCount(); i++) {
				idx = cursor.getString(cursor
						.getColumnIndex("idx"));

				if (idx.equals(selIdx)) {
					currPosition = cursor.getPosition();
					break;
				} else
					cursor.moveToNext();
			}
			return currPosition;
		} else
			return -1;
	}

	/**
	 * Stores the idx of the current row and of its neighbours, wrapping at both ends, as
	 * "gridIdx", "gridNextIdx" and "gridPrevIdx". The cursor must already sit on currPosition,
	 * because the current idx is read before any move. It is left on the previous row, so callers
	 * move it back before reading. Example: with 3 rows and position 2, next is 0 and previous is
	 * 1; with one row all three keys get the same idx.
	 */
	private static void setCurNextPrevIdx(Context context, int appWidgetId,
			Cursor cursor, int totalCount, int currPosition) {
		int nextCursorPos, prevCursorPos;

		if (currPosition == totalCount - 1)
			nextCursorPos = 0;
		else
			nextCursorPos = currPosition + 1;

		if (currPosition == 0)
			prevCursorPos = totalCount - 1;
		else
			prevCursorPos = currPosition - 1;

		SYSInfo.setDefSharedPref(context, appWidgetId, "gridIdx",
				cursor.getString(cursor.getColumnIndex("idx")));

		cursor.moveToPosition(nextCursorPos);
		SYSInfo.setDefSharedPref(context, appWidgetId,
				"gridNextIdx", cursor.getString(cursor
						.getColumnIndex("idx")));

		cursor.moveToPosition(prevCursorPos);
		SYSInfo.setDefSharedPref(context, appWidgetId,
				"gridPrevIdx", cursor.getString(cursor
						.getColumnIndex("idx")));
	}

	/**
	 * Renders the current row of wCursor into remoteView and writes each shown value to the
	 * widget's preferences, so onUpdate can redraw without a query. It also re-arms the widget's
	 * minute alarm and binds the click intents. When the language reads as null, it returns null
	 * with nothing rendered.
	 */
	private static RemoteViews setSrcDBChangedRemoteview(Context context,
			int appWidgetId, RemoteViews remoteView, Cursor wCursor) {
		// The language is read again on every render, so a change in the other app's setting shows
		// at the next data change or navigation.
		CONTI_LANG = SYS_LANG = SYSInfo.readOtherAppPref(context,
				"pref_lang", "en");
		if (CONTI_LANG == null)
			return null;

		if (!(SYS_LANG.equals("en") || SYS_LANG.equals("tw")
				|| SYS_LANG.equals("cn") || SYS_LANG.equals("jp")
				|| SYS_LANG.equals("ko") || SYS_LANG.equals("de") || SYS_LANG
					.equals("fr")))
			SYS_LANG = "en";

		SYSInfo.setDefSharedPref(context, "CONTI_LANG", CONTI_LANG);
		SYSInfo.setDefSharedPref(context, "SYS_LANG", SYS_LANG);
		MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);

		String AUTHORITY = SYSInfo.getInstdPkgName(context);
		String sql, state_city, city = null;
		Cursor cursor_wind, cursor, cursor_city_lang, cursor_state_lang;
		String state_city_id = wCursor.getString(wCursor
				.getColumnIndex("state_city_id"));

		// state_city_id has the form "<city|state>_<idx>"
		if (state_city_id != null
				&& state_city_id.indexOf("_") != -1) {
			// Example: "city_123" gives "city" and idx "123"; a first part without "city" is
			// looked up in the state table. Only the second "_" piece is used, so "state_5_2"
			// looks up "5".
			state_city = state_city_id.split("_")[0];
			String idx = state_city_id.split("_")[1];

			if (state_city.contains("city")) {
				// Single quotes in idx are doubled so the value stays one SQL string literal; the
				// localized name is read from the city_<SYS_LANG> column.
				sql = "select city_" + SYS_LANG + "," + "country_" + SYS_LANG
						+ " from city inner join country on city.countryCode=country.country_code"
						+ " where city.idx='" + idx.replace("'", "''") + "'";
				cursor_city_lang = context.getContentResolver().query(
						Uri.parse("content://" + AUTHORITY
								+ "/globalweather_db/city/1"),
						null, sql, null, null);
				// With no matching row, city stays null and the row's own "city" value is shown
				// below.
				if (cursor_city_lang.moveToFirst())
					city = cursor_city_lang.getString(cursor_city_lang
							.getColumnIndex("city_" + SYS_LANG));
				cursor_city_lang.close();
			} else {
				sql = "select state_" + SYS_LANG + "," + "country_" + SYS_LANG
						+ " from state inner join country on state.countryCode=country.country_code"
						+ " where state.idx='" + idx.replace("'", "''") + "'";
				cursor_state_lang = context.getContentResolver().query(
						Uri.parse("content://" + AUTHORITY
								+ "/globalweather_db/state/1"),
						null, sql, null, null);
				if (cursor_state_lang.moveToFirst())
					city = cursor_state_lang.getString(cursor_state_lang
							.getColumnIndex("state_" + SYS_LANG));
				cursor_state_lang.close();
			}
		}

		// Name precedence: a user-set custom_cityName first, then the localized name found above,
		// then the row's "city" value.
		if (wCursor.getString(wCursor
				.getColumnIndex("custom_cityName")) == null) {
			// "N/A" or a null id means there is no lookup key, so the stored city column is shown,
			// as it is when a lookup found no row.
			if (city != null) {
				remoteView.setTextViewText(R.id.gridCity, city);
				SYSInfo.setDefSharedPref(context, appWidgetId,
						"gridCity", city);
			} else {
				remoteView.setTextViewText(R.id.gridCity, wCursor
						.getString(wCursor.getColumnIndex("city")));
				SYSInfo.setDefSharedPref(
						context,
						appWidgetId,
						"gridCity",
						wCursor.getString(wCursor
								.getColumnIndex("city")));
			}
		} else {
			remoteView.setTextViewText(R.id.gridCity, wCursor
					.getString(wCursor
							.getColumnIndex("custom_cityName")));
			SYSInfo.setDefSharedPref(
					context,
					appWidgetId,
					"gridCity",
					wCursor.getString(wCursor
							.getColumnIndex("custom_cityName")));
		}

		if (wCursor.getString(wCursor.getColumnIndex("speed_name")).equals("")) {
			remoteView.setTextViewText(R.id.gridWind, "N/A");
			SYSInfo.setDefSharedPref(context, appWidgetId,
					"gridWind", "N/A");
		} else {
			// The English meaning is matched case-insensitively and the text shown comes from the
			// mean_<CONTI_LANG> column; with no match, the raw speed_name is shown and cached.
			sql = "select * from weatherConditionCodes"
					+ " where lower(mean_en)='"
					+ wCursor.getString(
							wCursor.getColumnIndex("speed_name"))
							.toLowerCase().replace("'", "''") + "'";
			cursor_wind = context.getContentResolver().query(
					Uri.parse("content://" + AUTHORITY
							+ "/globalweather_db/weatherConditionCodes/1"),
					null,
					sql,
					null,
					null);
			if (cursor_wind.moveToFirst()) {
				String speed_name = cursor_wind.getString(cursor_wind.getColumnIndex("mean_" + CONTI_LANG));
				remoteView.setTextViewText(R.id.gridWind, speed_name);
				SYSInfo.setDefSharedPref(context, appWidgetId, "gridWind", speed_name);
			} else {
				remoteView.setTextViewText(
						R.id.gridWind,
						wCursor.getString(wCursor.getColumnIndex("speed_name")));
				SYSInfo.setDefSharedPref(
						context,
						appWidgetId,
						"gridWind",
						wCursor.getString(wCursor.getColumnIndex("speed_name")));
			}
			cursor_wind.close();
		}

		// Condition text is looked up by the row's wea_num. When no code matches, neither the view
		// nor the cached "gridWeaValue" changes, so the layout's default text shows and onUpdate
		// keeps any older cached value.
		sql = "select * from weatherConditionCodes where wid='"
				+ wCursor.getString(wCursor.getColumnIndex("wea_num")).replace("'", "''") + "'";
		cursor = context.getContentResolver().query(
				Uri.parse("content://" + AUTHORITY
						+ "/globalweather_db/weatherConditionCodes/1"),
				null,
				sql,
				null,
				null);
		if (cursor.moveToFirst()) {
			remoteView.setTextViewText(R.id.gridWeaValue, cursor.getString(cursor
					.getColumnIndex("mean_" + CONTI_LANG)));
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridWeaValue", cursor
					.getString(cursor.getColumnIndex("mean_" + CONTI_LANG)));
		}
		cursor.close();

		String serverTime = wCursor.getString(wCursor
				.getColumnIndex("serverTime"));
		// userTimeInMillis is the device time recorded with the row, so diffTime is the age of the
		// data; for example, data stored 90 seconds ago gives 90000. timeZoneConvert gets the
		// server time, the zone and that age and returns the date-time shown for the location.
		long userTimeInMillis = Long.parseLong(wCursor
				.getString(wCursor
						.getColumnIndex("userTimeInMillis")));
		long diffTime = System.currentTimeMillis() - userTimeInMillis;
		String timeZoneId = wCursor.getString(wCursor
				.getColumnIndex("time_zone"));
		String gridFullTime = MyFunc.timeZoneConvert(serverTime, timeZoneId,
				diffTime);
		// These three values are cached so updateFullTime can recompute the clock later without a
		// query.
		SYSInfo.setDefSharedPref(context, appWidgetId, "serverTime",
				serverTime);
		SYSInfo.setDefSharedPref(context, appWidgetId, "userTimeInMillis", userTimeInMillis);
		SYSInfo.setDefSharedPref(context, appWidgetId, "timeZoneId", timeZoneId);

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf;
		String gridTimeZone;

		// When the zone is missing or conversion fails, calendar keeps the device's current time,
		// which getDayOrNight then uses, and gridTime keeps its layout state.
		if (timeZoneId != null && gridFullTime != null) {
			calendar.setTime(MyFunc.strToDate(gridFullTime));

			remoteView.setTextViewText(R.id.gridFullTime, gridFullTime);
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime", gridFullTime);
			sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
			String gridTime = sdf.format(calendar.getTime());
			remoteView.setViewVisibility(R.id.gridTime, View.VISIBLE);
			remoteView.setTextViewText(R.id.gridTime, gridTime);

			gridTimeZone = timeZoneId;
			remoteView.setTextViewText(R.id.gridTimeZone, gridTimeZone);

			sdf = new SimpleDateFormat("EEEE", MyFunc.NOW_LOCALE);
			sdf.format(calendar.getTime());
		}

		String sun_rise = wCursor
				.getString(wCursor.getColumnIndex("sun_rise"));
		String sun_set = wCursor.getString(wCursor.getColumnIndex("sun_set"));

		// Converted sunrise and sunset are cached as "HH:mm", the form getDayOrNight splits on
		// ":". If this block is skipped, the raw column values still go to getDayOrNight below.
		if (timeZoneId != null && gridFullTime != null && sun_rise != null
				&& sun_set != null) {
			sun_rise = MyFunc
					.timeZoneConvert(MyFunc.convWeaTime(sun_rise), timeZoneId, 0);
			sun_set = MyFunc.timeZoneConvert(MyFunc.convWeaTime(sun_set), timeZoneId, 0);
			sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);

			sun_rise = sdf.format(MyFunc.strToDate(sun_rise));
			sun_set = sdf.format(MyFunc.strToDate(sun_set));
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridSunrise", sun_rise);
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridSunset", sun_set);
		}

		String temp_value = wCursor.getString(wCursor
				.getColumnIndex("temp_value"));
		// Stored temperatures are treated as Celsius and rounded before any conversion; with
		// "pref_temp_unit" set to Fahrenheit they then go through converTemp. Example: "21.6" in
		// Celsius mode shows 22 followed by TEMPER_SCALE. Size 60 replaces the size 20 used for
		// the "tap me" prompt.
		if (temp_value != null) {
			String tempUnit = SYSInfo.readOtherAppPref(context,
					"pref_temp_unit", MyFunc.TEMPER_SCALE_CELSIUS);

			if (tempUnit.equals(MyFunc.TEMPER_SCALE_FAHRENHEIT))
				temp_value = String.valueOf(MyFunc.converTemp(MyFunc.TEMPER_SCALE_CELSIUS,
						MyFunc.TEMPER_SCALE_FAHRENHEIT,
						Math.round(Float.parseFloat(temp_value))))
						+ MyFunc.TEMPER_SCALE;
			else
				temp_value = String.valueOf(Math.round(Float.parseFloat(temp_value)))
						+ MyFunc.TEMPER_SCALE;

			remoteView.setTextViewText(R.id.gridTemp, temp_value);
			remoteView.setFloat(R.id.gridTemp, "setTextSize", 60);
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridTemp", temp_value);
		}

		String wea_icon = wCursor
				.getString(wCursor.getColumnIndex("wea_icon"));

		// The icon name is first switched to its day or night form. "w99d" selects the empty
		// background; otherwise a "d" in the name selects the day background and no "d" the night
		// one. The final name is cached as "gridImg".
		if (wea_icon != null) {
			if (sun_rise != null && sun_set != null)
				wea_icon = getDayOrNight(calendar, sun_rise, sun_set, wea_icon);

			int gridBG = R.drawable.widget_2_2_e;
			if (!wea_icon.equals("w99d")) {
				if (wea_icon.indexOf("d") != -1)
					gridBG = R.drawable.widget_2_2_d;
				else
					gridBG = R.drawable.widget_2_2_n;
			}

			remoteView.setImageViewResource(R.id.widget_bg, gridBG);
			remoteView.setImageViewBitmap(R.id.gridImg,
					MyFunc.setWeaImgRes(context, wea_icon));
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridImg", wea_icon);
		}

		// setAlarm reads the "gridFullTime" just stored, so the re-armed alarm's first tick falls
		// on that clock's next minute boundary.
		cancelOneAlarm(context, appWidgetId);
		setAlarm(context, appWidgetId);

		return registerRemoteviewEvent(context, appWidgetId, AppWidgetManager.getInstance(context), remoteView);
	}

	/**
	 * Returns gridImg in its day form ("n" replaced by "d") when the calendar's time of day lies
	 * in [sunrise, sunset), and in its night form otherwise. Times compare as minutes since
	 * midnight. Example: 18:30 is 1110, sunrise "06:15" is 375 and sunset "19:05" is 1145, so the
	 * day form is returned. String.replace swaps every occurrence of the letter.
	 */
	public static String getDayOrNight(Calendar calendar, String gridSunrise,
			String gridSunset, String gridImg) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH",
				MyFunc.CONF_LOCALE);
		int hour = Integer.parseInt(sdf.format(calendar.getTime()));
		sdf = new SimpleDateFormat("mm", MyFunc.CONF_LOCALE);
		int min = Integer.parseInt(sdf.format(calendar.getTime()));

		int total_min = (hour * 60) + min;
		int total_sunrise_min = 0, total_sunsetmin = 0;
		int sunriseHour, sunriseMin, setsetHour, sunsetMin;
		String[] sunrise_time, sunset_time;

		// A value without ":" leaves its total at 0. If both lack it, no time satisfies t >= 0 and
		// t < 0, so the night form is always chosen.
		if (gridSunrise.indexOf(":") != -1) {
			sunrise_time = gridSunrise.split(":");
			sunriseHour = Integer.parseInt(sunrise_time[0]);
			sunriseMin = Integer.parseInt(sunrise_time[1]);
			total_sunrise_min = (sunriseHour * 60) + sunriseMin;
		}

		if (gridSunset.indexOf(":") != -1) {
			sunset_time = gridSunset.split(":");
			setsetHour = Integer.parseInt(sunset_time[0]);
			sunsetMin = Integer.parseInt(sunset_time[1]);
			total_sunsetmin = (setsetHour * 60) + sunsetMin;
		}

		// switch the icon between its day ("d") and night ("n") variant
		if (!gridSunrise.equals("N/A")) {
			// Reached only when sunrise is not "N/A", the default onUpdate reads when nothing was
			// cached, so uncached widgets keep their icon name unchanged.
			if (total_min >= total_sunrise_min && total_min < total_sunsetmin) {
				if (gridImg.indexOf("n") != -1)
					gridImg = gridImg.replace("n", "d");
			} else
				if (gridImg.indexOf("d") != -1)
					gridImg = gridImg.replace("d", "n");
		}

		return gridImg;
	}

	/**
	 * Resets the given widgets to the no-data state. It removes their cached preferences and shows
	 * "N/A" texts, the device's current date-time, the default zone, the "tap me" prompt at size
	 * 20 and the "w99d" icon on the empty background. It then rebinds clicks and fully updates
	 * each widget. One RemoteViews is reused, so each widget receives the actions accumulated so
	 * far.
	 */
	public static void clearWidgetData(Context context, int[] appWidgetIds) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);

		RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				R.layout.widget_2_2);

		CONTI_LANG = SYSInfo.getDefSharedPref(context, "CONTI_LANG", "en");
		MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);

		for (int appWidgetId : appWidgetIds) {
			// Cached values go through SYSInfo under the "Widget_2_2" name, so onUpdate falls back
			// to its defaults for this widget.
			SYSInfo.remBasicDefSharedPref(context, appWidgetId,"Widget_2_2");

			remoteView.setTextViewText(R.id.gridCity, "N/A");
			remoteView.setTextViewText(R.id.gridWind, "N/A");
			remoteView.setTextViewText(R.id.gridWeaValue,
					"N/A");

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(MyFunc.strToDate(MyFunc.getSysDate()));
			SimpleDateFormat sdf;
			String gridFullTime = null;

			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",MyFunc.CONF_LOCALE);
			gridFullTime = sdf.format(calendar.getTime());
			remoteView.setTextViewText(R.id.gridFullTime, gridFullTime);

			// There is no location time to show, so the clock line is hidden; onUpdate does the
			// same while "gridCity" is "N/A".
			remoteView.setViewVisibility(R.id.gridTime, View.GONE);
			String gridTimeZone = MyFunc.DEF_TIME_ZONE_ID;
			remoteView.setTextViewText(R.id.gridTimeZone, gridTimeZone);

			sdf = new SimpleDateFormat("EEEE", MyFunc.NOW_LOCALE);
			sdf.format(calendar.getTime());

			remoteView.setTextViewText(R.id.gridTemp,
					context.getString(R.string.strTapMe));
			remoteView.setFloat(R.id.gridTemp, "setTextSize", 20);

			remoteView.setImageViewResource(R.id.widget_bg, R.drawable.widget_2_2_e);
			remoteView.setImageViewBitmap(R.id.gridImg, MyFunc.setWeaImgRes(context, "w99d"));

			remoteView = registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);
			appWidgetManager.updateAppWidget(appWidgetId, remoteView);
		}
	}

	/**
	 * Reloads every widget after the provider's data changed. A widget whose cached "gridIdx" row
	 * is gone moves to its cached "gridNextIdx" row, or to the first row if that is gone too; a
	 * widget with no cached next idx is left untouched. Example: rows A, B, C with a widget on B
	 * (next C); after B is deleted, it shows C, and its next and previous both become A.
	 */
	public static void notifySrcDBChanged(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews remoteView;
		ComponentName thisWidget = new ComponentName(context, Widget_2_2.class);
		int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
		int currPosition, appWidgetId;
		String selIdx, gridNextIdx;

		// The join keeps only locations with cached weather, ordered by contiCode then idx. This
		// order defines next and previous, and onReceive repeats the same query.
		String sql = "select a.idx, a.city, custom_cityName, serverTime, userTimeInMillis, time_zone,"
				+ " state_city_id, sun_rise, sun_set, temp_value, speed_name, wea_num, wea_icon"
				+ " from myWeather as a inner join cache_myWeather as b on a.idx=b.myWeather_id"
				+ " order by contiCode,a.idx ASC";
		Cursor wCursor = context.getContentResolver().query(
				Uri.parse("content://" + SYSInfo.getInstdPkgName(context)
						+ "/myweather_db/myWeather/1"), null, sql,
				null, null);

		// With no rows left nothing can be shown, so every widget is reset.
		if (wCursor.getCount() == 0) {
			wCursor.close();
			clearWidgetData(context, appWidgetIds);
		} else {
			// A widget with no cached "gridIdx" defaults to the first row's idx.
			String defGridIdx = "";
			if (wCursor.moveToFirst())
				defGridIdx = wCursor.getString(wCursor
						.getColumnIndex("idx"));

			for (int i = 0; i < appWidgetIds.length; i++) {
				appWidgetId = appWidgetIds[i];
				selIdx = SYSInfo.getDefSharedPref(context, appWidgetId,
						"gridIdx", defGridIdx);
				currPosition = getCurrentPosition(wCursor, selIdx);

				// An empty next idx means setCurNextPrevIdx has stored no neighbours for this
				// widget, so it is skipped.
				if (currPosition == -1) {
					gridNextIdx = SYSInfo.getDefSharedPref(context, appWidgetId,
							"gridNextIdx", "");
					if (gridNextIdx.equals(""))
						continue;
					else
						currPosition = getCurrentPosition(wCursor, gridNextIdx);
					// Falls back to the first row, with the cursor moved there, because
					// setCurNextPrevIdx reads the current idx from the cursor.
					if (currPosition == -1) {
						currPosition = 0;
						wCursor.moveToFirst();
					}
				}

				setCurNextPrevIdx(context, appWidgetId, wCursor,
						wCursor.getCount(), currPosition);
				// Puts the cursor back on the current row, which setCurNextPrevIdx left on the
				// previous one.
				wCursor.moveToPosition(currPosition);

				remoteView = setSrcDBChangedRemoteview(context, appWidgetId,
						new RemoteViews(context.getPackageName(), R.layout.widget_2_2), wCursor);

				appWidgetManager.updateAppWidget(appWidgetId, remoteView);
			}
			wCursor.close();
		}
	}

	/**
	 * Saves the list as one JSON array string in the default preferences; for example, "3" and "7"
	 * are stored as ["3","7"]. An empty list stores null, which SharedPreferences treats as
	 * removing the key. commit writes synchronously.
	 */
	public static void setStringArrayPref(Context context, String key,
			ArrayList<String> values) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < values.size(); i++)
			jsonArray.put(values.get(i));

		if (!values.isEmpty())
			editor.putString(key, jsonArray.toString());
		else
			editor.putString(key, null);
		editor.commit();
	}

	/**
	 * Never returns null: a missing key or unparsable JSON gives an empty list, so the loops over
	 * saved ids simply do nothing.
	 */
	public static ArrayList<String> getStringArrayPref(Context context,
			String key) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String json = prefs.getString(key, null);
		ArrayList<String> values = new ArrayList<String>();
		try {
			if (json != null) {
				JSONArray jsonArray = new JSONArray(json);
				for (int i = 0; i < jsonArray.length(); i++) {
					String value = jsonArray.optString(i);
					values.add(value);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return values;
	}

	/**
	 * Parses each string as a decimal int; a non-numeric entry throws NumberFormatException.
	 */
	private static int[] convStrary2Intary(String[] string) {
		int number[] = new int[string.length];
		for (int i = 0; i < string.length; i++) {
			number[i] = Integer.parseInt(string[i]);
		}
		return number;
	}

	/**
	 * For every widget id saved at the last screen off, recomputes the location clock and re-arms
	 * the minute alarm. It partially updates only the clock text and click intents, so the rest of
	 * each widget stays as drawn. setAlarm with an equal PendingIntent replaces any alarm already
	 * set for it.
	 */
	private static void startTimer(Context context) {
		ArrayList<String> list = getStringArrayPref(context, pref_name);
		if (list != null) {
			RemoteViews remoteView;
			AppWidgetManager appWidgetManager;

			String[] savedWidgetIds = list.toArray(new String[0]);
			int[] appWidgetIds = convStrary2Intary(savedWidgetIds);
			for (int appWidgetId : appWidgetIds) {
				String gridTime = updateFullTime(context, appWidgetId);
				setAlarm(context, appWidgetId);

				appWidgetManager = AppWidgetManager.getInstance(context);
				remoteView = new RemoteViews(context.getPackageName(),
						R.layout.widget_2_2);

				if (gridTime != null)
					remoteView.setTextViewText(R.id.gridTime, gridTime);

				remoteView = registerRemoteviewEvent(context, appWidgetId,
						appWidgetManager, remoteView);
				appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteView);
			}
		}
	}

	/**
	 * Recomputes the location's date-time from the cached server time, its zone and the time since
	 * the data was fetched. It caches the result as "gridFullTime" and returns it as "HH:mm", or
	 * null when conversion fails. With no cached userTimeInMillis (0), the device's own date-time
	 * is used instead.
	 */
	private static String updateFullTime(Context context, int appWidgetId) {
		String serverTime = SYSInfo.getDefSharedPref(context, appWidgetId,
				"serverTime", MyFunc.getSysDate());
		long userTimeInMillis = SYSInfo.getDefSharedPref(context, appWidgetId,
				"userTimeInMillis", 0);
		String timeZoneId = SYSInfo.getDefSharedPref(context, appWidgetId,
				"timeZoneId", MyFunc.DEF_TIME_ZONE_ID);
		String gridFullTime;

		if (userTimeInMillis > 0) {
			long diffTime = System.currentTimeMillis() - userTimeInMillis;
			gridFullTime = MyFunc.timeZoneConvert(serverTime, timeZoneId,
					diffTime);
		} else {
			gridFullTime = MyFunc.getSysDate();
		}

		String gridTime = null;
		if (gridFullTime != null) {
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime",
					gridFullTime);

			SimpleDateFormat sdf = new SimpleDateFormat(
					"HH:mm", MyFunc.CONF_LOCALE);
			gridTime = sdf.format(MyFunc.strToDate(gridFullTime));
		}
		return gridTime;
	}

	/**
	 * Saves the ids of all current widgets before cancelling their alarms, so startTimer and the
	 * boot branch know which alarms to restore. With no widgets, the list saved earlier is kept.
	 */
	private static void stopTimer(Context context) {
		int[] appWidgetIds = AppWidgetManager.getInstance(context)
				.getAppWidgetIds(
						new ComponentName(context, Widget_2_2.class));

		if (appWidgetIds.length > 0) {
			String idsText = Arrays.toString(appWidgetIds);
			// Arrays.toString of [3, 7] is "[3, 7]". Splitting on the brackets gives "" and "3,
			// 7", and splitting element 1 on ", " gives "3" and "7".
			String[] ids = idsText.split("[\\[\\]]")[1].split(", ");
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(ids));

			setStringArrayPref(context, pref_name, list);
		}
		cancelAlarm(context, appWidgetIds);
	}

	/**
	 * Redraws each widget entirely from cached preferences, with no provider query; it is reached
	 * both by system update requests and by this widget's own minute alarms. Missing keys fall
	 * back to "N/A", the default zone, the device date-time, the "tap me" text and the "w99d"
	 * icon.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		CONTI_LANG = SYSInfo.getDefSharedPref(context, "CONTI_LANG", "en");
		MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);

		RemoteViews remoteView;
		String gridWeaValue, gridCity, gridWind;

		String gridSunrise, gridSunset;
		SimpleDateFormat sdf;
		String gridTimeZone = null, gridTime, gridFullTime;

		String gridTemp, gridImg;

		Calendar calendar = Calendar.getInstance();

		for (int appWidgetId : appWidgetIds) {
			remoteView = new RemoteViews(context.getPackageName(),
					R.layout.widget_2_2);

			gridCity = SYSInfo.getDefSharedPref(context, appWidgetId,
					"gridCity", "N/A");
			gridWind = SYSInfo.getDefSharedPref(context, appWidgetId,
					"gridWind", "N/A");
			gridWeaValue = SYSInfo.getDefSharedPref(context, appWidgetId,
					"gridWeaValue", "N/A");

			remoteView.setTextViewText(R.id.gridCity, gridCity);
			remoteView.setTextViewText(R.id.gridWind, gridWind);
			remoteView.setTextViewText(R.id.gridWeaValue, gridWeaValue);

			gridTimeZone = SYSInfo.getDefSharedPref(context, appWidgetId,
					"timeZoneId", MyFunc.DEF_TIME_ZONE_ID);
			gridFullTime = SYSInfo.getDefSharedPref(context, appWidgetId,
					"gridFullTime", MyFunc.getSysDate());

			// each alarm tick advances the stored time by one minute
			calendar.setTime(MyFunc.strToDate(gridFullTime));
			calendar.add(Calendar.MINUTE, 1);
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					MyFunc.CONF_LOCALE);
			// Example: a cached 23:59:10 becomes 00:00:10 of the next day, and that value is
			// written back as the new "gridFullTime".
			gridFullTime = sdf.format(calendar.getTime());

			// The clock line stays hidden while no location name has been cached.
			if (gridCity.equals("N/A"))
				remoteView.setViewVisibility(R.id.gridTime, View.GONE);
			else
				remoteView.setViewVisibility(R.id.gridTime, View.VISIBLE);
			remoteView.setTextViewText(R.id.gridFullTime, gridFullTime);
			SYSInfo.setDefSharedPref(context, appWidgetId, "gridFullTime",
					gridFullTime);

			sdf = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
			gridTime = sdf.format(calendar.getTime());
			remoteView.setTextViewText(R.id.gridTime, gridTime);

			remoteView.setTextViewText(R.id.gridTimeZone, gridTimeZone);

			sdf = new SimpleDateFormat("EEEE", MyFunc.NOW_LOCALE);
			sdf.format(calendar.getTime());

			gridSunrise = SYSInfo.getDefSharedPref(context, appWidgetId,
					"gridSunrise", "N/A");
			gridSunset = SYSInfo.getDefSharedPref(context, appWidgetId,
					"gridSunset", "N/A");
			gridTemp = SYSInfo.getDefSharedPref(context, appWidgetId,
					"gridTemp", context.getString(R.string.strTapMe));

			gridImg = SYSInfo
					.getDefSharedPref(context, appWidgetId, "gridImg", "w99d");

			remoteView.setTextViewText(R.id.gridTemp, gridTemp);
			// The prompt text gets size 20 and real temperatures get 60, matching clearWidgetData
			// and setSrcDBChangedRemoteview.
			if (gridTemp.equals(context.getString(R.string.strTapMe)))
				remoteView.setFloat(R.id.gridTemp, "setTextSize", 20);
			else
				remoteView.setFloat(R.id.gridTemp, "setTextSize", 60);

			int gridBG = R.drawable.widget_2_2_e;

			// Day or night is recomputed from the advanced time, so the icon and background can
			// flip on the tick that crosses sunrise or sunset.
			if (!gridImg.equals("w99d")) {
				gridImg = getDayOrNight(calendar, gridSunrise, gridSunset,
						gridImg);
				if (gridImg.indexOf("d") != -1)
					gridBG = R.drawable.widget_2_2_d;
				else
					gridBG = R.drawable.widget_2_2_n;
			}

			remoteView.setImageViewResource(R.id.widget_bg, gridBG);
			remoteView.setImageViewBitmap(R.id.gridImg,
					MyFunc.setWeaImgRes(context, gridImg));

			remoteView = registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);
			appWidgetManager.updateAppWidget(appWidgetId, remoteView);
		}
	}

	/**
	 * Starts a repeating ACTION_APPWIDGET_UPDATE broadcast for one widget every MyFunc.oneMins.
	 * The data URI with URI_SCHEME marks it as this widget's own tick in onReceive, and together
	 * with request code 0 it identifies the alarm for the cancel methods. ELAPSED_REALTIME does
	 * not wake the device, so ticks wait until it is awake. Example: a cached time at second 42
	 * fires the first tick 18 seconds later.
	 */
	public static void setAlarm(Context context, int appWidgetId) {
		String gridFullTime = SYSInfo
				.getDefSharedPref(context, appWidgetId,
						"gridFullTime", MyFunc.getSysDate());

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(MyFunc.strToDate(gridFullTime));

		Intent widgetUpdate = new Intent();
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
				new int[] { appWidgetId });
		widgetUpdate.setData(Uri.withAppendedPath(
				Uri.parse(URI_SCHEME + "://widget/id/"),
				String.valueOf(appWidgetId)));
		PendingIntent newPending = PendingIntent.getBroadcast(context, 0,
				widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarms = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// first tick at the start of the next minute
		alarms.setRepeating(
				AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime()
						+ (60 - calendar
								.get(Calendar.SECOND)) * 1000,
				MyFunc.oneMins, newPending);
	}

	/**
	 * Rebuilds a PendingIntent equal to setAlarm's, with the same action, data and request code,
	 * and cancels it. Extras are ignored when PendingIntents are matched, so the single-id extra
	 * still finds the alarm.
	 */
	public static void cancelOneAlarm(Context context, int appWidgetId) {
		Intent widgetUpdate = new Intent();
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		widgetUpdate.setData(Uri.withAppendedPath(
				Uri.parse(URI_SCHEME + "://widget/id/"),
				String.valueOf(appWidgetId)));
		PendingIntent newPending = PendingIntent.getBroadcast(context, 0,
				widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarms = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(newPending);
	}

	/**
	 * Same cancellation for every id in the array; an empty array cancels nothing.
	 */
	public static void cancelAlarm(Context context, int[] appWidgetId) {
		for (int i = 0; i < appWidgetId.length; i++) {
			Intent widgetUpdate = new Intent();
			widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId[i]);
			widgetUpdate
					.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME
							+ "://widget/id/"), String.valueOf(appWidgetId[i])));
			PendingIntent newPending = PendingIntent.getBroadcast(context, 0,
					widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager alarms = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarms.cancel(newPending);
		}
	}

	/**
	 * Cancels the alarms and clears the cached preferences of removed widgets. When no widget of
	 * this class remains, it sets isOnDeleted before stopping MyService, so the service's
	 * onDestroy does not restart it.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		cancelAlarm(context, appWidgetIds);

		for (int i : appWidgetIds) {
			Log.e("clear SharedPref", i + "");
			SYSInfo.remBasicDefSharedPref(context, i,"Widget_2_2");
		}

		ComponentName thisWidget = new ComponentName(context, Widget_2_2.class);
		int[] ids = AppWidgetManager.getInstance(context)
				.getAppWidgetIds(thisWidget);
		if (ids.length == 0 && myServiceIntent != null) {
			isOnDeleted = true;
			context.stopService(myServiceIntent);
		}
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Dispatches widget broadcasts by action: boot, refresh, next, previous, open app, deletion
	 * and update. Any other action goes to the base provider.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews remoteView = new RemoteViews(context.getPackageName(),R.layout.widget_2_2);
		ComponentName thisWidget = new ComponentName(context, Widget_2_2.class);
		int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
		int totalCount, currPosition = -1;

		// Every broadcast first rebinds the click intents of all widgets, before the action itself
		// is handled, as a partial update that keeps what each widget shows.
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			remoteView = registerRemoteviewEvent(context, appWidgetId,
					appWidgetManager, remoteView);
			appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteView);
		}

		// Alarms do not survive a reboot, so the ids saved at the last screen off or shutdown get
		// their clocks recomputed and alarms set again.
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			ArrayList<String> list = getStringArrayPref(context, pref_name);
			if (list != null) {
				String[] savedWidgetIds = list.toArray(new String[0]);
				appWidgetIds = convStrary2Intary(savedWidgetIds);
				for (int widgetId : appWidgetIds) {
					updateFullTime(context, widgetId);
					cancelOneAlarm(context, widgetId);
					setAlarm(context, widgetId);
				}
			}
		} else if (intent.getAction().equals(
				"com.velterex.icweather.widget.classic.ACTION_WIDGET_UPDATE")) {
			// Both connectivity checks must pass before a refresh is attempted; either failure
			// only shows the network error toast.
			if (!MyFunc.isNetWorkConn(context)) {
				Toast.makeText(context, context.getString(R.string.strNetErr), Toast.LENGTH_LONG)
						.show();
				super.onReceive(context, intent);
			} else {
				if (!MyFunc.isNetworkAvailable(context)) {
					Toast.makeText(context, context.getString(R.string.strNetErr), Toast.LENGTH_LONG)
							.show();
					super.onReceive(context, intent);
				} else {
					appWidgetManager = AppWidgetManager.getInstance(context);
					final int appWidgetId = intent.getExtras().getInt(
							AppWidgetManager.EXTRA_APPWIDGET_ID,
							AppWidgetManager.INVALID_APPWIDGET_ID);
					String idx = SYSInfo.getDefSharedPref(context,
							appWidgetId,
							"gridIdx", "");
					final RemoteViews remoteView1 = new RemoteViews(context.getPackageName(),
							R.layout.widget_2_2);

					// Widget_update gets the widget's selected idx; the thread below only polls
					// its isUpdate field and calls stopReferThread on timeout.
					final Widget_update update = new Widget_update(context, idx);

					final AppWidgetManager manager = appWidgetManager;
					// animate the refresh button until the update finishes or 10 seconds pass
					new Thread() {
						// remoteView1 is shared with the animation runnable, so the visibility
						// changes made here are sent again with every frame until StopAnimation
						// runs.
						public void run() {
							remoteView1.setViewVisibility(R.id.update, View.GONE);
							remoteView1.setViewVisibility(R.id.update_anim, View.VISIBLE);
							manager.partiallyUpdateAppWidget(appWidgetId, remoteView1);

							AnimateRunnable anim = StartAnimation(context, remoteView1, appWidgetId);
							int count = 0;
							while (!update.isUpdate) {
								try {
									sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
									this.interrupt();
								}
								// Polling ends after ten one-second waits; stopReferThread is then
								// called before the refresh button comes back.
								if (++count == 10) {
									update.stopReferThread();
									break;
								}
							}

							if (anim != null)
								StopAnimation(anim);

							remoteView1.setViewVisibility(R.id.update_anim, View.GONE);
							remoteView1.setViewVisibility(R.id.update, View.VISIBLE);
							manager.partiallyUpdateAppWidget(appWidgetId, remoteView1);
						}
					}.start();
				}
			}
		} else if (intent.getAction().equals(
				"com.velterex.icweather.widget.classic.ACTION_WIDGET_NEXT")) {
			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			String gridNextIdx;

			// Same query and order as notifySrcDBChanged, so positions and the cached neighbour
			// indexes agree between the two paths.
			String sql = "select a.idx, a.city, custom_cityName, serverTime, userTimeInMillis, time_zone,"
					+ " state_city_id, sun_rise, sun_set, temp_value, speed_name, wea_num, wea_icon"
					+ " from myWeather as a inner join cache_myWeather as b on a.idx=b.myWeather_id"
					+ " order by contiCode,a.idx ASC";
			Cursor wCursor = context.getContentResolver().query(
							Uri.parse("content://"
							+ SYSInfo.getInstdPkgName(context)
							+ "/myweather_db/myWeather/1"), null,
					sql, null, null);

			if (wCursor == null)
				Toast.makeText(context, context.getString(R.string.strMissTitle), Toast.LENGTH_SHORT)
						.show();
			else {
				gridNextIdx = SYSInfo.getDefSharedPref(context, appWidgetId,
						"gridNextIdx", "");

				// An empty next idx means this widget has no cached neighbours, so the press
				// changes nothing.
				if (gridNextIdx.equals("")) {
					wCursor.close();
					super.onReceive(context, intent);
				} else {
					// The cached next row becomes current, and setCurNextPrevIdx stores its
					// neighbours. Example: rows A, B, C with B shown; afterwards gridIdx is C,
					// next A and previous B. If the next row no longer exists, the widget stays as
					// it was.
					currPosition = getCurrentPosition(wCursor, gridNextIdx);

					if (currPosition != -1) {
						totalCount = wCursor.getCount();
						setCurNextPrevIdx(context, appWidgetId, wCursor,
								totalCount, currPosition);

						if (wCursor.moveToPosition(currPosition)) {
							appWidgetManager = AppWidgetManager
									.getInstance(context);

							RemoteViews remoteView1 = new RemoteViews(context.getPackageName(),
									R.layout.widget_2_2);

							remoteView1 = setSrcDBChangedRemoteview(context,
									appWidgetId, remoteView1, wCursor);

							appWidgetManager.updateAppWidget(appWidgetId,
									remoteView1);
						}
					}

					wCursor.close();
				}
			}
		} else if (intent.getAction().equals(
				"com.velterex.icweather.widget.classic.ACTION_WIDGET_PREV")) {
			// Mirror of the next branch using "gridPrevIdx": with rows A, B, C and B shown, a
			// press shows A with next B and previous C.
			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			String gridPrevIdx;

			String sql = "select a.idx, a.city, custom_cityName, serverTime, userTimeInMillis, time_zone,"
					+ " state_city_id, sun_rise, sun_set, temp_value, speed_name, wea_num, wea_icon"
					+ " from myWeather as a inner join cache_myWeather as b on a.idx=b.myWeather_id"
					+ " order by contiCode,a.idx ASC";
			Cursor wCursor = context.getContentResolver().query(
							Uri.parse("content://"
							+ SYSInfo.getInstdPkgName(context)
							+ "/myweather_db/myWeather/1"), null,
					sql, null, null);

			if (wCursor == null)
				Toast.makeText(context, context.getString(R.string.strMissTitle), Toast.LENGTH_SHORT)
						.show();
			else {
				gridPrevIdx = SYSInfo.getDefSharedPref(context, appWidgetId,
						"gridPrevIdx", "");

				if (gridPrevIdx.equals("")) {
					wCursor.close();
					super.onReceive(context, intent);
				} else {
					currPosition = getCurrentPosition(wCursor, gridPrevIdx);

					if (currPosition != -1) {
						totalCount = wCursor.getCount();
						setCurNextPrevIdx(context, appWidgetId, wCursor,
								totalCount, currPosition);

						if (wCursor.moveToPosition(currPosition)) {
							appWidgetManager = AppWidgetManager
									.getInstance(context);
							RemoteViews remoteView1 = new RemoteViews(context.getPackageName(),
									R.layout.widget_2_2);
							remoteView1 = setSrcDBChangedRemoteview(context,
									appWidgetId, remoteView1, wCursor);
							appWidgetManager.updateAppWidget(appWidgetId,
									remoteView1);
						}
					}

					wCursor.close();
				}
			}
		} else if (intent.getAction().equals("com.velterex.icweather.widget.classic.ACTION_WIDGET_ICWEATHER")) {
			// Opens the weather app. When no installed package is found, or one of the two checked
			// package names reports a version below SYSInfo.VERSION_NAME_TRIAL, downloadNow is
			// called instead.
			int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			String packageName = SYSInfo.getInstdPkgName(context);
			PackageManager pm = context.getPackageManager();

			if (packageName == null) {
				SYSInfo.downloadNow(context);
			} else {
				float versionName = SYSInfo.getVersionName(pm, packageName);
				if (packageName.equals("com.velterex.globalweather")) {
					if (versionName < SYSInfo.VERSION_NAME_TRIAL) {
						SYSInfo.downloadNow(context);
						return;
					}
				} else if (packageName.equals("com.velterex.icweather")) {
				}

				launchMainProgram(context, pm, appWidgetId, packageName);
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent
				.getAction())) {
			// The deletion broadcast carries a single id, which goes straight to onDeleted and not
			// to the base class.
			int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
				onDeleted(context, new int[] { appWidgetId });
		} else if (intent.getAction().equals(
				AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			// Update broadcasts without this widget's scheme come from the system and not from
			// setAlarm, so an alarm is armed for each listed id.
			if (!URI_SCHEME.equals(intent.getScheme())) {
				int[] updateWidgetIds = intent.getExtras().getIntArray(
						AppWidgetManager.EXTRA_APPWIDGET_IDS);
				for (int widgetId : updateWidgetIds)
					setAlarm(context, widgetId);
			}
			// The base class turns the broadcast into an onUpdate call for the listed ids.
			super.onReceive(context, intent);
			// The system's update has moved the stored time on as a tick does, so it is set again
			// from the saved server time, and the next tick moves it on from there.
			if (!URI_SCHEME.equals(intent.getScheme()))
				for (int appWidgetId : intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS))
					updateFullTime(context, appWidgetId);
		} else
			super.onReceive(context, intent);
	}

	/**
	 * Looks up the contiCode of the widget's selected idx, quoted with sqlEscapeString, in the
	 * installed package's provider. A null cursor clears the widget and opens that package's
	 * MainActivity. Otherwise MyFragmentActivity opens, with "sContiCode" added when a row was
	 * found. A lookup that finds no row also clears the widget. Any failure while launching, such
	 * as a missing launch intent or activity, is only logged.
	 */
	private void launchMainProgram(Context context, PackageManager pm,
			int appWidgetId, String packageName) {
		String idx = SYSInfo.getDefSharedPref(context, appWidgetId,
				"gridIdx", "");
		String sql = "select contiCode from myWeather where idx=" + DatabaseUtils.sqlEscapeString(idx);
		Cursor cursor = context.getContentResolver().query(
						Uri.parse("content://" + packageName
						+ "/myweather_db/myWeather/1"), null,
				sql, null, null);

		String contiCode = null;
		boolean isDBExist = true;
		if (cursor == null) {
			clearWidgetData(context, new int[] { appWidgetId });
			isDBExist = false;
		} else {
			if (cursor.moveToFirst()) {
				contiCode = cursor.getString(cursor
						.getColumnIndex("contiCode"));
			} else {
				clearWidgetData(context, new int[] { appWidgetId });
			}
			cursor.close();
		}

		try {
			if (!isDBExist) {
				Intent launchIntent = pm
						.getLaunchIntentForPackage(packageName);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				launchIntent.setComponent(new ComponentName(packageName,
						packageName + ".MainActivity"));
				context.startActivity(launchIntent);
			} else {
				Intent launchIntent = pm
						.getLaunchIntentForPackage(packageName);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				launchIntent.setComponent(new ComponentName(packageName,
						packageName + ".MyFragmentActivity"));
				if (contiCode != null) {
					Bundle data = new Bundle();
					data.putString("sContiCode", contiCode);
					launchIntent.putExtras(data);
				}
				context.startActivity(launchIntent);
			}
		} catch (Exception e) {
			Log.e("Exception", "" + e);
		}
	}
}
