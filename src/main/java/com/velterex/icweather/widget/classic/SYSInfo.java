/*
 * Holds shared constants and static helpers for the classic widgets. These cover intent action
 * names, database and table names for provider URIs, per-widget values in the default
 * SharedPreferences, and finding which companion package is installed. Per-widget preference keys
 * are built as key + "_" + widget index, and every writer commits before it returns.
 * getInstdPkgName supplies the provider authority for SQL_CONTENT_REC and getTotalRec. It also
 * gives the package whose world_preference file readOtherAppPref reads.
 */
package com.velterex.icweather.widget.classic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;


public class SYSInfo { 
	/**
	 * Action strings are compared exactly, so senders and receivers must use these constants
	 * unchanged.
	 */
	public static final String ACTION_WIDGET_UPDATE = "com.velterex.icweather.widget.classic.ACTION_WIDGET_UPDATE";
	public static final String ACTION_WIDGET_ICWEATHER = "com.velterex.icweather.widget.classic.ACTION_WIDGET_ICWEATHER";	
	public static final String ACTION_WIDGET_PREV = "com.velterex.icweather.widget.classic.ACTION_WIDGET_PREV";	
	public static final String ACTION_WIDGET_NEXT = "com.velterex.icweather.widget.classic.ACTION_WIDGET_NEXT";
	
	/**
	 * Floats in the same form that getVersionName parses from a package's versionName.
	 */
	public static float VERSION_NAME_TRIAL = 1.04f;
	public static float VERSION_NAME_PRO = 1.0f;
	
	public static String WORLD_PREFERENCE = "world_preference";
	
    /**
     * Removes the per-widget keys for widget idx. For idx 3, "gridTemp" becomes "gridTemp_3". The
     * indexed keys get a second suffix, so slot 2 of widget 3 is "gridTemp_2_3".
     */
    public static void remBasicDefSharedPref(Context context , int idx, String className)
    {
    	
	    		
		    	remDefSharedPref(context,idx,"gridIdx");
		    	remDefSharedPref(context,idx,"gridNextIdx");
		    	remDefSharedPref(context,idx,"gridPrevIdx");
		    	remDefSharedPref(context,idx,"gridCity");
		    	remDefSharedPref(context,idx,"gridWind");
		    	remDefSharedPref(context,idx,"gridWeaValue");
		    	
		    	remDefSharedPref(context,idx,"timeZoneId");
		    	
		    	remDefSharedPref(context,idx,"serverTime");
		    	remDefSharedPref(context,idx,"userTimeInMillis");
		    	remDefSharedPref(context,idx,"gridFullTime");
		    	
		    	remDefSharedPref(context,idx,"gridSunrise");
		    	remDefSharedPref(context,idx,"gridSunset");
		    	remDefSharedPref(context,idx,"gridTemp");
		    	remDefSharedPref(context,idx,"gridImg");
		    	
	
		// className must not be null. Names other than the two checked here remove only the base
		// keys above.
		if (className.equals("Widget_hour_4_1")){
					for (int i=1;i<=MyFunc.time_section;i++){			 
				    	remDefSharedPref(context,idx,"gridHour_"+i);
				    	remDefSharedPref(context,idx,"gridTemp_"+i);
				    	remDefSharedPref(context,idx,"gridImg_"+i);
					}
		}
		
		// The weekly branch removes the same gridTemp_ and gridImg_ keys as the hourly branch, up
		// to forecastDay instead of time_section.
		if (className.equals("Widget_week_4_1")){
					for (int i=1;i<=MyFunc.forecastDay;i++){					
				    	remDefSharedPref(context,idx,"gridDay_"+i);
				    	remDefSharedPref(context,idx,"gridTemp_"+i);
				    	remDefSharedPref(context,idx,"gridImg_"+i);
					}
		}

    }
	
	
	/**
	 * Uses the key as given, with no index suffix, unlike the overloads below.
	 */
	public static void setDefSharedPref(Context ctx, String key, String value){
		SharedPreferences set = PreferenceManager.getDefaultSharedPreferences(ctx);    	
    	set.edit().putString(key,value).commit();
	}

	public static void setDefSharedPref(Context ctx,int idx, String key, String value){
		SharedPreferences set = PreferenceManager.getDefaultSharedPreferences(ctx);    	
    	set.edit().putString(key+"_"+idx, value).commit();
	}
	public static void setDefSharedPref(Context ctx,int idx, String key, long value)
	{
		SharedPreferences set = PreferenceManager.getDefaultSharedPreferences(ctx);    	
    	set.edit().putLong(key+"_"+idx, value).commit();
	}

	/**
	 * The int is stored with putLong, so it must be read back through a long getter such as the
	 * int overload below.
	 */
	public static void setDefSharedPref(Context ctx,int idx, String key, int value){
		SharedPreferences set = PreferenceManager.getDefaultSharedPreferences(ctx);    	
    	set.edit().putLong(key+"_"+idx, value).commit();
	}

	public static String getDefSharedPref(Context ctx, String key, String defValue){
		SharedPreferences set = PreferenceManager.getDefaultSharedPreferences(ctx);    	
		return set.getString(key, defValue);
	}
	


	public static String getDefSharedPref(Context ctx,int idx, String key, String defValue){
		SharedPreferences set = PreferenceManager.getDefaultSharedPreferences(ctx);    	
		return set.getString(key+"_"+idx, defValue);
	}
	
	public static long getDefSharedPref(Context ctx,int idx, String key, long defValue){
		SharedPreferences set = PreferenceManager.getDefaultSharedPreferences(ctx);    	
		return set.getLong(key+"_"+idx, defValue);
	}

