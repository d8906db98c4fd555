/*
 * Refreshes the stored weather for one saved location in the background. A worker thread reads the
 * location and its last update time through the app's content provider. If that data is older than
 * MyFunc.tenMins, it starts a forecast fetch thread and a time fetch thread, whose results come
 * back as Handler messages. A successful forecast writes the cache and forecast tables, then a
 * waiter thread stores the fetched time once it arrives or times out. isUpdate marks the refresh
 * as finished or stopped: the early exits in RefThread.run set it directly, and stopReferThread
 * sets it after it interrupts and drops the running threads.
 */
package com.velterex.icweather.widget.classic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

public class Widget_update {
	private RefThread refThread = null;
	/**
	 * Read from outside as the completion flag; it is only set to false at construction and never
	 * reset after a refresh ends.
	 */
	public boolean isUpdate = false;
	private DataReceiveNParse dataReceiveNParse;
	private HtmlParser htmlThread = null;
	
	/**
	 * The thread starts at once, and an empty idx makes it finish immediately with isUpdate true.
	 */
	public Widget_update(Context c, String idx) {
		isUpdate = false;
		refThread = new RefThread();
		refThread.context = c;
		refThread.isTerminate = false;
		refThread.idx = idx;
		refThread.start();
	}
		
	/**
	 * Each thread's isTerminate is set before interrupt because the handlers and the waiter loop
	 * check those flags. A thread that is already interrupted keeps its reference.
	 */
	public void stopReferThread() {
			if (this.refThread != null) {
				if (!this.refThread.isInterrupted()) {
					this.refThread.isTerminate = true;
					this.refThread.interrupt();
					this.refThread = null;
				}
			}
			
			if (this.htmlThread != null) {
				if (!this.htmlThread.isInterrupted()) {
					this.htmlThread.isTerminate = true;
					this.htmlThread.interrupt();
					this.htmlThread = null;
				}
			}
			
			if (this.dataReceiveNParse != null) {
				if (!this.dataReceiveNParse.isInterrupted()) {
					this.dataReceiveNParse.isTerminate = true;
					this.dataReceiveNParse.interrupt();
					this.dataReceiveNParse = null;
				}
			}
			
			// Set even when no thread was running, so any call marks the refresh done.
			this.isUpdate = true;
	}
	
	public class RefThread extends Thread {
		public Context context;
		public boolean isTerminate;
		public APISetting api;
		public String idx;
		
		public void run() {
			super.run();
			if (idx.equals("")) {
				isUpdate = true;
			}
			else {
				String strURL = "content://" + SYSInfo.getInstdPkgName(context) + "/myweather_db/myWeather/1";
				// The raw selection string joins the location with its cache row, so a location
				// without a cache row gives an empty cursor and ends the refresh.
				String queryString = "select a.idx, a.city, a.lat, a.lon, woeid, time_zone, lstTime from myWeather as a inner join cache_myWeather as b on a.idx=b.myWeather_id and a.idx=" + idx;
				ContentResolver cr = context.getContentResolver();
				Cursor cur = cr.query(Uri.parse(strURL), null, queryString, null, null);
				if (cur == null) {
					isUpdate = true;
				}
				else {
					if (cur.moveToFirst()) {
						String lstTime = cur.getString(cur.getColumnIndex("lstTime"));
						APISetting api = new APISetting();
						api.lang = "en";
						api.mode = "xml";
						api.units = "metric";
						api.isFromRefresh = true;
						api.childView = null;
						api.idx = cur.getString(cur.getColumnIndex("idx"));
						api.city = cur.getString(cur.getColumnIndex("city"));
						api.lat = cur.getString(cur.getColumnIndex("lat"));
						api.lon = cur.getString(cur.getColumnIndex("lon"));
						api.woeid = cur.getString(cur.getColumnIndex("woeid"));						
						api.timeZoneId = cur.getString(cur.getColumnIndex("time_zone"));
					
						// Fetches again only when the stored time is more than MyFunc.tenMins
						// milliseconds behind the current time; otherwise the cached data stands.
						if (System.currentTimeMillis() - Long.parseLong(lstTime) > MyFunc.tenMins) {
							// stopReferThread sets both isTerminate and isUpdate, so returning
							// here without setting isUpdate still leaves the refresh marked done.
							if (isTerminate) {
								cur.close();
								return ;
							}							
							// Both fetches run in parallel on their own threads. run returns right
							// after starting them, and their results arrive only through the
							// handlers.
							parseXML(context, api);
							
							parseHtml();							
						}
						else {
							isUpdate = true;
						}
					}
					else {
						isUpdate = true;
					}
					cur.close();
				}
			}
		}
		
		public void parseXML(Context c, APISetting api) {
			if (!this.isTerminate) {
				dataReceiveNParse = new DataReceiveNParse(c, api);
				dataReceiveNParse.mHandler = xmlHandler;
				dataReceiveNParse.isTerminate = false;
				dataReceiveNParse.start();
			}
		}
		
