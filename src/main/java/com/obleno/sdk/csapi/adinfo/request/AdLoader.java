/*
 * Fetches an ad document over HTTP, parses it into an AdInfo and reports the outcome to one
 * AdInfoListener. loadRequest opens the connection, through SharedState's proxy when a host is
 * set, applies the shared timeout, checks for status 200 and hands the stream to parseResponse,
 * which builds the ad with AdInfo.parseAd. When the parsed ad is a composite, the loader registers
 * itself as that ad's listener and loads it. The nested load's completion and errors then come
 * back through onComplete and onError before they reach the outer listener. The static
 * compositeDepth counter is shared by all loaders and limits how deep this nesting goes.
 */
package com.obleno.sdk.csapi.adinfo.request;

import com.obleno.sdk.AdData;
import com.obleno.sdk.InteractiveSource;
import com.obleno.sdk.csapi.SharedState;
import com.obleno.sdk.csapi.adinfo.AdInfo;
import com.obleno.sdk.csapi.adinfo.AdInfoComposite;
import com.obleno.sdk.csapi.adinfo.AdInfoListener;
import com.obleno.sdk.csapi.adinfo.EmptyAdInfo;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AdLoader implements AdInfoListener {
    /**
     * Static, so one read and connect timeout applies to every loader; if it is never set it stays
     * 0, which HttpURLConnection treats as no timeout.
     */
    public static int timeoutMillis;
    private static final String logTag = AdLoader.class.getSimpleName();
    private AdInfo ad;
    private AdInfoListener listener;
    private HttpURLConnection connection;
    private String requestUrl;
    private boolean parsed;
    private int contentLength;
    private long elapsedMillis;
    /**
     * Counts composite levels followed so far: it is incremented before each nested load and reset
     * to 0 when the parsed ad is not followed, whether it is null, not composite or at the depth
     * limit.
     */
    public static int compositeDepth = 0;
    private static int maxCompositeDepth = InteractiveSource.getInstance().getCompositeDepthLimit();

    public AdLoader() {
        this.parsed = false;
        this.connection = null;
    }

    /**
     * Logs and forwards to the listener but, unlike onError, leaves ad as it was.
     */
    private void reportError(String msg) {
        Logger.log(LoggingBehavior.ERRORS, logTag, "obleno errorExit "+msg);
        if (this.listener != null) {
            this.listener.onError(msg);
        }

    }

    @Override
    public void onComplete() {
        Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "Request completed:" + this.ad);
        Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "anounce listener:" + this.listener);
        if (this.listener != null) {
            this.listener.onComplete();
        }
    }

    public void setListener(AdInfoListener listener) {
        this.listener = listener;
    }

    public void parseResponse(InputStream inputStream, AdData.AdDeliveryMode type) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;

        // setFeature throws when the parser lacks a feature; the exception is ignored, so if the
        // first call fails the second is not attempted and parsing uses the parser defaults.
        try {
            // keep external entities out of the parsed response
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // not supported by this parser
        }

        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException parserEx) {
            this.reportError(parserEx.toString());
        }


        try {
            Document doc = db.parse(new InputSource(inputStream));
            this.parsed = true;
            doc.getDocumentElement().normalize();
            Element mainNode = doc.getDocumentElement();
            this.ad = AdInfo.parseAd(mainNode, type);
            // follow nested composite ads up to the configured depth
            if (this.ad != null && this.ad.adType.equalsIgnoreCase("composite") && compositeDepth < maxCompositeDepth-1) {
                compositeDepth++;
                AdInfoComposite adInfo = (AdInfoComposite) this.ad;
                // With this loader as listener, the nested result returns through onComplete or
                // onError here.
                adInfo.setListener(this);
                adInfo.load(type);
            } else {
                compositeDepth = 0;
                this.onComplete();
            }
        } catch (SAXException | IOException | DOMException ex) {
            this.reportError(ex.toString());
        } catch (Exception ex) {
            this.reportError(ex.toString());
        }
    }

    @Override
    public void onError(String errorMessage) {
        // An error from a nested load swaps the ad for an EmptyAdInfo, so getAd then returns that
        // instead of the composite.
        ad = new EmptyAdInfo();
        if (listener != null) {
            listener.onError(errorMessage);
        }
    }

    public void loadRequest(String request, AdData.AdDeliveryMode type) {
        this.requestUrl = request;
        Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "load " + request);
        URL url;
        try {
            url = new URL(request);
        } catch (MalformedURLException ex) {
            Logger.log(LoggingBehavior.ERRORS, logTag, "csi-bad-URL", Logger.Category.FETCHING_ADS, "url is nil");
            this.reportError(ex.toString());
            return;
        }
        try {

            // route through an HTTP proxy when a host is configured
            if(SharedState.proxyHost != null){
                // A host that cannot be resolved throws UnknownHostException, an IOException,
                // which is reported by the catch below.
                Inet4Address proxyAddress = (Inet4Address)InetAddress.getByName(SharedState.proxyHost);
                InetSocketAddress proxySocketAddress = new InetSocketAddress(proxyAddress , SharedState.proxyPort);
                Proxy proxy = new Proxy(Proxy.Type.HTTP,proxySocketAddress);
                this.connection = (HttpURLConnection)url.openConnection(proxy);
            }else{
                this.connection = (HttpURLConnection)url.openConnection();
            }

            this.connection.setReadTimeout(timeoutMillis);
            this.connection.setConnectTimeout(timeoutMillis);
        } catch (IOException ex) {
            this.reportError(ex.toString());
            return;
        }

        Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "set timer at " + timeoutMillis + " miliseconds");
        int response;
        // Only the wait for the response code is timed, and the finally block records it even when
        // that call throws.
        long startTime = System.currentTimeMillis();
        try {
            response = this.connection.getResponseCode();
        } catch (Exception ex) {
            Logger.log(LoggingBehavior.ERRORS, logTag, "csi-didFailWithError", Logger.Category.FETCHING_ADS, ex.getMessage());
            this.reportError(ex.toString());
            this.connection.disconnect();
            return;
        } finally {
            this.elapsedMillis = System.currentTimeMillis() - startTime;
        }
        if (response == 200) {
            InputStream inputStream;
            try {
                inputStream = this.connection.getInputStream();
                // getContentLength gives -1 when the server sends no length.
                this.contentLength = this.connection.getContentLength();
            } catch (IOException ex) {
                this.reportError(ex.toString());
                this.connection.disconnect();
                return;
            }
            // Parsing runs synchronously and consumes the stream before the disconnect below
            // closes the connection.
            this.parseResponse(inputStream, type);
        } else {
            Logger.log(LoggingBehavior.ERRORS, logTag, "csi-didFailWithError", Logger.Category.FETCHING_ADS,"response code: " + response);
            this.reportError("INCORRECT RETURN CODE: " + response);
        }

        this.connection.disconnect();
    }

    public AdInfo getAd() {
        return this.ad;
    }

    public int getContentLength() {
        return this.contentLength;
    }

    public long getElapsedMillis() {
        return this.elapsedMillis;
    }
}
