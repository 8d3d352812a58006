package com.obleno.sdk;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

public class OblenoSDKServer {

    public enum ServerProtocol {
        HTTP,
        HTTPS,
        UNKNOWN
    }

    /**
     * Defaults to HTTP, but the factory overwrites it with whatever protocol is passed.
     */
    public ServerProtocol protocol = ServerProtocol.HTTP;
    public String server = "";

    /**
     * Returns null for a null or empty server string. A string containing "://" is only logged,
     * not rejected, so it is stored exactly as given.
     */
    public static OblenoSDKServer createOblenoServer(ServerProtocol aProtocol, String aServerStr) {
        if (aServerStr == null || (aServerStr.isEmpty())) {
            return null;
        }
        if (aServerStr.contains("://")) {
            Logger.log(LoggingBehavior.DEVELOPER_ERRORS, "OblenoSDK",
                    "Invalid server string: Should be like demo.deliveryengine.obleno.com");
        }
        OblenoSDKServer sdkServer = new OblenoSDKServer();
        sdkServer.protocol = aProtocol;
        sdkServer.server = aServerStr;
        return sdkServer;
    }

    /**
     * Returns a {@link OblenoSDKServer}  object associated with http protocol
     *
     * @param serverStr - the server to use eg: demo.deliveryengine.obleno.com
     * @return a {@link OblenoSDKServer} object
     */
    public static OblenoSDKServer createHTTPServer(String serverStr) {
        return createOblenoServer(ServerProtocol.HTTP, serverStr);
    }

    public String getProtocolString() {
        switch (protocol) {
            case HTTP:
                return "http";
            case HTTPS:
                return "https";
            // UNKNOWN has no scheme string, so callers get null and must handle it.
            default:
                return null;
        }
    }
}
