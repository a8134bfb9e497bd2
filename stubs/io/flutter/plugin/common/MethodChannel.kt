// Stand-in for Flutter's method channels: the members MainActivity calls, plus BinaryMessenger.send,
// through which the Dart side (the start and the tests) makes a call and reads the reply.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>)[key] as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * Has no error method, unlike Flutter's Result, which also declares error(code, message,
     * details).
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.handlers[name] = handler
    }
}

/**
 * What the Dart side gets back; answered stays false until the Android side replies. A second reply
 * throws, as Flutter's does.
 */
class Reply : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var notImplemented = false

    override fun success(result: Any?) {
        check(!answered) { "Reply already submitted" }
        value = result
        answered = true
    }

    override fun notImplemented() {
        check(!answered) { "Reply already submitted" }
        notImplemented = true
        answered = true
    }
}

class BinaryMessenger {
    val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()

    /** Sends a call from Dart over a channel; a channel with no handler leaves the reply unanswered. */
    fun send(channel: String, method: String, arguments: Any?): Reply {
        val reply = Reply()
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }
}
