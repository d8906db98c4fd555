/*
 * Configuration screen for an hourly weather widget, fed by another installed weather app's
 * content provider. onCreate checks that app, applies its language with setLangFromOther and then
 * lists saved cities via loadCity; the language must be set first because loadCity builds
 * localized column names from SYS_LANG. A tap on a row stores the chosen city and its neighbours
 * for this widget and starts SetupThread. SetupThread fills the hourly slots, pushes the
 * RemoteViews, schedules a repeating update broadcast and returns RESULT_OK. The data field is
 * shared: loadCity fills it and the click listener reads it by list position.
 */
package com.velterex.icweather.widget.classic;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds per-launch state: the widget id being configured, the language codes and the list rows
 * that the click listener indexes by position.
 */
public class Configure_hour_4_1 extends Activity {
    /**
     * Set from EXTRA_APPWIDGET_ID, falling back to INVALID_APPWIDGET_ID. The click listener starts
     * SetupThread only when this is a real id.
     */
    private int appWidgetId;
    /**
     * CONTI_LANG keeps the raw preference value. SYS_LANG is narrowed to one of seven supported
     * codes and is spliced into column names such as city_en.
     */
    private String SYS_LANG = null, CONTI_LANG = null;
    private Context context;
    /**
     * One map per list row with keys gridIdx, gridCity and gridCountry. Its order matches the
     * ListView positions.
     */
    private ArrayList<Map<String, Object>> data;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        Intent resultValue = null;

        // A launch without extras names no widget, so the activity closes at once.
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Preset to RESULT_CANCELED so that leaving the screen without choosing lets the host
            // discard the new widget. Only SetupThread replaces this with RESULT_OK.
            setResult(RESULT_CANCELED, resultValue);

            /* Get installed package name of GLOBAL WEATHER */
            String pkgName = SYSInfo.getInstdPkgName(context);
            PackageManager pm = context.getPackageManager();
            // With no weather app package found, or the trial package below VERSION_NAME_TRIAL,
            // the user is sent to download it. finish() only schedules the close, so the rest of
            // onCreate still runs.
            if (pkgName == null) {
                SYSInfo.downloadNow(context);
                Configure_hour_4_1.this.finish();
            } else {
                float versionName = SYSInfo.getVersionName(pm, pkgName);

                if (pkgName.equals("com.velterex.globalweather") && versionName < SYSInfo.VERSION_NAME_TRIAL) {
                    Log.e("versionName", pkgName + ": " + versionName);
                    SYSInfo.downloadNow(context);
                    Configure_hour_4_1.this.finish();
                }
            }

