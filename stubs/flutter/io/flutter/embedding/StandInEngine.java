// Stand-in for the Flutter engine, the host that loads the plugin: it holds the Activity, keeps each
// channel's handler and delivers the Dart side's method calls to it. Its replies are recorded.
package io.flutter.embedding;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class StandInEngine implements BinaryMessenger, PluginRegistry.Registrar {
    private final Activity activity;
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public StandInEngine(Activity activity) {
        this.activity = activity;
    }

    @Override
    public BinaryMessenger messenger() {
        return this;
    }

    @Override
    public Activity activity() {
        return activity;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Sends a call as the Dart side does; the returned Reply fills in when the plugin answers. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    public static class Reply implements MethodChannel.Result {
        /** null until answered, then "success", "error" or "notImplemented". */
        public String kind;
        public Object value;

        @Override
        public void success(Object result) {
            answer("success");
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer("error");
            value = errorCode + ": " + errorMessage;
        }

        @Override
        public void notImplemented() {
            answer("notImplemented");
        }

        /** As Flutter does, a second answer to one call is refused. */
        private void answer(String kind) {
            if (this.kind != null) {
                throw new IllegalStateException("Reply already submitted");
            }
            this.kind = kind;
        }

        @Override
        public String toString() {
            return kind == null ? "(no reply yet)" : "success".equals(kind) ? String.valueOf(value) : kind;
        }
    }
}
