/*
 * Collects static helpers that the widget's screens and services call directly. They cover unit
 * constants and converters for temperature, pressure and wind, parsing and reshaping of weather
 * time strings, weather icon lookup by code, locale switching, network checks, and string or long
 * values kept in one named SharedPreferences file. Most helpers take a Context on each call and
 * keep no state of their own. The exceptions are sharPrefSta, which getSharPrefSta overwrites on
 * every call, and the context field, which only the instance methods isNetWorkAvailable1 and
 * vibrator read; those two need an object built with MyFunc(Context) first. All date parsing and
 * formatting uses CONF_LOCALE, and the converters match their unit arguments against the TEMPER_*
 * strings exactly.
 */
package com.velterex.icweather.widget.classic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Although it extends Activity, the shown code uses it as a helper holder: the only constructor
 * takes a Context, two methods read that Context, and every other member is static.
 */
public class MyFunc extends Activity{
	/**
	 * Set only by the constructor and read only by isNetWorkAvailable1 and vibrator.
	 */
	private Context context;
	
	public static boolean isTrialVersion = false; /** free/for pay version*/
	public static String adProviderNo = "YOUR_AD_PROVIDER_ID"; /**  AdProvider No.*/
	 
	/**
	 * Begins with an ampersand so it can be appended after a query string that already has its
	 * first parameter.
	 */
	public static String APPID = "&APPID=YOUR_APPID"; 
	/** On mobile phone to open google market*/
	public static String marketURL = "market://search?q=pname:com.presage.wenwanggua";
	/** One day in milliseconds*/
	public static long oneDayMins = 86400000L;
	/** 10 mins*/
	public static int tenMins = 10*60*1000;
	/** One mins*/
	public static int oneMins = 1*60*1000;
	/** thirty mins*/
	public static int thirtyMins = 30*60*1000;
	/**
	 * Equals 1024 * 1024 and serves as the scratch decode buffer size in getAssetImage, where the
	 * icon loaders further down use 32 KB instead.
	 */
	public static int oneMB = 1048576; /** 1MB**/
	/** Language*/
	public static Locale CONF_LOCALE = Locale.US;
	/** Locale of the language copied from the companion app*/
	public static Locale NOW_LOCALE = Locale.US;
	/**
	 * Order matters: getLocale(String) picks entries by fixed index from 0 to 35, so inserting or
	 * removing an entry shifts every mapping after it. The trailing comments give the app's own
	 * language codes that getLocale(String) matches, not the Locale codes, for example "in" for
	 * the hi/HI entry and "id" for the in/IN entry.
	 */
	public static Locale[] langes = {
			Locale.ENGLISH,/** en = English*/
			Locale.TAIWAN,/** tw = Chinese (TAIWAN)*/
			Locale.SIMPLIFIED_CHINESE,/** cn = Chinese(Simplified)*/
			Locale.JAPANESE,/** jp*/
			Locale.KOREAN,/** ko*/
			Locale.GERMAN,/** de*/
			Locale.FRENCH,/** fr*/
			Locale.ITALIAN,/** it*/
			new Locale("pl", "PL"),/** pl*/
			new Locale("el", "EL"),/** gr*/
			new Locale("ru", "RU"),/** ru*/
			new Locale("ar", "AR"),/** ae = Arabic*/
			new Locale("uk", "UK"),/** ua*/
			new Locale("ro", "RO"),/** ro*/
			new Locale("hi", "HI"),/** in*/
			new Locale("tr", "TR"),/** tr*/
			new Locale("nl", "NL"),/** nl*/
			new Locale("hr", "HR"),/** hr*/
			new Locale("es", "ES"),/** es*/
			new Locale("cs", "CS"),/** cz*/
			new Locale("fi", "FI"),/** fi*/
			new Locale("bg", "BG"),/** bg*/
			new Locale("pt", "PT"),/** pt*/
			new Locale("sv", "SV"),/** se*/
			new Locale("vi", "VI"),/** vn*/
			new Locale("hu", "HU"),/** hu*/
			new Locale("sk", "SK"),/** sk*/
			new Locale("no", "NO"),/** no*/
			new Locale("da", "DA"),/** dk*/
			new Locale("sr", "SR"),/** rs*/
			new Locale("ca", "CA"),/** ad*/
			
			new Locale("lt", "LT"),/** lt*/
			new Locale("lv", "LV"),/** lv*/
			new Locale("et", "ET"),/** ee*/
			new Locale("in", "IN"),/** id -> in*/
			new Locale("th", "TH")/** th*/
		};
	
	/**
	 * Wider list that adds country variants beside the bare languages, for example CANADA, UK and
	 * US next to ENGLISH, and PRC, CHINA and CHINESE next to SIMPLIFIED_CHINESE.
	 */
	public static Locale[] langes_all = {
			Locale.CANADA,Locale.ENGLISH,
			Locale.UK,
			Locale.US,
			Locale.TAIWAN,
			Locale.TRADITIONAL_CHINESE,
			Locale.PRC,Locale.SIMPLIFIED_CHINESE,Locale.CHINA,Locale.CHINESE,
			Locale.JAPAN,Locale.JAPANESE,
			Locale.KOREA,Locale.KOREAN,
			Locale.GERMAN,Locale.GERMANY,
			Locale.FRANCE,
			Locale.CANADA_FRENCH,Locale.FRENCH,Locale.ITALIAN,
			Locale.ITALY,
			new Locale("pl", "PL"),
			new Locale("el", "EL"),
			new Locale("ru", "RU"),
			new Locale("ar", "AR"),
			new Locale("uk", "UK"),
			new Locale("ro", "RO"),
			new Locale("hi", "HI"),
			new Locale("tr", "TR"),
			new Locale("nl", "NL"),
			new Locale("hr", "HR"),
			new Locale("es", "ES"),
			new Locale("cs", "CS"),
			new Locale("fi", "FI"),
			new Locale("bg", "BG"),
			new Locale("pt", "PT"),
			new Locale("sv", "SV"),
			new Locale("vi", "VI"),
			new Locale("hu", "HU"),
			new Locale("sk", "SK"),
			new Locale("no", "NO"),
			new Locale("da", "DA"),
			new Locale("sr", "SR"),
			new Locale("ca", "CA"),
			new Locale("lt", "LT"),
			new Locale("lv", "LV"),
			new Locale("et", "ET"),
			new Locale("in", "IN"),
			new Locale("th", "TH")
		};
	
