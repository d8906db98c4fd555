/*
 * Stand-in for the companion weather app's ContentProvider, for the tests and the start: the
 * widgets read the cities and weather that this app keeps. Its authority is the companion's
 * package name. content://<pkg>/<db>/<table>/1 runs the selection as SQL with its selectionArgs
 * bound; content://<pkg>/<db>/<table> queries, inserts into, updates and deletes from the table,
 * and a write whose URI carries notify=true notifies that URI's observers. A query that fails
 * answers null, as the widgets expect.
 */
package companion;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class CompanionProvider extends ContentProvider {
	/** The app's own language codes (MyFunc.getLocale) name the per-language columns. */
	static final String[] LANGS = { "en", "tw", "cn", "jp", "ko", "de", "fr", "it", "pl", "gr", "ru", "ae",
			"ua", "ro", "in", "tr", "nl", "hr", "es", "cz", "fi", "bg", "pt", "se", "vn", "hu", "sk", "no", "dk",
			"rs", "ad", "lt", "lv", "ee", "id", "th" };
	/** The languages whose place names the widgets read (their SYS_LANG). */
	static final String[] NAME_LANGS = { "en", "tw", "cn", "jp", "ko", "de", "fr" };

	private static final String FORECAST = "myWeather_id integer, lstTime, wea_num, wea_value, wea_icon, prec_value, "
			+ "prec_unit, prec_mode, dire_value, dire_code, dire_name, speed_name, speed_value, temp_value, "
			+ "temp_min, temp_max, temp_unit, pres_value, pres_unit, humi_value, humi_unit, cloud_name, "
			+ "cloud_value, cloud_unit";

	private final Map<String, SQLiteOpenHelper> databases = new HashMap<String, SQLiteOpenHelper>();

	@Override
	public boolean onCreate() {
		databases.put("myweather_db", new Helper(getContext(), "myweather_db", new String[] {
				"create table myWeather (idx integer primary key autoincrement, city, country, custom_cityName, "
						+ "state_city_id default 'N/A', contiCode, lat, lon, woeid, time_zone, serverTime, userTimeInMillis)",
				"create table cache_myWeather (myWeather_id integer, lstTime, sun_rise, sun_set, temp_value, "
						+ "temp_min, temp_max, temp_unit, humi_value, humi_unit, pres_value, pres_unit, speed_value, "
						+ "speed_name, dire_value, dire_code, dire_name, cloud_value, cloud_name, prec_value, prec_unit, "
						+ "prec_mode, wea_num, wea_value, wea_icon, wea_lstValue)",
				"create table myWeather_forecast_day (" + FORECAST
						+ ", loc_geobaseid, loc_geobase, loc_altitude, day_date, temp_morn, temp_eve, temp_night)",
				"create table myWeather_forecast_hour (" + FORECAST + ", time_from, time_to)",
				// The forecast is kept by city: each city's rows come back in the order written.
				"create index forecast_day_city on myWeather_forecast_day (myWeather_id)",
				"create index forecast_hour_city on myWeather_forecast_hour (myWeather_id)" }));
		databases.put("globalweather_db", new Helper(getContext(), "globalweather_db", new String[] {
				"create table city (idx integer primary key, countryCode" + columns("city_", NAME_LANGS) + ")",
				"create table state (idx integer primary key, countryCode" + columns("state_", NAME_LANGS) + ")",
				"create table country (country_code primary key" + columns("country_", NAME_LANGS) + ")",
				"create table weatherConditionCodes (wid primary key" + columns("mean_", LANGS) + ")" }));
		return true;
	}

	private static String columns(String prefix, String[] langs) {
		StringBuilder sb = new StringBuilder();
		for (String lang : langs)
			sb.append(", ").append(prefix).append(lang);
		return sb.toString();
	}

	private static class Helper extends SQLiteOpenHelper {
		private final String[] schema;

		Helper(Context context, String name, String[] schema) {
			super(context, name, null, 1);
			this.schema = schema;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String statement : schema)
				db.execSQL(statement);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/** Path segments: <db>/<table>[/1]. */
	private SQLiteDatabase database(Uri uri) {
		return databases.get(uri.getPathSegments().get(0)).getWritableDatabase();
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(1);
	}

	private void notifyIfAsked(Uri uri) {
		if ("true".equals(uri.getQueryParameter("notify")))
			getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		try {
			Cursor cursor = uri.getPathSegments().size() > 2 ? database(uri).rawQuery(selection, selectionArgs)
					: database(uri).query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
			cursor.getCount(); // runs the query here, so that a failing one answers null
			return cursor;
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = database(uri).insert(table(uri), null, values);
		notifyIfAsked(uri);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = database(uri).update(table(uri), values, selection, selectionArgs);
		notifyIfAsked(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = database(uri).delete(table(uri), selection, selectionArgs);
		notifyIfAsked(uri);
		return count;
	}

	/** The user clears the app's data: its tables are gone, so every query fails, until it starts again. */
	void clearData() {
		SQLiteDatabase db = databases.get("myweather_db").getWritableDatabase();
		for (String table : new String[] { "myWeather", "cache_myWeather", "myWeather_forecast_day", "myWeather_forecast_hour" })
			db.execSQL("drop table " + table);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
