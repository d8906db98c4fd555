package com.velterex.icweather.widget.classic;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Map;

public class SQL_CONTENT_REC {
	/**
	 * Provider authority, the package name returned by SYSInfo.getInstdPkgName. It is fixed at
	 * construction, so a companion app installed or removed later is not seen by this instance.
	 */
	private String AUTHORITY = "";
	private Context context = null;
	/**
	 * Package-private, so only classes in this package can create an instance; the context is kept
	 * for the content resolver calls of every method.
	 */
	SQL_CONTENT_REC(Context context){
		this.context  = context;
		this.AUTHORITY = SYSInfo.getInstdPkgName(context);
	}
	
	/**
	 * Copies the current-conditions fields of rst's first entry into a single update of
	 * cache_myWeather, on rows whose myWeather_id equals idx. rst must have an entry at index 0,
	 * and later entries are ignored. Every copied value must be a String, because each one is cast
	 * before it is put.
	 */
	public void updateMyWeaCache(ArrayList<Map<String,Object>> rst, String idx) {
		ContentValues cv = new ContentValues();	
		Map<String,Object> rstInfo = rst.get(0);
				
		// When the first entry is null, cv stays empty and the update below still runs.
		if (rstInfo != null){
					
			// Only keys with non-null values go into cv, so a field missing from this result
			// leaves its column out of the update rather than writing null.
			if (rstInfo.get("lstTime")!= null)    
				cv.put("lstTime", (String) rstInfo.get("lstTime"));
			if (rstInfo.get("sun_rise")!= null)  
				cv.put("sun_rise", (String) rstInfo.get("sun_rise"));
			if (rstInfo.get("sun_set")!= null)  
				cv.put("sun_set", (String) rstInfo.get("sun_set"));
	
			if (rstInfo.get("temp_value")!= null)  
				cv.put("temp_value", (String) rstInfo.get("temp_value"));
			if (rstInfo.get("temp_min")!= null)  
				cv.put("temp_min", (String) rstInfo.get("temp_min"));
			if (rstInfo.get("temp_max")!= null)  
				cv.put("temp_max", (String) rstInfo.get("temp_max"));
			if (rstInfo.get("temp_unit")!= null)  
				cv.put("temp_unit", (String) rstInfo.get("temp_unit"));
			if (rstInfo.get("humi_value")!= null)  
				cv.put("humi_value", (String) rstInfo.get("humi_value"));
			if (rstInfo.get("humi_unit")!= null)  
				cv.put("humi_unit", (String) rstInfo.get("humi_unit"));
					
		    if (rstInfo.get("pres_value")!= null)  
				cv.put("pres_value", (String) rstInfo.get("pres_value"));
		    if (rstInfo.get("pres_unit")!= null)  
					cv.put("pres_unit", (String) rstInfo.get("pres_unit"));

		    if (rstInfo.get("speed_value")!= null)  
				cv.put("speed_value", (String) rstInfo.get("speed_value"));
			if (rstInfo.get("speed_name")!= null)  
				cv.put("speed_name", (String) rstInfo.get("speed_name"));

			if (rstInfo.get("dire_value")!= null)  
				cv.put("dire_value", (String) rstInfo.get("dire_value"));
		    if (rstInfo.get("dire_code")!= null)  
					cv.put("dire_code", (String) rstInfo.get("dire_code"));
			if (rstInfo.get("dire_name")!= null)  
					cv.put("dire_name", (String) rstInfo.get("dire_name"));
		
	        if (rstInfo.get("cloud_value")!= null)  
				cv.put("cloud_value", (String) rstInfo.get("cloud_value"));
			if (rstInfo.get("cloud_name")!= null)  
				cv.put("cloud_name", (String) rstInfo.get("cloud_name"));

		    if (rstInfo.get("prec_value")!= null)  
				cv.put("prec_value", (String) rstInfo.get("prec_value"));
			if (rstInfo.get("prec_unit")!= null)  
				cv.put("prec_unit", (String) rstInfo.get("prec_unit"));
			if (rstInfo.get("prec_mode")!= null)  
				cv.put("prec_mode", (String) rstInfo.get("prec_mode"));

		    if (rstInfo.get("wea_num")!= null)  
				cv.put("wea_num", (String) rstInfo.get("wea_num"));
			if (rstInfo.get("wea_value")!= null)  
				cv.put("wea_value", (String) rstInfo.get("wea_value"));
			if (rstInfo.get("wea_icon")!= null)  
				cv.put("wea_icon", (String) rstInfo.get("wea_icon"));	
			if (rstInfo.get("wea_lstValue")!= null)  
				cv.put("wea_lstValue", (String) rstInfo.get("wea_lstValue"));	
				
		}
		
		// idx is joined into the selection as is and no selection arguments are passed; for
		// example, idx "4" gives myWeather_id=4.
		String where = "myWeather_id=" + idx;
		context.getContentResolver().update(Uri.parse("content://" + AUTHORITY + "/" + SYSInfo.ALL_DATABASE.DATABASE_REC + "/" + SYSInfo.REC_TABLE.TABLE_CACHE_MYWEATHER), cv, where, null);
	
	}
	
