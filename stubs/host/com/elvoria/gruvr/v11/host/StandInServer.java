// Stand-in for the servers the app reaches: the Obleno ad server with its companion banners, the
// tracker and content hosts (with the interactive ads' shake detector page), the podcast host, the AIS stream
// host with its metadata long-poll, the listening-metrics host, the sonar service (whose uploads it
// prints) and the SDK's config host (404 unless a config file is served). The run's JVM
// proxy settings (http.proxyHost, http.proxyPort) point at it, so it receives every plain-http request
// in absolute form, whatever host it names, and prints each one.
package com.elvoria.gruvr.v11.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
    /** The ad server hosts it plays; a request for another ad server is answered as a proxy would, 502. */
    private final Set<String> adServers;
    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String[]> documents = Collections.synchronizedMap(new HashMap<String, String[]>());
    /** The query of the episode request of each listening session. */
    private final Map<String, Map<String, String>> podcastSessions = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
    /** The query of the stream request of each AISSessionId, with the stream's name as "name", until its metadata has been answered. */
    private final Map<String, Map<String, String>> streamSessions = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
    private final AtomicInteger sessions = new AtomicInteger();

    public StandInServer(int port, Set<String> adServers) throws IOException {
        this.adServers = adServers;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException | IOException e) {
                System.out.println("[stand-in] failed on " + exchange.getRequestURI() + ": " + e);
                throw e;
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every request received so far, as "METHOD url", followed by the body when there is one. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Serves the body at the path, on any host, in place of what the stand-in would build. */
    public void serve(String path, String contentType, String body) {
        serve(path, 200, contentType, body);
    }

    /** Answers the path with the status and body, on any host; a null body goes back to what the stand-in builds. */
    public void serve(String path, int status, String contentType, String body) {
        if (body == null) {
            documents.remove(path);
        } else {
            documents.put(path, new String[]{String.valueOf(status), contentType, body});
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = exchange.getRequestHeaders().getFirst("Host");
        String url = uri.isAbsolute() ? uri.toString() : "http://" + host + uri;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String request = exchange.getRequestMethod() + " " + url + (body.isEmpty() ? "" : " " + body);
        requests.add(request);
        System.out.println("[stand-in] " + request);
        Map<String, String> query = query(uri.getRawQuery());
        String path = uri.getPath();

        String[] document = documents.get(path);
        if (document != null) {
            send(exchange, Integer.parseInt(document[0]), document[1], document[2]);
        } else if (path.startsWith("/www/delivery/") && !adServers.contains(host)) {
            send(exchange, 502, "text/plain", "Bad gateway: " + host + " is unreachable");
        } else if (path.equals("/www/delivery/afr.php")) {
            banner(exchange, query.get("aw_0_1st.zoneid"));
        } else if (path.equals("/www/delivery/swfIndex.php")) {
            send(exchange, 200, "text/xml", vast(query.get("aw_0_1st.zoneid"), query.get("aw_0_1st.duration")));
        } else if (path.startsWith("/stream/")) {
            stream(exchange, path, query);
        } else if (path.startsWith("/episodes/")) {
            episode(exchange, host, uri, query);
        } else if (path.equals("/metadata") && query.containsKey("reporting")) {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            Map<String, String> episode = cookie == null ? null : podcastSessions.get(cookie.replaceAll(".*AISSessionId=([^;]*).*", "$1"));
            if (episode == null) {
                send(exchange, 404, "text/plain", "No listening session");
            } else {
                send(exchange, 200, "text/xml", podcastVast(episode.get("ads")));
            }
        } else if (path.equals("/metadata")) {
            metadata(exchange);
        } else if (path.equals("/listen")) {
            if (query.containsKey("listeningSessionID")) {
                send(exchange, 200, "text/plain", "ok");
            } else {
                exchange.getResponseHeaders().set("Location", "http://" + host + "/listen?listeningSessionID=L" + sessions.incrementAndGet() + "&" + uri.getRawQuery());
                send(exchange, 302, "text/plain", "");
            }
        } else if (path.startsWith("/sdk/")) {
            send(exchange, 404, "text/plain", "No config file " + path);
        } else if (path.equals("/interactive/detector.html")) {
            send(exchange, 200, "text/html", "<html><body><script>var detecting = true;\n"
                    + "function stopDetecting() { detecting = false; }\n"
                    + "window.addEventListener('devicemotion', function (e) { var a = e.accelerationIncludingGravity;\n"
                    + "  if (detecting && a && a.x * a.x + a.y * a.y + a.z * a.z > 225) { detecting = false; window.location = 'mraid://shakeDetected'; } });\n"
                    + "</script></body></html>");
        } else if (path.endsWith(".png")) {
            sendBytes(exchange, "image/png", png());
        } else if (path.endsWith(".mp3")) {
            int seconds = query.containsKey("seconds") ? Integer.parseInt(query.get("seconds")) : 15;
            // The body is all zero bytes, unlike a real MP3 file, whose MPEG audio frames a player
            // can decode.
            sendBytes(exchange, "audio/mpeg", new byte[seconds * 16000]);
        } else {
            send(exchange, 200, "text/plain", "ok");
        }
    }

    /**
     * A live stream: a new AISSessionId cookie and bytes without a length. Its metadata will carry
     * an ad break when the stream asks for one: ad=duration in ms, adId and ctx.
     */
    private void stream(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String session = "S" + sessions.incrementAndGet();
        query.put("name", path.substring("/stream/".length()).replaceFirst("\\.[^.]*$", ""));
        streamSessions.put(session, query);
        exchange.getResponseHeaders().add("Set-Cookie", "AISSessionId=" + session + "; Path=/");
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // The stream ends after these 16000 bytes, unlike a live stream, which keeps sending
            // audio for as long as the listener stays connected.
            out.write(new byte[16000]);
        } catch (IOException e) {
            // the player read the headers only
        }
    }

    /**
     * The first poll of a stream session gets its details (the stream's name as its station) and
     * metadata list; later polls are held a second and answered 512, nothing new.
     */
    private void metadata(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Map<String, String> stream = cookie == null ? null : streamSessions.remove(cookie.replaceAll(".*AISSessionId=([^;]*).*", "$1"));
        if (stream == null) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            send(exchange, 512, "text/plain", "");
            return;
        }
        String list = "";
        if (stream.containsKey("ad")) {
            String adwData = "adwData=" + base64("adId=" + stream.get("adId")) + "," + base64("duration=" + stream.get("ad")) + ","
                    + base64("ctx=" + stream.get("ctx")) + ",";
            list = "{\"start\":\"0\",\"metadata\":\"" + java.net.URLEncoder.encode(adwData, StandardCharsets.UTF_8) + "\"}";
        }
        exchange.getResponseHeaders().set("ETag", "\"1\"");
        send(exchange, 200, "application/json", "{\"station\":\"" + stream.get("name") + "\",\"metadata-list\":[" + list + "]}");
    }

    private static String base64(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A podcast episode, `seconds` long: first a redirect that opens a listening session, then the
     * bytes. Its ads, `ads=position:duration,...` in seconds, are reported by /metadata?reporting=true.
     */
    private void episode(HttpExchange exchange, String host, URI uri, Map<String, String> query) throws IOException {
        if (!query.containsKey("listeningSessionID")) {
            String session = "P" + sessions.incrementAndGet();
            podcastSessions.put(session, query);
            exchange.getResponseHeaders().set("Location", "http://" + host + uri.getRawPath() + "?" + uri.getRawQuery() + "&listeningSessionID=" + session);
            send(exchange, 302, "text/plain", "");
        } else {
            int seconds = query.containsKey("seconds") ? Integer.parseInt(query.get("seconds")) : 60;
            sendBytes(exchange, "audio/mpeg", new byte[seconds * 16000]);
        }
    }

    /** The VAST of the ads inserted in an episode, each with its Position and trackers. */
    private static String podcastVast(String ads) {
        StringBuilder vast = new StringBuilder("<VAST version=\"2.0\">");
        String[] list = ads == null || ads.isEmpty() ? new String[0] : ads.split(",");
        for (int i = 0; i < list.length; i++) {
            int position = Integer.parseInt(list[i].split(":")[0]);
            int duration = Integer.parseInt(list[i].split(":")[1]);
            String track = "http://track.obleno.com/p/";
            String ad = "?ad=" + i;
            vast.append("<Ad id=\"p").append(i).append("\"><InLine><AdSystem>StandIn</AdSystem>")
                    .append("<Impression><![CDATA[").append(track).append("impression").append(ad).append("]]></Impression>")
                    .append("<Creatives><Creative><Linear>").append(String.format("<Duration>00:00:%02d</Duration>", duration))
                    .append("<TrackingEvents>").append(tracking(track, ad, "start")).append(tracking(track, ad, "firstQuartile"))
                    .append(tracking(track, ad, "midpoint")).append(tracking(track, ad, "thirdQuartile")).append(tracking(track, ad, "complete"))
                    .append("</TrackingEvents><MediaFiles><MediaFile type=\"audio/mpeg\"><![CDATA[http://cdn.obleno.com/inserted.mp3]]></MediaFile></MediaFiles>")
                    .append("</Linear></Creative></Creatives><Extensions><Extension type=\"AdServer\">")
                    .append(String.format("<Position>00:00:%02d</Position>", position)).append("</Extension></Extensions></InLine></Ad>");
        }
        return vast.append("</VAST>").toString();
    }

    /** The companion banner page of a zone: a linked image. Zone ids are numbers; any other has none. */
    private static void banner(HttpExchange exchange, String zone) throws IOException {
        if (zone == null || !zone.matches("\\d+")) {
            send(exchange, 404, "text/plain", "No banner for zone " + zone);
            return;
        }
        send(exchange, 200, "text/html", "<html><body><a href=\"http://www.obleno.com/companion?zone=" + zone + "\">"
                + "<img src=\"http://cdn.obleno.com/banner-" + zone + ".png\"></a></body></html>");
    }

    /** A 300x250 banner image, one solid colour. */
    private static byte[] png() throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(300, 250, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(new java.awt.Color(0x1E88E5));
        graphics.fillRect(0, 0, 300, 250);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** An inline VAST 2.0 ad for the zone, as long as asked (in ms) or 15 s, with the zone as its context. */
    public static String vast(String zone, String durationMs) {
        int seconds = durationMs != null ? Math.max(1, Integer.parseInt(durationMs) / 1000) : 15;
        String track = "http://track.obleno.com/t/";
        String z = "?zone=" + zone;
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<VAST version=\"2.0\"><Ad id=\"zone-" + zone + "\"><InLine>"
                + "<AdSystem version=\"1.0\">StandIn</AdSystem><AdTitle>Zone " + zone + " ad</AdTitle>"
                + "<Impression><![CDATA[" + track + "impression" + z + "]]></Impression>"
                + "<Creatives><Creative id=\"c-" + zone + "\" sequence=\"1\"><Linear>"
                + String.format("<Duration>00:%02d:%02d</Duration>", seconds / 60, seconds % 60)
                + "<TrackingEvents>"
                + tracking(track, z, "creativeView") + tracking(track, z, "start") + tracking(track, z, "firstQuartile")
                + tracking(track, z, "midpoint") + tracking(track, z, "thirdQuartile") + tracking(track, z, "complete")
                + "</TrackingEvents>"
                + "<VideoClicks><ClickThrough><![CDATA[http://www.obleno.com/landing" + z + "]]></ClickThrough>"
                + "<ClickTracking id=\"ct\"><![CDATA[" + track + "click" + z + "]]></ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"audio/mpeg\" bitrate=\"128\" width=\"0\" height=\"0\">"
                + "<![CDATA[http://cdn.obleno.com/media/zone-" + zone + ".mp3?seconds=" + seconds + "]]></MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives>"
                + "<Extensions><Extension type=\"AdServer\"><AdContext>" + base64("zone=" + zone) + "</AdContext></Extension></Extensions>"
                + "</InLine></Ad></VAST>";
    }

    private static String tracking(String track, String zone, String event) {
        return "<Tracking event=\"" + event + "\"><![CDATA[" + track + event.toLowerCase() + zone + "]]></Tracking>";
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        sendBytes(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        sendBytes(exchange, 200, body);
    }

    private static void sendBytes(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
