// Stand-in for the Flutter engine (io.flutter): holds the messenger and attaches plugins to itself
// and, for ActivityAware plugins, to the activity the engine is attached to.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;

public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private Activity activity;

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        // Each add attaches the plugin again, unlike Flutter, which skips a plugin whose class is
        // already registered.
        return plugin -> {
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, dartExecutor.getBinaryMessenger()));
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
            }
        };
    }

    /** Attaches the engine to an activity, as FlutterActivity does before it configures the engine. */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
    }
}