	/**
	 * Deletes every daily forecast row for idx and leaves the hourly table alone;
	 * cleanForecastHour clears that one.
	 */
	public void cleanForecastDay(String idx){
		String where = "myWeather_id=" + idx;
		context.getContentResolver().delete
		(Uri.parse("content://" + AUTHORITY + "/" + SYSInfo.ALL_DATABASE.DATABASE_REC + "/" + SYSInfo.REC_TABLE.TABLE_FORECAST_DAY), where, null);
	}
	
	public void cleanForecastHour(String idx){
		String where = "myWeather_id=" + idx;
		context.getContentResolver().delete
		(Uri.parse("content://" + AUTHORITY + "/" + SYSInfo.ALL_DATABASE.DATABASE_REC + "/" + SYSInfo.REC_TABLE.TABLE_FORECAST_HOUR), where, null);
	}
		
	/**
	 * Inserts one row into myWeather_forecast_day for each non-empty day entry. Index 0 of rst is
	 * a header and indexes 1 to MyFunc.forecastDay are days. rst must therefore hold at least
	 * forecastDay + 1 entries, because every one of those indexes is read. A null or empty rst
	 * returns without touching the provider.
	 */
	public void insertMyWeaForecastDay(ArrayList<Map<String,Object>> rst, String myWeather_id) {
		if (rst==null) return;
		if (rst.size()==0) return;		
		ContentValues cv = new ContentValues();
		Map<String,Object> item_info = null;
		Map<String,Object> item_day = null;

		// cv starts every day from the header, so the id and header fields go into each inserted
		// row.
		cv.put("myWeather_id",  myWeather_id);
		// Only lstTime and the three loc_ fields are taken from the header entry; any other header
		// keys are ignored.
		item_info = rst.get(0);	
		if (item_info != null){
		    if (item_info.get("lstTime") != null)  
			    cv.put("lstTime", (String)item_info.get("lstTime"));  

			if (item_info.get("loc_geobaseid") != null)  
			   cv.put("loc_geobaseid", (String)item_info.get("loc_geobaseid")); 

			if (item_info.get("loc_geobase") != null)  
			   cv.put("loc_geobase", (String)item_info.get("loc_geobase")); 

			if (item_info.get("loc_altitude") != null)  
			   cv.put("loc_altitude", (String)item_info.get("loc_altitude")); 
		}
				
        // Each day starts again from the header alone, so a field missing from one day stays out of
        // its row.
        ContentValues header = new ContentValues(cv);
        // The loop is 1-based and inclusive, which skips the header at index 0.
        for (int i = 1; i <= MyFunc.forecastDay; i++) {
			  item_day = rst.get(i);	
			  // A null or empty (unused) day entry inserts no row, and the loop goes on to the next
			  // index.
			  if (item_day != null && !item_day.isEmpty()){
				  cv = new ContentValues(header);
			    
				  // Daily rows carry temp_morn, temp_eve and temp_night but no temp_unit or
				  // prec_unit, unlike the hourly rows built below.
				  if (item_day.get("day_date") != null)  
					  cv.put("day_date", (String)item_day.get("day_date")); 

				  if (item_day.get("wea_num") != null)  
					  cv.put("wea_num", (String)item_day.get("wea_num")); 	
				  
				  if (item_day.get("wea_value") != null)  
					  cv.put("wea_value", (String)item_day.get("wea_value"));  

				  if (item_day.get("wea_icon") != null)  
					   cv.put("wea_icon", (String)item_day.get("wea_icon")); 
				
				  if (item_day.get("prec_value") != null)  
					  cv.put("prec_value", (String)item_day.get("prec_value"));
				  
				  if (item_day.get("prec_mode") != null)  
					  cv.put("prec_mode", (String)item_day.get("prec_mode"));
				
					if (item_day.get("dire_value") != null)  
						cv.put("dire_value", (String)item_day.get("dire_value")); 
				    if (item_day.get("dire_code") != null)  
							cv.put("dire_code", (String)item_day.get("dire_code")); 
					if (item_day.get("dire_name") != null)  
							cv.put("dire_name", (String)item_day.get("dire_name")); 
				    if (item_day.get("speed_name") != null)  
						cv.put("speed_name", (String)item_day.get("speed_name")); 
					if (item_day.get("speed_value") != null)  
						cv.put("speed_value", (String)item_day.get("speed_value")); 
							  
					if (item_day.get("temp_value") != null)  
						cv.put("temp_value", (String)item_day.get("temp_value")); 
					if (item_day.get("temp_min") != null)  
						cv.put("temp_min", (String)item_day.get("temp_min")); 
					if (item_day.get("temp_max") != null)  
						cv.put("temp_max", (String)item_day.get("temp_max")); 
				    if (item_day.get("temp_morn") != null)  
						cv.put("temp_morn", (String)item_day.get("temp_morn")); 
					if (item_day.get("temp_eve") != null)  
						cv.put("temp_eve", (String)item_day.get("temp_eve")); 
				    if (item_day.get("temp_night") != null)  
						cv.put("temp_night", (String)item_day.get("temp_night")); 
					
					if (item_day.get("pres_value") != null)  
						cv.put("pres_value", (String)item_day.get("pres_value")); 
					if (item_day.get("pres_unit") != null)  
						cv.put("pres_unit", (String)item_day.get("pres_unit")); 

					if (item_day.get("humi_value") != null)  
						cv.put("humi_value", (String)item_day.get("humi_value")); 
					if (item_day.get("humi_unit") != null)  
						cv.put("humi_unit", (String)item_day.get("humi_unit")); 

				    if (item_day.get("cloud_name") != null)  
						cv.put("cloud_name", (String)item_day.get("cloud_name")); 
					if (item_day.get("cloud_value") != null)  
						cv.put("cloud_value", (String)item_day.get("cloud_value")); 
					if (item_day.get("cloud_unit") != null)  
						cv.put("cloud_unit", (String)item_day.get("cloud_unit")); 

				  // Rows are inserted one call at a time in index order, so a failure partway
				  // leaves the earlier days already stored.
				  context.getContentResolver().insert(Uri.parse("content://" + AUTHORITY + "/" + SYSInfo.ALL_DATABASE.DATABASE_REC + "/" + SYSInfo.REC_TABLE.TABLE_FORECAST_DAY), cv);
				
				  // The thread pauses 50 ms after each inserted row, so 5 non-empty days hold the
				  // caller for at least 250 ms. An interrupt is only printed, and the loop goes
				  // on.
				  try { 
					    Thread.sleep(50); 
					} catch (InterruptedException e1) { 
						    e1.printStackTrace(); 
					} 

				  
			   }
		 }

	}

