/*
 * Describes a wireless network entry with a proxy endpoint and a mirror endpoint. Instances are
 * filled either by Data's reflection transform or by a constructor that reads a subset of keys.
 * getContentUrl rewrites a URL's host and port to the mirror; a static debug host, once set,
 * replaces mhost for every instance. isConnected asks WifiUtility, through the application
 * context, whether the ssid is connected.
 */
package com.elvovia.base.data;

import android.net.wifi.WifiConfiguration;

import com.elvovia.util.WifiUtility;
import com.androidquery.util.AQUtility;

import org.json.JSONObject;

public class Wifi extends Data {

	private static final long serialVersionUID = 1L;
	
	private long id;
	private String name;
	private String ssid;
	private String code;
	private String type;
	private String phost;
	private int band;

	private int pport;

	private String mhost;
	private int mport;

	private int priority;
	
	/**
	 * Shared by all instances: when non-null, it takes priority over each instance's mhost.
	 */
	private static String DEBUG_HOST = null;

	public Wifi(){
		
	}
	/**
	 * Reads only id through pport; band, mhost, mport and priority keep their defaults.
	 */
	public Wifi(JSONObject jo){
		id = jo.optLong("id", 0);
		name = jo.optString("name", null);
		ssid = jo.optString("ssid", null);
		code = jo.optString("code", null);
		type = jo.optString("type", null);
		phost = jo.optString("phost", null);
		pport = jo.optInt("pport", 0);
	}
	
	public boolean isConnected(){
		boolean result = false;
		// A null ssid returns false without querying the system.
		if(ssid != null){
			WifiConfiguration wc = WifiUtility.isConfirmedConnected(AQUtility.getContext(), ssid);
			if(wc != null){
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returning the real id makes Data's equals and hashCode compare networks by id.
	 */
	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPhost() {
		return phost;
	}

	public void setPhost(String phost) {
		this.phost = phost;
	}

	public int getPport() {
		return pport;
	}

	public void setPport(int pport) {
		this.pport = pport;
	}

	@Override
	public String toString() {
		// Writes only ssid and the two endpoints. putOpt skips null strings, while the int ports
		// are always written.
		JSONObject jo = new JSONObject();
		try {
			jo.putOpt("ssid", ssid);
			jo.putOpt("phost", phost);
			jo.putOpt("pport", pport);
			jo.putOpt("mhost", mhost);
			jo.putOpt("mport", mport);
		} catch (Exception e) {
		}
		return jo.toString();
	}

	public String getMhost() {
		return mhost;
	}

	public void setMhost(String mhost) {
		this.mhost = mhost;
	}

	public int getMport() {
		return mport;
	}

	public void setMport(int mport) {
		this.mport = mport;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
	public int getBand() {
		return band;
	}

	public void setBand(int band) {
		this.band = band;
	}
	public String getContentUrl(String url){
		// The debug host is combined with this instance's mport, not with a port of its own.
		if(DEBUG_HOST != null){
			url = translateMirror(url, DEBUG_HOST, mport);
		}else if(mhost != null){
			url = translateMirror(url, mhost, mport);
		}
		return url;
	}
	public static void setDebugMirror(String host){
		DEBUG_HOST = host;
	}
	private String translateMirror(String url, String host, int port){
		String result = url;
		try{
			int from = url.indexOf("//") + 2;
			int to = url.indexOf("/", from + 2);
			result = url.substring(0, from) + host + ":" + port + url.substring(to, url.length());
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
