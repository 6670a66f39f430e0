package com.ralnotor.troposphere.utils;

import org.jsonmap.JSONObject;

/**
 * Collects device data for reporting. There is no device-data server, so values only gather in
 * toSend (later values replace earlier ones with the same key); crash reports include both maps.
 */
public final class DeviceDataManager {

	private static DeviceDataManager instance;

	private final JSONObject sent = new JSONObject();
	private final JSONObject toSend = new JSONObject();

	private DeviceDataManager() {
	}

	public static synchronized DeviceDataManager getInstance() {
		if (instance == null) instance = new DeviceDataManager();
		return instance;
	}

	public synchronized void send(JSONObject data) {
		if (data != null) toSend.putAll(data);
	}

	/** Values already delivered (always empty here). */
	public JSONObject getSent() {
		return sent;
	}

	public JSONObject getToSend() {
		return toSend;
	}
}