            // Must run before loadCity, because loadCity reads SYS_LANG to pick its localized
            // columns.
            setLangFromOther();
        } else {
            Configure_hour_4_1.this.finish();
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.configure_list);

        ListView addListView = (ListView) findViewById(R.id.listview);
        data = new ArrayList<Map<String, Object>>();
        // loadCity returns null both when the provider query fails and when no city rows exist;
        // either way the widget setup is cancelled.
        data = loadCity(context, data);

        if (data == null) {
            @SuppressWarnings("unused")
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            setResult(RESULT_CANCELED, resultValue);
            Configure_hour_4_1.this.finish();
        } else {
            // The from-keys and to-ids pair up by position: gridIdx goes to R.id.idx, gridCity to
            // R.id.city and gridCountry to R.id.country.
            Conf_listAdapter adapter = new Conf_listAdapter(context, data, R.layout.conf_list, new String[] {
                    "gridIdx", "gridCity", "gridCountry" }, new int[] {
                    R.id.idx, R.id.city, R.id.country });
            addListView.setAdapter(adapter);
            addListView.setOnItemClickListener(new addLvOnItemClickListener());
        }
    }

    /**
     * Reads pref_lang from the other app with "en" as default. For example "es" stays in
     * CONTI_LANG, while SYS_LANG becomes "en" because "es" is not in the supported list.
     */
    private void setLangFromOther() {
        String defLang = "en";
        CONTI_LANG = SYS_LANG = SYSInfo.readOtherAppPref(context, "pref_lang", defLang);

        // When the read yields null, no preference is written and MyFunc.NOW_LOCALE keeps its
        // previous value.
        if (CONTI_LANG == null) {
            Log.e("setLang", "Not found this package");
        } else {
            if (!SYS_LANG.equals("en") && !SYS_LANG.equals("tw") && !SYS_LANG.equals("cn")
                    && !SYS_LANG.equals("jp") && !SYS_LANG.equals("ko") && !SYS_LANG.equals("de")
                    && !SYS_LANG.equals("fr")) {
                /* Set the default language to English */
                SYS_LANG = "en";
            }
            // Both codes are stored in this app's default preferences. The locale is built from
            // the unreduced CONTI_LANG, not from SYS_LANG.
            SYSInfo.setDefSharedPref(context, "CONTI_LANG", CONTI_LANG);
            SYSInfo.setDefSharedPref(context, "SYS_LANG", SYS_LANG);

            MyFunc.NOW_LOCALE = MyFunc.getLocale(CONTI_LANG);
        }
    }

    /**
     * Queries the provider whose authority is the weather app's package name, passing the whole
     * SQL statement as the selection. It appends one row per saved city to data and returns the
     * list, or null.
     */
    private ArrayList<Map<String, Object>> loadCity(Context context, ArrayList<Map<String, Object>> data) {
        Cursor wCursor, cursor_city_lang, cursor_state_lang;
        String sql, sql_all;
        Map<String, Object> item;
        String AUTHORITY = SYSInfo.getInstdPkgName(context);

        // group by a.idx gives one row per city even though each city has many hourly rows. The
        // inner joins drop cities that lack a cache row or forecast rows. Rows are sorted by
        // contiCode, then idx.
        sql_all = "select a.idx as idx, a.city as city, a.country as country, custom_cityName, sun_rise, sun_set, serverTime, userTimeInMillis, time_zone, contiCode, state_city_id, b.lstTime, d.* from myWeather as a inner join cache_myWeather as b on a.idx=b.myWeather_id inner join myWeather_forecast_hour as d on a.idx=d.myWeather_id group by a.idx order by contiCode,a.idx ASC";

        Uri uri = Uri.parse("content://" + AUTHORITY + "/myweather_db/myWeather/1");
        wCursor = context.getContentResolver().query(uri, null, sql_all, null, null);

        if (wCursor == null) {
            data = null;
        } else {
            if (wCursor.moveToFirst()) {
                // Walks exactly getCount rows; the moveToNext at the end of each pass advances the
                // cursor.
                for (int i = 0; i < wCursor.getCount(); i++) {
                    item = new HashMap<String, Object>();
                    item.put("gridIdx", wCursor.getString(wCursor.getColumnIndex("idx")));

                    /* Get city/country subname for different languages */
                    String state_city_id = wCursor.getString(wCursor.getColumnIndex("state_city_id"));
                    String city, country;
                    city = country = null;

                    // Localization needs an id shaped like "name_index". For example "city_123"
                    // splits into "city" and "123". A value without an underscore keeps city and
                    // country null, so the stored names are used.
                    if (state_city_id == null || state_city_id.indexOf("_") == -1) {
                    } else {
                        String state_city[] = state_city_id.split("_");
                        String state_city_name = state_city[0];
                        String state_city_idx = state_city[1];

                        // A name containing "city" is looked up in the city table; anything else
                        // is looked up in the state table. Both join country on the country code
                        // and read columns suffixed with SYS_LANG, for example city_tw and
                        // country_tw.
                        if (state_city_name.contains("city")) {
                            sql = "select city_" + SYS_LANG + ",country_" + SYS_LANG
                                    + " from city inner join country on city.countryCode=country.country_code "
                                    + "where city.idx=?";
                            cursor_city_lang =
                                    getContentResolver().query(
                                            Uri.parse("content://" + AUTHORITY + "/globalweather_db/city/1"), null, sql,
                                            new String[] { state_city_idx }, null);

                            // With no matching row, city and country stay null and the fallback
                            // below applies.
                            if (cursor_city_lang.moveToFirst()) {
                                city = cursor_city_lang.getString(cursor_city_lang.getColumnIndex("city_" + SYS_LANG));
                                country =
                                        cursor_city_lang.getString(cursor_city_lang.getColumnIndex("country_" + SYS_LANG));
                            }
                            cursor_city_lang.close();
                        } else {
                            sql =
                                    "select state_" + SYS_LANG + ",country_" + SYS_LANG
                                            + " from state inner join country on state.countryCode=country.country_code "
                                            + "where state.idx=?";
                            cursor_state_lang =
                                    getContentResolver().query(
                                            Uri.parse("content://" + AUTHORITY + "/globalweather_db/state/1"), null,
                                            sql, new String[] { state_city_idx }, null);

                            if (cursor_state_lang.moveToFirst()) {
                                city =
                                        cursor_state_lang.getString(cursor_state_lang.getColumnIndex("state_"
                                                + SYS_LANG));
                                country =
                                        cursor_state_lang
                                                .getString(cursor_state_lang.getColumnIndex("country_" + SYS_LANG));
                            }
                            cursor_state_lang.close();
                        }
                    }

                    // Display name precedence: custom_cityName, then the localized name, then the
                    // stored city and country when no localized name was found (always for "N/A").
                    if (wCursor.getString(wCursor.getColumnIndex("custom_cityName")) == null) {
                        if (city != null) {
                            item.put("gridCity", city);
                        } else {
                            item.put("gridCity", wCursor.getString(wCursor.getColumnIndex("city")));
                        }
                    } else {
                        item.put("gridCity", wCursor.getString(wCursor.getColumnIndex("custom_cityName")));
                    }
                    // The country falls back to the stored value on its own, whatever source the
                    // city name came from.
                    if (country != null) {
                        item.put("gridCountry", country);
                    } else {
                        item.put("gridCountry", wCursor.getString(wCursor.getColumnIndex("country")));
                    }
                    data.add(item);

                    wCursor.moveToNext();
                }
                wCursor.close();
            } else {
                // no city found
                wCursor.close();
                // An empty result gives null rather than an empty list, so onCreate cancels
                // instead of showing an empty list.
                data = null;
            }
        }
        return data;
    }

    /**
     * Stores the tapped city's neighbours as a ring. With three rows, tapping position 2 gives
     * next 0 and prev 1, and tapping position 0 gives prev 2. With a single row, both neighbours
     * are that row.
     */
    public class addLvOnItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String idx, city;
            int nextCursorPos, prevCursorPos;
            idx = data.get(position).get("gridIdx").toString();
            city = data.get(position).get("gridCity").toString();
            data.get(position).get("gridCountry").toString();
            if (position == data.size() - 1) {
                nextCursorPos = 0;
            } else {
                nextCursorPos = position + 1;
            }
            if (position == 0) {
                prevCursorPos = data.size() - 1;
            } else {
                prevCursorPos = position - 1;
            }
            // Saved under this widget's id so each widget instance keeps its own neighbour pair.
            SYSInfo.setDefSharedPref(context, appWidgetId, "gridNextIdx", data.get(nextCursorPos).get("gridIdx")
                    .toString());
            SYSInfo.setDefSharedPref(context, appWidgetId, "gridPrevIdx", data.get(prevCursorPos).get("gridIdx")
                    .toString());
            // The setup queries the content provider, so it runs on a separate thread rather than
            // inside the click callback.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                SetupThread setupThread = new SetupThread();
                setupThread.context = context;
                setupThread.appWidgetId = appWidgetId;
                setupThread.selIdx = idx;
                setupThread.selCity = city;
                setupThread.start();
            }
        }
    }

    /**
     * The listener assigns the public fields before start(). run() builds the widget view, saves
     * each shown value per widget, arms the update alarm and finishes the activity.
     */
    public class SetupThread extends Thread {
        public Context context;
        public int appWidgetId;
        public String selIdx, selCity;

        @Override
        public void run() {
            super.run();

            Cursor wCursor;
            String sql;
            String AUTHORITY = SYSInfo.getInstdPkgName(context);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            // A fresh RemoteViews from this package's widget_hour_4_1 layout. Slots that get no
            // data keep the layout's own content.
            RemoteViews remoteView = new RemoteViews(Configure_hour_4_1.this.getPackageName(), R.layout.widget_hour_4_1);
            remoteView.setTextViewText(R.id.gridCity, selCity);
            SYSInfo.setDefSharedPref(context, appWidgetId, "gridCity", selCity);
            SYSInfo.setDefSharedPref(context, appWidgetId, "gridIdx", selIdx);

            /* Update weather data */
            sql = "select a.idx as idx, a.city as city, a.country as country, custom_cityName, sun_rise, sun_set, serverTime, userTimeInMillis, time_zone, contiCode, state_city_id, b.lstTime, d.* from myWeather as a inner join cache_myWeather as b on a.idx=b.myWeather_id inner join myWeather_forecast_hour as d on a.idx=d.myWeather_id and a.idx=?";
            wCursor =
                    Configure_hour_4_1.this.getContentResolver().query(
                            Uri.parse("content://" + AUTHORITY + "/myweather_db/myWeather/1"), null, sql,
                            new String[] { selIdx }, null);
            int count = 1;
            String serverTime, dispTime, timeZoneId, sun_rise, sun_set, wea_icon;
            serverTime = dispTime = timeZoneId = sun_rise = sun_set = wea_icon = null;
            Calendar calendar = Calendar.getInstance();

            while (wCursor.moveToNext()) {
                /* time_from */
                calendar.setTime(MyFunc.strToDate(MyFunc.convWeaTime(wCursor.getString(wCursor
                        .getColumnIndex("time_from")))));
                // "HH" output is already two digits, so the parse-and-pad step keeps the same
                // text. For example "07" becomes 7 and then "07" again.
                SimpleDateFormat sdf = new SimpleDateFormat("HH", MyFunc.CONF_LOCALE);
                int fromHour = Integer.parseInt(sdf.format(calendar.getTime()));
                String strfromHour ;
                if(fromHour < 10)
                    strfromHour = "0" + fromHour;
                else
                    strfromHour = fromHour + "";
                remoteView.setTextViewText(getViewId("gridHour", count), strfromHour);
                SYSInfo.setDefSharedPref(context, appWidgetId, "gridHour_" + count, strfromHour);

                /* temp */
                String temp_value = wCursor.getString(wCursor.getColumnIndex("temp_value"));
                if (temp_value != null) {
                    // Stored temperatures are treated as Celsius and rounded before any
                    // conversion. For example "21.6" becomes 22 and then gets MyFunc.TEMPER_SCALE
                    // appended. Float.parseFloat throws on non-numeric text.
                    String tempUnit = SYSInfo.readOtherAppPref(context, "pref_temp_unit", MyFunc.TEMPER_SCALE_CELSIUS);
                    if (tempUnit.equals(MyFunc.TEMPER_SCALE_FAHRENHEIT)) {
                        /* Convert to Fahrenheit */
                        temp_value = MyFunc.converTemp(MyFunc.TEMPER_SCALE_CELSIUS, MyFunc.TEMPER_SCALE_FAHRENHEIT, Math.round(Float.parseFloat(temp_value))) + MyFunc.TEMPER_SCALE;
                    } else {
                        temp_value = String.valueOf(Math.round(Float.parseFloat(temp_value))) + MyFunc.TEMPER_SCALE;
                    }
                    remoteView.setTextViewText(getViewId("gridTemp", count), temp_value);
                    SYSInfo.setDefSharedPref(context, appWidgetId, "gridTemp_" + count, temp_value);
                }
                /* time */
                serverTime = wCursor.getString(wCursor.getColumnIndex("serverTime"));
                // Long.parseLong throws if the column is null or not numeric.
                long userTimeInMillis = Long.parseLong(wCursor.getString(wCursor.getColumnIndex("userTimeInMillis")));
                /* real system time difference */
                long diffTime = System.currentTimeMillis() - userTimeInMillis;

                timeZoneId = wCursor.getString(wCursor.getColumnIndex("time_zone"));
                dispTime = MyFunc.timeZoneConvert(serverTime, timeZoneId, diffTime);
                // Only the first slot's time fields are stored for this widget; every row belongs
                // to the same city.
                if(count == 1)
                {

                    SYSInfo.setDefSharedPref(context, appWidgetId,"serverTime", serverTime);
                    SYSInfo.setDefSharedPref(context, appWidgetId,"userTimeInMillis", userTimeInMillis);
                    SYSInfo.setDefSharedPref(context, appWidgetId,"timeZoneId", timeZoneId);
                }
                // gridTime is set again on each row, so the label ends up showing the last row
                // that had a zone and a display time.
                if (timeZoneId != null && dispTime != null) {
                    calendar.setTime(MyFunc.strToDate(dispTime));
                    if(count == 1)
                        SYSInfo.setDefSharedPref(context, appWidgetId,"gridFullTime", dispTime);
                    SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
                    String gridTime = sdf1.format(calendar.getTime());
                    remoteView.setTextViewText(R.id.gridTime, gridTime);
                }

                /* Sunrise/sunset time */
                if(count == 1) {
                    sun_rise = wCursor.getString(wCursor.getColumnIndex("sun_rise"));
                    sun_set = wCursor.getString(wCursor.getColumnIndex("sun_set"));
                    if (timeZoneId != null && dispTime != null && sun_rise != null && sun_set != null) {
                        // Only change the timezone
                        sun_rise = MyFunc.timeZoneConvert(MyFunc.convWeaTime(sun_rise), timeZoneId, 0);
                        sun_set = MyFunc.timeZoneConvert(MyFunc.convWeaTime(sun_set), timeZoneId, 0);
                        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm", MyFunc.CONF_LOCALE);
                        sun_rise = sdf1.format(MyFunc.strToDate(sun_rise));
                        sun_set = sdf1.format(MyFunc.strToDate(sun_set));
                        SYSInfo.setDefSharedPref(context,appWidgetId,"gridSunrise",sun_rise);
                        SYSInfo.setDefSharedPref(context,appWidgetId,"gridSunset",sun_set);
                    }
                }
                /* weather icon */
                wea_icon = wCursor.getString(wCursor.getColumnIndex("wea_icon"));
                if (wea_icon != null && sun_rise != null && sun_set != null) {
                    /* Weather icon */
                    wea_icon = Widget_hour_4_1.getDayOrNight(calendar, sun_rise, sun_set, wea_icon);
                    int gridBG;
                    if (wea_icon.indexOf("n") == -1) {
                        gridBG = R.drawable.widget_hour_4_1_d;
                    } else {
                        gridBG = R.drawable.widget_hour_4_1_n;
                    }
                    remoteView.setImageViewResource(R.id.widget_bg, gridBG);

                    remoteView.setImageViewBitmap(getViewId("gridImg", count), MyFunc.setWeaImgRes(context, wea_icon));

                    SYSInfo.setDefSharedPref(context, appWidgetId, "gridImg_" + count, wea_icon);
                }
                count++;
            }
            wCursor.close();

            // The returned RemoteViews replaces the local one, so it is the one pushed to the
            // widget.
            remoteView = Widget_hour_4_1.registerRemoteviewEvent(context, appWidgetId, appWidgetManager, remoteView);
            appWidgetManager.updateAppWidget(appWidgetId, remoteView);

            Intent widgetUpdate = new Intent();
            widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
            // The per-widget data URI makes the broadcast differ for each widget under
            // Intent.filterEquals. With request code 0 and FLAG_UPDATE_CURRENT, configuring the
            // same widget again replaces its existing alarm instead of adding a second one.
            widgetUpdate.setData(Uri.withAppendedPath(Uri.parse("widget_scheme_hour_4_1://widget/id/"),
                    String.valueOf(appWidgetId)));

            /* Repeat the update every minute, starting at the next full minute */
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // The first alarm fires at the next full minute, then repeats every MyFunc.oneMins.
            // For example, at second 42 it first fires 18 s from now. The second is read from
            // calendar, which after the loop holds the city's current time (dispTime), or the last
            // slot's time when the zone or server time is missing.
            // ELAPSED_REALTIME does not wake the device.
            alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, elapsedRealtime + (60 - calendar.get(Calendar.SECOND)) * 1000, MyFunc.oneMins, alarmIntent);

            // Replaces the RESULT_CANCELED preset in onCreate, so the host keeps the widget, and
            // then the activity closes.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            Configure_hour_4_1.this.finish();
        }
    }

    /**
     * Maps a slot number from 1 to 8 and a tag (gridTemp, gridImg or gridHour) to that slot's view
     * id. For example ("gridImg", 3) gives R.id.gridImg_3. An unknown tag or a count outside 1 to
     * 8 returns 0.
     */
    public static int getViewId(String tag, int count) {
        int viewId;
        viewId = 0;
        switch (count) {
            case 1:
                if (tag.equals("gridTemp")) {
                    viewId = R.id.gridTemp_1;
                } else if (tag.equals("gridImg")) {
                    viewId = R.id.gridImg_1;
                } else if (tag.equals("gridHour")) {
                    viewId = R.id.gridHour_1;
                }
                break;
            case 2:
                if (tag.equals("gridTemp")) {
                    viewId = R.id.gridTemp_2;
                } else if (tag.equals("gridImg")) {
                    viewId = R.id.gridImg_2;
                }else if (tag.equals("gridHour")) {
                    viewId = R.id.gridHour_2;
                }
                break;
            case 3:
                if (tag.equals("gridTemp")) {
                    viewId = R.id.gridTemp_3;
                } else if (tag.equals("gridImg")) {
                    viewId = R.id.gridImg_3;
                }else if (tag.equals("gridHour")) {
                    viewId = R.id.gridHour_3;
                }
                break;
            case 4:
                if (tag.equals("gridTemp")) {
                    viewId = R.id.gridTemp_4;
                } else if (tag.equals("gridImg")) {
                    viewId = R.id.gridImg_4;
                }else if (tag.equals("gridHour")) {
                    viewId = R.id.gridHour_4;
                }
                break;
            case 5:
                if (tag.equals("gridTemp")) {
                    viewId = R.id.gridTemp_5;
                } else if (tag.equals("gridImg")) {
                    viewId = R.id.gridImg_5;
                }else if (tag.equals("gridHour")) {
                    viewId = R.id.gridHour_5;
                }
                break;
            case 6:
                if (tag.equals("gridTemp")) {
                    viewId = R.id.gridTemp_6;
                } else if (tag.equals("gridImg")) {
                    viewId = R.id.gridImg_6;
                }else if (tag.equals("gridHour")) {
                    viewId = R.id.gridHour_6;
                }
                break;
            case 7:
                if (tag.equals("gridTemp")) {
                    viewId = R.id.gridTemp_7;
                } else if (tag.equals("gridImg")) {
                    viewId = R.id.gridImg_7;
                }else if (tag.equals("gridHour")) {
                    viewId = R.id.gridHour_7;
                }
                break;
            case 8:
                if (tag.equals("gridTemp")) {
                    viewId = R.id.gridTemp_8;
                } else if (tag.equals("gridImg")) {
                    viewId = R.id.gridImg_8;
                }else if (tag.equals("gridHour")) {
                    viewId = R.id.gridHour_8;
                }
                break;
            default:
                break;
        }
        return viewId;
    }
}
