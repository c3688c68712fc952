package com.fenvetec.raiseaudiobookplayer.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.fenvetec.raiseaudiobookplayer.R;

public class ThemeUtil {
	
	/**
	 * Holds the preference value read once per process. The getters below read this field
	 * directly.
	 */
	private static boolean isNightMode = false;
	
	private static boolean isInitialized = false;
	
	
	public static void apply(Activity context) {
		// setTheme only affects views inflated afterwards, so call this before setContentView.
		if (isNightMode(context)) {
			context.setTheme(R.style.nightModeTheme);
			// The navigation bar color can only be set from API 21.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				context.getWindow().setNavigationBarColor(context.getResources().getColor(R.color.black));
			}
		}
	}
	
	
	public static boolean isNightMode(Context context) {
		if (!isInitialized) {
			isInitialized = true;
			//Set Initial State of Night Mode
			final SharedPreferences sharedPreferences = 
					PreferenceManager.getDefaultSharedPreferences(context);
			isNightMode = sharedPreferences.getBoolean("pref_night_mode", false);
		}
		return isNightMode;
	}
	
	/**
	 * @return Drawable resource for the seek arc's thumb.
	 */
	public static Drawable getThumb(Context context) {
		// Reads the cached flag without initializing it. Until isNightMode(Context) has run, this
		// always returns the orange thumb.
		return isNightMode ? 
				context.getResources().getDrawable(R.drawable.seekarc_thumb_drawable_purple) :
					context.getResources().getDrawable(R.drawable.seekarc_thumb_drawable_orange);
	}
	
	/**
	 * Update Cache
	 * @param isNightMode A value indicating if it's night mode.
	 */
	public static void setIsNightModeCache(boolean isNightMode) {
		// Changes only the in-memory value, not the stored preference. If it runs before the first
		// isNightMode(Context) call, that call overwrites it from preferences.
		ThemeUtil.isNightMode = isNightMode;
	}
	
	
	/*
	 * UI element colors for Light Mode & Night Mode
	 */
	public static int getPrimaryColor(Context context) {
		return getColorIntByResId(context,
				isNightMode ? R.color.nightAccent : R.color.play_orange);
	}
	
	/**
	 * For ToggleButtons when they are marked.
	 */
	public static int getToggleButtonMarkedColor(Context context) {
		return getColorIntByResId(context,
				isNightMode ? R.color.nightToggleMarked : R.color.orangeToggleMarked);
	}
	
	public static int getEQSettingBackgroundColor(Context context) {
		return getColorIntByResId(context,
				isNightMode ? R.color.black : R.color.background_white);
	}
	
	public static int getNightThemeEQSettingCardViewBackgroundColor(Context context) {
		return getColorIntByResId(context, R.color.night_bg_expandable);
	}
	
	
	/**
	 * @param context Android Context
	 * @param colorResId Color Resource ID
	 * @return Color Resource's corresponding color value in Integer format.
	 */
	public static int getColorIntByResId(Context context, int colorResId) {
		// Round-trips the ARGB int through hex: 0xFFFF8800 becomes "#ffff8800", which parseColor
		// reads as #AARRGGBB.
		return Color.parseColor("#" + 
				Integer.toHexString(ContextCompat.getColor(
						context, colorResId)));
	}

}
