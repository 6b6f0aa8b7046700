// Stand-in for the Flutter engine (io.flutter): the engine's plugins.
package io.flutter.embedding.engine.plugins;

/**
 * Only add here, while Flutter's registry also has has, get and remove.
 */
public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
