/*
 * Holds the server endpoint addresses used across the app as static strings, each formed by
 * appending a path to a base URL. The base URL comes from the api.base.url system property, with a
 * built-in default when it is not set. The fields are computed once, in declaration order, when
 * the class is first loaded.
 */
package com.selbevo.iraqi_exc.tools;

import java.util.logging.Logger;

public class DataManager {
	/**
	 * Built during class initialization, so the property must be set before the class is first
	 * used; changing it afterwards does not update these values.
	 */
	public static String addPushUserUrl = DataManager.getBaseUrl() + "add_android_push_user_p.php";
	public static String adminName = "admin";
	public static String encodedValue = "//5hAGQAbQBpAG4A";

	public static String apiConfigUrl = DataManager.getBaseUrl() + "api_config.php";
	public static String bannerApiUrl = DataManager.getBaseUrl() + "api_banner_android.php";
	public static String borsaApiUrl = DataManager.getBaseUrl() + "api_borsa_android.php";
	public static String borsaDefaultUrl = DataManager.getBaseUrl() + "api_borsa_default.php";
	public static String borsaUsersUrl = DataManager.getBaseUrl() + "api_borsa_android_users_p.php";
	public static String setBorsaUserUrl = DataManager.getBaseUrl() + "set_borsa_android_user_p.php";
	public static String borsaUserValidUrl = DataManager.getBaseUrl() + "borsa_android_user_valid_p.php";
	public static String userExpDateUrl = DataManager.getBaseUrl() + "get_user_exp_date_android.php";
	public static String worldExchangeUrl = DataManager.getBaseUrl() + "api_world_exchange.php";
	public static String summaryUrl = DataManager.getBaseUrl() + "summary.php";
	public static String newsUrl = DataManager.getBaseUrl() + "api_news.php";
	public static String marketNewsUrl = DataManager.getBaseUrl() + "api_market_news.php";

	/**
	 * Same address as setBorsaUserUrl, but final, so it cannot be reassigned.
	 */
	public static final String setBorsaUserPUrl = DataManager.getBaseUrl()+"set_borsa_android_user_p.php";
	public static final String setPollChoiceUrl = DataManager.getBaseUrl()+"poll/set_choice.php";
	public static final String getPollChoiceByUserUrl = DataManager.getBaseUrl()+"poll/get_choice_by_user.php";
	/**
	 * Reads the property on every call, but the static fields keep whatever value it returned
	 * during class initialization.
	 */
	static public String getBaseUrl(){
		return System.getProperty("api.base.url", "https://exchange.example/api/v3/");
	}

	public DataManager() {
		Logger.getLogger("[R8]")
				.severe("Shaking error: Missing method in com.selbevo.iraqi_exc.tools.DataManager: void <init>()");
		throw new RuntimeException("Shaking error: Missing method in com.selbevo.iraqi_exc.tools.DataManager: void <init>()");
	}

	public native static String a();

}
