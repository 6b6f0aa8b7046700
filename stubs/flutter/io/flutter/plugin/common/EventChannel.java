// Stand-in for the Flutter engine (io.flutter): a named event stream over a messenger. The listening
// side sends the method calls "listen" and "cancel"; each event goes back on the same channel name
// as ["success", event].
package io.flutter.plugin.common;

import java.util.Arrays;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            MethodChannel.Result result = MethodChannel.replyResult(reply);
            if ("listen".equals(call.method)) {
                // The sink keeps sending after cancel, and a second listen does not cancel the
                // first, unlike Flutter, which drops a stale sink's events and cancels before
                // relistening.
                handler.onListen(call.arguments, event -> messenger.send(name, Arrays.asList("success", event), null));
                result.success(null);
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }
}
