/*
 * Fetches weather for one location on a background thread and hands the parsed results to
 * mHandler. The constructor builds three request URLs from the APISetting coordinates and options.
 * run() copies location fields from api into a map, under keys that depend on which search flag is
 * set, then fills the same map from the current-weather XML. Unless isTerminate is set by then,
 * run() calls getForcastDay and getForcastHour in turn. Each sends its own request and returns a
 * list whose first map holds feed-level info and whose other maps hold one forecast period each.
 * All three requests share the same retry loop on HTTP error statuses, which only isTerminate or
 * an interrupt during the one-second sleep can end.
 */
package com.velterex.icweather.widget.classic;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Background fetch of current weather, then daily and then hourly forecasts, from the
 * OpenWeatherMap XML feeds. Results go to mHandler: what=1 carries a Bundle under "tStatus", and
 * what=0 means a network error, or an error status still answered when isTerminate was set.
 * mHandler must be set before start().
 */
public class DataReceiveNParse extends Thread {
		public static final Object hourLock=new Object();
		public static final Object dayLock=new Object();
		public Handler mHandler;
		ArrayList<Map<String, Object>> rst;
		Map<String,Object> item;
		public boolean isTerminate=false;
		public String idx=null;
		private String city = null;
		public String countryCode = null;
		private String openw_API = null;
		private String openw_forecast_DAY_API = null;
		private String openw_forecast_HOUR_API = null;
		/**
		 * The system property weather.serviceURL overrides this base; endpoint names are appended
		 * to it directly, so it needs a trailing slash, as the default has, to give for example
		 * .../2.5/weather?.
		 */
		private String openw_URL=System.getProperty("weather.serviceURL", "https://api.openweathermap.org/data/2.5/");
		/**
		 * Copied from MyFunc when the object is made. The daily URL's cnt uses the value at
		 * construction, while getForcastDay reads this field when it runs to size its array and
		 * stop parsing, so changing it afterwards makes the two differ.
		 */
		public int forecastDay = MyFunc.forecastDay;
		private Bundle bun=null;
		
		public Context context;
		public APISetting api;
		
