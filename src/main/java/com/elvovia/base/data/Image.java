/*
 * Holds an image URL with its source and pixel size and derives sized variants of the URL. Two
 * host patterns get a size written into the URL, and every sized URL has https replaced by http.
 * The icon and hero variants are each computed once, with a width cap, and cached in transient
 * fields until cleared. The static helpers build single images, maps or lists from JSON; the
 * two-argument constructor reads a different shape and picks a small entry from an "images" array.
 */
package com.elvovia.base.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Image implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;
	private String source;
	private int width;
	private int height;

	/**
	 * Transient caches: the first requested width wins until clearIcon or clearHero, and the
	 * caches are recomputed after deserialization.
	 */
	private transient String icon;
	private transient String hero;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Height over width, or 1 when either is zero; e.g. 400 wide by 300 high gives 0.75.
	 */
	public float getRatio() {
		return (height == 0 || width == 0) ? 1f : (((float) height) / width);
	}

	/**
	 * A non-positive width returns url unchanged, without the http rewrite.
	 */
	private String patchUrl(int width) {
		if (width <= 0) {
			return url;
		} else {
			String u = url;
			if (u.contains(".ggpht.com")) {
				int index = u.lastIndexOf("=w");
				if (index != -1) {
					// The stripped URL is written back to url, so later calls start from the
					// version without the suffix. Example: ".../abc=w100" with width 64 becomes
					// ".../abc=s64-c".
					u = u.substring(0, index);
					url = u;
				}
				u += "=s" + width + "-c";
			} else if (u.contains("googleusercontent.com")) {
				int index = u.lastIndexOf('/');
				String dim;
				// Portrait or square images get "/w", landscape ones "/h", always with the
				// requested width. For example, ".../p/a.jpg" landscape at 300 gives
				// ".../p/h300/a.jpg".
				if (this.width <= this.height) {
					dim = "/w" + width;
				} else {
					dim = "/h" + width;
				}
				u = u.substring(0, index) + dim + u.substring(index);
			}

			// replace https to http
			u = u.replaceAll("https://", "http://");
			return u;
		}
	}

	public String getIcon(int width) {
		if (icon == null && url != null) {
			// Caps the icon width: a request of 1080 yields 640.
			width = Math.min(width, 640);
			icon = patchUrl(width);
		}
		return icon;
	}

	public String getHero(int width) {
		if (hero == null && url != null) {
			// Caps the hero width at 2000.
			width = Math.min(width, 2000);
			hero = patchUrl(width);
		}
		return hero;
	}

	public void clearIcon() {
		this.icon = null;
	}

	public void clearHero() {
		this.hero = null;
	}

	/**
	 * Reads images.default; returns null when either level is missing.
	 */
	public static Image parseImage(JSONObject jo) {
		Image image = null;
		JSONObject jimages = jo.optJSONObject("images");
		if (jimages != null) {
			JSONObject def = jimages.optJSONObject("default");
			if (def != null) {
				image = new Image(def);
			}
		}
		return image;
	}

	/**
	 * A null object gives an immutable empty map, and entries that are not objects are skipped.
	 */
	public static Map<String, Image> parseImages(JSONObject jo) {
		Map<String, Image> result = new HashMap<String, Image>();
		if (jo == null) {
			result = Collections.EMPTY_MAP;
		} else {
			Iterator<String> iter = jo.keys();
			while (iter.hasNext()) {
				String name = iter.next();
				JSONObject ji = jo.optJSONObject(name);
				if (ji != null) {
					result.put(name, new Image(ji));
				}
			}
		}
		return result;
	}

	public Image(JSONObject jo) {
		url = jo.optString("url");
		source = jo.optString("source");
		width = jo.optInt("width", 0);
		height = jo.optInt("height", 0);
	}

	public Image() {
	}

	/**
	 * Source is set first because selectFbPic falls back to it. The URL comes from a small
	 * "images" entry, then from source, then from "picture".
	 */
	public Image(JSONObject jo, String type) {
		source = jo.optString("source", null);
		width = jo.optInt("width", 0);
		height = jo.optInt("height", 0);
		url = selectFbPic(jo.optJSONArray("images"));
		if (url == null) {
			url = jo.optString("picture", null);
		}
	}

	/**
	 * A null array yields an empty list.
	 */
	public static List<Image> fromFb(JSONArray ja) {
		List<Image> result = new ArrayList<Image>();
		if (ja != null) {
			for (int i = 0; i < ja.length(); i++) {
				Image image = new Image(ja.optJSONObject(i), "facebook");
				result.add(image);
			}
		}
		return result;
	}

	private String selectFbPic(JSONArray ja) {
		String result = source;
		if (ja != null && ja.length() > 0) {
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.optJSONObject(i);
				// An entry without a width counts as 1000 and is never chosen; the first entry at
				// most 200 wide wins.
				if (jo.optInt("width", 1000) <= 200) {
					result = jo.optString("source", null);
					break;
				}
			}
		}
		return result;
	}
}
