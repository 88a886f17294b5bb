/*
 * Static getters each read one setting from the app's default shared preferences, falling back to
 * a fixed value when the key was never stored, so callers need only a Context and no instance of
 * this activity. onCreate builds the options screen from R.xml.options. Save target, mask and
 * sound default to false, ads and promo to true, and the save path to "DCIM/Camera/".
 */
package com.garlerix.WW2soldiersuit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Prefs extends PreferenceActivity {
	
	/**
	 * False until the user turns it on.
	 */
	public static boolean isSaveTargetEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		boolean ret = prefs.getBoolean("menuSaveTarget", false);
		return ret;
	}
	
	public static boolean isMaskShownByDefault(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		boolean ret = prefs.getBoolean("showMaskByDefault", false);
		return ret;
	}
	
	public static boolean isSoundEffectEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		boolean ret = prefs.getBoolean("menuUseSoundEffect", false);
		return ret;
	}
	
	/**
	 * Ads stay on unless this key was stored as false; it is not on the options screen.
	 */
	public static boolean isAdsEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		boolean ret = prefs.getBoolean("adsEnabled", true);
		return ret;
	}
	
	/**
	 * Like ads, on unless explicitly stored as false.
	 */
	public static boolean isPromoEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		boolean ret = prefs.getBoolean("promoEnabled", true);
		return ret;
	}
	
	public static String getSaveFilePath(Context context) {
		SharedPreferences prefs
		 = 
		PreferenceManager
		.getDefaultSharedPreferences(context);		
		String ret =
		 prefs.getString("menuSaveFilePath", "DCIM/Camera/");
		return ret;
	}
  	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// A PreferenceActivity edits the default shared preferences, the same store the getters
    	// above read.
    	addPreferencesFromResource(R.xml.options);
   	}
}