		public DataReceiveNParse(Context context,APISetting api){
			this.context=context;
			this.api=api;
			// The api fields are concatenated without encoding, and nothing here puts a separator
			// before MyFunc.APPID, so any leading & has to come from that value itself.
			openw_API=openw_URL+"weather?"
					+"lat="+api.lat
					+"&lon="+api.lon
					+"&mode="+api.mode
					+"&units="+api.units
					+"&lang="+api.lang
					+MyFunc.APPID;
			
			openw_forecast_DAY_API=openw_URL+"forecast/daily?"
					+"lat="+api.lat
					+"&lon="+api.lon
					+"&mode="+api.mode
					+"&units="+api.units
					+"&lang="+api.lang
					+"&cnt="+forecastDay
					+MyFunc.APPID;
			// The hourly URL asks for no count; how many periods are kept is set only by
			// MyFunc.time_section during parsing.
			openw_forecast_HOUR_API=openw_URL+"forecast?"
					+"lat="+api.lat
					+"&lon="+api.lon
					+"&mode="+api.mode
					+"&units="+api.units
					+"&lang="+api.lang
					+MyFunc.APPID;
		}
		@Override
		public void run() {
			// Thread.run only calls a Runnable target, and this subclass is constructed without
			// one, so this call does nothing.
			super.run();
			// log the request without the app id
			Log.e("api", openw_API.replace(String.valueOf(MyFunc.APPID), ""));
			rst=new ArrayList<Map<String,Object>>();
			item=new HashMap<String, Object>();
			ArrayList<Map<String,View>> rstView = null;
			// Marks when this fetch started, as epoch milliseconds in a string.
			item.put("lstTime", String.valueOf(System.currentTimeMillis()));
			// The flags are tested in the order map search, geo search, refresh, so if several are
			// set only the first applies. Refresh keys carry an API_ prefix, which keeps the
			// caller's values apart from keys later parsed from the feed, such as woeid.
			if(api.isFromMapSearch){
				if(api.city!=null) item.put("city",api.city);
				if(api.country!=null) item.put("country",api.country);
				if(api.lat!=null) item.put("lat",api.lat);
				if(api.lon!=null) item.put("lon",api.lon);
				if(api.countryCode!=null) item.put("countryCode",api.countryCode);
			}else if(api.isFromGeoSearch){
				if(api.lat!=null) item.put("lat",api.lat);
				if(api.lon!=null) item.put("lon",api.lon);
			}else if(api.isFromRefresh){
				if(api.idx!=null) item.put("API_idx", api.idx);
				if(api.city!=null) item.put("API_city",api.city);
				if(api.lat!=null) item.put("API_lat",api.lat);
				if(api.lon!=null) item.put("API_lon",api.lon);
				if(api.woeid!=null) item.put("API_woeid",api.woeid);
				if(api.timeZoneId!=null) item.put("API_timeZoneId",api.timeZoneId);
				// A refresh that names a view gets its own list, rstView, which is added to the
				// result after rst and only for refreshes.
				if(api.childView!=null) {
					rstView = new ArrayList<Map<String,View>>();
					Map<String,View> itemView =new HashMap<String, View>();
					itemView.put("API_view", api.childView);
					rstView.add(itemView);
				}
			}else{
				if(api.city!=null) item.put("city",api.city);				
				if(api.country!=null) item.put("country",api.country);
				if(api.countryCode!=null) item.put("countryCode",api.countryCode);
				if(api.lat!=null) item.put("lat",api.lat);				
				if(api.lon!=null) item.put("lon",api.lon);
				if(api.timeZoneId!=null) item.put("timeZoneId",api.timeZoneId);
				if(api.state_city_id!=null) item.put("state_city_id",api.state_city_id);
			}

			XmlPullParserFactory factory=null;
			XmlPullParser parser=null;
			HttpURLConnection conn =null;
			InputStream is=null;
			// One Message is made up front and sent at most once: as what=0 from the network
			// catch, or as what=1 at the end.
			Message msg = new Message();
			try {
				URL updateURL=new URL(openw_API);
				//First, try to get API result;
				while(true){
					conn=(HttpURLConnection)updateURL.openConnection();
					int status=conn.getResponseCode();
					// Statuses below 400 are treated as success, and their body is parsed.
					if(status<400){
						is=conn.getInputStream();
						break;
					}else{
						is=conn.getErrorStream();
						conn.disconnect();
						// An error status is retried each second until isTerminate is set, which then
						// ends the request as a network error.
						if(isTerminate) throw new InterruptedException();
						Thread.sleep(1000);
					}
				}
				factory = XmlPullParserFactory.newInstance();
				parser = factory.newPullParser();
				parser.setInput(is, "utf-8");
				// Only START_TAG events read data. Each matching tag overwrites the keys it sets,
				// so a tag that appears twice leaves the later values in item.
				int eventType = parser.getEventType();		
				while(eventType!= XmlPullParser.END_DOCUMENT){
					switch(eventType){
					case XmlPullParser.START_TAG:
						// In map search the feed's city name is used only when the caller gave
						// none; in geo search the name always comes from the feed, with N/A as the
						// fallback.
						if("city".equals(parser.getName())){	
							if(api.isFromMapSearch&&api.city==null){
								if(!parser.getAttributeValue(null, "name").equals("")&&parser.getAttributeValue(null, "name")!=null){
									item.put("city", parser.getAttributeValue(null, "name"));
								}else{
									item.put("city", "N/A");
								}
							}
							if(api.isFromGeoSearch){
								if(!parser.getAttributeValue(null, "name").equals("")&&parser.getAttributeValue(null, "name")!=null){
									item.put("city", parser.getAttributeValue(null, "name"));
								}else{
									item.put("city", "N/A");
								}
								
							}
							if(!parser.getAttributeValue(null, "id").equals("")||
								parser.getAttributeValue(null, "id")==null){
								item.put("woeid", parser.getAttributeValue(null, "id"));
							}	
						}else if("coord".equals(parser.getName())){}
						else if("country".equals(parser.getName())){
							if(api.isFromMapSearch&&api.country==null){
								// nextText returns the element's text and moves the parser to its
								// end tag. In map search with no caller country code, the country
								// text also becomes countryCode, so text GB gives country GB and
								// countryCode GB.
								String country=parser.nextText();
								if(!country.equals("")&&country!=null){
									item.put("country", country);
									if(api.countryCode==null){
										item.put("countryCode", country);
									}
								}else{
									item.put("country", "N/A");
									if(api.countryCode==null){
										item.put("countryCode", "N/A");
									}
								}
							}
							if(api.isFromGeoSearch){
								String country=parser.nextText();
								if(!country.equals("")&&country!=null){
									item.put("country", country);
								}else{
									item.put("country", "N/A");
								}
							}
						}else if("sun".equals(parser.getName())){
							item.put("sun_rise", parser.getAttributeValue(null, "rise"));
							item.put("sun_set", parser.getAttributeValue(null, "set"));
						}			
						
						// temperature
						if("temperature".equals(parser.getName())){
							item.put("temp_value", parser.getAttributeValue(null, "value"));
							item.put("temp_min", parser.getAttributeValue(null, "min"));
							item.put("temp_max", parser.getAttributeValue(null, "max"));
							item.put("temp_unit", parser.getAttributeValue(null, "unit"));
						}
						//humilidity
						if("humidity".equals(parser.getName())){
							item.put("humi_value", parser.getAttributeValue(null, "value"));
							item.put("humi_unit", parser.getAttributeValue(null, "unit"));	
						}
						//pressure
						if("pressure".equals(parser.getName())){
							item.put("pres_value", parser.getAttributeValue(null, "value"));
							item.put("pres_unit", parser.getAttributeValue(null, "unit"));
						}
						// wind
						if("speed".equals(parser.getName())){							
							item.put("speed_value", parser.getAttributeValue(null, "value"));
							item.put("speed_name", parser.getAttributeValue(null, "name"));
						}else if("direction".equals(parser.getName())){
							item.put("dire_value", parser.getAttributeValue(null, "value"));
							item.put("dire_code", parser.getAttributeValue(null, "code"));
							item.put("dire_name", parser.getAttributeValue(null, "name"));
						}
						//clouds
						if("clouds".equals(parser.getName())){
							item.put("cloud_value", parser.getAttributeValue(null, "value"));
							item.put("cloud_name", parser.getAttributeValue(null, "name"));
						}
						// precipitation
						if("precipitation".equals(parser.getName())){
							item.put("prec_value", parser.getAttributeValue(null, "value"));
							item.put("prec_unit", parser.getAttributeValue(null, "unit"));
							item.put("prec_mode", parser.getAttributeValue(null, "mode"));
						}
						if("weather".equals(parser.getName())){
							item.put("wea_num",parser.getAttributeValue(null, "number"));
							item.put("wea_value",parser.getAttributeValue(null, "value"));
							item.put("wea_icon", parser.getAttributeValue(null, "icon"));
						}
						if("lastupdate".equals(parser.getName())){
							item.put("wea_lstValue", parser.getAttributeValue(null, "value"));
						}
						break;
					}
					rst.add(item);
					eventType = parser.next();
				}
			} catch (XmlPullParserException e) {
				Log.e("msg", "xml parser error");
			} catch (IOException | InterruptedException e) {
				msg.what = 0;
				mHandler.sendMessage(msg);				
				Log.e("msg", "Network error, try latter");
					e.printStackTrace();
				return;
			} finally{
				// Runs on every path out of the try, after the stream has been read.
				conn.disconnect();
			}
			// Besides ending the retries of an error status, isTerminate is checked here, after the
			// current-weather request is done, so setting it mid-run suppresses the forecast
			// requests and the what=1 message but not the first request.
			if(isTerminate==false){
				// Order of the list: rst first, then rstView if a refresh supplied one, then
				// daily, then hourly. The daily list's position therefore depends on the view:
				// index 2 with one, index 1 without.
				ArrayList alist=new ArrayList();
				alist.add(rst);
				// Both branches add the same forecast lists; they differ only in the view list.
				if(api.isFromRefresh){
					if(rstView!=null) alist.add(rstView);
					// getForcastDay and getForcastHour return null after a network error or an error
					// status ended by isTerminate, and that null is added to the list as is.
					alist.add(getForcastDay());
					alist.add(getForcastHour());		
				}else{
					alist.add(getForcastDay());
					alist.add(getForcastHour());	
				}
				
//////////////将天气信息、5day信息、24hour信息传递给handler///////////
			bun=new Bundle();			
			// The whole list travels in the Bundle under tStatus.
			bun.putParcelableArrayList("tStatus", alist);			
			msg.what=1;
			msg.setData(bun);
			mHandler.sendMessage(msg);		
			}			
		}
		
