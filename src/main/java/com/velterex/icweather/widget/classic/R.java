package com.velterex.icweather.widget.classic;

public final class R {
	   public static final class anim {
		     public static final int fade_in=0x7f040000;
		     public static final int fade_out=0x7f040001;
		     public static final int push_left_in=0x7f040002;
		     public static final int push_left_out=0x7f040003;
		     public static final int push_right_in=0x7f040004;
		     public static final int push_right_out=0x7f040005;
		     public static final int refresh_infinite=0x7f040006;
		     public static final int refresh_one=0x7f040007;
		     public static final int scale_re=0x7f040008;
		     public static final int scalein_re=0x7f040009;
		   }
   public static final class attr {}
     public static final class color {
		     public static final int red=0x7f060000;
		     public static final int black=0x7f060001;
		     public static final int brown=0x7f060002;
		     public static final int orange=0x7f060003;
		     public static final int lgray=0x7f060004;
		     public static final int transparent=0x7f060005;
		     public static final int lgreen=0x7f060006;
		     public static final int blue=0x7f060007;
		     public static final int blue1=0x7f060008;
		     public static final int brightblue=0x7f060009;
		     public static final int green=0x7f06000a;
		     public static final int light_blue=0x7f06000b;
		     public static final int darkgray=0x7f06000c;
		     public static final int half_transplant=0x7f06000d;
		     public static final int half_transplant1=0x7f06000e;
		     public static final int shadow=0x7f06000f;
		     public static final int shadow1=0x7f060010;
		     public static final int white=0x7f060011;
		     public static final int holo=0x7f060012;
		     public static final int unfocused=0x7f060013;
		     public static final int pressed=0x7f060014;
		     public static final int selected=0x7f060015;
		     public static final int focused=0x7f060016;
		   }
   public static final class drawable {
		     public static final int conf_icon=0x7f020000;
		     public static final int corner1=0x7f020001;
		     public static final int corner_bottom=0x7f020002;
		     public static final int corner_top=0x7f020003;
		     public static final int ic_launcher=0x7f020004;
		     public static final int left=0x7f020005;
		     public static final int right=0x7f020006;
		     public static final int screen_1_1=0x7f020007;
		     public static final int screen_2_2=0x7f020008;
		     public static final int screen_4_2=0x7f020009;
		     public static final int screen_hour_4_1=0x7f02000a;
		     public static final int screen_time_2_1=0x7f02000b;
		     public static final int screen_weather_2_1=0x7f02000c;
		     public static final int screen_week_4_1=0x7f02000d;
		     public static final int w01d=0x7f02000e;
		     public static final int w01n=0x7f02000f;
		     public static final int w02d=0x7f020010;
		     public static final int w02n=0x7f020011;
		     public static final int w03d=0x7f020012;
		     public static final int w03n=0x7f020013;
		     public static final int w04d=0x7f020014;
		     public static final int w04n=0x7f020015;
		     public static final int w09d=0x7f020016;
		     public static final int w09n=0x7f020017;
		     public static final int w10d=0x7f020018;
		     public static final int w10n=0x7f020019;
		     public static final int w11d=0x7f02001a;
		     public static final int w11n=0x7f02001b;
		     public static final int w13d=0x7f02001c;
		     public static final int w13n=0x7f02001d;
		     public static final int w50d=0x7f02001e;
		     public static final int w50n=0x7f02001f;
		     public static final int w99d=0x7f020020;
		     public static final int widget_1_1_d=0x7f020021;
		     public static final int widget_1_1_e=0x7f020022;
		     public static final int widget_1_1_n=0x7f020023;
		     public static final int widget_2_2_d=0x7f020024;
		     public static final int widget_2_2_e=0x7f020025;
		     public static final int widget_2_2_n=0x7f020026;
		     public static final int widget_4_2_d=0x7f020027;
		     public static final int widget_4_2_e=0x7f020028;
		     public static final int widget_4_2_n=0x7f020029;
		     public static final int widget_hour_4_1_d=0x7f02002a;
		     public static final int widget_hour_4_1_e=0x7f02002b;
		     public static final int widget_hour_4_1_n=0x7f02002c;
		     public static final int widget_left_circle=0x7f02002d;
		     public static final int widget_mark=0x7f02002e;
		     public static final int widget_sunrise=0x7f02002f;
		     public static final int widget_sunset=0x7f020030;
		     public static final int widget_update_0=0x7f020031;
		     public static final int widget_update_1=0x7f020032;
		     public static final int widget_update_2=0x7f020033;
		     public static final int widget_update_3=0x7f020034;
		     public static final int widget_update_level=0x7f020035;
		     public static final int widget_week_4_1_d=0x7f020036;
		     public static final int widget_week_4_1_e=0x7f020037;
		     public static final int widget_week_4_1_n=0x7f020038;
		   }
   public static final class id {
		     public static final int btnleft=0x7f080010;
		     public static final int btnright=0x7f080012;
		     public static final int city=0x7f080000;
		     public static final int country=0x7f080001;
		     public static final int gridCity=0x7f080006;
		     public static final int gridCityLayout=0x7f080005;
		     public static final int gridDate=0x7f080019;
		     public static final int gridDay_1=0x7f08003a;
		     public static final int gridDay_2=0x7f08003b;
		     public static final int gridDay_3=0x7f08003c;
		     public static final int gridDay_4=0x7f08003d;
		     public static final int gridDay_5=0x7f08003e;
		     public static final int gridDay_6=0x7f08003f;
		     public static final int gridDay_7=0x7f080040;
		     public static final int gridFullTime=0x7f080014;
		     public static final int gridHour_1=0x7f08001a;
		     public static final int gridHour_2=0x7f08001e;
		     public static final int gridHour_3=0x7f080022;
		     public static final int gridHour_4=0x7f080026;
		     public static final int gridHour_5=0x7f08002a;
		     public static final int gridHour_6=0x7f08002e;
		     public static final int gridHour_7=0x7f080032;
		     public static final int gridHour_8=0x7f080036;
		     public static final int gridImg=0x7f080009;
		     public static final int gridImg_1=0x7f08001b;
		     public static final int gridImg_2=0x7f08001f;
		     public static final int gridImg_3=0x7f080023;
		     public static final int gridImg_4=0x7f080027;
		     public static final int gridImg_5=0x7f08002b;
		     public static final int gridImg_6=0x7f08002f;
		     public static final int gridImg_7=0x7f080033;
		     public static final int gridImg_8=0x7f080037;
		     public static final int gridSunrise=0x7f080017;
		     public static final int gridSunset=0x7f080018;
		     public static final int gridTemp=0x7f080008;
		     public static final int gridTemp_1=0x7f08001c;
		     public static final int gridTemp_2=0x7f080020;
		     public static final int gridTemp_3=0x7f080024;
		     public static final int gridTemp_4=0x7f080028;
		     public static final int gridTemp_5=0x7f08002c;
		     public static final int gridTemp_6=0x7f080030;
		     public static final int gridTemp_7=0x7f080034;
		     public static final int gridTemp_8=0x7f080038;
		     public static final int gridTime=0x7f080011;
		     public static final int gridTimeZone=0x7f080013;
		     public static final int gridWeaValue=0x7f08000e;
		     public static final int gridWeek=0x7f08000d;
		     public static final int gridWind=0x7f08000f;
		     public static final int gridWind_1=0x7f08001d;
		     public static final int gridWind_2=0x7f080021;
		     public static final int gridWind_3=0x7f080025;
		     public static final int gridWind_4=0x7f080029;
		     public static final int gridWind_5=0x7f08002d;
		     public static final int gridWind_6=0x7f080031;
		     public static final int gridWind_7=0x7f080035;
		     public static final int gridWind_8=0x7f080039;
		     public static final int idx=0x7f080002;
		     public static final int listview=0x7f080003;
		     public static final int rlayout=0x7f080004;
		     public static final int update=0x7f08000a;
		     public static final int update_anim=0x7f08000b;
		     public static final int update_frame=0x7f08000c;
		     public static final int widget_bg=0x7f080007;
		     public static final int widget_sunrise=0x7f080015;
		     public static final int widget_sunset=0x7f080016;
		   }
   public static final class layout {
		     public static final int conf_list=0x7f030000;
		     public static final int configure_list=0x7f030001;
		     public static final int widget_1_1=0x7f030002;
		     public static final int widget_2_2=0x7f030003;
		     public static final int widget_4_2=0x7f030004;
		     public static final int widget_hour_4_1=0x7f030005;
		     public static final int widget_time_2_1=0x7f030006;
		     public static final int widget_weather_2_1=0x7f030007;
		     public static final int widget_week_4_1=0x7f030008;
		   }
   public static final class string {
		     public static final int app_mail=0x7f070002;
		     /** The application name.
		     */
		     public static final int app_name=0x7f070000;
		     public static final int conf_title=0x7f070001;
		     public static final int strMissGo=0x7f070007;
		     public static final int strMissMsg=0x7f070006;
		     public static final int strMissTitle=0x7f070005;
		     public static final int strNetErr=0x7f070004;
		     public static final int strRefreshErr=0x7f070008;
		     public static final int strTapMe=0x7f070003;
		   }
   public static final class xml {
		     public static final int widget_1_1=0x7f050000;
		     public static final int widget_2_2=0x7f050001;
		     public static final int widget_4_2=0x7f050002;
		     public static final int widget_hour_4_1=0x7f050003;
		     public static final int widget_time_2_1=0x7f050004;
		     public static final int widget_weather_2_1=0x7f050005;
		     public static final int widget_week_4_1=0x7f050006;
		   }
 }