		public void parseHtml() {
			if (!this.isTerminate) {
				htmlThread = new HtmlParser(MyFunc.timeURL);
				htmlThread.context = this.context;
				htmlThread.htmlHandler = htmlHandler;
				htmlThread.isTerminate = false;
				htmlThread.start();
			}
		}	
		
		/**
		 * Built while RefThread is constructed, so its messages run on the looper of the thread
		 * that created Widget_update, not on RefThread.
		 */
		private Handler xmlHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Drops late messages once this refresh or the forecast thread has been stopped.
				if ((!isTerminate) && ((dataReceiveNParse == null) || (!dataReceiveNParse.isTerminate))) {					
					// A value of 0 means the forecast fetch failed, so the time fetch is ended
					// too and the refresh is marked finished.
					if (msg.what == 0) {
						stopReferThread();
					}
					else if (msg.what == 1) {
						Bundle b = msg.getData();
						// tStatus carries three lists in fixed order: current conditions, daily
						// forecast and hourly forecast.
						ArrayList arylist = b.getParcelableArrayList("tStatus");
						@SuppressWarnings("unchecked")
						ArrayList<Map<String, Object>> rst_def =  (ArrayList<Map<String, Object>>) arylist.get(0);
						@SuppressWarnings("unchecked")
						ArrayList<Map<String, Object>> rst_forecastDay =  (ArrayList<Map<String, Object>>) arylist.get(1);
						@SuppressWarnings("unchecked")
						ArrayList<Map<String, Object>> rst_forecastHour =  (ArrayList<Map<String, Object>>) arylist.get(2);

						if ((rst_def == null) || (rst_forecastDay == null) || (rst_forecastHour == null)) {
							Toast.makeText(context, context.getString(R.string.strRefreshErr)+"_1", Toast.LENGTH_LONG).show();
							stopReferThread();
						}
						else {
							if ((rst_def.size() == 0) || (rst_forecastDay.size() == 0) || (rst_forecastHour.size() == 0)) {
								Toast.makeText(context, context.getString(R.string.strRefreshErr)+"_2", Toast.LENGTH_LONG).show();
								stopReferThread();
							}
							else {
								// The API_idx of the first current-conditions map keys every
								// write. Old forecast rows are cleared before the new ones are
								// inserted, so rows do not accumulate.
								Map<String, Object> map_def = rst_def.get(0);								
								SQL_CONTENT_REC db = new SQL_CONTENT_REC(context);
								
								db.updateMyWeaCache(rst_def, (String)map_def.get("API_idx"));								
								db.cleanForecastDay((String)map_def.get("API_idx"));
								db.cleanForecastHour((String)map_def.get("API_idx"));								
								db.insertMyWeaForecastDay(rst_forecastDay, (String)map_def.get("API_idx"));
								db.insertMyWeaForecastHour(rst_forecastHour, (String)map_def.get("API_idx"));

								// The time is saved on a separate thread so that waiting for the
								// time fetch does not block the handler's looper.
								rstHtmlTimeThread time = new rstHtmlTimeThread();
								time.idx = (String)map_def.get("API_idx");
								time.start();
							}
						}
					}
				}
			}
		};
		
		/**
		 * Written by htmlHandler and polled by rstHtmlTimeThread, where null means no time has
		 * arrived yet.
		 */
		private String rstHtmlTime = null;
		private Handler htmlHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if ((!isTerminate) && ((htmlThread == null) || (!htmlThread.isTerminate))) {	
					// On a failed fetch the local time is used instead. Marking htmlThread
					// terminated also ends the waiter's loop.
					if (msg.what == 0) {
						rstHtmlTime = MyFunc.getCurretTime();
						htmlThread.isTerminate = true;
					}
					
					if (msg.what == 1) {
						Bundle b = msg.getData();
						String parseResult = b.getString("parseResult");
						rstHtmlTime = MyFunc.parseTag(parseResult, "time");
						htmlThread.isTerminate = true;																						
					}
				}
			}
		};
		
		// Waits up to 20 seconds for the server time, then falls back to the local time.
		private class rstHtmlTimeThread extends Thread {
			private String idx;
			
			@Override
			public void run() {
				super.run();
				int tryTimes = 0;
				// tryTimes grows after each one-second sleep, so the 20th pass sets the local
				// time. The loop ends sooner once a time is set or htmlThread is marked
				// terminated.
				while ((rstHtmlTime == null) && (!isTerminate) && (!htmlThread.isTerminate)) {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					tryTimes++;
					
					if (tryTimes == 20) {
						rstHtmlTime = MyFunc.getCurretTime();
						break;
					}
				}
				
				// A stopped refresh skips the write but still calls stopReferThread, which sets
				// isUpdate.
				if (!isTerminate) {
					SQL_CONTENT_REC db_con = new SQL_CONTENT_REC(context);
					db_con.updateMyWeaServerTime(rstHtmlTime, String.valueOf(System.currentTimeMillis()), idx);
				}
				
				stopReferThread();
			}
		};
	}
}