		/**
		 * Returns forecastDay+1 maps: feed info first, then one map per day in feed order, so
		 * forecastDay 7 gives 8 entries. It returns null after a network failure or an ended
		 * retry. After an XML error it returns an empty list, because the maps are added only once
		 * parsing finishes.
		 */
		public ArrayList<Map<String, Object>> getForcastDay() {
			ArrayList<Map<String, Object>> rst = new ArrayList<Map<String, Object>>();
			Map<String, Object> item_info=new HashMap<String, Object>();
			// Every slot starts as an empty map, so a feed with fewer time elements than
			// forecastDay still yields forecastDay day maps, with the missing days empty.
			Map<String, Object>[] item_day=new HashMap[forecastDay];
			item_info.put("lstTime", String.valueOf(System.currentTimeMillis()));	
			HttpURLConnection conn =null;
			try {
				URL updateURL=null;
				updateURL = new URL(openw_forecast_DAY_API);
				InputStream is=null;
				//First, try to get API result;
				while(true){
					conn=(HttpURLConnection)updateURL.openConnection();
					int status=conn.getResponseCode();
					if(status<400){
						is=conn.getInputStream();
						break;
					}else{
						is=conn.getErrorStream();
						conn.disconnect();
						if(isTerminate) throw new InterruptedException();
						Thread.sleep(1000);
					}
				}		

				XmlPullParserFactory factory=null;
				XmlPullParser parser=null;
				factory = XmlPullParserFactory.newInstance();
				parser = factory.newPullParser();
				parser.setInput(is, "utf-8");		
				int eventType = parser.getEventType();
				// count is the index of the day being filled and advances at each time end tag, so
				// tags inside the n-th time element (counting from 1) land in item_day[n-1].
				int count = 0;
				for(int j=0; j<forecastDay; j++) {
					item_day[j]=new HashMap<String, Object>();
				}
				while(eventType!= XmlPullParser.END_DOCUMENT){
					switch(eventType){
					case XmlPullParser.START_TAG:
						// location attributes are feed-wide and go to item_info rather than to a
						// day slot.
						if("location".equals(parser.getName())){
							item_info.put("loc_geobaseid", parser.getAttributeValue(null, "geobaseid"));
							item_info.put("loc_geobase", parser.getAttributeValue(null, "geobase"));
							item_info.put("loc_altitude", parser.getAttributeValue(null, "altitude"));
						}

						if("time".equals(parser.getName())){
							item_day[count].put("day_date", parser.getAttributeValue(null, "day"));
						}

						if("symbol".equals(parser.getName())){
							item_day[count].put("wea_num",parser.getAttributeValue(null, "number"));
							item_day[count].put("wea_value",parser.getAttributeValue(null, "name"));
							item_day[count].put("wea_icon", parser.getAttributeValue(null, "var"));
						}

						if("precipitation".equals(parser.getName())){
							item_day[count].put("prec_value", parser.getAttributeValue(null, "value"));
							item_day[count].put("prec_mode", parser.getAttributeValue(null, "type"));
						}

						// wind						
						if("windDirection".equals(parser.getName())){
							// Daily wind direction comes from the deg attribute and speed from
							// mps, unlike current weather, which reads value for both.
							item_day[count].put("dire_value", parser.getAttributeValue(null, "deg"));
							item_day[count].put("dire_code", parser.getAttributeValue(null, "code"));
							item_day[count].put("dire_name", parser.getAttributeValue(null, "name"));
						}
						if("windSpeed".equals(parser.getName())){							
							item_day[count].put("speed_name", parser.getAttributeValue(null, "name"));
							item_day[count].put("speed_value", parser.getAttributeValue(null, "mps"));
						}

						// temperature
						if("temperature".equals(parser.getName())){
							// The daily temperature element carries several readings; its day
							// attribute fills temp_value, so keys match the current-weather map.
							item_day[count].put("temp_value", parser.getAttributeValue(null, "day"));
							item_day[count].put("temp_min", parser.getAttributeValue(null, "min"));
							item_day[count].put("temp_max", parser.getAttributeValue(null, "max"));
							item_day[count].put("temp_morn", parser.getAttributeValue(null, "morn"));
							item_day[count].put("temp_eve", parser.getAttributeValue(null, "eve"));
							item_day[count].put("temp_night", parser.getAttributeValue(null, "night"));
						}
						//pressure
						if("pressure".equals(parser.getName())){
							item_day[count].put("pres_value", parser.getAttributeValue(null, "value"));
							item_day[count].put("pres_unit", parser.getAttributeValue(null, "unit"));
						}
						//humilidity
						if("humidity".equals(parser.getName())){
							item_day[count].put("humi_value", parser.getAttributeValue(null, "value"));
							item_day[count].put("humi_unit", parser.getAttributeValue(null, "unit"));	
						}
						//clouds
						if("clouds".equals(parser.getName())){
							// Here cloud_name comes from the value attribute and cloud_value from
							// all, whereas in current weather value fills cloud_value.
							item_day[count].put("cloud_name", parser.getAttributeValue(null, "value"));
							item_day[count].put("cloud_value", parser.getAttributeValue(null, "all"));
							item_day[count].put("cloud_unit", parser.getAttributeValue(null, "unit"));
						}
						break;

					case XmlPullParser.END_TAG:
						if("time".equals(parser.getName())){
							count ++;
						}

						break;
					}
					// Checked after every event, before parser.next(). Once the 7th time end tag
					// makes count 7 (with forecastDay 7), parsing stops, so count never indexes
					// past the array and later days are never read.
					if(count == forecastDay){
						break;
					}
					eventType = parser.next();
				}
				// The info map always sits at index 0, ahead of the days.
				rst.add(item_info);
				for( int i=0; i<forecastDay; i++){
					rst.add(item_day[i]);
				}
				
			} catch (XmlPullParserException e) {
				Log.e("msg", "xml parser error");
			} catch (IOException|InterruptedException e) {
				Log.e("msg", "Network error, try latter");
				e.printStackTrace();
				return null;
			}finally{
				conn.disconnect();
			}
			return rst;

		}
		
