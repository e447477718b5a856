package com.zalneren.callsautoresponder.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.zalneren.callsautoresponder.callreceiver.UpdateReceiver;
import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.IaBillingTbl;
import com.zalneren.callsautoresponder.utils.APNHelper;
import com.zalneren.callsautoresponder.utils.APNHelper.Apn;
import com.zalneren.callsautoresponder.utils.HttpRequestHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.safedrivingsmsautoreplyfree.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* Service for dynamic update or setup.
* Receive menu, in-app billing and apn data.
*/
public class DynamicMenuService extends IntentService {
	
	protected static final String TAG = "DynamicMenuService";
	protected final static String ACTION_LOAD_MENU = "load_menu";
	public final static String ACTION_LOAD_APN = "load_apn";
	
	protected static final String TAG_MENU = "menu";
	protected static final String TAG_APNS = "apns";
	
	protected static final String TAG_FEATURE = "app_feature";
	protected static final String TAG_IABILLING = "iabilling";
	protected static final String TAG_SKU = "sku";
	protected static final String TAG_NAME = "name";
	protected static final String TAG_SUBNAME = "subname";
	protected static final String TAG_CATEGORYID = "categoryid";
	protected static final String TAG_ICON = "icon";
	protected static final String TAG_IMAGE = "image";
	protected static final String TAG_LINK = "link";
	
	protected static final String TAG_MCC = "mcc";
	protected static final String TAG_MNC = "mnc";
	protected static final String TAG_MMSC = "mmsc";
	protected static final String TAG_MMSPROXY = "mmsproxy";
	protected static final String TAG_MMSPORT = "mmsport";
	
	protected static final String tileExt = "json";
	
	protected static final String DOT = ".";
	protected static final String UNDERSCORE = "_";

	
	public static interface DynamicServiceListener {
		public void onDynamicServiceFinished(String action, boolean result);
	}
	
	/**
	 * Listeners are static, so they are shared by every instance of the service. Register and
	 * unregister are synchronized on the class; callback() copies the list under the same lock.
	 */
	private static ArrayList<DynamicServiceListener> listeners = new ArrayList<DynamicServiceListener>();

	
	/**
	 * A built-in APN list that is used instead of a network request when the country is "ru". It
	 * has the same shape as a server reply: an "apns" array whose entries carry mcc, mnc, mmsc,
	 * mmsproxy and mmsport. Two entries share mcc 250 / mnc 35, and only the first of them can
	 * ever match.
	 */
	private static String APNS_RU = "{\"apns\":[{\"name\":\"mtc\", \"mcc\":\"250\", \"mnc\":\"01\", \"mmsc\":\"http://mmsc\", \"mmsproxy\":\"192.168.192.192\", \"mmsport\":\"8080\" },{\"name\":\"megafon\", \"mcc\":\"250\", \"mnc\":\"02\", \"mmsc\":\"http://mmsc:8002\", \"mmsproxy\":\"10.10.10.10\", \"mmsport\":\"8080\" },{\"name\":\"rostelecom\", \"mcc\":\"250\", \"mnc\":\"03\", \"mmsc\":\"http://mms\", \"mmsproxy\":\"192.2.20.30\", \"mmsport\":\"8080\" },{\"name\":\"bwc\", \"mcc\":\"250\", \"mnc\":\"12\", \"mmsc\":\"http://mmsc/mms\", \"mmsproxy\":\"10.10.17.2\", \"mmsport\":\"8080\" },{\"name\":\"tele2\", \"mcc\":\"250\", \"mnc\":\"20\", \"mmsc\":\"http://mmsc.tele2.ru/\", \"mmsproxy\":\"193.12.40.65\", \"mmsport\":\"8080\" },{\"name\":\"ekaterinburg2000\", \"mcc\":\"250\", \"mnc\":\"35\", \"mmsc\":\"http://mms.ycc.ru\", \"mmsproxy\":\"172.16.2.10\", \"mmsport\":\"8080\" },{\"name\":\"beeline\", \"mcc\":\"250\", \"mnc\":\"99\", \"mmsc\":\"http://mms\", \"mmsproxy\":\"192.168.094.023\", \"mmsport\":\"8080\" },{\"name\":\"Motiv\", \"mcc\":\"250\", \"mnc\":\"35\", \"mmsc\":\"http://mms.ycc.ru\", \"mmsproxy\":\"172.16.2.10\", \"mmsport\":\"8080\" }]}";
	
