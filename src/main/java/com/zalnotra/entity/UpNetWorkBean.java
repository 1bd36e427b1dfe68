/*
 * Holds upstream network statistics for one peer, every value as a string. handleUpData turns a
 * JSON text into nested maps through jsonToMap, walks it peer by peer, takes the first stream
 * under each peer and builds one bean from that stream's video section, putting "0" in place of
 * any missing value. jsonToMap converts JSON objects and arrays recursively into HashMaps whose
 * leaves are strings, which is what lets handleUpData cast leaf values to String. The short
 * constructor is the one handleUpData uses; the long one fills every field.
 */
package com.zalnotra.entity;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpNetWorkBean {
	
	private String currentDelay;
	private String peerId;
	private String netquality;
	private String lossRate;
	private String sourceSsrc;
	private String videoHeight;
	private String bitsPerSecond;
	private String videoWidth;
	private String jitter;
	private String packetsLost;
	private String totalBytes;
	private String fractionLost;
	private String totalPackets;
	private String timestamp;

	/**
	 * Fields not passed here stay null, and toString then prints them as "null".
	 */
	public UpNetWorkBean(String currentDelay, String peerId, String bitsPerSecond, String packetsLost, String totalPackets) {
		this.currentDelay = currentDelay;
		this.peerId = peerId;
		this.bitsPerSecond = bitsPerSecond;
		this.packetsLost = packetsLost;
		this.totalPackets = totalPackets;
	}

	public UpNetWorkBean(String currentDelay, String peerId, String netquality, String lossRate, String sourceSsrc,
						 String videoHeight, String bitsPerSecond, String videoWidth, String jitter, String packetsLost,
						 String totalBytes, String fractionLost, String totalPackets, String timestamp) {
		this.currentDelay = currentDelay;
		this.peerId = peerId;
		this.netquality = netquality;
		this.lossRate = lossRate;
		this.sourceSsrc = sourceSsrc;
		this.videoHeight = videoHeight;
		this.bitsPerSecond = bitsPerSecond;
		this.videoWidth = videoWidth;
		this.jitter = jitter;
		this.packetsLost = packetsLost;
		this.totalBytes = totalBytes;
		this.fractionLost = fractionLost;
		this.totalPackets = totalPackets;
		this.timestamp = timestamp;
	}

	public String getCurrentDelay() {
		return currentDelay;
	}

	public void setCurrentDelay(String currentDelay) {
		this.currentDelay = currentDelay;
	}

	public String getPeerId() {
		return peerId;
	}

	public void setPeerId(String peerId) {
		this.peerId = peerId;
	}

	public String getNetquality() {
		return netquality;
	}

	public void setNetquality(String netquality) {
		this.netquality = netquality;
	}

	public String getLossRate() {
		return lossRate;
	}

	public void setLossRate(String lossRate) {
		this.lossRate = lossRate;
	}

	public String getSourceSsrc() {
		return sourceSsrc;
	}

	public void setSourceSsrc(String sourceSsrc) {
		this.sourceSsrc = sourceSsrc;
	}

	public String getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(String videoHeight) {
		this.videoHeight = videoHeight;
	}

	public String getBitsPerSecond() {
		return bitsPerSecond;
	}

	public void setBitsPerSecond(String bitsPerSecond) {
		this.bitsPerSecond = bitsPerSecond;
	}

	public String getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(String videoWidth) {
		this.videoWidth = videoWidth;
	}

	public String getJitter() {
		return jitter;
	}

	public void setJitter(String jitter) {
		this.jitter = jitter;
	}

	public String getPacketsLost() {
		return packetsLost;
	}

	public void setPacketsLost(String packetsLost) {
		this.packetsLost = packetsLost;
	}

	public String getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(String totalBytes) {
		this.totalBytes = totalBytes;
	}

	public String getFractionLost() {
		return fractionLost;
	}

	public void setFractionLost(String fractionLost) {
		this.fractionLost = fractionLost;
	}

	public String getTotalPackets() {
		return totalPackets;
	}

	public void setTotalPackets(String totalPackets) {
		this.totalPackets = totalPackets;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return "UpNetWorkBean{" +
				"currentDelay='" + currentDelay + '\'' +
				", peerId='" + peerId + '\'' +
				", netquality='" + netquality + '\'' +
				", lossRate='" + lossRate + '\'' +
				", sourceSsrc='" + sourceSsrc + '\'' +
				", videoHeight='" + videoHeight + '\'' +
				", bitsPerSecond='" + bitsPerSecond + '\'' +
				", videoWidth='" + videoWidth + '\'' +
				", jitter='" + jitter + '\'' +
				", packetsLost='" + packetsLost + '\'' +
				", totalBytes='" + totalBytes + '\'' +
				", fractionLost='" + fractionLost + '\'' +
				", totalPackets='" + totalPackets + '\'' +
				", timestamp='" + timestamp + '\'' +
				'}';
	}

	/**
	 * Expects a shape like {peerId: {streamKey: {video: {...}, audio: {...}}}} and yields exactly
	 * one bean per top-level key, in HashMap iteration order rather than input order.
	 */
	public static List<UpNetWorkBean> handleUpData(String upData) {
		Map<String, Object> json2Map = jsonToMap(upData);
		List<UpNetWorkBean> list = new ArrayList<>();
		for (Map.Entry<String, Object> stringObjectEntry : json2Map.entrySet()) {
			String peerId = stringObjectEntry.getKey();

			// Each peer's value must itself have been a JSON object or array, since only those
			// become maps in jsonToMap.
			Map<String, Object> value = (Map<String, Object>) stringObjectEntry.getValue();
			Map<String, Object> streamMap = null;

			// only the first stream of each peer is used
			for (Map.Entry<String, Object> map : value.entrySet()) {
				streamMap = (Map<String, Object>) map.getValue();
				break;
			}

			// The check runs on the text of the whole stream map, so "currentDelay" anywhere
			// inside it passes; for {"s1":{"audio":{"level":"3"}}} the peer gets a bean with
			// delay, bitrate, lost and total all "0".
			if (!streamMap.toString().contains("currentDelay")) {
				list.add(new UpNetWorkBean("0","" + peerId, "0","0", "0"));
				continue;
			}

			String currentDelay;
			String bitsPerSecond;
			String packetsLost;
			String totalPackets;

			// videoMap starts as an empty map so a stream without a video section falls through to
			// the "0" defaults below instead of failing on a null map.
			Map<String, Object> videoMap = new HashMap<>(), audioMap = null;
			if (streamMap.containsKey("video")) {
				videoMap = (Map<String, Object>) streamMap.get("video");
			}
			if (streamMap.containsKey("audio")) {
				audioMap = (Map<String, Object>) streamMap.get("audio");
			}
			videoMap.put("peerId", "" + peerId);
			if (videoMap.containsKey("currentDelay")) {
				// This cast holds because jsonToMap stores scalar leaves as strings; a nested
				// object under this key would be a Map and the cast would throw
				// ClassCastException.
				currentDelay = (String) videoMap.get("currentDelay");
			} else {
				currentDelay = "0";
			}
			if (videoMap.containsKey("bitsPerSecond")) {
				bitsPerSecond = (String) videoMap.get("bitsPerSecond");
			} else {
				bitsPerSecond = "0";
			}
			if (videoMap.containsKey("packetsLost")) {
				packetsLost = (String) videoMap.get("packetsLost");
			} else {
				packetsLost = "0";
			}
			if (videoMap.containsKey("totalPackets")) {
				totalPackets = (String) videoMap.get("totalPackets");
			} else {
				totalPackets = "0";
			}

			// Uses the top-level key as the peer id, so the bean is tied to the peer, not to the
			// stream key.
			list.add(new UpNetWorkBean(currentDelay, peerId, bitsPerSecond, packetsLost, totalPackets));
		}
		return list;
	}

	/**
	 * Recurses once per nested object or array, so the returned map mirrors the JSON tree with
	 * every scalar turned into a string.
	 */
	public static Map<String, Object> jsonToMap(String content) {
		// Trimming lets leading whitespace pass the first-character tests; an empty string would
		// make charAt(0) throw StringIndexOutOfBoundsException, which the JSONException handler
		// does not catch.
		content = content.trim();
		Map<String, Object> result = new HashMap<>();
		try {
			// Arrays become maps keyed by index strings, for example ["a",{"b":1}] gives
			// {"0":"a","1":{"b":"1"}}.
			if (content.charAt(0) == '[') {
				JSONArray jsonArray = null;
				try {
					jsonArray = new JSONArray(content);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				for (int i = 0; i < jsonArray.length(); i++) {
					Object value = jsonArray.get(i);
					if (value instanceof JSONArray || value instanceof JSONObject) {
						result.put("" + i, jsonToMap(value.toString().trim()));
					} else {
						result.put("" + i, jsonArray.getString(i));
					}
				}
				return result;
			}
			if (content.charAt(0) == '{') {
				JSONObject jsonObject = new JSONObject(content);
				// Key order from the JSON object is not kept, because the result is a plain
				// HashMap.
				for (Iterator iterator = jsonObject.keys(); iterator.hasNext(); ) {
					String key = (String) iterator.next();
					Object value = jsonObject.get(key);
					if (value instanceof JSONArray || value instanceof JSONObject) {
						result.put(key, jsonToMap(value.toString().trim()));
					} else {
						// Numbers and booleans are stored through toString, so 120 becomes "120"
						// and true becomes "true".
						result.put(key, value.toString().trim());
					}
				}
				return result;
			}
			// Any text not starting with '[' or '{' logs an error and returns an empty map, for
			// example "abc" gives {}, which makes handleUpData return an empty list.
			Log.e("异常", "json2Map: 字符串格式错误");
			return result;
		} catch (JSONException e) {
			Log.e("异常", "json2Map: ", e);
			// On a JSONException the method returns null instead of a partial map, so callers get
			// either a full conversion or null.
			result = null;
		}
		return result;
	}

}
