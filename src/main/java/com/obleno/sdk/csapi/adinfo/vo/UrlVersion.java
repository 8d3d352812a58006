/*
 * Public, mutable pair of a URL and a version string.
 */
package com.obleno.sdk.csapi.adinfo.vo;

public class UrlVersion {

	 public String url;
	 public String version;
	public UrlVersion(String url,String version) {
		this.url = url;
		this.version = version;
	}
}
