// Stand-in for Flutter's embedding (io.flutter.plugin.common.BinaryMessenger): carries the calls of
// the Dart side to the handler registered under a channel's name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
