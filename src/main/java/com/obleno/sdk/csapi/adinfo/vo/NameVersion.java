/*
 * Pair of a name and a version string, fixed in the constructor and read through getters.
 */
package com.obleno.sdk.csapi.adinfo.vo;

public class NameVersion {
	
	private String version;
	private String name;
	
	public NameVersion(String name,String version) {
		this.version = version;
		this.name = name;
	}
	
	public String getVersion() {
		return version;
	}
	public String getName() {
		return name;
	}

}
