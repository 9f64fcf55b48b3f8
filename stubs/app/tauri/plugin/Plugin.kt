// Stand-in for the plug-in host's plug-in API: the plug-in base class, one call from the web view
// (Invoke) and the JSON values that pass between them.
package app.tauri.plugin

import android.app.Activity
import android.content.Intent
import android.webkit.WebView

import app.tauri.WebViewActivity

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

import org.json.JSONArray
import org.json.JSONObject

open class Plugin(private val activity: Activity) {

    /** The host hands over its web view once the plug-in is loaded. */
    open fun load(webView: WebView) {}

    open fun onNewIntent(intent: Intent) {}

    /** Starts [intent]; its result ends in this plug-in's @ActivityCallback method [callbackName]. */
    fun startActivityForResult(invoke: Invoke, intent: Intent, callbackName: String) {
        (activity as WebViewActivity).startForResult(this, invoke, intent, callbackName)
    }
}

/** One call: its JSON arguments, and [answer] that takes either a rejection or the resolved data. */
class Invoke(private val args: JSObject, private val answer: (String?, JSObject?) -> Unit) {

    fun getArgs(): JSObject = args

    /** Maps the arguments onto [cls] by its setters and fields; unknown keys are ignored. */
    fun <T> parseArgs(cls: Class<T>): T = mapper.readValue(args.toString(), cls)

    @JvmOverloads
    fun resolve(data: JSObject = JSObject()) = answer(null, data)

    fun reject(message: String?) = answer(message ?: "failed", null)

    private companion object {
        val mapper: ObjectMapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
}

/**
 * Only put is narrowed to return JSObject, while Tauri's JSObject also adds getters that take
 * default values.
 */
class JSObject : JSONObject {
    constructor() : super()
    constructor(json: String) : super(json)

    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }

    override fun put(name: String, value: Int): JSObject = apply { super.put(name, value) }
}

class JSArray : JSONArray()
