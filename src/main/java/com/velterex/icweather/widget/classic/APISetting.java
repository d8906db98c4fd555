/*
 * Plain mutable holder with package-visible fields for location, language, unit and count values,
 * three source flags that start false, and an attached View.
 */
package com.velterex.icweather.widget.classic;

import android.view.View;

public class APISetting {
	String type;
	String mode;
	String units;
	String woeid;
	String city;
	String country;
	int cnt;
	String lang;
	String lat;
	String lon;
	String idx;
	String state_city_id;
	String timeZoneId;
	String countryCode;
	boolean isFromRefresh 		= false;
	boolean isFromGeoSearch 	= false;
	boolean isFromMapSearch		= false;
	
	View childView;
	
	public APISetting() {
	}
}
