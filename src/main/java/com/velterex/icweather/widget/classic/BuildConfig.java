package com.velterex.icweather.widget.classic;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
