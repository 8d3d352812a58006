package com.obleno.sdk.csapi.adinfo.vo;

/**
 * A companion's resource: its attributes and the URL it is downloaded from.
 */
public class CompanionResource extends CompanionInfo {
    public String url;
}
