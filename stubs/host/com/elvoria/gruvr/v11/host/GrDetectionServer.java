// Stand-in for the GR detection service (an ad service) that interactive ads stream sensor readings to:
// a WebSocket server on 127.0.0.1 that reads each client's InitMessage, then its SensorBatch messages,
// and answers "ShakeDetected" to a batch holding a reading over the shake threshold.
package com.elvoria.gruvr.v11.host;

import com.obleno.sdk.interactiveAds.detection.SonarMessages;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GrDetectionServer extends WebSocketServer {
    /** Metres per second squared, as the SDK's own shake detector. */
    private static final float SHAKE_THRESHOLD = 15;
    private final Set<WebSocket> initialised = Collections.newSetFromMap(new ConcurrentHashMap<WebSocket, Boolean>());

    public GrDetectionServer() throws java.io.IOException {
        super(new InetSocketAddress("127.0.0.1", freePort()));
    }

    private static int freePort() throws java.io.IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public String getUrl() {
        return "ws://127.0.0.1:" + getPort() + "/detect";
    }

    @Override
    public void onMessage(WebSocket connection, ByteBuffer message) {
        try {
            if (initialised.add(connection)) {
                SonarMessages.InitMessage init = SonarMessages.InitMessage.parseFrom(message);
                System.out.println("[gr-service] init " + init.getMethod() + " / " + init.getAction() + " from " + init.getAppPackage());
                return;
            }
            for (SonarMessages.SensorBatch.SensorReading reading : SonarMessages.SensorBatch.parseFrom(message).getReadingList()) {
                if (reading.getX() * reading.getX() + reading.getY() * reading.getY() + reading.getZ() * reading.getZ() > SHAKE_THRESHOLD * SHAKE_THRESHOLD) {
                    System.out.println("[gr-service] shake detected");
                    connection.send("ShakeDetected");
                    return;
                }
            }
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            System.out.println("[gr-service] bad message: " + e.getMessage());
        }
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        System.out.println("[gr-service] open " + handshake.getResourceDescriptor());
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        initialised.remove(connection);
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        System.out.println("[gr-service] error " + e);
    }

    @Override
    public void onStart() {
    }
}