	public static String marketIdURL_1 =
			"https://play.google.com/store/apps/details?id=com.presage.wenwanggua";
	public static String marketIdURL_2 =
			"https://play.google.com/store/apps/details?id=com.velterex.globalweather";
	/**
	 * Read once, when the class loads, from the system property weather.timeURL if it is set, and
	 * otherwise taken from the built-in default; setting the property after the class has loaded
	 * has no effect.
	 */
	public static String timeURL=System.getProperty("weather.timeURL", "http://weather-time.example/weather/time.php");
	/** forecastMode: forecast days*/
	public static int forecastDay = 7;
	public static int time_section = 8; /** 8 hours*/
	/** Default Time zone ID */
	public static String DEF_TIME_ZONE_ID = "UTC";
	/** Temperature Scale*/
	public static String TEMPER_SCALE = "°";
	/** Temperature Scale: Celsius*/ 
	public static String TEMPER_SCALE_CELSIUS = "°C";
	/** Temperature Scale: Fahrenheit*/
	public static String TEMPER_SCALE_FAHRENHEIT = "°F";
	/** Precipitation Unit: mm*/
	public static String TEMPER_PRECIPITATION = "mm";
	/** Humidity Unit*/
	public static String TEMPER_HUMI = "%";
	/** Cloud Unit*/
	public static String TEMPER_CLOUD = "%";
	/** Wind Speed Unit: m/s*/
	public static String TEMPER_WIND_MPS = "m/s";	
	/** Wind Speed Unit: km/h*/
	public static String TEMPER_WIND_KMH = "km/h";
	/** Wind Speed Unit: knot*/
	public static String TEMPER_WIND_KNOT = "knot";
	/** Wind Speed Unit: NM/h */
	public static String TEMPER_WIND_NMH = "NM/h";
	/** Wind Speed Unit: mph*/
	public static String TEMPER_WIND_MPH = "mph";
	/** Wind Speed Unit: Beaufort*/
	public static String TEMPER_WIND_BEAUFORT = "Beaufort";
	/** Pressure Unit: bar*/
	public static String TEMPER_PRES_BAR = "bar";
	/** Pressure Unit: kPa (=10 hPa)*/
	public static String TEMPER_PRES_KPA = "kPa";
	/** Pressure Unit: hPa (=0.1 kPa)*/
	public static String TEMPER_PRES_HPA = "hPa";
	/** Pressure Unit: mbar*/
	public static String TEMPER_PRES_MBAR = "mbar";
	/** Pressure Unit: Pa*/
	public static String TEMPER_PRES_PA = "Pa";
	/** Pressure Unit: N/m2*/
	public static String TEMPER_PRES_NM = "N/m2";
	/** Pressure Unit: atm*/
	public static String TEMPER_PRES_ATM = "atm";
	/** Pressure Unit: mmHg (= Torr)*/
	public static String TEMPER_PRES_MMHG = "mmHg";
	/** Pressure Unit: Torr (= mmHg)*/
	public static String TEMPER_PRES_TORR = "Torr";
	/** Pressure Unit: lbf/ft2*/
	public static String TEMPER_PRES_LBFFT = "lbf/ft2";
	/** Pressure Unit: lbf/in2*/
	public static String TEMPER_PRES_LBFIN = "lbf/in2";
	/** Pressure Unit: PSI*/
	public static String TEMPER_PRES_PSI = "PSI";	
	/** Pressure Unit: inHg*/
	public static String TEMPER_PRES_INHG = "inHg";
	/** Pressure Unit: kgf/cm2*/
	public static String TEMPER_PRES_KGFCM = "kgf/cm2";
	/** Pressure Unit: kgf/m2*/
	public static String TEMPER_PRES_KGFM = "kgf/m2";
	/** Pressure Unit: mmH2O*/
	public static String TEMPER_PRES_MMHO = "mmH2O";
	
	
	/**
	 * Each notification kind pairs a request code with a notification id of the same value, and
	 * the four kinds use 0 to 3.
	 */
	public static int NOTI_REQUEST_CODE_UPDATE_FREQ = 0;
	public static int NOTI_ID_UPDATE_FREQ = 0;
	
	public static int NOTI_REQUEST_CODE_WEA = 1;
	public static int NOTI_ID_WEA = 1;
	
	public static int NOTI_REQUEST_CODE_PREC = 2; 
	public static int NOTI_ID_PREC = 2;
	
	public static int NOTI_REQUEST_CODE_EXTREME = 3;
	public static int NOTI_ID_EXTREME = 3;
	 
	/**handler message status*/
	public static final int MSG_NETWORK_ERR = 0;
	/**
	 * The values 0 to 6 are all distinct, so a handler can tell each outcome apart by the message
	 * code alone.
	 */
	public static final int MSG_OK = 1;
	public static final int MSG_INTERRUPT = 2;
	public static final int MSG_TEMPER_OK = 3;
	public static final int MSG_FORECAST_DAY_OK = 4;
	public static final int MSG_FORECAST_HOUR_OK = 5;
	public static final int MSG_CLEAR = 6;
	/**default shared preference file name*/
	private static String defShardFname= 
			"com.velterex.globalweather_preferences";
	/** default shared preference status*/
	private static Boolean sharPrefSta;
	
	/**
	 * Get the application version name
	 * */
	public static String getVersionName(Context context,
			@SuppressWarnings("rawtypes") Class cls) {
		// Stays null when the package lookup throws NameNotFoundException, which the empty catch
		// swallows.
		String strVerName = null;
		try {
			// ComponentName(Context, Class) takes its package name from the context, so the
			// version read is the context's own package whatever class is passed.
			ComponentName comp = new ComponentName(context, cls);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					comp.getPackageName(), 0);
			strVerName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return strVerName;
	}

	public MyFunc(Context ctx) {
		this.context = ctx;
	}
	
	/** Check the Network*/
	public boolean isNetWorkAvailable1() {
		// Stays false when there is no ConnectivityManager or no active network.
		boolean bReturn = false;
		ConnectivityManager connMgr =
			(ConnectivityManager) context.getSystemService(
					Context.CONNECTIVITY_SERVICE);
		if (connMgr != null) {
			NetworkInfo netWorkInfo = connMgr.getActiveNetworkInfo();
			if (netWorkInfo != null) {
				// isAvailable only reports that a connection is possible; isNetWorkConn uses
				// isConnected, which requires the link to be up.
				bReturn = netWorkInfo.isAvailable();
			}
		}
		return bReturn;
	}
	 
	public static String format(int x) {
		// Pads a one-character result with a leading zero: 5 gives "05" and 12 stays "12"; -5 is
		// already two characters and stays "-5", and 100 stays "100".
		String s = "" + x;
		
		if (s.length() == 1)
			s = "0" + s;
		return s;
	}
	