	/**
	 * Hourly version of insertMyWeaForecastDay, writing to myWeather_forecast_hour. It reads
	 * indexes 1 to MyFunc.time_section, so rst must hold at least time_section + 1 entries. Only
	 * lstTime is taken from the header at index 0.
	 */
	public void insertMyWeaForecastHour(ArrayList<Map<String,Object>> rst, String myWeather_id) {
		
		if (rst==null) return;
		if (rst.size()==0) return;
		ContentValues cv = new ContentValues();
		Map<String,Object> item_info = null;
		Map<String,Object> item_hour = null;

		cv.put("myWeather_id",  myWeather_id);
		item_info = rst.get(0);	
		if (item_info != null){
		    if (item_info.get("lstTime") != null)  
			    cv.put("lstTime", (String)item_info.get("lstTime"));  
		}
				
        // Each slot starts again from the header here too, so an absent key stays out of its row.
        ContentValues header = new ContentValues(cv);
        for (int i = 1; i <= MyFunc.time_section; i++){
			  item_hour = rst.get(i);	
			  if (item_hour != null && !item_hour.isEmpty()){
				  cv = new ContentValues(header);
			    
				  // Each slot carries its own time_from and time_to, plus temp_unit and prec_unit,
				  // which the daily rows do not have.
				  if (item_hour.get("time_from") != null)  
					  cv.put("time_from", (String)item_hour.get("time_from")); 

				  if (item_hour.get("time_to") != null)  
					  cv.put("time_to", (String)item_hour.get("time_to")); 

				  if (item_hour.get("wea_num") != null)  
					  cv.put("wea_num", (String)item_hour.get("wea_num")); 
				  
				  if (item_hour.get("wea_value") != null)  
					  cv.put("wea_value", (String)item_hour.get("wea_value"));  

				  if (item_hour.get("wea_icon") != null)  
					   cv.put("wea_icon", (String)item_hour.get("wea_icon")); 

				  if (item_hour.get("prec_value") != null)  
					  cv.put("prec_value", (String)item_hour.get("prec_value"));
			  
				  if (item_hour.get("prec_unit") != null)  
					  cv.put("prec_unit", (String)item_hour.get("prec_unit"));
				  
				  if (item_hour.get("prec_mode") != null)  
					  cv.put("prec_mode", (String)item_hour.get("prec_mode"));
			
					if (item_hour.get("dire_value") != null)  
						cv.put("dire_value", (String)item_hour.get("dire_value")); 
				    if (item_hour.get("dire_code") != null)  
							cv.put("dire_code", (String)item_hour.get("dire_code")); 
					if (item_hour.get("dire_name") != null)  
							cv.put("dire_name", (String)item_hour.get("dire_name")); 
				    if (item_hour.get("speed_name") != null)  
						cv.put("speed_name", (String)item_hour.get("speed_name")); 
					if (item_hour.get("speed_value") != null)  
						cv.put("speed_value", (String)item_hour.get("speed_value")); 
						  
					if (item_hour.get("temp_value") != null)  
						cv.put("temp_value", (String)item_hour.get("temp_value")); 
					if (item_hour.get("temp_min") != null)  
						cv.put("temp_min", (String)item_hour.get("temp_min")); 
					if (item_hour.get("temp_max") != null)  
						cv.put("temp_max", (String)item_hour.get("temp_max")); 
				    if (item_hour.get("temp_unit") != null)  
						cv.put("temp_unit", (String)item_hour.get("temp_unit")); 
				   
					if (item_hour.get("pres_value") != null)  
						cv.put("pres_value", (String)item_hour.get("pres_value")); 
					if (item_hour.get("pres_unit") != null)  
						cv.put("pres_unit", (String)item_hour.get("pres_unit")); 

					if (item_hour.get("humi_value") != null)  
						cv.put("humi_value", (String)item_hour.get("humi_value")); 
					if (item_hour.get("humi_unit") != null)  
						cv.put("humi_unit", (String)item_hour.get("humi_unit")); 

				    if (item_hour.get("cloud_name") != null)  
						cv.put("cloud_name", (String)item_hour.get("cloud_name")); 
					if (item_hour.get("cloud_value") != null)  
						cv.put("cloud_value", (String)item_hour.get("cloud_value")); 
					if (item_hour.get("cloud_unit") != null)  
						cv.put("cloud_unit", (String)item_hour.get("cloud_unit")); 

				  context.getContentResolver().insert(Uri.parse("content://" + AUTHORITY + "/" + SYSInfo.ALL_DATABASE.DATABASE_REC + "/" + SYSInfo.REC_TABLE.TABLE_FORECAST_HOUR), cv);
				
				  // Same 50 ms pause per inserted row as the daily loop.
				  try { 
					    Thread.sleep(50); 
					} catch (InterruptedException e1) { 
						    e1.printStackTrace(); 
					} 

				  
			   }
		 }

	}

	/**
	 * Writes serverTime and userTimeInMillis to the myWeather row itself. That row is matched on
	 * its idx column, not on myWeather_id as in the cache and forecast tables. Both values are
	 * stored as the strings given.
	 */
	public void updateMyWeaServerTime(String serverTime, String userTimeInMillis , String idx) {
				ContentValues cv = new ContentValues();
				cv.put("serverTime", serverTime);
				cv.put("userTimeInMillis", userTimeInMillis);
				String where = "idx=" + idx;
				// Only this call adds ?notify=true to the URI passed to the provider.
				context.getContentResolver().update(Uri.parse("content://" + AUTHORITY + "/" + SYSInfo.ALL_DATABASE.DATABASE_REC + "/" + SYSInfo.REC_TABLE.TABLE_MYWEATHER + "?notify=true"), cv, where, null);
	}

}
