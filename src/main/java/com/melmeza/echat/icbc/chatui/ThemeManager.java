/*
 * Keeps the user's theme colour, text size and language in KeyValueMgr and turns them into a style
 * resource, a colour int and the app locale. Reads fall back to the defaults (red, middle, follow)
 * when no user is logged in or the store throws. Changing the language updates the Resources
 * configuration at once, while colour and size only take effect the next time getTheme or getColor
 * is read.
 */
package com.melmeza.echat.icbc.chatui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;

import java.util.Locale;

public class ThemeManager {

	public static final String THEME_COLOR_DEFAULT = "red";
	public static final String THEME_COLOR_RED = "red";
	public static final String THEME_COLOR_BLUE = "blue";

	public static final String THEME_COLOR_RED_MATCH = "#DA5A4D";
	public static final String THEME_COLOR_BLUE_MATCH = "#1E90FF";

	public static final String THEME_SIZE_DEFAULT = "middle";
	public static final String THEME_SIZE_MIDDLE = "middle";
	public static final String THEME_SIZE_SMALL = "small";
	public static final String THEME_SIZE_BIG = "big";
	public static final String THEME_SIZE_BIG_SUPER = "big_super";
	public static final String THEME_SIZE_BIG_SPECIAL = "big_special";
	
	public static final String APP_LANGUAGE_DEFAULT = "follow";
	public static final String APP_LANGUAGE_FOLLOW = "follow";
	public static final String APP_LANGUAGE_CHINESE = "chinese";
	public static final String APP_LANGUAGE_ENGLISH = "english";

	private ThemeManager() {
	}

	/**
	 * The single eagerly created instance; the private constructor keeps any other from being
	 * made.
	 */
	private static ThemeManager manager = new ThemeManager();

	/**
	 * Maps the colour names to hex strings for getColor; filled once by the static block.
	 */
	private static Bean matchBean = new Bean();
	static {
		matchBean.set(THEME_COLOR_RED, THEME_COLOR_RED_MATCH);
		matchBean.set(THEME_COLOR_BLUE, THEME_COLOR_BLUE_MATCH);
	}

	public static ThemeManager instance() {
		return manager;
	}

	public void changeThemeColor(String themeColor) {
		KeyValueMgr.saveValue("APP_THEME", themeColor);
	}

	public String getThemeColor() {
		// The stored value is only read for a logged-in user, so before login every caller gets
		// the default.
		if (DemoHXSDKHelper.getInstance().isLogined()) {
			try {
				return KeyValueMgr.getValue("APP_THEME", THEME_COLOR_DEFAULT);
			} catch (Exception e) {

			}
		}
		return THEME_COLOR_DEFAULT;
	}

	public void changeThemeSize(String themeSize) {
		KeyValueMgr.saveValue("APP_SIZE", themeSize);
	}

	public String getThemeSize() {
		if (DemoHXSDKHelper.getInstance().isLogined()) {
			try {
				return KeyValueMgr.getValue("APP_SIZE", THEME_SIZE_DEFAULT);
			} catch (Exception e) {
			}
		}
		return THEME_SIZE_DEFAULT;
	}
	
	public void changeThemeLanguage(String themeLanguage) {
		KeyValueMgr.saveValue("APP_LANGUAGE", themeLanguage);
		setLanguageConfig();
	}
	
	public String getThemeLanguage(){
		if (DemoHXSDKHelper.getInstance().isLogined()) {
			try {
				return KeyValueMgr.getValue("APP_LANGUAGE", APP_LANGUAGE_DEFAULT);
			}catch(Exception e){
			}
		}
		return APP_LANGUAGE_DEFAULT;
	}

	/**
	 * Joins colour and size, e.g. "blue" and "small" give "blue_small", which maps to
	 * AppTheme_Blue_Small. "red_middle" has no case and neither does any unknown pair, so both
	 * keep the AppTheme_Red_Middle default.
	 */
	public int getTheme() {

		int id = R.style.AppTheme_Red_Middle;

		String colorSize = getThemeColor() + "_" + getThemeSize();

		switch (colorSize) {
		case THEME_COLOR_BLUE + "_" + THEME_SIZE_BIG:
			id = R.style.AppTheme_Blue_Big;
			break;
		case THEME_COLOR_BLUE + "_" + THEME_SIZE_BIG_SUPER:
			id = R.style.AppTheme_Blue_SuperBig;
			break;
		case THEME_COLOR_BLUE + "_" + THEME_SIZE_BIG_SPECIAL:
			id = R.style.AppTheme_Blue_SpecialBig;
			break;
		case THEME_COLOR_BLUE + "_" + THEME_SIZE_MIDDLE:
			id = R.style.AppTheme_Blue_Middle;
			break;
		case THEME_COLOR_BLUE + "_" + THEME_SIZE_SMALL:
			id = R.style.AppTheme_Blue_Small;
			break;
		case THEME_COLOR_RED + "_" + THEME_SIZE_BIG:
			id = R.style.AppTheme_Red_Big;
			break;
		case THEME_COLOR_RED + "_" + THEME_SIZE_BIG_SUPER:
			id = R.style.AppTheme_Red_SuperBig;
			break;
		case THEME_COLOR_RED + "_" + THEME_SIZE_BIG_SPECIAL:
			id = R.style.AppTheme_Red_SpecialBig;
			break;
		case THEME_COLOR_RED + "_" + THEME_SIZE_SMALL:
			id = R.style.AppTheme_Red_Small;
			break;
		}

		return id;
	}

	public int getColor() {
		String theme = getThemeColor();
		// A known name such as "blue" becomes "#1E90FF"; any other stored value goes to
		// Color.parseColor unchanged, which throws IllegalArgumentException if it cannot parse it.
		if (matchBean.isNotEmpty(theme)) {
			theme = matchBean.getStr(theme);
		}
		return Color.parseColor(theme);
	}
	
	public void setLanguageConfig(){
        Resources resources =  EChatApp.getInstance().getResources();
        Configuration conf = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Locale locale = null;
        // The "follow" setting and any unknown value both use Locale.getDefault().
        switch(ThemeManager.instance().getThemeLanguage()){
        case ThemeManager.APP_LANGUAGE_FOLLOW:
        	locale = Locale.getDefault();
        	break;
        case ThemeManager.APP_LANGUAGE_CHINESE:
        	locale = Locale.SIMPLIFIED_CHINESE;
        	break;
        case ThemeManager.APP_LANGUAGE_ENGLISH:
        	locale = Locale.ENGLISH;
        	break;
        default:
        	locale =  Locale.getDefault();
        }
        conf.locale = locale;
        // Applies the locale to the application's Resources; onCreate calls this at start-up, and
        // changeThemeLanguage calls it after each save.
        resources.updateConfiguration(conf, dm);
	}

}
