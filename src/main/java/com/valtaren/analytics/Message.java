/*
 * Collects a device and game profile through twelve setters and renders it as one comma-joined
 * string in a fixed field order. There are no getters, so toString is the only way the values are
 * read back.
 */
package com.valtaren.analytics;

import android.net.Uri;

/**
 * Device profile that leads every log record.
 */
public class Message {

	private String phonenumber;
	private String imei;
	private String osversion;
	private String phoneType;
	private String phoneScreen;
	private String channel;
	/**
	 * This is a primitive, so unlike the String fields it never comes out empty: an unset value
	 * prints as 0.
	 */
	private int netType;
	private String gameVersion;
	private String gameName;
	private String mac;
	private String location;
	private String timestamp;

	public void setPhonenumber(String phonenumber) {
		this.phonenumber = phonenumber;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setOsversion(String osversion) {
		this.osversion = osversion;
	}

	public void setPhoneType(String phoneType) {
		this.phoneType = phoneType;
	}

	public void setPhoneScreen(String phoneScreen) {
		this.phoneScreen = phoneScreen;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setNetType(int netType) {
		this.netType = netType;
	}

	public void setGameVersion(String gameVersion) {
		this.gameVersion = gameVersion;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * The profile as the value of a record's p parameter: the fields, each
	 * URL-encoded (null as empty), joined by commas.
	 */
	@Override
	public String toString() {
		// Each field's place in this array is its only label in the output, so reordering the
		// array changes the meaning of every position a reader of the string relies on.
		String[] fields = { phonenumber, imei, osversion, phoneType, phoneScreen, channel, String.valueOf(netType),
				gameVersion, gameName, mac, location, timestamp };
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				builder.append(",");
			}
			// Uri.encode escapes commas, spaces, & and =, so no field can add a separator. For
			// example, "+1 555&x=y\n" comes out as %2B1%20555%26x%3Dy%0A.
			builder.append(Uri.encode(fields[i] == null ? "" : fields[i]));
		}
		return builder.toString();
	}
}