		/**
		 * Works like getForcastDay, but over MyFunc.time_section periods, each with from and to
		 * bounds. It returns time_section+1 maps, null after a network failure or an ended retry,
		 * and an empty list after an XML error.
		 */
		public ArrayList<Map<String, Object>> getForcastHour() {
			// Read from MyFunc on every call. It fixes both the array size and the stop point,
			// while the feed may hold more periods than are kept.
			int time_section = MyFunc.time_section;
			ArrayList<Map<String, Object>> rst = new ArrayList<Map<String, Object>>();
			Map<String, Object> item_info=new HashMap<String, Object>();
			Map<String, Object>[] item_hour=new HashMap[time_section];
			item_info.put("lstTime", String.valueOf(System.currentTimeMillis()));	
			HttpURLConnection conn =null;
			try {
				URL updateURL=null;
				updateURL = new URL(openw_forecast_HOUR_API);
				InputStream is=null;
				//First, try to get API result;
				while(true){
					conn=(HttpURLConnection)updateURL.openConnection();
					int status=conn.getResponseCode();
					if(status<400){
						is=conn.getInputStream();
						break;
					}else{
						is=conn.getErrorStream();
						conn.disconnect();
						if(isTerminate) throw new InterruptedException();
						Thread.sleep(1000);
					}
				}		
				XmlPullParserFactory factory=null;
				XmlPullParser parser=null;
				factory = XmlPullParserFactory.newInstance();
				parser = factory.newPullParser();
				parser.setInput(is, "utf-8");		
				int eventType = parser.getEventType();
				int count = 0;
				// Pre-filling every slot means a short feed still yields time_section maps, with
				// empty ones at the end.
				for(int j=0; j<time_section; j++)
					item_hour[j]=new HashMap<String, Object>();

				while(eventType!= XmlPullParser.END_DOCUMENT){
					switch(eventType){
					case XmlPullParser.START_TAG:
						// Each period's bounds are taken as the feed gives them, as attribute
						// strings, with no parsing.
						if("time".equals(parser.getName())){
							item_hour[count].put("time_from", parser.getAttributeValue(null, "from"));
							item_hour[count].put("time_to", parser.getAttributeValue(null, "to"));
						}

						if("symbol".equals(parser.getName())){
							item_hour[count].put("wea_num",parser.getAttributeValue(null, "number"));
							item_hour[count].put("wea_value",parser.getAttributeValue(null, "name"));
							item_hour[count].put("wea_icon", parser.getAttributeValue(null, "var"));
						}

						if("precipitation".equals(parser.getName())){
							item_hour[count].put("prec_value", parser.getAttributeValue(null, "value"));
							item_hour[count].put("prec_unit", parser.getAttributeValue(null, "unit"));
							item_hour[count].put("prec_mode", parser.getAttributeValue(null, "type"));
						}

						// wind						
						if("windDirection".equals(parser.getName())){
							item_hour[count].put("dire_value", parser.getAttributeValue(null, "deg"));
							item_hour[count].put("dire_code", parser.getAttributeValue(null, "code"));
							item_hour[count].put("dire_name", parser.getAttributeValue(null, "name"));
						}
						if("windSpeed".equals(parser.getName())){							
							item_hour[count].put("speed_name", parser.getAttributeValue(null, "name"));
							item_hour[count].put("speed_value", parser.getAttributeValue(null, "mps"));
						}
						// temperature
						if("temperature".equals(parser.getName())){
							// Unlike the daily feed, the hourly temperature carries a single value
							// attribute, plus min, max and unit.
							item_hour[count].put("temp_value", parser.getAttributeValue(null, "value"));
							item_hour[count].put("temp_min", parser.getAttributeValue(null, "min"));
							item_hour[count].put("temp_max", parser.getAttributeValue(null, "max"));
							item_hour[count].put("temp_unit", parser.getAttributeValue(null, "unit"));
						}
						//pressure
						if("pressure".equals(parser.getName())){
							item_hour[count].put("pres_value", parser.getAttributeValue(null, "value"));
							item_hour[count].put("pres_unit", parser.getAttributeValue(null, "unit"));
						}
						//humilidity
						if("humidity".equals(parser.getName())){
							item_hour[count].put("humi_value", parser.getAttributeValue(null, "value"));
							item_hour[count].put("humi_unit", parser.getAttributeValue(null, "unit"));	
						}
						//clouds
						if("clouds".equals(parser.getName())){
							item_hour[count].put("cloud_name", parser.getAttributeValue(null, "value"));
							item_hour[count].put("cloud_value", parser.getAttributeValue(null, "all"));
							item_hour[count].put("cloud_unit", parser.getAttributeValue(null, "unit"));
						}
						break;

					case XmlPullParser.END_TAG:
						if("time".equals(parser.getName())){
							count ++;
						}
						break;
					}
					// The same early stop as the daily parse: once count equals time_section the
					// loop ends, so periods beyond it are dropped.
					if(count == time_section){
						break;
					}
					eventType = parser.next();
				}
				rst.add(item_info);
				for( int i=0; i<time_section; i++){
					rst.add(item_hour[i]);
				}	
			} catch (XmlPullParserException e) {
				Log.e("msg", "xml parser error");
			} catch (IOException|InterruptedException e) {
				Log.e("msg", "Network error, try latter");
				e.printStackTrace();
				return null;
			}finally{
				// Closes the last connection opened by the retry loop on every path, including
				// after a parse error.
				conn.disconnect();
			}
			return rst;
		}
	}