	/**
	 * Reads with getLong and returns a long, matching the int setter above; the int default is
	 * widened.
	 */
	public static long getDefSharedPref(Context ctx,int idx, String key, int defValue){
		SharedPreferences set = PreferenceManager.getDefaultSharedPreferences(ctx);    	
		return set.getLong(key+"_"+idx, defValue);
	}

	public static void remDefSharedPref(Context ctx,int idx, String key){
		SharedPreferences set = PreferenceManager.getDefaultSharedPreferences(ctx);    	
		set.edit().remove(key+"_"+idx).commit();
	}
	
	/**
	 * Clears every key in the default preferences, including the keys of all widget indexes.
	 */
	public static void clrAllDefSharedPref(Context ctx){
		SharedPreferences set = PreferenceManager.getDefaultSharedPreferences(ctx);    	
		set.edit().clear().commit();
		
	}
	
	public interface ALL_DATABASE {
			public static final String DATABASE_SYS = "globalweather_db";
			public static final String DATABASE_REC = "myweather_db";
	}
		
	public interface SYS_TABLE { 
	  public static final String TABLE_WEATHER_CONDITION_CODES =	"weatherConditionCodes"; 
	  public static final String TABLE_LANGUAGE =	"language";		
	  public static final String TABLE_CONTINENT =	"continent";
	  public static final String TABLE_COUNTRY =	"country";
	  public static final String TABLE_CITY =	"city";
	  public static final String TABLE_STATE =	"state";
	  public static final String TABLE_CURRENCY =	"currency";
	}
	
	public interface REC_TABLE { 
	  public static final String TABLE_MYWEATHER =	"myWeather";
	  public static final String TABLE_CACHE_MYWEATHER =	"cache_myWeather";		
	  public static final String TABLE_FORECAST_HOUR =	"myWeather_forecast_hour";
	  public static final String TABLE_FORECAST_DAY =	"myWeather_forecast_day";	  
	}
	
	/**
	 * Returns a cursor over the myWeather rows ordered by contiCode and then idx. The projection
	 * is one comma-joined string inside a single-element array. The caller owns the cursor and
	 * closes it.
	 */
	public static Cursor getTotalRec(Context context) {
		
		return context.getContentResolver().query(
				Uri.parse("content://" + 
				getInstdPkgName(context) + "/" +             
				SYSInfo.ALL_DATABASE.DATABASE_REC + "/" + 
				SYSInfo.REC_TABLE.TABLE_MYWEATHER),
							   	new String[] { "idx,city,country,custom_cityName,state_city_id" }, 
							   			null,  null, 
		    				    "contiCode,idx ASC");
				
		
	}
	
	/**
	 * Checks the pro package first and the trial package second. A package counts as installed
	 * when the activity query for it returns at least one entry. When both are installed the pro
	 * name wins, and when neither is, the result is null.
	 */
	public static String getInstdPkgName(Context context){
		
		PackageManager manager = context.getPackageManager();
		Intent intent_pro = new Intent().setPackage("com.velterex.icweather");
		List<ResolveInfo> infos_pro = manager.queryIntentActivities(intent_pro, PackageManager.GET_INTENT_FILTERS);		
		if ( infos_pro != null && infos_pro.size() >= 1 ) 
        {
			return "com.velterex.icweather";
        }
		else{
			
			Intent intent_trial = new Intent().setPackage("com.velterex.globalweather");
			List<ResolveInfo> infos_trial = manager.queryIntentActivities(intent_trial, PackageManager.GET_INTENT_FILTERS);		
			if ( infos_trial != null && infos_trial.size() >= 1 ) 
	        {
			   return "com.velterex.globalweather";
	        }else{
	        	return null;
	        }
		}
	
		
	}
	
	/**
	 * Reads a string from the world_preference file of the installed companion package. The result
	 * is null, not defValue, when no package is found or its context cannot be created. defValue
	 * is returned only when the file lacks the key.
	 */
	public static String readOtherAppPref(Context context, String prefName, String defValue){
		String result = null;
		
		try {
			   		 
			String installPkgName = getInstdPkgName(context);
			if (installPkgName==null) return null;
			
			Context otherAppsContext = context.createPackageContext(installPkgName, 0);
			SharedPreferences pref = otherAppsContext.getSharedPreferences(WORLD_PREFERENCE, Context.MODE_MULTI_PROCESS);
						
			result = pref.getString(prefName, defValue);
						
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("readOtherAppPref","Not found this package");
		}
		return result;
		
	}
	
	/**
	 * Parses the package's versionName as a float, so "1.04" gives 1.04f. An unknown package gives
	 * 0.
	 */
	public static float getVersionName(PackageManager pm, String packageName){	
		   float verName = 0;	 
		   try {	 		  	     
		   	PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
		   	verName = Float.parseFloat(pinfo.versionName);
		   } catch (PackageManager.NameNotFoundException e) {
		   
		  }
		   return verName;
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start DownloadDialog from a context that is not an
	 * Activity.
	 */
	public static void downloadNow(Context context) {
		
		Intent intent = new Intent();
		intent.setClass(context, DownloadDialog.class);	
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(intent);		
		
	}
	
	
	/**
	 * Same package names that getInstdPkgName checks by literal.
	 */
	public interface ICWeatherPackage {	 
		    public static final String AUTHORITY_TRIAL = "com.velterex.globalweather";
		    public static final String AUTHORITY_PRO = "com.velterex.icweather";
	}
	
	
}
