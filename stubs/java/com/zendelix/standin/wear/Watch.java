// Stand-in for the paired watch and the Wear data layer between phone and watch (the watch app
// cannot run here): carries messages both ways and keeps what the watch received.
package com.zendelix.standin.wear;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The phone registers one receiver for the watch's messages; {@link #request} plays the watch
 * sending one, {@link #sendToWatch} is the phone's side. Nothing is answered here: the phone's
 * code does that.
 */
public final class Watch {

    public interface Receiver {
        void onMessage(String path, String requestId, byte[] payload);
    }

    /** One message the watch received. */
    public static final class Message {
        public final String path;
        public final String requestId;
        public final byte[] payload;

        Message(String path, String requestId, byte[] payload) {
            this.path = path;
            this.requestId = requestId;
            this.payload = payload;
        }
    }

    private static volatile boolean connected;
    private static volatile Receiver phone;
    private static final List<Message> RECEIVED = new ArrayList<>();

    private Watch() {
    }

    /** Pairs (or unpairs) the watch. */
    public static void connect(boolean isConnected) {
        connected = isConnected;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setPhoneReceiver(Receiver receiver) {
        phone = receiver;
    }

    /** The phone sends a message; it arrives only while a watch is connected. */
    public static void sendToWatch(String path, String requestId, byte[] payload) {
        if (connected) {
            synchronized (RECEIVED) {
                RECEIVED.add(new Message(path, requestId, payload));
            }
        }
    }

    /** The watch sends a request to the phone; returns the id its response will carry. */
    public static String request(String path, byte[] payload) {
        String id = UUID.randomUUID().toString();
        Receiver receiver = phone;
        if (connected && receiver != null) {
            receiver.onMessage(path, id, payload);
        }
        return id;
    }

    /** What the watch received so far. */
    public static List<Message> received() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }
}
