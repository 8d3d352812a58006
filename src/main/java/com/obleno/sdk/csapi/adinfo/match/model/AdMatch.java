package com.obleno.sdk.csapi.adinfo.match.model;

/**
 * Criteria an ad is selected by. A new one is made for every request.
 */
public class AdMatch {
}
