/*
 * Checks MyFunc's time zone and wind conversions and the widgets' getDayOrNight with fixed inputs,
 * and checks that every id in R's nested classes that the packaged resources know maps back to the
 * same entry name and type. Robolectric supplies the application and its Resources.
 */
package com.velterex.icweather.widget.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the widgets rest on, and the packaged resources against R.java. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void timeZoneConvertMovesServerTimeByOffsetAndElapsedTime() {
		// The expected strings assume a UTC default zone: 12:00 becomes 20:00 for Taipei's +8
		// hours. Without this line the results depend on the machine's zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		assertEquals("2026-03-01 20:00:00", MyFunc.timeZoneConvert("2026-03-01 12:00:00", "Asia/Taipei", 0));
		// An elapsed 90000 ms adds 1 min 30 s, so 20:00:00 becomes 20:01:30.
		assertEquals("2026-03-01 20:01:30", MyFunc.timeZoneConvert("2026-03-01 12:00:00", "Asia/Taipei", 90000));
		// An unknown zone id leaves the time as given. A string without the full date and time, or
		// a null one, gives null.
		assertEquals("2026-03-01 12:00:00", MyFunc.timeZoneConvert("2026-03-01 12:00:00", "No/Such_Zone", 0));
		assertNull(MyFunc.timeZoneConvert("12:00", "UTC", 0));
		assertNull(MyFunc.timeZoneConvert(null, "UTC", 0));
	}

	@Test
	public void converWindUnitValueScalesToTheTargetUnit() {
		// 10 knots are 5.1 m/s, and 10 m/s are 19.4 knots, as converWind gives them.
		assertEquals(5, MyFunc.converWindUnitValue(MyFunc.TEMPER_WIND_MPS, 10));
		assertEquals(19, MyFunc.converWindUnitValue(MyFunc.TEMPER_WIND_KNOT, 10));
		assertEquals(MyFunc.converWind(MyFunc.TEMPER_WIND_KNOT, MyFunc.TEMPER_WIND_MPS, 10),
				MyFunc.converWindUnitValue(MyFunc.TEMPER_WIND_MPS, 10));
	}

	private static Calendar at(int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		// Month 2 is March, because Calendar months count from 0. Seconds are zeroed so that the
		// time falls on the minute compared with "06:30".
		calendar.set(2026, 2, 1, hour, minute, 0);
		return calendar;
	}

	@Test
	public void getDayOrNightSwapsTheIconLetterAtSunriseAndSunset() {
		// Exactly at sunrise the icon takes the day letter, and exactly at sunset the night
		// letter. One minute before sunrise is still night, and "N/A" times leave the icon as
		// passed in.
		assertEquals("w01d", Widget_1_1.getDayOrNight(at(6, 30), "06:30", "18:45", "w01n"));
		assertEquals("w01n", Widget_1_1.getDayOrNight(at(18, 45), "06:30", "18:45", "w01d"));
		assertEquals("w10n", Widget_4_2.getDayOrNight(at(6, 29), "06:30", "18:45", "w10d"));
		assertEquals("w10d", Widget_hour_4_1.getDayOrNight(at(12, 0), "06:30", "18:45", "w10d"));
		assertEquals("w03n", Widget_week_4_1.getDayOrNight(at(12, 0), "N/A", "N/A", "w03n"));
	}

	@Test
	public void packagedResourcesCarryTheIdsOfRJava() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				// The R fields are static, so they are read with a null receiver.
				int id = field.getInt(null);
				String name;
				try {
					name = res.getResourceEntryName(id);
				} catch (Resources.NotFoundException e) {
					continue; // not shipped: nothing uses it
				}
				// The message names the type and the id, so a failure shows which entry has
				// drifted.
				assertEquals(type.getSimpleName() + " " + id, field.getName(), name);
				assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
				checked++;
			}
		}
		// This guards against the loop passing with nothing checked when few ids resolve.
		assertEquals(true, checked > 100);
	}
}
