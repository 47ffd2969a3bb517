/*
 * Holds static helpers: a connectivity check, the event-attribute encoder, and a manifest
 * meta-data lookup that never throws and falls back to "0".
 */
package com.valtaren.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.util.Map;

/**
 * Helpers shared by the agent and the upload service.
 */
public class ValtarenUtils {

	private static final String TAG = "ValtarenUtils";

	/**
	 * Name of the log file under the app's log directory.
	 */
	public static final String LOGDATA = "logdata.txt";

	/**
	 * Whether the active network is connected.
	 * 
	 * <p/>
	 * <b>Needed Permission</b> :android.permission.ACCESS_NETWORK_STATE
	 */
	public static boolean IsNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both a missing ConnectivityManager and no active network (getActiveNetworkInfo returns
		// null) count as not connected.
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * The attributes of an event record: key:value pairs joined by commas,
	 * keys and values URL-encoded; empty for a null map.
	 */
	public static String mapToString(Map<String, String> map) {
		StringBuilder builder = new StringBuilder();
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				// Every entry appends at least ":", so a non-empty builder means a pair already
				// exists and a comma is due.
				if (builder.length() > 0) {
					builder.append(",");
				}
				// String.valueOf turns a null key or value into the text null. Pairs follow the
				// map's iteration order, so {name: "a b"} gives name:a%20b. Encoding also escapes
				// any ":" or "," inside keys and values, so the separators stay unambiguous.
				builder.append(Uri.encode(String.valueOf(entry.getKey()))).append(":")
						.append(Uri.encode(String.valueOf(entry.getValue())));
			}
		}
		return builder.toString();
	}

	/**
	 * get game key
	 * 
	 * @param context
	 *            Context
	 * @return String
	 */
	public static String getGameName(Context context) {
		return getMetaData(context, "VALTAREN_GAMEKEY");
	}

	/**
	 * The trimmed value of the given meta-data in the app's manifest, or "0" when it is missing.
	 */
	public static String getMetaData(Context context, String name) {
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (applicationInfo != null) {
				// metaData is null when the manifest declares no meta-data. The resulting
				// NullPointerException is caught below, so that case also yields "0".
				String value = applicationInfo.metaData.getString(name);
				if (value != null) {
					return value.trim();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not read " + name + " meta-data from AndroidManifest.xml.", e);
		}
		// This is reached when the name is absent, when its value is not a string
		// (Bundle.getString then returns null), or when any lookup step threw.
		return "0";
	}
}
