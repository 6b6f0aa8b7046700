// Stand-in for the Flutter engine (io.flutter), which no registry serves: messages pass in-process
// between the platform side and the side that plays Dart, as objects rather than encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends a message to the handler that the other side registered under this channel name. */
    void send(String channel, Object message, BinaryReply callback);

    /** Registers (or, with null, removes) this side's handler for a channel name. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
