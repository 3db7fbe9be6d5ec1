/*
 * Turns a stored language choice into a Locale and applies it to the app's resources. getSetLocale
 * does the mapping; setLocale writes the result into the existing Resources configuration, while
 * attachBaseContext, on Android N and later only, returns a new context built from a configuration
 * with that single locale. getlocale resolves the "Follow System" choice to the device's first
 * language code and passes any other code through. The choice is a plain string compared with the
 * constants below.
 */
package com.alvevel.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LanguageUtils {

	/**
	 * Compared with Locale.getLanguage() values, which are lowercase language codes.
	 */
	public static final String LAUGUAGE_ZH = "zh";
	public static final String LAUGUAGE_EN = "en";
	public static final String LAUGUAGE_PT = "pt";
	/**
	 * Not a language code: it selects the device locale, which getSetLocale returns for it.
	 */
	public static final String LAUGUAGE_SYSTEM = "Follow System";
	public static final String LAUGUAGE_ES = "es";
	public static final String LAUGUAGE_RU = "ru";
	public static final String LAUGUAGE_AR = "ar";
	public static final String LAUGUAGE_FR = "fr";
	public static final String LAUGUAGE_PL = "pl";

	@SuppressLint("NewApi")
	public static void setLocale(Context context, String language) {
		// Writes the locale into this Resources object's configuration in place rather than
		// building a new context.
		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		Configuration configuration = resources.getConfiguration();
		Locale myLocale = getSetLocale(language);
		configuration.setLocale(myLocale);
		resources.updateConfiguration(configuration, dm);
	}
	@SuppressLint("NewApi")
	public static String getlocale(String language) {
        // A null language throws NullPointerException; any other code, known or not, is returned
        // unchanged, and "Follow System" gives the device's code, such as "en".
        if(language.equals(LAUGUAGE_SYSTEM)){
        	Locale dLocale = null;
            // From N the first entry of the user's locale list is used, below N the default
            // locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            	dLocale = LocaleList.getDefault().get(0);
            }else{
                dLocale = Locale.getDefault();
            }
        	return dLocale.getLanguage();
        }
        return language;
	}
    @SuppressLint("NewApi")
	private static Locale getSetLocale(String language){
        // From N, picks the first device locale whose language matches, keeping its region; with
        // no match, the language alone. Below N, zh and fr map to fixed locales, the other
        // languages to the language alone.
        Locale defaultLocale = null;
        // This default is what comes back for "Follow System", and below N for any code without a
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
        	defaultLocale = LocaleList.getDefault().get(0);
		}else{
			defaultLocale = Locale.getDefault();
        }

        if(language.equals(LAUGUAGE_ZH)){
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
    			LocaleList dLocaleList = LocaleList.getDefault();
    			// With a device list of fr-CA then en-US and language "en", the en branch loop
    			// returns en-US, keeping the US region.
    			for(int i=0; i<dLocaleList.size(); i++){
    				if(dLocaleList.get(i).getLanguage().equals(language)){
    					return dLocaleList.get(i);
    				}
    			}
    		}else{
    			// Below N, zh becomes Locale.CHINA, which carries the China region.
    			defaultLocale = Locale.CHINA;
    		}
        }else if(language.equals(LAUGUAGE_EN)){
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
        		LocaleList dLocaleList = LocaleList.getDefault();
    			for(int i=0; i<dLocaleList.size(); i++){
    				if(dLocaleList.get(i).getLanguage().equals(language)){
    					return dLocaleList.get(i);
    				}
    			}
    		}else{
    			defaultLocale = Locale.ENGLISH;
    		}
        }else if(language.equals(LAUGUAGE_PT)){
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
        		LocaleList dLocaleList = LocaleList.getDefault();
    			for(int i=0; i<dLocaleList.size(); i++){
    				if(dLocaleList.get(i).getLanguage().equals(language)){
    					return dLocaleList.get(i);
    				}
    			}
    		}else{
    			defaultLocale = new Locale(language);
    		}
        }else if(language.equals(LAUGUAGE_ES)){
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
        		LocaleList dLocaleList = LocaleList.getDefault();
    			for(int i=0; i<dLocaleList.size(); i++){
    				if(dLocaleList.get(i).getLanguage().equals(language)){
    					return dLocaleList.get(i);
    				}
    			}
    		}else{
    			defaultLocale = new Locale(language);
    		}
        }else if(language.equals(LAUGUAGE_RU)){
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
        		LocaleList dLocaleList = LocaleList.getDefault();
    			for(int i=0; i<dLocaleList.size(); i++){
    				if(dLocaleList.get(i).getLanguage().equals(language)){
    					return dLocaleList.get(i);
    				}
    			}
    		}else{
    			defaultLocale = new Locale(language);
    		}
        }else if(language.equals(LAUGUAGE_AR)){
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
        		LocaleList dLocaleList = LocaleList.getDefault();
    			for(int i=0; i<dLocaleList.size(); i++){
    				if(dLocaleList.get(i).getLanguage().equals(language)){
    					return dLocaleList.get(i);
    				}
    			}
    		}else{
    			defaultLocale = new Locale(language);
    		}
        }else if(language.equals(LAUGUAGE_FR)){
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
        		LocaleList dLocaleList = LocaleList.getDefault();
    			for(int i=0; i<dLocaleList.size(); i++){
    				if(dLocaleList.get(i).getLanguage().equals(language)){
    					return dLocaleList.get(i);
    				}
    			}
    		}else{
    			defaultLocale = Locale.FRENCH;
    		}
        }else if(language.equals(LAUGUAGE_PL)){
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
        		LocaleList dLocaleList = LocaleList.getDefault();
    			for(int i=0; i<dLocaleList.size(); i++){
    				if(dLocaleList.get(i).getLanguage().equals(language)){
    					return dLocaleList.get(i);
    				}
    			}
    		}else{
    			defaultLocale = new Locale(language);
    		}
        }
        // Reached on N and later only when no device locale matched, so the code, including one
        // with no branch, becomes a Locale of that language alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !language.equals(LAUGUAGE_SYSTEM)) {
            return new Locale(language);
        }
		return defaultLocale;
	}
    public static Context attachBaseContext(Context context, String language) {
        // Below N the context is returned unchanged; there the language is set only through
        // setLocale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResources(context, language);
        }
        return context;
    }
    @SuppressLint("NewApi")
	private static Context updateResources(Context context, String language) {
        Resources resources = context.getResources();
        Locale myLocale = getSetLocale(language);

        Configuration configuration = resources.getConfiguration();

        configuration.setLocale(myLocale);
        // The list holds only the chosen locale, so resource lookup falls back to no other user
        // locale.
        LocaleList myLocaleLists = new LocaleList(myLocale);
        configuration.setLocales(myLocaleLists);

        // createConfigurationContext returns a new context; the one passed in keeps its own
        // resources.
        context = context.createConfigurationContext(configuration);
        return context;
    }
}
