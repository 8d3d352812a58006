/*
 * Holds the build flag, logging tag, SDK version, user agent and request parameter key names that
 * the SDK shares.
 */
package com.obleno.sdk.location;

public class SdkConstants {

    public static final boolean BUILD_LITE_VERSION  = false;
    public static final String OBLENO_TAG = "OblenoSDK";

    public static final String VERSION = "5.4.6";

    /**
     * Keeps the version up to its second dot: for "5.4.6" the first dot is at 1 and the second at
     * 3, so substring(0,3) gives "5.4" and the agent is "AW_SDK/5.4/Android". A version with fewer
     * than two dots makes substring throw when the class initializes.
     */
    protected static final String USER_AGENT = "AW_SDK/" + VERSION.substring(0,VERSION.indexOf(".",VERSION.indexOf(".")+1)) + "/Android";

    public  static final String PARAM_aw0_tagsArray = "tagsArray";
    public  static final String PARAM_aw0_zoneAlias = "aw_0_1st.zonealias";
    public  static final String PARAM_aw0_zoneId = "aw_0_1st.zoneid";
    public  static final String PARAM_aw0_referrer = "aw_0_1st.referrer";
    public  static final String PARAM_aw0_companionZones = "aw_0_1st.companionzone";
    public  static final String PARAM_aw0_reqType = "aw_0_1st.reqtype";
    public  static final String PARAM_aw0_context = "aw_0_1st.context";
    public  static final String PARAM_aw0_sessionId = "aw_0_1st.sessionid";
    public  static final String PARAM_aw0_adid = "aw_0_1st.adId";
    public  static final String PARAM_aw0_cb = "aw_0_1st.cb";
    public  static final String PARAM_aw0_duration = "aw_0_1st.duration";
    public  static final String PARAM_aw0_listenerid = "aw_0_awz.listenerid";
    public  static final String PARAM_aw0_protocolVersion = "aw_0_1st.protocolversion";
    public  static final String PARAM_aw0_protocolAnswer = "aw_0_1st.protocolanswer";

}