	/**
	 * Loads assets/drawable/<filename>.png, so filename is given without extension. A missing file
	 * gives null.
	 */
	public static Drawable getAssetImage(Context context, String filename) {
		   AssetManager assets = context.getResources().getAssets();
		   
		   Bitmap bitmap = null; 
		   InputStream buffer = null;
		   try {
			   // The asset path is drawable/<filename>.png under assets, so a caller passes "sun"
			   // to load drawable/sun.png. A failure to open it is logged and returns null before
			   // any decoding starts.
			   buffer = new BufferedInputStream(
				   assets.open("drawable/"+filename+".png"));
		   } catch (IOException e) {
			   e.printStackTrace();
			   return null;
		   }
		  // create BitmapFactory.Options object
		  BitmapFactory.Options opts = new BitmapFactory.Options();
		  // set options's inSamleSize to 1,
		  // more than 1 smaller, less than 1 setting is invalid
		  opts.inSampleSize = 1;
		  opts.inDither = false;
		  opts.inPurgeable = true;
		  opts.inInputShareable = true;
		  // open a caching pixelmap space
		  // too small pixelmap isn't suitable when decode big picture
		  // for it will increase frequency of GC
		  opts.inTempStorage = new byte[oneMB];
		  // The field is looked up by reflection so the code still runs where it does not exist;
		  // NoSuchFieldException is then ignored and decoding goes on without it.
		  try {
			  BitmapFactory.Options.class.getField("inNativeAlloc")
			  .setBoolean(opts, true);
		  } catch (IllegalAccessException e) {
		   e.printStackTrace();
		  } catch (IllegalArgumentException e) {
		   e.printStackTrace();
		  } catch (NoSuchFieldException e) {
		   // do nothing
		  }

		  // decodeStream returns null for data it cannot decode, and in that case the method still
		  // returns a BitmapDrawable that wraps the null bitmap rather than returning null.
		  bitmap = BitmapFactory.decodeStream(buffer, null, opts);
		  try {
			  // The stream is closed only after decoding has read it; an IOException on close is
			  // logged and otherwise ignored.
			  buffer.close();
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
		  
		   return new BitmapDrawable(context.getResources(), bitmap);
		     } 
	
	/** read Language*/
	public static String getFirstPrefLang(Context context){
		// Returns null when pref_lang was never written, so a caller can tell an unset language
		// from a stored one. getPrefLang below returns "en" instead, which getLocale(String) maps
		// to langes[0].
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("pref_lang", null);
	}
	/** read Language*/
	public static String getPrefLang(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("pref_lang", "en");
	
	}
	public static void ShowAlertDialog(Context ctx, String message) {
		// Create MyAlertDialog
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(ctx);
		// The dialog has a fixed title and no buttons. Showing it needs a Context that can host a
		// window, such as an Activity.
		MyAlertDialog.setTitle("Warning");
		MyAlertDialog.setMessage(message);
		MyAlertDialog.show();
		return;
	}
	
	public static int digit(int n, int place) {
	    // Divides by 10^place, truncates, then keeps the last digit: n = 4721 and place 2 give
	    // 47.21, then 47, then 7. Negative n gives a negative digit, so -4721 gives -7.
	    return (int) (n / Math.pow(10, place)) % 10;
	}
	public static Double digitTwo(String orgin){
		// parseDouble throws NumberFormatException on text that is not a number. Math.rint rounds
		// halves to the even neighbour, so "0.125" becomes 12.5, then 12, then 0.12.
		Double number = Double.parseDouble(orgin);
		number = Math.rint(number*100)/100;
        return number;
	}
	public static Double digitTwo(float orgin){
		Double result = 0.0;
		 // The multiplication happens in float before widening, so any float rounding of the input
		 // carries into the result; 2.5f gives 250 and then 2.5.
		 result = (double) (orgin*100);
		 result = Math.rint(result)/100;
        return result;
	}
	public static int strLength(String str){
		return str.length();
	}
	public static int CHtoINT(char ch){
		// Character.getNumericValue gives 7 for '7', 10 for 'a' and -1 for '-'.
		return Character.getNumericValue(ch);
	}
	public static String TYPEtoSTR(char ch){
		return String.valueOf(ch);
	}
	public static String INTtoSTR(int code){
		return Integer.toString(code);
	}
	public static int STRtoINT(String str){
			// Throws NumberFormatException for text such as "12.5" or ""; STRtoLong behaves the
			// same, while STRtoFloat accepts "12.5".
			return Integer.parseInt(str);	
	}
	
	public static Long STRtoLong(String str){
		
		return Long.parseLong(str);	
}
	public static Float STRtoFloat(String str){		
		return Float.parseFloat(str);	
}
	public static void debug(String msg) {
		// Logs at info level under the tag "msg".
		Log.i("msg", msg);
	}
	public static String replaceCite(String msg) {
		// Doubles every single quote, so "it's" becomes "it''s"; text without a quote is returned
		// unchanged.
		int pos = msg.indexOf("'");
		if (pos >=0) msg = msg.replace("'", "''");
		return msg;
	}
	public static String getCurretTime() {
		// Uses the device's default time zone and a 24-hour clock. The layout is the same one
		// getSysDate writes and strToDate and timeZoneConvert read, so the output can be parsed
		// back by them.
		SimpleDateFormat   sdf   =   new   SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", CONF_LOCALE);
		Date   myDate   =   new   Date();
		return sdf.format(myDate);
	}
	public static void shareTo(Context context,String subject,String msg) {
		// The chooser's title is the subject. No FLAG_ACTIVITY_NEW_TASK is added, so the context
		// should be an Activity.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT,subject);
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		context.startActivity(Intent.createChooser(intent,subject));
	}
	
	public static void removeAllSharPrefSta(Context context){
		// Clears every key in the named file at once. Mode 0 is MODE_PRIVATE, and commit writes
		// synchronously before the method returns.
		SharedPreferences  set=context.getSharedPreferences(defShardFname, 0);
		set.edit().clear().commit();
	}
	public static void removeSharPrefSta(Context context,String name){
		SharedPreferences  set=context.getSharedPreferences(defShardFname, 0);
		// Removing a key that is not present leaves the file unchanged.
		set.edit().remove(name).commit();
	}
	public static Boolean getSharPrefSta(Context context,String name){
		// Only the stored string "0" gives false. A missing key reads as "" and so gives true, as
		// does "1" or any other text. The result is also stored in the static sharPrefSta, which
		// every caller shares.
		if(MyFunc.readSharedPref(context,name).equals("0")){
			sharPrefSta = false;
		}else{			
			sharPrefSta = true;
		}
		return sharPrefSta;
	}
	public static String readSharedPref(Context context,String name){
			  SharedPreferences  set=context.getSharedPreferences(defShardFname, 0);			  
				  // Returns "" rather than null when the key is absent.
				  return set.getString(name, "");
				 
			}	 
	public static Long readSharedPref_long(Context context,String name){
		  SharedPreferences set =
				  context.getSharedPreferences(defShardFname, 0);
		    // Returns 0 when the key is absent. A key written as a String by the other
		    // writeSharedPref makes getLong throw ClassCastException, so each key must keep one
		    // type.
		    return set.getLong(name, 0);		 
		}	 
	public static void writeSharedPref(Context context,String name,String msg){		  
		  SharedPreferences  set=context.getSharedPreferences(defShardFname, 0);			  
		  // commit blocks the calling thread until the value is written.
		  set.edit().putString(name, msg).commit();
	}
		 
	public static void writeSharedPref(Context context,String name,Long msg){		  
		  SharedPreferences  set=context.getSharedPreferences(defShardFname, 0);			  
		  // msg is unboxed for putLong, so a null Long throws NullPointerException.
		  set.edit().putLong(name, msg).commit();
	}	 
	
		public void vibrator(int milliseconds) {
			// Uses the Context from the constructor and needs the VIBRATE permission. The int
			// duration is widened to the long that vibrate takes.
			Vibrator vb = (Vibrator) context
					.getSystemService(Activity.VIBRATOR_SERVICE);
			vb.vibrate(milliseconds);

		}

		
		public static String getLocaleStr(Context context){
			// The name is given in the JVM default locale, which setLanguage also changes; with
			// both set to US it reads "English (United States)".
			return context.getResources().getConfiguration().
					locale.getDisplayName();
			
		}
		
		public static Locale getLocale(Context context){
			// Returns whatever setLanguage last wrote into the shared Configuration.
			return context.getResources().getConfiguration().locale;
			
		}
		
		public static void setLanguage(Context context, Locale locale ) {
			// Changing the JVM default affects formatting that names no locale. The
			// SimpleDateFormat calls here pass CONF_LOCALE and stay unaffected. The Configuration
			// object is edited in place and then pushed with updateConfiguration, so only
			// resources loaded afterwards use the new locale; a screen must be started again, for
			// example with refreshIntent, to show it.
			Locale.setDefault(locale);
			Configuration conf = context.getResources().getConfiguration();
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			conf.locale = locale;
			context.getResources().updateConfiguration( conf, dm );
			} 

		public static void setLanguage(Context context, String lang ) {
			// The string becomes the language part of a Locale with no country, and it is not
			// mapped through getLocale(String). App codes such as "tw" or "jp" therefore become
			// Locales with those literal language codes.
			Locale locale = new Locale(lang);
			Locale.setDefault(locale);
			Configuration conf = context.getResources().getConfiguration();
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			conf.locale = locale;
			context.getResources().updateConfiguration( conf, dm );
			} 

			public static void refreshIntent(Context context ,Class<?> cls) {
				Intent intent = new Intent();
				  intent.setClass(context, cls);            
				  // If cls is already in the task, the activities above it are finished and it
				  // comes to the front; otherwise a new instance starts. Without NEW_TASK the
				  // context should be an Activity.
				  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
				  context.startActivity(intent);
				
			}	
			
			public static String convWeaTime(String weatherTime)
			{
				// Replaces every T with a space, so a value shaped yyyy-MM-ddTHH:mm:ss becomes
				// yyyy-MM-dd HH:mm:ss, the layout that strToDate and timeZoneConvert parse. A null
				// input is returned as null.
				String wtime = weatherTime;
				if(wtime==null){
					wtime = null;
				}else if(wtime.indexOf("T")!=-1){
					wtime = wtime.replace("T", " ");
				}
				
				return wtime;
				
			}
			
			/**
			 * Convert Time to Hours and Mins or normal format  for UI only
			 * @param weatherTime:data time
			 * @param configTime:true: show the Time only
			 * @return	
			 */
			public static String convWeaTime1(String weatherTime,
					boolean configTime)
			{
				// With true, the result is the text between the first T and the last colon, so
				// ...T14:30:00 gives "14:30". With false, the result is the date part before the
				// last T, a space, and the same hours and minutes. The input needs a T and a colon
				// after it. Without a T, the false branch calls substring(0, -1) and throws.
				// Without seconds, as in ...T14:30, the last colon falls inside the time and the
				// true branch gives "14".
				String wtime = weatherTime;
				if(wtime==null){
					wtime = null;
				}else{
					if(configTime==true){
						wtime = wtime.substring(
								wtime.indexOf("T")+1,
								wtime.lastIndexOf(":"));
					}else{
						wtime = wtime.substring(0,wtime.lastIndexOf("T"))+" "+ 
								wtime.substring(
										(wtime.indexOf("T")+1),wtime.lastIndexOf(":"));
						}					
				}
				
				return wtime;
				
			}
			public static String convTempUnit(String weatherUnit)
			{
				// Matching is case-sensitive, so "Celsius" passes through unchanged, as does any
				// other word, and null throws. "°C" and "°F" equal TEMPER_SCALE_CELSIUS and
				// TEMPER_SCALE_FAHRENHEIT, so the result can be passed straight to converTemp.
				String unit = weatherUnit;
				if(unit.equals("celsius"))
				{
					unit="°C";
				}else if(unit.equals("kelvin"))
				{
					unit="K";
				}else if(unit.equals("fahrenheit"))
				{
					unit="°F";
				}
				
				return unit;				
			}
			
			public static void setWeaImgRes(Context context,ImageView img,String iconNm)
			{				

			    BitmapFactory.Options opts = new BitmapFactory.Options();
			    opts.inSampleSize = 1;
			    opts.inDither = false;
			    opts.inPurgeable = true;
			    opts.inInputShareable = true;
			    // The 32 KB scratch buffer is the same size the Bitmap-returning overload below
			    // uses.
			    opts.inTempStorage = new byte[32 * 1024];
			    try {
			        BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(opts, true);
			    } catch (IllegalAccessException e) {
			        e.printStackTrace();
			    } catch (IllegalArgumentException e) {
			        e.printStackTrace();
			    } catch (NoSuchFieldException e) {
			        // do nothing
			    }			
			    
				Bitmap bitmap = null; 
				// The last character picks the list, and any last character other than 'd' uses
				// the night list. An empty iconNm throws StringIndexOutOfBoundsException.
				char dayOrNight = iconNm.charAt(iconNm.length() -1);
				if(dayOrNight =='d'){
					// Every check runs as a separate if, so a name containing several codes
					// decodes once for each match, and the last match in list order wins. The day
					// list here has no 99d entry, unlike the Bitmap-returning overload.
					if(iconNm.contains("01d")){
						bitmap =BitmapFactory.decodeResource(
						context.getResources(), R.drawable.w01d,opts);
					}
					if(iconNm.contains("02d")){
						bitmap =BitmapFactory.decodeResource(
						context.getResources(), R.drawable.w02d,opts);
					}
					if(iconNm.contains("03d")){
						bitmap =BitmapFactory.decodeResource(
						context.getResources(), R.drawable.w03d,opts);
					}
					if(iconNm.contains("04d")){
						bitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.w04d,opts);
					}
					if(iconNm.contains("09d")){
						bitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.w09d,opts);
					}
					if(iconNm.contains("10d")){
						bitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.w10d,opts);
					}
					if(iconNm.contains("11d")){
						bitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.w11d,opts);
					}
					if(iconNm.contains("13d")){
						bitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.w13d,opts);
					}
					if(iconNm.contains("50d")){
						bitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.w50d,opts);
					}
					
				}else{
					if(iconNm.contains("01n")){
						bitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.w01n,opts);
					}
					if(iconNm.contains("02n")){
						bitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.w02n,opts);
					}
					if(iconNm.contains("03n")){
						bitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.w03n,opts);
					}
					if(iconNm.contains("04n")){
						bitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.w04n,opts);
					}
					if(iconNm.contains("09n")){
						bitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.w09n,opts);
					}
					if(iconNm.contains("10n")){
						bitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.w10n,opts);
					}
					if(iconNm.contains("11n")){
						bitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.w11n,opts);
					}
					if(iconNm.contains("13n")){
						bitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.w13n,opts);
					}
					if(iconNm.contains("50n")){
						bitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.w50n,opts);
					}
					
				}

				// When nothing matched, the ImageView keeps whatever image it already had.
				if(bitmap!=null){
					img.setImageBitmap(bitmap);
				}
				
				
			}

			public static int converTemp(String from, String to,int temper){
				int rst = 0;
				// Equal unit strings return the input unchanged, which is the only case where a
				// scale other than Celsius or Fahrenheit, such as "K", gives a nonzero result; any
				// other pair returns 0.
				if(from.equals(to)){
					rst = temper;
				}else{
					if(from.equals(TEMPER_SCALE_CELSIUS)){
						if(to.equals(TEMPER_SCALE_FAHRENHEIT)){
							// 20 °C gives 1.8 * 20 + 32 = 68.
							rst = 	Math.round(1.8F*temper+32);
						}
					}else if(from.equals(TEMPER_SCALE_FAHRENHEIT)){						
						if(to.equals(TEMPER_SCALE_CELSIUS)){
							// The subtraction is done in int and the division in float: 70 °F
							// gives 38 / 1.8 = 21.11, which rounds to 21.
							rst = 	Math.round((temper-32)/1.8F);
						}
					}
				}
				return rst;			
			}

			public static long converPress(String from, String to,int presUnit){
				// Any pair without a branch leaves 0. Results are rounded to whole units, so small
				// units lose detail. For 1013 hPa, kPa gives 101.3 → 101, bar gives 1.013 → 1, atm
				// gives 0.99975 → 1, mmHg gives 759.81 → 760 and inHg gives 29.91 → 30. Aliases
				// share branches: hPa with mbar, Pa with N/m2, mmHg with Torr, lbf/in2 with PSI,
				// and kgf/m2 with mmH2O.
				long rst=0;
				if(from.equals(to)){
					rst = presUnit;
				}else{ 
					// Because 1 hPa equals 1 mbar, both share one branch. Each factor below is the
					// amount of the target unit in one hPa, for example 0.75006168 mmHg.
					if(from.equals(TEMPER_PRES_HPA)||from.equals(TEMPER_PRES_MBAR)){ 

						if(to.equals(TEMPER_PRES_BAR)){
							rst = Math.round(presUnit*0.001);
						}else if(to.equals(TEMPER_PRES_KPA)){
							rst = Math.round(presUnit*0.1);
						}else if(to.equals(TEMPER_PRES_MBAR)||to.equals(TEMPER_PRES_HPA)){
							rst = presUnit;
						}else if(to.equals(TEMPER_PRES_PA)||to.equals(TEMPER_PRES_NM)){
							// The product is computed in int before widening to long, so it fits
							// only while presUnit stays at or below 21474836.
							rst = presUnit*100;
						}else if(to.equals(TEMPER_PRES_ATM)){
							rst = Math.round(presUnit*0.00098692327);
						}else if(to.equals(TEMPER_PRES_MMHG)||to.equals(TEMPER_PRES_TORR)){
							rst = Math.round(presUnit*0.75006168);
						}else if(to.equals(TEMPER_PRES_LBFFT)){
							rst = Math.round(presUnit*2.0885435);
						}else if(to.equals(TEMPER_PRES_LBFIN)||to.equals(TEMPER_PRES_PSI)){
							rst = Math.round(presUnit*0.014503774);
						}else if(to.equals(TEMPER_PRES_INHG)){
							rst = Math.round(presUnit*0.029529988);
						}else if(to.equals(TEMPER_PRES_KGFCM)){
							rst = Math.round(presUnit*0.0010197162);
						}else if(to.equals(TEMPER_PRES_KGFM)||to.equals(TEMPER_PRES_MMHO)){ 
							rst = Math.round(presUnit*10.197162);
						}

						
					}else if(from.equals(TEMPER_PRES_BAR)){					
						if(to.equals(TEMPER_PRES_MBAR)||to.equals(TEMPER_PRES_HPA)){
							rst = 1000*presUnit;
						}else if(to.equals(TEMPER_PRES_KPA)){
							rst = 100*presUnit;
						}else if(to.equals(TEMPER_PRES_PA)||to.equals(TEMPER_PRES_NM)){
							// The product is computed in int, so it fits only while presUnit stays
							// at or below 21474 bar.
							rst = 100000*presUnit;
						}else if(to.equals(TEMPER_PRES_ATM)){
							rst = Math.round(presUnit*0.98692327);
						}else if(to.equals(TEMPER_PRES_MMHG)||to.equals(TEMPER_PRES_TORR)){
							rst = Math.round(presUnit*750.06168);
						}else if(to.equals(TEMPER_PRES_LBFFT)){
							rst = Math.round(presUnit*2088.5435);
						}else if(to.equals(TEMPER_PRES_LBFIN)||to.equals(TEMPER_PRES_PSI)){
							rst = Math.round(presUnit*14.503774);
						}else if(to.equals(TEMPER_PRES_INHG)){
							rst = Math.round(presUnit*29.529988);
						}else if(to.equals(TEMPER_PRES_KGFCM)){
							rst = Math.round(presUnit*1.0197162);
						}else if(to.equals(TEMPER_PRES_KGFM)||to.equals(TEMPER_PRES_MMHO)){
							rst = Math.round(presUnit*10197.162); 
						}
					}else if(from.equals(TEMPER_PRES_KPA)){					
						if(to.equals(TEMPER_PRES_MBAR)||to.equals(TEMPER_PRES_HPA)){
							rst = presUnit*10;
						}else if(to.equals(TEMPER_PRES_BAR)){
							rst = Math.round(presUnit*0.01);
						}else if(to.equals(TEMPER_PRES_PA)||to.equals(TEMPER_PRES_NM)){
							rst = presUnit*1000;
						}else if(to.equals(TEMPER_PRES_ATM)){
							rst = Math.round(presUnit*0.0098692327);
						}else if(to.equals(TEMPER_PRES_MMHG)||to.equals(TEMPER_PRES_TORR)){
							rst = Math.round(presUnit*7.5006168);
						}else if(to.equals(TEMPER_PRES_LBFFT)){
							rst = Math.round(presUnit*20.885435);
						}else if(to.equals(TEMPER_PRES_LBFIN)||to.equals(TEMPER_PRES_PSI)){
							rst = Math.round(presUnit*0.14503774);
						}else if(to.equals(TEMPER_PRES_INHG)){
							rst = Math.round(presUnit*0.29529988);
						}else if(to.equals(TEMPER_PRES_KGFCM)){
							rst = Math.round(presUnit*0.010197162);
						}else if(to.equals(TEMPER_PRES_KGFM)||to.equals(TEMPER_PRES_MMHO)){
							rst = Math.round(presUnit*101.97162); 
						}
					}else if(from.equals(TEMPER_PRES_PA)||from.equals(TEMPER_PRES_NM)){					
						if(to.equals(TEMPER_PRES_BAR)){
							rst = Math.round(presUnit*0.00001);
						}else if(to.equals(TEMPER_PRES_KPA)){
							rst = Math.round(presUnit*0.001);
						}else if(to.equals(TEMPER_PRES_MBAR)||to.equals(TEMPER_PRES_HPA)){
							rst = Math.round(presUnit*0.01);
						}else if(to.equals(TEMPER_PRES_PA)||to.equals(TEMPER_PRES_NM)){
							// Pa and N/m2 name the same unit, so a call between the two aliases
							// returns the value unchanged.
							rst = presUnit;
						}else if(to.equals(TEMPER_PRES_ATM)){
							rst = Math.round(presUnit*0.0000098692327);
						}else if(to.equals(TEMPER_PRES_MMHG)||to.equals(TEMPER_PRES_TORR)){
							rst = Math.round(presUnit*0.0075006168);
						}else if(to.equals(TEMPER_PRES_LBFFT)){
							rst = Math.round(presUnit*0.020885435);
						}else if(to.equals(TEMPER_PRES_LBFIN)||to.equals(TEMPER_PRES_PSI)){
							rst = Math.round(presUnit*0.00014503774);
						}else if(to.equals(TEMPER_PRES_INHG)){
							rst = Math.round(presUnit*0.00029529988);
						}else if(to.equals(TEMPER_PRES_KGFCM)){
							rst = Math.round(presUnit*0.000010197162);
						}else if(to.equals(TEMPER_PRES_KGFM)||to.equals(TEMPER_PRES_MMHO)){
							rst = Math.round(presUnit*0.10197162); 
						}
					}else if(from.equals(TEMPER_PRES_ATM)){					
						if(to.equals(TEMPER_PRES_BAR)){
							rst =Math.round(presUnit*1.01325);
						}else if(to.equals(TEMPER_PRES_KPA)){
							rst = Math.round(presUnit*101.325);;
						}else if(to.equals(TEMPER_PRES_MBAR)||to.equals(TEMPER_PRES_HPA)){
							rst = Math.round(presUnit*1013.25);
						}else if(to.equals(TEMPER_PRES_PA)||to.equals(TEMPER_PRES_NM)){
							rst = presUnit*101325;
						}else if(to.equals(TEMPER_PRES_MMHG)||to.equals(TEMPER_PRES_TORR)){
							// One standard atmosphere is defined as exactly 760 mmHg.
							rst = presUnit*760;
						}else if(to.equals(TEMPER_PRES_LBFFT)){
							rst = Math.round(presUnit*2116.2167);
						}else if(to.equals(TEMPER_PRES_LBFIN)||to.equals(TEMPER_PRES_PSI)){
							rst = Math.round(presUnit*14.695949);
						}else if(to.equals(TEMPER_PRES_INHG)){
							rst = Math.round(presUnit*29.92126);
						}else if(to.equals(TEMPER_PRES_KGFCM)){
							rst = Math.round(presUnit*1.0332275);
						}else if(to.equals(TEMPER_PRES_KGFM)||to.equals(TEMPER_PRES_MMHO)){
							rst = Math.round(presUnit*10332.275); 
						}
					}else if(from.equals(TEMPER_PRES_MMHG)||from.equals(TEMPER_PRES_TORR)){
						if(to.equals(TEMPER_PRES_BAR)){
							rst =Math.round(presUnit*0.0013332237);
						}else if(to.equals(TEMPER_PRES_KPA)){
							rst = Math.round(presUnit*0.13332237);;
						}else if(to.equals(TEMPER_PRES_MBAR)||to.equals(TEMPER_PRES_HPA)){
							rst = Math.round(presUnit*1.3332237);
						}else if(to.equals(TEMPER_PRES_PA)||to.equals(TEMPER_PRES_NM)){
							rst = Math.round(presUnit*133.32237);
						}else if(to.equals(TEMPER_PRES_ATM)){
							rst = Math.round(presUnit*0.0013157895);
						}else if(to.equals(TEMPER_PRES_MMHG)||to.equals(TEMPER_PRES_TORR)){
							rst = presUnit;
						}else if(to.equals(TEMPER_PRES_LBFFT)){
							rst = Math.round(presUnit*2.7844957);
						}else if(to.equals(TEMPER_PRES_LBFIN)||to.equals(TEMPER_PRES_PSI)){
							rst = Math.round(presUnit*0.019336776);
						}else if(to.equals(TEMPER_PRES_INHG)){
							rst = Math.round(presUnit*0.039370079);
						}else if(to.equals(TEMPER_PRES_KGFCM)){
							rst = Math.round(presUnit*0.0013595098);
						}else if(to.equals(TEMPER_PRES_KGFM)||to.equals(TEMPER_PRES_MMHO)){
							rst = Math.round(presUnit*13.595098); 
						}
					}	else if(from.equals(TEMPER_PRES_LBFFT)){
						if(to.equals(TEMPER_PRES_BAR)){
							rst =Math.round(presUnit*0.00047880257);
						}else if(to.equals(TEMPER_PRES_KPA)){
							rst = Math.round(presUnit*0.047880257);;
						}else if(to.equals(TEMPER_PRES_MBAR)||to.equals(TEMPER_PRES_HPA)){
							rst = Math.round(presUnit*0.47880257);
						}else if(to.equals(TEMPER_PRES_PA)||to.equals(TEMPER_PRES_NM)){
							rst = Math.round(presUnit*47.880257);
						}else if(to.equals(TEMPER_PRES_ATM)){
							rst = Math.round(presUnit*0.0004725414);
						}else if(to.equals(TEMPER_PRES_MMHG)||to.equals(TEMPER_PRES_TORR)){
							rst = Math.round(presUnit*0.35913146);
						}else if(to.equals(TEMPER_PRES_LBFIN)||to.equals(TEMPER_PRES_PSI)){
							 rst = Math.round(presUnit*0.0069444444);;
						}else if(to.equals(TEMPER_PRES_INHG)){
							rst = Math.round(presUnit*0.014139034);
						}else if(to.equals(TEMPER_PRES_KGFCM)){
							rst = Math.round(presUnit*0.00048824274);
						}else if(to.equals(TEMPER_PRES_KGFM)||to.equals(TEMPER_PRES_MMHO)){
							rst = Math.round(presUnit*4.8824274); 
						}
					}else if(from.equals(TEMPER_PRES_LBFIN)||from.equals(TEMPER_PRES_PSI)){
						if(to.equals(TEMPER_PRES_BAR)){
							rst = Math.round(presUnit*0.06894757);
						}else if(to.equals(TEMPER_PRES_KPA)){
							rst = Math.round(presUnit*6.894757);
						}else if(to.equals(TEMPER_PRES_MBAR)||to.equals(TEMPER_PRES_HPA)){
							rst = Math.round(presUnit*68.94757);
						}else if(to.equals(TEMPER_PRES_PA)||to.equals(TEMPER_PRES_NM)){
							rst = Math.round(presUnit*6894.757);
						}else if(to.equals(TEMPER_PRES_ATM)){
							rst = Math.round(presUnit*0.068045961);
						}else if(to.equals(TEMPER_PRES_MMHG)||to.equals(TEMPER_PRES_TORR)){
							rst = Math.round(presUnit*51.71493);
						}else if(to.equals(TEMPER_PRES_LBFFT)){
							// One square foot holds 144 square inches.
							rst = presUnit*144;
						}else if(to.equals(TEMPER_PRES_LBFIN)||to.equals(TEMPER_PRES_PSI)){
							rst = presUnit;
						}else if(to.equals(TEMPER_PRES_INHG)){
							rst = Math.round(presUnit*2.0360209);
						}else if(to.equals(TEMPER_PRES_KGFCM)){
							rst = Math.round(presUnit*0.070306955);
						}else if(to.equals(TEMPER_PRES_KGFM)||to.equals(TEMPER_PRES_MMHO)){
							rst = Math.round(presUnit*703.06955); 
						} 
					}else if(from.equals(TEMPER_PRES_INHG)){
						if(to.equals(TEMPER_PRES_BAR)){
							rst = Math.round(presUnit*0.033863882);
						}else if(to.equals(TEMPER_PRES_KPA)){
							rst = Math.round(presUnit*3.3863882);
						}else if(to.equals(TEMPER_PRES_MBAR)||to.equals(TEMPER_PRES_HPA)){
							rst = Math.round(presUnit*33.863882);
						}else if(to.equals(TEMPER_PRES_PA)||to.equals(TEMPER_PRES_NM)){
							rst = Math.round(presUnit*3386.3882);
						}else if(to.equals(TEMPER_PRES_ATM)){
							rst = Math.round(presUnit*0.033421053);
						}else if(to.equals(TEMPER_PRES_MMHG)||to.equals(TEMPER_PRES_TORR)){
							// One inch is exactly 25.4 mm, so inHg converts to mmHg by that
							// factor.
							rst = Math.round(presUnit*25.4);
						}else if(to.equals(TEMPER_PRES_LBFFT)){
							rst = Math.round(presUnit*70.72619);
						}else if(to.equals(TEMPER_PRES_LBFIN)||to.equals(TEMPER_PRES_PSI)){
							rst = Math.round(presUnit*0.4911541);
						}else if(to.equals(TEMPER_PRES_KGFCM)){
							rst = Math.round(presUnit*0.034531549);
						}else if(to.equals(TEMPER_PRES_KGFM)||to.equals(TEMPER_PRES_MMHO)){
							rst = Math.round(presUnit*345.31549); 
						} 
					}else if(from.equals(TEMPER_PRES_KGFCM)){
						if(to.equals(TEMPER_PRES_BAR)){
							rst = Math.round(presUnit*0.980665);
						}else if(to.equals(TEMPER_PRES_KPA)){
							rst = Math.round(presUnit*98.0665);
						}else if(to.equals(TEMPER_PRES_MBAR)||to.equals(TEMPER_PRES_HPA)){
							rst = Math.round(presUnit*980.665);
						}else if(to.equals(TEMPER_PRES_PA)||to.equals(TEMPER_PRES_NM)){
							rst = Math.round(presUnit*98066.5);
						}else if(to.equals(TEMPER_PRES_ATM)){
							rst = Math.round(presUnit*0.96784111);
						}else if(to.equals(TEMPER_PRES_MMHG)||to.equals(TEMPER_PRES_TORR)){
							rst = Math.round(presUnit*735.55924);
						}else if(to.equals(TEMPER_PRES_LBFFT)){
							rst = Math.round(presUnit*2048.1615);
						}else if(to.equals(TEMPER_PRES_LBFIN)||to.equals(TEMPER_PRES_PSI)){
							rst = Math.round(presUnit*14.223344);
						}else if(to.equals(TEMPER_PRES_INHG)){
							rst = Math.round(presUnit*28.959025);
						}else if(to.equals(TEMPER_PRES_KGFM)||to.equals(TEMPER_PRES_MMHO)){
							// One square metre holds 10000 square centimetres.
							rst = presUnit*10000; 
						}
					}else if(from.equals(TEMPER_PRES_KGFM)||from.equals(TEMPER_PRES_MMHO)){
						if(to.equals(TEMPER_PRES_BAR)){
							rst = Math.round(presUnit*0.0000980665);
						}else if(to.equals(TEMPER_PRES_KPA)){
							rst = Math.round(presUnit*0.00980665);
						}else if(to.equals(TEMPER_PRES_MBAR)||to.equals(TEMPER_PRES_HPA)){
							rst = Math.round(presUnit*0.0980665);
						}else if(to.equals(TEMPER_PRES_PA)||to.equals(TEMPER_PRES_NM)){
							rst = Math.round(presUnit*9.80665);
						}else if(to.equals(TEMPER_PRES_ATM)){
							rst = Math.round(presUnit*0.000096784111);
						}else if(to.equals(TEMPER_PRES_MMHG)||to.equals(TEMPER_PRES_TORR)){
							rst = Math.round(presUnit*0.73555924);
						}else if(to.equals(TEMPER_PRES_LBFFT)){
							rst = Math.round(presUnit*0.20481615);
						}else if(to.equals(TEMPER_PRES_LBFIN)||to.equals(TEMPER_PRES_PSI)){
							rst = Math.round(presUnit*0.0014223344);
						}else if(to.equals(TEMPER_PRES_INHG)){
							rst = Math.round(presUnit*0.0028959025);
						}else if(to.equals(TEMPER_PRES_KGFCM)){
							rst = Math.round(presUnit*0.0001);
						}else if(to.equals(TEMPER_PRES_KGFM)||to.equals(TEMPER_PRES_MMHO)){
							rst = presUnit; 
						}
					}
					
					// Every converted result, including a 0 from an unlisted pair, is logged at
					// error level under the tag "rst"; identical units skip this log.
					Log.e("rst",String.valueOf(rst));
				}
				return rst;			
			}
			 

			public static long converWindUnitValue(String unitTo, int windVal) {
				
				long rst = 0;
				if (unitTo.equals(TEMPER_WIND_MPS)) {
					// 0.514444 is the number of metres per second in one knot: a windVal of 10
					// gives 5.14 → 5. Any target other than the two listed returns 0.
					rst = Math.round(windVal * 0.514444);//MPS
				} else if (unitTo.equals(TEMPER_WIND_KNOT)) {
					// 1.943844 is the number of knots in one metre per second: a windVal of 10
					// gives 19.44 → 19.
					rst = Math.round(windVal * 1.943844 );
				}
				Log.e("rst", String.valueOf(rst));
				return rst;
			}
			
			/**
			 * Every caller passes knots, and the bands follow the Beaufort scale in knots: 15
			 * knots gives 4, and 64 or more gives 12. Anything under 1, negatives included, gives
			 * 0. Because the input is an int, the bands cover every value without gaps.
			 */
			private static long converWindToBeaufort(int wind){
				long rst = 0;
				
				if (wind< 1) {
					rst = 0;
				} else if (wind >= 1 && wind <= 3) {
					rst = 1;
				} else if (wind >= 4 && wind <=6) {
					rst=2;
				}else if (wind >= 7 && wind <= 10) {
					rst=3;
				}else if (wind >= 11 && wind <= 16) {
					rst=4;
				}else if (wind >= 17 && wind <= 21) {
					rst=5;
				}else if (wind >= 22 && wind <= 27) {
					rst=6;
				}else if (wind >= 28 && wind <= 33) {
					rst=7;
				}else if (wind >= 34 && wind <= 40) {
					rst=8;
				}else if (wind >= 41 && wind <= 47) {
					rst=9;
				}else if (wind >= 48 && wind <= 55) {
					rst=10;
				}else if (wind >= 56 && wind <= 63) {
					rst=11;
				}else if (wind >= 64) {
					rst=12;
				} 
				
				return rst;
			}
			
			public static long converWind(String from, String to, int windVal) {
				long result = 0;
				// Equal unit strings return the input. A Beaufort source returns 999 for every
				// other target, so callers get 999 rather than a speed. Any other pair without a
				// branch returns 0.
				if (from.equals(to)) {
					result = windVal;
				} else {
					if (from.equals(TEMPER_WIND_BEAUFORT)) {
						result = 999;
					} else {
						// The four source blocks are separate ifs, but a given from string can
						// match at most one of them.
						if (from.equals(TEMPER_WIND_MPS)) {//m/s = meters per second
							if (to.equals(TEMPER_WIND_KMH)) {// km/h  
								result = Math.round(windVal * 3.6);
							} else if (to.equals(TEMPER_WIND_KNOT)
									|| to.equals(TEMPER_WIND_NMH)) {
								result = Math.round(windVal * 1.943844);
							} else if (to.equals(TEMPER_WIND_MPH)) {// mi/h miles per hour
								result = Math.round(windVal * 2.236936);
							}  else if (to.equals(TEMPER_WIND_BEAUFORT)) {//Beaufort
								// Beaufort goes through knots: 10 m/s is 19.44, rounded to 19
								// knots, which is force 5.
								int knot = (int) Math.round(windVal * 1.943844);
								result = converWindToBeaufort(knot);
							}
						} 
						
						if (from.equals(TEMPER_WIND_KMH)) {
							if (to.equals(TEMPER_WIND_MPS)) {
								// 36 km/h gives 36 * 0.277778 = 10.0 → 10.
								result = Math.round(windVal * 0.277778);
							} else if (to.equals(TEMPER_WIND_KNOT)
									|| to.equals(TEMPER_WIND_NMH)) {
								result = Math.round(windVal *0.539957 );
							} else if (to.equals(TEMPER_WIND_MPH)) {
								result = Math.round(windVal * 0.621371);
							} else if (to.equals(TEMPER_WIND_BEAUFORT)) {// Beaufort
								int knot = (int) Math.round(windVal * 0.539957);
	 
								result = converWindToBeaufort(knot);
							}
						}
						if (from.equals(TEMPER_WIND_KNOT)
								|| from.equals(TEMPER_WIND_NMH)) {
							if (to.equals(TEMPER_WIND_MPS)) {
								result = Math.round(windVal * 0.514444);
							} else if (to.equals(TEMPER_WIND_KNOT)
									|| to.equals(TEMPER_WIND_NMH)) {
								// Knots and NM/h are the same speed, so the value passes through.
								result = windVal;
							} else if (to.equals(TEMPER_WIND_MPH)) {
								result = Math.round(windVal * 1.150779);
							} else if (to.equals(TEMPER_WIND_BEAUFORT)) {//Beaufort
								// Knots need no conversion before the Beaufort bands.
								result = converWindToBeaufort(windVal); 
							}
						}

						if (from.equals(TEMPER_WIND_MPH)) {
							if (to.equals(TEMPER_WIND_KMH)) {
								result = Math.round(windVal * 1.609344);
							} else if (to.equals(TEMPER_WIND_KNOT)
									|| to.equals(TEMPER_WIND_NMH)) {
								result = Math.round(windVal * 0.868976);
							} else if (to.equals(TEMPER_WIND_MPS)) {
								result = Math.round(windVal * 0.44704);
							} else if (to.equals(TEMPER_WIND_BEAUFORT)) {//Beaufort
								// 20 mph gives 17.38, rounded to 17 knots, which is force 5.
								int knot = (int) Math.round(windVal * 0.868976);
								result = converWindToBeaufort(knot);
							}
						}
					}
				}
				return result;
			}
			
			public static String getDayOfWeek(String srcStr,String format){ 
				// format must describe the start of srcStr; parse reads only the prefix it needs
				// and ignores any trailing text. A parse failure is logged and returns null.
				SimpleDateFormat sdf = new SimpleDateFormat(format,CONF_LOCALE);
				Date dt = null;
				try{
					dt=sdf.parse(srcStr);
				}catch(ParseException e){
					e.printStackTrace();
					return null;
				}
				
				// "E" gives the short weekday name in CONF_LOCALE, such as "Mon" for US.
				// weekUStoTW recognises only the English three-letter names, which "E" yields
				// while CONF_LOCALE is English.
				sdf = new SimpleDateFormat("E",CONF_LOCALE);			
				return sdf.format(dt);
			}
			
			public static String weekUStoTW(String date){
				// Upper-casing makes the match case-insensitive. An unmatched value comes back
				// upper-cased, so "Mon." returns "MON.", and a null input throws.
				String result = date.toUpperCase();
				if(result.equals("MON")){
					result = "一";
				}else if(result.equals("TUE")){
					result = "二";
				}else if(result.equals("WED")){
					result = "三";
				}else if(result.equals("THU")){
					result = "四";
				}else if(result.equals("FRI")){
					result = "五";
				}else if(result.equals("SAT")){
					result = "六";
				}else if(result.equals("SUN")){
					result = "日";
				}
				return result;
			}
			
			 
			public static String getEDate(String date){
						SimpleDateFormat formatter = 
								new SimpleDateFormat("yyyy-MM-dd",CONF_LOCALE);
						ParsePosition pos = new ParsePosition(0);
						// The ParsePosition form returns null instead of throwing on bad input,
						// and the toString call on the next line then throws NullPointerException.
						Date strtodate = formatter.parse(date, pos);
						// Date.toString always uses the English layout "EEE MMM dd HH:mm:ss zzz
						// yyyy", so token 1 is the month and token 2 the day. The result looks
						// like " 05\r\nMAR".
						String[] rstEdate =  strtodate.toString().split(" ");				
						// day of month, then month name
						return " "+rstEdate[2]+"\r\n"+rstEdate[1].toUpperCase();
			}
			
			 
			public static String timeZoneConvert(String weatherTime, 
					 String timeZoneId, long diffT) {
				String newTime = null;
				// A null time or zone id returns null before any parsing.
				if (weatherTime == null || timeZoneId == null) {
					return null;
				}
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", CONF_LOCALE);
				// An unknown zone id yields GMT, whose offset is 0, so only diffT shifts the time.
				TimeZone tz = TimeZone.getTimeZone(timeZoneId);
				try {
					// The text is parsed in the device's zone, moved by diffT plus the zone's
					// offset at that instant, daylight saving included, and formatted back in the
					// device's zone. With a zone at +9 hours (32400000 ms) and diffT 0, 12:00:00
					// becomes 21:00:00. The string is parsed twice, once for the instant and once
					// for the offset lookup.
					long newNowTime = dateFormat.parse(weatherTime).getTime()
							+ diffT + tz.getOffset(
									  dateFormat.parse(weatherTime)
									  .getTime());				
					newTime = dateFormat.format(new Date(newNowTime));
				} catch (ParseException e) {
					// A parse failure is logged under its own text, and newTime stays null.
					Log.e(e.toString(), e.toString());
				}
				
				return newTime;	
			}
			
			public static String parseTag(String source,String tag){
				if(source == null){
					return null;
				}
				String bTag = "<"+tag+">";
				String eTag = "</"+tag+">";
				int tag_b = source.indexOf(bTag);
				int tag_e = source.indexOf(eTag);
				if(tag_b==-1 ||  tag_e==-1){
					return null;
				}
				// Only the first opening tag and the first closing tag count: "<t>21</t>" with tag
				// "t" gives substring "<t>21", then "21". A closing tag placed before the opening
				// tag makes substring throw. replace also strips any further copies of the opening
				// tag inside the span.
				return source.substring(tag_b,tag_e).replace(bTag, "");
			}
			
			public static String getSysDate() {
				Date currentTime = new Date();
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", CONF_LOCALE);
				// Gives the same output as getCurretTime.
				return formatter.format(currentTime);
			}
			
			public static String getDate(String time){
				String result_date = time;
				if(time== null){
					return null;
				}
				 
		        SimpleDateFormat sisf = new SimpleDateFormat("yyyy-MM-dd",CONF_LOCALE);
		        
		        try {
					// Parsing reads only the date prefix, so text shaped yyyy-MM-dd HH:mm:ss
					// becomes yyyy-MM-dd, and one-digit month or day fields gain a leading zero.
					// On a parse failure the input is returned unchanged.
					result_date = sisf.format(sisf.parse(time));
				} catch (ParseException e) {
					e.printStackTrace();
				}
		        
		        return result_date;
			}
			
			public static Bitmap setWeaImgRes(Context context,String icon) {
				
				// The checks match those in the ImageView overload but only pick a resource id, so
				// there is one decode at the end. The last matching code wins, and this day list
				// also knows 99d. With no match, the id stays 0 when it is passed to
				// decodeResource.
				int drawableR = 0;
				char dayOrNight = icon.charAt(icon.length() - 1);
				if (dayOrNight == 'd') {
					if (icon.contains("01d")) {
						drawableR = R.drawable.w01d;
					}
					if (icon.contains("02d")) {
						drawableR = R.drawable.w02d;
					}
					if (icon.contains("03d")) {
						drawableR = R.drawable.w03d;
					}
					if (icon.contains("04d")) {
						drawableR = R.drawable.w04d;
					}
					if (icon.contains("09d")) {
						drawableR = R.drawable.w09d;
					}
					if (icon.contains("10d")) {
						drawableR = R.drawable.w10d;
					}
					if (icon.contains("11d")) {
						drawableR = R.drawable.w11d;
					}
					if (icon.contains("13d")) {
						drawableR = R.drawable.w13d;
					}
					if (icon.contains("50d")) {
						drawableR = R.drawable.w50d;
					}
					if (icon.contains("99d")){
						drawableR = R.drawable.w99d;
					}
				}else{
					if (icon.contains("01n")) {
						drawableR = R.drawable.w01n;
					}
					if (icon.contains("02n")) {
						drawableR = R.drawable.w02n;
					}
					if (icon.contains("03n")) {
						drawableR = R.drawable.w03n;
					}
					if (icon.contains("04n")) {
						drawableR = R.drawable.w04n;
					}
					if (icon.contains("09n")) {
						drawableR = R.drawable.w09n;
					}
					if (icon.contains("10n")) {
						drawableR = R.drawable.w10n;
					}
					if (icon.contains("11n")) {
						drawableR = R.drawable.w11n;
					}
					if (icon.contains("13n")) {
						drawableR = R.drawable.w13n;
					}
					if (icon.contains("50n")) {
						drawableR = R.drawable.w50n;
					}	
				}
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 1;
				opts.inDither = false;
				opts.inPurgeable = true;
				opts.inInputShareable = true;
				opts.inTempStorage = new byte[32 * 1024];
				try {
					BitmapFactory.Options.class.getField("inNativeAlloc")
							.setBoolean(opts, true);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {	 
				}
				  
				return BitmapFactory
						.decodeResource(context.getResources(), drawableR, opts); 
				
			}
			public static Date strToDate(String strTime){
				// Returns null for a null input or a parse failure. It parses in the device's zone
				// and so reverses getSysDate and getCurretTime.
				if(strTime==null){
					return null;
				}
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", CONF_LOCALE);
				Date date = null;
				 
				try {
					date = dateFormat.parse(strTime);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				return date;
				
			}
			public static boolean isNetworkAvailable(Context context){
		        ConnectivityManager cm;
		        cm = (ConnectivityManager)context.getApplicationContext().
		        		getSystemService(Context.CONNECTIVITY_SERVICE);
		        if(cm!=null){
		        NetworkInfo[] infos = cm.getAllNetworkInfo();
		        if(infos!=null){
		        // Returns true on the first network of any type that reports CONNECTED. A null
		        // array or no match gives false.
		        for (NetworkInfo networkInfo : infos) {
		            if(networkInfo.getState() == NetworkInfo.State.CONNECTED){
		                return true;
		            }
		        }
		        return false;
		      }
		    }
		    return false;
		}

		public static boolean isNetWorkConn(Context context) {
			boolean bReturn = false;
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connMgr != null) {
				NetworkInfo netWorkInfo = connMgr.getActiveNetworkInfo();
				if (netWorkInfo != null) {
					// isConnected requires a link that is up, which is stricter than the
					// isAvailable check in isNetWorkAvailable1.
					bReturn = netWorkInfo.isConnected();
				}
			}
			return bReturn;
		}
		
		public static Locale getLocale(String strLang){
			
			// Maps the app's own codes to fixed indexes in langes: "en" maps to 0, "in" to 14 (the
			// hi/HI entry), "id" to 34 (the in/IN entry) and "th" to 35. Any other code falls back
			// to Locale.getDefault(), which setLanguage may have changed, and a null strLang
			// throws.
			return strLang.equals("en")?langes[0]:
				((strLang.equals("tw"))?langes[1]:
				((strLang.equals("cn"))?langes[2]:
				((strLang.equals("jp"))?langes[3]:
				((strLang.equals("ko"))?langes[4]:
				((strLang.equals("de"))?langes[5]:
				((strLang.equals("fr"))?langes[6]:
				((strLang.equals("it"))?langes[7]:
				((strLang.equals("pl"))?langes[8]:
				((strLang.equals("gr"))?langes[9]:
				((strLang.equals("ru"))?langes[10]:
				((strLang.equals("ae"))?langes[11]:
				((strLang.equals("ua"))?langes[12]:
				((strLang.equals("ro"))?langes[13]:
				((strLang.equals("in"))?langes[14]:
				((strLang.equals("tr"))?langes[15]:
				((strLang.equals("nl"))?langes[16]:
				((strLang.equals("hr"))?langes[17]:
				((strLang.equals("es"))?langes[18]:
				((strLang.equals("cz"))?langes[19]:
				((strLang.equals("fi"))?langes[20]:
				((strLang.equals("bg"))?langes[21]:
				((strLang.equals("pt"))?langes[22]:
				((strLang.equals("se"))?langes[23]:
				((strLang.equals("vn"))?langes[24]:
				((strLang.equals("hu"))?langes[25]:
				((strLang.equals("sk"))?langes[26]:
				((strLang.equals("no"))?langes[27]:
				((strLang.equals("dk"))?langes[28]:
				((strLang.equals("rs"))?langes[29]:
				((strLang.equals("ad"))?langes[30]:
				((strLang.equals("lt"))?langes[31]:
				((strLang.equals("lv"))?langes[32]:
				((strLang.equals("ee"))?langes[33]:
				((strLang.equals("id"))?langes[34]:
				((strLang.equals("th"))?langes[35]:
				 
					   Locale.getDefault()
					   )))))))))))))))))))))))))))))))))));
			}
			
			
}
