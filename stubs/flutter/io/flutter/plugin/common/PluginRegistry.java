// Stand-in for Flutter's embedding (io.flutter.plugin.common.PluginRegistry): what a plugin is
// handed when it registers.
package io.flutter.plugin.common;

import android.app.Activity;

public interface PluginRegistry {
    interface Registrar {
        BinaryMessenger messenger();

        Activity activity();
    }
}
