package com.obleno.sdk.csapi.adinfo.vo;

/**
 * A companion's resource and its attributes.
 */
public class CompanionResource extends CompanionInfo {
}
