package com.valtaren.analytics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.valtaren.service.SendDataService;
import com.valtaren.utils.ValtarenUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Web log statistic Agent for Valtaren.
 */
public class MobclickAgent {

	public static Message message = new Message();
	
	/**
	 * File for logs store.
	 */
	private static File logFile;

	/**
	 * For log output
	 */
	private static String TAG = "MobclickAgent";
	
	/**
	 * first time to onResume the page
	 */
	private static long beginTime = 0;
	/**
	 * time to onPause the page
	 */
	private static long endTime = 0;
	
	/** Whether the agent has been initialized. */
	private static boolean isInitialized = false;

	// This is its format: 20120314003412
	private static final ThreadLocal<SimpleDateFormat> threadlocal = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyyMMddHHmmss");
		}
	};

	private static final String sep = System.getProperty("line.separator");

	/**
	 * Initialize the app. So many directories should be created firstly.
	 * 
	 * @param context
	 *            Context
	 */
	public static void init(Context context) {
		String sdcardroot = "";
		String sdState = Environment.getExternalStorageState();
		if (sdState.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			sdcardroot = Environment.getExternalStorageDirectory().getPath();
		} else {
			Log.e(TAG, "SDcard is not mounted");
		}

		String logDirectoryName = sdcardroot + "/valtaren/" + context.getPackageName();
		Log.i(TAG, logDirectoryName);
		File logDirectory = new File(logDirectoryName);
		// If the log directory does not exist,create them(mindful to the right
		// to write files).
		if (!logDirectory.exists()) {
			boolean mkdir = logDirectory.mkdirs();
			Log.i(TAG, "logDirectory.mkdirs: return " + mkdir);
		}
		Log.i(TAG, logDirectory + " IS " + logDirectory.exists());
		logFile = new File(logDirectoryName, ValtarenUtils.LOGDATA);
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.i(TAG, logFile + " IS " + logFile.exists());

		message.setPhonenumber(PhoneInfoSpider.getPhoneNumber(context));
		message.setImei(PhoneInfoSpider.getPhoneIMEI(context));
		message.setOsversion(Build.VERSION.RELEASE);
		message.setPhoneType(Build.PRODUCT);
		message.setPhoneScreen(PhoneInfoSpider.GetScreenResolution(context));
		message.setChannel(PhoneInfoSpider.getChannel(context));
		message.setNetType(PhoneInfoSpider.getNetWorkType(context));
		message.setGameVersion(PhoneInfoSpider.getVersionName(context));
		message.setGameName(PhoneInfoSpider.getGameName(context));
		message.setMac(PhoneInfoSpider.getMacAddress(context));
		message.setLocation(PhoneInfoSpider.getActivityName(context));
		message.setTimestamp(threadlocal.get().format(new Date()));

		Intent startIntent = new Intent(context, SendDataService.class);
		context.startService(startIntent);
		isInitialized = true;

		onEvent(context, "login", null);
	}

	public static void onResume(Context context) {
		if (!isInitialized) {
			init(context);
		} else {
			// onPause stopped the sending service: start it again
			context.startService(new Intent(context, SendDataService.class));
		}
		beginTime = System.currentTimeMillis();
	}

	public static synchronized void onPause(Context context) {
		if (!isInitialized) {
			init(context);
		}

		endTime = System.currentTimeMillis();
		long staytime = (endTime - beginTime) / 1000;
		FileWriter filewriter;

		try {
			filewriter = new FileWriter(logFile, true);
			BufferedWriter writer = new BufferedWriter(filewriter);
			writer.write("p=" + message.toString() + "&a=" + "&s=" + staytime + sep);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Intent serviceIntent = new Intent(context, SendDataService.class);
		context.stopService(serviceIntent);
	}

	
	public static synchronized void onEvent(Context context, String event_id,Map<String, String> actionMessage) {
		if (!isInitialized) {
			init(context);
		}

		FileWriter filewriter = null;
		try {
			filewriter = new FileWriter(logFile, true);
			BufferedWriter writer = new BufferedWriter(filewriter);
			writer.write("p=" +message.toString() + "&a=" + event_id + "," + ValtarenUtils.mapToString(actionMessage) + "&s=0" + sep);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void onEvent(Context context, String event_id, String type,int total) {
		if (!isInitialized) {
			init(context);
		}

		if(type == null ){
			return ;
		}
		
		Map<String,String> actionmessage = new HashMap<String,String>();
		actionmessage.put(type, String.valueOf(total));
		onEvent(context,event_id,actionmessage);
	}

	private static class PhoneInfoSpider {

		/**
		 * Checks whether the app holds the given permission.
		 * 
		 * @param context
		 * @param strPermission
		 * @return true if the permission is granted
		 */
		public static boolean IsHasPermission(Context context, String strPermission) {
			PackageManager packageManager = context.getPackageManager();
			if (packageManager.checkPermission(strPermission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED)
				return false;
			return true;
		}

		/**
		 * get the user's phone number
		 * 
		 * <p/>
		 * <b>Needed Permission</b>:android.permission.READ_PHONE_STATE
		 */
		public static String getPhoneNumber(Context context) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String PhoneNumber = telephonyManager != null ? telephonyManager.getLine1Number() : "0";
			return PhoneNumber;
		}

		/**
		 * get the user's IMEI
		 * 
		 * <p/>
		 * <b>Needed Permission</b>:android.permission.READ_PHONE_STATE
		 */
		public static String getPhoneIMEI(Context context) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String DeviceId = telephonyManager != null ? telephonyManager.getDeviceId() : "0";
			return DeviceId;
		}

		
		/**
		 * get app VersionCode
		 * 
		 * @param context
		 *            Context
		 * @return String
		 */
		public static String getVersionCode(Context context) {

			String versionCode = "0";
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionCode = String.valueOf(pi.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
			}
			return versionCode;
		}

		/**
		 * get app VersionName
		 * 
		 * @param context
		 *            Context
		 * @return String
		 */
		public static String getVersionName(Context context) {
			String versionName = "0";
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionName = pi.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}

			return versionName;
		}

		/**
		 * get net service name
		 * 
		 * @param context
		 *            Context
		 * @return String
		 */
		public static String GetNetServiceName(Context context) {
			String serviceName = "0";
			try {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				serviceName = telephonyManager != null ? telephonyManager.getNetworkOperatorName() : "0";
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return serviceName;
		}

		/**
		 * get phone resolution
		 * 
		 * @param context
		 *            Context
		 * @return String
		 */
		public static String GetScreenResolution(Context context) {
			String resolution = "0";
			try {
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager manage = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				manage.getDefaultDisplay().getMetrics(dm);
				int width = dm.widthPixels;
				int height = dm.heightPixels;
				resolution = height + "*" + width;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return resolution;
		}

		/**
		 * get Network Type
		 * 
		 * <p/>
		 * <b>Needed Permission</b> :android.permission.ACCESS_NETWORK_STATE
		 * 
		 * @param context
		 *            Context
		 * @return int WIFI is 1, mobile is 100 + subtype, no permission or
		 *         no connection is 0
		 */
		public static int getNetWorkType(Context context) {
			int iNetType;
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
				String packageName = context.getPackageName();
				if (pm.checkPermission("android.permission.ACCESS_NETWORK_STATE", packageName) != PackageManager.PERMISSION_GRANTED) {
					return 0;
				}
			}
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (null == cm) {
				return 0;
			}
			NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
				iNetType = 1;
			} else {
				info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
					int subtype = info.getSubtype();
					iNetType = 100 + subtype;
				} else {
					iNetType = 0;
				}
			}

			return iNetType;

		}

		/**
		 * get location in long and lat
		 * 
		 * @param context
		 *            Context
		 * @return Location
		 */
		public static Location getLocation(Context context) {
			Location location = null;
			try {
				LocationManager locationManager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);
				if (IsHasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
					location = locationManager.getLastKnownLocation("gps");
					if (location != null) {
						return location;
					}
				}
				if (IsHasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
					location = locationManager.getLastKnownLocation("network");
					return location;
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
			return location;
		}

		/**
		 * get Channel Name
		 * 
		 * @param context
		 *            Context
		 * @return String
		 */
		public static String getChannel(Context context) {
			return ValtarenUtils.getMetaData(context, "VALTAREN_CHANNEL");
		}

		/**
		 * get game key
		 * 
		 * @param context
		 *            Context
		 * @return String
		 */
		public static String getGameName(Context context) {
			return ValtarenUtils.getGameName(context);
		}

		/**
		 * get mac address
		 * 
		 * @param context
		 *            Context
		 * @return String
		 */
		public static String getMacAddress(Context context) {
			String macAddress = "0";

			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				WifiInfo infos = wifiManager.getConnectionInfo();
				macAddress = infos.getMacAddress();
			}

			return macAddress;
		}

		/**
		 * get activity name
		 * 
		 * @param context
		 *            Context
		 * @return String
		 */
		public static String getActivityName(Context context) {
			String activityName = "0";

			ActivityManager am = (ActivityManager) context.getApplicationContext()
					.getSystemService(Context.ACTIVITY_SERVICE);
			if (am != null) {
				List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
				if (taskInfo != null && taskInfo.size() > 0) {
					ActivityManager.RunningTaskInfo running = taskInfo.get(0);
					if (running != null && running.topActivity != null) {
						activityName = running.topActivity.getClassName();
					}
				}
			}

			return activityName;
		}

	}

}
