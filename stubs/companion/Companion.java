/*
 * Stand-in for the companion weather app, for the tests and the start: installs its package into
 * the Android host (Robolectric) with a data directory, its launchable MainActivity and
 * MyFragmentActivity, and its provider (CompanionProvider); gives its world_preference values; and
 * adds cities with their cached weather as rows. It comes as the trial version; only a test's own
 * call installs the full one.
 */
package companion;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

public final class Companion {
	public static final String TRIAL = "com.velterex.globalweather";
	public static final String FULL = "com.velterex.icweather";
	/** Below SYSInfo.VERSION_NAME_TRIAL: the trial version. */
	private static final String TRIAL_VERSION = "1.0";
	private static CompanionProvider provider;

	private Companion() {
	}

	/** Installs the companion as it comes: the trial version. */
	public static void installTrial(Context context) {
		install(context, TRIAL, TRIAL_VERSION);
	}

	/** Installs the full version. Only a test's own call does this. */
	public static void installFull(Context context) {
		install(context, FULL, "1.0");
	}

	private static void install(Context context, String pkg, String versionName) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.dataDir = new File(context.getApplicationInfo().dataDir, "../" + pkg).getAbsolutePath();
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		pm.installPackage(info);
		for (String activity : new String[] { "MainActivity", "MyFragmentActivity" }) {
			ComponentName component = new ComponentName(pkg, pkg + "." + activity);
			ActivityInfo activityInfo = pm.addActivityIfNotPresent(component);
			activityInfo.exported = true;
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			if (activity.equals("MainActivity"))
				pm.addIntentFilterForActivity(component, filter);
		}
		ProviderInfo providerInfo = new ProviderInfo();
		providerInfo.authority = pkg;
		providerInfo.packageName = pkg;
		providerInfo.name = CompanionProvider.class.getName();
		provider = Robolectric.buildContentProvider(CompanionProvider.class).create(providerInfo).get();
	}

	/** The installed companion's package: the full one when both are installed. */
	private static String installed(Context context) {
		return context.getPackageManager().getLaunchIntentForPackage(FULL) != null ? FULL : TRIAL;
	}

	/** The user clears the installed companion's data: its provider answers null until it starts again. */
	public static void clearData() {
		provider.clearData();
	}

	/** Its world_preference values pref_lang and pref_temp_unit. */
	public static void setPrefs(Context context, String lang, String tempUnit) {
		try {
			context.createPackageContext(installed(context), 0).getSharedPreferences("world_preference", 0).edit()
					.putString("pref_lang", lang).putString("pref_temp_unit", tempUnit).commit();
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** content://<installed package>/<db>/<table> */
	public static Uri uri(Context context, String db, String table) {
		return Uri.parse("content://" + installed(context) + "/" + db + "/" + table);
	}

	/** Adds a city (a myWeather row) with its cached weather (its cache_myWeather row); returns its idx. */
	public static String addCity(Context context, ContentValues myWeather, ContentValues cache) {
		Uri row = context.getContentResolver().insert(uri(context, "myweather_db", "myWeather"), myWeather);
		String idx = row.getLastPathSegment();
		ContentValues values = new ContentValues(cache);
		values.put("myWeather_id", idx);
		context.getContentResolver().insert(uri(context, "myweather_db", "cache_myWeather"), values);
		return idx;
	}
}