	protected Context _context;
	protected HttpRequestHandler request;
	protected SettingsHandler settingsHandler;
	protected DbHandler dbHandler;
	protected String fileName;
	protected String url;
	

	/**
	 * A constructor is required, and must call the super
	 * IntentService(String) constructor with a name for the worker thread.
	 */
	public DynamicMenuService() {
		super("DynamicMenuService");
	}

	/**
	 * Creates the service with the given worker thread name.
	 * @param name - worker thread name.
	 */
	public DynamicMenuService(String name) {
		super(name);
	}
	
	public static synchronized void unregisterListener(DynamicServiceListener dsl) {
		listeners.remove(dsl);
	}
	
	public static synchronized void registerListener(DynamicServiceListener dsl) {
		if (dsl != null) {
			listeners.add(dsl);
		}
	}
	
	/**
	 * Runs from onCreate, so the fields are ready before any intent is handled. The menu file name
	 * depends on UiConst.getShowLinks at the moment the service is created.
	 */
	private void init() {
		_context = getApplicationContext();
		request = new HttpRequestHandler();
		settingsHandler = SettingsHandler.getInstance(_context);
		dbHandler = DbHandler.getInstance(_context);
		if (Log.IS_LOG) {
			Log.i(TAG, "_context=" + _context);
		}
		
		url = HttpRequestHandler.getServerUrl(_context, R.string.menu_url);
		int resId = UiConst.getShowLinks(_context)	?	R.string.menu_file_name
												:	R.string.menu_alt_file_name;
		fileName = _context.getResources().getString(resId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		init();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			if (Log.IS_LOG) Log.i(TAG, "onHandleIntent NULL. return.");
			return;
		}

		String action = intent.getAction();
		if (Log.IS_LOG) Log.i(TAG, "onHandleIntent dynamic update action : " + action);
		
		if (ACTION_LOAD_MENU.equals(action)) {
			
			String resp = null;
			
			String country = CallsAutoresponderApplication.getApplication().getLocationCountry();
			if (Log.IS_LOG) Log.i(TAG, "onHandleIntent country=" + country);
			
			String requestStr;
			// The country-specific file is tried first, e.g. url + fileName + "_" + "de" +
			// ".json".
			if (!TextUtils.isEmpty(country)) {
				requestStr = url + fileName + UNDERSCORE + country + DOT + tileExt;
				resp = request.sendGetRequest(requestStr);
			}
			// Falls back to the generic file when there is no country or the country request
			// returned nothing.
			if (TextUtils.isEmpty(resp)) {
				requestStr = url + fileName + DOT + tileExt;
				resp = request.sendGetRequest(requestStr);
			}
			
			ArrayList<MenuData> menuList = new ArrayList<MenuData>();
			// A null or empty response (no network or no file) counts as a failure, so the stored
			// menu is kept and the update is tried again after a day.
			if (getServerUpdateData(resp, menuList)) {
				
				// request for dynamic data and menu data was successful
				DbHandler.getInstance(_context).getMenuTbl().updateMenuData(menuList, true);
				IaBillingService.checkIaBilling(_context);
				// 2419200000 ms = 28 × 86400000 ms, i.e. 28 days.
				UpdateReceiver.setUpdateAlarm(_context, 2419200000L, 1); // next update after 4 weeks
				callback(action, true);
				
			} else {
				if (Log.IS_LOG) Log.e(TAG, "Error receive dynamic menu json. Try later.");
				// request for dynamic data was failed
				// setup alarm for next update with update period parameter : 86400000 - 24h, 
				UpdateReceiver.setUpdateAlarm(_context, DateUtils.DAY_IN_MILLIS, 1);
				callback(action, false);
			}
		} else if (ACTION_LOAD_APN.equals(action)) {
			APNHelper apnHalper = APNHelper.getInstance(_context);
			Apn apn = null;
			// The stock APN database is read only on SDK 16 and below. Newer versions go straight
			// to the server lookup.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) { // Search in stock DB up to Android 4.1
				apn = apnHalper.getMmsApnFromDb(); // search in stock apn database
			}
			// A found but empty APN is treated as not found, so the server lookup is still tried.
			if (apn == null || apn.isEmpty()) { // if we can't find apn in stock db or the stock db isn't searched
				apn = getServerApnData(apnHalper);
			}
			if (apn == null || apn.isEmpty()) { // if we can't automaticaly find apn, 
				callback(action, false);		// post result that we don't find apn
			} else { // if we find apn
				apn.saveInSettings(settingsHandler); // save it in settings
				callback(action, true); // post result success that we find apn
			}
		}
	}

	/**
	 * Post result to listeners after wernt through all updating process.
	 * @param action - current action.
	 * @param is_sucess - action result success or not.
	 */
	private static void callback(String action, boolean is_sucess) {
		ArrayList<DynamicServiceListener> current;
		synchronized (DynamicMenuService.class) {
			current = new ArrayList<DynamicServiceListener>(listeners);
		}
		for (DynamicServiceListener nextListener : current) {
			nextListener.onDynamicServiceFinished(action, is_sucess);
		}
	}

	/**
	 * Load apn properties from web database.
	 */
	private Apn getServerApnData(APNHelper apnHalper) {
		// apn_url is a template. Its first "%s" is replaced by the lowercased country code.
		String url = HttpRequestHandler.getServerUrl(_context, R.string.apn_url);
		String country = CallsAutoresponderApplication.getCountry(_context);
		// A null country ends the lookup, which makes the APN action report failure.
		if (country == null) {
			return null;
		}
		
		String resp;
		if ("ru".equals(country.toLowerCase())) {
			resp = APNS_RU;
		} else {
			url = url.replaceFirst("%s", country.toLowerCase());
			resp = request.sendGetRequest(url);
		}
		if (resp != null && !resp.isEmpty()) {
			String[] operatorIdentifyerProperties = apnHalper.getOperatorIdentifyerProperties();
			Apn apn = findApnPropertiesInJsonResp(resp, operatorIdentifyerProperties);
			if (apn != null && !apn.isEmpty() ) {
				// The APN is saved here, and onHandleIntent saves it again after this returns. The
				// "apn_search" flag is set only on a server or built-in match.
				apn.saveInSettings(settingsHandler);
				settingsHandler.saveInSettings("apn_search", true, true);
				return apn;
			}
		}
		return null;
	}
	
	/**
	 * Returns first apn properties with required operator identifyers from array.
	 */
	private Apn findApnPropertiesInJsonResp(String resp, String[] operatorIdentifyerProperties) {
		// Index 0 must hold the MCC and index 1 the MNC.
		if (operatorIdentifyerProperties == null) {
			if (Log.IS_LOG) Log.e(TAG, "No operatorIdentifyerProperties");
			return null;
		}
		try {
			JSONObject apnJson = parceJSONObject(resp);
			if (apnJson.has(TAG_APNS)) {
				JSONArray apnArr = apnJson.getJSONArray(TAG_APNS);
				if (apnArr != null) {
					for (int i = 0; i < apnArr.length(); i++) {
						JSONObject apnObj = apnArr.getJSONObject(i);
						if (apnObj.has(TAG_MCC) && apnObj.has(TAG_MNC)) {
							String mcc = apnObj.getString(TAG_MCC);
							String mnc = apnObj.getString(TAG_MNC);
							// The comparison is on strings, so "01" does not match "1".
							if (mcc.equals(operatorIdentifyerProperties[0]) 
									&& mnc.equals(operatorIdentifyerProperties[1])) {
								Apn apn = new Apn();
								if (apnObj.has(TAG_MMSC)) {
									apn.setMMSC(apnObj.getString(TAG_MMSC));
								}
								if (apnObj.has(TAG_MMSPROXY)) {
									apn.setMmsProxy(apnObj.getString(TAG_MMSPROXY));
								}
								if (apnObj.has(TAG_MMSPORT)) {
									apn.setMmsPort(apnObj.getString(TAG_MMSPORT));
								}
								// An entry that matches but has no MMS fields is skipped and the
								// search goes on.
								if (!apn.isEmpty()) {
									return apn;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "findApnPropertiesInJsonResp exception", e);
		}
		return null;
	}

	/**
	 * Load data from web service.
	 * @param menu
	 * @param menuList
	 * @return false - response is empty or couldn't be parsed, true otherwise.
	 */
	private boolean getServerUpdateData(String menu, ArrayList<MenuData> menuList) {
		if (Log.IS_LOG) {
			Log.i(TAG, "getServerUpdateData");
		}
		// A null or empty menu skips parsing and counts as a failure.
		if (!TextUtils.isEmpty(menu))
			try {
				JSONObject obj = parceJSONObject(menu);
				// Menu items are added first, then billing items, to the same list. A
				// JSONException from either call discards the whole update.
				parceMenu(menuList, obj);
				parceInAppBilling(menuList, obj);
			} catch (JSONException e) {
				if (Log.IS_LOG) Log.e(TAG, "JSON error : " + e.getMessage(), e);
				return false;
		}
		return !TextUtils.isEmpty(menu);
	}

	/**
	 * Parce billing data from JSON object.
	 * @param billingList - array for putting result
	 * @param obj - JSON object from web.
	 * @throws JSONException
	 */
	private void parceInAppBilling(ArrayList<MenuData> billingList, JSONObject obj) throws JSONException {
		IaBillingTbl billingTbl = dbHandler.getIaBillingTbl();
		
		JSONObject nextObj = null;
		if (obj.has(TAG_IABILLING)) {
			JSONArray billingArr = obj.getJSONArray(TAG_IABILLING);
			if (billingArr != null) {
				if (Log.IS_LOG) {
					Log.i(TAG, "billingArr.length=" + billingArr.length());
				}
				for (int i = 0; i < billingArr.length(); i++) {
					// Each item is parsed on its own, so one bad item is dropped and the rest are
					// kept.
					try {
						nextObj = billingArr.getJSONObject(i);
						MenuData data = new MenuData();
						data.set_type(MenuData.TYPE_BILLING_MENU); // billing item
						data.set_isStatic(false); // dynamic data
						data.setVisible(true);
						// A feature unknown to the billing table drops the item. Items without an
						// app_feature key are kept.
						if (nextObj.has(TAG_FEATURE)) {
							String iaBillingFeature = nextObj.getString(TAG_FEATURE);
							if (billingTbl.getAppConstsByIaBilling(iaBillingFeature) != null) {
								if (Log.IS_LOG) {
									Log.i(TAG, "Next billing feature=" + iaBillingFeature + " implemented in current version.");
								}
								data.setAppFeature(iaBillingFeature);
							} else {
								if (Log.IS_LOG) {
									Log.i(TAG, "Next billing feature=" + iaBillingFeature + " NOT implemented in current version. Continue...");
								}
								continue;
							}
						}
						if (nextObj.has(TAG_NAME)) {
							data.setName(nextObj.getString(TAG_NAME));
						}
						if (nextObj.has(TAG_SUBNAME)) {
							data.setSubname(nextObj.getString(TAG_SUBNAME));
						}
						if (nextObj.has(TAG_CATEGORYID)) {
							String categoryId = nextObj.getString(TAG_CATEGORYID);
							// An empty categoryid becomes 1. A non-numeric one throws
							// NumberFormatException, which drops the item through the catch below.
							if (TextUtils.isEmpty(categoryId)) {
								categoryId = "1";
							}
							data.setCategoryId(Integer.valueOf(categoryId));
						}
						if (nextObj.has(TAG_ICON)) {
							String url = nextObj.getString(TAG_ICON);
							// The icon is downloaded synchronously on the worker thread. A failed
							// download stores null and the item is still added.
							byte[] imgData = getBitmapByteArr(url);
							data.set_leftImg(imgData);
						}
						if (nextObj.has(TAG_SKU)) {
							data.setSku(nextObj.getString(TAG_SKU));
						}
						if (Log.IS_LOG) {
							Log.i(TAG, "Add billing data: " + data.toString());
						}
						billingList.add(data);
					} catch (Exception e) {
						if (Log.IS_LOG) {
							Log.e(TAG, "Parse exception: " + e.getMessage());
						}
					}
				}
			}
		}
	}

	/**
	 * Parce menu data from JSON object.
	 * @param menuList - array for putting result.
	 * @param obj - JSON object from web.
	 * @throws JSONException
	 */
	private void parceMenu(ArrayList<MenuData> menuList, JSONObject obj) throws JSONException {
		if (obj.has(TAG_MENU)) {
			JSONArray menuArr = obj.getJSONArray(TAG_MENU);
			if (menuArr != null) {
				for (int i = 0; i < menuArr.length(); i++) {
					try {
						// Same per-item rules as billing: empty categoryid becomes 1, a failed
						// image download stores null, and an exception drops only this item.
						JSONObject menuObj = menuArr.getJSONObject(i);
						MenuData nextData = new MenuData();
						nextData.set_type(MenuData.TYPE_MENU); // menu item
						if (menuObj.has(TAG_NAME)) {
							nextData.setName(menuObj.getString(TAG_NAME));
						}
						if (menuObj.has(TAG_ICON)) {
							String url = menuObj.getString(TAG_ICON);
							byte[] data = getBitmapByteArr(url);
							nextData.set_leftImg(data);
						}
						if (menuObj.has(TAG_IMAGE)) {
							String url = menuObj.getString(TAG_IMAGE);
							byte[] data = getBitmapByteArr(url);
							nextData.setImage(data);
						}
						if (menuObj.has(TAG_CATEGORYID)) {
							String categoryId = menuObj.getString(TAG_CATEGORYID);
							if (TextUtils.isEmpty(categoryId)) {
								categoryId = "1";
							}
							nextData.setCategoryId(Integer.valueOf(categoryId));
						}
						if (menuObj.has(TAG_LINK)) {
							nextData.setLink(menuObj.getString(TAG_LINK));
						}
						nextData.set_isStatic(false); // not static data
						nextData.setVisible(true);
						menuList.add(nextData);
					} catch (Exception e) {
						if (Log.IS_LOG) {
							Log.e(TAG, "Parse menu exception: " + e.getMessage());
						}
					}
				}
			}
		}
	}

	// Retries without the first character when the response doesn't parse as is.
	private JSONObject parceJSONObject(String resp) throws JSONException {
		JSONObject obj;
		try {
			obj = new JSONObject(resp);
		} catch (JSONException e) {
			obj = new JSONObject(resp.substring(1));
		}
		return obj;
	}

	/**
	 * Load image by url.
	 * @param url - image url.
	 * @return image bytes, or null on error.
	 */
	private static byte[] getBitmapByteArr(String url) {
		// Returns null on any failure, including a missing response entity.
		byte[] bs = null;
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpGet);
			BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			copy(bis, baos);
			bs = baos.toByteArray();
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "Error getBitmaByteArr from url " + url + " : " + e.toString(), e);
		} finally {
			// Releases the response and the client's connections.
			httpclient.getConnectionManager().shutdown();
		}
		return bs;
	}
	
	private static void copy(BufferedInputStream bis, ByteArrayOutputStream baos) throws IOException {
		// 64 KB read buffer.
		byte[] buff = new byte[1024*64];
		int n;
		// read returns -1 at end of stream. A 0-byte read writes nothing and the loop continues.
		while ((n = bis.read(buff)) >= 0) {
			baos.write(buff, 0, n);
		}
	}

	/**
	 * Start dynamic menus updating process.
	 * @param context - current context.
	 * @param dsl - result listener.
	 */
	public static void updateDynamicMenuData(final Context context, final DynamicServiceListener dsl) {
		if (Log.IS_LOG) {
			Log.i(TAG, "updateDynamicMenuData");
		}
		// A null dsl is ignored by registerListener. The listener stays registered until
		// unregisterListener is called.
		registerListener(dsl);
		Intent intent = new Intent(context, DynamicMenuService.class);
		intent.setAction(ACTION_LOAD_MENU);
		context.startService(intent);
	}

	/**
	 * Start apn loading process. Receive only mms apn parameters.
	 * @param context - current context
	 * @param dsl - result listener
	 */
	public static void loadApnData(Context context, DynamicServiceListener dsl) {
		if (Log.IS_LOG) {
			Log.i(TAG, "loadApnData");
		}
		// The result is reported through callback with ACTION_LOAD_APN and true only when an APN
		// was found and saved.
		registerListener(dsl);
		Intent intent = new Intent(context, DynamicMenuService.class);
		intent.setAction(ACTION_LOAD_APN);
		context.startService(intent);
	}
	
}
