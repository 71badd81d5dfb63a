/*
 * Holds one banner's fields, filled by setters, and serialises them with toJson under the keys
 * path, image, url and name.
 */
package com.selbevo.iraqi_exc.tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One banner: its remote image URL, its link, its local file path (empty until saved) and the name
 * that the local file takes. toJson gives the keys that Banner.getBannerImages reads back.
 */
public class BannerItem {
	/**
	 * Package-private, and toJson neither writes nor reads it.
	 */
	String title;
	private String path;
	private String image;
	private String link;
	private String name;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getImageUrl() {
		return image;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * link is written under the key url, not link. A field that is still null leaves its key out,
	 * because JSONObject.put with a null value removes the mapping.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("path", path);
			json.put("image", image);
			json.put("url", link);
			json.put("name", name);
		} catch (JSONException e) {
		}
		return json;
	}
}
