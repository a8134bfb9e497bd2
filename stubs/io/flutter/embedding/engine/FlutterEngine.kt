// Stand-in for the Flutter embedding's FlutterEngine and its DartExecutor: only what MainActivity uses.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    /**
     * Delivers calls in-process, never to Dart.
     */
    val binaryMessenger = BinaryMessenger()
}
